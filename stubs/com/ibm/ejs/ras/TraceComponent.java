package com.ibm.ejs.ras;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Stand-in for the host web container's trace component: the registered class, its message
 * bundle and whether debug trace is on.
 */
public class TraceComponent {
	private final String name;
	private ResourceBundle messages;
	private final boolean debug;

	TraceComponent(Class c, String bundleName, boolean debug) {
		this.name = c.getName();
		this.debug = debug;
		if (bundleName != null) {
			try {
				messages = ResourceBundle.getBundle(bundleName, java.util.Locale.getDefault(), c.getClassLoader());
			} catch (MissingResourceException e) {
				// messages stay their keys
			}
		}
	}

	String getName() {
		return name;
	}

	String getMessage(String key) {
		return messages != null && messages.containsKey(key) ? messages.getString(key) : key;
	}

	public boolean isDebugEnabled() {
		return debug;
	}

	public boolean isEntryEnabled() {
		return debug;
	}
}
