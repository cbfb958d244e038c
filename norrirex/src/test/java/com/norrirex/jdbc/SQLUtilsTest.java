/*
 * Checks the text-level SQL helpers and the parser's visitors. Covered are comment removal and
 * statement splitting that leave quoted and bracketed text alone, segment-based rewrites, and
 * quote removal. Also covered are visiting every table of a select, replacing environment
 * functions with connection values, and turning table-function calls into quoted table names that
 * still parse.
 */
package com.norrirex.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.norrirex.jdbc.SQLSegmentScanner.SQLSegment;
import com.norrirex.jdbc.SQLSegmentScanner.SegmentType;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.SelectBody;

class SQLUtilsTest {

	@Test
	void textRulesLeaveQuotedTextAlone() throws SQLException {
		assertEquals("SELECT 1 \n, '--x', [/*] FROM t   WHERE a = \"/*\"",
				SQLUtils.removeComments("SELECT 1 -- c\n, '--x', [/*] FROM t /* c */ WHERE a = \"/*\" -- end"));
		// Semicolons inside quotes, brackets and a line comment do not split statements. The empty
		// statement after the final newline is dropped, and the comment stays with its statement.
		assertEquals(Arrays.asList("SELECT ';'", "SELECT \"a;b\" FROM [c;d] -- ;"),
				SQLUtils.splitStatements("SELECT ';'; SELECT \"a;b\" FROM [c;d] -- ;\n;"));

		List<SQLSegment> segs = SQLUtils.getSegments("SELECT CAST(a AS nvarchar (max)), CAST(b AS VARCHAR(MAX)),"
				+ " 'GROUP BY () VARCHAR(MAX)' FROM t GROUP BY ( ) OPTION (OPTIMIZE FOR (@p = ')'), MAXDOP 1)");
		// The three rewrites run in turn on one segment list, and text inside quotes is left
		// unchanged. "GROUP BY ( )" goes even with a space inside, and (max) becomes 4000 for
		// nvarchar and 8000 for VARCHAR, with the space before it removed. The OPTION clause goes
		// whole, despite its nested bracket and the ')' in quotes.
		SQLUtils.removeEmptyGroupBy(segs);
		SQLUtils.replaceMaxLength(segs);
		SQLUtils.removeOptionClause(segs);
		assertEquals("SELECT CAST(a AS nvarchar(4000)), CAST(b AS VARCHAR(8000)), 'GROUP BY () VARCHAR(MAX)' FROM t  ",
				SQLUtils.toString(segs));

		// What SqlSelectStatementModifier turns into "a]b""c" and 'x'.
		segs = SQLUtils.getSegments("SELECT [a]]b\"c], N'x', TN 'y''z'");
		assertEquals(SegmentType.SQUARE_BRACKET_QUOTE, segs.get(1).getType());
		assertEquals("[a]]b\"c]", segs.get(1).getText());
		assertEquals(SegmentType.SINGLE_QUOTE, segs.get(3).getType());
		assertEquals("N'x'", segs.get(3).getText());
		assertEquals(", TN ", segs.get(4).getText());
		assertEquals("'y''z'", segs.get(5).getText());
		// An unclosed quote throws instead of being read to the end of the text.
		assertThrows(SQLException.class, () -> SQLUtils.getSegments("SELECT 'a"));

		// Both helpers strip the outer quotes and undouble the inner ones.
		assertEquals("a\"b", SQLUtils.removeDoubleQuotes("\"a\"\"b\""));
		assertEquals("it's", SQLUtils.removeSingleQuotes("'it''s'"));
	}

	@Test
	void visitorReachesEveryTable() throws SQLException {
		// The order of tables is a, b, d, f, g: the subquery in the select list, the FROM table,
		// the joined subquery, the EXISTS subquery, then the UNION branch. The aliases c and e are
		// not tables and are not visited.
		SelectBody body = new SelectParser().parse("SELECT (SELECT 1 FROM a), c.x FROM b c JOIN (SELECT * FROM d) e ON 1 = 1"
				+ " WHERE EXISTS (SELECT 1 FROM f) UNION SELECT 1 FROM g");
		List<String> names = new ArrayList<>();
		body.accept(new SelectParser.Visitor() {
			@Override
			public void visit(Table tbl) {
				names.add(tbl.getName());
			}
		});
		assertEquals(Arrays.asList("a", "b", "d", "f", "g"), names);
	}

	@Test
	void envFunctionsBecomeConnectionValues() throws SQLException {
		JdbcConnectionSettings<?, ?> settings = new JdbcConnectionSettings<JdbcDataSourceConfiguration.Server, JdbcDataSourceConfiguration.Database>() {
			{
				uid = "o'neil";
				db = new JdbcDataSourceConfiguration.Database();
				db.setName("Sales");
			}
		};
		// Only the settings are read by replaceEnvVariables, so every other method of this
		// connection is an empty stub.
		AJdbcConnection conn = new AJdbcConnection(settings) {
			public PreparedStatement prepareStatement(String sql) {
				return null;
			}

			public DatabaseMetaData getMetaData() {
				return null;
			}

			protected void doConnect() {
			}

			protected void doClose() {
			}

			protected List<JdbcDataSourceConfiguration.Database> getAvailableDatabases() {
				return null;
			}
		};
		SelectBody body = new SelectParser().parse("SELECT DB_NAME(), SUSER_SNAME(), USER, t.USER, DB_NAME(1) FROM t"
				+ " WHERE a IN (SELECT CURRENT_USER)");
		// DB_NAME() becomes the database name, and SUSER_SNAME(), USER and CURRENT_USER become the
		// uid as literals, with its single quote doubled. The qualified t.USER column and DB_NAME
		// with an argument are left as they are.
		SQLUtils.replaceEnvVariables(body, conn);
		assertEquals("SELECT 'Sales', 'o''neil', 'o''neil', t.USER, DB_NAME(1) FROM t WHERE a IN (SELECT 'o''neil')",
				body.toString());
	}

	@Test
	void tableFunctionsBecomeTables() throws SQLException {
		// The OpenTable call is processed first. Its dbo. qualifier goes with the call, and its
		// two string arguments become a quoted schema and table. RunReport's path becomes one
		// quoted name with its doubled quotes undoubled, and the next line checks that the result
		// parses. A non-string argument makes process throw.
		String sql = new TableFunctionPreprocessor("RunReport").process(new TableFunctionPreprocessor("OpenTable")
				.process("SELECT TOP 0 * FROM dbo.OpenTable('sys', 'tables') JOIN RunReport('/r[@n=''x'']') r ON 1 = 1"));
		assertEquals("SELECT TOP 0 * FROM \"sys\".\"tables\" JOIN \"/r[@n='x']\" r ON 1 = 1", sql);
		new SelectParser().parse(sql);
		assertThrows(SQLException.class, () -> new TableFunctionPreprocessor("OpenTable").process("SELECT * FROM OpenTable(1)"));
	}
}
