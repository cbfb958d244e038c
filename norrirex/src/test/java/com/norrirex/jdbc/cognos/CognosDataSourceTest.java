/*
 * Writes a data source configuration into a temporary directory and checks, through
 * DatabaseMetaData, the catalogs that connections made from it expose. Two of its servers read the
 * sample content store and two read the cube packages that setUp writes, and a fifth server is of
 * the other type. connect builds the connection properties from a fixed password and extra
 * key/value pairs. tables and columns flatten getTables and getColumns rows into strings that can
 * be compared. Catalogs are shared per database and user, and the last test checks that sharing
 * and how a changed package reaches connections.
 */
package com.norrirex.jdbc.cognos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrirex.jdbc.JdbcDataSourceConfiguration;
import com.norrirex.jdbc.JdbcDatabaseMetaData;
import com.norrirex.jdbc.JdbcDriver;
import com.norrirex.jdbc.microstrategy.MicroStrategyConnectionSettings;
import com.norrirex.jdbc.microstrategy.MicroStrategyDataSourceConfiguration;
import com.norrirex.util.ConcurrentCacheFactory.DatabaseUserKey;
import com.norrirex.util.CrossProcessLock;
import com.norrirex.util.ModelManager;
import com.norrirex.util.ModelManager.ServerType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;
import java.util.stream.Stream;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Logs on as a caller does and reads the catalog through getMetaData: the sample content store
 * (stubs/sample) for the relational package, the module and the report folder; small cube packages
 * made here for the rest.
 */
class CognosDataSourceTest {

	/**
	 * The directory is static, so setUp fills it once and every test of the class reads the same
	 * files.
	 */
	@TempDir
	static Path dir;
	static JdbcDataSourceConfiguration cfg;

	/**
	 * PKG takes, in order, the namespace name, the data source interface, the query type and the
	 * body. DIM reuses its first argument for the hierarchy name and reference, and QS builds a
	 * reference of the form [L].[name].
	 */
	static final String PKG = "<p><namespace name=\"%s\" isNamespace=\"1\"><dataSource interface=\"%s\" queryType=\"%s\"/>%s</namespace></p>";
	static final String DIM = "<dimension name=\"%s\" type=\"regular\"><hierarchy name=\"%1$s\" _ref=\"[%1$s]\">%s</hierarchy></dimension>";
	static final String QS = "<querySubject name=\"%s\" _ref=\"[L].[%1$s]\">%s</querySubject>";

	/**
	 * Every name becomes a varchar query item of precision 50 and usage attribute, which is why
	 * such items show as VARCHAR(50,0) in the column checks.
	 */
	static String items(String... names) {
		StringBuilder sb = new StringBuilder();
		for (String n : names) {
			sb.append(String.format("<queryItem name=\"%s\" datatype=\"varchar\" precision=\"50\" scale=\"0\" usage=\"attribute\" _ref=\"[%1$s]\"/>", n));
		}
		return sb.toString();
	}

	@BeforeAll
	static void setUp() throws Exception {
		// Left at INFO, so the debug dump is written only while debugDumpIsWrittenUnderItsLock
		// raises the level.
		Logger.getLogger(CognosCatalog.class).setLevel(Level.INFO);
		Path cubes = Files.createDirectories(dir.resolve("cubes"));
		Files.writeString(cubes.resolve("PC.xml"), String.format(PKG, "PC", "PC", "multidimensional", String.format(DIM, "Products",
				"<level name=\"All\"/><level name=\"Line\">" + items("Line", "Line Long Name", "Line Category Code") + "</level>")));
		Files.writeString(cubes.resolve("DC.xml"), String.format(PKG, "DC", "RO", "multidimensional", String.format(DIM, "Stores",
				"<level name=\"All\"/><level name=\"Store\">" + items("Store Key", "Store Size") + "</level>")));
		Files.writeString(cubes.resolve("TM.xml"), String.format(PKG, "TM", "TM", "multidimensional", String.format(DIM, "Product", "")));
		// The header holds the level-number and level-label expressions, and the rows give levels
		// 0 to 2. The TM package's Product dimension declares no levels, and its columns come out
		// as Group and Item, without level 0.
		Files.writeString(cubes.resolve("levels.csv"),
				"\"roleValue ( '_levelNumber', [Product] )\",\"roleValue ( '_levelLabel', [Product] )\"\n0,All\n1,Group\n2,Item\n");
		Files.writeString(cubes.resolve("Live.xml"), String.format(PKG, "L", "OL", "relational", String.format(QS, "A", "")));
		String db = "<database name=\"%s\" package=\"/content/package[@name='%s']\"/>";
		// Plain %s arguments count apart from indexed ones. So t1's and t2's dispatchers get the
		// sample content URI, and t3's and t4's get the cubes directory URI.
		Files.writeString(dir.resolve("DataSources.xml"), String.format("<dataSources>"
				+ "<server name=\"t1\" type=\"Cognos\" namespace=\"NS\" prependFolderName=\"true\"><dispatcher url=\"%s\"/>"
				+ String.format(db, "Retail", "Retail") + "<database name=\"Stores\" package=\"/content/module[@name='Stores']\"/>"
				+ "<setting key=\"DSC.OO.HIDE_PROMPTS_AND_FILTERS\" value=\"false\"/></server>"
				+ "<server name=\"t2\" type=\"Cognos\" namespace=\"NS\" mapSchemaFrom=\"MODEL\"><dispatcher url=\"%1$s\"/>" + String.format(db, "RetailM", "Retail") + "</server>"
				+ "<server name=\"t3\" type=\"Cognos\" namespace=\"NS\"><dispatcher url=\"%s\"/>" + String.format(db, "PC", "PC") + String.format(db, "DC", "DC")
				+ String.format(db, "TM", "TM") + String.format(db, "Live", "Live") + "</server>"
				+ "<server name=\"t4\" type=\"Cognos\" namespace=\"NS\"><dispatcher url=\"%2$s\"/>" + String.format(db, "TM3", "TM")
				+ "<setting key=\"DSC.TM.NUMBER_OF_LEVELS\" value=\"3\"/></server>"
				+ "<server name=\"ms\" type=\"MicroStrategy\" loginModes=\"STANDARD\"><database name=\"Tutorial\"/></server></dataSources>",
				new File("../stubs/sample/content").toURI(), cubes.toUri()));
		cfg = new JdbcDataSourceConfiguration(dir.resolve("DataSources.xml").toFile());
	}

