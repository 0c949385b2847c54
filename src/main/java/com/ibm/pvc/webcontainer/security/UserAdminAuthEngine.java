package com.ibm.pvc.webcontainer.security;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;

import java.security.AccessController;
import java.security.Principal;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;
import java.util.Dictionary;
import java.util.List;

import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;

/**
 * Implementation of AuthEngine that uses an OSGi UserAdmin service to authenticate and authorize
 * the user.  In its default configuration, authenticate(), authorize() and getUserPrincipal() use
 * implementation-specific configurations to determine how to call the functionality within the 
 * UserAdmin service.
 * 
 * Sub-classes of UserAdminAuthEngine can override these three methods to provide specific authentication,
 * authorization, and get Principal methods that are compatible with their UserAdmin service implementation.
 *
 */
public class UserAdminAuthEngine implements AuthEngine {
	
	/**
	 * The trace strings passed to Tr.error below are message keys looked up in this resource
	 * bundle.
	 */
	private static TraceComponent trace = Tr.register(UserAdminAuthEngine.class,
				"PvC Web Container Shell", "com.ibm.pvc.webcontainer.resources.messages");
	private UserAdmin userAdmin;

	/**
	 * Authenticates the user to the default UserAdmin admin service for the OSGi profile.
	 * The user must be a User role in the UserAdmin service used to validate their
	 * login.  The 'password' credential is compared if present, otherwise hasCredential is used.
	 * 
	 * @param username
	 * @param password
	 * @return True if authenticated, False if not
	 */
	public boolean authenticate(final String username, final String password) {
		// The service is looked up again on each call because the tracker clears it when UserAdmin
		// goes away; the field is only a per-call handle.
		userAdmin = UserAdminTrackerCustomizer.getUserAdminService();
		if (userAdmin == null) {
			Tr.error(trace, "UserAdminAuthEngine.No_useradmin_cannot_authenticate_user");
			return false;
		}
		
		Boolean status = null;
		try{
			// Role and credential lookups run with this code's own permissions rather than the
			// caller's.
			status = (Boolean) AccessController.doPrivileged(new PrivilegedExceptionAction() {
				public Object run() throws Exception{
					Role role = userAdmin.getRole(username);
					if (role instanceof User) {
						User user = (User) role;
						// Validate the password to see if it is as expected
						Dictionary creds = user.getCredentials();
						// A non-String value under "password" would cause a ClassCastException,
						// which surfaces as a failed authentication.
						String password_in_profile = (String) creds.get("password");
						if (password_in_profile == null) {
							// If the password isn't in the dictionary, fall back to
							// implementation specific lookups
							if (!user.hasCredential(username, password)) {
								Tr.error(trace, "UserAdminAuthEngine.Password_invalid_cannot_authenticate_user");
								return new Boolean(false);
							}
						} else if (!(password_in_profile.equals(password))){
							Tr.error(trace, "UserAdminAuthEngine.Password_invalid_cannot_authenticate_user");
							return new Boolean(false);
						}
						return new Boolean(true);
					} else { // No users matched the username
						Tr.error(trace, "UserAdminAuthEngine.Username_invalid_cannot_verify_user");
						return new Boolean(false);
					}

				}
			});
		}catch(PrivilegedActionException e){
			// Any failure inside the privileged block counts as not authenticated.
			return false;
		}
		return status.booleanValue();
	}
	
	/**
	 * Checks that a user is in one of the given roles
	 * @param username
	 * @param roles
	 * @return True if the user is in the roles, false if they are not
	 */
	public boolean authorize(final String username, final List roles) {
		userAdmin = UserAdminTrackerCustomizer.getUserAdminService();
		if (userAdmin == null) {
			Tr.error(trace, "UserAdminAuthEngine.No_useradmin_cannot_authorize_user");
			return false;
		}
		
		Boolean status = null;
		
		try
		{
			status = (Boolean) AccessController.doPrivileged(new PrivilegedExceptionAction(){
				public Object run(){				
					Role role = userAdmin.getRole(username);
					if (role instanceof User) {
						User user = (User) role;
						// Assumes getAuthorization never returns null for an existing user.
						String[] authorizedRoles = userAdmin.getAuthorization(user).getRoles();
						// A user without any roles is not authorized
						if (authorizedRoles == null) {
							return new Boolean(false);
						}

						// There could be any number of matches for the input roles, or none
						// If any of them are found, the user is authorized for the role
						for (int i = 0; i < authorizedRoles.length; i ++){
							for( int j = 0; j < roles.size(); j++){
								if (authorizedRoles[i].equals(roles.get(j))) {
									Tr.info(trace, "UserAdminAuthEngine.User_in_role", new Object[] {roles.get(j)});
									return new Boolean(true);
								}
							}
						}
						return new Boolean(false);


					} else { // No users matched the username
						Tr.error(trace, "UserAdminAuthEngine.Username_invalid_cannot_verify_user");
						return new Boolean(false);
					}
				}
			});
		}catch(PrivilegedActionException e){
			return false;
		}
		
		return status.booleanValue();
	}
	
	/**
	 * Returns the UserPrincipal that matches the provided username
	 * @param username
	 * @return the Principal, or null if there is no such user
	 */
	public Principal getUserPrincipal(final String username){
		userAdmin = UserAdminTrackerCustomizer.getUserAdminService();
		if (userAdmin == null) {
			Tr.error(trace, "UserAdminAuthEngine.No_useradmin_cannot_get_user_principal");
			return null;
		}
		Principal pr = null;
		
		try{
			pr = (Principal) AccessController.doPrivileged(new PrivilegedExceptionAction(){
				public Object run(){
					Role role = userAdmin.getRole(username);
					if (role instanceof User) {
						// The principal only carries the name; no credentials are checked here.
						return new UserAdminPrincipal(UserAdminAuthEngine.this, username);
					} else { // No users matched the username
						Tr.error(trace, "UserAdminAuthEngine.Username_invalid_cannot_verify_user");
						return null;
					}
				}
			});
		}catch(PrivilegedActionException e){
			return null;
		}
		return pr;
	}

}
