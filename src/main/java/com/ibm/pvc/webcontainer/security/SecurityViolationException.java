package com.ibm.pvc.webcontainer.security;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Thrown by the security collaborator when a request may not proceed: either a redirect (to a
 * login page, an error page or the secure port) or an error status.
 */
public class SecurityViolationException extends Exception {
	/**
	 * The HTTP status sent when no redirect URL is set.
	 */
	private int status;
	private String redirectURL;

	public SecurityViolationException(String message, int status) {
		super(message);
		this.status = status;
	}

	public void setRedirectURL(String redirectURL) {
		this.redirectURL = redirectURL;
	}

	/**
	 * Answers the request: a redirect when a URL is set, else the status as an error with the
	 * message. A 401's WWW-Authenticate header is already on the response.
	 */
	public void processException(HttpServletRequest request, HttpServletResponse response) throws IOException {
		// A redirect wins over the status; encodeRedirectURL may add the session id for clients
		// without cookies.
		if (redirectURL != null)
			response.sendRedirect(response.encodeRedirectURL(redirectURL));
		else
			response.sendError(status, getMessage());
	}
}
