package com.ibm.pvc.webcontainer.activator;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.Enumeration;

import org.osgi.framework.Bundle;

/**
 * The parent is the system class loader, so findClass and findResource run only for names the
 * parent cannot supply. Both then go to the bundle.
 */
public class BundleWebAppClassLoader extends ClassLoader {
    private Bundle bundle; //original bundle
    private ClassLoader resourceLoader; //classloader which can find resources
	
    public BundleWebAppClassLoader(Bundle b) {
        bundle = b;
    }
	
    /**
     * Loads classes through the bundle and remembers the classloader
     * that found the first one.
     * @see java.lang.ClassLoader#findClass(String)
     */
    protected Class findClass(String name) throws ClassNotFoundException {
        // The loader of the first class found is kept for findResources. Until a class is loaded,
        // findResources falls straight to the superclass.
        Class c = bundle.loadClass(name);
	if(resourceLoader==null) resourceLoader = c.getClassLoader(); 
        return c;
    }
	
    protected URL findResource(String name) {  
	return bundle.getResource(name);
    }
    
    protected Enumeration findResources(String name) throws IOException {

	if(resourceLoader!=null){
	    //see if the classloader that found the class can also find the resources
	    if(resourceLoader.getResources(name).hasMoreElements()) 
	        return resourceLoader.getResources(name);
	    else  //if not, ask the bundle's loader for a classloader through reflection
	    try{
		// Uses reflection on framework internals. If any step fails, the superclass result is
		// used, which is an empty enumeration.
		Method getBundleLoader = bundle.getClass().getMethod("getBundleLoader",null);
		Object bundleLoader = getBundleLoader.invoke(bundle, null);  
		Method createClassLoader = bundleLoader.getClass().getDeclaredMethod("createClassLoader", null);
		createClassLoader.setAccessible(true);
		return ((ClassLoader)createClassLoader.invoke(bundleLoader, null)).getResources(name);
	    }catch(Throwable t){
		//ignore reflection failures
	    }
	}
	return super.findResources(name);  //last resort
    }

}
