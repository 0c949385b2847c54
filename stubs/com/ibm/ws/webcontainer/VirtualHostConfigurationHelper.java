package com.ibm.ws.webcontainer;

import com.ibm.ws.http.MimeEntry;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the host web container's virtual host configuration helper: it turns a virtual
 * host's MIME entries into its extension to type table.
 */
public class VirtualHostConfigurationHelper {
	public static Map<String, String> createConfiguration(com.ibm.ws.http.VirtualHost host) {
		Map<String, String> types = new HashMap<String, String>();
		MimeEntry[] entries = host.getMimeEntries();
		for (int i = 0; entries != null && i < entries.length; i++) {
			// a key the properties skipped leaves an empty slot
			if (entries[i] == null)
				continue;
			String[] extensions = entries[i].getExtensions();
			for (int x = 0; x < extensions.length; x++)
				types.put(extensions[x].toLowerCase(), entries[i].getType());
		}
		return types;
	}
}
