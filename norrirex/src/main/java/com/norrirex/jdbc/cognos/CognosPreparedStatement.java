/*
 * Runs one read-only SELECT against a Cognos server and returns its rows as a JDBC result set.
 * executeQuery registers the run with JdbcStatementGovernor; run() then rewrites the table
 * functions, parses the SQL, rejects every clause beyond SELECT [TOP n] items FROM one table, and
 * takes one of three paths: a literal row from the system table when there is no FROM, the table's
 * stored report, or a report spec built from the model refs of the chosen columns. runReport
 * borrows a pooled client and streams its XML output into a CognosXmlResultSet whose close ends
 * the governor run. cancel works from another thread by interrupting the waiting runner and
 * closing the input stream, and nearly every other JDBC method, and every parameter setter,
 * throws.
 */
package com.norrirex.jdbc.cognos;

import com.cognos.developer.schemas.bibus._3.BaseReport;
import com.norrirex.jdbc.JdbcCatalog;
import com.norrirex.jdbc.JdbcColumn;
import com.norrirex.jdbc.JdbcDataType;
import com.norrirex.jdbc.JdbcDatabaseMetaData;
import com.norrirex.jdbc.JdbcResultSetMetaData;
import com.norrirex.jdbc.JdbcSchema;
import com.norrirex.jdbc.JdbcStatementGovernor;
import com.norrirex.jdbc.JdbcTable;
import com.norrirex.jdbc.SQLUtils;
import com.norrirex.jdbc.SelectParser;
import com.norrirex.jdbc.TableFunctionPreprocessor;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import net.sf.jsqlparser.expression.Alias;
import net.sf.jsqlparser.expression.DoubleValue;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.schema.Column;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.AllColumns;
import net.sf.jsqlparser.statement.select.AllTableColumns;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectBody;
import net.sf.jsqlparser.statement.select.SelectExpressionItem;
import net.sf.jsqlparser.statement.select.SelectItem;

/**
 * A query on the catalog's tables, run as a Cognos report.
 */
public class CognosPreparedStatement implements PreparedStatement {

	/**
	 * One message for every failure a cancel causes, whether it is noticed before the output
	 * arrives, after it arrives, or while rows are read.
	 */
	private static final String CANCELLED = "Statement was cancelled.";

	private final CognosConnection conn;
	private final String sql;
	private volatile boolean closed = false;
	/**
	 * Read by the running thread and by the result set while cancel sets it from another thread,
	 * hence volatile.
	 */
	private volatile boolean cancelled = false;
	/**
	 * In seconds, handed to the governor at each executeQuery; 0 when the settings give no
	 * positive timeout.
	 */
	private int queryTimeout;
	/**
	 * The last query's result set; closed and replaced at each executeQuery and closed by close.
	 */
	private volatile ResultSet resultSet;
	/**
	 * The report output being read, kept in a field so cancel can close it from another thread and
	 * end a blocked read.
	 */
	private volatile InputStream input;
	/**
	 * Guarded by this object's lock, so cancel interrupts only while a run is waiting and never
	 * after setRunner(null).
	 */
	private Thread runner;

	public CognosPreparedStatement(CognosConnection conn, String sql) throws SQLException {
		this.conn = conn;
		this.sql = sql;
		long timeout = conn.getConnectionSettings().getStatementTimeout();
		// Example: a settings timeout of 30 gives 30 seconds; 0 or any negative value leaves
		// queryTimeout at 0.
		this.queryTimeout = timeout > 0 ? (int) timeout : 0;
	}

	private static SQLException unsupported() {
		return new SQLFeatureNotSupportedException();
	}

	/** The SQL that what names is not supported; parameters, for one. */
	private static SQLException unsupported(String what) {
		return new SQLFeatureNotSupportedException(SQLUtils.unsupportedSqlString(what));
	}

