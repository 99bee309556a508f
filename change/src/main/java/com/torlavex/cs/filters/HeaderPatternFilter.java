/*
 * Adds a fixed set of response headers to every request that passes through the filter. init
 * copies each filter init parameter into a name-to-value map. doFilter adds every pair to the
 * response and then hands control to the rest of the chain, so init must fill the map before any
 * request arrives.
 */
package com.torlavex.cs.filters;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Used in this context to set header pattern for the response.
 */
@Version("%full_filespec: HeaderPatternFilter.java,1:java:W#1 %")
public class HeaderPatternFilter implements Filter {
	
	static final Logger log = Logger.getLogger(HeaderPatternFilter.class);

	/**
	 * Keyed by header name; filled once in init and only read afterwards.
	 */
	private HashMap<String, String> headers;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		headers = new HashMap<String, String>();
		
		Enumeration<String> parameterNames = filterConfig.getInitParameterNames();
		 while (parameterNames.hasMoreElements()) {
			 String nameItem = parameterNames.nextElement();
			 String valueItem = filterConfig.getInitParameter(nameItem);
			 headers.put(nameItem, valueItem);
		 }
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) 
			throws IOException, ServletException {
		
		HttpServletResponse httpResponse = (HttpServletResponse) response;
		
		try {
			for (String header : headers.keySet()) {
				// addHeader appends rather than replaces, so a header already on the response ends
				// up with a second value.
				httpResponse.addHeader(header, headers.get(header));
			}
		} catch (Exception e) {
			if (PTUtility.getDebug()) {
				log.error("Error while adding header to response.");
			}
		}
		
		// Runs even when adding headers failed, so a header error never blocks the request.
		chain.doFilter(request, httpResponse);
	}

	@Override
	public void destroy() {
		
	}
}
