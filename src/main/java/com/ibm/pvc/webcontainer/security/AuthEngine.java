package com.ibm.pvc.webcontainer.security;

import java.security.Principal;
import java.util.List;

/**
 * The form login processor gets its engine from the web container; implementations decide what a
 * null or unknown user name means.
 */
public interface AuthEngine {

	/**
	 * Method to authenticate the user. Returns True if the user is authenticated,
	 * else returns false.
	 * 
	 * @param userName
	 * @param userPassword
	 * @return
	 */
	public boolean authenticate(String userName, String userPassword);
	
	
	/**
	 * Method to authorize the user for role. Returns True if the user is authorized for a particular
	 * role, else returns false.
	 * 
	 * @param userName
	 * @param roles
	 * @return
	 */
	public boolean authorize(String userName, List roles);
	
	
	/**
	 * Method that returns the Principal associated with the userName
	 * 
	 * @param userName
	 * @return
	 */
	public Principal getUserPrincipal(String userName);
}
