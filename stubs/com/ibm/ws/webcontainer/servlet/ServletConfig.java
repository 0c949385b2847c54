package com.ibm.ws.webcontainer.servlet;

import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.servlet.ServletContext;

/**
 * Stand-in for the host web container's servlet configuration: a web.xml servlet element.
 */
public class ServletConfig implements javax.servlet.ServletConfig {
	private final String id;
	private String servletName;
	private String className;
	private String displayName;
	private String description;
	private Integer startUpWeight;
	private final Map<String, String> initParameters = new LinkedHashMap<String, String>();
	private ServletContext servletContext;

	public ServletConfig(String id) {
		this.id = id;
	}

	public String getServletName() {
		return servletName;
	}

	public void setServletName(String servletName) {
		this.servletName = servletName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @return the load-on-startup weight, or null to load on the first request
	 */
	public Integer getStartUpWeight() {
		return startUpWeight;
	}

	public void setStartUpWeight(Integer weight) {
		startUpWeight = weight;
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
