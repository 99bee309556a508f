/*
 * Determines this server's role from a marker file in the system directory. The text "central"
 * gives a main central server, "remote" a non-main server, and anything else, including a missing
 * or unreadable file, gives a main stand-alone server. The flags are fixed at construction, so
 * markAsCentralServer writes the marker but leaves the current instance unchanged until load runs
 * again.
 */
package com.torlavex.cs.config;

import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;

public class ServerTypeService {

    private static final String SERVER_FILE = "server_type.dat";

    private static final String REMOTE_SERVER = "remote";
    private static final String CENTRAL_SERVER = "central";

    private final boolean isMainServer;
    private final boolean isCentralServer;

    public ServerTypeService(boolean isMainServer, boolean isCentralServer) {
        this.isMainServer = isMainServer;
        this.isCentralServer = isCentralServer;
    }

    public static ServerTypeService load() {
        String filename = PTUtility.getSystemDir() + SERVER_FILE;
        try {
            String content = IoUtils.readFile(filename);
            // The whole file content is compared ignoring case, so "CENTRAL" also matches.
            if (content.equalsIgnoreCase(CENTRAL_SERVER)) {
                return new ServerTypeService(true, true);
            } else if (content.equalsIgnoreCase(REMOTE_SERVER)) {
                return new ServerTypeService(false, false);
            }
        } catch (IOException e) {
        }
        // Use default
        return new ServerTypeService(true, false);
    }

    /**
     * Refused on a remote server; also returns false when the write fails.
     */
    public boolean markAsCentralServer() {
        if (!isMainServer)
            return false;

        String filename = PTUtility.getSystemDir() + SERVER_FILE;
        try {
            IoUtils.writeFile(filename, CENTRAL_SERVER);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean isMainServer() {
        return isMainServer;
    }

    public boolean isRemoteServer() {
        return !isMainServer;
    }

    public boolean isCentralServer() {
        return isCentralServer;
    }

    public boolean isStandAloneServer() {
        return isMainServer() && !isCentralServer();
    }
}
