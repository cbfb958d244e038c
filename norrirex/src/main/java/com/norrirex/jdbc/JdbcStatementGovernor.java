package com.norrirex.jdbc;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;

/**
 * Cancels statements that run past their timeout. A statement is added when it is prepared, marks
 * the start and end of each run, and leaves when it is closed. One daemon thread checks the
 * deadlines.
 */
public class JdbcStatementGovernor {

	private static final Logger LOGGER = Logger.getLogger(JdbcStatementGovernor.class);

	private static final JdbcStatementGovernor INSTANCE = new JdbcStatementGovernor();

	/**
	 * The deadline of a statement that is not running, or runs without a timeout.
	 */
	private static final long IDLE = Long.MAX_VALUE;

	private static final long CHECK_INTERVAL_MS = 100;

	/**
	 * Statements by the time (ms) at which their run is cancelled.
	 */
	private final Map<Statement, Long> deadlines = new ConcurrentHashMap<Statement, Long>();

	private Thread watcher;

	public static JdbcStatementGovernor getInstance() {
		return INSTANCE;
	}

	public void addStatement(Statement stmt) throws SQLException {
		deadlines.put(stmt, IDLE);
		startWatcher();
	}

	public void removeStatement(Statement stmt) {
		deadlines.remove(stmt);
	}

	/**
	 * A run of the statement starts; it is cancelled after timeout seconds (0 or less: never).
	 */
	public void startRun(Statement stmt, long timeout) {
		deadlines.replace(stmt, timeout > 0 ? System.currentTimeMillis() + timeout * 1000 : IDLE);
	}

	public void endRun(Statement stmt) {
		deadlines.replace(stmt, IDLE);
	}

	private synchronized void startWatcher() {
		if (watcher == null) {
			watcher = new Thread(this::watch, "JdbcStatementGovernor");
			watcher.setDaemon(true);
			watcher.start();
		}
	}

	private void watch() {
		while (true) {
			try {
				Thread.sleep(CHECK_INTERVAL_MS);
			} catch (InterruptedException e) {
				return;
			}
			long now = System.currentTimeMillis();
			for (Map.Entry<Statement, Long> e : deadlines.entrySet()) {
				// replace succeeds only if the run did not end meanwhile, so each run is cancelled once.
				if (e.getValue() <= now && deadlines.replace(e.getKey(), e.getValue(), IDLE)) {
					LOGGER.warn(String.format("%s: Cancelling statement %s, it ran past its timeout.", this, e.getKey()));
					try {
						e.getKey().cancel();
					} catch (Exception ex) {
						LOGGER.warn(String.format("%s: Failed to cancel statement %s. Caused by: %s", this, e.getKey(),
								ex.getMessage()));
					}
				}
			}
		}
	}
}