	/**
	 * Throws a plain SQLException, not SQLFeatureNotSupportedException, naming the rejected part;
	 * the object is turned into text by unsupportedSqlString.
	 */
	private static void check(boolean isUnsupported, Object what) throws SQLException {
		if (isUnsupported) {
			throw new SQLException(SQLUtils.unsupportedSqlString(what));
		}
	}

	@SuppressWarnings("unchecked")
	private JdbcCatalog<CognosColumn> getCatalog() throws SQLException {
		// Unchecked cast: the catalog's columns are taken to be CognosColumn, and getTable in turn
		// casts its tables to CognosTable.
		return ((JdbcDatabaseMetaData<CognosColumn>) conn.getMetaData()).getCatalog();
	}

	/**
	 * The catalog table that FROM names. RunReport('<search path>') has become a table named by its
	 * report's search path, and OpenTable('<schema>', '<table>') the table it names.
	 */
	private CognosTable getTable(Table from) throws SQLException {
		// Quotes are stripped so that a quoted name matches as plain text.
		String schemaName = SQLUtils.removeDoubleQuotes(from.getSchemaName());
		String tableName = SQLUtils.removeDoubleQuotes(from.getName());
		for (JdbcSchema<CognosColumn> schema : getCatalog().getSchemas()) {
			for (JdbcTable<CognosColumn> tbl : schema.getTables()) {
				BaseReport rpt = ((CognosTable) tbl).getReport();
				// A table matches by name in any case, within the given schema or in any schema
				// when none is given; without a schema, a report table also matches by its
				// report's search path, compared case-sensitively. The first match in catalog
				// order wins.
				if ((schemaName == null || schema.getName().equalsIgnoreCase(schemaName))
						&& tbl.getName().equalsIgnoreCase(tableName)
						|| schemaName == null && rpt != null && tableName.equals(rpt.getSearchPath().getValue())) {
					return (CognosTable) tbl;
				}
			}
		}
		// Example: FROM sales.orders with no match fails with Invalid object name 'sales.orders'.
		throw new SQLException(String.format("Invalid object name '%s'.",
				schemaName == null ? tableName : schemaName + "." + tableName));
	}

