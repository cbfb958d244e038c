package com.norrirex.server.sql.lang;

/**
 * SQL Server sort orders of collations.
 */
public enum SortId {
	SQL_Latin1_General_Cp1_CI_AS(52);

	private final int id;

	SortId(int id) {
		this.id = id;
	}

	public int getId() {
		return id;
	}
}
