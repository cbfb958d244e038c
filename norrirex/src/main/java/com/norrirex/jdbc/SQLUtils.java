/*
 * Works on SQL in two forms. The text helpers cut SQL into segments with SQLSegmentScanner, edit
 * only the plain-text segments in place and join them back with toString, so literals, quoted
 * identifiers and comments keep their text. The tree helpers walk a parsed jsqlparser SELECT
 * through walk, expr and their siblings. They hand each FROM table to an optional visitor and each
 * expression, children first, to an optional rewriter, whose result is stored back into the
 * parent. The remaining methods map between JdbcDataType and SQL types and unquote text.
 */
package com.norrirex.jdbc;

import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.norrirex.jdbc.SQLSegmentScanner.SQLSegment;
import com.norrirex.jdbc.SQLSegmentScanner.SegmentType;

import net.sf.jsqlparser.expression.AllComparisonExpression;
import net.sf.jsqlparser.expression.AnalyticExpression;
import net.sf.jsqlparser.expression.AnyComparisonExpression;
import net.sf.jsqlparser.expression.BinaryExpression;
import net.sf.jsqlparser.expression.CaseExpression;
import net.sf.jsqlparser.expression.CastExpression;
import net.sf.jsqlparser.expression.DateValue;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.ExtractExpression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.Parenthesis;
import net.sf.jsqlparser.expression.SignedExpression;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.TimeValue;
import net.sf.jsqlparser.expression.TimestampValue;
import net.sf.jsqlparser.expression.WhenClause;
import net.sf.jsqlparser.expression.operators.relational.Between;
import net.sf.jsqlparser.expression.operators.relational.ExistsExpression;
import net.sf.jsqlparser.expression.operators.relational.ExpressionList;
import net.sf.jsqlparser.expression.operators.relational.InExpression;
import net.sf.jsqlparser.expression.operators.relational.IsNullExpression;
import net.sf.jsqlparser.expression.operators.relational.ItemsList;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.create.table.ColDataType;
import net.sf.jsqlparser.statement.select.FromItem;
import net.sf.jsqlparser.statement.select.Join;
import net.sf.jsqlparser.statement.select.LateralSubSelect;
import net.sf.jsqlparser.statement.select.OrderByElement;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;
import net.sf.jsqlparser.statement.select.SetOperationList;
import net.sf.jsqlparser.statement.select.SubJoin;
import net.sf.jsqlparser.statement.select.SubSelect;
import net.sf.jsqlparser.statement.select.WithItem;

/**
 * Helpers over SQL text and parsed SQL. The text helpers change plain text only; quoted text,
 * bracketed identifiers and comments stay as they are.
 */
public class SQLUtils {

	/**
	 * The \b stops a word that merely ends in GROUP from matching. Any whitespace is allowed,
	 * including inside the brackets, so group by ( ) matches too.
	 */
	private static final Pattern EMPTY_GROUP_BY_P = Pattern.compile("\\bGROUP\\s+BY\\s*\\(\\s*\\)", Pattern.CASE_INSENSITIVE);

	/**
	 * Group 1 holds the type name as written; replaceMaxLength reuses it and checks it for the N
	 * prefix.
	 */
	private static final Pattern MAX_LENGTH_P = Pattern.compile("\\b(N?VARCHAR|VARBINARY)\\s*\\(\\s*MAX\\s*\\)", Pattern.CASE_INSENSITIVE);

	/**
	 * The match includes the opening bracket, so removeOptionClause starts counting brackets at
	 * depth 1 right after it.
	 */
	private static final Pattern OPTION_P = Pattern.compile("\\bOPTION\\s*\\(", Pattern.CASE_INSENSITIVE);

	/**
	 * next pre-increments, so new Sequence(0).next() returns 1, and get then also returns 1.
	 */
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

	/**
	 * Rewrites every expression of the SELECT, its sub-selects included. Children are rewritten
	 * before their parent, and the node the rewriter returns takes the old node's place; a
	 * returned node is not visited again.
	 */
	public static void rewriteExpression(AExpressionRewriter rewriter, SelectBody sBody) throws SQLException {
		// No visitor is passed, so tables are not reported and only expressions are rewritten.
		walk(sBody, rewriter, null);
	}

