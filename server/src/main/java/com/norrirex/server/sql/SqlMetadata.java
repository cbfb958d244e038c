/*
 * Builds and keeps one in-memory HSQLDB per database and user, in which catalog queries run. get
 * looks the database up by a DatabaseUserKey, reloads it when the model manager reports a new
 * model, and brings the session's BI connection up to the latest catalog. load creates the schemas
 * from DDL, then fills them in four passes over the BI connection's metadata: catalogs, schemas,
 * tables and columns. Later passes read the ids that earlier passes put in maps, so the order must
 * stay. The column pass also creates an empty HSQLDB table per BI table and registers its names in
 * the session's HSQLCache. The two static maps are shared by all sessions and are touched only
 * inside the synchronized get.
 */
package com.norrirex.server.sql;

import com.norrirex.jdbc.JdbcDatabaseMetaData;
import com.norrirex.jdbc.cognos.CognosCatalog;
import com.norrirex.jdbc.cognos.CognosConnection;
import com.norrirex.server.HSQLCache;
import com.norrirex.util.ConcurrentCacheFactory.DatabaseUserKey;
import com.norrirex.util.ModelManager;
import com.norrirex.util.ModelManager.ServerType;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The metadata database of a database and user: an in-memory HSQLDB with the schemas
 * SQL_INFORMATION (what INFORMATION_SCHEMA becomes) and sys, loaded from the BI connection's
 * metadata, and an empty copy of each catalog table under its HSQLCache name.
 */
class SqlMetadata {

	/**
	 * Each statement runs in order on a fresh database, so both schemas are created before any
	 * table in them.
	 */
	private static final String[] DDL = { "CREATE SCHEMA " + SqlServer.SQL_INFORMATION, "CREATE SCHEMA SYS",
			"CREATE TABLE SQL_INFORMATION.SCHEMATA (CATALOG_NAME VARCHAR(256), SCHEMA_NAME VARCHAR(256), SCHEMA_OWNER VARCHAR(256),"
					+ " DEFAULT_CHARACTER_SET_CATALOG VARCHAR(256), DEFAULT_CHARACTER_SET_SCHEMA VARCHAR(256), DEFAULT_CHARACTER_SET_NAME VARCHAR(256))",
			"CREATE TABLE SQL_INFORMATION.TABLES (TABLE_CATALOG VARCHAR(256), TABLE_SCHEMA VARCHAR(256), TABLE_NAME VARCHAR(256), TABLE_TYPE VARCHAR(32))",
			"CREATE TABLE SQL_INFORMATION.COLUMNS (TABLE_CATALOG VARCHAR(256), TABLE_SCHEMA VARCHAR(256), TABLE_NAME VARCHAR(256),"
					+ " COLUMN_NAME VARCHAR(256), ORDINAL_POSITION INT, COLUMN_DEFAULT VARCHAR(256), IS_NULLABLE VARCHAR(3), DATA_TYPE VARCHAR(128),"
					+ " CHARACTER_MAXIMUM_LENGTH INT, CHARACTER_OCTET_LENGTH INT, NUMERIC_PRECISION SMALLINT, NUMERIC_PRECISION_RADIX SMALLINT,"
					+ " NUMERIC_SCALE INT, DATETIME_PRECISION SMALLINT, CHARACTER_SET_NAME VARCHAR(128), COLLATION_NAME VARCHAR(128))",
			"CREATE TABLE SYS.DATABASES (NAME VARCHAR(256), DATABASE_ID INT, COLLATION_NAME VARCHAR(128), COMPATIBILITY_LEVEL SMALLINT, STATE SMALLINT)",
			"CREATE TABLE SYS.SCHEMAS (NAME VARCHAR(256), SCHEMA_ID INT, PRINCIPAL_ID INT)",
			"CREATE TABLE SYS.TABLES (NAME VARCHAR(256), OBJECT_ID INT, PRINCIPAL_ID INT, SCHEMA_ID INT, PARENT_OBJECT_ID INT, TYPE CHAR(2), TYPE_DESC VARCHAR(60))",
			"CREATE TABLE SYS.COLUMNS (OBJECT_ID INT, NAME VARCHAR(256), COLUMN_ID INT, SYSTEM_TYPE_ID SMALLINT, USER_TYPE_ID INT,"
					+ " MAX_LENGTH SMALLINT, PRECISION SMALLINT, SCALE SMALLINT, IS_NULLABLE BOOLEAN)" };

