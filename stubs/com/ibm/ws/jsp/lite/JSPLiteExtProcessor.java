package com.ibm.ws.jsp.lite;

import com.ibm.ws.jsp.translator.utils.NameMangler;
import com.ibm.ws.webcontainer.servlet.ServletConfig;
import com.ibm.ws.webcontainer.servlet.ServletWrapper;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the host web container's JSP processor: it serves a JSP from its precompiled
 * servlet class, _ibmjsp[.mangled directories].mangled name, loaded through the web app's class
 * loader; a JSP without its class answers 404.
 */
public class JSPLiteExtProcessor implements ExtensionProcessor {
	private final WebApp webApp;
	private final Map<String, ServletWrapper> pages = new ConcurrentHashMap<String, ServletWrapper>();

	public JSPLiteExtProcessor(IServletContext servletContext) throws Exception {
		webApp = (WebApp) servletContext;
	}

	public List getPatternList() {
		return Collections.singletonList("*.jsp");
	}

	public void handleRequest(ServletRequest req, ServletResponse res) throws Exception {
		HttpServletRequest request = (HttpServletRequest) req;
		final String uri = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
		String dir = uri.substring(0, uri.lastIndexOf('/') + 1);
		String packageName = dir.equals("/") ? "_ibmjsp" : "_ibmjsp." + NameMangler.handlePackageName(dir).replaceAll("\\.$", "");
		String className = packageName + "." + NameMangler.mangleClassName(uri);
		try {
			webApp.getClassLoader().loadClass(className);
		} catch (ClassNotFoundException e) {
			((HttpServletResponse) res).sendError(HttpServletResponse.SC_NOT_FOUND, "No compiled JSP for " + uri);
			return;
		}
		pages.computeIfAbsent(className, name -> {
			ServletConfig config = new ServletConfig(name);
			config.setServletName(uri);
			config.setClassName(name);
			config.setServletContext(webApp);
			return webApp.getWebExtensionProcessor().createServletWrapper(config);
		}).handleRequest(req, res);
	}
}
