package com.norrirex.jdbc;

import java.sql.SQLException;
import java.sql.Statement;

/**
 * Cancels statements that run past their timeout.
 */
public class JdbcStatementGovernor {

	private static final JdbcStatementGovernor INSTANCE = new JdbcStatementGovernor();

	public static JdbcStatementGovernor getInstance() {
		return INSTANCE;
	}

	public void addStatement(Statement stmt) throws SQLException {
		throw new UnsupportedOperationException("Not implemented until issue #6.");
	}
}
