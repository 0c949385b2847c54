package com.ibm.ejs.sm.client.ui;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Stand-in for the host web container's message catalog: a named resource bundle, with the
 * caller's default text where the bundle or the key is missing.
 */
public class NLS {
	private ResourceBundle bundle;

	public NLS(String bundleName) {
		try {
			bundle = ResourceBundle.getBundle(bundleName, java.util.Locale.getDefault(), NLS.class.getClassLoader());
		} catch (MissingResourceException e) {
			// every lookup answers its default
		}
	}

	public String getString(String key, String defaultText) {
		return bundle != null && bundle.containsKey(key) ? bundle.getString(key) : defaultText;
	}
}
