package com.norrirex.server;

import java.sql.SQLException;

/**
 * Rewrites and routes a SELECT before it runs.
 */
public interface ISelectStatementModifier {

	void modify(SelectStatement selectStmt) throws SQLException;
}
