/*
 * Answers ResultSetMetaData questions from an in-memory list of JdbcColumn. Each per-column
 * question passes its 1-based index through column(), which checks the range, and then reads the
 * column's JdbcDataType. Catalog, schema and table names are empty strings. The flags are fixed:
 * every column is read-only, nullable, searchable and not case-sensitive.
 */
package com.norrirex.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.List;

/**
 * Result set metadata over a list of columns.
 */
public class JdbcResultSetMetaData implements ResultSetMetaData {

	/**
	 * Kept without a copy, so later changes to the list show up in the answers.
	 */
	private final List<? extends JdbcColumn> columns;

	public JdbcResultSetMetaData(List<? extends JdbcColumn> columns) {
		this.columns = columns;
	}

	private JdbcColumn column(int column) throws SQLException {
		// With three columns, index 0 or 4 throws "Column index 4 is out of range 1 to 3.", while
		// index 1 reads get(0).
		if (column < 1 || column > columns.size()) {
			throw new SQLException(String.format("Column index %d is out of range 1 to %d.", column, columns.size()));
		}
		return columns.get(column - 1);
	}

	private static SQLException unsupported() {
		return new SQLFeatureNotSupportedException();
	}

	/**
	 * Methods that take p0 return fixed values for any index without a range check.
	 */
	public String getCatalogName(int p0) throws SQLException {
		return "";
	}

	public String getColumnClassName(int p0) throws SQLException {
		throw unsupported();
	}

	public int getColumnCount() throws SQLException {
		return columns.size();
	}

	public int getColumnDisplaySize(int column) throws SQLException {
		// Uses the precision, so a LONGVARCHAR created with default sizes reports
		// Integer.MAX_VALUE.
		return column(column).getDataType().getPrecision();
	}

	public String getColumnLabel(int column) throws SQLException {
		JdbcColumn c = column(column);
		// Falls back to the name when no label was set.
		return c.getLabel() != null ? c.getLabel() : c.getName();
	}

	public String getColumnName(int column) throws SQLException {
		return column(column).getName();
	}

	public int getColumnType(int column) throws SQLException {
		return column(column).getDataType().getType();
	}

	public String getColumnTypeName(int column) throws SQLException {
		return column(column).getDataType().getTypeName();
	}

	public int getPrecision(int column) throws SQLException {
		return column(column).getDataType().getPrecision();
	}

	public int getScale(int column) throws SQLException {
		return column(column).getDataType().getScale();
	}

	public String getSchemaName(int p0) throws SQLException {
		return "";
	}

	public String getTableName(int p0) throws SQLException {
		return "";
	}

	public boolean isAutoIncrement(int p0) throws SQLException {
		return false;
	}

	public boolean isCaseSensitive(int p0) throws SQLException {
		return false;
	}

	public boolean isCurrency(int p0) throws SQLException {
		return false;
	}

	public boolean isDefinitelyWritable(int p0) throws SQLException {
		return false;
	}

	public int isNullable(int p0) throws SQLException {
		return columnNullable;
	}

	public boolean isReadOnly(int p0) throws SQLException {
		return true;
	}

	public boolean isSearchable(int p0) throws SQLException {
		return true;
	}

	public boolean isSigned(int column) throws SQLException {
		// True for every type that JdbcDataType.isNumber accepts, integer codes included. Strings,
		// dates and other codes report false.
		return JdbcDataType.isNumber(column(column).getDataType().getType());
	}

	public boolean isWrapperFor(Class<?> p0) throws SQLException {
		throw unsupported();
	}

	public boolean isWritable(int p0) throws SQLException {
		return false;
	}

	public <T> T unwrap(Class<T> p0) throws SQLException {
		throw unsupported();
	}

}
