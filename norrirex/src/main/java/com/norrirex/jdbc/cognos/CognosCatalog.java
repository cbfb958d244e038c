/*
 * Builds a JDBC-style catalog of schemas, tables and columns from a Cognos model fetched through a
 * CognosClient. The model is either package XML, walked with DOM and XPath, or module JSON, parsed
 * by the script engine into maps and lists. The constructor reads the package or module, records
 * its modification time and routing group, parses it, sets the model path, and finally adds one
 * table per report found in the folder-to-reports map. In the XML path, getSchema and the add*
 * methods turn elements into tables, and every column passes through addColumn, which resolves
 * duplicate names and bounds precision and scale. The parse step sets dsInterface and dsQueryType,
 * which addHierarchy and addLevelProperties read afterwards, so parsing must run before those
 * methods.
 */
package com.norrirex.jdbc.cognos;

import com.cognos.developer.schemas.bibus._3.BaseClass;
import com.cognos.developer.schemas.bibus._3.BaseReport;
import com.cognos.developer.schemas.bibus._3.Model;
import com.cognos.developer.schemas.bibus._3.Module;
import com.cognos.developer.schemas.bibus._3.Query;
import com.cognos.developer.schemas.bibus._3.Report;
import com.cognos.developer.schemas.bibus._3.ReportView;
import com.cognos.developer.schemas.bibus._3.StringProp;
import com.cognos.developer.schemas.bibus._3._package;
import com.norrirex.jdbc.CsvResultSet;
import com.norrirex.jdbc.JdbcCatalog;
import com.norrirex.jdbc.JdbcColumn;
import com.norrirex.jdbc.JdbcDataType;
import com.norrirex.jdbc.JdbcDriver;
import com.norrirex.jdbc.JdbcResultSetMetaData;
import com.norrirex.jdbc.JdbcSchema;
import com.norrirex.jdbc.JdbcTable;
import com.norrirex.jdbc.SQLUtils;
import com.norrirex.util.CrossProcessLock;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.TreeMap;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.script.Bindings;
import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Catalog whose columns are CognosColumn. close() holds nothing to release, so implementing
 * AutoCloseable only allows the catalog to be used in try-with-resources.
 */
public class CognosCatalog extends JdbcCatalog<CognosColumn> implements AutoCloseable {
	private static final Logger LOGGER = Logger.getLogger(CognosCatalog.class);

	private static final long serialVersionUID = 1L;

	/**
	 * Class-path resource that addTM1Hierarchy fills in and runs as a report when
	 * DSC.TM.NUMBER_OF_LEVELS is not positive.
	 */
	private static final String COG_TM1_LEVEL_TEMPLATE = "cognos-tm1-level-template.xml";
	/**
	 * Passed to CrossProcessLock together with the lock file that guards the .dat file written in
	 * the constructor.
	 */
	private static final long LOCK_TIMEOUT = 5000;
	/**
	 * trimOffPrefix uses this with String.indexOf, not as a regex. Each of its six characters,
	 * including the brackets, therefore counts as a separator to skip after a trimmed prefix.
	 */
	private static final String SPACE_CHARS = "[ -_/]";
	/**
	 * markTableError appends this to a table whose columns failed to load, so the table stays in
	 * its schema under a marked name instead of being removed.
	 */
	private static final String ERROR_SUFFIX = " (error)";
	/**
	 * addColumn uses this word in the suffix it gives to a clashing column name, for example "Name
	 * (duplicate_01)".
	 */
	private static final String DUPLICATE = "duplicate";

	/**
	 * Shared by every XPath compile in this class. Each use creates its own XPath from it.
	 */
	public static final XPathFactory XPATH_FACTORY = XPathFactory.newInstance();
	/**
	 * parseModuleJson evaluates JSON through this engine with fresh Bindings on each call. Its
	 * script calls Java.asJSONCompatible, so it needs an engine that provides that function, and
	 * getEngineByName returns null when none is registered.
	 */
	public static final ScriptEngine JS_ENGINE = new ScriptEngineManager().getEngineByName("javascript");

	/**
	 * Kind of data source read from the package XML dataSource "interface" attribute. Each
	 * constant holds the attribute text that selects it.
	 */
	enum DataSourceInterface {
		SQL("OL"),
		DB2("D2"),
		Oracle("OR"),
		Teradata("TD"),
		ODBC("OD"),
		PowerCube("PC"),
		DynamicCube("RO"),
		TM1("TM"),
		TMR("TMR"),
		Other("Other");

		private String cognosValue;

		DataSourceInterface(String cognosValue) {
			this.cognosValue = cognosValue;
		}

		/**
		 * Scans the constants in order and matches cognosValue ignoring case. Unknown, empty or
		 * null text does not throw; it falls through to Other.
		 */
		private static DataSourceInterface _valueOf(String cognosValue) {
			for (DataSourceInterface di : DataSourceInterface.values()) {
				if (di.cognosValue.equalsIgnoreCase(cognosValue)) {
					return di;
				}
			}
			return Other;
		}
	};

	/**
	 * Upper-cased property names, with the level prefix already trimmed, that addLevelProperties
	 * never turns into columns for PowerCube sources.
	 */
	private static final HashSet<String> POWER_CUBE_HIDDEN_PROPERTIES = new HashSet<String>(
			Arrays.asList("PPDS_CODE",
					"_ROLLUPTYPE",
					"DIMENSION UNIQUE NAME",
					"HIERARCHY UNIQUE NAME",
					"LEVEL LABEL",
					"LEVEL NUMBER",
					"LEVEL UNIQUE NAME",
					"MEMBER UNIQUE NAME",
					"PARENT UNIQUE NAME"));
	/**
	 * The same names as the PowerCube set plus "MEMBER CAPTION_", skipped for DynamicCube sources.
	 */
	private static final HashSet<String> DYNAMIC_CUBE_HIDDEN_PROPERTIES = new HashSet<String>(
			Arrays.asList("PPDS_CODE",
					"_ROLLUPTYPE",
					"DIMENSION UNIQUE NAME",
					"HIERARCHY UNIQUE NAME",
					"LEVEL LABEL",
					"LEVEL NUMBER",
					"LEVEL UNIQUE NAME",
					"MEMBER UNIQUE NAME",
					"PARENT UNIQUE NAME",
					"MEMBER CAPTION_"));
	/**
	 * TM1 and TMR property names checked in addLevelProperties, but only after a property has
	 * failed to match the configured name and regex lists.
	 */
	private static final HashSet<String> TM1_HIDDEN_PROPERTIES = new HashSet<String>(
			Arrays.asList("CALCULATION",
					"CAPTION_DEFAULT",
					"CROSSDIMCALC",
					"DIMENSION UNIQUE NAME",
					"HIERARCHY UNIQUE NAME",
					"LEVEL LABEL",
					"LEVEL NUMBER",
					"LEVEL UNIQUE NAME",
					"MEMBER CAPTION_",
					"MEMBER DESCRIPTION",
					"MEMBER UNIQUE NAME",
					"PARENT UNIQUE NAME",
					"PICKLIST"));

	/**
	 * Module datatype name to the name passed to JdbcDataType.parse. A name with no entry is
	 * passed through unchanged.
	 */
	private static final HashMap<String, String> MODULE_DATATYPE_MAP = new HashMap<String, String>();
	static {
		MODULE_DATATYPE_MAP.put("CLOB", "NTEXT");
		MODULE_DATATYPE_MAP.put("CLOB", "TEXT");
		MODULE_DATATYPE_MAP.put("TIMESTAMP", "TIMESTAMP");
		MODULE_DATATYPE_MAP.put("TIMESTAMP_TZ", "TIMESTAMPTZ");
		MODULE_DATATYPE_MAP.put("TIMESTAMP WITH TIME ZONE", "TIMESTAMPTZ");
		MODULE_DATATYPE_MAP.put("LONG", "BIGINT");
		MODULE_DATATYPE_MAP.put("SMALLINT", "SMALLINT");
		MODULE_DATATYPE_MAP.put("INTEGER", "INT");
		MODULE_DATATYPE_MAP.put("VARCHAR", "VARCHAR");
		MODULE_DATATYPE_MAP.put("NVARCHAR", "NVARCHAR");
	}

	/**
	 * Modification time of the package or module when this catalog was built. isStale compares it
	 * against a fresh read. It stays null when the client returns no package or module.
	 */
	private Date modified;
	/**
	 * Both fields are set only by parsePackageXml or parseModuleJson. The hierarchy and
	 * level-property code dereferences them, so it must not run before a parse.
	 */
	private DataSourceInterface dsInterface;
	private DataSourceQueryType dsQueryType;

	/**
	 * check if "DataModule" is oracle based
	 */
	private boolean isDataModuleOracleBased = false;
	/**
	 * Creates a catalog based on the structure of Cognos model (package or module).
	 * 
	 * @param cogClient  a Cognos web service client, not null
	 */
	public CognosCatalog(CognosClient cogClient) throws Exception {
		// The catalog takes its name from the database entry of the connection settings.
		super(cogClient.getConnectionSettings().getDatabase().getName());

		CognosConnectionSettings connSettings = cogClient.getConnectionSettings();

		// Copied from the database settings once and exposed unchanged through
		// isDataModuleOracleBased().
		isDataModuleOracleBased = cogClient.getConnectionSettings().getDatabase().isDataModuleOracleBased();
		// When no package or module comes back, nothing else is built: the catalog stays empty and
		// modified stays null.
		BaseClass bc = cogClient._getPackageOrModule();
		if (bc != null) {
			modified = bc.getModificationTime().getValue().getTime();

			StringProp strProp = null;
			// Any BaseClass that is not a _package is cast to Module, so another subtype would
			// fail here with ClassCastException.
			if (bc instanceof _package) {
				strProp = ((_package) bc).getRoutingServerGroup();
			} else {
				strProp = ((Module) bc).getRoutingServerGroup();
			}
			// A missing routing group is stored as null, not as an empty string.
			String routingSrvGroup = strProp == null ? null : strProp.getValue();
			connSettings.getDatabase().setRoutingSrvGroup(routingSrvGroup);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s RoutingServerGroup set to '%s'.", this, routingSrvGroup));
			}

			// Only one of the two documents is requested. Whichever one is requested may still
			// come back null, in which case no parse and no file write happen.
			String packageXml = null;
			String moduleJson = null;
			if (bc instanceof _package) {
				packageXml = cogClient._getPackageXml();
			} else {
				moduleJson = cogClient._getModuleJson();
			}

			if (packageXml != null || moduleJson != null) {
				// The .dat and .lock files sit in DRIVER_HOME/Database/<server name>/<uid>/ and
				// are named after the database, for example <database>.dat and <database>.lock.
				File databaseDir = new File(JdbcDriver.DRIVER_HOME, "Database"); //$NON-NLS-1$
				File serverDir = new File(databaseDir, connSettings.getServer().getName());
				File userDir = new File(serverDir, connSettings.getUid());
				File lockFile = new File(userDir, connSettings.getDatabase().getName() + ".lock"); //$NON-NLS-1$
				File dataFile = new File(userDir, connSettings.getDatabase().getName() + ".dat"); //$NON-NLS-1$

				CrossProcessLock lock = new CrossProcessLock(lockFile, LOCK_TIMEOUT);
				try {
					// The raw model is written to disk only while debug logging is enabled.
					// Parsing below runs either way.
					if (LOGGER.isDebugEnabled()) {
						if (!userDir.exists()) {
							userDir.mkdirs();
						}

						try {
							lock.acquire();
						} catch (IOException | InterruptedException ex) {
							throw new SQLException(String.format("Failed to get a lock on '%s'.", lockFile), ex);
						}

						// The data file is UTF-8: first the writeHeader block, then the raw
						// package XML or module JSON text.
						try (BufferedWriter out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(dataFile),
								StandardCharsets.UTF_8))) {
							writeHeader(out, connSettings, modified); // $NON-NLS-1$
							out.write(packageXml != null ? packageXml : moduleJson);
						} catch (IOException ex) {
							throw new SQLException(String.format("Failed to write Cognos model data to '%s'.", dataFile), ex);
						}
					}

					// Parse errors are wrapped in an SQLException that names the package path. A
					// ScriptException from the module path is not in this catch list and leaves
					// the constructor unwrapped.
					try {
						if (packageXml != null) {
							parsePackageXml(cogClient, packageXml);
						} else {
							parseModuleJson(cogClient, moduleJson);
						}
					} catch (IOException | SAXException | XPathExpressionException | ParserConfigurationException ex) {
						throw new SQLException(String.format("Failed to parse Cognos metadata XML, package path: '%s'.",
								connSettings.getDatabase().getPackage()), ex);
					}
				}

