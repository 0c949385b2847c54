/*
 * Plain holder for one user-data-constraint from web.xml; only the transport guarantee is read
 * back, while the id and description are just stored.
 */
package com.ibm.pvc.webcontainer.security.util;

/**
 * Holds one user-data-constraint: its transport guarantee (NONE, INTEGRAL or CONFIDENTIAL).
 */
public class DataConstraint {

	private String id;

	private String description;

	private String transportGuarantee;

	public DataConstraint(String id) {
		this.id = id;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * Null until setTransportGuarantee is called; no default such as NONE is applied here.
	 */
	public String getTransportGuarantee() {
		return transportGuarantee;
	}

	public void setTransportGuarantee(String transportGuarantee) {
		this.transportGuarantee = transportGuarantee;
	}
}
