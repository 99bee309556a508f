package com.torlavex.cs.ldap;

import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.dynamicroles.LdapDynamicPrivilegesMgr;
import com.torlavex.cs.user.DisplayName;
import com.torlavex.cs.util.Base64;
import com.torlavex.cs.util.LDIFReader;
import com.torlavex.cs.util.LDIFWriter;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.tds.common.TDSException;
import com.torlavex.tds.common.TDSInactiveUserException;
import com.torlavex.tds.common.TDSInvalidCredentialsException;
import com.torlavex.tds.common.TDSNoSuchObjectException;
import com.torlavex.tds.common.TDSPasswordExpiredException;
import com.torlavex.tds.common.TDSPasswordLockOutException;
import com.torlavex.tds.common.TDSPasswordPolicyException;
import com.torlavex.tds.common.TDSPasswordResetException;
import com.torlavex.tds.engine.ldap.jndi.PasswordPolicy;
import com.torlavex.tds.engine.ldap.jndi.TDSGroup;
import com.torlavex.tds.engine.ldap.jndi.TDSManager;
import com.torlavex.tds.engine.ldap.jndi.TDSNamingEnumeration;
import com.torlavex.tds.engine.ldap.jndi.TDSPreference;
import com.torlavex.tds.engine.ldap.jndi.TDSUser;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.regex.Pattern;

import javax.naming.CommunicationException;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NameNotFoundException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.Attribute;
import javax.naming.directory.AttributeModificationException;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InvalidAttributeValueException;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

@SuppressWarnings({"unchecked", "rawtypes"})
public class TDSService {

	  static final Logger log = Logger.getLogger(TDSService.class);

	public static final String LOCATION_PREFERENCES = ",ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";

      static long reconnectStartTime = 0;

	public static final String CONFIG_SEARCH_BASE = "ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";
	public static final String CONFIG_OBJECT_CLASS = "rdsChangeConfig";
	public static final String CONFIG_DYNAMIC_PRIVS_UPDATE_TIME = "rdsChangeDynamicPrivUpdateTime";
	public static final String CONFIG_DATABASES_OBJECT_CLASS = "rdsChangeDatabase";
	public static final String CONFIG_DATABASES_ATTRIBUTE = "rdsChangeConfigDatabases";
	public static final String CONFIG_DATABASES_NODE_NAME = "Config.Databases";

	public static final String SEARCH_PREFERENCES =  "ou=Preferences,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";
	public static final String CHANGE_VERSION =  "ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";

	public static final int TDS_STANDALONE_MODE  = 0;

	public static final int TDS_OS_AUTHENTICATION_MODE  = 2;

	// Cached value of the Logon Attribute
	private static String TDS_LOGON_ATTRIBUTE = null;

	private static final Pattern USER_NAME_PATTERN = Pattern.compile("[*#,+\"<>;=\\\\/-]+");
	private static ReentrantReadWriteLock sharedLock = new ReentrantReadWriteLock();

	private static LdapWriteLock sharedPreferenceLdapWriteLock = new LdapWriteLock("_SHARED_PREFERENCES_WRITE_LOCK");

	private static final String SHARED_PREFERENCES_TIMESTAMP = "_SHARED_PREFERENCES_TIMESTAMP";

	private static int tdsMode;

	public static void initializeSharedPreferenceLock() {
		sharedPreferenceLdapWriteLock.initializeLock();
	}

	private TDSService() {
	}

	public static synchronized List<String> getMasterUserList(boolean sortUsers) throws NamingException {
		return getMasterUserList("tdsSYNERGYUserName=*", sortUsers);
	}

	public static synchronized List<String> getMasterUserList(String userFilter, boolean sortUsers) throws NamingException {
		return queryUserSingleAttribute(userFilter, "tdsSYNERGYUserName", sortUsers);
	}

	/**
	 * Re-initialize TDSInformation object This will be used in case of Communication Exception
	 *
	 */
	public static void reconnect() {

		long RECONNECT_SKIP_INTERVAL_MS = ServiceLocator.appSettings().getAbsLong("ldap.rds.reconnect_skip_interval_ms", 1000);

		if (System.currentTimeMillis() - reconnectStartTime > RECONNECT_SKIP_INTERVAL_MS) {
			reconnectStartTime = System.currentTimeMillis();

			TDSInformation.getInstance().reInitialize();
		}
	}

	/**
	 *
	 * This returns the list of user's single attribute
	 *
	 * @param userFilter
	 *            example: tdsSYNERGYUserName=u*
	 * @param attribute
	 *            example: fullname
	 * @param sortUsers
	 *            If true sort the list else return the list as is.
	 * @return matching list of user's attribute for the passed attribute
	 *         example: a group of users fullnames
	 * @throws NamingException
	 */
	@SuppressWarnings("unchecked")
	public static List<String> queryUserSingleAttribute(String userFilter, String attribute, boolean sortUsers) throws NamingException {
		Vector vals = null;
		List<String> usersList = new ArrayList<String>();

		List<TDSUser> users = getLdapUsers(userFilter, new String[] { attribute });

		if (attribute.equals("dn")) {
			for (TDSUser user : users) {
				usersList.add(user.getDN());
			}
		}
		else {
			for (Iterator iter = users.iterator(); iter.hasNext();) {
				TDSUser user = (TDSUser) iter.next();
				vals = user.getAttrIdVals(attribute);
				for (String val : (Vector<String>) vals) {
					if (!usersList.contains(val)) {
						usersList.add(val);
					}
				}
			}
		}

		if (sortUsers) {
			Collections.sort(usersList, String.CASE_INSENSITIVE_ORDER);
		}

		return usersList;
	}

	public static Map<String, String> getUserProfile(String userName) throws NamingException {
		Map<String, String> userProfile = new Hashtable<String, String>();
		if (userName == null || userName.equals("")) {
			return userProfile;
		}
		TDSNamingEnumeration en = null;
		String userFilter = "tdsSYNERGYUserName=" + escapeFilterValue(userName);
		LdapContext ctx = null;
		TDSClient tdsclient = null;
		Map<String, String> profileAttributeMappings = getProfileAttributeMappings();
		TDSUser userRecord = null;
		try {
			Set<String> allAttrs = profileAttributeMappings.keySet();
			tdsclient = TDSClient.getInstance();
			ctx = tdsclient.getDerivedContext();

			long start = System.currentTimeMillis();
			en = tdsclient.getTDSManager().tdssearch(ctx, userFilter, allAttrs.toArray(new String[allAttrs.size()]), (short) 0);

			long end = System.currentTimeMillis();

			long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

			if ((end - start) > CALL_TIME_THRESHOLD_MS) {
				logRdsDebugInfo((end - start), "RDS API: TDSManager.tdssearch, Change API: " + "TDSService.getUserProfile", "filter: " + userFilter, userName);
			}
		}
		catch (CommunicationException ce) {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to RDS");
			tdsclient.releaseTDSDerivedContext(ctx);
			ctx = null;
			reconnect();
			tdsclient = TDSClient.getInstance();
			ctx = tdsclient.getDerivedContext();
			if (tdsclient.getTdsCtx() != null) {
				long start = System.currentTimeMillis();
				en = tdsclient.getTDSManager().tdssearch(ctx, userFilter, new String[0], (short) 0);
				long end = System.currentTimeMillis();

				long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

				if ((end - start) > CALL_TIME_THRESHOLD_MS) {
					logRdsDebugInfo((end - start), "RDS API: TDSManager.tdssearch, Change API: " + "TDSService.getUserProfile", "filter: " + userFilter, userName);
				}
			}
			else {
				throw ce;
			}
		}
		catch (Exception e) {
			log.info("***** Failed to fetch user profile information ******* " + e);
		}
		finally {
			tdsclient.releaseTDSDerivedContext(ctx);
		}
		try {
			if (en != null && en.hasMore()) {
				userRecord = (TDSUser) en.next();
				for (String attrStr : profileAttributeMappings.keySet()) {
					// userAttr can be null if it is not set in ldap
                    String userAttr = userRecord.getAttrIdVal(attrStr);
					userProfile.put(profileAttributeMappings.get(attrStr), userAttr == null ? "" : userAttr);
				}
			}
		}
		finally {
			closeNamingEnumeration(en);
		}
		return userProfile;
	}

	private static Map<String, String> getProfileAttributeMappings() {
		Map<String, String> mappings = new HashMap<String, String>();
		Map<String, ConfigEntry> ldapMappingSection = PTUtility.getSystemData().GetLdapMappingSection();
		Set<String> prefKeys = ldapMappingSection.keySet();
		for (String key : prefKeys) {
			ConfigEntry entry = ldapMappingSection.get(key);
			mappings.put(entry.GetLDAPAttr(), key);
		}
		return mappings;
	}

	/**
     * Returns the user names of the given list that exist in RDS.
     *
     */
    public static Set<String> stripUnknownUsers(final List<String> input) throws NamingException {

    	if (input.isEmpty()) {
            return Collections.emptySet();
        }

        Set<String> result = new HashSet<String>(input.size());

        TDSClient tdsclient = null;
        LdapContext ctx = null;
        TDSNamingEnumeration en = null;

        int QUERY_USERS_SIZE = ServiceLocator.appSettings().getInteger("ldap.query_users_size", 100);
        String attribute = "tdsSYNERGYUserName";

        try {
            tdsclient = TDSClient.getInstance();
            ctx = tdsclient.getDerivedContext();

            for (final List<String> slice : slice(input, QUERY_USERS_SIZE)) {
                final String filter = buildFilterForSynergyUsers(slice, attribute);

                long start = System.currentTimeMillis();
                en = tdsclient.getTDSManager().tdssearch(ctx, filter, new String[] { attribute }, (short) 0);
                long end = System.currentTimeMillis();

                long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

                if ((end - start) > CALL_TIME_THRESHOLD_MS) {
                    logRdsDebugInfo((end - start), "RDS API: TDSManager.tdssearch, Change API: " + "TDSService.stripUnknownUsers", "Query: " + filter, null);
                }

                while (en.hasMore()) {
                    result.add(((TDSUser) en.next()).getAttrIdVal(attribute));
                }
            }
        }
        catch (CommunicationException ce) {
            log.error(ce.getMessage());
            log.info("Trying to re-connect to RDS");
            tdsclient.releaseTDSDerivedContext(ctx);
            ctx = null;
            reconnect();
            tdsclient = TDSClient.getInstance();

            if (tdsclient.getTdsCtx() != null) {

            	result = new HashSet<String>(input.size());

                try {
					ctx = tdsclient.getDerivedContext();

	                for (final List<String> slice : slice(input, QUERY_USERS_SIZE)) {
	                    final String filter = buildFilterForSynergyUsers(slice, attribute);

	                    long start = System.currentTimeMillis();
	                    en = tdsclient.getTDSManager().tdssearch(ctx, filter, new String[] { attribute }, (short) 0);
	                    long end = System.currentTimeMillis();

	                    long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

	                    if ((end - start) > CALL_TIME_THRESHOLD_MS) {
	                        logRdsDebugInfo((end - start), "RDS API: TDSManager.tdssearch, Change API: " + "TDSService.stripUnknownUsers", "Query: " + filter, null);
	                    }

	                    while (en.hasMore()) {
	                        result.add(((TDSUser) en.next()).getAttrIdVal(attribute));
	                    }
	                }
                }
                finally {
                	tdsclient.releaseTDSDerivedContext(ctx);
                	closeNamingEnumeration(en);
				}
            }
            else {
                throw ce;
            }
        }
        finally {
        	tdsclient.releaseTDSDerivedContext(ctx);
        	closeNamingEnumeration(en);
        }

        return result;
    }

    public static <T> List<List<T>> slice(final List<T> input, final int size) {

    	if (input.isEmpty()) {
    		return Collections.emptyList();
        }

    	if (size <= 0)
        {
            throw new IllegalArgumentException("maxSliceSize < 0");
        }

        final List<List<T>> result = new ArrayList<List<T>>();

        final int inputSize = input.size();

        for (int i = 0; i < inputSize; i += size)
        {
          int end = Math.min(i + size, inputSize);
          List<T> list = input.subList(i, end);
          result.add(list);
        }
        return result;
    }

    public static String buildFilterForSynergyUsers(final Collection<String> input, final String attributeName) {

        if (input.isEmpty()) {
            throw new AssertionError("can't query against an empty user list");
        }

        StringBuilder filter = new StringBuilder(128);
        filter.append("(|");

        for (final String s : input) {
            if (s != null && !s.equals("")) {
                filter.append("(");
                filter.append(attributeName).append("=").append(escapeFilterValue(s)).append(")");
            }
        }

        filter.append(")");
        return filter.toString();
    }

