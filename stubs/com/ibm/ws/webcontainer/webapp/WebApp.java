/*
 * initialize loads servlets, extension processors, the login and logout processors and file
 * serving into one request mapper, then starts context listeners and the load-on-startup servlets
 * in weight order; handleRequest maps each request and turns failures and sent errors into
 * error-page dispatches; destroy shuts down servlets, then filters, then listeners in reverse
 * order.
 */
package com.ibm.ws.webcontainer.webapp;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.container.Container;
import com.ibm.ws.container.DeployedModule;
import com.ibm.ws.util.URIMapper;
import com.ibm.ws.webcontainer.VirtualHost;
import com.ibm.ws.webcontainer.WebContainer;
import com.ibm.ws.webcontainer.core.Request;
import com.ibm.ws.webcontainer.extension.WebExtensionProcessor;
import com.ibm.ws.webcontainer.filter.FilterConfig;
import com.ibm.ws.webcontainer.filter.FilterMapping;
import com.ibm.ws.webcontainer.servlet.ServletConfig;
import com.ibm.ws.webcontainer.servlet.ServletWrapper;
import com.ibm.ws.webcontainer.srt.SRTServletResponse;
import com.ibm.wsspi.webcontainer.RequestProcessor;
import com.ibm.wsspi.webcontainer.extension.ExtensionFactory;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the host web container's web application: its servlet context, the mapper that
 * routes a request to its servlets, extension processors, login and logout processors and file
 * processor, its filters, listeners and error pages. The subclass supplies the hooks.
 */
public abstract class WebApp extends Container implements IServletContext {
	public static final String DIR_BROWSING_MAPPING = "/ibm_dir_browsing";
	private static TraceComponent tc = Tr.register(WebApp.class, "Webcontainer", null);
	private WebAppConfiguration config;
	private DeployedModule module;
	private String contextPath;
	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();
	private final RequestMapper requestMapper = new RequestMapper();
	private final Map<String, ServletWrapper> servlets = new LinkedHashMap<String, ServletWrapper>();
	private final Map<String, Filter> filters = new HashMap<String, Filter>();
	private final List<ServletContextListener> listeners = new ArrayList<ServletContextListener>();

	public WebApp(String name, Container parent) {
		super(name, parent);
	}

	public abstract WebAppDispatcherContext createDispatchContext();

	public abstract ExtensionProcessor getLoginProcessor();

	public abstract ExtensionProcessor getLogoutProcessor();

	public abstract WebExtensionProcessor getWebExtensionProcessor();

	protected abstract ExtensionProcessor getDefaultExtensionProcessor(WebApp webapp, HashMap servlets);

	public abstract String getTempDirectory();

	/**
	 * Maps a request to what serves it, with the servlet path and path info of that mapping.
	 */
	public class RequestMapper extends URIMapper<RequestProcessor> {
		public RequestProcessor map(Request request) {
			WebAppDispatcherContext context = request.getWebAppDispatcherContext();
			String path = pathInContext(context.getRequestURI());
			String pattern = match(path);
			if (pattern != null && pattern.endsWith("/*")) {
				String servletPath = pattern.substring(0, pattern.length() - 2);
				context.setPathElements(servletPath, path.length() > servletPath.length() ? path.substring(servletPath.length()) : null);
			} else {
				context.setPathElements(path, null);
			}
			return map(path);
		}
	}

	private String pathInContext(String uri) {
		String path;
		try {
			path = URLDecoder.decode(uri.replace("+", "%2B"), WebContainer.getWebContainer().getURIEncoding());
		} catch (UnsupportedEncodingException | IllegalArgumentException e) {
			path = uri;
		}
		if (!contextPath.equals("/") && path.startsWith(contextPath))
			path = path.substring(contextPath.length());
		return path.length() == 0 ? "/" : path;
	}

