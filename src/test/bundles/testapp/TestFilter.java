/*
 * Test filter that tags each request with a filtered attribute and each response with an X-Filter
 * header, both holding its mark init-param, then passes the call on.
 */
package testapp;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

/**
 * Test filter: marks the request and the response with its mark init-param.
 */
public class TestFilter implements Filter {
	private String mark;

	public void init(FilterConfig config) {
		mark = config.getInitParameter("mark");
	}

	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		// Both marks are set before chain.doFilter, so the servlet further down the chain already
		// sees the attribute.
		req.setAttribute("filtered", mark);
		((HttpServletResponse) res).addHeader("X-Filter", mark);
		chain.doFilter(req, res);
	}

	public void destroy() {
	}
}
