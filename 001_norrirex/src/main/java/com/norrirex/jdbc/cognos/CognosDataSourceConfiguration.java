package com.norrirex.jdbc.cognos;

import com.norrirex.jdbc.JdbcDataSourceConfiguration;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * A Cognos server of the data source configuration, with its databases (packages or modules) and
 * settings.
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

		public String getNamespace() {
			return namespace;
		}

		public List<Database> getDatabases() {
			return databases;
		}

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

		public void setModelPath(String modelPath) {
			this.modelPath = modelPath;
		}

		public List<DataSourceConnection> getDataSourceConnections() {
			return dataSourceConnections;
		}
	}

	/**
	 * The server's settings by key, over the shipped defaults.
	 */
	public static class Settings {
		public String get(String key) {
			throw new UnsupportedOperationException("Not implemented until issue #5.");
		}
	}

	public static class DataSourceConnection {
		protected String path;

		public String getPath() {
			return path;
		}
	}
}
