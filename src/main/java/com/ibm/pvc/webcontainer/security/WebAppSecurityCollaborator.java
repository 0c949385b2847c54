/*
 * Guards each request to a web application against its configured security constraints, and
 * signals every refusal or redirect by throwing a SecurityViolationException that carries a status
 * and, for redirects, a URL. preInvoke looks up the constraints for the request path, sends
 * insecure requests to the HTTPS port when the data constraint demands it, and then checks the
 * roles of the auth constraint. handleLogin authenticates the user from form-login credentials
 * kept on the session, from a redirect to the login page, or from a Basic Authorization header. A
 * successful login stores the user in SecurityContext, and postInvoke clears it, so the two calls
 * should be paired around each request.
 */
package com.ibm.pvc.webcontainer.security;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.pvc.webcontainer.WebContainer;
import com.ibm.pvc.webcontainer.activator.WebAppServiceTrackerCustomizer;
import com.ibm.pvc.webcontainer.activator.WebContainerActivator;
import com.ibm.pvc.webcontainer.security.util.AuthConstraint;
import com.ibm.pvc.webcontainer.security.util.DataConstraint;
import com.ibm.pvc.webcontainer.security.util.LoginConfig;
import com.ibm.pvc.webcontainer.security.util.SecurityConstraints;
import com.ibm.pvc.webcontainer.webapp.WebAppConfiguration;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.security.core.SecurityContext;
import com.ibm.ws.security.util.Base64Coder;
import com.ibm.ws.webcontainer.session.IHttpSession;
import com.ibm.ws.webcontainer.srt.IPrivateRequestAttributes;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.ws.webcontainer.webapp.WebAppRequestDispatcher;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;

import java.io.IOException;
import java.security.Principal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpUtils;

public class WebAppSecurityCollaborator {

    protected static TraceComponent tc;
    
    private WebAppConfiguration appConfig;
    private WebContainerActivator activator;

    /**
     * Fetched once from the container when the collaborator is built; every authentication, role
     * check and principal lookup below goes through it.
     */
    private AuthEngine authEngine;
    private static final String AUTHORIZATION_HEADER = "Authorization";
    private static final String AUTHENTICATION_HEADER = "WWW-Authenticate"; 
	static {
		tc = Tr.register(WebAppServiceTrackerCustomizer.class, "PvC Web Container Shell", "com.ibm.pvc.webcontainer.resources.messages");
	}
    
