/*
 * Adapts an OSGi WebApplication service and its bundle into a deployed module for the web
 * container. The constructor first initializes the shared container if no module has done so yet.
 * It then finds and parses the bundle's web.xml, builds the web group configuration and the group
 * on the default virtual host, and creates the web app. Any failure along the way is logged, and
 * the fields not yet assigned stay null. The getters then hand these objects to the container.
 */
package com.ibm.pvc.webcontainer.activator;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.osg.webapp.WebApplicationService;
import com.ibm.pvc.webcontainer.VirtualHost;
import com.ibm.pvc.webcontainer.WebContainer;
import com.ibm.pvc.webcontainer.WebContainerConfiguration;
import com.ibm.pvc.webcontainer.container.WebXmlParser;
import com.ibm.pvc.webcontainer.webapp.WebAppConfiguration;
import com.ibm.ws.container.DeployedModule;
import com.ibm.ws.http.Alias;
import com.ibm.ws.http.MimeEntry;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.ws.webcontainer.webapp.WebGroup;
import com.ibm.ws.webcontainer.webapp.WebGroupConfiguration;

import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.SAXParserFactory;

import org.osgi.framework.Bundle;
import org.osgi.service.webapplication.WebApplication;

/**
 * Extends DeployedModule to adapt an OSGi WebApplication
 * into the form used by the web container.
 * It uses the WebXmlParser to parse the web.xml file and build the config
 * objects.
 */
public class BundleDeployedModule extends DeployedModule {
   private static TraceComponent tc = Tr.register(BundleDeployedModule.class,"PvC Web Container Shell", "com.ibm.pvc.webcontainer.resources.messages");
   WebContainerActivator activator;

   private WebAppConfiguration webAppConfig;
   private WebApp webApp;
   private WebGroup webGroup;
   private WebGroupConfiguration webGroupConfig;
   private String contextRoot;
   private ClassLoader classLoader;

   /**
    * Runs the six-argument constructor first, then records the file-serving flag on the parsed
    * configuration.
    */
   public BundleDeployedModule(WebContainerActivator activator, WebApplication wa,Bundle bundle, String context, String webAppContentLocation, SAXParserFactory pf, boolean fileServingEnabled)  {
       this(activator, wa,bundle, context, webAppContentLocation, pf);
       // webAppConfig is null when the delegated constructor threw before parsing completed, so
       // the flag is dropped in that case.
       if(webAppConfig!=null){
           webAppConfig.setFileServingEnabled(new Boolean(fileServingEnabled));
       }
   }
	
