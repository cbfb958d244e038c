package com.norrirex.jdbc;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Statement;
import java.sql.Time;
import java.sql.Timestamp;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

/**
 * A forward-only, read-only result set over report output. Subclasses read the rows; cells are
 * parsed to the type the caller asks for.
 */
public abstract class ARFJdbcResultSet implements ResultSet {

	private Statement parentStmt;
	private ResultSetMetaData metaData;

	protected ARFJdbcResultSet() {
	}

	protected ARFJdbcResultSet(Statement parentStmt, ResultSetMetaData metaData) {
		this.parentStmt = parentStmt;
		this.metaData = metaData;
	}

	private static SQLException unsupported() {
		return new SQLFeatureNotSupportedException();
	}

	protected abstract boolean hasNext() throws SQLException;

	protected abstract void doNext() throws SQLException;

	protected abstract void doClose() throws SQLException;

	protected abstract Object getCellValue(int columnIndex, int type) throws SQLException;

	protected void setParentStatement(Statement parentStmt) {
		this.parentStmt = parentStmt;
	}

	protected void setMetaData(ResultSetMetaData metaData) {
		this.metaData = metaData;
	}

	protected void setNumberFormat(NumberFormat numberFormat) {
	}

	protected void setDecimalFormat(DecimalFormat decimalFormat) {
	}

	protected void setTimestampFormat(SimpleDateFormat timestampFormat) {
	}

	protected Object parseValue(String text, int columnIndex, int type) throws SQLException {
		throw new UnsupportedOperationException("Not implemented until issue #4.");
	}

	public boolean absolute(int p0) throws SQLException {
		throw unsupported();
	}

	public void afterLast() throws SQLException {
		throw unsupported();
	}

	public void beforeFirst() throws SQLException {
		throw unsupported();
	}

	public void cancelRowUpdates() throws SQLException {
		throw unsupported();
	}

	public void clearWarnings() throws SQLException {
		throw unsupported();
	}

	public void close() throws SQLException {
		throw unsupported();
	}

	public void deleteRow() throws SQLException {
		throw unsupported();
	}

	public int findColumn(String p0) throws SQLException {
		throw unsupported();
	}

	public boolean first() throws SQLException {
		throw unsupported();
	}

	public Array getArray(String p0) throws SQLException {
		throw unsupported();
	}

	public Array getArray(int p0) throws SQLException {
		throw unsupported();
	}

	public InputStream getAsciiStream(String p0) throws SQLException {
		throw unsupported();
	}

	public InputStream getAsciiStream(int p0) throws SQLException {
		throw unsupported();
	}

	public java.math.BigDecimal getBigDecimal(String p0) throws SQLException {
		throw unsupported();
	}

	public java.math.BigDecimal getBigDecimal(int p0) throws SQLException {
		throw unsupported();
	}

	public java.math.BigDecimal getBigDecimal(String p0, int p1) throws SQLException {
		throw unsupported();
	}

	public java.math.BigDecimal getBigDecimal(int p0, int p1) throws SQLException {
		throw unsupported();
	}

	public InputStream getBinaryStream(String p0) throws SQLException {
		throw unsupported();
	}

	public InputStream getBinaryStream(int p0) throws SQLException {
		throw unsupported();
	}

	public Blob getBlob(String p0) throws SQLException {
		throw unsupported();
	}

	public Blob getBlob(int p0) throws SQLException {
		throw unsupported();
	}

	public boolean getBoolean(String p0) throws SQLException {
		throw unsupported();
	}

	public boolean getBoolean(int p0) throws SQLException {
		throw unsupported();
	}

	public byte getByte(String p0) throws SQLException {
		throw unsupported();
	}

	public byte getByte(int p0) throws SQLException {
		throw unsupported();
	}

	public byte[] getBytes(String p0) throws SQLException {
		throw unsupported();
	}

	public byte[] getBytes(int p0) throws SQLException {
		throw unsupported();
	}

	public Reader getCharacterStream(String p0) throws SQLException {
		throw unsupported();
	}

	public Reader getCharacterStream(int p0) throws SQLException {
		throw unsupported();
	}

	public Clob getClob(String p0) throws SQLException {
		throw unsupported();
	}

	public Clob getClob(int p0) throws SQLException {
		throw unsupported();
	}

	public int getConcurrency() throws SQLException {
		throw unsupported();
	}

	public String getCursorName() throws SQLException {
		throw unsupported();
	}

	public Date getDate(String p0) throws SQLException {
		throw unsupported();
	}

	public Date getDate(int p0) throws SQLException {
		throw unsupported();
	}

	public Date getDate(String p0, Calendar p1) throws SQLException {
		throw unsupported();
	}

	public Date getDate(int p0, Calendar p1) throws SQLException {
		throw unsupported();
	}

