/*
 * Checks strings against a precompiled dotted-decimal IPv4 pattern; matches() has to cover the
 * whole string.
 */
package com.talvadex.jni;

import java.util.regex.Pattern;

public class Utility {
	// four dotted numbers from 0 to 255
	private static final String OCTET = "(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)";
	private static final Pattern IPV4 = Pattern.compile(OCTET + "(\\." + OCTET + "){3}");

	/** True for a dotted IPv4 address such as 10.0.0.5, false for anything else. */
	public static boolean ValidateIP(String strIP) {
		return IPV4.matcher(strIP).matches();
	}
}
