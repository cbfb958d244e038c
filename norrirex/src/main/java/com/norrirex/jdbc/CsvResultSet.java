/*
 * Reads delimited text as JDBC result rows. The constructor turns a custom record terminator into
 * line breaks, skips an optional header and opens a Commons CSV parser. After that, hasNext and
 * doNext step through its records, and getCellValue converts one field of the current record.
 * Empty text and marker strings become null. Date, time and timestamp fields go through lists of
 * DateFormat parsers that reorder themselves as values are read. All other types go to the
 * inherited parseValue, after the locale-based number formats are set here, and doClose releases
 * the parser.
 */
package com.norrirex.jdbc;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVParser;
import org.apache.commons.csv.CSVRecord;
import org.apache.commons.csv.QuoteMode;
import org.apache.log4j.Logger;

public class CsvResultSet extends ARFJdbcResultSet {

    private static final Logger LOGGER = Logger.getLogger(CsvResultSet.class);

    /**
     * The order of these parser lists changes while rows are read, because getCellValue moves the
     * parser that last succeeded to the front of those with its precision. Finer ones stay first.
     */
    private List<DateFormat> dateParsers = new ArrayList<>();

    /**
     * Same rules as dateParsers, applied to Types.TIME columns.
     */
    private List<DateFormat> timeParsers = new ArrayList<>();

    /**
     * Same rules as dateParsers, applied to Types.TIMESTAMP columns.
     */
    private List<DateFormat> timestampParsers = new ArrayList<>();

    private CSVParser csvParser;

    /**
     * hasNext and doNext only delegate to this iterator, so it must be set before the first row is
     * requested.
     */
    private Iterator<CSVRecord> recordIt;

    /**
     * getCellValue reads fields from this record. It is null until the first doNext and again
     * after doClose.
     */
    private CSVRecord currRecord;

    public CsvResultSet(Statement parentStmt, ResultSetMetaData rsMetaData, Reader reader, Character delimiter, String terminator,
            Character qualifier, boolean hasHeader, Locale locale) throws SQLException {
        super(parentStmt, rsMetaData);

        if (LOGGER.isDebugEnabled()) {
            // Carriage returns and line feeds in the terminator are spelled out as CR and LF so
            // the log entry stays on one line.
            LOGGER.debug(String.format("%s<ini>(parentStmt = %s, rsMetaData = %s, reader = %s, delimiter = %s, terminator = %s, qualifier = %s, hasHeader = %s, locale = %s)",
                    CsvResultSet.class.getSimpleName(), parentStmt, rsMetaData, reader, delimiter, terminator.replaceAll("\\r", "CR").replaceAll("\\n", "LF"), qualifier, hasHeader, locale));
        }

        try {
            // The parser and readLine end records at line breaks only, so another terminator
            // becomes one, except inside qualified values.
            if (!terminator.matches("\r\n|\n|\r")) {
                // The whole input is read into memory once, then rebuilt with a line feed in place
                // of each terminator found outside qualified values.
                StringWriter out = new StringWriter();
                reader.transferTo(out);
                String text = out.toString();
                StringBuilder lines = new StringBuilder();
                boolean qualified = false;
                for (int i = 0; i < text.length(); i++) {
                    char ch = text.charAt(i);
                    // Each qualifier character flips the state, so a doubled qualifier inside a
                    // value flips twice and stays qualified. With terminator ; and qualifier " the
                    // text a;"x;y";b becomes three lines: a, "x;y" and b.
                    qualified ^= qualifier != null && ch == qualifier;
                    if (!qualified && text.startsWith(terminator, i)) {
                        lines.append('\n');
                        // Skips the rest of the terminator, since the loop's own increment passes
                        // its last character; for a two-character terminator, i advances by 1 here
                        // and by 1 more in the loop.
                        i += terminator.length() - 1;
                    } else {
                        lines.append(ch);
                    }
                }
                reader = new StringReader(lines.toString());
            }

            // An existing BufferedReader is used as is, so no second buffer is placed over it.
            BufferedReader br = (reader instanceof BufferedReader) ? (BufferedReader) reader : new BufferedReader(reader);

            if (hasHeader) {
                // The header must be consumed before the CSV parser is built on the same reader,
                // or it would come back as the first record; it is skipped as one physical line.
                br.readLine(); // Read and skip header.
            }

            //@formatter:off
            CSVFormat csvFormat = CSVFormat.DEFAULT
                                    .withDelimiter(delimiter)
                                    .withRecordSeparator(terminator)
                                    .withQuote(qualifier)
                                    .withQuoteMode(QuoteMode.MINIMAL)
                                    .withIgnoreEmptyLines(false);
            //@formatter:on            

            csvParser = new CSVParser(br, csvFormat);
            csvParser.getRecordNumber();
            // Records are pulled lazily from this iterator. Because the format keeps empty lines,
            // a blank line comes back as a record instead of being skipped.
            recordIt = csvParser.iterator();
            currRecord = null;

            // Numbers are read with the locale's symbols, so with Locale.GERMANY the text 1,5
            // means one and a half.
            setNumberFormat(NumberFormat.getInstance(locale));
            DecimalFormat decimalFormat = new DecimalFormat();
            decimalFormat.setDecimalFormatSymbols(new DecimalFormatSymbols(locale));
            // Parsing yields BigDecimal values, so decimal text is not rounded through double.
            decimalFormat.setParseBigDecimal(true);
            setDecimalFormat(decimalFormat);
        } catch (IOException e) {
            // I/O failures while buffering the input, skipping the header or opening the parser
            // surface as SQLException.
            throw new SQLException(e);
        }
    }

