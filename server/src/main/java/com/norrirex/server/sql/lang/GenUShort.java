/*
 * Holds one short as given; toString prints it signed, so 0xFFFF prints -1.
 */
package com.norrirex.server.sql.lang;

/**
 * A TDS unsigned short.
 */
public class GenUShort {

	private final short value;

	public GenUShort(short value) {
		this.value = value;
	}

	public short getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
