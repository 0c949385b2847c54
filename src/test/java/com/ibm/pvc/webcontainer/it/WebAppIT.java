/*
 * Integration tests for deploying web apps from bundles: static files, welcome files, servlets and
 * filters, error pages, request dispatch, an app without file serving, a legacy layout, a missing
 * context property, and undeploy on bundle stop. The four apps are installed once in start on one
 * shared runtime, each built from testapp.WebAppActivator plus the classes it needs and its
 * resource folder. The WEBAPP and ECHO names are reused by the other integration test classes when
 * they install the same bundles.
 */
package com.ibm.pvc.webcontainer.it;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class WebAppIT {
	static final String WEBAPP = "testapp.WebAppActivator", ECHO = "testapp.EchoServlet";
	static OsgiRuntime osgi;

	@BeforeClass
	public static void start() throws Exception {
		osgi = new OsgiRuntime();
		osgi.install("webapp.basic", WEBAPP, ECHO, "testapp.TestFilter", "testapp.TestListener");
		osgi.install("webapp.nofiles", WEBAPP, ECHO);
		osgi.install("webapp.legacy", WEBAPP, ECHO);
		osgi.install("webapp.nocontext", WEBAPP);
	}

	@AfterClass
	public static void stop() throws Exception {
		osgi.stop();
	}

	@Test
	public void staticFilesHaveTypeLengthAndDate() throws Exception {
		HttpResponse<String> text = osgi.get("/ctx/hello.txt");
		assertEquals(200, text.statusCode());
		assertEquals("Hello, world\n", text.body());
		assertEquals("text/plain", text.headers().firstValue("Content-Type").get());
		// Hello, world plus its newline is 13 bytes.
		assertEquals("13", text.headers().firstValue("Content-Length").get());
		assertTrue(text.headers().firstValue("Last-Modified").isPresent());
		// The PNG is fetched as bytes, since decoding binary data into a String body could alter
		// it.
		HttpResponse<byte[]> png = osgi.client.send(HttpRequest.newBuilder(URI.create("http://localhost:" + osgi.port + "/ctx/logo.png")).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals("image/png", png.headers().firstValue("Content-Type").get());
		assertArrayEquals(Files.readAllBytes(Paths.get("src/test/resources/bundles/webapp.basic/logo.png")), png.body());
		assertEquals("application/x-test", osgi.get("/ctx/data.xyz").headers().firstValue("Content-Type").get());
		// %20 in the request path is decoded to the space in the file name.
		assertEquals("spaced\n", osgi.get("/ctx/a%20b.txt").body());
	}

	@Test
	public void contextRootRedirectsAndServesTheFirstWelcomeFileThatExists() throws Exception {
		// The context root without a slash is redirected to the same path with one.
		HttpResponse<String> redirect = osgi.get("/ctx");
		assertEquals(302, redirect.statusCode());
		assertEquals("http://localhost:" + osgi.port + "/ctx/", redirect.headers().firstValue("Location").get());
		HttpResponse<String> welcome = osgi.get("/ctx/");
		assertEquals(200, welcome.statusCode());
		// The first two welcome entries give nothing in this app, so the third, the hello servlet
		// mapping, answers.
		assertTrue(welcome.body(), welcome.body().startsWith("servlet=hello path=/hello "));
	}

	@Test
	public void protectedAndMissingPathsAreRefused() throws Exception {
		// Contents of WEB-INF and META-INF and a path containing .. are forbidden, not merely
		// missing.
		assertEquals(403, osgi.get("/ctx/WEB-INF/web.xml").statusCode());
		assertEquals(403, osgi.get("/ctx/META-INF/MANIFEST.MF").statusCode());
		assertEquals(403, osgi.get("/ctx/notes..txt").statusCode());
		assertEquals(404, osgi.get("/ctx/missing.txt").statusCode());
		// An unknown context root gives 404 as well.
		assertEquals(404, osgi.get("/nowhere/hello.txt").statusCode());
	}

	@Test
	public void servletsGetTheirMappingParametersAndAttributes() throws Exception {
		// Expected before this test requests /hello, as the hello servlet's web.xml gives it a
		// load-on-startup weight.
		assertEquals("loaded", System.getProperty("testapp.init.hello"));
		assertTrue(osgi.get("/ctx/hello").body().startsWith(
				"servlet=hello path=/hello info=null greeting=hi site=test color=blue listener=started filtered=request included=null user=null"));
		assertTrue(osgi.get("/ctx/echo/a/b").body().startsWith("servlet=echo path=/echo info=/a/b greeting=null"));
		assertTrue(osgi.get("/ctx/x/y.do").body().startsWith("servlet=echo path=/x/y.do info=null"));
	}

	@Test
	public void errorPagesAndDispatch() throws Exception {
		HttpResponse<String> teapot = osgi.get("/ctx/hello?error=418");
		assertEquals(418, teapot.statusCode());
		assertTrue(teapot.body().contains("teapot page"));
		HttpResponse<String> oops = osgi.get("/ctx/hello?throw=1");
		assertEquals(500, oops.statusCode());
		assertTrue(oops.body().contains("oops page"));
		System.clearProperty("testapp.npe");
		// A NullPointerException goes to the error page; the counter shows two calls, the servlet
		// and its error page, so the request was not served again.
		assertEquals(500, osgi.get("/ctx/hello?npe=1").statusCode());
		assertEquals("the servlet and its error page, the request not served again", "2", System.getProperty("testapp.npe"));
		HttpResponse<String> forward = osgi.get("/ctx/hello?forward=/hello.txt");
		assertEquals("Hello, world\n", forward.body());
		// The second X-Filter value comes from the filter mapped for forward dispatch.
		assertEquals("forward", forward.headers().allValues("X-Filter").get(1));
		assertEquals("a dispatch path's query is mapped apart, its parameters first", "Hello, world\n",
				osgi.get("/ctx/hello?forward=/hello%3Fforward%3D/hello.txt").body());
		String include = osgi.get("/ctx/hello?include=/hello.txt").body();
		// An include appends the included file after the servlet's own output.
		assertTrue(include, include.startsWith("servlet=hello path=/hello") && include.endsWith("\nHello, world\n"));
	}

	@Test
	public void fileServingOffLegacyAppAndMissingContext() throws Exception {
		// webapp.nofiles serves no static files but still runs its servlet.
		assertEquals(404, osgi.get("/nofiles/hello.txt").statusCode());
		assertTrue(osgi.get("/nofiles/echo").body().startsWith("servlet=echo path=/echo"));
		assertEquals("legacy page\n", osgi.get("/legacy/page.txt").body());
		assertTrue(osgi.get("/legacy/echo").body().contains("paths=[/images/, /other/x.txt, /page.txt]"));
		// The deployment of a bundle without webapp.context fails, and its message is expected in
		// a system property.
		assertEquals("The property webapp.context must be defined.", System.getProperty("testapp.deploymentException.webapp.nocontext"));
	}

	@Test
	public void stoppingTheBundleUndeploysAndStartingRedeploys() throws Exception {
		Bundle basic = osgi.bundle("webapp.basic");
		// Stopping the bundle undeploys the app and destroys its servlets; starting it deploys the
		// app again.
		basic.stop();
		assertEquals(404, osgi.get("/ctx/hello.txt").statusCode());
		assertEquals("yes", System.getProperty("testapp.destroyed.basic"));
		basic.start();
		assertEquals(200, osgi.get("/ctx/hello.txt").statusCode());
	}
}
