/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc.objreg;

import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RFC_Address;
import com.torlavex.cm.jrfc.RFC_ConnectionCallback;
import com.torlavex.cm.jrfc.types.Acc_String;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.Socket;

/**
 * A connection to the object registrar of one engine. Events reported through it go to the
 * registrar, which passes them on to its other connections; the events the registrar passes on
 * to this one go to its listener. On the wire each batch is a frame: its length, then the count
 * of events and each event in its RFC form.
 */
public class CcmObjectRegistrar {
	private final RFC_Address address;
	private final Acc_String enginePath;
	private final CcmObjectListener listener;
	private final RFC_ConnectionCallback callback;
	private final Socket socket;
	private final DataOutputStream out;

	public CcmObjectRegistrar(RFC_Address address, Acc_String enginePath, CcmObjectListener listener,
			RFC_ConnectionCallback callback) throws CcmIOException {
		this.address = address;
		this.enginePath = enginePath;
		this.listener = listener;
		this.callback = callback;
		try {
			socket = new Socket(address.getHost(), address.getPort());
			out = new DataOutputStream(socket.getOutputStream());
		} catch (IOException e) {
			throw new CcmIOException("Cannot reach the " + this + ": " + e.getMessage(), e);
		}
		Thread reader = new Thread("object registrar listener " + address) {
			public void run() {
				readEvents();
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	public void reportEvents(String engine, String origin, JEvent[] events) throws CcmIOException {
		try {
			ByteArrayOutputStream frame = new ByteArrayOutputStream();
			new DataOutputStream(frame).writeInt(events.length);
			for (JEvent event : events)
				event.writetoRFC(frame);
			synchronized (out) {
				out.writeInt(frame.size());
				frame.writeTo(out);
				out.flush();
			}
		} catch (IOException e) {
			callback.reportConnectionFailure(address, e);
			throw new CcmIOException("Lost the " + this + ": " + e.getMessage(), e);
		}
	}

	private void readEvents() {
		try {
			DataInputStream in = new DataInputStream(socket.getInputStream());
			while (true) {
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				PushbackInputStream events = new PushbackInputStream(new ByteArrayInputStream(frame));
				JEvent[] batch = new JEvent[new DataInputStream(events).readInt()];
				for (int i = 0; i < batch.length; i++)
					batch[i] = JEvent.SEED.createfromRFC(events);
				if (batch.length > 0)
					listener.reportObjectEvents(batch);
			}
		} catch (Exception e) {
			if (!socket.isClosed())
				callback.reportConnectionFailure(address, e);
		}
	}

	public String toString() {
		return "object registrar " + address + " for " + enginePath;
	}
}
