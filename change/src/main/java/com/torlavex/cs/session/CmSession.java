package com.torlavex.cs.session;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.errorapi.CcmException;
import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.Acc_StringArray;
import com.torlavex.cm.jrfc.types.Acc_Void;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cm.jrfc.types.RFCType;
import com.torlavex.cm.jrfc.utils.AccentUserInterface;
import com.torlavex.cm.jrfc.utils.CVArray;
import com.torlavex.cs.accent.AccentEnvelope;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.HostError;
import com.torlavex.cs.util.JApiCSQuery;
import com.torlavex.cs.util.JApiCSReturn;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.util.Collection;
import java.util.Date;
import java.util.Hashtable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Session - information related to one Synergy session.
 * 
 */
@Version(CmSession.SCCS_ID)
public class CmSession implements Comparable {
	/** Version information. */
	public static final String SCCS_ID = "@(#) %full_filespec: CmSession.java,125.1.1:java:W#2 %";

	/** The Logger. */
	private static final Logger  log = Logger.getLogger(CmSession.class);
	/** The database of the session's ccm_dbfile client */
	private final String database;
	/** The session's configured session id. */
	private final String sessionId;

	/**
	 * The host the session is started on; assigned at the beginning of
	 * each backend start.
	 */
	private volatile CcmHost host;

	/**
	 * The class that encapsulates the remsh ccm start process /
	 * connection to the backend process via stdin / stdout, used to send commands,
	 * and receive results from the remote ccm process.
	 */
	private volatile SimpleCi simpleCi;
	
	/**
	 * The class that encapsulates connection to the backend ESD perl process, used to send commands,
	 * and receive results from the remote ccm process.
	 */
	private volatile BackendSession backend;
	
	/**
	 * The creation time of the session.
	 */
	private volatile long creationTime;
	
	/**
	 * Epoch milliseconds when the running command began, or Long.MAX_VALUE while no command is
	 * running; read and written only under COMMAND_TIME_LOCK.
	 */
	private volatile long timeOfCommand;
	
	/**
	 * Name of the running Accent function, or an empty string when none is running.
	 */
	private volatile String lastCommand;

	/** Ptool RSH / ESD configuration settings. */
	private final TransactionSettings tx;
	
	/**
	 * New CmSession object starts an RFC communications module.
	 * It uses the database connection parameter to connect to the database.
	 * 
	 * @param database the ccm_dbfile value with which to start the session.
	 * @param tx The ESD and RSH start-time settings. Gets pushed down to 
	 *           {@link BackendSession} and, ultimately, {@link RfcBackend} permanent
	 *           connection.
	 */
	public CmSession(final String database, final TransactionSettings tx) {
		// The ID comes from a JVM-wide counter, so sessions built this way never share an ID
		// unless the counter wraps.
		this(database, tx, CmSession.getNextSessionId());
	}
	
	/**
	 * New CmSession object with a specific session ID
	 * starts an RFC communications module.
	 * It uses the database connection parameter to connect to the database.
	 * 
	 * @param database the ccm_dbfile value with which to start the session.
	 * @param tx The ESD and RSH start-time settings. Gets pushed down to 
	 *           {@link BackendSession} and, ultimately, {@link RfcBackend} permanent
	 *           connection.
	 * @param sessionId assigned session ID, must not be <code>null</code>
	 */
	public CmSession(final String database, final TransactionSettings tx, 
					 final String sessionId) {	
		this.tx = tx;		
		if ( null == sessionId )
			throw new NullPointerException("null session ID");
		this.database = database;
		this.sessionId = sessionId;
		// Long.MIN_VALUE marks a session whose backend has not yet started; it is replaced only on
		// a successful start.
		this.creationTime = Long.MIN_VALUE;
		// Long.MAX_VALUE is the "idle" sentinel that waitToComplete and getTimeoutTimeMs test for.
		this.timeOfCommand = Long.MAX_VALUE;
		this.lastCommand = "";
	}
	
	/** Exists as lock for {@link #setCommand(String)},
	    {@link #clearCommand()}, and {@link #waitToComplete(long, TimeUnit)}. */
	private final Object COMMAND_TIME_LOCK = new Object();
	
	/**
	 * Sets {@link #timeOfCommand} to the current time and {@link #lastCommand} to
	 * a given string.
	 */
	private void setCommand(final String s) {
		synchronized ( COMMAND_TIME_LOCK ) {
			timeOfCommand = new Date().getTime();
			lastCommand = s;
		}
	}
	
