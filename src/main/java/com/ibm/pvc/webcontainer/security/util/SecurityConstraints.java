package com.ibm.pvc.webcontainer.security.util;

import com.ibm.ws.util.URIMapper;

import java.util.List;

/**
 * Holds one security constraint: its resource collections, auth constraint and data constraint.
 * Its URL patterns are indexed in a URIMapper.
 */
public class SecurityConstraints {
	
	private String id;

	private String displayName;

	List resourceCollection;

	AuthConstraint authConstraint;

	DataConstraint dataConstraint;

	private URIMapper uriToResCollection;

	public SecurityConstraints(String id) {
		this.id = id;
		uriToResCollection = new URIMapper();
	}

	/**
	 * @return Returns the displayName.
	 */
	public String getDisplayName() {
		return displayName;
	}

	/**
	 * @param displayName
	 *            The displayName to set.
	 */
	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	/**
	 * @return Returns the resourceCollection.
	 */
	public List getResourceCollection() {
		return resourceCollection;
	}

	/**
	 * @param resourceCollection
	 *            The resourceCollection to set.
	 */
	public void setResourceCollection(List resourceCollection) throws Exception{
		// The list is stored before the mappings are added, so a failure partway leaves the
		// list set but only some patterns mapped. Calling this again adds mappings on top of
		// the existing ones.
		this.resourceCollection = resourceCollection;
		for (int ii = 0; ii < resourceCollection.size(); ii++) {
			WebResourceCollection wrc = (WebResourceCollection)resourceCollection.get(ii);
			List patterns = wrc.getUrlPatterns();
			for(int i=0; i < patterns.size(); i++){
				String pattern = (String) patterns.get(i);
				if(!pattern.endsWith("*")){
					if(pattern.endsWith("/")){
						//if the pattern ends with "/", append "*"
						pattern = pattern+ "*";
					}
					else if (pattern.indexOf('.') == -1){
						//if the pattern does not contain a '.', then
						//convert the pattern to "foo/*"
						pattern = pattern + "/*";
					}
				    //	otherwise, just add the pattern as it exists. no
					// need to append anything.
				}
				//now add the pattern to the map
				uriToResCollection.addMapping(pattern,wrc);
			}
		}
	}
	
	/**
	 * @return the resource collection whose url-pattern maps the uri, or null
	 */
	public Object map(String uri) {
		return uriToResCollection.map(uri);
	}

	/**
	 * @return Returns the authConstraint.
	 */
	public AuthConstraint getAuthConstraint() {
		return authConstraint;
	}

	/**
	 * @param authConstraint
	 *            The authConstraint to set.
	 */
	public void setAuthConstraint(AuthConstraint authConstraint) {
		this.authConstraint = authConstraint;
	}

	/**
	 * @return Returns the dataConstraint.
	 */
	public DataConstraint getDataConstraint() {
		return dataConstraint;
	}

	/**
	 * @param dataConstraint
	 *            The dataConstraint to set.
	 */
	public void setDataConstraint(DataConstraint dataConstraint) {
		this.dataConstraint = dataConstraint;
	}

}
