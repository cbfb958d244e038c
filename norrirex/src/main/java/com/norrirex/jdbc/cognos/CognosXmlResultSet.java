/*
 * Exposes a Cognos XML report output as a JDBC result set by reading it forward with a StAX stream
 * reader. The constructor sets locale-based number formats and a timestamp pattern, opens the
 * reader, and calls getColumns, which reads the metadata block and leaves the stream positioned
 * after it. Rows are then read one at a time. hasNext moves to the next tag and reports whether it
 * opens a row, doNext copies that row's value texts into the shared currRecord array, and
 * getCellValue converts one of those texts. doClose closes the stream reader and then the
 * underlying Reader.
 */
package com.norrirex.jdbc.cognos;

import com.norrirex.jdbc.ARFJdbcResultSet;
import com.norrirex.jdbc.JdbcDataType;
import com.norrirex.jdbc.JdbcResultSetMetaData;
import com.norrirex.jdbc.SQLUtils;

import java.io.Reader;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import org.apache.log4j.Logger;

class CognosXmlResultSet extends ARFJdbcResultSet {
	private static final Logger LOGGER = Logger.getLogger(CognosXmlResultSet.class);

	private Reader reader = null;
	private XMLStreamReader xmlReader = null;
	/**
	 * One slot per column, in metadata order, holding the current row's cell texts; the array is
	 * reused for every row.
	 */
	private String[] currRecord = null;

	public CognosXmlResultSet(Statement parentStmt, Reader reader, Locale locale) throws SQLException {
		setParentStatement(parentStmt);
		setNumberFormat(NumberFormat.getInstance(locale));
		DecimalFormat decimalFormat = new DecimalFormat();
		decimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(locale));
		// With this set, parsing returns BigDecimal values rather than Long or Double.
		decimalFormat.setParseBigDecimal(true);
		setDecimalFormat(decimalFormat);
		// Timestamps are expected with a literal T separator, and with no fractional seconds or
		// zone.
		setTimestampFormat(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss"));

		this.reader = reader;
		XMLInputFactory inputFactory = XMLInputFactory.newInstance();
		// do not resolve external entities from the report output
		inputFactory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);

		try {
			xmlReader = inputFactory.createXMLStreamReader(reader);
		} catch (XMLStreamException e) {
			throw new SQLException("Faild to read output xml.", e);
		}

		// This call must run before any row is read, because it consumes the stream up to and past
		// the end of the metadata block.
		List<CognosColumn> columns = getColumns();

		setMetaData(new JdbcResultSetMetaData(columns));

