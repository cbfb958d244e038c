package com.norrirex.jdbc;

import java.sql.SQLException;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.WithItem;

/**
 * Parses a SELECT statement.
 */
public class SelectParser {

	/**
	 * Reaches every table of a SELECT.
	 */
	public static class Visitor implements SelectVisitor {
		public void visit(Table tbl) {
		}

		@Override
		public void visit(PlainSelect plainSelect) {
			throw new UnsupportedOperationException("Not implemented until issue #4.");
		}

		@Override
		public void visit(SetOperationList setOpList) {
			throw new UnsupportedOperationException("Not implemented until issue #4.");
		}

		@Override
		public void visit(WithItem withItem) {
			throw new UnsupportedOperationException("Not implemented until issue #4.");
		}
	}

	public SelectBody parse(String sql) throws SQLException {
		throw new UnsupportedOperationException("Not implemented until issue #4.");
	}
}
