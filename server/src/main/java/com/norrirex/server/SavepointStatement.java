/*
 * SAVEPOINT statement carrying the name of the savepoint to set.
 */
package com.norrirex.server;

/**
 * SAVEPOINT; acknowledged.
 */
public class SavepointStatement extends AStatement {

	private final String name;

	public SavepointStatement(ASession session, String query, String name) {
		super(session, Type.SAVEPOINT, query);
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
