package com.ibm.ejs.ras;

import java.io.PrintStream;
import java.text.MessageFormat;

/**
 * Stand-in for the host web container's trace facility, written from the shell's calls. A message
 * is a key looked up in the resource bundle named at registration (the key itself where the
 * bundle lacks it), formatted with its arguments. Debug and entry trace are on when the system
 * property com.ibm.ejs.ras.debug is true.
 */
public class Tr {
	static final boolean DEBUG = Boolean.getBoolean("com.ibm.ejs.ras.debug");

	public static TraceComponent register(Class c, String group, String bundleName) {
		return new TraceComponent(c, bundleName, DEBUG);
	}

	public static void debug(TraceComponent tc, String message) {
		debug(tc, message, null);
	}

	public static void debug(TraceComponent tc, String message, Object detail) {
		if (tc.isDebugEnabled())
			print(System.out, "DEBUG", tc, message, detail, false);
	}

	public static void entry(TraceComponent tc, String method) {
		if (tc.isEntryEnabled())
			print(System.out, "ENTRY", tc, method, null, false);
	}

	public static void info(TraceComponent tc, String key) {
		info(tc, key, null);
	}

	public static void info(TraceComponent tc, String key, Object args) {
		print(System.out, "INFO", tc, key, args, true);
	}

	public static void error(TraceComponent tc, String key) {
		error(tc, key, null);
	}

	/**
	 * @param args an Object[] of message arguments, or a Throwable whose trace follows the message
	 */
	public static void error(TraceComponent tc, String key, Object args) {
		print(System.err, "ERROR", tc, key, args, true);
	}

	private static void print(PrintStream out, String level, TraceComponent tc, String key, Object args, boolean lookUp) {
		String text = lookUp ? tc.getMessage(key) : key;
		if (args instanceof Object[])
			text = MessageFormat.format(text, (Object[]) args);
		else if (args instanceof Throwable && lookUp)
			text = MessageFormat.format(text, args);
		out.println("[" + level + "] " + tc.getName() + ": " + text);
		if (args instanceof Throwable)
			((Throwable) args).printStackTrace(out);
	}
}
