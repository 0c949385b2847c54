/*
 * forward and include both run through dispatch, which swaps a new dispatch context into the
 * unwrapped request, maps the path or takes the named target, and in its finally block restores
 * the previous context, query parameters and include attributes.
 */
package com.ibm.ws.webcontainer.webapp;

import com.ibm.ws.webcontainer.core.Request;
import com.ibm.ws.webcontainer.srt.SRTServletRequest;
import com.ibm.wsspi.webcontainer.RequestProcessor;

import java.io.IOException;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponse;
import javax.servlet.ServletResponseWrapper;

/**
 * Stand-in for the host web container's request dispatcher: forward and include to a path in the
 * web app or to a named servlet. An include leaves the request's paths alone and describes the
 * target in the javax.servlet.include.* attributes.
 */
public class WebAppRequestDispatcher implements RequestDispatcher {
	private static final String[] INCLUDE_ATTRIBUTES = { "javax.servlet.include.request_uri", "javax.servlet.include.context_path",
			"javax.servlet.include.servlet_path", "javax.servlet.include.path_info", "javax.servlet.include.query_string" };
	private final WebApp webApp;
	private final String path;
	private final String query;
	private final RequestProcessor named;

	/**
	 * A path may carry a query string: the path part is mapped, and the query's parameters come
	 * first in the request for the time of the dispatch.
	 */
	public WebAppRequestDispatcher(WebApp webApp, String path, RequestProcessor named) {
		this.webApp = webApp;
		int q = path == null ? -1 : path.indexOf('?');
		this.path = q < 0 ? path : path.substring(0, q);
		this.query = q < 0 ? null : path.substring(q + 1);
		this.named = named;
	}

	public static ServletRequest unwrapRequest(ServletRequest request) {
		while (request instanceof ServletRequestWrapper)
			request = ((ServletRequestWrapper) request).getRequest();
		return request;
	}

	public static ServletResponse unwrapResponse(ServletResponse response) {
		while (response instanceof ServletResponseWrapper)
			response = ((ServletResponseWrapper) response).getResponse();
		return response;
	}

	public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		response.resetBuffer();
		// Returns without committing or closing the response and sets no javax.servlet.forward
		// attributes, whereas a Servlet 2.4 forward does both.
		dispatch(request, response, WebAppDispatcherContext.FORWARD);
	}

	public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException {
		dispatch(request, response, WebAppDispatcherContext.INCLUDE);
	}

	void dispatch(ServletRequest request, ServletResponse response, int type) throws ServletException, IOException {
		Request req = (Request) unwrapRequest(request);
		WebAppDispatcherContext previous = req.getWebAppDispatcherContext();
		WebAppDispatcherContext context = webApp.createDispatchContext();
		context.setDispatchType(type);
		Object[] saved = new Object[INCLUDE_ATTRIBUTES.length];
		Map<String, String[]> parameters = query == null ? null : ((SRTServletRequest) req).addQueryParameters(query);
		try {
			RequestProcessor target = named;
			req.setWebAppDispatcherContext(context);
			if (target == null) {
				String contextPath = webApp.getContextPath();
				context.setRequestURI(contextPath.equals("/") ? path : contextPath + path);
				target = webApp.getRequestMapper().map(req);
			} else {
				context.setRequestURI(previous.getRequestURI());
				context.setPathElements(previous.getServletPath(), previous.getPathInfo());
			}
			if (type == WebAppDispatcherContext.INCLUDE && named == null) {
				Object[] values = { context.getRequestURI(), webApp.getContextPath(), context.getServletPath(), context.getPathInfo(), query };
				for (int i = 0; i < values.length; i++) {
					saved[i] = request.getAttribute(INCLUDE_ATTRIBUTES[i]);
					request.setAttribute(INCLUDE_ATTRIBUTES[i], values[i]);
				}
				context.setRequestURI(previous.getRequestURI());
				context.setPathElements(previous.getServletPath(), previous.getPathInfo());
			}
			if (target == null)
				throw new ServletException("Nothing is mapped at " + path);
			target.handleRequest(request, response);
		} catch (ServletException | IOException | RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new ServletException(e);
		} finally {
			req.setWebAppDispatcherContext(previous);
			if (query != null)
				((SRTServletRequest) req).restoreParameters(parameters);
			if (type == WebAppDispatcherContext.INCLUDE && named == null)
				for (int i = 0; i < saved.length; i++)
					request.setAttribute(INCLUDE_ATTRIBUTES[i], saved[i]);
		}
	}
}
