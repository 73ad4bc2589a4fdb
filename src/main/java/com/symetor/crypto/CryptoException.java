/*
 * Checked exception for failed driver session calls and pool operations, optionally wrapping the
 * cause.
 */
package com.symetor.crypto;

/**
 * @description 加解密机操作异常
 */
public class CryptoException extends Exception {

	private static final long serialVersionUID = 1L;

	public CryptoException(String message) {
		super(message);
	}

	public CryptoException(String message, Throwable cause) {
		super(message, cause);
	}
}
