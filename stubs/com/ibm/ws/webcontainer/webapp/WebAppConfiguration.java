/*
 * Holds deployment-descriptor values in mutable collections, and the getters return those live
 * collections, so callers read and fill them directly; addServletMapping keeps each servlet's
 * url-patterns in the order they were added.
 */
package com.ibm.ws.webcontainer.webapp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the host web container's web app configuration: what web.xml says, as the shell's
 * parser sets it.
 */
public class WebAppConfiguration {
	private final String id;
	private String displayName;
	private String description;
	private boolean distributable;
	private Map servletInfos = new HashMap();
	private Map filterInfos = new HashMap();
	private final Map<String, List<String>> servletMappings = new LinkedHashMap<String, List<String>>();
	private final List filterMappings = new ArrayList();
	private final List<String> listeners = new ArrayList<String>();
	private final Map contextParams = new LinkedHashMap();
	private final Map mimeMappings = new HashMap();
	private final List welcomeFileList = new ArrayList();
	private final Map<Integer, String> codeErrorPages = new HashMap<Integer, String>();
	private final Map<String, String> exceptionErrorPages = new HashMap<String, String>();
	private final Map localeEncodingMap = new HashMap();
	private int sessionTimeout = 30;
	private Boolean fileServingEnabled = Boolean.TRUE;
	private final HashMap invokerAttributes = new HashMap();

	public WebAppConfiguration(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDistributable(boolean distributable) {
		this.distributable = distributable;
	}

	public Map getServletInfos() {
		return servletInfos;
	}

	public void setServletInfos(Map servletInfos) {
		this.servletInfos = servletInfos;
	}

	public Map getFilterInfos() {
		return filterInfos;
	}

	public void setFilterInfos(Map filterInfos) {
		this.filterInfos = filterInfos;
	}

	/**
	 * @return url-patterns by servlet name
	 */
	public Map<String, List<String>> getServletMappings() {
		return servletMappings;
	}

	public void addServletMapping(String servletName, String urlPattern) {
		servletMappings.computeIfAbsent(servletName, k -> new ArrayList<String>()).add(urlPattern);
	}

	public List getFilterMappings() {
		return filterMappings;
	}

	public List<String> getListeners() {
		return listeners;
	}

	public void addListener(String className) {
		listeners.add(className);
	}

	public Map getContextParams() {
		return contextParams;
	}

	/**
	 * @return MIME types by extension
	 */
	public Map getMimeMappings() {
		return mimeMappings;
	}

	public List getWelcomeFileList() {
		return welcomeFileList;
	}

	public void addCodeErrorPage(Integer code, String location) {
		codeErrorPages.put(code, location);
	}

	public String getCodeErrorPage(int code) {
		return codeErrorPages.get(code);
	}

	public void addExceptionErrorPage(String exceptionType, String location) {
		exceptionErrorPages.put(exceptionType, location);
	}

	public String getExceptionErrorPage(String exceptionType) {
		return exceptionErrorPages.get(exceptionType);
	}

	public void addLocaleEncodingMap(String locale, String encoding) {
		localeEncodingMap.put(locale, encoding);
	}

	public Map getLocaleEncodingMap() {
		return localeEncodingMap;
	}

	/**
	 * @return minutes; 0 or less never expires
	 */
	public int getSessionTimeout() {
		return sessionTimeout;
	}

	public void setSessionTimeout(int minutes) {
		sessionTimeout = minutes;
	}

	public boolean isFileServingEnabled() {
		return fileServingEnabled.booleanValue();
	}

	public void setFileServingEnabled(Boolean enabled) {
		fileServingEnabled = enabled;
	}

	public HashMap getInvokerAttributes() {
		return invokerAttributes;
	}
}
