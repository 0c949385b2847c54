package com.ibm.pvc.webcontainer.security;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.pvc.webcontainer.WebContainer;
import com.ibm.pvc.webcontainer.webapp.WebAppConfiguration;
import com.ibm.ws.webcontainer.session.IHttpSession;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;

import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

/**
 * Processes the form based login requests.
 * <p>
 * Stores the submitted credentials in the HTTP session and redirects
 * back to the saved referer, or to the login error page if none were submitted.
 * <p>
 * 
 */
public class FormLoginProcessor implements ExtensionProcessor {
	private static TraceComponent tc =
		Tr.register(
				FormLoginProcessor.class,
			null,
			"com.ibm.pvc.webcontainer.security");
	
	private String loginPage;
	private String loginErrorPage;			
	private AuthEngine authEngine;
	private WebAppConfiguration wac;
	
	/**
	 * Constructor
	 */
	public FormLoginProcessor(WebApp webApp) {
		wac = (WebAppConfiguration) webApp.getConfiguration();
		authEngine = WebContainer.getAuthEngine();
                
                loginPage = wac.getLoginURL();
                loginErrorPage = wac.getReloginURL();
                // A leading slash is added so the page can be appended straight after the context
                // path when the error URL is built.
                if(loginErrorPage!= null && !loginErrorPage.startsWith("/")){
                    loginErrorPage = "/" + loginErrorPage;
                }                  
	}

	public List getPatternList() {		
		return null;
	}

    /**
	 * Handle the form based login request
	 * 
	 * @param req
	 * 				- The request being processed
	 * @param rsp
	 * 				- The response to send back to the user
	 */
	public void handleRequest(ServletRequest req, ServletResponse rsp)
		throws Exception {
		
        HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) rsp;
        
		String loginErrorFullURL = null;		
		
		if(loginErrorPage != null){
			StringBuffer requestURL = HttpUtils.getRequestURL(request);
			String requestURLString = requestURL.toString();
			String contextPath = request.getContextPath();

			// For context root path, set the contextPath to empty string
			if (contextPath.equals("/")) {
				contextPath = "";
			}

			int pathBeginIndex = requestURLString.indexOf("/", requestURLString.indexOf("//") + 2);
			requestURL.replace(pathBeginIndex, requestURLString.length(), contextPath + loginErrorPage);

			loginErrorFullURL = requestURL.toString();
		}

		// Perform form based login only when username and password arguments are passed
		String username = request.getParameter("j_username");
		String password = request.getParameter("j_password");

		// Both fields must be present; if either is missing the request falls through to the
		// unauthorized answer.
		if (username != null && password != null) {
			if (tc.isDebugEnabled()) {
				Tr.debug(tc, "Form based login: userid/password present in the form. User is: " + username);
			}

            // Get the current session, creating one if needed, to hold the login data
            HttpSession session = request.getSession(true);
            String savedReferer = null;
                        
            if( session != null ){                    
		
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "Form based login: Store auth data in the HTTP Session");
                }                                     
                
				// If user enters the url of the FormLogin servlet, no referer can be set
                FormLoginInfo loginInfo = (FormLoginInfo)((IHttpSession)session).getSecurityInfo();
                // No saved info means the login URL was opened directly, so there is no referer to
                // return to.
                if(loginInfo == null){
                	loginInfo = new FormLoginInfo(username,password);
                }
                else{                    
                    loginInfo.setUsername(username);
                    loginInfo.setPassword(password);                    
                }                
                ((IHttpSession)session).putSecurityInfo(loginInfo);                
                savedReferer = loginInfo.getRefererURL();
                if(savedReferer != null){
                    if (savedReferer.equals("/")) {
                        savedReferer = "";
                    }
                    else if(savedReferer.startsWith("/")){
                        // A leading slash is removed so the redirect is relative to the current
                        // request path rather than the server root.
                        savedReferer = savedReferer.substring(1);
                    }
                }              
            }

			// Redirect to the saved referer, or to the context root if there is none
			if(savedReferer == null){
                // An empty redirect target sends the browser back to the current location.
                savedReferer = "";
            }                
            
            response.sendRedirect(response.encodeURL(savedReferer));            
            return;
        }

        // If no error page is set, the 401 itself is the answer.
        response.setStatus(HttpServletResponse.SC_UNAUTHORIZED);        
        if (loginErrorFullURL != null)
            response.sendRedirect(response.encodeURL(loginErrorFullURL));
            
	}
}
