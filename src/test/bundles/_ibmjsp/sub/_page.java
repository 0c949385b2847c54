/*
 * Test servlet for the compiled /sub/page.jsp; its fixed reply, without the servlet path, tells a
 * test that the class in the sub package answered.
 */
package _ibmjsp.sub;

import java.io.IOException;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Test data: the precompiled class of /sub/page.jsp.
 */
public class _page extends HttpServlet {
	protected void service(HttpServletRequest req, HttpServletResponse res) throws IOException {
		res.getWriter().print("compiled sub/page.jsp");
	}
}
