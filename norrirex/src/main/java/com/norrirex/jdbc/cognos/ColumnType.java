package com.norrirex.jdbc.cognos;

/**
 * What a catalog column stands for in the model.
 */
public enum ColumnType {
	queryItem,
	level,
	levelProperty,
	measure,
	calculation,
	hierarchy,
	hierarchyProperty,
	levelSet,
	reportField
}
