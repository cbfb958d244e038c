/*
 * Finds calls of a named function in SQL text, skipping text inside quotes, brackets and comments.
 * Each call to next moves to the following match, after which start and end bound the name through
 * its closing parenthesis, and extendedStart and extendedEnd also take in a qualifier before the
 * name.
 */
package com.norrirex.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.SQLException;

import org.junit.jupiter.api.Test;

class FunctionFinderTest {

	/**
	 * As SqlSelectStatementModifier.replaceTableFunctions uses it: the extended range is cut out,
	 * the start..end text is kept. Calls in quotes, brackets and comments are not found.
	 */
	@Test
	void findsCallsOutsideQuotedText() throws SQLException {
		// Only two calls here count: the qualified one and the lowercase one. The others are
		// inside a literal, a comment or brackets, or are part of a longer name.
		String q = "SELECT 'OpenTable(x)' FROM \"dbo\".OpenTable('s', 'a)''b') o /* OpenTable( */ JOIN [OpenTable] p"
				+ " ON 1 = 1 JOIN MyOpenTable(1) ON 1 = 1 JOIN opentable ( 'u', (SELECT ')') ) w ON 1 = 1";
		FunctionFinder ff = new FunctionFinder(q, "OpenTable");
		assertTrue(ff.next());
		// The ')' inside the literal 'a)''b' does not close the call.
		assertEquals("OpenTable('s', 'a)''b')", q.substring(ff.start(), ff.end()));
		assertEquals("\"dbo\".OpenTable('s', 'a)''b')", q.substring(ff.extendedStart(), ff.extendedEnd()));
		assertTrue(ff.next());
		// Matching ignores case, allows spaces before the parenthesis, and counts nested
		// parentheses outside literals.
		assertEquals("opentable ( 'u', (SELECT ')') )", q.substring(ff.start(), ff.end()));
		// With no qualifier, the extended range starts at the name itself.
		assertEquals(ff.start(), ff.extendedStart());
		assertFalse(ff.next());

		FunctionFinder open = new FunctionFinder("SELECT * FROM RunReport('p'", "RunReport");
		// An unclosed call throws from next instead of returning false.
		assertThrows(SQLException.class, open::next);
	}
}
