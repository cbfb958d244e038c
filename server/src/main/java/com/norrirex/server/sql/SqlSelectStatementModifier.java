/*
 * Rewrites a client SELECT before it runs and decides which connection it targets. The text is
 * first cleaned at segment level, with the N prefix dropped from national literals and
 * bracket-quoted identifiers turned into double-quoted ones. A copy with OpenTable and RunReport
 * calls preprocessed is then parsed so getFromSource can classify its tables. Catalog queries are
 * rewritten for the metadata database and lose all double quotes; a TOP 0 select on a table the
 * session's HSQL cache holds is pointed at the cache table. Other queries swap each table-function
 * call for a quoted placeholder, are parsed and rewritten, then get the call text restored.
 */
package com.norrirex.server.sql;

import com.norrirex.jdbc.HsqlSelectRewriter;
import com.norrirex.jdbc.SQLSegmentScanner;
import com.norrirex.jdbc.SQLUtils;
import com.norrirex.jdbc.SelectParser;
import com.norrirex.jdbc.TableFunctionPreprocessor;
import com.norrirex.server.ISelectStatementModifier;
import com.norrirex.server.SelectStatement;
import com.norrirex.util.FunctionFinder;

import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;

import net.sf.jsqlparser.schema.Table;
import net.sf.jsqlparser.statement.select.PlainSelect;
import net.sf.jsqlparser.statement.select.SelectBody;

import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

/**
 * The session supplies the rewriter, plus the HSQL cache, database name and logged-in user that
 * isMetadataQuery consults.
 */
class SqlSelectStatementModifier implements ISelectStatementModifier {

	private static final Logger LOGGER = LogManager.getLogger(SqlSelectStatementModifier.class);

	private final SqlSession session;

	SqlSelectStatementModifier(SqlSession session) {
		this.session = session;
	}

	@Override
	public void modify(SelectStatement selectStmt) throws SQLException {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug(String.format("%s: modify(%s)", this, selectStmt));
		}

		String orgQuery = selectStmt.getQuery().trim();
		// The three SQLUtils passes return nothing and work on this segment list, so the list is
		// turned back into text once all of them have run.
		List<SQLSegmentScanner.SQLSegment> segs = SQLUtils.getSegments(orgQuery);
		SQLUtils.removeEmptyGroupBy(segs);
		SQLUtils.replaceMaxLength(segs);
		SQLUtils.removeOptionClause(segs);
		orgQuery = SQLUtils.toString(segs);

		SelectBody sBody = null;

		StringBuilder sb = new StringBuilder(orgQuery.length() + 128);
		SQLSegmentScanner scanner = new SQLSegmentScanner(orgQuery);
		SQLSegmentScanner.SQLSegment seg = null;
		while ((seg = scanner.next()) != null) {
			String segText = seg.getText();
			switch (seg.getType()) {
			case SINGLE_QUOTE:
				// Only the leading N is removed; the quotes and the literal's content stay as they
				// were.
				if (segText.charAt(0) == 'N') { // N'...' national string literal
					sb.append(segText.substring(1));
				} else {
					sb.append(segText);
				}
				break;
			case SQUARE_BRACKET_QUOTE:
				// Example: [a]]b"c] loses its brackets to a]]b"c, the escaped ]] becomes ], the
				// quote is doubled to give a]b""c, and the appended result is "a]b""c".
				segText = segText.substring(1, segText.length() - 1); // SB quote
																		// "]" to
																		// "]]"
				segText = segText.replaceAll("]]", "]").replaceAll("\"", "\"\"");
				sb.append('"').append(segText).append('"');
				break;
			default:
				sb.append(seg.getText());
				break;
			}
		}
		orgQuery = sb.toString();

		// orgQuery is kept unpreprocessed because the user-table branch reparses it after its own
		// placeholder substitution.
		String tmpQuery = orgQuery;
		tmpQuery = new TableFunctionPreprocessor("OpenTable").process(tmpQuery);
		tmpQuery = new TableFunctionPreprocessor("RunReport").process(tmpQuery);
		sBody = new SelectParser().parse(tmpQuery);
		SQLUtils.replaceEnvVariables(sBody, selectStmt.getSession().getJdbcConnection());
		sBody = new SqlSelectRewriter(session).rewrite(sBody);
		
		// Renaming INFORMATION_SCHEMA to SQL_INFORMATION and clearing database qualifiers happens
		// before classification, which treats both schema names as catalog.
		sBody.accept(new SelectParser.Visitor() {

			@Override
			public void visit(Table tbl) {
				if (SqlServer.INFORMATION_SCHEMA.equalsIgnoreCase(tbl.getSchemaName())) {
					tbl.setSchemaName(SqlServer.SQL_INFORMATION);
				}
				tbl.setDatabase(null);
			}
		});
		