	/**
	 * Runs SELECT [TOP n] items FROM one table: a report spec on a model table, the stored report of a
	 * report table, or the system table's row when there is no FROM.
	 */
	private ResultSet run() throws SQLException {
		// OpenTable calls are rewritten before RunReport calls; each call becomes a plain table
		// name that the parser and getTable can resolve.
		String query = new TableFunctionPreprocessor("OpenTable").process(sql);
		query = new TableFunctionPreprocessor("RunReport").process(query);
		SelectBody sBody = new SelectParser().parse(query);
		// Only a plain SELECT passes; unions and any other body are rejected before the cast
		// below.
		check(!(sBody instanceof PlainSelect), sBody);
		PlainSelect ps = (PlainSelect) sBody;
		check(ps.getWhere() != null, "WHERE " + ps.getWhere());
		check(ps.getGroupByColumnReferences() != null, "GROUP BY " + ps.getGroupByColumnReferences());
		check(ps.getHaving() != null, "HAVING " + ps.getHaving());
		check(ps.getOrderByElements() != null, "ORDER BY " + ps.getOrderByElements());
		// Each check names the clause it rejects; an empty join list counts as no join.
		check(ps.getJoins() != null && !ps.getJoins().isEmpty(), ps.getJoins());
		check(ps.getDistinct() != null, ps.getDistinct());
		check(ps.getIntoTables() != null, "INTO " + ps.getIntoTables());
		check(ps.getLimit() != null, ps.getLimit());
		// TOP n PERCENT is rejected; only a row count passes.
		check(ps.getTop() != null && ps.getTop().isPercentage(), ps.getTop());
		// -1 means no row limit; example: SELECT TOP 10 gives 10.
		int maxRows = ps.getTop() == null ? -1 : (int) ps.getTop().getRowCount();

		// Without FROM, no report runs and no client is borrowed.
		if (ps.getFromItem() == null) {
			return selectSystemRow(ps.getSelectItems());
		}
		// Subqueries and every other FROM item are rejected; only a named table is resolved.
		check(!(ps.getFromItem() instanceof Table), ps.getFromItem());
		CognosTable table = getTable((Table) ps.getFromItem());
		// For a report table only a lone SELECT * is accepted; a named column or a second item is
		// rejected.
		if (table.getReport() != null) {
			// Its columns come from the report output.
			check(ps.getSelectItems().size() != 1 || !(ps.getSelectItems().get(0) instanceof AllColumns),
					ps.getSelectItems());
			// No spec and no types: the stored report runs as it is, TOP becomes its row limit,
			// and the output's own types stand.
			return runReport(table.getName(), table.getReport(), null, maxRows, null);
		}

		CognosConnectionSettings settings = (CognosConnectionSettings) conn.getConnectionSettings();
		// Data items are added in select order, and types must stay aligned with them, since
		// newResultSet reads types.get(i - 1) for output column i.
		CognosReportBuilder builder = new CognosReportBuilder(settings.getDatabase().getModelPath());
		// The catalog's type of each data item, or null for a literal.
		List<JdbcDataType> types = new ArrayList<JdbcDataType>();
		for (SelectItem item : ps.getSelectItems()) {
			// Both * and t.* expand to every column of the one table, in catalog order, each added
			// with its name and ref.
			if (item instanceof AllColumns || item instanceof AllTableColumns) {
				for (CognosColumn col : table.getColumns()) {
					builder.addDataItem(col.getName(), col.getRef());
					types.add(col.getDataType());
				}
				continue;
			}
			// Any item that isn't a star is cast to SelectExpressionItem.
			Expression expr = ((SelectExpressionItem) item).getExpression();
			Alias alias = ((SelectExpressionItem) item).getAlias();
			// Only a column or a number or string literal passes; functions, arithmetic and NULL
			// are rejected.
			check(!(expr instanceof Column || expr instanceof LongValue || expr instanceof DoubleValue
					|| expr instanceof StringValue), expr);
			// Without an alias, a literal's data item gets an empty name and the literal's SQL
			// text as its expression, e.g. 42 or 'abc' with its quotes.
			String name = alias != null ? SQLUtils.removeDoubleQuotes(alias.getName()) : "";
			String ref = expr.toString();
			JdbcDataType type = null;
			// A column is swapped for its model ref and keeps the catalog type; example: SELECT
			// Revenue AS r gives data item r with Revenue's ref.
			if (expr instanceof Column) {
				String colName = SQLUtils.removeDoubleQuotes(((Column) expr).getColumnName());
				CognosColumn col = table.getColumn(colName);
				if (col == null) {
					throw new SQLException(String.format("Invalid column name '%s'.", colName));
				}
				name = alias != null ? name : col.getName();
				ref = col.getRef();
				type = col.getDataType();
			}
			builder.addDataItem(name, ref);
			// Literals add null, so newResultSet takes their type from the report output.
			types.add(type);
		}
		return runReport(table.getName(), null, builder.build(), maxRows, types);
	}

