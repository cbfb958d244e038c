/*
 * Starts the whole server through Server.main on a free port and polls until a TCP connect
 * succeeds. It then expects DRIVER_HOME's Log/queries.txt to exist, and the finally block stops
 * the SqlServer instance even when an assertion fails.
 */
package com.norrirex.server;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.norrirex.jdbc.JdbcDriver;
import com.norrirex.server.sql.SqlServer;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class ServerTest {

	@Test
	void startListensAndOpensTheQueryLog() throws Exception {
		int port;
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Server.main(new String[] { String.valueOf(port) });
		try {
			Socket client = null;
			// Up to 100 tries 50 ms apart, about five seconds in all.
			for (int i = 0; client == null && i < 100; i++) {
				try {
					client = new Socket("127.0.0.1", port);
				} catch (java.net.ConnectException e) {
					Thread.sleep(50);
				}
			}
			assertTrue(client != null, "server is not listening");
			client.close();
			assertTrue(new File(JdbcDriver.DRIVER_HOME, "Log/queries.txt").isFile());
		} finally {
			SqlServer.getInstance().stop();
		}
	}
}