	/**
	 * Sets {@link #timeOfCommand} to {@link Long#MAX_VALUE} (the default value) and
	 * {@link #lastCommand} to an empty string; followed by a notification on
	 * {@link #COMMAND_TIME_LOCK}.
	 */
	private void clearCommand() {
		synchronized ( COMMAND_TIME_LOCK ) {
			timeOfCommand = Long.MAX_VALUE;
			lastCommand = "";
			COMMAND_TIME_LOCK.notifyAll();
		}
	}
	
	/**
	 * Waits, for a specific amount of time, for the session to notify
	 * {@link #COMMAND_TIME_LOCK} due to a call to {@link #clearCommand()}.
	 * 
	 * @return <code>true</code> if the session was {@link #clearCommand() cleared}
	 *			during the wait period.
	 */
	boolean waitToComplete(final long time, final TimeUnit t) {
		final long entry = System.currentTimeMillis();
		long millis = t.toMillis(time);
		synchronized ( COMMAND_TIME_LOCK ) {
			// Loops because wait can return before clearCommand runs; only the sentinel value ends
			// the wait with true.
			while ( timeOfCommand != Long.MAX_VALUE ) {
				try {
					// A zero budget makes wait(0) block until clearCommand notifies, with no time
					// limit; a negative budget makes wait throw IllegalArgumentException.
					COMMAND_TIME_LOCK.wait(millis);
					millis = t.toMillis(time) - (System.currentTimeMillis() - entry);
					// Once the remaining budget is used up the command is still running, so the
					// result is false.
					if ( millis > 0 ) continue;
					return false;
				} catch ( InterruptedException e ) { 
					// Restores the interrupt flag so callers further up can still see it.
					Thread.currentThread().interrupt();
					return timeOfCommand == Long.MAX_VALUE;
				}
			}
			return true;
		}
	}
	
	/**
	 * @return the last executed command value or an empty string if no
	 *         commands have been executed.
	 */
	public String getLastCommand() {
		synchronized ( COMMAND_TIME_LOCK ) {
			return lastCommand;
		}
	}
	
	/**
	 * Returns the system time, in milliseconds, when {@link #setCommand(String)}
	 * was last called, plus the maximum number of seconds a command can execute,
	 * which comes from the "session.command_timeout_secs" property.
	 * 
	 * @return {@link Long#MAX_VALUE} if {@link #setCommand(String)} was <b>not</b>
	 *		previously called, or the system time, in milliseconds, described above.
	 */
	public long getTimeoutTimeMs() {
		synchronized ( COMMAND_TIME_LOCK ) {
			// An idle session has no deadline, so the sentinel is passed through unchanged.
			if ( timeOfCommand == Long.MAX_VALUE ) {
				return timeOfCommand;
			}
			final long timeout = ServiceLocator.appSettings()
				.getAbsLong("session.command_timeout_secs", 3600L);
			// Example: a command started at 1,000 ms with the default 3600 s gives 1,000 +
			// 3,600,000 = 3,601,000 ms.
			return timeOfCommand + TimeUnit.SECONDS.toMillis(timeout);
		}
	}	

	/**
	 * Returns true if the session is not in the process of stopping, or has 
	 * already been killed.
	 * @return boolean true if the session has not yet beeen killed and is
	 * therefore still active; false otherwise
	 */
	public boolean isStillActive()
	{
		// In ESD mode liveness means only that a backend reference is set; the remote process is
		// not probed.
		if ( tx.isEsdEnabled() ) {
			// Is the backend still around?
			return backend != null;
		} else {
			// Is the underlying process -still- alive?
			final SimpleCi ci = simpleCi;
			if ( ci == null )
			{
				return false;
			} else {
				return ci.isStillActive();
			}
		}
	}
	
	/**
	 * Gets the creation time of this session
	 * @return long
	 */
	public long getCreationTime() {
		return creationTime;
	}

	/**
	 * @return the host of the session.
	 */
	public CcmHost getHost() {
		return host;
	}

