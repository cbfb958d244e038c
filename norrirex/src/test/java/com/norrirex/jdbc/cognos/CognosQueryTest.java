/*
 * Runs SQL through a CognosConnection and checks each result or error message as one flat string.
 * setUp writes a one-server DataSources.xml into the class's temporary directory and loads that
 * server once for all tests. Its dispatcher points at the sample content folder as a file URI,
 * found relative to the working directory, so the tests expect to run from the module folder.
 * connect makes a fresh connection per test. query folds column names, JDBC type codes and row
 * values into one string, so a single assertEquals checks all three.
 */
package com.norrirex.jdbc.cognos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrirex.jdbc.JdbcDataSourceConfiguration;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Queries through CognosConnection.prepareStatement(sql).executeQuery() on the sample content store
 * (stubs/sample), as the SQL server hands them on.
 */
class CognosQueryTest {

	@TempDir
	static Path dir;
	/**
	 * Set once by setUp and shared by every connection the tests open.
	 */
	static CognosDataSourceConfiguration.Server server;

	@BeforeAll
	static void setUp() throws Exception {
		Files.writeString(dir.resolve("DataSources.xml"), String.format("<dataSources><server name=\"q\" type=\"Cognos\" "
				+ "namespace=\"NS\"><dispatcher url=\"%s\"/><database name=\"Retail\" package=\"/content/package[@name='Retail']\"/>"
				+ "</server></dataSources>", new File("../stubs/sample/content").toURI()));
		// The cast holds only while the first server in the file is the one declared with
		// type="Cognos".
		server = (CognosDataSourceConfiguration.Server) new JdbcDataSourceConfiguration(dir.resolve("DataSources.xml").toFile())
				.getServers().get(0);
	}

	/**
	 * Extra properties come as key, value pairs: connect("STATEMENT_TIMEOUT", "1") adds one entry.
	 * An odd count throws ArrayIndexOutOfBoundsException, and a pair keyed UID or PWD replaces the
	 * default credentials.
	 */
	static CognosConnection connect(String... props) throws SQLException {
		TreeMap<String, String> info = new TreeMap<String, String>();
		info.put("UID", "q6");
		info.put("PWD", "pw");
		for (int i = 0; i < props.length; i += 2) {
			info.put(props[i], props[i + 1]);
		}
		return new CognosConnection(new CognosConnectionSettings(server, info));
	}

