/*
 * Wraps a byte array with equality by content, byte for byte, and stores null as an empty array,
 * so size() is 0.
 */
package org.norrodor.datalayer;

import java.util.Arrays;

/**
 * Valor binario de una columna DT_BLOB.
 */
public class Blob {
	private byte[] _bytes;

	public Blob(byte[] bytes) {
		_bytes = bytes == null ? new byte[0] : bytes;
	}

	public byte[] getBytes() {
		return _bytes;
	}

	public int size() {
		return _bytes.length;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Blob && Arrays.equals(_bytes, ((Blob) obj)._bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(_bytes);
	}
}
