package com.torlavex.cs.remote;

import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.internal.services.RemoteServerListener;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.ServiceLocator;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * <p>
 * This class takes care of loading the remote servers.
 * </p>
 */
public class RemoteServers {

    /** The log4j object for this class. */
    static final Logger log = Logger.getLogger(RemoteServers.class);

    /** The path and filename of the remote servers file. */
    private final String remoteServersFile;

	/** Constants for the remote servers file. */
	private final String REMOTE_SERVERS_FILE = "remote_servers.xml";

	/**
	 * Element names of the remote servers file. Reading and writing use the same names, so
	 * renaming one changes both the format read and the format written.
	 */
	private final String REMOTE_SERVERS = "remote-servers";

	private final String REMOTE_SERVER = "remote-server";

	private final String URL = "url";

	private final String NAME = "name";

	private final String TIME_STAMP = "time-stamp";
	
	private final String RELEASE_LEVEL = "release-level";
	
    /** Map of remote servers by their URL. */
    private final Map<String, RemoteServer> remoteServers;

	/**
	 * Constructor for loading the remote servers for this Change installation
	 * onto this server.
	 * 
	 * @param dataDirectory
	 *            The directory of the remote servers file.
	 */
    public RemoteServers(String dataDirectory) {
        super();
        this.remoteServers = new ConcurrentHashMap<String, RemoteServer>();
        // Plain concatenation, so dataDirectory must already end with a path separator. For
        // example, "data/" gives "data/remote_servers.xml".
        this.remoteServersFile = dataDirectory + REMOTE_SERVERS_FILE;

        // Only a central server reads the file; any other server type starts with no remote
        // servers.
        if (ServiceLocator.getServerTypeService().isCentralServer()) {
            // Any failure, such as a missing file or malformed XML, is only logged. Servers added
            // before the failure stay in the map.
            try {
                this.initialize();
            } catch (Exception e) {
                log.info("Unable to load remote servers, Change will not have any remote servers attached.");
                log.debug(e.getMessage());
            }
        }
    }

	/**
	 * Initializes this remote servers list by loading them from the remote
	 * servers file. Invalid remote server entries are logged and skipped.
	 * 
	 * @throws XMLStreamException
	 *             If an error occurs while loading the remote servers list.
	 * @throws IOException
	 *             If an error occurs while reading the remote servers file.
	 * @throws UnsupportedEncodingException
	 *             If an error occurs while decoding the remote servers file.
	 * @throws FileNotFoundException
	 *             If the remote servers file is not found.
	 */
    private void initialize() throws XMLStreamException, UnsupportedEncodingException, IOException {

    		XMLInputFactory factory = XMLInputFactory.newInstance();
    	    // Adjacent text and CDATA are delivered as one event.
    	    factory.setProperty(XMLInputFactory.IS_COALESCING, Boolean.TRUE);
    	    // External entity references in the file are not resolved.
    	    factory.setProperty(XMLInputFactory.IS_SUPPORTING_EXTERNAL_ENTITIES, Boolean.FALSE);
    	    
    	    String remote_servers_xml = IoUtils.readFile(remoteServersFile, "UTF-8");
    	    // The text is turned back into UTF-8 bytes, so the parser reads the same encoding the
    	    // file was decoded with.
    	    ByteArrayInputStream in = new ByteArrayInputStream(remote_servers_xml.getBytes("UTF-8"));
    	    XMLStreamReader xml = factory.createXMLStreamReader(in);

		while (xml.hasNext()) {

            if (xml.isStartElement() && xml.getLocalName().equals(REMOTE_SERVER)) {
                // Steps past the <remote-server> start tag so parseRemoteServer begins inside the
                // entry.
                xml.next();
				try {
					// First parse out the remote server data.
                    RemoteServer remoteServer = this.parseRemoteServer(xml);
					// Set its time stamp to -1, so we can differentiate between
					// servers that user has never run an integrate against.
					remoteServer.setLastTimestamp(-1L);
					// Then add the now parsed remote server data to the
					// servers list.
					this.add(remoteServer);
					log.debug("Added remote server '" + remoteServer.getName() + "' @ " + remoteServer.getUrl());
				} catch (ChangeRuntimeException cre) {
					// The invalid entry is only logged, not shown to the user.
					log.warn(cre.getMessage());
					// Skips the next() below. The reader is left on the entry's end tag, so the
					// loop moves past it on its next pass. A NumberFormatException from a bad
					// time-stamp or release-level is not caught here; it ends loading and the
					// constructor logs it.
					continue;
				}
			}
            // getElementText leaves the reader on the element's end tag, so this next() moves to
            // the following event.
            xml.next();
		}
        IoUtils.closeQuietly(in);
	}

