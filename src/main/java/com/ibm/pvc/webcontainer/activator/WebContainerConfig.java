package com.ibm.pvc.webcontainer.activator;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.Hashtable;

import org.osgi.service.cm.ManagedService;

/**
 * The web container's settings, a ManagedService of pid com.ibm.pvc.webcontainer. The HTTP port
 * defaults to the system property com.ibm.pvc.webcontainer.port, and the HTTPS port is set only
 * by com.ibm.pvc.webcontainer.port.secure. An update replaces the settings it names; the others
 * keep their defaults.
 */
public class WebContainerConfig implements ManagedService {
	public static final String PID = "com.ibm.pvc.webcontainer";
	/**
	 * Starts with the defaults, so get answers before the first update arrives.
	 */
	private Hashtable properties = defaults();

	public WebContainerConfig(WebContainerActivator activator) {
	}

	private static Hashtable defaults() {
		Hashtable defaults = new Hashtable();
		defaults.put("service.pid", PID);
		// A missing or non-numeric system property gives 80.
		defaults.put("http.port", Integer.getInteger("com.ibm.pvc.webcontainer.port", 80));
		Integer securePort = Integer.getInteger("com.ibm.pvc.webcontainer.port.secure");
		if (securePort != null)
			defaults.put("https.port", securePort);
		// Redirects go to the secure port when one is set, else to 443.
		defaults.put("http.redirectPort", securePort != null ? securePort : Integer.valueOf(443));
		defaults.put("http.minThreads", Integer.valueOf(5));
		defaults.put("http.maxThreads", Integer.valueOf(20));
		defaults.put("http.timeout", Integer.valueOf(60));
		defaults.put("http.maxKeepAliveRequests", Integer.valueOf(100));
		defaults.put("http.maxKeepAliveConnections", Integer.valueOf(100));
		defaults.put("http.maxKeepAliveTimeout", Integer.valueOf(5));
		return defaults;
	}

	public Object get(String key) {
		return properties.get(key);
	}

	public Dictionary getProperties() {
		// A copy, so a caller changing it leaves the settings untouched.
		return new Hashtable(properties);
	}

	public void updated(Dictionary settings) {
		// Every update starts from fresh defaults, so a key dropped from the configuration falls
		// back to its default instead of keeping its last value.
		Hashtable updated = defaults();
		// A null dictionary, as when no configuration exists, yields the defaults alone.
		for (Enumeration keys = settings == null ? new Hashtable().keys() : settings.keys(); keys.hasMoreElements();) {
			Object key = keys.nextElement();
			updated.put(key, settings.get(key));
		}
		// The merged table is built aside and swapped in by one assignment.
		properties = updated;
	}
}
