package com.norrirex.server;

/**
 * A statement the connector does not support; it fails naming what.
 */
public class UnsupportedStatement extends AStatement {

	private final String what;

	public UnsupportedStatement(ASession session, String query, String what) {
		super(session, Type.UNSUPPORTED, query);
		this.what = what;
	}

	public String getWhat() {
		return what;
	}
}
