package com.norrirex.jdbc;

import java.sql.SQLException;
import java.util.List;

import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.statement.create.table.ColDataType;
import net.sf.jsqlparser.statement.select.SelectBody;

/**
 * Helpers over SQL text and parsed SQL.
 */
public class SQLUtils {

	private static UnsupportedOperationException todo() {
		return new UnsupportedOperationException("Not implemented until issue #4.");
	}

	public static class Sequence {
		private int value;

		public Sequence(int value) {
			this.value = value;
		}

		public int next() {
			return ++value;
		}

		public int get() {
			return value;
		}
	}

	public static void rewriteExpression(AExpressionRewriter rewriter, SelectBody sBody) throws SQLException {
		throw todo();
	}

	public static String unsupportedSqlString(Object what) {
		throw todo();
	}

	public static String removeDoubleQuotes(String text) {
		throw todo();
	}

	public static String removeSingleQuotes(String text) {
		throw todo();
	}

	public static String trimIdentifier(String text) {
		throw todo();
	}

	public static ColDataType convertToSqlDataType(JdbcDataType dataType) throws SQLException {
		throw todo();
	}

	public static JdbcDataType getJdbcDataType(Expression expr) throws SQLException {
		throw todo();
	}

	public static String removeComments(String sql) throws SQLException {
		throw todo();
	}

	public static List<String> splitStatements(String sql) throws SQLException {
		throw todo();
	}

	public static List<SQLSegmentScanner.SQLSegment> getSegments(String sql) throws SQLException {
		throw todo();
	}

	public static void removeEmptyGroupBy(List<SQLSegmentScanner.SQLSegment> segs) throws SQLException {
		throw todo();
	}

	public static void replaceMaxLength(List<SQLSegmentScanner.SQLSegment> segs) throws SQLException {
		throw todo();
	}

	public static void removeOptionClause(List<SQLSegmentScanner.SQLSegment> segs) throws SQLException {
		throw todo();
	}

	public static String toString(List<SQLSegmentScanner.SQLSegment> segs) {
		throw todo();
	}

	/**
	 * Replaces the current database and user name functions with the connection's values.
	 */
	public static void replaceEnvVariables(SelectBody sBody, AJdbcConnection conn) throws SQLException {
		throw todo();
	}
}
