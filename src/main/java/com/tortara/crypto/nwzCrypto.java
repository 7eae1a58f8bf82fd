/*
 * Exposes a native library's string encryption, decryption and auth-server query through static
 * methods, which all fail until initialize has succeeded. When this class comes from the system
 * class loader, initialize loads the native library directly. Under any other loader it adds its
 * own code location to the system loader's classpath, initializes the system loader's copy of the
 * class, and keeps reflective handles to that copy's methods, since a JVM binds a native library
 * to a single class loader. Each public call then either forwards through those handles or calls
 * the native method. Native auth-query results are cached per host and key for five seconds.
 */
package com.tortara.crypto;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;

public class nwzCrypto {

	/**
	 * Read without a lock by the public methods; set only at the end of a successful initialize,
	 * so a failed attempt leaves it false and can be retried.
	 */
	private static volatile boolean inited = false;

	private static void log(String message) {
		System.out.println("[nwzCrypto] " + message);
	}

	private static void log(String message, Throwable e) {
		log(message);
		e.printStackTrace(System.out);
	}

	/**
	 * Stay null in the copy that binds the native library itself; a non-null handle makes each
	 * public call forward to the system loader's copy.
	 */
	private static Method methodNwzEncrypt;
	private static Method methodNwzDecrypt;
	private static Method methodQueryToAuthServer;

	/**
	 * A module containing a slash or backslash is loaded as a file path; otherwise
	 * System.loadLibrary maps the bare name to a platform file name on java.library.path.
	 */
	public static synchronized void initialize(String module) throws nwzCryptoException {

		if (inited)
			return;

		try {
			String clazzName = nwzCrypto.class.getName();
			ClassLoader cloader = nwzCrypto.class.getClassLoader();

			ClassLoader systemLoader = ClassLoader.getSystemClassLoader();
			if (cloader.equals(systemLoader)) {
				log("loading from system loader");

				URL jarUrl = nwzCrypto.class.getProtectionDomain().getCodeSource().getLocation();
				File jarPath = new File(jarUrl.toURI());
				log("jar path: " + jarPath.toString());

				log("loading binary module: " + module);
				if (module.indexOf("\\") >= 0 || module.indexOf("/") >= 0) {
					System.load(module);
				} else {
					System.loadLibrary(module);
				}
			} else {
				log("loading from custom loader");

				URL jarUrl = nwzCrypto.class.getProtectionDomain().getCodeSource().getLocation();
				File jarPath = new File(jarUrl.toURI());
				log("jar path: " + jarPath.toString());

				// load this class through the system loader and forward calls to that copy; from Java 9
				// the system loader is no URLClassLoader and takes the path through its own method
				boolean isUrlLoader = systemLoader instanceof URLClassLoader;
				Method method = isUrlLoader ? URLClassLoader.class.getDeclaredMethod("addURL", URL.class)
						: systemLoader.getClass().getDeclaredMethod("appendToClassPathForInstrumentation", String.class);
				method.setAccessible(true);
				method.invoke(systemLoader, isUrlLoader ? jarUrl : jarPath.toString());

				// In the system loader's copy the loader equals the system loader, so its
				// initialize takes the first branch, loads the library, and leaves its own handles
				// null.
				Class<?> clazz = systemLoader.loadClass(clazzName);
				Method methodInit = clazz.getDeclaredMethod("initialize", String.class);
				methodInit.invoke(null, module);

				methodNwzEncrypt = clazz.getDeclaredMethod("nwzEncryptU", String.class, int.class);
				methodNwzDecrypt = clazz.getDeclaredMethod("nwzDecryptU", String.class, int.class);
				methodQueryToAuthServer = clazz.getDeclaredMethod("QueryToAuthServer", String.class, String.class);

			}
			inited = true;
		} catch (Exception e) {
			throw new nwzCryptoException("initializing failed", e);
		}
	}

	/**
	 * Passes nwzCryptoException through unchanged and wraps anything else, such as a
	 * URISyntaxException from getDllName.
	 */
	public static void initialize() throws nwzCryptoException {
		try {
			initialize(getDllName());
		} catch (nwzCryptoException e1) {
			throw e1;
		} catch (Exception e) {
			throw new nwzCryptoException("initializing failed", e);
		}
	}

	/**
	 * Worked example: on a 64-bit JVM with this class in dir/app.jar, the result is
	 * dir/nwzCryptoLib-x64.dll; from a class directory not ending in .jar, the DLL is expected
	 * inside that directory.
	 */
	private static String getDllName() throws URISyntaxException {

		if (isLinux()) {
			return "nwzCrypto";
		}

		URL jarUrl = nwzCrypto.class.getProtectionDomain().getCodeSource().getLocation();
		File jarPath = new File(jarUrl.toURI());

		if (jarPath.getName().endsWith(".jar")) {
			jarPath = jarPath.getParentFile();
		}

		String result = jarPath.toString() + File.separatorChar;

		if (isX64()) {
			result += "nwzCryptoLib-x64.dll";
		} else {
			result += "nwzCryptoLib-x86.dll";
		}

		return result;
	}

