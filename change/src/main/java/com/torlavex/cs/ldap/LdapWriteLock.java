package com.torlavex.cs.ldap;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.CsDateFormat;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import javax.naming.CommunicationException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeInUseException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;

/**
 * Locking mechanism to protect shared preferences from multiple-server access
 * <p/>
 * <p/>
 * You may construct this with a name that will represent your lock.  The lock name given will be the key that
 * can be used to refer to your lock.
 * <p/>
 * <p/>
 * Proper usage:
 * STEP 1
 * <pre>
 * final LdapWriteLock theLock = new LdapWriteLock("SomeLockName");
 * if (theLock.lock()) {  // reentrant; waits between attempts and returns false if the lock cannot be acquired
 *
 *     STEP 2
 *     // write code that needs to be locked
 *
 *      STEP 3
 *     theLock.unlock();
 * }
 * </pre>
 */
@Version("%full_filespec: LdapWriteLock.java,5:java:W#1 %")
class LdapWriteLock {

    private static final Logger log = Logger.getLogger(LdapWriteLock.class);

    /**
     * These two attributes on the lock entry mark ownership: a millisecond timestamp and the
     * holder's host:port. While they are absent, the lock is free.
     */
    private static final String TIMESTAMP_ATTR = "tdsExternalObjectDescription";
	private static final String HOST_PORT_ATTR = "tdsExternalObjectContext";
	/**
	 * Written together on acquire and deleted together on release.
	 */
	private static final String[] modifyAttributes =  {TIMESTAMP_ATTR, HOST_PORT_ATTR};

	private static final String NAME_ATTR = "tdsFullyQualifiedObjectId";
	private static final String DESCRIPTION_ATTR = "tdsExternalObjectURN";

	/**
	 * The filter clause used in locating the database lock,
	 * set in constructor.
	 */
	private String lockFilter;

	/**
	 * The uniquely identifiable lock name to be used when setting up lock
	 * constructs, set in constructor.
	 */
	private String lockName;

    /**
     * The lock object to be used for the current thread
     */
    private ReentrantLock localThreadLock = new ReentrantLock(true);
	
	/**
	 * Constructor that sets up everything needed to ensure locking is performed against the
	 * same lock object
	 * @param theLockName The lock name to be used for everything related to this lock, read-only
	 */
	public LdapWriteLock(String theLockName){
		lockName = theLockName;
		// Example: lock name X gives the filter "(tdsFullyQualifiedObjectId=X)".
		lockFilter = "(" + NAME_ATTR + "=" + lockName + ")";
	}

    /**
     * Initialize the lock object by accessing it, so that subsequent
     * calls (to lock or isHeldByCurrentThread) have minimal latency.
     */
    public void initializeLock() {
        initializePreferenceLock();
    }

    /**
     * Determine if the current thread holds the lock.  This is the
     * same method provided by ReentrantLock in the JDK.
     *
     * @return true if the current thread owns the lock
     */
    public boolean isHeldByCurrentThread() {
        return localThreadLock.isHeldByCurrentThread();
    }

