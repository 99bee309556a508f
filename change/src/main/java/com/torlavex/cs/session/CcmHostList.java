package com.torlavex.cs.session;

import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringProvider;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * This class creates and maintains a list of all the hosts
 * the server is connected to. The list is implemented as a HashMap. Each key is
 * a unique host name so there is no need to maintain state information
 * about each associated CcmHost.
 */
public class CcmHostList {
    private static final Logger log = Logger.getLogger(CcmHostList.class);

    /**
     * Keyed by host name, so the map holds at most one CcmHost per name.
     */
    private final Map<String, CcmHost> hostsTable;

    public CcmHostList() {
        hostsTable = new HashMap<String, CcmHost>();
    }

    /**
     * Add the host specified to the list. If the host specified exists in the list already, it is only counted once and
     * an info message is logged.
     * 
     * @param host A non-null host to add to the list.
     */
    public synchronized void addHost(CcmHost host) {
        final String hostname = host.getHostname();

        // A duplicate name keeps the CcmHost already stored; the new object is discarded, not
        // swapped in. A null host fails at getHostname() above.
        if (!hostsTable.containsKey(hostname)) {
            hostsTable.put(hostname, host);
        } else {
            log.info("'" + hostname + "' is a duplicate host entry and was ignored.");
        }
    }

    /**
     * Remove the host specified from the list.
     * 
     * @param hostname The name of the host to remove from the list.
     */
    public synchronized void delHost(String hostname) {
        hostsTable.remove(hostname);
    }

    public synchronized CcmHost getHost(String name) {
        return hostsTable.get(name);
    }

    /**
     * Return the next host selected by the least loaded criteria. If the list is empty, a SessionException is thrown.
     * 
     * @throws SessionException if the host is not available
     */
    public synchronized CcmHost getNextHost() {
        CcmHost topHost = null;
        boolean enabledHost = false;

        // Checked first so an empty list reports missing configuration rather than "all disabled".
        if (hostsTable.values().isEmpty()) {
            throw new SessionException(
                    "No hosts avaialable. An administrator must configure at least one host.");
        }

        // Null values and disabled hosts are skipped. Any enabled host sets enabledHost, even one
        // that is full, so the two errors below can be told apart.
        for (CcmHost testHost : hostsTable.values()) {
            if (testHost == null || !testHost.enabled()) {
                continue;
            }

            enabledHost = true;

            if (testHost.hasSessionsAvailalable()) {
                if (topHost == null) {
                    topHost = testHost;
                } else if (testHost.compareTo(topHost) > 0) {
                    // Replace the current pick only when the candidate orders after it
                    topHost = testHost;
                }
            }
        }
        // The disabled check comes before the capacity check. With one disabled host and one full
        // host, this reports capacity, not disabled.
        if (!enabledHost) {
            throw new SessionException("All hosts are disabled. An administrator must enable at least one host.");
        }
        if (topHost == null) {
            throw new SessionException("All hosts have reached maximum session capacity.");
        }
        // return the host found
        return topHost;
    }

    /**
     * Produce a snap-shot of host in memory status in an XML document format.
     * 
     * @return XML formatted snap-shot of current in-memory hosts status.
     */
    public synchronized String getXMLSnapShot() {

        StringBuilder buf = new StringBuilder();

        // Hosts are concatenated with no enclosing element. An empty list yields an empty string.
        for (CcmHost host : hostsTable.values()) {
            if (host == null) {
                continue;
            }
            buf.append("<HOST ENABLED=\"" + host.enabled()
                    + "\" SESSIONS=\"" + host.getSessionCount()
                    + "\">" + host.getHostname() + "</HOST>");
        }
        return buf.toString();
    }

    /**
     * Returns formatted list of all hosts in the host list.
     * 
     * @return Multi-Lined formatted string of all hosts.
     */
    public synchronized String hostDescriptions() {
        StringBuilder buf = new StringBuilder();

        buf.append(PTUtility.Line_Separator
                + getStrings().getResourceString("activeHostInfo"));

        Iterator<CcmHost> hostItr = hostsTable.values().iterator();
        boolean connections = false;

        // True for any non-empty map, even if every value is null. So "noActiveHosts" appears only
        // when the map is empty.
        if (hostItr.hasNext()) {
            connections = true;
            while (hostItr.hasNext()) {
                CcmHost host = hostItr.next();
                if (host == null) {
                    continue;
                }

                buf.append(host.toString());
            }
        }

        if (!connections) {
            buf.append(PTUtility.Line_Separator);
            buf.append("     "
                    + getStrings().getResourceString("noActiveHosts")
                    + PTUtility.Line_Separator);
        }

        return buf.toString();
    }

    StringProvider getStrings() {
        return PTUtility.getSystemData();
    }

    @Override
    public synchronized String toString() {
        StringBuilder buf = new StringBuilder();
        // The count uses size(), which includes null entries that the loop below skips.
        buf.append("Rational Change is configured to use "
                + hostsTable.size() + " hosts:" + PTUtility.Line_Separator);
        buf.append(PTUtility.Line_Separator);
        for (CcmHost host : hostsTable.values()) {
            if (host == null) {
                continue;
            }
            buf.append(host.toString());
            buf.append(PTUtility.Line_Separator);
        }

        return buf.toString();
    }
}
