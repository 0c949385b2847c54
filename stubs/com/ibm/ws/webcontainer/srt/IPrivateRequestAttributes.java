package com.ibm.ws.webcontainer.srt;

/**
 * Stand-in for the host web container's private request attributes, which the servlet API does
 * not show; "AUTH_TYPE" is the request's auth type.
 */
public interface IPrivateRequestAttributes {
	void setPrivateAttribute(String name, Object value);

	Object getPrivateAttribute(String name);
}
