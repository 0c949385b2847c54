package com.ibm.ws.http;

/**
 * Stand-in for the host web container's virtual host alias: a host name and a port, "*" for any.
 */
public class Alias {
	private final String hostname;
	private final String port;

	public Alias(String hostname, String port) {
		this.hostname = hostname;
		this.port = port;
	}

	public String getHostname() {
		return hostname;
	}

	public String getPort() {
		return port;
	}
}
