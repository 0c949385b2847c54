/*
 * An integration test of the container's HTTPS listener, driven by an SSL properties file named by
 * a system property. It makes a self-signed PKCS12 key with the JDK keytool and trusts it in a
 * client that never follows redirects. It then walks one OsgiRuntime through four cases by editing
 * files and restarting the shell bundle: a good file, a tampered stored copy, an invalid protocol,
 * and client authentication required. In each failing case HTTPS must be refused while plain HTTP
 * keeps serving.
 */
package com.ibm.pvc.webcontainer.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.security.KeyStore;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;
import org.osgi.framework.Bundle;

public class HttpsIT {
	static final File DIR = new File("target/https").getAbsoluteFile();
	static final File KEYS = new File(DIR, "keys.p12");
	static final File SOURCE = new File(DIR, "ssl.properties");
	int httpsPort;
	HttpClient client;

	/**
	 * Writes the source properties with the same PKCS12 file as key store and trust store, varying
	 * only the protocol and the client-authentication flag.
	 */
	void writeSslFile(String protocol, String clientAuth) throws IOException {
		Files.writeString(SOURCE.toPath(), "com.ibm.ssl.keyStore=" + KEYS + "\ncom.ibm.ssl.keyStorePassword=changeit\ncom.ibm.ssl.keyStoreType=PKCS12\n"
				+ "com.ibm.ssl.trustStore=" + KEYS + "\ncom.ibm.ssl.trustStorePassword=changeit\ncom.ibm.ssl.trustStoreType=PKCS12\n"
				+ "com.ibm.ssl.protocol=" + protocol + "\ncom.ibm.ssl.clientAuthentication=" + clientAuth + "\n");
	}

	HttpResponse<String> https(String path) throws Exception {
		return client.send(HttpRequest.newBuilder(URI.create("https://localhost:" + httpsPort + path)).build(), HttpResponse.BodyHandlers.ofString());
	}

	/**
	 * Passes only when the HTTPS request throws an IOException, such as a refused connection or a
	 * failed handshake.
	 */
	void assertNoHttps() throws Exception {
		try {
			https("/ctx/hello.txt");
			fail("HTTPS answered");
		} catch (IOException expected) {
		}
	}

	static void restart(Bundle shell) throws Exception {
		shell.stop();
		shell.start();
	}

	@Test
	public void httpsServesFromTheValidatedAndStoredConfiguration() throws Exception {
		DIR.mkdirs();
		KEYS.delete();
		// keytool exits with 0 on success; the key is valid for two days and names localhost,
		// which the client's hostname check needs.
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", KEYS.toString(), "-storetype",
				"PKCS12", "-storepass", "changeit", "-alias", "server", "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-keyalg", "RSA",
				"-validity", "2").inheritIO().start().waitFor());
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(new FileInputStream(KEYS), "changeit".toCharArray());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(trust);
		SSLContext ssl = SSLContext.getInstance("TLS");
		// No key managers are given, so the client cannot present a certificate of its own.
		ssl.init(null, tmf.getTrustManagers(), null);
		client = HttpClient.newBuilder().sslContext(ssl).followRedirects(HttpClient.Redirect.NEVER).build();
		writeSslFile("TLS", "false");
		httpsPort = OsgiRuntime.freePort();
		OsgiRuntime osgi = new OsgiRuntime("com.ibm.pvc.webcontainer.port.secure", String.valueOf(httpsPort), "com.ibm.pvc.webcontainer.ssl.configfile",
				SOURCE.toString());
		try {
			osgi.install("webapp.basic", WebAppIT.WEBAPP, WebAppIT.ECHO, "testapp.TestFilter", "testapp.TestListener");
			osgi.install("webapp.secure", WebAppIT.WEBAPP, WebAppIT.ECHO);
			assertEquals("Hello, world\n", https("/ctx/hello.txt").body());
			assertEquals(200, osgi.get("/ctx/hello.txt").statusCode());
			// Plain HTTP to the CONFIDENTIAL path is redirected to the same path on the HTTPS
			// port.
			assertEquals("https://localhost:" + httpsPort + "/sec/ssl/page.txt", osgi.get("/sec/ssl/page.txt").headers().firstValue("Location").get());
			assertEquals("ssl page\n", https("/sec/ssl/page.txt").body());

			File stored = new File(osgi.configArea, "com.ibm.pvc.webcontainer.ssl.properties");
			String copy = Files.readString(stored.toPath());
			// The container keeps its own copy in the configuration area, without the password in
			// clear text, and removes the source file; the restart shows that the copy alone is
			// enough.
			assertTrue(copy.contains("com.ibm.ssl.keyStorePassword=") && !copy.contains("changeit"));
			assertFalse(SOURCE.exists());
			restart(osgi.shell());
			assertEquals("Hello, world\n", https("/ctx/hello.txt").body());

			// Puts an A before the first character of the stored password value, so
			// keyStorePassword=abc becomes keyStorePassword=Aabc.
			Files.writeString(stored.toPath(), copy.replaceFirst("keyStorePassword=(.)", "keyStorePassword=A$1"));
			String log = OsgiRuntime.stderrOf(() -> restart(osgi.shell()));
			assertTrue(log, log.contains("The stored SSL configuration was tampered with or is not valid"));
			assertNoHttps();
			assertEquals(200, osgi.get("/ctx/hello.txt").statusCode());

			// Without the stored copy the source file is read again, and its bad protocol is
			// reported by name.
			stored.delete();
			writeSslFile("TLSv9", "false");
			log = OsgiRuntime.stderrOf(() -> restart(osgi.shell()));
			assertTrue(log, log.contains("The SSL configuration value TLSv9 is not valid for property com.ibm.ssl.protocol."));
			assertNoHttps();
			assertEquals(200, osgi.get("/ctx/hello.txt").statusCode());

			writeSslFile("TLS", "true");
			restart(osgi.shell());
			// The port still accepts a TCP connection, but the handshake fails because the client
			// has no certificate to offer.
			new java.net.Socket("localhost", httpsPort).close();
			assertNoHttps();
			// This source file was valid, so a stored copy exists again.
			assertTrue("a valid configuration is stored again", stored.exists());
		} finally {
			// Clearing both properties keeps the HTTPS port and file from reaching later tests in
			// the JVM.
			osgi.stop();
			System.clearProperty("com.ibm.pvc.webcontainer.port.secure");
			System.clearProperty("com.ibm.pvc.webcontainer.ssl.configfile");
		}
	}
}
