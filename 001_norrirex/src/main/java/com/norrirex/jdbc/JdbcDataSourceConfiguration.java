package com.norrirex.jdbc;

/**
 * The data source configuration, Config/DataSources.xml under DRIVER_HOME.
 */
public class JdbcDataSourceConfiguration {

	public static class Server {
		protected String name;
		protected JdbcDriver.K.S type;

		public String getName() {
			return name;
		}

		public JdbcDriver.K.S getType() {
			return type;
		}
	}

	public static class Database {
		protected String name;

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
}