    public List<DateFormat> getDateParsers() {
        // Read-only view of the live list, so its order follows the reordering done by
        // getCellValue.
        return Collections.unmodifiableList(dateParsers);
    }

    /**
     * Replaces the list with a copy of the given formats, sorted finest first. Null or an empty
     * list throws NullPointerException and leaves the current list unchanged. Every element must
     * be a SimpleDateFormat, or sort throws ClassCastException.
     */
    public void setDateParsers(List<DateFormat> dateFormats) {
        if (dateFormats == null || dateFormats.size() == 0)
            throw new NullPointerException("Parameter dateFormats is null or empty.");

        dateParsers.clear();
        dateParsers.addAll(dateFormats);
        sort(dateParsers);
    }

    public List<DateFormat> getTimeParsers() {
        return Collections.unmodifiableList(timeParsers);
    }

    /**
     * Same contract as setDateParsers, for time values.
     */
    public void setTimeParsers(List<DateFormat> timeFormats) {
        if (timeFormats == null || timeFormats.size() == 0)
            throw new NullPointerException("Parameter timeFormats is null or empty.");

        timeParsers.clear();
        timeParsers.addAll(timeFormats);
        sort(timeParsers);
    }

    public List<DateFormat> getTimestampParsers() {
        return Collections.unmodifiableList(timestampParsers);
    }

    /**
     * Same contract as setDateParsers, for timestamp values.
     */
    public void setTimestampParsers(List<DateFormat> timestampFormats) {
        if (timestampFormats == null || timestampFormats.size() == 0)
            throw new NullPointerException("Parameter timestampFormats is null or empty.");

        timestampParsers.clear();
        timestampParsers.addAll(timestampFormats);
        sort(timestampParsers);
    }

    @Override
    protected boolean hasNext() throws SQLException {
        return recordIt.hasNext();
    }

    @Override
    protected void doNext() throws SQLException {
        currRecord = recordIt.next();
    }

    @Override
    protected void doClose() throws SQLException {
        try {
            // The record and iterator are dropped before closing. If close fails, csvParser stays
            // set and the IOException is rethrown as SQLException.
            currRecord = null;
            recordIt = null;
            csvParser.close();
            csvParser = null;
        } catch (IOException e) {
            throw new SQLException(e);
        }
    }