	/**
	 * Stops the backend; after returning it is ready to be removed from
	 * whichever list it was in.
	 */
	public synchronized void stopBackend()
	{
		// A session that is already killed or stopping is left as it is, so repeated calls do
		// nothing.
		if ( !isStillActive() )
			return;
		if ( ! tx.isEsdEnabled() && simpleCi != null )
		{
			try
			{
				String replystr = simpleCi.stop();
				// Strip off a '.' at the end of a reply.
				replystr = replystr.trim().replaceFirst("\\.$", "");
				log.info("Session " + sessionId + " replied, \"" + replystr + "\"");
			}
			catch ( SocketTimeoutException e )
			{
				log.info("Session " + sessionId + " is taking a very long time to stop."
					+ " Killing the session");
			}
			catch ( IOException e )
			{
				log.info("An error occured while stopping session" + sessionId
					+ ": \"" + e.getMessage() + "\". Killing the session");
			}
			finally
			{
				// The process is killed even after a clean stop reply, so it never outlives this
				// call.
				simpleCi.kill();
			}
		} else {
			// This branch also runs in RSH mode when simpleCi is null; callAccentExit does nothing
			// for a null backend.
			callAccentExit(backend);
			log.info("Session " + sessionId + " exited ");
			// kill runs even if the exit call failed, because callAccentExit swallows I/O errors.
			kill();
		}
	}

	/**
	 * Kill the session without a stop command
	 */
	public void kill()
	{
		// Local copies are needed because the volatile fields are nulled below and may be nulled
		// by another thread.
		final SimpleCi ci = simpleCi;
		final BackendSession bs = backend;
		/*
		 * Setting these to null first ensures we never again kill the same
		 * process twice (whether due to several killing threads at once getting
		 * past the isStillActive test, or a thread calling kill after
		 * isStillActive returns false).
		 */
		simpleCi = null;
		backend = null;
		// When a SimpleCi exists its process is killed; the permanent RFC connection is
		// closed whenever one exists.
		if(null != ci)
			ci.kill();
		if ( bs != null ) {
			bs.closePermanentRfcConnection();
		}
	}
	
	/**
	 * Start the backend, counting start failures against the host.
	 */
	public void startBackend(final String cmd, final char[] password,
							 final CcmHost host, final boolean disableCmdTimeout,
							 final long timeoutInMillis)
			throws CmIoException, CcmApiException, Exception {
		startBackend(cmd, password, host, disableCmdTimeout, timeoutInMillis, true);
	}
	
	/**
	 * Start the backend without counting start failures against the host.
	 */
	public void startBackendForExport(final String cmd, final char[] password,
							 final CcmHost host, final boolean disableCmdTimeout,
							 final long timeoutInMillis)
			throws CmIoException, CcmApiException, Exception {
		startBackend(cmd, password, host, disableCmdTimeout, timeoutInMillis, false);
	}

	/**
	 * Start the backend job to initiate the ccm session process and obtain
	 * the pipe connection.
	 * @param cmd the ccm start command line
	 * @param offload if this is true, the remote "remsh" start is called
	 * in a separate thread, timing out if required.
	 * @param incFailures whether start failures are counted against the host.
	 * @throws  CmIoException, the 'ccm start' command failed.
	 * @throws  Exception, thrown if the connection to the server could not
	 * be established.
	 */
	private synchronized void startBackend(final String cmd, final char[] password, 
										   final CcmHost host, final boolean offload,
										   final long timeoutInMillis,
										   final boolean incFailures)
		throws CmIoException, CcmApiException, Exception {
		// Restarting over a live session would leave the old process running, so it is dropped
		// first.
		if ( isStillActive() ) {
			// Drop a session that is still alive before starting a new one.
			kill();
		}
		// The host is set before starting so that getServiceType and the failure counters use the
		// new host.
		this.host = host;
		if ( tx.isEsdEnabled() ) {
			esdStart(host, incFailures);
		} else { // RSH mode
			try {
				final SimpleCi ci;
				// A negative timeout, or offload off, starts the process on the calling thread
				// with no time limit.
				if ( offload && timeoutInMillis >= 0 ) {
					ci = OffLoadStart(cmd, password, database, host, timeoutInMillis, tx);
				} else {
					ci = new SimpleCi(cmd, password, database, host, tx);
				}
				this.simpleCi = ci;
				// Opens the permanent RFC connection and stamps creationTime; a failure here is
				// handled like a failed start.
				setBackendSession(ci.getRfcAddress());
				// A successful start resets the host's consecutive failure count.
				host.clearFailCount();
			} catch (PortResolutionException e) {
				// This catch must stay before the broader ones; a port failure counts toward the
				// ESS/ESD/RSH limit and leaves the session unkilled.
				incrementHostFailuresEssEsd(host, incFailures, getServiceType());
				throw e;
			} catch ( CcmApiException e ) {
				// Return code 3 is rethrown without counting a host failure and without killing
				// the session.
				if ( e.getReturnCode() == CcmApiException.DATABASE_NO_START ) {
					// Rethrown without counting a host failure or killing the session.
					throw e;
				}
				incrementHostFailures(host, incFailures);
				kill();
				throw e;
			} catch ( Exception ex ) {
				incrementHostFailures(host, incFailures);
				kill();
				throw ex;
			}
		}
	}
	
