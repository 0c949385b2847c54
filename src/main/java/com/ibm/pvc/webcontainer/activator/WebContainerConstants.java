package com.ibm.pvc.webcontainer.activator;

/**
 * Names shared by the web container shell.
 */
public class WebContainerConstants {
	/** The validated SSL settings, kept in the OSGi configuration area with encrypted passwords. */
	public static final String SSL_CONFIG_FILE = "com.ibm.pvc.webcontainer.ssl.properties";

	/**
	 * The header of SSL_CONFIG_FILE, saying its passwords are encrypted.
	 */
	public static final String SSL_CONFIG_FILE_HEADER = "Validated SSL configuration of the web container; the passwords are encrypted";
}