    @Override
    protected Object getCellValue(int columnIndex, int type) throws SQLException {
        // Records may differ in field count, so the range is checked against the current record.
        // currRecord must already be set by a doNext call.
        if (columnIndex < 1 || columnIndex > currRecord.size())
            throw new SQLException(String.format("Column index %d is out of range 1 to %s, row number %d.",
                    columnIndex, currRecord.size(), getRow()));

        // JDBC columns are 1-based; record fields are 0-based.
        String str = currRecord.get(columnIndex - 1);

        if (str == null || str.length() == 0) {
            return JdbcDataType.isString(type) ? str : null; // Empty value is null for non-string data types.
        }

        // The two-character text backslash zero marks null in string columns, while an empty
        // string stays a value.
        if (JdbcDataType.isString(type) && "\\0".equals(str))
            return null;

        // Likewise, /0 marks null in numeric columns.
        if (JdbcDataType.isNumber(type) && str.equals("/0"))
            return null;

        // The parser that succeeds is moved to the front so it is tried first next time.
        if (type == Types.DATE && dateParsers.size() > 0) {
            for (int i = 0; i < dateParsers.size(); i++) {
                try {
                    // Example: with parsers [yyyy-MM-dd HH:mm, yyyy-MM-dd], the value 2018-05-01
                    // fails the first and matches the second. It is moved to index 0, but sort
                    // puts it back second, because its rank 6 is coarser than rank 3.
                    java.sql.Date d = new java.sql.Date(dateParsers.get(i).parse(str).getTime());
                    // Move-to-front: for a file in a single format, after the first row usually
                    // only one parse attempt is needed. The stable sort puts finer patterns back
                    // first, so a coarse one never parses a prefix of a finer value.
                    dateParsers.add(0, dateParsers.remove(i));
                    sort(dateParsers);
                    return d;
                } catch (ParseException e) {
                    // Only the last parser's failure ends the loop; an earlier failure moves on to
                    // the next index.
                    if (i < dateParsers.size() - 1)
                        continue;
                    // After a total failure the current head is rotated to the end of those with
                    // its precision, so a different one of them leads on the next value. All
                    // parsers are kept.
                    dateParsers.add(dateParsers.remove(0));
                    sort(dateParsers);
                    throw new SQLException(String.format("Failed to parse date value '%s'.", str), e);
                }
            }
        } else if (type == Types.TIME && timeParsers.size() > 0) {
            // Same move-to-front and rotation scheme as for dates, applied to timeParsers.
            for (int i = 0; i < timeParsers.size(); i++) {
                try {
                    java.sql.Time t = new java.sql.Time(timeParsers.get(i).parse(str).getTime());
                    timeParsers.add(0, timeParsers.remove(i));
                    sort(timeParsers);
                    return t;
                } catch (ParseException e) {
                    if (i < timeParsers.size() - 1)
                        continue;

                    timeParsers.add(timeParsers.remove(0));
                    sort(timeParsers);
                    throw new SQLException(String.format("Failed to parse time value '%s'.", str));
                }
            }
        } else if (type == Types.TIMESTAMP && timestampParsers.size() > 0) {
            // Same scheme again for timestampParsers.
            for (int i = 0; i < timestampParsers.size(); i++) {
                try {
                    java.sql.Timestamp ts = new java.sql.Timestamp(timestampParsers.get(i).parse(str).getTime());
                    timestampParsers.add(0, timestampParsers.remove(i));
                    sort(timestampParsers);
                    return ts;
                } catch (ParseException e) {
                    if (i < timestampParsers.size() - 1)
                        continue;

                    timestampParsers.add(timestampParsers.remove(0));
                    sort(timestampParsers);
                    throw new SQLException(String.format("Failed to read timestamp value '%s'.", str));
                }
            }
        }

        // Other types, and temporal types whose parser list is empty, are converted by the
        // inherited parseValue.
        return super.parseValue(str, columnIndex, type);
    }

    /**
     * Stable sort by precision rank, lowest first. Equal ranks keep their current order, which the
     * move-to-front and rotation steps in getCellValue rely on.
     */
    private static void sort(List<DateFormat> formats) {
        formats.sort(new Comparator<DateFormat>() {

            @Override
            public int compare(DateFormat df1, DateFormat df2) {
                // Ranks are small non-negative ints, so the subtraction cannot overflow. A pattern
                // of unknown rank 0 sorts ahead of every other.
                return getPrecision((SimpleDateFormat) df1) - getPrecision((SimpleDateFormat) df2);
            }

            // 1 = ms, 2 = s, 3 = min, 4 = H, 5 = h, 6 = d > 0, 7 = M > 0, 8 = y > 0, 0 = don't know.
            private int getPrecision(SimpleDateFormat sdf) {
                    // The checks run from finest to coarsest and the first hit wins; yyyy-MM-dd
                    // HH:mm:ss matches s and ranks 2 even though it also contains m, H and d.
                    String p = sdf.toPattern();
                    if (p.indexOf('S') > -1)
                        return 1;
                    if (p.indexOf('s') > -1)
                        return 2;
                    if (p.indexOf('m') > -1)
                        return 3;
                    if (p.indexOf('H') > -1)
                        return 4;
                    if (p.indexOf('h') > -1)
                        return 5;
                    // The d, M and y tests need the letter past index 0; yyyy-MM-dd ranks 6
                    // through the d at index 8.
                    if (p.indexOf('d') > 0)
                        return 6;
                    if (p.indexOf('M') > 0)
                        return 7;
                    if (p.indexOf('y') > 0)
                        return 8;

                    return 0;
            }
        });
    }

}
