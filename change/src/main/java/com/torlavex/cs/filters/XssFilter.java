/*
 * Hides request parameters whose values match a markup pattern from code that lists parameter
 * names. The pattern is compiled once in init and shared by every request. doFilter wraps each
 * request in XssFilteredRequest, which rebuilds the name list on each call to getParameterNames.
 * Only that enumeration is overridden, so the other parameter accessors behave as in the wrapper
 * base class.
 */
package com.torlavex.cs.filters;

import com.torlavex.cm.annotations.Version;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.log4j.Logger;

/**
 * Used in this context to guard against cross-site scripting (XSS). 
 * This filter wraps the request and hides parameters whose values match a markup pattern.
 */
@Version("%full_filespec: XssFilter.java,2:java:W#1 %")
public class XssFilter implements Filter {
	
	static final Logger log = Logger.getLogger(XssFilter.class);
	
	private Pattern pattern;

	@Override
	public void destroy() {
		
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) 
			throws IOException, ServletException {		
		
		// The response is passed on unchanged; only the request is wrapped.
		chain.doFilter(new XssFilteredRequest(request, pattern), response);
	}

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		
		pattern = Pattern.compile("/((\\\\%3C)|<)((\\\\%2F)|\\/)*[a-z0-9\\%]+((\\\\%3E)|>)\\/ix");
	}
	
	/**
	 * Holds the same Pattern instance that init compiled, so every wrapper applies one shared
	 * rule.
	 */
	private static class XssFilteredRequest extends HttpServletRequestWrapper {
		private final Pattern pattern;

		public XssFilteredRequest(ServletRequest request, Pattern pattern)
        {
            super((HttpServletRequest)request);
            this.pattern = pattern;
        }

		@Override
		@SuppressWarnings("unchecked")
		public Enumeration<String> getParameterNames() {
			
			// Names are first copied into a list so each value can be tested while a new
			// enumeration is built.
			List<String> names = Collections.list(super.getParameterNames());
			List<String> filtered = new ArrayList<String>();
			for (String name : names ) {
				String parameter = super.getParameter(name);
				// matches() must cover the whole value, not just part of it; a name whose value
				// matches is left out and logged instead.
				if(!pattern.matcher(parameter).matches()) {
					filtered.add(name);
				} else {
					log.info(name + " parameter is infected.");
				}
			}
			
			return Collections.enumeration(filtered);
		}
	}

}
