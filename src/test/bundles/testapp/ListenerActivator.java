/*
 * Test bundle activator registering one HttpSettingListener; each notification overwrites the
 * testapp.settings property with the pid and the settings sorted by key, so a test sees only the
 * latest one.
 */
package testapp;

import com.ibm.pvc.webcontainer.listeners.HttpSettingListener;

import java.util.Dictionary;
import java.util.Enumeration;
import java.util.TreeMap;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Test bundle activator: registers an HttpSettingListener that records what it is told in the
 * system property testapp.settings.
 */
public class ListenerActivator implements BundleActivator {
	public void start(BundleContext context) {
		context.registerService(HttpSettingListener.class.getName(), new HttpSettingListener() {
			public void settingsModified(String pid, Dictionary settings) {
				// Sorting by key makes the string stable whatever order the Dictionary enumerates;
				// the keys must be mutually comparable or TreeMap.put throws ClassCastException.
				TreeMap<Object, Object> sorted = new TreeMap<Object, Object>();
				for (Enumeration keys = settings.keys(); keys.hasMoreElements();) {
					Object key = keys.nextElement();
					sorted.put(key, settings.get(key));
				}
				System.setProperty("testapp.settings", pid + " " + sorted);
			}
		}, null);
	}

	public void stop(BundleContext context) {
	}
}
