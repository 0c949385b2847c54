package com.ibm.ws.webcontainer;

import java.util.Properties;

/**
 * Stand-in for the host web container's configuration: the default virtual host's name, and the
 * locale to charset table that responses consult.
 */
public class WebContainerConfiguration {
	private static Properties localeProps = new Properties();
	private String defaultVirtualHostName;

	public void setDefaultVirtualHostName(String name) {
		defaultVirtualHostName = name;
	}

	public static void setLocaleProps(Properties props) {
		localeProps = props;
	}

	public static Properties getLocaleProps() {
		return localeProps;
	}
}
