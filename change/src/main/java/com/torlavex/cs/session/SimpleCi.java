/*
 * Starts a session command interpreter on a host, reads the session's RFC address from its startup
 * output, and later stops or kills it. The constructor picks UnixCi or WindowsCi by host type. It
 * then calls readStart, which passes every output line to checkStartUpMessages and keeps the last
 * line that parses as an address; checkStartUpMessages throws on a known error text. Once kill
 * nulls cliConnection, isStillActive reports false and stop sends nothing.
 */
package com.torlavex.cs.session;

import com.torlavex.cm.errorapi.CcmIllegalAddressException;
import com.torlavex.cm.jrfc.RFC_Address;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.cmapi.DatabaseProtectedException;
import com.torlavex.cs.config.DatabaseConfigEntry;
import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.errors.DatabaseError;
import com.torlavex.cs.errors.ErrorConstants.ErrorCode;
import com.torlavex.cs.errors.ErrorUtils;
import com.torlavex.cs.errors.ServerError;
import com.torlavex.cs.internal.services.types.ClusterInfo;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.nio.channels.ClosedSelectorException;
import java.util.Map;

import org.apache.log4j.Logger;

class SimpleCi {

	private final static Logger log = Logger.getLogger(SimpleCi.class);

	private final String rfcAddress;
	private final CcmHost chost;
	private final String database;
	private CommandInterpreter cliConnection;
	private final TransactionSettings tx;

	/**
	 * The finally block closes the interpreter when readStart throws, since a failed constructor
	 * leaves the caller nothing to close.
	 */
	public SimpleCi(String userName, char[] password, String database, CcmHost chost, TransactionSettings tx)
																								throws SessionException, CcmApiException {
		this.chost = chost;
		this.tx = tx;
		this.database = database;
		cliConnection = startCommandInterpreter(userName, password, database, this.chost, tx);
		boolean ok = false;
		try {
			rfcAddress = readStart();
			ok = true;
		} finally {
			if (!ok) {
				cliConnection.close();
			}
		}
	}

	public String getRfcAddress() {
		return rfcAddress;
	}

	public boolean isStillActive() {
		// A local copy keeps the null check and the call on one reference, even if kill clears the
		// field in between.
		CommandInterpreter c = cliConnection;
		if (null == c) {
			return false;
		}
		return c.isStillActive();
	}

	/**
	 * Rejects a negative port before opening anything. WindowsCi gets the caller's credentials,
	 * while UnixCi reads them from tx.
	 */
	private static CommandInterpreter startCommandInterpreter(final String userName, final char[] password, final String databaseName,
																							final CcmHost host, final TransactionSettings tx)
																																	throws SessionException {

		final CcmHost.Type hostType = host.getHostType();
		final String hostname = host.getHostname();
		int portAddress = host.getPortAddress();
		if (portAddress < 0) {
			String message = "Failed to get session start port; invalid port number (" + portAddress + ")";
			log.info(message);
			throw new PortResolutionException(PTUtility.getSystemData().getResourceString("invalidPortX", portAddress));
		}
		final CommandInterpreter ci;
		switch (hostType) {
			case UNIX : {
				ci = new UnixCi(hostname, portAddress, databaseName, tx);
				break;
			}
			case WINDOWS : {
				ci = new WindowsCi(userName, password, hostname, portAddress, databaseName, tx);
				break;
			}
			default : {
				throw new RuntimeException(PTUtility.getSystemData().getResourceString("unknownHostTypeX", host));
			}
		}
		return ci;
	}

	/**
	 * Appends 1024-byte chunks and checks result with indexOf after each one. End of stream or an
	 * IOException other than a timeout also ends the loop, and result is then cut at the found
	 * index if there is one.
	 */
	private String readExit() throws IOException {
		String result = "";
		int ix;
		for (;;) {
			// stop clears the interrupt flag first, so only an interrupt that arrives during
			// reading lands here; the interpreter is killed before stop sees the exception.
			if (Thread.currentThread().isInterrupted()) {
				kill();
				throw new IOException("The Read Operation was Interrupted");
			}
			try {
				byte[] buf = new byte[1024];
				int nread = cliConnection.readResult(buf);
				if (nread < 0) {
					ix = result.indexOf("");
					break;
				}
				result = result + new String(buf, 0, nread);
				ix = result.indexOf("");
				if (ix >= 0) {
					break;
				}
			} catch (SocketTimeoutException e) {
				// Caught ahead of IOException, its superclass, so a timeout reaches stop, which
				// kills the session instead of returning partial output.
				throw e;
			} catch (IOException e) {
				// Other read errors end the loop and return what was collected so far.
				ix = result.indexOf("");
				break;
			}
		}
		if (ix >= 0) {
			result = result.substring(0, ix);
		}
		return result;
	}

