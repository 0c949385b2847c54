package com.ibm.ws.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host web container's URI mapper. Patterns follow the servlet rules: an exact
 * path, "/path/*" (longest prefix first; it also maps "/path"), "*.ext", and "/" for everything
 * else.
 */
public class URIMapper<T> {
	private final Map<String, T> targets = new HashMap<String, T>();

	public synchronized void addMapping(String pattern, T target) throws Exception {
		if (targets.containsKey(pattern))
			throw new Exception("Mapping clash for " + pattern);
		targets.put(pattern, target);
	}

	public synchronized void removeMapping(String pattern) {
		targets.remove(pattern);
	}

	public synchronized T map(String uri) {
		String pattern = match(uri);
		return pattern == null ? null : targets.get(pattern);
	}

	/**
	 * @return the pattern that maps the uri, or null
	 */
	public synchronized String match(String uri) {
		if (uri == null)
			return null;
		if (targets.containsKey(uri))
			return uri;
		for (String path = uri; ; path = path.substring(0, path.lastIndexOf('/'))) {
			if (targets.containsKey(path + "/*"))
				return path + "/*";
			if (path.indexOf('/') == -1)
				break;
		}
		int dot = uri.lastIndexOf('.');
		if (dot > uri.lastIndexOf('/') && targets.containsKey("*" + uri.substring(dot)))
			return "*" + uri.substring(dot);
		return targets.containsKey("/") ? "/" : null;
	}
}
