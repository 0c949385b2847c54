package com.ibm.ws.webcontainer.extension;

import com.ibm.ws.webcontainer.servlet.ServletConfig;
import com.ibm.ws.webcontainer.servlet.ServletWrapper;
import com.ibm.ws.webcontainer.webapp.WebApp;

/**
 * Stand-in for the host web container's web extension processor: it makes the wrappers of a web
 * app's servlets.
 */
public class WebExtensionProcessor {
	protected final WebApp webApp;

	public WebExtensionProcessor(WebApp webApp) {
		this.webApp = webApp;
	}

	public ServletWrapper createServletWrapper(ServletConfig config) {
		return new ServletWrapper(webApp, config);
	}
}
