// Stands in for the CM engine server: its router, its session daemon (ESD), the sessions it starts and its object registrar.
package com.torlavex.standin.engine;

import com.torlavex.cm.jrfc.RfcWire;
import com.torlavex.cm.util.ACNP;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * A plain CM engine on loopback. Given a ccm_home folder, it writes its router address to
 * ccm_home/etc/.router.adr, answers router queries (it registers itself as process esd with its
 * daemon port), runs the session daemon that starts sessions as the app's EsdSessionStarter asks,
 * and serves the RFC calls of each session on a port of its own. Its databases are kept in memory,
 * seeded from a data file (default: the engine/seed.txt resource).
 *
 * <p>Command line: {@code java -cp stubs.jar com.torlavex.standin.engine.EngineServer CCM_HOME [SEED_FILE]}
 */
public final class EngineServer
{
	private final File ccmHome;
	private final Map<String, Store> databases = new TreeMap<String, Store>();
	private final List<Map<String, String>> registry = new ArrayList<Map<String, String>>();
	private final List<ServerSocket> listeners = new ArrayList<ServerSocket>();
	private final InetAddress loopback = InetAddress.getLoopbackAddress();
	private ServerSocket router;
	private ServerSocket daemon;

	/** An engine whose databases are read from the seed text (sections start with "database PATH"). */
	public EngineServer(File ccmHome, Reader seed) throws IOException
	{
		this.ccmHome = ccmHome;
		BufferedReader r = new BufferedReader(seed);
		StringBuilder section = null;
		String path = null;
		for (String line; (line = r.readLine()) != null;)
		{
			if (line.trim().startsWith("database "))
			{
				addDatabase(path, section);
				path = line.trim().substring(9).trim();
				section = new StringBuilder();
			}
			else if (section != null)
				section.append(line).append('\n');
		}
		addDatabase(path, section);
	}

	private void addDatabase(String path, StringBuilder section) throws IOException
	{
		if (path == null)
			return;
		Store db = new Store(path);
		db.seed(new StringReader(section.toString()));
		databases.put(path, db);
	}

