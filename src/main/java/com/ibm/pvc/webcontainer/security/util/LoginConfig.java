/*
 * Mutable holder for a web app's login-config: each value is set one by one after construction and
 * read back through its getter, with no checks or defaults.
 */
package com.ibm.pvc.webcontainer.security.util;

/**
 * Holds the login-config of a web app: its auth method, realm, and form login and error pages.
 */
public class LoginConfig {

	private String id;

	private String authMethod;

	private String realmName;

	private String formLoginPage;

	private String formErrorPage;

	public LoginConfig(String id) {
		this.id = id;
	}

	public String getAuthMethod() {
		return authMethod;
	}

	public void setAuthMethod(String authMethod) {
		this.authMethod = authMethod;
	}

	public String getRealmName() {
		return realmName;
	}

	public void setRealmName(String realmName) {
		this.realmName = realmName;
	}

	/**
	 * Null unless set; WebAppConfiguration.getLoginURL passes this value through as its login URL.
	 */
	public String getFormLoginPage() {
		return formLoginPage;
	}

	public void setFormLoginPage(String formLoginPage) {
		this.formLoginPage = formLoginPage;
	}

	/**
	 * Likewise read by WebAppConfiguration.getReloginURL as its relogin URL.
	 */
	public String getFormErrorPage() {
		return formErrorPage;
	}

	public void setFormErrorPage(String formErrorPage) {
		this.formErrorPage = formErrorPage;
	}
}
