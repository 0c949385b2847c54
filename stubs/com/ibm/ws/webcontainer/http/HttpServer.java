package com.ibm.ws.webcontainer.http;

import com.ibm.ws.util.ThreadPool;
import com.ibm.ws.webcontainer.WebContainer;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

/**
 * Stand-in for the host web container's HTTP server: the thread pool that the transports run
 * requests on, and the handler that hands each request to the web container.
 */
public class HttpServer implements HttpHandler {
	private final ThreadPool threadPool;

	public HttpServer(ThreadPool threadPool) {
		this.threadPool = threadPool;
	}

	public ThreadPool getThreadPool() {
		return threadPool;
	}

	public void handle(HttpExchange exchange) {
		WebContainer.getWebContainer().handleRequest(exchange);
	}

	public void shutdown() {
		threadPool.shutdown();
	}
}
