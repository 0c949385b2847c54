package com.ibm.ws.webcontainer.filter;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Stand-in for the host web container's filter configuration: a web.xml filter element.
 */
public class FilterConfig implements javax.servlet.FilterConfig {
	private final String id;
	private String name;
	private String filterClassName;
	private final Map<String, String> initParameters = new LinkedHashMap<String, String>();
	private ServletContext servletContext;

	public FilterConfig(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getFilterName() {
		return name;
	}

	public String getFilterClassName() {
		return filterClassName;
	}

	public void setFilterClassName(String className) {
		filterClassName = className;
	}

	public void addInitParameter(String name, String value) {
		initParameters.put(name, value);
	}

	public String getInitParameter(String name) {
		return initParameters.get(name);
	}

	public Enumeration getInitParameterNames() {
		return Collections.enumeration(initParameters.keySet());
	}

	public ServletContext getServletContext() {
		return servletContext;
	}

	public void setServletContext(ServletContext context) {
		servletContext = context;
	}
}
