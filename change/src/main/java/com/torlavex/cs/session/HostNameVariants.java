/*
 * Yields the names under which a host may be listed, lower-cased and without duplicates. The name
 * itself and its part before the first dot are computed at construction. Resolving the name
 * through InetAddress happens only when an iterator runs past those, and the result is kept in
 * slowHostNames for later iterators of the same instance. Resolved names already among the fast
 * variants are dropped, so each string is yielded once.
 */
package com.torlavex.cs.session;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Iterator;
import java.util.LinkedHashSet;

import org.apache.log4j.Logger;

/**
 * Provides an iterator of host name variants. The cheap variants derived
 * from the name itself come first; the variants that need a name lookup
 * are only computed once the cheap ones are used up.
 */
class HostNameVariants implements Iterable<String>
{
    public static final String SCCS_ID =
	"@(#) %full_filespec: HostNameVariants.java,3:java:W#1 %";

    private final static Logger log =
	Logger.getLogger(HostNameVariants.class);

    private final String baseHostName;

    private final LinkedHashSet<String> fastVariants;
    private LinkedHashSet<String> slowHostNames;

    public HostNameVariants(String baseHostName)
    {
	this.baseHostName = baseHostName;
	this.fastVariants = varyHostNameFast(this.baseHostName);
    }

    private static String extractHostFromFqdn(String hostName)
    {
	// For build.example.com the first dot is at index 5, giving build; a name without a dot is
	// returned whole.
	int candidateLength = hostName.indexOf('.');
	return candidateLength == -1 ?
		hostName :
		hostName.substring(0, candidateLength);
    }

    private static LinkedHashSet<String> varyHostNameFast(String hostName)
    {
	LinkedHashSet<String> rc = new LinkedHashSet<String>();

	// Use lower case for consistent matching.
	hostName = hostName.toLowerCase();

	rc.add(hostName);
	rc.add(extractHostFromFqdn(hostName));

	return rc;
    }

    private static boolean isNumber(String candidate)
    {
	for (int i = 0; i < candidate.length(); i++)
	{
	    if (!Character.isDigit(candidate.charAt(i)))
		return false;
	}
	return true;
    }

    private static LinkedHashSet<String> varyHostNameSlow(String hostName)
    {
	LinkedHashSet<String> rc = new LinkedHashSet<String>();
	try
	{
	    InetAddress address = InetAddress.getByName(hostName);
	    String addressResolvedHostname = address.getHostName().toLowerCase();

	    rc.add(addressResolvedHostname);
	    rc.add(address.getHostAddress());
	    rc.add(address.getCanonicalHostName().toLowerCase());
	    String shortenedHostName = extractHostFromFqdn(addressResolvedHostname);
	    if (!isNumber(shortenedHostName))
	    {
		rc.add(shortenedHostName);
	    }
	}
	catch (UnknownHostException e)
	{
	    // An unresolvable name yields an empty slow set, so iteration ends after the fast
	    // variants.
	    log.warn("Unable to resolve host name '" + hostName + "'");
	}

	return rc;
    }

    private void initSlowHostNames()
    {
	if (null != this.slowHostNames)
	    return;
	this.slowHostNames = varyHostNameSlow(this.baseHostName);
	this.slowHostNames.removeAll(this.fastVariants);
    }

    public Iterator<String> iterator()
    {
	return new DeferredIterator();
    }

    private class DeferredIterator implements Iterator<String>
    {
	private final Iterator<String> fastIterator;
	private Iterator<String> slowIterator;

	public DeferredIterator()
	{
	    this.fastIterator = HostNameVariants.this.fastVariants.iterator();
	}

	private Iterator<String> getSlowIterator()
	{
	    if (null != this.slowIterator)
		return this.slowIterator;

	    HostNameVariants.this.initSlowHostNames();
	    this.slowIterator = HostNameVariants.this.slowHostNames.iterator();
	    return this.slowIterator;
	}

	public boolean hasNext()
	{
	    // The slow lookup runs only once the fast variants are exhausted, so a caller that stops
	    // at a fast match never resolves the name.
	    return this.fastIterator.hasNext() ||
		    getSlowIterator().hasNext();
	}

	public String next()
	{
	    return this.fastIterator.hasNext() ? this.fastIterator.next() :
		getSlowIterator().next();
	}

	public void remove()
	{
	    throw new UnsupportedOperationException();
	}

    }

}