	/**
	 * A SELECT without FROM: one row of its literals, or of the system table's columns that it
	 * names, as an XML dataset.
	 */
	private ResultSet selectSystemRow(List<SelectItem> items) throws SQLException {
		JdbcCatalog<CognosColumn> catalog = getCatalog();
		JdbcTable<CognosColumn> sysTable = catalog.getSystemTable();
		// Values are collected while the metadata is written, because every item element must come
		// before the data section.
		List<String> values = new ArrayList<String>();
		StringWriter out = new StringWriter();
		try {
			XMLStreamWriter w = XMLOutputFactory.newInstance().createXMLStreamWriter(out);
			w.writeStartElement("dataset");
			w.writeStartElement("metadata");
			for (SelectItem item : items) {
				// Star items are rejected here, since a SELECT without FROM must name each value.
				check(!(item instanceof SelectExpressionItem), item);
				Expression expr = ((SelectExpressionItem) item).getExpression();
				Alias alias = ((SelectExpressionItem) item).getAlias();
				String name = alias != null ? SQLUtils.removeDoubleQuotes(alias.getName()) : "";
				String type = "xs:string";
				String value = expr.toString();
				// A column name the system table lacks, or any expression but a literal, reaches
				// the last branch and is rejected there; only NULL passes that branch, as an empty
				// string value.
				CognosColumn col = expr instanceof Column
						? sysTable.getColumn(SQLUtils.removeDoubleQuotes(((Column) expr).getColumnName())) : null;
				if (col != null) {
					name = alias != null ? name : col.getName();
					// The system row's values line up with the system table's columns, so the
					// column's index picks its value.
					value = catalog.getSystemRow()[sysTable.getColumns().indexOf(col)];
				} else if (expr instanceof LongValue) {
					// A number keeps its SQL text, e.g. 42; only its item type changes.
					type = "xs:long";
				} else if (expr instanceof DoubleValue) {
					type = "xs:double";
				} else if (expr instanceof StringValue) {
					// The unescaped value turns SQL's doubled quotes into one: 'it''s' gives it's.
					value = ((StringValue) expr).getNotExcapedValue();
				} else {
					check(!(expr instanceof NullValue), expr);
					value = "";
				}
				w.writeEmptyElement("item");
				w.writeAttribute("name", name);
				w.writeAttribute("type", type);
				values.add(value);
			}
			w.writeEndElement();
			w.writeStartElement("data");
			w.writeStartElement("row");
			for (String value : values) {
				w.writeStartElement("value");
				w.writeCharacters(value);
				w.writeEndElement();
			}
			// writeEndDocument closes the open row, data and dataset elements together.
			w.writeEndDocument();
			w.close();
		} catch (XMLStreamException e) {
			throw new SQLException(e);
		}
		// null types leave each column typed as its item element declares.
		return newResultSet(new StringReader(out.toString()), Locale.US, null);
	}

	/**
	 * Runs a stored report, or else a report spec, with a borrowed client.
	 */
	private ResultSet runReport(String name, BaseReport report, String spec, int maxRows, List<JdbcDataType> types)
			throws SQLException {
		CognosConnectionSettings settings = (CognosConnectionSettings) conn.getConnectionSettings();
		CognosClientPool pool = CognosClientPool.getInstance();
		CognosClient cogClient = null;
		try {
			// A client is borrowed for each run and returned in finally whatever the outcome, so
			// no client is held between runs.
			cogClient = pool.borrowObject(settings);
			// Recorded before the blocking call, so a cancel during the run can interrupt this
			// thread.
			setRunner(Thread.currentThread());
			// The output is stored in the field before it is wrapped, so a cancel can close it;
			// TOP's row count, or -1, is the row limit.
			input = cogClient.runReportOrSpec(name, report, spec, null, "XML", maxRows);
			// A cancel that lands after the output has arrived, but before this check, still stops
			// the statement here.
			if (cancelled) {
				throw new SQLException(CANCELLED);
			}
			return newResultSet(new InputStreamReader(input, StandardCharsets.UTF_8), cogClient.getOutputLocale(), types);
		} catch (Exception e) {
			// Closing here also covers a failure while building the result set, after the stream
			// was opened.
			closeInput();
			if (e instanceof SQLException) {
				throw (SQLException) e;
			}
			// Any non-SQL failure after a cancel is reported as the cancel, whatever exception the
			// interrupt or the closed stream raised.
			throw new SQLException(cancelled ? CANCELLED
					: String.format("Failed to run report '%s': %s", name, e.getMessage()), e);
		} finally {
			// Cleared before the client goes back to the pool, so a later cancel can't interrupt
			// this thread in other work; setRunner also clears an interrupt that a cancel raced
			// in.
			setRunner(null);
			if (cogClient != null) {
				pool.returnObject(settings, cogClient);
			}
		}
	}

