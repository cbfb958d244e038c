package com.norrirex.server;

/**
 * COMMIT; acknowledged, the connector is read-only.
 */
public class CommitStatement extends AStatement {

	public CommitStatement(ASession session, String query) {
		super(session, Type.COMMIT, query);
	}
}
