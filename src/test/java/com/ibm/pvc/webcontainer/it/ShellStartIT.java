/*
 * Checks the container bundle's life cycle in a fresh OsgiRuntime: once started it is active,
 * serves HTTP on the runtime's port and registers a ManagedService under its pid, stopping it
 * removes the service and closes the port, and starting it again brings HTTP back.
 */
package com.ibm.pvc.webcontainer.it;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.net.ConnectException;
import java.net.http.HttpResponse;

import org.junit.Test;
import org.osgi.framework.Bundle;

public class ShellStartIT {
	@Test
	public void shellBecomesActiveAndServesItsPortUntilStopped() throws Exception {
		OsgiRuntime osgi = new OsgiRuntime();
		try {
			assertEquals(Bundle.ACTIVE, osgi.shell().getState());
			assertNotNull("the framework's XML parser service starts the web container",
					osgi.context.getServiceReference("javax.xml.parsers.SAXParserFactory"));
			// No web app is installed, so any path answers 404.
			assertEquals(404, osgi.get("/").statusCode());
			String managedService = "(service.pid=com.ibm.pvc.webcontainer)";
			assertNotNull(osgi.context.getAllServiceReferences("org.osgi.service.cm.ManagedService", managedService));
			osgi.shell().stop();
			// getAllServiceReferences gives null when no service matches the filter.
			assertNull(osgi.context.getAllServiceReferences("org.osgi.service.cm.ManagedService", managedService));
			try {
				osgi.get("/");
				fail("port still open after the shell stopped");
			} catch (ConnectException expected) {
			}
			osgi.shell().start();
			HttpResponse<String> again = osgi.get("/nothing");
			assertEquals(404, again.statusCode());
		} finally {
			osgi.stop();
		}
	}
}
