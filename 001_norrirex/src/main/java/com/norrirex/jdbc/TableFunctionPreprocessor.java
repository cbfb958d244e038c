package com.norrirex.jdbc;

import java.sql.SQLException;

/**
 * Makes calls of a table function parseable.
 */
public class TableFunctionPreprocessor {

	private final String functionName;

	public TableFunctionPreprocessor(String functionName) {
		this.functionName = functionName;
	}

	public String process(String sql) throws SQLException {
		throw new UnsupportedOperationException("Not implemented until issue #4.");
	}
}
