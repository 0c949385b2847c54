package com.ibm.ws.webcontainer.servlet;

/**
 * Stand-in for the host web container's servlet mapping: a servlet and one url-pattern.
 */
public class ServletMapping {
	private ServletConfig servletConfig;
	private String urlPattern;

	public ServletConfig getServletConfig() {
		return servletConfig;
	}

	public void setServletConfig(ServletConfig servletConfig) {
		this.servletConfig = servletConfig;
	}

	public String getUrlPattern() {
		return urlPattern;
	}

	public void setUrlPattern(String urlPattern) {
		this.urlPattern = urlPattern;
	}
}
