/*
 * Boots an OSGi framework found through ServiceLoader, installs the runtime bundles by reference,
 * starts every bundle, and then serves as the shared fixture of the integration tests. Tests build
 * their own bundles with install, which writes a jar from compiled test classes and resource files
 * and starts it. get, post and send make plain HTTP requests to the container's port, and stderrOf
 * captures log output. Each instance keeps its storage under target/osgi/PORT, and the system
 * properties it sets stay set for the whole JVM until a caller clears them.
 */
package com.ibm.pvc.webcontainer.it;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Test helper: an Equinox framework in this JVM with the runtime bundles the build lays out, test
 * bundles made from test classes and data, and plain HTTP requests.
 */
public class OsgiRuntime {
	/**
	 * The last entry has no .jar suffix; each name is installed by reference from
	 * target/runtime/plugins, so the framework reads it in place.
	 */
	static final String[] BUNDLES = { "org.apache.felix.configadmin.jar", "org.apache.felix.eventadmin.jar", "org.apache.felix.useradmin.jar",
			"org.apache.felix.useradmin.filestore.jar", "com.ibm.pvc.webcontainer" };
	/**
	 * The Import-Package header given to every test bundle, whatever classes it holds.
	 */
	static final String IMPORTS = "javax.servlet,javax.servlet.http,org.osgi.framework,org.osgi.util.tracker,org.osgi.service.webapplication,"
			+ "com.ibm.osg.webapp,com.ibm.pvc.webcontainer.listeners,com.ibm.wsspi.webcontainer,com.ibm.wsspi.webcontainer.extension,"
			+ "com.ibm.wsspi.webcontainer.servlet,org.osgi.service.useradmin";
	public final Framework framework;
	public final BundleContext context;
	public final int port;
	public final File configArea;
	/**
	 * Redirects are not followed, so tests can check status 302 and the Location header.
	 */
	final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();

	/**
	 * Starts a framework whose shell listens on a free port; the system properties are set first.
	 */
	public OsgiRuntime(String... systemProperties) throws Exception {
		// The container port and the caller's properties are set before the framework starts, so
		// they are in place when the bundles start.
		port = freePort();
		System.setProperty("com.ibm.pvc.webcontainer.port", String.valueOf(port));
		// Arguments come as name, value pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < systemProperties.length; i += 2)
			System.setProperty(systemProperties[i], systemProperties[i + 1]);
		// Storage is kept per port, so two runtimes in one JVM do not share bundle caches.
		File storage = new File("target/osgi/" + port);
		configArea = new File(storage, "configuration");
		configArea.mkdirs();
		System.setProperty("osgi.configuration.area", configArea.getAbsoluteFile().toURI().toString());
		Map<String, String> config = new HashMap<String, String>();
		config.put("org.osgi.framework.storage", storage.getAbsolutePath());
		// onFirstInit wipes any storage left in that folder when the framework is first
		// initialized.
		config.put("org.osgi.framework.storage.clean", "onFirstInit");
		// Uses the first FrameworkFactory on the classpath; if there is none, next throws
		// NoSuchElementException.
		framework = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(config);
		framework.start();
		context = framework.getBundleContext();
		for (String name : BUNDLES)
			context.installBundle("reference:" + new File("target/runtime/plugins/" + name).getAbsoluteFile().toURI());
		// All bundles are installed before any is started, so each can resolve against the others.
		for (Bundle b : context.getBundles())
			b.start();
	}