	private String getServiceType()
	{
		// Needs a non-null host; startBackend assigns it before any path that calls this.
		switch ( host.getHostType() )
		{
			case WINDOWS:
				return PTUtility.getSystemData().getResourceString("ess");
			case UNIX:
				return PTUtility.getSystemData().getResourceString(
					(tx.isEsdEnabled() ? "esd" : "rsh")
				);
			default:
				// Any other host type reports an empty service name.
				return "";
		}
		
	}
	
	/**
	 * Execute the 'ccm start' command in a separate thread.
	 * 
	 * @param cmd
	 * @param password
	 * @param database
	 * @param host
	 * @param timeoutInMillis
	 * @param tx ESD and RSH parameters.
	 * @return the started session process.
	 * @throws SessionException 
	 */
	private static SimpleCi OffLoadStart(final String cmd,
										 final char[] password,
										 final String database,
										 final CcmHost host,
										 final long timeoutInMillis,
										 final TransactionSettings tx)
			throws CcmApiException, SessionException {
		final CcmStart ccmStart = 
			new CcmStart(cmd, password, database, host, timeoutInMillis, tx);
		try {
			ccmStart.start();
			// join(0) waits without a limit, so a zero timeout blocks until the start thread ends.
			ccmStart.join(timeoutInMillis);
			// A thread still alive after the join has timed out; it is interrupted and the start
			// is reported as failed.
			if ( ccmStart.isAlive() ) {
				ccmStart.interrupt();
				// Integer division drops the remainder: 90,500 ms reads as 90 seconds.
				throw new SessionException("Session did not start within the required "
										  + (timeoutInMillis / 1000) + " seconds.");
			}
			// The API exception is checked before the session exception, so it wins when both are
			// set.
			if ( ccmStart.getAPIException() != null ) {
				throw ccmStart.getAPIException();
			}
			if ( ccmStart.getSessionException() != null ) {
				throw ccmStart.getSessionException();
			}
			return ccmStart.getSimpleCi();
		} catch ( InterruptedException e ) {
			Thread.currentThread().interrupt();
			// The interrupt flag is restored before converting to an unchecked exception.
			throw new RuntimeException("Operation was stopped before a " +
												"session could be started.", e);
		}
	}
	
	/**
	 * Start a new ESD Session.
	 */
	private void esdStart(final CcmHost host, final boolean incFailures)
	{
		try
		{
			// Clears the RSH connection so isStillActive and kill act only on the ESD backend.
			simpleCi = null; // Null out old session info on backend reset.
			backend = ServiceLocator.esdStarter().startBackendSession(
				host.getHostname(), host.getPortAddress(), database);
			// creationTime changes only when the backend started without an exception.
			creationTime = System.currentTimeMillis();
			host.clearFailCount();			
		}
		catch ( UnknownSessionHostException e )
		{
			// An unknown host counts as a start failure, while a port resolution failure below
			// does not count here.
			incrementHostFailures(host, incFailures);
			kill();
			throw e;
		}
		catch ( PortResolutionException e )
		{
			kill();
			throw e;
		}
	}
	
	/**
	 * @param incFailures != <code>false</code> -> update the failure count for
	 *					{@code host}.
	 * @param host whose failure count should be modified, if {@code incFailures}
	 *				isn't <code>false</code>.
	 */
	private static synchronized void incrementHostFailures(
		final CcmHost host, final boolean incFailures
	) {
		if ( incFailures ) {
			// Failures are counted only while more than one host is enabled, so the last enabled
			// host is never stopped for start failures.
			if ( getEnabledHostCount() > 1 ) {
				host.incFailCount();
				if ( host.ExceededFailLimit() ) {
					// Stops the host once it has passed its failure limit; the error records the
					// hostname.
					new CcmApi().stopHost(
						(new HostError(host.getHostname(),
								ErrorConstants.ErrorCode.HOST_SESSION_START_UNSUCCESSFUL, null)), false
					);
				}
			}
		}
	}
		
