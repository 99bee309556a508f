/*
 * Opens the connection through CommandInterpreter and runs the Windows startup handshake. It sends
 * a prefix, then the caller's user name and password, each followed by a zero byte, and expects a
 * 4-byte reply. It then sends the database and start args after StartWebClient:, zero-terminated,
 * and expects a second 4-byte reply. Unlike UnixCi, it uses the credentials passed in, not those
 * in TransactionSettings. Any failure closes the connection first.
 */
package com.torlavex.cs.session;

import com.torlavex.cs.util.PTUtility;

import java.io.IOException;

import org.apache.log4j.Logger;

class WindowsCi extends CommandInterpreter {

	static final Logger log = Logger.getLogger(WindowsCi.class);

	public static final String SCCS_ID_2 = "@(#) %full_filespec: WindowsCi.java,16:java:W#1 %";

	WindowsCi(final String userName, final char[] password, final String hostName, final int portAddress, final String database,
																										final TransactionSettings tx) throws SessionException {
		super(hostName, portAddress, tx);
		try {
			getOutputStream().write("".getBytes());
			getOutputStream().write(userName.getBytes());
			getOutputStream().write(0);
			final String passwordString = new String(password);
			getOutputStream().write(passwordString.getBytes());
			getOutputStream().write(0);

			int rsp;
			final byte[] buf = new byte[4];
			// Only the byte count of a single read is checked; the reply's contents are not
			// inspected.
			if (4 != (rsp = getInputStream().read(buf))) {
				final String msg = "bad response: expected 4 bytes, read " + rsp;
				log.info(msg);
				throw new SessionException(PTUtility.getSystemData()
						.getResourceString("communicationErrorX", ""));
			}
			getOutputStream().write("StartWebClient:".getBytes());
			final String startupCommand = createStartupCommand(database);
			getOutputStream().write(startupCommand.getBytes());
			getOutputStream().write(0);
			// A short second reply reports a connection failure naming the host, rather than a
			// communication error.
			if (4 != getInputStream().read(buf)) {
				final String msg = "Socket Read Error: Invalid Return Value";
				log.info(msg);
				throw new SessionException(PTUtility.getSystemData()
						.getResourceString("connectionFailedToHostX", hostName));
			}
		} catch (IOException e) {
			close();
			log.debug("Failed to start session.", e);
			log.info("Could not start a session as '" + userName
									+ "'. Can this user start Rational Synergy sessions? Have you entered the right password?");
			throw new SessionException(PTUtility.getSystemData()
					.getResourceString("userXWrongCredentials", userName));
		} catch (RuntimeException e) {
			close();
			throw e;
		}
	}

	private String createStartupCommand(final String databaseName) {

		String returnCommand = getTransactionSettings().getOptionalStartArgs();


		// No password or PATH setup here, unlike UnixCi.
		return "" + databaseName + " " + returnCommand;
	}
}
