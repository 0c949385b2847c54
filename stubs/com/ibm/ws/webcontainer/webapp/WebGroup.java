package com.ibm.ws.webcontainer.webapp;

import com.ibm.ws.container.Container;
import com.ibm.ws.webcontainer.VirtualHost;
import com.ibm.wsspi.webcontainer.RequestProcessor;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Stand-in for the host web container's web group: what a virtual host maps a context root to; it
 * hands requests to its web app.
 */
public class WebGroup extends Container implements RequestProcessor {
	private WebApp webApp;

	public WebGroup(String name, VirtualHost parent) {
		super(name, parent);
	}

	public void setWebApp(WebApp webApp) {
		this.webApp = webApp;
	}

	public void handleRequest(ServletRequest request, ServletResponse response) throws Exception {
		webApp.handleRequest(request, response);
	}
}
