/*
 * Holds the settings and the underlying JDBC connection for subclasses, which supply connecting,
 * closing, statements, metadata and the list of databases.
 */
package com.norrirex.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.List;

/**
 * A connection to a BI server. The constructor connects; close runs doClose once.
 */
public abstract class AJdbcConnection implements AutoCloseable {

	/**
	 * Can be null if not connected.
	 */
	protected Connection dbConn;
	protected volatile boolean closed = false;
	protected final JdbcConnectionSettings<?, ?> connSettings;

	/**
	 * doConnect runs before any subclass field initializer or constructor body, so it can rely
	 * only on connSettings.
	 */
	protected AJdbcConnection(JdbcConnectionSettings<?, ?> connSettings) throws SQLException {
		this.connSettings = connSettings;
		doConnect();
	}

	public JdbcConnectionSettings<?, ?> getConnectionSettings() {
		return connSettings;
	}

	public abstract PreparedStatement prepareStatement(String sql) throws SQLException;

	public abstract DatabaseMetaData getMetaData() throws SQLException;

	public boolean isClosed() {
		return closed;
	}

	@Override
	public synchronized void close() throws SQLException {
		if (!closed) {
			// The flag is set before doClose, so a doClose that throws is not run again; being
			// volatile, isClosed sees it without the lock.
			closed = true;
			doClose();
		}
	}

	protected abstract void doConnect() throws SQLException;

	protected abstract void doClose() throws SQLException;

	protected abstract List<JdbcDataSourceConfiguration.Database> getAvailableDatabases();
}
