/*
 * Decodes one RPC parameter from a ByteBuffer positioned at its TYPE_INFO. value reads the type
 * byte, then reads or skips that type's length, precision, scale or collation bytes, and turns the
 * value into a Java object. A zero length, a 0xFFFF length or a -1 PLP length means NULL.
 * Multi-byte fields use the buffer's own byte order. The position is left just past the value, so
 * consecutive parameters are read by repeated calls.
 */
package com.norrirex.server.sql;

import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;

/**
 * Reads the typed values of RPC parameters: TYPE_INFO, then the value.
 */
class TdsInput {

	/**
	 * Base of date(): the three date bytes count days from this day.
	 */
	private static final LocalDate DAY0 = LocalDate.of(1, 1, 1);

	/** One TYPE_INFO and its value as a Java object; null for NULL. */
	static Object value(ByteBuffer b) throws SQLException {
		int type = b.get() & 0xFF;
		switch (type) {
		case TdsOutput.INTN:
		case TdsOutput.BITN:
		case TdsOutput.FLTN:
		case 0x6F: // DATETIMEN
			// Skips the maximum-length byte; the actual length that follows decides the value's
			// size.
			b.get();
			int len = b.get() & 0xFF;
			if (len == 0) {
				return null;
			} else if (type == TdsOutput.BITN) {
				return b.get() != 0;
			} else if (type == TdsOutput.FLTN) {
				// A 4-byte float is widened, so every FLTN comes back as a Double.
				return len == 4 ? (double) b.getFloat() : b.getDouble();
			} else if (type == 0x6F) {
				LocalDateTime t = LocalDate.of(1900, 1, 1).atStartOfDay();
				// Length 4 holds days and minutes since 1900-01-01. Length 8 holds days, then
				// ticks of 1/300 s converted as ticks * 10,000,000 / 3 nanoseconds; for example,
				// 300 ticks give 1,000,000,000 ns, exactly one second.
				return java.sql.Timestamp.valueOf(len == 4 ? t.plusDays(b.getShort() & 0xFFFF).plusMinutes(b.getShort() & 0xFFFF)
						: t.plusDays(b.getInt()).plusNanos((b.getInt() & 0xFFFFFFFFL) * 10_000_000L / 3));
			}
			// Only the 1-byte case is unsigned: 0xFF gives 255. A 2-byte 0xFFFF gives -1.
			return len == 1 ? (long) (b.get() & 0xFF) : len == 2 ? (long) b.getShort() : len == 4 ? (long) b.getInt() : b.getLong();
		case TdsOutput.DECIMALN:
		case 0x6C: // NUMERICN
			// Skips the maximum length and the precision; only the scale is kept.
			b.get();
			b.get();
			int scale = b.get();
			len = b.get() & 0xFF;
			if (len == 0) {
				return null;
			}
			// The sign byte 1 means positive; any other value gives a negative number.
			boolean positive = b.get() == 1;
			byte[] be = new byte[len - 1];
			// The magnitude arrives low byte first and is reversed for BigInteger. With scale 2,
			// the bytes 0x12, 0x2F, 0, 0 give 12050, which becomes 120.50.
			for (int i = be.length - 1; i >= 0; i--) {
				be[i] = b.get();
			}
			BigInteger v = new BigInteger(1, be);
			return new BigDecimal(positive ? v : v.negate(), scale);
		case TdsOutput.NVARCHAR:
		case 0xEF: // NCHAR
		case 0xA7: // BIGVARCHAR
		case 0xAF: // BIGCHAR
			int max = b.getShort() & 0xFFFF;
			// Skips the five collation bytes that follow the maximum length.
			b.position(b.position() + 5);
			// A maximum of 0xFFFF marks a PLP value. Otherwise a 2-byte length follows, where
			// 0xFFFF means NULL.
			byte[] text = max == 0xFFFF ? plp(b) : bytes(b, b.getShort() & 0xFFFF);
			return text == null ? null
					: new String(text, type == TdsOutput.NVARCHAR || type == 0xEF ? StandardCharsets.UTF_16LE
							: StandardCharsets.ISO_8859_1);
		case TdsOutput.DATEN:
			// The length byte is 0 for NULL; otherwise three little-endian day bytes follow.
			return b.get() == 0 ? null : java.sql.Date.valueOf(date(b));
		case TdsOutput.TIMEN:
		case TdsOutput.DATETIME2N:
			scale = b.get();
			len = b.get() & 0xFF;
			if (len == 0) {
				return null;
			}
			long t = 0;
			// TIMEN's time fills all len bytes. DATETIME2N's time takes len - 3 bytes, because
			// three date bytes follow it.
			for (int i = 0; i < (type == TdsOutput.TIMEN ? len : len - 3); i++) {
				t |= (b.get() & 0xFFL) << (8 * i);
			}
			// Converts the scaled count to nanoseconds: scale 7 multiplies by 100, and scale 3
			// multiplies by 1,000,000.
			LocalTime time = LocalTime.ofNanoOfDay(t * BigInteger.TEN.pow(9 - scale).longValue());
			return type == TdsOutput.TIMEN ? java.sql.Time.valueOf(time) : java.sql.Timestamp.valueOf(date(b).atTime(time));
		default:
			throw new SQLException(String.format("Unsupported parameter type 0x%02X.", type));
		}
	}

	private static LocalDate date(ByteBuffer b) {
		return DAY0.plusDays((b.get() & 0xFF) | (b.get() & 0xFF) << 8 | (b.get() & 0xFF) << 16);
	}

	private static byte[] bytes(ByteBuffer b, int len) {
		// 0xFFFF in the length field is the NULL marker of a sized string.
		if (len == 0xFFFF) {
			return null;
		}
		byte[] r = new byte[len];
		b.get(r);
		return r;
	}

	/** A PLP value: its total length, then chunks up to an empty one. */
	private static byte[] plp(ByteBuffer b) {
		// A total length of -1 means NULL. Otherwise the total is not used, and the chunk lengths
		// alone decide how much is read.
		if (b.getLong() == -1L) {
			return null;
		}
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		for (int len = b.getInt(); len != 0; len = b.getInt()) {
			byte[] chunk = new byte[len];
			b.get(chunk);
			r.write(chunk, 0, len);
		}
		return r.toByteArray();
	}
}
