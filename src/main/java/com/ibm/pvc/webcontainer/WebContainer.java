/*
 * A single container instance, built by getWebContainer, that sets up a request thread pool and
 * then registers virtual hosts in the request mapper under "hostname:port" keys. initialize must
 * run before requests are served. It creates the pool, runs the superclass setup and loads the
 * hosts, and only then marks the container ready. Each thread keeps one connection context in a
 * ThreadLocal and reuses it, since releasing a context does nothing. An alias for localhost is
 * also registered under the machine's own host name and IP address.
 */
package com.ibm.pvc.webcontainer;

import com.ibm.pvc.webcontainer.activator.WebContainerActivator;
import com.ibm.pvc.webcontainer.security.AuthEngine;
import com.ibm.pvc.webcontainer.security.UserAdminAuthEngine;
import com.ibm.ws.container.Container;
import com.ibm.ws.http.Alias;
import com.ibm.ws.util.ThreadPool;
import com.ibm.ws.webcontainer.VirtualHostConfigurationHelper;
import com.ibm.ws.webcontainer.srt.SRTConnectionContext;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class WebContainer extends com.ibm.ws.webcontainer.WebContainer {
    private WebContainerActivator activator;
    private static UserAdminAuthEngine authEngine = null;
	private boolean initialized = false;
	private static ThreadLocal _threadLocal = new ThreadLocal();

	private WebContainer(WebContainerActivator activator, String name, Container base) {
		super(name, base);
		this.activator = activator;
	}

	public void initialize(WebContainerConfiguration config) {
		// Assigned before super.initialize, so the pool already exists while the superclass
		// initializes.
		threadPool = new ThreadPool("HttpServer", 5, 20);
		super.initialize(config);
		this.loadVirtualHosts(config);	
		// Set only after every host is loaded, so a RuntimeException from loadVirtualHosts leaves
		// the container reporting not initialized.
		initialized = true;
	}
	
	protected com.ibm.ws.webcontainer.srt.SRTConnectionContext getConnectionContext() {
		// One context per thread, created on that thread's first request and reused for all later
		// ones.
		com.ibm.pvc.webcontainer.srt.SRTConnectionContext cc = (com.ibm.pvc.webcontainer.srt.SRTConnectionContext) _threadLocal.get();
		if (cc == null) {
			cc = new com.ibm.pvc.webcontainer.srt.SRTConnectionContext();
			_threadLocal.set(cc);
		}
		return cc;
	}
	
	/**
	 * Intentionally empty: the per-thread context stays in the ThreadLocal for reuse.
	 */
	protected void releaseConnectionContext(SRTConnectionContext cc) {
	}
	
	
	/**
	 * Parses the VirtualHosts contained in the configuration object and loads each one
	 * into the request mapper.
	 * 
	 * @param config
	 */
	protected void loadVirtualHosts(WebContainerConfiguration config) {
		com.ibm.ws.http.VirtualHost[] hosts = config.getVirtualHosts();
		VirtualHost newHost;
		for (int i=0; i<hosts.length; i++) {
			com.ibm.ws.http.VirtualHost host = hosts[i];

			newHost = new VirtualHost(host.getName(), this);
			newHost.setName(host.getName());
			newHost.init(VirtualHostConfigurationHelper.createConfiguration(host));

			Alias[] aliases = host.getAliases();
			StringBuffer buff = new StringBuffer();
			String hostname, port;
			String localHostName = null, localIp = null;

			for (int a=0; a<aliases.length; a++) {
				Alias alias = aliases[a];
				// Lowercasing keeps mapping keys case-insensitive, e.g. alias "MyHost" with port
				// "9080" becomes key "myhost:9080".
				hostname = alias.getHostname().toLowerCase();
				port = alias.getPort();
				if (port==null) {
					// An alias without a port falls back to the activator's "http.port" setting.
					port = activator.config.get("http.port").toString();
				}
				
				buff.setLength(0);
				buff.append(hostname).append(":").append(port);

				try {
					// A failure to map the alias itself is fatal and aborts loading the remaining
					// hosts.
					requestMapper.addMapping(buff.toString(), newHost);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
				if (hostname.equalsIgnoreCase("localhost")) {
					// if the host equals localhost, we should also map the actual host name/ip
					buff.setLength(0);
					
					InetAddress localMachine = null;
					try {
						// If the local host cannot be resolved, localMachine stays null and only
						// the "localhost:port" key is registered.
						localMachine = InetAddress.getLocalHost();
					} catch (UnknownHostException uhe) {
					}

					if (localMachine!=null) {
						//	try to map the host name
						localHostName = localMachine.getHostName();
						buff.append(localHostName.toLowerCase()).append(":").append(port);
						try {
							// A failure to map the machine name is ignored, whereas a failure to
							// map the IP below is fatal.
							requestMapper.addMapping(buff.toString(), newHost);
						} catch (Exception e) {}
						
						//	try to map the ip address
						buff.setLength(0);
						localIp = localMachine.getHostAddress();
						buff.append(localIp.toLowerCase()).append(":").append(port);
						try {
							requestMapper.addMapping(buff.toString(), newHost);
						} catch (Exception e) {
							throw new RuntimeException(e);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Tests whether the WebContainer has been initialized.
	 * @return boolean indicating whether the WebContainer has been initialized
	 */
	public boolean isInitialized() {
		return initialized;
	}
	
	public static com.ibm.ws.webcontainer.WebContainer getWebContainer(WebContainerActivator activator) {
		// Lazily created on the first call; later calls return the existing instance and ignore
		// their activator argument.
		if (self==null) {
			self = new WebContainer(activator, "Was.webcontainer", null);
		}
		return self;
	}
	public static AuthEngine getAuthEngine() {
		// Created on first use and shared by every caller afterwards.
		if (authEngine==null) authEngine = new UserAdminAuthEngine();
		return authEngine;
	}
}
