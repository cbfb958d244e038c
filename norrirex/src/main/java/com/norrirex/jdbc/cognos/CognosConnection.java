/*
 * Wraps a Cognos data source as a JDBC connection. Connecting borrows a pooled client for the
 * current settings, copies its catalog metadata and its list of available databases into this
 * connection, and then returns the client to the pool. updateCatalog repeats that refresh after
 * first pushing a new catalog into the client. Prepared statements are tracked both in a
 * per-connection list and in the shared JdbcStatementGovernor. Closing the connection closes every
 * tracked statement that is still open, in reverse order of creation, and clears the list.
 */
package com.norrirex.jdbc.cognos;

import com.norrirex.jdbc.AJdbcConnection;
import com.norrirex.jdbc.JdbcDataSourceConfiguration;
import com.norrirex.jdbc.JdbcDatabaseMetaData;
import com.norrirex.jdbc.JdbcStatementGovernor;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Jdbc connection impl for Cognos.
 */
public class CognosConnection extends AJdbcConnection {

    private static final Logger LOGGER = Logger.getLogger(CognosConnection.class);

    /**
     * Built by doConnect or updateCatalog from the borrowed client's catalog. It is null until one
     * of them succeeds, and getMetaData returns it as is.
     */
    private JdbcDatabaseMetaData<CognosColumn> dbMetaData;
    /**
     * Filled as a new list on each connect or catalog update, so it is a separate list from the
     * one the pooled client returns. It is null until either method has run.
     */
    private List<JdbcDataSourceConfiguration.Database> availableDatabases;

    /**
     * List of child statement references to use when closing connection.
     */
    private List<CognosPreparedStatement> childStmts = new ArrayList<CognosPreparedStatement>();


    /**
     * Initializes connection with given JDBC connection settings.
     *
     * @param cogSettings
     *            container of connection settings.
     * @throws SQLException
     *             If unable to connect.
     */
    public CognosConnection(CognosConnectionSettings cogSettings) throws SQLException {
        super(cogSettings);
    }

    /**
     * Returns the corresponding database Cognos connection. Can be null if not connected.
     * @return the Cognos connection.
     */
    Connection getDbConnection() {
        if (LOGGER.isTraceEnabled()) {
            LOGGER.debug(String.format("%s.%s() => %s", this, "getDbConnection", this.dbConn));
        }

        return this.dbConn;
    }

    @Override
    public synchronized PreparedStatement prepareStatement(String sql) throws SQLException {

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("%s.%s(%s)", this, "prepareStatement", sql));
        }

        // Rejects new statements once the inherited closed flag is set.
        if (this.closed) {
            throw new SQLException("Connection is closed.");
        }

        CognosPreparedStatement pStmt = new CognosPreparedStatement(this, sql);
        // Recorded here so doClose can close it later, and also registered with the process-wide
        // governor.
        childStmts.add(pStmt);

        JdbcStatementGovernor.getInstance().addStatement(pStmt);
        return pStmt;
    }

    @Override
    protected void doClose() throws SQLException {

        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace(String.format("%s.%s()", this, "doClose"));
        }

        // Walking from the end lets remove(i) in the finally block drop the current entry without
        // shifting any entry still to be visited. For example, with three statements, indexes 2, 1
        // and 0 are closed and removed in turn, which leaves the list empty.
        for (int i = childStmts.size() - 1; i >= 0; i--) {
            CognosPreparedStatement pStmt = childStmts.get(i);
            try {
                if (pStmt != null && !pStmt.isClosed()) {
                    pStmt.close();
                }
            } catch (SQLException e) {
                // A statement that fails to close does not stop the loop. The stack trace is
                // attached only when debug logging is on; otherwise only the message is logged.
                LOGGER.warn(String.format("%s: Failed to close child statement %s. Caused by: %s", this, pStmt, e.getMessage()),
                        LOGGER.isDebugEnabled() ? e : null);
            } finally {
                // Closed or not, remove from childStmts list.
                childStmts.remove(i);
            }
        }
    }

    @Override
    public DatabaseMetaData getMetaData() throws SQLException {
        return dbMetaData;
    }

    /**
     * Pushes the given catalog into a pooled client for these settings, then rebuilds the metadata
     * and the database list from that client. It uses the same borrow, wrap and return steps as
     * doConnect.
     */
    public void updateCatalog(CognosCatalog catalog) throws SQLException {
        CognosClientPool cogClientPool = CognosClientPool.getInstance();
        CognosClient cogClient = null;
        try {
            // Get connected client
            cogClient = cogClientPool.borrowObject((CognosConnectionSettings) this.connSettings);
            cogClient.setCatalog(catalog);
            dbMetaData = new JdbcDatabaseMetaData<CognosColumn>(this, cogClient.getCatalog());

            this.availableDatabases = new ArrayList<JdbcDataSourceConfiguration.Database>();
            this.availableDatabases.addAll(cogClient.getAvailableDatabases());
        } catch (Exception e) {
            // SQLExceptions pass through unchanged. Anything else is wrapped in a SQLException
            // that names the server's dispatchers and keeps the cause.
            if (e instanceof SQLException) {
                throw (SQLException) e;
            } else {
                throw new SQLException(
                        String.format("Failed connecting to Cognos at '%s', inner exception: %s",
                                ((CognosConnectionSettings) this.connSettings).getServer().getDispatchers(),
                                e.getMessage()),
                        e);
            }
        } finally {
            // Return client to the pool
            if (cogClient != null) {
                // Runs on both success and failure. If borrowing failed, cogClient is still null
                // and nothing is returned to the pool.
                cogClientPool.returnObject((CognosConnectionSettings) this.connSettings, cogClient);
            }
        }
    }



    /**
     * Prepares connection using current configured settings (URL + properties).
     *
     * @throws SQLException
     *             If unable to prepare the connection.
     */
    @Override
    protected void doConnect() throws SQLException {

        CognosClientPool cogClientPool = CognosClientPool.getInstance();
        CognosClient cogClient = null;
        try {
            // Get connected client
            cogClient = cogClientPool.borrowObject((CognosConnectionSettings) this.connSettings);
            // The metadata is built while the client is still borrowed, before the finally block
            // hands it back.
            dbMetaData = new JdbcDatabaseMetaData<CognosColumn>(this, cogClient.getCatalog());

            this.availableDatabases = new ArrayList<JdbcDataSourceConfiguration.Database>();
            this.availableDatabases.addAll(cogClient.getAvailableDatabases());
        } catch (Exception e) {
            if (e instanceof SQLException) {
                throw (SQLException) e;
            } else {
                throw new SQLException(
                        String.format("Failed connecting to Cognos at '%s', inner exception: %s",
                                ((CognosConnectionSettings) this.connSettings).getServer().getDispatchers(),
                                e.getMessage()),
                        e);
            }
        } finally {
            // Return client to the pool
            if (cogClient != null) {
                cogClientPool.returnObject((CognosConnectionSettings) this.connSettings, cogClient);
            }
        }
    }

    @Override
    protected List<JdbcDataSourceConfiguration.Database> getAvailableDatabases() {
        return this.availableDatabases;
    }
}
