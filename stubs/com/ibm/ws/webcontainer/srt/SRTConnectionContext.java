package com.ibm.ws.webcontainer.srt;

import com.sun.net.httpserver.HttpExchange;

/**
 * Stand-in for the host web container's connection context: the request and response objects of
 * the exchange a transport is serving on this connection.
 */
public class SRTConnectionContext {
	private SRTServletRequest request;
	private SRTServletResponse response;

	public void start(HttpExchange exchange) {
		response = new SRTServletResponse(exchange);
		request = new SRTServletRequest(exchange, response);
		response.setRequest(request);
	}

	public SRTServletRequest getRequest() {
		return request;
	}

	public SRTServletResponse getResponse() {
		return response;
	}
}
