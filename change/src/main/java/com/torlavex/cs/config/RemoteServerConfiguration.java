/*
 * Keeps this server's remote name and the set of central servers it is attached to. They are
 * loaded once from an XML file when the singleton is built and written back by saveToFile. Entries
 * are grouped by central URL: each key maps to a list of CentralServer records holding the URL, a
 * release level and an optional real URL, so several records under one key describe load-balanced
 * instances. Every read and change of that map runs under one private lock, while the remote name
 * is a volatile field used without it. Runtime changes live only in memory until saveToFile is
 * called.
 */
package com.torlavex.cs.config;

import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.PTUtility;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

public class RemoteServerConfiguration {
    private static final Logger log = Logger.getLogger(RemoteServerConfiguration.class);

    /**
     * Built once at class load from the configuration directory; both the loader and saveToFile
     * use this path.
     */
    public static final String REMOTE_SERVER_CFG_PATH = PTUtility.getWsconfigDir() + "remote_server_configuration.xml";

    private static final String REMOTE_NAME = "remote-name";

    private static final String CENTRAL_SERVER = "central-server";
    private static final String CENTRAL_URL = "central-url";
    private static final String RELEASE_LEVEL = "release-level";

    private static final String REMOTE_SERVER_CONFIG = "remote-server-configuration";

    private static final String REAL_URL = "real-url";

    /**
     * Created eagerly at class load, so the file is read before any caller can obtain the
     * instance.
     */
    private static final RemoteServerConfiguration INSTANCE = new RemoteServerConfiguration();

    public static RemoteServerConfiguration getInstance() {
        return RemoteServerConfiguration.INSTANCE;
    }

    /**
     * No list in this map is ever empty: records are added only through appendCentralServer, and
     * removeCentralServer drops a key once its list empties. getCentralServerUrl relies on this,
     * and every access is guarded by lock.
     */
    private Map<String, List<CentralServer>> centralServers;
    volatile private String remoteServerName;
    private Object lock;

    /**
     * Neither step can fail construction. A failed host lookup leaves the name as the empty
     * string, and a missing or malformed file leaves the map with whatever was parsed before the
     * failure.
     */
    private RemoteServerConfiguration() {
        centralServers = Generic.hashMap();
        this.remoteServerName = "";
        this.lock = new Object();
        try {
            // The default name is host, colon, port and context root; a non-empty remote-name
            // element in the file replaces it.
            this.remoteServerName = InetAddress.getLocalHost().getHostName()+":"+PTUtility.getServerPort()+PTUtility.getContextRoot();
        } catch (Exception e) {
            log.error("Unable to determine the local host name for the remote server name.");
        }
        try {
            this.initFromFile();
        } catch (Exception e) {
            log.error("Unable to load '" + REMOTE_SERVER_CFG_PATH + "'. Rational Change will not have a central server attached.");
        }
    }

    /**
     * Reads the whole file as UTF-8 text, re-encodes it to bytes and streams it through a StAX
     * reader. Any read, parse or number-format error propagates to the constructor.
     */
    private void initFromFile() throws XMLStreamException, UnsupportedEncodingException, IOException {
        StringBuilder sb = new StringBuilder(IoUtils.readFile(REMOTE_SERVER_CFG_PATH, "UTF-8"));
        ByteArrayInputStream is = new ByteArrayInputStream(sb.toString().getBytes("UTF-8"));
        XMLInputFactory factory = XMLInputFactory.newInstance();
        // Coalescing merges adjacent character data into one text event rather than pieces.
        factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
        // External entity references are not resolved, so the parse only sees the file's own
        // content.
        factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
        XMLStreamReader reader = factory.createXMLStreamReader(is);

        while (reader.hasNext()) {
            // Only start tags matter at this level; text, comments and end tags are stepped over
            // by the next() at the bottom of the loop.
            if (reader.isStartElement()) {
                String elemName = reader.getLocalName();
                if (elemName.equals(REMOTE_NAME)) {
                    String name = reader.getElementText();
                    // Empty or absent text keeps the host-derived name.
                    if (name != null && name.length() > 0) {
                        remoteServerName = name;
                    }
                } else if (elemName.equals(CENTRAL_SERVER)) {
                    // Steps past the central-server start tag. parseCentralServer returns with the
                    // reader on the matching end tag, which the next() below then leaves.
                    reader.next();
                    //reads all the fields of the central server and creates it
                    parseCentralServer(reader);
                }
            }
            reader.next();
        }
        IoUtils.closeQuietly(is);
    }

