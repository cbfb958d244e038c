package com.norrirex.jdbc.cognos;

import java.sql.Types;

/**
 * The data types of model items, by the upper-cased names that packages and modules give them, and
 * the JDBC type each is read as.
 */
public enum CognosDataType {
	VARCHAR(Types.VARCHAR),
	NVARCHAR(Types.NVARCHAR),
	CHAR(Types.CHAR),
	CHARACTER(Types.CHAR),
	CHARACTERLENGTH16(Types.NVARCHAR),
	NCHAR(Types.NCHAR),
	TEXT(Types.LONGVARCHAR),
	NTEXT(Types.LONGNVARCHAR),
	CLOB(Types.LONGVARCHAR),
	SMALLINT(Types.SMALLINT),
	INT16(Types.SMALLINT),
	INTEGER(Types.INTEGER),
	INT(Types.INTEGER),
	INT32(Types.INTEGER),
	BIGINT(Types.BIGINT),
	INT64(Types.BIGINT),
	LONG(Types.BIGINT),
	DECIMAL(Types.DECIMAL),
	NUMERIC(Types.NUMERIC),
	REAL(Types.REAL),
	FLOAT32(Types.REAL),
	DOUBLE(Types.DOUBLE),
	FLOAT(Types.DOUBLE),
	FLOAT64(Types.DOUBLE),
	DATE(Types.DATE),
	TIME(Types.TIME),
	TIMESTAMP(Types.TIMESTAMP),
	DATETIME(Types.TIMESTAMP),
	BOOLEAN(Types.BOOLEAN);

	private final int sqlType;

	CognosDataType(int sqlType) {
		this.sqlType = sqlType;
	}

	public int sqlType() {
		return sqlType;
	}

	/**
	 * True when the name, in any case, is one of the constants.
	 */
	public static boolean isValid(String name) {
		for (CognosDataType t : values()) {
			if (t.name().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The first constant read as the given JDBC type, or null.
	 */
	public static CognosDataType fromSqlType(int sqlType) {
		for (CognosDataType t : values()) {
			if (t.sqlType == sqlType) {
				return t;
			}
		}
		return null;
	}
}
