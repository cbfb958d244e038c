package com.norrirex.util;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Console input.
 */
public class ConsoleUtil {

	/** One reader over System.in for all calls, so that piped lines it buffers are not lost. */
	private static BufferedReader in;

	/**
	 * Prints the prompt and reads one line of standard input, typed or piped; throws at its end.
	 */
	public static synchronized String readLine(String prompt) throws IOException {
		System.out.print(prompt);
		System.out.flush();
		if (in == null)
			in = new BufferedReader(new InputStreamReader(System.in));
		String line = in.readLine();
		if (line == null)
			throw new EOFException("No more input.");
		return line;
	}
}
