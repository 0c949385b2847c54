/*
 * Unit tests that run WebXmlParser over the web.xml files of the test bundles and check the
 * WebAppConfiguration it builds. The static parse helper reads
 * src/test/resources/bundles/NAME/WEB-INF/web.xml with a new JAXP SAXParserFactory, so each test
 * gets its own parser and configuration. Where the configuration has no getter, as for filter
 * dispatch modes and the security role list, the tests read private fields by reflection, so
 * renaming those fields breaks these tests.
 */
package com.ibm.pvc.webcontainer.container;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.pvc.webcontainer.security.util.SecurityRole;
import com.ibm.pvc.webcontainer.webapp.WebAppConfiguration;
import com.ibm.ws.webcontainer.filter.FilterMapping;
import com.ibm.ws.webcontainer.servlet.ServletConfig;

import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.SAXParserFactory;

import org.junit.Test;

public class WebXmlParserTest {
	/**
	 * The path is relative to the working directory, so the tests must run from the project root;
	 * a missing bundle folder fails with FileNotFoundException before any parsing starts.
	 */
	static WebXmlParser parse(String bundle) throws Exception {
		WebXmlParser parser = new WebXmlParser(SAXParserFactory.newInstance());
		parser.parseWebXml(new FileInputStream("src/test/resources/bundles/" + bundle + "/WEB-INF/web.xml"));
		return parser;
	}

	@Test
	public void readsEveryElementOfA23WebXml() throws Exception {
		WebXmlParser parser = parse("webapp.basic");
		WebAppConfiguration config = parser.getWebAppConfig();
		// The DTD-based file reports version 23, while the schema-based file checked in
		// readsA24SchemaWebXml reports -1.
		assertEquals(23, parser.getVersionID());
		assertEquals("basic", config.getId());
		assertEquals("basic", config.getDisplayName());
		ServletConfig hello = (ServletConfig) config.getServletInfos().get("hello");
		assertEquals("testapp.EchoServlet", hello.getClassName());
		assertEquals("hi", hello.getInitParameter("greeting"));
		assertEquals(Integer.valueOf(1), hello.getStartUpWeight());
		assertEquals(Arrays.asList("/echo/*", "*.do"), config.getServletMappings().get("echo"));
		List mappings = config.getFilterMappings();
		// Mappings keep document order: index 1 is the one bound by servlet name, index 2 the one
		// for the forward filter.
		assertEquals(3, mappings.size());
		FilterMapping byServlet = (FilterMapping) mappings.get(1);
		assertEquals("hello", byServlet.getServletConfig().getServletName());
		// A mapping made by servlet-name carries the servlet's config and no URL pattern.
		assertNull(byServlet.getUrlPattern());
		FilterMapping forward = (FilterMapping) mappings.get(2);
		assertEquals("forward", forward.getFilterConfig().getName());
		assertEquals("forward", forward.getFilterConfig().getInitParameter("mark"));
		assertEquals(Collections.singletonList("testapp.TestListener"), config.getListeners());
		assertEquals("test", config.getContextParams().get("site"));
		assertEquals(15, config.getSessionTimeout());
		assertEquals("application/x-test", config.getMimeMappings().get("xyz"));
		// The welcome list keeps every entry as written, including a file that does not exist;
		// WebAppIT checks which entry answers a request.
		assertEquals(Arrays.asList("missing.html", "index.jsp", "hello"), config.getWelcomeFileList());
		assertEquals("/teapot.html", config.getCodeErrorPage(418));
		assertEquals("/oops.html", config.getExceptionErrorPage("java.lang.IllegalStateException"));
		assertEquals("UTF-8", config.getLocaleEncodingMap().get("fr"));
	}

	@Test
	public void filterDispatchersKeepTheirSlots() throws Exception {
		FilterMapping forward = (FilterMapping) parse("webapp.basic").getWebAppConfig().getFilterMappings().get(2);
		// dispatchMode has no getter here, so the field is read by reflection; for this mapping
		// only the first of the four slots is expected to be set.
		java.lang.reflect.Field modes = FilterMapping.class.getDeclaredField("dispatchMode");
		modes.setAccessible(true);
		assertArrayEquals(new int[] { 1, 0, 0, 0 }, (int[]) modes.get(forward));
	}

	@Test
	public void securityConstraintsEachKeepTheirOwnAuthConstraint() throws Exception {
		WebAppConfiguration config = parse("webapp.secure").getWebAppConfig();
		assertEquals(Collections.singletonList("admin"), config.getSecurityConstraints("/secure/a.txt").getAuthConstraint().getRoleNames());
		assertEquals(Collections.singletonList("admin"), config.getSecurityConstraints("/whoami").getAuthConstraint().getRoleNames());
		// Each constraint gets its own auth-constraint: one parsed after a constraint with roles
		// must not inherit them, and an empty auth-constraint gives an empty role list rather than
		// null.
		assertNull("no auth-constraint after one that has roles", config.getSecurityConstraints("/open/a.txt").getAuthConstraint());
		assertEquals(Collections.emptyList(), config.getSecurityConstraints("/denied/a.txt").getAuthConstraint().getRoleNames());
		assertEquals("CONFIDENTIAL", config.getSecurityConstraints("/ssl/a.txt").getDataConstraint().getTransportGuarantee());
		// A path that no constraint covers yields null, not an empty constraint.
		assertNull(config.getSecurityConstraints("/other.txt"));
		assertEquals("BASIC", config.getLoginConfig().getAuthMethod());
		assertEquals("Test", config.getLoginConfig().getRealmName());
	}

	@Test
	public void securityRolesAreAllKeptAndRoleRefsLeaveThemAlone() throws Exception {
		// a servlet's security-role-ref stands before the security roles in webapp.secure, after them in webapp.form
		assertEquals(Arrays.asList("admin", "user"), roleNames("webapp.secure"));
		assertEquals(Collections.singletonList("admin"), roleNames("webapp.form"));
	}

	/**
	 * Collects the roleName of each SecurityRole in the private securityRoles list, in list order;
	 * both fields are opened by reflection because they have no accessors used here.
	 */
	static List roleNames(String bundle) throws Exception {
		Field roles = WebAppConfiguration.class.getDeclaredField("securityRoles"), name = SecurityRole.class.getDeclaredField("roleName");
		roles.setAccessible(true);
		name.setAccessible(true);
		List names = new ArrayList();
		for (Object role : (List) roles.get(parse(bundle).getWebAppConfig()))
			names.add(name.get(role));
		return names;
	}

	@Test
	public void parserFactoryAppliesTheValidatingFlag() throws Exception {
		// The returned parser must report validating when the second flag is passed as true.
		assertTrue(ParserFactory.newSAXParser(false, true, SAXParserFactory.newInstance()).isValidating());
	}

	@Test
	public void readsA24SchemaWebXml() throws Exception {
		WebXmlParser parser = parse("webapp.form");
		assertEquals(-1, parser.getVersionID());
		assertEquals("/login.html", parser.getWebAppConfig().getLoginURL());
		assertEquals("/error.html", parser.getWebAppConfig().getReloginURL());
		// In this file the servlet-mapping stands before its servlet element, and it must still be
		// recorded.
		assertEquals("mapped before the servlet is declared", Collections.singletonList("/whoami"), parser.getWebAppConfig().getServletMappings().get("whoami"));
	}
}
