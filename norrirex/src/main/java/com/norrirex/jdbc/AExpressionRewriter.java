package com.norrirex.jdbc;

import java.sql.SQLException;

import net.sf.jsqlparser.expression.Expression;

/**
 * Rewrites one expression node; SQLUtils.rewriteExpression puts the returned node in its place.
 */
public abstract class AExpressionRewriter {

	public abstract Expression rewrite(Expression expr) throws SQLException;
}
