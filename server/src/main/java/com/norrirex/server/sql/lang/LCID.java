package com.norrirex.server.sql.lang;

/**
 * Windows locale ids of collations.
 */
public enum LCID {
	English(0x0409);

	private final int id;

	LCID(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
