package com.ibm.pvc.webcontainer.listeners;

import java.util.Dictionary;

/**
 * A service other bundles register to learn the web container's HTTP settings: http.scheme,
 * http.port, https.port, http.address and the thread and timeout values.
 */
public interface HttpSettingListener {
	/**
	 * Implementations get the settings, keyed as listed above, with the pid they belong to.
	 */
	public void settingsModified(String pid, Dictionary settings);
}
