package com.norrirex.jdbc;

import java.sql.SQLException;

import net.sf.jsqlparser.statement.select.SelectBody;

/**
 * Rewrites a parsed SELECT into another dialect.
 */
public abstract class ASelectRewriter {

	public abstract SelectBody rewrite(SelectBody sBody) throws SQLException;
}
