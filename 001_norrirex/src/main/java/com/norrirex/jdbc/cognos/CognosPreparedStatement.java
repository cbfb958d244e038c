package com.norrirex.jdbc.cognos;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;

/**
 * A query on the catalog's tables, run as a Cognos report.
 */
public class CognosPreparedStatement implements PreparedStatement {

	public CognosPreparedStatement(CognosConnection conn, String sql) throws SQLException {
		throw new UnsupportedOperationException("Not implemented until issue #6.");
	}

	private static SQLException unsupported() {
		return new SQLFeatureNotSupportedException();
	}

	public void addBatch() throws SQLException {
		throw unsupported();
	}

	public void addBatch(String p0) throws SQLException {
		throw unsupported();
	}

	public void cancel() throws SQLException {
		throw unsupported();
	}

	public void clearBatch() throws SQLException {
		throw unsupported();
	}

	public void clearParameters() throws SQLException {
		throw unsupported();
	}

	public void clearWarnings() throws SQLException {
		throw unsupported();
	}

	public void close() throws SQLException {
		throw unsupported();
	}

	public void closeOnCompletion() throws SQLException {
		throw unsupported();
	}

	public boolean execute() throws SQLException {
		throw unsupported();
	}

	public boolean execute(String p0) throws SQLException {
		throw unsupported();
	}

	public boolean execute(String p0, int[] p1) throws SQLException {
		throw unsupported();
	}

	public boolean execute(String p0, String[] p1) throws SQLException {
		throw unsupported();
	}

	public boolean execute(String p0, int p1) throws SQLException {
		throw unsupported();
	}

	public int[] executeBatch() throws SQLException {
		throw unsupported();
	}

	public ResultSet executeQuery() throws SQLException {
		throw unsupported();
	}

	public ResultSet executeQuery(String p0) throws SQLException {
		throw unsupported();
	}

	public int executeUpdate() throws SQLException {
		throw unsupported();
	}

	public int executeUpdate(String p0) throws SQLException {
		throw unsupported();
	}

	public int executeUpdate(String p0, int[] p1) throws SQLException {
		throw unsupported();
	}

	public int executeUpdate(String p0, String[] p1) throws SQLException {
		throw unsupported();
	}

	public int executeUpdate(String p0, int p1) throws SQLException {
		throw unsupported();
	}

	public Connection getConnection() throws SQLException {
		throw unsupported();
	}

	public int getFetchDirection() throws SQLException {
		throw unsupported();
	}

	public int getFetchSize() throws SQLException {
		throw unsupported();
	}

	public ResultSet getGeneratedKeys() throws SQLException {
		throw unsupported();
	}

	public int getMaxFieldSize() throws SQLException {
		throw unsupported();
	}

	public int getMaxRows() throws SQLException {
		throw unsupported();
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		throw unsupported();
	}

	public boolean getMoreResults() throws SQLException {
		throw unsupported();
	}

	public boolean getMoreResults(int p0) throws SQLException {
		throw unsupported();
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		throw unsupported();
	}

	public int getQueryTimeout() throws SQLException {
		throw unsupported();
	}

	public ResultSet getResultSet() throws SQLException {
		throw unsupported();
	}

	public int getResultSetConcurrency() throws SQLException {
		throw unsupported();
	}

	public int getResultSetHoldability() throws SQLException {
		throw unsupported();
	}

	public int getResultSetType() throws SQLException {
		throw unsupported();
	}

	public int getUpdateCount() throws SQLException {
		throw unsupported();
	}

	public SQLWarning getWarnings() throws SQLException {
		throw unsupported();
	}

	public boolean isCloseOnCompletion() throws SQLException {
		throw unsupported();
	}

	public boolean isClosed() throws SQLException {
		throw unsupported();
	}

	public boolean isPoolable() throws SQLException {
		throw unsupported();
	}

	public boolean isWrapperFor(Class<?> p0) throws SQLException {
		throw unsupported();
	}

	public void setArray(int p0, Array p1) throws SQLException {
		throw unsupported();
	}

	public void setAsciiStream(int p0, InputStream p1) throws SQLException {
		throw unsupported();
	}

	public void setAsciiStream(int p0, InputStream p1, int p2) throws SQLException {
		throw unsupported();
	}

	public void setAsciiStream(int p0, InputStream p1, long p2) throws SQLException {
		throw unsupported();
	}

	public void setBigDecimal(int p0, java.math.BigDecimal p1) throws SQLException {
		throw unsupported();
	}

	public void setBinaryStream(int p0, InputStream p1) throws SQLException {
		throw unsupported();
	}

	public void setBinaryStream(int p0, InputStream p1, int p2) throws SQLException {
		throw unsupported();
	}

	public void setBinaryStream(int p0, InputStream p1, long p2) throws SQLException {
		throw unsupported();
	}

