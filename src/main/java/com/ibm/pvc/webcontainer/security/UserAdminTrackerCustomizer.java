/*
 * Tracks OSGi UserAdmin services and exposes the most recently added one through a static
 * accessor, which UserAdminAuthEngine reads on every call.
 */
package com.ibm.pvc.webcontainer.security;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Tracker used to grab UserAdmin services on startup and stop using them when
 * they are removed.
 *
 */
public class UserAdminTrackerCustomizer implements ServiceTrackerCustomizer {
	/**
	 * Static and shared by all instances, so each added service replaces the previous one.
	 */
	private static UserAdmin userAdmin = null;
	
	private BundleContext bc;
	
	public UserAdminTrackerCustomizer(BundleContext bcontext) {
		bc = bcontext;
		
	}

	public Object addingService(ServiceReference reference) {
		
		userAdmin = (UserAdmin) bc.getService(reference);
		
		return userAdmin;
	}

	public void modifiedService(ServiceReference reference, Object service) {

	}

	public void removedService(ServiceReference reference, Object service) {
		// Clears the shared reference whichever service was removed, so getUserAdminService
		// returns null until another service is added.
		userAdmin = null;
	}
	
	public static UserAdmin getUserAdminService(){
		return userAdmin;
	}

}
