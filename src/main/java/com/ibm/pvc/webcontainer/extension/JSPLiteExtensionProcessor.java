package com.ibm.pvc.webcontainer.extension;

import com.ibm.ws.jsp.lite.JSPLiteExtProcessor;
import com.ibm.ws.jsp.translator.utils.NameMangler;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;

/**
 * Handles the JSP library support.
 * <p>
 * Checks whether a precompiled JSP class is available in the web application.
 *
 */
public class JSPLiteExtensionProcessor extends JSPLiteExtProcessor{

	private WebApp webapp;
	
	public JSPLiteExtensionProcessor(IServletContext servletContext) throws Exception{
		super(servletContext);
		// The context must be a WebApp, since its class loader is used later to look up compiled
		// classes; any other context type fails with a cast exception here.
		webapp = (WebApp)servletContext;		
	}
	
	/**
	 * Get package name in which the JSP generated class and servlet should be put.
	 * The base package name is _ibmjsp.
	 * If the jsp file is located in any sub directory, package name is <base>.<mangled dir name>.
	 * ex: If jsp file is located in sub dir webapp, package name will be _ibmjsp.webapp else _ibmjsp
	 * 
	 * @param uri The path of the JSP file
	 * @return The full package name corresponding to the JSP file
	 * 
	 */
	private String getPackageName(String uri) {		
		String packageName;
		
		// Keeps everything up to and including the last slash, so "/a/b.jsp" gives "/a/" and
		// "b.jsp" gives an empty string, which is not "/" and so is mangled.
		String dirPath = uri.substring(0, uri.lastIndexOf("/") + 1);
		if (!dirPath.equals("/")) {
			String mangledPackageName = NameMangler.handlePackageName(dirPath);
			// Drops the last character of the mangled directory name, which is taken to be a
			// trailing separator.
			packageName = "_ibmjsp." + mangledPackageName.substring(0, mangledPackageName.length() - 1);		        
		}
		else {
			packageName = "_ibmjsp";
		}
		
		return packageName;
	}
	
	/**
	 * Get the mangled class name for the JSP file, prefixing a '/' if missing.
	 * 
	 * @param resourcePath The path of the JSP file
	 * @return The mangled class name
	 */
	private String getClassName(String resourcePath) {
		// Throws on an empty path, because charAt(0) needs at least one character.
		if(resourcePath.charAt(0) !='/'){
			resourcePath = "/".concat(resourcePath);
		}
		return NameMangler.mangleClassName(resourcePath);
	}
	
	/**
	 * Determine if there is a class of this name in this webapp.
	 * 
	 * @param uri The JSP file to translate, relative to the Web Application root (WEB-INF/test/test.jsp for example)
	 * @return boolean True indicating the class exists, false otherwise
	 */	
	public boolean isAvailable(String uri) {
		Class clazz;		
		String packageName = getPackageName(uri);
		String className = getClassName(uri);
		// The package and class parts must be mangled the same way as the compiled classes were
		// named, or the lookup below never finds them.
		String fullClassName = packageName + "." + className;		
		try {
			clazz = webapp.getClassLoader().loadClass(fullClassName);
			if (clazz != null) {					
				return true;
			}
		} catch (ClassNotFoundException e) {
		}
		return false;
	}
	
}