	public double getDouble(String p0) throws SQLException {
		throw unsupported();
	}

	public double getDouble(int p0) throws SQLException {
		throw unsupported();
	}

	public int getFetchDirection() throws SQLException {
		throw unsupported();
	}

	public int getFetchSize() throws SQLException {
		throw unsupported();
	}

	public float getFloat(String p0) throws SQLException {
		throw unsupported();
	}

	public float getFloat(int p0) throws SQLException {
		throw unsupported();
	}

	public int getHoldability() throws SQLException {
		throw unsupported();
	}

	public int getInt(String p0) throws SQLException {
		throw unsupported();
	}

	public int getInt(int p0) throws SQLException {
		throw unsupported();
	}

	public long getLong(String p0) throws SQLException {
		throw unsupported();
	}

	public long getLong(int p0) throws SQLException {
		throw unsupported();
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		throw unsupported();
	}

	public Reader getNCharacterStream(String p0) throws SQLException {
		throw unsupported();
	}

	public Reader getNCharacterStream(int p0) throws SQLException {
		throw unsupported();
	}

	public NClob getNClob(String p0) throws SQLException {
		throw unsupported();
	}

	public NClob getNClob(int p0) throws SQLException {
		throw unsupported();
	}

	public String getNString(String p0) throws SQLException {
		throw unsupported();
	}

	public String getNString(int p0) throws SQLException {
		throw unsupported();
	}

	public Object getObject(String p0) throws SQLException {
		throw unsupported();
	}

	public Object getObject(int p0) throws SQLException {
		throw unsupported();
	}

	public <T> T getObject(String p0, Class<T> p1) throws SQLException {
		throw unsupported();
	}

	public Object getObject(String p0, Map<String, Class<?>> p1) throws SQLException {
		throw unsupported();
	}

	public <T> T getObject(int p0, Class<T> p1) throws SQLException {
		throw unsupported();
	}

	public Object getObject(int p0, Map<String, Class<?>> p1) throws SQLException {
		throw unsupported();
	}

	public Ref getRef(String p0) throws SQLException {
		throw unsupported();
	}

	public Ref getRef(int p0) throws SQLException {
		throw unsupported();
	}

	public int getRow() throws SQLException {
		throw unsupported();
	}

	public RowId getRowId(String p0) throws SQLException {
		throw unsupported();
	}

	public RowId getRowId(int p0) throws SQLException {
		throw unsupported();
	}

	public SQLXML getSQLXML(String p0) throws SQLException {
		throw unsupported();
	}

	public SQLXML getSQLXML(int p0) throws SQLException {
		throw unsupported();
	}

	public short getShort(String p0) throws SQLException {
		throw unsupported();
	}

	public short getShort(int p0) throws SQLException {
		throw unsupported();
	}

	public Statement getStatement() throws SQLException {
		throw unsupported();
	}

	public String getString(String p0) throws SQLException {
		throw unsupported();
	}

	public String getString(int p0) throws SQLException {
		throw unsupported();
	}

	public Time getTime(String p0) throws SQLException {
		throw unsupported();
	}

	public Time getTime(int p0) throws SQLException {
		throw unsupported();
	}

	public Time getTime(String p0, Calendar p1) throws SQLException {
		throw unsupported();
	}

	public Time getTime(int p0, Calendar p1) throws SQLException {
		throw unsupported();
	}

	public Timestamp getTimestamp(String p0) throws SQLException {
		throw unsupported();
	}

	public Timestamp getTimestamp(int p0) throws SQLException {
		throw unsupported();
	}

	public Timestamp getTimestamp(String p0, Calendar p1) throws SQLException {
		throw unsupported();
	}

	public Timestamp getTimestamp(int p0, Calendar p1) throws SQLException {
		throw unsupported();
	}

	public int getType() throws SQLException {
		throw unsupported();
	}

	public java.net.URL getURL(String p0) throws SQLException {
		throw unsupported();
	}

	public java.net.URL getURL(int p0) throws SQLException {
		throw unsupported();
	}

	public InputStream getUnicodeStream(String p0) throws SQLException {
		throw unsupported();
	}

	public InputStream getUnicodeStream(int p0) throws SQLException {
		throw unsupported();
	}

	public SQLWarning getWarnings() throws SQLException {
		throw unsupported();
	}

	public void insertRow() throws SQLException {
		throw unsupported();
	}

	public boolean isAfterLast() throws SQLException {
		throw unsupported();
	}

	public boolean isBeforeFirst() throws SQLException {
		throw unsupported();
	}

	public boolean isClosed() throws SQLException {
		throw unsupported();
	}

	public boolean isFirst() throws SQLException {
		throw unsupported();
	}

	public boolean isLast() throws SQLException {
		throw unsupported();
	}

	public boolean isWrapperFor(Class<?> p0) throws SQLException {
		throw unsupported();
	}