    private void parseCentralServer(XMLStreamReader reader) throws XMLStreamException {
        String url = null;
        int releaseLevel = -1;    //i need a default release level, so i initialize it with -1
        String realUrl = null;
        // Scans until the central-server end tag. getElementText leaves the reader on each child's
        // end tag, and child elements with other names are ignored.
        while (reader.hasNext()){
            if (reader.isStartElement()) {
                String elemName = reader.getLocalName();
                if (elemName.equals(CENTRAL_URL)) {
                    url = reader.getElementText();
                } else if (elemName.equals(RELEASE_LEVEL)) {
                    // Non-numeric text makes parseInt throw NumberFormatException, which aborts
                    // the rest of the load.
                    releaseLevel = Integer.parseInt(reader.getElementText());
                } else if (elemName.equals(REAL_URL)) {
                    realUrl = reader.getElementText();
                }
            } else if (reader.isEndElement()) {
                String localName = reader.getLocalName();
                if (localName.equals(CENTRAL_SERVER))
                    break;
            }
            reader.next();
        }
        //a central server entry without a url is skipped
        if (url != null) {
            // Taken because appendCentralServer asserts the lock is held, even though parsing runs
            // inside the constructor.
            synchronized (lock) {
                appendCentralServer(url, new CentralServer(url, releaseLevel, realUrl));
            }
        }
    }

    private void appendCentralServer(String centralUrl, CentralServer server) {
        // Callers must already hold lock; this check only runs when assertions are enabled.
        assert Thread.holdsLock(lock);

        // Creates the list on first use of a URL, so later records for the same URL join that
        // group instead of replacing it.
        List<CentralServer> urlServers = centralServers.get(centralUrl);
        if (urlServers == null) {
            urlServers = Generic.arrayList();
            centralServers.put(centralUrl, urlServers);
        }
        urlServers.add(server);
    }

    private static String makePrettyAddress(String centralUrl, String realUrl) {
        return realUrl == null
             ? centralUrl
             : centralUrl + " (" + realUrl + ")";
    }

    /**
     * Nothing is checked first, so adding the same pair twice leaves two records under the key.
     */
    public void addCentralServer(String centralUrl, String realUrl, int releaseLevel) {
        synchronized (lock) {
            log.info("Registered central server at adress:" + makePrettyAddress(centralUrl, realUrl));
            appendCentralServer(centralUrl, new CentralServer(centralUrl, releaseLevel, realUrl));
        }
    }

    public void removeAllCentralServers() {
        synchronized (lock) {
            centralServers.clear();
            log.info("Unregistered from central server.");
        }
    }

    /**
     * A null real URL removes the key with all its records; otherwise only records whose real URL
     * equals the argument are removed. Example: key A with records whose real URLs are null, r1
     * and r2. Removing (A, r1) leaves null and r2, while removing (A, null) drops all three.
     */
    public boolean removeCentralServer(String centralUrl, String optionalRealUrl) {
        synchronized (lock) {
            if (optionalRealUrl == null) {
                if (centralServers.remove(centralUrl) != null) {
                    log.info("Unregistered from central server at " + centralUrl + ".");
                    return true;
                }
                return false;
            }

            List<CentralServer> urlServers = centralServers.get(centralUrl);
            if (urlServers == null) {
                return false;
            }

            boolean removed = false;
            for (Iterator<CentralServer> i = urlServers.iterator(); i.hasNext();) {
                if (optionalRealUrl.equals(i.next().getOptionalRealUrl())) {
                    i.remove();
                    removed = true;
                    log.info("Unregistered from central server at " + makePrettyAddress(centralUrl, optionalRealUrl) + ".");
                }
            }
            // Keeps the no-empty-list rule that getCentralServerUrl depends on.
            if (urlServers.isEmpty())
                centralServers.remove(centralUrl);
            return removed;
        }
    }

    /**
     * Counts distinct central URLs, not records: one URL with three load-balanced records counts
     * as 1.
     */
    public int getPublicCentralServerCount() {
        synchronized (lock) {
            return centralServers.size();
        }
    }

