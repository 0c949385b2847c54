package com.ibm.ws.http;

/**
 * Stand-in for the host web container's MIME entry: a type and the file extensions that have it.
 */
public class MimeEntry {
	private final String type;
	private final String[] extensions;

	public MimeEntry(String type, String[] extensions) {
		this.type = type;
		this.extensions = extensions;
	}

	public String getType() {
		return type;
	}

	public String[] getExtensions() {
		return extensions;
	}
}