	public boolean last() throws SQLException {
		throw unsupported();
	}

	public void moveToCurrentRow() throws SQLException {
		throw unsupported();
	}

	public void moveToInsertRow() throws SQLException {
		throw unsupported();
	}

	public boolean next() throws SQLException {
		throw unsupported();
	}

	public boolean previous() throws SQLException {
		throw unsupported();
	}

	public void refreshRow() throws SQLException {
		throw unsupported();
	}

	public boolean relative(int p0) throws SQLException {
		throw unsupported();
	}

	public boolean rowDeleted() throws SQLException {
		throw unsupported();
	}

	public boolean rowInserted() throws SQLException {
		throw unsupported();
	}

	public boolean rowUpdated() throws SQLException {
		throw unsupported();
	}

	public void setFetchDirection(int p0) throws SQLException {
		throw unsupported();
	}

	public void setFetchSize(int p0) throws SQLException {
		throw unsupported();
	}

	public <T> T unwrap(Class<T> p0) throws SQLException {
		throw unsupported();
	}

	public void updateArray(String p0, Array p1) throws SQLException {
		throw unsupported();
	}

	public void updateArray(int p0, Array p1) throws SQLException {
		throw unsupported();
	}

	public void updateAsciiStream(String p0, InputStream p1) throws SQLException {
		throw unsupported();
	}

	public void updateAsciiStream(int p0, InputStream p1) throws SQLException {
		throw unsupported();
	}

	public void updateAsciiStream(String p0, InputStream p1, int p2) throws SQLException {
		throw unsupported();
	}

	public void updateAsciiStream(String p0, InputStream p1, long p2) throws SQLException {
		throw unsupported();
	}

	public void updateAsciiStream(int p0, InputStream p1, int p2) throws SQLException {
		throw unsupported();
	}

	public void updateAsciiStream(int p0, InputStream p1, long p2) throws SQLException {
		throw unsupported();
	}

	public void updateBigDecimal(String p0, java.math.BigDecimal p1) throws SQLException {
		throw unsupported();
	}

	public void updateBigDecimal(int p0, java.math.BigDecimal p1) throws SQLException {
		throw unsupported();
	}

	public void updateBinaryStream(String p0, InputStream p1) throws SQLException {
		throw unsupported();
	}

	public void updateBinaryStream(int p0, InputStream p1) throws SQLException {
		throw unsupported();
	}

	public void updateBinaryStream(String p0, InputStream p1, int p2) throws SQLException {
		throw unsupported();
	}

	public void updateBinaryStream(String p0, InputStream p1, long p2) throws SQLException {
		throw unsupported();
	}

	public void updateBinaryStream(int p0, InputStream p1, int p2) throws SQLException {
		throw unsupported();
	}

	public void updateBinaryStream(int p0, InputStream p1, long p2) throws SQLException {
		throw unsupported();
	}

	public void updateBlob(String p0, InputStream p1) throws SQLException {
		throw unsupported();
	}

	public void updateBlob(String p0, Blob p1) throws SQLException {
		throw unsupported();
	}

	public void updateBlob(int p0, InputStream p1) throws SQLException {
		throw unsupported();
	}

	public void updateBlob(int p0, Blob p1) throws SQLException {
		throw unsupported();
	}

	public void updateBlob(String p0, InputStream p1, long p2) throws SQLException {
		throw unsupported();
	}

	public void updateBlob(int p0, InputStream p1, long p2) throws SQLException {
		throw unsupported();
	}

	public void updateBoolean(String p0, boolean p1) throws SQLException {
		throw unsupported();
	}

	public void updateBoolean(int p0, boolean p1) throws SQLException {
		throw unsupported();
	}

	public void updateByte(String p0, byte p1) throws SQLException {
		throw unsupported();
	}

	public void updateByte(int p0, byte p1) throws SQLException {
		throw unsupported();
	}

	public void updateBytes(String p0, byte[] p1) throws SQLException {
		throw unsupported();
	}

	public void updateBytes(int p0, byte[] p1) throws SQLException {
		throw unsupported();
	}

	public void updateCharacterStream(String p0, Reader p1) throws SQLException {
		throw unsupported();
	}

	public void updateCharacterStream(int p0, Reader p1) throws SQLException {
		throw unsupported();
	}

	public void updateCharacterStream(String p0, Reader p1, int p2) throws SQLException {
		throw unsupported();
	}

	public void updateCharacterStream(String p0, Reader p1, long p2) throws SQLException {
		throw unsupported();
	}

	public void updateCharacterStream(int p0, Reader p1, int p2) throws SQLException {
		throw unsupported();
	}

	public void updateCharacterStream(int p0, Reader p1, long p2) throws SQLException {
		throw unsupported();
	}

