package com.ibm.ws.webcontainer.exception;

/**
 * Stand-in for the host web container's exception for a web app that could not be added.
 */
public class WebAppNotLoadedException extends Exception {
	public WebAppNotLoadedException(String message, Throwable cause) {
		super(message, cause);
	}
}
