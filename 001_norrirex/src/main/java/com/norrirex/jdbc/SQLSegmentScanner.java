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

	public SQLSegmentScanner(String sql) {
		throw new UnsupportedOperationException("Not implemented until issue #4.");
	}

	public SQLSegment next() throws SQLException {
		throw new UnsupportedOperationException("Not implemented until issue #4.");
	}
}
