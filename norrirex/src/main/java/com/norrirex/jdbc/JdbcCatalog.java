package com.norrirex.jdbc;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * The schemas of one database, in the order they were created. Schema names match ignoring case.
 */
public abstract class JdbcCatalog<C extends JdbcColumn> {

	private final String name;
	private final List<JdbcSchema<C>> schemas = new ArrayList<JdbcSchema<C>>();
	private JdbcTable<C> systemTable;

	protected JdbcCatalog(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public List<JdbcSchema<C>> getSchemas() {
		return schemas;
	}

	public JdbcSchema<C> getSchema(String name) throws SQLException {
		for (JdbcSchema<C> s : schemas) {
			if (s.getName().equalsIgnoreCase(name)) {
				return s;
			}
		}
		return null;
	}

	void addSchema(JdbcSchema<C> schema) {
		schemas.add(schema);
	}

	/**
	 * The table that a SELECT without FROM reads: one row, with the X and database columns.
	 */
	protected abstract JdbcTable<C> createSystemTable() throws SQLException;

	/**
	 * The system table, built on first use.
	 */
	@SuppressWarnings("unchecked")
	public synchronized JdbcTable<C> getSystemTable() throws SQLException {
		if (systemTable == null) {
			JdbcTable<C> tbl = createSystemTable();
			tbl.addColumn((C) createXColumn());
			tbl.addColumn((C) createDatabaseColumn());
			systemTable = tbl;
		}
		return systemTable;
	}

	/**
	 * The system table's one row: "X" and the catalog's name.
	 */
	public String[] getSystemRow() {
		return new String[] { "X", name };
	}

	protected JdbcColumn createXColumn() throws SQLException {
		return new JdbcColumn(null, "X", "X", JdbcDataType.createDataType(Types.VARCHAR, 1));
	}

	protected JdbcColumn createDatabaseColumn() throws SQLException {
		return new JdbcColumn(null, "DATABASE", "DATABASE", JdbcDataType.createDataType(Types.NVARCHAR, 128));
	}
}
