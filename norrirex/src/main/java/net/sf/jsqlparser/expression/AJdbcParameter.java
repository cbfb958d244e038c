package net.sf.jsqlparser.expression;

import com.norrirex.jdbc.JdbcDataType;

/**
 * A JDBC parameter with its declared data type. This project's own addition to the parser's
 * expressions.
 */
public class AJdbcParameter extends JdbcParameter {

	private final JdbcDataType dataType;

	public AJdbcParameter(JdbcDataType dataType) {
		this.dataType = dataType;
	}

	public JdbcDataType getDataType() {
		return dataType;
	}
}