	private static boolean isLinux() {
		return System.getProperty("os.name").equals("Linux");
	}

	private static boolean isX64() {
		return System.getProperty("sun.arch.data.model").equals("64");
	}

	private static native String _nwzEncryptU(String src, int iKeyDiv) throws nwzCryptoException;
	public static String nwzEncryptU(String src, int iKeyDiv) throws nwzCryptoException {
		if (!inited)
			throw new nwzCryptoException("not initialized");
		if (src == null)
			throw new nwzCryptoException("first parameter is null");

		// Any reflective failure, including an exception thrown by the forwarded method, is
		// wrapped as the cause of a new nwzCryptoException.
		if (methodNwzEncrypt != null) {
			try {
				return (String) methodNwzEncrypt.invoke(null, src, iKeyDiv);
			} catch (Exception e) {
				throw new nwzCryptoException(e);
			}
		} else {
			return _nwzEncryptU(src, iKeyDiv);
		}
	}

	private static native String _nwzDecryptU(String enc, int iKeyDiv) throws nwzCryptoException;
	public static String nwzDecryptU(String enc, int iKeyDiv) throws nwzCryptoException {
		if (!inited)
			throw new nwzCryptoException("not initialized");
		if (enc == null)
			throw new nwzCryptoException("first parameter is null");

		if (methodNwzDecrypt != null) {
			try {
				return (String) methodNwzDecrypt.invoke(null, enc, iKeyDiv);
			} catch (Exception e) {
				throw new nwzCryptoException(e);
			}
		} else {
			return _nwzDecryptU(enc, iKeyDiv);
		}
	}

	public native static String _QueryToAuthServer(String host, String key) throws nwzCryptoException;

	/**
	 * Timestamped at construction and expired only after more than 5000 ms, so an entry exactly
	 * 5000 ms old is still returned.
	 */
	private static class CacheValue {
		private String value;
		private long ctime;

		public CacheValue(String value) {
			this.value = value;
			this.ctime = System.currentTimeMillis();
		}

		public boolean isExpired() {
			return (System.currentTimeMillis() - ctime) > 5000;
		}

		public String getValue() {
			return value;
		}
	}

	/**
	 * Guarded by synchronizing on the map itself; entries are replaced on refresh but never
	 * removed.
	 */
	private static HashMap<String, CacheValue> authCache = new HashMap<String, CacheValue>();

	public static String QueryToAuthServer(String host, String key) throws nwzCryptoException {
		if (!inited)
			throw new nwzCryptoException("not initialized");

		if (host == null || host.length() == 0)
			throw new nwzCryptoException("hostname parameter is null");

		if (key == null || key.length() == 0)
			throw new nwzCryptoException("key parameter is null");

		// The forwarded copy keeps its own cache, so this copy's cache is used only when it holds
		// the native binding.
		if (methodQueryToAuthServer != null) {
			try {
				return (String) methodQueryToAuthServer.invoke(null, host, key);
			} catch (Exception e) {
				throw new nwzCryptoException("failed from host [" + host + "]", e);
			}
		} else {
			// Cache key joins both arguments, e.g. host "h" and key "k" give "h#@#k".
			String name = host + "#@#" + key;
			CacheValue cached = null;

			// The lock covers only map access, not the native call, so concurrent misses for one
			// key can each query the server; the last put wins.
			synchronized (authCache) {
				cached = authCache.get(name);
			}
			if (cached != null && !cached.isExpired()) {
				return cached.getValue();
			}

			try {
				long before = System.currentTimeMillis();
				String result = _QueryToAuthServer(host, key);
				long after = System.currentTimeMillis();
				if ((after - before) > 1000) {
					log("_QueryToAuthServer() had been executed for long time (" + (after-before) + " ms) [" + host + "]");
				}

				synchronized (authCache) {
					authCache.put(name, new CacheValue(result));
				}

				return result;
			} catch (nwzCryptoException e) {

				// A non-null cached value here must have expired, and it is returned instead of
				// the error; exceptions other than nwzCryptoException still propagate.
				if (cached != null) {
					log("nwzCrypto returning expired cache value. ignoring error", e);
					return cached.getValue();
				}

				throw e;
			}
		}
	}

	/**
	 * Encrypts each argument with key divisor 0, then runs fixed decrypt and query calls; the
	 * final loop queries once per second, so most of its ten calls are served from the five-second
	 * cache.
	 */
	public static void main(String[] args) throws Exception {

		initialize();

		for (int i = 0; i < args.length; i++) {
			log(args[i] + " => " + nwzEncryptU(args[i], 0));
		}

		log(nwzDecryptU("UbVRVWowpx9GZ270b55MrO2UC6Mtu2DT", 0) + ":");

		log(nwzEncryptU("한글사랑HELLO월드", 0) + ":");
		log(nwzDecryptU(QueryToAuthServer("authdb.example", "YOUR_AUTH_KEY"), 0) + ":");

		for (int i = 0; i < 10; i++) {
			log(nwzDecryptU(QueryToAuthServer("authsrv.example:8090", "idx02"), 0) + ":");
			Thread.sleep(1000);
		}
	}
}
