/*
 * Presents one JdbcCatalog as JDBC metadata result sets. The lookup methods filter schemas, then
 * tables, then columns through like(), which turns LIKE wildcards into regular expressions. Each
 * match becomes an Object array, and rows() wraps the arrays in an in-memory RowsResultSet whose
 * columns come from a comma-separated spec. getCatalogs reads its databases from the connection
 * rather than from the catalog. Methods for features the class does not provide throw
 * SQLFeatureNotSupportedException; a few others return fixed answers.
 */
package com.norrirex.jdbc;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.RowIdLifetime;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

/**
 * The catalog of a connection, as JDBC metadata. Name patterns are LIKE patterns with % and _,
 * matched ignoring case; null matches all.
 */
public class JdbcDatabaseMetaData<C extends JdbcColumn> implements DatabaseMetaData {

	/**
	 * Used only for the list of available databases and for the user id in the connection
	 * settings.
	 */
	private final AJdbcConnection conn;
	/**
	 * The only catalog that is searched. Its name fills TABLE_CAT and TABLE_CATALOG in every row.
	 */
	private final JdbcCatalog<C> catalog;

	public JdbcDatabaseMetaData(AJdbcConnection conn, JdbcCatalog<C> catalog) {
		this.conn = conn;
		this.catalog = catalog;
	}

	public JdbcCatalog<C> getCatalog() {
		return catalog;
	}

	/**
	 * Returns the exception instead of throwing it, so that each method can write "throw
	 * unsupported()" and the compiler sees that the method always ends with a throw.
	 */
	private static SQLException unsupported() {
		return new SQLFeatureNotSupportedException();
	}

