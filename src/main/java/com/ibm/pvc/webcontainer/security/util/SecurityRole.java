/*
 * Write-only holder for one security-role: the id comes from the constructor, the description and
 * role name from setters, and none is read back.
 */
package com.ibm.pvc.webcontainer.security.util;

/**
 * Holds one security-role of a web app.
 */
public class SecurityRole {

	private String id;

	private String description;

	private String roleName;

	public SecurityRole(String id) {
		this.id = id;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setRoleName(String roleName) {
		this.roleName = roleName;
	}
}