				finally {
					// Runs whether or not parsing succeeded, so the lock file is handed back even
					// when the constructor throws.
					lock.release();
				}
			}

			// For a package, the model path is the search path of its model object. For a module,
			// the package path itself is used.
			if (bc instanceof _package) {
				Model model = cogClient._getModel();
				connSettings.getDatabase().setModelPath(model.getSearchPath().getValue());
			} else {
				connSettings.getDatabase().setModelPath(connSettings.getDatabase().getPackage());
			}
			
			// Report tables are added after the model has been parsed. A folder whose name matches
			// an existing schema therefore adds its report tables to that schema.
			TreeMap<String, List<BaseReport>> fld2Rpts = cogClient._getFld2Rpts();
			parseFolder2ReportsMap(fld2Rpts);
		}
	}

	public DataSourceInterface getDataSourceInterface() {
		return this.dsInterface;
	}
	
	public DataSourceQueryType getDataSourceQueryType() {
		return this.dsQueryType;
	}

	/**
	 * Returns date of last modification of Cognos package/module for which this
	 * catalog was created.
	 * 
	 * @return date of last modification
	 */
	public Date getDateModified() {
		return modified;
	}

	/**
	 * No resources are held, so there is nothing to close.
	 */
	@Override
	public void close() throws Exception {
	}

	public boolean isDataModuleOracleBased() {
		return isDataModuleOracleBased;
	}
	
	
	/**
	 * Returns true if Cognos package/module metadata has changed since this catalog
	 * was created.
	 * 
	 * @param client a Cognos web service client, not null
	 * @return true if Cognos package/module metadata has changed
	 * 
	 * @throws RemoteException if a network error occurred
	 * @throws Exception       if a SOAP error occurred, not null
	 */
	public boolean isStale(CognosClient client) throws RemoteException, Exception {
		// Re-reads the package or module from the server on each call.
		BaseClass cognosClass = client._getPackageOrModule();
		if (cognosClass != null) {
			Date lastModifiedDate = cognosClass.getModificationTime().getValue().getTime();
			// Only a strictly later time counts as stale. An equal time, or no package or module
			// at all, returns false.
			return lastModifiedDate.after(modified);
		} else {
			return false;
		}
	}

	@Override
	protected JdbcTable<CognosColumn> createSystemTable() throws SQLException {
		// System tables are typed as query subjects.
		CognosTable cogTbl = new CognosTable();
		cogTbl.setCognosTableType(TableType.querySubject);
		return cogTbl;
	}

	@Override
	protected CognosColumn createXColumn() throws SQLException {
		// Wraps the base column in a CognosColumn that has no table, an empty ref, attribute
		// usage, the queryItem type and level -1. createDatabaseColumn below builds its column the
		// same way.
		JdbcColumn c = super.createXColumn();
		return new CognosColumn(null, c.getName(), c.getDataType(), "", ColumnUsage.attribute, ColumnType.queryItem, -1);
	}

	@Override
	protected CognosColumn createDatabaseColumn() throws SQLException {
		JdbcColumn c = super.createDatabaseColumn();
		return new CognosColumn(null, c.getName(), c.getDataType(), "", ColumnUsage.attribute, ColumnType.queryItem, -1);
	}

	/**
	 * Parse the Cognos package XML.
	 * 
	 * @param cogClient  a Cognos web service client, not null
	 * @param packageXml Cognos package XML document, not null
	 * 
	 * @throws SAXException                 if any parse errors occur
	 * @throws IOException                  if any I/O errors occur
	 * @throws ParserConfigurationException if a DocumentBuilder cannot be created
	 * @throws XPathExpressionException     if an invalid path is specified
	 * @throws SQLException                 if the package metadata is invalid
	 */
	private void parsePackageXml(CognosClient cogClient, String packageXml) throws SAXException, IOException,
			ParserConfigurationException, XPathExpressionException, SQLException {
		// Start time, used only for the client action log entry at the end.
		long start = System.currentTimeMillis();

		if (packageXml == null) {
			return;
		}

		CognosConnectionSettings connSettings = cogClient.getConnectionSettings();
		CognosDataSourceConfiguration.Settings serverSettings = connSettings.getServer().getSettings();

		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		// Do not resolve external entities or DTDs referenced by the package XML
		factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
		factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		// The string is encoded as UTF-8 bytes before parsing, so the parser decodes the same
		// encoding.
		Document doc = factory.newDocumentBuilder()
				.parse(new ByteArrayInputStream(packageXml.getBytes(StandardCharsets.UTF_8)));

		// Remove any empty whitespace
		XPathExpression expr = XPATH_FACTORY.newXPath().compile("//text()[normalize-space(.) = '']"); // $NON-NLS-1$
		NodeList emptyTextNodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
		for (int i = 0; i < emptyTextNodes.getLength(); i++) {
			Node n = emptyTextNodes.item(i);
			n.getParentNode().removeChild(n);
		}

		// Only the first dataSource element is read. If there is none, item(0) is null and the
		// next line fails.
		Element eDataSource = (Element) doc.getElementsByTagName("dataSource").item(0); // $NON-NLS-1$
		String strInterface = eDataSource.getAttribute("interface"); // $NON-NLS-1$
		String strQueryType = eDataSource.getAttribute("queryType");

		// The interface attribute never fails to map because unknown text becomes Other. The
		// queryType attribute must name a DataSourceQueryType.
		this.dsInterface = DataSourceInterface._valueOf(strInterface);
		this.dsQueryType = DataSourceQueryType.valueOf(strQueryType);

		// build columns from querySubject nodes.
		NodeList nlQuerySubject = doc.getElementsByTagName("querySubject"); // $NON-NLS-1$
		for (int i = 0; i < nlQuerySubject.getLength(); i++) {
			Element eQuerySubject = (Element) nlQuerySubject.item(i);
			if (isHidden(eQuerySubject)) {
				continue;
			}

			JdbcSchema<CognosColumn> schema = getSchema(cogClient, eQuerySubject);
			addQuerySubject(cogClient, schema, eQuerySubject);
		}

		// build columns from dimension nodes.
		NodeList nlDimension = doc.getElementsByTagName("dimension"); // $NON-NLS-1$
		for (int i = 0; i < nlDimension.getLength(); i++) {
			Element eDimension = (Element) nlDimension.item(i);
			if (isHidden(eDimension)) {
				continue;
			}

			JdbcSchema<CognosColumn> schema = getSchema(cogClient, eDimension);
			// Regular and time dimensions become one table per hierarchy, and measure dimensions
			// become a table of measures. Any other type aborts the whole parse, because this
			// SQLException is not caught in the constructor's parse catch.
			if (eDimension.getAttribute("type").equalsIgnoreCase("regular")
					|| eDimension.getAttribute("type").equalsIgnoreCase("time")) {
				addDimension(cogClient, schema, eDimension);
			} else if (eDimension.getAttribute("type").equalsIgnoreCase("measure")) {
				addMeasures(cogClient, schema, eDimension);
			} else {
				throw new SQLException(String.format("Unexpected dimension type '%s'.", eDimension.getAttribute("type")));
			}
		}

		// build columns from calculation nodes.
		NodeList nlCalculations = doc.getElementsByTagName("calculation"); // $NON-NLS-1$
		for (int i = 0; i < nlCalculations.getLength(); i++) {
			Element eCalculation = (Element) nlCalculations.item(i);
			if (isHidden(eCalculation)) {
				continue;
			}

			JdbcSchema<CognosColumn> schema = getSchema(cogClient, eCalculation);
			addCalculation(cogClient, schema, eCalculation);
		}

		// build columns from filter nodes.
		boolean showFilters = serverSettings.get("DSC.OO.HIDE_PROMPTS_AND_FILTERS").equalsIgnoreCase("false");
		if (showFilters) {
			NodeList nlFilters = doc.getElementsByTagName("filter"); // $NON-NLS-1$
			for (int i = 0; i < nlFilters.getLength(); i++) {
				Element eFilter = (Element) nlFilters.item(i);
				if (isHidden(eFilter)) {
					continue;
				}

				JdbcSchema<CognosColumn> schema = getSchema(cogClient, eFilter);
				addFilter(cogClient, schema, eFilter);
			}
		}

		// Logs the time spent parsing when the client action log is enabled.
		if (CognosClient.CLIENT_ACTION_LOG.isEnabled()) {
			CognosClient.CLIENT_ACTION_LOG.log(cogClient.toString(), "parsePackageXml", new Timestamp(start),
					new Timestamp(System.currentTimeMillis()), null);
		}
	}

	/**
	 * Parse the Cognos module json.
	 * 
	 * @param cogClient  a Cognos web service client, not null
	 * @param moduleJson Cognos module json document, not null
	 * 
	 * @throws ScriptException if any error occur
	 * @throws SQLException    if any other errors occur
	 */
	private void parseModuleJson(CognosClient cogClient, String moduleJson) throws ScriptException, SQLException {
		long start = System.currentTimeMillis();

		if (moduleJson == null) {
			return;
		}

		// Module JSON carries no dataSource element, so a module is always treated as a relational
		// source with interface Other.
		this.dsInterface = DataSourceInterface.Other;
		this.dsQueryType = DataSourceQueryType.relational;

		CognosConnectionSettings connSettings = cogClient.getConnectionSettings();
		CognosDataSourceConfiguration.Settings serverSettings = connSettings.getServer().getSettings();

		// The JSON text is passed through per-call bindings rather than pasted into the script
		// source. The result comes back as plain Java maps and lists.
		Bindings bindings = JS_ENGINE.createBindings();
		bindings.put("moduleJson", moduleJson);
		@SuppressWarnings("unchecked")
		Map<String, Object> m = (Map<String, Object>) JS_ENGINE.eval("Java.asJSONCompatible(JSON.parse(moduleJson))",
				bindings);

		// Qualified names are built from the container and identifiers. For example, container c1,
		// module m1 and query subject qs1 give "[c1].[m1]" and then "[c1].[m1].[qs1]".
		String mId = (String) m.get("container"); // $NON-NLS-1$

		String schName = (String) m.get("label"); // $NON-NLS-1$
		String schId = (String) m.get("identifier"); // $NON-NLS-1$
		String schQId = String.format("[%s].[%s]", mId, schId); // $NON-NLS-1$

		// Three lookups keyed by identifier: finished tables, columns (searched later by drill
		// groups), and the raw JSON node of each table (read by getTableName for its label).
		// Tables made here have no schema yet; addTreeView places them.
		Map<String, CognosTable> idTables = new HashMap<String, CognosTable>();
		Map<String, CognosColumn> idColumns = new HashMap<String, CognosColumn>();
		Map<String, Map<String, Object>> idTableNode = new HashMap<String, Map<String, Object>>();
		if (m.containsKey("querySubject")) {
			for (Map<String, Object> qs : ((List<Map<String, Object>>) m.get("querySubject"))) {
				if (isHidden(qs)) {
					continue;
				}

				String sourceCategory = (String) qs.get("sourceCategory");
				String tblId = (String) qs.get("identifier"); // $NON-NLS-1$
				String tblName = (String) qs.get("label"); // $NON-NLS-1$
				String tblQN = String.format("%s.[%s]", schQId, tblId); // $NON-NLS-1$

				// A missing sourceCategory or "table" means a plain query subject. The two
				// dimension categories have their own builders, and any other category aborts the
				// parse.
				if (sourceCategory == null || sourceCategory.equals("table")) {
					//Regular query subject
					CognosTable tbl = new CognosTable(null, tblName, "TABLE", TableType.querySubject);
					addLinkColumn(cogClient, tbl);
					// Each item may be a queryItem or a folder. addQueryItem flattens folders into
					// the same table.
					for (Map<String, Object> i : ((List<Map<String, Object>>) qs.get("item"))) {
						addQueryItem(tbl, tblQN, i, idColumns);
					}
					idTables.put(tblId, tbl);
					idTableNode.put(tblId, qs);
				} else if (sourceCategory.equals("dimension/regular")) {
					addModuleRegularDimension(cogClient, tblName, tblId, qs, idTables, idColumns, idTableNode);
				} else if (sourceCategory.equals("dimension/measure")) {
					addModuleMeasureDimension(cogClient, tblName, tblId, qs, idTables, idColumns, idTableNode);
				} else {
					String template = "%s - Encountered unknown source category '%s' while parsing module JSON";
					String error = String.format(template, this, sourceCategory);
					throw new SQLException(error);
				}
			}
		}

		// Calculations become table-less columns keyed by identifier. addTreeView later decides
		// which table each one joins.
		Map<String, CognosColumn> idCals = new HashMap<String, CognosColumn>();
		if (m.containsKey("calculation")) {
			for (Map<String, Object> cal : ((List<Map<String, Object>>) m.get("calculation"))) {
				if (isHidden(cal)) {
					continue;
				}

				String calId = (String) cal.get("identifier"); // $NON-NLS-1$
				String calName = (String) cal.get("label"); // $NON-NLS-1$
				String calQId = (String) cal.get("idForExpression");

				// Length and scale are cut off before mapping. For example, "decimal(18,2)"
				// becomes "DECIMAL", which has no map entry and is parsed as is.
				String typeName = stripDataType(((String) cal.get("datatype")).toUpperCase()); // $NON-NLS-1$
				typeName = (MODULE_DATATYPE_MAP.containsKey(typeName) ? MODULE_DATATYPE_MAP.get(typeName) : typeName);
				JdbcDataType sqlType = JdbcDataType.parse(typeName);

				// The usage text must name a ColumnUsage constant, or valueOf throws.
				ColumnUsage usage = ColumnUsage.valueOf((String) cal.get("usage"));

				CognosColumn col = new CognosColumn(null, calName, sqlType, calQId, usage, ColumnType.queryItem, -1);
				idCals.put(calId, col);
			}
		}

		// Uses the same rule as the package path: only "false" makes filters visible.
		boolean showFilters = serverSettings.get("DSC.OO.HIDE_PROMPTS_AND_FILTERS").equalsIgnoreCase("false");
		{
			Map<String, JdbcTable<CognosColumn>> filterTables = new HashMap<String, JdbcTable<CognosColumn>>();
			if (m.containsKey("filter") && showFilters) {
				for (Map<String, Object> filter : ((List<Map<String, Object>>) m.get("filter"))) {
					CognosTable table = null;
					// Filter tables are keyed by idForExpression, not identifier. A tree-view ref
					// must carry that value for the filter table to be placed in a schema.
					String tableId = (String) filter.get("idForExpression");
					try {
						String tableName = (String) filter.get("label");
						table = new CognosTable(null, tableName, "TABLE", TableType.filter);
						addLinkColumn(cogClient, table);
						idTables.put(tableId, table);
						idTableNode.put(tableId, filter);
					} catch (SQLException ex) {
						LOGGER.error(
								String.format("Failed to assembly a table from module filter \"%s\".", filter), ex);
						// A failed filter is left out, and the other items are still read.
						continue;
					}
				}
			}
		}
		// Tables are placed in a schema named after the module label. Calculations that are not
		// inside a query subject go to a separate "Calculations" schema.
		JdbcSchema<CognosColumn> tblSch = new JdbcSchema<CognosColumn>(this, schName);
		JdbcSchema<CognosColumn> calSch = new JdbcSchema<CognosColumn>(this, "Calculations");
		// Only the first entry of metadataTreeView is walked.
		List<Map<String, Object>> metadataTreeView = (List<Map<String, Object>>) m.get("metadataTreeView"); //$NON-NLS-1$
		// The walk starts with an empty folder stack, an empty lead-folder map and a counter at 0.
		// All of them are shared across the whole recursion, so renames can reach tables placed
		// earlier.
		addTreeView(cogClient, tblSch, calSch, idTables, idTableNode, idCals, idColumns, new HashMap<CognosTable, List<Map<String, Object>>>(),
				new Stack<Map<String, Object>>(), metadataTreeView.get(0), new SQLUtils.Sequence(0));

		// Each visible drill group with a non-empty segment list becomes one table. Its columns
		// are copies of the referenced columns, renamed to the segment labels, so the originals
		// keep their own names.
		JdbcSchema<CognosColumn> navSch = new JdbcSchema<CognosColumn>(this, "Navigation paths");
		if (m.containsKey("drillGroup")) {
			for (Map<String, Object> drill : ((List<Map<String, Object>>) m.get("drillGroup"))) {
				if (isHidden(drill)) {
					continue;
				}

				if (!drill.containsKey("segment")) {
					LOGGER.error("Missing segment array.");
					continue;
				}

				List<Map<String, Object>> segment = (List<Map<String, Object>>) drill.get("segment");
				if (segment.size() == 0) {
					continue;
				}

				String tblId = (String) drill.get("identifier"); // $NON-NLS-1$
				String tblName = (String) drill.get("label"); // $NON-NLS-1$
				// A repeated drill-group label gets its identifier appended, for example "Time
				// (dg2)". A repeated segment label below is handled the same way.
				if (navSch.getTable(tblName) != null) {
					tblName = String.format("%s (%s)", tblName, tblId);
				}

				CognosTable tbl = new CognosTable(navSch, tblName, "TABLE", TableType.querySubject);
				addLinkColumn(cogClient, tbl);
				for (Map<String, Object> field : segment) {
					String colId = (String) field.get("identifier");
					String colName = (String) field.get("label");
					if (tbl.getColumn(colName) != null) {
						colName = String.format("%s (%s)", colName, colId);
					}

					// Segment identifiers are looked up in idColumns, which holds query items and
					// measures by identifier and level items by idForExpression. A miss is logged
					// and that segment is skipped.
					CognosColumn col = idColumns.get(colId);
					if (col == null) {
						LOGGER.error(
								String.format("Invalid identifier %s, Navigatoin paths: [%s].[%s].", colId, tblName, colName));
						continue;
					}
					col = col.copy();
					col.setName(colName);
					tbl.addColumn(col);
				}
			}
		}
		if (CognosClient.CLIENT_ACTION_LOG.isEnabled()) {
			CognosClient.CLIENT_ACTION_LOG.log(cogClient.toString(), "parseModuleJson",
					new Timestamp(start), new Timestamp(System.currentTimeMillis()), null);
		}
	}



	/**
	 * Puts a calculation that sits inside a folder into a per-folder table in the table schema,
	 * named "<folder label>.<calculations table name>".
	 */
	private void addModuleCalculation(CognosClient cognosClient, CognosColumn calculation,
			JdbcSchema<CognosColumn> tableSchema, Stack<Map<String, Object>> contextFolders,
			Map<CognosTable, List<Map<String, Object>>> tblLeadFolders, SQLUtils.Sequence numLeadFolders) throws SQLException {

		CognosConnectionSettings connSettings = cognosClient.getConnectionSettings();

		// Find or create Calculations table
		Map<String, Object> parentFolder = contextFolders.get(contextFolders.size() - 1);
		if (parentFolder.containsKey("folder")) {
			parentFolder = (Map<String, Object>) parentFolder.get("folder");
		}

		String tblName = (String) parentFolder.get("label");
		tblName = tblName + "." + connSettings.getServer().getCalculationsTableName(); // $NON-NLS-1$
		CognosTable tbl = (CognosTable) tableSchema.getTable(tblName);
		if (tbl == null) {
			tbl = new CognosTable(tableSchema, tblName, "TABLE", TableType.querySubject);
			addLinkColumn(cognosClient, tbl);
			// The new table's lead folders are recorded so that later name clashes in getTableName
			// can prefix it in the same way as other placed tables.
			tblLeadFolders.put(tbl, getLeadFolders(contextFolders, numLeadFolders));
		}

		// Reset calculation name
		if (tbl.getColumn(calculation.getName()) != null) {
			calculation.setName(String.format("%s (%s)", calculation.getName(), calculation.getRef())); // $NON-NLS-1$ //$NON-NLS-2$
		}

		// Add calculation to table
		tbl.addColumn(calculation);
	}

	/**
	 * Builds a hierarchy table from a dimension/regular query subject. Each level that has child
	 * items becomes an NVARCHAR(4000) identifier column at level 1, and each of its property items
	 * becomes a levelProperty column at level 2. Items in any other category are logged and
	 * skipped.
	 */
	private void addModuleRegularDimension(CognosClient cognosClient, String tableName, String tableID, Map<String, Object> querySubject,
			Map<String, CognosTable> idTables, Map<String, CognosColumn> idColumns, Map<String, Map<String, Object>> idTableNode) throws SQLException {

		CognosTable table = new CognosTable(null, tableName, "TABLE", TableType.hierarchy);
		addLinkColumn(cognosClient, table);

		for (Map<String, Object> item : ((List<Map<String, Object>>) querySubject.get("item"))) {
			Map<String, Object> queryItem = (Map<String, Object>) item.get("queryItem");
			String sourceCategory = (String) queryItem.get("sourceCategory");
			
			if (sourceCategory.equals("hierarchy/level")) {
				for (Map<String, Object> nestedItem : (List<Map<String, Object>>)queryItem.get("item")) {
					Map<String, Object> nestedQueryItem = (Map<String, Object>) nestedItem.get("queryItem");
					sourceCategory  = (String) nestedQueryItem.get("sourceCategory");
					
					if (sourceCategory.equals("level")) {
						CognosDataType cognosDataType = null;
						int precision = -1;
						
						List<Map<String, Object>>levelItems = (List<Map<String, Object>>) nestedQueryItem.get("item");
						// A level without an item list gets no level column at all.
						if (levelItems == null)
							continue;
						
						String columnName = (String)nestedQueryItem.get("label");
						String identifier = (String)nestedQueryItem.get("idForExpression");

						CognosColumn cognosColumn = addColumn(table, columnName, CognosDataType.NVARCHAR, 
								4000, 0, identifier, ColumnUsage.identifier, ColumnType.level, 1);
						// Level columns are keyed by idForExpression, so drill-group segments that
						// reference them must use that value.
						idColumns.put(identifier, cognosColumn);

						for (Map<String, Object> levelItem : levelItems) {
							Map<String, Object> levelQueryItem = (Map<String, Object>) levelItem.get("queryItem");
							sourceCategory  = (String) levelQueryItem.get("sourceCategory");

							if (sourceCategory.equals("property")) {
								identifier = (String)levelQueryItem.get("identifier");
								// Property names combine the level and property identifiers with
								// brackets removed. For example, level "[Year]" and property
								// "[Caption]" give "Year - Caption".
								String levelName = stripBrackets((String)nestedQueryItem.get("identifier"));
								
								String dataType = ((String) levelQueryItem.get("datatype")).toUpperCase();
								dataType = stripDataType(dataType);
								// The stripped, upper-cased datatype must name a CognosDataType
								// constant, otherwise valueOf throws and the whole module parse
								// fails.
								cognosDataType = Enum.valueOf(CognosDataType.class, dataType);
								String normalizedDataType = (MODULE_DATATYPE_MAP.containsKey(dataType) ?
										MODULE_DATATYPE_MAP.get(dataType): dataType);
								
								// Precision comes from the parsed type first. Fixed-width
								// character types are then widened: CHAR and CHARACTER become
								// CHARACTERLENGTH16 with 8000, and NCHAR becomes NVARCHAR with
								// 4000.
								JdbcDataType sqlType = JdbcDataType.parse(normalizedDataType);
								precision = sqlType.getPrecision();
								
								if (cognosDataType == CognosDataType.CHARACTER || 
										cognosDataType == CognosDataType.CHAR) {
									cognosDataType = CognosDataType.CHARACTERLENGTH16;
									precision = 8000;
								} else if (cognosDataType == CognosDataType.NCHAR) {
									cognosDataType = CognosDataType.NVARCHAR;
									precision = 4000;
								}
								
								String name = stripBrackets(identifier);
								name = String.format("%s - %s", levelName, name);

								String completeIdentifier = (String)levelQueryItem.get("idForExpression");
								ColumnUsage usage = Enum.valueOf(ColumnUsage.class, (String)levelQueryItem.get("usage"));								
								cognosColumn = addColumn(table, name, cognosDataType, 
										precision, sqlType.getScale(), completeIdentifier, usage, ColumnType.levelProperty, 2);
								idColumns.put(completeIdentifier, cognosColumn);
							} else {
								String template = "%s - Encountered unknown source category '%s' while parsing a query subject's level JSON";
								String error = String.format(template, this, sourceCategory);
								LOGGER.warn(error);		
							}
						}
					} else {
						String template = "%s - Encountered unknown source category '%s' while parsing a query subject's hierarchy/level JSON";
						String error = String.format(template, this, sourceCategory);
						LOGGER.warn(error);		
					}
				}

			} else {
				String template = "%s - Encountered unknown source category '%s' while parsing query subject JSON";
				String error = String.format(template, this, sourceCategory);
				LOGGER.warn(error);				
			}
		}
		
		// The table is registered only after all of its items are read, so an exception midway
		// leaves no entry in idTables.
		idTables.put(tableID, table);
		idTableNode.put(tableID, querySubject);
	}

	/**
	 * Builds a dimension-type table from a dimension/measure query subject. Each measure item
	 * becomes a fact column named from its identifier without brackets. Any other category is
	 * logged and skipped.
	 */
	private void addModuleMeasureDimension(CognosClient cognosClient, String tableName, String tableID, Map<String, Object> querySubject,
			Map<String, CognosTable> idTables, Map<String, CognosColumn> idColumns, Map<String, Map<String, Object>> idTableNode) throws SQLException {

		CognosTable table = new CognosTable(null, tableName, "TABLE", TableType.dimension);
		addLinkColumn(cognosClient, table);

		for (Map<String, Object> item : ((List<Map<String, Object>>) querySubject.get("item"))) {
			Map<String, Object> queryItem = (Map<String, Object>)item.get("queryItem");

			String sourceCategory = (String) queryItem.get("sourceCategory");
			if (sourceCategory.equals("measure")) {
				String identifier = (String) queryItem.get("identifier"); // $NON-NLS-1$
				String dataType = ((String) queryItem.get("datatype")).toUpperCase();
				dataType = stripDataType(dataType);
				
				String normalizedDataType = (MODULE_DATATYPE_MAP.containsKey(dataType) ?
						MODULE_DATATYPE_MAP.get(dataType): dataType);
				
				JdbcDataType sqlType = JdbcDataType.parse(normalizedDataType);
				
				CognosDataType cognosDataType = Enum.valueOf(CognosDataType.class, dataType);

				String name = stripBrackets(identifier);
				String completeIdentifier = (String)queryItem.get("idForExpression");

				CognosColumn cognosColumn = addColumn(table, name, cognosDataType, sqlType.getPrecision(), sqlType.getScale(), 
						completeIdentifier, ColumnUsage.fact, ColumnType.measure, -1);
				// Measures are keyed by identifier here, while their column ref is the
				// idForExpression.
				idColumns.put(identifier, cognosColumn);
			} else {
				String template = "%s - Encountered unexpected source category '%s' while parsing dimension/measure query subject JSON";
				String error = String.format(template, this, sourceCategory);
				LOGGER.warn(error);				
			}
		}

		idTables.put(tableID, table);
		idTableNode.put(tableID, querySubject);
	}

	/**
	 * Cuts a type at its first parenthesis. For example, "VARCHAR(50)" becomes "VARCHAR" and
	 * "DECIMAL(18,2)" becomes "DECIMAL"; text with no parenthesis is returned as is.
	 */
	private String stripDataType(String dataType) {
		boolean hasParentheses = dataType.contains("(");
		if (!hasParentheses)
			return dataType;

		int firstParenthesisIndex = dataType.indexOf("(");
		return dataType.substring(0, firstParenthesisIndex);
	}

	/**
	 * Removes every square bracket anywhere in the text. For example, "[a].[b]" becomes "a.b".
	 */
	private String stripBrackets(String text) {
		String result = text;
		result = result.replace("[", "");
		result = result.replace("]", "");
		return result;
	}

	private void addQueryItem(CognosTable tbl, String tblQN, Map<String, Object> item, Map<String, CognosColumn> idQueryItems)
			throws SQLException {
		// Each item is a one-key map whose key names its kind. Only "queryItem" and "folder" are
		// handled, and other kinds are ignored.
		Map.Entry<String, Object> e = item.entrySet().iterator().next();
		String type = e.getKey();
		Map<String, Object> value = (Map<String, Object>) e.getValue();

		if (isHidden(item)) {
			return;
		}

		if ("queryItem".equals(type)) { // $NON-NLS-1$
			String colId = (String) value.get("identifier"); // $NON-NLS-1$
			String colName = (String) value.get("label"); // $NON-NLS-1$
			// A repeated label gets the identifier appended. The qualified ref then extends the
			// table's name, for example "[c1].[m1].[qs1].[col1]".
			if (tbl.getColumn(colName) != null) {
				colName = String.format("%s (%s)", colName, colId); // $NON-NLS-1$ //$NON-NLS-2$
			}
			String colQN = String.format("%s.[%s]", tblQN, colId); // $NON-NLS-1$

			// The type here is upper-cased but not passed through stripDataType before mapping, so
			// the text reaches JdbcDataType.parse with any suffix it has.
			String typeName = ((String) value.get("datatype")).toUpperCase(); // $NON-NLS-1$
			typeName = (MODULE_DATATYPE_MAP.containsKey(typeName) ? MODULE_DATATYPE_MAP.get(typeName) : typeName);
			JdbcDataType sqlType = JdbcDataType.parse(typeName);

			String usageValue = (String) value.get("usage"); // $NON-NLS-1$
			// An item without a usage gets unknown instead of failing in valueOf.
			ColumnUsage usage = ColumnUsage.unknown;
			if (usageValue != null) {
				usage = ColumnUsage.valueOf(usageValue);
			}

			// The column is given its table when constructed and is not added separately here. It
			// is also indexed by identifier for drill groups.
			CognosColumn col = new CognosColumn(tbl, colName, sqlType, colQN, usage, ColumnType.queryItem, -1);
			idQueryItems.put(colId, col);
		} else if ("folder".equals(type)) { // $NON-NLS-1$
			// Folder contents recurse with the same table and qualified name, so nesting in
			// folders does not change column refs.
			if (value.get("item") != null) {
				for (Map<String, Object> i : (List<Map<String, Object>>) value.get("item")) {
					addQueryItem(tbl, tblQN, i, idQueryItems);
				}
			}
		}
	}

	/***
	 * Recursively read tree view element adding tables with columns
	 */
	private void addTreeView(CognosClient cogClient, JdbcSchema<CognosColumn> tblSch, JdbcSchema<CognosColumn> calSch,
			Map<String, CognosTable> idTables, Map<String, Map<String, Object>> idTableNode, Map<String, CognosColumn> idCals,
			Map<String, CognosColumn> idColumns, Map<CognosTable, List<Map<String, Object>>> tblLeadFolders, Stack<Map<String, Object>> contextFolders,
			Map<String, Object> folder, SQLUtils.Sequence numLeadFolders)
					throws SQLException {
		// Walks one tree-view folder. Refs and defLinks place prebuilt tables into tblSch,
		// calculations land in per-folder or shared calculation tables, and sub-folders recurse.
		CognosConnectionSettings connSettings = cogClient.getConnectionSettings();
		
		// A hidden folder drops its whole subtree, including any tables it would have placed.
		if (isHidden(folder)) {
			return;
		}

		List<Map<String, Object>> folderItems = (List<Map<String, Object>>) folder.get("folderItem"); // $NON-NLS-1$
		if (folderItems == null || folderItems.size() == 0) {
			return;
		}

		for (Map<String, Object> item : folderItems) {
			if (item.containsKey("ref")) { // $NON-NLS-1$
				String ref = (String) item.get("ref"); // $NON-NLS-1$
				
				// A plain ref to a table gets its final name from getTableName with "-" between
				// folder labels. Its lead folders are recorded for later collision renames.
				if (idTables.containsKey(ref)) {
					// Get table and rename if necessary
					CognosTable tbl = idTables.get(ref);
					String tblName = getTableName(tblSch, idTableNode.get(ref), tblLeadFolders, contextFolders, numLeadFolders, "-");
					tbl.setName(tblName);
					tblSch.addTable(tbl);
					tblLeadFolders.put(tbl, getLeadFolders(contextFolders, numLeadFolders));
				} else if (idCals.containsKey(ref)) {
					// Get calculation and add to table
					CognosColumn cal = idCals.get(ref);
					// A calculation referenced directly is placed only at the top level, in the
					// shared calculations table of calSch. Inside a folder, the folder branch has
					// already placed it through getCals.
					if (contextFolders.size()==0) {
						CognosTable tbl = (CognosTable) calSch.getTable(connSettings.getServer().getCalculationsTableName());
						if (tbl == null) {
							tbl = new CognosTable(calSch, connSettings.getServer().getCalculationsTableName(), "TABLE", TableType.calculations);
							addLinkColumn(cogClient, tbl);
						}
						if (tbl.getColumn(cal.getName()) != null) {
							cal.setName(String.format("%s (%s)", cal.getName(), ref)); // $NON-NLS-1$ //$NON-NLS-2$
						}
						tbl.addColumn(cal);
					}
				} else {
					LOGGER.error(String.format("Invalid folderItem: \"ref\": \"%s\".", ref));
				}

			} else if (item.containsKey("folder")) { // $NON-NLS-1$
				// Collect calculations in current folder
				List<String> refs = getCals(item, idCals);
				if (refs.size() > 0) {
					String tblName = getTableName(calSch, item, tblLeadFolders, contextFolders, numLeadFolders, "-");
					CognosTable tbl = (CognosTable) calSch.getTable(tblName);
					if (tbl == null) {
						tbl = new CognosTable(calSch, tblName, "TABLE", TableType.calculations);
						addLinkColumn(cogClient, tbl);
						tblLeadFolders.put(tbl, getLeadFolders(contextFolders, numLeadFolders));
					}

					for (String id : refs) {
						CognosColumn col = idCals.get(id);
						if (tbl.getColumn(col.getName()) != null) {
							col.setName(String.format("%s (%s)", col.getName(), id)); // $NON-NLS-1$ //$NON-NLS-2$
						}
						tbl.addColumn(col);
					}
				}

				// Process folder sub-items
				contextFolders.push(item);
				addTreeView(cogClient, tblSch, calSch, idTables, idTableNode, idCals, idColumns, tblLeadFolders, contextFolders,
						(Map<String, Object>) item.get("folder"), numLeadFolders);
				contextFolders.pop();
			} else if (item.containsKey("defLink")) {
				Map<String, Object> defLink = (Map<String, Object>) item.get("defLink"); //$NON-NLS-1$
				String ref = (String) defLink.get("ref"); // $NON-NLS-1$
				
				if (idTables.containsKey(ref)) {
					// Get table and rename if necessary
					CognosTable tbl = idTables.get(ref);
					String tblName = getTableName(tblSch, idTableNode.get(ref), tblLeadFolders, contextFolders, numLeadFolders, ".");
					tbl.setName(tblName);
					tblSch.addTable(tbl);
					tblLeadFolders.put(tbl, getLeadFolders(contextFolders, numLeadFolders));
				} else if (idCals.containsKey(ref)) {
					// Get calculation and add to table
					CognosColumn cal = idCals.get(ref);
					if (contextFolders.size() == 0) {
						CognosTable tbl = (CognosTable) calSch
								.getTable(connSettings.getServer().getCalculationsTableName());
						if (tbl == null) {
							tbl = new CognosTable(calSch, connSettings.getServer().getCalculationsTableName(), "TABLE",
									TableType.calculations);
							addLinkColumn(cogClient, tbl);
						}
						if (tbl.getColumn(cal.getName()) != null) {
							cal.setName(String.format("%s (%s)", cal.getName(), ref)); // $NON-NLS-1$ //$NON-NLS-2$
						}
						tbl.addColumn(cal);
					} else {
						if (!idColumns.containsKey(ref)) {
							addModuleCalculation(cogClient, cal, tblSch, contextFolders, tblLeadFolders, numLeadFolders);
						}
					}
				} else {
					LOGGER.error(String.format("Invalid folderItem: \"ref\": \"%s\".", ref));
				}
			} else {
				// Items that are neither ref, folder nor defLink are logged with the
				// innermost-first folder path and skipped.
				LOGGER.error(String.format("Unexpected object without ref or folder children, path: %s.",
						getFolderPath(contextFolders)));
			}
		}
	}

	/**
	 * Returns true if the JSON object has its "hidden" flag set.
	 */
	@SuppressWarnings("unchecked")
	private boolean isHidden(Map<String, Object> obj) {
		// The flag must be a Boolean when present. A missing or false flag means visible.
		Boolean hidden = (Boolean) obj.get("hidden");

		if (hidden != null && hidden.booleanValue())
			return true;

		return false;
	}

	/**
	 * Return any folder calculations, checking if in calculations folder
	 * 
	 * @param folderNode
	 * @param idCals
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private List<String> getCals(Map<String, Object> folderNode, Map<String, CognosColumn> idCals) {
		// Collects only direct children with a "ref" that names a known calculation. defLink
		// children and nested folders are not included.
		List<String> refs = new ArrayList<String>();

		Map<String, Object> folder = (Map<String, Object>) folderNode.get("folder"); // $NON-NLS-1$
		List<Map<String, Object>> folderItems = (List<Map<String, Object>>) folder.get("folderItem"); // $NON-NLS-1$
		if (folderItems == null || folderItems.size() == 0) {
			return refs;
		}

		for (Map<String, Object> item : folderItems) {
			String ref = (String) item.get("ref"); // $NON-NLS-1$
			if (ref != null) {
				// Ensure meta file has calculation typed
				if (idCals.containsKey(ref)) {
					refs.add(ref);
				}
			}
		}

		return refs;
	}

	/**
	 * Get a table's name
	 * 
	 * @param sch
	 * @param tblNode
	 * @param tblLeadFolders
	 * @param contextFolders
	 * @param numLeadFolders
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private String getTableName(JdbcSchema<CognosColumn> sch, Map<String, Object> tblNode,
			Map<CognosTable, List<Map<String, Object>>> tblLeadFolders, Stack<Map<String, Object>> contextFolders,
			SQLUtils.Sequence numLeadFolders, String tableDelimiter) throws SQLException {
		String tblName;
		String tblId;
		// A folder wrapper is unwrapped so that identifier and label come from the inner map.
		if (tblNode.containsKey("folder")) { // $NON-NLS-1$
			tblNode = (Map<String, Object>) tblNode.get("folder"); // $NON-NLS-1$
		}

		tblId = (String) tblNode.get("identifier"); // $NON-NLS-1$
		tblName = (String) tblNode.get("label"); // $NON-NLS-1$

		// Folders outside the lead-folder list are the innermost ones, up to the counter's value,
		// and they always prefix the name. For example, with stack [A, B] and the counter at 1, B
		// is the only prefix, giving "B-Orders".
		List<Map<String, Object>> leadFolders = getLeadFolders(contextFolders, numLeadFolders);
		for (int i = contextFolders.size() - 1; i >= leadFolders.size(); i--) {
			tblName = getFolderLabel(contextFolders.get(i)) + tableDelimiter + tblName; // $NON-NLS-1$	
		}

		// On each clash, the counter advances, the next lead folder is prefixed here, and every
		// recorded table also takes the first folder off its own lead list as a prefix. Those
		// lists are consumed as this happens, so each table is widened at most once per remaining
		// folder.
		while (sch.getTable(tblName) != null) {
			if (leadFolders.size() > 0) {
				numLeadFolders.next();
				tblName = getFolderLabel(leadFolders.remove(0)) + tableDelimiter + tblName; // $NON-NLS-1$	
				for (Map.Entry<CognosTable, List<Map<String, Object>>> e : tblLeadFolders.entrySet()) {
					CognosTable tbl = e.getKey();
					List<Map<String, Object>> f = e.getValue();

					if (f.size() > 0) {
						tbl.setName(getFolderLabel(f.remove(0)) + tableDelimiter + tbl.getName()); // $NON-NLS-1$
					}
				}
			} else {
				break;
			}
		}

		// If every folder has been used and the name still clashes, the identifier is appended,
		// for example "Orders (qs1)".
		if (sch.getTable(tblName) != null) {
			tblName = String.format("%s (%s)", tblName, tblId); // $NON-NLS-1$ //$NON-NLS-2$
		}

		return tblName;
	}

	/**
	 * Returns label for folder
	 * 
	 * @param folder
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private String getFolderLabel(Map<String, Object> folder) {
		// The argument is a wrapper map, and the label is read from its inner "folder" map.
		return (String) ((Map<String, Object>) folder.get("folder")).get("label"); // $NON-NLS-1$
	}

	/**
	 * Returns list of top most folders
	 * 
	 * @param contextFolders
	 * @param numLeadFolders
	 * @return
	 */
	private List<Map<String, Object>> getLeadFolders(Stack<Map<String, Object>> contextFolders, SQLUtils.Sequence numLeadFolders) {
		// Returns every folder except the innermost counter-many, innermost first. For example,
		// stack [A, B, C] with counter 1 gives [B, A]; a counter at or above the stack size gives
		// an empty list.
		List<Map<String, Object>> leadFolders = new ArrayList<Map<String, Object>>();
		for (int i = contextFolders.size() - 1 - numLeadFolders.get(); i >= 0; i--) {
			leadFolders.add(contextFolders.get(i));
		}

		return leadFolders;
	}

	/**
	 * Show a traversal path of nested folders, listing the label and identifier
	 * of each folder.
	 * 
	 * @param contextFolders
	 * @return
	 */
	@SuppressWarnings("unchecked")
	private static String getFolderPath(Stack<Map<String, Object>> contextFolders) {
		// Walks from the innermost folder outward, writing each one as a small JSON-like fragment
		// followed by " / ". The last separator is then cut off.
		StringBuilder sb = new StringBuilder("/ "); // $NON-NLS-1$
		for (int i = contextFolders.size() - 1; i >= 0; i--) {
			Map<String, Object> f = (Map<String, Object>) contextFolders.get(i).get("folder");
			String label = (f.containsKey("label") ? (String) f.get("label") : ""); // $NON-NLS-1$
			String identifier = (f.containsKey("identifier") ? (String) f.get("identifier") : ""); // $NON-NLS-1$
			sb.append(String.format("{\"folder\" : {\"label\" : \"%s\", \"identifier\": \"%s\"}} / ", label, identifier)); // $NON-NLS-1$
		}
		if (sb.length() > 0) {
			sb.delete(sb.length() - " / ".length(), sb.length()); // $NON-NLS-1$
		}

		return sb.toString();
	}

	/**
	 * Returns schema that represents a logical domain of the model object (e.g. query
	 * subject or dimension) specified by the XML element. The schema is identified
	 * by the name of the parent package of this model object.
	 * 
	 * @param cogClient a Cognos web service client, not null
	 * @param e         an XML element, not null
	 * @return JDBC schema for the XML element
	 * 
	 * @throws SQLException if the XML element is invalid
	 */
	private JdbcSchema<CognosColumn> getSchema(CognosClient cogClient, Element e) throws SQLException {
		// Picks the schema name for an XML model element according to the server's
		// getMapSchemaFrom setting, ignoring case. Any value other than PACKAGE or MODEL throws.
		CognosConnectionSettings connSettings = cogClient.getConnectionSettings();

		String schemaName = null;
		String msf = connSettings.getServer().getMapSchemaFrom(); // $NON-NLS-1$
		// PACKAGE: climbs to the nearest ancestor whose isNamespace is "1" and uses its trimmed
		// name.
		if ("PACKAGE".equalsIgnoreCase(msf)) {
			Element eNamespace = (Element) e.getParentNode();
			while (!eNamespace.getAttribute("isNamespace").equals("1")) { // $NON-NLS-1$
				eNamespace = (Element) eNamespace.getParentNode();
			}
			schemaName = eNamespace.getAttribute("name").trim(); // $NON-NLS-1$
		} else if ("MODEL".equalsIgnoreCase(msf)) {
			// MODEL: takes the text between the first character of _ref and the first "].[". For
			// example, "[Sales].[Orders].[Qty]" gives "Sales".
			String ref = e.getAttribute("_ref"); // $NON-NLS-1$
			schemaName = ref.substring(1, ref.indexOf("].[")); // $NON-NLS-1$
		} else {
			throw new SQLException(
					String.format("Unexpected mapping schema from '%s', only package or model is supported.",
							connSettings.getServer().getMapSchemaFrom()));
		}
		// An existing schema of that name is reused, so elements from the same namespace share one
		// schema.
		JdbcSchema<CognosColumn> schema = getSchema(schemaName);
		if (schema == null) {
			schema = new JdbcSchema<CognosColumn>(this, schemaName);
		}
		return schema;
	}

	/**
	 * Prepend name of all parent folders for a model object (e.g. package subfolder
	 * prefixed to a query subject name) to differentiate between same-named model
	 * objects across multiple folders, if applicable.
	 * 
	 * @param cogClient a Cognos web service client, not null
	 * @param tableName query subject name, not null
	 * @param e         an XML element for the query subject, not null
	 */
	private String prependFolderNames(CognosClient cogClient, String tableName, Element e) {

		// Used by the table, hierarchy, measure, filter and calculation builders to make names
		// unique across folders.
		CognosConnectionSettings connSettings = cogClient.getConnectionSettings();

		// Folder names are not prepended when schemas are mapped from the model
		if ("MODEL".equalsIgnoreCase(connSettings.getServer().getMapSchemaFrom())) { //$NON-NLS-1$
			return tableName;
		}
		if (connSettings.getServer().getPrependFolderName()) {
			// Climbs until a namespace ancestor, prefixing each folder name. For example, folders
			// F1 > F2 around "Orders" give "F2 - Orders" and then "F1 - F2 - Orders".
			Element eFolder = (Element) e.getParentNode();
			while (true) {
				if (eFolder.getAttribute("isNamespace").equals("1")) {  // $NON-NLS-1$
					break;
				}
				tableName = eFolder.getAttribute("name").trim() + " - " + tableName; // $NON-NLS-1$
				eFolder = (Element) eFolder.getParentNode();
			}
		}
		return tableName;
	}

	/**
	 * Add columns that represent the items of the Cognos query subject (specified by
	 * the XML element) to the respective tables within the specified schema.
	 * 
	 * @param cogClient     a Cognos web service client, not null
	 * @param schema        a JDBC Schema, not null
	 * @param eQuerySubject an XML element for the query subject, not null
	 */
	private void addQuerySubject(CognosClient cogClient, JdbcSchema<CognosColumn> schema, Element eQuerySubject) throws SQLException {
		CognosConnectionSettings connSettings = cogClient.getConnectionSettings();

		String tableName;
		CognosTable table = null;
		try {
			// In MODEL mode the first query subject with a given name wins and later ones are
			// skipped entirely. Otherwise folder names keep the names apart.
			tableName = eQuerySubject.getAttribute("name").trim(); // $NON-NLS-1$
			if ("MODEL".equalsIgnoreCase(connSettings.getServer().getMapSchemaFrom())) { //$NON-NLS-1$
				if (schema.getTable(tableName) != null) {
					return;
				}
			} else {
				tableName = prependFolderNames(cogClient, tableName, eQuerySubject);
			}
			table = new CognosTable(schema, tableName, "TABLE", TableType.querySubject); // $NON-NLS-1$
			addLinkColumn(cogClient, table);
		} catch (SQLException ex) {
			handleTableCreationError(schema, table, eQuerySubject, ex);
			return;
		}

		try {
			// The search covers all descendant queryItem elements, including those nested in
			// folders inside the subject.
			NodeList nlQueryItems = eQuerySubject.getElementsByTagName("queryItem"); // $NON-NLS-1$
			for (int j = 0; j < nlQueryItems.getLength(); j++) {
				Element eQueryItem = (Element) nlQueryItems.item(j);
				if (isHidden(eQueryItem)) {
					continue;
				}

				addQueryItem(table, eQueryItem);
			}
		} catch (SQLException ex) {
			markTableError(table, eQuerySubject, ex);
		}
	}

	/**
	 * Adds columns that represent a hierarchy and all its levels and level
	 * properties of the Cognos dimension specified by the XML element to the
	 * respective tables within the specified schema.
	 * 
	 * @param cogClient  a Cognos web service client, not null
	 * @param schema     a JDBC Schema, not null
	 * @param eDimension an XML element for the dimension, not null
	 */
	private void addDimension(CognosClient cogClient, JdbcSchema<CognosColumn> schema, Element eDimension)
			throws SQLException {
		// Each visible hierarchy of the dimension becomes its own table, built by addHierarchy.
		NodeList nlHierarchies = eDimension.getElementsByTagName("hierarchy"); // $NON-NLS-1$
		for (int j = 0; j < nlHierarchies.getLength(); j++) {
			Element eHierarchy = (Element) nlHierarchies.item(j);

			if (isHidden(eHierarchy)) {
				continue;
			}

			addHierarchy(cogClient, schema, eDimension, eHierarchy);
		}
	}

	private void addHierarchy(CognosClient cogClient, JdbcSchema<CognosColumn> schema, Element eDimension,
			Element eHierarchy) throws SQLException {
		CognosConnectionSettings connSettings = cogClient.getConnectionSettings();
		CognosDataSourceConfiguration.Settings serverSettings = connSettings.getServer().getSettings();

		// Settings are read as text and count as on only when they equal "true", ignoring case.
		boolean showPCRootLevel = serverSettings.get("DSC.PC.ROOT_LEVEL").equalsIgnoreCase("true");
		boolean showDCRootLevel = serverSettings.get("DSC.DC.ROOT_LEVEL").equalsIgnoreCase("true");
		boolean showTMRootLevel = serverSettings.get("DSC.TM.ROOT_LEVEL").equalsIgnoreCase("true");
		boolean showTMLeafLevel = serverSettings.get("DSC.TM.LEAF_LEVEL").equalsIgnoreCase("true");
		boolean supportTM1UnnamedLevels = serverSettings.get("DSC.TM.SUPPORT_UNNAMED_LEVELS").equalsIgnoreCase("true");

		String dimensionName = eDimension.getAttribute("name").trim(); // $NON-NLS-1$
		String hierarchyName = eHierarchy.getAttribute("name").trim(); // $NON-NLS-1$
		// Removes the dimension name from the front of the hierarchy name. For example, "Time -
		// Fiscal" under "Time" becomes "Fiscal".
		hierarchyName = trimOffPrefix(hierarchyName, dimensionName);
		// Identity check against the dimension's first child node. This relies on the whitespace
		// text nodes removed in parsePackageXml.
		boolean isFirstHierarchy = (eDimension.getFirstChild() == eHierarchy);

		// Do not create an unneeded "leaves" table from TM* data
		if ((dsInterface.equals(DataSourceInterface.TM1) || dsInterface.equals(DataSourceInterface.TMR)) 
				&& !isFirstHierarchy && hierarchyName.toUpperCase().equals("LEAVES")) {
			return;
		}

		CognosTable table = null;
		try {
			// Create sibling tables only for multiple hierarchies in a dimension
			String tableName = (isFirstHierarchy ? dimensionName : dimensionName + " - " + hierarchyName);
			if ("MODEL".equalsIgnoreCase(connSettings.getServer().getMapSchemaFrom())) { //$NON-NLS-1$
				if (schema.getTable(tableName) != null) {
					return;
				}
			} else {
				tableName = prependFolderNames(cogClient, tableName, eDimension);
			}
			table = new CognosTable(schema, tableName, "TABLE", TableType.hierarchy); // $NON-NLS-1$
			addLinkColumn(cogClient, table);
		} catch (SQLException ex) {
			handleTableCreationError(schema, table, eHierarchy, ex);
			return;
		}

		try {
			NodeList nlLevels = eHierarchy.getElementsByTagName("level"); // $NON-NLS-1$
			// For relational sources, PowerCube levels contribute only their properties. Every
			// other interface adds a level column before the properties.
			if (dsQueryType.equals(DataSourceQueryType.relational)) {
				// Note that level [0] is a pseudo-level, expected to be skipped
				for (int k = 1; k < nlLevels.getLength(); k++) {
					Element eLevel = (Element) nlLevels.item(k);

					if (isHidden(eLevel)) {
						continue;
					}

					if (!dsInterface.equals(DataSourceInterface.PowerCube)) {
						addLevel(table, eLevel, k);
					}
					addLevelProperties(cogClient, table, eLevel, k);
				}
			} else if (dsInterface.equals(DataSourceInterface.TM1) || dsInterface.equals(DataSourceInterface.TMR)) {
				// A TM1 hierarchy without level elements either has its levels discovered by
				// addTM1Hierarchy or raises an error that marks the table.
				if (nlLevels.getLength() == 0) {
					if (supportTM1UnnamedLevels) {
						addTM1Hierarchy(cogClient, table, eHierarchy);
					} else {
						throw new SQLException(String.format(
								"%s is set to false, but hierarchy %s has no defined levels. Name all levels in TM1 or set %1$s to true and try again.",
								"DSC.TM.SUPPORT_UNNAMED_LEVELS", table.toString()));
					}
				} else {
					// Level [0] is a pseudo-level, skipped unless the root level setting is on
					for (int k = (!showTMRootLevel && nlLevels.getLength() > 1? 1: 0); k < nlLevels.getLength(); k++) {
						Element eLevel = (Element) nlLevels.item(k);
						if (isHidden(eLevel)) {
							continue;
						}
						// In hierarchies other than the first, the last level is added only when
						// the leaf setting is on.
						if (isFirstHierarchy || k != (nlLevels.getLength() - 1) || showTMLeafLevel) { //Don't execute for "leaves" of last hierarchy
							addLevel(table, eLevel, k);
							addLevelProperties(cogClient, table, eLevel, k);
						}
					}
				}
			} else if (dsInterface.equals(DataSourceInterface.PowerCube)) {
				// A PowerCube hierarchy without levels contributes its own query items as
				// properties at level -1, which become hierarchyProperty columns.
				if (nlLevels.getLength() == 0) {
					// Treat the hierarchy as a level if it has no levels
					addLevelProperties(cogClient, table, eHierarchy, -1);
				} else {
					// Level [0] is a pseudo-level, skipped unless the root level setting is on
					for (int k = (!showPCRootLevel && nlLevels.getLength() > 1 ? 1 : 0); k < nlLevels.getLength(); k++) {
						Element eLevel = (Element) nlLevels.item(k);
						if (isHidden(eLevel)) {
							continue;
						}
						addLevelProperties(cogClient, table, eLevel, k);
					}
				}
			} else if (dsInterface.equals(DataSourceInterface.DynamicCube)) {
				/*
				 *  Dynamic cubes with no levels defined: the hierarchy is shown as a single
				 *  level irrespective of its rollup type.
				 */  
				if (nlLevels.getLength() == 0) {
					addLevel(table, eHierarchy, -1);
					addLevelProperties(cogClient, table, eHierarchy, -1);
				} else {				
					// Level [0] is a pseudo-level, skipped unless the root level setting is on
					for (int k = (!showDCRootLevel && nlLevels.getLength() > 1? 1: 0); k < nlLevels.getLength(); k++) {
						Element eLevel = (Element) nlLevels.item(k);
						if (isHidden(eLevel)) {
							continue;
						}
						addLevel(table, eLevel, k);

						addLevelProperties(cogClient, table, eLevel, k);
					}
				}
			} else {
				// Any other non-relational interface is rejected. The exception is caught below,
				// so the table is kept but marked as an error.
				throw new SQLException(SQLUtils.unsupportedSqlString(dsInterface));
			}
		} catch (SQLException ex) {
			markTableError(table, eHierarchy, ex);
		}
	}

	/**
	 * Adds columns that represent the measures of the Cognos dimension specified by
	 * the XML element to the respective tables within the specified schema.
	 * 
	 * @param cogClient  a Cognos web service client, not null
	 * @param schema     a JDBC Schema, not null
	 * @param eDimension an XML element for the dimension, not null
	 */
	private void addMeasures(CognosClient cogClient, JdbcSchema<CognosColumn> schema, Element eDimension)
			throws SQLException {
		// Builds one dimension-type table of measures. Creation and item failures are handled in
		// the same way as in addQuerySubject.
		CognosConnectionSettings connSettings = cogClient.getConnectionSettings();

		CognosTable table = null;
		try {
			String tableName = eDimension.getAttribute("name").trim(); // $NON-NLS-1$
			if ("MODEL".equalsIgnoreCase(connSettings.getServer().getMapSchemaFrom())) {
				if (schema.getTable(tableName) != null) {
					return;
				}
			} else {
				tableName = prependFolderNames(cogClient, tableName, eDimension);
			}
			table = new CognosTable(schema, tableName, "TABLE", TableType.dimension); // $NON-NLS-1$
			addLinkColumn(cogClient, table);
		} catch (SQLException e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.error(String.format("Failed to assemble a table from \"%s\".", getXmlPath(eDimension)),
						e);
			} else {
				LOGGER.error(String.format("Failed to assemble a table from \"%s\". Root cause: %s",
						getXmlPath(eDimension), e.getMessage()));
			}
			// As for a query subject, a table that cannot be created is removed and its measures
			// are not read.
			if (table != null) {
				schema.removeTable(table.getName());
			}
			return;
		}

		try {
			NodeList nlMeasures = eDimension.getElementsByTagName("measure"); // $NON-NLS-1$
			if (dsInterface.equals(DataSourceInterface.TM1) || dsInterface.equals(DataSourceInterface.TMR)) {
				// TM1 might have same-named measures that need to be removed
				Map<String, Element> distinctMeasures = new HashMap<String, Element>();
				for (int j = 0; j < nlMeasures.getLength(); j++) {
					Element eThis = (Element) nlMeasures.item(j);

					if (isHidden(eThis)) {
						continue;
					}

					String name = eThis.getAttribute("name").trim();
					if (!distinctMeasures.containsKey(name)) {
						distinctMeasures.put(name, eThis);
					} else {
						Element eOther = distinctMeasures.get(name);
						if (eThis.getAttribute("_ref").trim().length() < eOther.getAttribute("_ref").trim().length()) {
							eOther.setAttribute("hidden", "1");
							distinctMeasures.put(name, eThis);
						} else {
							eThis.setAttribute("hidden", "1");
						}
					}
				}
			}

			// addMeasure silently skips measures whose datatype is not valid.
			for (int j = 0; j < nlMeasures.getLength(); j++) {
				Element eMeasure = (Element) nlMeasures.item(j);

				if (isHidden(eMeasure)) {
					continue;
				}

				addMeasure(table, eMeasure);
			}
		} catch (SQLException ex) {
			markTableError(table, eDimension, ex);
		}
	}

	/**
	 * Add columns that represent Cognos calculations (specified by the XML element)
	 * to the calculations table within the specified schema. The calculations
	 * table name is taken from the server settings.
	 * 
	 * @param cogClient    a Cognos web service client, not null
	 * @param schema       a JDBC Schema, not null
	 * @param eCalculation an XML element for the Cognos calculation, not null
	 */
	private void addCalculation(CognosClient cogClient, JdbcSchema<CognosColumn> schema, Element eCalculation)
			throws SQLException {
		// Each schema gets one calculations table, named by the server settings and created on
		// first use.
		CognosConnectionSettings connSettings = cogClient.getConnectionSettings();

		// Find or create Calculations table if needed
		CognosTable table = (CognosTable) schema
				.getTable(connSettings.getServer().getCalculationsTableName()); // $NON-NLS-1$
		if (table == null) {
			table = new CognosTable(schema, connSettings.getServer().getCalculationsTableName(), "TABLE", // $NON-NLS-1$
					TableType.calculations); // $NON-NLS-1$
			addLinkColumn(cogClient, table);
		}

		// Add calculation to table
		if (!table.getName().endsWith(ERROR_SUFFIX)) {
			addCalculation(cogClient, table, eCalculation);
		}
	}

	/**
	 * Adds a table that represents a Cognos filter (specified by the XML element)
	 * to the specified schema. The table is named after the filter, prefixed by
	 * its folder names if applicable.
	 * 
	 * @param cogClient  a Cognos web service client, not null
	 * @param schema     a JDBC Schema, not null
	 * @param eFilter    an XML element for the Cognos filter, not null
	 */
	private void addFilter(CognosClient cogClient, JdbcSchema<CognosColumn> schema, Element eFilter)
			throws SQLException {
		// A filter becomes a table that holds only the link column, named after the filter with
		// folder names prefixed as prependFolderNames decides.
		CognosTable table = null;
		try {
			String tableName = eFilter.getAttribute("name").trim(); // $NON-NLS-1$
			tableName = prependFolderNames(cogClient, tableName, eFilter);
			table = new CognosTable(schema, tableName, "TABLE", TableType.filter); // $NON-NLS-1$
			addLinkColumn(cogClient, table);
		} catch (SQLException ex) {
			handleTableCreationError(schema, table, eFilter, ex);
			return;
		}

		return;
	}
	
	/**
	 * Adds a report, report view or query table to the schema named after each folder, reusing an
	 * existing schema by name. Each table is named by the report's default name and carries the
	 * report object.
	 */
	private void parseFolder2ReportsMap(Map<String, List<BaseReport>> fld2Rpts) {
		if (fld2Rpts == null || fld2Rpts.size() == 0) {
			return;
		}
		
		Iterator<Map.Entry<String, List<BaseReport>>> itFld2Rpts = fld2Rpts.entrySet().iterator();
		while (itFld2Rpts.hasNext()) {
			Map.Entry<String, List<BaseReport>> e = itFld2Rpts.next();
			String folderName = e.getKey();
			List<BaseReport> rpts = e.getValue();
			if (rpts.size() > 0) {
				for (BaseReport rpt : rpts) {
					// Failures are handled per report: one is logged, with the stack trace only in
					// debug mode, and the others are still added.
					try {
						JdbcSchema<CognosColumn> schema = getSchema(folderName);
						if (schema == null) {
							schema = new JdbcSchema<CognosColumn>(this, folderName);
						}						
						TableType cogTblType = null;
						if (rpt instanceof Report) {
							cogTblType = TableType.report;
						} else if (rpt instanceof ReportView) {
							cogTblType = TableType.reportView;
						} else if (rpt instanceof Query) {
							cogTblType = TableType.query;
						} else {
							throw new SQLException(
									String.format("Unexpected Cognos type %s of '%s' in folder-reports map.",
											rpt.getClass().getSimpleName(), rpt.getSearchPath().getValue()));
						}
						
						CognosTable tbl = new CognosTable(schema, rpt.getDefaultName().getValue(), "TABLE", cogTblType);
						tbl.setReport(rpt);
					} catch (SQLException sqle) {
						if (LOGGER.isDebugEnabled()) {
							LOGGER.error(String.format("Failed to assembly a table from report \"%s\".",
									rpt.getSearchPath()), sqle);
						} else {
							LOGGER.error(String.format("Failed to assembly a table from report \"%s\". Root cause: %s",
									rpt.getSearchPath(), sqle.getMessage()));
						}
					}
				}
			}
		}
	}

	/**
	 * Every table built here starts with this INTEGER column, named from the server settings with
	 * ref "1", ahead of the model's own columns.
	 */
	private void addLinkColumn(CognosClient cogClient, CognosTable table) throws SQLException {
		CognosConnectionSettings connSettings = cogClient.getConnectionSettings();
		new CognosColumn(table, connSettings.getServer().getLinkColumnName(), JdbcDataType.createDataType(Types.INTEGER), "1",
				ColumnUsage.attribute, ColumnType.queryItem, -1);
	}

	/**
	 * Add a column that represents a Cognos query subject item (specified by the XML
	 * element) to the specified table.
	 * 
	 * @param table               a Cognos table, not null
	 * @param eQueryItem          an XML element for the query subject item, not null
	 */
	private void addQueryItem(CognosTable table, Element eQueryItem) throws SQLException {
		// Calculation elements found among query items are always typed as decimal. An item with
		// an unrecognised datatype is skipped silently.
		String s = (eQueryItem.getTagName().equalsIgnoreCase("calculation") ? "decimal"
				: eQueryItem.getAttribute("datatype"));
		if (!CognosDataType.isValid(s)) {
			return;
		}

		String columnName = eQueryItem.getAttribute("name").trim(); // $NON-NLS-1$
		CognosDataType cognosDataType = Enum.valueOf(CognosDataType.class, s.toUpperCase());

		// Absent attributes read as empty strings, which parseInt rejects with
		// NumberFormatException.
		int precision = Integer.parseInt(eQueryItem.getAttribute("precision")); // $NON-NLS-1$
		int scale = Integer.parseInt(eQueryItem.getAttribute("scale")); // $NON-NLS-1$
		String ref = eQueryItem.getAttribute("_ref"); // $NON-NLS-1$
		ColumnUsage usage = Enum.valueOf(ColumnUsage.class, eQueryItem.getAttribute("usage"));

		addColumn(table, columnName, cognosDataType, precision, scale, ref, usage, ColumnType.queryItem, -1);
	}

	/**
	 * Add a column that represents a Cognos calculation (specified by the XML
	 * element) to the specified table.
	 * 
	 * @param cogClient  a Cognos web service client, not null
	 * @param table      a Cognos table, not null
	 * @param eCalculation an XML element for the calculation item, not null
	 * 
	 * @throws SQLException if any errors occur while creating the calculation or
	 *                      adding it into the table
	 */
	private void addCalculation(CognosClient cogClient, CognosTable table, Element eCalculation) throws SQLException {
		CognosConnectionSettings connSettings = cogClient.getConnectionSettings();

		String s = eCalculation.getAttribute("datatype");
		// A blank datatype falls back to decimal before it is checked.
		s = (s == null || s.trim().length() == 0) ? "decimal" : s;
		if (!CognosDataType.isValid(s)) {
			return;
		}

		String columnName = eCalculation.getAttribute("name").trim(); // $NON-NLS-1$
		// In MODEL mode a calculation whose name is already taken is skipped. Otherwise folder
		// names are prefixed to keep names apart.
		if ("MODEL".equalsIgnoreCase(connSettings.getServer().getMapSchemaFrom())) { // $NON-NLS-1$
			if (table.getColumn(columnName) != null) {
				return;
			}
		} else {
			columnName = prependFolderNames(cogClient, columnName, eCalculation);
		}
		CognosDataType cognosDataType = Enum.valueOf(CognosDataType.class, s.toUpperCase());
		int precision = Integer.parseInt(eCalculation.getAttribute("precision"));
		int scale = Integer.parseInt(eCalculation.getAttribute("scale"));
		String ref = eCalculation.getAttribute("_ref"); // $NON-NLS-1$
		ColumnUsage usage = Enum.valueOf(ColumnUsage.class, eCalculation.getAttribute("usage"));
		addColumn(table, columnName, cognosDataType, precision, scale, ref, usage, ColumnType.calculation, -1);
	}

	/**
	 * Add a column that represents a Cognos level (specified by the XML element) to
	 * the specified table.
	 * 
	 * @param table a Cognos table, not null
	 * @param eLevel an XML element for the level, not null
	 * @param level      level depth (zero-based)
	 */
	private void addLevel(CognosTable table, Element eLevel, int level) throws SQLException {
		// Level columns are NVARCHAR(4000) identifiers. Level -1 marks a hierarchy used as its own
		// single level.
		String columnName = eLevel.getAttribute("name").trim(); // $NON-NLS-1$
		CognosDataType cognosDataType = CognosDataType.NVARCHAR;
		int precision = 4000;
		int scale = 0;
		String ref = eLevel.getAttribute("_ref"); // $NON-NLS-1$
		ColumnUsage usage = ColumnUsage.identifier;
		ColumnType columnType = (level == -1 ? ColumnType.hierarchy : ColumnType.level);
		addColumn(table, columnName, cognosDataType, precision, scale, ref, usage, columnType, level);
	}

	/**
	 * Add columns that represent Cognos level properties (specified by the XML
	 * element) to the specified table.
	 * 
	 * @param cogClient a Cognos web service client, not null
	 * @param table a Cognos table, not null
	 * @param eLevel an XML element for the Cognos level properties, not null
	 * @param level     level depth (zero-based)
	 */
	private void addLevelProperties(CognosClient cogClient, CognosTable table, Element eLevel, int level)
			throws SQLException {
		CognosConnectionSettings connSettings = cogClient.getConnectionSettings();
		CognosDataSourceConfiguration.Settings serverSettings = connSettings.getServer().getSettings();

		@SuppressWarnings("unused")
		boolean showPCRootLevel = serverSettings.get("DSC.PC.ROOT_LEVEL").equalsIgnoreCase("true");
		boolean showPCCategoryCode = serverSettings.get("DSC.PC.CATEGORY_CODE").equalsIgnoreCase("true");
		boolean showPCLongName = serverSettings.get("DSC.PC.LONG_NAME").equalsIgnoreCase("true");
		boolean showPCShortName = serverSettings.get("DSC.PC.SHORT_NAME").equalsIgnoreCase("true");
		boolean showPCMemberDesc = serverSettings.get("DSC.PC.MEMBER_DESCRIPTION").equalsIgnoreCase("true");

		boolean showDCKey = serverSettings.get("DSC.DC.KEY").equalsIgnoreCase("true");
		boolean showDCMemberDesc = serverSettings.get("DSC.DC.MEMBER_DESCRIPTION").equalsIgnoreCase("true");

		boolean showTMName = serverSettings.get("DSC.TM.NAME").equalsIgnoreCase("true");
		// Comma-separated names are trimmed, upper-cased and stripped of empty entries. For
		// example, " Color, ,Size " becomes [COLOR, SIZE].
		List<String> showTMNameList = Arrays.stream(serverSettings.get("DSC.TM.NAME_LIST").split(","))
				.filter(n -> n.trim().length() > 0)
				.map(n -> n.trim().toUpperCase())
				.collect(Collectors.toList());
		// Each pattern is compiled from upper-cased text and later matched against the whole
		// upper-cased property name.
		List<Pattern> showTMRegexList = Arrays.stream(serverSettings.get("DSC.TM.REGEX_LIST").split(","))
				.filter(n -> n.trim().length() > 0)
				.map(n -> Pattern.compile(n.trim().toUpperCase()))
				.collect(Collectors.toList());

		// Property names are compared upper-cased with the level name trimmed off. For example,
		// "Region - Code" under level "Region" becomes "CODE".
		String lvlName = eLevel.getAttribute("name").trim().toUpperCase();
		NodeList nlQueryItems = eLevel.getElementsByTagName("queryItem");
		for (int l = 0; l < nlQueryItems.getLength(); l++) {
			Element eQueryItem = (Element) nlQueryItems.item(l);
			if (isHidden(eQueryItem)) {
				continue;
			}

			String attName = eQueryItem.getAttribute("name").trim().toUpperCase();
			attName = trimOffPrefix(attName, lvlName);

			boolean show = false;
			// Relational sources show every property. PowerCube and DynamicCube show everything
			// except their hidden set and the toggled names.
			if (dsQueryType.equals(DataSourceQueryType.relational)) {
				show = true;
			} else if (dsInterface.equals(DataSourceInterface.PowerCube)) {
				show = true;
				if (POWER_CUBE_HIDDEN_PROPERTIES.contains(attName)) {
					show = false;
					continue;
				} else if (!showPCCategoryCode && attName.equals("CATEGORY CODE") || !showPCShortName && attName.equals("SHORT NAME") 
						|| !showPCLongName && attName.equals("LONG NAME") || !showPCMemberDesc && attName.equals("MEMBER DESCRIPTION")) {
					show = false;
					continue;
				} 
			} else if (dsInterface.equals(DataSourceInterface.DynamicCube)) {
				show = true;
				if (DYNAMIC_CUBE_HIDDEN_PROPERTIES.contains(attName)) {
					show = false;
					continue;
				} else if (!showDCKey && attName.equals("KEY") || !showDCMemberDesc && attName.equals("MEMBER DESCRIPTION")) {
					show = false;
					continue;
				}
			} else if (dsInterface.equals(DataSourceInterface.TM1) || dsInterface.equals(DataSourceInterface.TMR)) {
				// For TM1 and TMR, a property is added only when it matches DSC.TM.NAME_LIST or
				// DSC.TM.REGEX_LIST. The checks after that skip the rest early, and any property
				// that passes them is still dropped because show stays false.
				show = false;
				if (!show) {
					if (showTMNameList != null && showTMNameList.size() > 0) {
						for (String str : showTMNameList) {
							if (attName.equals(str)) {
								show = true;
								break;
							}
						}
					}
				}
				
				if (!show) {
					if (showTMRegexList != null && showTMRegexList.size() > 0) {
						for (Pattern regex : showTMRegexList) {
							if (regex.matcher(attName).matches()) {
								show = true;
								break;
							}
						}
					}
				}
				
				if (!show && !showTMName && attName.equals("NAME")) {
					continue;
				} else if (!show && TM1_HIDDEN_PROPERTIES.contains(attName)) {
					continue;
				} else if (!show && attName.charAt(0) == '}') { // Skip properties starting with '}'
					continue;
				} 
			}

			// Interfaces not listed above leave show false, so non-relational sources of other
			// kinds get no property columns.
			if (show) {
				addLevelProperty(table, eQueryItem, level, dsInterface);
			}
		}
	}

	/**
	 * Add a column that represents a Cognos level property (specified by the XML
	 * element) to the specified table.
	 * 
	 * @param table     a Cognos table, not null
	 * @param eQueryItem a XML element, not null
	 * @param dsInterface the data source interface type
	 */
	private void addLevelProperty(CognosTable table, Element eQueryItem, int level, DataSourceInterface dsInterface)
			throws SQLException {
		// Calculation elements get decimal here too. An unrecognised datatype is logged as a
		// warning and the property is skipped.
		String s = (eQueryItem.getTagName().equalsIgnoreCase("calculation") ? "decimal"
				: eQueryItem.getAttribute("datatype"));
		if (!CognosDataType.isValid(s)) {
			LOGGER.warn(String.format("Unknown data type %s for %s, this property is ignored.", s,
					eQueryItem.getAttribute("_ref")));
			return;
		}

		String levelName = null;
		String columnName = null;
		// An item directly under a hierarchy keeps its own name.
		if (((Element) eQueryItem.getParentNode()).getTagName().equals("hierarchy")) {
			columnName = eQueryItem.getAttribute("name").trim();
		} else {
			// Under a level, the name is "<level> - <name without level prefix>". For example,
			// "Region Code" under "Region" gives "Region - Code". For PowerCube, an item named
			// just like its level gives "Region" instead of "Region - Region".
			levelName = ((Element) eQueryItem.getParentNode()).getAttribute("name").trim();
			columnName = eQueryItem.getAttribute("name").trim();
			columnName = trimOffPrefix(columnName, levelName);

			if (dsInterface.equals(DataSourceInterface.PowerCube)) {
				if (!levelName.equalsIgnoreCase(columnName)) {
					columnName = levelName + (columnName.length() == 0 ? "" : " - " + columnName);
				}
			} else {
				columnName = levelName + (columnName.length() == 0 ? "" : " - " + columnName);
			}
		}
		// On a clash with "<level> - <full item name>", the existing column is renamed from the
		// last bracket segment of its ref, for example "...[Region Code]" gives "Region - Region
		// Code". Otherwise the new name switches to the untrimmed item name, and addColumn still
		// resolves any clash left.
		if (table.getColumn(columnName) != null) {
			if (columnName.equalsIgnoreCase(levelName + " - " + eQueryItem.getAttribute("name").trim())) {
				CognosColumn cogCol = table.getColumn(columnName);
				String ref = cogCol.getRef();
				cogCol.setName(levelName + " - " + ref.substring(ref.lastIndexOf('[') + 1, ref.length() - 1));
			} else {
				columnName = levelName + " - " + eQueryItem.getAttribute("name").trim();
			}
		}

		CognosDataType cognosDataType = Enum.valueOf(CognosDataType.class, s.toUpperCase());
		int precision = Integer.parseInt(eQueryItem.getAttribute("precision"));
		int scale = Integer.parseInt(eQueryItem.getAttribute("scale"));
		// Fixed-width character types are widened: CHARACTER becomes CHARACTERLENGTH16 with 8000,
		// and NCHAR becomes NVARCHAR with 4000.
		if (cognosDataType == CognosDataType.CHARACTER) {
			cognosDataType = CognosDataType.CHARACTERLENGTH16;
			precision = 8000;
		} else if (cognosDataType == CognosDataType.NCHAR) {
			cognosDataType = CognosDataType.NVARCHAR;
			precision = 4000;
		}
		String ref = eQueryItem.getAttribute("_ref");
		ColumnUsage usage = Enum.valueOf(ColumnUsage.class, eQueryItem.getAttribute("usage"));
		// Level -1 means the property belongs to a hierarchy shown as its only level.
		ColumnType columnType = (level == -1 ? ColumnType.hierarchyProperty : ColumnType.levelProperty);
		addColumn(table, columnName, cognosDataType, precision, scale, ref, usage, columnType, level);
	}

	/**
	 * Add a column that represents a Cognos measure (specified by the XML element)
	 * to the specified table.
	 * 
	 * @param table    a Cognos table, not null
	 * @param eMeasure an XML element for the measure item, not null
	 */
	private void addMeasure(CognosTable table, Element eMeasure) throws SQLException {
		// An unrecognised datatype drops the measure silently. Every measure is a fact column with
		// level -1.
		String s = eMeasure.getAttribute("datatype"); // $NON-NLS-1$
		if (!CognosDataType.isValid(s)) {
			return;
		}

		String columnName = eMeasure.getAttribute("name").trim(); // $NON-NLS-1$
		CognosDataType cognosDataType = Enum.valueOf(CognosDataType.class, s.toUpperCase());
		int precision = Integer.parseInt(eMeasure.getAttribute("precision")); // $NON-NLS-1$
		int scale = Integer.parseInt(eMeasure.getAttribute("scale")); // $NON-NLS-1$
		String ref = eMeasure.getAttribute("_ref"); // $NON-NLS-1$

		addColumn(table, columnName, cognosDataType, precision, scale, ref, ColumnUsage.fact, ColumnType.measure, -1);
	}

	/**
	 * Add columns that represent TM1 hierarchy levels (specified by the XML
	 * element) to the specified table.
	 * 
	 * @param cogClient a Cognos web service client, not null
	 * @param table a Cognos table, not null
	 * @param eHierarchy a TM1 hierarchy XML element, not null
	 */
	private void addTM1Hierarchy(CognosClient cogClient, CognosTable table, Element eHierarchy)
			throws SQLException {
		// Finds level names for a TM1 hierarchy that has no level elements, then adds one levelSet
		// column per level whose ref is a set expression over the hierarchy.
		CognosConnectionSettings connSettings = cogClient.getConnectionSettings();
		CognosDataSourceConfiguration.Settings serverSettings = connSettings.getServer().getSettings();

		boolean showTMRootLevel = serverSettings.get("DSC.TM.ROOT_LEVEL").equalsIgnoreCase("true");
		boolean showTMLeafLevel = serverSettings.get("DSC.TM.LEAF_LEVEL").equalsIgnoreCase("true");
		int tm1NumberOfLevels = Integer.parseInt(serverSettings.get("DSC.TM.NUMBER_OF_LEVELS"));
		String hierarchy = eHierarchy.getAttribute("_ref");

		TreeMap<Integer, String> levels = new TreeMap<Integer, String>();
		if (tm1NumberOfLevels > 0) {
			for (int i = 0; i < tm1NumberOfLevels; i++) {
				// A fixed count produces synthetic names. For example, table "Product" and count 3
				// give "Product Level 00", "Product Level 01" and "Product Level 02".
				levels.put(i, String.format("%s Level %02d", table.getName(), i));
			}
		} else {
			// Retrieves the level names of the supplied hierarchy by running a
			// report built from a template with the following data items:
			// roleValue ( '_levelNumber', {hierarchy} )
			// roleValue ( '_levelLabel', {hierarchy} )

			String rptSpec = null;
			try {
				DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
				DocumentBuilder builder = factory.newDocumentBuilder();
				Document doc;
				// The template is loaded through CognosReportBuilder's class loader and parsed
				// fresh on each call.
				try (InputStream is = CognosReportBuilder.class.getClassLoader()
						.getResourceAsStream(COG_TM1_LEVEL_TEMPLATE)) {
					doc = builder.parse(is);
				}

				// Remove any empty whitespace
				XPath xpath = XPATH_FACTORY.newXPath();
				XPathExpression expr = null;
				expr = xpath.compile("//text()[normalize-space(.) = '']"); // $NON-NLS-1$
				NodeList emptyTextNodes = (NodeList) expr.evaluate(doc, XPathConstants.NODESET);
				for (int i = 0; i < emptyTextNodes.getLength(); i++) {
					Node n = emptyTextNodes.item(i);
					n.getParentNode().removeChild(n);
				}

				// Generate a report specification dynamically
				expr = xpath.compile("/report/modelPath"); // $NON-NLS-1$
				Element e = (Element) expr.evaluate(doc, XPathConstants.NODE);
				// The template is pointed at the model under the configured package path.
				e.setTextContent(connSettings.getDatabase().getPackage() + "/model[@name='model']"); // $NON-NLS-1$

				Element eSelection = (Element) xpath.compile("/report/queries/query/selection")
						.evaluate(doc, XPathConstants.NODE);

				// The template must contain data items named "Level Number" and "Level Label"
				// under /report/queries/query/selection. The hierarchy ref is placed in each
				// expression.
				Element eExpr = (Element) xpath.compile("./dataItem[@name='Level Number']/expression")
						.evaluate(eSelection, XPathConstants.NODE);
				eExpr.setTextContent(String.format("roleValue ( '_levelNumber', %s )", hierarchy));

				eExpr = (Element) xpath.compile("./dataItem[@name='Level Label']/expression")
						.evaluate(eSelection, XPathConstants.NODE);
				eExpr.setTextContent(String.format("roleValue ( '_levelLabel', %s )", hierarchy));

				Source source = new DOMSource(doc);
				StringWriter out = new StringWriter();
				Result result = new StreamResult(out);
				// The edited template is written back to a string without indentation, with an XML
				// declaration, as UTF-8.
				Transformer transformer = TransformerFactory.newInstance().newTransformer();
				transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
				transformer.setOutputProperty(OutputKeys.METHOD, "xml");
				transformer.setOutputProperty(OutputKeys.ENCODING, StandardCharsets.UTF_8.name());
				transformer.setOutputProperty(OutputKeys.INDENT, "no");
				transformer.transform(source, result);

				rptSpec = out.toString();
			} catch (IOException | ParserConfigurationException | SAXException | XPathExpressionException
					| TransformerException e) {
				throw new SQLException(String.format(
						"Failed to initiate TM1 level template for from '%s' because of error '%s'.",
						COG_TM1_LEVEL_TEMPLATE, e.getClass().getName()), e);
			}

			try {
				// Metadata for the CSV reader: column 1 is the integer level number, column 2 the
				// label.
				List<JdbcColumn> jColumns = new ArrayList<JdbcColumn>();
				jColumns.add(new JdbcColumn(null, "Level Number", "Level Number", JdbcDataType.createDataType(Types.INTEGER)));
				jColumns.add(new JdbcColumn(null, "Level Label", "Level Label", JdbcDataType.createDataType(Types.VARCHAR)));
				ResultSetMetaData rsMetaData = new JdbcResultSetMetaData(jColumns);

				InputStream csvIS = cogClient.runReportOrSpec(String.format("tm1-level-%s.xml", hierarchy), null,
						rptSpec, null, "CSV", -1);
				// Decoding, delimiter, line terminator and qualifier come from the RSVP.CSV
				// settings; only the first character of the delimiter and qualifier is used.
				Reader reader = new InputStreamReader(csvIS, serverSettings.get("RSVP.CSV.ENCODING"));
				try (ResultSet rs = new CsvResultSet(null, rsMetaData, reader,
						serverSettings.get("RSVP.CSV.DELIMITER").charAt(0),
						serverSettings.get("RSVP.CSV.TERMINATOR"), serverSettings.get("RSVP.CSV.QUALIFIER").charAt(0),
						true, cogClient.getOutputLocale())) {
					while (rs.next()) {
						// The TreeMap orders levels by number. A repeated number keeps the last
						// label read.
						levels.put(Integer.valueOf(rs.getInt(1)), rs.getString(2));
					}
				}
			} catch (Exception e) {
				// An SQLException passes through unchanged, and any other failure is wrapped with
				// the hierarchy ref.
				if (e instanceof SQLException) {
					throw (SQLException) e;
				}
				throw new SQLException(String.format("Failed to detect level for hierarchy '%s'.", hierarchy), e);
			}
		}

		// A single level is shown as the hierarchy itself, with level -1.
		if (levels.size() == 1) {
			addLevel(table, eHierarchy, -1);
		} else {
			for (java.util.Map.Entry<Integer, String> e : levels.entrySet()) {
				int lvl = e.getKey().intValue();

				String name = e.getValue();
				// A blank label falls back to the synthetic "<table> Level NN" name.
				name = ( (name == null || name.trim().length() == 0) ?
						String.format("%s Level %02d", table.getName(), Integer.valueOf(lvl)) :
						name.trim());
				
				// Level 0 is dropped unless the root setting is on. A level numbered exactly
				// levels.size() is dropped unless the leaf setting is on or the hierarchy has the
				// same name as its dimension; with keys 1 to 4 the size is 4, so key 4 matches.
				if ((!showTMRootLevel && lvl == 0) || (!showTMLeafLevel && lvl == levels.size() && 
						!((Element) eHierarchy.getParentNode()).getAttribute("name").trim().equalsIgnoreCase(eHierarchy.getAttribute("name").trim()))) 	{
					continue;
				}

				String ref = null;
				// Levels 0 and 1 take the descendants at that depth. Deeper levels filter the
				// descendants set down to members whose children count is zero.
				if (lvl <= 1) {
					ref = (String
							.format("descendants ( rootMembers ( %s ) , %d, self )", hierarchy, Integer.valueOf(lvl)));
				} else {
					ref = (String.format(
							"filter ( descendants ( rootMembers ( %s ), %d, self before ) , count ( 1 within set children ( currentMember ( %1$s ) ) ) = 0 )",
							hierarchy, Integer.valueOf(lvl)));
				}

				addColumn(table, name, CognosDataType.NVARCHAR, 4000, 0, ref, ColumnUsage.identifier,
						ColumnType.levelSet, lvl);
			}
		}
	}

	/**
	 * Add a column (specified by the column attributes) to the specified table.
	 * 
	 * @param table          a JDBC table, not null
	 * @param columnName     column name, not null
	 * @param cognosDataType a Cognos data type, not null
	 * @param precision      size of column, at least 0
	 * @param scale          fractional digits, at least 0
	 * @param ref            a dependencies reference, not null
	 * @param usage          ColumnUsage of column, not null
	 * @param type           ColumnType of column, not null
	 * @param level          level depth (zero-based). -1 if column is not a
	 *                       representation of level or level property.
	 * @return a new Cognos column within specified table
	 */
	private CognosColumn addColumn(CognosTable table, String columnName, CognosDataType cognosDataType, int precision,
			int scale, String ref, ColumnUsage usage, ColumnType type, int level) throws SQLException {
		// Clashing names get numbered suffixes built from the original name, "X (duplicate_01)",
		// then "X (duplicate_02)", until a free name is found.
		String orgName = columnName;
		if (table.getColumn(columnName) != null) {
			int seq = 1;
			while (table.getColumn(columnName) != null) {
				columnName = String.format("%s (%s_%02d)", orgName, DUPLICATE, seq);
				seq++;
			}
		}

		// An integer type with a positive scale becomes DECIMAL with precision equal to the type's
		// digit width plus the scale, capped at 38. For example, INTEGER with scale 2 gives 12,
		// and BIGINT with scale 20 gives 38.
		if (JdbcDataType.isIntegerNumber(cognosDataType.sqlType()) && scale > 0) {
			switch (cognosDataType.sqlType()) {
			case Types.BIGINT:
				precision = 20 + scale;
				break;
			case Types.INTEGER:
				precision = 10 + scale;
				break;
			case Types.SMALLINT:
				precision = 5 + scale;
				break;
			default:
				throw new SQLException(String.format("Unexpected data type %d.", cognosDataType.sqlType()));
			}
			precision = Math.min(precision, 38);
			cognosDataType = CognosDataType.fromSqlType(Types.DECIMAL);
		}

		// String and NUMERIC or DECIMAL precisions are cut to the limit JdbcDataType reports for
		// the type. Only the numeric cut is logged.
		int limit = JdbcDataType.getPrecisionLimit(cognosDataType.sqlType());
		if (JdbcDataType.isString(cognosDataType.sqlType())) {
			if (precision > limit) {
				precision = limit;
			}
		} else if (Types.NUMERIC == cognosDataType.sqlType() || Types.DECIMAL == cognosDataType.sqlType()) {
			if (precision > limit) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format(
							"Column \"%s\".\"%s\".\"%s\", precision %d is greater than limit %d, it is truncated to %d.",
							table.getSchema().getName(), table.getName(), columnName, precision, limit, limit));
				}

				precision = limit;
			}
		} else if (JdbcDataType.isNumber(cognosDataType.sqlType())) {
			limit = 0;

			switch (cognosDataType.sqlType()) {
			case Types.BIGINT:
				limit = 19;
				break;
			case Types.NUMERIC:
				limit = 38;
				break;
			case Types.DECIMAL:
				limit = 38;
				break;
			case Types.INTEGER:
				limit = 10;
				break;
			case Types.SMALLINT:
				limit = 5;
				break;
			case Types.FLOAT:
				limit = 15;
				break;
			case Types.REAL:
				limit = 7;
				break;
			case Types.DOUBLE:
				limit = 15;
				break;
			}

			if (precision > limit) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format(
							"Column \"%s\".\"%s\".\"%s\", precision %d is greater than limit %d, it is truncated to %d.",
							table.getSchema().getName(), table.getName(), columnName, precision, limit, limit));
				}

				precision = limit;
			}

			// Scale is then kept no larger than precision. For example, DOUBLE with precision 20
			// and scale 18 ends as precision 15 and scale 15.
			if (scale > precision) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug(String.format(
							"Column \"%s\".\"%s\".\"%s\", scale %d is greater than precision %d, it is set to %d.",
							table.getSchema().getName(), table.getName(), columnName, scale, precision, precision));
				}

				scale = precision;
			}

		}
		JdbcDataType sqlDataType = JdbcDataType.createDataType(cognosDataType.sqlType(), precision, scale);
		return new CognosColumn(table, columnName, sqlDataType, ref, usage, type, level);
	}

	private static String getXmlPath(Element e) {
		StringBuilder sb = new StringBuilder();
		while (true) {
			if (e.getAttribute("name") != null && e.getAttribute("name").trim().length() > 0) {
				sb.insert(0, String.format("[@name='%s']", e.getAttribute("name")));
			}
			sb.insert(0, '/' + e.getTagName());
			if (e.getParentNode() instanceof Element) {
				e = (Element) e.getParentNode();
			} else {
				break;
			}
		}
		return sb.toString();
	}

	/**
	 * Checks the element and then its ancestors for hidden="1", stopping below the document
	 * element. Flags set by the TM1 measure de-duplication are read here as well.
	 */
	private static boolean isHidden(Element e) {
		while (true) {
			String hidden = e.getAttribute("hidden");
			if (hidden != null && hidden.equals("1")) {
				return true;
			}

			e = (Element) e.getParentNode();
			if (e.getParentNode().getParentNode() == null) {
				break;
			}
		}
		return false;
	}

	/**
	 * Logs the failure, with the stack trace only in debug mode, and removes the partly built
	 * table from its schema by name. A null table means construction itself failed and nothing was
	 * added.
	 */
	private static void handleTableCreationError(JdbcSchema<CognosColumn> schema, CognosTable table, Element el,
			SQLException ex) throws SQLException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.error(String.format("Failed to assembly a table from \"%s\".", getXmlPath(el)), ex);
		} else {
			LOGGER.error(
					String.format("Failed to assembly a table from \"%s\". Root cause: %s", getXmlPath(el), ex.getMessage()));
		}

		if (table != null) {
			schema.removeTable(table.getName());
		}
	}

	/**
	 * Keeps the table and its columns so far, but renames it with the error suffix so the failure
	 * is visible in the catalog.
	 */
	private static void markTableError(CognosTable table, Element el, SQLException ex) throws SQLException {
		table.setName(table.getName() + ERROR_SUFFIX);
		if (LOGGER.isDebugEnabled()) {
			LOGGER.error(String.format("Failed to assembly a table from \"%s\", table %s is marked as error.",
					getXmlPath(el), table), ex);
		} else {
			LOGGER.error(String.format("Failed to assembly a table from \"%s\", table %s is marked as error. Root cause: %s",
					getXmlPath(el), table, ex.getMessage()));
		}
	}

	/**
	 * Removes a case-insensitive prefix plus any following separator characters. For example,
	 * "Time - Fiscal" with prefix "Time" gives "Fiscal"; a name no longer than the prefix, or not
	 * starting with it, comes back unchanged.
	 */
	private static String trimOffPrefix(String name, String prefix) {
		int idx = 0;
		if (name.length() > prefix.length() && name.toUpperCase().startsWith(prefix.toUpperCase())) {
			idx = prefix.length();
			while (idx < name.length() && SPACE_CHARS.indexOf(name.charAt(idx)) > -1) {
				idx++;
			}
		}
		return name.substring(idx);
	}

	/**
	 * Writes a header block delimited by "<--" and "-->" lines, one value per line with the
	 * platform line separator. Each list is preceded by its size so a reader knows how many lines
	 * follow; the last value is the modification time in milliseconds.
	 */
	private static void writeHeader(BufferedWriter out, CognosConnectionSettings cogSettings, Date modified)
			throws IOException {
		String sep = System.getProperty("line.separator");

		StringBuilder sb = new StringBuilder();
		sb.append("<--").append(sep);
		sb.append(cogSettings.getServer().getName()).append(sep);
		sb.append(cogSettings.getServer().getDispatchers().size())
				.append(sep);
		for (URL url : cogSettings.getServer().getDispatchers()) {
			sb.append(url.toString()).append(sep);
		}
		sb.append(cogSettings.getNamespace()).append(sep);
		sb.append(cogSettings.getUid()).append(sep);
		sb.append(cogSettings.getDatabase().getName()).append(sep);
		sb.append(cogSettings.getDatabase().getPackage()).append(sep);
		sb.append(cogSettings.getDatabase().getDataSourceConnections().size())
				.append(sep);
		for (CognosDataSourceConfiguration.DataSourceConnection s : cogSettings.getDatabase().getDataSourceConnections()) {
			sb.append(s.getPath()).append(sep);
		}
		sb.append(modified.getTime()).append(sep);
		sb.append("-->").append(sep);

		out.write(sb.toString());
	}
}
