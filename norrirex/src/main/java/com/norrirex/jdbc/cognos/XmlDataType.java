package com.norrirex.jdbc.cognos;

import java.sql.Types;

/**
 * The item types of an XML dataset and their JDBC types. An unknown or missing type is read as a
 * string.
 */
enum XmlDataType {
	STRING("xs:string", Types.NVARCHAR),
	BOOLEAN("xs:boolean", Types.BOOLEAN),
	SHORT("xs:short", Types.SMALLINT),
	INT("xs:int", Types.INTEGER),
	LONG("xs:long", Types.BIGINT),
	DECIMAL("xs:decimal", Types.DECIMAL),
	FLOAT("xs:float", Types.REAL),
	DOUBLE("xs:double", Types.DOUBLE),
	DATE("xs:date", Types.DATE),
	TIME("xs:time", Types.TIME),
	DATETIME("xs:dateTime", Types.TIMESTAMP);

	private final String xmlTypeName;
	private final int sqlType;

	XmlDataType(String xmlTypeName, int sqlType) {
		this.xmlTypeName = xmlTypeName;
		this.sqlType = sqlType;
	}

	static XmlDataType fromXmlTypeName(String xmlTypeName) {
		for (XmlDataType t : values()) {
			if (t.xmlTypeName.equals(xmlTypeName)) {
				return t;
			}
		}
		return STRING;
	}

	int sqlType() {
		return sqlType;
	}
}
