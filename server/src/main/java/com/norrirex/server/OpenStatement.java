package com.norrirex.server;

/**
 * OPEN cursor FOR select; opens a cursor over its SELECT, as DECLARE does.
 */
public class OpenStatement extends DeclareStatement {

	public OpenStatement(ASession session, String query, String cursorName, SelectStatement selectStmt, String params) {
		super(session, Type.OPEN, query, cursorName, selectStmt, params);
	}
}