	public void initialize(WebAppConfiguration config, DeployedModule module) throws Exception {
		this.config = config;
		this.module = module;
		contextPath = module.getContextRoot();
		setAttribute("javax.servlet.context.tempdir", new File(getTempDirectory()));
		WebExtensionProcessor extension = getWebExtensionProcessor();
		for (Object info : config.getServletInfos().values()) {
			ServletConfig servletConfig = (ServletConfig) info;
			servletConfig.setServletContext(this);
			servlets.put(servletConfig.getServletName(), extension.createServletWrapper(servletConfig));
		}
		for (Map.Entry<String, List<String>> mapping : config.getServletMappings().entrySet())
			for (String pattern : mapping.getValue())
				if (servlets.containsKey(mapping.getKey()))
					requestMapper.addMapping(pattern, servlets.get(mapping.getKey()));
		for (ExtensionFactory factory : WebContainer.getExtensionFactories()) {
			ExtensionProcessor processor = factory.createExtensionProcessor(this);
			for (Object pattern : factory.getPatternList())
				mapUnlessTaken((String) pattern, processor);
		}
		mapUnlessTaken("/j_security_check", getLoginProcessor());
		mapUnlessTaken("/ibm_security_logout", getLogoutProcessor());
		if (config.isFileServingEnabled())
			mapUnlessTaken("/", getDefaultExtensionProcessor(this, new HashMap(servlets)));
		// Only ServletContextListener instances are kept and called here; a listener class
		// implementing only other Servlet listener interfaces, such as attribute or request
		// listeners, is instantiated and then dropped, whereas a servlet container registers and
		// notifies it.
		for (String className : config.getListeners()) {
			Object listener = getClassLoader().loadClass(className).getDeclaredConstructor().newInstance();
			if (listener instanceof ServletContextListener) {
				listeners.add((ServletContextListener) listener);
				((ServletContextListener) listener).contextInitialized(new ServletContextEvent(this));
			}
		}
		List<ServletWrapper> startUp = new ArrayList<ServletWrapper>();
		for (ServletWrapper wrapper : servlets.values())
			if (wrapper.getServletConfig().getStartUpWeight() != null && wrapper.getServletConfig().getStartUpWeight().intValue() >= 0)
				startUp.add(wrapper);
		startUp.sort((a, b) -> a.getServletConfig().getStartUpWeight().compareTo(b.getServletConfig().getStartUpWeight()));
		for (ServletWrapper wrapper : startUp)
			wrapper.load();
	}

	/**
	 * @throws Exception when something is mapped at the pattern already
	 */
	public void addMappingTarget(String pattern, RequestProcessor target) throws Exception {
		if (target != null)
			requestMapper.addMapping(pattern, target);
	}

	private void mapUnlessTaken(String pattern, RequestProcessor target) {
		try {
			addMappingTarget(pattern, target);
		} catch (Exception e) {
			// a servlet mapped there first keeps the pattern
		}
	}

	public void destroy() {
		for (ServletWrapper wrapper : servlets.values())
			wrapper.destroy();
		synchronized (filters) {
			for (Filter filter : filters.values())
				filter.destroy();
			filters.clear();
		}
		for (int i = listeners.size() - 1; i >= 0; i--)
			listeners.get(i).contextDestroyed(new ServletContextEvent(this));
		listeners.clear();
	}

