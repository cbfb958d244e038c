/*
 * Base of every parsed statement: it holds the owning session, the statement kind and the
 * statement's SQL text. Subclasses add the parts their kind needs and pass their own Type to the
 * constructor.
 */
package com.norrirex.server;

/**
 * One parsed statement of a request.
 */
public abstract class AStatement {

	public enum Type {
		EMPTY, UNSUPPORTED, BEGIN, START, COMMIT, ROLLBACK, SAVEPOINT, RELEASE, SELECT, SET, SHOW, DECLARE, OPEN, FETCH,
		CLOSE, DEALLOCATE, DISCARD
	}

	protected final ASession session;
	protected final Type type;
	/**
	 * Not final, so subclasses can replace the text after construction.
	 */
	protected String query;

	protected AStatement(ASession session, Type type, String query) {
		this.session = session;
		this.type = type;
		this.query = query;
	}

	public ASession getSession() {
		return session;
	}

	public Type getType() {
		return type;
	}

	public String getQuery() {
		return query;
	}

	@Override
	public String toString() {
		// Prints, for example, "CloseStatement(CLOSE c1)".
		return String.format("%s(%s)", getClass().getSimpleName(), query);
	}
}
