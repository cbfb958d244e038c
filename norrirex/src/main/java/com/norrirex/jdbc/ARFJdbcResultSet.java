/*
 * Gives a forward-only, read-only JDBC result set whose subclasses supply rows through hasNext,
 * doNext and getCellValue and free them in doClose, while this class keeps the row counter, the
 * after-last and closed flags and the wasNull flag shared by all getters. next asks hasNext, then
 * doNext, and counts rows from 1. Each typed getter goes through value, which refuses to read when
 * no row is current, and then converts what getCellValue returned, parsing text with parseValue
 * and the optional number, decimal and timestamp formats that subclasses set. Positioning,
 * updates, streams, large objects, warnings and Calendar variants throw
 * SQLFeatureNotSupportedException.
 */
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
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Map;

/**
 * A forward-only, read-only result set over report output. Subclasses read the rows; cells are
 * parsed to the type the caller asks for.
 */
public abstract class ARFJdbcResultSet implements ResultSet {

	/**
	 * Returned by getStatement; set by the constructor or setParentStatement, and null after the
	 * no-argument constructor until a subclass sets it.
	 */
	private Statement parentStmt;
	/**
	 * Source of column labels for findColumn and of declared column types for getObject and
	 * getString, so it must be set before any of them is used.
	 */
	private ResultSetMetaData metaData;
	/**
	 * Optional; when null, integer and floating cells are parsed with Integer.valueOf,
	 * Long.valueOf, Float.valueOf or Double.valueOf instead.
	 */
	private NumberFormat numberFormat;
	/**
	 * Optional and used only for DECIMAL and NUMERIC, whose parsed Number is turned into a
	 * BigDecimal through its toString.
	 */
	private DecimalFormat decimalFormat;
	/**
	 * Optional; when null, TIMESTAMP text must be in the form Timestamp.valueOf accepts.
	 */
	private SimpleDateFormat timestampFormat;
	/**
	 * Set once by close; next then throws, and a second close does not call doClose again.
	 */
	private boolean closed;
	/**
	 * Set once hasNext reports no more rows, so later next calls return false without asking the
	 * subclass again.
	 */
	private boolean afterLast;
	/**
	 * Whether the last cell read through value was null; getters that return primitives give 0 or
	 * false for null, and this flag tells such a zero apart from a real one.
	 */
	private boolean wasNull;
	/**
	 * One-based number of the current row; it is 0 before the first next, after the last row and
	 * after close, and value refuses to read while it is 0.
	 */
	private int row;

	/**
	 * For subclasses that learn the statement and metadata only later and pass them in through the
	 * setters.
	 */
	protected ARFJdbcResultSet() {
	}

	protected ARFJdbcResultSet(Statement parentStmt, ResultSetMetaData metaData) {
		this.parentStmt = parentStmt;
		this.metaData = metaData;
	}

	/**
	 * Returned rather than thrown, so each unsupported method reads as throw unsupported().
	 */
	private static SQLException unsupported() {
		return new SQLFeatureNotSupportedException();
	}

	/**
	 * Whether another row exists; asked only by next, and not again once it has returned false.
	 */
	protected abstract boolean hasNext() throws SQLException;

	/**
	 * Moves the subclass to the next row; next calls it only after hasNext returned true.
	 */
	protected abstract void doNext() throws SQLException;

	protected abstract void doClose() throws SQLException;

	/**
	 * Gives the cell of the current row for a one-based column, either already typed, as text for
	 * parseValue, or null; type is the JDBC type the calling getter wants.
	 */
	protected abstract Object getCellValue(int columnIndex, int type) throws SQLException;

	protected void setParentStatement(Statement parentStmt) {
		this.parentStmt = parentStmt;
	}

	protected void setMetaData(ResultSetMetaData metaData) {
		this.metaData = metaData;
	}

	protected void setNumberFormat(NumberFormat numberFormat) {
		this.numberFormat = numberFormat;
	}

	protected void setDecimalFormat(DecimalFormat decimalFormat) {
		this.decimalFormat = decimalFormat;
	}

	protected void setTimestampFormat(SimpleDateFormat timestampFormat) {
		this.timestampFormat = timestampFormat;
	}