	/**
	 * Builds a regular expression in which each % becomes ".*", each _ becomes ".", and every
	 * other character is quoted, so characters such as '.' or '$' match only themselves. matches()
	 * needs the whole name to fit: "ord_r" matches "ORDER" but not "ORDERS", and "%" also matches
	 * an empty name. An empty pattern matches only an empty name. DOTALL lets % and _ match line
	 * breaks. The pattern is compiled again on every call.
	 */
	private static boolean like(String pattern, String name) {
		if (pattern == null) {
			return true;
		}
		StringBuilder re = new StringBuilder();
		for (char ch : pattern.toCharArray()) {
			re.append(ch == '%' ? ".*" : ch == '_' ? "." : Pattern.quote(String.valueOf(ch)));
		}
		return Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL).matcher(name).matches();
	}

	/**
	 * A non-null cat that differs from the catalog name, ignoring case, rejects every schema, so
	 * the list comes back empty. The result keeps the order of catalog.getSchemas().
	 */
	private List<JdbcSchema<C>> schemas(String cat, String schemaPattern) {
		List<JdbcSchema<C>> list = new ArrayList<JdbcSchema<C>>();
		for (JdbcSchema<C> sch : catalog.getSchemas()) {
			if ((cat == null || cat.equalsIgnoreCase(catalog.getName())) && like(schemaPattern, sch.getName())) {
				list.add(sch);
			}
		}
		return list;
	}

	/**
	 * Results come schema by schema and keep each schema's own table order, because the table
	 * filter runs inside the schema loop.
	 */
	private List<JdbcTable<C>> tables(String cat, String schemaPattern, String tablePattern) {
		List<JdbcTable<C>> list = new ArrayList<JdbcTable<C>>();
		for (JdbcSchema<C> sch : schemas(cat, schemaPattern)) {
			for (JdbcTable<C> t : sch.getTables()) {
				if (like(tablePattern, t.getName())) {
					list.add(t);
				}
			}
		}
		return list;
	}

	/**
	 * A result set over the rows; the columns are named in order, a name ending in ':' is INTEGER,
	 * others NVARCHAR.
	 */
	private static ResultSet rows(String names, List<Object[]> rows) {
		List<JdbcColumn> columns = new ArrayList<JdbcColumn>();
		for (String n : names.split(",")) {
			columns.add(n.endsWith(":")
					? new JdbcColumn(null, n.substring(0, n.length() - 1), n.substring(0, n.length() - 1), JdbcDataType.createDataType(Types.INTEGER))
					: new JdbcColumn(null, n, n, JdbcDataType.createDataType(Types.NVARCHAR, 128)));
		}
		return new RowsResultSet(columns, rows);
	}

	/**
	 * Serves a list of rows already built in memory. row holds the array most recently taken by
	 * doNext and stays null until the first doNext, so getCellValue relies on the inherited cursor
	 * logic having advanced first.
	 */
	private static class RowsResultSet extends ARFJdbcResultSet {
		private final Iterator<Object[]> it;
		private Object[] row;

		RowsResultSet(List<JdbcColumn> columns, List<Object[]> rows) {
			super(null, new JdbcResultSetMetaData(columns));
			it = rows.iterator();
		}

		@Override
		protected boolean hasNext() throws SQLException {
			return it.hasNext();
		}

		@Override
		protected void doNext() throws SQLException {
			row = it.next();
		}

		/**
		 * Nothing to release, because the rows live only in the list.
		 */
		@Override
		protected void doClose() throws SQLException {
		}

		@Override
		protected Object getCellValue(int columnIndex, int type) throws SQLException {
			// A null cell stays null. Any other value is turned into text and passed to the
			// inherited parseValue with the requested type; for example, an Integer ordinal 3 is
			// handed over as "3".
			Object v = row[columnIndex - 1];
			return v == null ? null : parseValue(v.toString(), columnIndex, type);
		}
	}

	/**
	 * This and the other methods that throw unsupported() raise SQLFeatureNotSupportedException,
	 * which is a subclass of SQLException, so callers that catch SQLException also catch it.
	 */
	public boolean allProceduresAreCallable() throws SQLException {
		throw unsupported();
	}

	public boolean allTablesAreSelectable() throws SQLException {
		throw unsupported();
	}

	public boolean autoCommitFailureClosesAllResultSets() throws SQLException {
		throw unsupported();
	}

	public boolean dataDefinitionCausesTransactionCommit() throws SQLException {
		throw unsupported();
	}

	public boolean dataDefinitionIgnoredInTransactions() throws SQLException {
		throw unsupported();
	}

	public boolean deletesAreDetected(int p0) throws SQLException {
		throw unsupported();
	}

	public boolean doesMaxRowSizeIncludeBlobs() throws SQLException {
		throw unsupported();
	}

	public boolean generatedKeyAlwaysReturned() throws SQLException {
		throw unsupported();
	}

	public ResultSet getAttributes(String p0, String p1, String p2, String p3) throws SQLException {
		throw unsupported();
	}

	public ResultSet getBestRowIdentifier(String p0, String p1, String p2, int p3, boolean p4) throws SQLException {
		throw unsupported();
	}

	public String getCatalogSeparator() throws SQLException {
		throw unsupported();
	}

	public String getCatalogTerm() throws SQLException {
		throw unsupported();
	}

	public ResultSet getCatalogs() throws SQLException {
		// Lists the databases the connection reports as available, not the single catalog this
		// object searches, so a name returned here may not be accepted as cat by the other
		// lookups.
		List<Object[]> rows = new ArrayList<Object[]>();
		for (JdbcDataSourceConfiguration.Database d : conn.getAvailableDatabases()) {
			rows.add(new Object[] { d.getName() });
		}
		return rows("TABLE_CAT", rows);
	}

	public ResultSet getClientInfoProperties() throws SQLException {
		throw unsupported();
	}

	public ResultSet getColumnPrivileges(String p0, String p1, String p2, String p3) throws SQLException {
		throw unsupported();
	}

	public ResultSet getColumns(String cat, String schemaPattern, String tablePattern, String columnPattern) throws SQLException {
		// ORDINAL_POSITION counts every column of the table from 1, including columns the pattern
		// skips. With columns A, B and C and the pattern "C", the single row has position 3.
		List<Object[]> rows = new ArrayList<Object[]>();
		for (JdbcTable<C> t : tables(cat, schemaPattern, tablePattern)) {
			for (int i = 0; i < t.getColumns().size(); i++) {
				C c = t.getColumns().get(i);
				JdbcDataType dt = c.getDataType();
				if (like(columnPattern, c.getName())) {
					// The 24 values line up with the 24 names in the spec below. COLUMN_SIZE is
					// the precision and DECIMAL_DIGITS is the scale. CHAR_OCTET_LENGTH repeats the
					// precision for string types only: an NVARCHAR(100) column gives 100 for both,
					// while an INTEGER column gives 10 and null. Every column is reported as
					// nullable, not auto-increment and not generated.
					rows.add(new Object[] { catalog.getName(), t.getSchema().getName(), t.getName(), c.getName(), dt.getType(),
							dt.getTypeName(), dt.getPrecision(), null, dt.getScale(), 10, columnNullable, null, null, null, null,
							JdbcDataType.isString(dt.getType()) ? dt.getPrecision() : null, i + 1, "YES", null, null, null, null,
							"NO", "NO" });
				}
			}
		}
		// A ':' after a name makes that column INTEGER in rows(); all the others are NVARCHAR
		// text.
		return rows("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,COLUMN_NAME,DATA_TYPE:,TYPE_NAME,COLUMN_SIZE:,BUFFER_LENGTH:,DECIMAL_DIGITS:,"
				+ "NUM_PREC_RADIX:,NULLABLE:,REMARKS,COLUMN_DEF,SQL_DATA_TYPE:,SQL_DATETIME_SUB:,CHAR_OCTET_LENGTH:,ORDINAL_POSITION:,"
				+ "IS_NULLABLE,SCOPE_CATALOG,SCOPE_SCHEMA,SCOPE_TABLE,SOURCE_DATA_TYPE:,IS_AUTOINCREMENT,IS_GENERATEDCOLUMN", rows);
	}

	public Connection getConnection() throws SQLException {
		throw unsupported();
	}

	public ResultSet getCrossReference(String p0, String p1, String p2, String p3, String p4, String p5) throws SQLException {
		throw unsupported();
	}

	public int getDatabaseMajorVersion() throws SQLException {
		throw unsupported();
	}

	public int getDatabaseMinorVersion() throws SQLException {
		throw unsupported();
	}

	public String getDatabaseProductName() throws SQLException {
		return "Cognos";
	}

	public String getDatabaseProductVersion() throws SQLException {
		throw unsupported();
	}

	public int getDefaultTransactionIsolation() throws SQLException {
		throw unsupported();
	}

	/**
	 * Keep getDriverMajorVersion and getDriverMinorVersion in step with the string that
	 * getDriverVersion returns.
	 */
	public int getDriverMajorVersion() {
		return 5;
	}

	public int getDriverMinorVersion() {
		return 4;
	}

	public String getDriverName() throws SQLException {
		return "Norrirex Analytics Connector";
	}

	public String getDriverVersion() throws SQLException {
		return "5.4";
	}

	public ResultSet getExportedKeys(String p0, String p1, String p2) throws SQLException {
		throw unsupported();
	}

	public String getExtraNameCharacters() throws SQLException {
		throw unsupported();
	}

	public ResultSet getFunctionColumns(String p0, String p1, String p2, String p3) throws SQLException {
		throw unsupported();
	}

	public ResultSet getFunctions(String p0, String p1, String p2) throws SQLException {
		throw unsupported();
	}

	/**
	 * Identifiers are quoted with a double quote character.
	 */
	public String getIdentifierQuoteString() throws SQLException {
		return "\"";
	}

	public ResultSet getImportedKeys(String p0, String p1, String p2) throws SQLException {
		throw unsupported();
	}

	public ResultSet getIndexInfo(String p0, String p1, String p2, boolean p3, boolean p4) throws SQLException {
		throw unsupported();
	}

	public int getJDBCMajorVersion() throws SQLException {
		throw unsupported();
	}

	public int getJDBCMinorVersion() throws SQLException {
		throw unsupported();
	}

	public int getMaxBinaryLiteralLength() throws SQLException {
		throw unsupported();
	}

	public int getMaxCatalogNameLength() throws SQLException {
		throw unsupported();
	}

	public int getMaxCharLiteralLength() throws SQLException {
		throw unsupported();
	}

	public int getMaxColumnNameLength() throws SQLException {
		throw unsupported();
	}

	public int getMaxColumnsInGroupBy() throws SQLException {
		throw unsupported();
	}

	public int getMaxColumnsInIndex() throws SQLException {
		throw unsupported();
	}

	public int getMaxColumnsInOrderBy() throws SQLException {
		throw unsupported();
	}

	public int getMaxColumnsInSelect() throws SQLException {
		throw unsupported();
	}

	public int getMaxColumnsInTable() throws SQLException {
		throw unsupported();
	}

	public int getMaxConnections() throws SQLException {
		throw unsupported();
	}

	public int getMaxCursorNameLength() throws SQLException {
		throw unsupported();
	}

	public int getMaxIndexLength() throws SQLException {
		throw unsupported();
	}

	public int getMaxProcedureNameLength() throws SQLException {
		throw unsupported();
	}

	public int getMaxRowSize() throws SQLException {
		throw unsupported();
	}

	public int getMaxSchemaNameLength() throws SQLException {
		throw unsupported();
	}

	public int getMaxStatementLength() throws SQLException {
		throw unsupported();
	}

	public int getMaxStatements() throws SQLException {
		throw unsupported();
	}

	public int getMaxTableNameLength() throws SQLException {
		throw unsupported();
	}

	public int getMaxTablesInSelect() throws SQLException {
		throw unsupported();
	}

	public int getMaxUserNameLength() throws SQLException {
		throw unsupported();
	}

	public String getNumericFunctions() throws SQLException {
		throw unsupported();
	}

	public ResultSet getPrimaryKeys(String p0, String p1, String p2) throws SQLException {
		throw unsupported();
	}

	public ResultSet getProcedureColumns(String p0, String p1, String p2, String p3) throws SQLException {
		throw unsupported();
	}

	public String getProcedureTerm() throws SQLException {
		throw unsupported();
	}

	public ResultSet getProcedures(String p0, String p1, String p2) throws SQLException {
		throw unsupported();
	}

	public ResultSet getPseudoColumns(String p0, String p1, String p2, String p3) throws SQLException {
		throw unsupported();
	}

	public int getResultSetHoldability() throws SQLException {
		throw unsupported();
	}

	public RowIdLifetime getRowIdLifetime() throws SQLException {
		throw unsupported();
	}

	public String getSQLKeywords() throws SQLException {
		throw unsupported();
	}

	public int getSQLStateType() throws SQLException {
		throw unsupported();
	}

	public String getSchemaTerm() throws SQLException {
		throw unsupported();
	}

	public ResultSet getSchemas() throws SQLException {
		// Null for both arguments matches every schema of the catalog.
		return getSchemas(null, null);
	}

	public ResultSet getSchemas(String cat, String schemaPattern) throws SQLException {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (JdbcSchema<C> sch : schemas(cat, schemaPattern)) {
			// The values follow the spec order: schema name first, then catalog name.
			rows.add(new Object[] { sch.getName(), catalog.getName() });
		}
		return rows("TABLE_SCHEM,TABLE_CATALOG", rows);
	}

	public String getSearchStringEscape() throws SQLException {
		throw unsupported();
	}

	public String getStringFunctions() throws SQLException {
		throw unsupported();
	}

	public ResultSet getSuperTables(String p0, String p1, String p2) throws SQLException {
		throw unsupported();
	}

	public ResultSet getSuperTypes(String p0, String p1, String p2) throws SQLException {
		throw unsupported();
	}

	public String getSystemFunctions() throws SQLException {
		throw unsupported();
	}

	public ResultSet getTablePrivileges(String p0, String p1, String p2) throws SQLException {
		throw unsupported();
	}

	public ResultSet getTableTypes() throws SQLException {
		throw unsupported();
	}

	public ResultSet getTables(String cat, String schemaPattern, String tablePattern, String[] types) throws SQLException {
		List<Object[]> rows = new ArrayList<Object[]>();
		for (JdbcTable<C> t : tables(cat, schemaPattern, tablePattern)) {
			// A null types array keeps every table. Otherwise a table is kept only if its type
			// equals one of the entries, ignoring case, so an empty array keeps none.
			if (types == null || Arrays.stream(types).anyMatch(t.getType()::equalsIgnoreCase)) {
				// Only the first four columns carry values; the six remaining columns of the spec
				// are always null.
				rows.add(new Object[] { catalog.getName(), t.getSchema().getName(), t.getName(), t.getType(), null, null, null,
						null, null, null });
			}
		}
		return rows("TABLE_CAT,TABLE_SCHEM,TABLE_NAME,TABLE_TYPE,REMARKS,TYPE_CAT,TYPE_SCHEM,TYPE_NAME,SELF_REFERENCING_COL_NAME,REF_GENERATION", rows);
	}

	public String getTimeDateFunctions() throws SQLException {
		throw unsupported();
	}

	public ResultSet getTypeInfo() throws SQLException {
		throw unsupported();
	}

	public ResultSet getUDTs(String p0, String p1, String p2, int[] p3) throws SQLException {
		throw unsupported();
	}

	public String getURL() throws SQLException {
		throw unsupported();
	}

	public String getUserName() throws SQLException {
		// Reports the uid from the connection settings.
		return conn.getConnectionSettings().getUid();
	}

	public ResultSet getVersionColumns(String p0, String p1, String p2) throws SQLException {
		throw unsupported();
	}

	public boolean insertsAreDetected(int p0) throws SQLException {
		throw unsupported();
	}

	public boolean isCatalogAtStart() throws SQLException {
		throw unsupported();
	}

	public boolean isReadOnly() throws SQLException {
		// Always true, matching the read-only answers that JdbcResultSetMetaData gives for every
		// column.
		return true;
	}

	/**
	 * Throws even for this class's own type, instead of returning false, so callers that probe for
	 * wrappers must catch SQLException.
	 */
	public boolean isWrapperFor(Class<?> p0) throws SQLException {
		throw unsupported();
	}

	public boolean locatorsUpdateCopy() throws SQLException {
		throw unsupported();
	}

	public boolean nullPlusNonNullIsNull() throws SQLException {
		throw unsupported();
	}

	public boolean nullsAreSortedAtEnd() throws SQLException {
		throw unsupported();
	}

	public boolean nullsAreSortedAtStart() throws SQLException {
		throw unsupported();
	}

	public boolean nullsAreSortedHigh() throws SQLException {
		throw unsupported();
	}

	public boolean nullsAreSortedLow() throws SQLException {
		throw unsupported();
	}

	public boolean othersDeletesAreVisible(int p0) throws SQLException {
		throw unsupported();
	}

	public boolean othersInsertsAreVisible(int p0) throws SQLException {
		throw unsupported();
	}

	public boolean othersUpdatesAreVisible(int p0) throws SQLException {
		throw unsupported();
	}

	public boolean ownDeletesAreVisible(int p0) throws SQLException {
		throw unsupported();
	}

	public boolean ownInsertsAreVisible(int p0) throws SQLException {
		throw unsupported();
	}

	public boolean ownUpdatesAreVisible(int p0) throws SQLException {
		throw unsupported();
	}

	public boolean storesLowerCaseIdentifiers() throws SQLException {
		throw unsupported();
	}

	public boolean storesLowerCaseQuotedIdentifiers() throws SQLException {
		throw unsupported();
	}

	public boolean storesMixedCaseIdentifiers() throws SQLException {
		throw unsupported();
	}

	public boolean storesMixedCaseQuotedIdentifiers() throws SQLException {
		throw unsupported();
	}

	public boolean storesUpperCaseIdentifiers() throws SQLException {
		throw unsupported();
	}

	public boolean storesUpperCaseQuotedIdentifiers() throws SQLException {
		throw unsupported();
	}

	public boolean supportsANSI92EntryLevelSQL() throws SQLException {
		throw unsupported();
	}

	public boolean supportsANSI92FullSQL() throws SQLException {
		throw unsupported();
	}

	public boolean supportsANSI92IntermediateSQL() throws SQLException {
		throw unsupported();
	}

	public boolean supportsAlterTableWithAddColumn() throws SQLException {
		throw unsupported();
	}

	public boolean supportsAlterTableWithDropColumn() throws SQLException {
		throw unsupported();
	}

	public boolean supportsBatchUpdates() throws SQLException {
		throw unsupported();
	}

	public boolean supportsCatalogsInDataManipulation() throws SQLException {
		throw unsupported();
	}

	public boolean supportsCatalogsInIndexDefinitions() throws SQLException {
		throw unsupported();
	}

	public boolean supportsCatalogsInPrivilegeDefinitions() throws SQLException {
		throw unsupported();
	}

	public boolean supportsCatalogsInProcedureCalls() throws SQLException {
		throw unsupported();
	}

	public boolean supportsCatalogsInTableDefinitions() throws SQLException {
		throw unsupported();
	}

	public boolean supportsColumnAliasing() throws SQLException {
		throw unsupported();
	}

	public boolean supportsConvert() throws SQLException {
		throw unsupported();
	}

	public boolean supportsConvert(int p0, int p1) throws SQLException {
		throw unsupported();
	}

	public boolean supportsCoreSQLGrammar() throws SQLException {
		throw unsupported();
	}

	public boolean supportsCorrelatedSubqueries() throws SQLException {
		throw unsupported();
	}

	public boolean supportsDataDefinitionAndDataManipulationTransactions() throws SQLException {
		throw unsupported();
	}

	public boolean supportsDataManipulationTransactionsOnly() throws SQLException {
		throw unsupported();
	}

	public boolean supportsDifferentTableCorrelationNames() throws SQLException {
		throw unsupported();
	}

	public boolean supportsExpressionsInOrderBy() throws SQLException {
		throw unsupported();
	}

	public boolean supportsExtendedSQLGrammar() throws SQLException {
		throw unsupported();
	}

	public boolean supportsFullOuterJoins() throws SQLException {
		throw unsupported();
	}

	public boolean supportsGetGeneratedKeys() throws SQLException {
		throw unsupported();
	}

	public boolean supportsGroupBy() throws SQLException {
		throw unsupported();
	}

	public boolean supportsGroupByBeyondSelect() throws SQLException {
		throw unsupported();
	}

	public boolean supportsGroupByUnrelated() throws SQLException {
		throw unsupported();
	}

	public boolean supportsIntegrityEnhancementFacility() throws SQLException {
		throw unsupported();
	}

	public boolean supportsLikeEscapeClause() throws SQLException {
		throw unsupported();
	}

	public boolean supportsLimitedOuterJoins() throws SQLException {
		throw unsupported();
	}

	public boolean supportsMinimumSQLGrammar() throws SQLException {
		throw unsupported();
	}

	public boolean supportsMixedCaseIdentifiers() throws SQLException {
		throw unsupported();
	}

	public boolean supportsMixedCaseQuotedIdentifiers() throws SQLException {
		throw unsupported();
	}

	public boolean supportsMultipleOpenResults() throws SQLException {
		throw unsupported();
	}

	public boolean supportsMultipleResultSets() throws SQLException {
		throw unsupported();
	}

	public boolean supportsMultipleTransactions() throws SQLException {
		throw unsupported();
	}

	public boolean supportsNamedParameters() throws SQLException {
		throw unsupported();
	}

	public boolean supportsNonNullableColumns() throws SQLException {
		throw unsupported();
	}

	public boolean supportsOpenCursorsAcrossCommit() throws SQLException {
		throw unsupported();
	}

	public boolean supportsOpenCursorsAcrossRollback() throws SQLException {
		throw unsupported();
	}

	public boolean supportsOpenStatementsAcrossCommit() throws SQLException {
		throw unsupported();
	}

	public boolean supportsOpenStatementsAcrossRollback() throws SQLException {
		throw unsupported();
	}

	public boolean supportsOrderByUnrelated() throws SQLException {
		throw unsupported();
	}

	public boolean supportsOuterJoins() throws SQLException {
		throw unsupported();
	}

	public boolean supportsPositionedDelete() throws SQLException {
		throw unsupported();
	}

	public boolean supportsPositionedUpdate() throws SQLException {
		throw unsupported();
	}

	public boolean supportsResultSetConcurrency(int p0, int p1) throws SQLException {
		throw unsupported();
	}

	public boolean supportsResultSetHoldability(int p0) throws SQLException {
		throw unsupported();
	}

	public boolean supportsResultSetType(int p0) throws SQLException {
		throw unsupported();
	}

	public boolean supportsSavepoints() throws SQLException {
		throw unsupported();
	}

	public boolean supportsSchemasInDataManipulation() throws SQLException {
		throw unsupported();
	}

	public boolean supportsSchemasInIndexDefinitions() throws SQLException {
		throw unsupported();
	}

	public boolean supportsSchemasInPrivilegeDefinitions() throws SQLException {
		throw unsupported();
	}

	public boolean supportsSchemasInProcedureCalls() throws SQLException {
		throw unsupported();
	}

	public boolean supportsSchemasInTableDefinitions() throws SQLException {
		throw unsupported();
	}

	public boolean supportsSelectForUpdate() throws SQLException {
		throw unsupported();
	}

	public boolean supportsStatementPooling() throws SQLException {
		throw unsupported();
	}

	public boolean supportsStoredFunctionsUsingCallSyntax() throws SQLException {
		throw unsupported();
	}

	public boolean supportsStoredProcedures() throws SQLException {
		throw unsupported();
	}

	public boolean supportsSubqueriesInComparisons() throws SQLException {
		throw unsupported();
	}

	public boolean supportsSubqueriesInExists() throws SQLException {
		throw unsupported();
	}

	public boolean supportsSubqueriesInIns() throws SQLException {
		throw unsupported();
	}

	public boolean supportsSubqueriesInQuantifieds() throws SQLException {
		throw unsupported();
	}

	public boolean supportsTableCorrelationNames() throws SQLException {
		throw unsupported();
	}

	public boolean supportsTransactionIsolationLevel(int p0) throws SQLException {
		throw unsupported();
	}

	public boolean supportsTransactions() throws SQLException {
		throw unsupported();
	}

	public boolean supportsUnion() throws SQLException {
		throw unsupported();
	}

	public boolean supportsUnionAll() throws SQLException {
		throw unsupported();
	}

	/**
	 * Like isWrapperFor, throws for every class, including DatabaseMetaData itself.
	 */
	public <T> T unwrap(Class<T> p0) throws SQLException {
		throw unsupported();
	}

	public boolean updatesAreDetected(int p0) throws SQLException {
		throw unsupported();
	}

	public boolean usesLocalFilePerTable() throws SQLException {
		throw unsupported();
	}

	public boolean usesLocalFiles() throws SQLException {
		throw unsupported();
	}

}