	/**
	 * @param incFailures != <code>false</code> -> update the failure count for
	 *					{@code host}.
	 * @param host whose failure count should be modified, if {@code incFailures}
	 *				isn't <code>false</code>.
	 * @param serviceType name of the service that failed
	 */
	private static synchronized void incrementHostFailuresEssEsd(
		final CcmHost host, final boolean incFailures, final String serviceType
	) {
		if ( incFailures ) {
			// Same rule as incrementHostFailures: a sole enabled host is never stopped.
			if ( getEnabledHostCount() > 1 ) {
				host.setEssEsdFail();
				if ( host.ExceededEssEsdFailLimit() ) {
					new CcmApi().stopHost(
						(new HostError(host.getHostname(), ErrorConstants.ErrorCode.HOST_ESS_ESD_OR_RSH_ERROR,
								new String[] {serviceType})), false
					);
				}
			}
		}
	}
	
	/**
	 * Fetches the {@link SystemData#GetCcmHosts() list of host} then iterates
	 * to count the number that are {@link HostSettings#getEnabled() enabled}.
	 * 
	 * @return the number of enabled hosts, {@code 0} to {@code n}.
	 */
	private static final int getEnabledHostCount() {
		final Hashtable hosts = PTUtility.getSystemData().GetCcmHosts();
		int count = 0;
		for ( HostSettings host : ((Collection<HostSettings>)hosts.values()) ) {
			// The flag is held as a string; only "true", in any letter case, counts, and null
			// counts as disabled.
			if ( Boolean.parseBoolean(host.getEnabled()) ) {
				count++;
			}
		}
		return count;
	}

	/**
	 * 
	 * @param module - the Accent module which contains the function
	 * @param function - the Accent function to call
	 * @param args - the Accent arguments
	 * @param returnType - the expected return type
	 * @return the result of the call
	 * @throws IOException
	 */
	public synchronized <T extends Acc_Object>
	T executeCommand(
		String module, String function, final RFC_Argument[] args, final RFCType<T> returnType
	) throws IOException {
		if ( !isStillActive() ) {
			throw new IOException(PTUtility.getSystemData().getResourceString("sessionNoLongerActive"));
		}
		// Marks the command as running so getTimeoutTimeMs yields a deadline for it.
		setCommand(function);
		try {
			return callAccent(module, function, args, returnType);
		} catch ( CcmIOException e ) {
			// The session is known to be alive at entry, so an I/O failure here means the backend
			// went away during the call.
			throw (IOException)new IOException("A Synergy session exited unexpectedly.").initCause(e);
		} finally {
			clearCommand();
		}
	}

    /**
     *
     * @param command an Accent command data collector
     * @throws IOException If an I/O error occurs
     */
	public synchronized void ExecuteCommand(final AccentEnvelope command) 
		throws IOException
	{
		if (!isStillActive())
		{
			throw new IOException(PTUtility.getSystemData().
			  getResourceString("sessionNoLongerActive"));
		}
		// Every exit path below calls clearCommand, so threads in waitToComplete are woken on
		// success and on failure.
		setCommand(command.getAccentFunction());

		final RFCType<JApiCSReturn> returnType = JApiCSReturn.RFC_TYPE;
		try {
			final JApiCSReturn res = callAccent(
				command.getAccentModule(), command.getAccentFunction(),
				command.getAccentArguments(), returnType
			);
			// The envelope takes in the result before the command is marked finished.
			command.collect(res);
			clearCommand();
			if ( log.isDebugEnabled() ) {
				log.debug(command.toString());
			}
		}
		catch ( Exception e )
		{
			// Any failure, including one in collect, clears the running command before it is
			// wrapped as an IOException.
			clearCommand();
			log.debug("Failed to execute command", e);
			throw (IOException)new IOException("Could not execute command; try again.").initCause(e);
		}
	}

