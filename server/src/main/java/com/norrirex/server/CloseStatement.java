/*
 * CLOSE statement carrying the name of the cursor to close.
 */
package com.norrirex.server;

/**
 * CLOSE cursor.
 */
public class CloseStatement extends AStatement {

	private final String name;

	public CloseStatement(ASession session, String query, String name) {
		super(session, Type.CLOSE, query);
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
