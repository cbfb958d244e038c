/*
 * Checks CsvResultSet against German-formatted text with semicolon separators and double-quote
 * qualifiers. It covers quoted separators, empty and null markers, and numbers read with the
 * locale's separators. It also covers date, time and timestamp parsing through pattern lists, the
 * order those lists keep, and SQLException for unparseable values and out-of-range columns. A
 * second reader with '|' as terminator checks that a terminator inside a quoted value does not end
 * the record.
 */
package com.norrirex.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class CsvResultSetTest {

	/**
	 * The column's name and label are both set to the given name, with the data type built from
	 * the JDBC type code; the first argument stays null.
	 */
	private static JdbcColumn col(String name, int type) {
		return new JdbcColumn(null, name, name, JdbcDataType.createDataType(type));
	}

	private static SimpleDateFormat f(String pattern) {
		return new SimpleDateFormat(pattern);
	}

	@Test
	void readsGermanCsv() throws SQLException {
		String csv = "name;n;d;t;ts;dec\n" //
				+ "\"a;b\";1.234,5;03.04.2018;10:11;2018-04-03 10:11:12;1.234,56\n" //
				+ ";;;;;\n" //
				+ "\\0;/0;x;x;x;x\n";
		JdbcResultSetMetaData md = new JdbcResultSetMetaData(Arrays.asList(col("name", Types.VARCHAR), col("n", Types.DOUBLE),
				col("d", Types.DATE), col("t", Types.TIME), col("ts", Types.TIMESTAMP), col("dec", Types.DECIMAL)));
		// With the flag set, the header line is not returned as a row, so the first next() already
		// yields the row that starts with the quoted a;b value.
		try (CsvResultSet rs = new CsvResultSet(null, md, new StringReader(csv), ';', "\n", '"', true, Locale.GERMANY)) {
			rs.setDateParsers(Arrays.<DateFormat>asList(f("dd.MM.yyyy"), f("yyyy-MM-dd")));
			rs.setTimeParsers(Arrays.<DateFormat>asList(f("HH:mm"), f("HH:mm:ss")));
			rs.setTimestampParsers(Arrays.<DateFormat>asList(f("yyyy-MM-dd"), f("yyyy-MM-dd HH:mm:ss")));
			// The finest pattern is tried first.
			assertEquals("HH:mm:ss", ((SimpleDateFormat) rs.getTimeParsers().get(0)).toPattern());

			assertTrue(rs.next());
			assertEquals("a;b", rs.getString(1));
			// With Locale.GERMANY, '.' groups digits and ',' marks the decimal, so 1.234,5 reads
			// as 1234.5. The lookup by "N" finds the column declared "n", so names match ignoring
			// case.
			assertEquals(1234.5, rs.getDouble("N"));
			assertEquals(Date.valueOf("2018-04-03"), rs.getDate(3));
			// The parser that read the value moves ahead only of those as fine as it, so the finer
			// yyyy-MM-dd stays first.
			assertEquals("yyyy-MM-dd", ((SimpleDateFormat) rs.getDateParsers().get(0)).toPattern());
			assertEquals(Time.valueOf("10:11:00"), rs.getTime(4));
			assertEquals(Timestamp.valueOf("2018-04-03 10:11:12"), rs.getTimestamp(5));
			assertEquals(new BigDecimal("1234.56"), rs.getBigDecimal(6));

			assertTrue(rs.next());
			// An empty field is an empty string for a VARCHAR column, but null for the DOUBLE and
			// DATE columns, which also sets wasNull.
			assertEquals("", rs.getString(1));
			assertNull(rs.getObject(2));
			assertTrue(rs.wasNull());
			assertNull(rs.getDate(3));

			assertTrue(rs.next());
			// The \0 marker reads as a null string. The /0 marker in the DOUBLE column gives 0
			// with wasNull true. Each x fails to parse, and column 7 lies beyond the six declared
			// columns, so all of those calls throw.
			assertNull(rs.getString(1));
			assertEquals(0, rs.getDouble(2));
			assertTrue(rs.wasNull());
			assertThrows(SQLException.class, () -> rs.getDate(3));
			assertThrows(SQLException.class, () -> rs.getTime(4));
			assertThrows(SQLException.class, () -> rs.getTimestamp(5));
			assertThrows(SQLException.class, () -> rs.getBigDecimal(6));
			assertThrows(SQLException.class, () -> rs.getInt(7));
			assertFalse(rs.next());
		}
		// Another terminator ends records too, but not inside a qualified value. A date-only value
		// does not put the coarse pattern before the finer one, so the next value keeps its time.
		JdbcResultSetMetaData md2 = new JdbcResultSetMetaData(Arrays.asList(col("ts", Types.TIMESTAMP), col("s", Types.VARCHAR)));
		try (CsvResultSet rs = new CsvResultSet(null, md2, new StringReader("ts,s|2018-04-03,\"a|b\"|2018-04-04 10:11:12,c|"), ',', "|",
				'"', true, Locale.GERMANY)) {
			rs.setTimestampParsers(Arrays.<DateFormat>asList(f("yyyy-MM-dd"), f("yyyy-MM-dd HH:mm:ss")));
			assertTrue(rs.next());
			// A date-only value read by the coarser pattern gives a timestamp at midnight.
			assertEquals(Timestamp.valueOf("2018-04-03 00:00:00"), rs.getTimestamp(1));
			assertEquals("a|b", rs.getString(2));
			assertTrue(rs.next());
			assertEquals(Timestamp.valueOf("2018-04-04 10:11:12"), rs.getTimestamp(1));
			assertFalse(rs.next());
		}
	}
}
