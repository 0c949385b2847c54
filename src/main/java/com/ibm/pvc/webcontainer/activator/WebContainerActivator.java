package com.ibm.pvc.webcontainer.activator;

import com.ibm.pvc.webcontainer.security.UserAdminTrackerCustomizer;

import javax.xml.parsers.SAXParserFactory;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.framework.ServiceRegistration;
import org.osgi.service.cm.Configuration;
import org.osgi.service.cm.ConfigurationAdmin;
import org.osgi.service.cm.ManagedService;
import org.osgi.service.useradmin.UserAdmin;
import org.osgi.util.tracker.ServiceTracker;

/** 
 * This class is the entry point for web container shell.
 * It registers the configuration as a ManagedService and starts
 * the UserAdmin and XML parser service trackers.
 */
public class WebContainerActivator implements BundleActivator {
    protected ServiceTracker webAppServiceTracker;
    protected ServiceTracker legacyWebAppServiceTracker;
    protected ServiceTracker xmlParserTracker;
    protected ServiceTracker settingListenerTracker;
    protected ServiceTracker userAdminTracker;
    protected ServiceTracker extensionFactoryTracker;
    public BundleContext context;
    public WebContainerConfig config;
    private ServiceRegistration managedServiceReg;

    public void start(BundleContext c) throws Exception {
	context = c;
	config = new WebContainerConfig(this);
	
	// register the config as a ManagedService, with its default
	// properties.
	// Configuration Admin pushes updated settings to it. Without the ManagedService class, start
	// fails with NoClassDefFoundError.
	managedServiceReg = c.registerService(ManagedService.class.getName(),config,config.getProperties());

	// Configuration Admin delivers the stored settings on its own thread, perhaps after the
	// container has started, so the container's start reads them here when the service is there.
	ServiceReference adminRef = c.getServiceReference(ConfigurationAdmin.class.getName());
	if (adminRef != null) {
	    Configuration[] stored = ((ConfigurationAdmin)c.getService(adminRef)).listConfigurations("(service.pid=" + WebContainerConfig.PID + ")");
	    if (stored != null)
		config.updated(stored[0].getProperties());
	    c.ungetService(adminRef);
	}

	// start the UserAdmin tracker
	userAdminTracker = new ServiceTracker(context, UserAdmin.class.getName(), new UserAdminTrackerCustomizer(context));
	userAdminTracker.open();

	// start the XML Parser tracker
	// The customizer receives this activator and open() may call it at once, so context and config
	// must already be set.
	xmlParserTracker = new ServiceTracker(context,SAXParserFactory.class.getName(),new XMLParserTrackerCustomizer(this)); 
	xmlParserTracker.open();
    }

    /**
     * Undoes start in reverse order. Config is cleared only after the ManagedService registration
     * is gone.
     */
    public void stop(BundleContext c) throws Exception {
	xmlParserTracker.close();
	userAdminTracker.close();
	managedServiceReg.unregister();
	managedServiceReg = null;
	config = null;
    }
}
