/*
 * Models a SET statement, holding only its session, type and text.
 */
package com.norrirex.server;

/**
 * SET; acknowledged.
 */
public class SetStatement extends AStatement {

	public SetStatement(ASession session, String query) {
		super(session, Type.SET, query);
	}
}
