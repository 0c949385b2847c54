package com.ibm.ws.webcontainer.srt;

import com.ibm.ws.webcontainer.WebContainerConfiguration;
import com.ibm.ws.webcontainer.webapp.WebApp;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the host web container's servlet response over one HTTP exchange. The body is
 * buffered and sent, with its length, when the request is finished.
 */
public class SRTServletResponse implements HttpServletResponse {
	private final HttpExchange exchange;
	private SRTServletRequest request;
	private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
	private PrintWriter writer;
	private int status = SC_OK;
	private String errorMessage;
	private boolean errorSent;
	private boolean committed;
	private boolean finished;
	private String contentType;
	private String charset;
	private Locale locale = Locale.getDefault();
	private final List<Cookie> cookies = new ArrayList<Cookie>();

	public SRTServletResponse(HttpExchange exchange) {
		this.exchange = exchange;
	}

	void setRequest(SRTServletRequest request) {
		this.request = request;
	}

	public int getStatus() {
		return status;
	}

	/**
	 * @return whether sendError was called and its error is not yet handled by an error page
	 */
	public boolean isErrorSent() {
		return errorSent;
	}

	public void errorHandled() {
		errorSent = false;
		committed = false;
		errorMessage = null;
	}

	public String getCharacterEncoding() {
		return charset == null ? "ISO-8859-1" : charset;
	}

	public String getContentType() {
		return contentType;
	}

	public ServletOutputStream getOutputStream() {
		// This stub lets a response use both getOutputStream and getWriter, and both write into
		// the same buffer; the servlet API throws IllegalStateException for whichever comes
		// second.
		return new ServletOutputStream() {
			public void write(int b) {
				buffer.write(b);
			}

			public void write(byte[] b, int off, int len) {
				buffer.write(b, off, len);
			}
		};
	}

	public PrintWriter getWriter() throws UnsupportedEncodingException {
		if (writer == null)
			writer = new PrintWriter(new OutputStreamWriter(buffer, getCharacterEncoding()));
		return writer;
	}

	public void setCharacterEncoding(String encoding) {
		if (writer == null)
			charset = encoding;
	}

	/**
	 * This stub ignores the length, unlike the servlet API, which sets Content-Length from it;
	 * finish sends the buffered size instead.
	 */
	public void setContentLength(int length) {
	}

	public void setContentType(String type) {
		int at = type == null ? -1 : type.toLowerCase().indexOf("charset=");
		if (at >= 0) {
			setCharacterEncoding(type.substring(at + 8).trim());
			type = type.substring(0, type.lastIndexOf(';', at)).trim();
		}
		contentType = type;
	}

	/**
	 * This stub ignores the size, and getBufferSize answers the bytes written so far, not a
	 * capacity as in the servlet API.
	 */
	public void setBufferSize(int size) {
	}

	public int getBufferSize() {
		return buffer.size();
	}

	public void flushBuffer() {
		// Unlike the servlet API, flushing here neither commits the response nor sends anything;
		// only finish, sendError and sendRedirect make isCommitted true.
		if (writer != null)
			writer.flush();
	}

	public void resetBuffer() {
		// This stub does no committed check; the servlet API throws IllegalStateException from
		// resetBuffer and reset after commit.
		flushBuffer();
		buffer.reset();
	}

	/**
	 * A sent error or redirect commits the response, as a real container does.
	 */
	public boolean isCommitted() {
		return finished || committed;
	}

	public void reset() {
		resetBuffer();
		status = SC_OK;
		contentType = null;
		cookies.clear();
		exchange.getResponseHeaders().clear();
	}

	/**
	 * The charset comes from the web app's locale-encoding-mapping first, then from the
	 * container's locale table, unless one was set already.
	 */
	public void setLocale(Locale locale) {
		this.locale = locale;
		setHeader("Content-Language", locale.toLanguageTag());
		if (charset != null || writer != null)
			return;
		WebApp webApp = request.getWebAppDispatcherContext() == null ? null : request.getWebAppDispatcherContext().getWebApp();
		Map webXml = webApp == null ? null : webApp.getConfiguration().getLocaleEncodingMap();
		String[] keys = { locale.toString(), locale.getLanguage() };
		for (int i = 0; i < keys.length && charset == null; i++)
			charset = webXml == null ? null : (String) webXml.get(keys[i]);
		for (int i = 0; i < keys.length && charset == null; i++)
			charset = WebContainerConfiguration.getLocaleProps().getProperty(keys[i]);
	}

