package com.norrirex.util;

import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.norrirex.jdbc.SQLSegmentScanner;
import com.norrirex.jdbc.SQLSegmentScanner.SQLSegment;
import com.norrirex.jdbc.SQLSegmentScanner.SegmentType;

/**
 * Finds the calls of one function in SQL text; the name matches in any case. Text in quotes,
 * brackets and comments is not searched, and brackets there do not count. start()..end() is the
 * call from its name to its closing bracket; the extended range also holds the qualifiers written
 * before the name, such as dbo. or "dbo".
 */
public class FunctionFinder {

	private final String query;
	private final String masked;
	private final Matcher matcher;
	private int from = 0;
	private int start = -1;
	private int end = -1;
	private int extendedStart = -1;

	public FunctionFinder(String query, String functionName) throws SQLException {
		this.query = query;
		this.masked = mask(query);
		this.matcher = Pattern.compile("(?<![\\w@#$\".\\]])((?:(?:\"[^\"]*\"|\\[[^\\]]*\\]|[A-Za-z_@#][\\w@#$]*)\\s*\\.\\s*)*)("
				+ Pattern.quote(functionName) + ")\\s*\\(", Pattern.CASE_INSENSITIVE).matcher(masked);
	}

	/**
	 * The query with the inside of quoted text and all of a comment blanked out, so that only plain
	 * text is searched.
	 */
	private static String mask(String query) throws SQLException {
		StringBuilder sb = new StringBuilder(query.length());
		SQLSegmentScanner scanner = new SQLSegmentScanner(query);
		SQLSegment seg;
		while ((seg = scanner.next()) != null) {
			String text = seg.getText();
			if (seg.getType() == SegmentType.TEXT) {
				sb.append(text);
			} else if (seg.getType() == SegmentType.COMMENT) {
				sb.append(text.replaceAll("(?s).", " "));
			} else {
				sb.append(text.charAt(0)).append(text.substring(1, text.length() - 1).replaceAll("(?s).", " "))
						.append(text.charAt(text.length() - 1));
			}
		}
		return sb.toString();
	}

	public boolean next() throws SQLException {
		if (!matcher.find(from)) {
			return false;
		}
		extendedStart = matcher.start();
		start = matcher.start(2);
		int depth = 0;
		for (int i = matcher.end() - 1; i < masked.length(); i++) {
			char c = masked.charAt(i);
			if (c == '(') {
				depth++;
			} else if (c == ')' && --depth == 0) {
				end = i + 1;
				from = end;
				return true;
			}
		}
		throw new SQLException(String.format("Missing closing bracket in %s.", query.substring(start)));
	}

	public int start() {
		return start;
	}

	public int end() {
		return end;
	}

	public int extendedStart() {
		return extendedStart;
	}

	public int extendedEnd() {
		return end;
	}
}