    /**
	 * Obtain the lock for updating preferences in the database
     * Don't forget to unlock() in a finally block!
	 * @return true if lock is acquired for this thread, otherwise false in all other cases
	 */
	public boolean lock(){
        // Reentrancy support---if this thread already has the lock, just grab it
		if ((localThreadLock.isLocked()) && (localThreadLock.isHeldByCurrentThread())) {
            // Reentrant call: raises the hold count without touching LDAP. Each successful lock
            // needs its own unlock.
            localThreadLock.lock();
            return true;
        } else  /* This thread does not have the lock, get it */ {
			// Give up after the configured number of attempts, waiting the
			// configured number of seconds between each attempt
			boolean lockAttemptSucceeded = true;
			int attempt = 1;
			// The fair local lock is taken before any LDAP work. Threads of this server queue here
			// in arrival order, and only one at a time contends for the LDAP entry.
			localThreadLock.lock();
			// With the defaults there are 6 attempts and a 10 s sleep after each failure, so about
			// 60 s of waiting before giving up.
			int maxattempts = ServiceLocator.appSettings().getAbsInteger("ldap.shared_lock_max_attempts", 6);
        	int  waitsecs = ServiceLocator.appSettings().getAbsInteger("ldap.shared_lock_wait_attempt_secs", 10);
			while(attempt <= maxattempts){
			    try {
					// The add succeeds only while no holder has the attributes. If they exist, it
					// throws, and the catch clauses check whether the existing lock is stale.
					lockAttemptSucceeded = acquireLockOwnership();

                    // The acquireLockOwnership call returns false on an LDAP error.
                    // In this case, we should stop trying immediately and unlock
                    // our internal lock

                    if(!lockAttemptSucceeded) {
                        // Every false return releases the local lock first, so a caller that got
                        // false must not call unlock.
                        localThreadLock.unlock();
                        return false;
                    }

				} catch(AttributeInUseException e){
					lockAttemptSucceeded = takeOwnershipOfLock();
				} catch(InvalidAttributeValueException e){
					lockAttemptSucceeded = takeOwnershipOfLock();
				}

				if(!lockAttemptSucceeded){
					try {
						Thread.sleep(waitsecs * 1000);
						attempt++;
					} catch (InterruptedException e1) {
						// Someone changed our plans for us
						// Stop trying and unlock our internal lock
                        Thread.currentThread().interrupt();
						localThreadLock.unlock();
						return false;
					}
				} else {
					return true;
				}
			}
			
			// If we get all the way to this point
			// let the caller know that they're not getting the lock...
			// and make sure this thread unlocks its internal lock so it can be
			// reused!
			
			log.error("Failed to acquire shared preference LDAP write lock in a timely manner; write operation aborted.");
			localThreadLock.unlock();
			return false;
		}
	}
	
	/**
	 * Release the lock for updating preferences in the database.  Will only
	 * release the LDAP lock after the last reentrant call to unlock() by the
     * owning thread.
	 */
	public void unlock(){
        // Only the thread owning the lock may release it

        if(localThreadLock.isHeldByCurrentThread()) {

            try {
                // If this is the last hold of the lock, then release the LDAP lock
                if(localThreadLock.getHoldCount() == 1) {
                    removeLockOwnership();
                }
            }  finally {
                // Always unlock the local lock
                localThreadLock.unlock();
            }

        } else {
            // A call from another thread changes nothing and is only logged.
            log.error("Attempt to release shared preference LDAP write lock from wrong thread. Current thread: '" + Thread.currentThread().getName() + "'");
        }
	}
	
