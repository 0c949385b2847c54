package com.ibm.pvc.webcontainer.webapp;

import com.ibm.pvc.webcontainer.security.util.LoginConfig;
import com.ibm.pvc.webcontainer.security.util.SecurityConstraints;

import java.util.ArrayList;
import java.util.List;

/**
 * The web app configuration with what only the shell uses: the security constraints, security
 * roles and login config of web.xml.
 */
public class WebAppConfiguration extends com.ibm.ws.webcontainer.webapp.WebAppConfiguration {
	/**
	 * Holds SecurityConstraints in web.xml order; starts empty so lookups before
	 * setSecurityConstraint find nothing.
	 */
	private List securityConstraints = new ArrayList();
	private List securityRoles;
	private LoginConfig loginConfig;

	public WebAppConfiguration(String id) {
		super(id);
	}

	public void setSecurityConstraint(List constraints) throws Exception {
		// The list must not be null and must hold only SecurityConstraints, since
		// getSecurityConstraints casts each element.
		securityConstraints = constraints;
	}

	/**
	 * @return the first constraint whose url-patterns map the uri, or null if none does
	 */
	public SecurityConstraints getSecurityConstraints(String uri) {
		// The first match in list order wins, even if a later constraint maps the uri too.
		for (int i = 0; i < securityConstraints.size(); i++) {
			SecurityConstraints constraints = (SecurityConstraints) securityConstraints.get(i);
			if (constraints.map(uri) != null)
				return constraints;
		}
		return null;
	}

	public void setSecurityRoles(List roles) {
		securityRoles = roles;
	}

	public LoginConfig getLoginConfig() {
		return loginConfig;
	}

	public void setLoginConfig(LoginConfig loginConfig) {
		this.loginConfig = loginConfig;
	}

	/**
	 * @return the form login page, or null
	 */
	public String getLoginURL() {
		return loginConfig == null ? null : loginConfig.getFormLoginPage();
	}

	/**
	 * @return the form error page, or null
	 */
	public String getReloginURL() {
		return loginConfig == null ? null : loginConfig.getFormErrorPage();
	}
}
