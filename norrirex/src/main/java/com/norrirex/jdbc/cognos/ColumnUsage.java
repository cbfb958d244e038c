package com.norrirex.jdbc.cognos;

/**
 * The usage of a model item, as the model names it.
 */
public enum ColumnUsage {
	identifier,
	attribute,
	fact,
	unknown
}
