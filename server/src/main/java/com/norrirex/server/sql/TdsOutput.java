/*
 * Encodes TDS responses into a packet buffer whose first eight bytes are reserved for the header.
 * The u8 to u64 writers append little-endian values and send a non-final packet each time the
 * buffer fills, and endMessage sends the remainder as the final packet. colMetadata and
 * stringResult record each column's TDS type, length and scale in three arrays, which row then
 * reads to encode the current ResultSet row. A result's metadata must therefore be written before
 * its rows. setOut swaps the stream, while the buffer and packet numbering carry over.
 */
package com.norrirex.server.sql;

import com.norrirex.server.sql.lang.GenBVarChar;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Writes TDS messages: tokens into packets of the negotiated size, each with the session's spid.
 */
class TdsOutput {

	static final int HEADER = 8;
	static final int TABULAR_RESULT = 0x04;

	/**
	 * TdsInput uses the same type codes when it reads parameters.
	 */
	static final int INTN = 0x26, DATEN = 0x28, TIMEN = 0x29, DATETIME2N = 0x2A, BITN = 0x68, DECIMALN = 0x6A,
			FLTN = 0x6D, NVARCHAR = 0xE7;

	static final int DONE = 0xFD, DONEINPROC = 0xFF;
	static final int DONE_FINAL = 0x00, DONE_MORE = 0x01, DONE_ERROR = 0x02, DONE_COUNT = 0x10, DONE_ATTN = 0x20;
	static final int CMD_SELECT = 0xC1;

	/**
	 * Epoch day of 0001-01-01; date() subtracts it, so that day encodes as 0.
	 */
	private static final long DAY0 = LocalDate.of(1, 1, 1).toEpochDay();

	private OutputStream out;
	private final short spid;
	private byte[] buf = new byte[4096];
	/**
	 * Writing starts after the header space; packet() fills in the header just before sending.
	 */
	private int pos = HEADER;
	/**
	 * Numbers the packets of one message; it restarts at 1 after the final packet and is written
	 * as one byte, so it wraps past 255.
	 */
	private int packetId = 1;

	/** The current result's columns: TDS type, length and scale. */
	private int[] types, lengths, scales;

	TdsOutput(OutputStream out, short spid) {
		this.out = out;
		this.spid = spid;
	}

	void setOut(OutputStream out) {
		this.out = out;
	}

	void setPacketSize(int size) {
		byte[] b = new byte[size];
		// Copies the pos bytes already buffered so a partly built packet survives; the new size
		// must be at least pos or arraycopy throws.
		System.arraycopy(buf, 0, b, 0, pos);
		buf = b;
	}

	int getPacketSize() {
		return buf.length;
	}

	TdsOutput u8(int v) throws IOException {
		// The full-buffer check runs before each byte, so a multi-byte value can be split across
		// two packets.
		if (pos == buf.length) {
			packet(TABULAR_RESULT, false);
		}
		buf[pos++] = (byte) v;
		return this;
	}

	TdsOutput u16(int v) throws IOException {
		// Low byte first: u16(0x1234) writes 0x34, then 0x12.
		return u8(v).u8(v >> 8);
	}

	TdsOutput u32(int v) throws IOException {
		return u16(v).u16(v >> 16);
	}

	TdsOutput u64(long v) throws IOException {
		return u32((int) v).u32((int) (v >> 32));
	}

	TdsOutput bytes(byte[] b) throws IOException {
		for (byte x : b) {
			u8(x);
		}
		return this;
	}

	TdsOutput ucs2(String s) throws IOException {
		// Two bytes per UTF-16 unit, so a character outside the BMP takes four bytes and counts as
		// 2 in s.length().
		return bytes(s.getBytes(StandardCharsets.UTF_16LE));
	}

	/** B_VARCHAR: length in characters as one byte, then UCS-2. */
	TdsOutput bVarChar(String s) throws IOException {
		return bytes(new GenBVarChar(s).toBytes());
	}

	/** US_VARCHAR: length in characters as two bytes, then UCS-2. */
	TdsOutput usVarChar(String s) throws IOException {
		return u16(s.length()).ucs2(s);
	}

	/**
	 * Sends the buffer as one packet of the given type; the last packet of a message has the EOM
	 * status.
	 */
	void packet(int type, boolean eom) throws IOException {
		buf[0] = (byte) type;
		buf[1] = (byte) (eom ? 1 : 0);
		// The length field is big-endian and includes the header; for example, 100 payload bytes
		// give pos 108, written as 0x00, 0x6C.
		buf[2] = (byte) (pos >> 8);
		buf[3] = (byte) pos;
		buf[4] = (byte) (spid >> 8);
		buf[5] = (byte) spid;
		buf[6] = (byte) packetId++;
		buf[7] = 0;
		out.write(buf, 0, pos);
		pos = HEADER;
		if (eom) {
			// The stream is flushed only at the end of a message; intermediate packets may stay in
			// the stream's buffer.
			out.flush();
			packetId = 1;
		}
	}

