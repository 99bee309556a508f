/*
 * Reaches an LDAP server through an LdapManager that is built fresh and initialized on every call
 * from a set of connection settings. getParameters caches the settings loaded lazily from
 * ldap_config.xml, guarded by the class lock. testAndInitializeConnection first connects with
 * candidate settings, then saves them through LdapUtil.save and clears the cache, so the next
 * getParameters call reloads them from the file. authenticate checks a user's password with the
 * cached settings, and listUsers turns the directory users that match into ProfileBean objects.
 */
package com.hcl.ds.ldap;

import com.hcl.cm.ldap.client.LdapCommunicationException;
import com.hcl.cm.ldap.client.LdapException;
import com.hcl.cm.ldap.client.LdapManager;
import com.hcl.cm.ldap.client.LdapManagerFactory;
import com.hcl.cm.ldap.client.LdapUser;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.ldap.ProfileBean;
import com.torlavex.cs.ldap.TDSConnectionException;
import com.torlavex.cs.user.DisplayName;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.XMLService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * The plain LDAP server that authenticates users when the system is set up for it, reached
 * through the directory client of the client module. The connection settings are read from
 * ldap_config.xml when first needed; testAndInitializeConnection saves new ones there.
 */
public class LdapServiceProvider
{
    private static final Logger log = Logger.getLogger(LdapServiceProvider.class);

    /**
     * Both timeouts are in milliseconds and are passed to every manager that newManager builds.
     */
    private static final long CONNECT_TIMEOUT_MS = 2000L;
    private static final long READ_TIMEOUT_MS = 2000L;

    /**
     * Null means the settings are not loaded yet or were cleared after a save; the field is read
     * and written only under the class lock.
     */
    private static LDAPConnectionParameters parameters;

    private LdapServiceProvider()
    {
    }

    /**
     * Connects with the given settings as their search user; on success they are saved to
     * ldap_config.xml and used from then on.
     */
    public static void testAndInitializeConnection(LDAPConnectionParameters connectionParameters) throws LdapException
    {
        // If init throws, the save below is never reached, so the file and the cached settings
        // stay as they were.
        newManager(connectionParameters).init();
        try
        {
            LdapUtil.save(connectionParameters);
        }
        catch (TDSConnectionException e)
        {
            // The save failure is rethrown so that callers deal with a single checked exception
            // type.
            throw new LdapException(e.getMessage(), e);
        }
        // This is the lock that getParameters holds, so a concurrent reader sees either the old
        // settings or a reload.
        synchronized (LdapServiceProvider.class)
        {
            // read back from ldap_config.xml, the one source of the settings
            parameters = null;
        }
        log.info("Connected to the LDAP server " + connectionParameters.getUrl());
    }

    /** Checks the user's password; the user is found by the login attribute. */
    static void authenticate(String userName, String password) throws LdapException
    {
        LdapManager manager = newManager(getParameters());
        manager.init();
        // The password is copied into an array so it can be zeroed in finally, whether
        // authenticateUser succeeds or throws.
        char[] clear = password.toCharArray();
        try
        {
            manager.authenticateUser(userName, clear);
        }
        finally
        {
            Arrays.fill(clear, (char) 0);
        }
    }

    /** The profiles of the users the search base and filter give whose attribute matches the value. */
    public static List<ProfileBean> listUsers(String attribute, String value) throws NamingException
    {
        List<LdapUser> users;
        try
        {
            // getParameters is inside the try, so a load failure, which is a plain LdapException,
            // also ends up as a ChangeRuntimeException.
            LdapManager manager = newManager(getParameters());
            manager.init();
            users = manager.getAllUsers(attribute, value);
        }
        catch (LdapCommunicationException e)
        {
            // An unreachable server surfaces as a JNDI CommunicationException carrying the client
            // exception as its root cause, so callers that catch NamingException can tell it
            // apart.
            CommunicationException ce = new CommunicationException(e.getMessage());
            ce.setRootCause(e);
            throw ce;
        }
        catch (LdapException e)
        {
            throw new ChangeRuntimeException(e.getMessage(), e);
        }

        String format = PTUtility.getSystemData().getUserNameFormat();
        boolean lowerCase = PTUtility.getSystemData().isLowerCaseLdapUsernamesEnabled();
        List<ProfileBean> profiles = new ArrayList<ProfileBean>(users.size());
        for (LdapUser user : users)
        {
            // This matches the name LdapLoginUtils gives the CM user under the same setting; for
            // example, "JSmith" becomes "jsmith" in both places.
            String uid = lowerCase ? user.getUserId().toLowerCase() : user.getUserId();
            ProfileBean profile = new ProfileBean();
            profile.setUid(uid);
            // Null names are stored as "", but formatDisplayName receives the raw values, which
            // may be null.
            profile.setGivenName(user.getGivenName() == null ? "" : user.getGivenName());
            profile.setSn(user.getSn() == null ? "" : user.getSn());
            profile.setMail("");
            profile.setDisplayName("userID".equals(format) ? uid
                : DisplayName.formatDisplayName(format, uid, user.getGivenName(), user.getSn()));
            profiles.add(profile);
        }
        return profiles;
    }

    private static LdapManager newManager(LDAPConnectionParameters p)
    {
        // getClearPassword returns an empty array when decryption fails, so the manager is still
        // built, with an empty password.
        return LdapManagerFactory.getInstance(p.getUrl(), p.getUserId(), p.getClearPassword(), p.getLoginAttribute(),
                                              p.getSearchBase(), p.getFilter(), p.isSearchSubtree(),
                                              CONNECT_TIMEOUT_MS, READ_TIMEOUT_MS);
    }

    /** The settings in force: those of ldap_config.xml. */
    static synchronized LDAPConnectionParameters getParameters() throws LdapException
    {
        // If load throws, the field stays null and the next call tries reading the file again.
        if (parameters == null)
            parameters = load();
        return parameters;
    }

    private static LDAPConnectionParameters load() throws LdapException
    {
        String file = PTUtility.getWsconfigDir() + "ldap_config.xml";
        java.util.Map<String, String> map;
        try
        {
            map = XMLService.readXML(file, Arrays.asList("url", "user-id", "password", "login-attribute",
                                                         "search-base", "filter", "search-sub-tree"));
        }
        catch (Exception e)
        {
            throw new LdapException("Cannot read the LDAP configuration " + file + ": " + e.getMessage(), e);
        }
        // Only a null or empty map is rejected; a single missing key simply leaves that setting
        // null.
        if (map == null || map.isEmpty())
            throw new LdapException("The LDAP configuration " + file + " is malformed");

        LDAPConnectionParameters p = new LDAPConnectionParameters();
        p.setUrl(map.get("url"));
        p.setUserId(map.get("user-id"));
        // The file holds the encrypted value, so it is stored unchanged; setPassword would encrypt
        // it a second time.
        p.setEncryptedPassword(map.get("password"));
        p.setLoginAttribute(map.get("login-attribute"));
        p.setSearchBase(map.get("search-base"));
        p.setFilter(map.get("filter"));
        // Only the exact text "true" turns on subtree search; any other value, or a missing key,
        // means false.
        p.setSearchSubtree("true".equals(map.get("search-sub-tree")));
        return p;
    }
}
