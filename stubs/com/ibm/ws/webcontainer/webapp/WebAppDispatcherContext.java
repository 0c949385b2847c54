package com.ibm.ws.webcontainer.webapp;

import java.security.Principal;

/**
 * Stand-in for the host web container's dispatch context: where a request stands in a web app
 * (its URI, servlet path and path info) and how it got there; the web app's own subclass answers
 * for the user.
 */
public abstract class WebAppDispatcherContext {
	public static final int REQUEST = 0, FORWARD = 1, INCLUDE = 2, ERROR = 3;
	private final WebApp webApp;
	private String requestURI;
	private String servletPath;
	private String pathInfo;
	private int dispatchType = REQUEST;

	public WebAppDispatcherContext(WebApp webApp) {
		this.webApp = webApp;
	}

	public WebApp getWebApp() {
		return webApp;
	}

	public String getRequestURI() {
		return requestURI;
	}

	public void setRequestURI(String uri) {
		requestURI = uri;
	}

	public void setPathElements(String servletPath, String pathInfo) {
		this.servletPath = servletPath;
		this.pathInfo = pathInfo;
	}

	public String getServletPath() {
		return servletPath;
	}

	public String getPathInfo() {
		return pathInfo;
	}

	public int getDispatchType() {
		return dispatchType;
	}

	public void setDispatchType(int type) {
		dispatchType = type;
	}

	/**
	 * True for the request as it arrived; false inside a forward, include or error dispatch.
	 */
	public boolean isEnforceSecurity() {
		return dispatchType == REQUEST;
	}

	public abstract String getRemoteUser();

	public abstract Principal getUserPrincipal();

	public abstract boolean isUserInRole(String role);
}
