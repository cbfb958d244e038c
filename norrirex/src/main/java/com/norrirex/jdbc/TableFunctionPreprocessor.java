/*
 * Rewrites SQL by replacing each call of the named function, as located by FunctionFinder, with a
 * dotted name built from the call's string arguments. Text before, between and after the calls is
 * copied unchanged.
 */
package com.norrirex.jdbc;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.norrirex.jdbc.SQLSegmentScanner.SQLSegment;
import com.norrirex.jdbc.SQLSegmentScanner.SegmentType;
import com.norrirex.util.FunctionFinder;

/**
 * Makes calls of a table function parseable: each call becomes the table its string arguments
 * name, so OpenTable('s', 't') becomes "s"."t" and RunReport('path') becomes "path".
 */
public class TableFunctionPreprocessor {

	private final String functionName;

	public TableFunctionPreprocessor(String functionName) {
		this.functionName = functionName;
	}

	public String process(String sql) throws SQLException {
		StringBuilder sb = new StringBuilder(sql.length());
		FunctionFinder ff = new FunctionFinder(sql, functionName);
		int lastEnd = 0;
		while (ff.next()) {
			String call = sql.substring(ff.start(), ff.end());
			List<String> names = new ArrayList<>();
			// Scanning starts at the call's opening bracket, so the function name is skipped. Only
			// single-quoted arguments count: each loses a leading N, is unquoted and is wrapped in
			// double quotes, in argument order.
			for (SQLSegment seg : SQLUtils.getSegments(call.substring(call.indexOf('(')))) {
				if (seg.getType() == SegmentType.SINGLE_QUOTE) {
					names.add('"' + SQLUtils.removeSingleQuotes(seg.getText().replaceFirst("^N", "")) + '"');
				}
			}
			// A call with no string argument names no table and is rejected.
			if (names.isEmpty()) {
				throw new SQLException(SQLUtils.unsupportedSqlString(call));
			}
			// Text since the previous call is copied up to extendedStart, and the span up to
			// extendedEnd is replaced by the joined name.
			sb.append(sql, lastEnd, ff.extendedStart()).append(String.join(".", names));
			lastEnd = ff.extendedEnd();
		}
		return sb.append(sql.substring(lastEnd)).toString();
	}
}
