/*
 * Supplies the web container with extension processors for JSP pages, creating a new
 * JSPLiteExtensionProcessor for each servlet context passed to createExtensionProcessor.
 */
package com.ibm.pvc.webcontainer.extension;

import com.ibm.ws.jsp.lite.JSPLiteExtFactory;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;

public class JSPLiteExtensionFactory extends JSPLiteExtFactory{

	/**
	 * Creates a new JSPLiteExtensionProcessor for the given servlet context
	 */
	public ExtensionProcessor createExtensionProcessor(IServletContext servletContext) throws Exception {
		return new JSPLiteExtensionProcessor(servletContext);
	}
}
