package com.norrirex.server.sql;

import java.sql.SQLException;

import net.sf.jsqlparser.statement.select.SelectBody;

/**
 * Replaces the session values in a SELECT: SERVERPROPERTY, @@VERSION, @@SPID and @@SERVERNAME.
 */
class SqlSelectRewriter {

	private final SqlSession session;

	SqlSelectRewriter(SqlSession session) {
		this.session = session;
	}

	SelectBody rewrite(SelectBody sBody) throws SQLException {
		throw new UnsupportedOperationException("Not implemented until issue #7.");
	}
}
