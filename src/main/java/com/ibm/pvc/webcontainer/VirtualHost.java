package com.ibm.pvc.webcontainer;

import com.ibm.ejs.ras.Tr;
import com.ibm.ws.container.Container;
import com.ibm.ws.webcontainer.core.Request;
import com.ibm.ws.webcontainer.exception.WebGroupVHostNotFoundException;
import com.ibm.wsspi.webcontainer.RequestProcessor;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

/**
 * Routes a request on this host to the processor mapped to its decoded URI; URIs that do not start
 * with "/" are ignored and get no response here.
 */
public class VirtualHost extends com.ibm.ws.webcontainer.VirtualHost {
	
	public VirtualHost(String name, Container base) {
		super(name, base);
	}

	/**
	 * Decodes the request URI and passes the request off to the RequestProcessor
	 * mapped to it.
	 * 
	 * @see javax.servlet.ServletRequest
	 * @see javax.servlet.ServletResponse
	 * @param request
	 * @param response
	 * @exception Exception
	 */
	public void handleRequest(ServletRequest request, ServletResponse response) throws Exception{

		String requestUri = ((Request)request).getRequestURI();

		if (tc.isDebugEnabled())
			Tr.debug(tc, "Looking for webgroup for --> " + requestUri);

		if (requestUri.startsWith("/")) {
			String webUri = null;
			try {
				// Only the part after the leading slash is decoded, using the container's
				// configured URI encoding, so "/a%20b" is mapped as "/a b"; a plus stays a plus.
				String tmpUri = URLDecoder.decode(requestUri.substring("/".length()).replace("+", "%2B"), WebContainer.getWebContainer().getURIEncoding());
				webUri = "/" + tmpUri;
				requestMapper.map(webUri).handleRequest(request, response);
			} catch (UnsupportedEncodingException u) {
				// Configured URI encoding is not supported
				throw new WebGroupVHostNotFoundException(requestUri);
				
			} catch (NullPointerException n) {
				// decoded URI not found in mappings, look it up again and fail if still unmapped
				RequestProcessor rp = requestMapper.map(webUri);
				// A second null from the mapper means the decoded URI has no mapping at all, so it
				// is reported as an unknown host or group. Otherwise the processor itself threw, and
				// the request is not served again.
				if (rp==null)
					throw new WebGroupVHostNotFoundException(requestUri);
				else
					throw n;
			}
		}
	}
}
