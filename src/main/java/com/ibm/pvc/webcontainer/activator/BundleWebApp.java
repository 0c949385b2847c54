package com.ibm.pvc.webcontainer.activator;

import com.ibm.pvc.webcontainer.extension.InvokerExtensionProcessor;
import com.ibm.pvc.webcontainer.security.FormLoginProcessor;
import com.ibm.pvc.webcontainer.security.FormLogoutProcessor;
import com.ibm.pvc.webcontainer.security.WebAppSecurityCollaborator;
import com.ibm.pvc.webcontainer.webapp.WebAppConfiguration;
import com.ibm.ws.container.Container;
import com.ibm.ws.webcontainer.core.Request;
import com.ibm.ws.webcontainer.extension.WebExtensionProcessor;
import com.ibm.ws.webcontainer.servlet.ServletConfig;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext;
import com.ibm.ws.webcontainer.webapp.WebAppRequestDispatcher;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Dictionary;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

import org.osgi.framework.Bundle;

/**
 * A web application whose content is served from an OSGi bundle.
 */
public class BundleWebApp extends WebApp {

    WebContainerActivator activator;
    private File tempDir;
    protected Bundle bundle;
    private String webAppContentLocation;
    protected WebAppSecurityCollaborator          securityCollaborator;
    private FormLoginProcessor   loginProcessor = null;
    private FormLogoutProcessor  logoutProcessor = null;
    private ThreadLocal dispatchContext = new ThreadLocal();

    /**
     * This is a WebApp constructor.
     * 
     * @param contextAttributes servlet context attributes to set, may be null
     */
    public BundleWebApp(WebContainerActivator activator,WebAppConfiguration config,  Dictionary contextAttributes, Container parent,Bundle bundle, String webAppContentLocation)
    {
	// The temp directory is the root of the data area of the bundle that owns activator.context,
	// not of the web application bundle.
	super(config.getId(),parent);	
	this.activator = activator;
	this.tempDir = activator.context.getDataFile("/");
	this.bundle = bundle;
	this.webAppContentLocation = webAppContentLocation;

	// Every given attribute becomes a servlet context attribute, with its key converted by
	// toString().
	if(contextAttributes!=null){
	    Enumeration e = contextAttributes.keys();
	    while(e.hasMoreElements()){
		Object key = e.nextElement();
		setAttribute(key.toString(), contextAttributes.get(key));
	    }
	}
	
	securityCollaborator = new WebAppSecurityCollaborator(config, activator);
    }

    /**
     * Chains to the dispatch context recorded by the latest handleRequest call on this thread.
     * Before any request on this thread, that is null.
     */
    public WebAppDispatcherContext createDispatchContext() {
        return new com.ibm.pvc.webcontainer.webapp.WebAppDispatcherContext(activator, this, (WebAppDispatcherContext)dispatchContext.get());
    }

    protected ServletConfig createServletConfig(String sName) {
        return new ServletConfig(sName);
    }

    /**
     * A new processor is built on each call. The same holds for the logout and extension
     * processors.
     */
    public ExtensionProcessor getLoginProcessor() {
        return new FormLoginProcessor(this);
    }


    public ExtensionProcessor getLogoutProcessor() {
        return new FormLogoutProcessor(this);
    }

   public String getNodeName() {
       return "default_node";
   }

   public String getServerInfo() {
       return "Was.webcontainer";
   }

   public String getServerName() {
       return "Was.webcontainer";
   }

   public WebExtensionProcessor getWebExtensionProcessor() {
       return new com.ibm.pvc.webcontainer.spi.extension.WebExtensionProcessor(this);
   }