	/**
	 * A result set that stops at a cancel, and whose close ends the statement's run. Columns with a
	 * type given are typed as the catalog says, unless the report output has more decimals; the
	 * others as the report output says.
	 */
	private ResultSet newResultSet(Reader reader, Locale locale, List<JdbcDataType> types) throws SQLException {
		return new CognosXmlResultSet(this, reader, locale) {
			{
				// Without types, the metadata read from the report output stands.
				if (types != null) {
					ResultSetMetaData md = getMetaData();
					List<JdbcColumn> columns = new ArrayList<JdbcColumn>();
					// Expects one type per output column, in the order run() added the data items.
					for (int i = 1; i <= md.getColumnCount(); i++) {
						JdbcDataType type = types.get(i - 1);
						// Example: a catalog DECIMAL of scale 2 against output scale 4 is replaced
						// by a type built from the output's type, precision and scale; the same
						// DECIMAL against output scale 2 keeps the catalog type.
						if (type == null || type.getScale() < md.getScale(i)) {
							type = JdbcDataType.createDataType(md.getColumnType(i), md.getPrecision(i), md.getScale(i));
						}
						// The name comes from the output, so callers see the alias or item name
						// given in the spec.
						columns.add(new JdbcColumn(null, md.getColumnName(i), null, type));
					}
					setMetaData(new JdbcResultSetMetaData(columns));
				}
			}

			@Override
			protected boolean hasNext() throws SQLException {
				// Checked on every hasNext, so a cancel stops reading even when the stream is
				// still open.
				if (cancelled) {
					throw new SQLException(CANCELLED);
				}
				return super.hasNext();
			}

			@Override
			protected void doClose() throws SQLException {
				// Ends the governor run begun in executeQuery; after a successful query, only this
				// close ends it.
				JdbcStatementGovernor.getInstance().endRun(CognosPreparedStatement.this);
				super.doClose();
			}
		};
	}

	/**
	 * Sets the thread that waits for a report run, for cancel to interrupt. A cancel's interrupt
	 * that comes too late for the run is cleared.
	 */
	private synchronized void setRunner(Thread thread) {
		runner = thread;
		// Thread.interrupted clears the current thread's flag; called with null, this runs on the
		// runner's own thread after its run.
		if (thread == null && cancelled) {
			Thread.interrupted();
		}
	}

	private void closeInput() {
		// The field is read and cleared before closing, so a later call finds null and does
		// nothing.
		InputStream is = input;
		input = null;
		if (is != null) {
			try {
				is.close();
			} catch (IOException e) {
				// the run ends anyway
			}
		}
	}

	private void closeResultSet() throws SQLException {
		// Closing the result set runs its doClose, which ends the governor run.
		ResultSet rs = resultSet;
		resultSet = null;
		if (rs != null) {
			rs.close();
		}
	}

	public void addBatch() throws SQLException {
		// Most JDBC methods here throw SQLFeatureNotSupportedException without a message.
		throw unsupported();
	}

	public void addBatch(String p0) throws SQLException {
		throw unsupported();
	}

	public void cancel() throws SQLException {
		// Flag first, then interrupt, then close: the flag makes every later check report the
		// cancel, the interrupt wakes a thread blocked in the run, and the close ends a blocked
		// read. The result set and the statement stay open.
		cancelled = true;
		synchronized (this) {
			if (runner != null) {
				runner.interrupt();
			}
		}
		closeInput();
	}

	public void clearBatch() throws SQLException {
		throw unsupported();
	}

	public void clearParameters() throws SQLException {
		throw unsupported();
	}

	public void clearWarnings() throws SQLException {
		throw unsupported();
	}

	public void close() throws SQLException {
		// Set first so executeQuery refuses from now on; the open result set is then closed, which
		// ends its governor run.
		closed = true;
		JdbcStatementGovernor.getInstance().removeStatement(this);
		closeResultSet();
	}

	public void closeOnCompletion() throws SQLException {
		throw unsupported();
	}