	/** Opens the router and daemon ports on loopback and writes the router address file. */
	public synchronized void start() throws IOException
	{
		router = listen(new Handler() { public void serve(Socket s) throws IOException { serveRouter(s); } });
		daemon = listen(new Handler() { public void serve(Socket s) throws IOException { serveDaemon(s); } });
		ServerSocket registrar = listen(new Handler() { public void serve(Socket s) throws IOException { serveRegistrar(s); } });
		for (Store db : databases.values())
			db.registrarAddress = loopback.getHostAddress() + ":" + registrar.getLocalPort();
		Map<String, String> esd = new LinkedHashMap<String, String>();
		esd.put("process", "esd");
		int i = 0;
		for (String host : hostNames())
			esd.put("host" + i++, host);
		esd.put("esdport", Integer.toString(daemon.getLocalPort()));
		registry.add(esd);
		File etc = new File(ccmHome, "etc");
		etc.mkdirs();
		Files.write(new File(etc, ".router.adr").toPath(),
			(loopback.getHostAddress() + ":" + router.getLocalPort() + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/** Closes every port; sessions end when their connections close. */
	public synchronized void stop()
	{
		for (ServerSocket s : listeners)
			try
			{
				s.close();
			}
			catch (IOException e)
			{
				// already closed
			}
		listeners.clear();
	}

	/** The connections to the object registrar, each told the event batches of the others. */
	private final List<DataOutputStream> registrarClients = new ArrayList<DataOutputStream>();

	/** The object registrar: passes each frame of events a connection reports on to every other connection. */
	private void serveRegistrar(Socket s) throws IOException
	{
		DataInputStream in = new DataInputStream(s.getInputStream());
		DataOutputStream out = new DataOutputStream(s.getOutputStream());
		synchronized (registrarClients)
		{
			registrarClients.add(out);
		}
		try
		{
			while (true)
			{
				byte[] frame = new byte[in.readInt()];
				in.readFully(frame);
				synchronized (registrarClients)
				{
					for (DataOutputStream other : registrarClients)
						if (other != out)
							try
							{
								other.writeInt(frame.length);
								other.write(frame);
								other.flush();
							}
							catch (IOException e)
							{
								// that connection is closing
							}
				}
			}
		}
		catch (EOFException e)
		{
			// the connection closed
		}
		finally
		{
			synchronized (registrarClients)
			{
				registrarClients.remove(out);
			}
		}
	}

	private static List<String> hostNames()
	{
		List<String> names = new ArrayList<String>(Arrays.asList("localhost", "127.0.0.1"));
		try
		{
			InetAddress local = InetAddress.getLocalHost();
			names.add(local.getHostName());
			names.add(local.getCanonicalHostName());
		}
		catch (IOException e)
		{
			// loopback names only
		}
		return names;
	}

	private interface Handler
	{
		void serve(Socket s) throws IOException;
	}

	/** Listens on a free loopback port and serves each connection on a thread of its own. */
	private ServerSocket listen(final Handler handler) throws IOException
	{
		final ServerSocket server = new ServerSocket(0, 50, loopback);
		synchronized (this)
		{
			listeners.add(server);
		}
		Thread t = new Thread("engine-accept-" + server.getLocalPort())
		{
			public void run()
			{
				while (!server.isClosed())
				{
					final Socket s;
					try
					{
						s = server.accept();
					}
					catch (IOException e)
					{
						return;
					}
					Thread worker = new Thread("engine-conn-" + server.getLocalPort())
					{
						public void run()
						{
							try
							{
								handler.serve(s);
							}
							catch (IOException e)
							{
								// the peer went away
							}
							finally
							{
								close(s);
							}
						}
					};
					worker.setDaemon(true);
					worker.start();
				}
			}
		};
		t.setDaemon(true);
		t.start();
		return server;
	}

	private static void close(Socket s)
	{
		try
		{
			s.close();
		}
		catch (IOException e)
		{
			// already closed
		}
	}

	// router: QUERY and REGISTER lines of url-encoded key=value pairs

	private void serveRouter(Socket s) throws IOException
	{
		BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
		Writer out = new OutputStreamWriter(s.getOutputStream(), StandardCharsets.UTF_8);
		Map<String, String> mine = new LinkedHashMap<String, String>();
		try
		{
			for (String line; (line = in.readLine()) != null;)
			{
				int sp = line.indexOf(' ');
				String verb = sp < 0 ? line : line.substring(0, sp);
				Map<String, String> attrs = parseAttributes(sp < 0 ? "" : line.substring(sp + 1));
				StringBuilder reply = new StringBuilder();
				synchronized (registry)
				{
					if ("QUERY".equals(verb))
					{
						for (Map<String, String> row : registry)
							if (row.entrySet().containsAll(attrs.entrySet()))
								reply.append("ROW ").append(formatAttributes(row)).append('\n');
						reply.append("END\n");
					}
					else if ("REGISTER".equals(verb))
					{
						registry.remove(mine);
						mine = attrs;
						registry.add(mine);
						reply.append("OK\n");
					}
					else
						reply.append("ERROR unknown request ").append(verb).append('\n');
				}
				out.write(reply.toString());
				out.flush();
			}
		}
		finally
		{
			synchronized (registry)
			{
				registry.remove(mine);
			}
		}
	}

	private static Map<String, String> parseAttributes(String text) throws IOException
	{
		Map<String, String> m = new LinkedHashMap<String, String>();
		for (String pair : text.trim().split(" +"))
		{
			int eq = pair.indexOf('=');
			if (eq > 0)
				m.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return m;
	}

	private static String formatAttributes(Map<String, String> m) throws IOException
	{
		StringBuilder b = new StringBuilder();
		for (Map.Entry<String, String> e : m.entrySet())
			b.append(b.length() > 0 ? " " : "").append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
				.append(URLEncoder.encode(e.getValue(), "UTF-8"));
		return b.toString();
	}

	// session daemon: "!CMD!" + 8-digit length (+ ';' on the second mailman's frames) + ISO-8859-1 body

	private static byte[] readMessage(InputStream in, boolean semicolon) throws IOException
	{
		if (in.read() != '!')
			throw new IOException("ESD request does not start with '!'");
		for (int c; (c = in.read()) != '!';)
			if (c < 0)
				throw new EOFException();
		byte[] len = new byte[8];
		new DataInputStream(in).readFully(len);
		if (semicolon && in.read() != ';')
			throw new IOException("ESD request length without ';'");
		byte[] body = new byte[Integer.parseInt(new String(len, StandardCharsets.US_ASCII))];
		new DataInputStream(in).readFully(body);
		return body;
	}

	private static void writeMessage(OutputStream out, String command, byte[] body, boolean semicolon) throws IOException
	{
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		b.write(('!' + command + '!' + String.format("%08d", body.length) + (semicolon ? ";" : "")).getBytes(StandardCharsets.US_ASCII));
		b.write(body);
		out.write(b.toByteArray());
		out.flush();
	}

	private void serveDaemon(Socket s) throws IOException
	{
		InputStream in = s.getInputStream();
		OutputStream out = s.getOutputStream();
		readMessage(in, false);
		String user = new String(readMessage(in, false), StandardCharsets.ISO_8859_1);
		readMessage(in, false);
		ACNP acnp = new ACNP();
		byte[] bootstrap = new byte[4];
		new SecureRandom().nextBytes(bootstrap);
		ByteArrayOutputStream keyReply = new ByteArrayOutputStream();
		keyReply.write(bootstrap);
		keyReply.write(acnp.getEncodedPublicKey());
		writeMessage(out, "WEBUIE", keyReply.toByteArray(), false);
		// the client library's ACNP cipher is the identity, so the secret arrives as sent
		byte[] secret = readMessage(in, false);
		byte[] command = readMessage(in, false);
		for (int i = 0; i < command.length; i++)
			command[i] = (byte) ~command[i];
		String args = new String(command, 0, Math.max(0, command.length - 1), StandardCharsets.ISO_8859_1);
		writeMessage(out, "WEBUIE", "STARTING".getBytes(StandardCharsets.US_ASCII), false);
		writeMessage(out, "WEBUIE", "READY".getBytes(StandardCharsets.US_ASCII), true);
		readMessage(in, true);
		String password = secret.length >= 4 && Arrays.equals(Arrays.copyOf(secret, 4), bootstrap)
			? new String(secret, 4, secret.length - 4, StandardCharsets.ISO_8859_1) : null;
		String[] words = args.trim().split("\\s+");
		String path = null;
		for (int i = 0; i + 1 < words.length; i++)
			if ("-d".equals(words[i]))
				path = words[i + 1];
		Store db = path == null ? null : databases.get(path);
		String result;
		if (db == null)
			result = "FAIL Unknown database " + path;
		else if (password == null || !password.equals(db.passwords.get(user)))
			result = "FAIL Login failed for " + user;
		else
		{
			final ServerSocket session = listen(new SessionHandler(db, new File(new File(ccmHome, "cache"), Integer.toString(Math.abs(path.hashCode())))));
			result = "SUCCESS" + loopback.getHostAddress() + ":" + session.getLocalPort();
			writeMessage(out, "WEBUIE", result.getBytes(StandardCharsets.ISO_8859_1), false);
			// the session lives as long as the daemon connection that started it
			try
			{
				while (in.read() >= 0)
					continue;
			}
			finally
			{
				synchronized (this)
				{
					listeners.remove(session);
				}
				session.close();
			}
			return;
		}
		writeMessage(out, "WEBUIE", result.getBytes(StandardCharsets.ISO_8859_1), false);
	}

	/** Serves the RFC calls of one session, one frame in and one frame out at a time. */
	private final class SessionHandler implements Handler
	{
		private final Store db;
		private final Functions functions;

		SessionHandler(Store db, File cacheDir)
		{
			this.db = db;
			this.functions = new Functions(db, cacheDir);
		}

		public void serve(Socket s) throws IOException
		{
			InputStream in = s.getInputStream();
			OutputStream out = s.getOutputStream();
			while (true)
			{
				byte[] frame;
				try
				{
					frame = RfcWire.readFrame(in);
				}
				catch (EOFException e)
				{
					return;
				}
				byte[] reply;
				RfcWire.Call call = null;
				try
				{
					call = RfcWire.decodeCall(frame, null);
					Object value;
					if ("CSapi_sleep".equals(call.function))
						value = functions.call(call.context, call.function, call.arguments);
					else
						synchronized (db)
						{
							value = functions.call(call.context, call.function, call.arguments);
						}
					reply = RfcWire.encodeReply(call.returnType, value);
				}
				catch (Exception e)
				{
					reply = RfcWire.encodeError(e.toString());
				}
				RfcWire.writeFrame(out, reply);
				if (call != null && "server_exit".equals(call.function))
					return;
			}
		}
	}

	/** Starts the engine: EngineServer CCM_HOME [SEED_FILE]; it runs until the process is stopped. */
	public static void main(String[] args) throws IOException
	{
		if (args.length < 1)
		{
			System.err.println("usage: EngineServer CCM_HOME [SEED_FILE]");
			System.exit(2);
		}
		Reader seed = args.length > 1 ? new InputStreamReader(new FileInputStream(args[1]), StandardCharsets.UTF_8)
			: new InputStreamReader(EngineServer.class.getResourceAsStream("/engine/seed.txt"), StandardCharsets.UTF_8);
		EngineServer engine = new EngineServer(new File(args[0]), seed);
		engine.start();
		System.out.println("CM engine stand-in: router " + engine.router.getLocalPort() + ", daemon "
			+ engine.daemon.getLocalPort() + ", databases " + engine.databases.keySet());
		try
		{
			Thread.currentThread().join();
		}
		catch (InterruptedException e)
		{
			engine.stop();
		}
	}
}
