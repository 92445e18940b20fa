/*
 * Holds one thread's business-layer session objects as four plain fields with getters and setters.
 * No setter checks its argument and nothing is synchronized. Each getter returns null until its
 * setter has run.
 */
package org.norrodor.businesslayer.kernel;

import org.norrodor.businesslayer.Connection;
import org.norrodor.businesslayer.Lock;
import org.norrodor.businesslayer.Sequence;
import org.norrodor.businesslayer.dictionary.BusinessDictionary;

/**
 * Variables de sesión de un hilo: las crea BLSystem.activateSessionInThread y las lee BLSession.
 */
public class ThreadSessionState {
	private BusinessDictionary _businessDictionary;
	private Sequence _sequence;
	private Lock _lock;
	private Connection _connection;

	public BusinessDictionary getBusinessDictionary() {
		return _businessDictionary;
	}

	public void setBusinessDictionary(BusinessDictionary businessDictionary) {
		_businessDictionary = businessDictionary;
	}

	public Sequence getSequence() {
		return _sequence;
	}

	public void setSequence(Sequence sequence) {
		_sequence = sequence;
	}

	public Lock getLock() {
		return _lock;
	}

	public void setLock(Lock lock) {
		_lock = lock;
	}

	public Connection getConnection() {
		return _connection;
	}

	public void setConnection(Connection connection) {
		_connection = connection;
	}
}
