/*
 * Holds one byte as given; toString prints Java's signed reading, so 0xFF prints -1.
 */
package com.norrirex.server.sql.lang;

/**
 * A TDS unsigned byte.
 */
public class GenUByte {

	private final byte value;

	public GenUByte(byte value) {
		this.value = value;
	}

	public byte getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
