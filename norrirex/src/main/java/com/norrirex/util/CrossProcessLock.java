package com.norrirex.util;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.StandardOpenOption;

/**
 * A lock on a file that other processes see too. acquire waits up to the timeout (milliseconds);
 * release may be called whether or not acquire was.
 */
public class CrossProcessLock {

	private final File lockFile;
	private final long timeout;
	private FileChannel channel;
	private FileLock lock;

	public CrossProcessLock(File lockFile, long timeout) {
		this.lockFile = lockFile;
		this.timeout = timeout;
	}

	public synchronized void acquire() throws IOException, InterruptedException {
		channel = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
		long end = System.currentTimeMillis() + timeout;
		while (lock == null) {
			try {
				lock = channel.tryLock();
			} catch (OverlappingFileLockException e) {
				// Held by another thread of this process.
			}
			if (lock == null) {
				if (System.currentTimeMillis() >= end) {
					release();
					throw new IOException(String.format("Timed out after %d ms waiting for the lock on '%s'.", timeout, lockFile));
				}
				Thread.sleep(50);
			}
		}
	}

	public synchronized void release() {
		try {
			if (lock != null) {
				lock.release();
			}
			if (channel != null) {
				channel.close();
			}
		} catch (IOException e) {
			// The lock goes with the channel.
		} finally {
			lock = null;
			channel = null;
		}
	}
}
