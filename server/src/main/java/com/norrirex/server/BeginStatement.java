package com.norrirex.server;

/**
 * BEGIN; acknowledged, the connector is read-only. The mode may be null.
 */
public class BeginStatement extends AStatement {

	private final String mode;

	public BeginStatement(ASession session, String query, String mode) {
		super(session, Type.BEGIN, query);
		this.mode = mode;
	}

	public String getMode() {
		return mode;
	}
}
