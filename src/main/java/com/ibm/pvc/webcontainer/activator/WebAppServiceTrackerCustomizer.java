/*
 * Deploys each WebApplication service into the web container. Deployment settings are read from
 * the service properties, a BundleDeployedModule is built and added to the container, and that
 * module is returned as the tracked object. When the service goes away, removedService gets the
 * module back and removes it. A service without a context is rejected through its own
 * deploymentException and released at once.
 */
package com.ibm.pvc.webcontainer.activator;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.pvc.webcontainer.WebContainer;
import com.ibm.ws.webcontainer.exception.WebAppNotLoadedException;

import javax.xml.parsers.SAXParserFactory;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.service.webapplication.WebApplication;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class WebAppServiceTrackerCustomizer implements ServiceTrackerCustomizer {
    protected static TraceComponent tc = Tr.register(WebAppServiceTrackerCustomizer.class,"PvC Web Container Shell", "com.ibm.pvc.webcontainer.resources.messages");
    private WebContainerActivator activator;
    private SAXParserFactory saxParserFactory;

    public WebAppServiceTrackerCustomizer (WebContainerActivator activator, SAXParserFactory saxParserFactory){
	this.saxParserFactory = saxParserFactory;
	this.activator = activator;
    }

    public Object addingService(ServiceReference reference){
	String context = (String)reference.getProperty("webapp.context");
	String contentLoc = (String)reference.getProperty("webapp.content.location");
	String exclDefstr = (String)reference.getProperty("webapp.exclude.defaults");
	boolean exclDefaults = false;
	// Boolean.valueOf yields true only for "true" in any letter case, so any other text reads as
	// false.
	if(exclDefstr!=null) exclDefaults = Boolean.valueOf(exclDefstr).booleanValue();
	String tldStr = (String)reference.getProperty("webapp.tlds.extracted");
	boolean tldsExtracted = false;
	if(tldStr!=null) tldsExtracted = Boolean.valueOf(tldStr).booleanValue();
	String fileServeEnabledStr = (String)reference.getProperty("webapp.file.serving.enabled");

	//file serving defaults to true
	boolean fileServingEnabled = true;
	if(fileServeEnabledStr!=null){
	    fileServingEnabled = Boolean.valueOf(fileServeEnabledStr).booleanValue();
	}
	
	WebApplication wa = (WebApplication)activator.context.getService(reference);
	Bundle bundle = reference.getBundle();
	BundleDeployedModule dm = null;	

	if(context!=null){
	    // Only the disabled case uses the seven-argument constructor; otherwise the flag is left
	    // at whatever the parsed configuration holds.
	    if(!fileServingEnabled){
		dm = new BundleDeployedModule(activator,wa,bundle,context,contentLoc, saxParserFactory, fileServingEnabled);
	    }else{
		dm = new BundleDeployedModule(activator,wa,bundle,context,contentLoc, saxParserFactory);
	    }
	    try{
		// The module returned becomes the tracked object. A null return makes the tracker drop the
		// service, so removedService is never called for it, and the service is released here.
		WebContainer.getWebContainer(null).addWebApplication(dm,true);
	    }catch(WebAppNotLoadedException e){
		// On a load failure the service is released and null is returned, so the tracker stops
		// following it.
		Tr.error(tc, "WebAppServiceTracker.Exception_while_loading_Web_Application",e);
		if(tc.isDebugEnabled()) Tr.debug(tc, "Could not load Web Application: ", e);
		activator.context.ungetService(reference);
		return null;
	    }
	    return dm;
	}else{
	    // The error is reported to the application's own service, and the service is then
	    // released.
	    wa.deploymentException(new Exception("The property webapp.context must be defined."));
	    if(tc.isDebugEnabled()) Tr.debug(tc, "Web Application missing WEBAPP_CONTEXT property");
	    activator.context.ungetService(reference);
	    return null;
	}
    }

    public void modifiedService(ServiceReference reference, Object object){

    }

    /**
     * object is the module returned by addingService; null returns never reach this method, so the
     * check only guards against a tracker passing null.
     */
    public void removedService(ServiceReference reference, Object object){
	try {
	    if(object!=null)
		WebContainer.getWebContainer(null).removeWebApplication((BundleDeployedModule)object);
	}catch(Exception e){
	    // Removal errors are logged and swallowed, so the tracker goes on closing.
	    Tr.error(tc, "WebAppServiceTrackerCustomizer.Exception_removing_Web_Application", e );
	    if(tc.isDebugEnabled()) Tr.debug(tc, "Exception removing Web Application: ", e );
	}
    }
}
