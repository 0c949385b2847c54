package com.ibm.pvc.webcontainer.security;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.pvc.webcontainer.webapp.WebAppConfiguration;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;

import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Processes the form based logout requests.
 * <p>
 * The HTTP session of a logout request is invalidated and the user 
 * is sent a default logout exit page.
 * <p>
 * If the user specifies a logoutExitPage, this page will be displayed instead.
 * <p>
 *
 */
public class FormLogoutProcessor implements ExtensionProcessor {
   private static TraceComponent tc =
	   Tr.register(
			   FormLogoutProcessor.class,
		 null,
		 "com.ibm.pvc.webcontainer.security");
	

	private WebAppConfiguration wac;

	
	// Default page to display after logging out
	protected static String DEFAULT_LOGOUT_MSG = 
		"<!DOCTYPE HTML PUBLIC \"-//W3C/DTD HTML 4.0 Transitional//EN\">" +
		"<HTML>" +
		"<TITLE>Default Logout Exit Page</TITLE>" +
		"<BODY>" +
		"<H2>Successful Logout</H2>" +
		"</BODY>" +
		"</HTML>";
	
	/**
	 * Constructor
	 */
	public FormLogoutProcessor(WebApp webApp) {
		wac = (WebAppConfiguration) webApp.getConfiguration();		
	}
	
	public List getPatternList() {
		return null;		
	}

	/**
	 * Handle the form based logout request
	 * 
	 * @param request
	 * 				- The request being processed
	 * @param response
	 * 				- The response to send back to the user
	 */
	public void handleRequest(ServletRequest request, ServletResponse response)
		throws Exception {
        
    	HttpServletRequest req = (HttpServletRequest) request;
    	HttpServletResponse rsp = (HttpServletResponse) response;
        
    // Invalidate the HTTP session
    	HttpSession session = req.getSession(false);
    	if (session != null){ 
    		session.invalidate();
        } 
    
    String logoutExitPage = req.getParameter("logoutExitPage");
		// If no exit page is specified, display a default page.
		if (logoutExitPage == null || logoutExitPage.length() == 0){
				
		   if (tc.isDebugEnabled()) {
			   Tr.debug(tc, "No logoutExitPage specified");
		   }
		   // The default page is written into the response body with no explicit content type.
		   rsp.getWriter().println(DEFAULT_LOGOUT_MSG);
		}
		// If a logoutExitPage is specified, then it is used as the Redirect URI at the time of logout		
		else
		{
			// Make the exit page relative by dropping a leading '/'
			if(logoutExitPage.equals("/")){
				logoutExitPage = "";
			}
			else if(logoutExitPage.startsWith("/")){
				logoutExitPage = logoutExitPage.substring(1);
			}
			// Pages with a scheme or host get the default page instead of a redirect.
			if (!isRelativePage(logoutExitPage)) {
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "logoutExitPage is not a relative page, displaying default page:" + logoutExitPage);
				}
				rsp.getWriter().println(DEFAULT_LOGOUT_MSG);
				return;
			}
			if (tc.isDebugEnabled()) {
				Tr.debug(tc, "logoutExitPage specified, redirecting to:" + logoutExitPage);
			}
			String exitPage = rsp.encodeURL(logoutExitPage);
			rsp.sendRedirect(exitPage);
		}        
        
	}

	/**
	 * Checks that the page is a relative reference without a scheme or host.
	 */
	private static boolean isRelativePage(String page) {
		// Leading slash, backslash, space or control characters are refused because they could
		// start a network path; an empty page passes.
		if (page.length() > 0) {
			char first = page.charAt(0);
			if (first == '/' || first == '\\' || first <= ' ') {
				return false;
			}
		}
		for (int i = 0; i < page.length(); i++) {
			char c = page.charAt(i);
			// A colon before the first slash, '?' or '#' marks a scheme like "http:", so "http:x"
			// is refused but "a/b:c" is allowed.
			if (c == ':') {
				return false;
			}
			if (c == '/' || c == '?' || c == '#') {
				break;
			}
		}
		return true;
	}
}
