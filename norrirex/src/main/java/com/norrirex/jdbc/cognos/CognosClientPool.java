/*
 * Keeps one process-wide keyed pool of CognosClient objects, keyed by connection settings, so runs
 * with equal settings reuse an idle client instead of building one each time. The factory builds a
 * client when a key has no idle one and closes a client when the pool destroys it. Callers borrow
 * under a settings key, then return the client under that same key.
 */
package com.norrirex.jdbc.cognos;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericKeyedObjectPool;

/**
 * Logged-on clients, pooled per connection settings.
 */
public class CognosClientPool {

	private static final CognosClientPool INSTANCE = new CognosClientPool();

	private final GenericKeyedObjectPool<CognosConnectionSettings, CognosClient> pool = new GenericKeyedObjectPool<CognosConnectionSettings, CognosClient>(
			new BaseKeyedPooledObjectFactory<CognosConnectionSettings, CognosClient>() {
				@Override
				public CognosClient create(CognosConnectionSettings settings) throws Exception {
					return new CognosClient(settings);
				}

				@Override
				public PooledObject<CognosClient> wrap(CognosClient client) {
					return new DefaultPooledObject<CognosClient>(client);
				}

				@Override
				public void destroyObject(CognosConnectionSettings settings, PooledObject<CognosClient> p) {
					p.getObject().close();
				}
			});

	private CognosClientPool() {
		// Borrowers never wait for a client.
		pool.setMaxTotalPerKey(-1);
		// A negative value means no limit in commons-pool, here for the cap across all keys as
		// well as the one per key.
		pool.setMaxTotal(-1);
	}

	public static CognosClientPool getInstance() {
		return INSTANCE;
	}

	public CognosClient borrowObject(CognosConnectionSettings settings) throws Exception {
		return pool.borrowObject(settings);
	}

	/**
	 * Must be called with the key the client was borrowed under; commons-pool throws
	 * IllegalStateException for a client that isn't out under that key.
	 */
	public void returnObject(CognosConnectionSettings settings, CognosClient client) {
		pool.returnObject(settings, client);
	}
}
