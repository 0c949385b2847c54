package com.ibm.ws.webcontainer.filter;

import com.ibm.ws.webcontainer.servlet.ServletConfig;

/**
 * Stand-in for the host web container's filter mapping: a filter, the url-pattern or servlet it
 * applies to, and the dispatch types (as WebAppDispatcherContext numbers them) it runs for.
 */
public class FilterMapping {
	private final String urlPattern;
	private final FilterConfig filterConfig;
	private final ServletConfig servletConfig;
	private int[] dispatchMode = new int[0];

	public FilterMapping(String urlPattern, FilterConfig filterConfig, ServletConfig servletConfig) {
		this.urlPattern = urlPattern;
		this.filterConfig = filterConfig;
		this.servletConfig = servletConfig;
	}

	public String getUrlPattern() {
		return urlPattern;
	}

	public FilterConfig getFilterConfig() {
		return filterConfig;
	}

	public ServletConfig getServletConfig() {
		return servletConfig;
	}

	public void setDispatchMode(int[] dispatchMode) {
		this.dispatchMode = dispatchMode;
	}

	public boolean appliesTo(int dispatchType) {
		for (int i = 0; i < dispatchMode.length; i++)
			if (dispatchMode[i] == dispatchType)
				return true;
		return false;
	}
}