	/**
	 * The column names and types, then the rows, as "name:type,...|v1,v2|...".
	 */
	static String query(CognosConnection c, String sql) throws SQLException {
		// Try-with-resources closes the result set before the statement, even when a getter
		// throws.
		try (PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			List<String> cols = new ArrayList<String>();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				// The type is the numeric java.sql.Types code, so expectations written as raw
				// numbers read -15 for NCHAR, -9 for NVARCHAR, -5 for BIGINT, 3 for DECIMAL, 4 for
				// INTEGER and 12 for VARCHAR.
				cols.add(md.getColumnName(i) + ":" + md.getColumnType(i));
			}
			StringBuilder sb = new StringBuilder(String.join(",", cols));
			while (rs.next()) {
				List<String> row = new ArrayList<String>();
				for (int i = 1; i <= md.getColumnCount(); i++) {
					// A SQL NULL comes back as null, which String.join writes as the text "null".
					row.add(rs.getString(i));
				}
				// Each row is prefixed with '|', so an empty result is just the column list with
				// no bar.
				sb.append('|').append(String.join(",", row));
			}
			return sb.toString();
		}
	}

	static String error(CognosConnection c, String sql) {
		// Fails the test unless a SQLException is thrown, and returns its message for the caller
		// to match.
		return assertThrows(SQLException.class, () -> query(c, sql)).getMessage();
	}

	@Test
	void modelTableColumnsTopAndStar() throws Exception {
		try (CognosConnection c = connect()) {
			// Typed as the catalog says, whatever the report output says.
			assertEquals("Product:" + Types.NCHAR + ",Revenue:" + Types.DECIMAL + "|Chair,120.50|Table,340.00|Lamp,75.25",
					query(c, "SELECT \"Product\", \"Revenue\" FROM \"Retail\".\"Orders\""));
			// TOP 2 keeps only the first two rows.
			assertEquals("Order Id:" + Types.INTEGER + "|1|2", query(c, "SELECT TOP 2 \"Order Id\" FROM \"Retail\".\"Orders\""));
			// The star expands to every column of the table, typed as in the named-column query
			// above (Product NCHAR, Revenue DECIMAL).
			assertEquals("Link:4,Order Id:4,Product:-15,Quantity:3,Revenue:3|1,1,Chair,2,120.50",
					query(c, "SELECT TOP 1 * FROM \"Retail\".\"Orders\""));
			// A level of a dimension table and a measure.
			assertEquals("Month:-9|2025-01", query(c, "SELECT TOP 1 \"Month\" FROM \"Retail\".\"Time\""));
			// The measure comes back as BIGINT (-5).
			assertEquals("Units:-5|2", query(c, "SELECT TOP 1 \"Units\" FROM \"Retail\".\"Sales\""));
		}
	}

	@Test
	void reportTableAndTableFunctions() throws Exception {
		try (CognosConnection c = connect()) {
			// The report's Product column is NVARCHAR (-9), unlike the NCHAR of the model table.
			String report = "Order:4,Product:-9,Revenue:3|1,Chair,120.50";
			assertEquals(report, query(c, "SELECT TOP 1 * FROM \"Reports\".\"Order List\""));
			// Doubled quotes inside the SQL literal stand for one quote in the content path, so
			// this names the same report as the table above and must give the same text.
			assertEquals(report, query(c, "SELECT TOP 1 * FROM RunReport('/content/package[@name=''Retail'']"
					+ "/folder[@name=''Reports'']/report[@name=''Order List'']')"));
			// Columns from OpenTable come back as INTEGER and VARCHAR (12).
			assertEquals("Link:4,Product:12,On Hand:4|1,Chair,12", query(c, "SELECT TOP 1 * FROM OpenTable('Stock', 'Inventory')"));
			// A path to a folder instead of a report fails, and the message shows the path with
			// its quotes undoubled.
			assertTrue(error(c, "SELECT * FROM RunReport('/content/folder[@name=''x'']')").contains("/content/folder[@name='x']"));
		}
	}

	@Test
	void selectWithoutTable() throws Exception {
		try (CognosConnection c = connect()) {
			// Without FROM, the literal 1 has an empty name and BIGINT type, an alias names its
			// column, the bare X comes back as its own name, and DATABASE yields the configured
			// database name.
			assertEquals(":-5,a:-9,X:-9,DATABASE:-9|1,x,X,Retail", query(c, "SELECT 1, 'x' AS a, X, DATABASE"));
		}
	}

	@Test
	void unsupportedSqlAndUnknownNames() throws Exception {
		try (CognosConnection c = connect()) {
			// The whole message is fixed: the rejected clause as written, then a period.
			assertEquals("Unsupported SQL: WHERE \"Product\" = 'Chair'.",
					error(c, "SELECT \"Product\" FROM \"Retail\".\"Orders\" WHERE \"Product\" = 'Chair'"));
			assertTrue(error(c, "SELECT \"Product\" FROM \"Retail\".\"Orders\" GROUP BY \"Product\"").startsWith("Unsupported SQL: GROUP BY"));
			assertTrue(error(c, "SELECT * FROM \"Retail\".\"Orders\" o JOIN \"Retail\".\"Sales\" s ON o.\"Link\" = s.\"Link\"")
					.startsWith("Unsupported SQL: "));
			// An unknown table is named without quotes as schema.table.
			assertTrue(error(c, "SELECT * FROM \"Retail\".\"Nothing\"").contains("Retail.Nothing"));
			assertTrue(error(c, "SELECT \"Nothing\" FROM \"Retail\".\"Orders\"").contains("Nothing"));
		}
	}

	@Test
	void timeoutCancelAndClose() throws Exception {
		// STATEMENT_TIMEOUT is 1 and the sleep below lasts 1.5 s; the first row still reads, but
		// the next one finds the statement cancelled.
		try (CognosConnection c = connect("STATEMENT_TIMEOUT", "1")) {
			PreparedStatement timed = c.prepareStatement("SELECT \"Product\" FROM \"Retail\".\"Orders\"");
			ResultSet rs = timed.executeQuery();
			assertTrue(rs.next());
			Thread.sleep(1500);
			assertEquals("Statement was cancelled.", assertThrows(SQLException.class, rs::next).getMessage());

			PreparedStatement ps = c.prepareStatement("SELECT \"Product\" FROM \"Retail\".\"Orders\"");
			// A query timeout of 0 on this statement overrides the connection's timeout, so the
			// same sleep does not cancel it.
			ps.setQueryTimeout(0);
			rs = ps.executeQuery();
			Thread.sleep(1500);
			assertTrue(rs.next());
			// An explicit cancel stops further reads just as the timeout did.
			ps.cancel();
			assertThrows(SQLException.class, rs::next);

			// Closing the connection must close its open statements and result sets; the try block
			// then closes it a second time.
			c.close();
			assertTrue(timed.isClosed() && ps.isClosed() && rs.isClosed());
		}
	}
}
