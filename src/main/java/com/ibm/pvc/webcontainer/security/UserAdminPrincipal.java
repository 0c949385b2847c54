package com.ibm.pvc.webcontainer.security;

import java.security.Principal;

/**
 * Class to represent the Principal retrieved from a UserAdmin service
 *
 */
public class UserAdminPrincipal implements Principal {
	
	/**
	 * The engine is stored but nothing in this class reads it.
	 */
	private String username = null;
	private AuthEngine authenticationEngine = null;
	
	/**
	 * Creates a new Principal
	 * 
	 * @param ae
	 * @param name
	 */
	public UserAdminPrincipal(AuthEngine ae, String name){
		authenticationEngine = ae;
		this.username=name;
	}

	/**
	 * Returns the name associated with this user as found in UserAdmin
	 */
	public String getName() {
		return username;
	}
	
	public String toString() {
		StringBuffer buffer = new StringBuffer("UserAdminPrincipal[");
		buffer.append(username);
		buffer.append("]");
		return buffer.toString();
	}

}
