package com.torlavex.cs.filters;

import com.torlavex.cs.util.PTUtility;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

/**
 * Used in this context to set the x-ua-compatible header for the response.
 * Value for this heade should be set as per the allowed values for modern browser.
 * e.g. IE=edge or IE=11 / IE=10 etc.
 */
public class IEEmulateFilter implements Filter {

	static final Logger log = Logger.getLogger(IEEmulateFilter.class);

	private String emulateMode;

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {

		String headerValue = filterConfig.getInitParameter("emulateMode");
		if (headerValue != null && !headerValue.isEmpty()) {
			emulateMode = headerValue;
		}
		else {
			emulateMode = "IE=10";
		}
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {

		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		try {
			if (isRequestFromIE11(httpRequest)) {
				if (httpResponse.containsHeader("X-UA-Compatible")) {
					httpResponse.setHeader("X-UA-Compatible", emulateMode);
				}
				else {
					httpResponse.addHeader("X-UA-Compatible", emulateMode);
				}
				if (PTUtility.getDebug()) {
					log.error("Setting header 'X-UA-Compatible' to :" + emulateMode);
				}
			}
		} catch (Exception e) {
			if (PTUtility.getDebug()) {
				log.error("Error while setting IE compatibility header for the client.");
			}
		}

		chain.doFilter(request, httpResponse);
	}

	@Override
	public void destroy() {
	}

	/**
	 * Identifies IE version from client user-agent.
	 *
	 * @param request HTTP Servlet request object.
	 *
	 * @return boolean - true if IE 11.0 or IE 7.0, false otherwise.
	 */
	private boolean isRequestFromIE11(HttpServletRequest request) {
		try {
			String agent = request.getHeader("User-Agent");
			if (agent == null || agent.isEmpty()) {
				return false;
			}
			if (agent.contains("rv:11.0") || agent.contains("compatible; MSIE 7.0;")) {
				return true;
			}
			else {
				return false;
			}
		} catch (Exception e) {
			if (PTUtility.getDebug()) {
				log.error("Error while identifying user agent from client.");
			}
			return false;
		}
	}
}