	public Locale getLocale() {
		return locale;
	}

	public void addCookie(Cookie cookie) {
		cookies.add(cookie);
	}

	public boolean containsHeader(String name) {
		return exchange.getResponseHeaders().containsKey(name);
	}

	public String encodeURL(String url) {
		return url;
	}

	public String encodeRedirectURL(String url) {
		return url;
	}

	public String encodeUrl(String url) {
		return url;
	}

	public String encodeRedirectUrl(String url) {
		return url;
	}

	public void sendError(int sc, String message) {
		if (isCommitted())
			throw new IllegalStateException("Response already committed");
		resetBuffer();
		committed = true;
		status = sc;
		errorMessage = message;
		errorSent = true;
	}

	public void sendError(int sc) {
		sendError(sc, null);
	}

	/**
	 * A relative location is made absolute against the request URL.
	 */
	public void sendRedirect(String location) {
		if (isCommitted())
			throw new IllegalStateException("Response already committed");
		if (location.indexOf("://") == -1) {
			String base = request.getScheme() + "://" + request.getServerName() + ":" + request.getServerPort();
			if (!location.startsWith("/")) {
				String uri = request.getRequestURI();
				location = uri.substring(0, uri.lastIndexOf('/') + 1) + location;
			}
			location = base + location;
		}
		resetBuffer();
		committed = true;
		status = SC_MOVED_TEMPORARILY;
		setHeader("Location", location);
	}

	public void setDateHeader(String name, long date) {
		setHeader(name, DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(date).atOffset(ZoneOffset.UTC)));
	}

	public void addDateHeader(String name, long date) {
		addHeader(name, DateTimeFormatter.RFC_1123_DATE_TIME.format(Instant.ofEpochMilli(date).atOffset(ZoneOffset.UTC)));
	}

	public void setHeader(String name, String value) {
		if (name.equalsIgnoreCase("Content-Type"))
			setContentType(value);
		else
			exchange.getResponseHeaders().set(name, value);
	}

	public void addHeader(String name, String value) {
		exchange.getResponseHeaders().add(name, value);
	}

	public void setIntHeader(String name, int value) {
		setHeader(name, String.valueOf(value));
	}

	public void addIntHeader(String name, int value) {
		addHeader(name, String.valueOf(value));
	}

	public void setStatus(int sc) {
		status = sc;
	}

	public void setStatus(int sc, String message) {
		status = sc;
	}

	/**
	 * Sends the status, headers and buffered body; an error without a body gets a short page.
	 */
	public void finish() throws IOException {
		if (finished)
			return;
		flushBuffer();
		if (errorSent && buffer.size() == 0) {
			setContentType("text/html");
			String text = "<html><body><h1>Error " + status + "</h1><p>" + (errorMessage == null ? "" : errorMessage.replace("&", "&amp;").replace("<", "&lt;")) + "</p></body></html>";
			buffer.write(text.getBytes(getCharacterEncoding()));
		}
		finished = true;
		if (contentType != null)
			exchange.getResponseHeaders().set("Content-Type", contentType + (charset != null || writer != null ? "; charset=" + getCharacterEncoding() : ""));
		for (Cookie c : cookies)
			exchange.getResponseHeaders().add("Set-Cookie", c.getName() + "=" + c.getValue() + (c.getPath() != null ? "; Path=" + c.getPath() : "")
					+ (c.getMaxAge() >= 0 ? "; Max-Age=" + c.getMaxAge() : "") + (c.getSecure() ? "; Secure" : ""));
		boolean noBody = buffer.size() == 0 || request.getMethod().equals("HEAD") || status == SC_NOT_MODIFIED || status == SC_NO_CONTENT;
		exchange.sendResponseHeaders(status, noBody ? -1 : buffer.size());
		if (!noBody) {
			OutputStream out = exchange.getResponseBody();
			buffer.writeTo(out);
			out.close();
		}
	}
}
