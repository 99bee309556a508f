/*
 * Describes one server host that sessions can be started on: its name, resolved IP and type, a
 * start-failure count with a first-failure time, and a count of sessions placed on it. Limits,
 * priority, threshold and the enabled flag are not stored. They are read by host name from the
 * shared TransactionSettings on every call, so changes there take effect at once. getPortAddress
 * and validateHostAddress pick the port the same way. compareTo orders hosts by threshold state,
 * priority and session count when choosing where to place a session.
 */
package com.torlavex.cs.session;

import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringProvider;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;

import org.apache.log4j.Logger;

public class CcmHost
implements Comparable {
	public enum Type {
		WINDOWS,
		UNIX;

		public static Type fromString(String s) {
			// Matching ignores case. Null or any other text throws IllegalArgumentException.
			if ( "nt".equalsIgnoreCase(s) )
				return WINDOWS;
			if ( "unix".equalsIgnoreCase(s) )
				return UNIX;
			throw new IllegalArgumentException("'" + s + "' is not a known host type");
		}
	}

	public static final int PORT_REXEC = 512;

	private static final Logger log = Logger.getLogger(CcmHost.class);

	// Per instance properties
	private final Type    hostType;

	private final String  ip;
	private final String  hostname;
	
	/**
	 * Start failures since the last clearFailCount; the host counts as over the limit from the
	 * sixth.
	 */
	private int     failCount = 0;
	private int     sessionCount = 0;
	
	/**
	 * Time of the first ESS/ESD failure in epoch milliseconds, or -1 when none is recorded.
	 */
	private long	essEsdFail = -1;
	
	private final TransactionSettings tx;
	
	//
	// ctors
	//
	
	public CcmHost(String hostnameIP
			, Type hostType
			, String connection
			, TransactionSettings pTX
			) throws UnknownHostException {
		// The connection string is only checked for null; it is not kept.
		if (connection == null)
			throw new IllegalArgumentException();

		hostname = hostnameIP;
		// Resolves the name now, so an unresolvable host fails construction with
		// UnknownHostException. A literal IP address comes back unchanged.
		ip = InetAddress.getByName(hostnameIP).getHostAddress();
		
		this.hostType = hostType;

		this.tx = pTX;
	}	
	
	/**
	 * Copies identity and settings only. The copy starts with zero failures, zero sessions and no
	 * recorded failure time.
	 */
	public CcmHost(CcmHost orig) {
		this.hostname = orig.hostname;
		this.ip = orig.ip;

		this.hostType = orig.hostType;
		this.tx = orig.tx;
	}
	
	//
	// failure count
	//

	public boolean ExceededFailLimit() {
		// True from the sixth failure on, for example after six incFailCount calls with no
		// clearFailCount between them.
		return (failCount > 5);		
	}
	
	public void incFailCount() {
		failCount++;
		
		if (failCount <= 5) {
			log.info("Failed to start session on host '" + getHostname() + "'");
			// Counts down the failures still allowed: after the third failure it reports 2 more.
			log.info("Host will be disabled if " + (5 - failCount) + " more failures occur");
		} else {
			log.info("Failed to start session on host '" + getHostname() + "'");
			log.info("Host will be disabled on next failure");
		}
	}
	
	public boolean ExceededEssEsdFailLimit() {
		boolean result = false;
		
		if (essEsdFail < 0) {
			result = false;
		} else {
			// 1800000 ms is 30 minutes. The result is true once 30 minutes have passed since the
			// first recorded failure, whatever the failure count.
			result = (essEsdFail + 1800000) < (new Date()).getTime();
		}
		
		return result;
	}
	
	// records the time of the first ESS/ESD failure if not yet set
	public void setEssEsdFail() {
		// Only the first failure is timed, so later failures do not push the 30-minute deadline
		// back.
		if (essEsdFail < 0) {
			essEsdFail = (new Date()).getTime();
			
			log.info("Host will be disabled in 30 minutes if more failures occur");
		}
	}
	
	public void clearFailCount() {
		failCount = 0;
		// Resets both the failure count and the failure time.
		essEsdFail = -1;
	}
	
	//
	// CcmAddresses get/set
	//
	
	public String getIPAddress() {
		return ip;
	}
	
	public String getHostname() {
		return hostname;
	}

	public Type getHostType() {
		return hostType;
	}

	//
	// Get session count
	//
	
	private final Object SESSION_COUNT_LOCK = new Object();
	
	public int getSessionCount() {
		synchronized ( SESSION_COUNT_LOCK ) {
			return sessionCount;
		}
	}
	
	//
	// Increase session count by 1
	//
	
	public void incrementSessions() 
	throws CcmApiException {
		synchronized ( SESSION_COUNT_LOCK ) {
			// The maximum is read from settings inside the lock. For example, with max 4 and 4
			// sessions the call throws and the count stays 4.
			int max = getMaxSessions();
			if ( sessionCount >= max )
				throw new CcmApiException(String.format(
						"Cannot add session. Reached maximum number--%d--" +
						"allowed for host '%s'",
						max, 
						getHostname()));
			sessionCount++;
		}
	}
	
	//
	// Decrease session count by 1
	//
	
	public void decrementSessions() {
		synchronized ( SESSION_COUNT_LOCK ) {
			// Never goes below zero; an extra decrement is only logged.
			if ( sessionCount > 0 )
				sessionCount--;
			else
				log.info("Attempted to reduce session count below zero");
		}
	}
		
	//
	// Test if host's session count is above its priority threshold.
	// A true return value means that we should not add new sessions
	// on this host.
	//
	
	boolean aboveThreshold() {
		// With threshold 3, a host with 3 sessions is at the threshold (atOrAboveThreshold is
		// true) but not above it.
		return getSessionCount() > getThreshold();
	}

	boolean atOrAboveThreshold() {
		return getSessionCount() >= getThreshold();
	}
	
	HostSettings getSettings() {
		return tx.getHostSettings(getHostname()); 
	}
	
	public int getMaxSessions() {
		// Settings values are strings parsed on every call; a non-numeric value throws
		// NumberFormatException.
		return Integer.parseInt(getSettings().getMaxSessions());
	}
	
	public int getPriority() {
		return Integer.parseInt(getSettings().getPriority());
	}
	
	public int getThreshold() {
		return Integer.parseInt(getSettings().getThreshold());
	}
	
	public boolean enabled() {
		return Boolean.valueOf(getSettings().getEnabled());
	}
	
	//
	// Test if the host can support
	// another session.
	//
	
	public boolean hasSessionsAvailalable() {
		synchronized ( SESSION_COUNT_LOCK ) {
			return sessionCount < getMaxSessions() ;
		}
	}
	
	//
	// get the port the CCM Session is running on
	//

	public int getPortAddress()
	throws PortResolutionException {

		int port;

		// ESD, when enabled in the settings, takes precedence over the host type.
		if (tx.isEsdEnabled()) {
			port = new PortLookup().getEsdPort(hostname);
			log.info("Starting session through ESD at "
					+ hostname + ":" + port);
			return port;
		}
		switch (hostType) {
		case WINDOWS:
			port = new PortLookup().getEssPort(hostname);
			log.info("Starting session through ESS at "
					+ hostname + ":" + port);
			break;
		case UNIX:
			// Always start unix sessions on the rexec port
			port = PORT_REXEC;
			log.info("Starting session through rexec port ("
					+ PORT_REXEC + ")");
			break;
		default:
			throw new PortResolutionException("Unknown host type: " + hostType);
		}
		return port;
	}
	
	public boolean validateHostAddress() {
		// Follows the same precedence as getPortAddress, but reports a failed lookup as false
		// instead of throwing.
		if (tx.isEsdEnabled()) {
			return validateESDPortAddress();
		}
		switch (hostType) {
		case WINDOWS:
			return validateNTPortAddress();
		case UNIX:
			return true;	// TODO: Verify that rexec port is valid
		default:
			log.error("Unknown host type: " + hostType);
			assert false : "Unknown host type: " + hostType;
			return false;
		}
	}
	
	public int compareTo(Object pObj) {
		final CcmHost host = (CcmHost)pObj;
		
		// When both hosts are on the same side of their thresholds, the higher priority sorts
		// first. For example, priorities 3 (this) and 5 give 2, so this host sorts after the
		// other. Ties go by session count, and the host with more sessions sorts first.
		if ((this.atOrAboveThreshold() && host.atOrAboveThreshold())
	               || (!this.atOrAboveThreshold() && !host.atOrAboveThreshold())) {
			int result = host.getPriority() - this.getPriority();
	        
	        if (result == 0)
	        	result = host.getSessionCount() - this.getSessionCount();
	        
	        return result;
	        
		} else {
	    	// Otherwise the host at or above its threshold compares lower, so this returns -1 when
	    	// this host is the one at or above it.
	    	if (this.atOrAboveThreshold()) {
	    		return -1;
	    	} else {
	    		return 1;
	    	}
		}
	}

	private boolean validateNTPortAddress() {
		// Relocate this to port resolution class
		try {
			new PortLookup().getEssPort(hostname);
			return true;
		} catch (PortResolutionException ex) {
			log.error(ex.getMessage());
			return false;
		}
	}
	
	private boolean validateESDPortAddress() {
		try {
			new PortLookup().getEsdPort(hostname);
			return true;
		} catch (PortResolutionException ex) {
			log.error(ex.getMessage());
			return false;
		}
	}
	
	//
	// class formatting
	//
	
	public String toString() {
		final StringBuilder b = new StringBuilder();
		final String lineStart = "     ";	// indent by this many spaces
		
		b.append(PTUtility.Line_Separator + lineStart);
		b.append(getStrings().getResourceString("hostInfo", getHostname(), ip));
		b.append(PTUtility.Line_Separator + lineStart);
		b.append(PTUtility.getSystemData().getResourceString("sessionsInPool", new Integer(getSessionCount())));
		b.append(PTUtility.Line_Separator + lineStart);
		b.append(getStrings().getResourceString("maxSessions", new Integer(getMaxSessions())));
		b.append(PTUtility.Line_Separator + lineStart);
		b.append(getStrings().getResourceString("jPriority", new Integer(getPriority())));
		b.append(PTUtility.Line_Separator + lineStart);
		b.append(getStrings().getResourceString("jThreshold", new Integer(getThreshold())));
		b.append(PTUtility.Line_Separator + lineStart);
		b.append(getStrings().getResourceString("sessionStartFailures", new Integer(failCount)));
		b.append(PTUtility.Line_Separator + lineStart);
		// Building the text does a port lookup through getPortAddress, which can fail with
		// PortResolutionException.
		b.append(getStrings().getResourceString("portAddress", new Integer(getPortAddress())));
		b.append(PTUtility.Line_Separator + lineStart);
		b.append(getStrings().getResourceString("hostType", hostType));
		b.append(PTUtility.Line_Separator + lineStart);
		b.append(getStrings().getResourceString("enabled", new Boolean(enabled())));
		b.append(PTUtility.Line_Separator);
		
		return b.toString();
	}
	
	// Allows an IoC strings instance
	StringProvider getStrings() {
		// The default strings come from PTUtility.getSystemData(). A subclass in the same package
		// can override this to supply others.
		return PTUtility.getSystemData();
	}
	
}
