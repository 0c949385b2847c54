package com.ibm.ws.webcontainer.servlet;

/**
 * Stand-in for the host web container's wrapper of a file in an archive; the shell never makes one.
 */
public class ZipFileServletWrapper {
}
