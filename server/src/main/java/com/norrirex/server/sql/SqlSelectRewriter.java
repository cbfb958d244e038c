/*
 * Rewrites a parsed SELECT body in place, in two passes. The first pass goes through
 * SQLUtils.rewriteExpression and swaps @@VERSION, @@SPID and @@SERVERNAME, declared sp_executesql
 * parameters, and SERVERPROPERTY calls that take one string literal for values from SqlServer or
 * the session. The second pass visits each table and strips the quotes from an INFORMATION_SCHEMA
 * or sys schema name. The session returns parameter types only while an RPC request runs, so
 * outside one, plain @variables stay as they are.
 */
package com.norrirex.server.sql;

import com.norrirex.jdbc.AExpressionRewriter;
import com.norrirex.jdbc.SQLUtils;
import com.norrirex.jdbc.SelectParser;

import java.sql.SQLException;

import net.sf.jsqlparser.expression.AJdbcParameter;
import net.sf.jsqlparser.expression.Expression;
import net.sf.jsqlparser.expression.Function;
import net.sf.jsqlparser.expression.LongValue;
import net.sf.jsqlparser.expression.NullValue;
import net.sf.jsqlparser.expression.StringValue;
import net.sf.jsqlparser.expression.UserVariable;
import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.SelectBody;

/**
 * Replaces the session values in a SELECT: SERVERPROPERTY, @@VERSION, @@SPID and @@SERVERNAME,
 * and the parameters of sp_executesql (@P0 ...) by parameters of their declared types.
 * Bracketed catalog schemas lose their quotes.
 */
class SqlSelectRewriter {

	/**
	 * Supplies the spid and the parameter types of the request in progress.
	 */
	private final SqlSession session;

	SqlSelectRewriter(SqlSession session) {
		this.session = session;
	}

	/**
	 * Returns the same SelectBody it was given, changed in place.
	 */
	SelectBody rewrite(SelectBody sBody) throws SQLException {
		SQLUtils.rewriteExpression(new AExpressionRewriter() {
			@Override
			public Expression rewrite(Expression expr) throws SQLException {
				// An @@ name other than the three below leaves the switch and is returned
				// unchanged.
				if (expr instanceof UserVariable && ((UserVariable) expr).isDoubleAdd()) {
					switch (((UserVariable) expr).getName().toUpperCase()) {
					case "VERSION":
						return SqlServer.SERVER_PROPS.get("version");
					case "SPID":
						return new LongValue(session.getSpid());
					case "SERVERNAME":
						// Single quotes in the server name are doubled before the name is wrapped
						// in quotes, so O'Neil becomes 'O''Neil'.
						return new StringValue("'" + SqlServer.getInstance().getName().getValue().replace("'", "''") + "'");
					}
				} else if (expr instanceof UserVariable
						&& session.getParameterType(((UserVariable) expr).getName()) != null) {
					// A plain @variable is replaced only when the request declared it; for
					// example, @P0 declared as int becomes a parameter of that type, and
					// undeclared variables stay as they are.
					return new AJdbcParameter(session.getParameterType(((UserVariable) expr).getName()));
				} else if (expr instanceof Function && ((Function) expr).getName().equalsIgnoreCase("SERVERPROPERTY")
						&& ((Function) expr).getParameters() != null
						&& ((Function) expr).getParameters().getExpressions().size() == 1
						&& ((Function) expr).getParameters().getExpressions().get(0) instanceof StringValue) {
					// Lookup is by the literal's exact text in SERVER_PROPS. A property that is
					// not there yields SQL NULL instead of an error.
					Expression value = SqlServer.SERVER_PROPS
							.get(((StringValue) ((Function) expr).getParameters().getExpressions().get(0)).getValue());
					return value == null ? new NullValue() : value;
				}
				return expr;
			}
		}, sBody);
		// A bracketed catalog schema, [INFORMATION_SCHEMA] or [sys], is the catalog schema.
		sBody.accept(new SelectParser.Visitor() {
			@Override
			public void visit(Table tbl) {
				// The schema name is compared case-insensitively after its double quotes are
				// removed, so "sys" and SYS both match. Other schemas keep their quotes.
				String schema = SQLUtils.removeDoubleQuotes(tbl.getSchemaName());
				if (SqlServer.INFORMATION_SCHEMA.equalsIgnoreCase(schema) || SqlServer.sys.equalsIgnoreCase(schema)) {
					tbl.setSchemaName(schema);
				}
			}
		});
		return sBody;
	}
}