	/**
	 * Walks a SELECT: each Table of a FROM item or join goes to visitor, each expression to
	 * rewriter (either may be null).
	 */
	static void walk(SelectBody body, AExpressionRewriter rw, SelectParser.Visitor visitor) throws SQLException {
		// Each member select is walked in order, then the ORDER BY that belongs to the whole set
		// operation.
		if (body instanceof SetOperationList) {
			for (SelectBody b : ((SetOperationList) body).getSelects()) {
				walk(b, rw, visitor);
			}
			orderBy(((SetOperationList) body).getOrderByElements(), rw, visitor);
		} else if (body instanceof WithItem) {
			walk(((WithItem) body).getSelectBody(), rw, visitor);
		} else if (body instanceof PlainSelect) {
			PlainSelect ps = (PlainSelect) body;
			// Only expression items carry an expression; other select items are left as they are.
			for (SelectItem item : ps.getSelectItems()) {
				if (item instanceof SelectExpressionItem) {
					SelectExpressionItem sei = (SelectExpressionItem) item;
					sei.setExpression(expr(sei.getExpression(), rw, visitor));
				}
			}
			// Select items are walked before the FROM item, so a visitor sees the tables of
			// sub-selects in the select list before the FROM tables.
			fromItem(ps.getFromItem(), rw, visitor);
			if (ps.getJoins() != null) {
				for (Join join : ps.getJoins()) {
					join(join, rw, visitor);
				}
			}
			// expr returns null for a null clause, so a missing WHERE or HAVING stays null.
			// Clauses are walked in SQL order: WHERE, GROUP BY, HAVING, ORDER BY.
			ps.setWhere(expr(ps.getWhere(), rw, visitor));
			list(ps.getGroupByColumnReferences(), rw, visitor);
			ps.setHaving(expr(ps.getHaving(), rw, visitor));
			orderBy(ps.getOrderByElements(), rw, visitor);
		}
	}

	/**
	 * The joined item is walked before its ON condition.
	 */
	private static void join(Join join, AExpressionRewriter rw, SelectParser.Visitor visitor) throws SQLException {
		fromItem(join.getRightItem(), rw, visitor);
		join.setOnExpression(expr(join.getOnExpression(), rw, visitor));
	}

	/**
	 * A plain Table goes only to the visitor, never to the rewriter. Sub-selects, nested joins and
	 * lateral sub-selects are entered recursively; any other kind of FROM item is not entered.
	 */
	private static void fromItem(FromItem item, AExpressionRewriter rw, SelectParser.Visitor visitor) throws SQLException {
		if (item instanceof Table) {
			if (visitor != null) {
				visitor.visit((Table) item);
			}
		} else if (item instanceof SubSelect) {
			walk(((SubSelect) item).getSelectBody(), rw, visitor);
		} else if (item instanceof SubJoin) {
			fromItem(((SubJoin) item).getLeft(), rw, visitor);
			join(((SubJoin) item).getJoin(), rw, visitor);
		} else if (item instanceof LateralSubSelect) {
			walk(((LateralSubSelect) item).getSubSelect().getSelectBody(), rw, visitor);
		}
	}

	private static void orderBy(List<OrderByElement> elements, AExpressionRewriter rw, SelectParser.Visitor visitor)
			throws SQLException {
		if (elements != null) {
			for (OrderByElement e : elements) {
				e.setExpression(expr(e.getExpression(), rw, visitor));
			}
		}
	}

	/**
	 * Elements are replaced by index with set, so the list keeps its order and size while each
	 * element is swapped for its rewritten node. A null list stands for an absent clause.
	 */
	private static void list(List<Expression> exprs, AExpressionRewriter rw, SelectParser.Visitor visitor) throws SQLException {
		if (exprs != null) {
			for (int i = 0; i < exprs.size(); i++) {
				exprs.set(i, expr(exprs.get(i), rw, visitor));
			}
		}
	}

	/**
	 * An item list is either expressions, handled like any list, or a sub-select, walked as a
	 * select body.
	 */
	private static void items(ItemsList items, AExpressionRewriter rw, SelectParser.Visitor visitor) throws SQLException {
		if (items instanceof ExpressionList) {
			list(((ExpressionList) items).getExpressions(), rw, visitor);
		} else if (items instanceof SubSelect) {
			walk(((SubSelect) items).getSelectBody(), rw, visitor);
		}
	}