    private static String escapeFilterValue(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '*': sb.append("\\2a"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\u0000': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

	public static Map<String, String> getUserListForCache(String filterBy) throws NamingException {
		return getUserListForCache("tdsSYNERGYUserName=*", filterBy);
	}

	/**
	 * @param userList Map of userId and the fullname
	 * @return A list of userIds in displayable format
	 */
	public static List<DisplayName> getUserDisplayNames(Map<String, String> userList) {
		List<DisplayName> displayNames = new ArrayList<DisplayName>();
		for (String lid : userList.keySet()) {
			displayNames.add(new DisplayName(userList.get(lid), lid));
		}
		return displayNames;
	}

	/**
	 * Get a Map of users(userId and its full name) for the passed filter
	 *
	 * @param userFilter
	 *            Example tdsSYNERGYUserName=user*
	 * @param filterBy
	 *            format used for the display names
	 * @return Map of userlid and the user's FullName
	 */
	public static Map<String, String> getUserListForCache(String userFilter, String filterBy) throws NamingException {
		TDSUser user = null;
		TDSNamingEnumeration en = null;
		TDSClient tdsclient = null;
		LdapContext ctx = null;
		Map<String, String> userList = new Hashtable<String, String>();
		String lid = null;
		String firstName = null;
		String lastName = null;
		try {
			tdsclient = TDSClient.getInstance();

			//Getting derived context for searching LDAP tree.
			ctx = tdsclient.getDerivedContext();

			long start = System.currentTimeMillis();
			en = tdsclient.getTDSManager().tdssearch(ctx, userFilter, new String[] { "tdsSYNERGYUserName", "givenName", "sn" }, (short) 0);
			long end = System.currentTimeMillis();
			long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

			if ((end - start) > CALL_TIME_THRESHOLD_MS) {
				logRdsDebugInfo((end - start), "RDS API: TDSManager.tdssearch, Change API: " + "TDSService.getUserListForCache", "Query: " + userFilter, null);
			}

			while (en.hasMore()) {
				user = (TDSUser) en.next();
				lid = user.getAttrIdVal("tdsSYNERGYUserName");
				firstName = user.getAttrIdVal("givenName");
				lastName = user.getAttrIdVal("sn");

				if (lid != null) {
					userList.put(lid, DisplayName.formatDisplayName(filterBy, lid, firstName, lastName));
				}
			}
		}
		catch (CommunicationException ce) {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to RDS");
			tdsclient.releaseTDSDerivedContext(ctx);
			ctx = null;
			reconnect();
			tdsclient = TDSClient.getInstance();
			if (tdsclient.getTdsCtx() != null) {
				try {
					//Getting derived context for searching LDAP tree.
					ctx = tdsclient.getDerivedContext();

					long start = System.currentTimeMillis();
					en = tdsclient.getTDSManager().tdssearch(ctx, userFilter, new String[] { "tdsSYNERGYUserName", "givenName", "sn" }, (short) 0);
					long end = System.currentTimeMillis();
					long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

					if ((end - start) > CALL_TIME_THRESHOLD_MS) {
						logRdsDebugInfo((end - start), "RDS API: TDSManager.tdssearch, Change API: " + "TDSService.getUserListForCache", "Query: " + userFilter, null);
					}

					while (en.hasMore()) {
						user = (TDSUser) en.next();
						lid = user.getAttrIdVal("tdsSYNERGYUserName");
						if (lid != null) {
							userList.put(lid, DisplayName.formatDisplayName(filterBy, lid, user.getAttrIdVal("givenName"), user.getAttrIdVal("sn")));
						}
					}
				}
				finally {
					tdsclient.releaseTDSDerivedContext(ctx);
					closeNamingEnumeration(en);
				}
			}
			else {
				throw ce;
			}
		}
		finally {
			tdsclient.releaseTDSDerivedContext(ctx);
			closeNamingEnumeration(en);
		}
		return userList;
	}

	public static PasswordPolicy getPasswordPolicy() {
		TDSClient tdsclient = null;
		LdapContext ctx = null;
		PasswordPolicy pp = null;
		try {
			tdsclient = TDSClient.getInstance();

			//Getting derived context for searching LDAP tree.
			ctx = tdsclient.getDerivedContext();

			long start = System.currentTimeMillis();
			pp = tdsclient.getTDSManager().getPasswordPolicy(ctx);
			long end = System.currentTimeMillis();
			long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

			if ((end - start) > CALL_TIME_THRESHOLD_MS) {
				logRdsDebugInfo((end - start), "RDS API: TDSManager.getPasswordPolicy, Change API: " + "TDSService.getPasswordPolicy", null, null);
			}
		}
		catch (CommunicationException ce) {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to RDS");
			tdsclient.releaseTDSDerivedContext(ctx);
			ctx = null;
			reconnect();
			tdsclient = TDSClient.getInstance();
			if (tdsclient.getTdsCtx() != null) {
				try {
					//Getting derived context for searching LDAP tree.
					ctx = tdsclient.getDerivedContext();

					long start = System.currentTimeMillis();
					pp = tdsclient.getTDSManager().getPasswordPolicy(ctx);
					long end = System.currentTimeMillis();
					long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

					if ((end - start) > CALL_TIME_THRESHOLD_MS) {
						logRdsDebugInfo((end - start), "RDS API: TDSManager.getPasswordPolicy, Change API: " + "TDSService.getPasswordPolicy", null, null);
					}
				}
				catch (NamingException e) {
					log.error("Failed to retrieve Password Policy info..." + e);

				}
				catch (TDSPasswordPolicyException e) {
					log.error("Failed to retrieve Password Policy info..." + e);
				}
				finally {
					tdsclient.releaseTDSDerivedContext(ctx);
				}
			}
		}
		catch (NamingException e) {
			log.error("Failed to retrieve Password Policy info..." + e);
		}
		catch (TDSPasswordPolicyException e) {
			log.error("Failed to retrieve Password Policy info..." + e);
		}
		finally {
			tdsclient.releaseTDSDerivedContext(ctx);
		}

		return pp;
	}

	public static boolean changeUserPassword(String userLid, String oldPassword, String newPassword) throws InvalidAttributeValueException, NamingException, TDSException {

		TDSClient tdsclient = null;
		LdapContext ctx = null;
		boolean passwordChange = false;
		try {
			tdsclient = TDSClient.getInstance();

			//Getting derived context for searching LDAP tree.
			ctx = tdsclient.getDerivedContext();
			if (ctx != null) {

				long start = System.currentTimeMillis();
				tdsclient.getTDSManager().changeUserPassword(ctx, userLid, oldPassword, newPassword);
				long end = System.currentTimeMillis();
				long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

				if ((end - start) > CALL_TIME_THRESHOLD_MS) {
					logRdsDebugInfo((end - start), "RDS API: TDSManager.changeUserPassword, Change API: " + "TDSService.changeUserPassword", null, userLid);
				}
				passwordChange = true;
			}
		}
		catch (CommunicationException ce) {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to RDS");
			tdsclient.releaseTDSDerivedContext(ctx);
			ctx = null;
			reconnect();
			tdsclient = TDSClient.getInstance();
			ctx = tdsclient.getDerivedContext();
			if (tdsclient.getTdsCtx() != null) {
				if (ctx != null) {
					long start = System.currentTimeMillis();
					tdsclient.getTDSManager().changeUserPassword(ctx, userLid, oldPassword, newPassword);
					long end = System.currentTimeMillis();
					long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

					if ((end - start) > CALL_TIME_THRESHOLD_MS) {
						logRdsDebugInfo((end - start), "RDS API: TDSManager.changeUserPassword, Change API: " + "TDSService.changeUserPassword", null, userLid);
					}
					passwordChange = true;
				}

			}
			else {
				throw ce;
			}
		}
		finally {
			tdsclient.releaseTDSDerivedContext(ctx);
		}

		return passwordChange;
	}

	public static boolean canUserChangePassword(String userLid) throws NamingException, TDSException {
		if (tdsMode == TDS_OS_AUTHENTICATION_MODE) {
			return false;
		}

		TDSClient tdsclient = null;
		LdapContext ctx = null;
		boolean canUserChange = false;
		try {
			tdsclient = TDSClient.getInstance();

			//Getting derived context for searching LDAP tree.
			ctx = tdsclient.getDerivedContext();
			if (ctx != null) {
				long start = System.currentTimeMillis();
				canUserChange = tdsclient.getTDSManager().canTDSUserChangePassword(ctx, userLid);
				long end = System.currentTimeMillis();
				long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

				if ((end - start) > CALL_TIME_THRESHOLD_MS) {
					logRdsDebugInfo((end - start), "RDS API: TDSManager.canTDSUserChangePassword, Change API: " + "TDSService.canUserChangePassword", null, userLid);
				}
			}
		}
		catch (CommunicationException ce) {
			log.error(ce.getMessage());
			tdsclient.releaseTDSDerivedContext(ctx);
			ctx = null;
			reconnect();
			tdsclient = TDSClient.getInstance();
			ctx = tdsclient.getDerivedContext();
			if (tdsclient.getTdsCtx() != null) {
				if (ctx != null) {

					long start = System.currentTimeMillis();
					canUserChange = tdsclient.getTDSManager().canTDSUserChangePassword(ctx, userLid);
					long end = System.currentTimeMillis();

					long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);
					if ((end - start) > CALL_TIME_THRESHOLD_MS) {
						logRdsDebugInfo((end - start), "RDS API: TDSManager.canTDSUserChangePassword, Change API: " + "TDSService.canUserChangePassword", null, userLid);
					}
				}
			}
			else {
				throw ce;
			}
		}
		finally {
			tdsclient.releaseTDSDerivedContext(ctx);
		}

		return canUserChange;
	}

	/**
	 *
	 * Authenticates TDS user. If password-free login is enabled, the user is only looked up by the logon attribute
	 * and the password is not checked.
	 *
	 * @param userLdapId
	 *            user logon id
	 * @param password
	 *            user password
	 * @return a TDSUser object
	 * @throws LoginException
	 */
	public static TDSUser authenticateUser(String userLdapId, String password) throws LoginException {
		TDSUser user = null;
		TDSClient tdsclient = null;
		boolean loginMode = ServiceLocator.appSettings().getBoolean("ldap.password_free_login", false);
		try {
			tdsclient = TDSClient.getInstance();
			user = authenticateIfNecessary(tdsclient, userLdapId, password, loginMode);
		}
		catch (CommunicationException e) {
			log.error(e.getMessage());
			log.info("Trying to re-connect to RDS");
			reconnect();
			tdsclient = TDSClient.getInstance();
			if (tdsclient == null) {
				throw new LoginException(e);
			}
			try {
				user = authenticateIfNecessary(tdsclient, userLdapId, password, loginMode);
			}
			catch (CommunicationException ce) {
				throw new LoginException(ce);
			}
			catch (TDSException te) {
				if (te.fillInStackTrace() == null) {
					return user;
				}
				throw new LoginException(te.fillInStackTrace());
			}
			catch (NamingException re) {
				throw new LoginException(re);
			}
		}
		catch (TDSException te) {
			if (te.fillInStackTrace() == null) {
				return user;
			}
			throw new LoginException(te.fillInStackTrace());
		}
		catch (NamingException e) {
			throw new LoginException(e);
		}
		return user;
	}

	/**
	 * Used to authenticate a user that is already logged in to the application
	 *
	 * @param userId The logged in user id
	 * @return an Authenticated user
	 * @throws TdsAuthenticationException
	 * @throws TDSPasswordResetException
	 * @throws TDSPasswordExpiredException
	 */
	public static TDSUser authenticateAppUser(String userId) throws TDSPasswordExpiredException, TDSPasswordResetException, TdsAuthenticationException {
		TDSUser user = null;
		TDSClient tdsclient = null;
		LdapContext context = null;
		TDSNamingEnumeration namings = null;

		try {
			tdsclient = TDSClient.getInstance();

			long start = System.currentTimeMillis();
			boolean osAuthEnabled = tdsclient.getTDSManager().isOperatingSystemAuthenticationSupported();
			long end = System.currentTimeMillis();

			long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

			if ((end - start) > CALL_TIME_THRESHOLD_MS) {
				logRdsDebugInfo((end - start), "RDS API: TDSManager.isOperatingSystemAuthenticationSupported, Change API: " + "TDSService.authenticateAppUser", null, null);
			}

			if (osAuthEnabled) {
				user = new TDSUser(userId);
				user.addAttribute("tdsSYNERGYUserName", userId);
				return user;
			}

			context = tdsclient.getDerivedContext();

			start = System.currentTimeMillis();
			String userLoginAttribute = tdsclient.getTDSManager().getUserLogonAttribute(context);
			end = System.currentTimeMillis();
			if ((end - start) > CALL_TIME_THRESHOLD_MS) {
				logRdsDebugInfo((end - start), "RDS API: TDSManager.getUserLogonAttribute, Change API: " + "TDSService.authenticateAppUser", null, null);
			}

			start = System.currentTimeMillis();
			namings = tdsclient.getTDSManager().tdssearch(context, userLoginAttribute + "=" + escapeFilterValue(userId), new String[] { "tdsSYNERGYUserName" }, (short) 0);
			end = System.currentTimeMillis();

			if ((end - start) > CALL_TIME_THRESHOLD_MS) {
				logRdsDebugInfo((end - start), "RDS API: TDSManager.tdssearch, Change API: " + "TDSService.authenticateAppUser", null, userId);
			}

			if (namings.hasMore()) {
				return (TDSUser) namings.next();
			}
			else {
				throw new TdsAuthenticationException(PTUtility.getSystemData().getResourceString("tdsUserNonExists", userId));
			}
		}
		catch (CommunicationException e) {
			log.error(e.getMessage());
			log.info("Trying to re-connect to RDS");
			tdsclient.releaseTDSDerivedContext(context);
			context = null;
			reconnect();
			tdsclient = TDSClient.getInstance();
			if (tdsclient.getTdsCtx() != null) {
				try {

					long start = System.currentTimeMillis();
					boolean osAuthEnabled = tdsclient.getTDSManager().isOperatingSystemAuthenticationSupported();
					long end = System.currentTimeMillis();

					long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

					if ((end - start) > CALL_TIME_THRESHOLD_MS) {
						logRdsDebugInfo((end - start), "RDS API: TDSManager.isOperatingSystemAuthenticationSupported, Change API: " + "TDSService.authenticateAppUser", null, null);
					}

					if (osAuthEnabled) {
						user = new TDSUser(userId);
						user.addAttribute("tdsSYNERGYUserName", userId);
						return user;
					}

					context = tdsclient.getDerivedContext();

					start = System.currentTimeMillis();
					String userLoginAttribute = tdsclient.getTDSManager().getUserLogonAttribute(context);
					end = System.currentTimeMillis();
					if ((end - start) > CALL_TIME_THRESHOLD_MS) {
						logRdsDebugInfo((end - start), "RDS API: TDSManager.getUserLogonAttribute, Change API: " + "TDSService.authenticateAppUser", null, null);
					}

					start = System.currentTimeMillis();
					namings = tdsclient.getTDSManager().tdssearch(context, userLoginAttribute + "=" + escapeFilterValue(userId), new String[] { "tdsSYNERGYUserName" }, (short) 0);
					end = System.currentTimeMillis();

					if ((end - start) > CALL_TIME_THRESHOLD_MS) {
						logRdsDebugInfo((end - start), "RDS API: TDSManager.tdssearch, Change API: " + "TDSService.authenticateAppUser", null, userId);
					}

					if (namings.hasMore()) {
						return (TDSUser) namings.next();
					}
					else {
						throw new TdsAuthenticationException(PTUtility.getSystemData().getResourceString("tdsUserNonExists", userId));
					}
				}
				catch (NamingException se) {
					log.error("Change is unable to connect to RDS. Please contact your administrator.");
					throw new TdsAuthenticationException(PTUtility.getSystemData().getResourceString("tdsConnectionCheck"), se);
				}
				catch (TDSInvalidCredentialsException te) {
					log.error("Unable to authenticate user/password pair.");
					throw new TdsAuthenticationException(PTUtility.getSystemData().getResourceString("java0567"), te);
				}
				catch (TDSException te) {
					if (te.fillInStackTrace() == null) {
						return user;
					}
					try {
						throw te.fillInStackTrace();
					}
					catch (TDSNoSuchObjectException nsoe) {
						throw new TdsAuthenticationException(PTUtility.getSystemData().getResourceString("tdsUserNonExists", userId), nsoe);
					}
					catch (TDSPasswordExpiredException pee) {
						throw pee;
					}
					catch (TDSPasswordResetException pre) {
						throw pre;
					}
					catch (TDSInactiveUserException te1) {
						log.info("User " + userId + " was not authenticated.");
						throw new TdsAuthenticationException(PTUtility.getSystemData().getResourceString("tdsUserDisabled"), te1);
					}
					catch (TDSPasswordLockOutException e2) {
						log.info("User " + userId + " was not authenticated.");
						throw new TdsAuthenticationException(StringBundle.forName("531_patch").getResourceString("tdsUserLocked"), e2);
					}
					catch (Throwable th) {
						log.info("User " + userId + " was not authenticated.");
						throw new TdsAuthenticationException(PTUtility.getSystemData().getResourceString("java0092", userId), th);
					}
				}
				finally {
					tdsclient.releaseTDSDerivedContext(context);
					closeNamingEnumeration(namings);
				}
			}
			else {
				throw new TdsAuthenticationException(PTUtility.getSystemData().getResourceString("tdsConnectionCheck"));
			}
		}
		catch (NamingException se) {
			log.error("Change is unable to connect to RDS. Please contact your administrator.");
			throw new TdsAuthenticationException(PTUtility.getSystemData().getResourceString("tdsConnectionCheck"), se);
		}
		catch (TDSInvalidCredentialsException e3) {
			log.error("Unable to authenticate user/password pair.");
			throw new TdsAuthenticationException(PTUtility.getSystemData().getResourceString("java0567"), e3);
		}
		catch (TDSException te) {
			if (te.fillInStackTrace() == null) {
				return user;
			}
			try {
				throw te.fillInStackTrace();
			}
			catch (TDSNoSuchObjectException nsoe) {
				log.info("User " + userId + " does not exist.");
				throw new TdsAuthenticationException(PTUtility.getSystemData().getResourceString("tdsUserNonExists", userId), nsoe);
			}
			catch (TDSPasswordExpiredException pee) {
				throw pee;
			}
			catch (TDSPasswordResetException pre) {
				throw pre;
			}
			catch (TDSInactiveUserException te1) {
				log.info("User " + userId + " was not authenticated.");
				throw new TdsAuthenticationException(PTUtility.getSystemData().getResourceString("tdsUserDisabled"), te1);
			}
			catch (TDSPasswordLockOutException e1) {
				log.info("User " + userId + " was not authenticated.");
				throw new TdsAuthenticationException(StringBundle.forName("531_patch").getResourceString("tdsUserLocked"), e1);
			}
			catch (Throwable th) {
				log.info("User " + userId + " was not authenticated.");
				throw new TdsAuthenticationException(PTUtility.getSystemData().getResourceString("java0092", userId), th);
			}
		}
		finally {
			tdsclient.releaseTDSDerivedContext(context);
			closeNamingEnumeration(namings);
		}
	}

	@SuppressWarnings("resource")
	public static Map<String, Object> getUserPreferences(String userLid) throws NamingException {
		  if (userLid.equals("_SHARED_PREFERENCES")) {
		      sharedLock.readLock().lock();
		  }
		  String distinguishedName = "cn="+userLid+TDSService.LOCATION_PREFERENCES;
		  Map<String, Object> profile = null;
		  TDSClient tdsclient = null;
		  LdapContext context = null;

		  ObjectInputStream ois = null;
		  ByteArrayInputStream bais = null;

		  Object vidsPref = null;

		  try {
				tdsclient = TDSClient.getInstance();
				context = tdsclient.getDerivedContext();

				long start = System.currentTimeMillis();
				vidsPref = context.lookup(distinguishedName);
				long end = System.currentTimeMillis();

				long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

				if ((end - start) > CALL_TIME_THRESHOLD_MS) {
					logRdsDebugInfo((end - start), "RDS API: LdapContext.lookup, Change API: TDSService.getUserPreferences", null, userLid);
				}
		  }
		  catch (CommunicationException ce) {
			  log.error(ce.getMessage());
			  log.info("Trying to re-connect to RDS");
			  tdsclient.releaseTDSDerivedContext(context);
			  context = null;
			  reconnect();
			  try {
					tdsclient = TDSClient.getInstance();
					context = tdsclient.getDerivedContext();

					if (tdsclient.getTdsCtx() != null) {

						long start = System.currentTimeMillis();
						vidsPref = context.lookup(distinguishedName);
						long end = System.currentTimeMillis();

						long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

						if ((end - start) > CALL_TIME_THRESHOLD_MS) {
							logRdsDebugInfo((end - start), "RDS API: LdapContext.lookup, Change API: TDSService.getUserPreferences", null, userLid);
						}
					}
					else {
						throw ce;
					}
			  }
			  catch (NameNotFoundException e) {
				  // No stored preferences: return the default profile
				  profile = new Hashtable<String, Object>();
				  profile.put("_PROFILE_VERSION", "5.3.1");
				  profile.put("user_cr_transitions", "true");
				  profile.put("user_cr_modifications", "true");
				  profile.put("user_cr_notes", "true");
				  return profile;
			  }
		  }
		  catch (NameNotFoundException e) {
			  // No stored preferences: return the default profile
			  profile = new Hashtable<String, Object>();
			  profile.put("_PROFILE_VERSION", "5.3.1");
			  profile.put("user_cr_transitions", "true");
			  profile.put("user_cr_modifications", "true");
			  profile.put("user_cr_notes", "true");
			  return profile;
		  }
		  finally {
			  if (userLid.equals("_SHARED_PREFERENCES")) {
				  sharedLock.readLock().unlock();
			  }
			  tdsclient.releaseTDSDerivedContext(context);
		  }

		  try {
			  if (vidsPref instanceof TDSPreference) {
				  // get binary data from LDAP and de-serialize it
				  byte[] data = (byte[]) ((TDSPreference)vidsPref).getAttrIdVal("javaSerializedData");
				  bais = new ByteArrayInputStream(data);
				  ois = new ObjectInputStream(bais);

				  profile = (Hashtable<String, Object>) ois.readObject();
			  }
			  else if(vidsPref instanceof Hashtable) {
                  profile = (Hashtable) vidsPref;
			  }
		  }
		  catch (ClassNotFoundException e) {
				log.error(e.getMessage());
		  }
		  catch (IOException e) {
				log.error(e.getMessage());
		  }
		  finally {
			  try {
					  if (profile == null) {
						    // fall back to the default profile
						    profile = new Hashtable<String, Object>();
						    profile.put("_PROFILE_VERSION", "5.3.1");
							profile.put("user_cr_transitions", "true");
							profile.put("user_cr_modifications", "true");
							profile.put("user_cr_notes", "true");
					  }
					  if (bais != null) {
						  bais.close();
					  }
				      if (ois != null) {
				     	 ois.close();
				      }
			  } catch (IOException e) {
					e.printStackTrace();
			  }
		  }
		  return profile;
	}

	/*
	 * get ldap attribute's information for group
	 */
	public static List<String> getGroups(String filter, String attribute) throws SizeLimitExceededException, NamingException {
		List<TDSGroup> groups = getTDSGroups(filter, attribute);
		List<String> groupNames = new ArrayList<String>();

		try {
			for (TDSGroup group : groups) {
				groupNames.add((String) group.getAttrIdVal(attribute));
			}
		}
		catch (SizeLimitExceededException se) {
			throw se;
		}
		catch (NamingException ne) {
			log.error("Failed to retrieve the attribute " + attribute + " from groups");
			throw ne;
		}

		return groupNames;
	}

	/**
	 * Stores the preferences of a user. If a preference entry already exists, only its serialized data is replaced,
	 * otherwise the preferences are bound as a new entry.
	 *
	 * @param userLid
	 * @param preferences
	 * @throws NamingException
	 *             this is thrown when a preference isn't saved in Ldap server
	 */
	public static void setUserPreferences(String userLid, Map<String, Object> preferences) throws NamingException {

		if (userLid.equals("_SHARED_PREFERENCES")) {
			 sharedLock.writeLock().lock();
		}

		TDSClient tdsclient = null;
		LdapContext context = null;
    	String bindAddress = "cn=" + userLid + LOCATION_PREFERENCES;

		try {
			tdsclient = TDSClient.getInstance();
			context = tdsclient.getDerivedContext();

			//if the user's preference already exists, just update the serialized data attribute for this cn
			String distinguishedName = null;
			try {
				distinguishedName = getDn(SEARCH_PREFERENCES, "cn=" + escapeFilterValue(userLid), true);
			}
			catch (DuplicateUserException e) {
			}
			if (distinguishedName != null) {
				setUserPreferenceSerializedData(userLid, bindAddress, preferences);
				return;
			}

			//If user preference doesn't exists then create a new user entry in the LDAP directory
			try {
				long start = System.currentTimeMillis();
				context.bind(bindAddress, (Object)preferences);
				long end = System.currentTimeMillis();

				long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

				if ((end - start) > CALL_TIME_THRESHOLD_MS) {
					logRdsDebugInfo((end - start), "RDS API: LdapContext.bind, Change API: TDSService.setUserPreferences", "Bind String: " + bindAddress, null);
				}
			}
			catch (CommunicationException ce) {
				log.error(ce.getMessage());
				log.info("Trying to re-connect to RDS");
				tdsclient.releaseTDSDerivedContext(context);
				context = null;
				reconnect();
				tdsclient = TDSClient.getInstance();
				context = tdsclient.getDerivedContext();
				if (tdsclient.getTdsCtx() != null) {

					long start = System.currentTimeMillis();
					context.bind(bindAddress, (Object)preferences);
					long end = System.currentTimeMillis();

					long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);
					if ((end - start) > CALL_TIME_THRESHOLD_MS) {
						logRdsDebugInfo((end - start), "RDS API: LdapContext.bind, Change API: TDSService.setUserPreferences", "Bind String: " + bindAddress, null);
					}
				}
			}
			catch (NameAlreadyBoundException e) {
				log.info("User: " + userLid + " already exists in the Ldap server");
			}
		}
		catch (NamingException e) {
			log.info("Could not set user profile for user: " + userLid);
			log.error(e);
			throw e;
		}
		finally {
			if (userLid.equals("_SHARED_PREFERENCES")) {
				sharedLock.writeLock().unlock();
			}
			tdsclient.releaseTDSDerivedContext(context);
		}
	}