	public WebAppSecurityCollaborator(WebAppConfiguration appConfig, WebContainerActivator activator) {
		this.appConfig = appConfig;
		this.activator = activator;
		authEngine = WebContainer.getAuthEngine();
	}
	
	
	/**
	 * Returns normally when access is allowed; redirects, challenges and denials all leave by
	 * exception.
	 */
	public void preInvoke(HttpServletRequest req, HttpServletResponse response) throws IOException, SecurityViolationException { 
		
        String method = req.getMethod();   // get method constrainsts
	    
	    if (tc.isEntryEnabled())
	        Tr.entry(tc, "preInvoke"  ); 			

	    if (tc.isDebugEnabled()) {
	        try {
	            Tr.debug(tc, "preInvoke:  contextRoot= " + req.getContextPath());
	            if ( req!=null ) 
	                Tr.debug(tc, "Http Header names and values:\n" + debugGetAllHttpHdrs( req ));

	        }
	        catch ( IllegalArgumentException iae ) {
	            FFDCFilter.processException( iae, "com.ibm.ws.security.web.EJSWebCollaborator.preInvoke", "168", this ); 
	        }
	    }
	    /*
	      * get user Principal if appropriate using login form/HttpSession or Basic authentication
	      * Dont authenticate if authentication is not needed.
		  */
	     if ( req != null ) {
	         
			    // The key excludes the context path and query string, so servlet path "/admin"
			    // with path info "/x" is looked up as "/admin/x".
			    StringBuffer sb = new StringBuffer(req.getServletPath());
			    String pathInfo = req.getPathInfo();
			    sb.append( pathInfo == null ? "" : pathInfo );
			    SecurityConstraints constraints = appConfig.getSecurityConstraints(sb.toString());
	    
			    // A null result means no constraint covers this path.
			    if(constraints == null){
				  //if the request does not match any constraints then let the request through
				return;
			    }
			    
			    // The guarantee is compared case-insensitively, and any value other than
			    // confidential or integral imposes no transport check.
			    DataConstraint dc = constraints.getDataConstraint();
		        /*
		         * check out the transport guarantee
		         */

		        if (dc != null && (dc.getTransportGuarantee().equalsIgnoreCase("confidential") || 
		        
                    dc.getTransportGuarantee().equalsIgnoreCase("integral"))) {
		        // Requests that already arrived over a secure channel skip the redirect.
		        if (!req.isSecure()) {//need to redirect to secure port
	                String port = getSSLPort();
	                if(port == null){
				         // the server wants SSL, but isnt configured! throw security violation with 500
			         throw new SecurityViolationException("SSL port is not configured, request cannot be secured", HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		             }
	            String serverName = req.getServerName();
	            StringBuffer urlbuf = new StringBuffer("https://");
	            urlbuf.append(serverName);
	            urlbuf.append(":");
	            urlbuf.append(port);
	            urlbuf.append(req.getRequestURI());
	             // Status SC_OK together with a redirect URL marks this exception as a redirect
	             // rather than an error.
	             SecurityViolationException sServ = new SecurityViolationException("redirect", HttpServletResponse.SC_OK);
	             sServ.setRedirectURL(urlbuf.toString());
			     throw sServ;
	            }
		    }  
    
			    AuthConstraint ac = constraints.getAuthConstraint();
			    
	     
			    // Without an auth constraint the resource needs no login at all.
			    if(ac == null)
				    return;
	            List roles = ac.getRoleNames();
	            // An auth constraint that names no roles admits nobody, so the request is refused
	            // before any login is attempted.
	            if(roles == null || roles.size() == 0)
	            {
				     throw new SecurityViolationException("Access to this resource is denied.", HttpServletResponse.SC_FORBIDDEN);
		        }
	          	 
	             LoginConfig loginConfig = appConfig.getLoginConfig();
	             // if constraints exists and role(s) is specified, then authenticate/authorize user
		         
	             if (loginConfig != null) {
	                 
		             // The login page, the error page and a POST to /j_security_check must be
		             // reachable without logging in, or the user could never submit credentials;
		             // they are compared against the path without the context root.
		             if(sb.toString().equals(loginConfig.getFormLoginPage()))
		            	return;
                     if(sb.toString().equals(loginConfig.getFormErrorPage()))
                        return;
				     if ( sb.toString().equals("/j_security_check") && (method != null && method.equals("POST")))
					    return;
		         }
		         // handleLogin returns the user, returns null after it has already sent a 401, or
		         // throws; a null user is refused just below.
		         String user =  handleLogin(req, response); 
				 List uroles = constraints.getAuthConstraint().getRoleNames();
				 // The user must hold at least one of the role names that the constraint lists, as
				 // judged by the auth engine.
				 if (user == null || !authEngine.authorize(user,uroles)) {
				     throw new SecurityViolationException("Access to this resource is denied.", HttpServletResponse.SC_FORBIDDEN);
				 }
	      	}
	   }
		
	   /**
	    * Tries form credentials stored on the session first, then redirects to the login page if
	    * one is configured, and only then falls back to Basic authentication.
	    */
	   private String handleLogin(HttpServletRequest req, HttpServletResponse response) throws IOException,SecurityViolationException {
		    LoginConfig loginConfig = appConfig.getLoginConfig();
            // record the authentication method on the underlying request, for a form login that
            // succeeds below as for a challenge
		    IPrivateRequestAttributes priv = 
		        (IPrivateRequestAttributes)WebAppRequestDispatcher.unwrapRequest(req);
		    // The login config is read here without a null check, so this path expects one to be
		    // configured whenever a role constraint applies.
		    priv.setPrivateAttribute("AUTH_TYPE",loginConfig.getAuthMethod());
		    // check for form-login authentication
		    HttpSession session = req.getSession(true);
		    // The session is created if absent; its security info holds form-login credentials and
		    // the remembered referer URL.
		    FormLoginInfo fli = (FormLoginInfo) ((IHttpSession)session).getSecurityInfo();
		    if ( fli != null ) {
		        String user = fli.getUsername();
		        String pwd = fli.getPassword();
		        // without both credentials, fall through to the login page or basic authentication
		        if ( user != null && pwd != null ) {
		            // attempt login
		            if ( !authEngine.authenticate(user,pwd) ) {
		                // A failed form login answers 401 when no error page is configured, and
		                // otherwise redirects to that page.
		                String error = loginConfig.getFormErrorPage();
		                if (error == null)
		                    throw new SecurityViolationException("Login Failed.", HttpServletResponse.SC_UNAUTHORIZED);
		                // redirect to form error page
		                String ctxRoot = req.getContextPath();
		                StringBuffer sb = new StringBuffer(ctxRoot);
		                // With context root "/" a leading slash is dropped to avoid "//": "/" with
		                // "/err.jsp" gives "/err.jsp", while "/app" with "/err.jsp" gives
		                // "/app/err.jsp".
		                sb.append(ctxRoot.equals("/") ? 
		                          error.startsWith("/") ? 
		                                  error.substring(1) :
		                                  error : 
		                          error);
		                SecurityViolationException sServ = new SecurityViolationException("redirect", HttpServletResponse.SC_OK);
		                sServ.setRedirectURL(sb.toString());
		                throw sServ;
		            }
		      
		            // The user stays set in SecurityContext until postInvoke clears it.
		            SecurityContext.setUser(user);
		            return user;           // login succesful 
		        }
		    }
		     // When a form login page exists and the session holds no complete credentials, the
		     // request always ends in a redirect here, so the Basic path below is never reached.
		     String formLoginPage = loginConfig.getFormLoginPage();
		     if (formLoginPage != null ) {
		         // remember the original request URL
		         StringBuffer sb = HttpUtils.getRequestURL(req);
		         String queryStr = req.getQueryString();
		         if ( queryStr != null){
		             sb.append("?");
		             sb.append(queryStr);
		         }
		         String refererURL = sb.toString();
		         if ( fli == null ) {
		             fli = new FormLoginInfo();
		         }
		         fli.setRefererURL(refererURL);
		         ((IHttpSession)session).putSecurityInfo(fli);
		         String ctxRoot = req.getContextPath();
		         sb = new StringBuffer(ctxRoot);
		         sb.append(ctxRoot.equals("/") ? 
		                   formLoginPage.startsWith("/") ? 
		                           formLoginPage.substring(1) :
		                           formLoginPage : 
		                   formLoginPage);
		         SecurityViolationException sServ = new SecurityViolationException("redirect", HttpServletResponse.SC_OK);
		         sServ.setRedirectURL(sb.toString());
		         throw sServ;
		     }
		     // At this point, since form-login authentication 
		     // has been ruled out, check for basic authentication
		     
	        
		     String authHeader = req.getHeader(AUTHORIZATION_HEADER);
		     // A missing header, or one not starting with "Basic ", triggers a challenge; realm
		     // "Default" produces the header value "Basic realm=Default".
		     if ( ( authHeader == null) || ! ( authHeader.startsWith( "Basic " ) ) ) {
		         // no AUTHORIZATION_HEADER, try to send a 401 with "Basic" AUTHENTICATION_HEADER
		         
		         if (tc.isDebugEnabled())
		             Tr.debug(tc, "basic 401");
		         
		         String reason = null;
		         String realm = loginConfig.getRealmName();
		         String loginMethod = null;
	             if (realm != null) {
	                 loginMethod = "Basic realm="+realm;
	             } else {
	                 loginMethod = "Basic";
	             }
	             response.setHeader(AUTHENTICATION_HEADER, loginMethod);
				 
				 
	             // The exception carries a null message; the 401 status and the header set above
	             // form the challenge.
	             throw new SecurityViolationException(reason, HttpServletResponse.SC_UNAUTHORIZED); 
		     }
		     
	        
		     // substring(6) skips the six characters of the "Basic " prefix before decoding.
		     String decodedPair = Base64Coder.base64DecodeNew( authHeader.substring(6) );
		    
		     // the decoded string will be as follows: 
		     // "userid:password".
		     int colonI = decodedPair.indexOf(':');
		     // Without a colon there is no user/password pair; the 401 is sent directly and the
		     // null return makes preInvoke refuse the request.
		     if (colonI < 0 )
		     {
		         if (tc.isDebugEnabled())
		             Tr.debug(tc, "Failed to find username/password info -- Sending 401.");
		         response.sendError( HttpServletResponse.SC_UNAUTHORIZED );
		         return null;
		     }
		     // The split is at the first colon, so "bob:a:b" yields user "bob" and password "a:b".
		     String user = decodedPair.substring( 0, colonI );
		     String pwd = decodedPair.substring( colonI + 1 );    
		        
		     // Check against user registry
		     if ( ! ( authEngine.authenticate( user, pwd ) ) ) {
			     if (tc.isDebugEnabled())
			         Tr.debug(tc, "Failed to authenticate username/password info -- Sending 401.");
			     throw new SecurityViolationException("Login Failed.", HttpServletResponse.SC_UNAUTHORIZED);
		     }
		     SecurityContext.setUser(user);
		     
	
		    return user;        
		}
	    /**
	     * Clears the user that handleLogin stored, so it does not remain set for later work on the
	     * same context.
	     */
	    public void postInvoke() {
		    SecurityContext.setUser(null);
	    }
	
	   /*****************************
	   * public Principal getUserPrincipal( String name ) 
	   * returns the principal for the given user name
	   *****************************/
	    public Principal getUserPrincipal(String name) {
		    return authEngine.getUserPrincipal(name);
	    }

	   /*****************************
	   * public boolean isUserInRole( String role, String user ) 
	   * returns true if the given user is in the specified role
	   *****************************/
	    public boolean isUserInRole( String role, String user ) {
		    // Wraps the single role in a list so the same authorize call used by preInvoke can
		    // answer the question.
		    List gNames = new ArrayList(1);
		    gNames.add( role ); 
		    return authEngine.authorize( user, gNames );
	    }
	    public ExtensionProcessor getFormLoginProcessor(WebApp webapp) {
	        // A new processor is built for each call.
	        return new FormLoginProcessor(webapp);
	    }

	    public ExtensionProcessor getFormLogoutProcessor(WebApp webapp) {
	        // A new processor is built for each call.
	        return new FormLogoutProcessor(webapp);
	    }  
	    
	    /**
	     * Reads "https.port" from the activator's config and converts any value with toString; an
	     * absent entry yields null, which preInvoke turns into a 500.
	     */
	    private String getSSLPort(){
		    if (activator.config.get("https.port") != null)
	            return activator.config.get("https.port").toString();
		    else return null;
	    }
	    
	    /**
	     * Builds one "name=[value]" line per parameter for tracing; a single empty value prints as
	     * [No Value], and a single value whose name contains "password" in any case prints masked.
	     */
	    private String debugGetAllParms(HttpServletRequest req) 
	    {
	        StringBuffer sbuf = new StringBuffer(512); 
	        String name = null;
	        String value = null;
	        String lc = null;
	        Enumeration enumer = req.getParameterNames();
	        while ( enumer.hasMoreElements()) {
	            name=(String)enumer.nextElement();    
	            sbuf.append(name).append("=");
	            // need to get them all 
	            String [ ] values = req.getParameterValues(name);
	            if (values.length == 1) {
	                value=values[0];
	            	lc = name.toLowerCase();
	                if (value.length() == 0) sbuf.append("[No Value]\n"); 
	                else
	            	if (lc.indexOf("password") != -1) sbuf.append("[XXXXXXXX]\n");
	                else sbuf.append("[").append(value).append("]\n");
	            }
	            else {
	                // Several values for one name are listed together on a single line.
	                for ( int i = 0; i < values.length; i ++ ) {
	                    sbuf.append("[").append(values[i]).append("] ");
	                }
	                sbuf.append("\n");
	            }
	        }
	        return sbuf.toString();
	    }
	    
	    
	    /**
	     * Builds one "name=[value]" line per header for the debug trace in preInvoke.
	     */
	    private String debugGetAllHttpHdrs( HttpServletRequest req ) 
	    {
	        StringBuffer sbuf = new StringBuffer(512); 
	        String name = null;
	        Enumeration enumer = req.getHeaderNames();
	        while ( enumer.hasMoreElements()) 
	        {
	            name=(String)enumer.nextElement();   
	            sbuf.append(name).append("=");
	            // never write credentials to the trace
	            if (AUTHORIZATION_HEADER.equalsIgnoreCase(name)) sbuf.append("[XXXXXXXX]\n");
	            else sbuf.append("[").append(req.getHeader(name)).append("]\n");
	        }
	        return sbuf.toString();
	    }
}