	/**
	 * Parses a cell's text by type: numbers with the number format (DECIMAL and NUMERIC with the
	 * decimal format), timestamps with the timestamp format; without a format, and for dates and
	 * times, in the locale-neutral JDBC forms. Other types give the text itself.
	 */
	protected Object parseValue(String text, int columnIndex, int type) throws SQLException {
		// Whitespace around the text is ignored for every parsed type, but the default case
		// returns the text untrimmed.
		String t = text.trim();
		try {
			switch (type) {
			case Types.BIT:
			case Types.BOOLEAN:
				// Only "1" and "true" in any case give true; any other text, "yes" included, gives
				// false rather than an error.
				return "1".equals(t) || "true".equalsIgnoreCase(t);
			case Types.TINYINT:
			case Types.SMALLINT:
			case Types.INTEGER:
				// TINYINT and SMALLINT are read as Integer too and narrowed later by getByte and
				// getShort. With a US-style number format, "1,234" gives 1234, while "12.7" gives
				// 12 because intValue drops the fraction.
				return numberFormat == null ? Integer.valueOf(t) : (Object) parse(numberFormat, t).intValue();
			case Types.BIGINT:
				return numberFormat == null ? Long.valueOf(t) : (Object) parse(numberFormat, t).longValue();
			case Types.REAL:
				return numberFormat == null ? Float.valueOf(t) : (Object) parse(numberFormat, t).floatValue();
			case Types.FLOAT:
			case Types.DOUBLE:
				return numberFormat == null ? Double.valueOf(t) : (Object) parse(numberFormat, t).doubleValue();
			case Types.DECIMAL:
			case Types.NUMERIC:
				// The parsed Number goes through toString, so a Double 0.1 becomes BigDecimal 0.1
				// and not the exact binary value.
				return decimalFormat == null ? new BigDecimal(t) : new BigDecimal(parse(decimalFormat, t).toString());
			case Types.DATE:
				// Dates and times always use the yyyy-[m]m-[d]d and hh:mm:ss forms; no format
				// field applies to them.
				return Date.valueOf(t);
			case Types.TIME:
				return Time.valueOf(t);
			case Types.TIMESTAMP:
				// Without a format the text must read like yyyy-mm-dd hh:mm:ss with an optional
				// fraction; through a SimpleDateFormat the result keeps only milliseconds.
				return timestampFormat == null ? Timestamp.valueOf(t) : new Timestamp(timestampFormat.parse(t).getTime());
			default:
				return text;
			}
		} catch (IllegalArgumentException | ParseException e) {
			throw new SQLException(String.format("Failed to read '%s' in column %d as %s.", text, columnIndex,
					JdbcDataType.createDataType(type).getTypeName()), e);
		}
	}

	/**
	 * Parses all of the text, not only a leading number.
	 */
	private static Number parse(NumberFormat format, String text) throws ParseException {
		ParsePosition pos = new ParsePosition(0);
		Number n = format.parse(text, pos);
		// NumberFormat.parse stops at the first character it cannot use, so "12abc" would give 12
		// with the position at 2; requiring the position to reach the end turns that into a
		// ParseException.
		if (n == null || pos.getIndex() < text.length()) {
			throw new ParseException(text, pos.getIndex());
		}
		return n;
	}

	/**
	 * The cell of the current row, as getCellValue gives it; sets wasNull.
	 */
	private Object value(int columnIndex, int type) throws SQLException {
		// Reading before the first next, after the end or after close is an error rather than a
		// null.
		if (row == 0) {
			throw new SQLException("There is no current row.");
		}
		Object v = getCellValue(columnIndex, type);
		// Set on every read, so wasNull always speaks of the last cell read by any getter.
		wasNull = v == null;
		return v;
	}

	/**
	 * Takes what getCellValue gave; text is first parsed to the wanted type, true and false become
	 * 1 and 0, null stays null, and anything else that is not a Number, such as a date, is an
	 * error.
	 */
	private Number number(Object v, int columnIndex, int type) throws SQLException {
		if (v instanceof String) {
			v = parseValue((String) v, columnIndex, type);
		}
		if (v instanceof Boolean) {
			return (Boolean) v ? 1 : 0;
		}
		if (v != null && !(v instanceof Number)) {
			throw new SQLException(String.format("Column %d holds no number: %s.", columnIndex, v));
		}
		return (Number) v;
	}

	/**
	 * Like number but for dates: text is parsed by the wanted type, any java.util.Date is
	 * accepted, and the calling getter converts it to the JDBC class.
	 */
	private java.util.Date date(int columnIndex, int type) throws SQLException {
		Object v = value(columnIndex, type);
		if (v instanceof String) {
			v = parseValue((String) v, columnIndex, type);
		}
		if (v != null && !(v instanceof java.util.Date)) {
			throw new SQLException(String.format("Column %d holds no date or time: %s.", columnIndex, v));
		}
		return (java.util.Date) v;
	}

