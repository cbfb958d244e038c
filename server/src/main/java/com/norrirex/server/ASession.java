package com.norrirex.server;

import com.norrirex.jdbc.AJdbcConnection;

import java.sql.SQLException;
import java.util.List;

/**
 * A client's session: its BI connection and the statements it runs.
 */
public abstract class ASession {

	public abstract AJdbcConnection getJdbcConnection();

	/**
	 * Parses a request's text into its statements with the session's parser.
	 */
	protected List<AStatement> parseStatements(StatementParser parser, String sql) throws SQLException {
		return parser.parseStatements(this, sql);
	}
}
