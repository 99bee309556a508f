package com.torlavex.cs.rest.view;

/**
 * Helper class for generating URI parameter lists.
 */
class UrlParams
{
	public static final String SCCS_ID = "@(#) %full_filespec: UrlParams.java,2:java:W#1 %";
	
	/**
	 * Holds "name=value" pairs joined by '&' with no leading '?'. Names are appended as given;
	 * only values are encoded.
	 */
	private final StringBuilder query;

	/**
	 * Create a parameter list with an initial values.
	 * @param params Name-value pairs -- must be even in number.
	 */
	public UrlParams(String ...params)
	{
		this.query = new StringBuilder();
		
		// An odd count is rejected so every name has a value. No arguments gives an empty list.
		if (params.length % 2 != 0) {
			throw new IllegalArgumentException("mismatched name value pairs");
		}
		
		for (int i = 0; i < params.length; i += 2) {
			add(params[i], params[i + 1]);
		}
	}
	
	/**
	 * Create a parameter list with an initial values.
	 * @param initialValues The current query string
	 */
	public UrlParams(UrlParams initialValues)
	{
		this.query = new StringBuilder();
		// The text is copied, so later adds to either object do not affect the other.
		query.append(initialValues.query);
	}
	
	/**
	 * Add a named parameter with the given value.
	 * @param name Parameter name
	 * @param value Parameter value -- encoded as UTF-8
	 * @return this
	 */
	public UrlParams add(String name, String value)
	{
		// '&' goes only between pairs, so the first pair has no separator.
		if (query.length() != 0) {
			query.append('&');
		}
		query.append(name).append('=').append(RestUrls.encode(value));
		return this;
	}
	
	/**
	 * Add a named parameter with the given value.
	 * @param name Parameter name
	 * @param value Parameter value.
	 * @return this
	 */
	public UrlParams add(String name, int value)
	{
		return add(name, String.valueOf(value));
	}
	
	/**
	 * Get the parameter list.
	 * @return The URL form of the query string without leading '?'.
	 */
	@Override
	public String toString()
	{
		return query.toString();
	}
	
	/**
	 * Convert a list of name-value pairs into a query string without leading '?'.
	 * @param params Name-value pairs.
	 * @return The query string.
	 */
	public static String join(String ...params)
	{
		return new UrlParams(params).toString();
	}
}
