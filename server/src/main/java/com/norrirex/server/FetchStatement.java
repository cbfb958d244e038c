package com.norrirex.server;

/**
 * FETCH count FROM cursor; returns the cursor's next rows, all of them when count is 0.
 */
public class FetchStatement extends AStatement {

	private final String cursorName;
	private final int count;

	public FetchStatement(ASession session, String query, String cursorName, int count) {
		super(session, Type.FETCH, query);
		this.cursorName = cursorName;
		this.count = count;
	}

	public String getCursorName() {
		return cursorName;
	}

	public int getCount() {
		return count;
	}
}
