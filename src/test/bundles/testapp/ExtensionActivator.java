/*
 * Test bundle activator that registers one ExtensionFactory with no service properties; for each
 * servlet context it is given, the factory returns a processor claiming *.ext that prints the
 * context's name and the request's servlet path.
 */
package testapp;

import com.ibm.wsspi.webcontainer.extension.ExtensionFactory;
import com.ibm.wsspi.webcontainer.extension.ExtensionProcessor;
import com.ibm.wsspi.webcontainer.servlet.IServletContext;

import java.util.Collections;
import java.util.List;

import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;

/**
 * Test bundle activator: registers an ExtensionFactory whose processors answer "*.ext" requests.
 */
public class ExtensionActivator implements BundleActivator {
	public void start(BundleContext context) {
		context.registerService(ExtensionFactory.class.getName(), new ExtensionFactory() {
			// servletContext is final so the anonymous processor can capture it; each processor
			// thus reports the context it was made for.
			public ExtensionProcessor createExtensionProcessor(final IServletContext servletContext) {
				return new ExtensionProcessor() {
					public void handleRequest(ServletRequest req, ServletResponse res) throws Exception {
						res.getWriter().print("extension " + servletContext.getServletContextName() + " " + ((HttpServletRequest) req).getServletPath());
					}

					public List getPatternList() {
						return Collections.singletonList("*.ext");
					}
				};
			}

			// The factory and each processor it makes list the same single pattern, *.ext.
			public List getPatternList() {
				return Collections.singletonList("*.ext");
			}
		}, null);
	}

	public void stop(BundleContext context) {
	}
}