	/**
	 * Binds port 0 so the system picks a free port, and closes the socket before returning the
	 * number.
	 */
	public static int freePort() throws IOException {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Answers the container bundle, or null when it is not installed.
	 */
	public Bundle shell() {
		for (Bundle b : context.getBundles())
			if ("com.ibm.pvc.webcontainer".equals(b.getSymbolicName()))
				return b;
		return null;
	}

	public Bundle bundle(String name) {
		for (Bundle b : context.getBundles())
			if (name.equals(b.getSymbolicName()))
				return b;
		return null;
	}

	public void stop() throws Exception {
		framework.stop();
		// Waits up to ten seconds for the framework to stop.
		framework.waitForStop(10000);
	}

	/**
	 * Installs and starts a bundle made of the activator, the classes named (compiled from
	 * src/test/bundles), and the files under src/test/resources/bundles/NAME.
	 */
	public Bundle install(String name, String activator, String... classes) throws Exception {
		File jar = new File("target/test-bundles/" + name + ".jar");
		jar.getParentFile().mkdirs();
		Manifest manifest = new Manifest();
		Attributes main = manifest.getMainAttributes();
		main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		main.putValue("Bundle-ManifestVersion", "2");
		main.putValue("Bundle-SymbolicName", name);
		main.putValue("Bundle-Activator", activator);
		main.putValue("Import-Package", IMPORTS);
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
			Path compiled = Paths.get("target/bundle-classes");
			// The activator goes first in the list of classes to copy.
			String[] all = new String[classes.length + 1];
			all[0] = activator;
			System.arraycopy(classes, 0, all, 1, classes.length);
			for (String c : all) {
				// A class name maps to its package folder and simple name, e.g.
				// testapp.EchoServlet to target/bundle-classes/testapp and EchoServlet; files
				// starting with EchoServlet. or EchoServlet$ are copied, which takes nested
				// classes but not another class whose name merely begins the same way.
				Path dir = compiled.resolve(c.substring(0, c.lastIndexOf('.')).replace('.', '/'));
				String simple = c.substring(c.lastIndexOf('.') + 1);
				try (Stream<Path> files = Files.list(dir)) {
					for (Path f : (Iterable<Path>) files::iterator)
						if (f.getFileName().toString().startsWith(simple + ".") || f.getFileName().toString().startsWith(simple + "$"))
							add(out, compiled.relativize(f).toString(), f);
				}
			}
			Path data = Paths.get("src/test/resources/bundles/" + name);
			// A bundle without a resource folder gets only classes; folders are written with a
			// trailing slash, and sorting puts each folder ahead of its contents.
			if (Files.isDirectory(data))
				try (Stream<Path> files = Files.walk(data)) {
					for (Path f : (Iterable<Path>) files.sorted()::iterator)
						if (!f.equals(data))
							add(out, data.relativize(f).toString() + (Files.isDirectory(f) ? "/" : ""), f);
				}
		}
		// The jar is rewritten on every call, so installing the same name again packs the current
		// files.
		Bundle b = context.installBundle(jar.getAbsoluteFile().toURI().toString());
		b.start();
		return b;
	}

	private static void add(JarOutputStream out, String name, Path file) throws IOException {
		out.putNextEntry(new JarEntry(name));
		if (!Files.isDirectory(file))
			Files.copy(file, out);
		out.closeEntry();
	}

	public HttpResponse<String> get(String path, String... headers) throws Exception {
		return send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)), headers);
	}

	public HttpResponse<String> post(String path, String form, String... headers) throws Exception {
		return send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).POST(HttpRequest.BodyPublishers.ofString(form))
				.header("Content-Type", "application/x-www-form-urlencoded"), headers);
	}

	HttpResponse<String> send(HttpRequest.Builder request, String... headers) throws Exception {
		for (int i = 0; i < headers.length; i += 2)
			request.header(headers[i], headers[i + 1]);
		return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Runs the action and answers what was printed to System.err meanwhile.
	 */
	public static String stderrOf(Action action) throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// Autoflush makes each print land in the buffer at once.
		System.setErr(new PrintStream(captured, true));
		try {
			action.run();
		} finally {
			System.setErr(err);
		}
		// After the real stream is restored, the captured text is printed there too, so it still
		// shows in the build output.
		err.print(captured);
		return captured.toString();
	}

	/**
	 * Lets tests pass lambdas that throw checked exceptions.
	 */
	public interface Action {
		void run() throws Exception;
	}
}