	/**
	 * @param actuals arguments required by Accent
	 * @param program the Accent module which contains the function
	 * @param module name of the Accent function to run
	 */
	public synchronized JApiCSReturn ExecuteCommand(
		RFC_Argument[] actuals, String program, String module
	) throws IOException {
		if ( !isStillActive() ) {
			throw new IOException(PTUtility.getSystemData().getResourceString(
				"sessionNoLongerActive"
			));
		}
		setCommand(module);
		try {
			final RFCType<JApiCSReturn> returnType = JApiCSReturn.RFC_TYPE;
			final JApiCSReturn command =
				callAccent(program, module, actuals, returnType);
			// The command is cleared before logging, so a slow log call does not count against the
			// command timeout.
			clearCommand();
			if ( PTUtility.getDebug() ) {
				log.info(command.toString());
			}
			return command;
		}
		catch ( CcmException ccme )
		{
			// Cleared on failure too, otherwise the session would stay busy and keep a deadline.
			clearCommand();
			log.debug("Session died while calling command", ccme);
			final String msg = PTUtility.getSystemData().getResourceString(
				"operationFailedWithMessageX", ccme.getErrorStackAsString()
			);
			throw (IOException)new IOException(msg).initCause(ccme);
		}
	}

	/**
	 *
	 *
	 * @param actuals arguments required by Accent
	 * @param program the Accent module which contains the function
	 * @param module name of the Accent function to run
	 */
	public synchronized JApiCSQuery ExecuteQueryCommand(
		RFC_Argument[] actuals, String program, String module
	) throws IOException {
		if ( !isStillActive() ) {
			throw new IOException(PTUtility.getSystemData().getResourceString(
				"sessionNoLongerActive"
			));
		}
		setCommand(module);
		try {
			final RFCType<JApiCSQuery> returnType = JApiCSQuery.RFC_TYPE;
			final JApiCSQuery command = 
				callAccent(program, module, actuals, returnType);
			clearCommand();
			if ( PTUtility.getDebug() ) {
				log.info(command.toString());
			}
			return command;
		}
		catch ( CcmException ccme ) {
			clearCommand();
			log.debug("Session died while calling command", ccme);
			final String msg = PTUtility.getSystemData().getResourceString(
				"operationFailedWithMessageX", ccme.getErrorStackAsString()
			);
			throw (IOException)new IOException(msg).initCause(ccme);
		}
	}
	
	/**
	 * Execute the given command with the given parameters and
	 * return a CvArray
	 *
	 * @param actuals the arguments required by accent
	 * @param program the name of the accent module to which the function belongs
	 * @param module the name of the accent function being executed
	 */
	public synchronized CVArray ExecuteCVCommand(
		final RFC_Argument[] actuals, final String program, final String module
	) throws IOException {
		if ( !isStillActive() ) {
			throw new IOException(PTUtility.getSystemData().getResourceString(
				"sessionNoLongerActive"
			));
		}
		setCommand(module);
		try {
			final RFCType<CVArray> returnType = CVArray.RFC_TYPE;
			final CVArray command = 
				callAccent(program, module, actuals, returnType);
			clearCommand();
			if ( PTUtility.getDebug() ) {
				log.info(command.toString());
			}
			return command;
		}
		catch ( CcmException ccme ) {
			clearCommand();
			log.debug("Session died while calling command", ccme);
			final String msg = PTUtility.getSystemData().getResourceString(
				"operationFailedWithMessageX", ccme.getErrorStackAsString()
			);
			throw (IOException)new IOException(msg).initCause(ccme);
		}
	}

	/**
	 * Execute the given command with the given parameters and return
	 * an Accent data object
	 *
	 * @param actuals the Accent actuals
	 * @param program The module to which the function belongs
	 * @param module the name of the Accent function to execute
	 */
	public synchronized CV ExecuteObjectCommand(
		final RFC_Argument[] actuals, final String program, final String module
	) throws IOException {
		if ( !isStillActive() ) {
			throw new IOException(PTUtility.getSystemData().getResourceString(
				"sessionNoLongerActive"
			));
		}
		setCommand(module);
		try {
			final RFCType<CV> returnType = CV.getRfcType();
			final CV command = callAccent(program, module, actuals, returnType);
			clearCommand();
			if ( PTUtility.getDebug() ) {
				log.info(command.toString());
			}
			return command;
		}
		catch ( CcmException ccme )
		{
			clearCommand();
			log.debug("Session died while calling command", ccme);
			final String msg = PTUtility.getSystemData().getResourceString(
				"operationFailedWithMessageX", ccme.getErrorStackAsString()
			);
			throw (IOException)new IOException(msg).initCause(ccme);
		}
	}

