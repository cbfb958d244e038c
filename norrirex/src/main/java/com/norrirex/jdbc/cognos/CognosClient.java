package com.norrirex.jdbc.cognos;

import com.cognos.developer.schemas.bibus._3.BaseClass;
import com.cognos.developer.schemas.bibus._3.BaseReport;
import com.cognos.developer.schemas.bibus._3.ContentStore;
import com.cognos.developer.schemas.bibus._3.Model;
import com.norrirex.jdbc.JdbcDataSourceConfiguration;
import com.norrirex.util.ConcurrentCacheFactory;
import com.norrirex.util.ConcurrentCacheFactory.CacheBuilder;
import com.norrirex.util.ConcurrentCacheFactory.DatabaseUserKey;
import com.norrirex.util.ModelManager;

import java.io.InputStream;
import java.net.URL;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TreeMap;

import org.apache.log4j.Logger;

/**
 * A session with a Cognos server, logged on with one connection's settings.
 */
public class CognosClient implements AutoCloseable {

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

	/**
	 * Catalogs shared per database and user.
	 */
	private static final ConcurrentCacheFactory<DatabaseUserKey, CognosCatalog> CATALOGS = new ConcurrentCacheFactory<DatabaseUserKey, CognosCatalog>();

	private final CognosConnectionSettings settings;
	private final DatabaseUserKey key;
	private final ContentStore store;
	private CognosCatalog catalog;
	private boolean cached;

	/**
	 * Logs on at the first dispatcher that answers.
	 */
	public CognosClient(CognosConnectionSettings settings) throws Exception {
		this.settings = settings;
		this.key = new DatabaseUserKey(settings.getDatabase().getName(), settings.getUid());
		byte[] pwd = settings.getPwd();
		String passport = settings.getProps().getProperty("cam_passport", settings.getProps().getProperty("norrirex_tsp"));
		Exception error = new SQLException("No dispatcher is configured.");
		ContentStore s = null;
		for (URL url : settings.getServer().getDispatchers()) {
			try {
				s = new ContentStore(url, settings.getNamespace(), settings.getUid(), pwd == null ? null : new String(pwd), passport);
				break;
			} catch (Exception e) {
				error = e;
			}
		}
		if (s == null) {
			throw error;
		}
		store = s;
	}

	public CognosConnectionSettings getConnectionSettings() {
		return settings;
	}

	public BaseClass _getPackageOrModule() throws Exception {
		String path = settings.getDatabase().getPackage();
		return path == null ? null : store.query(path);
	}

	public String _getPackageXml() throws Exception {
		return store.getSpecification(settings.getDatabase().getPackage());
	}

	public String _getModuleJson() throws Exception {
		return store.getSpecification(settings.getDatabase().getPackage());
	}

	public Model _getModel() throws Exception {
		return store.getModel(settings.getDatabase().getPackage());
	}

	public TreeMap<String, List<BaseReport>> _getFld2Rpts() throws Exception {
		return store.getReports(settings.getDatabase().getPackage());
	}

	/**
	 * Runs the stored report, else the report spec. Format "XML" gives the XML dataset, "CSV" gives
	 * CSV as the server's RSVP.CSV settings say. maxRows -1 means all rows.
	 */
	public InputStream runReportOrSpec(String name, BaseReport report, String spec, Object parameters, String format,
			int maxRows) throws Exception {
		long start = System.currentTimeMillis();
		CognosDataSourceConfiguration.Settings s = settings.getServer().getSettings();
		InputStream is = store.run(report, spec, format, maxRows, s.get("RSVP.CSV.DELIMITER").charAt(0),
				s.get("RSVP.CSV.TERMINATOR"), s.get("RSVP.CSV.QUALIFIER").charAt(0), s.get("RSVP.CSV.ENCODING"));
		if (CLIENT_ACTION_LOG.isEnabled()) {
			CLIENT_ACTION_LOG.log(toString(), "runReportOrSpec", new Timestamp(start), new Timestamp(System.currentTimeMillis()), name);
		}
		return is;
	}

	public Locale getOutputLocale() {
		return Locale.US;
	}

	public synchronized void setCatalog(CognosCatalog catalog) {
		this.catalog = catalog;
	}

	/**
	 * The catalog of the database and user, built once and shared. When the package or module has
	 * changed since, a new catalog replaces it in the cache and is queued in ModelManager for open
	 * connections.
	 */
	public synchronized CognosCatalog getCatalog() throws Exception {
		if (catalog == null) {
			catalog = CATALOGS.getCache(key, new Builder(null));
			cached = true;
		}
		if (catalog.isStale(this)) {
			CognosCatalog fresh = new CognosCatalog(this);
			CATALOGS.removeCachedItem(key);
			catalog = CATALOGS.getCache(key, new Builder(fresh));
			cached = true;
			ModelManager.getInstance().addModelToWipe(key, fresh);
		}
		return catalog;
	}

	/**
	 * The server's databases and the user's own, named as the UID.
	 */
	public List<JdbcDataSourceConfiguration.Database> getAvailableDatabases() throws SQLException {
		List<JdbcDataSourceConfiguration.Database> dbs = new ArrayList<JdbcDataSourceConfiguration.Database>(
				settings.getServer().getDatabases());
		CognosDataSourceConfiguration.Database own = new CognosDataSourceConfiguration.Database();
		own.setName(settings.getUid());
		dbs.add(own);
		return dbs;
	}

	@Override
	public synchronized void close() {
		if (cached) {
			cached = false;
			try {
				CATALOGS.returnCache(key, catalog);
			} catch (IllegalStateException e) {
				// The entry was replaced by a newer catalog.
			}
		}
	}

	@Override
	public String toString() {
		return String.format("%s@%x %s", getClass().getSimpleName(), hashCode(), settings);
	}

	private class Builder implements CacheBuilder<DatabaseUserKey, CognosCatalog> {
		private final CognosCatalog built;

		Builder(CognosCatalog built) {
			this.built = built;
		}

		@Override
		public CognosCatalog buildCache(DatabaseUserKey key) throws Exception {
			return built != null ? built : new CognosCatalog(CognosClient.this);
		}

		@Override
		public long getIdleTime() {
			return 5 * 60 * 1000;
		}
	}
}
