package com.ibm.pvc.webcontainer.activator;

import com.ibm.pvc.webcontainer.security.UserAdminTrackerCustomizer;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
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
    static Class managedServiceClass;
    static Class userAdminClass;
    static Class saxParserFactoryClass;

    public void start(BundleContext c) throws Exception {
	context = c;
	config = new WebContainerConfig(this);
	
	// register the config as a ManagedService, with its default
	// properties.
	Class<?> ms = null;
	// Each class is looked up once and cached in a static field. A missing class becomes
	// NoClassDefFoundError and fails start.
	try { ms = (managedServiceClass==null)?(managedServiceClass=Class.forName("org.osgi.service.cm.ManagedService")):managedServiceClass;}catch(ClassNotFoundException cnf){throw new NoClassDefFoundError(cnf.getMessage());}
	// Registered as a ManagedService with its default properties, so Configuration Admin can push
	// updated settings to it.
	managedServiceReg = c.registerService(ms.getName(),config,config.getProperties());

	// start the UserAdmin tracker
	Class<?> ua = null;
	try { ua = (userAdminClass==null)?(userAdminClass=Class.forName("org.osgi.service.useradmin.UserAdmin")):userAdminClass;}catch(ClassNotFoundException cnf){throw new NoClassDefFoundError(cnf.getMessage());}
	userAdminTracker = new ServiceTracker(context, ua.getName(), new UserAdminTrackerCustomizer(context));
	userAdminTracker.open();

	// start the XML Parser tracker
	Class<?> spf = null;
	try { spf = (saxParserFactoryClass==null)?(saxParserFactoryClass=Class.forName("javax.xml.parsers.SAXParserFactory")):saxParserFactoryClass;}catch(ClassNotFoundException cnf){throw new NoClassDefFoundError(cnf.getMessage());}
	// The customizer receives this activator and open() may call it at once, so context and config
	// must already be set.
	xmlParserTracker = new ServiceTracker(context,spf.getName(),new XMLParserTrackerCustomizer(this)); 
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