    //overrides WebApp.getRealPath
    /**
     * Return the resolved version of the file path given, taking into
     * account the bundle location.
     * @param path path to resolve to a real path
     * @return the resolved path to the file, or null if it does not exist
     */
    public String getRealPath (String path) {
    	if (path == null)
			return null;
    	
    	String bundlePath = bundle.getLocation();
    	
    	// On Windows the slash after "update@" is also stripped, so "update@/C:/b" becomes "C:/b".
    	if(System.getProperty("os.name").indexOf("Windows")!=-1){
	    	if(bundlePath.indexOf("update@")!=-1){
	    	    // Remove the "update@"
	    		String UPDATE_LOCATION = "update@/";
	    		// Cuts a fixed count of characters from the front, so this assumes the location
	    		// starts with the prefix.
	    		bundlePath = bundlePath.substring(UPDATE_LOCATION.length());
	    	}else if(bundlePath.indexOf("file:")!=-1){
	    		String FILE_LOCATION = "file:";
	    		// Everything up to and including the first "file:" is dropped.
	    		int idx = bundlePath.indexOf(FILE_LOCATION);
	    		bundlePath = bundlePath.substring(idx+(FILE_LOCATION.length()));
	    	}
    	}else{
	    	if(bundlePath.indexOf("update@")!=-1){
	    	    // Remove the "update@"
	    		String UPDATE_LOCATION = "update@";
	    		bundlePath = bundlePath.substring(UPDATE_LOCATION.length());
	    	}else if(bundlePath.indexOf("file:")!=-1){
	    		String FILE_LOCATION = "file:";
	    		int idx = bundlePath.indexOf(FILE_LOCATION);
	    		bundlePath = bundlePath.substring(idx+(FILE_LOCATION.length()));
	    	}
    	}

    	String bundleRoot = bundlePath;

    	// Add a "/" to the end if it is not already there
    	if(!bundleRoot.endsWith("/")){
    	    bundleRoot += "/";
    	}

    	// Remove any leading "/" in the path, because it is relative to bundle root.
    	String relativePath = path;
    	if(path.startsWith("/")){
    	    // Remove the first instance of "/"
    		String SEPARATOR = "/";
    		relativePath = path.substring(SEPARATOR.length());
    	}

    	// See that the resource exists within the bundle.
    	String fullPath = bundleRoot + relativePath;
    	File file = new File(fullPath);

    	if(file.exists()){
    		return bundleRoot + relativePath;
    	}
    	return null;
    }

   /**
    * Paths are looked up below the content location and returned without it, cut after its first
    * occurrence in each entry. No entries give an empty set.
    */
   public java.util.Set getResourcePaths(String path) {
       if(webAppContentLocation!=null)
           path = webAppContentLocation+path;

       Set resources = new HashSet();
       // getEntryPaths returns null when there are no entries
       for (Enumeration e = bundle.getEntryPaths(path); e != null && e.hasMoreElements();) {
           String next = (String)e.nextElement();
	   if(webAppContentLocation!=null)
	       next = next.substring(next.indexOf(webAppContentLocation)+webAppContentLocation.length());
           resources.add(next); 
       }
       return resources;
   } 


   protected ExtensionProcessor getDefaultExtensionProcessor(WebApp webapp, HashMap servlets) {    
        return new BundleDefaultExtensionProcessor(this);

   }

   protected Object getInvokerExtensionProcessor(WebApp webapp) {
       return new InvokerExtensionProcessor(webapp,webapp.getConfiguration().getInvokerAttributes());
   }

   public String getTempDirectory() {
       return tempDir.getAbsolutePath();
   }

   /**
    * The content location is prefixed. A bundle entry is preferred, and the bundle class path is
    * searched only when no entry exists.
    */
   public URL getResource(String path) 
     throws MalformedURLException {
       if(webAppContentLocation!=null)
           path = webAppContentLocation+path;

       URL url = bundle.getEntry(path);
       return url != null ? url : bundle.getResource(path);
   }

   /**
    * The dispatch context is recorded for this thread before delegating, so dispatch contexts
    * created during this request chain to it, and not to another thread's request.
    */
   public void handleRequest(ServletRequest req, ServletResponse res)
   throws Exception {
       Request request = (Request)WebAppRequestDispatcher.unwrapRequest(req);
       dispatchContext.set(request.getWebAppDispatcherContext());

       super.handleRequest(req, res);
   }

   public WebAppSecurityCollaborator getSecurityCollaborator() {
       return securityCollaborator;
   }
}
