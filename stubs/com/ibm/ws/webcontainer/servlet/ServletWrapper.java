package com.ibm.ws.webcontainer.servlet;

import com.ibm.ws.webcontainer.core.Request;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext;
import com.ibm.ws.webcontainer.webapp.WebAppRequestDispatcher;
import com.ibm.wsspi.webcontainer.RequestProcessor;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Stand-in for the host web container's servlet wrapper: it loads a servlet through the web app's
 * class loader, initializes it once, and runs it behind the web app's filters.
 */
public class ServletWrapper implements RequestProcessor {
	protected final WebApp webApp;
	private final ServletConfig config;
	private Servlet servlet;

	public ServletWrapper(WebApp webApp, ServletConfig config) {
		this.webApp = webApp;
		this.config = config;
	}

	public String getServletName() {
		return config == null ? null : config.getServletName();
	}

	public ServletConfig getServletConfig() {
		return config;
	}

	public void handleRequest(ServletRequest request, ServletResponse response) throws Exception {
		handleRequest(request, response, ((Request) WebAppRequestDispatcher.unwrapRequest(request)).getWebAppDispatcherContext());
	}

	public void handleRequest(ServletRequest request, ServletResponse response, WebAppDispatcherContext context) throws Exception {
		webApp.invokeFilters(request, response, this, context);
	}

	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		load();
		servlet.service(request, response);
	}

	public synchronized void load() throws ServletException {
		if (servlet != null)
			return;
		try {
			servlet = (Servlet) webApp.getClassLoader().loadClass(config.getClassName()).getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new ServletException("Cannot load servlet " + config.getServletName(), e);
		}
		servlet.init(config);
	}

	public synchronized void destroy() {
		if (servlet != null)
			servlet.destroy();
		servlet = null;
	}
}
