/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc.utils;

import com.torlavex.cm.errorapi.CcmException;
import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.errorapi.CcmIllegalFormatException;
import com.torlavex.cm.jrfc.RFC_Address;
import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.RFC_ConnectionManager;
import com.torlavex.cm.jrfc.RfcWire;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.RFCType;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * The connection to one engine session: calls its functions over TCP in the frames of
 * {@link RfcWire}, one call at a time, and reads each reply with the seed of the return type.
 */
public class AccentUserInterface {
	private final RFC_Address remote;
	private final Socket socket;
	private final OutputStream out;
	private final InputStream in;

	public AccentUserInterface(RFC_Address remote) throws CcmException {
		this.remote = remote;
		try {
			socket = new Socket(remote.getHost(), remote.getPort());
			out = new BufferedOutputStream(socket.getOutputStream());
			in = new BufferedInputStream(socket.getInputStream());
		} catch (IOException e) {
			throw new CcmIOException("Cannot connect to the engine session at " + remote + ": " + e.getMessage(), e);
		}
	}

	/**
	 * Calls context:function with args and waits for the reply, a value of returnType (the
	 * stand-in always waits, whatever wait says). A failed call or a broken connection raises
	 * CcmIOException; a broken connection is then closed.
	 */
	public synchronized Acc_Object uiCall(String context, String function, RFC_Argument[] args, boolean wait,
			RFCType returnType) throws CcmIOException {
		byte[] call = RfcWire.encodeCall(context, function, args, returnType);
		byte[] reply;
		try {
			RfcWire.writeFrame(out, call);
			reply = RfcWire.readFrame(in);
		} catch (IOException e) {
			close();
			throw new CcmIOException("Engine session at " + remote + " failed in " + context + ":" + function
					+ ": " + e.getMessage(), e);
		}
		Object value = RfcWire.decodeReply(reply, returnType);
		if (value != null && !(value instanceof Acc_Object)) {
			throw new CcmIllegalFormatException("not an RFC value: " + value.getClass().getName());
		}
		return (Acc_Object) value;
	}

	/**
	 * The address at which the engine can call this client back.
	 */
	public RFC_Address getLocalAddress() throws CcmIOException {
		return RFC_ConnectionManager.getDefaultConnectionManager().getAddress();
	}

	public RFC_Address getRemoteAddress() {
		return remote;
	}

	public void close() {
		try {
			socket.close();
		} catch (IOException e) {
			// already closed
		}
		RFC_ConnectionManager.getDefaultConnectionManager().releaseEsdConnection(remote);
	}
}
