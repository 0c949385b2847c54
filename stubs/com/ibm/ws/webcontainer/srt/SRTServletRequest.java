package com.ibm.ws.webcontainer.srt;

import com.ibm.ws.webcontainer.core.Request;
import com.ibm.ws.webcontainer.httpsession.HttpSessionImpl;
import com.ibm.ws.webcontainer.httpsession.SessionMgrComponentImpl;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsExchange;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.Principal;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletInputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Stand-in for the host web container's servlet request over one HTTP exchange. Paths, the user
 * and the context come from the dispatch context of the web app now handling it.
 */
public class SRTServletRequest implements HttpServletRequest, Request, IPrivateRequestAttributes {
	private final HttpExchange exchange;
	private final SRTServletResponse response;
	private final InputStream body;
	private WebAppDispatcherContext dispatchContext;
	private final Map<String, Object> attributes = new HashMap<String, Object>();
	private final Map<String, Object> privateAttributes = new HashMap<String, Object>();
	private Map<String, String[]> parameters;
	private String characterEncoding;
	private HttpSessionImpl session;

	public SRTServletRequest(HttpExchange exchange, SRTServletResponse response) {
		this.exchange = exchange;
		this.response = response;
		this.body = exchange.getRequestBody();
	}

	public WebAppDispatcherContext getWebAppDispatcherContext() {
		return dispatchContext;
	}

	public void setWebAppDispatcherContext(WebAppDispatcherContext context) {
		dispatchContext = context;
	}

	private WebApp webApp() {
		return dispatchContext == null ? null : dispatchContext.getWebApp();
	}

	public void setPrivateAttribute(String name, Object value) {
		privateAttributes.put(name, value);
	}