    /**
     * True when any URL has more than one record or any record has a real URL, so even a single
     * record with a real URL counts.
     */
    public boolean isCentralServerLoadBalancing() {
        synchronized (lock) {
            for (List<CentralServer> urlServers : centralServers.values()) {
                if (urlServers.size() > 1)
                    return true;
                for (CentralServer server : urlServers) {
                    if (server.getOptionalRealUrl() != null)
                        return true;
                }
            }
            return false;
        }
    }

    public String getCentralServerUrl() {
        synchronized (lock) {
            if (centralServers.isEmpty()) {
                return null;
            } else {
                // Returns the url of the first server of the first registered central url.
                Collection<List<CentralServer>> values = centralServers.values();
                // Index 0 is safe because stored lists are never empty. Which URL comes first
                // follows the map's iteration order.
                List<CentralServer> columnList = values.iterator().next();
                return columnList.get(0).getUrl();
            }
        }
    }

    public String getFirstCentralServerUrl() {
        return this.getCentralServerUrl();
    }

    public List<String> getAllCentralServerUrls() {
        synchronized (lock) {
            return Generic.arrayList(centralServers.keySet());
        }
    }

    public Collection<String> getAllRealCentralServerUrls() {
        synchronized (lock) {
            // Each record contributes its real URL, or its central URL when it has none. The set
            // drops duplicates, so two records with the same real URL give one entry.
            Set<String> output = Generic.hashSet();
            for (List<CentralServer> urlServers : centralServers.values()) {
                for (CentralServer server : urlServers) {
                    output.add(server.getOptionalRealUrl() == null
                             ? server.getUrl()
                             : server.getOptionalRealUrl());
                }
            }
            return output;
        }
    }

    public Map<String, List<String>> getAllCentralUrlsToRealUrls() {
        synchronized (lock) {
            // Follows the central-server map's iteration order. Every key appears, mapped to an
            // empty list when none of its records has a real URL different from the key.
            Map<String, List<String>> output = Generic.linkedHashMap(centralServers.size());
            for (Map.Entry<String, List<CentralServer>> entry : centralServers.entrySet()) {
                String centralUrl = entry.getKey();
                List<String> realUrls = Generic.arrayList();
                for (CentralServer server : entry.getValue()) {
                    String optionalRealUrl = server.getOptionalRealUrl();
                    if (optionalRealUrl != null && !optionalRealUrl.equals(centralUrl)) {
                        realUrls.add(optionalRealUrl);
                    }
                }
                output.put(centralUrl, realUrls);
            }
            return output;
        }
    }

    /**
     * Written without the lock. The volatile field makes the new name visible to other threads,
     * and saveToFile also reads it unsynchronized.
     */
    public void setServerName(String remoteServerName) {
        this.remoteServerName = remoteServerName;
    }

    public String getServerName() {
        return remoteServerName;
    }

    /**
     * Returns the minimum release level across the URL's records, so levels 4 and 2 give 2. An
     * unknown URL yields -1, and so does any record left at the -1 default.
     */
    public int getCentralReleaseLevel(String url) {
        int minLevel = Integer.MAX_VALUE;

        synchronized (lock) {
            List<CentralServer> urlServers = centralServers.get(url);
            if (urlServers == null) {
                return -1;
            }

            for (CentralServer server : urlServers) {
                minLevel = Math.min(minLevel, server.getReleaseLevel());
            }
            return minLevel == Integer.MAX_VALUE ? -1 : minLevel;
        }
    }

    public void updateCentralReleaseLevel(String centralUrl, int releaseLevel) {
        synchronized (lock) {
            List<CentralServer> urlServers = centralServers.get(centralUrl);
            if (urlServers == null) {
                return;
            }

            // Every record under a key was stored with that key as its URL, so this updates all
            // records of the group.
            for (CentralServer server : urlServers) {
                if (server.getUrl().equals(centralUrl)) {
                    server.setReleaseLevel(releaseLevel);
                }
            }
        }
    }

    /**
     * True when any record's level is below value; a record left at the -1 default is below any
     * value of 0 or more.
     */
    public boolean isReleaseLevelGreater(int value) {
        synchronized (lock) {
            for (List<CentralServer> urlServers : centralServers.values()) {
                for (CentralServer server : urlServers) {
                    if (value > server.getReleaseLevel())
                        return true;
                }
            }
            return false;
        }
    }

