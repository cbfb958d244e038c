/*
 * Reads a Cognos server's entry of the data source configuration from its DOM element into plain
 * holders: the server with its dispatcher URLs, databases and settings, and each database with its
 * connection paths. Server's constructor walks the child elements and builds every other holder
 * from them. Settings lays per-server values over defaults that are loaded once from a classpath
 * resource. A database's model path and routing group are not read from XML; they are filled in
 * later through their setters.
 */
package com.norrirex.jdbc.cognos;

import com.norrirex.jdbc.JdbcDataSourceConfiguration;
import com.norrirex.jdbc.JdbcDriver;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.w3c.dom.Element;

/**
 * A Cognos server of the data source configuration, with its databases (packages or modules) and
 * settings. Its element: {@code <server name type="Cognos" namespace calculationsTableName
 * mapSchemaFrom prependFolderName linkColumnName>} holding {@code <dispatcher url/>},
 * {@code <database name package dataModuleOracleBased><connection path/></database>} and
 * {@code <setting key value/>} elements.
 */
public class CognosDataSourceConfiguration {

	public static class Server extends JdbcDataSourceConfiguration.Server {
		protected String namespace;
		protected final List<Database> databases = new ArrayList<Database>();
		protected final List<URL> dispatchers = new ArrayList<URL>();
		protected Settings settings;
		protected String calculationsTableName;
		protected String mapSchemaFrom;
		protected boolean prependFolderName;
		protected String linkColumnName;

		/**
		 * A dispatcher URL file:<folder> with a relative folder is resolved against DRIVER_HOME.
		 */
		public Server(Element e) throws MalformedURLException {
			super(e);
			namespace = e.getAttribute("namespace");
			// attribute() falls back to its default only when the attribute is absent; an
			// attribute that is present but empty stays empty.
			calculationsTableName = attribute(e, "calculationsTableName", "Calculations");
			mapSchemaFrom = attribute(e, "mapSchemaFrom", "PACKAGE");
			// parseBoolean is true only for the text true in any case; an absent attribute or any
			// other text gives false.
			prependFolderName = Boolean.parseBoolean(e.getAttribute("prependFolderName"));
			linkColumnName = attribute(e, "linkColumnName", "Link");
			for (Element d : JdbcDataSourceConfiguration.children(e, "dispatcher")) {
				// A malformed URL throws MalformedURLException out of the constructor, so the
				// whole server entry fails.
				URL url = new URL(d.getAttribute("url"));
				// Example: file:reports with DRIVER_HOME /opt/drv becomes a file URL for
				// /opt/drv/reports; an absolute file path, or any other protocol, is kept as
				// written.
				if ("file".equals(url.getProtocol()) && !new File(url.getPath()).isAbsolute()) {
					url = new File(JdbcDriver.DRIVER_HOME, url.getPath()).toURI().toURL();
				}
				dispatchers.add(url);
			}
			for (Element d : JdbcDataSourceConfiguration.children(e, "database")) {
				databases.add(new Database(d));
			}
			// A fresh Settings per server, so one server's keys never reach another; a key given
			// twice keeps its last value, since setProperty overwrites.
			settings = new Settings();
			for (Element s : JdbcDataSourceConfiguration.children(e, "setting")) {
				// Settings.values is private, but reachable here because both classes are nested
				// in one outer class.
				settings.values.setProperty(s.getAttribute("key"), s.getAttribute("value"));
			}
		}

		private static String attribute(Element e, String name, String defaultValue) {
			return e.hasAttribute(name) ? e.getAttribute(name) : defaultValue;
		}

		public String getNamespace() {
			return namespace;
		}

		public List<Database> getDatabases() {
			return databases;
		}

		/**
		 * Compares names without regard to case and returns the first match in configuration
		 * order, or null when none matches.
		 */
		public Database getDatabase(String name) {
			for (Database d : databases) {
				if (d.getName().equalsIgnoreCase(name)) {
					return d;
				}
			}
			return null;
		}

		public List<URL> getDispatchers() {
			return dispatchers;
		}

		public Settings getSettings() {
			return settings;
		}

		public String getCalculationsTableName() {
			return calculationsTableName;
		}

		public String getMapSchemaFrom() {
			return mapSchemaFrom;
		}

		public boolean getPrependFolderName() {
			return prependFolderName;
		}

		public String getLinkColumnName() {
			return linkColumnName;
		}
	}

	public static class Database extends JdbcDataSourceConfiguration.Database {
		protected String packagePath;
		protected boolean dataModuleOracleBased;
		protected String routingSrvGroup;
		protected String modelPath;
		protected final List<DataSourceConnection> dataSourceConnections = new ArrayList<DataSourceConnection>();

		public Database() {
		}

		/**
		 * Package-private, so only Server's constructor builds databases from XML; the public
		 * no-argument constructor leaves every field at its default.
		 */
		Database(Element e) {
			name = e.getAttribute("name");
			// null, not an empty string, marks a database whose element has no package attribute.
			packagePath = e.hasAttribute("package") ? e.getAttribute("package") : null;
			dataModuleOracleBased = Boolean.parseBoolean(e.getAttribute("dataModuleOracleBased"));
			for (Element c : JdbcDataSourceConfiguration.children(e, "connection")) {
				DataSourceConnection dsc = new DataSourceConnection();
				dsc.path = c.getAttribute("path");
				dataSourceConnections.add(dsc);
			}
		}

		public String getPackage() {
			return packagePath;
		}

		public boolean isDataModuleOracleBased() {
			return dataModuleOracleBased;
		}

		public String getRoutingSrvGroup() {
			return routingSrvGroup;
		}

		public void setRoutingSrvGroup(String routingSrvGroup) {
			this.routingSrvGroup = routingSrvGroup;
		}

		public String getModelPath() {
			return modelPath;
		}

		/**
		 * The model path is not read from the element; CognosPreparedStatement hands it to
		 * CognosReportBuilder when it builds a report spec.
		 */
		public void setModelPath(String modelPath) {
			this.modelPath = modelPath;
		}

		public List<DataSourceConnection> getDataSourceConnections() {
			return dataSourceConnections;
		}
	}

	/**
	 * The server's settings by key, over the shipped defaults (cognos-settings.properties).
	 */
	public static class Settings {
		/**
		 * Loaded once, when Settings is first initialized; an IOException while reading it is
		 * rethrown unchecked and makes class initialization fail.
		 */
		private static final Properties DEFAULTS = new Properties();
		static {
			try (InputStream in = Settings.class.getClassLoader().getResourceAsStream("cognos-settings.properties")) {
				DEFAULTS.load(in);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}

		/**
		 * Lookups fall through to DEFAULTS for a key this server doesn't set; DEFAULTS is shared
		 * by every Settings and never written after loading.
		 */
		private final Properties values = new Properties(DEFAULTS);

		/**
		 * null when the key is neither set for this server nor among the defaults.
		 */
		public String get(String key) {
			return values.getProperty(key);
		}
	}

	public static class DataSourceConnection {
		/**
		 * Set by Database's XML constructor from the connection element's path attribute.
		 */
		protected String path;

		public String getPath() {
			return path;
		}
	}
}
