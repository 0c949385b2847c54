/*
 * Integration tests for the services the web container uses inside OSGi: ConfigurationAdmin
 * settings, extension processors, precompiled JSPs, MIME and encoding files, and the
 * SAXParserFactory it depends on. One OsgiRuntime is shared by all tests in the class. start
 * writes the property files and installs the bundles once, and stop shuts the framework down and
 * clears the system properties it set. ConfigurationAdmin is reached by reflection through the
 * class loader of the service object, since the test code does not link against its API. Tests
 * that stop and start the shell bundle leave it started, because later tests still send requests.
 */
package com.ibm.pvc.webcontainer.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ConnectException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.util.Dictionary;
import java.util.Hashtable;

import javax.xml.parsers.SAXParserFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;

public class ContainerServicesIT {
	static final File DIR = new File("target/services").getAbsoluteFile();
	static OsgiRuntime osgi;

	@BeforeClass
	public static void start() throws Exception {
		// The files must exist before OsgiRuntime starts, since its constructor sets the two
		// config-file properties and starts the container that reads them.
		DIR.mkdirs();
		Files.writeString(new File(DIR, "mime.properties").toPath(), "text/x-custom=txt:xyzq\n");
		Files.writeString(new File(DIR, "encoding.properties").toPath(), "ja=EUC-JP\nfr=ISO-8859-1\n");
		osgi = new OsgiRuntime("com.ibm.pvc.webcontainer.mimemap.configfile", DIR + "/mime.properties", "com.ibm.pvc.webcontainer.encoding.configfile",
				DIR + "/encoding.properties");
		osgi.install("extension", "testapp.ExtensionActivator");
		osgi.install("webapp.basic", WebAppIT.WEBAPP, WebAppIT.ECHO, "testapp.TestFilter", "testapp.TestListener");
		osgi.install("webapp.jsp", WebAppIT.WEBAPP, "_ibmjsp._index", "_ibmjsp.sub._page");
	}

	@AfterClass
	public static void stop() throws Exception {
		// Clearing the properties keeps later test classes in this JVM from picking up these
		// files.
		osgi.stop();
		System.clearProperty("com.ibm.pvc.webcontainer.mimemap.configfile");
		System.clearProperty("com.ibm.pvc.webcontainer.encoding.configfile");
	}

	@Test
	public void settingListenersAreToldTheSettingsThatConfigurationAdminUpdates() throws Exception {
		Bundle listener = osgi.install("listener", "testapp.ListenerActivator");
		// The listener bundle is expected to store the settings it was given in this system
		// property; the text shows the defaults plus the runtime's port.
		assertEquals("com.ibm.pvc.webcontainer {http.address=127.0.0.1, http.maxThreads=20, http.minThreads=5, http.port=" + osgi.port
				+ ", http.redirectPort=443, http.scheme=http, http.timeout=60}", System.getProperty("testapp.settings"));
		ServiceReference<?> ref = osgi.context.getAllServiceReferences("org.osgi.service.cm.ConfigurationAdmin", null)[0];
		Object admin = osgi.context.getService(ref);
		// Loading the API classes from the service's class loader makes the reflective calls use
		// the same Class objects as the ConfigurationAdmin bundle.
		ClassLoader api = admin.getClass().getClassLoader();
		Object configuration = api.loadClass("org.osgi.service.cm.ConfigurationAdmin").getMethod("getConfiguration", String.class, String.class)
				.invoke(admin, "com.ibm.pvc.webcontainer", null);
		Hashtable<String, Object> update = new Hashtable<String, Object>();
		update.put("http.timeout", Integer.valueOf(99));
		api.loadClass("org.osgi.service.cm.Configuration").getMethod("update", Dictionary.class).invoke(configuration, update);
		// Up to 50 rounds of 100 ms, about five seconds: the update arrives asynchronously, and
		// each restart of the listener bundle has it record the current settings again.
		for (int i = 0; i < 50 && !System.getProperty("testapp.settings").contains("http.timeout=99"); i++) {
			Thread.sleep(100);
			listener.stop();
			listener.start();
		}
		// The update carried only http.timeout, so the other settings must survive it.
		assertTrue(System.getProperty("testapp.settings"), System.getProperty("testapp.settings").contains("http.maxThreads=20, http.minThreads=5"));
		assertTrue(System.getProperty("testapp.settings"), System.getProperty("testapp.settings").contains("http.timeout=99"));
	}

