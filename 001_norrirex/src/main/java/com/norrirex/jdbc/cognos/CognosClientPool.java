package com.norrirex.jdbc.cognos;

/**
 * Logged-on clients, pooled per connection settings.
 */
public class CognosClientPool {

	private static final CognosClientPool INSTANCE = new CognosClientPool();

	public static CognosClientPool getIntance() {
		return INSTANCE;
	}

	public CognosClient borrowObject(CognosConnectionSettings settings) throws Exception {
		throw new UnsupportedOperationException("Not implemented until issue #5.");
	}

	public void returnObject(CognosConnectionSettings settings, CognosClient client) {
		throw new UnsupportedOperationException("Not implemented until issue #5.");
	}
}
