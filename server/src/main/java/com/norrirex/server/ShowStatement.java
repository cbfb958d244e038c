package com.norrirex.server;

/**
 * SHOW name; answers from the server properties.
 */
public class ShowStatement extends AStatement {

	private final String name;

	public ShowStatement(ASession session, String query, String name) {
		super(session, Type.SHOW, query);
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
