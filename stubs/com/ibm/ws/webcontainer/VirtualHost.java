package com.ibm.ws.webcontainer;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ws.container.Container;
import com.ibm.ws.util.URIMapper;
import com.ibm.ws.webcontainer.webapp.WebGroup;
import com.ibm.wsspi.webcontainer.RequestProcessor;

import java.util.Collections;
import java.util.Map;

/**
 * Stand-in for the host web container's virtual host: it maps context roots to web groups and
 * holds the host's MIME table.
 */
public abstract class VirtualHost extends Container implements RequestProcessor {
	protected static TraceComponent tc = Tr.register(VirtualHost.class, "Webcontainer", null);
	protected URIMapper<RequestProcessor> requestMapper = new URIMapper<RequestProcessor>();
	private Map<String, String> mimeTypes = Collections.emptyMap();

	public VirtualHost(String name, Container base) {
		super(name, base);
		((WebContainer) base).addVirtualHost(this);
	}

	public void init(Map<String, String> mimeTypes) {
		this.mimeTypes = mimeTypes;
	}

	public String getMimeType(String extension) {
		return mimeTypes.get(extension.toLowerCase());
	}

	public void addWebGroup(String contextRoot, WebGroup group) throws Exception {
		requestMapper.addMapping(pattern(contextRoot), group);
	}

	public void removeWebGroup(String contextRoot) {
		requestMapper.removeMapping(pattern(contextRoot));
	}

	private static String pattern(String contextRoot) {
		return contextRoot.equals("/") ? "/*" : contextRoot + "/*";
	}
}
