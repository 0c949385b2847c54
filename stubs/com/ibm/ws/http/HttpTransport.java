package com.ibm.ws.http;

import com.ibm.ws.webcontainer.http.HttpServer;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyStore;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

/**
 * Stand-in for the host web container's HTTP transport: it listens on its port through the JDK's
 * HTTP server, or its HTTPS server when SSL settings are given (the com.ibm.ssl.* key and trust
 * stores, protocol and client authentication; the JDK's own provider serves every context
 * provider name).
 */
public class HttpTransport {
	private int port;
	private com.sun.net.httpserver.HttpServer server;

	public void setPort(String port) {
		this.port = Integer.parseInt(port);
	}

	public void initialize(HttpServer httpServer, Properties properties, Properties ssl) throws Exception {
		InetSocketAddress address = new InetSocketAddress(port);
		if (ssl == null) {
			server = com.sun.net.httpserver.HttpServer.create(address, 0);
		} else {
			String protocol = ssl.getProperty("com.ibm.ssl.protocol", "TLS");
			SSLContext context = SSLContext.getInstance(protocol.equals("SSL_TLS") ? "TLS" : protocol);
			context.init(keyManagers(ssl), trustManagers(ssl), null);
			final boolean clientAuth = Boolean.valueOf(ssl.getProperty("com.ibm.ssl.clientAuthentication")).booleanValue();
			HttpsServer https = HttpsServer.create(address, 0);
			https.setHttpsConfigurator(new HttpsConfigurator(context) {
				public void configure(HttpsParameters params) {
					javax.net.ssl.SSLParameters p = getSSLContext().getDefaultSSLParameters();
					p.setNeedClientAuth(clientAuth);
					params.setSSLParameters(p);
				}
			});
			server = https;
		}
		server.createContext("/", httpServer);
		server.setExecutor(httpServer.getThreadPool());
		server.start();
	}

	private static KeyStore load(Properties ssl, String prefix) throws Exception {
		KeyStore store = KeyStore.getInstance(ssl.getProperty(prefix + "Type", KeyStore.getDefaultType()));
		try (InputStream in = new URL(ssl.getProperty(prefix)).openStream()) {
			store.load(in, ssl.getProperty(prefix + "Password").toCharArray());
		}
		return store;
	}

	private static javax.net.ssl.KeyManager[] keyManagers(Properties ssl) throws Exception {
		KeyManagerFactory f = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		f.init(load(ssl, "com.ibm.ssl.keyStore"), ssl.getProperty("com.ibm.ssl.keyStorePassword").toCharArray());
		return f.getKeyManagers();
	}

	private static javax.net.ssl.TrustManager[] trustManagers(Properties ssl) throws Exception {
		TrustManagerFactory f = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		f.init(load(ssl, "com.ibm.ssl.trustStore"));
		return f.getTrustManagers();
	}

	public void shutdown(boolean immediate) {
		if (server != null)
			server.stop(immediate ? 0 : 1);
		server = null;
	}
}