	/**
	 * Only next moves the cursor; every positioning method throws.
	 */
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

	/**
	 * Resetting row makes later getters fail instead of reading freed data; doClose runs only on
	 * the first close.
	 */
	public void close() throws SQLException {
		if (!closed) {
			closed = true;
			row = 0;
			doClose();
		}
	}

	public void deleteRow() throws SQLException {
		throw unsupported();
	}

	public int findColumn(String columnLabel) throws SQLException {
		// Labels match ignoring case and the first match wins, so with columns labelled Amount and
		// AMOUNT either label gives the lower index.
		for (int i = 1; i <= metaData.getColumnCount(); i++) {
			if (metaData.getColumnLabel(i).equalsIgnoreCase(columnLabel)) {
				return i;
			}
		}
		throw new SQLException(String.format("Column '%s' not found.", columnLabel));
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

	public java.math.BigDecimal getBigDecimal(String columnLabel) throws SQLException {
		return getBigDecimal(findColumn(columnLabel));
	}

	public java.math.BigDecimal getBigDecimal(int columnIndex) throws SQLException {
		Number n = number(value(columnIndex, Types.DECIMAL), columnIndex, Types.DECIMAL);
		// A BigDecimal passes through; other numbers go through toString, so a Double 2.5 gives
		// 2.5 and an Integer 7 gives 7.
		return n == null || n instanceof BigDecimal ? (BigDecimal) n : new BigDecimal(n.toString());
	}

	/**
	 * The scaled variants are not supported.
	 */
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

	public boolean getBoolean(String columnLabel) throws SQLException {
		return getBoolean(findColumn(columnLabel));
	}

	public boolean getBoolean(int columnIndex) throws SQLException {
		Object v = value(columnIndex, Types.BOOLEAN);
		if (v instanceof String) {
			v = parseValue((String) v, columnIndex, Types.BOOLEAN);
		}
		// Text is always parsed to a Boolean, so "2" gives false; only a Number from getCellValue
		// is tested against zero, e.g. 0.5 gives true, and null gives false.
		return v instanceof Boolean ? (Boolean) v : v != null && number(v, columnIndex, Types.INTEGER).doubleValue() != 0;
	}

	public byte getByte(String columnLabel) throws SQLException {
		return getByte(findColumn(columnLabel));
	}

	public byte getByte(int columnIndex) throws SQLException {
		Number n = number(value(columnIndex, Types.TINYINT), columnIndex, Types.TINYINT);
		// byteValue keeps the low 8 bits, so 300 comes out as 44; null gives 0, and wasNull tells
		// it apart.
		return n == null ? 0 : n.byteValue();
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

	public Date getDate(String columnLabel) throws SQLException {
		return getDate(findColumn(columnLabel));
	}

	public Date getDate(int columnIndex) throws SQLException {
		java.util.Date d = date(columnIndex, Types.DATE);
		// Text has already become a java.sql.Date; any other java.util.Date from getCellValue,
		// such as a Timestamp, is copied by its milliseconds with its time of day kept.
		return d == null || d instanceof Date ? (Date) d : new Date(d.getTime());
	}

	public Date getDate(String p0, Calendar p1) throws SQLException {
		throw unsupported();
	}

	public Date getDate(int p0, Calendar p1) throws SQLException {
		throw unsupported();
	}

	public double getDouble(String columnLabel) throws SQLException {
		return getDouble(findColumn(columnLabel));
	}

	public double getDouble(int columnIndex) throws SQLException {
		// Reads with type DOUBLE, so text goes through the number format or Double.valueOf.
		Number n = number(value(columnIndex, Types.DOUBLE), columnIndex, Types.DOUBLE);
		return n == null ? 0 : n.doubleValue();
	}

	public int getFetchDirection() throws SQLException {
		throw unsupported();
	}

	public int getFetchSize() throws SQLException {
		throw unsupported();
	}

	public float getFloat(String columnLabel) throws SQLException {
		return getFloat(findColumn(columnLabel));
	}

	public float getFloat(int columnIndex) throws SQLException {
		// Reads with type REAL, so text becomes a Float; a wider Number from getCellValue is
		// narrowed by floatValue.
		Number n = number(value(columnIndex, Types.REAL), columnIndex, Types.REAL);
		return n == null ? 0 : n.floatValue();
	}

	public int getHoldability() throws SQLException {
		throw unsupported();
	}

	public int getInt(String columnLabel) throws SQLException {
		return getInt(findColumn(columnLabel));
	}

	public int getInt(int columnIndex) throws SQLException {
		// intValue drops fractions and wraps: a Long 4294967297 gives 1, and a Double 3.9 gives 3.
		Number n = number(value(columnIndex, Types.INTEGER), columnIndex, Types.INTEGER);
		return n == null ? 0 : n.intValue();
	}

	public long getLong(String columnLabel) throws SQLException {
		return getLong(findColumn(columnLabel));
	}

	public long getLong(int columnIndex) throws SQLException {
		// A BigDecimal 12.9 from getCellValue gives 12, since longValue drops the fraction.
		Number n = number(value(columnIndex, Types.BIGINT), columnIndex, Types.BIGINT);
		return n == null ? 0 : n.longValue();
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		return metaData;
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

	public Object getObject(String columnLabel) throws SQLException {
		return getObject(findColumn(columnLabel));
	}

	public Object getObject(int columnIndex) throws SQLException {
		// Asks for the value with the column's declared type and returns it as getCellValue gives
		// it, text included, without parsing.
		return value(columnIndex, metaData.getColumnType(columnIndex));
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

	/**
	 * Follows the row field's rule, so it is 0 whenever no row is current.
	 */
	public int getRow() throws SQLException {
		return row;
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

	public short getShort(String columnLabel) throws SQLException {
		return getShort(findColumn(columnLabel));
	}

	public short getShort(int columnIndex) throws SQLException {
		// shortValue keeps the low 16 bits, so 70000 gives 4464.
		Number n = number(value(columnIndex, Types.SMALLINT), columnIndex, Types.SMALLINT);
		return n == null ? 0 : n.shortValue();
	}

	public Statement getStatement() throws SQLException {
		return parentStmt;
	}

	public String getString(String columnLabel) throws SQLException {
		return getString(findColumn(columnLabel));
	}

	public String getString(int columnIndex) throws SQLException {
		// Uses the declared column type and toString, so a Double from getCellValue prints in
		// Java's form, e.g. 1.0E7.
		Object v = value(columnIndex, metaData.getColumnType(columnIndex));
		return v == null ? null : v.toString();
	}

	public Time getTime(String columnLabel) throws SQLException {
		return getTime(findColumn(columnLabel));
	}

	public Time getTime(int columnIndex) throws SQLException {
		java.util.Date d = date(columnIndex, Types.TIME);
		// A Timestamp or plain java.util.Date from getCellValue is copied by its milliseconds, so
		// the date part stays inside the Time.
		return d == null || d instanceof Time ? (Time) d : new Time(d.getTime());
	}

	public Time getTime(String p0, Calendar p1) throws SQLException {
		throw unsupported();
	}

	public Time getTime(int p0, Calendar p1) throws SQLException {
		throw unsupported();
	}

	public Timestamp getTimestamp(String columnLabel) throws SQLException {
		return getTimestamp(findColumn(columnLabel));
	}

	public Timestamp getTimestamp(int columnIndex) throws SQLException {
		java.util.Date d = date(columnIndex, Types.TIMESTAMP);
		// Text goes through the timestamp format when one is set; a Date or Time from getCellValue
		// becomes a Timestamp with the same milliseconds.
		return d == null || d instanceof Timestamp ? (Timestamp) d : new Timestamp(d.getTime());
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

	/**
	 * Warnings are not kept, so this throws rather than returning null.
	 */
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

	/**
	 * Reports only the flag close sets; the subclass is not asked.
	 */
	public boolean isClosed() throws SQLException {
		return closed;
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
		// After close, next fails rather than returning false.
		if (closed) {
			throw new SQLException("The result set is closed.");
		}
		// Past the last row hasNext is not asked again.
		if (afterLast || !hasNext()) {
			afterLast = true;
			// The row goes back to 0 so getters fail past the end.
			row = 0;
			return false;
		}
		// doNext runs before the counter moves, so if it throws, getRow still reports the previous
		// row.
		doNext();
		row++;
		return true;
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

	/**
	 * unwrap and isWrapperFor throw as well, so the subclass cannot be reached through the JDBC
	 * wrapper methods.
	 */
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

	/**
	 * Reports only the most recent read through value; it starts false and close does not reset
	 * it.
	 */
	public boolean wasNull() throws SQLException {
		return wasNull;
	}

}
