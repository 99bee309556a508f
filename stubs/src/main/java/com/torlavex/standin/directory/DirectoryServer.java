/*
 * Stand-in for the directory server (RDS/TDS) that the project's directory client library talks to: UnboundID's
 * in-memory LDAP server on the loopback address, seeded from seed.ldif beside this class (base dc=torlavex,dc=com,
 * the containers the project expects, the directory's settings entry, a few users and groups). No schema is
 * enforced, so the project's own attributes and object classes are accepted as they come.
 *
 * Start: java -cp <stubs jar>:<unboundid-ldapsdk jar> com.torlavex.standin.directory.DirectoryServer [port]
 * (default port 10389).
 */
package com.torlavex.standin.directory;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldif.LDIFReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;

public final class DirectoryServer {

	public static final String BASE_DN = "dc=torlavex,dc=com";
	public static final int DEFAULT_PORT = 10389;

	private DirectoryServer() {
	}

	/** Starts a seeded directory on the loopback address; port 0 takes a free port (see getListenPort()). */
	public static InMemoryDirectoryServer start(int port) throws LDAPException, IOException {
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(BASE_DN);
		config.setSchema(null);
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("loopback", InetAddress.getLoopbackAddress(), port, null));
		InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
		InputStream seed = DirectoryServer.class.getResourceAsStream("seed.ldif");
		try {
			server.importFromLDIF(true, new LDIFReader(seed));
		}
		finally {
			seed.close();
		}
		server.startListening();
		return server;
	}

	public static void main(String[] args) throws Exception {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		final InMemoryDirectoryServer server = start(port);
		Runtime.getRuntime().addShutdownHook(new Thread() {
			@Override
			public void run() {
				server.shutDown(true);
			}
		});
		System.out.println("Directory stand-in listening on ldap://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
			+ server.getListenPort() + " (base " + BASE_DN + ")");
	}
}
