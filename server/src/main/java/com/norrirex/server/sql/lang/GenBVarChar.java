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

	/**
	 * The length in characters as one byte, then the UCS-2 text.
	 */
	public byte[] toBytes() {
		byte[] text = value.getBytes(java.nio.charset.StandardCharsets.UTF_16LE);
		byte[] b = new byte[text.length + 1];
		b[0] = (byte) value.length();
		System.arraycopy(text, 0, b, 1, text.length);
		return b;
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