	/**
	 * Execute a command which will return an array of strings.
	 *
	 * @param actuals -- the Accent actual arguments
	 * @param program -- the Accent module where the function resides
	 * @param module -- the name of the accent function which will be called
	 *
	 * @throws IOException if there is a problem when attempting to access data on
	 *         the Accent server.
	 */
	public synchronized Acc_StringArray ExecuteStrArrCommand(
		final RFC_Argument[] actuals, final String program, final String module
	) throws IOException {
		if ( !isStillActive() ) {
			throw new IOException(PTUtility.getSystemData().getResourceString(
				"sessionNoLongerActive"
			));
		}
		setCommand(module);
		try {
			final RFCType<Acc_StringArray> returnType = Acc_StringArray.RFC_TYPE;
			final Acc_StringArray command = 
				callAccent(program, module, actuals, returnType);
			clearCommand();
			if ( PTUtility.getDebug() ) {
				log.info(command.toString());
			}
			return command;
		}
		catch ( CcmException ccme ) {
			clearCommand();
			log.debug("Session died while calling command", ccme);
			final String msg = PTUtility.getSystemData().getResourceString(
				"operationFailedWithMessageX", ccme.getErrorStackAsString()
			);
			throw (IOException)new IOException(msg).initCause(ccme);
		}
	}
	
	/**
	 * Run a system command on the host.
	 *
	 * @param actuals -- the Accent actual arguments
	 * @param program -- the Accent module where the function resides
	 * @param module -- the name of the accent function which will be called
	 *
	 * @throws IOException if the Accent server is down.
	 */
	public synchronized void ExecuteSystemCommand(
		final RFC_Argument[] actuals, final String program, final String module
	) throws IOException {
		if ( !isStillActive() ) {
			throw new IOException(PTUtility.getSystemData().getResourceString(
				"sessionNoLongerActive"
			));
		}
		try {
			// Unlike the other Execute methods, the command is marked inside the try, so the catch
			// always has a command to clear.
			setCommand(module);
			final RFCType<Acc_Void> returnType = Acc_Void.getRfcType();
			callAccent(program, module, actuals, returnType);
			clearCommand();
		}
		catch ( CcmException ccme ) {
			clearCommand();
			log.debug("Session died while calling command", ccme);
			final String msg = PTUtility.getSystemData().getResourceString(
				"operationFailedWithMessageX", ccme.getErrorStackAsString()
			);
			throw (IOException)new IOException(msg).initCause(ccme);
		}
	}
	
	/**
	 * Get the database connected to this session.
	 *
	 * @return The database connected to this session.
	 */
	public String getDatabase() {
		return database;
	}


	public void setBackendSession(String remotePermanentRfcAddress) throws CcmException
	{
		// Replaces the backend reference and restarts the creation clock for the new connection.
		this.backend = new BackendSession(remotePermanentRfcAddress);
		creationTime = System.currentTimeMillis();
	}
	
	public AccentUserInterface getBackendSessionUI()
	{
		// Requires a started backend; after kill the field is null and this call throws
		// NullPointerException.
		return backend.getUI();
	}
	
	public String getSessionId() {
		return sessionId;
	}

	// Asks the backend server to exit; I/O errors are ignored.
	private static void callAccentExit(final BackendSession bs) {
		try {
			RFC_Argument[] new_args = new RFC_Argument[1];
			// Single integer argument 0 passed to server_exit.
			new_args[0] = new Acc_Integer(0);
			final RFCType<Acc_Void> returnType = Acc_Void.getRfcType();

			// With no backend nothing is sent and the call returns quietly.
			if(null != bs)
				bs.uiCall("ciserver", "server_exit", new_args, returnType, true);
		}
		catch (CcmIOException ccme) {}
	}
	
