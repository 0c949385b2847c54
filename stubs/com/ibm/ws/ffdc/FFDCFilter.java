package com.ibm.ws.ffdc;

/**
 * Stand-in for the host web container's first-failure data capture: it logs the exception with
 * the place that caught it.
 */
public class FFDCFilter {
	public static void processException(Throwable t, String sourceId, String probeId, Object callerThis) {
		System.out.println("[FFDC] " + sourceId + ":" + probeId + " " + t);
	}
}
