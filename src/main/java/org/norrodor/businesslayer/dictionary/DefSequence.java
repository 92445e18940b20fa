package org.norrodor.businesslayer.dictionary;

/**
 * Clase del KernelSequence que BLSystem instancia en cada sesión, y los parámetros que le carga; los
 * guarda como DefKernelBusinessConnection, que empieza con un mapa vacío.
 */
public class DefSequence extends DefKernelBusinessConnection {
}
