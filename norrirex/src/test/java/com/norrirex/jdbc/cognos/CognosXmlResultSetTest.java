/*
 * Builds a CognosXmlResultSet straight from an XML dataset string and checks how metadata items
 * map to JDBC column names, types, precision and scale, and how row values convert through the
 * typed getters. A row with fewer values than columns reads the missing ones as NULL, and a
 * dataset with no metadata section is rejected when it is built.
 */
package com.norrirex.jdbc.cognos;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Locale;

import org.junit.jupiter.api.Test;

class CognosXmlResultSetTest {

	@Test
	void readsXmlDataset() throws SQLException {
		// The first name has surrounding spaces, and the second repeats it in upper case, to test
		// trimming and how duplicates are labelled.
		String xml = "<dataset><metadata>" //
				+ "<item name=' Name ' type='xs:string' length='10'/>" //
				+ "<item name='NAME' type='xs:decimal' precision='50' scale='2'/>" //
				+ "<item name='d' type='xs:date'/><item name='ts' type='xs:dateTime'/><item name='t' type='xs:time'/>" //
				+ "<item name='i' type='xs:int'/><item name='l' type='xs:long'/><item name='x' type='xs:double'/>" //
				+ "<item name='b' type='xs:boolean'/>" //
				+ "</metadata><data>" //
				+ "<row><value>a</value><value>1234.5</value><value>2018-04-03</value><value>2018-04-03T10:11:12</value>"
				+ "<value>10:11:12</value><value>7</value><value>8</value><value>1.5</value><value>true</value></row>" //
				+ "<row><value>b</value></row>" //
				+ "</data></dataset>";
		try (CognosXmlResultSet rs = new CognosXmlResultSet(null, new StringReader(xml), Locale.ENGLISH)) {
			ResultSetMetaData md = rs.getMetaData();
			assertEquals(9, md.getColumnCount());
			assertEquals("Name", md.getColumnName(1));
			// xs:string becomes NVARCHAR, and its length attribute is reported as the precision,
			// 10.
			assertEquals(Types.NVARCHAR, md.getColumnType(1));
			assertEquals(10, md.getPrecision(1));
			// The repeat of "Name", which differs only in case, gets the label "NAME 2".
			assertEquals("NAME 2", md.getColumnLabel(2));
			assertEquals(Types.DECIMAL, md.getColumnType(2));
			// A precision of 50 is reported as 38.
			assertEquals(38, md.getPrecision(2));
			assertEquals(2, md.getScale(2));
			assertEquals(Types.TIMESTAMP, md.getColumnType(4));

			assertTrue(rs.next());
			assertEquals(1, rs.getRow());
			// Lookup by label ignores case; with the duplicate present, "name" resolves to column
			// 1.
			assertEquals("a", rs.getString("name"));
			assertEquals(new BigDecimal("1234.5"), rs.getBigDecimal(2));
			assertEquals(Date.valueOf("2018-04-03"), rs.getDate(3));
			assertEquals(Timestamp.valueOf("2018-04-03 10:11:12"), rs.getTimestamp(4));
			assertEquals(Time.valueOf("10:11:12"), rs.getTime(5));
			// xs:int yields an Integer object, so it equals the boxed 7.
			assertEquals(7, rs.getObject(6));
			assertEquals(8L, rs.getLong("l"));
			assertEquals(1.5, rs.getDouble(8));
			assertEquals(true, rs.getObject(9));
			assertFalse(rs.wasNull());

			// A short row: the missing values are NULL.
			assertTrue(rs.next());
			assertEquals("b", rs.getString(1));
			assertNull(rs.getBigDecimal(2));
			assertTrue(rs.wasNull());
			// A missing value read with getInt gives 0, as JDBC does for NULL.
			assertEquals(0, rs.getInt(6));
			assertFalse(rs.next());
			// Calling next again past the end stays false instead of throwing.
			assertFalse(rs.next());
			// Reading a value after the last row throws.
			assertThrows(SQLException.class, () -> rs.getString(1));
		}
		assertThrows(SQLException.class,
				() -> new CognosXmlResultSet(null, new StringReader("<dataset><data/></dataset>"), Locale.ENGLISH));
	}
}