	/**
	 * Convenience method to handle the tedious task of updating the database attributes which highlight
	 * and determine ownership of the lock.
	 * @return true if taking ownership of the lock succeeded, otherwise false in all other cases
	 */
	private boolean takeOwnershipOfLock(){
		Map<String, String> nextAttributesMap;
		try {
			nextAttributesMap = TDSService.getObjectAttribtes(lockFilter, "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", modifyAttributes);
		} catch (Exception e1) {
			return false;
		}
		
		long currentTime = System.currentTimeMillis();
		String timestampStr = nextAttributesMap.get(TIMESTAMP_ATTR);

		// If this string is null, lock should not be acquired since there is a data corruption condition
		// and that is something that needs external attention to be fixed
		if(timestampStr == null){
			return false;
		}

		long timestamp = Long.parseLong(timestampStr);
		
		// Get the max age of a lock(in seconds) before it is forcefully removed - assume lock was abandoned
		int maxLockAgeSecs =  ServiceLocator.appSettings().getAbsInteger("ldap.shared_lock_max_age_secs", 6);
		// With the default 6 s, a lock stamped at 1,000,000 ms is taken over once the current time
		// passes 1,006,000 ms. A younger lock gives false, so lock() sleeps and retries.
		if((timestamp + (maxLockAgeSecs * 1000)) < currentTime){
			try {
				String oldHost = nextAttributesMap.get(HOST_PORT_ATTR);
				nextAttributesMap.put(TIMESTAMP_ATTR, currentTime + "");
				// Overwrite both attributes with this server's values; the old host is kept only
				// for the warning.
				nextAttributesMap.put(HOST_PORT_ATTR, PTUtility.getServerName() + ":" + PTUtility.getServerPort());
                if (TDSService.setObjectAttribtes(lockFilter, "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", nextAttributesMap)) {
                    log.warn("Took ownership of shared preferences write lock from server at "+oldHost+" that had acquired the write lock at "+new CsDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date(timestamp)));
                    return true;
                } else {
                    return false;
                }
			} catch (Exception e) {
				// Assume transient environment issue - try again
				return false;
			}
		}
		return false;
	}
	
	/**
	 * Cover all the permutations needed to ensure this preference object exists properly.
	 *
	 * On a communication failure, reconnect to the server and try once more.
	 */
	public void initializePreferenceLock(){
		TDSClient tdsClient = TDSClient.getInstance();
		LdapContext derivedContext = null;
		
		try {
			derivedContext = tdsClient.getDerivedContext();
			// bind throws NameAlreadyBoundException when the entry already exists, which is the
			// normal case after the first creation.
			createPreferenceLock(derivedContext);
		} catch(NameAlreadyBoundException e){
			// The lock object already exists
            return;
		} catch(CommunicationException e){
			log.error(e.getMessage());
			log.info("Trying to re-connect to RDS");
            tdsClient.releaseTDSDerivedContext(derivedContext);
            derivedContext = null;
            // Reconnect and retry once only; any failure of the retry is logged.
            TDSService.reconnect();
            TDSClient tdsClient2 = TDSClient.getInstance();
            if (tdsClient2.getTdsCtx() != null) {
                try {
                    derivedContext = tdsClient2.getDerivedContext();
                    createPreferenceLock(derivedContext);
                } catch (NameAlreadyBoundException nabe){
                    return;
                } catch (Exception e2){
                    log.error("Failed to create shared preferences write lock file.", e2);
                    return;
                }
            }
		} catch (Exception e1) {
			log.error("Failed to create shared preferences write lock file.", e1);
			return;
		}
	}
	
	/**
	 * Carve out a new locking preference object in the authentication server
	 */
	private void createPreferenceLock(LdapContext derivedContext) throws NamingException{
		final String name = NAME_ATTR+"="+lockName+","+"ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";
		
		// true makes attribute IDs case-insensitive, as LDAP attribute names are.
		Attributes attrs = new BasicAttributes(true);
		Attribute objectClass = new BasicAttribute("objectClass");
		objectClass.add("top");
		objectClass.add("tdsExternalObject");
		BasicAttribute nameAttr = new BasicAttribute(NAME_ATTR, lockName);
		BasicAttribute descriptionAttr = new BasicAttribute(DESCRIPTION_ATTR, "Rational Change shared preference lock object, used to help keep the shared preference object from being corrupted when LDAP is accessed by multiple servers");
		attrs.put(objectClass);
		attrs.put(nameAttr);
		attrs.put(descriptionAttr);
			
		// Created without timestamp or host attributes, so a new entry starts out free.
		derivedContext.bind(name, null, attrs);
	}

	/**
	 * Add the timestamp with the system's current time and the current host's name to the lock object.
	 * If the attributes already exist, the AttributeInUseException or InvalidAttributeValueException
	 * is passed on to the caller so it can try to take ownership of the lock.
	 */
	private boolean acquireLockOwnership() throws AttributeInUseException, InvalidAttributeValueException {
		Map<String, String> nextAttributesMap = new HashMap<String, String>();
		long timestamp = System.currentTimeMillis();
		nextAttributesMap.put(TIMESTAMP_ATTR, timestamp+"");
		nextAttributesMap.put(HOST_PORT_ATTR, PTUtility.getServerName() + ":" + PTUtility.getServerPort());

        boolean success = false;
		try {
			// The add must fail when the attributes exist. That failure, rethrown below, is how an
			// existing holder is detected.
			success = TDSService.addObjectAttributes(lockFilter, "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", nextAttributesMap);
        } catch (AttributeInUseException e) {
            // Need to rethrow this one to indicate that we need to edit the attributes
            throw e;
        } catch (InvalidAttributeValueException e) {
            throw e;
        } catch (Exception ex) {
            // Any other error leaves success false, which makes lock() give up at once without
            // retrying.
            log.error("help", ex);
        }

        return success;
	}
	
	/**
	 * Since this should only be called if the lock was obtained, quietly remove the attributes from
	 * the preference object.
	 */
	private void removeLockOwnership(){
		try {
			// Deleting both attributes frees the lock for other servers; a failure is only logged.
			TDSService.deleteObjectAttributes(lockFilter, "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", modifyAttributes);
		} catch (Exception e) {
			log.error("Shared preferences LDAP write lock failed to delete attributes, attributes already removed!");
		}
	}
}
