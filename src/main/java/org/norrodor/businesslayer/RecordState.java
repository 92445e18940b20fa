package org.norrodor.businesslayer;

/**
 * save() treats NEW as an insert and every other state as an update.
 */
public enum RecordState
{
	// Estado inicial
    UNDEFINED,
    // Cuando se crea un nuevo registro
    NEW,
    // Cuando un registro cargado desde base de datos
    READ,
    // Cuando se ha realizado un Delete del registro
    DELETED
}