	public boolean execute() throws SQLException {
		executeQuery();
		// Always true, since every run gives a result set; a failure comes as an exception.
		return true;
	}

	public boolean execute(String p0) throws SQLException {
		throw unsupported();
	}

	public boolean execute(String p0, int[] p1) throws SQLException {
		throw unsupported();
	}

	public boolean execute(String p0, String[] p1) throws SQLException {
		throw unsupported();
	}

	public boolean execute(String p0, int p1) throws SQLException {
		throw unsupported();
	}

	public int[] executeBatch() throws SQLException {
		throw unsupported();
	}

	public ResultSet executeQuery() throws SQLException {
		if (closed) {
			throw new SQLException("Statement is closed.");
		}
		// The previous result set is closed, ending its run, before a new run starts with the
		// current timeout.
		closeResultSet();
		// Reset after the old result set is closed, so a cancel of an earlier run doesn't stop
		// this one.
		cancelled = false;
		JdbcStatementGovernor.getInstance().startRun(this, queryTimeout);
		try {
			resultSet = run();
		} catch (SQLException e) {
			// On failure no result set exists to end the run at close, so it is ended here.
			JdbcStatementGovernor.getInstance().endRun(this);
			throw e;
		}
		return resultSet;
	}

	public ResultSet executeQuery(String p0) throws SQLException {
		throw unsupported();
	}

	public int executeUpdate() throws SQLException {
		throw unsupported();
	}

	public int executeUpdate(String p0) throws SQLException {
		throw unsupported();
	}

	public int executeUpdate(String p0, int[] p1) throws SQLException {
		throw unsupported();
	}

	public int executeUpdate(String p0, String[] p1) throws SQLException {
		throw unsupported();
	}

	public int executeUpdate(String p0, int p1) throws SQLException {
		throw unsupported();
	}

	public Connection getConnection() throws SQLException {
		throw unsupported();
	}

	public int getFetchDirection() throws SQLException {
		throw unsupported();
	}

	public int getFetchSize() throws SQLException {
		throw unsupported();
	}

	public ResultSet getGeneratedKeys() throws SQLException {
		throw unsupported();
	}

	public int getMaxFieldSize() throws SQLException {
		throw unsupported();
	}

	public int getMaxRows() throws SQLException {
		throw unsupported();
	}

	public ResultSetMetaData getMetaData() throws SQLException {
		throw unsupported();
	}

	public boolean getMoreResults() throws SQLException {
		throw unsupported();
	}

	public boolean getMoreResults(int p0) throws SQLException {
		throw unsupported();
	}

	public ParameterMetaData getParameterMetaData() throws SQLException {
		throw unsupported();
	}

	public int getQueryTimeout() throws SQLException {
		return queryTimeout;
	}

	public ResultSet getResultSet() throws SQLException {
		// The last query's result set, or null before the first run, after close, or after a
		// failed run.
		return resultSet;
	}

	public int getResultSetConcurrency() throws SQLException {
		throw unsupported();
	}

	public int getResultSetHoldability() throws SQLException {
		throw unsupported();
	}

	public int getResultSetType() throws SQLException {
		throw unsupported();
	}

	public int getUpdateCount() throws SQLException {
		throw unsupported();
	}

	public SQLWarning getWarnings() throws SQLException {
		throw unsupported();
	}

	public boolean isCloseOnCompletion() throws SQLException {
		throw unsupported();
	}

	public boolean isClosed() throws SQLException {
		return closed;
	}

	public boolean isPoolable() throws SQLException {
		throw unsupported();
	}

	public boolean isWrapperFor(Class<?> p0) throws SQLException {
		throw unsupported();
	}