	/**
	 * Parses an individual remote server.
	 * 
     * @param xml The stream reader.
     * @return The newly parsed remote server.
     * @throws XMLStreamException If the remote server cannot be parsed.
	 */
    private RemoteServer parseRemoteServer(XMLStreamReader xml) throws XMLStreamException {

        // Containers for all possible remote server attributes.
		String url = null;
		String name = null;
		// Defaults kept when an element is absent; -1 means unknown.
		long timestamp = -1L;
		int releaseLevel = -1;

        while (xml.hasNext()) {

            if (xml.isStartElement()) {
                String localName = xml.getLocalName();

				// Child elements are matched by local name only, at any depth inside the entry.
				if (localName.equals(URL)) {
					// Found URL.
                    url = xml.getElementText();
				} else if (localName.equals(NAME)) {
					// Found NAME.
                    name = xml.getElementText();
				} else if (localName.equals(TIME_STAMP)) {
					// Found TIME_STAMP.
                    timestamp = Long.parseLong(xml.getElementText());
                } else if (localName.equals(RELEASE_LEVEL)) {
                    // Found RELEASE_LEVEL.
                    releaseLevel = Integer.parseInt(xml.getElementText());
                }

            } else if (xml.isEndElement() && xml.getLocalName().equals(REMOTE_SERVER)) {
                // Stops on the entry's own end tag and leaves the reader there for the caller.
                break;
            }

            xml.next();
        }
        
        // The URL is required; a missing name becomes the empty string.
        if (url == null) {
            throw new ChangeRuntimeException("A remote server is missing its URL. See file " + remoteServersFile);
        }
        try {
            // Parsing through URI only checks the syntax. toString gives back the text as written,
            // so the map key matches the file exactly.
            return new RemoteServer((new URI(url)).toString(), name != null ? name : "", timestamp, releaseLevel);
        } catch (URISyntaxException use) {
            throw new ChangeRuntimeException("The URL '" + url + "' is invalid. See file " + remoteServersFile);
        }
    }

	/**
	 * Writes all remote servers to the remote servers file.
	 * 
	 * @throws XMLStreamException
	 *             If cannot persist all servers into the remote servers file.
	 */
	public void saveToFile() throws XMLStreamException {
	    
	    FileOutputStream out = null;
	    try {
	        // Opening the stream truncates the existing file. A failure after this point leaves
	        // the file partly written.
	        out = new FileOutputStream(remoteServersFile);
        } catch (FileNotFoundException e) {
            log.error("Failure while writing '" + remoteServersFile
                    + "'. May not be able to connect to remote servers "
                    + "the next time Change starts.", e);
            throw new XMLStreamException(e);
        }

	    XMLOutputFactory factory = XMLOutputFactory.newInstance();
	    XMLStreamWriter xml = factory.createXMLStreamWriter(out, "UTF-8");

	    try {
            xml.writeStartDocument("UTF-8", "1.0");
            // Line breaks and four-space indentation are written by hand as text; the writer adds
            // no formatting.
            xml.writeCharacters("\n");
            xml.writeStartElement(REMOTE_SERVERS);
            // Writes from a copy, so adds or removals made while saving do not disturb this loop.
            List<RemoteServer> remoteServers = this.getRemoteServers();
            for (RemoteServer server : remoteServers) {
                xml.writeCharacters("\n");
                xml.writeCharacters("    ");

                // <remote-server>
                xml.writeStartElement(REMOTE_SERVER);
                xml.writeCharacters("\n");
                xml.writeCharacters("    ");
                xml.writeCharacters("    ");

                // <url>
                xml.writeStartElement(URL);
                xml.writeCharacters(server.getUrl());
                xml.writeEndElement();
                xml.writeCharacters("\n");
                xml.writeCharacters("    ");
                xml.writeCharacters("    ");

                // <name>
                xml.writeStartElement(NAME);
                xml.writeCharacters(server.getName());
                xml.writeEndElement();
                xml.writeCharacters("\n");
                xml.writeCharacters("    ");
                xml.writeCharacters("    ");

                // <time-stamp>
                xml.writeStartElement(TIME_STAMP);
                // The loader overwrites this value with -1, so a stored time stamp is not restored
                // on the next start.
                xml.writeCharacters(Long.toString(server.getLastTimeStamp()));
                xml.writeEndElement();
                xml.writeCharacters("\n");
                xml.writeCharacters("    ");
                xml.writeCharacters("    ");
                
                // <release-level>
                xml.writeStartElement(RELEASE_LEVEL);
                // The int is widened to long, which gives the same digits.
                xml.writeCharacters(Long.toString(server.getReleaseLevel()));
                xml.writeEndElement();
                xml.writeCharacters("\n");
                xml.writeCharacters("    ");

                // </remote-server>

                xml.writeEndElement();
            }
            xml.writeCharacters("\n");
            xml.writeEndElement();
            xml.writeEndDocument();
            xml.flush();
        } finally {
            if (xml != null) {
                xml.close();
            }
            // Closing an XMLStreamWriter does not close the stream underneath it, so the file
            // stream is closed separately here.
            IOUtils.closeQuietly(out);
	    }
	}

