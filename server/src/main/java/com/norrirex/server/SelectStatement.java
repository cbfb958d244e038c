package com.norrirex.server;

/**
 * A SELECT, routed to the metadata database when it is a catalog query, else to the BI
 * connection.
 */
public class SelectStatement extends AStatement {

	private boolean catalogQuery = false;

	public SelectStatement(ASession session, String query) {
		super(session, Type.SELECT, query);
	}

	public void setQuery(String query) {
		this.query = query;
	}

	public boolean isCatalogQuery() {
		return catalogQuery;
	}

	public void setCatalogQuery(boolean catalogQuery) {
		this.catalogQuery = catalogQuery;
	}
}