	/**
	 * Post-order walk: each branch first rewrites the children and stores them into e, and only
	 * then is e passed to the rewriter. For a = f(b), the rewriter sees a, then b, then f(b), and
	 * last the comparison.
	 */
	private static Expression expr(Expression e, AExpressionRewriter rw, SelectParser.Visitor visitor) throws SQLException {
		if (e == null) {
			return null;
		}
		if (e instanceof BinaryExpression) {
			BinaryExpression b = (BinaryExpression) e;
			b.setLeftExpression(expr(b.getLeftExpression(), rw, visitor));
			b.setRightExpression(expr(b.getRightExpression(), rw, visitor));
		} else if (e instanceof Function) {
			// Only the function's parameters are walked here; the function node itself reaches the
			// rewriter at the end.
			items(((Function) e).getParameters(), rw, visitor);
		} else if (e instanceof CastExpression) {
			((CastExpression) e).setLeftExpression(expr(((CastExpression) e).getLeftExpression(), rw, visitor));
		} else if (e instanceof Parenthesis) {
			((Parenthesis) e).setExpression(expr(((Parenthesis) e).getExpression(), rw, visitor));
		} else if (e instanceof SignedExpression) {
			((SignedExpression) e).setExpression(expr(((SignedExpression) e).getExpression(), rw, visitor));
		} else if (e instanceof ExtractExpression) {
			((ExtractExpression) e).setExpression(expr(((ExtractExpression) e).getExpression(), rw, visitor));
		} else if (e instanceof CaseExpression) {
			CaseExpression c = (CaseExpression) e;
			c.setSwitchExpression(expr(c.getSwitchExpression(), rw, visitor));
			// Each WHEN clause is an expression in this list, so it passes through expr, reaches
			// the WhenClause branch and is replaced in place.
			list(c.getWhenClauses(), rw, visitor);
			c.setElseExpression(expr(c.getElseExpression(), rw, visitor));
		} else if (e instanceof WhenClause) {
			WhenClause w = (WhenClause) e;
			w.setWhenExpression(expr(w.getWhenExpression(), rw, visitor));
			w.setThenExpression(expr(w.getThenExpression(), rw, visitor));
		} else if (e instanceof InExpression) {
			InExpression in = (InExpression) e;
			in.setLeftExpression(expr(in.getLeftExpression(), rw, visitor));
			// The left side is either one expression or an item list, as in (a, b) IN (...); the
			// right side holds the values or a sub-select.
			items(in.getLeftItemsList(), rw, visitor);
			items(in.getRightItemsList(), rw, visitor);
		} else if (e instanceof Between) {
			Between b = (Between) e;
			b.setLeftExpression(expr(b.getLeftExpression(), rw, visitor));
			b.setBetweenExpressionStart(expr(b.getBetweenExpressionStart(), rw, visitor));
			b.setBetweenExpressionEnd(expr(b.getBetweenExpressionEnd(), rw, visitor));
		} else if (e instanceof IsNullExpression) {
			((IsNullExpression) e).setLeftExpression(expr(((IsNullExpression) e).getLeftExpression(), rw, visitor));
		} else if (e instanceof ExistsExpression) {
			((ExistsExpression) e).setRightExpression(expr(((ExistsExpression) e).getRightExpression(), rw, visitor));
		} else if (e instanceof SubSelect) {
			// A sub-select used as an expression has its body walked; the SubSelect node itself
			// still goes to the rewriter afterwards.
			walk(((SubSelect) e).getSelectBody(), rw, visitor);
		} else if (e instanceof AllComparisonExpression) {
			// For ALL and ANY only the sub-select body is walked; the comparison node is then
			// passed to the rewriter.
			walk(((AllComparisonExpression) e).getSubSelect().getSelectBody(), rw, visitor);
		} else if (e instanceof AnyComparisonExpression) {
			walk(((AnyComparisonExpression) e).getSubSelect().getSelectBody(), rw, visitor);
		} else if (e instanceof AnalyticExpression) {
			AnalyticExpression a = (AnalyticExpression) e;
			a.setExpression(expr(a.getExpression(), rw, visitor));
			items(a.getPartitionExpressionList(), rw, visitor);
			orderBy(a.getOrderByElements(), rw, visitor);
		}
		// Without a rewriter, as in a walk that only visits tables, each node is returned
		// unchanged.
		return rw == null ? e : rw.rewrite(e);
	}

