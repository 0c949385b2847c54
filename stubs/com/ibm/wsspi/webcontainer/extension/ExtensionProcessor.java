package com.ibm.wsspi.webcontainer.extension;

import com.ibm.wsspi.webcontainer.RequestProcessor;

import java.util.List;

/**
 * Stand-in for the host web container's extension processor: a request processor of a web app.
 */
public interface ExtensionProcessor extends RequestProcessor {
	List getPatternList();
}
