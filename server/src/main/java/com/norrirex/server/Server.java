package com.norrirex.server;

import com.norrirex.jdbc.JdbcDriver;
import com.norrirex.server.sql.SqlServer;

import java.io.File;

import javax.net.ssl.SSLSocketFactory;

/**
 * Starts the SQL server: java com.norrirex.server.Server [port], port 1433 by default.
 */
public class Server {

	private static final Server INSTANCE = new Server();

	public static Server getInstance() {
		return INSTANCE;
	}

	/**
	 * Built from the standard javax.net.ssl.keyStore and keyStorePassword properties, or null
	 * when no key store is set.
	 */
	public SSLSocketFactory getSslSocketFactory() {
		return System.getProperty("javax.net.ssl.keyStore") == null ? null
				: (SSLSocketFactory) SSLSocketFactory.getDefault();
	}

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 1433;
		// The query log is opened when SqlServer loads, so its folder must exist first.
		new File(JdbcDriver.DRIVER_HOME, "Log").mkdirs();
		SqlServer server = SqlServer.getInstance();
		server.start(port);
		Runtime.getRuntime().addShutdownHook(new Thread(server::stop));
	}
}