   public BundleDeployedModule(WebContainerActivator activator, WebApplication wa,Bundle bundle, String context, String webAppContentLocation, SAXParserFactory pf)  {
       this.activator = activator;
       contextRoot = context;
       // The class loader is created before the guarded block, so getClassLoader returns it even
       // if every later step fails.
       classLoader = new BundleWebAppClassLoader(bundle);          

       try {
           WebContainerConfiguration wcConfig = new WebContainerConfiguration(activator);
	   wcConfig.setDefaultVirtualHostName(getVirtualHostName());
	   WebContainer wc = (WebContainer)WebContainer.getWebContainer(activator);
	   // Only the first module to get here initializes the container; for later modules this
	   // wcConfig is built but never applied.
	   if(!wc.isInitialized()) wc.initialize(wcConfig);
	   WebXmlParser parser = new WebXmlParser(pf);

	   URL webXml = null;
	   InputStream webXmlStream = null;

	   // Lookup order: with content location "/web", "/web/WEB-INF/web.xml" is tried as a bundle
	   // entry. If that is absent, "/WEB-INF/web.xml" is tried as a bundle resource, and that
	   // fallback ignores the content location.
	   if(webAppContentLocation!=null)
	       webXml = bundle.getEntry(webAppContentLocation+"/WEB-INF/web.xml"); //look below the content location
	   else
	       webXml = bundle.getEntry("/WEB-INF/web.xml"); //look at the bundle root
		   
	   if (webXml==null)  //if no entry exists, look for it as a bundle resource
	       webXml = bundle.getResource("/WEB-INF/web.xml");

	   // Thrown into the catch below, which leaves webAppConfig, webGroup and webApp null.
	   if (webXml==null) throw new Exception("Could not find web.xml");
	   webXmlStream = webXml.openStream();
	   parser.parseWebXml(webXmlStream);
	   webXmlStream.close();
	   webAppConfig = parser.getWebAppConfig();
	   // The group takes its id from the web app configuration, so the group and the app share one
	   // identity.
	   webGroupConfig = new WebGroupConfiguration(webAppConfig.getId());
	   webGroupConfig.setContextRoot(context);
	   webGroupConfig.setVersionID(parser.getVersionID());		

	   // The host is looked up by the same name that was set as the container's default.
	   VirtualHost vhost = (VirtualHost)com.ibm.ws.webcontainer.WebContainer.getWebContainer().getVirtualHost(getVirtualHostName());
	   webGroup = new WebGroup(webGroupConfig.getId(), vhost);

	   Class<?> wasWebApp = null;

	   // Looked up by name, so a missing WebApplicationService class leaves wasWebApp null and
	   // selects the plain BundleWebApp branch.
	   try {
               wasWebApp = Class.forName("com.ibm.osg.webapp.WebApplicationService");
	   } catch (ClassNotFoundException cnf ) {		   
	   }

	   // Legacy services supply their own fixed list of resource paths, which LegacyBundleWebApp
	   // serves instead of enumerating bundle entries.
	   if(wasWebApp!=null && wasWebApp.isInstance(wa)) {
               webApp = new LegacyBundleWebApp(activator, webAppConfig, wa.getServletContextAttributes(), getWebGroup(), bundle, ((WebApplicationService) wa).getResourcePaths(), webAppContentLocation);
	   } else {
               webApp = new BundleWebApp(activator, webAppConfig, wa.getServletContextAttributes(), getWebGroup(), bundle, webAppContentLocation);
	   }

       } catch(Throwable t) {
           // Construction never throws, so callers receive a partly built module and must expect
           // null fields.
           Tr.error(tc, "BundleDeployedModule.Exception_trying_to_start_Web_Application", t);
	   if (tc.isDebugEnabled() ) Tr.debug(tc, "Unable to start webapp", t);
       }
   }

   public com.ibm.ws.webcontainer.webapp.WebAppConfiguration getWebAppConfig(){
       return webAppConfig;
   }

   public WebApp getWebApp() {
       return webApp;
   }

   // all Web modules associate with the default virtualhost
   public String getVirtualHostName() {
       return "default_host";
   }

   /**
    * Builds a new array on each call, holding one host aliased to any host and any port with no
    * MIME entries.
    */
   public com.ibm.ws.http.VirtualHost[] getVirtualHosts() {
       // a single default virtualhost matching any host and port
       Alias alias[] = {new Alias("*","*")};
       MimeEntry mimeEntries[] = new MimeEntry[0];
       com.ibm.ws.http.VirtualHost vh = new com.ibm.ws.http.VirtualHost("defaultHost",alias, mimeEntries);
       return new com.ibm.ws.http.VirtualHost[] {vh };
   }

   public WebGroup getWebGroup() {
       return webGroup;
   }

   public WebGroupConfiguration getWebGroupConfig() {
       return webGroupConfig;
   }

   public String getContextRoot() {
       return contextRoot;
   }

   /**
    * Reads from the parsed configuration, so it depends on web.xml having been parsed.
    */
   public String getDisplayName() {
       return webAppConfig.getDisplayName();
   }
   public String getName(){ 
       return webApp.getName(); 
   }

   public ClassLoader getClassLoader() {
       return classLoader;
   }
}
