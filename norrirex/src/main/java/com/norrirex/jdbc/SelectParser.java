package com.norrirex.jdbc;

import java.sql.SQLException;

import net.sf.jsqlparser.JSQLParserException;
import net.sf.jsqlparser.parser.CCJSqlParserUtil;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.Statement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectVisitor;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.WithItem;

/**
 * Parses a SELECT statement.
 */
public class SelectParser {

	/**
	 * Reaches every table of a SELECT: FROM items and joins, in sub-selects and set operations
	 * too. Tables that only qualify columns are not visited.
	 */
	public static class Visitor implements SelectVisitor {
		public void visit(Table tbl) {
		}

		@Override
		public void visit(PlainSelect plainSelect) {
			walk(plainSelect);
		}

		@Override
		public void visit(SetOperationList setOpList) {
			walk(setOpList);
		}

		@Override
		public void visit(WithItem withItem) {
			walk(withItem);
		}

		private void walk(SelectBody body) {
			try {
				SQLUtils.walk(body, null, this);
			} catch (SQLException e) {
				// Only a rewriter throws, and there is none.
				throw new IllegalStateException(e);
			}
		}
	}

	public SelectBody parse(String sql) throws SQLException {
		Statement stmt;
		try {
			stmt = CCJSqlParserUtil.parse(sql);
		} catch (JSQLParserException e) {
			throw new SQLException(SQLUtils.unsupportedSqlString(sql), e);
		}
		if (!(stmt instanceof Select)) {
			throw new SQLException(SQLUtils.unsupportedSqlString(sql));
		}
		return ((Select) stmt).getSelectBody();
	}
}
