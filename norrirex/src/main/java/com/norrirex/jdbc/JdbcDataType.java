/*
 * Holds an immutable java.sql.Types code together with a precision and a scale. Instances come
 * from createDataType, which fills missing sizes from getDefaultPrecision and getDefaultScale, or
 * from parse, which reads a SQL type name with optional sizes. The static helpers sort codes into
 * string, integer and numeric groups and give default and largest precisions. getTypeName and
 * toString turn the code back into a JDBCType name.
 */
package com.norrirex.jdbc;

import java.sql.JDBCType;
import java.sql.SQLException;
import java.sql.Types;

/**
 * A java.sql.Types code with its precision and scale. The static helpers classify type codes and
 * give their default and largest sizes.
 */
public class JdbcDataType {

	private final int type;
	private final int precision;
	private final int scale;

	private JdbcDataType(int type, int precision, int scale) {
		this.type = type;
		this.precision = precision;
		this.scale = scale;
	}

	/**
	 * Takes both sizes from the defaults. For example, DECIMAL gives precision 18 and scale 0, and
	 * TIMESTAMP gives 23 and 3.
	 */
	public static JdbcDataType createDataType(int sqlType) {
		return new JdbcDataType(sqlType, getDefaultPrecision(sqlType), getDefaultScale(sqlType));
	}

	/**
	 * The precision is stored as given and is not checked against getPrecisionLimit.
	 */
	public static JdbcDataType createDataType(int sqlType, int precision) {
		return new JdbcDataType(sqlType, precision, getDefaultScale(sqlType));
	}

	public static JdbcDataType createDataType(int sqlType, int precision, int scale) {
		return new JdbcDataType(sqlType, precision, scale);
	}

	/**
	 * Reads a type name such as "INT", "NVARCHAR(100)" or "DECIMAL(18,2)". Sizes not given take
	 * the type's defaults.
	 */
	public static JdbcDataType parse(String typeName) throws SQLException {
		// Trimming and upper-casing make "  decimal(18,2) " and "DECIMAL(18,2)" parse the same
		// way.
		String name = typeName.trim().toUpperCase();
		String args = null;
		// The check "> 0" needs at least one character before '('. For "DECIMAL(18,2)", args
		// becomes "18,2" and name becomes "DECIMAL". Text with no closing ')' stays whole as the
		// name, so the lookup below fails and reports it as an unknown type.
		if (name.indexOf('(') > 0 && name.endsWith(")")) {
			args = name.substring(name.indexOf('(') + 1, name.length() - 1);
			name = name.substring(0, name.indexOf('(')).trim();
		}

		int sqlType;
		// These cases cover names that have no JDBCType constant. Every other name must match a
		// JDBCType constant name exactly, or parse throws SQLException.
		switch (name) {
		case "INT":
			sqlType = Types.INTEGER;
			break;
		case "TEXT":
			sqlType = Types.LONGVARCHAR;
			break;
		case "NTEXT":
			sqlType = Types.LONGNVARCHAR;
			break;
		case "TIMESTAMPTZ":
			sqlType = Types.TIMESTAMP_WITH_TIMEZONE;
			break;
		default:
			try {
				sqlType = JDBCType.valueOf(name).getVendorTypeNumber();
			} catch (IllegalArgumentException e) {
				throw new SQLException(String.format("Unknown data type '%s'.", typeName));
			}
		}

		int precision = getDefaultPrecision(sqlType);
		int scale = getDefaultScale(sqlType);
		// The first part sets the precision and an optional second part sets the scale; any later
		// parts are ignored. "DECIMAL()" splits to a single empty part, so parseInt fails and
		// parse throws "Invalid size". "NVARCHAR(100)" gives precision 100 and keeps the default
		// scale 0.
		if (args != null) {
			String[] parts = args.split(",");
			try {
				precision = Integer.parseInt(parts[0].trim());
				if (parts.length > 1) {
					scale = Integer.parseInt(parts[1].trim());
				}
			} catch (NumberFormatException e) {
				throw new SQLException(String.format("Invalid size in data type '%s'.", typeName));
			}
		}
		return new JdbcDataType(sqlType, precision, scale);
	}

	public static boolean isString(int sqlType) {
		switch (sqlType) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return true;
		default:
			return false;
		}
	}

	public static boolean isIntegerNumber(int sqlType) {
		switch (sqlType) {
		case Types.TINYINT:
		case Types.SMALLINT:
		case Types.INTEGER:
		case Types.BIGINT:
			return true;
		default:
			return false;
		}
	}

	public static boolean isNumber(int sqlType) {
		switch (sqlType) {
		case Types.FLOAT:
		case Types.REAL:
		case Types.DOUBLE:
		case Types.NUMERIC:
		case Types.DECIMAL:
			return true;
		default:
			// Falls through to the integer check, so TINYINT through BIGINT also count as numbers.
			return isIntegerNumber(sqlType);
		}
	}

	public static int getDefaultPrecision(int sqlType) {
		switch (sqlType) {
		case Types.CHAR:
		case Types.VARCHAR:
			return 8000;
		case Types.NCHAR:
		case Types.NVARCHAR:
			return 4000;
		case Types.LONGVARCHAR:
		case Types.LONGNVARCHAR:
		case Types.CLOB:
		case Types.NCLOB:
			return Integer.MAX_VALUE;
		case Types.TINYINT:
			return 3;
		case Types.SMALLINT:
			return 5;
		case Types.INTEGER:
			return 10;
		case Types.BIGINT:
			return 19;
		case Types.NUMERIC:
		case Types.DECIMAL:
			return 18;
		case Types.REAL:
			return 7;
		case Types.FLOAT:
		case Types.DOUBLE:
			return 15;
		case Types.DATE:
			return 10;
		case Types.TIME:
			return 8;
		case Types.TIMESTAMP:
		case Types.TIMESTAMP_WITH_TIMEZONE:
			return 23;
		case Types.BIT:
		case Types.BOOLEAN:
			return 1;
		// Codes not listed, such as BINARY, get precision 0.
		default:
			return 0;
		}
	}

	public static int getDefaultScale(int sqlType) {
		return sqlType == Types.TIMESTAMP || sqlType == Types.TIMESTAMP_WITH_TIMEZONE ? 3 : 0;
	}

	/**
	 * The largest precision a column of the type may declare.
	 */
	public static int getPrecisionLimit(int sqlType) {
		// Only NUMERIC and DECIMAL may go above their default, up to 38 against a default of 18.
		// Every other code is capped at its default: VARCHAR at 8000 and unlisted codes at 0.
		switch (sqlType) {
		case Types.NUMERIC:
		case Types.DECIMAL:
			return 38;
		default:
			return getDefaultPrecision(sqlType);
		}
	}

	public int getType() {
		return type;
	}

	public int getPrecision() {
		return precision;
	}

	public int getScale() {
		return scale;
	}

	/**
	 * The java.sql.JDBCType name, for example "NVARCHAR".
	 */
	public String getTypeName() {
		// JDBCType.valueOf(int) throws IllegalArgumentException for a code that has no constant,
		// so such codes are named "OTHER".
		try {
			return JDBCType.valueOf(type).getName();
		} catch (IllegalArgumentException e) {
			return "OTHER";
		}
	}

	@Override
	public String toString() {
		// For example, DECIMAL with sizes 18 and 2 prints as "DECIMAL(18, 2)".
		return String.format("%s(%d, %d)", getTypeName(), precision, scale);
	}
}
