package com.norrirex.jdbc;

/**
 * A column of a catalog table or of a result set. A column built with a table is added to it.
 */
public class JdbcColumn {

	protected JdbcTable<?> table;
	protected String name;
	protected String label;
	protected JdbcDataType dataType;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public JdbcColumn(JdbcTable<?> table, String name, String label, JdbcDataType dataType) {
		this.name = name;
		this.label = label;
		this.dataType = dataType;
		if (table != null) {
			((JdbcTable) table).addColumn(this);
		}
	}

	public JdbcTable<?> getTable() {
		return table;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getLabel() {
		return label;
	}

	public JdbcDataType getDataType() {
		return dataType;
	}

	@Override
	public String toString() {
		return String.format("%s %s", name, dataType);
	}
}
