package com.ibm.ws.webcontainer.httpsession;

import com.ibm.ws.webcontainer.session.IHttpSession;

import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionContext;

/**
 * Stand-in for the host web container's HTTP session, kept by SessionMgrComponentImpl.
 */
public class HttpSessionImpl implements HttpSession, IHttpSession {
	private final String id;
	private final ServletContext context;
	private final long creationTime = System.currentTimeMillis();
	private long lastAccessedTime = creationTime;
	private int maxInactiveInterval;
	private boolean isNew = true;
	private boolean valid = true;
	private Object securityInfo;
	private final Map<String, Object> attributes = new ConcurrentHashMap<String, Object>();

	HttpSessionImpl(String id, ServletContext context, int maxInactiveInterval) {
		this.id = id;
		this.context = context;
		this.maxInactiveInterval = maxInactiveInterval;
	}

	/**
	 * Marks an access by a later request; false when the session has expired or was invalidated.
	 */
	boolean access() {
		long now = System.currentTimeMillis();
		if (valid && maxInactiveInterval > 0 && now - lastAccessedTime > maxInactiveInterval * 1000L)
			invalidate();
		if (!valid)
			return false;
		lastAccessedTime = now;
		isNew = false;
		return true;
	}

	public boolean isValid() {
		return valid;
	}

	private void check() {
		if (!valid)
			throw new IllegalStateException("Session " + id + " is invalidated");
	}

	public long getCreationTime() {
		check();
		return creationTime;
	}

	public String getId() {
		return id;
	}

	public long getLastAccessedTime() {
		// No validity check in this stub; the servlet API throws IllegalStateException here on an
		// invalidated session.
		return lastAccessedTime;
	}

	public ServletContext getServletContext() {
		return context;
	}

	public void setMaxInactiveInterval(int interval) {
		maxInactiveInterval = interval;
	}

	public int getMaxInactiveInterval() {
		return maxInactiveInterval;
	}

	public HttpSessionContext getSessionContext() {
		return null;
	}

	public Object getAttribute(String name) {
		check();
		return attributes.get(name);
	}

	public Object getValue(String name) {
		return getAttribute(name);
	}

	public Enumeration getAttributeNames() {
		check();
		return Collections.enumeration(attributes.keySet());
	}

	public String[] getValueNames() {
		check();
		return attributes.keySet().toArray(new String[0]);
	}

	public void setAttribute(String name, Object value) {
		// No HttpSessionBindingListener is notified in this stub, unlike the servlet API.
		check();
		if (value == null)
			attributes.remove(name);
		else
			attributes.put(name, value);
	}

	public void putValue(String name, Object value) {
		setAttribute(name, value);
	}

	public void removeAttribute(String name) {
		check();
		attributes.remove(name);
	}

	public void removeValue(String name) {
		removeAttribute(name);
	}

	public void invalidate() {
		check();
		valid = false;
		// Attributes are cleared without valueUnbound calls in this stub; the servlet API unbinds
		// each attribute on invalidate.
		attributes.clear();
		securityInfo = null;
		SessionMgrComponentImpl.remove(id);
	}

	public boolean isNew() {
		check();
		return isNew;
	}

	public Object getSecurityInfo() {
		return securityInfo;
	}

	public void putSecurityInfo(Object info) {
		securityInfo = info;
	}
}
