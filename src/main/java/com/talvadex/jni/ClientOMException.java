/*
 * Carries a single int status code as its message; Integer.toString and parseInt round-trip
 * negative codes as well.
 */
package com.talvadex.jni;

/**
 * Thrown by ClientOM's calls. The message is the status code in decimal, which callers read back
 * with Integer.parseInt.
 */
public class ClientOMException extends Exception {
	private static final long serialVersionUID = 1L;

	public ClientOMException(int hr) {
		super(Integer.toString(hr));
	}
}
