package com.ibm.wsspi.webcontainer;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Stand-in for the host web container's request processor: anything a URI maps to.
 */
public interface RequestProcessor {
	void handleRequest(ServletRequest request, ServletResponse response) throws Exception;
}