	public static String unsupportedSqlString(Object what) {
		return String.format("Unsupported SQL: %s.", what);
	}

	/**
	 * "a""b" gives a"b; text not in double quotes is returned as it is.
	 */
	public static String removeDoubleQuotes(String text) {
		return unquote(text, '"');
	}

	/**
	 * 'it''s' gives it's; text not in single quotes is returned as it is.
	 */
	public static String removeSingleQuotes(String text) {
		return unquote(text, '\'');
	}

	private static String unquote(String text, char quote) {
		// Text is changed only when it has at least two characters and starts and ends with the
		// quote; null, a lone quote or unquoted text is returned as it is.
		if (text == null || text.length() < 2 || text.charAt(0) != quote || text.charAt(text.length() - 1) != quote) {
			return text;
		}
		String q = String.valueOf(quote);
		// After the outer quotes are cut off, each doubled quote becomes one: 'it''s' gives it''s,
		// then it's.
		return text.substring(1, text.length() - 1).replace(q + q, q);
	}

	public static String trimIdentifier(String text) {
		// Null passes through; only the outer whitespace is removed, and any quotes stay.
		return text == null ? null : text.trim();
	}

	/**
	 * The type for a CAST, for example NVARCHAR(20) or DECIMAL(18, 2). String types carry their
	 * length, decimals their precision and scale, other types no arguments.
	 */
	public static ColDataType convertToSqlDataType(JdbcDataType dataType) throws SQLException {
		// The type name is rewritten first: LONGNVARCHAR would become LONGVARCHAR, NCLOB would
		// become CLOB, and TIMESTAMP_WITH_TIMEZONE would become TIMESTAMP WITH TIME ZONE.
		ColDataType cdt = new ColDataType();
		// HSQLDB has no national LONGVARCHAR or CLOB and writes the zone type with spaces.
		cdt.setDataType(dataType.getTypeName().replace("LONGN", "LONG").replace("NCLOB", "CLOB")
				.replace("_WITH_TIMEZONE", " WITH TIME ZONE"));
		int type = dataType.getType();
		// A string type gets a length only when its precision is above 0 and below
		// Integer.MAX_VALUE. A precision of Integer.MAX_VALUE therefore gives a bare type name,
		// while NVARCHAR with precision 20 gets the argument 20.
		if (JdbcDataType.isString(type) && dataType.getPrecision() > 0 && dataType.getPrecision() < Integer.MAX_VALUE) {
			cdt.setArgumentsStringList(Arrays.asList(String.valueOf(dataType.getPrecision())));
		} else if (type == Types.DECIMAL || type == Types.NUMERIC) {
			// DECIMAL and NUMERIC always carry two arguments, precision then scale, for example 18
			// and 2.
			cdt.setArgumentsStringList(
					Arrays.asList(String.valueOf(dataType.getPrecision()), String.valueOf(dataType.getScale())));
		}
		return cdt;
	}

	/**
	 * The type of a literal, a CAST or a current date/time function; VARCHAR for anything else.
	 */
	public static JdbcDataType getJdbcDataType(Expression expr) throws SQLException {
		// The type stays VARCHAR unless a case below finds another. A parenthesis is unwrapped
		// recursively, so ((5)) gives BIGINT.
		int type = Types.VARCHAR;
		if (expr instanceof Parenthesis) {
			return getJdbcDataType(((Parenthesis) expr).getExpression());
		} else if (expr instanceof CastExpression) {
			try {
				// If parsing the cast's type name throws, the method falls through with type still
				// VARCHAR.
				return JdbcDataType.parse(((CastExpression) expr).getType().getDataType());
			} catch (SQLException e) {
				// A type without a JDBC name, such as DATETIME, counts as VARCHAR.
			}
		} else if (expr instanceof DateValue) {
			type = Types.DATE;
		} else if (expr instanceof TimeValue) {
			type = Types.TIME;
		} else if (expr instanceof TimestampValue) {
			type = Types.TIMESTAMP;
		} else if (expr instanceof LongValue) {
			// Every integer literal counts as BIGINT, whatever its size.
			type = Types.BIGINT;
		} else if (expr instanceof DoubleValue) {
			type = Types.DOUBLE;
		} else if (expr != null) {
			// CURRENT_DATE is a column, CURRENT_DATE() a function, and either may already be a Keyword.
			String name = expr instanceof Function ? ((Function) expr).getName() : expr.toString();
			// Matching ignores case, and a function's arguments are not looked at, so
			// current_timestamp(3) gives TIMESTAMP. Any other name leaves VARCHAR.
			switch (name.toUpperCase()) {
			case "CURRENT_DATE":
				type = Types.DATE;
				break;
			case "CURRENT_TIME":
				type = Types.TIME;
				break;
			case "CURRENT_TIMESTAMP":
				type = Types.TIMESTAMP;
				break;
			}
		}
		return JdbcDataType.createDataType(type);
	}

