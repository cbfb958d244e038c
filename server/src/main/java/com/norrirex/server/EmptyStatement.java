package com.norrirex.server;

/**
 * A statement with no text; it does nothing.
 */
public class EmptyStatement extends AStatement {

	public EmptyStatement(ASession session) {
		super(session, Type.EMPTY, "");
	}
}
