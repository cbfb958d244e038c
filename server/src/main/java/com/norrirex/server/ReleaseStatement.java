/*
 * RELEASE statement carrying the name of the savepoint to release.
 */
package com.norrirex.server;

/**
 * RELEASE SAVEPOINT; acknowledged.
 */
public class ReleaseStatement extends AStatement {

	private final String name;

	public ReleaseStatement(ASession session, String query, String name) {
		super(session, Type.RELEASE, query);
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
