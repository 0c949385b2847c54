package com.ibm.ws.webcontainer;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.container.Container;
import com.ibm.ws.container.DeployedModule;
import com.ibm.ws.util.ThreadPool;
import com.ibm.ws.util.URIMapper;
import com.ibm.ws.webcontainer.exception.WebAppNotLoadedException;
import com.ibm.ws.webcontainer.exception.WebGroupVHostNotFoundException;
import com.ibm.ws.webcontainer.srt.SRTConnectionContext;
import com.ibm.ws.webcontainer.srt.SRTServletRequest;
import com.ibm.ws.webcontainer.srt.SRTServletResponse;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.wsspi.webcontainer.RequestProcessor;
import com.ibm.wsspi.webcontainer.extension.ExtensionFactory;

import com.sun.net.httpserver.HttpExchange;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the host web container: it maps each request's host:port (falling back to "*"
 * aliases) to a virtual host, and adds and removes web applications.
 */
public abstract class WebContainer extends Container {
	private static TraceComponent tc = Tr.register(WebContainer.class, "Webcontainer", null);
	protected static WebContainer self;
	private static final List<ExtensionFactory> extensionFactories = new CopyOnWriteArrayList<ExtensionFactory>();
	protected ThreadPool threadPool;
	protected URIMapper<RequestProcessor> requestMapper = new URIMapper<RequestProcessor>();
	private final Map<String, VirtualHost> virtualHosts = new ConcurrentHashMap<String, VirtualHost>();
	private WebContainerConfiguration configuration;

	public WebContainer(String name, Container parent) {
		super(name, parent);
	}

	public static WebContainer getWebContainer() {
		return self;
	}

	public void initialize(WebContainerConfiguration config) {
		configuration = config;
	}

	protected abstract SRTConnectionContext getConnectionContext();

	protected abstract void releaseConnectionContext(SRTConnectionContext cc);

	public static void addExtensionFactory(ExtensionFactory factory) {
		extensionFactories.add(factory);
	}

	public static List<ExtensionFactory> getExtensionFactories() {
		return extensionFactories;
	}

	public String getURIEncoding() {
		return "UTF-8";
	}

	void addVirtualHost(VirtualHost host) {
		virtualHosts.put(host.getName(), host);
	}

	public VirtualHost getVirtualHost(String name) {
		return virtualHosts.get(name);
	}

	public void addWebApplication(DeployedModule module, boolean start) throws WebAppNotLoadedException {
		WebApp webApp = module.getWebApp();
		if (webApp == null)
			throw new WebAppNotLoadedException("No web application for " + module.getContextRoot(), null);
		try {
			module.getWebGroup().setWebApp(webApp);
			webApp.initialize(module.getWebAppConfig(), module);
			getVirtualHost(module.getVirtualHostName()).addWebGroup(module.getContextRoot(), module.getWebGroup());
		} catch (Exception e) {
			webApp.destroy();
			throw new WebAppNotLoadedException(module.getContextRoot(), e);
		}
	}

	public void removeWebApplication(DeployedModule module) {
		getVirtualHost(module.getVirtualHostName()).removeWebGroup(module.getContextRoot());
		module.getWebApp().destroy();
	}

	/**
	 * Serves one request that a transport received.
	 */
	public void handleRequest(HttpExchange exchange) {
		SRTConnectionContext cc = getConnectionContext();
		try {
			cc.start(exchange);
			SRTServletRequest request = cc.getRequest();
			SRTServletResponse response = cc.getResponse();
			try {
				String host = request.getServerName().toLowerCase(), port = String.valueOf(request.getLocalPort());
				RequestProcessor target = requestMapper.map(host + ":" + port);
				if (target == null)
					target = requestMapper.map("*:" + port);
				if (target == null)
					target = requestMapper.map(host + ":*");
				if (target == null)
					target = requestMapper.map("*:*");
				if (target == null)
					throw new WebGroupVHostNotFoundException(request.getRequestURI());
				target.handleRequest(request, response);
			} catch (WebGroupVHostNotFoundException e) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, "No web application at " + e.getMessage());
			} catch (Throwable t) {
				Tr.error(tc, "Exception serving " + request.getRequestURI(), t);
				if (!response.isCommitted())
					response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, t.toString());
			}
			response.finish();
		} catch (Throwable t) {
			Tr.error(tc, "Exception writing the response", t);
		} finally {
			releaseConnectionContext(cc);
			exchange.close();
		}
	}
}