	/**
	 * A block comment becomes one space, a line comment nothing (its line break stays); the result
	 * is trimmed.
	 */
	public static String removeComments(String sql) throws SQLException {
		StringBuilder sb = new StringBuilder(sql.length());
		for (SQLSegment seg : getSegments(sql)) {
			if (seg.getType() != SegmentType.COMMENT) {
				sb.append(seg.getText());
			} else if (seg.getText().startsWith("/*")) {
				sb.append(' ');
			}
		}
		return sb.toString().trim();
	}

	/**
	 * Splits at each semicolon outside quotes and comments. Blank statements are dropped; a
	 * blank text gives one empty statement.
	 */
	public static List<String> splitStatements(String sql) throws SQLException {
		// Only plain-text segments are searched for semicolons, so a semicolon in a literal or
		// comment stays in its statement. For a;'x;y';;b the result is a, 'x;y' and b; the empty
		// piece between the two semicolons is dropped.
		List<String> stmts = new ArrayList<>();
		StringBuilder sb = new StringBuilder();
		for (SQLSegment seg : getSegments(sql)) {
			String text = seg.getText();
			int i;
			while (seg.getType() == SegmentType.TEXT && (i = text.indexOf(';')) >= 0) {
				// The text up to the semicolon completes the current statement, which may already
				// hold quoted or comment segments. The builder is then emptied, and the rest of
				// this segment is searched again.
				addStatement(stmts, sb.append(text, 0, i));
				sb.setLength(0);
				text = text.substring(i + 1);
			}
			sb.append(text);
		}
		// Whatever follows the last semicolon becomes the final statement.
		addStatement(stmts, sb);
		// Blank text, or text of only semicolons, yields no statements, so one empty string is
		// returned and callers always get a non-empty list.
		if (stmts.isEmpty()) {
			stmts.add("");
		}
		return stmts;
	}

	/**
	 * The text is trimmed and dropped when nothing is left, so ;; or a trailing semicolon adds no
	 * statement.
	 */
	private static void addStatement(List<String> stmts, CharSequence stmt) {
		String s = stmt.toString().trim();
		if (s.length() > 0) {
			stmts.add(s);
		}
	}

	/**
	 * next throws SQLException on an unterminated quote or block comment, and that exception
	 * propagates from here.
	 */
	public static List<SQLSegment> getSegments(String sql) throws SQLException {
		List<SQLSegment> segs = new ArrayList<>();
		SQLSegmentScanner scanner = new SQLSegmentScanner(sql);
		SQLSegment seg;
		while ((seg = scanner.next()) != null) {
			segs.add(seg);
		}
		return segs;
	}

	/**
	 * Removes GROUP BY (), the empty grouping set.
	 */
	public static void removeEmptyGroupBy(List<SQLSegment> segs) throws SQLException {
		// Each plain-text segment is matched on its own. The match is replaced by nothing, leaving
		// the whitespace around it.
		for (SQLSegment seg : segs) {
			if (seg.getType() == SegmentType.TEXT) {
				seg.setText(EMPTY_GROUP_BY_P.matcher(seg.getText()).replaceAll(""));
			}
		}
	}

