package com.norrirex.jdbc;

import java.util.ArrayList;
import java.util.List;

/**
 * A schema of a catalog, with its tables in the order they were added. Table names match ignoring
 * case. A new schema is added to its catalog.
 */
public class JdbcSchema<C extends JdbcColumn> {

	private final JdbcCatalog<C> catalog;
	private final String name;
	private final List<JdbcTable<C>> tables = new ArrayList<JdbcTable<C>>();

	public JdbcSchema(JdbcCatalog<C> catalog, String name) {
		this.catalog = catalog;
		this.name = name;
		catalog.addSchema(this);
	}

	public JdbcCatalog<C> getCatalog() {
		return catalog;
	}

	public String getName() {
		return name;
	}

	public List<JdbcTable<C>> getTables() {
		return tables;
	}

	public JdbcTable<C> getTable(String name) {
		for (JdbcTable<C> t : tables) {
			if (t.getName().equalsIgnoreCase(name)) {
				return t;
			}
		}
		return null;
	}

	public void addTable(JdbcTable<C> table) {
		if (!tables.contains(table)) {
			table.schema = this;
			tables.add(table);
		}
	}

	public void removeTable(String name) {
		tables.remove(getTable(name));
	}
}
