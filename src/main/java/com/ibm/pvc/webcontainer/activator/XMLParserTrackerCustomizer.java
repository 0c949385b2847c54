package com.ibm.pvc.webcontainer.activator;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.pvc.webcontainer.WebContainer;
import com.ibm.pvc.webcontainer.WebContainerConfiguration;
import com.ibm.pvc.webcontainer.extension.ExtensionFactoryTrackerCustomizer;
import com.ibm.pvc.webcontainer.extension.JSPLiteExtensionFactory;
import com.ibm.pvc.webcontainer.listeners.HttpSettingListener;
import com.ibm.ws.http.HttpTransport;
import com.ibm.ws.security.core.SecurityContext;
import com.ibm.ws.util.ThreadPool;
import com.ibm.ws.webcontainer.http.HttpServer;
import com.ibm.ws.webcontainer.httpsession.SessionMgrComponentImpl;
import com.ibm.wsspi.webcontainer.extension.ExtensionFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.KeyStore;
import java.util.Properties;

import javax.xml.parsers.SAXParserFactory;

import org.osgi.framework.Bundle;
import org.osgi.framework.ServiceReference;
import org.osgi.util.tracker.ServiceTracker;
import org.osgi.util.tracker.ServiceTrackerCustomizer;

/**
 * 
 * This class is responsible for listening for the appearance/
 *  previous appearance of an XMLParser service
 *  and acting appropriately
 */

public class XMLParserTrackerCustomizer implements ServiceTrackerCustomizer {
    //  used in locking to prevent a race between removing the selected parser
    //  and starting the WebContainer
    private Object lock = new Object();

    // the activator for this webcontainer
    private WebContainerActivator activator;

    // The parser factory object wrapped within the service
    // reference that we're using to parse all of our xml.
    private SAXParserFactory currentParserFactory = null;

    // XmlParserTrackerCustomizer internal trace variable
    protected static TraceComponent tc = 
	Tr.register(XMLParserTrackerCustomizer.class, 
			"PvC Web Container Shell", 
		        "com.ibm.pvc.webcontainer.resources.messages");
	
	
    private SessionMgrComponentImpl session;
    private HttpServer httpServer;
    protected HttpTransport httpTransport;
    protected HttpTransport httpsTransport;

    private JSPLiteExtensionFactory jspExtensionFactory;

    // HttpServer transport configuration types
    private Properties httpTransportProperties;	
    private Properties sslProperties;
    private Properties storeProperties;
    private File configFile;

    public XMLParserTrackerCustomizer(WebContainerActivator activator) { 
	this.activator = activator;
    }
	
    /**
     * A parser service has become available.  If the
     * web container is not running yet, select this
     * parser service and start the web container.
     **/
    public Object addingService(ServiceReference serviceRef) {
	// The tracker keeps whatever this method returns as the tracked object for serviceRef.
	SAXParserFactory service = (SAXParserFactory)activator.context.getService(serviceRef);
			
	// We would only want to start the web
	// container with a new parser factory if it
	// is not already running
        synchronized(lock) {
	    // A non-null session means the web container is already running, so a second parser
	    // service that appears is tracked but not used.
	    if (session == null) {
	        currentParserFactory = service;
				
	        // JAXP lookups made elsewhere in the process will then create the same parser
	        // implementation as the selected service.
	        System.setProperty("javax.xml.parsers.SAXParserFactory", currentParserFactory.getClass().getName());
				
	        // System property to set the validation on the parsers/readers
	        //  - we retrieve them using JAXP, but then still have to set validation if the 
	        //    reader was not obtained from a parser itself --	
	        System.setProperty("org.apache.xerces.xni.parser.XMLParserConfiguration", "org.apache.xerces.parsers.NonValidatingConfiguration");
			
	        // Enable the web container to start:
	        try {
	            // This runs while holding lock, so removedService cannot stop a container that is
	            // only half started.
	            startWebcontainer();
		} catch (Error e) {
	            Tr.error(tc, "WebContainerActivator.Error_starting_WebContainer", e);
	            // Errors are logged and then rethrown, so the tracker sees that adding the service
	            // failed.
	            throw e;
	        } catch (RuntimeException e) {
	            Tr.error(tc, "WebContainerActivator.Exception_starting_WebContainer", e);
	            throw e;
	        }
	    }
        }
	return service;		
    }

