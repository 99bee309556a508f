package com.torlavex.cs.filters;

import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.util.ServiceLocator;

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

public class RemoteServiceFilter implements Filter 
{
	static final Logger log = Logger.getLogger(RemoteServiceFilter.class);
	
	public void destroy() 
	{
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) 
				throws IOException, ServletException 
	{
		HttpServletRequest httpRequest = (HttpServletRequest) request;
		HttpServletResponse httpResponse = (HttpServletResponse) response;

		String requestHost = httpRequest.getRemoteHost();

		// If this server is not a remote server then we will not allow the service to be accessed
		if (!ServiceLocator.getServerTypeService().isRemoteServer())
		{
			log.info("Server refused remote server web services request from '" + requestHost + "' because this server" +
					" is not marked as a remote server.");
			httpResponse.sendError(HttpServletResponse.SC_NOT_IMPLEMENTED,
				"Remote web services are only available on a server marked as a remote server.");
			return;
		}
		
		// Requests carrying this header are allowed even without a configured central server
		if(!Boolean.valueOf(httpRequest.getHeader("allowedWithoutCentralConfigured"))) {
			// If this remote server is not configured to communicate with a central server then send an error
			// back indicating why the request was refused.
			if (RemoteServerConfiguration.getInstance().isEmpty())
			{
				log.info("Server refused remote server web services request from '" + requestHost + "' because this server" +
						" is not configured to communicate with a central server.");
				httpResponse.sendError(550, "This remote server is not configured to communicate with a " +
					"central server; request for information denied.");
				return;
			}
		}

		chain.doFilter(httpRequest, httpResponse);
	}

	public void init(FilterConfig filterConfig) throws ServletException {}
}
