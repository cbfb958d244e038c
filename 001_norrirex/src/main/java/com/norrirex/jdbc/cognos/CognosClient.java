package com.norrirex.jdbc.cognos;

import com.cognos.developer.schemas.bibus._3.BaseClass;
import com.cognos.developer.schemas.bibus._3.BaseReport;
import com.cognos.developer.schemas.bibus._3.Model;
import com.norrirex.jdbc.JdbcDataSourceConfiguration;

import java.io.InputStream;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * A session with a Cognos server, logged on with one connection's settings.
 */
public class CognosClient {

	/**
	 * Logs the client's actions with their times, at debug level.
	 */
	public static class ActionLog {
		private static final Logger LOGGER = Logger.getLogger(ActionLog.class);

		public boolean isEnabled() {
			return LOGGER.isDebugEnabled();
		}

		public void log(String client, String action, Timestamp start, Timestamp end, String detail) {
			LOGGER.debug(String.format("%s: %s from %s to %s%s", client, action, start, end, detail == null ? "" : ", " + detail));
		}
	}

	public static final ActionLog CLIENT_ACTION_LOG = new ActionLog();

	private static UnsupportedOperationException todo() {
		return new UnsupportedOperationException("Not implemented until issue #5.");
	}

	public CognosConnectionSettings getConnectionSettings() {
		throw todo();
	}

	public BaseClass _getPackageOrModule() throws Exception {
		throw todo();
	}

	public String _getPackageXml() throws Exception {
		throw todo();
	}

	public String _getModuleJson() throws Exception {
		throw todo();
	}

	public Model _getModel() throws Exception {
		throw todo();
	}

	public TreeMap<String, List<BaseReport>> _getFld2Rpts() throws Exception {
		throw todo();
	}

	public InputStream runReportOrSpec(String name, BaseReport report, String spec, Object parameters, String format,
			int maxRows) throws Exception {
		throw todo();
	}

	public Locale getOutputLocale() {
		throw todo();
	}

	public void setCatalog(CognosCatalog catalog) {
		throw todo();
	}

	public CognosCatalog getCatalog() throws Exception {
		throw todo();
	}

	public List<JdbcDataSourceConfiguration.Database> getAvailableDatabases() throws SQLException {
		throw todo();
	}
}