	public static void setSharedPreferencesTimeStamp(String timeStamp) {

		TDSClient tdsclient = null;
		LdapContext context = null;
		try {
			tdsclient = TDSClient.getInstance();
			context = tdsclient.getDerivedContext();
			ModificationItem[] mods = new ModificationItem[1];
			Attribute mod0 = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			String bindAddress = "cn=" + SHARED_PREFERENCES_TIMESTAMP + LOCATION_PREFERENCES;
			Map<String, String> preferences = new Hashtable<String, String>();

			preferences.put(SHARED_PREFERENCES_TIMESTAMP, timeStamp);

			ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(preferences);
			mod0 = new BasicAttribute("javaSerializedData", baos.toByteArray());
			mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, mod0);
			context.modifyAttributes(bindAddress, mods);
		}
		catch (NameNotFoundException e) {
			createAndInitializeSharedPreferencesTimeStampEntry(timeStamp);
		}
		catch (NamingException e) {
			log.error("Failed to set shared preference timestamp to ldap server");
		}
		catch (IOException e) {
			log.error("Unable to serialize and set the shared preference timestamp to ldap server");
		}
		finally {
			tdsclient.releaseTDSDerivedContext(context);
		}
	}

	@SuppressWarnings("resource")
	public static String getSharedPreferencesTimeStamp() {

		TDSClient tdsclient = null;
		LdapContext context = null;
		ByteArrayInputStream bais = null;
		ObjectInputStream ois = null;
		Map preferences = null;
		String bindAddress = "cn=" + SHARED_PREFERENCES_TIMESTAMP + LOCATION_PREFERENCES;
		try {
			tdsclient = TDSClient.getInstance();
			context = tdsclient.getDerivedContext();
			Object vidsPref = context.lookup(bindAddress);

			if (vidsPref instanceof TDSPreference) {
				// get binary data from LDAP and de-serialize it
				byte[] data = (byte[]) ((TDSPreference)vidsPref).getAttrIdVal("javaSerializedData");
				bais = new ByteArrayInputStream(data);
				ois = new ObjectInputStream(bais);
				preferences = (Hashtable) ois.readObject();
			}
		}
		catch (NameNotFoundException e) {
			// Create the timestamp entry if it does not exist yet
			createAndInitializeSharedPreferencesTimeStampEntry(String.valueOf(System.currentTimeMillis()));
		}
		catch (IOException e) {
			log.error("Unable to serialize and get the shared preference timestamp");
		}
		catch (NamingException e) {
			log.error("Failed to get shared preference timestamp");
		}
		catch (ClassNotFoundException e) {
			log.error(e.getMessage());
		}
		finally {
			try {
				tdsclient.releaseTDSDerivedContext(context);
				if (bais != null) {
					bais.close();
				}
				if (ois != null) {
					ois.close();
				}
			}
			catch (IOException ie) {
			}
		}
		if (preferences == null) {
			return null;
		}
		return (String) preferences.get(SHARED_PREFERENCES_TIMESTAMP);
	}

	private static void createAndInitializeSharedPreferencesTimeStampEntry(String timeStamp) {
		TDSClient tdsClient = TDSClient.getInstance();
		LdapContext ldapContext = null;
		String bindAddress = "cn=" + SHARED_PREFERENCES_TIMESTAMP + LOCATION_PREFERENCES;

		try {

			ldapContext = tdsClient.getDerivedContext();
			Attributes attributes = new BasicAttributes(true);

			// Set objectclasses information
			Attribute objClass = new BasicAttribute("objectClass");
			objClass.add("top");
			objClass.add("javaSerializedData");
			attributes.put(objClass);

			// Bind the timestamp entry to the LDAP Directory
			ldapContext.bind(bindAddress, attributes);

			// Set the timestamp of the current login to the LDAP server
			setSharedPreferencesTimeStamp(timeStamp);
		}
		catch (NamingException e) {
			log.error("Failed to bind " + bindAddress);
		}
		finally {
			tdsClient.releaseTDSDerivedContext(ldapContext);
		}
	}

	private static void setUserPreferenceSerializedData(String userLid, String location, Map<String, Object> preferences) throws NamingException {

		TDSClient tdsclient = null;
		LdapContext context = null;

		ModificationItem[] mods = new ModificationItem[1];
		Attribute mod0 = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		try {
		    ObjectOutputStream oos = new ObjectOutputStream(baos);
			oos.writeObject(preferences);
			mod0 = new BasicAttribute("javaSerializedData", baos.toByteArray());
			mods[0] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, mod0);

			tdsclient = TDSClient.getInstance();
			context = tdsclient.getDerivedContext();

			long start = System.currentTimeMillis();
			context.modifyAttributes(location, mods);
			long end = System.currentTimeMillis();

			long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

			if ((end - start) > CALL_TIME_THRESHOLD_MS) {
				logRdsDebugInfo((end - start), "RDS API: LdapContext.modifyAttributes, Change API: TDSService.setUserPreferenceSerializedData", "dn: " + location, userLid);
			}
		}
		catch (CommunicationException ce) {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to RDS");
			tdsclient.releaseTDSDerivedContext(context);
			context = null;
			reconnect();
			tdsclient = TDSClient.getInstance();
			if (tdsclient.getTdsCtx() != null) {
				try {
					context = tdsclient.getDerivedContext();

					long start = System.currentTimeMillis();
					context.modifyAttributes(location, mods);
					long end = System.currentTimeMillis();

					long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

					if ((end - start) > CALL_TIME_THRESHOLD_MS) {
						logRdsDebugInfo((end - start), "RDS API: LdapContext.modifyAttributes, Change API: TDSService.setUserPreferenceSerializedData", "dn: " + location, userLid);
					}
				}
				catch (NamingException n) {
					log.info("Filter '" + location + "' did not find any results.");
					throw n;
				}
				finally {
					tdsclient.releaseTDSDerivedContext(context);
				}
			}
		}
		catch (IOException e) {
			log.error("Unable to serialize preference object for user: " + userLid);
			throw new NamingException("Unable to serialize preference object for user: " + userLid);
		}
		catch (NameNotFoundException e) {
			log.info("Filter '" + location + "' did not find any results.");
			throw e;
		}
		catch (AttributeModificationException e) {
			log.info("Returned object with filter '" + location + "' cannot be modified in the Ldap server");
		}
		catch (Throwable e) {
			log.error("Ldap server exception: "+e.getMessage());
			throw new NamingException(e.getMessage());
		}
		finally {
			tdsclient.releaseTDSDerivedContext(context);
		}
	}

	public static boolean doesObjectExist(String filter, String SEARCH_BASE) {
		boolean ret = false;
		String dn = null;
		try {
			dn = getDn(SEARCH_BASE, filter, false);
		}
		catch (DuplicateUserException e) {
			log.error("Multiple object exists", e);
		}
		if (dn != null) {
			ret = true;
		}
		return ret;
	}

	/**
	 * Searches the DN of the entry matching the filter.
	 *
	 * @param returnFirst
	 *            if true the first match is returned, otherwise a DuplicateUserException is thrown if more than one entry matches
	 */
	public static String getDn(String SEARCH_BASE, String filter, boolean returnFirst) throws DuplicateUserException {
		int count = 0;
		NamingEnumeration results = null;
		String distinguishedName = null;
		try {

			TDSClient tdsclient = null;
			LdapContext context = null;
			SearchControls searchControls = new SearchControls();
			searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			searchControls.setReturningAttributes(new String[] { "dn" });

			try {
				tdsclient = TDSClient.getInstance();
				context = tdsclient.getDerivedContext();

				long start = System.currentTimeMillis();
				results = context.search(SEARCH_BASE, filter, searchControls);
				long end = System.currentTimeMillis();

				long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

				if ((end - start) > CALL_TIME_THRESHOLD_MS) {
					StringBuilder buf = new StringBuilder();
					buf.append("searchFrom: ").append(SEARCH_BASE).append(", filter: ").append(filter);

					logRdsDebugInfo((end - start), "RDS API: LdapContext.search, Change API: " + "TDSService.getDn", buf.toString(), null);
				}
			}
			catch (CommunicationException ce) {
				log.error(ce.getMessage());
				log.info("Trying to re-connect to RDS");
				tdsclient.releaseTDSDerivedContext(context);
				context = null;
				reconnect();
				tdsclient = TDSClient.getInstance();
				context = tdsclient.getDerivedContext();
				if (tdsclient.getTdsCtx() != null) {

					long start = System.currentTimeMillis();
					results = context.search(SEARCH_BASE, filter, searchControls);
					long end = System.currentTimeMillis();

					long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

					if ((end - start) > CALL_TIME_THRESHOLD_MS) {

						StringBuilder buf = new StringBuilder();
						buf.append("searchFrom: ").append(SEARCH_BASE).append(", filter: ").append(filter);

						logRdsDebugInfo((end - start), "RDS API: LdapContext.search, Change API: " + "TDSService.getDn", buf.toString(), null);
					}
				}
			}
			catch (NameNotFoundException e) {
				log.info("Data cannot be found in the Ldap server");
				throw e;
			}
			catch (Exception e) {
				log.info("Data searching from Ldap server is failed");
				throw e;
			}
			finally {
				tdsclient.releaseTDSDerivedContext(context);
			}
			String resultObject = null;

			while (results != null && results.hasMore()) {
				/**
				 * Special case for the version entry: the filter is unique and the dn has to be 'cn=Version Number'
				 */
				if (filter.equalsIgnoreCase("(objectClass=torlavexDirectoryVersion)") || filter.equalsIgnoreCase("cn=Version Number")) {
					distinguishedName = "cn=Version Number," + CHANGE_VERSION;
					return distinguishedName;
				}
				resultObject = ((SearchResult) results.next()).getName();

				// Just append SEARCH_BASE to dn if not present
				if (!(resultObject.toLowerCase()).endsWith(SEARCH_BASE.toLowerCase())) {

					resultObject = resultObject + "," + SEARCH_BASE;
				}
				distinguishedName = resultObject;
				count++;
				// no need to check the other results, just return the DN
				if (returnFirst) {
					return distinguishedName;
				}
				if (count > 1) {
					log.info("More than one entry found with the search filter: " + filter);
					throw new DuplicateUserException("More than one entry found with the search filter.");
				}
			}
		}
		catch (DuplicateUserException e) {
			throw e;
		}
		catch (NameNotFoundException e) {
			log.error("Object does not exist in the Ldap server.", e);
		}
		catch (Exception e) {
			log.error("Failed to communicate with the Ldap server.", e);
		}
		finally {
			closeNamingEnumeration(results);
		}
		return distinguishedName;
	}

	/**
	 * Creates a synergyPersonExt object for the synergy user that is being created from Change.
	 *
	 * @param synergyUserName
	 * @return true if the entry was created
	 */
	public static boolean createSynergyPersonExtEntry(String synergyUserName) throws NamingException {
		String bindAddress = "cn=" + synergyUserName + "Ext" + LOCATION_PREFERENCES;
		Attributes attrs = new BasicAttributes(true);
		Attribute objectClass = new BasicAttribute("objectclass");
		Attribute commonName = new BasicAttribute("cn");
		objectClass.add("synergyPersonExt");
		commonName.add(synergyUserName + "Ext");
		attrs.put(objectClass);
		attrs.put(commonName);
		TDSClient tdsclient = null;
		LdapContext context = null;
		boolean rc = false;

		try {

			tdsclient = TDSClient.getInstance();
			context = tdsclient.getDerivedContext();
			rc = bindObject(context, bindAddress, attrs);
		}
		catch (CommunicationException ce) {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to RDS");
			tdsclient.releaseTDSDerivedContext(context);
			context = null;
			reconnect();
			tdsclient = TDSClient.getInstance();
			context = tdsclient.getDerivedContext();
			if (tdsclient.getTdsCtx() != null) {
				rc = bindObject(context, bindAddress, attrs);
			}
		}
		catch (NamingException e) {
			log.error("Failed to bind " + bindAddress);
			log.error(e.getMessage());
			throw e;
		}
		finally {
			tdsclient.releaseTDSDerivedContext(context);
		}

		return rc;
	}

	/**
	 * Bind the given object to Ldap server in the passed location.
	 *
	 * @param context
	 * @param bindAddress
	 *            Eg)cn=version1
	 * @param attrs
	 *            ldif object details
	 * @return true if the object is bound otherwise false
	 * @throws NamingException
	 */
	private static boolean bindObject(LdapContext context, String bindAddress, Attributes attrs) throws NamingException {
		boolean rc = true;

		try {
			long start = System.currentTimeMillis();
			context.bind(bindAddress, null, attrs);
			long end = System.currentTimeMillis();

			long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

			if ((end - start) > CALL_TIME_THRESHOLD_MS) {
				logRdsDebugInfo((end - start), "RDS API: LdapContext.bind, Change API: " + "TDSService.bindObject", "bindAddress: " + bindAddress, null);
			}
		}
		catch (NameAlreadyBoundException e) {
			log.error("Binding object already exists");
			rc = false;
		}
		return rc;
	}

	public static boolean setObjectAttribtes(String filter, String SEARCH_BASE, Map<String, String> attribtues) throws TdsChangeException {
		boolean rc = false;
		String dn = null;
		TDSClient tdsclient = null;
		LdapContext context = null;

		String attrName = null;
		String attrValue = null;
		ModificationItem[] mods = new ModificationItem[attribtues.size()];
		Attribute mod = null;
		int count = 0;
		for (Iterator iterator = attribtues.keySet().iterator(); iterator.hasNext(); ++count) {
			attrName = (String) iterator.next();
			attrValue = attribtues.get(attrName);
			mod = new BasicAttribute(attrName, attrValue);
			mods[count] = new ModificationItem(DirContext.REPLACE_ATTRIBUTE, mod);
		}

		try {
			dn = getDn(SEARCH_BASE, filter, true);
			if (dn == null) {
				log.info("Unable to find object with filter '" + filter + "'.");
			}
			else {

				tdsclient = TDSClient.getInstance();
				context = tdsclient.getDerivedContext();

				long start = System.currentTimeMillis();
				context.modifyAttributes(dn, mods);
				long end = System.currentTimeMillis();

				long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

				if ((end - start) > CALL_TIME_THRESHOLD_MS) {
					StringBuilder buf = new StringBuilder();
					buf.append("dn: ").append(dn);

					for (Iterator iterator = attribtues.keySet().iterator(); iterator.hasNext(); ++count) {
						attrName = (String) iterator.next();
						attrValue = attribtues.get(attrName);
						buf.append(", ").append(attrName).append(": ").append(attrValue);
					}
					logRdsDebugInfo((end - start), "RDS API: LdapContext.modifyAttributes, Change API: " + "TDSService.setObjectAttribtes", buf.toString(), null);
				}

				rc = true;
			}
		}
		catch (CommunicationException ce) {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to RDS");
			tdsclient.releaseTDSDerivedContext(context);
			context = null;
			reconnect();
			tdsclient = TDSClient.getInstance();
			if (tdsclient.getTdsCtx() != null) {

				try {
					context = tdsclient.getDerivedContext();
					dn = getDn(SEARCH_BASE, filter, true);
					if (dn == null) {
						log.info("Unable to find object with filter '" + filter + "'.");
					}
					else {

						long start = System.currentTimeMillis();
						context.modifyAttributes(dn, mods);
						long end = System.currentTimeMillis();

						long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

						if ((end - start) > CALL_TIME_THRESHOLD_MS) {
							StringBuilder buf = new StringBuilder();
							buf.append("dn: ").append(dn);

							for (Iterator iterator = attribtues.keySet().iterator(); iterator.hasNext(); ++count) {
								attrName = (String) iterator.next();
								attrValue = attribtues.get(attrName);
								buf.append(", ").append(attrName).append(": ").append(attrValue);
							}
							logRdsDebugInfo((end - start), "RDS API: LdapContext.modifyAttributes, Change API: " + "TDSService.setObjectAttribtes", buf.toString(), null);
						}

						rc = true;
					}

				}
				catch (DuplicateUserException e) {
					log.info("Filter '" + filter + "' found more than one object, filter must be more specific.");
				}
				catch (NamingException n) {
					log.info("Filter '" + filter + "' did not find any results.");
				}
				finally {
					tdsclient.releaseTDSDerivedContext(context);
				}
			}
		}
		catch (DuplicateUserException e) {
			log.info("Filter '" + filter + "' found more than one object, filter must be more specific.");
		}
		catch (NameNotFoundException e) {
			log.info("Filter '" + filter + "' did not find any results.");
		}
		catch (AttributeModificationException e) {
			log.info("Returned object with filter '" + filter + "' cannot be modified in the Ldap server");
		}

		catch (Throwable e) {
			log.error("Ldap server exception: "+e.getMessage());
			throw new TdsChangeException("Ldap server exception", e);
		}
		finally {
			tdsclient.releaseTDSDerivedContext(context);
		}
		return rc;
	}

	public static Map<String, String> getObjectAttribtes(String filter, String SEARCH_BASE, String attribtues[]) throws DuplicateUserException, NamingException,
		TdsChangeException {
		Map<String, String> attributesMap = null;
		TDSClient tdsclient = null;
		LdapContext context = null;
		try {
			tdsclient = TDSClient.getInstance();
			context = tdsclient.getDerivedContext();
			attributesMap = new HashMap<String, String>();
			Attributes attrs = null;

			String dn = getDn(SEARCH_BASE, filter, true);
			if (dn != null) {

				long start = System.currentTimeMillis();
				attrs = context.getAttributes(dn, attribtues);
				long end = System.currentTimeMillis();

				long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

				if ((end - start) > CALL_TIME_THRESHOLD_MS) {
					logRdsDebugInfo((end - start), "RDS API: LdapContext.getAttributes, Change API: " + "TDSService.getObjectAttribtes", "dn: " + dn, null);
				}

				if (attrs != null) {
					String attrName = null;
					for (int index = 0; index < attribtues.length; ++index) {
						attrName = attribtues[index];
						String attrValue = getAttributeValue(attrName, attrs);
						if (attrValue != null) {
							attributesMap.put(attrName, attrValue);
						}
					}
				}
			}
		}
		catch (CommunicationException ce) {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to RDS");
			tdsclient.releaseTDSDerivedContext(context);
			context = null;
			reconnect();
			tdsclient = TDSClient.getInstance();
			context = tdsclient.getDerivedContext();
			if (tdsclient.getTdsCtx() != null) {

				attributesMap = new HashMap<String, String>();
				Attributes attrs = null;

				String dn = getDn(SEARCH_BASE, filter, true);
				if (dn != null) {

					long start = System.currentTimeMillis();
					attrs = context.getAttributes(dn, attribtues);
					long end = System.currentTimeMillis();

					long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

					if ((end - start) > CALL_TIME_THRESHOLD_MS) {
						logRdsDebugInfo((end - start), "RDS API: LdapContext.getAttributes, Change API: " + "TDSService.getObjectAttribtes", "dn: " + dn, null);
					}

					if (attrs != null) {
						String attrName = null;
						for (int index = 0; index < attribtues.length; ++index) {
							attrName = attribtues[index];
							String attrValue = getAttributeValue(attrName, attrs);
							if (attrValue != null) {
								attributesMap.put(attrName, attrValue);
							}
						}
					}
				}
			}
		}
		catch (Throwable e) {
			log.info("Failed to retreive information from the LDAP server: "+e.getMessage());
			throw new TdsChangeException("Failed to retreive information from the LDAP server.", e);
		}
		finally {
			tdsclient.releaseTDSDerivedContext(context);
		}
		return attributesMap;
	}

	public static boolean addObjectAttributes(String filter, String SEARCH_BASE, Map<String, String> attribtues) throws DuplicateUserException, NamingException,
		TdsChangeException {
		TDSClient tdsclient = TDSClient.getInstance();
		LdapContext context = null;
		try {
			context = tdsclient.getDerivedContext();
			return internalAddObjectAttributes(context, filter, SEARCH_BASE, attribtues);
		}
		catch (CommunicationException ce) {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to RDS");
			tdsclient.releaseTDSDerivedContext(context);
			context = null;
			reconnect();
			tdsclient = TDSClient.getInstance();
			context = tdsclient.getDerivedContext();
			if (tdsclient.getTdsCtx() != null) {
				return internalAddObjectAttributes(context, filter, SEARCH_BASE, attribtues);
			}
			else {
				log.info("Failed to add information to the LDAP server: "+ce.getMessage());
				throw new TdsChangeException("Failed to add information to the LDAP server.", ce);
			}
		}
		finally {
			tdsclient.releaseTDSDerivedContext(context);
		}
	}

	private static boolean internalAddObjectAttributes(LdapContext context, String filter, String SEARCH_BASE, Map<String, String> attribtues) throws DuplicateUserException,
		NamingException {
		String attrName = null;
		String attrValue = null;
		ModificationItem[] mods = new ModificationItem[attribtues.size()];
		Attribute mod = null;
		int count = 0;
		for (Iterator iterator = attribtues.keySet().iterator(); iterator.hasNext(); ++count) {
			attrName = (String) iterator.next();
			attrValue = attribtues.get(attrName);
			mod = new BasicAttribute(attrName, attrValue);
			mods[count] = new ModificationItem(DirContext.ADD_ATTRIBUTE, mod);
		}

		String dn = getDn(SEARCH_BASE, filter, true);
		if (dn != null) {
			long start = System.currentTimeMillis();
			context.modifyAttributes(dn, mods);
			long end = System.currentTimeMillis();

			long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

			if ((end - start) > CALL_TIME_THRESHOLD_MS) {

				StringBuilder buf = new StringBuilder();
				buf.append("dn: ").append(dn);

				for (Iterator iterator = attribtues.keySet().iterator(); iterator.hasNext(); ++count) {
					attrName = (String) iterator.next();
					attrValue = attribtues.get(attrName);
					buf.append(", ").append(attrName).append(": ").append(attrValue);
				}
				logRdsDebugInfo((end - start), "RDS API: LdapContext.modifyAttributes, Change API: " + "TDSService.deleteObjectAttributes", buf.toString(), null);
			}
			return true;
		}

		log.info("Unable to find object with filter '" + filter + "'.");
		return false;
	}

	public static void deleteObjectAttributes(String filter, String SEARCH_BASE, String[] attribtues) throws DuplicateUserException, NamingException,
		TdsChangeException {
		TDSClient tdsclient = TDSClient.getInstance();
		LdapContext context = null;
		try {
			context = tdsclient.getDerivedContext();
			internalDeleteObjectAttributes(context, filter, SEARCH_BASE, attribtues);
		}
		catch (CommunicationException ce) {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to RDS");
			tdsclient.releaseTDSDerivedContext(context);
			context = null;
			reconnect();
			tdsclient = TDSClient.getInstance();
			context = tdsclient.getDerivedContext();
			if (tdsclient.getTdsCtx() != null) {
				internalDeleteObjectAttributes(context, filter, SEARCH_BASE, attribtues);
			}
			else {
				log.info("Failed to delete information from the LDAP server: "+ce.getMessage());
				throw new TdsChangeException("Failed to delete information from the LDAP server.", ce);
			}
		}
		finally {
			tdsclient.releaseTDSDerivedContext(context);
		}
	}

	private static void internalDeleteObjectAttributes(LdapContext context, String filter, String SEARCH_BASE, String[] attribtues) throws DuplicateUserException,
		CommunicationException, NamingException {
		ModificationItem[] mods = new ModificationItem[attribtues.length];
		// Removing an attribute needs only the attribute ID.
		Attribute mod = null;
		int count = 0;
		for (String attrName : attribtues) {
			mod = new BasicAttribute(attrName);
			mods[count] = new ModificationItem(DirContext.REMOVE_ATTRIBUTE, mod);
			++count;
		}

		String dn = getDn(SEARCH_BASE, filter, true);
		if (dn != null) {
			long start = System.currentTimeMillis();
			context.modifyAttributes(dn, mods);
			long end = System.currentTimeMillis();

			long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

			if ((end - start) > CALL_TIME_THRESHOLD_MS) {

				StringBuilder buf = new StringBuilder();
				buf.append("dn: ").append(dn);

				for (String attrName : attribtues) {
					buf.append(", ").append(attrName);
				}
				logRdsDebugInfo((end - start), "RDS API: LdapContext.modifyAttributes, Change API: " + "TDSService.deleteObjectAttributes", buf.toString(), null);
			}
		}
		else {
			log.info("Unable to find object with filter '" + filter + "'.");
		}
	}

	public static String getAttributeValue(String attr, Attributes attribs) throws NamingException {
		Attribute attribute = null;
		String attrVal = null;
		attribute = attribs.get(attr);
		if (attribute != null) {
			attrVal = (String) attribute.getAll().next();
			if (attrVal != null && attrVal.length() == 0) {
				attrVal = null;
			}
		}
		return attrVal;
	}

	public static List<String> getAllAttributeValues(String attr, Attributes attribs) throws NamingException {
		Attribute attribute = attribs.get(attr);

		List<String> values = new ArrayList<String>();
		if (attribute != null) {
			NamingEnumeration vals = attribute.getAll();
			while (vals.hasMore()) {
				String val = (String) vals.next();

				if (val != null && val.length() != 0) {
					values.add(val);
				}
			}
		}
		return values;
	}

	/**
	 * Retrieves email addresses for the list of users specified in Map
	 * @param userEmailAddresses List of users to get their email address
	 * @return The Map with the userIds as keys and email addresses as values
	 */
	public static Map<String, String> getUserEmailAddresses(Map<String, String> userEmailAddresses)
		throws NameNotFoundException, NamingException, TdsChangeException {
		TDSClient tdsclient = null;
		LdapContext context = null;

	    StringBuilder searchFilter = new StringBuilder();
	    String uidHoldingVariable =  "tdsSYNERGYUserName";

	    searchFilter.append("(|");

	    for (String userLid : userEmailAddresses.keySet()) {
	    	searchFilter.append("(" + uidHoldingVariable + "=" + escapeFilterValue(userLid) + ")");
	    }

	    searchFilter.append(")");

	    TDSNamingEnumeration tdsNamingEnum = null;

	    try {
			tdsclient = TDSClient.getInstance();

			context = tdsclient.getDerivedContext();

			String[] searchAttrs = new String[] { uidHoldingVariable, "mail" };

			long start = System.currentTimeMillis();
			tdsNamingEnum = tdsclient.getTDSManager().tdssearch(context, searchFilter.toString(), searchAttrs, (short) 0);
			long end = System.currentTimeMillis();

			long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

			if ((end - start) > CALL_TIME_THRESHOLD_MS) {

				StringBuilder buf = new StringBuilder();
				buf.append("filter: ").append(searchFilter.toString()).append(PTUtility.Line_Separator);
				buf.append("Search attributes: ").append("uid").append(", ").append("mail");
				logRdsDebugInfo((end - start), "RDS API: TDSManager.tdssearch, Change API: " + "TDSService.getUserEmailAddresses", buf.toString(), null);
			}

			TDSUser synergyUser = null;
			String userId = null;
			String userEmail = null;

			while (tdsNamingEnum.hasMore()) {
				synergyUser = (TDSUser) tdsNamingEnum.next();
				userId = synergyUser.getAttrIdVal(uidHoldingVariable);
				userEmail = synergyUser.getAttrIdVal("mail");

				// only fill in users that were asked for
				if (userId != null && !"".equals(userId) && userEmail != null && !"".equals(userEmail) && userEmailAddresses.containsKey(userId)) {
					userEmailAddresses.put(userId, userEmail);
				}
			}
		}
		catch (CommunicationException ce) {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to RDS");
			tdsclient.releaseTDSDerivedContext(context);
			context = null;
			reconnect();
			tdsclient = TDSClient.getInstance();
			context = tdsclient.getDerivedContext();
			if (tdsclient.getTdsCtx() != null) {

				String[] searchAttrs = new String[] { uidHoldingVariable, "mail" };

				long start = System.currentTimeMillis();
				tdsNamingEnum = tdsclient.getTDSManager().tdssearch(context, searchFilter.toString(), searchAttrs, (short) 0);
				long end = System.currentTimeMillis();

				long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

				if ((end - start) > CALL_TIME_THRESHOLD_MS) {

					StringBuilder buf = new StringBuilder();
					buf.append("filter: ").append(searchFilter.toString()).append(PTUtility.Line_Separator);
					buf.append("Search attributes: ").append("uid").append(", ").append("mail");
					logRdsDebugInfo((end - start), "RDS API: TDSManager.tdssearch, Change API: " + "TDSService.getUserEmailAddresses", buf.toString(), null);
				}

				TDSUser synergyUser = null;
				String userId = null;
				String userEmail = null;

				while (tdsNamingEnum.hasMore()) {
					synergyUser = (TDSUser) tdsNamingEnum.next();
					userId = synergyUser.getAttrIdVal(uidHoldingVariable);
					userEmail = synergyUser.getAttrIdVal("mail");

					// only fill in users that were asked for
					if (userId != null && !"".equals(userId) && userEmail != null && !"".equals(userEmail) && userEmailAddresses.containsKey(userId)) {
						userEmailAddresses.put(userId, userEmail);
					}
				}
			}
		}
		catch (NameNotFoundException e) {
			log.info("Data cannot be found in the Ldap server: "+e.getMessage());
			throw e;
		}
		catch (Throwable e) {
			log.info("Ldap server exception: "+e.getMessage());
			throw new TdsChangeException("Ldap server exception: ", e);
		}
		finally {
			tdsclient.releaseTDSDerivedContext(context);
			closeNamingEnumeration(tdsNamingEnum);
		}

		return userEmailAddresses;
	}

	public static List<String> getTDSUsersGroups(String userLid) {
		TDSClient tdsclient = null;
		LdapContext context = null;
		TDSManager tdsman = null;

		TDSNamingEnumeration tdsNamingEnum = null;
		String[] attributes = new String[] { "tdsSYNERGYUserName" };
		String filter = "tdsSYNERGYUserName=" + escapeFilterValue(userLid);
		List<String> listofGroups = new ArrayList<String>();

		String idAttribute = "cn";

		try {
			tdsclient = TDSClient.getInstance();
			tdsman = tdsclient.getTDSManager();

			context = tdsclient.getDerivedContext();

			long start = System.currentTimeMillis();
			tdsNamingEnum = tdsclient.getTDSManager().tdssearch(context, filter, attributes, (short) 0);
			long end = System.currentTimeMillis();

			long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

			if ((end - start) > CALL_TIME_THRESHOLD_MS) {
				logRdsDebugInfo((end - start), "RDS API: TDSManager.tdssearch, Change API: " + "TDSService.getTDSUsersGroups", "filter: " + filter, null);
			}

			if (tdsNamingEnum.hasMore()) {

				String userFilter = PTUtility.getSystemData().getLdapGroupsFilter();

				if (userFilter.length() > 0) {
					if (userFilter.startsWith("(") && userFilter.endsWith(")")) {
						;
					}
					else {
						userFilter = "(" + userFilter + ")";
					}
				}

				TDSUser synergyUser = (TDSUser) tdsNamingEnum.next();

				start = System.currentTimeMillis();
				Vector nestedGroups = tdsman.getAllParentGroupsOfUser(synergyUser, userFilter, context);
				end = System.currentTimeMillis();

				if ((end - start) > CALL_TIME_THRESHOLD_MS) {
					logRdsDebugInfo((end - start), "RDS API: TDSManager.getAllParentGroupsOfUser, Change API: " + "TDSService.getTDSUsersGroups", null,
						synergyUser.getAttrIdVal("tdsSYNERGYUserName"));
				}

				for (Object nestedGroup : nestedGroups) {
					TDSGroup group = (TDSGroup) nestedGroup;
					listofGroups.add((String) group.getAttrIdVal(idAttribute));
				}
			}
		}
		catch (CommunicationException ce) {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to RDS");
			tdsclient.releaseTDSDerivedContext(context);
			context = null;
			reconnect();
			try {
				tdsclient = TDSClient.getInstance();
				tdsman = tdsclient.getTDSManager();

				context = tdsclient.getDerivedContext();

				if (tdsclient.getTdsCtx() != null) {
					long start = System.currentTimeMillis();
					tdsNamingEnum = tdsclient.getTDSManager().tdssearch(context, filter, attributes, (short) 0);
					long end = System.currentTimeMillis();

					long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

					if ((end - start) > CALL_TIME_THRESHOLD_MS) {
						logRdsDebugInfo((end - start), "RDS API: TDSManager.tdssearch, Change API: " + "TDSService.getTDSUsersGroups", "filter: " + filter, null);
					}

					if (tdsNamingEnum.hasMore()) {

						String userFilter = PTUtility.getSystemData().getLdapGroupsFilter();

						if (userFilter.length() > 0) {
							if (userFilter.startsWith("(") && userFilter.endsWith(")")) {
								;
							}
							else {
								userFilter = "(" + userFilter + ")";
							}
						}

						TDSUser synergyUser = (TDSUser) tdsNamingEnum.next();

						start = System.currentTimeMillis();
						Vector nestedGroups = tdsman.getAllParentGroupsOfUser(synergyUser, userFilter, context);
						end = System.currentTimeMillis();

						if ((end - start) > CALL_TIME_THRESHOLD_MS) {
							logRdsDebugInfo((end - start), "RDS API: TDSManager.getAllParentGroupsOfUser, Change API: " + "TDSService.getTDSUsersGroups", null,
								synergyUser.getAttrIdVal("tdsSYNERGYUserName"));
						}

						for (Object nestedGroup : nestedGroups) {
							TDSGroup group = (TDSGroup) nestedGroup;
							listofGroups.add((String) group.getAttrIdVal(idAttribute));
						}
					}
				}
				else {
					return listofGroups;
				}
			}
			catch (NamingException e) {
				log.info("Unable to get users groups: "+e.getMessage());
				return listofGroups;
			}
			finally {
				closeNamingEnumeration(tdsNamingEnum);
				tdsclient.releaseTDSDerivedContext(context);
			}
		}
		catch (NamingException e) {
			log.info("Unable to get users groups: "+e.getMessage());
			return listofGroups;
		}

		finally {
			closeNamingEnumeration(tdsNamingEnum);
			tdsclient.releaseTDSDerivedContext(context);
		}

		return listofGroups;
	}

	public static void closeNamingEnumeration(NamingEnumeration namingEnum) {
        try {
            boolean isHasMoreEntries = (namingEnum != null && namingEnum.hasMore());
            if (isHasMoreEntries) {
                namingEnum.close();
            }
        }
        catch (NamingException ne) {
        	log.error(ne.getMessage());
        }
    }

	/**
	 * Creates the Change version entry in the LDAP server.
	 *
	 * @return true if the entry was created, false if it already exists or could not be bound
	 */
	public static boolean createChangeVersionEntry() {

		boolean rc = false;
		String bindAddress = "cn=Version Number," + CHANGE_VERSION;

		Attributes attrs = new BasicAttributes(true);

		Attribute objectClass = new BasicAttribute("objectclass");
		objectClass.add("torlavexDirectoryVersion");

		Attribute commonName = new BasicAttribute("cn");
		commonName.add("Version Number");

		Attribute tdsVersion = new BasicAttribute("tdsVersion");
		tdsVersion.add("1");

		Attribute libraryCompatibleVersion = new BasicAttribute("tlslibrarycompatibleversion");
		libraryCompatibleVersion.add("1");

		attrs.put(objectClass);
		attrs.put(commonName);
		attrs.put(tdsVersion);
		attrs.put(libraryCompatibleVersion);

		TDSClient tdsclient = null;
		LdapContext context = null;
		try {

			tdsclient = TDSClient.getInstance();

			context = tdsclient.getDerivedContext();

			rc = bindObject(context, bindAddress, attrs);
		}
		catch (CommunicationException ce) {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to RDS");
			tdsclient.releaseTDSDerivedContext(context);
			context = null;
			reconnect();
			tdsclient = TDSClient.getInstance();
			if (tdsclient.getTdsCtx() != null) {
				try {
					context = tdsclient.getDerivedContext();
					rc = bindObject(context, bindAddress, attrs);
				}
				catch (NamingException n) {
					log.error("Failed to bind Rational Change version entry" + bindAddress);
					log.error(n.getMessage());
				}
				finally {
					tdsclient.releaseTDSDerivedContext(context);
				}
			}
		}
		catch (NamingException e) {
			log.error("Failed to bind Rational Change version entry" + bindAddress);
			log.error(e.getMessage());
		}
		finally {
			tdsclient.releaseTDSDerivedContext(context);
		}

		return rc;
	}

	/**
	 * Deletes all preferences associated with the Ldap User.
	 *
	 * @param userLid
	 */
	public static void deleteAllPreferences(String userLid) throws NamingException {

		if (userLid.equals("_SHARED_PREFERENCES")) {
			sharedLock.writeLock().lock();
		}

		TDSClient tdsclient = null;
		LdapContext context = null;
		try {

			tdsclient = TDSClient.getInstance();
			context = tdsclient.getDerivedContext();

			String distinguishedName = "cn=" + userLid + TDSService.LOCATION_PREFERENCES;

			long start = System.currentTimeMillis();
			//Removing the preference object from LDAP now.
			context.unbind(distinguishedName);
			long end = System.currentTimeMillis();

			long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

			if ((end - start) > CALL_TIME_THRESHOLD_MS) {
				logRdsDebugInfo((end - start), "RDS API: LdapContext.unbind, Change API: " + "TDSService.deleteAllPreferences", "bindAddress: " + distinguishedName, null);
			}

		}
		catch (CommunicationException ce) {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to RDS");
			tdsclient.releaseTDSDerivedContext(context);
			context = null;
			reconnect();
			tdsclient = TDSClient.getInstance();
			context = tdsclient.getDerivedContext();
			if (tdsclient.getTdsCtx() != null) {
				try {
					String distinguishedName = "cn=" + userLid + TDSService.LOCATION_PREFERENCES;

					long start = System.currentTimeMillis();
					//Removing the preference object from LDAP now.
					context.unbind(distinguishedName);
					long end = System.currentTimeMillis();

					long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

					if ((end - start) > CALL_TIME_THRESHOLD_MS) {
						logRdsDebugInfo((end - start), "RDS API: LdapContext.unbind, Change API: " + "TDSService.deleteAllPreferences", "bindAddress: " + distinguishedName, null);
					}

				}
				catch (NameNotFoundException e) {
					log.info("User: " + userLid + " cannot be found in the Ldap server");
				}
				catch (NamingException n) {
					log.error("Failed to delete the preferences for user :" + userLid);
					throw n;
				}
				finally {
					tdsclient.releaseTDSDerivedContext(context);
				}
			}
		}
		catch (NameNotFoundException e) {
			log.info("User: " + userLid + " cannot be found in the Ldap server");
		}
		finally {
			if (userLid.equals("_SHARED_PREFERENCES")) {
				sharedLock.writeLock().unlock();
			}
			tdsclient.releaseTDSDerivedContext(context);
		}
	}

	public static void deleteSharedAndSystemPreferences() throws NamingException {
		LdapCacheService.deletePreferences("_SHARED_PREFERENCES", true);
		LdapCacheService.deletePreferences("_SYSTEM_PREFERENCESExt", true);
	}

	public static void updateChangeVersionInLdap(String version) throws Exception {

		Hashtable<String, String> userAttrs = new Hashtable<String, String>();
		userAttrs.put("tdsVersion", version);
		boolean rc = TDSService.setObjectAttribtes("(objectClass=torlavexDirectoryVersion)", "ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", userAttrs);
		if (!rc) {
			log.error("Failed to update the Torlavex Directory Version for Change.");
		}
	}

	/*
	 * Checks whether the user is in the given group: first against the cached
	 * groups of the user, then against the members of the group.
	 *
	 * @param groupToCheck
	 *            -- Group name.
	 * @param userToCheck
	 *            -- User name.
	 * @return true/false.
	 */
	public static boolean doesUserExistInGroup(String groupToCheck, String userToCheck) {

		   Collection<String> userGroups = ServiceLocator.ldapUserGroupCache().getAUsersGroups(userToCheck, false);
		   List<DisplayName> allMembers = null;

		   if (userGroups.contains(groupToCheck)) {
		       return true;
		   }

		   try {
		           allMembers = getGroupMembers(groupToCheck, false);
		   }
		   catch(NamingException ne){
		      log.info("Failed to retrieve group members for group '" + groupToCheck + "'", ne);
		      return false;
		   }
		   for(DisplayName allMember : allMembers){
			   if(allMember.getName().equals(userToCheck)){
		                 return true;
		           }
		   }
		   return false;
	}

	public static boolean doesGroupExist(String groupName) {
		NamingEnumeration namedEnum = null;
		boolean isGroup = false;
		TDSClient tdsclient = null;
		LdapContext context = null;
		TDSManager tdsman = null;
		TDSGroup tdsGroup = null;

		try {
			tdsclient = TDSClient.getInstance();

			tdsman = tdsclient.getTDSManager();

			context = tdsclient.getDerivedContext();

			long start = System.currentTimeMillis();
			namedEnum = tdsman.tdssearch(context, "cn=" + groupName, new String[] { "cn" }, (short) 1);

			long end = System.currentTimeMillis();

			long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

			if ((end - start) > CALL_TIME_THRESHOLD_MS) {
				logRdsDebugInfo((end - start), "RDS API: TDSManager.tdssearch, Change API: " + "TDSService.doesGroupExist", "groupName: " + groupName, null);
			}

			if (namedEnum.hasMore()) {
				tdsGroup = (TDSGroup) namedEnum.next();

				if (tdsGroup.getAttrIdVal("cn") != null) {
					isGroup = true;
				}
			}
		}
		catch (CommunicationException ce) {
			log.error(ce.getMessage());
			log.info("Trying to re-connect to RDS");
			tdsclient.releaseTDSDerivedContext(context);
			context = null;
			reconnect();
			if (tdsclient != null) {
				try {
					tdsclient = TDSClient.getInstance();
					tdsman = tdsclient.getTDSManager();

					context = tdsclient.getDerivedContext();

					long start = System.currentTimeMillis();
					namedEnum = tdsman.tdssearch(context, "cn=" + groupName, new String[] { "cn" }, (short) 1);
					long end = System.currentTimeMillis();

					long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

					if ((end - start) > CALL_TIME_THRESHOLD_MS) {
						logRdsDebugInfo((end - start), "RDS API: TDSManager.tdssearch, Change API: " + "TDSService.doesGroupExist", "groupName: " + groupName, null);
					}

					if (namedEnum.hasMore()) {
						tdsGroup = (TDSGroup) namedEnum.next();

						if (tdsGroup.getAttrIdVal("cn") != null) {
							isGroup = true;
						}
					}
				}
				catch (NamingException ne) {
					log.info("Failed to retrieve the Group");
				}
				finally {
					tdsclient.releaseTDSDerivedContext(context);
					closeNamingEnumeration(namedEnum);
				}
			}
		}
		catch (NamingException ne) {
			log.info("Failed to retrieve the Group.");
		}
		finally {
			tdsclient.releaseTDSDerivedContext(context);
			closeNamingEnumeration(namedEnum);
		}
		return isGroup;
	}

	public static void createUserMigrationFile(DatabaseUser[] databaseUsers, String wsFilesPath) throws XMLStreamException {
		String exportFileName = PTUtility.getWsfilesDir(wsFilesPath) + "rds_synergy_users.xml";
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(exportFileName);
		}
		catch (FileNotFoundException e) {
			log.error("Failure while writing '" + exportFileName + "'.");
			throw new XMLStreamException(e);
		}
		XMLOutputFactory xof = XMLOutputFactory.newInstance();
		XMLStreamWriter writer = xof.createXMLStreamWriter(out, "UTF-8");

		try {
			String userName = null;
			String tab = "    ";
			String line = "\n";

			writer.writeStartDocument("UTF-8", "1.0");
			writer.writeCharacters(line);

			writer.writeStartElement("UserRecordSequence");
			writer.writeCharacters(line);

			for (DatabaseUser user : databaseUsers) {
				userName = user.getUserName();
				// UserRecord
				writer.writeCharacters(tab);
				writer.writeStartElement("UserRecord");
				writer.writeCharacters(line);

				// uid
				writer.writeCharacters(tab + "\t");
				writer.writeStartElement("uid");
				writer.writeCharacters(userName);
				writer.writeEndElement();
				writer.writeCharacters(line);

				// cn
				writer.writeCharacters(tab + "\t");
				writer.writeStartElement("cn");
				writer.writeCharacters(userName + " " + userName);
				writer.writeEndElement();
				writer.writeCharacters(line);

				// sn
				writer.writeCharacters(tab + "\t");
				writer.writeStartElement("sn");
				writer.writeCharacters(userName);
				writer.writeEndElement();
				writer.writeCharacters(line);

				// authPasswordInfo
				writer.writeCharacters(tab + "\t");
				writer.writeStartElement("authPasswordInfo");
				writer.writeCharacters("SHA");
				writer.writeEndElement();
				writer.writeCharacters(line);

				// authPasswordValue
				writer.writeCharacters(tab + "\t");
				writer.writeStartElement("authPasswordValue");
				writer.writeCharacters(encryptPassword(user.getPassword()));
				writer.writeEndElement();
				writer.writeCharacters(line);

				// tdsPasswordResetFlag
				writer.writeCharacters(tab + "\t");
				writer.writeStartElement("tdsPasswordResetFlag");
				writer.writeCharacters("TRUE");
				writer.writeEndElement();
				writer.writeCharacters(line);

				// mail
				if (user.getEmail() != null && user.getEmail().length() > 0) {
					writer.writeCharacters(tab + "\t");
					writer.writeStartElement("mail");
					writer.writeCharacters(user.getEmail());
					writer.writeEndElement();
					writer.writeCharacters(line);
				}

				// givenName
				writer.writeCharacters(tab + "\t");
				writer.writeStartElement("givenName");
				writer.writeCharacters(userName);
				writer.writeEndElement();
				writer.writeCharacters(line);

				// tdsSYNERGYUserName
				writer.writeCharacters(tab + "\t");
				writer.writeStartElement("tdsSYNERGYUserName");
				writer.writeCharacters(userName);
				writer.writeEndElement();
				writer.writeCharacters(line);

				// End UserRecord
				writer.writeCharacters(tab);
				writer.writeEndElement();
				writer.writeCharacters(line);
			}
			// end UserRecordSequence
			writer.writeEndElement();
			writer.writeEndDocument();
			writer.flush();
		}
		finally {
			if (writer != null) {
				writer.close();
			}
			IOUtils.closeQuietly(out);
		}
	}

	private static String encryptPassword(String plaintext) {

		String encoded = null;
		MessageDigest md = null;

		try {
			md = MessageDigest.getInstance("SHA");
			md.update(plaintext.getBytes("UTF-8"));
			encoded = Base64.encodeBytes(md.digest());
		}
		catch (NoSuchAlgorithmException e) {
			log.error(e.getMessage());
		}
		catch (UnsupportedEncodingException e) {
			log.error(e.getMessage());
		}

		return encoded;
	}

		/**
	     * Retrieve the members(display name) of the passed group
	     *
	     * @param groupCn
	     *            group name
	     * @param includeNestedGroups
	     *            retrieve nested groups as well?
	     * @return members of a group formatted as the user prefers
	     * @throws NamingException
	     */
	    public static List<DisplayName> getGroupMembers(String groupCn, boolean includeNestedGroups) throws NamingException {

	        TDSClient tdsclient = null;
	        LdapContext context = null;

	        List<DisplayName> allGroupMembers = new ArrayList<DisplayName>();

	        String userNameFormat = PTUtility.getSystemData().getUserNameFormat();
	        String uid = null;
			TDSUser user = null;
	        String name = null;

	        try {
	            tdsclient = TDSClient.getInstance();

	            TDSManager tdsman = tdsclient.getTDSManager();

	            //Getting derived context for searching LDAP tree.
	            context = tdsclient.getDerivedContext();

	            List<TDSGroup> groups = getTDSGroups(groupCn, "cn");

	            long start, end;
	            long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

	            Vector<TDSUser> groupMembers = null;

	            for (TDSGroup group : groups) {
	                start = System.currentTimeMillis();
	                
	                try {
	                	groupMembers = tdsman.getUsersOfGroup(context, group);
	                }
	                catch (NullPointerException npe) {
	                	log.error("Known issue with getUsersOfGroup RDS API for group " + group.getName());
	                	groupMembers = new Vector<TDSUser>();
	                }

	                end = System.currentTimeMillis();

	                if ((end - start) > CALL_TIME_THRESHOLD_MS) {
	                	logRdsDebugInfo((end - start),
							"RDS API: TDSManager.getUsersOfGroup, Change API: "
									+ "TDSService.getGroupMembers",
							"tdsGroup: " + group.getName(), null);
	                }
	                
	                List<String> seenDisplayNames = new ArrayList<String>();
	                
	                for (TDSUser groupMember : groupMembers) {
	                    user = groupMember;
	                    uid = user.getAttrIdVal("tdsSYNERGYUserName");
	                    
	        			String firstName = user.getAttrIdVal("givenName");
						String lastName = user.getAttrIdVal("sn");
	                    name = DisplayName.formatDisplayName(userNameFormat, uid, firstName, lastName);

	                    DisplayName displayNameObj = new DisplayName(name, uid);

	                    if (name != null && !seenDisplayNames.contains(displayNameObj.getDisplayName())) {
	                        allGroupMembers.add(displayNameObj);
	                        seenDisplayNames.add(displayNameObj.getDisplayName());
	                    }
	                }
	                
	                // add nested groups
	        		if (includeNestedGroups) {
	        			Vector<TDSGroup> nestedGroups = (Vector) tdsman.getNestedGroups(context, group);
	        			
	        			for (TDSGroup nestedGroup : nestedGroups) {
	        				String id = (String) nestedGroup.getAttrIdVal("cn");
	        				
	        				allGroupMembers.add(new DisplayName(id, id));
	        			}
	        		}
	        		
	            }
	        }
	        catch (CommunicationException ce) {
	            log.error(ce.getMessage());
	            log.info("Trying to re-connect to RDS");
	            tdsclient.releaseTDSDerivedContext(context);
	            context = null;
	            reconnect();
	            if (tdsclient != null) {
	                try {
	                	tdsclient = TDSClient.getInstance();

	                    TDSManager tdsman = tdsclient.getTDSManager();

	                    //Getting derived context for searching LDAP tree.
	                    context = tdsclient.getDerivedContext();

	                    List<TDSGroup> groups = getTDSGroups(groupCn, "cn");

	                    long start, end;
	                    long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

	                    Vector<TDSUser> groupMembers = null;

	                    for (TDSGroup group : groups) {
	                        start = System.currentTimeMillis();
	                        groupMembers = tdsman.getUsersOfGroup(context, group);
	                        end = System.currentTimeMillis();

	                        if ((end - start) > CALL_TIME_THRESHOLD_MS) {
	                        	logRdsDebugInfo((end - start),
									"RDS API: TDSManager.getUsersOfGroup, Change API: "
											+ "TDSService.getGroupMembers",
									"tdsGroup: " + group.getName(), null);
	                        }
	                        
	                        for (TDSUser groupMember : groupMembers) {
	                            user = groupMember;
	                            uid = user.getAttrIdVal("tdsSYNERGYUserName");
	                            
	                			String firstName = user.getAttrIdVal("givenName");
	    						String lastName = user.getAttrIdVal("sn");
	    						name = DisplayName.formatDisplayName(userNameFormat, uid, firstName, lastName);

	    						// add display name only if it doesn't already exist in the list
	    						if (name != null && !allGroupMembers.contains(new DisplayName(name, uid))) {
	                                allGroupMembers.add(new DisplayName(name, uid));
	                            }
	                        }
	                        
	                        // add nested groups
	                		if (includeNestedGroups) {
	                			Vector<TDSGroup> nestedGroups = (Vector) tdsman.getNestedGroups(context, group);
	                			
	                			for (TDSGroup nestedGroup : nestedGroups) {
	                				String id = (String) nestedGroup.getAttrIdVal("cn");
	                				
	                				allGroupMembers.add(new DisplayName(id, id));
	                			}
	                		}
	                		
	                    }
	                }
	                finally {
	                	tdsclient.releaseTDSDerivedContext(context);
	                }
	            }
	            else {
	                throw ce;
	            }
	        }
	        finally {
	            tdsclient.releaseTDSDerivedContext(context);
	        }

	        return allGroupMembers;
	    }

	    /*
	     * get ldap groups for the specific group filter
	     */
	    public static List<TDSGroup> getTDSGroups(String groupFilter, String attribute) throws NamingException {
	        TDSClient tdsclient = null;
	        LdapContext context = null;
	        TDSNamingEnumeration namingEnum = null;

	        List<TDSGroup> groups = new ArrayList<TDSGroup>();

	        try {
	            tdsclient = TDSClient.getInstance();

	            TDSManager tdsman = tdsclient.getTDSManager();

	            //Getting derived context for searching LDAP tree.
	            context = tdsclient.getDerivedContext();

	            String filter = "cn=" + groupFilter;

	            String userFilter = PTUtility.getSystemData().getLdapGroupsFilter();

				if (userFilter.length() > 0) {
					if (userFilter.startsWith("(") && userFilter.endsWith(")")) {
						;
					}
					else {
						userFilter = "(" + userFilter + ")";
					}

					filter = ("(" + filter) + ")";

					filter = ("(&" + filter + userFilter) + ")";
				}

	            long start = System.currentTimeMillis();
	            namingEnum = tdsman.tdssearch(context, filter, new String[] { attribute }, (short) 1);
	            long end = System.currentTimeMillis();

				long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

				if ((end - start) > CALL_TIME_THRESHOLD_MS) {
					logRdsDebugInfo((end - start), "RDS API: TDSManager.tdssearch, Change API: " + "TDSService.getTDSGroups", "groupFilter: " + groupFilter, null);
	            }

	            while (namingEnum.hasMore()) {  // step through all of the objects found
	                Object obj = namingEnum.next(); // get an entry
	                if (obj instanceof TDSGroup) {
	                    groups.add((TDSGroup)obj);
	                }
	                else {
	                    log.info(obj + " obj is not instance of TDSGroup.");
	                }
	            } // endwhile
	        }
	        catch (CommunicationException ce) {
	            log.error(ce.getMessage());
	            log.info("Trying to re-connect to RDS");
	            tdsclient.releaseTDSDerivedContext(context);
	            context = null;
	            reconnect();
	            if (tdsclient != null) {
	                try {
	                	tdsclient = TDSClient.getInstance();

	                    TDSManager tdsman = tdsclient.getTDSManager();

	                    //Getting derived context for searching LDAP tree.
	                    context = tdsclient.getDerivedContext();

	                    String filter = "cn=" + groupFilter;

						String userFilter = PTUtility.getSystemData().getLdapGroupsFilter();

						if (userFilter.length() > 0) {
							if (userFilter.startsWith("(") && userFilter.endsWith(")")) {
								;
							}
							else {
								userFilter = "(" + userFilter + ")";
							}

							filter = ("(" + filter) + ")";

							filter = ("(&" + filter + userFilter) + ")";
						}

						long start = System.currentTimeMillis();
						namingEnum = tdsman.tdssearch(context, filter, new String[] { attribute }, (short) 1);
						long end = System.currentTimeMillis();

						long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

						if ((end - start) > CALL_TIME_THRESHOLD_MS) {
							logRdsDebugInfo((end - start), "RDS API: TDSManager.tdssearch, Change API: " + "TDSService.getTDSGroups", "groupFilter: " + groupFilter, null);
	                    }

	                    while (namingEnum.hasMore()) {  // step through all of the objects found

	                        Object obj = namingEnum.next(); // get an entry
	                        if (obj instanceof TDSGroup) {
	                            groups.add((TDSGroup)obj);
	                        }
	                        else {
	                            log.info(obj + " obj is not instance of TDSGroup.");
	                        }
	                    } // endwhile
	                }
	                finally {
	                	tdsclient.releaseTDSDerivedContext(context);
	                	closeNamingEnumeration(namingEnum);
	                }
	            }
	            else {
	                throw ce;
	            }
	        }

	        finally {
	        	tdsclient.releaseTDSDerivedContext(context);
	        	closeNamingEnumeration(namingEnum);
	        }

	        return groups;
	    }

	    private static String constructGroupBindAddress(String groupName) {
	    	StringBuilder bindAddress = new StringBuilder("cn");
			bindAddress.append("=");
			bindAddress.append(groupName);
			bindAddress.append(",");
			bindAddress.append("ou=Groups,dc=torlavex,dc=com");

			return bindAddress.toString();
	    }

	    public static void createAGroup(String groupName, String description) throws javax.naming.InvalidNameException, NamingException, TdsChangeException {
			if (groupName == null || "".equals(groupName))
			   throw new javax.naming.InvalidNameException("Failed to create group, group name cannot be null or empty.");

			groupName = groupName.trim();

	        validateCn(groupName);

	        TDSClient tdsclient = TDSClient.getInstance();
			LdapContext context = null;

			try {
				context = tdsclient.getDerivedContext();
				internalCreateAGroup(context, groupName, description);
			}
			catch (CommunicationException ce) {
				log.error(ce.getMessage());
				log.info("Trying to re-connect to RDS");
				tdsclient.releaseTDSDerivedContext(context);
				context = null;
				reconnect();
				tdsclient = TDSClient.getInstance();
				context = tdsclient.getDerivedContext();
				if (tdsclient.getTdsCtx() != null) {
					internalCreateAGroup(context, groupName, description);
				}
				else {
					throw new TdsChangeException("Failed to create group on the LDAP server.", ce);
				}
			}
			finally {
				tdsclient.releaseTDSDerivedContext(context);
			}
	    }

	    private static void internalCreateAGroup(LdapContext context, String groupName, String description) throws NamingException {
			String bindAddress = constructGroupBindAddress(groupName);

			// Create a new TDSGroup object
			TDSGroup group = new TDSGroup(groupName);
			group.setDN(bindAddress);

			if (description != null && !"".equals(description)){
				group.addAttribute("description", description);
			}

			long start = System.currentTimeMillis();
			// Bind the group and and it's description to the tree
			context.bind(bindAddress, group);
			long end = System.currentTimeMillis();

			long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

			if ((end - start) > CALL_TIME_THRESHOLD_MS) {
				logRdsDebugInfo((end - start), "RDS API: LdapContext.bind, Change API: " + "TDSService.createAGroup", "bindAddress: " + bindAddress, null);
			}
	    }

	    private static boolean validateCn(String cn) throws javax.naming.InvalidNameException {
			if (USER_NAME_PATTERN.matcher(cn).replaceAll("").length() == cn.length())
			{
				return true;
			}
			throw new javax.naming.InvalidNameException("Invalid character in name: " + cn);
		}

		// Remove a group
		public static void deleteAGroup(String groupName) throws javax.naming.InvalidNameException, NamingException, TdsChangeException {
			if (groupName == null || "".equals(groupName))
				throw new javax.naming.InvalidNameException("Invalid group name");

			groupName = groupName.trim();

			if (!doesGroupExist(groupName))
				throw new javax.naming.NameNotFoundException("Unable to delete group '" + groupName + "', it does not exist on the LDAP server.");

	        TDSClient tdsclient = TDSClient.getInstance();
			LdapContext context = null;

			try {
				context = tdsclient.getDerivedContext();
				internalDeleteAGroup(context, groupName);
			}
			catch (CommunicationException ce) {
				log.error(ce.getMessage());
				log.info("Trying to re-connect to RDS");
				tdsclient.releaseTDSDerivedContext(context);
				context = null;
				reconnect();
				tdsclient = TDSClient.getInstance();
				context = tdsclient.getDerivedContext();
				if (tdsclient.getTdsCtx() != null) {
					internalDeleteAGroup(context, groupName);
				}
				else {
					throw new TdsChangeException("Failed to delete group from the LDAP server.", ce);
				}
			}
			finally {
				tdsclient.releaseTDSDerivedContext(context);
			}
		}

		private static void internalDeleteAGroup(LdapContext context, String groupName) throws NamingException {
			String bindAddress = constructGroupBindAddress(groupName);

			long start = System.currentTimeMillis();
			context.unbind(bindAddress);
			long end = System.currentTimeMillis();

			long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

			if ((end - start) > CALL_TIME_THRESHOLD_MS) {

				logRdsDebugInfo((end - start), "RDS API: LdapContext.unbind, Change API: " + "TDSService.deleteAGroup", "bindAddress: " + bindAddress, null);
			}
		}

		// Add a group or user to another group
		public static void addUserOrGroupToGroup(String groupName, String userOrGroupName) throws NamingException, TdsChangeException {
			String distinguishedName = getDistinguishedName(userOrGroupName);
			if (distinguishedName == null)
				throw new NamingException("Could not add user/group to group, user/group '" + userOrGroupName + "' does not exist.");

	        TDSClient tdsclient = TDSClient.getInstance();
			LdapContext context = null;

			try {
				context = tdsclient.getDerivedContext();
				internalAddUserOrGroupToGroup(context, groupName, distinguishedName);
			}
			catch (CommunicationException ce) {
				log.error(ce.getMessage());
				log.info("Trying to re-connect to RDS");
				tdsclient.releaseTDSDerivedContext(context);
				context = null;
				reconnect();
				tdsclient = TDSClient.getInstance();
				context = tdsclient.getDerivedContext();
				if (tdsclient.getTdsCtx() != null) {
					internalAddUserOrGroupToGroup(context, groupName, distinguishedName);
				}
				else {
					throw new TdsChangeException("Failed to add user to group on the LDAP server.", ce);
				}
			}
			finally {
				tdsclient.releaseTDSDerivedContext(context);
			}
		}

		private static void internalAddUserOrGroupToGroup(LdapContext context, String groupName, String distinguishedName) throws NamingException {
			// Retreive the groups with the passed group name
			List<TDSGroup> tdsGroups = getTDSGroups(groupName, "cn");
			if (tdsGroups.size() == 0)
				throw new NamingException("Unable to find group '" + groupName + "' on the LDAP server.");
			if (tdsGroups.size() > 1)
				throw new NamingException("Multiple groups exist wit the same name in the LDAP server.");

			// Prepare the value to add
			Vector<String> valToAdd = new Vector<String>(1);
			valToAdd.add(distinguishedName);

			// Prepare the group you want to modify
			TDSGroup tdsGroup = tdsGroups.get(0);
			tdsGroup.addAttributeMultipleValues("uniquemember", valToAdd, true);

			// Replace existing
			long start = System.currentTimeMillis();
			context.rebind(tdsGroup.getDN(), tdsGroup);
			long end = System.currentTimeMillis();
			long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);
			if ((end - start) > CALL_TIME_THRESHOLD_MS) {
				logRdsDebugInfo((end - start), "RDS API: LdapContext.modifyAttributes, Change API: " + "TDSService.addUserOrGroupToGroup", "groupDN: " + tdsGroup.getDN(), null);
			}
		}

		public static String getDistinguishedName(String userOrGroup) {
			String synergyUserNameFilter = "tdsSYNERGYUserName" + "=" + escapeFilterValue(userOrGroup);
			String distinguishedName = null;
			try {
				// Retrieve the users with the filter
				List<String> users = queryUserSingleAttribute(synergyUserNameFilter, "dn", false);
				if (users != null && users.size() > 0)
					distinguishedName = users.get(0);
			}
			catch (NamingException e) {
				e.printStackTrace();
			}

			// If user isn't returned, search the groups
			try {
				if (distinguishedName == null) {
					String cnFilter = "cn" +"=" + escapeFilterValue(userOrGroup);
					// Retrieve the group with the filter
					distinguishedName = getDn("ou=Groups,dc=torlavex,dc=com", cnFilter, false);
				}
			}
			catch (DuplicateUserException e) {
				log.error("Multiple group exists with the same name in LDAP server");
			}

			return distinguishedName;
		}

		private static String getLogonAttribute() {
			if (TDS_LOGON_ATTRIBUTE == null) {
				setLogonAttribute();
			}

			return TDS_LOGON_ATTRIBUTE;
		}

		public static void setLogonAttribute() {
			TDSClient tdsclient = null;
			try {
				tdsclient = TDSClient.getInstance();

				LdapContext context = tdsclient.getDerivedContext();
				try {
					TDS_LOGON_ATTRIBUTE = tdsclient.getTDSManager().getUserLogonAttribute(context);
				}
				finally {
					tdsclient.releaseTDSDerivedContext(context);
				}
			}
			catch (TDSException te) {
				log.error(te.getMessage());
			}
			catch (NamingException ne) {
				log.error(ne.getMessage());
			}
		}

		public static String getSynergyUserName(String account) {
			String synergyUser = null;
			try {
				String loginAttribute = getLogonAttribute();
				if (loginAttribute != null && !"".equals(loginAttribute)) {
					// Query the users with the filter
					List<String> users = getMasterUserList(loginAttribute + "=" + escapeFilterValue(account), false);
					synergyUser = (users.size() == 1) ? users.get(0) : null;
				}
			}
			catch (NamingException ne) {
				log.error("Failed to retrieve the synergy user name");
			}
			return synergyUser;
		}

		public static ProfileBean createUserProfile(TDSUser user) throws NamingException {
			ProfileBean profile = new ProfileBean();
			Map<String, String> profileAttributeMappings = getProfileAttributeMappings();
			Set<String> allAttrs = profileAttributeMappings.keySet();
			for (String attrStr : allAttrs) {
				if (profileAttributeMappings.get(attrStr).equals("user_first_name")) {
	                String userProperty = user.getAttrIdVal(attrStr);
	                profile.setGivenName(userProperty == null ? "" : userProperty);
				}
				else if (profileAttributeMappings.get(attrStr).equals("user_last_name")) {
	                String userProperty = user.getAttrIdVal(attrStr);
	                profile.setSn(userProperty == null ? "" : userProperty);
				}
			}

            String userProperty = user.getAttrIdVal("mail");
            profile.setMail(userProperty == null ? "" : userProperty);

			String fullName = user.getAttrIdVal("tdsSYNERGYUserName");
			String userNameFormat = PTUtility.getSystemData().getUserNameFormat();
			if (userNameFormat.equals("userID")) {
				profile.setDisplayName(fullName);
			}
			else {
				profile.setDisplayName(DisplayName.formatDisplayName(userNameFormat, fullName, profile.getGivenName(), profile.getSn()));
			}

			if (Boolean.getBoolean("lowerCaseUserNames")) {
				profile.setUid(fullName.toLowerCase());
			}
			else {
				profile.setUid(fullName);
			}

			profile.setReadSecurity(LdapCacheService.getReadSecurityValue(fullName));
			profile.setRolesByDatabase(ServiceLocator.privilegeProvider().getCmPrivilegeProvider().getDatabaseToRolesForUser(fullName));

			return profile;
		}

		public static Map<String, String> getUserProfileMap(TDSUser user) throws NamingException {
			Map<String, String> profile = new HashMap<String, String>();
			Map<String, String> profileAttributeMappings = getProfileAttributeMappings();
			Set<String> allAttrs = profileAttributeMappings.keySet();
			for (String attrStr : allAttrs) {
                String userProperty = user.getAttrIdVal(attrStr);
                profile.put(profileAttributeMappings.get(attrStr), userProperty == null ? "" : userProperty);
			}

			return profile;
		}

		public static List<TDSUser> getLdapUsers(String filter, String[] attributeIds) throws NamingException {
			List<TDSUser> userList = new ArrayList<TDSUser>();
			TDSClient client = TDSClient.getInstance();
			LdapContext derivedContext = null;
			TDSNamingEnumeration namingEnum = null;

			try {
				derivedContext = client.getDerivedContext();
				long start = System.currentTimeMillis();
				namingEnum = client.getTDSManager().tdssearch(derivedContext, filter, attributeIds, (short) 0);
				long end = System.currentTimeMillis();
				long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

				if ((end - start) > CALL_TIME_THRESHOLD_MS) {
					logRdsDebugInfo((end - start), "RDS API: TDSManager.tdssearch, Change API: " + "TDSService.getLdapUsers",
						"query: " + filter, null);
				}

				while (namingEnum.hasMore()) {
					TDSUser user = (TDSUser) namingEnum.next();
					userList.add(user);
				}

				return userList;
			}
			catch (CommunicationException ce) {
				  log.error(ce.getMessage());
				  log.info("Trying to re-connect to RDS");
				  client.releaseTDSDerivedContext(derivedContext);
				  derivedContext = null;
				  reconnect();
				  try {
					  derivedContext = client.getDerivedContext();
					  long start = System.currentTimeMillis();
					  namingEnum = client.getTDSManager().tdssearch(derivedContext, filter, attributeIds, (short) 0);
					  long end = System.currentTimeMillis();
					  long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

					  if ((end - start) > CALL_TIME_THRESHOLD_MS) {
						  logRdsDebugInfo((end - start), "RDS API: TDSManager.tdssearch, Change API: " + "TDSService.getLdapUsers", "query: " + filter, null);
					  }

					  while (namingEnum.hasMore()) {
						  TDSUser user = (TDSUser) namingEnum.next();
						  userList.add(user);
					  }
				  }
				  catch (CommunicationException communicationException) {
					  log.error(communicationException.getMessage());
					  throw communicationException;
				  }
			}
			finally {
				closeNamingEnumeration(namingEnum);
				client.releaseTDSDerivedContext(derivedContext);
			}
			return userList;
		}

		public static List<TDSUser> getLdapUsers(String filter) throws NamingException {
			Map<String, String> profileAttributeMappings = getProfileAttributeMappings();
			Set<String> allAttrs = profileAttributeMappings.keySet();
			return getLdapUsers(filter, allAttrs.toArray(new String[allAttrs.size()]));
		}

		public static List<TDSUser> getLdapGroupMembers(String groupCn, boolean includeNestedGroups) throws NamingException {
			List<TDSUser> allGroupMembers = new ArrayList<TDSUser>();
			Map<String, String> profileAttributeMappings = getProfileAttributeMappings();
			Set<String> allAttrs = profileAttributeMappings.keySet();
			TDSClient client = TDSClient.getInstance();
	        TDSManager tdsman = client.getTDSManager();
	        LdapContext context = null;
	        TDSNamingEnumeration namingEnum = null;

	        try {
	        	context = client.getDerivedContext();
	            List<TDSGroup> groups = getTDSGroups(groupCn, "cn");
	            TDSUser user = null;
	            Vector<TDSUser> groupMembers = null;
	            List<String> memberValues = new ArrayList<String>();
	            String searchByAttr = "tdsSYNERGYUserName";
	            if (includeNestedGroups) {
	            	//get logon name attribute from rds
	            	searchByAttr = tdsman.getUserLogonAttribute(context);
	            }
	            for (TDSGroup group : groups) {
	            	long start = System.currentTimeMillis();
	            	try {
	            		groupMembers = tdsman.getUsersOfGroup(context, group);
	            	}
	            	catch (NullPointerException npe) {
	            		log.error("Known issue with getUsersOfGroup RDS API for group " + group.getName());
	            		groupMembers = new Vector<TDSUser>();
	            	}
	            	long end = System.currentTimeMillis();
	            	long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

					if ((end - start) > CALL_TIME_THRESHOLD_MS) {
						logRdsDebugInfo((end - start), "RDS API: TDSManager.getUsersOfGroup, Change API: " + "TDSService.getLdapGroupMembers",
							"tdsGroup: " + group.getName(), null);
					}

					for (TDSUser groupMember : groupMembers) {
	                    user = groupMember;
	                    String val = user.getAttrIdVal(searchByAttr);
	                    if (val != null && !memberValues.contains(val)) {
	                    	memberValues.add(val);
	                    }
	                }
	                
	                // add nested groups
	        		if (includeNestedGroups) {
	        			Vector<TDSGroup> nestedGroups = (Vector) tdsman.getNestedGroups(context, group);
	        			
	        			for (TDSGroup nestedGroup : nestedGroups) {
	        				memberValues.add((String) nestedGroup.getAttrIdVal("cn"));
	        			}
	        		}
	            }
	            
	            if (memberValues.isEmpty()) {
	            	return allGroupMembers;//empty list
	            }
	            
	            String filter = buildFilterForSynergyUsers(memberValues, searchByAttr);
	            
	            long start = System.currentTimeMillis();
	            namingEnum = client.getTDSManager().tdssearch(context, filter,
						allAttrs.toArray(new String[allAttrs.size()]), (short) 0);
	            long end = System.currentTimeMillis();
	            
	            long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);
	            if ((end - start) > CALL_TIME_THRESHOLD_MS) {
					logRdsDebugInfo((end - start), "RDS API: TDSManager.tdssearch, Change API: " + "TDSService.getLdapGroupMembers",
						"Query: " + filter, null);
				}
	            
	            while(namingEnum.hasMore()) {
	            	user = (TDSUser)namingEnum.next();
	            	allGroupMembers.add(user);
	            }

	        }
	        catch (TDSException e) {
	        	log.error("Failed to get logon attribute", e);
	        	return allGroupMembers;
	        }
	        catch (CommunicationException ce) {
	            log.error(ce.getMessage());
	            log.info("Trying to re-connect to RDS");
	            client.releaseTDSDerivedContext(context);
	            context = null;
	            reconnect();
            	try {
                	context = client.getDerivedContext();
                    List<TDSGroup> groups = getTDSGroups(groupCn, "cn");
                    TDSUser user = null;
                    Vector<TDSUser> groupMembers = null;
                    
                    List<String> memberValues = new ArrayList<String>();
                    String searchByAttr = "tdsSYNERGYUserName";
                    if (includeNestedGroups) {
                    	//get logon name attribute from rds
                    	searchByAttr = tdsman.getUserLogonAttribute(context);
                    }
                    
                    for (TDSGroup group : groups) {
                    	long start = System.currentTimeMillis();
                    	groupMembers = tdsman.getUsersOfGroup(context, group);
                    	long end = System.currentTimeMillis();
                    	long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

    					if ((end - start) > CALL_TIME_THRESHOLD_MS) {
    						logRdsDebugInfo((end - start), "RDS API: TDSManager.getUsersOfGroup, Change API: " + "TDSService.getLdapGroupMembers",
    							"tdsGroup: " + group.getName(), null);
    					}
    					
    					for (TDSUser groupMember : groupMembers) {
	                        user = groupMember;
	                        String val = user.getAttrIdVal(searchByAttr);
	                        if (val != null && !memberValues.contains(val)) {
	                        	memberValues.add(val);
	                        }
	                    }
                        
	                    // add nested groups
		        		if (includeNestedGroups) {
		        			Vector<TDSGroup> nestedGroups = (Vector) tdsman.getNestedGroups(context, group);
		        			
		        			for (TDSGroup nestedGroup : nestedGroups) {
		        				memberValues.add((String) nestedGroup.getAttrIdVal("cn"));
		        			}
		        		}
                    }
                    
                    if (memberValues.isEmpty()) {
                    	return allGroupMembers;//empty list
                    }
                    String filter = buildFilterForSynergyUsers(memberValues, searchByAttr);
                    
                    long start = System.currentTimeMillis();
		            namingEnum = client.getTDSManager().tdssearch(context, filter,
									allAttrs.toArray(new String[allAttrs.size()]), (short) 0);
		            long end = System.currentTimeMillis();
		            
		            long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);
		            if ((end - start) > CALL_TIME_THRESHOLD_MS) {
						logRdsDebugInfo((end - start), "RDS API: TDSManager.tdssearch, Change API: " + "TDSService.getLdapGroupMembers",
							"Query: " + filter, null);
					}
		            
		            while(namingEnum.hasMore()) {
		            	user = (TDSUser)namingEnum.next();
		            	allGroupMembers.add(user);
		            }
                }
            	catch (TDSException e) {
                	log.error("Failed to get logon attribute", e);
    	        }
	        }
	        finally {
	        	closeNamingEnumeration(namingEnum);
	            client.releaseTDSDerivedContext(context);
	        }

	        return allGroupMembers;
	    }

		public static String getLogonName(String userLid) throws NamingException {
			String logonName = null;
			String filter = "tdsSYNERGYUserName=" + escapeFilterValue(userLid);
			String logonAttribute = getLogonAttribute();
			if (logonAttribute == null){
				logonAttribute = "";
			}
			List<TDSUser> users = getLdapUsers(filter);
			for (TDSUser user : users) {
				logonName = (user).getLogonAttrIdVal(logonAttribute);
			}
			return logonName;
		}

		public static String getLocalUsersLogonName(String userLid) throws NamingException {
			String localUsersLogonName = null;
			String synUserFilter = "tdsSYNERGYUserName=" + escapeFilterValue(userLid);
			List<String> resultList = queryUserSingleAttribute(synUserFilter, "uid", false);
			if (resultList != null && resultList.size() > 0) {
				localUsersLogonName = resultList.get(0);
			}
			return localUsersLogonName;
		}

		public static boolean acquireSharedPreferenceWriteLock() {
			return sharedPreferenceLdapWriteLock.lock();
		}

		public static void releaseSharedPreferenceWriteLock() {
			sharedPreferenceLdapWriteLock.unlock();
		}

		public static boolean isSharedPreferenceWriteLockedByCurrentThread() {
			 return sharedPreferenceLdapWriteLock.isHeldByCurrentThread();
		}

		public static int getTDSMode() {
			return tdsMode;
		}

		public static void setTDSMode(int mode) {
			tdsMode = mode;
		}

		public static boolean resetUserPassword(String userLid, String newPassword) throws InvalidAttributeValueException, NamingException, TDSException {

			TDSClient tdsclient = null;
			LdapContext context = null;
			boolean passwordChange = false;
			try {
				tdsclient = TDSClient.getInstance();

				context = tdsclient.getDerivedContext();
				if (context != null) {
					tdsclient.getTDSManager().resetPassword(context, userLid, newPassword);
					passwordChange = true;
				}
			}
			catch (CommunicationException ce) {
				log.error(ce.getMessage());
				log.info("Trying to re-connect to RDS");
				tdsclient.releaseTDSDerivedContext(context);
				context = null;
				reconnect();
				tdsclient = TDSClient.getInstance();
				context = tdsclient.getDerivedContext();
				if (tdsclient.getTdsCtx() != null) {
					if (context != null) {
						tdsclient.getTDSManager().resetPassword(context, userLid, newPassword);
						passwordChange = true;
					}

				}
				else {
					throw ce;
				}
			}
			finally {
				tdsclient.releaseTDSDerivedContext(context);
			}

			return passwordChange;
		}

		public static Map<String, Boolean> getDisabledUsers(String userMail) throws NamingException {
			Map<String, Boolean> result = new HashMap<String, Boolean>();
			TDSClient tdsclient = TDSClient.getInstance();
			LdapContext context = tdsclient.getDerivedContext();
			try {
				List<TDSUser> domainUsers = getLdapUsers("mail=" + escapeFilterValue(userMail));
				for (TDSUser user : domainUsers) {
					result.put(user.getName(), user.isInactiveUser(context));
				}
			}
			finally {
				tdsclient.releaseTDSDerivedContext(context);
			}
			return result;
		}

		private static TDSUser authenticateIfNecessary(TDSClient tdsclient, String userLdapId, String password, boolean loginMode)
		throws NamingException, CommunicationException, TDSException, LoginException {
			LdapContext context = null;
			TDSUser user = null;
			try {
				context = tdsclient.getDerivedContext();
				// In case of PasswordFreeLogin, we're just getting the User back from Ldap without authenticating
				// the password.
				if (loginMode) {
					String filter = getLogonAttribute() + "=" + escapeFilterValue(userLdapId);

					long start = System.currentTimeMillis();
					TDSNamingEnumeration namingEnum = tdsclient.getTDSManager().tdssearch(context, filter, new String[0],
							(short) 0);
					long end = System.currentTimeMillis();

					long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

					if ((end - start) > CALL_TIME_THRESHOLD_MS) {
						logRdsDebugInfo((end - start),
								"RDS API: TDSManager.tdssearch, Change API: "
										+ "TDSService.authenticateIfNecessary", null, userLdapId);
					}

					if (namingEnum.hasMore()) {
						user = (TDSUser)namingEnum.next();
					}
					else {
						throw new LoginException(PTUtility.getStringProvider().getResourceString("tdsAuthCredentialsError"));
					}
				}
				else {
					long start = System.currentTimeMillis();
					user = tdsclient.getTDSManager().authenticateTDSUser(context, userLdapId, password);
					long end = System.currentTimeMillis();

					long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

					if ((end - start) > CALL_TIME_THRESHOLD_MS) {
						logRdsDebugInfo((end - start),
							"RDS API: TDSManager.authenticateTDSUser, Change API: "
									+ "TDSService.authenticateIfNecessary",
							null, userLdapId);
					}

				}
			}
			finally {
				tdsclient.releaseTDSDerivedContext(context);
			}
			return user;
		}

		private static void logRdsDebugInfo(long time, String callInfo, String added, String user) {
			StringBuilder buf = new StringBuilder();
			buf.append(callInfo);
			buf.append(", Time: ");
			buf.append(time).append(" ms");
			buf.append(PTUtility.Line_Separator);

			if (user != null) {
				buf.append("User name: ");
				buf.append(user);
			}

			if (added != null) {
				if (user != null) {
					buf.append(" ,");
				}
				buf.append(added);
			}
			log.info(buf.toString());
		}

		public static void createUser(String userName, String password) throws NamingException, TdsChangeException {
			TDSClient tdsclient = TDSClient.getInstance();
			LdapContext context = null;

			try {
				context = tdsclient.getDerivedContext();
				internalCreateUser(context, userName, password);
			}
			catch (CommunicationException ce) {
				log.error(ce.getMessage());
				log.info("Trying to re-connect to RDS");
				tdsclient.releaseTDSDerivedContext(context);
				context = null;
				reconnect();
				tdsclient = TDSClient.getInstance();
				context = tdsclient.getDerivedContext();
				if (tdsclient.getTdsCtx() != null) {
					internalCreateUser(context, userName, password);
				}
				else {
					throw new TdsChangeException("Failed to create new user on the LDAP server.", ce);
				}
			}
			finally {
				tdsclient.releaseTDSDerivedContext(context);
			}
		}

		private static void internalCreateUser(LdapContext context, String userName, String password) throws NamingException {
			//Creating synergy user with the given username and password
			TDSUser user = new TDSUser(userName);
			user.addAttribute("sn", "lastname");
			user.addAttribute("givenName", "firstname");
			user.addAttribute("cn", "firstname lastname");
			user.userMustChangePassword(false);
			user.userCanChangePassword(true);
			user.addAttribute("tdsSYNERGYUserName", userName);
			user.addAttribute("userPassword", password);

			long start = System.currentTimeMillis();
			context.bind(user.getDN(), user);
			long end = System.currentTimeMillis();

			long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

			if ((end - start) > CALL_TIME_THRESHOLD_MS) {
				logRdsDebugInfo((end - start), "RDS API: LdapContext.bind, Change API: " + "TDSService.createUser", "bindAddress: " + user.getDN(), null);
			}
		}

		/**
		 * Returns a Map with userIds as keys and Maps of user profiles as values.
		 * @param users List of TDSUser
		 */
		public static Map<String, Map<String, String>> getLdapUsersProfilesMap(List<TDSUser> users) throws NamingException {
			Map<String, Map<String, String>> userProfiles = new HashMap<String, Map<String, String>>();
			for (TDSUser user : users) {
				String fullName = user.getAttrIdVal("tdsSYNERGYUserName");

				if (fullName != null && !"".equals(fullName)) {
					if (PTUtility.getSystemData().isLowerCaseLdapUsernamesEnabled()) {
						fullName = fullName.toLowerCase();
					}
					userProfiles.put(fullName, getUserProfileMap(user));
				}
			}
			return userProfiles;
		}

	    /*
	     * Export project security data from rds to ldif file
	     *
	     * @param locale
		 * @return the exported ldif file name
	     */
	    public static String exportProjectSecurityDataFromRDS(String locale) throws CommunicationException, NamingException {
	        TDSClient tdsclient = null;
	        LdapContext context = null;
	        NamingEnumeration namingEnum = null;
	        SearchControls sc = new SearchControls();
	        sc.setReturningObjFlag(true);
	        sc.setReturningAttributes(null);
	        sc.setSearchScope(SearchControls.SUBTREE_SCOPE);

	        try {
	        	tdsclient = TDSClient.getInstance();
				  long start = System.currentTimeMillis();
				  //Getting derived context for searching LDAP tree.
				  context = tdsclient.getDerivedContext();
				  namingEnum = context.search(CONFIG_SEARCH_BASE, "(objectclass=*)", sc);
				  long end = System.currentTimeMillis();
				  long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

				  if ((end - start) > CALL_TIME_THRESHOLD_MS) {
					  logRdsDebugInfo((end - start), "RDS API: TDSManager.tdssearch, Change API: " + "TDSService.exportProjectSecurityDataFromRDS", "filter: " + "(objectclass=*)", locale);
				  }

	            LDIFWriter ldifWriter = new LDIFWriter();
	            ldifWriter.createLDIFFile(namingEnum);

	            return ldifWriter.getExportFileName();
	        }
	        catch (CommunicationException ce) {
	        	log.error(ce.getMessage());
				log.info("Trying to re-connect to RDS");
				tdsclient.releaseTDSDerivedContext(context);
				context = null;
				reconnect();
				tdsclient = TDSClient.getInstance();
				context = tdsclient.getDerivedContext();
				if (tdsclient.getTdsCtx() != null) {
					long start = System.currentTimeMillis();
					namingEnum = tdsclient.getTdsCtx().search(CONFIG_SEARCH_BASE, "(objectclass=*)", sc);
					long end = System.currentTimeMillis();

					long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

					if ((end - start) > CALL_TIME_THRESHOLD_MS) {
						logRdsDebugInfo((end - start), "RDS API: TDSManager.tdssearch, Change API: " + "TDSService.exportProjectSecurityDataFromRDS", "filter: " + "(objectclass=*)", locale);
					}

					LDIFWriter ldifWriter = new LDIFWriter();
					ldifWriter.createLDIFFile(namingEnum);
					return ldifWriter.getExportFileName();
				}
				else {
					throw ce;
				}

	        }
	        finally {
	            tdsclient.releaseTDSDerivedContext(context);
	            closeNamingEnumeration(namingEnum);
	        }
	    }

	    /** Import Project Security Data to RDS
	     *
	     * @param filePath LDIF file with the project security data to import
	     * @param locale
	     * @param updateExisting replace existing entries that differ
	     * @throws NamingException
	     */
	    public static void importProjectSecurityDataToRDS(String filePath, String locale, boolean updateExisting) throws CommunicationException, NamingException {
	    	TDSClient tdsclient = TDSClient.getInstance();

	        LdapContext context = null;

	        int importedCount = 0;
	        // true once the dn line of the current entry has been read
	        boolean dnRead = false;
	        boolean importFinished = false;
	        LDIFReader reader = new LDIFReader(filePath);

	        int entryCount = 0;

	        try {
	        	long start = System.currentTimeMillis();
	            context = tdsclient.getDerivedContext();
	            String line = reader.readLineLDIFFile();
	            String attribute = "";
	            String value = "";
	            LDAPObject obj = new LDAPObject();

	            while (line != null) {

	            	// entry consists of multiple lines for each attribute
	            	// if the line is empty, the entry is finished
	            	if (line.length() == 0) {
		            	entryCount++;

						// try to get all the attributes of the entry
						Attributes attrs = null;
						String dn = obj.getBindSite();

						try {
							// if not exists, then this will throw an exception
							attrs = context.getAttributes(dn);
						}
						catch (NamingException e) {
							attrs = null;
						}

						if (updateExisting) {
							if (attrs == null || attrs.size() == 0) {
				            	// if not exist, then bind
				            	context.bind(dn, obj, obj.getAttributes(dn));
				            	importedCount++;
				            }
							else { // does exist, then compare and bind only if different
								Attributes newAttrs = obj.getAttributes(obj.getBindSite().toString());
								if(!(newAttrs.equals(context.getAttributes(obj.getBindSite()))))
								{
									context.rebind(obj.getBindSite(), obj, obj.getAttributes(obj.getBindSite()));
									importedCount++;
								}
							}
						}
						else // doesn't update existing
						{
							if (attrs == null || attrs.size() == 0) {
				            	// if not exist, then bind
				            	context.bind(dn, obj, obj.getAttributes(dn));
				            	importedCount++;
				            }
						}

				    	// reset to new object, for each new entry
			            obj = new LDAPObject();
			            dnRead = false;
	            	}
	            	else {
	            		// find the ':' in the LdiF line
		            	int idxColon = line.indexOf(":: ");
		            	if (idxColon != -1) {
		            		attribute = line.substring(0, idxColon);
		            		value = line.substring(idxColon + 3, line.length());
		            		obj.AddAttribute(attribute, value, true);
		            	}
		            	else {
			            	idxColon = line.indexOf(": ");
			            	attribute = line.substring(0, idxColon);
			            	value = line.substring(idxColon + 2, line.length());
	
			            	// if first item, then it is d.n.
			            	if (dnRead == false) {
			            		dnRead = true;
			            		obj.setBindSite(value);
			            	}
			            	else {
			            		// add attribute and value
			            		obj.AddAttribute(attribute, value, false);
			            	}
		            	}
	            	}
	            	line = reader.readLineLDIFFile();
	            } // end while
	            String messages = null;
	            long end = System.currentTimeMillis();
	            long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

	            if ((end - start) > CALL_TIME_THRESHOLD_MS) {
	            	logRdsDebugInfo((end - start), "RDS API: TDSManager.tdssearch, Change API: " + "TDSService.importProjectSecurityDataFromRDS", "", locale);
	            }
	            log.info("Number of entries imported: " + importedCount);
	            if (entryCount != importedCount) {
	            	messages = "Successfully Imported " + importedCount + " of " + entryCount + " entries.";
	            	log.info(messages);
	            }
	            else{
	            	messages ="Successfully imported all entries into the RDS server";
	            	log.info(messages);
	            }
	            importFinished = true;
	        }
	        catch (CommunicationException ce) {
	        	log.error(ce.getMessage());
				log.info("Trying to re-connect to RDS");
				tdsclient.releaseTDSDerivedContext(context);
				context = null;
				reconnect();
				tdsclient = TDSClient.getInstance();
				context = tdsclient.getDerivedContext();
				if (tdsclient.getTdsCtx() != null) {
					reader.close();
					reader = new LDIFReader(filePath);
					dnRead = false;
					entryCount = 0;
					importedCount = 0;
					long start = System.currentTimeMillis();
		        	String line = reader.readLineLDIFFile();
		            String attribute = "";
		            String value = "";
		            LDAPObject obj = new LDAPObject();
		            String messages = null;
		            while (line != null) {

		            	// entry consists of multiple lines for each attribute
		            	// if the line is empty, the entry is finished
		            	if (line.length() == 0) {
			            	entryCount++;

							// try to get all the attributes of the entry
							Attributes attrs = null;
							String dn = obj.getBindSite();

							try {
								// if not exists, then this will throw an exception
								attrs = context.getAttributes(dn);
							}
							catch (NamingException e) {
								attrs = null;
							}

							if (updateExisting) {
								if (attrs == null || attrs.size() == 0) {
					            	// if not exist, then bind
					            	context.bind(dn, obj, obj.getAttributes(dn));
					            	importedCount++;
					            }
								else { // does exist, then compare and bind only if different
									Attributes newAttrs = obj.getAttributes(obj.getBindSite().toString());
									if(!(newAttrs.equals(context.getAttributes(obj.getBindSite()))))
									{
										context.rebind(obj.getBindSite(), obj, obj.getAttributes(obj.getBindSite()));
										importedCount++;
									}
								}
							}
							else // doesn't update existing
							{
								if (attrs == null || attrs.size() == 0) {
					            	// if not exist, then bind
					            	context.bind(dn, obj, obj.getAttributes(dn));
					            	importedCount++;
					            }
							}

					    	// reset to new object, for each new entry
				            obj = new LDAPObject();
				            dnRead = false;
		            	}
		            	else {
		            		// find the ':' in the LdiF line
			            	int idxColon = line.indexOf(":: ");
			            	if (idxColon != -1) {
			            		attribute = line.substring(0, idxColon);
			            		value = line.substring(idxColon + 3, line.length());
			            		obj.AddAttribute(attribute, value, true);
			            	}
			            	else {
				            	idxColon = line.indexOf(": ");
				            	attribute = line.substring(0, idxColon);
				            	value = line.substring(idxColon + 2, line.length());

				            	// if first item, then it is d.n.
				            	if (dnRead == false) {
				            		dnRead = true;
				            		obj.setBindSite(value);
				            	}
				            	else {
				            		// add attribute and value
				            		obj.AddAttribute(attribute, value, false);
				            	}
			            	}
		            	}
		            	line = reader.readLineLDIFFile();
		            } // end while
		            long end = System.currentTimeMillis();
		            long CALL_TIME_THRESHOLD_MS = ServiceLocator.appSettings().getAbsLong("ldap.call_time_threshold_ms", 5000);

		            if ((end - start) > CALL_TIME_THRESHOLD_MS) {
		            	logRdsDebugInfo((end - start), "RDS API: TDSManager.tdssearch, Change API: " + "TDSService.importProjectSecurityDataFromRDS", "", locale);
		            }
		            log.info("Number of entries imported: " + importedCount);
		            if (entryCount != importedCount) {
		            	messages = "Successfully Imported " + importedCount + " of " + entryCount + " entries.";
		            	log.info(messages);
		            }
		            else{
		            	messages ="Successfully imported all entries into the RDS server";
		            	log.info(messages);
		            }
		            importFinished = true;
				}
				else {
					throw ce;
				}
	        }
	        finally {
	        	reader.close();
	            tdsclient.releaseTDSDerivedContext(context);
	         // update the last updated time in ldap because of an import event
	    		if (importFinished) {
	    			log.info("Updating the last updated time in ldap after an import.");
	    			LdapDynamicPrivilegesMgr ldapDynamicPrivilegesMgr = new LdapDynamicPrivilegesMgr();
	    			ldapDynamicPrivilegesMgr.updateLastUpdateTime();
	    		}
	        }
	    }

}