	/**
	 * Each line is checked by checkStartUpMessages, which may throw, and then parsed as
	 * RFC_Address. Lines that fail to parse are logged and skipped, and a later address replaces
	 * an earlier one.
	 */
	private String readStart() throws CcmApiException {
		String token = null;

		// Repeats only after ClosedSelectorException; every other path returns or throws on the
		// first pass.
		for (;;) {
			try {
				reading: for (;;) {
					byte[] buf = new byte[1024];
					int nread = cliConnection.readResult(buf);
					if (nread < 0) {
						break;
					}
					// Chunks are split separately, so text spanning two reads is checked as two
					// pieces.
					String s = new String(buf, 0, nread);
					String[] lines = s.split("");
					for (final String line : lines) {

						int rs = line.indexOf("");
						if (rs >= 0) {
							break reading;
						}
						checkStartUpMessages(line);
						RFC_Address rfcAddress;
						try {
							rfcAddress = new RFC_Address(line);
							token = rfcAddress.toString();
							log.info("New session address: " + token);
						} catch (CcmIllegalAddressException e) {
							log.error(line);
						}
					}
				}
			} catch (ClosedSelectorException e) {
				// the selector was closed while reading; start reading again
				continue;
			} catch (IOException e) {
				// A null message is passed to the resource text as an empty argument.
				String message = e.getMessage();
				if (message == null) {
					throw new CcmApiException(PTUtility.getSystemData().getResourceString("communicationErrorX", ""),
							false);
				}
				throw new CcmApiException(PTUtility.getSystemData().getResourceString("communicationErrorX", message),
						false);
			}

			if (null == token) {
				throw new CcmApiException(PTUtility.getSystemData().getResourceString("rfcAddressNotProperX",
																																												chost.getHostname()
																																																.toLowerCase()));
			}

			return token;
		}
	}

	/**
	 * Empty input returns at once; a null line throws NullPointerException.
	 */
	private String RemoveReturns(String line) {
		String cleanLine = "";
		if (line.length() == 0) {
			return cleanLine;

		}
		line = line.replaceAll("", " ");
		cleanLine = line.replaceAll("", " ");
		return cleanLine;

	}

