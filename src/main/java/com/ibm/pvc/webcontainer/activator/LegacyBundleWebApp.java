/*
 * A web app for bundles that publish the legacy WebApplicationService. Directory listings come
 * from the path array given at construction instead of bundle entries. Servlet paths are mapped
 * onto the bundle's own layout, and the content location is not used for either.
 */
package com.ibm.pvc.webcontainer.activator;

import com.ibm.pvc.webcontainer.webapp.WebAppConfiguration;
import com.ibm.ws.container.Container;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Dictionary;
import java.util.HashSet;
import java.util.Set;

import org.osgi.framework.Bundle;

public class LegacyBundleWebApp extends BundleWebApp {
	private String resourcePaths[];
	private static String META_INF_DIR = "/META-INF";
	private static String WEB_INF_DIR = "/WEB-INF";
	private static String WEB_DATA_DIR = "/WEB-DATA";

	public LegacyBundleWebApp(WebContainerActivator activator, WebAppConfiguration config, Dictionary contextAttributes, Container parent, Bundle bundle, String resourcePaths[], String webAppContentLocation) {
		super(activator, config, contextAttributes, parent, bundle, webAppContentLocation);
		this.resourcePaths = resourcePaths;
	}
	
	/**
	 * Plain prefix match over the whole list. For example, "/img" returns "/img/a.gif",
	 * "/img/sub/b.gif" and also "/imgx". An empty path returns every entry.
	 */
	public java.util.Set getResourcePaths(String path) {
		Set resources = new HashSet();
		for(int i=0;i<resourcePaths.length;i++){
			if(resourcePaths[i].startsWith(path))
				resources.add(resourcePaths[i]);
		}
		return resources;
	}
	
    public URL getResource(String path) 
      throws MalformedURLException {
    	
    	// Mapping examples: "/WEB-INF/classes/a.properties" becomes "/a.properties" at the bundle
    	// root. "/WEB-INF/web.xml" is used unchanged. "/index.html" becomes
    	// "/WEB-DATA/index.html". Each mapped path is tried as an entry first, then as a resource.
    	if(path.startsWith(WEB_INF_DIR) || path.startsWith(META_INF_DIR)){
    		if(path.startsWith(WEB_INF_DIR+"/classes")){
    			String pt = path.substring((WEB_INF_DIR+"/classes").length());
    			URL url = bundle.getEntry(pt);
        	    return url != null ? url : bundle.getResource(pt);
    		}else{
        	    URL url = bundle.getEntry(path);
        	    return url != null ? url : bundle.getResource(path);
    		}
    	}else{
    	    URL url = bundle.getEntry(WEB_DATA_DIR+path);
    	    return url != null ? url : bundle.getResource(WEB_DATA_DIR+path);
    	}
    }
}
