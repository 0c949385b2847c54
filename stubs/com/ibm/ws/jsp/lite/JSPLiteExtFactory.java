package com.ibm.ws.jsp.lite;

import com.ibm.wsspi.webcontainer.extension.ExtensionFactory;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;

import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the host web container's JSP extension factory: precompiled JSPs at "*.jsp".
 */
public class JSPLiteExtFactory implements ExtensionFactory {
	public ExtensionProcessor createExtensionProcessor(IServletContext servletContext) throws Exception {
		return new JSPLiteExtProcessor(servletContext);
	}

	public List getPatternList() {
		return Collections.singletonList("*.jsp");
	}
}
