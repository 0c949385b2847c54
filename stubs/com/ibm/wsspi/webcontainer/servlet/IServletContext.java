package com.ibm.wsspi.webcontainer.servlet;

import javax.servlet.ServletContext;

/**
 * Stand-in for the host web container's servlet context of a web app.
 */
public interface IServletContext extends ServletContext {
}