	@Test
	public void aStartServesTheStoredPortWhileConfigurationAdminIsStillBusy() throws Exception {
		ServiceReference<?> ref = osgi.context.getAllServiceReferences("org.osgi.service.cm.ConfigurationAdmin", null)[0];
		Object admin = osgi.context.getService(ref);
		ClassLoader api = admin.getClass().getClassLoader();
		Object configuration = api.loadClass("org.osgi.service.cm.ConfigurationAdmin").getMethod("getConfiguration", String.class, String.class)
				.invoke(admin, "com.ibm.pvc.webcontainer", null);
		Method update = api.loadClass("org.osgi.service.cm.Configuration").getMethod("update", Dictionary.class);
		Dictionary<String, Object> settings = (Dictionary<String, Object>) configuration.getClass().getMethod("getProperties").invoke(configuration);
		// getProperties gives null when nothing has been stored yet for the pid, hence the empty
		// table.
		settings = settings == null ? new Hashtable<String, Object>() : settings;
		int stored = OsgiRuntime.freePort();
		settings.put("http.port", Integer.valueOf(stored));
		update.invoke(configuration, settings);
		// A ManagedService whose updated call sleeps three seconds; any other method except equals
		// is invoked on the handler object itself, and equals compares the proxy by identity.
		InvocationHandler slow = new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) throws Exception {
				if (!method.getName().equals("updated"))
					return method.getName().equals("equals") ? proxy == args[0] : method.invoke(this, args);
				Thread.sleep(3000);
				return null;
			}
		};
		Hashtable<String, Object> pid = new Hashtable<String, Object>();
		pid.put("service.pid", "verify.slow");
		// The shell is stopped before the slow service is registered, so its start below runs
		// while that three-second update is still pending.
		osgi.shell().stop();
		ServiceRegistration<?> busy = ref.getBundle().getBundleContext().registerService("org.osgi.service.cm.ManagedService",
				Proxy.newProxyInstance(api, new Class<?>[] { api.loadClass("org.osgi.service.cm.ManagedService") }, slow), pid);
		try {
			osgi.shell().start();
			// The port stored in ConfigurationAdmin wins over the one set as a system property,
			// which must then refuse connections.
			assertEquals(200, osgi.send(HttpRequest.newBuilder(URI.create("http://localhost:" + stored + "/ctx/hello.txt"))).statusCode());
			try {
				osgi.get("/ctx/hello.txt");
				fail("the -D port still serves");
			} catch (ConnectException expected) {
			}
		} finally {
			// Removing the stored port and restarting the shell puts the container back on the
			// runtime's own port for the other tests.
			busy.unregister();
			settings.remove("http.port");
			update.invoke(configuration, settings);
			osgi.shell().stop();
			osgi.shell().start();
		}
	}

	@Test
	public void extensionFactoryProcessorsServeTheirPatterns() throws Exception {
		assertEquals("extension basic /a/b.ext", osgi.get("/ctx/a/b.ext").body());
	}

	@Test
	public void precompiledJspsServeAtTheirPathAndAsWelcomeFile() throws Exception {
		assertEquals("compiled index.jsp at /index.jsp", osgi.get("/jsp/index.jsp").body());
		// The context root with a trailing slash serves the compiled index.jsp as its welcome
		// file.
		assertEquals("compiled index.jsp at /index.jsp", osgi.get("/jsp/").body());
		assertEquals("compiled sub/page.jsp", osgi.get("/jsp/sub/page.jsp").body());
		// A JSP path with no compiled class gives 404.
		assertEquals(404, osgi.get("/jsp/none.jsp").statusCode());
	}

	@Test
	public void mimeAndEncodingTablesComeFromTheConfiguredFiles() throws Exception {
		// txt maps to text/x-custom from mime.properties, while xyz keeps the type declared in the
		// web app's web.xml.
		assertEquals("text/x-custom", osgi.get("/ctx/hello.txt").headers().firstValue("Content-Type").get());
		assertEquals("application/x-test", osgi.get("/ctx/data.xyz").headers().firstValue("Content-Type").get());
		assertEquals("text/plain; charset=EUC-JP", osgi.get("/ctx/hello?locale=ja").headers().firstValue("Content-Type").get());
		// fr is ISO-8859-1 in encoding.properties but UTF-8 in the web app's web.xml, and the
		// web.xml value wins; ja is only in the file.
		assertEquals("web.xml first", "text/plain; charset=UTF-8", osgi.get("/ctx/hello?locale=fr").headers().firstValue("Content-Type").get());
	}

	@Test
	public void theContainerRestartsWithAnotherParserWhenItsParserGoesAway() throws Exception {
		// With the shell stopped, a parser factory ranked 100 is registered, so the restarted
		// container binds it rather than the framework's own.
		osgi.shell().stop();
		Hashtable<String, Object> ranking = new Hashtable<String, Object>();
		ranking.put("service.ranking", Integer.valueOf(100));
		ServiceRegistration<?> parser = osgi.context.registerService(SAXParserFactory.class.getName(), SAXParserFactory.newInstance(), ranking);
		osgi.shell().start();
		assertEquals(200, osgi.get("/ctx/hello.txt").statusCode());
		System.clearProperty("testapp.destroyed.basic");
		// Unregistering that factory takes the web app down with the container, which then comes
		// back on the remaining parser and serves again.
		parser.unregister();
		assertEquals("the web app was undeployed with the container", "yes", System.getProperty("testapp.destroyed.basic"));
		assertEquals(200, osgi.get("/ctx/hello.txt").statusCode());
	}
}
