package com.ibm.ws.http;

/**
 * Stand-in for the host web container's virtual host settings: a name, its aliases and its MIME
 * entries.
 */
public class VirtualHost {
	private final String name;
	private final Alias[] aliases;
	private final MimeEntry[] mimeEntries;

	public VirtualHost(String name, Alias[] aliases, MimeEntry[] mimeEntries) {
		this.name = name;
		this.aliases = aliases;
		this.mimeEntries = mimeEntries;
	}

	public String getName() {
		return name;
	}

	public Alias[] getAliases() {
		return aliases;
	}

	public MimeEntry[] getMimeEntries() {
		return mimeEntries;
	}
}
