/*
 * Pushes the container's HTTP settings to each HttpSettingListener service as it appears. Each
 * listener gets one settingsModified call under WebContainerConfig.PID, built from the activator's
 * current config, and is then released. Because nothing is tracked, the modify and remove
 * callbacks have nothing to handle.
 */
package com.ibm.pvc.webcontainer.activator;

import com.ibm.pvc.webcontainer.listeners.HttpSettingListener;

import java.util.Dictionary;
import java.util.Hashtable;

import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

public class HttpSettingListenerTrackerCustomizer implements ServiceTrackerCustomizer{
   WebContainerActivator activator;
	
   public HttpSettingListenerTrackerCustomizer(WebContainerActivator activator){
       this.activator = activator;
   }

   /**
    * Pushes settings once when a listener appears, then releases the service. Returning null means
    * the tracker does not keep the service, so modifiedService and removedService are never called
    * for it.
    */
   public Object addingService(ServiceReference reference){

       // Hashtable rejects null values, which is why the optional ports are copied only when
       // configured.
       Dictionary httpProps = new Hashtable();
       httpProps.put("http.scheme","http");

       // When no port is configured the key is absent, rather than present with an empty value.
       if(activator.config.get("http.port")!=null)
           httpProps.put("http.port",activator.config.get("http.port"));

       if(activator.config.get("https.port")!=null)
           httpProps.put("https.port",activator.config.get("https.port"));

       // The address is always loopback, whatever the configuration holds.
       httpProps.put("http.address","127.0.0.1");

       httpProps.put("http.maxThreads",activator.config.get("http.maxThreads"));
       httpProps.put("http.minThreads",activator.config.get("http.minThreads"));
       httpProps.put("http.redirectPort",activator.config.get("http.redirectPort"));
       httpProps.put("http.timeout",activator.config.get("http.timeout"));

       ((HttpSettingListener)activator.context.getService(reference)).settingsModified(WebContainerConfig.PID,httpProps);
       // Released right after the single call, because the tracker keeps no reference to the
       // service.
       activator.context.ungetService(reference);
       return null;
   }

   public void modifiedService(ServiceReference reference,Object object){
   }

   public void removedService(ServiceReference reference,Object object){
   }
}
