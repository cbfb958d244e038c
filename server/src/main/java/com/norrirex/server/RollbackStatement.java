package com.norrirex.server;

/**
 * ROLLBACK; acknowledged. The savepoint is null without a TO clause.
 */
public class RollbackStatement extends AStatement {

	private final String savepoint;

	public RollbackStatement(ASession session, String query, String savepoint) {
		super(session, Type.ROLLBACK, query);
		this.savepoint = savepoint;
	}

	public String getSavepoint() {
		return savepoint;
	}
}