    /**
     * We don't know or care about the service properties,
     * so we don't need to do anything here.
     **/
    public void modifiedService(ServiceReference serviceRef, Object service) {
    }

    /**
     * A parser service has gone away.  If this is
     * the service that was currently selected,
     * shutdown the web container and get an otherService to use, 
     * if one is available.
     **/
    public void removedService(ServiceReference serviceRef, Object service) {
	// Matching is by object identity against the selected factory, so only removing the parser in
	// use restarts the container.
	SAXParserFactory theService = (SAXParserFactory)service;
        if (theService == currentParserFactory) {
            // Temporarily disable the parser:
            synchronized(lock) {
	        // The selection is cleared before stopping, so nothing keeps a factory whose service
	        // has gone.
	        currentParserFactory = null;
	
	        // Stop the web container:
	        if (session != null) {
	            stopWebcontainer();
	        }
	
	        // Try to get another parser:
	        Object[] refs = activator.xmlParserTracker.getServices();

	        if ((refs != null) && (refs.length > 0)) {						
	            // The first remaining tracked service becomes the new parser. If none remain, the
	            // container stays stopped until addingService picks up a new one.
	            currentParserFactory = (SAXParserFactory)refs[0];	
	            System.setProperty("javax.xml.parsers.SAXParserFactory", currentParserFactory.getClass().getName());

	            // Restart the web container:
	            try {
	                startWebcontainer();
		    } catch (Error e) {
	                Tr.error(tc, "WebContainerActivator.Error_starting_WebContainer", e);
	                throw e;
	            } catch (RuntimeException e) {
	                Tr.error(tc, "WebContainerActivator.Exception_starting_WebContainer", e);
	                throw e;
	            }
	        }
            }
        }
        // releases the use that addingService took
        activator.context.ungetService(serviceRef);
    }

    /**
     *  A parser is now available for the XML parsing -
     *  now we can start the WebContainer server
     */
    public void startWebcontainer() {

        // Start servlet service for use by the registered
        // webapps:
        Integer minThreads = (Integer)this.activator.config.get("http.minThreads");
        Integer maxThreads = (Integer)this.activator.config.get("http.maxThreads");
        // The config values must be Integer objects. A value of any other type fails with a
        // ClassCastException before anything is started.
        httpServer = new HttpServer(new ThreadPool("HttpServer", minThreads, maxThreads));
        // The transports need httpServer, so it is created first. Transport failures are logged
        // inside and do not stop the rest of the startup.
        initializeTransport();

        session = new SessionMgrComponentImpl(); 
        // session is set before the trackers open. addingService and removedService use it as the
        // "running" flag.
        session.start((WebContainer)WebContainer.getWebContainer(null));

        // Register the JSP extension factory if it's not
        // already there:
        if (jspExtensionFactory == null) {
            // The factory is created and registered only once. stopWebcontainer does not clear it,
            // so a restart reuses the existing registration.
            jspExtensionFactory = new JSPLiteExtensionFactory();
            WebContainer.addExtensionFactory(jspExtensionFactory);

            // Try and force the JSP runtime to load if possible:
            try {
        	Class.forName("com.ibm.ws.jsp.runtime.HttpJspBase");
            } catch (Throwable t) {
                // A missing JSP runtime is logged and startup continues.
                Tr.error(tc, "WebContainerActivator.Could_not_load_JSP_runtime");
            } 			
        }
	
	// Load the character encoding tables.
	loadEncodingConfiguration();
		
	// Start to track extension factory services:
	ExtensionFactoryTrackerCustomizer mgr = new ExtensionFactoryTrackerCustomizer(activator.context);
	activator.extensionFactoryTracker = new ServiceTracker(activator.context, ExtensionFactory.class.getName(), mgr);
	activator.extensionFactoryTracker.open();
	
	// Start to track "web application" services for web apps
	// that want to register themselves with the webcontainer.
	// Tracking both OSGi and ASYNC web apps service interfaces.
	WebAppServiceTrackerCustomizer webAppMgr = new WebAppServiceTrackerCustomizer(activator, currentParserFactory);
	
	// One customizer serves both the standard and the legacy web application interfaces, and both
	// use the parser chosen here.
	activator.webAppServiceTracker = new ServiceTracker(activator.context, "org.osgi.service.webapplication.WebApplication", webAppMgr);
	activator.webAppServiceTracker.open();
	activator.legacyWebAppServiceTracker = new ServiceTracker(activator.context, "com.ibm.osg.webapp.WebApplicationService", webAppMgr);
	activator.legacyWebAppServiceTracker.open();

	// Start to track HTTP settings listener services:			    
	activator.settingListenerTracker = new ServiceTracker(activator.context, HttpSettingListener.class.getName(), new HttpSettingListenerTrackerCustomizer(activator));
	activator.settingListenerTracker.open();
	
	SecurityContext.setSecurityEnabled(true);			
    }
	
