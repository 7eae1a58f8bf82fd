package com.tortara.crypto;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.BeforeClass;
import org.junit.Test;

public class nwzCryptoTest {

	private static final String KOREAN = "한글사랑HELLO월드";

	@BeforeClass
	public static void initialize() throws Exception {
		nwzCrypto.initialize();
	}

	@Test
	public void encryptsAndDecryptsFromTheSystemLoader() throws Exception {
		assertSame(ClassLoader.getSystemClassLoader(), nwzCrypto.class.getClassLoader());
		assertEquals(KOREAN, nwzCrypto.nwzDecryptU(nwzCrypto.nwzEncryptU(KOREAN, 0), 0));
	}

	@Test
	public void containerCopyForwardsToTheSystemCopy() throws Exception {
		URLClassLoader container = new URLClassLoader(new URL[] { new File("target/classes").toURI().toURL() }, null);
		Class<?> copy = container.loadClass(nwzCrypto.class.getName());
		Method encrypt = copy.getMethod("nwzEncryptU", String.class, int.class);
		try {
			encrypt.invoke(null, KOREAN, 0);
			fail();
		} catch (InvocationTargetException e) {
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
		assertNotEquals(nwzCrypto.nwzEncryptU(KOREAN, 0), nwzCrypto.nwzEncryptU(KOREAN, 1));
	}
}