	/**
	 * The first entry, in the map's iteration order, whose text occurs in the raw line decides the
	 * outcome, and that path always ends in an exception. The key picks an ErrorCode, which is
	 * recorded as a DatabaseError when the database has a config entry. If no text matches, a
	 * recorded database error of one of the listed startup kinds is cleared.
	 */
	private void checkStartUpMessages(final String line) throws CcmApiException {
		String cleanLine = RemoveReturns(line);
		Map<String, String> markers = tx.getKnownStartupErrorMessages();
		for (final String marker : markers.keySet()) {
			// The text is searched in the raw line, not in cleanLine.
			if (line.indexOf(markers.get(marker)) >= 0) {
				// Example: key [DB_INVALID_ROLE] gives DB_INVALID_ROLE. An unlisted key leaves ec
				// null, so nothing is recorded and the generic exception is thrown.
				ErrorCode ec = null;
				if (marker.equals("[DB_PROTECTED]")) {
					ec = ErrorCode.DB_PROTECTED;
				} else if (marker.equals("[DB_SESSION_NOT_ALLOWED]")) {
					ec = ErrorCode.DB_SESSION_NOT_ALLOWED;
				} else if (marker.equals("[DB_OBJ_REGISTRAR_NOT_LOCATED]")) {
					ec = ErrorCode.DB_OBJ_REGISTRAR_NOT_LOCATED;
				} else if (marker.equals("[DB_ENGINE_CONNECTION_LOST]")) {
					ec = ErrorCode.DB_ENGINE_CONNECTION_LOST;
				} else if (marker.equals("[DB_SECURITY_LEVEL_NOT_OBTAINED]")) {
					ec = ErrorCode.DB_SECURITY_LEVEL_NOT_OBTAINED;
				} else if (marker.equals("[DB_LICENSE_MANAGER_DOWN]")) {
					ec = ErrorCode.DB_LICENSE_MANAGER_DOWN;
				} else if (marker.equals("[DB_INVALID_ROLE]")) {
					ec = ErrorCode.DB_INVALID_ROLE;
				} else if (marker.equals("[DB_ILLEGAL_USER_OR_ROLE]")) {
					ec = ErrorCode.DB_ILLEGAL_USER_OR_ROLE;
				} else if (marker.equals("[DB_DOES_NOT_EXIST]")) {
					ec = ErrorCode.DB_DOES_NOT_EXIST;
				} else if (marker.equals("[DB_SINGLE_USER_MODE]")) {
					ec = ErrorCode.DB_SINGLE_USER_MODE;
				}

				if (ec != null) {
					DatabaseConfigEntry ccmDB = PTUtility.getSystemData().getCcmDatabase(database);
					// Without a config entry nothing is recorded, but the exception below is still
					// thrown.
					if (ccmDB != null) {
						String ccmDatabaseAlias = ccmDB.getAlias();
						// Stays empty on a server that is neither central nor remote, or when
						// cluster info is missing.
						String serverName = "";
						if (ServiceLocator.getServerTypeService().isCentralServer()) {
							ClusterInfo clusterInfo = PTUtility.getSystemData()
									.getClusterInfo();
							if (clusterInfo != null) {
								serverName = clusterInfo.getCentralServerName();
							}

						} else if (ServiceLocator.getServerTypeService().isRemoteServer()) {
							serverName = RemoteServerConfiguration.getInstance().getServerName();

						}
						DatabaseError error = new DatabaseError(ccmDatabaseAlias, ec, new String[] { cleanLine }, database,
																																				serverName);
						ErrorUtils.logComponentError(error);
					}
				}

				if (ec != null) {
					switch (ec) {
						case DB_PROTECTED : {
							throw new DatabaseProtectedException(cleanLine);
						}
						case DB_DOES_NOT_EXIST : {
							throw new CcmApiException(PTUtility.getStringProvider()
									.getResourceString("databaseXNotOnHostX", database, chost.getHostname()), CcmApiException.DATABASE_NO_START);
						}
						default : {
							break;
						}
					}
				}

				throw new CcmApiException(cleanLine, CcmApiException.DATABASE_NO_START);
			}
		}
		ServerError dbError = ErrorUtils.getDatabaseError(database);
		if (dbError != null) {
			final ErrorCode code = ErrorCode.valueOf(dbError.getErrorCode());
			// DB_UNABLE_TO_START_SESSIONS_ON_HOST is never set by the marker chain above, so a
			// recorded error of that kind is cleared too.
			switch (code) {
				case DB_PROTECTED :
				case DB_DOES_NOT_EXIST :
				case DB_UNABLE_TO_START_SESSIONS_ON_HOST :
				case DB_SESSION_NOT_ALLOWED :
				case DB_OBJ_REGISTRAR_NOT_LOCATED :
				case DB_ENGINE_CONNECTION_LOST :
				case DB_SECURITY_LEVEL_NOT_OBTAINED :
				case DB_LICENSE_MANAGER_DOWN :
				case DB_INVALID_ROLE :
				case DB_ILLEGAL_USER_OR_ROLE :
				case DB_SINGLE_USER_MODE :
					ErrorUtils.removeComponentError(dbError);
					break;
				default :
					break;
			}

		}
	}

	/**
	 * The interrupt flag is cleared so that readExit does not kill the session at once, and it is
	 * restored in finally. Any IOException, timeouts included, kills the interpreter instead.
	 */
	public String stop() throws IOException {
		String returnValue;
		// Returns a message rather than throwing, so calls after kill are harmless.
		if (!isStillActive()) {
			String message = "Session already stopped";
			log.info(message);
			return message;
		}
		boolean interrupted = Thread.interrupted();
		try {
			cliConnection.runCommand("quit\n");
			returnValue = readExit();
		} catch (IOException e) {
			kill();
			returnValue = "Session was killed";
		} finally {
			if (interrupted)
				Thread.currentThread().interrupt();
		}
		return returnValue;
	}

	/**
	 * The field is cleared before close, so isStillActive is false even if close throws; that
	 * exception is swallowed. An interpreter that is already inactive is left untouched.
	 */
	public String kill() {
		CommandInterpreter c = cliConnection;
		try {
			if (isStillActive()) {
				cliConnection = null;
				if (c != null) {

					c.close();
				}
			}
		} catch (Exception e) {

		}
		return "Connection dropped.";
	}

}
