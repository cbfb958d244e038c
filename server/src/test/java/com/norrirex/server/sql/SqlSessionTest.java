package com.norrirex.server.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrirex.jdbc.JdbcDriver;
import com.norrirex.jdbc.cognos.CognosClient;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The SQL server through a real client (mssql-jdbc) over 127.0.0.1, on a copy of the sample
 * DRIVER_HOME.
 */
class SqlSessionTest {

	/**
	 * Both the copy target and the directory from which the query log is read.
	 */
	private static final Path HOME = Paths.get(JdbcDriver.DRIVER_HOME);
	private static int port;

	@BeforeAll
	static void start() throws Exception {
		// The path is relative to the working directory, so the tests expect to run from a
		// directory beside stubs.
		Path sample = Paths.get("..", "stubs", "sample");
		try (Stream<Path> files = Files.walk(sample)) {
			for (Path p : (Iterable<Path>) files::iterator) {
				Path to = HOME.resolve(sample.relativize(p).toString());
				if (Files.isDirectory(p)) {
					Files.createDirectories(to);
				} else {
					// Replacing existing files restores the sample files that an earlier run
					// changed; files not in the sample stay as they are.
					Files.copy(p, to, StandardCopyOption.REPLACE_EXISTING);
				}
			}
		}
		Files.createDirectories(HOME.resolve("Log"));
		// Binds port 0 to get a free port, then closes that socket so the server can bind the same
		// port.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		SqlServer.getInstance().start(port);
		// Waits until a plain TCP connect succeeds, trying up to 100 times 50 ms apart.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				return;
			} catch (java.net.ConnectException e) {
				Thread.sleep(50);
			}
		}
	}

	@AfterAll
	static void stopClosesSessions() throws Exception {
		// The connection is opened before stop and closed only after it, so the query on it runs
		// against a stopped server and is expected to fail.
		try (Connection c = connect("Retail", "user", "pw", "")) {
			SqlServer.getInstance().stop();
			assertThrows(SQLException.class, () -> rows(c, "SELECT DB_NAME()"));
		}
	}

	/**
	 * Builds an mssql-jdbc URL with encryption off; options are appended after the fixed
	 * properties.
	 */
	static Connection connect(String db, String user, String pwd, String options) throws SQLException {
		return DriverManager.getConnection(String.format(
				"jdbc:sqlserver://127.0.0.1:%d;user=%s;password=%s;databaseName=%s;encrypt=false;%s", port, user, pwd, db,
				options));
	}

	/** The rows of the first result of sql, each row a list of its values as strings. */
	static List<List<String>> rows(Connection c, String sql) throws SQLException {
		// Closing the statement also closes its result set.
		try (Statement s = c.createStatement()) {
			return rows(s.executeQuery(sql));
		}
	}

	/**
	 * Values are read with getString, so numbers are compared as text, such as "120.50". An empty
	 * result gives an empty list.
	 */
	static List<List<String>> rows(ResultSet rs) throws SQLException {
		List<List<String>> rows = new ArrayList<List<String>>();
		while (rs.next()) {
			List<String> row = new ArrayList<String>();
			for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
				row.add(rs.getString(i));
			}
			rows.add(row);
		}
		return rows;
	}

	/**
	 * Fails the test if the SQL succeeds; otherwise it returns the SQLException's message for an
	 * exact comparison.
	 */
	static String error(Connection c, String sql) {
		return assertThrows(SQLException.class, () -> {
			try (Statement s = c.createStatement()) {
				s.execute(sql);
			}
		}).getMessage();
	}

	/**
	 * Each entry is "label:typeName", for example "Revenue:int" or "Product:nvarchar".
	 */
	static List<String> columns(ResultSetMetaData md) throws SQLException {
		List<String> names = new ArrayList<String>();
		for (int i = 1; i <= md.getColumnCount(); i++) {
			names.add(md.getColumnLabel(i) + ":" + md.getColumnTypeName(i));
		}
		return names;
	}

	@Test
	void selectsAModelTable() throws Exception {
		try (Connection c = connect("Retail", "user", "pw", "")) {
			// Double-quoted and bracketed identifiers must reach the same table.
			assertEquals(List.of(List.of("1", "Chair"), List.of("2", "Table"), List.of("3", "Lamp")),
					rows(c, "SELECT \"Order Id\", \"Product\" FROM \"Retail\".\"Orders\""));
			try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT TOP 1 [Order Id], [Revenue] FROM [Retail].[Orders]")) {
				assertEquals(List.of("Order Id:int", "Revenue:decimal"), columns(rs.getMetaData()));
				// The decimal keeps its two decimals, "120.50", rather than "120.5".
				assertEquals(List.of(List.of("1", "120.50")), rows(rs));
			}
			assertEquals(List.of(List.of("1", "Chair", "12"), List.of("1", "Table", "4")),
					rows(c, "SELECT * FROM OpenTable('Stock', 'Inventory')"));
			assertEquals("Invalid object name 'x'.", error(c, "SELECT * FROM RunReport('x')"));
			// The backslash is kept in the reported name; the doubled backslash is only Java
			// escaping.
			assertEquals("Invalid object name 'Stock.Inv\\entory'.", error(c, "SELECT * FROM OpenTable('Stock', 'Inv\\entory')"));
		}
		// The module's catalog says DECIMAL with no decimals; the report's fractions stay.
		try (Connection c = connect("Stores", "user", "pw", "")) {
			// Expects two decimals, "1500.00", even though the catalog declares no scale.
			assertEquals(List.of(List.of("1500.00")), rows(c, "SELECT TOP 1 [Turnover] FROM [Stores].[Measures]"));
		}
	}

	@Test
	void loginErrors() {
		// Only the message prefix is compared.
		assertTrue(assertThrows(SQLException.class, () -> connect("Nope", "user", "pw", "")).getMessage()
				.startsWith("Invalid database name 'Nope'"));
		assertTrue(assertThrows(SQLException.class, () -> connect("Retail", "user", "", "")).getMessage()
				.startsWith("PWD is empty."));
	}

	@Test
	void otherStatementsInOneBatchAndTheQueryLog() throws Exception {
		try (Connection c = connect("Retail", "user", "pw", ""); Statement s = c.createStatement()) {
			// Only the SELECT in the batch produces a result; the SET, BEGIN TRANSACTION and
			// COMMIT around it must not.
			assertEquals(List.of(List.of("1")), rows(s.executeQuery(
					"SET ANSI_NULLS ON; BEGIN TRANSACTION; SELECT TOP 1 [Order Id] FROM [Retail].[Orders]; COMMIT")));
			for (String sql : new String[] { "ROLLBACK", "SAVEPOINT a", "RELEASE a", "START TRANSACTION", "" }) {
				// Each of these, including the empty string, must run without producing a result
				// set.
				assertFalse(s.execute(sql));
			}
			// Rejected statements are expected to name the unsupported construct in the message.
			assertTrue(error(c, "CREATE TABLE t (a int)").contains("CREATE"));
			assertTrue(error(c, "SELECT a INTO b FROM c").contains("SELECT INTO"));
			assertEquals("fetch prior is not supported.", error(c, "FETCH PRIOR FROM c"));
			String log = new String(Files.readAllBytes(HOME.resolve("Log/queries.txt")), StandardCharsets.UTF_8);
			// Each statement of the batch is expected on its own log line as "user@Retail: " plus
			// its text, rejected ones included.
			for (String sql : new String[] { "SET ANSI_NULLS ON", "BEGIN TRANSACTION", "COMMIT", "SAVEPOINT a",
					"CREATE TABLE t (a int)", "FETCH PRIOR FROM c" }) {
				assertTrue(log.contains("user@Retail: " + sql + System.lineSeparator()), sql);
			}
		}
	}

	@Test
	void cursors() throws Exception {
		try (Connection c = connect("Retail", "user", "pw", ""); Statement s = c.createStatement()) {
			// DECLARE alone returns no result; the cursor's query runs on FETCH.
			assertFalse(s.execute("DECLARE c CURSOR FOR SELECT [Order Id] FROM [Retail].[Orders]"));
			assertEquals("declare cursor for  is not supported.", error(c, "OPEN c"));
			assertEquals("declare cursor for COMMIT is not supported.", error(c, "DECLARE d CURSOR FOR COMMIT"));
			// FETCH 2 returns rows 1 and 2, and the following FETCH ALL continues from there with
			// row 3 only.
			assertEquals(List.of(List.of("1"), List.of("2")), rows(c, "FETCH 2 FROM c"));
			assertEquals(List.of(List.of("3")), rows(c, "FETCH ALL FROM c"));
			s.execute("CLOSE c");
			assertEquals("Cursor 'c' does not exist.", error(c, "FETCH 1 FROM c"));
			// DISCARD ALL in the same batch removes cursor d, which has just been declared.
			s.execute("DECLARE d CURSOR FOR SELECT [Order Id] FROM [Retail].[Orders]; DISCARD ALL");
			assertEquals("Cursor 'd' does not exist.", error(c, "FETCH 1 FROM d"));
		}
	}

	@Test
	void serverValues() throws Exception {
		try (Connection c = connect("Retail", "user", "pw", "")) {
			assertEquals(List.of(List.of("Norrirex Analytics Connector 5.4.")), rows(c, "SHOW version"));
			// The third value, @@SPID, is read back from the log below.
			List<String> row = rows(c, "SELECT SERVERPROPERTY('Edition'), @@VERSION, @@SPID").get(0);
			assertEquals(List.of("Enterprise Edition", "Norrirex Analytics Connector 5.4."), row.subList(0, 2));
			String log = new String(Files.readAllBytes(HOME.resolve("Log/queries.txt")), StandardCharsets.UTF_8);
			// The log line is prefixed with the session id in brackets and is expected to show
			// SERVERPROPERTY('Edition') already replaced by its value.
			assertTrue(log.contains("[" + row.get(2) + "] user@Retail: SELECT 'Enterprise Edition'"));
			assertEquals(List.of(List.of("Retail", "user")), rows(c, "SELECT DB_NAME(), USER_NAME()"));
		}
	}

	@Test
	void catalogQueries() throws Exception {
		try (Connection c = connect("Retail", "user", "pw", "")) {
			List<List<String>> tables = rows(c, "SELECT TABLE_SCHEMA, TABLE_NAME, TABLE_TYPE FROM INFORMATION_SCHEMA.TABLES");
			assertTrue(tables.containsAll(List.of(List.of("Retail", "Orders", "BASE TABLE"), List.of("Stock", "Inventory", "BASE TABLE"))));
			// Sorted by ORDINAL_POSITION, Link comes first, so Order Id is position 2.
			assertEquals(List.of(List.of("Link", "int"), List.of("Order Id", "int"), List.of("Product", "nvarchar"),
					List.of("Quantity", "decimal"), List.of("Revenue", "decimal")),
					rows(c, "SELECT COLUMN_NAME, DATA_TYPE FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = N'Orders' ORDER BY ORDINAL_POSITION"));
			assertTrue(rows(c, "SELECT SCHEMA_NAME FROM INFORMATION_SCHEMA.SCHEMATA").containsAll(List.of(List.of("Retail"), List.of("Stock"))));
			// A comma join with sys.databases is mixed with explicit JOINs; the three Inventory
			// columns are expected in column_id order.
			assertEquals(List.of(List.of("Stock", "Inventory", "Link"), List.of("Stock", "Inventory", "Product"), List.of("Stock", "Inventory", "On Hand")),
					rows(c, "SELECT s.name, t.name, c.name FROM [sys].[databases] d, sys.schemas s JOIN sys.tables t ON t.schema_id = s.schema_id"
							+ " JOIN sys.columns c ON c.object_id = t.object_id WHERE d.name = DB_NAME() AND t.name = 'Inventory' ORDER BY c.column_id"));
			// Expects DATEPART(week) of 2024-03-05 to give 10, ODBC-style CONVERT with the value
			// first, GROUP BY over three columns and a tolerated OPTION clause.
			assertEquals(List.of(List.of("Orders", "10", "2", "Order Id", "1")), rows(c,
					"SELECT [TABLE_NAME], DATEPART(week, CAST('2024-03-05' AS DATE)), CONVERT(ORDINAL_POSITION, SQL_VARCHAR),"
							+ " CAST(COLUMN_NAME AS VARCHAR), COUNT(*) FROM [INFORMATION_SCHEMA].[COLUMNS] WHERE TABLE_NAME = N'Orders'"
							+ " AND ORDINAL_POSITION = 2 GROUP BY TABLE_NAME, ORDINAL_POSITION, COLUMN_NAME OPTION (MAXDOP 1)"));
			// GROUP BY () makes a single group of all five Orders columns.
			assertEquals(List.of(List.of("5")), rows(c, "SELECT COUNT(*) FROM [INFORMATION_SCHEMA].[COLUMNS] WHERE TABLE_NAME = 'Orders' GROUP BY ()"));
			// A catalog table and a model table in the same FROM are rejected.
			assertTrue(error(c, "SELECT t.TABLE_NAME FROM INFORMATION_SCHEMA.TABLES t, [Retail].[Orders] o")
					.startsWith("Cannot select from both catalog tables"));
		}
	}

	@Test
	void topZeroFromTheHsqlCopy() throws Exception {
		List<String> runs = new ArrayList<String>();
		// Collects DEBUG messages of CognosClient.ActionLog that mention runReportOrSpec, counting
		// report runs.
		Logger actions = Logger.getLogger(CognosClient.ActionLog.class);
		AppenderSkeleton appender = new AppenderSkeleton() {
			@Override
			protected void append(LoggingEvent event) {
				if (String.valueOf(event.getMessage()).contains("runReportOrSpec")) {
					runs.add(String.valueOf(event.getMessage()));
				}
			}

			@Override
			public void close() {
			}

			@Override
			public boolean requiresLayout() {
				return false;
			}
		};
		actions.setLevel(Level.DEBUG);
		actions.addAppender(appender);
		try (Connection c = connect("Retail", "user", "pw", ""); Statement s = c.createStatement()) {
			// TOP 0 must still return the full column list with types, but no rows.
			try (ResultSet rs = s.executeQuery("SELECT TOP 0 * FROM [Retail].[Orders]")) {
				assertEquals(List.of("Link:int", "Order Id:int", "Product:nvarchar", "Quantity:decimal", "Revenue:decimal"),
						columns(rs.getMetaData()));
				assertFalse(rs.next());
			}
			try (ResultSet rs = s.executeQuery("SELECT TOP 0 * FROM Stock.Inventory")) {
				assertEquals(List.of("Link:int", "Product:nvarchar", "On Hand:int"), columns(rs.getMetaData()));
			}
			// The TOP 0 queries are expected to run no report at all.
			assertEquals(List.of(), runs);
			rows(c, "SELECT TOP 1 * FROM Stock.Inventory");
			// A TOP 1 query runs exactly one report.
			assertEquals(1, runs.size());
		} finally {
			// Removes the appender and resets the level, so logging in other tests is unaffected.
			actions.removeAppender(appender);
			actions.setLevel(null);
		}
	}

	@Test
	void aChangedPackageReachesAnOpenSession() throws Exception {
		try (Connection c = connect("Retail", "fresh", "pw", "")) {
			String tables = "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES";
			assertFalse(rows(c, tables).contains(List.of("Returns")));
			Path pkg = HOME.resolve("content/Retail.xml");
			String xml = new String(Files.readAllBytes(pkg), StandardCharsets.UTF_8);
			// Inserts a Returns query subject with one varchar item, Reason, ahead of the first
			// existing query subject in the package.
			Files.write(pkg, xml.replaceFirst("<querySubject ", "<querySubject name=\"Returns\" _ref=\"[Retail].[Returns]\">"
					+ "<queryItem name=\"Reason\" datatype=\"varchar\" precision=\"20\" scale=\"0\" usage=\"attribute\" _ref=\"[Retail].[Returns].[Reason]\"/>"
					+ "</querySubject><querySubject ").getBytes(StandardCharsets.UTF_8));
			// Moves the modification time 10 s ahead, so it is later than the time recorded when
			// the package was first read.
			pkg.toFile().setLastModified(System.currentTimeMillis() + 10000);
			// Data for the new table: a header naming the item, then one row, "Late".
			Files.write(HOME.resolve("content/returns.csv"), "[Retail].[Returns].[Reason]\nLate\n".getBytes(StandardCharsets.UTF_8));
			// A new session of the same database and user finds the package changed and takes the change first.
			try (Connection b = connect("Retail", "fresh", "pw", "")) {
				assertEquals(List.of(List.of("1")), rows(b, "SELECT 1"));
				// After the new session has opened, the older session c is expected to see Returns
				// too.
				assertTrue(rows(c, tables).contains(List.of("Returns")));
				try (Statement s = c.createStatement(); ResultSet rs = s.executeQuery("SELECT TOP 0 * FROM [Retail].[Returns]")) {
					// A Link int column is expected in front of Reason, although the package
					// declares only Reason.
					assertEquals(List.of("Link:int", "Reason:nvarchar"), columns(rs.getMetaData()));
				}
				assertEquals(List.of(List.of("Late")), rows(c, "SELECT [Reason] FROM [Retail].[Returns]"));
				assertEquals(List.of(List.of("Late")), rows(b, "SELECT [Reason] FROM [Retail].[Returns]"));
			}
		}
	}

	@Test
	void tls() throws Exception {
		// Without a key store configured, an encrypted connection is expected to fail.
		assertThrows(SQLException.class, () -> connect("Retail", "user", "pw", "encrypt=true;trustServerCertificate=true"));
		File ks = new File(HOME.toFile(), "tds.p12");
		// Deleting first lets keytool create the store anew rather than fail on an existing alias.
		ks.delete();
		// Generates a one-day RSA key pair for CN=localhost in a PKCS12 store, using the JDK's own
		// keytool.
		Process p = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair",
				"-alias", "tds", "-keyalg", "RSA", "-dname", "CN=localhost", "-validity", "1", "-storetype", "PKCS12",
				"-keystore", ks.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
		assertEquals(0, p.waitFor());
		// The key store is passed through the standard javax.net.ssl system properties; finally
		// clears them so later connections run without it.
		System.setProperty("javax.net.ssl.keyStore", ks.getPath());
		System.setProperty("javax.net.ssl.keyStorePassword", "secret");
		try {
			try (Connection c = connect("Retail", "user", "pw", "encrypt=true;trustServerCertificate=true")) {
				assertEquals(List.of(List.of("Orders")), rows(c, "SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = 'Orders'"));
			}
			// Without encrypt the client encrypts only its login.
			try (Connection c = connect("Retail", "user", "pw", "")) {
				assertEquals(List.of(List.of("Retail")), rows(c, "SELECT DB_NAME()"));
			}
		} finally {
			System.clearProperty("javax.net.ssl.keyStore");
			System.clearProperty("javax.net.ssl.keyStorePassword");
		}
	}

	@Test
	void parameters() throws Exception {
		try (Connection c = connect("Retail", "user", "pw", "")) {
			try (PreparedStatement ps = c.prepareStatement("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
					+ " WHERE TABLE_NAME = ? AND ORDINAL_POSITION > ? ORDER BY ORDINAL_POSITION")) {
				// Expects the string and int parameters to filter to the columns after position 3,
				// which are Quantity and Revenue.
				ps.setString(1, "Orders");
				ps.setInt(2, 3);
				assertEquals(List.of(List.of("Quantity"), List.of("Revenue")), rows(ps.executeQuery()));
			}
			// A ? and a named @P0 count as two parameters, so one value is too few.
			try (PreparedStatement ps = c.prepareStatement("SELECT COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS WHERE TABLE_NAME = ? OR TABLE_NAME = @P0")) {
				ps.setString(1, "Orders");
				assertEquals("The statement has 2 parameters, but 1 values were given.",
						assertThrows(SQLException.class, ps::executeQuery).getMessage());
			}
			// A parameter in the select list is rejected, even with its value given.
			try (PreparedStatement ps = c.prepareStatement("SELECT TOP 1 [Product], ? AS tag FROM [Retail].[Orders]")) {
				ps.setString(1, "hello");
				assertEquals("Unsupported SQL: parameters.", assertThrows(SQLException.class, ps::executeQuery).getMessage());
			}
		}
	}

	@Test
	void preparedStatementsRunAgain() throws Exception {
		try (Connection c = connect("Retail", "user", "pw", "")) {
			try (PreparedStatement ps = c.prepareStatement("SELECT TABLE_NAME, COLUMN_NAME FROM INFORMATION_SCHEMA.COLUMNS"
					+ " WHERE TABLE_SCHEMA = ? AND ORDINAL_POSITION > ?")) {
				// sp_executesql, sp_prepexec (handle 1), then sp_execute.
				for (int i = 0; i < 3; i++) {
					ps.setString(1, "Retail");
					ps.setInt(2, 4);
					// The same two rows are expected on all three runs.
					assertEquals(List.of(List.of("Orders", "Revenue"), List.of("Dimensions - Time", "Month - Number")),
							rows(ps.executeQuery()));
				}
				ps.setString(1, "Stock");
				ps.setInt(2, 0);
				// With new values on the same handle, Stock has three columns above position 0.
				assertEquals(3, rows(ps.executeQuery()).size());
				// Releases handle 1 in a batch that ends with a SELECT, so rows() has a result to
				// read.
				rows(c, "EXEC sp_unprepare 1; SELECT 1");
				// The next execute of ps still uses handle 1 and is expected to fail with this
				// message.
				assertEquals("Could not find prepared statement with handle 1.",
						assertThrows(SQLException.class, ps::executeQuery).getMessage());
			}
			// The client releases more than ten handles in one batch.
			for (int i = 0; i < 12; i++) {
				try (PreparedStatement ps = c.prepareStatement("SELECT COUNT(*) FROM INFORMATION_SCHEMA.TABLES")) {
					// Each statement runs twice and must give the same result both times.
					assertEquals(rows(ps.executeQuery()), rows(ps.executeQuery()));
				}
			}
			// Checks that the connection is still usable after the handles are released.
			assertEquals(List.of(List.of("Retail")), rows(c, "SELECT DB_NAME()"));
		}
	}

	@Test
	void cancel() throws Exception {
		// A four-way cross join of the COLUMNS view, made larger by the two extra joins in the
		// timed query.
		String from = " FROM INFORMATION_SCHEMA.COLUMNS a, INFORMATION_SCHEMA.COLUMNS b, INFORMATION_SCHEMA.COLUMNS c, INFORMATION_SCHEMA.COLUMNS d";
		try (Connection c = connect("Retail", "user", "pw", ""); Statement s = c.createStatement()) {
			// A 1 s timeout must end the long count with a "timed out" message, within the 10 s
			// asserted below.
			s.setQueryTimeout(1);
			long start = System.currentTimeMillis();
			assertTrue(assertThrows(SQLException.class, () -> s.executeQuery("SELECT COUNT(*)" + from
					+ ", INFORMATION_SCHEMA.COLUMNS e, INFORMATION_SCHEMA.COLUMNS f")).getMessage().contains("timed out"));
			assertTrue(System.currentTimeMillis() - start < 10000);
			s.setQueryTimeout(0);
			assertThrows(SQLException.class, () -> {
				try (ResultSet rs = s.executeQuery("SELECT a.COLUMN_NAME" + from)) {
					for (int n = 0; rs.next(); n++) {
						if (n == 10) {
							// Cancelling after ten rows, while the rest are still being read, is
							// expected to end the loop with an SQLException.
							s.cancel();
						}
					}
				}
			});
			// After both a timeout and a cancel, the connection still answers a query.
			assertEquals(List.of(List.of("Retail")), rows(c, "SELECT DB_NAME()"));
		}
	}
}
