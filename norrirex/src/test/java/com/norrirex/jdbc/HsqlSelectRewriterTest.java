/*
 * Checks HsqlSelectRewriter by parsing SQL Server-style selects, rewriting them and running the
 * result against an in-memory HSQLDB table that holds one row. Each case compares the first result
 * row, with its columns joined by '|', to the expected text. The rewrite helper also checks that
 * the statement deparser and toString render the rewritten body alike.
 */
package com.norrirex.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.junit.jupiter.api.Test;

import net.sf.jsqlparser.statement.select.Select;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.util.deparser.StatementDeParser;

class HsqlSelectRewriterTest {

	/**
	 * The rewritten body is wrapped in a new Select so that StatementDeParser can visit it as a
	 * whole statement.
	 */
	private static String rewrite(String sql) throws SQLException {
		SelectBody body = new HsqlSelectRewriter().rewrite(new SelectParser().parse(sql));
		Select select = new Select();
		select.setSelectBody(body);
		StatementDeParser deParser = new StatementDeParser(new StringBuilder());
		select.accept(deParser);
		// Keyword renders the same through the deparser as through toString.
		assertEquals(body.toString(), deParser.getBuffer().toString());
		return body.toString();
	}

	/**
	 * Each rule's rewritten text runs on HSQLDB.
	 */
	@Test
	void rewrittenSelectsRunOnHsqldb() throws Exception {
		// Each expected value comes from the single row inserted below. For example, CAST(n AS
		// NUMERIC) becomes NUMERIC(18, 0), which turns the stored 12.75 into 13.
		String[][] cases = {
				{ "SELECT DATEPART(week, d), DATEPART(weekday, d), DATEPART(dayofyear, d) FROM t", "10|3|65" },
				{ "SELECT CONVERT(s, SQL_NCHAR) FROM t", "a_b" },
				{ "SELECT DATEADD(day, 1, '2018-01-31') FROM t", "2018-02-01" },
				{ "SELECT ISNUMERIC(s) FROM t", "1" },
				{ "SELECT EXTRACT(CENTURY FROM d), EXTRACT(DECADE FROM d), EXTRACT(DOW FROM d) FROM t", "21.0E0|201|3" },
				{ "SELECT CAST(s AS VARCHAR), CAST(s AS NCHAR), CAST(n AS NUMERIC) FROM t", "a_b|a_b|13" },
				{ "SELECT s FROM t WHERE s LIKE 'a\\_b' AND (SELECT s FROM t WHERE s LIKE 'a\\_b') IS NOT NULL", "a_b" },
				{ "SELECT CAST('2018-01-31' AS DATE) + CAST('10:11:12' AS TIME) FROM t", "2018-01-31 10:11:12" } };
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:rewriter", "SA", "")) {
			c.createStatement().execute("CREATE TABLE t (d DATE, s VARCHAR(20), n NUMERIC(10, 2))");
			try (PreparedStatement ps = c.prepareStatement("INSERT INTO t VALUES (?, ?, ?)")) {
				ps.setDate(1, Date.valueOf("2018-03-06"));
				ps.setString(2, "a_b");
				ps.setBigDecimal(3, new BigDecimal("12.75"));
				ps.executeUpdate();
			}
			for (String[] cs : cases) {
				// All double quotes are removed from the rewritten text before it runs, so any
				// quoted identifiers run as plain ones.
				String sql = rewrite(cs[0]).replaceAll("\"", "");
				try (ResultSet rs = c.createStatement().executeQuery(sql)) {
					assertTrue(rs.next(), sql);
					StringBuilder sb = new StringBuilder();
					for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
						sb.append(i > 1 ? "|" : "").append(rs.getString(i));
					}
					assertEquals(cs[1], sb.toString(), sql);
				}
			}
		}
		// HSQLDB takes a CAST to VARCHAR or NUMERIC without length too, so the lengths are checked here.
		assertEquals("SELECT CAST(s AS VARCHAR (8000)), CAST(n AS NUMERIC (18, 0)) FROM t",
				rewrite("SELECT CAST(s AS VARCHAR), CAST(n AS NUMERIC) FROM t"));
	}

	@Test
	void unsupportedDatePartsAreRejected() {
		// DATEPART with millisecond and EXTRACT with EPOCH have no rewrite rule, and rewrite
		// throws SQLException for them instead of passing them through.
		assertThrows(SQLException.class, () -> rewrite("SELECT DATEPART(millisecond, d) FROM t"));
		assertThrows(SQLException.class, () -> rewrite("SELECT EXTRACT(EPOCH FROM d) FROM t"));
	}
}