	/**
	 * Written into every database row and text column, both in SYS and in SQL_INFORMATION.
	 */
	private static final String COLLATION = "SQL_Latin1_General_CP1_CI_AS";

	/**
	 * Open HSQLDB connections by database and user; all sessions with the same key share one
	 * entry.
	 */
	private static final Map<DatabaseUserKey, Connection> DATABASES = new HashMap<DatabaseUserKey, Connection>();

	/** The last catalog that the model manager gave for each database and user. */
	private static final Map<DatabaseUserKey, CognosCatalog> CATALOGS = new HashMap<DatabaseUserKey, CognosCatalog>();

	/**
	 * The metadata database of the session's database and user. When the model manager holds a
	 * new catalog for them, the database is loaded again, and each session whose connection holds
	 * an older catalog takes the new one on its next request.
	 */
	static synchronized Connection get(SqlSession session) throws SQLException {
		// The key pairs the database name with the logged-in user, so two users of one database
		// get separate metadata databases.
		DatabaseUserKey key = new DatabaseUserKey(session.getDatabaseName(), session.getLoggedInUser());
		ModelManager mm = ModelManager.getInstance();
		CognosConnection conn = (CognosConnection) session.getJdbcConnection();
		Connection db = DATABASES.get(key);
		// A pending wipe is handled before the reload check below, so the HSQLDB that get returns
		// is built from the new model.
		if (mm.shouldWipeModel(key, ServerType.Sql)) {
			CATALOGS.put(key, mm.getModel(key, ServerType.Sql));
			// The cached table-copy names for this database and user belonged to the old database
			// and must go with it.
			synchronized (session.hsqlCache) {
				session.hsqlCache.clearCache(key.getDatabase(), key.getUser());
			}
			// SHUTDOWN discards the in-memory HSQLDB; clearing db makes the load step below build
			// a new one.
			if (db != null) {
				try (Statement s = db.createStatement()) {
					s.execute("SHUTDOWN");
				}
				db = null;
			}
			// Clearing the flag keeps later requests from wiping again until the model manager
			// flags the key anew.
			mm.removeModelToWipe(key, ServerType.Sql);
		}
		// Only keys whose model has been wiped since startup are in CATALOGS; for them, a
		// connection still holding an older catalog is switched to the recorded one.
		if (CATALOGS.containsKey(key) && !mm.isUpdatedCatalog(key,
				(CognosCatalog) ((JdbcDatabaseMetaData<?>) conn.getMetaData()).getCatalog())) {
			conn.updateCatalog(CATALOGS.get(key));
		}
		// A first request for the key, or a request right after a wipe, lands here.
		if (db == null) {
			db = load(session);
			DATABASES.put(key, db);
		}
		return db;
	}