	static JdbcDataSourceConfiguration.Server server(String name) {
		return cfg.getServers().stream().filter(s -> s.getName().equals(name)).findFirst().get();
	}

	/**
	 * Extra properties come in name/value pairs and are added after PWD, so a PWD pair overrides
	 * the default.
	 */
	static CognosConnection connect(String server, String... props) throws SQLException {
		TreeMap<String, String> info = new TreeMap<String, String>();
		info.put("PWD", "pw");
		for (int i = 0; i < props.length; i += 2) {
			info.put(props[i], props[i + 1]);
		}
		return new CognosConnection(new CognosConnectionSettings((CognosDataSourceConfiguration.Server) server(server), info));
	}

	static CognosCatalog catalog(CognosConnection c) throws SQLException {
		return (CognosCatalog) ((JdbcDatabaseMetaData<?>) c.getMetaData()).getCatalog();
	}

	interface Row {
		String read(ResultSet rs) throws SQLException;
	}

	static String rows(ResultSet rs, Row row) throws SQLException {
		List<String> rows = new ArrayList<String>();
		while (rs.next()) {
			rows.add(row.read(rs));
		}
		return String.join(", ", rows);
	}

	static String tables(CognosConnection c) throws SQLException {
		// Per JDBC, columns 2 and 3 of getTables are the schema and the table name.
		return rows(c.getMetaData().getTables(null, null, null, null), rs -> rs.getString(2) + "." + rs.getString(3));
	}

	static String columns(CognosConnection c, String schema, String table) throws SQLException {
		// Per JDBC, columns 4, 6, 7 and 9 of getColumns are the column name, the type name, the
		// column size and the decimal digits.
		return rows(c.getMetaData().getColumns(null, schema, table, null),
				rs -> String.format("%s %s(%d,%d)", rs.getString(4), rs.getString(6), rs.getInt(7), rs.getInt(9)));
	}

	@Test
	void relationalPackageWithReportFolderMappedFromPackage() throws Exception {
		CognosConnection c = connect("t1", "UID", "ann");
		assertEquals("Retail.Orders, Retail.Dimensions - Time, Retail.Sales, Retail.Calculations, Retail.Big Orders, "
				+ "Stock.Inventory, Reports.Order List", tables(c));
		// Precision limits, an integer with a scale, a hidden item left out; the Link column first.
		assertEquals("Link INTEGER(10,0), Order Id INTEGER(10,0), Product NCHAR(4000,0), Quantity DECIMAL(6,1), "
				+ "Revenue DECIMAL(38,2)", columns(c, "Retail", "Orders"));
		assertEquals(ColumnUsage.fact, catalog(c).getSchema("Retail").getTable("Orders").getColumn("Revenue").getUsage());
		assertEquals("Link INTEGER(10,0), Year NVARCHAR(4000,0), Year - Caption VARCHAR(10,0), Month NVARCHAR(4000,0), "
				+ "Month - Number INTEGER(10,0)", columns(c, "Retail", "Dimensions - Time"));
		assertEquals("Link INTEGER(10,0), Sales Amount DECIMAL(18,2), Units BIGINT(19,0)", columns(c, "Retail", "Sales"));
		// The table name is a JDBC pattern, so "Calc%" matches the Calculations table.
		assertEquals("Link INTEGER(10,0), Dimensions - Margin DECIMAL(18,2)", columns(c, "Retail", "Calc%"));
		assertEquals("Link INTEGER(10,0)", columns(c, "Retail", "Big Orders"));
		assertEquals(TableType.report, ((CognosTable) catalog(c).getSchema("Reports").getTable("Order List")).getCognosTableType());
		DatabaseMetaData md = c.getMetaData();
		// The connecting user's id is listed as a catalog after the configured databases.
		assertEquals("Retail, Stores, ann", rows(md.getCatalogs(), rs -> rs.getString(1)));
		assertEquals("Retail, Stock, Reports", rows(md.getSchemas(), rs -> rs.getString(1)));
	}

