package com.ibm.ws.webcontainer.exception;

/**
 * Stand-in for the host web container's exception for a request no host or web app maps.
 */
public class WebGroupVHostNotFoundException extends Exception {
	public WebGroupVHostNotFoundException(String uri) {
		super(uri);
	}
}