	void endMessage() throws IOException {
		packet(TABULAR_RESULT, true);
	}

	TdsOutput done(int token, int status, int curCmd, long count) throws IOException {
		// Layout: token, 2-byte status, 2-byte current command, 8-byte row count.
		return u8(token).u16(status).u16(curCmd).u64(count);
	}

	/** ERROR (0xAA) or INFO (0xAB). */
	TdsOutput message(int token, int number, int cls, String msg) throws IOException {
		String server = SqlServer.getInstance().getName().getValue();
		// Counts the bytes after the length field: number 4, state 1, class 1, message 2+2n,
		// server name 1+2n, an empty name 1, and 4 more bytes. A message "x" from server "s" gives
		// 4+1+1+4+3+1+4 = 18.
		u8(token).u16(4 + 1 + 1 + 2 + 2 * msg.length() + 1 + 2 * server.length() + 1 + 4);
		// The trailing u8(0) and u32(1) are the empty name and the 4-byte value that the length
		// above counts.
		return u32(number).u8(1).u8(cls).usVarChar(msg).bVarChar(server).u8(0).u32(1);
	}

	TdsOutput envChange(int type, String newValue, String oldValue) throws IOException {
		// Length = type byte + new value (1 + 2 per character) + old value (1 + 2 per character).
		u8(0xE3).u16(1 + 1 + 2 * newValue.length() + 1 + 2 * oldValue.length());
		return u8(type).bVarChar(newValue).bVarChar(oldValue);
	}

	/** ENVCHANGE of the SQL collation (type 7): a B_VARBYTE value, no old value. */
	TdsOutput envChange(byte[] collation) throws IOException {
		return u8(0xE3).u16(1 + 1 + collation.length + 1).u8(7).u8(collation.length).bytes(collation).u8(0);
	}

	/**
	 * COLMETADATA for a result: each java.sql type becomes the TDS type that carries its values.
	 */
	void colMetadata(ResultSetMetaData md) throws IOException, SQLException {
		// The arrays are replaced for each result, so row() always follows the most recent
		// metadata.
		int n = md.getColumnCount();
		types = new int[n];
		lengths = new int[n];
		scales = new int[n];
		u8(0x81).u16(n);
		for (int i = 0; i < n; i++) {
			// Each column starts with a 4-byte zero, then flags whose value 1 marks it as
			// nullable; an unknown nullability is treated as nullable.
			u32(0).u16(md.isNullable(i + 1) == ResultSetMetaData.columnNoNulls ? 0 : 1);
			int prec = md.getPrecision(i + 1);
			switch (md.getColumnType(i + 1)) {
			case Types.TINYINT:
			case Types.SMALLINT:
				// TINYINT and SMALLINT are both sent as 2-byte INTN.
				type(i, INTN, 2, 0).u8(2);
				break;
			case Types.INTEGER:
				type(i, INTN, 4, 0).u8(4);
				break;
			case Types.BIGINT:
				type(i, INTN, 8, 0).u8(8);
				break;
			case Types.BIT:
			case Types.BOOLEAN:
				type(i, BITN, 1, 0).u8(1);
				break;
			case Types.REAL:
			case Types.FLOAT:
			case Types.DOUBLE:
				// REAL is also sent as an 8-byte float, because row() reads every FLTN with
				// getDouble.
				type(i, FLTN, 8, 0).u8(8);
				break;
			case Types.DECIMAL:
			case Types.NUMERIC:
				// Precision outside 1..38 becomes 38, and scale is clamped to 0..precision.
				// Precision 12 with scale 4 gives length 9.
				prec = prec < 1 || prec > 38 ? 38 : prec;
				int scale = Math.max(0, Math.min(prec, md.getScale(i + 1)));
				// The length is one sign byte plus 4, 8, 12 or 16 magnitude bytes, chosen by
				// precision.
				int len = prec <= 9 ? 5 : prec <= 19 ? 9 : prec <= 28 ? 13 : 17;
				type(i, DECIMALN, len, scale).u8(len).u8(prec).u8(scale);
				break;
			case Types.DATE:
				// DATEN carries no further type bytes.
				type(i, DATEN, 3, 0);
				break;
			case Types.TIME:
				// Scale 7 gives 5 time bytes; DATETIME2N adds 3 date bytes, making 8.
				type(i, TIMEN, 5, 7).u8(7);
				break;
			case Types.TIMESTAMP:
				type(i, DATETIME2N, 8, 7).u8(7);
				break;
			default:
				// Up to 4000 characters fit a sized NVARCHAR, longer or unknown ones are NVARCHAR(MAX).
				len = prec > 0 && prec <= 4000 ? 2 * prec : 0xFFFF;
				// The maximum length is in bytes, two per character, and is followed by the
				// collation.
				type(i, NVARCHAR, len, 0).u16(len).bytes(SqlServer.COLLATION.toBytes());
			}
			bVarChar(md.getColumnLabel(i + 1));
		}
	}

