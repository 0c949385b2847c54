package com.ibm.ws.container;

/**
 * Stand-in for the host web container's container: a named node under a parent container.
 */
public class Container {
	protected String name;
	protected Container parent;

	public Container(String name, Container parent) {
		this.name = name;
		this.parent = parent;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Container getParent() {
		return parent;
	}
}
