/*
 * DECLARE statement pairing a cursor name with its parsed SELECT and an optional parameter list.
 * The public constructor fixes the type to DECLARE, and the protected one lets a subclass reuse
 * the same fields under another type.
 */
package com.norrirex.server;

/**
 * DECLARE cursor FOR select; opens a cursor over its SELECT.
 */
public class DeclareStatement extends AStatement {

	private final String cursorName;
	private final SelectStatement selectStmt;
	private final String params;

	public DeclareStatement(ASession session, String query, String cursorName, SelectStatement selectStmt, String params) {
		// Delegates with Type.DECLARE, so only subclasses can choose another type.
		this(session, Type.DECLARE, query, cursorName, selectStmt, params);
	}

	protected DeclareStatement(ASession session, Type type, String query, String cursorName, SelectStatement selectStmt,
			String params) {
		super(session, type, query);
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