	@Test
	void packageMappedFromModelHidesFilters() throws Exception {
		// t2 maps schemas from the model, so the Stock schema's table appears under Retail, and
		// the filter table Big Orders is absent.
		CognosConnection c = connect("t2", "UID", "ann", "Database", "RetailM");
		assertEquals("Retail.Orders, Retail.Inventory, Retail.Time, Retail.Sales, Retail.Calculations, Reports.Order List",
				tables(c));
		assertEquals("Link INTEGER(10,0), Margin DECIMAL(18,2)", columns(c, "Retail", "Calculations"));
	}

	@Test
	void cubePackagesAndTm1LevelsByReportOrNumber() throws Exception {
		assertEquals("Link INTEGER(10,0), Line VARCHAR(50,0), Line - Long Name VARCHAR(50,0)",
				columns(connect("t3", "UID", "ann", "Database", "PC"), "PC", "Products"));
		assertEquals("Link INTEGER(10,0), Store NVARCHAR(4000,0), Store - Size VARCHAR(50,0)",
				columns(connect("t3", "UID", "ann", "Database", "DC"), "DC", "Stores"));
		// For TM, the levels come from levels.csv. t4 sets NUMBER_OF_LEVELS to 3 and gets numbered
		// level names, and in both cases level 0 yields no column, so three levels give two
		// columns.
		assertEquals("Link INTEGER(10,0), Group NVARCHAR(4000,0), Item NVARCHAR(4000,0)",
				columns(connect("t3", "UID", "ann", "Database", "TM"), "TM", "Product"));
		assertEquals("Link INTEGER(10,0), Product Level 01 NVARCHAR(4000,0), Product Level 02 NVARCHAR(4000,0)",
				columns(connect("t4", "UID", "ann", "Database", "TM3"), "TM", "Product"));
	}

	@Test
	void moduleWithNestedFoldersFilterAndNavigationPaths() throws Exception {
		CognosConnection c = connect("t1", "UID", "ann", "Database", "Stores");
		assertEquals("Stores.Store, Stores.Open Stores, Stores.Region, Stores.Measures, Calculations.Calculations, "
				+ "Calculations.Geo, Calculations.Figures, Navigation paths.Geography", tables(c));
		assertEquals("Link INTEGER(10,0), Store Id INTEGER(10,0), City VARCHAR(40,0)", columns(c, "Stores", "Store"));
		assertEquals("Link INTEGER(10,0), Country NVARCHAR(4000,0), Country - Code NVARCHAR(4000,0)", columns(c, "Stores", "Region"));
		assertEquals("Link INTEGER(10,0), Rank INTEGER(10,0)", columns(c, "Calculations", "Figures"));
		// "%" matches every table of the schema, which here is only Geography.
		assertEquals("Link INTEGER(10,0), Country NVARCHAR(4000,0), Turnover DECIMAL(18,0)", columns(c, "Navigation paths", "%"));
	}

	@Test
	void debugDumpIsWrittenUnderItsLock() throws Exception {
		// At DEBUG, connecting writes the package dump under this directory, in a
		// server/user/database path.
		File home = new File(JdbcDriver.DRIVER_HOME, "Database");
		Logger.getLogger(CognosCatalog.class).setLevel(Level.DEBUG);
		try {
			connect("t1", "UID", "dumper");
			String dump = Files.readString(new File(home, "t1/dumper/Retail.dat").toPath());
			assertTrue(dump.startsWith("<--") && dump.contains("<querySubject name=\"Orders\""), dump);
			File userDir = new File(home, "t1/locked");
			userDir.mkdirs();
			// While the test holds the user's lock file, the catalog cannot take it, and connect
			// fails with the lock message.
			CrossProcessLock lock = new CrossProcessLock(new File(userDir, "Retail.lock"), 0);
			lock.acquire();
			try {
				assertTrue(assertThrows(SQLException.class, () -> connect("t1", "UID", "locked")).getMessage().startsWith("Failed to get a lock"));
			} finally {
				lock.release();
			}
		} finally {
			Logger.getLogger(CognosCatalog.class).setLevel(Level.INFO);
			// Paths are sorted in reverse, so files and children are deleted before the
			// directories that hold them.
			try (Stream<Path> s = Files.walk(new File(home, "t1").toPath())) {
				s.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
			}
			home.delete();
		}
	}

