package com.torlavex.cs.oauth;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.SecureFile;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;
import javax.xml.bind.Marshaller;
import javax.xml.bind.Unmarshaller;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

import org.apache.log4j.Logger;

/**
 * Maintains a set of {@link OAuthFriend}s that the system is configured to
 * trust.
 */
@Version("%full_filespec: OAuthFriendService.java,7:java:W#1 %")
public class OAuthFriendService {
	private final static Logger log = Logger.getLogger(OAuthFriendService.class);
	
	private static JAXBContext jaxb() throws JAXBException {
		return JAXBContext.newInstance(OAuthFriend.class, OAuthFriendCollection.class);
	}
	
	@XmlRootElement(name="oauth-friends")
	private static class OAuthFriendCollection {
		private Collection<OAuthFriend> friends;
		
		private OAuthFriendCollection() {
			friends=Generic.arrayList();
		}
		private OAuthFriendCollection(Collection<OAuthFriend> friends) {
			this.friends=friends;
		}
		
		@XmlElement(name="oauth-friend")
		public Collection<OAuthFriend> getFriends() {
			return friends;
		}
		
		public void setFriends(Collection<OAuthFriend> friends) {
			this.friends = friends;
		}
	}
	
	
	/**
	 * Guards the in-memory friends and the friends file.
	 */
	private Object lock = new Object();
	/**
	 * Configured friends by key.
	 * 
	 * @see FriendKey for an explanation of what is used for the key.
	 */
	private Map<FriendKey, OAuthFriend> friendServers=Generic.hashMap();
	/**
	 * Set when the friends file could not be parsed, so that it is not written over.
	 */
	private boolean unparsed;


	private final File xmlFile;
	
	OAuthFriendService(File xmlFile) {
		this.xmlFile=xmlFile;
	}
	
	public static OAuthFriendService load() {
		OAuthFriendService friendService = new OAuthFriendService(new File(PTUtility.getWsconfigDir(), "oauth_friends.xml") );
		friendService.reload();
		return friendService;
	}
	
	public void reload() {
		synchronized(lock) {
            Collection<OAuthFriend> friends = readFriends();
            friendServers = Generic.hashMap(friends.size());
            for (OAuthFriend oauthFriend : friends) {
            	try {
					FriendKey key = new FriendKey(new URI(oauthFriend.getRootServices()));
	                friendServers.put(key, oauthFriend);
				} catch (URISyntaxException e) {
					log.error("Malformed URL in OAuth friends file. Ignoring " + oauthFriend.getRootServices() );
				}
            }
        }
	}
	
	private static final Pattern SLASH=Pattern.compile("/");
	/**
	 * Key built from the scheme, host, port and first path segment of a URL.
	 * <p>
	 * The host portion is normalized to its canonical host name where possible.
	 */
	private static class FriendKey {
		private final String scheme;
		private final String host;
		private final int port;
		/**
		 * From the path, only the first segment (between two slashes)
		 * is considered.
		 */
		private final String context;
		public FriendKey(URI uri) {
			scheme = uri.getScheme();
			host = bestHostname(uri);
			port = uri.getPort();
			
			String path = uri.getPath();
			// only the first segment (between two slashes) is considered
			if (PTUtility.isNullOrEmpty(path)) {
				context=null;
			} else {
				path = path.substring(1); // omit the leading slash
				
				context = (path==null)? null:SLASH.split(path)[0];
			}
		}
		
		/**
		 * Normalize the hostname to its canonical form.  If we can't determine
		 * this for some reason, just default to the host in the URL we have.
		 */
		private static String bestHostname(URI uri) {
			String bestHostname; 
			try {
				bestHostname = InetAddress.getByName(uri.getHost()).getCanonicalHostName();
			} catch (UnknownHostException e) {
				log.warn("Unable to determine normalized hostname for friend on '" + uri.getHost() + "'. This friend may be unreachable.");
				bestHostname = uri.getHost();
			}
			return bestHostname;
		}
		
