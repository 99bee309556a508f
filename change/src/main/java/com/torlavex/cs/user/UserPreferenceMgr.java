package com.torlavex.cs.user;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Reads and writes the preferences the directory keeps for each user (and for the
 * "_SHARED_PREFERENCES" and "_SYSTEM_PREFERENCES" entries): settings from the user profile
 * section of pt.cfg, saved configurations, folders and report settings. Lookups fill a table
 * whose keys name the wanted preferences; a key the user has no value for keeps the value the
 * caller put in.
 */
public class UserPreferenceMgr {
	private static final Logger log = Logger.getLogger(UserPreferenceMgr.class);

	private UserPreferenceMgr() {
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static boolean fill(String user, Hashtable table, boolean useCache) {
		try {
			Map<String, Object> preferences = LdapCacheService.getUserPreferences(user, useCache, false);
			for (Object key : table.keySet().toArray()) {
				Object value = preferences.get(key);
				if (value != null) {
					table.put(key, value);
				}
			}
			return true;
		} catch (NamingException e) {
			log.error("Failed to read the preferences of '" + user + "'", e);
			return false;
		}
	}

	/**
	 * Fills the table with the user's preferences of its keys, from the cache when it is fresh.
	 *
	 * @return false when the directory could not be read
	 */
	@SuppressWarnings("rawtypes")
	public static boolean getUserLdapInfoCached(String user, String token, Hashtable table) {
		return fill(user, table, true);
	}

	/**
	 * Like getUserLdapInfoCached, but always reads the directory.
	 */
	@SuppressWarnings("rawtypes")
	public static boolean getUserLdapInfoLive(String user, String token, Hashtable table) {
		return fill(user, table, false);
	}

	/**
	 * Keeps the preferences in the cache only; they reach the directory when the cache is
	 * flushed.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static boolean cacheUserLdapInfo(String user, Hashtable preferences) {
		try {
			LdapCacheService.setUserPreferences(user, new Hashtable<String, Object>(preferences));
			return true;
		} catch (RuntimeException e) {
			log.error("Failed to cache the preferences of '" + user + "'", e);
			return false;
		}
	}

	/**
	 * Writes the preferences to the directory, keeping the user's other preferences.
	 *
	 * @return a message saying the preferences were saved, or null (with the error set) on
	 *         failure
	 */
	@SuppressWarnings("rawtypes")
	public static String setUserLdapInfo(String user, Hashtable preferences, PTError error) {
		return setUserLdapInfo(user, preferences, false, error);
	}

	/**
	 * Writes the preferences to the directory, keeping the user's other preferences.
	 *
	 * @param live true to take the other preferences from the directory, false to take them
	 *        from the cache
	 * @return a message saying the preferences were saved, or null (with the error set) on
	 *         failure
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static String setUserLdapInfo(String user, Hashtable preferences, boolean live, PTError error) {
		try {
			Map<String, Object> all = new Hashtable<String, Object>(LdapCacheService.getUserPreferences(user, !live, false));
			all.putAll(preferences);
			write(user, all);
			return PTUtility.getSystemData().getResourceString("userPreferencesSaved");
		} catch (NamingException e) {
			log.error("Failed to save the preferences of '" + user + "'", e);
			error.setGeneralError(e.getMessage());
			return null;
		}
	}

	/**
	 * Stores the whole set in the directory, and drops the cached copy that it replaces.
	 */
	private static void write(String user, Map<String, Object> all) throws NamingException {
		TDSService.setUserPreferences(user, all);
		LdapCacheService.deletePreferences(user, false);
	}

	/**
	 * Saves the preferences the user changed in the browser; with remove, the given ones are
	 * deleted instead.
	 *
	 * @throws NamingException when the directory cannot be written
	 */
	public static void processPreferences(String user, Hashtable<String, String> preferences, boolean remove,
			PTError error) throws NamingException {
		Map<String, Object> all = new Hashtable<String, Object>(LdapCacheService.getUserPreferences(user, true, false));
		for (Map.Entry<String, String> preference : preferences.entrySet()) {
			if (remove) {
				all.remove(preference.getKey());
			} else {
				all.put(preference.getKey(), preference.getValue());
			}
		}
		write(user, all);
	}

	/**
	 * The preference name as stored: a setting marked per database in the user profile section
	 * carries the database after an underscore.
	 */
	private static String storedName(String name, String database) {
		ConfigEntry entry = PTUtility.getSystemData().GetUserProfileEntry(name);
		if (entry != null && entry.GetUseDB() && database != null && database.length() > 0) {
			return name + "_" + database;
		}
		return name;
	}

	/**
	 * The user's value of a setting: the preference if there is one, else the value of the
	 * user's directory entry, else the default. A null user gives the default.
	 */
	public static String getUserProfileValue(UserInfo user, String name, String defaultValue, boolean useCache) {
		if (user == null) {
			return defaultValue;
		}
		try {
			Object value = LdapCacheService.getUserPreferences(user.getUser(), useCache, false)
					.get(storedName(name, user.getDatabase()));
			if (value == null) {
				Map<String, String> profile = LdapCacheService.getUserProfile(user.getUser(), useCache);
				value = profile == null ? null : profile.get(name);
			}
			return value == null ? defaultValue : value.toString();
		} catch (NamingException e) {
			log.error("Failed to read '" + name + "' of '" + user.getUser() + "'", e);
			return defaultValue;
		}
	}

	/**
	 * The requested settings of the token's user as Javascript variables,
	 * "var name = "value";", one a line. Each value is also added to the form data.
	 */
	public static String getSettingsAsJavascriptVariables(String token, Set<?> names, FormData formData, PTError error) {
		UserInfo user = activeUser(token, error);
		if (user == null) {
			return null;
		}
		StringBuilder js = new StringBuilder();
		for (Object o : names) {
			String name = (String) o;
			if (PTUtility.getSystemData().GetUserProfileEntry(name) == null) {
				continue;
			}
			String value = getUserProfileValue(user, name, "", true);
			formData.addAttribute(new FormAttribute(name, value, false));
			js.append("var ").append(name).append(" = ").append(StringUtils.valueToJSString(value)).append(';')
					.append(PTUtility.Line_Separator);
		}
		return js.toString();
	}

	/**
	 * The requested values of the user's directory entry, which the user cannot change here, as
	 * Javascript variables.
	 */
	public static String listReadOnlySettingsAsJavascript(String token, Set<?> names, PTError error) {
		UserInfo user = activeUser(token, error);
		if (user == null) {
			return null;
		}
		StringBuilder js = new StringBuilder();
		try {
			Map<String, String> profile = LdapCacheService.getUserProfile(user.getUser(), true);
			for (Object o : names) {
				String name = (String) o;
				String value = profile == null ? null : profile.get(name);
				if (value != null) {
					js.append("var ").append(name).append(" = ").append(StringUtils.valueToJSString(value)).append(';')
							.append(PTUtility.Line_Separator);
				}
			}
		} catch (NamingException e) {
			error.setGeneralError(e.getMessage());
			return null;
		}
		return js.toString();
	}

	private static UserInfo activeUser(String token, PTError error) {
		try {
			return new CcmApi().GetActiveUserInfo(token);
		} catch (CcmApiException e) {
			error.setGeneralError(e.getMessage());
			return null;
		}
	}

	/**
	 * The preference named in a CSAPI request, with its value: the name is a setting of the user
	 * profile section, stored per database when the setting says so.
	 *
	 * @return null when the name is no such setting
	 */
	public static Hashtable<String, String> csapiGatherPreferenceAttributes(String database, String dbName,
			String name, String value, String user, String subType) {
		if (PTUtility.getSystemData().GetUserProfileEntry(name) == null) {
			return null;
		}
		Hashtable<String, String> details = new Hashtable<String, String>();
		details.put(storedName(name, dbName == null || dbName.length() == 0 ? database : dbName),
				value == null ? "" : value);
		return details;
	}

	/**
	 * Deletes the given preferences of the user, or all of them when none are given.
	 */
	@SuppressWarnings("rawtypes")
	public static boolean csapiDeleteUserPreferences(String user, Hashtable details) {
		try {
			if (details == null) {
				LdapCacheService.deletePreferences(user, true);
				return true;
			}
			Map<String, Object> all = new Hashtable<String, Object>(LdapCacheService.getUserPreferences(user, false, false));
			for (Object key : details.keySet()) {
				all.remove(key);
			}
			write(user, all);
			return true;
		} catch (NamingException e) {
			log.error("Failed to delete preferences of '" + user + "'", e);
			return false;
		}
	}

	/**
	 * Adds the given preferences; one the user already has keeps its value.
	 */
	@SuppressWarnings("rawtypes")
	public static boolean csapiAddUserPreferences(String user, Hashtable details) {
		try {
			Map<String, Object> all = new Hashtable<String, Object>(LdapCacheService.getUserPreferences(user, false, false));
			for (Object o : details.entrySet()) {
				Map.Entry detail = (Map.Entry) o;
				if (!all.containsKey(detail.getKey())) {
					all.put((String) detail.getKey(), detail.getValue());
				}
			}
			write(user, all);
			return true;
		} catch (NamingException e) {
			log.error("Failed to add preferences of '" + user + "'", e);
			return false;
		}
	}

	/**
	 * Changes preferences the user has. With the sub type "namesubstitution", every value that
	 * contains the substitution's old text ("old=new") gets the new text in its place; otherwise
	 * the given preferences get their new values.
	 *
	 * @throws NamingException when the directory cannot be read or written
	 */
	@SuppressWarnings("rawtypes")
	public static void csapiEditUserPreferences(String user, Hashtable details, String subType, String substitution)
			throws NamingException {
		Map<String, Object> all = new Hashtable<String, Object>(LdapCacheService.getUserPreferences(user, false, false));
		if ("namesubstitution".equalsIgnoreCase(subType)) {
			int eq = substitution == null ? -1 : substitution.indexOf('=');
			if (eq <= 0) {
				throw new IllegalArgumentException("name substitution must have the form old=new");
			}
			String from = substitution.substring(0, eq);
			String to = substitution.substring(eq + 1);
			for (Map.Entry<String, Object> preference : all.entrySet()) {
				if (preference.getValue() instanceof String && (details == null || details.containsKey(preference.getKey()))) {
					preference.setValue(((String) preference.getValue()).replace(from, to));
				}
			}
		} else {
			for (Object o : details.entrySet()) {
				Map.Entry detail = (Map.Entry) o;
				if (all.containsKey(detail.getKey())) {
					all.put((String) detail.getKey(), detail.getValue());
				}
			}
		}
		write(user, all);
	}

	/**
	 * All preferences of the user, one "name=value" a line in name order, or null when they
	 * cannot be read.
	 */
	public static String csapiDumpUserProfile(String user) {
		try {
			StringBuilder sb = new StringBuilder();
			for (Map.Entry<String, Object> preference : new TreeMap<String, Object>(
					LdapCacheService.getUserPreferences(user, false, false)).entrySet()) {
				sb.append(preference.getKey()).append('=').append(preference.getValue()).append(PTUtility.Line_Separator);
			}
			return sb.toString();
		} catch (NamingException e) {
			log.error("Failed to read the preferences of '" + user + "'", e);
			return null;
		}
	}
}
