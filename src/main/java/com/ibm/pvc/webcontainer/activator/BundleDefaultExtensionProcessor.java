/*
 * Serves static resources of a bundle-based web app. handleRequest builds the path from the
 * servlet path and path info, or from the include attributes during an include. It rejects WEB-INF
 * or META-INF path info, denied patterns and dot or backslash tricks with 403, and looks the path
 * up with getResource. A missing path throws FileNotFoundException, which runs the filters and
 * sends 404. The root "/" either redirects to add a trailing slash or walks the welcome file list.
 * A found resource is served by an inline FileServletWrapper that reads from the BundleWebApp, and
 * the wrapper is then registered as the mapping target for that path.
 */
package com.ibm.pvc.webcontainer.activator;

import com.ibm.ejs.ras.Tr;
import com.ibm.ejs.ras.TraceComponent;
import com.ibm.ejs.sm.client.ui.NLS;
import com.ibm.pvc.webcontainer.extension.JSPLiteExtensionProcessor;
import com.ibm.pvc.webcontainer.security.SecurityViolationException;
import com.ibm.ws.ffdc.FFDCFilter;
import com.ibm.ws.webcontainer.core.Request;
import com.ibm.ws.webcontainer.extension.DefaultExtensionProcessor;
import com.ibm.ws.webcontainer.servlet.FileServletWrapper;
import com.ibm.ws.webcontainer.servlet.ZipFileServletWrapper;
import com.ibm.ws.webcontainer.webapp.WebApp;
import com.ibm.ws.webcontainer.webapp.WebAppDispatcherContext;
import com.ibm.ws.webcontainer.webapp.WebAppRequestDispatcher;
import com.ibm.wsspi.webcontainer.RequestProcessor;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class BundleDefaultExtensionProcessor extends DefaultExtensionProcessor {
	private static final String WEB_INF_DIR = "WEB-INF";
	private static final String META_INF_DIR = "META-INF";
	private static NLS nls = new NLS("com.ibm.ws.webcontainer.resources.Messages");
	
	static TraceComponent tc;

	static {
	 tc = Tr.register(com.ibm.ws.webcontainer.servlet.ServletWrapper.class, "Webcontainer", "com.ibm.ws.webcontainer.resources.Messages");
	 }

	private WebApp webApp;

	public BundleDefaultExtensionProcessor(WebApp webApp) { 
	super(webApp,new HashMap());

		this.webApp = webApp;
	}

	public void handleRequest(ServletRequest req, ServletResponse resp) throws Exception {
	
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) resp;
		String contextPath = _webapp.getContextPath();
		Request cRequest = (Request)WebAppRequestDispatcher.unwrapRequest(req);
		WebAppDispatcherContext dispatchContext = cRequest.getWebAppDispatcherContext();

		try {
			boolean included = false;
			ServletContext context = _webapp;
			StringBuffer filePath = new StringBuffer();
			String attributeForServletPath = null;
			String attributeForPathInfo = null;
			
			 // During an include the request's own servlet path and path info belong to the outer
			 // request, so the include attributes describe the resource to serve.
			 if (request.getAttribute("javax.servlet.include.request_uri") !=null) {
				included = true;
				attributeForServletPath = (String)request.getAttribute("javax.servlet.include.servlet_path");
				attributeForPathInfo = (String)request.getAttribute("javax.servlet.include.path_info");
			 } else {
				attributeForServletPath = request.getServletPath(); 
				attributeForPathInfo = request.getPathInfo();
 			 }

			// E.g. servlet path "/docs" and path info "/a.html" give "/docs/a.html"; a null path
			// info leaves just the servlet path.
			filePath.append(attributeForServletPath);
			if (attributeForPathInfo!=null) {
				filePath.append(attributeForPathInfo);
				// Only path info is checked, as a case-sensitive substring anywhere, e.g.
				// "/x/WEB-INF/web.xml" is refused with 403.
				if (attributeForPathInfo.indexOf(WEB_INF_DIR)!=-1 || attributeForPathInfo.indexOf(META_INF_DIR)!=-1) {
					response.sendError(HttpServletResponse.SC_FORBIDDEN, MessageFormat.format(nls.getString("File.not.found", "File not found: {0}"), filePath.toString()));
					return; 
				}
			}
			// denyPatterns comes from the superclass; a non-null match means the path is denied.
			Object denyPattern = denyPatterns.match(filePath.toString());
			if (denyPattern != null) {
				if (tc.isDebugEnabled()) {
					Tr.debug(tc, "Attempted to serve URI that matches denied URL pattern URI =[" + filePath + "] matched [" + denyPattern + "]");
				}
				response.sendError(HttpServletResponse.SC_FORBIDDEN, MessageFormat.format(nls.getString("File.not.found", "File not found: {0}"), filePath.toString()));
				return; 
			}
			URL webFile = null;
			// The root path is never looked up, so "/" always takes the redirect or welcome file
			// branch.
			if (!filePath.toString().equals("/")) {
				webFile = context.getResource(filePath.toString());
			}
				if (webFile ==null) {
				if (!filePath.toString().equals("/")) {
				// was not found in webapp.getResource()
				throw new FileNotFoundException(filePath.toString().indexOf(WebApp.DIR_BROWSING_MAPPING)!=-1 ? "Directory browsing not enabled" : filePath.toString());
				}else {
					// root of the web app: redirect to add a trailing slash, or serve a welcome file
					String requestURL = null;
					if (contextPath.equals(webApp.getContextPath())) {
						requestURL = getURLWithRequestURIEncoded(request).toString();
						if (!requestURL.endsWith("/") && !included) {
							String redirectURL = requestURL + "/";
							String query = request.getQueryString();
							if (query != null)
								redirectURL = redirectURL + "?" + query;
			
							response.sendRedirect(response.encodeRedirectURL(redirectURL));
							return;
						}
						if(welcomeFileList!= null && welcomeFileList.size() != 0) { 
							String welcomeFileName = null;
							Iterator welcomeFileIterator = welcomeFileList.iterator();
							while (welcomeFileIterator.hasNext()) {
								welcomeFileName = (String) welcomeFileIterator.next();
								// A leading slash is dropped so the name can be joined to "/",
								// e.g. "/index.html" becomes the candidate "/index.html" rather
								// than "//index.html".
								if (welcomeFileName.charAt(0)=='/') {
									welcomeFileName = welcomeFileName.substring(1);
								}
								// A candidate that exists as a resource is served or redirected
								// to, and no later candidate is tried.
								if (context.getResource(filePath.toString() + welcomeFileName)!=null) {
									if (redirectToWelcomeFile) {
										String query = "";
										if (request.getQueryString()!=null)
											query = "?" + request.getQueryString();
			
										// The redirect is relative to the slash-terminated URL,
										// e.g. "index.html?q=1".
										String welcomePathToBeRedirected = removeLeadingSlashes(filePath.toString());
										if (welcomePathToBeRedirected==null) {
											welcomePathToBeRedirected = "";
										}
										response.sendRedirect(response.encodeRedirectURL(welcomePathToBeRedirected + welcomeFileName + query));
									} else {
										String welcomePathToBeRedirected = filePath.toString() + welcomeFileName;
										// E.g. context "/app" gives request URI "/app/index.html",
										// while the root context "/" gives "/index.html"; the
										// request is then mapped again through the web app.
										dispatchContext.setRequestURI(contextPath.equals("/") ? welcomePathToBeRedirected : contextPath + welcomePathToBeRedirected);
										dispatchContext.setPathElements(welcomePathToBeRedirected, null);
										_webapp.getRequestMapper().map(cRequest).handleRequest(request, response);
									}
									return;
								} else {
									// With no resource, a candidate can still be served by a
									// mapped servlet or JSP, so the mapper decides.
									RequestProcessor requestProcessor = _webapp.getRequestMapper().map(filePath.toString() + welcomeFileName);
									// A DefaultExtensionProcessor means no servlet claims the
									// name, so the next welcome file is tried.
									if (requestProcessor instanceof DefaultExtensionProcessor) {
										// not served by a servlet, try the next welcome file
										continue;
									} else if(requestProcessor instanceof JSPLiteExtensionProcessor) {								
										JSPLiteExtensionProcessor extProc = (JSPLiteExtensionProcessor)requestProcessor;
										// A JSP candidate is used only if the JSP processor
										// reports it available.
										if (!extProc.isAvailable(filePath.toString() + welcomeFileName))
										{
											continue;
										}
									}
									
									if (redirectToWelcomeFile) {
										String query = "";
										if (request.getQueryString()!=null)
											query = "?" + request.getQueryString();
										String welcomePathToBeRedirected = removeLeadingSlashes(filePath.toString());
										if (welcomePathToBeRedirected==null) {
											welcomePathToBeRedirected = "";
										}
										response.sendRedirect(response.encodeRedirectURL(welcomePathToBeRedirected + welcomeFileName + query));
									} else {
										String welcomePathToBeRedirected = filePath.toString() + welcomeFileName;
										dispatchContext.setRequestURI(contextPath.equals("/") ? welcomePathToBeRedirected : contextPath + welcomePathToBeRedirected);
										dispatchContext.setPathElements(welcomePathToBeRedirected, null);
										_webapp.getRequestMapper().map(cRequest).handleRequest(request, response);
									}
									return;
								}
							}
						}				
					}
					// Reached when no welcome file was usable, or when the two context paths
					// differ.
					response.sendError(HttpServletResponse.SC_NOT_FOUND, nls.getString("File.not.found", "File not found"));					
				}
			} 
			else
			{
				String pathInTheServletContext  = filePath.toString();
				// Reject paths containing ".." (other than those starting with "/..."), a trailing
				// backslash, or a request URI ending in "."
				if ((pathInTheServletContext.lastIndexOf("..")!=-1  && !pathInTheServletContext.startsWith("/...")) || pathInTheServletContext.endsWith("\\") || request.getRequestURI().endsWith(".")) {
					response.sendError(HttpServletResponse.SC_FORBIDDEN, MessageFormat.format(nls.getString("File.not.found", "File not found: {0}"), request.getPathInfo()));
					return;
				}

				final BundleWebApp bundleWebApp = (BundleWebApp) webApp;
				final String finalPath = filePath.toString();
				// serves the file from the bundle
				FileServletWrapper fileServletWrapper = new FileServletWrapper(webApp, this) {
					protected int getContentLength() {
						// Stays 0 when the resource is missing or any exception occurs.
						int contentLength = 0;
						try {
							
							URL bundleFile = bundleWebApp.getResource(finalPath);
							if (bundleFile != null)
								contentLength = bundleFile.openConnection().getContentLength();
						} catch (Exception ee) {
							//Ignore any exceptions; just return 0 as content length, and let connection fail
						}
						return contentLength;
					}
					
					public void handleRequest(ServletRequest request, ServletResponse response) throws Exception {
						// Obtains the dispatch context from the unwrapped request so both entry
						// points share the security handling below.
						handleRequest(request, response, ((Request)WebAppRequestDispatcher.unwrapRequest(request)).getWebAppDispatcherContext());
					}
					
					public void handleRequest(ServletRequest req, ServletResponse resp, WebAppDispatcherContext webAppDispatchContext) throws Exception {
						HttpServletRequest sreq=(HttpServletRequest)req;
						HttpServletResponse sresp=(HttpServletResponse)resp;
						try {
							// Security pre and post steps run only when the dispatch context
							// enforces security; postInvoke runs even when preInvoke or the handler throws.
							if(webAppDispatchContext.isEnforceSecurity())
								// this will handle security permission check and also login processing.
								bundleWebApp.getSecurityCollaborator().preInvoke(sreq, sresp);

							super.handleRequest(sreq, sresp, webAppDispatchContext);
						} catch(SecurityViolationException e) {
							// A security violation renders its own response instead of
							// propagating.
							e.processException(sreq, sresp);
						} finally {
							// Runs in finally, so post-processing happens even if preInvoke or the
							// handler throws.
							if(webAppDispatchContext.isEnforceSecurity())
								// notify security collaborator to do clean up
								bundleWebApp.getSecurityCollaborator().postInvoke();
						}
					}
					protected InputStream getInputStream()throws IOException{
						return bundleWebApp.getResourceAsStream(finalPath);
					}
					protected long getLastModified() {
						try {
							URL bundleFile = bundleWebApp.getResource(finalPath);
							if (bundleFile != null)
								return bundleFile.openConnection().getLastModified();
						} catch (MalformedURLException e) {
							Tr.error(BundleDefaultExtensionProcessor.tc, "Resource may not exist", e);
						} catch (IOException e) {
							Tr.error(BundleDefaultExtensionProcessor.tc, "Resource does not exist", e);							
						}
						// A missing or unreadable resource reports the current time, so it always
						// looks freshly modified.
						return System.currentTimeMillis();
					}
					// Ignored, so the wrapper's parent context is never changed.
					public void setParent(IServletContext parentContext){}
				};
				// The whole path becomes the servlet path with null path info before serving.
				dispatchContext.setPathElements(filePath.toString(), null);
				fileServletWrapper.handleRequest(request,response);
				try {
					// Later requests for this path map straight to the wrapper; a registration
					// failure is ignored because this request has already been served.
					_webapp.addMappingTarget(filePath.toString(), fileServletWrapper);
				} catch (Exception e) {					
				}
			}

		} catch (FileNotFoundException fnfe) {
			// Filters run with no target servlet before the 404, so they still see requests for
			// missing files.
			invokeFilters(request, response, null);
	 		FFDCFilter.processException(fnfe, "com.ibm.ws.webcontainer.servlet.SimpleFileServlet.doGet", "312", this);
			try {
				response.sendError(HttpServletResponse.SC_NOT_FOUND, MessageFormat.format(nls.getString("File.not.found", "File not found: {0}"),fnfe.getMessage()));
			} catch (Exception ee) {
			}
		}
	}
	
	/**
	 * Always throws; this class builds its wrapper inline in handleRequest instead.
	 */
	protected FileServletWrapper getStaticFileWrapper(IServletContext webapp,DefaultExtensionProcessor defaultprocessor,File file)
	{
	   //should never get here
		throw new RuntimeException("Should never get called");
	}

	/**
	 * Always throws, like getStaticFileWrapper, because this class serves resources from the
	 * bundle and not from zip entries.
	 */
	protected ZipFileServletWrapper getZipFileWrapper(IServletContext webapp, DefaultExtensionProcessor defaultprocessor,ZipFile zipFile,ZipEntry entry)
	{
		//should never get here
	   throw new RuntimeException("Should never get called");
	}
}
