package com.norrirex.server.sql;

import com.norrirex.jdbc.AJdbcConnection;
import com.norrirex.server.ASession;
import com.norrirex.server.HSQLCache;

import java.io.IOException;
import java.net.Socket;

/**
 * One client connection speaking TDS.
 */
class SqlSession extends ASession {

	enum State {
		INITIAL, LOGGED_IN, CLOSED
	}

	final HSQLCache hsqlCache;
	private final SqlServer server;
	private final short spid;
	private final Socket socket;
	private State state = State.INITIAL;

	SqlSession(SqlServer server, short spid, Socket socket, HSQLCache hsqlCache) throws IOException {
		this.server = server;
		this.spid = spid;
		this.socket = socket;
		this.hsqlCache = hsqlCache;
	}

	State getState() {
		return state;
	}

	short getSpid() {
		return spid;
	}

	void start() throws IOException {
		throw new UnsupportedOperationException("Not implemented until issue #7.");
	}

	void close() throws IOException {
		state = State.CLOSED;
		socket.close();
	}

	String getDatabaseName() {
		throw new UnsupportedOperationException("Not implemented until issue #7.");
	}

	String getLoggedInUser() {
		throw new UnsupportedOperationException("Not implemented until issue #7.");
	}

	@Override
	public AJdbcConnection getJdbcConnection() {
		throw new UnsupportedOperationException("Not implemented until issue #7.");
	}
}
