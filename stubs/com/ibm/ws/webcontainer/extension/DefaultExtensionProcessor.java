package com.ibm.ws.webcontainer.extension;

import com.ibm.ws.webcontainer.core.Request;
import com.ibm.ws.webcontainer.servlet.ServletWrapper;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.ws.webcontainer.webapp.WebAppRequestDispatcher;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

/**
 * Stand-in for the host web container's default processor, which a web app maps at "/" to serve
 * its files: the fields and helpers its subclass uses.
 */
public abstract class DefaultExtensionProcessor implements ExtensionProcessor {
	protected WebApp _webapp;
	protected List welcomeFileList;
	protected boolean redirectToWelcomeFile = false;
	protected DenyPatterns denyPatterns = new DenyPatterns();

	public DefaultExtensionProcessor(WebApp webapp, HashMap params) {
		_webapp = webapp;
		welcomeFileList = webapp.getConfiguration().getWelcomeFileList();
	}

	public List getPatternList() {
		return Collections.singletonList("/");
	}

	protected StringBuffer getURLWithRequestURIEncoded(HttpServletRequest request) {
		return request.getRequestURL();
	}

	protected String removeLeadingSlashes(String path) {
		while (path != null && path.startsWith("/"))
			path = path.substring(1);
		return path;
	}

	/**
	 * Runs the web app's filters for the request, then the target if there is one.
	 */
	protected void invokeFilters(ServletRequest request, ServletResponse response, ServletWrapper target) throws Exception {
		_webapp.invokeFilters(request, response, target, ((Request) WebAppRequestDispatcher.unwrapRequest(request)).getWebAppDispatcherContext());
	}

	/**
	 * Paths that are never served as files: WEB-INF and META-INF, in any case.
	 */
	protected static class DenyPatterns {
		public Object match(String path) {
			String upper = path.toUpperCase();
			for (String dir : new String[] { "/WEB-INF", "/META-INF" })
				if (upper.equals(dir) || upper.startsWith(dir + "/"))
					return dir + "/*";
			return null;
		}
	}
}
