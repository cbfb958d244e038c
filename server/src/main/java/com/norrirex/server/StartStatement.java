package com.norrirex.server;

/**
 * START TRANSACTION; acknowledged. The mode may be null.
 */
public class StartStatement extends AStatement {

	private final String mode;

	public StartStatement(ASession session, String query, String mode) {
		super(session, Type.START, query);
		this.mode = mode;
	}

	public String getMode() {
		return mode;
	}
}
