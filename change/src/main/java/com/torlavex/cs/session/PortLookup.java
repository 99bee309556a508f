/*
 * Finds the port that a host's ESD or ESS process listens on by asking the CM router under
 * CCM_HOME for all registrations of that process. Every registration's host keys are collected
 * into a map from lower-cased host name to port. The requested host's name variants are then tried
 * in order until one is found in the map. When none matches, a PortResolutionException names the
 * host and the port that was sought.
 */
package com.torlavex.cs.session;

import com.torlavex.cm.errorapi.CcmException;
import com.torlavex.cm.jrfc.router.CcmRouterFactory;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.utils.RfcAttrList;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * Retrieves ESD and ESS port addresses from the CM router.
 */
class PortLookup
{
    private final static Logger log =
	Logger.getLogger(PortLookup.class);

    public final static String SCCS_ID =
	"@(#) %full_filespec: PortLookup.java,11:java:W#1 %";

    private static final String ESD_PROCESS_NAME = "esd";
    private static final String ESD_PORT_KEY = "esdport";

    private static final String ESS_PROCESS_NAME = "ccm_ess";
    private static final String ESS_PORT_KEY = "essport";

    /**
     * Location of CCM_HOME. Used to reach the CM router.
     */
    private final File ccmHome;

    PortLookup(File ccmHome)
    {
	this.ccmHome = ccmHome;
    }

    public PortLookup()
    {
	this(new File(PTUtility.getCcmHome()));
    }

    public int getEsdPort(String esdHost)
    {
	return lookupPortFromRouter(esdHost, ESD_PROCESS_NAME, ESD_PORT_KEY);
    }

    public int getEssPort(String host)
    {
	return lookupPortFromRouter(host, ESS_PROCESS_NAME, ESS_PORT_KEY);
    }

    /**
     * Matches keys such as host, host1 or host22, but not hostname.
     */
    private final static Pattern HOST_REGEX = Pattern.compile("host[0-9]*");

    private int lookupPortFromRouter(String host, String process, String portKeyStr)
	    throws PortResolutionException
    {
	RfcAttrList[] params = queryRouterForProcesses(process);
	Acc_String portKey = new Acc_String(portKeyStr);
	Map<String, String> knownPorts = new HashMap<String, String>();
	// Gather port info from all hosts
	for (RfcAttrList rfcAttrList : params)
	{
	    @SuppressWarnings("unchecked")
	    List<Acc_String> keys = (List<Acc_String>)(List<?>)rfcAttrList.getKeys();

	    // Every host key of a registration maps to that registration's port, and a later
	    // registration for the same host name replaces an earlier one.
	    for (Acc_String key : keys)
	    {
		if (!HOST_REGEX.matcher(key.getValue()).matches())
		    continue;
		Acc_String hostname = (Acc_String)rfcAttrList.get(key);
		Acc_String port = (Acc_String)rfcAttrList.get(portKey);
		// Entries whose host or port value is missing are skipped.
		if (null != hostname && null != port)
		    knownPorts.put(hostname.getValue().toLowerCase(),
			    port.getValue());
	    }
	}

	if (log.isDebugEnabled())
	    log.debug("Startup choices for " + host + ": " + knownPorts);

	// Fast variants are tried first, so a DNS lookup happens only when neither the given name nor
	// its short form is listed.
	for (String candidateName : new HostNameVariants(host))
	{
	    String port = knownPorts.get(candidateName);
	    if (null == port)
		continue;

	    try
	    {
		return Integer.parseInt(port);
	    }
	    catch (NumberFormatException e)
	    {
		assert false : "A non-integer was registered as a port " +
			"in the router: " + port;
	    }

	}

	throw getPortResolutionException(host, portKeyStr);
    }

    @SuppressWarnings({ "rawtypes", "unchecked" })
    private RfcAttrList[] queryRouterForProcesses(String process)
	    throws PortResolutionException
    {
	Map namedAttrs = new HashMap();
	// The router is filtered on the process attribute only, so registrations from every host come
	// back.
	namedAttrs.put(new Acc_String("process"), new Acc_String(process));

	try
	{
	    return CcmRouterFactory.getCcmRouter(ccmHome).queryAll(namedAttrs);
	}
	catch (CcmException e)
	{
	    throw new PortResolutionException(PTUtility.getStringProvider()
		    .getResourceString("unableToQueryRouter"), e);
	}
    }

    private static PortResolutionException getPortResolutionException(String host,
	    String portKeyStr)
    {
	// The port key decides which localized message is used.
	if (ESS_PORT_KEY.equals(portKeyStr))
	{
	    return new PortResolutionException(
		    PTUtility.getStringProvider().getResourceString(
		    "essPortNotFoundForHostX", host));
	}
	if (ESD_PORT_KEY.equals(portKeyStr))
	{
	    return new PortResolutionException(
		    PTUtility.getStringProvider().getResourceString(
		    "esdPortNotFoundForHostX", host));
	}
	assert false : "Unknown port address lookup";
	return new PortResolutionException("The session start port for " +
		"host '" + host + "' is not listed in the CM router.");
    }
}
