/*
 * DEALLOCATE statement carrying the name of the cursor to free.
 */
package com.norrirex.server;

/**
 * DEALLOCATE cursor.
 */
public class DeallocateStatement extends AStatement {

	private final String name;

	public DeallocateStatement(ASession session, String query, String name) {
		super(session, Type.DEALLOCATE, query);
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