    /**
     * Collects the URL of each record whose level is below value, so a URL with several lagging
     * records appears several times. The list is filled under the lock and returned after the lock
     * is released.
     */
    public List<String> getCentralServersWithLowerReleaseLevel(int value) {
        List<String> servers = Generic.arrayList();
        synchronized (lock) {
            for (List<CentralServer> urlServers : centralServers.values()) {
                for (CentralServer server : urlServers) {
                    if (value > server.getReleaseLevel()) {
                        servers.add(server.getUrl());
                    }
                }
            }
        }
        return servers;
    }

    /**
     * A null realUrl matches only records without a real URL; otherwise the real URLs must be
     * equal.
     */
    public boolean contains(String centralUrl, String realUrl) {
        synchronized (lock) {
            List<CentralServer> urlServers = centralServers.get(centralUrl);
            if (urlServers == null) {
                return false;
            }
            for (CentralServer server : urlServers) {
                if (realUrl == null) {
                    if (server.getOptionalRealUrl() == null)
                        return true;
                } else {
                    if (realUrl.equals(server.getOptionalRealUrl()))
                        return true;
                }
            }
            return false;
        }
    }

    public boolean isEmpty() {
        synchronized (lock) {
            return centralServers.isEmpty();
        }
    }
    
    /**
     * Overwrites the file with the element layout initFromFile reads, writing newlines and
     * four-space indents as explicit character events.
     */
    public void saveToFile() throws XMLStreamException {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(REMOTE_SERVER_CFG_PATH);
        } catch (FileNotFoundException e) {
            log.error("Failure while opening '" + REMOTE_SERVER_CFG_PATH + "'. May not be able to connect to central server the next time Change starts.", e);
            // The open failure is logged and rethrown as XMLStreamException, so callers handle a
            // single exception type.
            throw new XMLStreamException(e);
        }
        XMLStreamWriter writer = null;
        XMLOutputFactory outFactory = XMLOutputFactory.newInstance();
        writer = outFactory.createXMLStreamWriter(fos, "UTF-8");
        try {
            writer.writeStartDocument("UTF-8", "1.0");
            writer.writeCharacters("\n");
            writer.writeStartElement(REMOTE_SERVER_CONFIG);
            writer.writeCharacters("\n");

            //writes the remote server name
            writer.writeCharacters("    ");
            writer.writeStartElement(REMOTE_NAME);
            // A null name writes an empty remote-name element, which the loader treats as absent.
            if (remoteServerName != null) {
                writer.writeCharacters(remoteServerName);
            }
            writer.writeEndElement();

            //writes a list of central servers, with url, release level and optional real url
            synchronized (lock) {
                // The lock is held for the whole loop, so the records written are one consistent
                // snapshot of the map.
                for (List<CentralServer> urlServers : centralServers.values()) {
                    for (CentralServer server : urlServers) {
                        writer.writeCharacters("\n");
                        writer.writeCharacters("    ");
                        writer.writeStartElement(CENTRAL_SERVER);
                        writer.writeCharacters("\n");

                        //writes fields of current central server entry
                        writer.writeCharacters("    ");
                        writer.writeCharacters("    ");
                        writer.writeStartElement(CENTRAL_URL);
                        writer.writeCharacters(server.getUrl());
                        writer.writeEndElement();

                        writer.writeCharacters("\n");
                        writer.writeCharacters("    ");
                        writer.writeCharacters("    ");
                        writer.writeStartElement(RELEASE_LEVEL);
                        writer.writeCharacters(String.valueOf(server.getReleaseLevel()));
                        writer.writeEndElement();

                        // The element is omitted when there is no real URL, so reloading gives a
                        // null real URL again.
                        if (server.getOptionalRealUrl() != null) {
                            writer.writeCharacters("\n");
                            writer.writeCharacters("    ");
                            writer.writeCharacters("    ");
                            writer.writeStartElement(REAL_URL);
                            writer.writeCharacters(server.getOptionalRealUrl().toString());
                            writer.writeEndElement();
                        }

                        writer.writeCharacters("\n");
                        writer.writeCharacters("    ");
                        writer.writeEndElement();
                    }
                }
            }

            writer.writeCharacters("\n");
            writer.writeEndElement();
            writer.writeEndDocument();
            writer.flush();
        } finally {
            // The writer is closed first and then the stream, since closing an XMLStreamWriter
            // does not close its underlying output stream.
            if (writer != null) {
                writer.close();
            }
            IOUtils.closeQuietly(fos);
        }
    }
}