	/**
	 * Creates and loads the metadata database of the session's database and user, and registers
	 * the table copies in the cache.
	 */
	private static Connection load(SqlSession session) throws SQLException {
		// A random UUID names each in-memory database, so a reload never reuses the database that
		// was just shut down.
		Connection db = DriverManager.getConnection("jdbc:hsqldb:mem:" + UUID.randomUUID(), "SA", "");
		try (Statement s = db.createStatement()) {
			for (String ddl : DDL) {
				s.execute(ddl);
			}
		}
		DatabaseMetaData md = session.getJdbcConnection().getMetaData();
		String dbName = session.getDatabaseName();
		String user = session.getLoggedInUser();

		try (ResultSet rs = md.getCatalogs()) {
			// Catalogs are numbered from 5 in metadata order, so the first catalog gets
			// DATABASE_ID 5 and the second gets 6.
			int id = 5;
			while (rs.next()) {
				insert(db, "SYS.DATABASES", rs.getString("TABLE_CAT"), id++, COLLATION, 140, 0);
			}
		}
		Map<String, Integer> schemaIds = new HashMap<String, Integer>();
		try (ResultSet rs = md.getSchemas()) {
			while (rs.next()) {
				String schema = rs.getString("TABLE_SCHEM");
				// Ids are assigned from the map size before the put, so the first schema gets 5
				// and the second 6. A schema name that repeats keeps the later id.
				schemaIds.put(schema, schemaIds.size() + 5);
				insert(db, "SQL_INFORMATION.SCHEMATA", dbName, schema, user, null, null, "UNICODE");
				insert(db, "SYS.SCHEMAS", schema, schemaIds.get(schema), 1);
			}
		}
		Map<List<String>, Integer> tableIds = new HashMap<List<String>, Integer>();
		// Null catalog and schema with the pattern % ask for every table the BI connection
		// reports.
		try (ResultSet rs = md.getTables(null, null, "%", null)) {
			while (rs.next()) {
				List<String> key = List.of(rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME"));
				// Table ids count up from 1000 in metadata order. They join SYS.TABLES rows to
				// SYS.COLUMNS rows through OBJECT_ID.
				tableIds.put(key, 1000 + tableIds.size());
				insert(db, "SQL_INFORMATION.TABLES", dbName, key.get(0), key.get(1), "BASE TABLE");
				// A schema missing from schemaIds gives a null SCHEMA_ID rather than an error.
				insert(db, "SYS.TABLES", key.get(1), tableIds.get(key), null, schemaIds.get(key.get(0)), 0, "U",
						"USER_TABLE");
			}
		}
		// Column definitions of each table copy, kept in the order the metadata returns the
		// columns.
		Map<List<String>, List<String>> copies = new HashMap<List<String>, List<String>>();
		try (ResultSet rs = md.getColumns(null, null, "%", "%")) {
			while (rs.next()) {
				List<String> key = List.of(rs.getString("TABLE_SCHEM"), rs.getString("TABLE_NAME"));
				String column = rs.getString("COLUMN_NAME");
				int type = rs.getInt("DATA_TYPE");
				int size = rs.getInt("COLUMN_SIZE");
				int digits = rs.getInt("DECIMAL_DIGITS");
				// Only an explicit columnNoNulls counts as not nullable; an unknown nullability is
				// written as YES.
				boolean nullable = rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls;
				String[] t = types(type, size, digits);
				// Only the nvarchar mapping starts with n, so every type that falls to the default
				// case counts as text.
				boolean text = t[0].startsWith("n");
				// Numeric means smallint, int, bigint, float or decimal. The date, datetime2, time
				// and bit types are left out.
				boolean number = !text && !t[0].startsWith("date") && !t[0].equals("time") && !t[0].equals("bit");
				// Text length is the reported size when it lies in 1..4000, otherwise -1. For
				// example, 200 stays 200, while 0 or 5000 become -1. Non-text columns get 0.
				int length = text ? (size > 0 && size <= 4000 ? size : -1) : 0;
				// Precision and scale come from types as strings and are parsed back.
				// DATETIME_PRECISION is 7 only for date, datetime2 and time.
				insert(db, "SQL_INFORMATION.COLUMNS", dbName, key.get(0), key.get(1), column, rs.getInt("ORDINAL_POSITION"),
						null, nullable ? "YES" : "NO", t[0], text ? length : null, text ? 2 * length : null,
						number ? Integer.valueOf(t[2]) : null, number ? 10 : null, number ? Integer.valueOf(t[3]) : null,
						t[0].startsWith("date") || t[0].equals("time") ? 7 : null, text ? "UNICODE" : null,
						text ? COLLATION : null);
				// A column whose table was not listed by getTables has no object id, so it gets no
				// SYS.COLUMNS row. It still gets a table copy below.
				if (tableIds.containsKey(key)) {
					insert(db, "SYS.COLUMNS", tableIds.get(key), column, rs.getInt("ORDINAL_POSITION"),
							Integer.valueOf(t[1]), Integer.valueOf(t[1]), text ? 2 * length : Integer.valueOf(t[4]),
							Integer.valueOf(t[2]), Integer.valueOf(t[3]), nullable);
				}
				// Embedded double quotes are doubled, so a column named a"b is written as "a""b".
				copies.computeIfAbsent(key, k -> new ArrayList<String>())
						.add('"' + column.replace("\"", "\"\"") + "\" " + t[5]);
			}
		}
		// Each table copy is created twice, once with the schema and table names double-quoted and
		// once plain, and each form is registered separately.
		try (Statement s = db.createStatement()) {
			for (Map.Entry<List<String>, List<String>> e : copies.entrySet()) {
				// The schema and table names come from the getColumns key, the same pair that
				// tableIds uses.
				String schema = e.getKey().get(0), table = e.getKey().get(1);
				// Queries carry the names bracketed (now double-quoted) or plain.
				for (String[] names : new String[][] { { '"' + schema + '"', '"' + table + '"' }, { schema, table } }) {
					HSQLCache cache = session.hsqlCache;
					synchronized (cache) {
						try {
							// The copy has columns but no rows. It exists so that queries naming
							// the table can be answered with an empty result of the right shape.
							s.execute(String.format("CREATE TABLE %s (%s)", cache.createHsqlName(names[0], names[1]),
									String.join(", ", e.getValue())));
						} catch (SQLException ex) {
							// A name HSQLDB cannot take unquoted (a leading digit or _) leaves TOP 0 to the BI
							// connection.
							continue;
						}
						// Only a name whose CREATE TABLE succeeded is added to the cache, so a
						// cached name always has a table behind it.
						cache.addToCache(dbName, user, cache.createCacheKey(names[0], names[1]));
					}
				}
			}
		}
		return db;
	}

	/**
	 * Every row of the metadata tables is written through this bound INSERT, so names that contain
	 * quotes need no escaping.
	 */
	private static void insert(Connection db, String table, Object... values) throws SQLException {
		// The text starts with one placeholder and adds one for each further value, so three
		// values give VALUES (?, ?, ?).
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table).append(" VALUES (?");
		for (int i = 1; i < values.length; i++) {
			sql.append(", ?");
		}
		try (PreparedStatement ps = db.prepareStatement(sql.append(')').toString())) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	/**
	 * For a java.sql type: the SQL Server type name, its system type id, precision, scale and
	 * length, and the HSQLDB type of the table copy. They match the TDS types the session sends.
	 */
	private static String[] types(int type, int size, int digits) {
		// The six entries are, in order: type name, system type id, precision, scale, byte length,
		// and the HSQLDB column type. load reads them as t[0] to t[5].
		switch (type) {
		case Types.BIT:
		case Types.BOOLEAN:
			return new String[] { "bit", "104", "1", "0", "1", "BOOLEAN" };
		case Types.TINYINT:
		case Types.SMALLINT:
			return new String[] { "smallint", "52", "5", "0", "2", "SMALLINT" };
		case Types.INTEGER:
			return new String[] { "int", "56", "10", "0", "4", "INTEGER" };
		case Types.BIGINT:
			return new String[] { "bigint", "127", "19", "0", "8", "BIGINT" };
		case Types.REAL:
		case Types.FLOAT:
		case Types.DOUBLE:
			return new String[] { "float", "62", "53", "0", "8", "DOUBLE" };
		case Types.DECIMAL:
		case Types.NUMERIC:
			// Precision falls back to 38 when the size is outside 1..38, and scale is clamped to
			// 0..precision. For example, size 0 with digits 4 gives DECIMAL(38,4), and size 10
			// with digits 12 gives DECIMAL(10,10).
			int p = size < 1 || size > 38 ? 38 : size, s = Math.max(0, Math.min(p, digits));
			return new String[] { "decimal", "106", "" + p, "" + s, "17", "DECIMAL(" + p + "," + s + ")" };
		case Types.DATE:
			return new String[] { "date", "40", "10", "0", "3", "DATE" };
		case Types.TIME:
			return new String[] { "time", "41", "16", "7", "5", "TIME" };
		case Types.TIMESTAMP:
			return new String[] { "datetime2", "42", "27", "7", "8", "TIMESTAMP" };
		default:
			// Any other java.sql type becomes nvarchar. Its copy is VARCHAR of the size when that
			// is 1..4000, otherwise VARCHAR(1000000).
			return new String[] { "nvarchar", "231", "0", "0", "-1",
					"VARCHAR(" + (size > 0 && size <= 4000 ? size : 1000000) + ")" };
		}
	}
}
