package com.norrirex.util;

/**
 * Console input.
 */
public class ConsoleUtil {

	public static String readLine(String prompt) {
		throw new UnsupportedOperationException("Not implemented until issue #3.");
	}
}