	public void handleRequest(ServletRequest request, ServletResponse response) throws Exception {
		Request req = (Request) WebAppRequestDispatcher.unwrapRequest(request);
		WebAppDispatcherContext context = createDispatchContext();
		context.setRequestURI(req.getRequestURI());
		req.setWebAppDispatcherContext(context);
		SRTServletResponse res = (SRTServletResponse) WebAppRequestDispatcher.unwrapResponse(response);
		try {
			RequestProcessor target = requestMapper.map(req);
			if (target == null)
				res.sendError(HttpServletResponse.SC_NOT_FOUND, "Not found: " + req.getRequestURI());
			else
				target.handleRequest(request, response);
		} catch (Throwable t) {
			Throwable cause = t instanceof ServletException && ((ServletException) t).getRootCause() != null ? ((ServletException) t).getRootCause() : t;
			String page = null;
			for (Class c = cause.getClass(); page == null && c != null; c = c.getSuperclass())
				page = config.getExceptionErrorPage(c.getName());
			// a response committed by sendError or a redirect is final: the failure is only logged
			if (page == null || res.isCommitted()) {
				Tr.error(tc, "Exception serving " + req.getRequestURI(), t);
				if (!res.isCommitted())
					res.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, cause.toString());
			} else {
				request.setAttribute("javax.servlet.error.exception", cause);
				request.setAttribute("javax.servlet.error.exception_type", cause.getClass());
				res.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
				errorPage(request, response, page, cause.getMessage());
				return;
			}
		}
		String page = res.isErrorSent() ? config.getCodeErrorPage(res.getStatus()) : null;
		if (page != null) {
			res.errorHandled();
			errorPage(request, response, page, null);
		}
	}

	private void errorPage(ServletRequest request, ServletResponse response, String page, String message) throws Exception {
		request.setAttribute("javax.servlet.error.status_code", Integer.valueOf(((SRTServletResponse) WebAppRequestDispatcher.unwrapResponse(response)).getStatus()));
		request.setAttribute("javax.servlet.error.message", message);
		request.setAttribute("javax.servlet.error.request_uri", ((Request) WebAppRequestDispatcher.unwrapRequest(request)).getRequestURI());
		response.resetBuffer();
		new WebAppRequestDispatcher(this, page, null).dispatch(request, response, WebAppDispatcherContext.ERROR);
	}

	/**
	 * Runs the filters mapped to the request's path, or to the target servlet, for its dispatch
	 * type, then the target if there is one.
	 */
	public void invokeFilters(ServletRequest request, ServletResponse response, final ServletWrapper target, WebAppDispatcherContext context) throws Exception {
		String path = context.getServletPath() + (context.getPathInfo() == null ? "" : context.getPathInfo());
		final List<Filter> chain = new ArrayList<Filter>();
		for (Object o : config.getFilterMappings()) {
			FilterMapping mapping = (FilterMapping) o;
			boolean byServlet = target != null && mapping.getServletConfig() != null && mapping.getServletConfig().getServletName().equals(target.getServletName());
			if (mapping.appliesTo(context.getDispatchType()) && mapping.getFilterConfig() != null && (byServlet || matches(mapping.getUrlPattern(), path)))
				chain.add(filter(mapping.getFilterConfig()));
		}
		new FilterChain() {
			private int next = 0;

			public void doFilter(ServletRequest req, ServletResponse res) throws java.io.IOException, ServletException {
				if (next < chain.size())
					chain.get(next++).doFilter(req, res, this);
				else if (target != null)
					target.service(req, res);
			}
		}.doFilter(request, response);
	}

	private static boolean matches(String pattern, String path) {
		if (pattern == null)
			return false;
		if (pattern.endsWith("/*")) {
			String prefix = pattern.substring(0, pattern.length() - 2);
			return path.equals(prefix) || path.startsWith(prefix + "/");
		}
		return pattern.equals(path) || pattern.startsWith("*.") && path.endsWith(pattern.substring(1));
	}

	/**
	 * Each filter is created and initialized on the first request whose chain needs it, then
	 * reused by name, whereas the Servlet specification has the container instantiate and
	 * initialize every filter before the first request.
	 */
	private Filter filter(FilterConfig filterConfig) throws Exception {
		synchronized (filters) {
			Filter filter = filters.get(filterConfig.getName());
			if (filter == null) {
				filter = (Filter) getClassLoader().loadClass(filterConfig.getFilterClassName()).getDeclaredConstructor().newInstance();
				filterConfig.setServletContext(this);
				filter.init(filterConfig);
				filters.put(filterConfig.getName(), filter);
			}
			return filter;
		}
	}

	public WebAppConfiguration getConfiguration() {
		return config;
	}

	public String getContextPath() {
		return contextPath;
	}

	public RequestMapper getRequestMapper() {
		return requestMapper;
	}

	public ClassLoader getClassLoader() {
		return module.getClassLoader();
	}

	public ServletContext getContext(String uripath) {
		return null;
	}

	public int getMajorVersion() {
		return 2;
	}

	public int getMinorVersion() {
		return 4;
	}

	/**
	 * From web.xml's mime-mapping first, then from the virtual host.
	 */
	public String getMimeType(String file) {
		String extension = file.substring(file.lastIndexOf('.') + 1);
		String type = (String) config.getMimeMappings().get(extension);
		return type != null ? type : ((VirtualHost) getParent().getParent()).getMimeType(extension);
	}

	public InputStream getResourceAsStream(String path) {
		try {
			URL url = getResource(path);
			return url == null ? null : url.openStream();
		} catch (Exception e) {
			return null;
		}
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		return path.startsWith("/") ? new WebAppRequestDispatcher(this, path, null) : null;
	}

	public RequestDispatcher getNamedDispatcher(String name) {
		return servlets.containsKey(name) ? new WebAppRequestDispatcher(this, null, servlets.get(name)) : null;
	}

	public Servlet getServlet(String name) {
		return null;
	}

	public Enumeration getServlets() {
		return Collections.emptyEnumeration();
	}

	public Enumeration getServletNames() {
		return Collections.emptyEnumeration();
	}

	/**
	 * Prints to standard output, prefixed with the context path, where the ServletContext contract
	 * writes to the container's servlet log.
	 */
	public void log(String message) {
		System.out.println("[" + contextPath + "] " + message);
	}

	public void log(Exception e, String message) {
		log(message, e);
	}

	/**
	 * Only the throwable's toString is appended, with no stack trace, though the ServletContext
	 * contract has this method log one.
	 */
	public void log(String message, Throwable t) {
		log(message + ": " + t);
	}

	public String getInitParameter(String name) {
		return (String) config.getContextParams().get(name);
	}

	public Enumeration getInitParameterNames() {
		return Collections.enumeration(config.getContextParams().keySet());
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Enumeration getAttributeNames() {
		return Collections.enumeration(attributes.keySet());
	}

	/**
	 * A null value removes the attribute as the ServletContext contract requires, but no
	 * ServletContextAttributeListener is notified of the add, replace or remove.
	 */
	public void setAttribute(String name, Object value) {
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public String getServletContextName() {
		return config.getDisplayName();
	}
}