		currRecord = new String[columns.size()];
	}

	List<CognosColumn> getColumns() throws SQLException {
		List<CognosColumn> columns = new ArrayList<CognosColumn>();
		TreeMap<String, Integer> nameCounts = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);

		try {
			// From the document start, the first nextTag lands on the root element and the second
			// on its first child element, which must be named metadata.
			xmlReader.nextTag(); // consume startTag
			xmlReader.nextTag(); // consume <metadata>
			if (!xmlReader.getLocalName().equalsIgnoreCase("metadata")) {
				throw new SQLException(String.format(
						"Unexpected element tag '%s', please make sure report contains only a list object.",
						xmlReader.getLocalName()));
			}

			// Every item start element inside metadata becomes one column; other events are
			// stepped over by the next call at the bottom of the loop.
			while (xmlReader.hasNext()) {
				if (xmlReader.isStartElement()) {
					if (xmlReader.getLocalName().equals("item")) {
						String name = null;
						String type = null;
						int length = 0;
						int precision = 0;
						int scale = 0;

						// Unknown attributes are ignored. A non-numeric length, precision or scale
						// raises NumberFormatException rather than SQLException.
						for (int i = 0; i < xmlReader.getAttributeCount(); i++) {
							switch (xmlReader.getAttributeLocalName(i)) {
							case "name":
								name = SQLUtils.trimIdentifier(xmlReader.getAttributeValue(i));
								break;
							case "type":
								type = xmlReader.getAttributeValue(i);
								break;
							case "length":
								length = Integer.parseInt(xmlReader.getAttributeValue(i));
								break;
							case "precision":
								precision = Integer.parseInt(xmlReader.getAttributeValue(i));
								break;
							case "scale":
								scale = Integer.parseInt(xmlReader.getAttributeValue(i));
								break;
							}
						}

						int jDataType = XmlDataType.fromXmlTypeName(type).sqlType();
						// A missing, zero or negative length, precision or scale falls back to the
						// default for that SQL type.
						length = length <= 0 ? JdbcDataType.getDefaultPrecision(jDataType) : length;
						precision = precision <= 0 ? JdbcDataType.getDefaultPrecision(jDataType) : precision;
						scale = scale <= 0 ? JdbcDataType.getDefaultScale(jDataType) : scale;

						int precisionLimit = JdbcDataType.getPrecisionLimit(jDataType);
						// For character types the length becomes the precision and is capped at
						// the type's limit; with a limit of 4000, a length of 5000 gives precision
						// 4000. Other types keep their defaulted precision and scale as they are.
						switch (jDataType) {
						case Types.VARCHAR:
						case Types.NVARCHAR:
						case Types.NCHAR:
						case Types.CHAR:
							precision = length;
							if (precision > precisionLimit) {
								LOGGER.warn(String.format("Length %d of field %s is greater than limitation, set it to %d, ",
										precision, name, precisionLimit));
								precision = precisionLimit;
							}
							break;
						case Types.DECIMAL:
						case Types.NUMERIC: {
							if (precision > precisionLimit) {
								LOGGER.warn(
										String.format(
												"Precision %d of field %s is greater than limitation, set it to %d, ",
												precision, name, precisionLimit));
								precision = precisionLimit;
							}
							// The scale is clamped after the precision cap, so precision 10 with
							// scale 12 ends as scale 10.
							if (scale > precision) {
								LOGGER.warn(String.format(
										"Scale %d of field %s is greater than precision, set it to %d, ", scale, name,
										precision));
								scale = precision;
							}
						}
						}

						// avoid duplication of column names
						Integer count = nameCounts.get(name);
						if (count == null) {
							nameCounts.put(name, new Integer(1));
						} else {
							count = new Integer(count + 1);
							nameCounts.put(name, count);
							name += " " + count.intValue();
						}

						CognosColumn col = new CognosColumn(null, name,
								JdbcDataType.createDataType(jDataType, precision, scale), name, ColumnUsage.unknown,
								ColumnType.reportField,
								-1);
						columns.add(col);
					}
				} else if (xmlReader.isEndElement() && xmlReader.getLocalName().equals("metadata")) {
					// This leaves the reader on the tag that follows the metadata block, so the
					// first hasNext call moves past that tag before testing for a row.
					xmlReader.nextTag(); // consume </metadata>

					break;
				}

				xmlReader.next();
			}

		} catch (XMLStreamException e) {
			throw new SQLException("Faild to extract column information from Cognos output xml.", e);
		}

		return columns;
	}

	@Override
	protected boolean hasNext() throws SQLException {
		try {
			xmlReader.nextTag();

			return xmlReader.isStartElement() && xmlReader.getLocalName().toUpperCase().equals("ROW");
		} catch (XMLStreamException e) {
			throw new SQLException(e);
		}

	}

	@Override
	protected void doNext() throws SQLException {
		try {
			int idx = 0;

			while (xmlReader.hasNext()) {
				if (xmlReader.isStartElement()) {
					if (xmlReader.getLocalName().toUpperCase().equals("VALUE")) {
						currRecord[idx++] = xmlReader.getElementText();
					}
				} else if (xmlReader.isEndElement()) {
					if (xmlReader.getLocalName().toUpperCase().equals("ROW")) {
						break;
					}
				}

				xmlReader.next();
			}

			// Slots that this row did not fill are cleared; a row with two values in a
			// three-column result leaves the third slot null.
			for (int i = idx; i < currRecord.length; i++) {
				currRecord[i] = null;
			}

		} catch (XMLStreamException e) {
			throw new SQLException(e);
		}
	}

	@Override
	protected void doClose() throws SQLException {
		SQLException sqle = null;

		try {
			xmlReader.close();
		} catch (XMLStreamException xe) {
			sqle = new SQLException(xe);
		} finally {
			try {
				reader.close();
			} catch (Exception ioe) {
				if (sqle == null) {
					sqle = new SQLException(ioe);
				}
			}
		}

		if (sqle != null) {
			throw sqle;
		}
	}

	@Override
	protected Object getCellValue(int columnIndex, int type) throws SQLException {
		// Column indexes are 1-based, as in JDBC.
		if (columnIndex < 1 || columnIndex > currRecord.length) {
			throw new SQLException(
					String.format("Column index %d is out of range 1 to %s.", columnIndex, currRecord.length));
		}

		String cellText = currRecord[columnIndex - 1];

		// Missing or empty text is read as SQL NULL for every type.
		if (cellText == null || cellText.length() == 0) {
			return null;
		}

		// These marker texts mean NULL only for the type group they are checked against; otherwise
		// the text goes to parseValue.
		if (JdbcDataType.isString(type) && "\\0".equals(cellText)) {
			return null;
		}
		if (JdbcDataType.isNumber(type) && cellText.equals("/0")) {
			return null;
		}

		return parseValue(cellText, columnIndex, type);
	}
}
