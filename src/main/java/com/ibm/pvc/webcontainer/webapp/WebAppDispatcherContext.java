package com.ibm.pvc.webcontainer.webapp;

import com.ibm.pvc.webcontainer.activator.BundleWebApp;
import com.ibm.pvc.webcontainer.activator.WebContainerActivator;
import com.ibm.ws.security.core.SecurityContext;

import java.security.Principal;

/**
 * The dispatch context of a bundle web app: the request's user is the one SecurityContext holds
 * for this thread, and the web app's security collaborator answers for that user.
 */
public class WebAppDispatcherContext extends com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext {
	private BundleWebApp webApp;

	public WebAppDispatcherContext(WebContainerActivator activator, BundleWebApp webApp, com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext parent) {
		super(webApp);
		this.webApp = webApp;
	}

	public String getRemoteUser() {
		// The user comes from the serving thread, not the request: whatever SecurityContext holds
		// for it.
		return SecurityContext.getUser();
	}

	public Principal getUserPrincipal() {
		String user = getRemoteUser();
		// With no user the collaborator is not asked, and the answer is null here and false in
		// isUserInRole.
		return user == null ? null : webApp.getSecurityCollaborator().getUserPrincipal(user);
	}

	public boolean isUserInRole(String role) {
		String user = getRemoteUser();
		return user != null && webApp.getSecurityCollaborator().isUserInRole(role, user);
	}
}