    /**
     *  The currently selected XMLParser for the web
     *  container was removed, so shutdown and 
     *  wait for a new one to be added
     */
    public void stopWebcontainer() {
        // Stop tracking services:
        activator.webAppServiceTracker.close();
        // The fields are nulled so the next startWebcontainer creates fresh trackers. Each tracker
        // must be non-null here, which holds after a start that got this far.
        activator.webAppServiceTracker = null;
        activator.legacyWebAppServiceTracker.close();
        activator.legacyWebAppServiceTracker = null;
        activator.settingListenerTracker.close();
        activator.settingListenerTracker = null;
        activator.extensionFactoryTracker.close();
        activator.extensionFactoryTracker = null;

        //  shutdown all of the HTTP transports
        if (httpTransport != null) {
            // shutdown(true) is passed to each transport that initializeTransport actually
            // created. Ports set to -1 leave the field unset.
            httpTransport.shutdown(true);
        }

        if (httpsTransport != null) {
    	    httpsTransport.shutdown(true);
        }

        //  stop httpServer
        httpServer.shutdown();

        // Stop servlet service:
        session.stop();
        // Clearing session marks the container as stopped for the tracker callbacks.
        session = null;
    }

    /**
     * Every failure, including a bad SSL configuration, is caught and logged. The container then
     * starts with whichever transports were set up before the failure.
     */
    private void initializeTransport() {
        try {
            loadTransportConfiguration();

      	    // only create the HTTP transport if the port is set and not -1
      	    if (activator.config.get("http.port") != null) {
                String port = activator.config.get("http.port").toString();
                // A port of "-1" disables the transport. An absent port disables it too.
                if (port != null && !port.equals("-1")) {
                    httpTransport = new HttpTransport();
                    httpTransport.setPort(activator.config.get("http.port").toString());
                    httpTransport.initialize(httpServer, httpTransportProperties, null);
                }
      	    }

            // only create the HTTPS transport if the port is set and not -1
      	    if (activator.config.get("https.port") != null) {
                String port = activator.config.get("https.port").toString();
                if (port != null && !port.equals("-1")) {
                    loadSSLConfiguration();

                    httpsTransport = new HttpTransport();
                    httpsTransport.setPort(port);

                    // drop the keep-alive connection limit when an HTTP transport exists
                    if (httpTransport != null) {
                        // The properties object is shared. The HTTP transport was already
                        // initialized with it, so this removal affects only the HTTPS transport.
                        httpTransportProperties.remove("MaxKeepAliveConnections");
                    }

                    httpsTransport.initialize(httpServer, httpTransportProperties, sslProperties);

                    if (storeProperties != null) {
                        // Here sslProperties holds the validated, plain passwords. They are
                        // encrypted again before being written to the workspace copy.
                        String encryptedKeyStorePassword = WebContainerUtil.encrypt((String)sslProperties.get("com.ibm.ssl.keyStorePassword"));
                        storeProperties.put("com.ibm.ssl.keyStorePassword", encryptedKeyStorePassword);
                        String encryptedTrustStorePassword = WebContainerUtil.encrypt((String)sslProperties.get("com.ibm.ssl.trustStorePassword"));
                        storeProperties.put("com.ibm.ssl.trustStorePassword", encryptedTrustStorePassword);

                        String configArea = System.getProperty("osgi.configuration.area");
                        String configFilePath;
                        if (System.getProperty("os.name").indexOf("Windows") != -1) {
                            // Example: on Windows "file:/C:/ws/config" drops 6 characters, giving
                            // "C:/ws/config". Elsewhere "file:/home/ws" drops 5 characters, giving
                            // "/home/ws".
                            configFilePath = configArea.substring("file:/".length());
                        } else {
                            configFilePath = configArea.substring("file:".length());
                        }

                        FileOutputStream storeProps = new FileOutputStream(configFilePath + File.separator + WebContainerConstants.SSL_CONFIG_FILE);
                        storeProperties.store(storeProps, WebContainerConstants.SSL_CONFIG_FILE_HEADER);
                        storeProps.close();

                        // delete the source configuration file unless it was the workspace copy
                        if (storeProperties.get("sslEnabled") == null) {
                            configFile.delete();
                        }
                    }
                }
      	    }
        } catch (Throwable t) {
            Tr.error(tc, "WebContainerActivator.Exception_initializing_Http_Transport", t);
            if (tc.isDebugEnabled()) {
                Tr.debug(tc, "Exception initializing Http Transport: ", t);
            }
        }
    }

