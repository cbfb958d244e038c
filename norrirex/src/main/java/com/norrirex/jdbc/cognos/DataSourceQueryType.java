package com.norrirex.jdbc.cognos;

/**
 * The query type of a package's data source, as the package XML names it.
 */
public enum DataSourceQueryType {
	relational,
	multidimensional
}
