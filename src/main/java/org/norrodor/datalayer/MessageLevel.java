package org.norrodor.datalayer;

/**
 * Nivel de un mensaje. El orden de declaración es el de gravedad, de menor a mayor.
 */
public enum MessageLevel {
	INFO,
	WARNING,
	ERROR
}
