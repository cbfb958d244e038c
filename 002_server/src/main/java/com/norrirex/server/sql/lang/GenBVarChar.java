package com.norrirex.server.sql.lang;

/**
 * A TDS B_VARCHAR: a UCS-2 string after its length in characters as one byte.
 */
public class GenBVarChar {

	private final String value;

	public GenBVarChar(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
