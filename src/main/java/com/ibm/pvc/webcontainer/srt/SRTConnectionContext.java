package com.ibm.pvc.webcontainer.srt;

/**
 * The connection context that the web container keeps for each thread.
 */
public class SRTConnectionContext extends com.ibm.ws.webcontainer.srt.SRTConnectionContext {
}
