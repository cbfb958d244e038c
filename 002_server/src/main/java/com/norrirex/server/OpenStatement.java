package com.norrirex.server;

/**
 * OPEN cursor FOR select; opens a cursor over its SELECT.
 */
public class OpenStatement extends AStatement {

	private final String cursorName;
	private final SelectStatement selectStmt;
	private final String params;

	public OpenStatement(ASession session, String query, String cursorName, SelectStatement selectStmt, String params) {
		super(session, Type.OPEN, query);
		this.cursorName = cursorName;
		this.selectStmt = selectStmt;
		this.params = params;
	}

	public String getCursorName() {
		return cursorName;
	}

	public SelectStatement getSelectStatement() {
		return selectStmt;
	}

	/**
	 * The parenthesised parameter list, or null.
	 */
	public String getParams() {
		return params;
	}
}