	/**
	 * Adds a remote server to the master collection and notifies the listeners.
	 * 
     * @param remoteServer The remote server to add.
     */
    public void add(RemoteServer remoteServer) {
        // Insert new remote server.
        this.remoteServers.put(remoteServer.getUrl(), remoteServer);
        // put replaces any server already stored under the same URL. Listeners are notified on
        // every add, including each entry loaded by initialize.
        notifyListeners();
    }

	/**
	 * Deletes the provided remote server and notifies the listeners.
	 * 
     * @param remoteServer The remote server to delete.
     */
    public void remove(RemoteServer remoteServer) {
        delete(remoteServer.getUrl());
    }

	/**
	 * Deletes the provided remote server and notifies the listeners.
	 * 
     * @param url The URL to the remote server as a String.
     */
    public void remove(String url) {
        delete(url);
    }

	/**
	 * <p>
	 * Internal method for deleting a remote server and notifying the
	 * listeners. This method should not be used by outside classes.
	 * </p>
	 * 
	 * @param url
	 *            The URL of the remote server to delete.
	 */
    private void delete(String url) {
        this.remoteServers.remove(url);
        // Listeners are notified even when no server had this URL.
        notifyListeners();
	}

	/**
	 * <p>
	 * Returns the list of remote servers held in this instance. If there are no
	 * remote servers an empty list object is returned.
	 * </p>
	 * 
	 * <p>
	 * The returned list is a copy; changing it does not change this instance.
	 * </p>
	 * 
	 * @return The list of remote servers held by this instance, or an empty list if there are none.
	 */
    public List<RemoteServer> getRemoteServers() {
        // The copy has no defined order; callers that need one must sort it, for example by name
        // using compareTo.
        List<RemoteServer> servers = new ArrayList<RemoteServer>();
        for (Map.Entry<String, RemoteServer> entry : this.remoteServers.entrySet()) {
            servers.add(entry.getValue());
        }
        return servers;
	}

	/**
	 * Returns the Change remote server object, if found, identified by the provided URL.
	 * 
	 * @param url The URL of the remote server to retrieve.
	 * @return The Change remote server object if found, otherwise this method throws an exception.
	 * @throws ChangeRuntimeException if the remote server does not exist.
	 */
    public RemoteServer getRemoteServer(String url) {
        RemoteServer remoteServer = this.remoteServers.get(url);
        // Falls back to the same URL with a trailing slash. For example, "srv/change" finds a
        // server stored as "srv/change/", but not the other way round.
        if (remoteServer == null && !url.endsWith("/")) {
            remoteServer = this.remoteServers.get(url + "/");
		}
		if (remoteServer != null) {
			return remoteServer;
		}
		throw new ChangeRuntimeException("Unknown server at '" + url + "'.");
	}
	
	// Listener mechanism.
	
    private final List<RemoteServerListener> listeners = new CopyOnWriteArrayList<RemoteServerListener>();
	
	public void addListener(RemoteServerListener listener) {
	    this.listeners.add(listener);
	}
	
	private void notifyListeners() {
	    for (RemoteServerListener listener : this.listeners) {
	        try {
	            listener.remoteConfigurationDidChange();
	        } catch (Exception e) {
	            // Keep going so we'll be able to update other possible listeners
	            // even if this one fails.
	            log.error("Could not notify all listeners that a remote server changed.", e);
	        }
	    }
	}
    
    /**
     * Helper method to determine if a given URL exists for a registered server
     * @param url on which to check that corresponds with a registered server.
     * @return true if a matching server is found, otherwise false. 
     */
    public boolean doesRemoteServerExist(String url) {
        // Exact key match only, without the trailing-slash fallback of getRemoteServer.
        return remoteServers.containsKey(url);
    }
    
    /**
     * Helper method to determine if a given name exists for a registered server
     * @param name on which to check that corresponds with a registered server.
     * @return true if a matching server is found, otherwise false. 
     */
    public boolean doesRemoteServerNameExists(String name) {
        boolean result = false;
        RemoteServer server = this.getRemoteServerByName(name);
        if(server != null){
            result = true;
        }
        return result;
    }
    
    public RemoteServer getRemoteServerByName(String name){
        if(remoteServers != null){
            for(RemoteServer server : this.remoteServers.values()){
                // Case-sensitive, and the first match in map order wins, while compareTo ignores
                // case.
                if(server.getName().equals(name)){
                    return server;
                }
            }
        }
        return null;
    }
}
