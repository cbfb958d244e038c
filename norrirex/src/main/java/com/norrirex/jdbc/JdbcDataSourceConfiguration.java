/*
 * Reads the driver's XML data source configuration into a list of server entries, and keeps one
 * shared instance loaded from DRIVER_HOME/Config/DataSources.xml on first request. The constructor
 * parses the file, takes every server element wherever it sits in the document, and builds a
 * Cognos or MicroStrategy server from its type attribute; any failure while reading or building
 * becomes one SQLException naming the file. children lets the server classes pick out their own
 * direct child elements.
 */
package com.norrirex.jdbc;

import com.norrirex.jdbc.cognos.CognosDataSourceConfiguration;
import com.norrirex.jdbc.microstrategy.MicroStrategyDataSourceConfiguration;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * The data source configuration, Config/DataSources.xml under DRIVER_HOME: server elements with a
 * name and a type (Cognos or MicroStrategy), each with its database elements.
 */
public class JdbcDataSourceConfiguration {

	private static JdbcDataSourceConfiguration instance;

	private final List<Server> servers = new ArrayList<Server>();

	/**
	 * Loads DRIVER_HOME/Config/DataSources.xml once.
	 */
	public static synchronized JdbcDataSourceConfiguration getInstance() throws SQLException {
		// Synchronized, so concurrent first calls parse the file once; a failed load leaves
		// instance null, and the next call tries again.
		if (instance == null) {
			instance = new JdbcDataSourceConfiguration(new File(new File(JdbcDriver.DRIVER_HOME, "Config"), "DataSources.xml"));
		}
		return instance;
	}

	public JdbcDataSourceConfiguration(File file) throws SQLException {
		try {
			NodeList nl = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file)
					.getElementsByTagName("server");
			for (int i = 0; i < nl.getLength(); i++) {
				Element e = (Element) nl.item(i);
				// Only the Cognos value picks the Cognos server; every other type value builds a
				// MicroStrategy server.
				servers.add(JdbcDriver.K.S.valueOf(e.getAttribute("type")) == JdbcDriver.K.S.Cognos
						? new CognosDataSourceConfiguration.Server(e)
						: new MicroStrategyDataSourceConfiguration.Server(e));
			}
		} catch (Exception e) {
			throw new SQLException(String.format("Failed to read the data source configuration '%s': %s", file, e), e);
		}
	}

	public List<Server> getServers() {
		return servers;
	}

	/**
	 * The child elements of e with the given tag.
	 */
	public static List<Element> children(Element e, String tag) {
		List<Element> list = new ArrayList<Element>();
		NodeList nl = e.getElementsByTagName(tag);
		for (int i = 0; i < nl.getLength(); i++) {
			// getElementsByTagName returns all descendants, so an element of the same tag nested
			// deeper is dropped unless e is its direct parent.
			if (nl.item(i).getParentNode() == e) {
				list.add((Element) nl.item(i));
			}
		}
		return list;
	}

	public static class Server {
		protected String name;
		protected JdbcDriver.K.S type;

		protected Server(Element e) {
			name = e.getAttribute("name");
			type = JdbcDriver.K.S.valueOf(e.getAttribute("type"));
		}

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
