/*
 * Tests the MIME mapping table that WebContainerConfiguration builds, without a running framework.
 * Proxies of Bundle and BundleContext give the activator a bundle location and an install area in
 * target/, and a system property names the custom mapping file; each test turns the resulting
 * entries into a map of type to extensions and checks it.
 */
package com.ibm.pvc.webcontainer;

import static org.junit.Assert.assertArrayEquals;

import com.ibm.pvc.webcontainer.activator.WebContainerActivator;
import com.ibm.ws.http.MimeEntry;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

public class WebContainerConfigurationTest {
	/**
	 * Holds the custom mapping file; its parent folder, target, serves as the fake install area.
	 */
	static final File DIR = new File("target/mime-rules").getAbsoluteFile();

	/**
	 * An activator whose bundle has the location, in a framework installed in target/.
	 */
	static WebContainerActivator activator(String location) {
		ClassLoader loader = WebContainerConfigurationTest.class.getClassLoader();
		// The proxy answers only getLocation; other Bundle methods return null.
		Bundle bundle = (Bundle) Proxy.newProxyInstance(loader, new Class<?>[] { Bundle.class },
				(proxy, method, args) -> method.getName().equals("getLocation") ? location : null);
		WebContainerActivator activator = new WebContainerActivator();
		// getProperty returns the same file: URL for any key, so the install area that
		// getPluginLocation reads resolves to target/.
		activator.context = (BundleContext) Proxy.newProxyInstance(loader, new Class<?>[] { BundleContext.class },
				(proxy, method, args) -> method.getName().equals("getBundle") ? bundle
						: method.getName().equals("getProperty") ? "file:" + DIR.getParent() + "/" : null);
		return activator;
	}

	static Map<String, String[]> mappings(WebContainerActivator activator) {
		Map<String, String[]> types = new HashMap<String, String[]>();
		// A type listed in two entries keeps only the extensions of the last one put.
		for (MimeEntry entry : new WebContainerConfiguration(activator).getMimeMappings())
			types.put(entry.getType(), entry.getExtensions());
		return types;
	}

	@After
	public void clear() {
		// Clears the property after each test so one test's mapping file cannot affect the next.
		System.clearProperty("com.ibm.pvc.webcontainer.mimemap.configfile");
	}

	@Test
	public void aValueWithColonsListsSeveralExtensions() throws Exception {
		DIR.mkdirs();
		// The value htm:html::shtml checks that the empty part between the two colons is dropped,
		// giving three extensions.
		Files.writeString(new File(DIR, "custom.properties").toPath(), "text/html=htm:html::shtml\ntext/plain=txt\n");
		System.setProperty("com.ibm.pvc.webcontainer.mimemap.configfile", DIR + "/custom.properties");
		Map<String, String[]> types = mappings(activator("reference:file:" + DIR + "/"));
		assertArrayEquals(new String[] { "htm", "html", "shtml" }, types.get("text/html"));
		assertArrayEquals(new String[] { "txt" }, types.get("text/plain"));
	}

	@Test
	public void aMissingFileFallsBackToTheTableInTheBundleFolder() throws Exception {
		System.setProperty("com.ibm.pvc.webcontainer.mimemap.configfile", "no/such/mime.properties");
		// a relative location, as Equinox gives a bundle it starts from its plugins folder
		Map<String, String[]> types = mappings(activator("initial@reference:file:classes/"));
		assertArrayEquals(new String[] { "html", "htm" }, types.get("text/html"));
	}
}