	@Test
	void settingsErrorsAndPassportLogin() throws Exception {
		// A blank UID counts as empty.
		assertEquals("UID is empty.", assertThrows(SQLException.class, () -> connect("t1", "UID", " ")).getMessage());
		assertEquals("PWD is empty.", assertThrows(SQLException.class, () -> connect("t1", "UID", "ann", "PWD", "")).getMessage());
		assertEquals("Invalid namespace 'Other'.", assertThrows(SQLException.class, () -> connect("t1", "UID", "ann", "Namespace", "Other")).getMessage());
		// The message lists the valid names, starting with the user id, then the configured
		// databases.
		assertEquals("Invalid database name 'Nope', please select one from the following: ann, Retail, Stores.",
				assertThrows(SQLException.class, () -> connect("t1", "UID", "ann", "Database", "Nope")).getMessage());
		// A passport takes the place of the password, so no PWD is set here.
		TreeMap<String, String> info = new TreeMap<String, String>();
		info.put("UID", "ann");
		info.put("cam_passport", "passport-1");
		assertNotNull(new CognosConnection(new CognosConnectionSettings((CognosDataSourceConfiguration.Server) server("t1"), info)).getMetaData());
	}

	@Test
	void microStrategySettingsAreCheckedAgainstTheirServer() throws Exception {
		MicroStrategyDataSourceConfiguration.Server ms = (MicroStrategyDataSourceConfiguration.Server) server("ms");
		TreeMap<String, String> info = new TreeMap<String, String>();
		info.put("UID", "ann");
		info.put("PWD", "pw");
		MicroStrategyConnectionSettings s = new MicroStrategyConnectionSettings(ms, info);
		assertEquals("STANDARD Tutorial", s.getLoginMode() + " " + s.getDatabase().getName());
		// Each case copies the valid properties and replaces one of them, so only that property
		// can cause the expected message.
		String[][] bad = { { "LoginMode", "ldap", "Invalid loginMode 'ldap'." }, { "LoginMode", "x", "Invalid loginMode 'x'." },
				{ "UID", "", "UID is empty." }, { "PWD", " ", "PWD is empty." }, { "Database", "Nope", "Invalid database name 'Nope'." } };
		for (String[] b : bad) {
			TreeMap<String, String> i = new TreeMap<String, String>(info);
			i.put(b[0], b[1]);
			assertEquals(b[2], assertThrows(SQLException.class, () -> new MicroStrategyConnectionSettings(ms, i)).getMessage());
		}
	}

	@Test
	void catalogsAreSharedPerDatabaseAndUserAndAChangedPackageIsQueued() throws Exception {
		CognosConnection a = connect("t3", "UID", "ann", "Database", "Live");
		// A UID differing only in case, with another password, gets the same catalog, while
		// another user gets its own.
		assertSame(catalog(a), catalog(connect("t3", "UID", "ANN", "Database", "Live", "PWD", "other")));
		assertNotSame(catalog(a), catalog(connect("t3", "UID", "bob", "Database", "Live")));
		File live = dir.resolve("cubes/Live.xml").toFile();
		Files.writeString(live.toPath(), String.format(PKG, "L", "OL", "relational", String.format(QS, "A", "") + String.format(QS, "B", "")));
		// The modification time is set a minute ahead, so the file counts as newer than the loaded
		// package whatever the clock resolution.
		live.setLastModified(System.currentTimeMillis() + 60000);
		assertEquals("L.A, L.B", tables(connect("t3", "UID", "ann", "Database", "Live")));
		DatabaseUserKey key = new DatabaseUserKey("Live", "ann");
		// The changed package marks the model to be wiped for both server types.
		assertTrue(ModelManager.getInstance().shouldWipeModel(key, ServerType.Sql) && ModelManager.getInstance().shouldWipeModel(key, ServerType.Pg));
		// The connection opened before the change keeps its old catalog until updateCatalog hands
		// it the new model.
		assertEquals("L.A", tables(a));
		a.updateCatalog(ModelManager.getInstance().getModel(key, ServerType.Sql));
		assertEquals("L.A, L.B", tables(a));
	}
}
