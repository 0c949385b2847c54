package testapp;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.service.useradmin.Group;
import org.osgi.service.useradmin.Role;
import org.osgi.service.useradmin.User;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Test bundle activator: creates the users of the security tests in each UserAdmin service.
 * alice and carol are in the group admin; alice and bob have a password credential, carol only a
 * credential under her own name.
 */
public class UsersActivator implements BundleActivator {
	public void start(final BundleContext context) {
		// addingService runs for each UserAdmin already registered and for each one registered
		// later.
		new ServiceTracker(context, UserAdmin.class.getName(), null) {
			public Object addingService(ServiceReference reference) {
				UserAdmin userAdmin = (UserAdmin) context.getService(reference);
				// The admin role must be a group; if a user of that name exists, the cast fails.
				Group admin = (Group) role(userAdmin, "admin", Role.GROUP);
				User alice = (User) role(userAdmin, "alice", Role.USER);
				alice.getCredentials().put("password", "secret");
				admin.addMember(alice);
				((User) role(userAdmin, "bob", Role.USER)).getCredentials().put("password", "secret");
				User carol = (User) role(userAdmin, "carol", Role.USER);
				// Stored under "carol", not "password", so a password lookup finds none for her.
				carol.getCredentials().put("carol", "secret");
				admin.addMember(carol);
				return userAdmin;
			}
		}.open();
	}

	static Role role(UserAdmin userAdmin, String name, int type) {
		Role role = userAdmin.createRole(name, type);
		// createRole answers null for an existing name, so a second run reuses the role.
		return role != null ? role : userAdmin.getRole(name);
	}

	public void stop(BundleContext context) {
	}
}
