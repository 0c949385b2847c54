package org.osgi.service.webapplication;

import java.util.Dictionary;

/**
 * Stand-in for the web application service API, written from the shell's calls and exported by
 * the shell bundle. A bundle registers it with the property webapp.context (the context root) and
 * optionally webapp.content.location, webapp.file.serving.enabled, webapp.exclude.defaults and
 * webapp.tlds.extracted; its WEB-INF/web.xml describes the web app.
 */
public interface WebApplication {
	/**
	 * @return attributes to set on the servlet context, or null
	 */
	Dictionary getServletContextAttributes();

	/**
	 * Tells the web application why it was not deployed.
	 */
	void deploymentException(Exception e);
}
