package com.norrirex.server;

/**
 * DISCARD ALL, PLANS, TEMP or TEMPORARY; closes the session's cursors.
 */
public class DiscardStatement extends AStatement {

	private final String what;

	public DiscardStatement(ASession session, String query, String what) {
		super(session, Type.DISCARD, query);
		this.what = what;
	}

	public String getWhat() {
		return what;
	}
}
