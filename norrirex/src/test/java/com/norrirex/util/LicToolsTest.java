/*
 * Runs the license generator and verifier as separate JVM processes, each in the per-test
 * temporary directory, writing scripted answers to stdin and capturing the exit code and both
 * output streams. genAndVerify makes a key with one process and checks it with a second, so the
 * generator must save its key where the verifier looks for it. Each test expects exit status 255
 * together with a fixed start of the error text.
 */
package com.norrirex.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * LicGen and LicVerForInstaller run as the user runs them: in their own JVM, answers piped in.
 * Only expired keys and invalid files are made.
 */
class LicToolsTest {

	/**
	 * Not static, so every test gets a fresh directory and no key file carries over between tests.
	 */
	@TempDir
	Path dir;

	/** Exit code, stdout and stderr of a run. */
	record Run(int code, String out, String err) {
	}

	Run run(String input, String main, String... args) throws Exception {
		// Uses the same Java runtime and classpath as the test JVM, so the child finds the tool
		// classes.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"), main));
		cmd.addAll(List.of(args));
		// Output goes to files instead of pipes, so the child cannot block on a full pipe while
		// waitFor is waiting.
		File out = dir.resolve("out.txt").toFile(), err = dir.resolve("err.txt").toFile();
		Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectOutput(out).redirectError(err).start();
		p.getOutputStream().write(input.getBytes());
		// Closing stdin lets the child see end of input once the scripted answers run out.
		p.getOutputStream().close();
		int code = p.waitFor();
		return new Run(code, Files.readString(out.toPath()), Files.readString(err.toPath()));
	}

	/** Runs LicGen with the answers, then LicVerForInstaller on the key it wrote. */
	Run genAndVerify(String answers) throws Exception {
		Run gen = run(answers, "com.norrirex.util.LicGen");
		assertEquals(0, gen.code(), gen.err());
		assertTrue(gen.out().contains("Key file is saved at"));
		// The key name is relative, resolved in the temporary directory that both processes use as
		// their working directory.
		return run("", "com.norrirex.util.LicVerForInstaller", "Norrirex.key");
	}

	@Test
	void trialActivatedInThePastIsExpired() throws Exception {
		Run ver = genAndVerify("A\nT\ny\nn\ny\n\n\ny\n01/15/2020\n30\n\nAcme\na@acme.test\ny\n");
		assertEquals(255, ver.code());
		assertTrue(ver.err().startsWith("This is a trial license and is expired on "), ver.err());
	}

	@Test
	void subscriptionInDaysActivatedInThePastIsExpired() throws Exception {
		Run ver = genAndVerify("M\n\n03/01/2021\nD\n90\nBeta\nb@beta.test\ny\n");
		assertEquals(255, ver.code());
		assertTrue(ver.err().startsWith("This is a subscription license and is expired on "), ver.err());
	}

	@Test
	void permanentWithMaintenanceBeforeReleaseIsExpired() throws Exception {
		Run ver = genAndVerify("A\nP\ny\n\ny\n\n\n01/01/2020\n2\n\nGamma\n\ny\n");
		assertEquals(255, ver.code());
		assertTrue(ver.err().startsWith("This is a permanent license and maintenance is expired on "), ver.err());
	}

	@Test
	void noDataSourceAsksEveryPromptAgainKeepingDefaults() throws Exception {
		// Second pass: every answer empty, so the error comes again; then the input ends.
		Run gen = run("\n\nn\nn\ny\n6\n\n\n\n3\nAcme\na@acme.test\n" + "\n".repeat(12), "com.norrirex.util.LicGen");
		// With limit 3, element 1 is the text between the first and second error message, the
		// prompts of the second pass.
		String second = gen.out().split("No supported data sources selected.", 3)[1];
		// A limit of -1 keeps a trailing empty piece, so a length of 3 means the message appeared
		// exactly twice.
		assertEquals(3, gen.out().split("No supported data sources selected.", -1).length, gen.out());
		// Each prompt must show, in brackets, the answer given in the first pass as its default.
		for (String prompt : new String[] { "[A]", "[T]", "Cognos? [n]", "PowerBI? [y]", "major version: [6]",
				"Installations: [3]", "Company name: [Acme]", "Contact email: [a@acme.test]" })
			assertTrue(second.contains(prompt), prompt);
		// The failed run must leave no key behind.
		assertFalse(Files.exists(dir.resolve("Norrirex.key")));
	}

	@Test
	void verifierRejectsNoArgumentAndFilesThatAreNoKey() throws Exception {
		Run usage = run("", "com.norrirex.util.LicVerForInstaller");
		assertEquals(255, usage.code());
		assertTrue(usage.err().contains("Usage:"), usage.err());
		// One file is plain text and one holds a few key=value lines; the verifier must reject
		// both the same way.
		Files.writeString(dir.resolve("text.key"), "hello\n");
		Files.writeString(dir.resolve("part.key"), "kv=1\nt=Trial\n");
		for (String file : new String[] { "text.key", "part.key" }) {
			Run ver = run("", "com.norrirex.util.LicVerForInstaller", file);
			assertEquals(255, ver.code(), file);
			assertTrue(ver.err().startsWith("This is not a valid license."), ver.err());
		}
	}
}
