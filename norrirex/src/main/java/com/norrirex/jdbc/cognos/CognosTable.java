package com.norrirex.jdbc.cognos;

import com.cognos.developer.schemas.bibus._3.BaseReport;
import com.norrirex.jdbc.JdbcSchema;
import com.norrirex.jdbc.JdbcTable;

/**
 * A catalog table with what it stands for: a model object, or a stored report.
 */
public class CognosTable extends JdbcTable<CognosColumn> {

	private TableType cognosTableType;
	private BaseReport report;

	/**
	 * The system table, in no schema.
	 */
	public CognosTable() {
		super(null, null, "SYSTEM TABLE");
	}

	public CognosTable(JdbcSchema<CognosColumn> schema, String name, String type, TableType cognosTableType) {
		super(schema, name, type);
		this.cognosTableType = cognosTableType;
	}

	public TableType getCognosTableType() {
		return cognosTableType;
	}

	public void setCognosTableType(TableType cognosTableType) {
		this.cognosTableType = cognosTableType;
	}

	public BaseReport getReport() {
		return report;
	}

	public void setReport(BaseReport report) {
		this.report = report;
	}
}
