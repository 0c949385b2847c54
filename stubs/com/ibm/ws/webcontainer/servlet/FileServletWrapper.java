package com.ibm.ws.webcontainer.servlet;

import com.ibm.ws.webcontainer.extension.DefaultExtensionProcessor;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Stand-in for the host web container's file wrapper: it serves a file's bytes with its content
 * type, length and last-modified time, which the hooks supply.
 */
public abstract class FileServletWrapper extends ServletWrapper {
	public FileServletWrapper(WebApp webApp, DefaultExtensionProcessor processor) {
		super(webApp, null);
	}

	protected abstract int getContentLength();

	protected abstract InputStream getInputStream() throws IOException;

	protected abstract long getLastModified();

	public void setParent(IServletContext parentContext) {
	}

	public void service(ServletRequest req, ServletResponse resp) throws IOException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;
		String path = request.getServletPath() + (request.getPathInfo() == null ? "" : request.getPathInfo());
		String type = webApp.getMimeType(path);
		if (type != null)
			response.setContentType(type);
		long modified = getLastModified();
		if (modified > 0)
			response.setDateHeader("Last-Modified", modified);
		response.setContentLength(getContentLength());
		try (InputStream in = getInputStream()) {
			in.transferTo(response.getOutputStream());
		}
	}
}
