/*
 * Test servlet for the compiled /index.jsp: it prints a fixed text followed by the request's
 * servlet path, so a test can check which path mapped here.
 */
package _ibmjsp;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test data: the precompiled class of /index.jsp.
 */
public class _index extends HttpServlet {
	protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
		res.getWriter().print("compiled index.jsp at " + req.getServletPath());
	}
}
