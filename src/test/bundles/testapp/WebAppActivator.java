/*
 * Test bundle activator that reads webapp.properties from its own bundle and registers one web
 * application from it at start. Keys are split by prefix: webapp.* become service properties,
 * attr.* lose the prefix and become servlet context attributes, and other keys are only read where
 * named directly. The legacy key chooses which service interface is registered.
 */
package testapp;

import com.ibm.osg.webapp.WebApplicationService;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.Properties;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.service.webapplication.WebApplication;

/**
 * Test bundle activator: registers the web application that webapp.properties describes; webapp.*
 * keys are service properties, attr.* keys servlet context attributes, legacy=true registers a
 * WebApplicationService whose resource paths are the paths key.
 */
public class WebAppActivator implements BundleActivator {
	public void start(final BundleContext context) throws Exception {
		Properties p = new Properties();
		// The bundle must contain webapp.properties; start reads it before anything else.
		p.load(context.getBundle().getEntry("webapp.properties").openStream());
		Hashtable<String, Object> props = new Hashtable<String, Object>();
		final Hashtable<String, Object> attrs = new Hashtable<String, Object>();
		for (String key : p.stringPropertyNames())
			if (key.startsWith("webapp."))
				props.put(key, p.getProperty(key));
			else if (key.startsWith("attr."))
				attrs.put(key.substring(5), p.getProperty(key));
		final String name = context.getBundle().getSymbolicName();
		// Without a paths key, splitting the empty default gives one empty string, not an empty
		// array.
		final String[] paths = p.getProperty("paths", "").split(",");
		class App implements WebApplication {
			public Dictionary getServletContextAttributes() {
				return attrs;
			}

			public void deploymentException(Exception e) {
				// Records the failure message under the bundle's symbolic name so a test can read
				// why deployment failed.
				System.setProperty("testapp.deploymentException." + name, e.getMessage());
			}
		}
		class LegacyApp extends App implements WebApplicationService {
			public String[] getResourcePaths() {
				return paths;
			}
		}
		// Any value of legacy, even false, selects the legacy service.
		if (p.getProperty("legacy") != null)
			context.registerService(WebApplicationService.class.getName(), new LegacyApp(), props);
		else
			context.registerService(WebApplication.class.getName(), new App(), props);
	}

	public void stop(BundleContext context) {
	}
}
