/*
 * Groups the kernel connections that the DLConnection reports as open into one transaction, whose
 * state is kept here. begin starts the transaction on each of those connections, and commit or
 * rollback ends it on each and sets the state back to NO_TRANSACTION. Calls must alternate: a
 * second begin, or a commit or rollback with no begin, throws.
 */
package org.norrodor.datalayer;

import org.norrodor.datalayer.kernel.services.connection.KernelConnection;

/**
 * La transacción de una sesión: mientras está abierta abarca todas las conexiones que la sesión
 * usa, y commit las confirma todas, o rollback las deshace.
 */
public class Transaction {
	private DLConnection _connection;
	private TransactionState _state = TransactionState.NO_TRANSACTION;

	Transaction(DLConnection connection) {
		_connection = connection;
	}

	public void begin() {
		if (_state != TransactionState.NO_TRANSACTION) {
			throw new RuntimeException("Ya hay una transacción abierta");
		}
		for (KernelConnection kernelConnection : _connection.getOpenKernelConnections()) {
			kernelConnection.begin();
		}
		_state = TransactionState.IN_TRANSACTION;
	}

	public void commit() {
		if (_state == TransactionState.NO_TRANSACTION) {
			throw new RuntimeException("No hay ninguna transacción abierta");
		}
		// If one connection's commit throws, the loop stops and the state stays IN_TRANSACTION, so
		// rollback can still be called.
		for (KernelConnection kernelConnection : _connection.getOpenKernelConnections()) {
			kernelConnection.commit();
		}
		_state = TransactionState.NO_TRANSACTION;
	}

	public void rollback() {
		if (_state == TransactionState.NO_TRANSACTION) {
			throw new RuntimeException("No hay ninguna transacción abierta");
		}
		for (KernelConnection kernelConnection : _connection.getOpenKernelConnections()) {
			kernelConnection.rollback();
		}
		_state = TransactionState.NO_TRANSACTION;
	}

	public TransactionState getState() {
		return _state;
	}
}
