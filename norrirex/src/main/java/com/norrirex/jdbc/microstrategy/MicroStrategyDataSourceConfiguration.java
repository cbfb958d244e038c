/*
 * Reads one server element of the data source configuration into its login modes and its named
 * databases. The Server constructor parses everything from the element it is given, and afterwards
 * callers only read the two lists or look up a database by name. The outer class only groups the
 * Server and Database types.
 */
package com.norrirex.jdbc.microstrategy;

import com.norrirex.jdbc.JdbcDataSourceConfiguration;
import com.norrirex.jdbc.microstrategy.MicroStrategyDriver.LoginMode;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Element;

/**
 * A MicroStrategy server of the data source configuration, with its login modes and databases. Its
 * element: {@code <server name type="MicroStrategy" loginModes="STANDARD,LDAP">} holding
 * {@code <database name/>} elements.
 */
public class MicroStrategyDataSourceConfiguration {

	public static class Server extends JdbcDataSourceConfiguration.Server {
		protected final List<LoginMode> loginModes = new ArrayList<LoginMode>();
		protected final List<Database> databases = new ArrayList<Database>();

		public Server(Element e) {
			super(e);
			// Each comma-separated entry is trimmed and passed to LoginMode.valueOf, which matches
			// the constant's case exactly. A missing or empty attribute splits into a single empty
			// entry, and valueOf throws IllegalArgumentException for it.
			for (String m : e.getAttribute("loginModes").split(",")) {
				loginModes.add(LoginMode.valueOf(m.trim()));
			}
			for (Element d : JdbcDataSourceConfiguration.children(e, "database")) {
				Database db = new Database();
				db.setName(d.getAttribute("name"));
				databases.add(db);
			}
		}

		public List<LoginMode> getLoginModes() {
			return loginModes;
		}

		public List<Database> getDatabases() {
			return databases;
		}

		/**
		 * Names are compared ignoring case and the first match is returned, so a lookup of
		 * "tutorial" finds "Tutorial"; when no database has the name, the result is null.
		 */
		public Database getDatabase(String name) {
			for (Database d : databases) {
				if (d.getName().equalsIgnoreCase(name)) {
					return d;
				}
			}
			return null;
		}
	}

	public static class Database extends JdbcDataSourceConfiguration.Database {
	}
}
