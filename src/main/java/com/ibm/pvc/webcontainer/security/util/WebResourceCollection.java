/*
 * Holder for one web-resource-collection of a security constraint; its url-patterns can be read
 * back, while the id, name, description and http methods are only stored.
 */
package com.ibm.pvc.webcontainer.security.util;

import java.util.List;

/**
 * Holds one web-resource-collection: the url-patterns and http-methods a security constraint
 * covers.
 */
public class WebResourceCollection {

	private String id;

	private String resourceName;

	private String description;

	private List urlPatterns;

	private List httpMethods;

	public WebResourceCollection(String id) {
		this.id = id;
	}

	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Null until setUrlPatterns is called; the list is kept and returned as given, without a copy.
	 */
	public List getUrlPatterns() {
		return urlPatterns;
	}

	public void setUrlPatterns(List urlPatterns) {
		this.urlPatterns = urlPatterns;
	}

	public void setHttpMethods(List httpMethods) {
		this.httpMethods = httpMethods;
	}
}
