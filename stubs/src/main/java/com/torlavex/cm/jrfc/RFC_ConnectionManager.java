/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc;

import com.torlavex.cm.errorapi.CcmIOException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Map;

/**
 * The RFC end point of this process: a loopback listener that serves the functions published by
 * {@link AccentCallable}s (frames of {@link RfcWire}), and the daemon connections that keep the
 * engine sessions started through ESD alive.
 */
public class RFC_ConnectionManager {
	private static final RFC_ConnectionManager DEFAULT = new RFC_ConnectionManager();

	private final Map<RFC_Address, Socket> esdConnections = new HashMap<RFC_Address, Socket>();
	private ServerSocket listener;
	private RFC_Address address;

	public static RFC_ConnectionManager getDefaultConnectionManager() {
		return DEFAULT;
	}

	/**
	 * The address of this process's listener, started on first use.
	 */
	public synchronized RFC_Address getAddress() throws CcmIOException {
		if (listener == null) {
			try {
				InetAddress loopback = InetAddress.getLoopbackAddress();
				listener = new ServerSocket(0, 50, loopback);
				address = new RFC_Address(loopback.getHostAddress(), listener.getLocalPort());
			} catch (IOException e) {
				throw new CcmIOException("Cannot open the RFC listener: " + e.getMessage(), e);
			}
			Thread acceptor = new Thread(new Runnable() {
				public void run() {
					accept();
				}
			}, "RFC listener " + address);
			acceptor.setDaemon(true);
			acceptor.start();
		}
		return address;
	}

	/**
	 * Keeps the daemon connection through which the session at sessionAddress was started; it is
	 * closed when the session's interface is closed.
	 */
	public synchronized void addConnectionToEsdSession(RFC_Address sessionAddress, Socket esdConnection) {
		esdConnections.put(sessionAddress, esdConnection);
	}

	public void releaseEsdConnection(RFC_Address sessionAddress) {
		Socket s;
		synchronized (this) {
			s = esdConnections.remove(sessionAddress);
		}
		if (s != null) {
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private void accept() {
		while (true) {
			final Socket s;
			try {
				s = listener.accept();
			} catch (IOException e) {
				return;
			}
			Thread t = new Thread(new Runnable() {
				public void run() {
					serve(s);
				}
			}, "RFC connection " + s.getRemoteSocketAddress());
			t.setDaemon(true);
			t.start();
		}
	}

	private void serve(Socket s) {
		try {
			InputStream in = new BufferedInputStream(s.getInputStream());
			OutputStream out = new BufferedOutputStream(s.getOutputStream());
			while (true) {
				byte[] call = RfcWire.readFrame(in);
				RfcWire.writeFrame(out, answer(call));
			}
		} catch (IOException e) {
			// the caller closed the connection
		} finally {
			try {
				s.close();
			} catch (IOException e) {
				// already closed
			}
		}
	}

	private static byte[] answer(byte[] call) {
		try {
			DataInputStream header = new DataInputStream(new ByteArrayInputStream(call));
			String context = header.readUTF();
			String function = header.readUTF();
			return AccentCallable.dispatch(context, function, call);
		} catch (Exception e) {
			return RfcWire.encodeError(e.toString());
		}
	}
}
