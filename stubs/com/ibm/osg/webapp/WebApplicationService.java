package com.ibm.osg.webapp;

import org.osgi.service.webapplication.WebApplication;

/**
 * Stand-in for the legacy web application service API, exported by the shell bundle: its files
 * are served from /WEB-DATA of the bundle.
 */
public interface WebApplicationService extends WebApplication {
	/**
	 * @return the paths that ServletContext.getResourcePaths answers from
	 */
	String[] getResourcePaths();
}
