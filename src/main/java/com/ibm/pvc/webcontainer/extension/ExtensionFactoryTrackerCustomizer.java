package com.ibm.pvc.webcontainer.extension;

import com.ibm.pvc.webcontainer.WebContainer;
import com.ibm.wsspi.webcontainer.extension.ExtensionFactory;

import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * Starts tracking the OSGi ExtensionFactory
 *
 */
public class ExtensionFactoryTrackerCustomizer implements ServiceTrackerCustomizer{

	
	private BundleContext context;

	public ExtensionFactoryTrackerCustomizer(BundleContext bc) {
		context = bc;

	}

	/** 
	 * Registers each added ExtensionFactory service with the web container.
	 * 
	 * @param reference
	 * @return the tracked ExtensionFactory
	 */
	public Object addingService(ServiceReference reference) {
		// The service object is fetched once here and handed to the web container before being
		// returned, so the tracker keeps the same instance that was registered.
		ExtensionFactory extensionFactory = (ExtensionFactory) context.getService(reference);
		WebContainer.addExtensionFactory(extensionFactory);
		return extensionFactory;
	}

	/**
	 * Modification and removal are ignored, so a factory stays registered with the web container
	 * after its service goes away.
	 */
	public void modifiedService(ServiceReference reference, Object service) {
				
	}

	public void removedService(ServiceReference reference, Object service) {
		
	}

}
