package com.ibm.ws.webcontainer.session;

/**
 * Stand-in for the host web container's session: it also holds the security information of the
 * user logging in.
 */
public interface IHttpSession {
	Object getSecurityInfo();

	void putSecurityInfo(Object info);
}
