/*
 * Supplies the web container's settings: a single "default_host" virtual host with a wildcard
 * alias, plus MIME mappings that are loaded lazily on first request and then cached. The
 * properties file is taken from the path in the system property
 * "com.ibm.pvc.webcontainer.mimemap.configfile", tried as given, then under the working directory,
 * then as the plugin's mimemap.properties. Without that property, mimemap.properties is read from
 * the bundle. Each entry becomes a MimeEntry whose value is split on ':'. Any failure is logged
 * and leaves an empty array rather than null.
 */
package com.ibm.pvc.webcontainer;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.pvc.webcontainer.activator.WebContainerActivator;
import com.ibm.pvc.webcontainer.activator.WebContainerUtil;
import com.ibm.ws.http.Alias;
import com.ibm.ws.http.MimeEntry;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;
import java.util.StringTokenizer;

import org.osgi.framework.Bundle;

public class WebContainerConfiguration extends com.ibm.ws.webcontainer.WebContainerConfiguration {
	protected static TraceComponent tc = Tr.register(WebContainerConfiguration.class,
			"PvC Web Container Shell", "com.ibm.pvc.webcontainer.resources.messages");
	private WebContainerActivator  activator;
	private MimeEntry[] mimeEntries;
	public WebContainerConfiguration(WebContainerActivator activator) {
		this.activator = activator;
	}
	public com.ibm.ws.http.VirtualHost[] getVirtualHosts() {
        // The same wildcard alias is built on every call, so each call returns a new host array.
        Alias alias = new Alias("*", "*");
		MimeEntry[] mimes = this.getMimeMappings();
		Alias[] aliases = {alias};
		com.ibm.ws.http.VirtualHost host = new com.ibm.ws.http.VirtualHost("default_host", aliases, mimes);
		com.ibm.ws.http.VirtualHost[] hosts = {host};
		return hosts;	
	}
	
	public MimeEntry[] getMimeMappings() {
		// Loaded at most once unless setMimeMappings replaces the cached array; a failed load
		// still caches an empty array, so it is not retried.
		if(mimeEntries == null) {
			loadMimeMappings();
		}
		return mimeEntries;
	}
	
	public void setMimeMappings(MimeEntry[] mimeMappings) {
		mimeEntries = mimeMappings;
	}

	private void loadMimeMappings() 
	{
		InputStream in = null;
		File file = null;
		Properties mimeTypes = new Properties();
		String configMimeFile = System.getProperty("com.ibm.pvc.webcontainer.mimemap.configfile");
		if(configMimeFile != null) {
			//this is where we look if the system property is specified
			if(!configMimeFile.startsWith("/") && configMimeFile.indexOf('\\') == -1) {
				configMimeFile = "/" + configMimeFile;
			}
			file = new File(configMimeFile);
			if(!file.exists() && !file.isFile()){
				//Now we will prepend the current working directory and check for the file
				//if we dont find a file then we will attempt to use the default
				String cwd = (new File("")).getAbsolutePath();
				// E.g. a working directory "/opt/app" gives "/opt/app/conf/mime.properties".
				file = new File(cwd + configMimeFile);
				if(!file.exists() && !file.isFile()) {
					Tr.info(tc, "WebContainerConfiguration.Unable_to_locate_MIMEMapping_configuration_file");
					String pluginDir = WebContainerUtil.getPluginLocation(activator);
					// The plugin location is joined to the file name with no separator added, so
					// it must already end with one.
					file = new File(pluginDir + "mimemap.properties");
				}
			}
			try {
				FileInputStream fin = new FileInputStream(file);
				try {
					mimeTypes.load(fin);
				} finally {
					fin.close();
				}
			} catch (Throwable t) {
				Tr.error(tc, "WebContainerConfiguration.Unable_to_load_MIME_Mappings", t);
				mimeEntries = new MimeEntry[0];
			}
		} else {
			try {
				Bundle bundle = activator.context.getBundle();
				URL url = bundle.getEntry("mimemap.properties");
				if ( url == null )
					// try the class loader
					url = bundle.getResource("mimemap.properties");
				in = url.openStream();	       
				try {
					mimeTypes.load(in);
				} finally {
					in.close();
				}
			} catch (Throwable t) {
				Tr.error(tc, "WebContainerConfiguration.Unable_to_load_MIME_Mappings", t);
				mimeEntries = new MimeEntry[0];
			}
		}
		try	{
			// Runs even after a load failure, so whatever was loaded, possibly nothing, is
			// converted and replaces the empty array set above.
			mimeEntries = new MimeEntry[mimeTypes.size()];
			int i = 0;
			String key, value;
			// i advances for every key, including skipped ones, so a skipped key leaves its slot
			// null.
			for (Enumeration e = mimeTypes.keys(); e.hasMoreElements(); i++) {
				key = (String)e.nextElement();
				value = (String)mimeTypes.get(key);
				if (key == null || value == null)
					continue;

				if (value.indexOf(':') != -1) {
						// StringTokenizer drops empty tokens, so "a::b" yields {"a", "b"} and a
						// value without ':' yields a one-element array below.
						StringTokenizer st = new StringTokenizer(value, ":");
						String[] values = new String[st.countTokens()];
						for (int x=0; st.hasMoreTokens(); x++)
							values[x] = st.nextToken();

						mimeEntries[i] = new MimeEntry(key, values);
				} else {
					mimeEntries[i] = new MimeEntry(key, new String[] {value});	
				}
			}
		} catch (Throwable t) {
			Tr.error(tc, "WebContainerConfiguration.Unable_to_load_MIME_Mappings", t);
			mimeEntries = new MimeEntry[0];
		}
	}
}
