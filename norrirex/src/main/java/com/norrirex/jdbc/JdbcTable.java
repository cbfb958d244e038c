package com.norrirex.jdbc;

import java.util.ArrayList;
import java.util.List;

/**
 * A table of a catalog schema, with its columns in order. Column names match ignoring case. A
 * table built with a schema is added to it.
 */
public class JdbcTable<C extends JdbcColumn> {

	protected JdbcSchema<C> schema;
	protected String name;
	protected String type;
	private final List<C> columns = new ArrayList<C>();

	public JdbcTable(JdbcSchema<C> schema, String name, String type) {
		this.name = name;
		this.type = type;
		if (schema != null) {
			schema.addTable(this);
		}
	}

	public JdbcSchema<C> getSchema() {
		return schema;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getType() {
		return type;
	}

	public List<C> getColumns() {
		return columns;
	}

	public C getColumn(String name) {
		for (C c : columns) {
			if (c.getName().equalsIgnoreCase(name)) {
				return c;
			}
		}
		return null;
	}

	public void addColumn(C column) {
		column.table = this;
		columns.add(column);
	}

	@Override
	public String toString() {
		return String.format("\"%s\".\"%s\"", schema == null ? null : schema.getName(), name);
	}
}
