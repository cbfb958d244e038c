/*
 * Cuts SQL text into consecutive segments, each a substring tagged as plain text, a single-quoted
 * literal, a double-quoted or bracketed identifier, or a comment. pos carries the scan from one
 * call of next to the next, and the segments joined in order give back the whole text.
 */
package com.norrirex.jdbc;

import java.sql.SQLException;

/**
 * Splits SQL text into plain text, quoted literals, quoted identifiers and comments.
 */
public class SQLSegmentScanner {

	public enum SegmentType {
		TEXT, SINGLE_QUOTE, DOUBLE_QUOTE, SQUARE_BRACKET_QUOTE, COMMENT
	}

	public static class SQLSegment {
		private final SegmentType type;
		private String text;

		public SQLSegment(SegmentType type, String text) {
			this.type = type;
			this.text = text;
		}

		public SegmentType getType() {
			return type;
		}

		public String getText() {
			return text;
		}

		public void setText(String text) {
			this.text = text;
		}
	}

	private final String sql;
	private int pos = 0;

	public SQLSegmentScanner(String sql) {
		this.sql = sql;
	}

	/**
	 * The next segment, or null at the end. Quotes are escaped by doubling them ('', "", ]]); a
	 * line comment ends before its line break. The N of an N'...' literal belongs to the literal.
	 */
	public SQLSegment next() throws SQLException {
		if (pos >= sql.length()) {
			return null;
		}
		int start = pos;
		SegmentType type = typeAt(pos);
		if (type == SegmentType.TEXT) {
			// Plain text runs until typeAt sees the start of a quote or comment, so each call
			// returns the longest text run it can.
			while (pos < sql.length() && typeAt(pos) == SegmentType.TEXT) {
				pos++;
			}
		} else if (type == SegmentType.COMMENT) {
			boolean line = sql.charAt(pos) == '-';
			int end = sql.indexOf(line ? "\n" : "*/", pos + 2);
			if (end < 0 && !line) {
				throw new SQLException("Unterminated comment: " + sql.substring(start));
			}
			pos = end < 0 ? sql.length() : line ? end : end + 2;
		} else {
			if (sql.charAt(pos) == 'N') {
				pos++;
			}
			char quote = type == SegmentType.SQUARE_BRACKET_QUOTE ? ']' : sql.charAt(pos);
			pos++;
			while (true) {
				int end = sql.indexOf(quote, pos);
				if (end < 0) {
					throw new SQLException("Unterminated quoted text: " + sql.substring(start));
				}
				pos = end + 1;
				// A quote followed by the same quote is an escaped quote, and scanning goes on.
				// For 'it''s' the first hit is the doubled quote, and the second hit ends the
				// literal.
				if (pos >= sql.length() || sql.charAt(pos) != quote) {
					break;
				}
				pos++;
			}
		}
		return new SQLSegment(type, sql.substring(start, pos));
	}

	private SegmentType typeAt(int i) {
		char c = sql.charAt(i);
		char next = i + 1 < sql.length() ? sql.charAt(i + 1) : 0;
		// N starts a national literal only when it does not end a longer name, so in xN'a' the N
		// stays text and the literal starts at the quote.
		if (c == '\'' || (c == 'N' && next == '\'' && (i == 0 || !Character.isLetterOrDigit(sql.charAt(i - 1))
				&& "_@#$".indexOf(sql.charAt(i - 1)) < 0))) {
			return SegmentType.SINGLE_QUOTE;
		} else if (c == '"') {
			return SegmentType.DOUBLE_QUOTE;
		} else if (c == '[') {
			return SegmentType.SQUARE_BRACKET_QUOTE;
		} else if ((c == '-' && next == '-') || (c == '/' && next == '*')) {
			return SegmentType.COMMENT;
		}
		return SegmentType.TEXT;
	}
}
