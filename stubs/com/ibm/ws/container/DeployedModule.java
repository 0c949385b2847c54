package com.ibm.ws.container;

import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.ws.webcontainer.webapp.WebAppConfiguration;
import com.ibm.ws.webcontainer.webapp.WebGroup;
import com.ibm.ws.webcontainer.webapp.WebGroupConfiguration;

/**
 * Stand-in for the host web container's deployed module: what the container needs to add a web
 * application.
 */
public abstract class DeployedModule {
	public abstract WebAppConfiguration getWebAppConfig();

	public abstract WebApp getWebApp();

	public abstract String getVirtualHostName();

	public abstract com.ibm.ws.http.VirtualHost[] getVirtualHosts();

	public abstract WebGroup getWebGroup();

	public abstract WebGroupConfiguration getWebGroupConfig();

	public abstract String getContextRoot();

	public abstract String getDisplayName();

	public abstract String getName();

	public abstract ClassLoader getClassLoader();
}