	public void setBlob(int p0, InputStream p1) throws SQLException {
		throw unsupported();
	}

	public void setBlob(int p0, Blob p1) throws SQLException {
		throw unsupported();
	}

	public void setBlob(int p0, InputStream p1, long p2) throws SQLException {
		throw unsupported();
	}

	public void setBoolean(int p0, boolean p1) throws SQLException {
		throw unsupported();
	}

	public void setByte(int p0, byte p1) throws SQLException {
		throw unsupported();
	}

	public void setBytes(int p0, byte[] p1) throws SQLException {
		throw unsupported();
	}

	public void setCharacterStream(int p0, Reader p1) throws SQLException {
		throw unsupported();
	}

	public void setCharacterStream(int p0, Reader p1, int p2) throws SQLException {
		throw unsupported();
	}

	public void setCharacterStream(int p0, Reader p1, long p2) throws SQLException {
		throw unsupported();
	}

	public void setClob(int p0, Reader p1) throws SQLException {
		throw unsupported();
	}

	public void setClob(int p0, Clob p1) throws SQLException {
		throw unsupported();
	}

	public void setClob(int p0, Reader p1, long p2) throws SQLException {
		throw unsupported();
	}

	public void setCursorName(String p0) throws SQLException {
		throw unsupported();
	}

	public void setDate(int p0, Date p1) throws SQLException {
		throw unsupported();
	}

	public void setDate(int p0, Date p1, Calendar p2) throws SQLException {
		throw unsupported();
	}

	public void setDouble(int p0, double p1) throws SQLException {
		throw unsupported();
	}

	public void setEscapeProcessing(boolean p0) throws SQLException {
		throw unsupported();
	}

	public void setFetchDirection(int p0) throws SQLException {
		throw unsupported();
	}

	public void setFetchSize(int p0) throws SQLException {
		throw unsupported();
	}

	public void setFloat(int p0, float p1) throws SQLException {
		throw unsupported();
	}

	public void setInt(int p0, int p1) throws SQLException {
		throw unsupported();
	}

	public void setLong(int p0, long p1) throws SQLException {
		throw unsupported();
	}

	public void setMaxFieldSize(int p0) throws SQLException {
		throw unsupported();
	}

	public void setMaxRows(int p0) throws SQLException {
		throw unsupported();
	}

	public void setNCharacterStream(int p0, Reader p1) throws SQLException {
		throw unsupported();
	}

	public void setNCharacterStream(int p0, Reader p1, long p2) throws SQLException {
		throw unsupported();
	}

	public void setNClob(int p0, Reader p1) throws SQLException {
		throw unsupported();
	}

	public void setNClob(int p0, NClob p1) throws SQLException {
		throw unsupported();
	}

	public void setNClob(int p0, Reader p1, long p2) throws SQLException {
		throw unsupported();
	}

	public void setNString(int p0, String p1) throws SQLException {
		throw unsupported();
	}

	public void setNull(int p0, int p1) throws SQLException {
		throw unsupported();
	}

	public void setNull(int p0, int p1, String p2) throws SQLException {
		throw unsupported();
	}

	public void setObject(int p0, Object p1) throws SQLException {
		throw unsupported();
	}

	public void setObject(int p0, Object p1, int p2) throws SQLException {
		throw unsupported();
	}

	public void setObject(int p0, Object p1, int p2, int p3) throws SQLException {
		throw unsupported();
	}

	public void setPoolable(boolean p0) throws SQLException {
		throw unsupported();
	}

	public void setQueryTimeout(int p0) throws SQLException {
		throw unsupported();
	}

	public void setRef(int p0, Ref p1) throws SQLException {
		throw unsupported();
	}

	public void setRowId(int p0, RowId p1) throws SQLException {
		throw unsupported();
	}

	public void setSQLXML(int p0, SQLXML p1) throws SQLException {
		throw unsupported();
	}

	public void setShort(int p0, short p1) throws SQLException {
		throw unsupported();
	}

	public void setString(int p0, String p1) throws SQLException {
		throw unsupported();
	}

	public void setTime(int p0, Time p1) throws SQLException {
		throw unsupported();
	}

	public void setTime(int p0, Time p1, Calendar p2) throws SQLException {
		throw unsupported();
	}

	public void setTimestamp(int p0, Timestamp p1) throws SQLException {
		throw unsupported();
	}

	public void setTimestamp(int p0, Timestamp p1, Calendar p2) throws SQLException {
		throw unsupported();
	}

	public void setURL(int p0, java.net.URL p1) throws SQLException {
		throw unsupported();
	}

	public void setUnicodeStream(int p0, InputStream p1, int p2) throws SQLException {
		throw unsupported();
	}

	public <T> T unwrap(Class<T> p0) throws SQLException {
		throw unsupported();
	}

}
