package com.ibm.pvc.webcontainer.extension;

import com.ibm.ws.webcontainer.webapp.WebApp;

import java.util.Map;

/**
 * Would serve servlets by class name; nothing in the shell turns that on, so it serves nothing.
 */
public class InvokerExtensionProcessor {
	/**
	 * Both arguments are ignored; the processor keeps no state.
	 */
	public InvokerExtensionProcessor(WebApp webApp, Map invokerAttributes) {
	}
}
