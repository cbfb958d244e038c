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

	private JdbcColumn column(int column) throws SQLException {
		if (column < 1 || column > columns.size()) {
			throw new SQLException(String.format("Column index %d is out of range 1 to %d.", column, columns.size()));
		}
		return columns.get(column - 1);
	}

	private static SQLException unsupported() {
		return new SQLFeatureNotSupportedException();
	}

	public String getCatalogName(int p0) throws SQLException {
		return "";
	}

	public String getColumnClassName(int p0) throws SQLException {
		throw unsupported();
	}

	public int getColumnCount() throws SQLException {
		return columns.size();
	}

	public int getColumnDisplaySize(int p0) throws SQLException {
		return column(p0).getDataType().getPrecision();
	}

	public String getColumnLabel(int p0) throws SQLException {
		JdbcColumn c = column(p0);
		return c.getLabel() != null ? c.getLabel() : c.getName();
	}

	public String getColumnName(int p0) throws SQLException {
		return column(p0).getName();
	}

	public int getColumnType(int p0) throws SQLException {
		return column(p0).getDataType().getType();
	}

	public String getColumnTypeName(int p0) throws SQLException {
		return column(p0).getDataType().getTypeName();
	}

	public int getPrecision(int p0) throws SQLException {
		return column(p0).getDataType().getPrecision();
	}

	public int getScale(int p0) throws SQLException {
		return column(p0).getDataType().getScale();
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

	public boolean isSigned(int p0) throws SQLException {
		return JdbcDataType.isNumber(column(p0).getDataType().getType());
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