    /**
     * The properties are rebuilt on every start, so a key removed for HTTPS on an earlier start
     * comes back.
     */
    private void loadTransportConfiguration() {
       	httpTransportProperties = new Properties();
       	httpTransportProperties.setProperty("LogLevel", "warn");
       	httpTransportProperties.setProperty("ErrorLogDisable", "true");
      	httpTransportProperties.setProperty("AccessLogDisable", "true");
        // Each keep-alive and timeout value must be an Integer. A missing value throws a
        // NullPointerException, which initializeTransport catches.
        httpTransportProperties.setProperty("MaxKeepAliveRequests", ((Integer)activator.config.get("http.maxKeepAliveRequests")).toString());
        httpTransportProperties.setProperty("MaxKeepAliveConnections", ((Integer)activator.config.get("http.maxKeepAliveConnections")).toString());
        httpTransportProperties.setProperty("ConnectionKeepAliveTimeout", ((Integer)activator.config.get("http.maxKeepAliveTimeout")).toString());
        httpTransportProperties.setProperty("ConnectionIOTimeout", ((Integer)activator.config.get("http.timeout")).toString());
    }

    private void loadSSLConfiguration() throws Exception {
        // look in the workspace for the configuration file
        String configArea = System.getProperty("osgi.configuration.area");
        String configFilePath; 
        if (System.getProperty("os.name").indexOf("Windows") != -1) {
           configFilePath = configArea.substring("file:/".length());
        } else {
           configFilePath = configArea.substring("file:".length());
        }

        // The workspace copy takes priority over the system property file.
        configFile = new File(configFilePath + File.separator + WebContainerConstants.SSL_CONFIG_FILE);

        if (configFile.exists()) {
            // if the file exists load it
            FileInputStream in = new FileInputStream(configFile);
            sslProperties = new Properties();
            sslProperties.load(in);
            in.close();

            // decrypt passwords; if unable to decrypt the passwords, we have probably been tampered with
            String keyStorePassword = WebContainerUtil.decrypt((String)sslProperties.get("com.ibm.ssl.keyStorePassword"));
            if (keyStorePassword != null) {
                sslProperties.put("com.ibm.ssl.keyStorePassword", keyStorePassword);
            } else {
                Tr.error(tc, "WebContainerActivator.SSL_configuration_tampered_invalid");
                throw new Exception();
            }

            String trustStorePassword = WebContainerUtil.decrypt((String)sslProperties.get("com.ibm.ssl.trustStorePassword"));
            if (trustStorePassword != null) {
                sslProperties.put("com.ibm.ssl.trustStorePassword", trustStorePassword);
            } else {
                Tr.error(tc, "WebContainerActivator.SSL_configuration_tampered_invalid");
                throw new Exception();
            }

            // validate the configuration
            if (!validateSSLConfiguration()) {
                Tr.error(tc, "WebContainerActivator.SSL_configuration_tampered_invalid");
                throw new Exception();
            }

            // passwords were successfully decrypted
            storeProperties.put("sslEnabled", "true");
        } else {
            // the file does not exist
            // has the file name been configured as a system property?
            String fileName = System.getProperty("com.ibm.pvc.webcontainer.ssl.configfile");
            if (fileName != null) {
                // Example: "ssl.properties" becomes "/ssl.properties". It is first tried at that
                // path and then under the current directory. Paths containing a backslash are kept
                // as given.
                if (!fileName.startsWith("/") && fileName.indexOf('\\') == -1) {
                    fileName = "/" + fileName;
                }
                configFile = new File(fileName);

                // has the file been configured as an absolute or relative path?
                // The current directory is tried only when the file is missing at the given
                // path.
                if (!configFile.exists() && !configFile.isFile()) {
                    // resolve the file against CWD
                    String userDir = new File("").getAbsolutePath();
                    configFile = new File(userDir + fileName);
                    if (!configFile.exists() && !configFile.isFile()) {
                        Tr.error(tc, "WebContainerActivator.Unable_load_SSL_configuration_file");
                        throw new FileNotFoundException();
                    }
                }

                // load properties from file
                FileInputStream in = new FileInputStream(configFile);		
                sslProperties = new Properties();
                sslProperties.load(in);
                in.close();

                // validate the configuration
                if (!validateSSLConfiguration()) {
                    Tr.error(tc, "WebContainerActivator.SSL_configuration_invalid");
                    throw new Exception();
                }
            } else {
                // name of configuration file was not system configured
                Tr.error(tc, "WebContainerActivator.Unable_load_SSL_configuration_file");
                throw new FileNotFoundException();
            }
        }
    }

