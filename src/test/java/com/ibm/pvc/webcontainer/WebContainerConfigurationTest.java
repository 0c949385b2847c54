package com.ibm.pvc.webcontainer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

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
	static final File DIR = new File("target/mime-rules").getAbsoluteFile();

	/**
	 * An activator whose bundle lies in the folder.
	 */
	static WebContainerActivator activator(File folder) {
		ClassLoader loader = WebContainerConfigurationTest.class.getClassLoader();
		Bundle bundle = (Bundle) Proxy.newProxyInstance(loader, new Class<?>[] { Bundle.class },
				(proxy, method, args) -> method.getName().equals("getLocation") ? "reference:file:" + folder + "/" : null);
		WebContainerActivator activator = new WebContainerActivator();
		activator.context = (BundleContext) Proxy.newProxyInstance(loader, new Class<?>[] { BundleContext.class },
				(proxy, method, args) -> method.getName().equals("getBundle") ? bundle : null);
		return activator;
	}

	static Map<String, String[]> mappings(WebContainerActivator activator) {
		Map<String, String[]> types = new HashMap<String, String[]>();
		for (MimeEntry entry : new WebContainerConfiguration(activator).getMimeMappings())
			types.put(entry.getType(), entry.getExtensions());
		return types;
	}

	@After
	public void clear() {
		System.clearProperty("com.ibm.pvc.webcontainer.mimemap.configfile");
	}

	@Test
	public void aValueWithColonsListsSeveralExtensions() throws Exception {
		DIR.mkdirs();
		Files.writeString(new File(DIR, "custom.properties").toPath(), "text/html=htm:html::shtml\ntext/plain=txt\n");
		System.setProperty("com.ibm.pvc.webcontainer.mimemap.configfile", DIR + "/custom.properties");
		Map<String, String[]> types = mappings(activator(DIR));
		assertArrayEquals(new String[] { "htm", "html", "shtml" }, types.get("text/html"));
		assertArrayEquals(new String[] { "txt" }, types.get("text/plain"));
	}

	@Test
	public void aMissingFileFallsBackToTheBundleFolder() throws Exception {
		DIR.mkdirs();
		Files.writeString(new File(DIR, "mimemap.properties").toPath(), "image/x-fallback=fb\n");
		System.setProperty("com.ibm.pvc.webcontainer.mimemap.configfile", "no/such/mime.properties");
		Map<String, String[]> types = mappings(activator(DIR));
		assertEquals(1, types.size());
		assertArrayEquals(new String[] { "fb" }, types.get("image/x-fallback"));
	}
}
