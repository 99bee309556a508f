/*
 * Opens the connection through CommandInterpreter and runs the Unix startup handshake. It sends a
 * zero byte, then the session user name, the password and a shell startup command, each followed
 * by a zero byte, after which exactly one zero byte must come back. Credentials come from
 * TransactionSettings rather than from the caller. Any failure closes the connection before the
 * exception leaves the constructor.
 */
package com.torlavex.cs.session;

import com.torlavex.cm.util.StringEncoder;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;

import org.apache.log4j.Logger;

class UnixCi extends CommandInterpreter {

	public static final String SCCS_ID_2 = "@(#) %full_filespec: UnixCi.java,16:java:W#1 %";
	private static final Logger log = Logger.getLogger(UnixCi.class);

	UnixCi(final String hostName, final int portAddress, final String database, final TransactionSettings tx) throws SessionException {
		super(hostName, portAddress, tx);
		try {
			getOutputStream().write(0);
			getOutputStream().write(tx.getSessionUsername().getBytes());
			getOutputStream().write(0);
			final String password = new String(tx.getSessionPassword());
			getOutputStream().write(password.getBytes());
			getOutputStream().write(0);
			getOutputStream().write(createStartupCommand(database).getBytes());
			getOutputStream().write(0);
			final int readResult;
			// Any other byte, or -1 at end of stream, is a failed handshake.
			if (0 != (readResult = getInputStream().read())) {
				final String msg = "Bad response from Rational Synergy: expected 0 (zero), found " + readResult;
				log.info(msg);
				throw new SessionException(PTUtility.getSystemData()
						.getResourceString("communicationErrorX", ""));
			}
		} catch (IOException e) {
			close();
			log.debug(e);
			log.info("Could not start a session as '" + tx.getSessionUsername()
									+ "'. Can this user start Rational Synergy sessions? Have you entered the right password?");
			throw new SessionException(PTUtility.getSystemData()
					.getResourceString("userXWrongCredentials", tx.getSessionUsername()));
		} catch (RuntimeException e) {
			// Unchecked failures close the connection too, since the half-built object cannot be
			// closed later.
			close();
			throw e;
		}
	}

	/**
	 * Prepends the home's bin directory to PATH and exports CCM_HOME. It then appends the
	 * database, the optional start args, the StringEncoder-encoded password and fixed options.
	 */
	private String createStartupCommand(final String database) {
		String returnCommand = getTransactionSettings().getOptionalStartArgs() + "";

		final String encPassword = StringEncoder.encodeString(new String(getTransactionSettings()
				.getSessionPassword()));
		String startupArgs = "" + database + " " + returnCommand + encPassword + " -level 1 -web";

		String command = "" + PTUtility.getCcmHome() + "/bin:$PATH;export PATH;CCM_HOME="
																		+ PTUtility.getCcmHome() + ";export CCM_HOME;" + startupArgs + "'" ;


		return command;
	}
}
