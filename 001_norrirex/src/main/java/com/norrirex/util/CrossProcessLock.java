package com.norrirex.util;

import java.io.File;
import java.io.IOException;

/**
 * A lock on a file that other processes see too.
 */
public class CrossProcessLock {

	private final File lockFile;
	private final long timeout;

	public CrossProcessLock(File lockFile, long timeout) {
		this.lockFile = lockFile;
		this.timeout = timeout;
	}

	public void acquire() throws IOException, InterruptedException {
		throw new UnsupportedOperationException("Not implemented until issue #5.");
	}

	public void release() {
	}
}