    private boolean validateSSLConfiguration() throws Exception {
        Properties validatedProperties = new Properties();
        // storeProperties collects the values to persist and is reset on each validation. Key
        // store paths are kept here as configured, not resolved.
        storeProperties = new Properties();

        // context provider
        String contextProvider = (String)sslProperties.get("com.ibm.ssl.contextProvider");
        if (contextProvider != null) {
            // Only these names are accepted. A missing provider is allowed and is left out of the
            // result.
            if (!(contextProvider.equals("IBMJSSE2") || contextProvider.equals("IBMJSSE") || contextProvider.equals("IBMJSSEFIPS"))) {
                Tr.error(tc, "WebContainerActivator.SSL_configuration_invalid_property", new Object[] {contextProvider, "com.ibm.ssl.contextProvider"});
                return false;
            }
            validatedProperties.put("com.ibm.ssl.contextProvider", contextProvider);
            storeProperties.put("com.ibm.ssl.contextProvider", contextProvider);
        }

        // protocol
        String protocol = (String)sslProperties.get("com.ibm.ssl.protocol");
        if (protocol != null ) {
            if (!(protocol.equals("SSL") || protocol.equals("SSL_TLS") || protocol.equals("SSLv3") || protocol.equals("TLS") || protocol.equals("TLSv1"))) {
                Tr.error(tc, "WebContainerActivator.SSL_configuration_invalid_property", new Object[] {protocol, "com.ibm.ssl.protocol"});
                return false;
            }
            validatedProperties.put("com.ibm.ssl.protocol", protocol);
            storeProperties.put("com.ibm.ssl.protocol", protocol);
        }

        // keystore type
        String keyStoreType = (String)sslProperties.get("com.ibm.ssl.keyStoreType");
        if (keyStoreType != null) {
            if (!(keyStoreType.equals("JKS") || keyStoreType.equals("JCEK") || keyStoreType.equals("PKCS12"))) {
                Tr.error(tc, "WebContainerActivator.SSL_configuration_invalid_property", new Object[] {keyStoreType, "com.ibm.ssl.keyStoreType"});
                return false;
            }
            validatedProperties.put("com.ibm.ssl.keyStoreType", keyStoreType);
            storeProperties.put("com.ibm.ssl.keyStoreType", keyStoreType);
        }

        // keystore name
        String keyStore = (String)sslProperties.get("com.ibm.ssl.keyStore");
        File file;
        if (keyStore != null) {
            // Example: "keys.jks" becomes "/keys.jks". If that file does not exist, it is resolved
            // as the current directory plus "/keys.jks".
            if (!keyStore.startsWith("/") && keyStore.indexOf('\\') == -1) {
                keyStore = "/" + keyStore;
            }
            file = new File(keyStore);

            // has the file been configured as an absolute or relative path?
            if (file.exists() || file.isFile()) {
                if (file != null) {
                    if (System.getProperty("os.name").indexOf("Windows") != -1) {
                        // The path is stored as a file URL, using the same prefix rule as the
                        // configuration area. Opening it as a URL below relies on this form.
                        validatedProperties.put("com.ibm.ssl.keyStore", "file:/" +  file.getAbsolutePath());
                    } else {
                        validatedProperties.put("com.ibm.ssl.keyStore", "file:" + file.getAbsolutePath());
                    }
                }
            } else {
                // invalid file path - resolve the file path against CWD
                String userDir = new File("").getAbsolutePath();
                file = new File(userDir + keyStore);
                if (file.exists() || file.isFile()) {
                    if (file != null) {
                        if (System.getProperty("os.name").indexOf("Windows") != -1) {
                            validatedProperties.put("com.ibm.ssl.keyStore", "file:/" +  file.getAbsolutePath());
                        } else {
                            validatedProperties.put("com.ibm.ssl.keyStore", "file:" + file.getAbsolutePath());
                        }
                    }
                } else {
                    Tr.error(tc, "WebContainerActivator.SSL_configuration_invalid_path", new Object[] {"com.ibm.ssl.keyStore", keyStore});
                    return false;
                }
            }
            storeProperties.put("com.ibm.ssl.keyStore", keyStore);
        } else {
            // The key store is required. A null value fails validation.
            Tr.error(tc, "WebContainerActivator.SSL_configuration_invalid_property", new Object[] {keyStore, "com.ibm.ssl.keyStore"});
            return false;
        }

        // keystore password
        String keyStorePassword = (String)sslProperties.get("com.ibm.ssl.keyStorePassword");
        if (keyStorePassword != null) {
            if (keyStoreType == null) {
                // If no type is configured, the JDK default type is used to open the store.
                keyStoreType = KeyStore.getDefaultType();
            }
            KeyStore keyStoreFile = KeyStore.getInstance(keyStoreType);
            // This reads the URL built in the key store step, so that step must come first.
            URL fileUrl = new URL((String)validatedProperties.get("com.ibm.ssl.keyStore"));
            InputStream keyStoreInput = fileUrl.openStream();
            // Loading the store checks the password. A wrong password throws instead of returning
            // false, and the exception reaches initializeTransport.
            keyStoreFile.load(keyStoreInput, keyStorePassword.toCharArray());
            keyStoreInput.close();
            validatedProperties.put("com.ibm.ssl.keyStorePassword", sslProperties.get("com.ibm.ssl.keyStorePassword"));
            storeProperties.put("com.ibm.ssl.keyStorePassword", sslProperties.get("com.ibm.ssl.keyStorePassword"));
        } else {
            Tr.error(tc, "WebContainerActivator.SSL_configuration_invalid_property", new Object[] {keyStorePassword, "com.ibm.ssl.keyStorePassword"});
            return false;
        }

        // truststore type
        String trustStoreType = (String)sslProperties.get("com.ibm.ssl.trustStoreType");
        if (trustStoreType != null) {
            if (!(trustStoreType.equals("JKS") || trustStoreType.equals("JCEK") || trustStoreType.equals("PKCS12"))) {
                Tr.error(tc, "WebContainerActivator.SSL_configuration_invalid_property", new Object[] {trustStoreType, "com.ibm.ssl.trustStoreType"});
                return false;
            }
            validatedProperties.put("com.ibm.ssl.trustStoreType", trustStoreType);
            storeProperties.put("com.ibm.ssl.trustStoreType", trustStoreType);
        }

        // truststore name
        String trustStore = (String)sslProperties.get("com.ibm.ssl.trustStore");
        if (trustStore != null) {
            if (!trustStore.startsWith("/") && trustStore.indexOf('\\') == -1) {
                trustStore = "/" + trustStore;
            }
            file = new File(trustStore);

            // has the file been configured as an absolute or relative path?
            if (file.exists() || file.isFile()) {
                if (file != null) {
                    if (System.getProperty("os.name").indexOf("Windows") != -1) {
                        validatedProperties.put("com.ibm.ssl.trustStore", "file:/" +  file.getAbsolutePath());
                    } else {
                        validatedProperties.put("com.ibm.ssl.trustStore", "file:" + file.getAbsolutePath());
                    }
                }
            } else {
                // invalid file path - resolve the file path against CWD
                String userDir = new File("").getAbsolutePath();	
                file = new File(userDir + trustStore);
                if (file.exists() || file.isFile()) {
                    if (file != null) {
                        if (System.getProperty("os.name").indexOf("Windows") != -1) {
                            validatedProperties.put("com.ibm.ssl.trustStore", "file:/" +  file.getAbsolutePath());
                        } else {
                            validatedProperties.put("com.ibm.ssl.trustStore", "file:" + file.getAbsolutePath());
                        }
                    }
                } else {
                    Tr.error(tc, "WebContainerActivator.SSL_configuration_invalid_path", new Object[] {"com.ibm.ssl.trustStore", trustStore});
                    return false;
                }
            }
            storeProperties.put("com.ibm.ssl.trustStore", trustStore);
        } else {
            Tr.error(tc, "WebContainerActivator.SSL_configuration_invalid_property", new Object[] {trustStore, "com.ibm.ssl.trustStore"});
            return false;
        }

        // truststore password
        String trustStorePassword = (String)sslProperties.get("com.ibm.ssl.trustStorePassword");
        if (trustStorePassword != null) {
            if (trustStoreType == null) {
                trustStoreType = KeyStore.getDefaultType();
            }
            KeyStore trustStoreFile = KeyStore.getInstance(trustStoreType);
            // This reads the URL built in the trust store step, so that step must come first.
            URL fileUrl = new URL((String)validatedProperties.get("com.ibm.ssl.trustStore"));
            InputStream trustStoreInput = fileUrl.openStream();
            trustStoreFile.load(trustStoreInput, trustStorePassword.toCharArray());
            trustStoreInput.close();
            validatedProperties.put("com.ibm.ssl.trustStorePassword", sslProperties.get("com.ibm.ssl.trustStorePassword"));
            storeProperties.put("com.ibm.ssl.trustStorePassword", sslProperties.get("com.ibm.ssl.trustStorePassword"));
        } else {
            Tr.error(tc, "WebContainerActivator.SSL_configuration_invalid_property", new Object[] {trustStorePassword, "com.ibm.ssl.trustStorePassword"});
            return false;
        }

        // client authentication
        String clientAuth = (String)sslProperties.get("com.ibm.ssl.clientAuthentication");
        // The value must be "true" or "false", ignoring case. A missing value fails, so after this
        // check clientAuth is never null.
        if (clientAuth == null || !(clientAuth.equalsIgnoreCase("true") || clientAuth.equalsIgnoreCase("false"))) {
            Tr.error(tc, "WebContainerActivator.SSL_configuration_invalid_property", new Object[] {clientAuth, "com.ibm.ssl.clientAuthentication"});
            return false;
        } 
        if (clientAuth != null) {
            validatedProperties.put("com.ibm.ssl.clientAuthentication", clientAuth);
            storeProperties.put("com.ibm.ssl.clientAuthentication", clientAuth);
        }

        // Only validated keys remain in the result, and any other keys in the file are dropped.
        // The result holds plain passwords.
        sslProperties = validatedProperties;
        return true;
    }
    