	public Object getPrivateAttribute(String name) {
		return privateAttributes.get(name);
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public Enumeration getAttributeNames() {
		return Collections.enumeration(new ArrayList<String>(attributes.keySet()));
	}

	public void setAttribute(String name, Object value) {
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}

	public void removeAttribute(String name) {
		attributes.remove(name);
	}

	public String getCharacterEncoding() {
		return characterEncoding;
	}

	public void setCharacterEncoding(String encoding) throws UnsupportedEncodingException {
		"".getBytes(encoding);
		characterEncoding = encoding;
	}

	public int getContentLength() {
		return getIntHeader("Content-Length");
	}

	public String getContentType() {
		return getHeader("Content-Type");
	}

	public ServletInputStream getInputStream() {
		// This stub lets one request use both this and getReader, and the two read the same body
		// stream; the servlet API throws IllegalStateException when the other one was already
		// called.
		return new ServletInputStream() {
			public int read() throws IOException {
				return body.read();
			}

			public int read(byte[] b, int off, int len) throws IOException {
				return body.read(b, off, len);
			}
		};
	}

	public BufferedReader getReader() throws IOException {
		return new BufferedReader(new InputStreamReader(body, characterEncoding == null ? "ISO-8859-1" : characterEncoding));
	}

	/**
	 * Parameters come from the query string and, for a form post, from the body.
	 */
	private Map<String, String[]> parameters() {
		if (parameters == null) {
			Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
			try {
				parse(values, exchange.getRequestURI().getRawQuery());
				String type = getContentType();
				if ("POST".equals(getMethod()) && type != null && type.startsWith("application/x-www-form-urlencoded")) {
					ByteArrayOutputStream form = new ByteArrayOutputStream();
					body.transferTo(form);
					parse(values, form.toString("ISO-8859-1"));
				}
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
			parameters = arrays(values);
		}
		return parameters;
	}

	private static Map<String, String[]> arrays(Map<String, List<String>> values) {
		Map<String, String[]> arrays = new LinkedHashMap<String, String[]>();
		for (Map.Entry<String, List<String>> e : values.entrySet())
			arrays.put(e.getKey(), e.getValue().toArray(new String[0]));
		return arrays;
	}

	/**
	 * Puts the parameters of a dispatch path's query string before those the request has, and
	 * answers the ones to restore when the dispatch is over.
	 */
	public Map<String, String[]> addQueryParameters(String query) throws UnsupportedEncodingException {
		Map<String, String[]> previous = parameters();
		Map<String, List<String>> values = new LinkedHashMap<String, List<String>>();
		parse(values, query);
		for (Map.Entry<String, String[]> e : previous.entrySet())
			values.computeIfAbsent(e.getKey(), k -> new ArrayList<String>()).addAll(Arrays.asList(e.getValue()));
		parameters = arrays(values);
		return previous;
	}

	public void restoreParameters(Map<String, String[]> previous) {
		parameters = previous;
	}

	private void parse(Map<String, List<String>> values, String text) throws UnsupportedEncodingException {
		if (text == null || text.length() == 0)
			return;
		String encoding = characterEncoding == null ? "UTF-8" : characterEncoding;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), encoding);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), encoding);
			values.computeIfAbsent(name, k -> new ArrayList<String>()).add(value);
		}
	}

	public String getParameter(String name) {
		String[] values = parameters().get(name);
		return values == null ? null : values[0];
	}

	public Enumeration getParameterNames() {
		return Collections.enumeration(parameters().keySet());
	}

	public String[] getParameterValues(String name) {
		return parameters().get(name);
	}

	public Map getParameterMap() {
		return Collections.unmodifiableMap(parameters());
	}

	public String getProtocol() {
		return exchange.getProtocol();
	}

	public String getScheme() {
		return isSecure() ? "https" : "http";
	}

	public boolean isSecure() {
		return exchange instanceof HttpsExchange;
	}

	public String getServerName() {
		String host = getHeader("Host");
		if (host == null)
			return getLocalName();
		int colon = host.lastIndexOf(':');
		return colon > host.lastIndexOf(']') ? host.substring(0, colon) : host;
	}

	public int getServerPort() {
		String host = getHeader("Host");
		int colon = host == null ? -1 : host.lastIndexOf(':');
		return colon > 0 && colon > host.lastIndexOf(']') ? Integer.parseInt(host.substring(colon + 1)) : getLocalPort();
	}

	public String getRemoteAddr() {
		return exchange.getRemoteAddress().getAddress().getHostAddress();
	}

	public String getRemoteHost() {
		return exchange.getRemoteAddress().getHostString();
	}

	public int getRemotePort() {
		return exchange.getRemoteAddress().getPort();
	}

	public String getLocalName() {
		return exchange.getLocalAddress().getHostString();
	}

	public String getLocalAddr() {
		return exchange.getLocalAddress().getAddress().getHostAddress();
	}

	public int getLocalPort() {
		return exchange.getLocalAddress().getPort();
	}

	public Locale getLocale() {
		return (Locale) getLocales().nextElement();
	}

	public Enumeration getLocales() {
		List<Locale> locales = new ArrayList<Locale>();
		String accept = getHeader("Accept-Language");
		// This stub ignores quality values: locales come in header order, not sorted by q as the
		// servlet API orders them, and a range with q=0 is still included.
		if (accept != null)
			for (String range : accept.split(","))
				if (!range.trim().startsWith("*"))
					locales.add(Locale.forLanguageTag(range.split(";")[0].trim()));
		if (locales.isEmpty())
			locales.add(Locale.getDefault());
		return Collections.enumeration(locales);
	}

	public RequestDispatcher getRequestDispatcher(String path) {
		if (path == null || webApp() == null)
			return null;
		if (!path.startsWith("/")) {
			String current = getServletPath() + (getPathInfo() == null ? "" : getPathInfo());
			path = current.substring(0, current.lastIndexOf('/') + 1) + path;
		}
		return webApp().getRequestDispatcher(path);
	}

	public String getRealPath(String path) {
		return webApp() == null ? null : webApp().getRealPath(path);
	}

	public String getAuthType() {
		return (String) privateAttributes.get("AUTH_TYPE");
	}

	public Cookie[] getCookies() {
		List<Cookie> cookies = new ArrayList<Cookie>();
		for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", Collections.<String>emptyList()))
			for (String pair : header.split(";")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					cookies.add(new Cookie(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim()));
			}
		return cookies.isEmpty() ? null : cookies.toArray(new Cookie[0]);
	}

	public long getDateHeader(String name) {
		String value = getHeader(name);
		// This stub parses only the RFC 1123 form, and a bad value throws DateTimeParseException,
		// which is not the IllegalArgumentException the servlet API names.
		return value == null ? -1 : ZonedDateTime.parse(value, DateTimeFormatter.RFC_1123_DATE_TIME).toInstant().toEpochMilli();
	}

	public String getHeader(String name) {
		return exchange.getRequestHeaders().getFirst(name);
	}

	public Enumeration getHeaders(String name) {
		return Collections.enumeration(exchange.getRequestHeaders().getOrDefault(name, Collections.<String>emptyList()));
	}

	public Enumeration getHeaderNames() {
		return Collections.enumeration(exchange.getRequestHeaders().keySet());
	}

	public int getIntHeader(String name) {
		String value = getHeader(name);
		return value == null ? -1 : Integer.parseInt(value.trim());
	}

	public String getMethod() {
		return exchange.getRequestMethod();
	}

	public String getPathInfo() {
		return dispatchContext == null ? null : dispatchContext.getPathInfo();
	}

	public String getPathTranslated() {
		return getPathInfo() == null ? null : getRealPath(getPathInfo());
	}

	public String getContextPath() {
		return webApp() == null ? "" : webApp().getContextPath();
	}

	public String getQueryString() {
		return exchange.getRequestURI().getRawQuery();
	}

	public String getRemoteUser() {
		return dispatchContext == null ? null : dispatchContext.getRemoteUser();
	}

	public boolean isUserInRole(String role) {
		return dispatchContext != null && dispatchContext.isUserInRole(role);
	}

	public Principal getUserPrincipal() {
		return dispatchContext == null ? null : dispatchContext.getUserPrincipal();
	}

	public String getRequestedSessionId() {
		Cookie[] cookies = getCookies();
		for (int i = 0; cookies != null && i < cookies.length; i++)
			if (cookies[i].getName().equals("JSESSIONID"))
				return cookies[i].getValue();
		return null;
	}

	/**
	 * The request URI as it arrived, still encoded, or the path a dispatch moved it to.
	 */
	public String getRequestURI() {
		String uri = dispatchContext == null ? null : dispatchContext.getRequestURI();
		return uri != null ? uri : exchange.getRequestURI().getRawPath();
	}

	public StringBuffer getRequestURL() {
		return new StringBuffer(getScheme()).append("://").append(getServerName()).append(':').append(getServerPort()).append(getRequestURI());
	}

	public String getServletPath() {
		return dispatchContext == null ? "" : dispatchContext.getServletPath();
	}

	public HttpSession getSession(boolean create) {
		if (session != null && session.isValid())
			return session;
		session = SessionMgrComponentImpl.getSession(getRequestedSessionId());
		// With create true but no web app in the dispatch context, this stub answers null, whereas
		// the servlet API's getSession(true) always returns a session.
		if (session == null && create && webApp() != null) {
			session = SessionMgrComponentImpl.createSession(webApp(), webApp().getConfiguration().getSessionTimeout());
			Cookie cookie = new Cookie("JSESSIONID", session.getId());
			cookie.setPath(getContextPath().length() == 0 ? "/" : getContextPath());
			response.addCookie(cookie);
		}
		return session;
	}

	public HttpSession getSession() {
		return getSession(true);
	}

	public boolean isRequestedSessionIdValid() {
		return SessionMgrComponentImpl.getSession(getRequestedSessionId()) != null;
	}

	public boolean isRequestedSessionIdFromCookie() {
		return getRequestedSessionId() != null;
	}

	public boolean isRequestedSessionIdFromURL() {
		return false;
	}

	public boolean isRequestedSessionIdFromUrl() {
		return false;
	}
}
