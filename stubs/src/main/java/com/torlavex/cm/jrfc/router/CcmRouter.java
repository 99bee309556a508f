/* Stand-in for the CM engine's client library (com.torlavex.cm): only the members the project calls. */
package com.torlavex.cm.jrfc.router;

import com.torlavex.cm.errorapi.CcmException;
import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.RFC_Address;
import com.torlavex.cm.jrfc.types.Acc_Object;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.utils.RfcAttrList;
import com.torlavex.cm.util.Monitor;
import com.torlavex.cm.util.Monitorable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The client of the CM router, the registry where the engine's processes (and this process)
 * list their attributes.
 *
 * <p><b>Router protocol.</b> One TCP connection to the router address (host:port), UTF-8 text,
 * one request line and its reply lines at a time. An attribute list is written as
 * space-separated {@code key=value} pairs, key and value each form-encoded (java.net.URLEncoder,
 * UTF-8; so a space is '+').
 * <ul>
 * <li>{@code QUERY <attributes>}: the router answers one line {@code ROW <attributes>} for each
 * registered process whose attributes include all the given pairs, then {@code END}.</li>
 * <li>{@code REGISTER <attributes>}: replaces the attributes this connection has registered
 * (none at first) and answers {@code OK}. They stay registered until the connection closes.</li>
 * <li>A request the router cannot serve is answered {@code ERROR <message>}.</li>
 * </ul>
 * Monitors are told 1 when the connection to the router is lost and 2 when it is restored; on
 * a new connection this client registers its attributes again.
 */
public class CcmRouter implements Monitorable {
	private final RFC_Address address;
	private final Map<Acc_String, Acc_String> registered = new LinkedHashMap<Acc_String, Acc_String>();
	private final List<Monitor> monitors = new ArrayList<Monitor>();
	private Socket socket;
	private BufferedReader in;
	private Writer out;
	private boolean lost;

	CcmRouter(RFC_Address address) {
		this.address = address;
	}

	/**
	 * The attributes of every process registered with all the given attributes.
	 */
	public synchronized RfcAttrList[] queryAll(Map<Acc_String, Acc_String> attributes) throws CcmException {
		List<String> rows = request("QUERY " + format(attributes));
		RfcAttrList[] result = new RfcAttrList[rows.size()];
		for (int i = 0; i < result.length; i++) {
			result[i] = new RfcAttrList(parse(rows.get(i).substring("ROW".length())));
		}
		return result;
	}

	/**
	 * Registers this process under the given process name.
	 */
	public synchronized void setProcessAttribute(Acc_String process) {
		registered.put(new Acc_String("process"), process);
		try {
			register();
		} catch (CcmException e) {
			// registered again with the next change or connection
		}
	}

	public synchronized void setAttributes(Map<Acc_String, Acc_String> attributes) throws CcmException {
		registered.putAll(attributes);
		register();
	}

	public synchronized void deleteAttributes(Collection<Acc_String> names) throws CcmException {
		for (Acc_String name : names) {
			registered.remove(name);
		}
		register();
	}

	public synchronized void addMonitor(Monitor monitor) {
		monitors.add(monitor);
	}

	private void register() throws CcmException {
		request("REGISTER " + format(registered));
	}

	private List<String> request(String line) throws CcmIOException {
		boolean fresh = socket == null;
		try {
			if (fresh) {
				connect();
			}
			return exchange(line);
		} catch (IOException e) {
			disconnect();
			if (fresh) {
				throw new CcmIOException("CM router at " + address + " unreachable: " + e.getMessage(), e);
			}
		}
		// the old connection broke: try once more on a new one
		try {
			connect();
			return exchange(line);
		} catch (IOException e) {
			disconnect();
			throw new CcmIOException("CM router at " + address + " unreachable: " + e.getMessage(), e);
		}
	}

	private void connect() throws IOException {
		socket = new Socket(address.getHost(), address.getPort());
		in = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
		out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
		if (!registered.isEmpty()) {
			exchange("REGISTER " + format(registered));
		}
		if (lost) {
			lost = false;
			notifyMonitors(2);
		}
	}

	private void disconnect() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				// already closed
			}
			socket = null;
		}
		if (!lost) {
			lost = true;
			notifyMonitors(1);
		}
	}

	private void notifyMonitors(int code) {
		for (Monitor m : new ArrayList<Monitor>(monitors)) {
			m.onStatusChange(this, code);
		}
	}

	private List<String> exchange(String line) throws IOException {
		out.write(line + "\n");
		out.flush();
		List<String> rows = new ArrayList<String>();
		while (true) {
			String reply = in.readLine();
			if (reply == null) {
				throw new IOException("connection closed by the router");
			}
			if (reply.startsWith("ERROR")) {
				throw new IOException(reply.substring("ERROR".length()).trim());
			}
			if (reply.equals("OK") || reply.equals("END")) {
				return rows;
			}
			rows.add(reply);
		}
	}

	private static String format(Map<Acc_String, Acc_String> attributes) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<Acc_String, Acc_String> e : attributes.entrySet()) {
			if (sb.length() > 0) {
				sb.append(' ');
			}
			sb.append(encode(e.getKey().getValue())).append('=').append(encode(e.getValue().getValue()));
		}
		return sb.toString();
	}

	private static Map<Acc_String, Acc_Object> parse(String text) {
		Map<Acc_String, Acc_Object> attributes = new LinkedHashMap<Acc_String, Acc_Object>();
		for (String pair : text.trim().split(" +")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				attributes.put(new Acc_String(decode(pair.substring(0, eq))), new Acc_String(decode(pair.substring(eq + 1))));
			}
		}
		return attributes;
	}

	private static String encode(String s) {
		try {
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
