/*
 * Test listener that marks the servlet context when it starts and, at shutdown, records per
 * context name a system property a test can still read after the context is gone.
 */
package testapp;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Test listener: marks the servlet context when it starts.
 */
public class TestListener implements ServletContextListener {
	public void contextInitialized(ServletContextEvent event) {
		event.getServletContext().setAttribute("listener", "started");
	}

	public void contextDestroyed(ServletContextEvent event) {
		System.setProperty("testapp.destroyed." + event.getServletContext().getServletContextName(), "yes");
	}
}
