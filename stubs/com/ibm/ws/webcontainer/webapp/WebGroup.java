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
	private WebGroupConfiguration configuration;

	public WebGroup(String name, VirtualHost parent) {
		super(name, parent);
	}

	public void setWebApp(WebApp webApp, WebGroupConfiguration configuration) {
		this.webApp = webApp;
		this.configuration = configuration;
	}

	public WebGroupConfiguration getConfiguration() {
		return configuration;
	}

	public void handleRequest(ServletRequest request, ServletResponse response) throws Exception {
		webApp.handleRequest(request, response);
	}
}
