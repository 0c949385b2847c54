/*
 * Test servlet whose reply shows a test what the container handed it: names, paths, init
 * parameters, context attributes, filter and listener marks, include data, security answers and
 * resource paths. Parameters are checked in a fixed order, so the first one present decides.
 */
package testapp;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Locale;
import java.util.TreeSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test servlet: prints what it sees; the parameters error, throw, npe (counted in testapp.npe),
 * forward, include and locale make it do those things.
 */
public class EchoServlet extends HttpServlet {
	/**
	 * Records per servlet name that init ran, so a test can tell whether the container loaded this
	 * servlet.
	 */
	public void init() {
		System.setProperty("testapp.init." + getServletName(), "loaded");
	}

	protected void service(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
		if (req.getParameter("error") != null) {
			// For example error=404 sends that status and ends; a non-numeric value makes parseInt
			// throw NumberFormatException.
			res.sendError(Integer.parseInt(req.getParameter("error")));
			return;
		}
		if (req.getParameter("throw") != null)
			throw new IllegalStateException("thrown");
		if (req.getParameter("npe") != null) {
			// Bumps a JVM-wide counter before throwing, e.g. from 0 to 1 on the first hit, so a
			// test can count the calls.
			System.setProperty("testapp.npe", String.valueOf(Integer.getInteger("testapp.npe", 0) + 1));
			throw new NullPointerException("npe");
		}
		if (req.getParameter("forward") != null) {
			req.getRequestDispatcher(req.getParameter("forward")).forward(req, res);
			return;
		}
		// Set before getWriter, since the servlet API lets setLocale change the response charset
		// only until the writer is obtained.
		if (req.getParameter("locale") != null)
			res.setLocale(new Locale(req.getParameter("locale")));
		res.setContentType("text/plain");
		PrintWriter out = res.getWriter();
		out.println("servlet=" + getServletName() + " path=" + req.getServletPath() + " info=" + req.getPathInfo() + " greeting=" + getInitParameter("greeting")
				+ " site=" + getServletContext().getInitParameter("site") + " color=" + getServletContext().getAttribute("color") + " listener="
				+ getServletContext().getAttribute("listener") + " filtered=" + req.getAttribute("filtered") + " included="
				+ req.getAttribute("javax.servlet.include.servlet_path") + " user=" + req.getRemoteUser() + " principal="
				+ (req.getUserPrincipal() == null ? null : req.getUserPrincipal().getName()) + " admin=" + req.isUserInRole("admin") + " auth="
				+ req.getAuthType() + " paths=" + new TreeSet(getServletContext().getResourcePaths("/")));
		if (req.getParameter("include") != null) {
			// Flushes the echo line first so it is written ahead of the included output.
			out.flush();
			req.getRequestDispatcher(req.getParameter("include")).include(req, res);
		}
	}
}
