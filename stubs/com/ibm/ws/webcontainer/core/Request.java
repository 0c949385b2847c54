package com.ibm.ws.webcontainer.core;

import com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext;

/**
 * Stand-in for the host web container's request: the request as it arrived, and the dispatch
 * context of the web app now handling it.
 */
public interface Request {
	String getRequestURI();

	WebAppDispatcherContext getWebAppDispatcherContext();

	void setWebAppDispatcherContext(WebAppDispatcherContext context);
}