		// Element 0 is the catalog flag, so a query with no tables, or only SESSION tables, takes
		// the user branch; getFromSource throws before this if catalog and user tables are mixed.
		selectStmt.setCatalogQuery(getFromSource(sBody)[0]);
		if (selectStmt.isCatalogQuery()) {
			sBody = new HsqlSelectRewriter().rewrite(sBody);
			// rewriteMetadataQuery changes the PlainSelect and its Table in place, so sBody
			// already holds the result.
			if(isMetadataQuery(sBody)){
				rewriteMetadataQuery(sBody);
			}
			String mQuery = sBody.toString();
			mQuery = mQuery.replaceAll("\"", ""); // metadata DB gets unquoted identifiers
			selectStmt.setQuery(mQuery);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s run against metadata connection, mQuery = %s", this, mQuery));
			}
		} else {
			String jQuery = orgQuery;
			// One case-insensitive map collects placeholders from both function passes, so a
			// single loop restores them all.
			Map<String, String> tblFunctionMap = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			jQuery = replaceTableFunctions(jQuery, "OpenTable", tblFunctionMap);
			jQuery = replaceTableFunctions(jQuery, "RunReport", tblFunctionMap);
			sBody = new SelectParser().parse(jQuery);
			SQLUtils.replaceEnvVariables(sBody, selectStmt.getSession().getJdbcConnection());
			sBody = new SqlSelectRewriter(session).rewrite(sBody);
			jQuery = sBody.toString();
			for (Map.Entry<String, String> e : tblFunctionMap.entrySet()) {
				// The key is T plus hex digits and needs no regex quoting, while quoteReplacement
				// keeps any $ or backslash in the call text literal; each placeholder is expected
				// once, in double quotes, in the rewritten text.
				jQuery = jQuery.replaceFirst('"' + e.getKey() + '"', Matcher.quoteReplacement(e.getValue()));
			}
			selectStmt.setQuery(jQuery);
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug(String.format("%s run against BI server connection, jQuery = %s", this, jQuery));
			}
		}
	}

	/**
	 * Walks the FunctionFinder matches left to right, copying the text between them and writing
	 * the quoted id, padded with spaces, in place of each extended span. The map keeps only the
	 * inner start..end text under that id. With no match the query comes back unchanged.
	 */
	static String replaceTableFunctions(String query, String functionName, Map<String, String> tblFunctionMap)
			throws SQLException {
		StringBuilder sb = new StringBuilder();
		FunctionFinder ff = new FunctionFinder(query, functionName);
		int lastEnd = 0;
		while (ff.next()) {
			String tid = UUID.randomUUID().toString();
			// The last group of a UUID string is 12 hex digits, so an id looks like T3f2a9c01b7de,
			// and the T makes it start with a letter.
			tid = tid.substring(tid.lastIndexOf('-') + 1);
			tid = 'T' + tid;

			tblFunctionMap.put(tid, query.substring(ff.start(), ff.end()));

			sb.append(query.substring(lastEnd, ff.extendedStart()));
			sb.append(" \"").append(tid).append("\" ");

			lastEnd = ff.extendedEnd();
		}
		sb.append(query.substring(lastEnd));
		return sb.toString();
	}

	// Entry 0 = sys | INFORMATION_SCHEMA
	// Entry 1 = user tables
	private static final int CAT_REF_FLAG = 0;
	private static final int USER_REF_FLAG = 1;

	/**
	 * Returns the {catalog, user} flags gathered by visiting every table in the body.
	 */
	private boolean[] getFromSource(SelectBody sBody) throws SQLException {
		final boolean ret[] = new boolean[2];

		sBody.accept(new SelectParser.Visitor() {
			@Override
			public void visit(Table tbl) {
				String schName = tbl.getSchemaName();
				if (SqlServer.sys.equalsIgnoreCase(schName) || SqlServer.INFORMATION_SCHEMA.equalsIgnoreCase(schName)
						|| SqlServer.SQL_INFORMATION.equalsIgnoreCase(schName)) {
					ret[CAT_REF_FLAG] = true;
				} else if (!"SESSION".equalsIgnoreCase(schName)) {
					// A table outside the catalog schemas still counts as catalog when the whole
					// select is a TOP 0 read of a cached table.
					if(isMetadataQuery(sBody)){
						ret[CAT_REF_FLAG] = true;
					}else{
						ret[USER_REF_FLAG] = true;						
					}
				}
			}
		});

		if (ret[CAT_REF_FLAG] && ret[USER_REF_FLAG]) {
			throw new SQLException(String.format("Cannot select from both catalog tables (%s.* or %s.*) and user tables.", //
					SqlServer.sys, SqlServer.INFORMATION_SCHEMA));
		}

		return ret;
	}
	/**
	 * True only for a PlainSelect with TOP 0 whose FROM item is a table the cache lists for this
	 * session's database and user. A select without TOP, a FROM item that is not a table, or a
	 * body that is not a PlainSelect gives false.
	 */
	private boolean isMetadataQuery(SelectBody sBody){
		if(sBody instanceof PlainSelect){
		 PlainSelect ps = (PlainSelect)sBody;
		 boolean isTop0 = false;
		 boolean queriesCachedTable = false;
		 if(ps.getTop() != null){
		   long topRowCount = ps.getTop().getRowCount();
		   isTop0 = (topRowCount == 0) ? true : false;				 
		 }
		 if(ps.getFromItem() instanceof Table){
		   Table table = (Table)ps.getFromItem();
		   String cacheKey = this.session.hsqlCache.createCacheKey(table.getSchemaName(),table.getName());
		   queriesCachedTable = this.session.hsqlCache.isCachedTable(session.getDatabaseName(),session.getLoggedInUser(), cacheKey);
		 }
	     return (isTop0 && queriesCachedTable);
		}else{
			return false;
		}
	}
	/**
	 * The casts rely on isMetadataQuery having returned true; the schema becomes an empty string
	 * and the name becomes the HSQL cache name built from the old schema and name.
	 */
	private SelectBody rewriteMetadataQuery(SelectBody sBody){
		PlainSelect ps = (PlainSelect)sBody;
		Table oldFrom =  (Table)ps.getFromItem();
		String newFromTable = this.session.hsqlCache.createHsqlName(oldFrom.getSchemaName(),oldFrom.getName());
		oldFrom.setSchemaName("");
		oldFrom.setName(newFromTable);
		ps.setFromItem(oldFrom);
		return ps;
	}
}