	public void setArray(int p0, Array p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setAsciiStream(int p0, InputStream p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setAsciiStream(int p0, InputStream p1, int p2) throws SQLException {
		throw unsupported("parameters");
	}

	public void setAsciiStream(int p0, InputStream p1, long p2) throws SQLException {
		throw unsupported("parameters");
	}

	public void setBigDecimal(int p0, java.math.BigDecimal p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setBinaryStream(int p0, InputStream p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setBinaryStream(int p0, InputStream p1, int p2) throws SQLException {
		throw unsupported("parameters");
	}

	public void setBinaryStream(int p0, InputStream p1, long p2) throws SQLException {
		throw unsupported("parameters");
	}

	public void setBlob(int p0, InputStream p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setBlob(int p0, Blob p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setBlob(int p0, InputStream p1, long p2) throws SQLException {
		throw unsupported("parameters");
	}

	public void setBoolean(int p0, boolean p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setByte(int p0, byte p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setBytes(int p0, byte[] p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setCharacterStream(int p0, Reader p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setCharacterStream(int p0, Reader p1, int p2) throws SQLException {
		throw unsupported("parameters");
	}

	public void setCharacterStream(int p0, Reader p1, long p2) throws SQLException {
		throw unsupported("parameters");
	}

	public void setClob(int p0, Reader p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setClob(int p0, Clob p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setClob(int p0, Reader p1, long p2) throws SQLException {
		throw unsupported("parameters");
	}

	public void setCursorName(String p0) throws SQLException {
		throw unsupported();
	}

	public void setDate(int p0, Date p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setDate(int p0, Date p1, Calendar p2) throws SQLException {
		throw unsupported("parameters");
	}

	public void setDouble(int p0, double p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setEscapeProcessing(boolean p0) throws SQLException {
		throw unsupported();
	}

	public void setFetchDirection(int p0) throws SQLException {
		throw unsupported();
	}

	public void setFetchSize(int p0) throws SQLException {
		throw unsupported();
	}

	public void setFloat(int p0, float p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setInt(int p0, int p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setLong(int p0, long p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setMaxFieldSize(int p0) throws SQLException {
		throw unsupported();
	}

	public void setMaxRows(int p0) throws SQLException {
		throw unsupported();
	}

	public void setNCharacterStream(int p0, Reader p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setNCharacterStream(int p0, Reader p1, long p2) throws SQLException {
		throw unsupported("parameters");
	}

	public void setNClob(int p0, Reader p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setNClob(int p0, NClob p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setNClob(int p0, Reader p1, long p2) throws SQLException {
		throw unsupported("parameters");
	}

	public void setNString(int p0, String p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setNull(int p0, int p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setNull(int p0, int p1, String p2) throws SQLException {
		throw unsupported("parameters");
	}

	public void setObject(int p0, Object p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setObject(int p0, Object p1, int p2) throws SQLException {
		throw unsupported("parameters");
	}

	public void setObject(int p0, Object p1, int p2, int p3) throws SQLException {
		throw unsupported("parameters");
	}

	public void setPoolable(boolean p0) throws SQLException {
		throw unsupported();
	}

	public void setQueryTimeout(int seconds) throws SQLException {
		// Takes effect at the next executeQuery, which passes it to the governor; a run already
		// started keeps its timeout.
		queryTimeout = seconds;
	}

	public void setRef(int p0, Ref p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setRowId(int p0, RowId p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setSQLXML(int p0, SQLXML p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setShort(int p0, short p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setString(int p0, String p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setTime(int p0, Time p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setTime(int p0, Time p1, Calendar p2) throws SQLException {
		throw unsupported("parameters");
	}

	public void setTimestamp(int p0, Timestamp p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setTimestamp(int p0, Timestamp p1, Calendar p2) throws SQLException {
		throw unsupported("parameters");
	}

	public void setURL(int p0, java.net.URL p1) throws SQLException {
		throw unsupported("parameters");
	}

	public void setUnicodeStream(int p0, InputStream p1, int p2) throws SQLException {
		throw unsupported("parameters");
	}

	public <T> T unwrap(Class<T> p0) throws SQLException {
		// unwrap and isWrapperFor refuse too, so no caller reaches this class through them.
		throw unsupported();
	}

}
