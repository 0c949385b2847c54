package com.ibm.ws.security.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

/**
 * Stand-in for the host web container's Base64 coder; it hands on to java.util.Base64. Text that
 * is not Base64 decodes to an empty string.
 */
public class Base64Coder {
	public static String base64DecodeNew(String text) {
		try {
			return new String(Base64.getDecoder().decode(text.trim()), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return "";
		}
	}
}
