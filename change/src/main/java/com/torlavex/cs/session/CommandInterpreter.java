package com.torlavex.cs.session;

import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SocketChannel;

import org.apache.log4j.Logger;

/**
 * Encapsulate the communication between the transaction server and the hosts running sessions
 * 
 * 
 */
abstract class CommandInterpreter {
	/** The current version of this class */
	public static final String SCCS_ID = "@(#) %full_filespec: CommandInterpreter.java,43:java:W#1 %";

	/**
	 * Settings given at construction and exposed to subclasses through getTransactionSettings.
	 */
	private final TransactionSettings tx;
	/**
	 * the current socket to hte remote command handler
	 */
	private volatile SocketChannel sockChannel;

	/**
	 * Create a command interpreter connected to the given host and port.
	 * 
	 * @param hostname
	 *            the name of the host running the session or interpreter
	 * @param port
	 *            the socket (port) of the ccmhandler
	 * @throws SessionException
	 *             if there are any problem creating the command interpreter
	 * 
	 */
	protected CommandInterpreter(String hostname, int port, TransactionSettings tx) throws SessionException {
		this.tx = tx;
		// Local DCM connections
		try {
			// Connects eagerly in blocking mode. An unresolvable host and any other connection
			// failure both surface as a SessionException naming the host.
			InetSocketAddress address = new InetSocketAddress(hostname, port);
			if (address.isUnresolved()) {
				throw new UnknownHostException(hostname);
			}
			sockChannel = SocketChannel.open(address);
		} catch (UnknownHostException e) {
			log.info(e.getMessage());
			throw new SessionException(PTUtility.getSystemData().getResourceString("unknownHostX", hostname), e);
		} catch (IOException e) {
			log.info("Connection failure: " + e.getMessage());
			throw new SessionException(PTUtility
					.getSystemData().getResourceString("connectionFailedToHostX", hostname), e);
		}
	}

	/**
	 * 
	 * @return the tx
	 */
	protected TransactionSettings getTransactionSettings() {
		return tx;
	}

	/**
	 * Some classes wrap this socket such that it will be available to asynchronous close
	 * 
	 * @return the input stream for read operations
	 * @throws IOException
	 *             if the socket is closed
	 */
	public InputStream getInputStream() throws IOException {
		// Copies the volatile field once, so a close() on another thread between the null check
		// and the use cannot cause a NullPointerException.
		SocketChannel channel = sockChannel;
		if (channel != null) {
			return channel.socket().getInputStream();
		} else {
			throw new IOException(PTUtility.getSystemData().getResourceString("inputStreamError"));
		}
	}

	/**
	 * Read a command result The command is sent to the remote DCM connection, to fill the given buffer
	 * 
	 * @param buf
	 *            the buffer the read into
	 * @return the number of bytes read into the buffer
	 * @throws IOException
	 *             if there is any error reading from the socket (socket closed or end of stream reach)
	 * @see #runCommand(String)
	 * @see #getOutputStream()
	 * @see #getInputStream()
	 */
	public int readResult(byte[] buf) throws IOException {
		if (null == sockChannel) {
			throw new IOException(PTUtility.getSystemData().getResourceString("socketClosed"));
		}
		try {
			// read returns -1 at end of stream rather than throwing, so callers must check for it.
			return getInputStream().read(buf);
		} catch (ClosedSelectorException e) {
			log
					.info("Forcefully closing connection to Rational Synergy session. It may take several minutes to stop.");
			// A closed selector leaves the channel unusable. It is closed here, and the caller
			// gets an IOException carrying the cause.
			this.close();
			IOException ioE = new IOException();
			ioE.initCause(e);
			throw ioE;
		}
	}

	private static final Logger log = Logger.getLogger(CommandInterpreter.class);

	/**
	 * Run the given command on the remote DCM connection
	 * 
	 * @param cmd
	 *            the command to run on the given connection
	 * @throws IOException
	 *             if there is any error while running the command (such as a socket closed or an end of stream)
	 */
	public void runCommand(String cmd) throws IOException {
		// A command is its bytes in the platform default charset, followed by one zero byte as
		// terminator. Each write fetches the stream again, so a close between writes makes the
		// later write throw.
		getOutputStream().write(cmd.getBytes());
		getOutputStream().write('\0');
		getOutputStream().flush();
	}

	/**
	 * Open the output stream the to remote session
	 * 
	 * @return the output stream to write command too.
	 * @throws IOException
	 *             if there is any problem opening the output stream (such as closed socket)
	 * @see #runCommand(String)
	 */
	protected OutputStream getOutputStream() throws IOException {
		SocketChannel channel = sockChannel;
		if (channel != null) {
			return channel.socket().getOutputStream();
		} else {
			throw new IOException(PTUtility.getSystemData().getResourceString("outputStreamError"));
		}
	}

	/**
	 * return true if the socket connection is still open
	 * 
	 * @return true if the socket is not closed and its input and output are both not shut down
	 */
	public boolean isStillActive() {
		SocketChannel channel = sockChannel;
		if (null == channel) {
			return false;
		}
		Socket s = channel.socket();
		// Active only if the socket is open and neither direction has been shut down.
		return !s.isClosed() && !s.isInputShutdown() && !s.isOutputShutdown();
	}

	/**
	 * Close and nullify the socket.
	 */
	public void close() {
		SocketChannel channel = sockChannel;
		if (null == channel) {
			return;
		}
		try {
			channel.close();
			// The field is cleared only after a successful close, so a failed close can be tried
			// again.
			sockChannel = null;
		} catch (IOException e) {
		}
	}
}