	/** A result of one NVARCHAR column and one row. */
	void stringResult(String name, String value) throws IOException {
		// Sets types and lengths so row-style encoding stays consistent; scales is untouched,
		// since NVARCHAR does not use it.
		types = new int[] { NVARCHAR };
		lengths = new int[] { 8000 };
		// Metadata for one nullable NVARCHAR column with an 8000-byte maximum, the collation and
		// the column name, followed directly by its single row.
		u8(0x81).u16(1).u32(0).u16(1).u8(NVARCHAR).u16(8000).bytes(SqlServer.COLLATION.toBytes()).bVarChar(name);
		u8(0xD1).u16(2 * value.length()).ucs2(value);
	}

	private TdsOutput type(int i, int type, int length, int scale) throws IOException {
		types[i] = type;
		lengths[i] = length;
		scales[i] = scale;
		return u8(type);
	}

	/** ROW of the current row of rs, as colMetadata described it. */
	void row(ResultSet rs) throws IOException, SQLException {
		u8(0xD1);
		// Columns are written in order, and each value's encoding is chosen by the type recorded
		// for its column.
		for (int i = 0; i < types.length; i++) {
			int c = i + 1;
			switch (types[i]) {
			case INTN:
				long l = rs.getLong(c);
				// wasNull tells SQL NULL apart from 0; a length byte of 0 stands for NULL.
				if (rs.wasNull()) {
					u8(0);
				} else if (lengths[i] == 2) {
					u8(2).u16((int) l);
				} else if (lengths[i] == 4) {
					u8(4).u32((int) l);
				} else {
					u8(8).u64(l);
				}
				break;
			case BITN:
				Object o = rs.getObject(c);
				if (o == null) {
					u8(0);
				} else {
					String s = o.toString();
					// Any value whose text is not "0" or "false" (in any case) becomes 1, so
					// "true", "1" and "2" all give 1.
					u8(1).u8(s.equals("0") || s.equalsIgnoreCase("false") ? 0 : 1);
				}
				break;
			case FLTN:
				double d = rs.getDouble(c);
				if (rs.wasNull()) {
					u8(0);
				} else {
					u8(8).u64(Double.doubleToLongBits(d));
				}
				break;
			case DECIMALN:
				BigDecimal bd = rs.getBigDecimal(c);
				if (bd == null) {
					u8(0);
				} else {
					// Rounds to the column's scale: 120.505 at scale 2 becomes 120.51, with
					// unscaled value 12051.
					BigInteger v = bd.setScale(scales[i], RoundingMode.HALF_UP).unscaledValue();
					u8(lengths[i]).u8(v.signum() < 0 ? 0 : 1);
					// toByteArray is big-endian; the loop writes it low byte first and pads with
					// zeros up to lengths[i] - 1 bytes.
					byte[] be = v.abs().toByteArray();
					for (int k = 0; k < lengths[i] - 1; k++) {
						u8(k < be.length ? be[be.length - 1 - k] : 0);
					}
				}
				break;
			case DATEN:
				java.sql.Date date = rs.getDate(c);
				if (date == null) {
					u8(0);
				} else {
					u8(3).date(date.toLocalDate());
				}
				break;
			case TIMEN:
				java.sql.Time time = rs.getTime(c);
				if (time == null) {
					u8(0);
				} else {
					u8(5).time(time.toLocalTime().toNanoOfDay());
				}
				break;
			case DATETIME2N:
				java.sql.Timestamp ts = rs.getTimestamp(c);
				if (ts == null) {
					u8(0);
				} else {
					LocalDateTime ldt = ts.toLocalDateTime();
					// DATETIME2N writes the time first, then the date.
					u8(8).time(ldt.toLocalTime().toNanoOfDay()).date(ldt.toLocalDate());
				}
				break;
			default:
				String s = rs.getString(c);
				if (lengths[i] != 0xFFFF) {
					if (s == null) {
						// A sized string marks NULL with the length 0xFFFF.
						u16(0xFFFF);
					} else {
						u16(2 * s.length()).ucs2(s);
					}
				} else if (s == null) {
					// A PLP total length of -1 marks NULL.
					u64(-1L);
				} else {
					// PLP: the total length, one chunk, then the terminator.
					u64(2L * s.length());
					if (s.length() > 0) {
						u32(2 * s.length()).ucs2(s);
					}
					u32(0);
				}
			}
		}
	}

	private TdsOutput date(LocalDate d) throws IOException {
		// Days since 0001-01-01, of which the low three bytes are written.
		int days = (int) (d.toEpochDay() - DAY0);
		return u16(days).u8(days >> 16);
	}

	/** Time of day in units of 100 ns (scale 7), five bytes. */
	private TdsOutput time(long nanos) throws IOException {
		// Noon is 43,200,000,000,000 ns, which is 432,000,000,000 units; that exceeds 32 bits, so
		// the fifth byte carries bits 32 to 39.
		long t = nanos / 100;
		return u32((int) t).u8((int) (t >> 32));
	}
}