    /**
     * Loads the character encoding table.  If the
     * com.ibm.pvc.webcontainer.encoding.configfile system
     * property is set, it names the encoding configuration
     * file to load; if that file cannot be found, the
     * encoding.properties file in the plugin location is
     * used.  Otherwise encoding.properties is loaded from
     * the bundle itself.
     */
    private void loadEncodingConfiguration() {
	Properties localeProps = new Properties();
	
	String encoding_file_name = System.getProperty("com.ibm.pvc.webcontainer.encoding.configfile");
	
	if (encoding_file_name != null) {
	    // The system property names the encoding
	    // configuration file; turn it into a path.
	    if (!encoding_file_name.startsWith("/") && encoding_file_name.indexOf('\\') == -1)
		encoding_file_name = "/" + encoding_file_name;
		
	    // If the configuration file does not exist, then
	    // resolve the file with respect to the current
	    // working directory:
	    File encoding_file = new File(encoding_file_name);
	    if (!encoding_file.exists() && !encoding_file.isFile()) {
		// Check to see if it's an absolute or relative path:
		String user_dir = new File("").getAbsolutePath();
		
		encoding_file = new File(user_dir + encoding_file_name);
		if (!encoding_file.exists() && !encoding_file.isFile()) {
		    // Couldn't find the file either way.
		    // Fall back to the encoding file in the
		    // plugin location:
		    Tr.info(tc, "WebContainerConfiguration.Unable_to_locate_encoding_configuration_file");		
		    // The plugin location is joined directly with the file name, so it needs to end with a
		    // separator.
		    String locationOfPlugin = WebContainerUtil.getPluginLocation(activator);
		    encoding_file = new File(locationOfPlugin + "encoding.properties");
		}
	    }

	    // We're now ready to try and read out the
	    // encoding file:
	    try {
		FileInputStream in = new FileInputStream(encoding_file);

		localeProps.load(in);
		in.close();
	    } catch (Throwable t) {
		// A load failure is logged, and an empty table is still installed below.
		Tr.error(tc, "WebContainerConfiguration.Unable_to_load_encodings", t);
	    } 
	}
	
	else {
	    // Then try to find the default "encoding.properties"
	    // configuration file in the bundle.
	    try {
		Bundle bundle = activator.context.getBundle();
		URL url = bundle.getEntry("encoding.properties");
		    
		// getEntry looks only inside the bundle itself. getResource also searches the bundle class
		// path. If both are null, the open fails and the error is logged.
		if (url == null) url = bundle.getResource("encoding.properties");
		    
		InputStream in = url.openStream();
		    
		localeProps.load(in);
		in.close();
	    } catch (Throwable t) {
		Tr.error(tc, "WebContainerConfiguration.Unable_to_load_encodings", t);
	    }	
	}
        // Finally, initialize the locale props that are used
        // by WebContainerConfiguration to initialize on the fly
        // readers and writers for I18N support.
        WebContainerConfiguration.setLocaleProps(localeProps);	
    }
    
} // XMLParserTrackerCustomizer