		public String toString() {
			return host+":"+port+(context==null?"":" "+context);
		}
		
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (port);
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			if (!equalsIgnoreContext(obj))
				return false;
			FriendKey other = (FriendKey) obj;
			if (context == null) {
				if (other.context != null)
					return false;
			} else if (!context.equals(other.context))
				return false;
			return true;
		}
		public boolean equalsIgnoreContext(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			FriendKey other = (FriendKey) obj;
			if (port != other.port)
				return false;
			
			if (host == null) {
				if (other.host != null)
					return false;
			} else if (!host.equals(other.host)) {
				// hosts could be names, or IP addresses
				try {
					if (InetAddress.getByName(host).equals(InetAddress.getByName(other.host))) {
						return true;
					} else {
						return false;
					}
				} catch (UnknownHostException e) {
					return false;
				} 
			}
			return true;
		}
		
	}
	
	
	public OAuthFriend getFriendForNonExactUrl(URI fullURL) {
		FriendKey friendKey = new FriendKey(fullURL);
		synchronized(lock) {
			OAuthFriend friend = friendServers.get(friendKey);
			if (friend!=null) {
				return friend;
			}
			
			// give one last attempt, comparing each key directly
			if (friend==null) {
				for (Map.Entry<FriendKey, OAuthFriend> friendKeyE : friendServers.entrySet()) {
					if (friendKeyE.getKey().equalsIgnoreContext(friendKey)) {
						return friendKeyE.getValue();
					}
				}
			}
		}
		log.debug("No friend defined for URL '"+fullURL+"'.");
		return null;
	}
	
	/**
	 * Adds or replaces the friend; fails if a different friend uses the same server URL.
	 */
	public void addFriend(OAuthFriend f) {
		f.validate();
		
		synchronized(lock) {
			FriendKey friendKey = new FriendKey(URI.create(f.getRootServices()));
			OAuthFriend otherFriend = friendServers.get(friendKey);
			
			// it may be that the user is just editing an existing server and that's OK
			// but if the server URLs are exactly the same, we have potential conflicts --
			if (otherFriend!=null && !otherFriend.equals(f)) {
				throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString("duplicateFriend"));
			}
			saveFriend(f);
		}
	}
	
	/**
	 * Blindly overwrites friend without checking if server URL is already in use.
	 */
	public void editFriend(OAuthFriend oAuthFriend) {
		synchronized(lock) {
			FriendKey friendKey = new FriendKey(URI.create(oAuthFriend.getRootServices()));
			OAuthFriend otherFriend = friendServers.get(friendKey);
			
			// In the case of editing friends, we want to keep the old consumer secret if the administrator did not change it.
			if (otherFriend!=null && PTUtility.isNullOrEmpty(oAuthFriend.getConsumerSecret())) {
				oAuthFriend.setConsumerSecret(otherFriend.getConsumerSecret());
			}
			saveFriend(oAuthFriend);
		}
	}


	/**
	 * Preconditions: lock has been obtained, and update will replace existing.
	 */
	private void saveFriend(OAuthFriend f) {
		assert Thread.holdsLock(lock);
		
		FriendKey friendKey = new FriendKey(URI.create(f.getRootServices()));
		OAuthFriend previous = friendServers.put(friendKey, f);
		
		try {
			writeFriends(friendServers.values());
		} catch( Exception e ) {
			log.error("Failed to save OAuth consumer. " +e.getMessage() );
			// restore the previous in-memory entry to signal that the save failed
			if (previous != null) {
				friendServers.put(friendKey, previous);
			} else {
				friendServers.remove(friendKey);
			}
			throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString("failedToSaveOAuthFriendX", f.getDisplayName()), e);
		}
	}
	
	
	public void removeFriendForRootServices(String rootServices) {
		rootServices = rootServices.trim();
		
		synchronized(lock) {
			
			OAuthFriend removedFriend = null;
			for (Iterator<OAuthFriend> iterator = friendServers.values().iterator(); iterator.hasNext();) {
				OAuthFriend friend = iterator.next();
				if (friend.getRootServices().equals(rootServices)) {
					iterator.remove();
					removedFriend = friend;
					break;
				}
			}
			
			// remove in memory and then persist.  If writing
			// to disk fails, add the friend back but re-throw the error.
			try {
				writeFriends(friendServers.values());
			} catch (IOException e) {
				if (removedFriend!=null) {
					// this was a change, so try to put it back last-minute and re-throw the error.
					FriendKey friendKey = new FriendKey(URI.create(rootServices));
					friendServers.put(friendKey, removedFriend );
				}
				log.debug("Failed to removed firend", e);
				// Removing a friend is not an OAuth issue, so we alter the message.
				throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString("failedToRemoveFriendDueToX", e.getMessage()));
			}
		}
	}

	/**
	 * Assumes caller has obtained lock.
	 */
	private Collection<OAuthFriend> readFriends() {
		assert Thread.holdsLock(lock);
		
		unparsed = false;
		if(!xmlFile.exists()) {
		    return Generic.arrayList();
		}
		
		try {
			Unmarshaller unmarshaller = jaxb().createUnmarshaller();
			OAuthFriendCollection collection = (OAuthFriendCollection) unmarshaller.unmarshal(xmlFile);
			return collection.getFriends();
		} catch (JAXBException e) {
			log.error("Could not parse OAuth friends file. "+e.getMessage());
			unparsed = true;
			return Generic.arrayList();
		}
	}


    private void writeFriends(Collection<OAuthFriend> friends) throws IOException {
    	if (unparsed) {
    		throw new IOException("Could not parse OAuth friends file " + xmlFile + "; it is not written over.");
    	}
    	try {
			Marshaller marshaller = jaxb().createMarshaller();
			marshaller.setProperty(Marshaller.JAXB_FORMATTED_OUTPUT, Boolean.TRUE);
			marshaller.marshal (new OAuthFriendCollection(friends), xmlFile);
	        SecureFile.secure(xmlFile.getAbsolutePath());
		} catch (JAXBException e) {
			throw new IOException(e.getMessage(), e);
		}
    }
	
	public List<OAuthFriend> getFriends() {
		final ArrayList<OAuthFriend> friends;
		synchronized(lock) {
			friends = Generic.arrayList(friendServers.values());
		}

		final Collator collator = Collator.getInstance();
		Collections.sort(friends, new Comparator<OAuthFriend>() {
			public int compare(OAuthFriend f1, OAuthFriend f2) {
				if (f1.getDisplayName()==null) {
					return (f2.getDisplayName()==null)? collator.compare(f1.getConsumerKey(), f2.getConsumerKey()): -1;
				} else if (f2.getDisplayName()==null) {
					return 1;
				} else {
					return collator.compare(f1.getDisplayName(), f2.getDisplayName());
				}
			}
		});
		return friends;
	}
	
	
	
}
