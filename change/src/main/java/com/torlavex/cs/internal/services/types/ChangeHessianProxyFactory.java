/*
 * Hessian client proxy factory whose connections get a read timeout of at least the configured
 * minutes, a Hessian content type and any extra request headers given at construction.
 * openConnection builds each connection in that order, so a supplied header can replace the
 * content type. isSocketTimeoutException walks an exception's cause chain.
 */
package com.torlavex.cs.internal.services.types;

import com.caucho.hessian.client.HessianProxyFactory;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class ChangeHessianProxyFactory extends HessianProxyFactory
{

	static final Logger logger = Logger
			.getLogger(ChangeHessianProxyFactory.class);

	private Map<String, String> properties;

	public ChangeHessianProxyFactory(Map<String, String> properties)
	{
		super();
		// Copies the map, so later changes to the caller's map do not alter the headers; a null
		// map throws NullPointerException here.
		this.properties = new HashMap<String, String>(properties);
	}

	public ChangeHessianProxyFactory()
	{
		// Without a map, openConnection adds no extra headers.
		properties = null;
	}

	@Override
	protected URLConnection openConnection(URL url) throws IOException
	{
		URLConnection connection = url.openConnection();
		connection.setDoOutput(true);

		// Use the larger of the factory's read timeout and the configured
		// network_read_timeout_mins setting (in minutes).
		connection.setReadTimeout((int) Math.max(
				getReadTimeout(),
				ServiceLocator.appSettings().getAbsLong(
						"network_read_timeout_mins", 6) * 60 * 1000));

		connection.setRequestProperty("Content-Type", "x-application/hessian");

		if (properties != null)
		{
			for (String property : properties.keySet())
			{
				// These run after Content-Type is set, so a "Content-Type" key overrides it.
				connection.setRequestProperty(property, properties
						.get(property));
			}
		}

		return connection;
	}

	/**
	 * Checks whether the given exception or any of its causes is a
	 * SocketTimeoutException.
	 */
	public static boolean isSocketTimeoutException(Exception ex)
	{
		Throwable scan = ex;
		while (scan != null)
		{
			if (scan instanceof SocketTimeoutException)
			{
				return true;
			}

			// Stops at the first SocketTimeoutException found, or returns false once the chain
			// ends in null.
			scan = scan.getCause();
		}

		return false;
	}

}
