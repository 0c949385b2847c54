/*
 * Integration tests for login and access control: BASIC and FORM login, role checks, constraints
 * without roles or with a transport guarantee, logout, and behaviour without UserAdmin. The user
 * names and passwords the tests send are expected to be known to UserAdmin once the users bundle
 * has started ahead of the two secured web apps. One runtime is shared by every test, so a test
 * that changes shared state, such as stopping UserAdmin, restores it in a finally block.
 */
package com.ibm.pvc.webcontainer.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.http.HttpResponse;
import java.util.Base64;
import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.osgi.framework.Bundle;

public class SecurityIT {
	static OsgiRuntime osgi;

	@BeforeClass
	public static void start() throws Exception {
		osgi = new OsgiRuntime();
		osgi.install("users", "testapp.UsersActivator");
		osgi.install("webapp.secure", WebAppIT.WEBAPP, WebAppIT.ECHO);
		osgi.install("webapp.form", WebAppIT.WEBAPP, WebAppIT.ECHO);
	}

	@AfterClass
	public static void stop() throws Exception {
		osgi.stop();
	}

	/**
	 * Builds a BASIC Authorization value from user:password, encoded with the platform charset.
	 */
	static String basic(String credentials) {
		return "Basic " + Base64.getEncoder().encodeToString(credentials.getBytes());
	}

	/**
	 * Keeps only the name=value part of the first Set-Cookie header, ready to send back as a
	 * Cookie header.
	 */
	static String cookie(HttpResponse<?> response) {
		return response.headers().firstValue("Set-Cookie").get().split(";")[0];
	}

	@Test
	public void basicLoginChecksPasswordAndRole() throws Exception {
		HttpResponse<String> challenge = osgi.get("/sec/secure/page.txt");
		assertEquals(401, challenge.statusCode());
		assertEquals("Basic realm=Test", challenge.headers().firstValue("WWW-Authenticate").get());
		// A wrong password gets 401 again, while the right password for a user lacking the role
		// gets 403.
		assertEquals(401, osgi.get("/sec/secure/page.txt", "Authorization", basic("alice:wrong")).statusCode());
		assertEquals(403, osgi.get("/sec/secure/page.txt", "Authorization", basic("bob:secret")).statusCode());
		// A value without a colon cannot be split into user and password, and the container must
		// still answer 401.
		assertEquals("the 401 sent stays, with no exception error page over it", 401,
				osgi.get("/sec/secure/page.txt", "Authorization", basic("nocolon")).statusCode());
		assertEquals("secure page\n", osgi.get("/sec/secure/page.txt", "Authorization", basic("alice:secret")).body());
		assertEquals("a user without a password credential logs in through hasCredential", 200,
				osgi.get("/sec/secure/page.txt", "Authorization", basic("carol:secret")).statusCode());
	}

	@Test
	public void aRefusedUserDoesNotStayForLaterAnonymousRequests() throws Exception {
		// After a refused login, twelve anonymous requests sent at once must each see no user, no
		// principal and no admin role.
		assertEquals(403, osgi.get("/sec/secure/page.txt", "Authorization", basic("bob:secret")).statusCode());
		Callable<HttpResponse<String>> anonymous = () -> osgi.get("/sec/echo");
		ExecutorService burst = Executors.newFixedThreadPool(12);
		try {
			for (Future<HttpResponse<String>> answer : burst.invokeAll(Collections.nCopies(12, anonymous))) {
				String body = answer.get().body();
				assertTrue(body, body.contains("user=null principal=null admin=false"));
			}
		} finally {
			burst.shutdown();
		}
	}

	@Test
	public void constraintsWithoutRolesWithoutAuthAndWithTransport() throws Exception {
		// An auth-constraint with no roles refuses everyone, even a valid user.
		assertEquals(403, osgi.get("/sec/denied/page.txt", "Authorization", basic("alice:secret")).statusCode());
		assertEquals(200, osgi.get("/sec/open/page.txt").statusCode());
		// With no HTTPS port configured, a CONFIDENTIAL constraint gives 500 instead of a
		// redirect.
		assertEquals("CONFIDENTIAL without an HTTPS port", 500, osgi.get("/sec/ssl/page.txt").statusCode());
	}

	@Test
	public void servletSeesTheLoggedInUser() throws Exception {
		String body = osgi.get("/sec/whoami", "Authorization", basic("alice:secret")).body();
		assertTrue(body, body.contains("user=alice principal=alice admin=true auth=BASIC"));
	}

	@Test
	public void formLoginLogoutAndErrorPage() throws Exception {
		HttpResponse<String> toLogin = osgi.get("/form/secure/page.txt");
		// FORM login redirects an unauthenticated request to the login page and starts a session
		// whose cookie the later requests reuse.
		assertEquals(302, toLogin.statusCode());
		String base = "http://localhost:" + osgi.port + "/form/";
		assertEquals(base + "login.html", toLogin.headers().firstValue("Location").get());
		String session = cookie(toLogin);
		// j_security_check checks the posted user and password and redirects back to the page
		// first asked for.
		HttpResponse<String> back = osgi.post("/form/j_security_check", "j_username=alice&j_password=secret", "Cookie", session);
		assertEquals(base + "secure/page.txt", back.headers().firstValue("Location").get());
		assertEquals("form secure page\n", osgi.get("/form/secure/page.txt", "Cookie", session).body());
		assertTrue(osgi.get("/form/whoami", "Cookie", session).body().contains("user=alice principal=alice admin=true auth=FORM"));
		assertTrue(osgi.get("/form/ibm_security_logout", "Cookie", session).body().contains("Successful Logout"));
		// After logout the same cookie is sent to the login page again.
		assertEquals(302, osgi.get("/form/secure/page.txt", "Cookie", session).statusCode());
		// A relative logoutExitPage is redirected to within the context; a full URL to another
		// host is not followed, and the default logout page is shown.
		assertEquals(base + "bye.html", osgi.get("/form/ibm_security_logout?logoutExitPage=bye.html").headers().firstValue("Location").get());
		assertTrue(osgi.get("/form/ibm_security_logout?logoutExitPage=http://elsewhere.example/").body().contains("Successful Logout"));

		String other = cookie(osgi.get("/form/secure/page.txt"));
		// A failed FORM login sends the next request in that session to the form error page.
		osgi.post("/form/j_security_check", "j_username=alice&j_password=wrong", "Cookie", other);
		assertEquals(base + "error.html", osgi.get("/form/secure/page.txt", "Cookie", other).headers().firstValue("Location").get());
		assertEquals("no error page: a login without a password is refused", 401, osgi.post("/sec/j_security_check", "j_username=alice").statusCode());
	}

	@Test
	public void withoutUserAdminALoginFails() throws Exception {
		// Stopping the UserAdmin bundle leaves the container without the service; it is started
		// again in finally for the other tests.
		Bundle userAdmin = osgi.bundle("org.apache.felix.useradmin");
		userAdmin.stop();
		try {
			String log = OsgiRuntime.stderrOf(() -> assertEquals(401,
					osgi.get("/sec/secure/page.txt", "Authorization", basic("alice:secret")).statusCode()));
			assertTrue(log, log.contains("No UserAdmin service is available; the user cannot be authenticated."));
		} finally {
			userAdmin.start();
		}
	}
}
