package com.norrirex.jdbc.cognos;

/**
 * What a catalog table stands for in the model or the content store.
 */
public enum TableType {
	querySubject,
	filter,
	hierarchy,
	dimension,
	calculations,
	report,
	reportView,
	query
}
