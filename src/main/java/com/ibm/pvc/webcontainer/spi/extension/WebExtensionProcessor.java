/*
 * Extends the base extension processor so that each servlet wrapper it creates runs the bundle web
 * app's security around the servlet. The wrapper asks the dispatch context whether security is
 * enforced, calls the collaborator's preInvoke before the base wrapper handles the request, turns
 * a SecurityViolationException into a redirect or error response, and in a finally block calls
 * postInvoke when security is enforced.
 */
package com.ibm.pvc.webcontainer.spi.extension;

import com.ibm.pvc.webcontainer.activator.BundleWebApp;
import com.ibm.pvc.webcontainer.security.SecurityViolationException;
import com.ibm.ws.webcontainer.servlet.ServletConfig;
import com.ibm.ws.webcontainer.servlet.ServletWrapper;
import com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Makes the servlet wrappers of a bundle web app; each runs the web app's security collaborator
 * around its servlet, as the file wrapper of BundleDefaultExtensionProcessor does.
 */
public class WebExtensionProcessor extends com.ibm.ws.webcontainer.extension.WebExtensionProcessor {
	/**
	 * The same web app passed to super, kept typed as BundleWebApp so the wrappers can call
	 * getSecurityCollaborator.
	 */
	private BundleWebApp bundleWebApp;

	public WebExtensionProcessor(BundleWebApp webApp) {
		super(webApp);
		bundleWebApp = webApp;
	}

	public ServletWrapper createServletWrapper(ServletConfig config) {
		return new ServletWrapper(bundleWebApp, config) {
			public void handleRequest(ServletRequest req, ServletResponse resp, WebAppDispatcherContext webAppDispatchContext) throws Exception {
				HttpServletRequest sreq = (HttpServletRequest) req;
				HttpServletResponse sresp = (HttpServletResponse) resp;
				try {
					// preInvoke runs before the servlet; if it throws SecurityViolationException
					// the servlet is skipped and the exception answers the request instead.
					if (webAppDispatchContext.isEnforceSecurity())
						bundleWebApp.getSecurityCollaborator().preInvoke(sreq, sresp);
					super.handleRequest(sreq, sresp, webAppDispatchContext);
				} catch (SecurityViolationException e) {
					e.processException(sreq, sresp);
				} finally {
					// Runs even when preInvoke or the servlet threw, so each enforced preInvoke
					// call is followed by one postInvoke.
					if (webAppDispatchContext.isEnforceSecurity())
						bundleWebApp.getSecurityCollaborator().postInvoke();
				}
			}
		};
	}
}
