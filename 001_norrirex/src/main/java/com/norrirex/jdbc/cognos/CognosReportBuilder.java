package com.norrirex.jdbc.cognos;

/**
 * Builds report specs for queries on catalog tables.
 */
class CognosReportBuilder {
}
