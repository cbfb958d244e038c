package com.norrirex.util;

import java.sql.SQLException;

/**
 * Finds the calls of one function in SQL text.
 */
public class FunctionFinder {

	public FunctionFinder(String query, String functionName) {
	}

	public boolean next() throws SQLException {
		throw new UnsupportedOperationException("Not implemented until issue #4.");
	}

	public int start() {
		throw new UnsupportedOperationException("Not implemented until issue #4.");
	}

	public int end() {
		throw new UnsupportedOperationException("Not implemented until issue #4.");
	}

	public int extendedStart() {
		throw new UnsupportedOperationException("Not implemented until issue #4.");
	}

	public int extendedEnd() {
		throw new UnsupportedOperationException("Not implemented until issue #4.");
	}
}