	private <T extends Acc_Object>
	T callAccent(String program, String module, RFC_Argument[] args, 
				 final RFCType<T> returnType)
			throws CcmIOException {
		// An empty CcmIOException; the public callers wrap it in an IOException with a readable
		// message.
		if ( !isStillActive() ) {
			throw new CcmIOException();
		}
		// debug logs all accent calls (program:module) and the time they take.
		long time = 0;
		if ( log.isDebugEnabled() ) {
			time = System.currentTimeMillis();
			log.debug("Calling Accent Command");
			log.debug("CcmSessionInfo: calling accent: " + program + ":" + module);
		}
		try {
			// Reads the volatile field once, since kill may null it between the liveness check and
			// the call.
			final BackendSession bs = backend;
			if(null == bs)
				throw new CcmIOException();

			return bs.uiCall(program, module, args, returnType);
		} finally {
			if ( log.isDebugEnabled() ) {
				long endTime = System.currentTimeMillis();
				log.debug("Finished Accent Command: call " + program + ":"
					+ module + " spent " + (endTime-time) + " ms in the server.");
			}
		}
	}
	
	/**
	 * Create a printable string version of the session object.
	 *
	 * @return printable string version of the session object.
	 */
	@Override
	public String toString() {
		StringBuilder sessionInfo = new StringBuilder("");
		final String buffer = "     ";

		sessionInfo.append(PTUtility.Line_Separator + buffer);

		sessionInfo.append(PTUtility.getSystemData().getResourceString(
									"database",
									database));

		sessionInfo.append(PTUtility.Line_Separator + buffer);

		sessionInfo.append(PTUtility.getSystemData().getResourceString(
									"sessionId",
									sessionId));					

		sessionInfo.append(PTUtility.Line_Separator + buffer);
		
		final CcmHost chost = host;
		if ( null != chost ) {
			sessionInfo.append(PTUtility.getSystemData().getResourceString(
									"host",
									chost.getHostname()));					
			sessionInfo.append(PTUtility.Line_Separator + buffer);
		}
		
		final BackendSession bsess = backend;
		if ( null != bsess ) {
			String port = bsess.getAddress().toString();
			// An address may begin with "SUCCESS"; the prefix is kept only when there is no host
			// or the hostname itself is "SUCCESS".
			if((chost == null) || chost.getHostname().equals("SUCCESS"))
				sessionInfo.append(PTUtility.getSystemData().getResourceString("address", port));
			else
				sessionInfo.append(PTUtility.getSystemData().getResourceString("address", port.replaceFirst("^SUCCESS","")));

			sessionInfo.append(PTUtility.Line_Separator + buffer);
		}

		// Before the first start this prints the date for Long.MIN_VALUE.
		sessionInfo.append(PTUtility.getSystemData().getResourceString(
									"creationTime",
									new Date(getCreationTime())));

		sessionInfo.append(PTUtility.Line_Separator);
		
		return sessionInfo.toString();

	}
	// JVM-wide, increasing session IDs.
	private static final String getNextSessionId() {
		// IDs start at "1"; after Integer.MAX_VALUE the counter wraps to negative values.
		return String.valueOf(nextSessionId.getAndIncrement());
	}
	private static final AtomicInteger nextSessionId = new AtomicInteger(1);
	
	/**
	 * Orders sessions without a host first, then by whether the host is
	 * above its threshold, then by host priority, then by creation time
	 * (newer sessions first).
	 */
	@Override
	public int compareTo(final Object cmSession) {
		final CmSession other = (CmSession)cmSession;
		final CcmHost myHost = this.host;
		final CcmHost otherHost = other.host;
		// A session without a host sorts before any other.
		if(null == myHost)
			return -1;
		else if(null == otherHost)
			return 1;
		else if(!(myHost.aboveThreshold() && otherHost.aboveThreshold()) &&
				(myHost.aboveThreshold() || otherHost.aboveThreshold()))
			return myHost.aboveThreshold() ? 1 : -1;
		
		// A lower priority value sorts first: priorities 1 and 3 give -2, placing this session
		// first.
		int ret = myHost.getPriority() - otherHost.getPriority();
		if ( ret == 0 ) {
			// The operands are reversed so that a later creation time sorts earlier.
			ret = Long.compare(other.getCreationTime(), getCreationTime());
		}
		return ret;
	}

	public String getDatabaseAddress() {
		String result = "";
		if(tx.isEsdEnabled()) {
			final BackendSession bs = backend;
			if(null != bs) {
				result = bs.getAddress().toString();
				// The "SUCCESS" prefix is removed from the ESD address; the RSH address is
				// returned as it is.
				result = result.replaceFirst("^SUCCESS", "");
			}
		}
		else {
			if(null != simpleCi)
				result = simpleCi.getRfcAddress();
		}
		
		// Empty when no connection exists in the current mode.
		return result;
	}


}
