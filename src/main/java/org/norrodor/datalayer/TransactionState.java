package org.norrodor.datalayer;

public enum TransactionState {
	// No hay ninguna transacción abierta: cada orden se confirma sola
	NO_TRANSACTION,
	// Entre begin y commit o rollback
	IN_TRANSACTION
}
