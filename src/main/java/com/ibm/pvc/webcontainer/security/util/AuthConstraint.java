package com.ibm.pvc.webcontainer.security.util;

import java.util.List;

/**
 * Holds one auth-constraint: the roles allowed to reach its security constraint's resources.
 */
public class AuthConstraint {

	private String id;

	private String desc;

	/**
	 * Null until setRoleNames is called; the list is kept as given, not copied.
	 */
	private List roleNames;

	public AuthConstraint(String id) {
		this.id = id;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	/**
	 * @return Returns the role names; an empty list allows no one.
	 */
	public List getRoleNames() {
		return roleNames;
	}

	public void setRoleNames(List roleNames) {
		this.roleNames = roleNames;
	}
}
