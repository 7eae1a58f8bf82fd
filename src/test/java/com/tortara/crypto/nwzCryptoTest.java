/*
 * Tests check several behaviours of nwzCrypto: Unicode round-trip encryption under integer key
 * indexes, refusal of null and non-Base64 input, and lookups against a loopback stub that serves a
 * properties file. nwzCrypto is initialized once before every test. The cache test relies on its
 * step order: fetch while the server is up, stop the server, then wait until the entry expires.
 */
package com.tortara.crypto;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Scanner;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.AuthServer;

public class nwzCryptoTest {

	private static final String KOREAN = "한글사랑HELLO월드";

	@BeforeClass
	public static void initialize() throws Exception {
		nwzCrypto.initialize();
	}

	private static HttpServer startAuthServer() throws Exception {
		// Port 0 lets the system pick a free port, which host() reads back from the bound address.
		return AuthServer.start(0, "stubs/authkeys.properties");
	}

	private static String host(HttpServer server) {
		return "localhost:" + server.getAddress().getPort();
	}

	@Test
	public void encryptsAndDecryptsFromTheSystemLoader() throws Exception {
		assertSame(ClassLoader.getSystemClassLoader(), nwzCrypto.class.getClassLoader());
		assertEquals(KOREAN, nwzCrypto.nwzDecryptU(nwzCrypto.nwzEncryptU(KOREAN, 0), 0));
	}

	@Test
	public void containerCopyForwardsToTheSystemCopy() throws Exception {
		// With a null parent the loader does not delegate to the application loader, so this
		// nwzCrypto copy has its own static state and starts uninitialized.
		URLClassLoader container = new URLClassLoader(new URL[] { new File("target/classes").toURI().toURL() }, null);
		Class<?> copy = container.loadClass(nwzCrypto.class.getName());
		Method encrypt = copy.getMethod("nwzEncryptU", String.class, int.class);
		try {
			encrypt.invoke(null, KOREAN, 0);
			fail();
		} catch (InvocationTargetException e) {
			// Reflection wraps the thrown exception, so the message is read from its cause.
			assertEquals("not initialized", e.getCause().getMessage());
		}
		copy.getMethod("initialize").invoke(null);
		String encrypted = (String) encrypt.invoke(null, KOREAN, 0);
		assertEquals(nwzCrypto.nwzEncryptU(KOREAN, 0), encrypted);
		assertEquals(KOREAN, copy.getMethod("nwzDecryptU", String.class, int.class).invoke(null, encrypted, 0));
	}

	@Test
	public void refusesBadInputAndKeysDiffer() throws Exception {
		assertThrows(nwzCryptoException.class, () -> nwzCrypto.nwzEncryptU(null, 0));
		assertThrows(nwzCryptoException.class, () -> nwzCrypto.nwzDecryptU(null, 0));
		assertThrows(nwzCryptoException.class, () -> nwzCrypto.nwzDecryptU("not Base64!", 0));
		// The same text under key indexes 0 and 1 must give different ciphertext.
		assertNotEquals(nwzCrypto.nwzEncryptU(KOREAN, 0), nwzCrypto.nwzEncryptU(KOREAN, 1));
	}

	@Test
	public void queriesTheAuthServer() throws Exception {
		HttpServer server = startAuthServer();
		try {
			// The answer for idx02 is expected to decrypt under key index 0 to the Korean value.
			assertEquals("인증키02", nwzCrypto.nwzDecryptU(nwzCrypto.QueryToAuthServer(host(server), "idx02"), 0));
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void keepsAnswersAndFallsBackToExpiredOnes() throws Exception {
		HttpServer server = startAuthServer();
		String host = host(server);
		String answer = nwzCrypto.QueryToAuthServer(host, "idx02");
		server.stop(0);
		// The server is stopped, so this equal answer can only come from a kept copy.
		assertEquals(answer, nwzCrypto.QueryToAuthServer(host, "idx02"));
		assertThrows(nwzCryptoException.class, () -> nwzCrypto.QueryToAuthServer(host, "YOUR_AUTH_KEY"));
		assertThrows(nwzCryptoException.class, () -> nwzCrypto.QueryToAuthServer("", "idx02"));
		assertThrows(nwzCryptoException.class, () -> nwzCrypto.QueryToAuthServer(host, ""));

		// Sleeps just over five seconds so the kept entry counts as expired while the server stays
		// down.
		Thread.sleep(5100);
		PrintStream out = System.out;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Output is captured to find the log line and restored in finally for later tests.
		System.setOut(new PrintStream(log));
		try {
			assertEquals(answer, nwzCrypto.QueryToAuthServer(host, "idx02"));
		} finally {
			System.setOut(out);
		}
		assertTrue(log.toString().contains("returning expired cache value"));
	}

	@Test
	public void mainRunsToItsEnd() throws Exception {
		HttpServer server = startAuthServer();
		try {
			// Runs main in a child JVM with stderr merged into stdout.
			ProcessBuilder builder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.library.path=target",
					"-cp", "target/classes", "com.tortara.crypto.nwzCrypto", "hello").redirectErrorStream(true);
			builder.environment().put("NWZCRYPTO_AUTH_HOST", host(server));
			// Gives the child a UTF-8 locale so the Korean output is not garbled.
			builder.environment().put("LC_ALL", "C.UTF-8");
			Process process = builder.start();
			// The \A delimiter reads the whole stream as one token, draining it before waitFor.
			String output = new Scanner(process.getInputStream(), "UTF-8").useDelimiter("\\A").next();
			assertEquals(output, 0, process.waitFor());
			assertTrue(output, output.contains("db password:") && output.contains("인증키02:"));
		} finally {
			server.stop(0);
		}
	}
}
