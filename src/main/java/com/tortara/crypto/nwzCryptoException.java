/*
 * Checked exception raised by nwzCrypto for failed setup, invalid arguments, and wrapped native or
 * reflective errors.
 */
package com.tortara.crypto;

@SuppressWarnings("serial")
public class nwzCryptoException extends Exception {

	public nwzCryptoException() {
		super();
	}

	public nwzCryptoException(String message) {
		super(message);
	}

	public nwzCryptoException(String message, Throwable cause) {
		super(message, cause);
	}

	public nwzCryptoException(Throwable cause) {
		super(cause);
	}
}
