package com.norrirex.jdbc.cognos;

import com.norrirex.jdbc.JdbcColumn;
import com.norrirex.jdbc.JdbcDataType;

/**
 * A catalog column with the model item it reads: its ref (the expression in report specs), usage,
 * kind and level.
 */
public class CognosColumn extends JdbcColumn {

	private final String ref;
	private final ColumnUsage usage;
	private final ColumnType columnType;
	private final int level;

	public CognosColumn(CognosTable table, String name, JdbcDataType dataType, String ref, ColumnUsage usage,
			ColumnType columnType, int level) {
		super(table, name, name, dataType);
		this.ref = ref;
		this.usage = usage;
		this.columnType = columnType;
		this.level = level;
	}

	public String getRef() {
		return ref;
	}

	public ColumnUsage getUsage() {
		return usage;
	}

	public ColumnType getColumnType() {
		return columnType;
	}

	/**
	 * -1 if column is not a representation of level or level property.
	 */
	public int getLevel() {
		return level;
	}

	/**
	 * A copy that belongs to no table.
	 */
	public CognosColumn copy() {
		return new CognosColumn(null, name, dataType, ref, usage, columnType, level);
	}
}
