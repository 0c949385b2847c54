package com.ibm.ws.security.core;

/**
 * Stand-in for the host web container's security context: whether security is on, and the user
 * logged in on the current thread.
 */
public class SecurityContext {
	private static boolean securityEnabled;
	private static final ThreadLocal<String> user = new ThreadLocal<String>();

	public static void setSecurityEnabled(boolean enabled) {
		securityEnabled = enabled;
	}

	public static void setUser(String name) {
		user.set(name);
	}

	public static String getUser() {
		return user.get();
	}
}
