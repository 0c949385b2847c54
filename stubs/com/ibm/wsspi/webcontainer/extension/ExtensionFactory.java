package com.ibm.wsspi.webcontainer.extension;

import com.ibm.wsspi.webcontainer.servlet.IServletContext;

import java.util.List;

/**
 * Stand-in for the host web container's extension factory, a service other bundles register: each
 * web app deployed after it gets a processor from it, mapped at the factory's URL patterns.
 */
public interface ExtensionFactory {
	ExtensionProcessor createExtensionProcessor(IServletContext servletContext) throws Exception;

	List getPatternList();
}