	/**
	 * VARCHAR(MAX) and VARBINARY(MAX) become length 8000, NVARCHAR(MAX) 4000.
	 */
	public static void replaceMaxLength(List<SQLSegment> segs) throws SQLException {
		for (SQLSegment seg : segs) {
			if (seg.getType() == SegmentType.TEXT) {
				// The N check ignores case, so nvarchar ( max ) gives nvarchar(4000), while
				// VARCHAR and VARBINARY get 8000. The name keeps its case, and the spacing inside
				// the match is dropped.
				seg.setText(MAX_LENGTH_P.matcher(seg.getText()).replaceAll(
						m -> m.group(1) + (m.group(1).toUpperCase().startsWith("N") ? "(4000)" : "(8000)")));
			}
		}
	}

	/**
	 * Removes an OPTION (...) query hint clause up to its closing bracket, whatever it holds.
	 */
	public static void removeOptionClause(List<SQLSegment> segs) throws SQLException {
		// depth is the bracket depth inside the OPTION clause and carries across segments. A
		// clause whose brackets hold a literal or comment, or that spans several segments, is
		// therefore removed as a whole.
		int depth = 0;
		for (SQLSegment seg : segs) {
			String text = seg.getText();
			if (seg.getType() != SegmentType.TEXT) {
				// Inside the clause, quoted text and comments are blanked; outside it, they stay.
				if (depth > 0) {
					seg.setText("");
				}
				continue;
			}
			StringBuilder kept = new StringBuilder();
			int i = 0;
			// Outside a clause, this segment is searched for OPTION (. The text before the match
			// is kept, and counting starts right after the bracket at depth 1; a segment with no
			// match is left unchanged.
			if (depth == 0) {
				Matcher m = OPTION_P.matcher(text);
				if (!m.find()) {
					continue;
				}
				kept.append(text, 0, m.start());
				i = m.end();
				depth = 1;
			}
			// The loop stops just past the bracket that brings depth to 0, or at the end of the
			// segment with depth still above 0. For SELECT 1 OPTION (MAXDOP 1) x, the kept text is
			// SELECT 1 followed by the rest, a space and x.
			for (; i < text.length() && depth > 0; i++) {
				char c = text.charAt(i);
				depth += c == '(' ? 1 : c == ')' ? -1 : 0;
			}
			// A text segment reached while depth is above 0 keeps nothing before i, because kept
			// is empty and i starts at 0.
			seg.setText(kept.append(text.substring(i)).toString());
		}
	}

	/**
	 * Segment texts are joined in order, so with no edits this gives back the text passed to
	 * getSegments.
	 */
	public static String toString(List<SQLSegment> segs) {
		StringBuilder sb = new StringBuilder();
		for (SQLSegment seg : segs) {
			sb.append(seg.getText());
		}
		return sb.toString();
	}

	/**
	 * Replaces the current database and user name functions with the connection's values.
	 */
	public static void replaceEnvVariables(SelectBody sBody, AJdbcConnection conn) throws SQLException {
		// Both literals are built once, and the same node is returned at every match.
		final StringValue database = literal(conn.getConnectionSettings().getDatabase().getName());
		final StringValue user = literal(conn.getConnectionSettings().getUid());
		rewriteExpression(new AExpressionRewriter() {
			@Override
			public Expression rewrite(Expression expr) {
				String name = "";
				// A function without arguments is matched as NAME(), so DB_NAME() is replaced but
				// DB_NAME(x) is not. A Column is matched by its text, which is how CURRENT_USER,
				// SYSTEM_USER and USER without brackets arrive; any other node gets an empty name
				// and is returned unchanged.
				if (expr instanceof Function && ((Function) expr).getParameters() == null) {
					name = ((Function) expr).getName() + "()";
				} else if (expr instanceof Column) {
					name = expr.toString();
				}
				switch (name.toUpperCase()) {
				case "DB_NAME()":
					return database;
				case "USER_NAME()":
				case "SUSER_NAME()":
				case "SUSER_SNAME()":
				case "CURRENT_USER":
				case "SYSTEM_USER":
				case "USER":
					return user;
				default:
					return expr;
				}
			}
		}, sBody);
	}

	private static StringValue literal(String text) {
		// Single quotes in the value are doubled, so it's becomes 'it''s'.
		return new StringValue("'" + text.replace("'", "''") + "'");
	}
}