	public void updateClob(String p0, Reader p1) throws SQLException {
		throw unsupported();
	}

	public void updateClob(String p0, Clob p1) throws SQLException {
		throw unsupported();
	}

	public void updateClob(int p0, Reader p1) throws SQLException {
		throw unsupported();
	}

	public void updateClob(int p0, Clob p1) throws SQLException {
		throw unsupported();
	}

	public void updateClob(String p0, Reader p1, long p2) throws SQLException {
		throw unsupported();
	}

	public void updateClob(int p0, Reader p1, long p2) throws SQLException {
		throw unsupported();
	}

	public void updateDate(String p0, Date p1) throws SQLException {
		throw unsupported();
	}

	public void updateDate(int p0, Date p1) throws SQLException {
		throw unsupported();
	}

	public void updateDouble(String p0, double p1) throws SQLException {
		throw unsupported();
	}

	public void updateDouble(int p0, double p1) throws SQLException {
		throw unsupported();
	}

	public void updateFloat(String p0, float p1) throws SQLException {
		throw unsupported();
	}

	public void updateFloat(int p0, float p1) throws SQLException {
		throw unsupported();
	}

	public void updateInt(String p0, int p1) throws SQLException {
		throw unsupported();
	}

	public void updateInt(int p0, int p1) throws SQLException {
		throw unsupported();
	}

	public void updateLong(String p0, long p1) throws SQLException {
		throw unsupported();
	}

	public void updateLong(int p0, long p1) throws SQLException {
		throw unsupported();
	}

	public void updateNCharacterStream(String p0, Reader p1) throws SQLException {
		throw unsupported();
	}

	public void updateNCharacterStream(int p0, Reader p1) throws SQLException {
		throw unsupported();
	}

	public void updateNCharacterStream(String p0, Reader p1, long p2) throws SQLException {
		throw unsupported();
	}

	public void updateNCharacterStream(int p0, Reader p1, long p2) throws SQLException {
		throw unsupported();
	}

	public void updateNClob(String p0, Reader p1) throws SQLException {
		throw unsupported();
	}

	public void updateNClob(String p0, NClob p1) throws SQLException {
		throw unsupported();
	}

	public void updateNClob(int p0, Reader p1) throws SQLException {
		throw unsupported();
	}

	public void updateNClob(int p0, NClob p1) throws SQLException {
		throw unsupported();
	}

	public void updateNClob(String p0, Reader p1, long p2) throws SQLException {
		throw unsupported();
	}

	public void updateNClob(int p0, Reader p1, long p2) throws SQLException {
		throw unsupported();
	}

	public void updateNString(String p0, String p1) throws SQLException {
		throw unsupported();
	}

	public void updateNString(int p0, String p1) throws SQLException {
		throw unsupported();
	}

	public void updateNull(String p0) throws SQLException {
		throw unsupported();
	}

	public void updateNull(int p0) throws SQLException {
		throw unsupported();
	}

	public void updateObject(String p0, Object p1) throws SQLException {
		throw unsupported();
	}

	public void updateObject(int p0, Object p1) throws SQLException {
		throw unsupported();
	}

	public void updateObject(String p0, Object p1, int p2) throws SQLException {
		throw unsupported();
	}

	public void updateObject(int p0, Object p1, int p2) throws SQLException {
		throw unsupported();
	}

	public void updateRef(String p0, Ref p1) throws SQLException {
		throw unsupported();
	}

	public void updateRef(int p0, Ref p1) throws SQLException {
		throw unsupported();
	}

	public void updateRow() throws SQLException {
		throw unsupported();
	}

	public void updateRowId(String p0, RowId p1) throws SQLException {
		throw unsupported();
	}

	public void updateRowId(int p0, RowId p1) throws SQLException {
		throw unsupported();
	}

	public void updateSQLXML(String p0, SQLXML p1) throws SQLException {
		throw unsupported();
	}

	public void updateSQLXML(int p0, SQLXML p1) throws SQLException {
		throw unsupported();
	}

	public void updateShort(String p0, short p1) throws SQLException {
		throw unsupported();
	}

	public void updateShort(int p0, short p1) throws SQLException {
		throw unsupported();
	}

	public void updateString(String p0, String p1) throws SQLException {
		throw unsupported();
	}

	public void updateString(int p0, String p1) throws SQLException {
		throw unsupported();
	}

	public void updateTime(String p0, Time p1) throws SQLException {
		throw unsupported();
	}

	public void updateTime(int p0, Time p1) throws SQLException {
		throw unsupported();
	}

	public void updateTimestamp(String p0, Timestamp p1) throws SQLException {
		throw unsupported();
	}

	public void updateTimestamp(int p0, Timestamp p1) throws SQLException {
		throw unsupported();
	}

	public boolean wasNull() throws SQLException {
		throw unsupported();
	}

}
