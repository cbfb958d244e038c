/*
 * Caches one closeable value per key, with a count of current users for each key. getCache builds
 * the value on first use under a per-key lock and counts the checkout. returnCache lowers the
 * count and stamps the time of use, so callers must pair each getCache with a returnCache. Every
 * instance adds itself to a static list at construction. One daemon thread, shared by all
 * instances, wakes each minute and closes and drops values that no one is using and that have
 * stayed idle past their limit.
 */
package com.norrirex.util;

import java.sql.Date;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.log4j.Logger;

public class ConcurrentCacheFactory<K, V extends AutoCloseable> {

	private final static Logger LOG = Logger.getLogger(ConcurrentCacheFactory.class);

	/**
	 * A copy-on-write list lets the evict thread iterate while constructors add new factories.
	 */
	private final static List<ConcurrentCacheFactory> FACTORIES = new CopyOnWriteArrayList<ConcurrentCacheFactory>();

	static {
		Thread t = new Thread() {
			@Override
			public void run() {
				for (;;) {
					for (ConcurrentCacheFactory fact : FACTORIES) {
						// The keys are copied so that removals during the sweep do not disturb the
						// iteration.
						List<Object> keys = new ArrayList<>(fact.locks.keySet());

						for (Object key : keys) {
							Object lock = fact.locks.get(key);
							// Holding the same per-key lock as getCache and returnCache keeps a
							// checkout and an eviction from interleaving.
							synchronized (lock) {
								Record<?> r = (Record<?>) fact.records.get(lock);
								if (r == null) {
									continue;
								}

								// A record is kept while it is in use or recently used. With a
								// 5-minute idle time, a value last returned 4 minutes ago stays,
								// and one returned 6 minutes ago is closed on this pass.
								if (r.inUse > 0
										|| !r.lastUsed.before(new Date(System.currentTimeMillis() - r.idleTime))) {
									continue;
								}

								try {
									if (LOG.isDebugEnabled()) {
										LOG.debug(String.format("%s: evict cache, key = %s.", fact, key));
									}
									// close the cached value when no one is using it
									r.value.close();
									// The record and lock are removed only after close succeeds.
									// If close throws, both remain and the value is tried again on
									// the next pass.
									fact.records.remove(lock);
									// The two-argument remove deletes the mapping only if the key
									// still maps to this same lock.
									fact.locks.remove(key, lock);
								} catch (Exception e) {
									LOG.warn(String.format("Failed to close cache (%s), the corresponding key is (%s).",
											r.value, key), LOG.isDebugEnabled() ? e : null);
								}
							}
						}
					}

					// wake up every minute
					try {
						// Interruptions are swallowed and the loop continues, so the thread runs
						// until the JVM exits.
						Thread.sleep(60 * 1000);
					} catch (Throwable e) {
					}
				}
			}
		};

		t.setDaemon(true);
		t.setName(ConcurrentCacheFactory.class.getSimpleName() + "-evict");
		t.start();
	}

	/**
	 * inUse counts checkouts not yet returned, and lastUsed changes only at creation and on
	 * return. getCache replaces idleTime with the builder's value.
	 */
	private static class Record<V extends AutoCloseable> {
		private V value = null;
		int inUse = 0;
		Date lastUsed = new Date(System.currentTimeMillis());
		long idleTime = 5 * 60 * 1000; // 5 minutes
	}

	/**
	 * Both parts compare case-insensitively, so (Sales, bob) equals (SALES, Bob); a null part
	 * equals only a null part.
	 */
	public static class DatabaseUserKey {
		private final String database, user;

		public DatabaseUserKey(String database, String user) {
			this.database = database;
			this.user = user;
		}

		public String getDatabase() {
			return database;
		}

		public String getUser() {
			return user;
		}

		@Override
		public int hashCode() {
			int i = (database == null ? 0 : database.toUpperCase(Locale.ROOT).hashCode());
			i = i * 31 + (user == null ? 0 : user.toUpperCase(Locale.ROOT).hashCode());

			return i;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			DatabaseUserKey other = (DatabaseUserKey) obj;
			if (database == null) {
				if (other.database != null)
					return false;
			} else if (!database.equalsIgnoreCase(other.database))
				return false;
			if (user == null) {
				if (other.user != null)
					return false;
			} else if (!user.equalsIgnoreCase(other.user))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "DatabaseUserKey [database=" + database + ", user=" + user + "]";
		}
	}

	public interface CacheBuilder<K, V extends AutoCloseable> {
		/**
		 * Called under the key's lock, and only when no record exists for the key; an exception it
		 * throws stores no record.
		 */
		V buildCache(K key) throws Exception;

		long getIdleTime();
	}

	public ConcurrentCacheFactory() {
		// Instances are never removed from the list, so each stays reachable by the evict thread.
		FACTORIES.add(this);
	}

	private Map<K, Object> locks = new ConcurrentHashMap<>();
	/**
	 * Records are keyed by lock identity, so after eviction hands a key a new lock, that key
	 * cannot reach the old record.
	 */
	private Map<Object, Record<V>> records = new ConcurrentHashMap<>();

	public V getCache(K key, CacheBuilder<K, V> builder) throws Exception {
		Object lock = getLock(key);

		Record<V> r = null;
		synchronized (lock) {
			// Eviction may have dropped this lock after getLock gave it; the key's current lock is
			// used then, so no value is built under a lock that nothing finds again.
			if (lock != getLock(key)) {
				return getCache(key, builder);
			}
			r = records.get(lock);

			// Building while holding the lock makes concurrent callers for the same key wait and
			// then share the one value.
			if (r == null) {
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("%s: %s.buildCache(%s).", this, builder, key));
				}
				V value = builder.buildCache(key);
				r = new Record<V>();
				r.value = value;
				r.idleTime = builder.getIdleTime();

				records.put(lock, r);
			}

			r.inUse++;
		}

		return r.value;
	}

	/**
	 * Drops the record without closing its value and regardless of its user count; the next
	 * getCache for the key builds a fresh value.
	 */
	public void removeCachedItem(K key) {
		Object lock = getLock(key);

		Record<V> r = null;
		synchronized (lock) {
			r = records.get(lock);

			if (r != null && records.containsKey(lock) && records.containsValue(r)) {
				records.remove(lock, r);
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("%s: removeCachedItem(%s).", this, key));
				}
			}
		}
	}

	public void returnCache(K key, V value) {
		Object lock = getLock(key);

		Record<V> r = null;
		synchronized (lock) {
			r = records.get(lock);

			// The value argument is used only in this message; the count is changed on whichever
			// record is current for the key.
			if (r == null) {
				throw new IllegalStateException(String.format(
						"No records found for key (%s), value (%s) might be created directly.", key, value));
			}

			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format("%s: returnCache(%s).", this, key));
			}

			r.inUse--;
			r.lastUsed = new Date(System.currentTimeMillis());
		}
	}

	/**
	 * Synchronizing on the factory stops two threads from creating two different locks for the
	 * same key.
	 */
	private Object getLock(K key) {
		Object lock = null;
		synchronized (this) {
			lock = locks.get(key);
			if (lock == null) {
				lock = new Object();
				locks.put(key, lock);
			}

		}

		return lock;
	}

}
