package com.norrirex.server;

import com.norrirex.jdbc.AJdbcConnection;

/**
 * A client's session: its BI connection and the statements it runs.
 */
public abstract class ASession {

	public abstract AJdbcConnection getJdbcConnection();
}
