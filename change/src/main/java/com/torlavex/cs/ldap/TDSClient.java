/*
 * Manages a single process-wide LDAP connection through the directory client library. The
 * singleton is created during class initialization: it initializes the library and, if stored
 * connection parameters exist, connects. initializeTDS replaces the base context and then
 * refreshes the user and group count caches, the logon attribute and the operation mode. Callers
 * borrow pooled contexts from getDerivedContext and must return them with
 * releaseTDSDerivedContext. getInstance(false) closes the base context and uninitializes the
 * library, and a later getInstance(true) reinitializes the library and reconnects. Connection
 * failures are logged and rethrown as TDSConnectionException carrying a localized message.
 */
package com.torlavex.cs.ldap;

import com.torlavex.cs.util.CountCache;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.tds.common.TDSException;
import com.torlavex.tds.common.TDSPasswordExpiredException;
import com.torlavex.tds.common.TDSPasswordResetException;
import com.torlavex.tds.engine.ldap.jndi.TDSManager;
import com.torlavex.tds.engine.ldap.jndi.TLSClient_Info;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.AuthenticationException;
import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.ServiceUnavailableException;
import javax.naming.ldap.LdapContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLHandshakeException;

import org.apache.log4j.Logger;

/**
 * Provides access to LDAP connection 
 */
public class TDSClient {	
	
	static final Logger log = Logger.getLogger(TDSClient.class);
	
	/**
	 * Assigned only after the constructor returns, so while the constructor's first connection
	 * runs, this field is still null.
	 */
	private static TDSClient tdsClientInstance = new TDSClient();
	private TDSManager tdsMgr = null;
	private LdapContext tdsCtx = null;
	
	private TLSClient_Info tdsClientInfo = null;
	
	/**
	 * Set by every getInstance call. getInstance(true) reconnects only when this is already true,
	 * so the very first getInstance(true) just returns the instance the constructor prepared.
	 */
	private static boolean beenInitialized = false;
	
	/**
	 * Set when getInstance(false) has uninitialized the client library.
	 */
	private static boolean clientLibReleased = false;
	
	private TDSClient(){
		TDSInformation tdsInfo = TDSInformation.getInstance();
		try{			
			//set location of the RDS client library configuration
			System.setProperty("com.torlavex.tds.configfile.location", PTUtility.getClassesDir());
		
			// The config-file location property is set beforehand so it is already in place when
			// the manager is obtained and the library initialized.
			tdsMgr = TDSManager.getInstance();		
			tdsMgr.initClientLib();
			
			tdsClientInfo = new TLSClient_Info();
			// Without stored parameters no connection is attempted. tdsCtx stays null, and
			// getDerivedContext will later try to reconnect.
			if (tdsInfo.isTDSParamsAvailable()) {
				TDSConnectionParameters tdsParameters = tdsInfo.getTdsConnectionParameters();
				initializeTDS(tdsParameters);				
			}
		}catch(TDSException e){
			// Construction never throws. Library errors are logged here, and connection errors
			// were already logged inside initializeTDS, so the singleton exists either way.
			log.error("Failed to initialize RDS client library.", e);
		} catch (TDSConnectionException e) {
			// do nothing
		}		
	}	
	
