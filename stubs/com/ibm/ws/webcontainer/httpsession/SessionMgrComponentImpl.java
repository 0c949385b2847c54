package com.ibm.ws.webcontainer.httpsession;

import com.ibm.ws.webcontainer.WebContainer;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;

/**
 * Stand-in for the host web container's session manager: sessions kept in memory and found by the
 * JSESSIONID cookie, from start until stop.
 */
public class SessionMgrComponentImpl {
	private static final Map<String, HttpSessionImpl> sessions = new ConcurrentHashMap<String, HttpSessionImpl>();
	private static final SecureRandom random = new SecureRandom();

	public void start(WebContainer container) {
	}

	public void stop() {
		for (HttpSessionImpl session : new ArrayList<HttpSessionImpl>(sessions.values()))
			if (session.isValid())
				session.invalidate();
	}

	/**
	 * @return the live session with this id, or null
	 */
	public static HttpSessionImpl getSession(String id) {
		HttpSessionImpl session = id == null ? null : sessions.get(id);
		return session != null && session.access() ? session : null;
	}

	/**
	 * @param timeoutMinutes the web app's session timeout; 0 or less never expires
	 */
	public static HttpSessionImpl createSession(ServletContext context, int timeoutMinutes) {
		byte[] bytes = new byte[16];
		random.nextBytes(bytes);
		StringBuilder id = new StringBuilder();
		for (byte b : bytes)
			id.append(String.format("%02X", b));
		HttpSessionImpl session = new HttpSessionImpl(id.toString(), context, timeoutMinutes * 60);
		sessions.put(session.getId(), session);
		return session;
	}

	static void remove(String id) {
		sessions.remove(id);
	}
}
