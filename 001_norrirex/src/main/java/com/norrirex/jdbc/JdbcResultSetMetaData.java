package com.norrirex.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.List;

/**
 * Result set metadata over a list of columns.
 */
public class JdbcResultSetMetaData implements ResultSetMetaData {

	private final List<? extends JdbcColumn> columns;

	public JdbcResultSetMetaData(List<? extends JdbcColumn> columns) {
		this.columns = columns;
	}

	private static SQLException unsupported() {
		return new SQLFeatureNotSupportedException();
	}

	public String getCatalogName(int p0) throws SQLException {
		throw unsupported();
	}

	public String getColumnClassName(int p0) throws SQLException {
		throw unsupported();
	}

	public int getColumnCount() throws SQLException {
		throw unsupported();
	}

	public int getColumnDisplaySize(int p0) throws SQLException {
		throw unsupported();
	}

	public String getColumnLabel(int p0) throws SQLException {
		throw unsupported();
	}

	public String getColumnName(int p0) throws SQLException {
		throw unsupported();
	}

	public int getColumnType(int p0) throws SQLException {
		throw unsupported();
	}

	public String getColumnTypeName(int p0) throws SQLException {
		throw unsupported();
	}

	public int getPrecision(int p0) throws SQLException {
		throw unsupported();
	}

	public int getScale(int p0) throws SQLException {
		throw unsupported();
	}

	public String getSchemaName(int p0) throws SQLException {
		throw unsupported();
	}

	public String getTableName(int p0) throws SQLException {
		throw unsupported();
	}

	public boolean isAutoIncrement(int p0) throws SQLException {
		throw unsupported();
	}

	public boolean isCaseSensitive(int p0) throws SQLException {
		throw unsupported();
	}

	public boolean isCurrency(int p0) throws SQLException {
		throw unsupported();
	}

	public boolean isDefinitelyWritable(int p0) throws SQLException {
		throw unsupported();
	}

	public int isNullable(int p0) throws SQLException {
		throw unsupported();
	}

	public boolean isReadOnly(int p0) throws SQLException {
		throw unsupported();
	}

	public boolean isSearchable(int p0) throws SQLException {
		throw unsupported();
	}

	public boolean isSigned(int p0) throws SQLException {
		throw unsupported();
	}

	public boolean isWrapperFor(Class<?> p0) throws SQLException {
		throw unsupported();
	}

	public boolean isWritable(int p0) throws SQLException {
		throw unsupported();
	}

	public <T> T unwrap(Class<T> p0) throws SQLException {
		throw unsupported();
	}

}