	/**
	 * Initializes the connection
	 * 
	 * @throws TDSConnectionException
	 */
	public void initializeTDS(TDSConnectionParameters tdsParameters) throws TDSConnectionException {
		try {
			// Any existing base context is released first, so each call replaces the connection
			// instead of opening a second one. If the new connection then fails, tdsCtx remains
			// null.
			if (tdsCtx != null) { // causes re-connection by force when calling this method.
				tdsMgr.releaseTDSContext(tdsCtx); 					
				tdsCtx = null;
			}
			
			log.info("Attempting to make connection to RDS...");
			
			//Time the getTDSContext call
			long startTime = System.currentTimeMillis();
			// getPassword(true) decrypts the stored value and yields an empty string if decryption
			// fails.
			tdsCtx = tdsMgr.getTDSContext(tdsParameters.getHost(), tdsParameters.getPort(),
							tdsParameters.getUser(), tdsParameters.getPassword(true), tdsClientInfo,
							"com.torlavex.tds.engine.ldap.jndi.TDSDirObjectFactory",
							tdsParameters.getSslEnabled());
			long endTime = System.currentTimeMillis();
			
			long time = endTime - startTime;
			// Slow connects are logged at info level with host and port when they exceed
			// ldap.call_time_threshold_ms, default 5000. A 6200 ms connect is logged; a 4000 ms
			// one is not.
			if (time > ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000L)) {
				StringBuilder sb = new StringBuilder();
				
				sb.append("RDS API: TDSManager.getTDSContext, Change API: TDSService.initializeTDS");
				sb.append(PTUtility.Line_Separator);
				sb.append("Host: ");
				sb.append(tdsParameters.getHost());
				sb.append(", Port: ");
				sb.append(tdsParameters.getPort());
				sb.append(", Time: ");
				sb.append(time);
				
				log.info(sb.toString());
			}
			
			log.info("Connection to RDS was successful...");
					
			//cache entries right after connection to RDS
			cacheTDSEntries();
			// Runs after the caches are built and borrows a derived context from the new base
			// context. Its errors reach the handlers below and are reported as connection
			// failures, while tdsCtx stays set.
			setTDSMode();
			
		} catch (TDSPasswordResetException e) {
			log.error("Unable to connect to RDS. Password has been reset, please change current password.  " + e.getMessage());
			throw new TDSConnectionException(PTUtility.getSystemData().getResourceString("tdsPasswordResetError"));
		} catch (TDSPasswordExpiredException e) {
			log.error("Unable to connect to RDS. Password has Expired.  " + e.getMessage());
			throw new TDSConnectionException(PTUtility.getSystemData().getResourceString("tdsPasswordExpiredError"));
		} catch (ServiceUnavailableException e) {
			log.error("Unable to establish connection to RDS: The reasons could be 1)Invalid port value" +
					" 2) Directory Server might be down 3)Server might be too busy to handle the request.  " + e.getMessage());
			throw new TDSConnectionException(PTUtility.getSystemData().getResourceString("tdsServiceUnavailableError"));
		} catch (AuthenticationException e) {
			log.error("Unable to establish connection to RDS: Invalid user name/password pair.  " + e.getMessage());
			throw new TDSConnectionException(PTUtility.getSystemData().getResourceString("tdsAuthCredentialsError"));
		} catch (NamingException e) {			
			// The wrapped root cause is rethrown so that the catch clauses below can choose a
			// message by its type. Order matters: ConnectException must come before its superclass
			// SocketException, and SSLHandshakeException before SSLException. Every branch throws,
			// so the generic message after this block is used only when there is no root cause.
			if(e.getRootCause() != null){
				try {
					throw e.getRootCause();
				} catch(UnknownHostException stackTraceErrorUH) {
					log.error("Unable to establish connection to RDS: Invalid host name.  " + stackTraceErrorUH.getMessage());
					throw new TDSConnectionException(PTUtility.getSystemData().getResourceString("tdsInvalidHostError"));
				} catch(IllegalArgumentException stackTraceErrorI) {
					log.error("Unable to establish connection to RDS: Invalid port value.  " + stackTraceErrorI.getMessage());
					throw new TDSConnectionException(PTUtility.getSystemData().getResourceString("tdsInvalidPortError"));
				} catch(ConnectException stackTraceErrorC) {
					log.error("Unable to establish connection to RDS: Either RDS is unavailable or Port is invalid.  " + stackTraceErrorC.getMessage());
					throw new TDSConnectionException(PTUtility.getSystemData().getResourceString("tdsConnectError"));
				} catch (SSLHandshakeException stackTraceErrorSH) {
					log.error("Unable to establish connection to RDS: Client and Server could not negotiate the desired level of security."+
							" Check your SSL setting.  " + stackTraceErrorSH.getMessage());
					throw new TDSConnectionException(PTUtility.getSystemData().getResourceString("tdsSSLSettingError"));
				} catch (MalformedURLException stackTraceErrorM) {
					log.error("Unable to establish connection to RDS: Invalid LDAP URL.  " + stackTraceErrorM.getMessage());
					throw new TDSConnectionException(PTUtility.getSystemData().getResourceString("tdsLDAPUrlError"));
				} catch (SSLException stackTraceErrorSSL) {
					log.error("Connection to RDS using SSL failed: " + stackTraceErrorSSL.getMessage());
					throw new TDSConnectionException(PTUtility.getSystemData().getResourceString("tdsSSLSettingError"));
				} catch (SocketException stackTraceErrorSO) {
					log.error("Socket is closed.  " + stackTraceErrorSO.getMessage());
					throw new TDSConnectionException(PTUtility.getSystemData().getResourceString("tdsSocketClosed"));
				} catch (Throwable t) {
					log.error("Unable to establish connection to RDS.  " + t.getMessage());
					throw new TDSConnectionException( PTUtility.getSystemData().getResourceString("tdsConnectError"));
				}
			}
			log.error("Unable to establish connection to RDS.  " + e.getMessage());
			throw new TDSConnectionException( PTUtility.getSystemData().getResourceString("tdsConnectError"));
		} catch (Exception e) {
			// Catches any other exception, for example a TDSException from setTDSMode that no
			// earlier clause matched, and reports it with the generic connect message.
			log.error("Unable to establish connection to RDS.  " + e.getMessage());
			throw new TDSConnectionException( PTUtility.getSystemData().getResourceString("tdsConnectError"));
		}
	}
	
	/**
	 * Returns singleton instance of TDSClient
	 * 
	 * @return Initialized TDSClient Instance.
	 */
	public static TDSClient getInstance(){ 
		// Marks the singleton as handed out, which is what later allows getInstance(true) to
		// reconnect.
		beenInitialized = true;
		return tdsClientInstance;		
	}
	
	/**
	 * Returns singleton instance of TDSClient, Initialized or Uninitialized based on the parameter passed.
	 * When initialize argument is true, then TDSCLient's instance is initialized and when init is false,
	 * then TDSClient's instance is uninitalized.
	 * 
	 * @return  Initialized or Uninitialized TDSClient Instance based on the parameter passed.
	 */
	public static TDSClient getInstance(boolean initialize){
		// There are three cases. With true after earlier use, the library is reinitialized if it
		// was released, and the client reconnects with the currently stored parameters. With
		// false, the context and the library are always released. With true on the very first
		// call, the instance is only marked as used. Connection errors are swallowed here because
		// initializeTDS has already logged them.
		if(beenInitialized && initialize){
			TDSInformation tdsInfo = TDSInformation.getInstance();
			if (clientLibReleased) {
				try {
					tdsClientInstance.tdsMgr.initClientLib();
					// Cleared only on success, so a failed reinitialization is attempted again on
					// the next getInstance(true).
					clientLibReleased = false;
				} catch (TDSException e) {
					log.error("Failed to initialize RDS client library.", e);
				}
			}
			try {
				tdsClientInstance.initializeTDS(tdsInfo.getTdsConnectionParameters());
			} catch (TDSConnectionException e) {
				// do nothing
			}
		}else if (!initialize){
				tdsClientInstance.releaseTDSContext();
				// Cleared here as well, because releaseTDSContext leaves tdsCtx set when releasing
				// the context throws.
				tdsClientInstance.tdsCtx = null;
				// Set even if uninitialization failed, so the next getInstance(true) calls
				// initClientLib again.
				clientLibReleased = true;
		}
		
		beenInitialized = true;
		return tdsClientInstance;		
	}
	
	
	public LdapContext getTdsCtx() {
		return tdsCtx;
	}
	
	private void releaseTDSContext(){
		// Both steps share one try block, so a NamingException from releasing the context skips
		// uninitializing the library.
		try {
			if (tdsCtx != null) {
				tdsMgr.releaseTDSContext(tdsCtx); 					
				tdsCtx = null;
			}
			//free client library resources.
			tdsMgr.uninitializeClientLib();
		} catch (NamingException e) {
			log.error("Failed to release LDAP context...", e); 
		} catch (TDSException e) {
			log.error("Failed to uninitialize RDS client library...", e); 
		}
	}
	
	/**
	 * Returns a pooled context derived from the TDS context, reconnecting first if there is no TDS context.
	 * 
	 * @return the pooled context
	 * @throws NamingException if no connection to TDS could be made
	 */
	public LdapContext getDerivedContext() throws NamingException {
	 	LdapContext pooledCtx = null;
	 	LdapContext tdsContext = getTdsCtx();
	 	// With no base context, one reconnect is attempted through TDSService, and the field is
	 	// read again afterwards.
	 	if (tdsContext == null) {
	 		//try an attempt to reconnect to TDS
	 		TDSService.reconnect();
	 		tdsContext = getTdsCtx();
	 	}
	 	
	 	if (tdsContext != null) { 
	 		pooledCtx = tdsMgr.getConnectionPooledContext(tdsContext);
	 	}
	 	//if the pooledCtx is still null that means we haven't been able to connect to TDS.
	 	if (pooledCtx == null) {
	 		// A null base context after reconnecting, or a null pooled context from the manager,
	 		// both end here. Callers therefore get either a context or a CommunicationException,
	 		// never null.
	 		throw new CommunicationException(PTUtility.getSystemData().getResourceString("tdsConnectionCheck"));
	 	}
		return pooledCtx;
		
	}
	
	/**
	 * Releases derived context
	 * @param ctx the derived conn
	 */
	public void releaseTDSDerivedContext(final LdapContext ctx) {
		try {
			// Null is ignored and release errors are only logged, so this can run in a finally
			// block without hiding an earlier exception.
			if (ctx != null) {
				tdsMgr.releaseTDSContext(ctx);
			}
		} catch (NamingException e) {
			log.error("Failed to release LDAP derived context...", e); 
		}
	}
	
	/**
	 * Gets an instance of TDSManager.
	 * @return an instance of TDSManager
	 */
	public TDSManager getTDSManager() {
		return tdsMgr;
	}
	
	/**
	 * Caches TDS users and groups
	 */
	private void cacheTDSEntries() {
		// During the constructor's first connection the static instance is still null, so caching
		// is skipped there and happens only on later connects. This call also sets
		// beenInitialized.
		if (getInstance() == null) {
			return;
		}
	
		// Each connect creates a new thread pool, which both count caches share.
		ExecutorService exec = Executors.newCachedThreadPool();
		
		// Initializing User Count Cache
		CountCache userCache = new CountCache(new LdapUserCount(), exec);
		userCache.updateCache();
	
		// Initializing Group Count Cache
		CountCache groupCache = new CountCache(new LdapGroupCount(), exec);
		groupCache.updateCache();
		
		// The caches are published only after both updateCache calls return, replacing those from
		// any earlier connect.
		ServiceLocator.setUserCountCache(userCache);
		ServiceLocator.setGroupCountCache(groupCache);
		
		//setting LDAP logon attribute
		TDSService.setLogonAttribute();
	}
	
	/**
	 * Sets TDS Mode
	 * @throws TDSException
	 * @throws NamingException
	 */
	private void setTDSMode() throws TDSException, NamingException {
		// The derived context is returned in the finally block even when reading the mode fails.
		LdapContext derivedCtx = getDerivedContext();
		try {
			int tdsMode = tdsMgr.getOperationMode(derivedCtx);
			TDSService.setTDSMode(tdsMode);
		} finally {
			releaseTDSDerivedContext(derivedCtx);
		}
	}
	
}
