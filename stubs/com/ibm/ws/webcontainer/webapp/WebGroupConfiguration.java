package com.ibm.ws.webcontainer.webapp;

/**
 * Stand-in for the host web container's web group configuration: the context root of a web app.
 */
public class WebGroupConfiguration {
	private final String id;
	private String contextRoot;
	private int versionID;

	public WebGroupConfiguration(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

	public void setContextRoot(String contextRoot) {
		this.contextRoot = contextRoot;
	}

	public void setVersionID(int versionID) {
		this.versionID = versionID;
	}
}
