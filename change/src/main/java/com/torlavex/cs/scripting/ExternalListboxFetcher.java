package com.torlavex.cs.scripting;

import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.MissingConfigEntryException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.bsf.BSFException;
import org.apache.log4j.Logger;

/**
 *
 * This class encapsulates the functionality to run an external listbox script.
 *
 */
public class ExternalListboxFetcher
{
	/** Logger for this class. */
	static final Logger log = Logger.getLogger(ExternalListboxFetcher.class);

	/** SCCS identification. */
	public static final String SCCS_ID = "@(#) %full_filespec: ExternalListboxFetcher.java,15:java:W#1 %";

	/** User information. */
	private UserInfo userInfo = null;

	/**
	 *
	 * Constructor
	 */
	public ExternalListboxFetcher(UserInfo userInfo)
	{
		// userInfo stays null when the default constructor is used; executeScript handles that
		// case.
		this.userInfo = userInfo;
	}

	/**
	 *
	 * Default constructor
	 */

	public ExternalListboxFetcher()
	{
	}

	/** Executes the specified external listbox script, returning a list of the listbox values.
	 * @param listboxName	name of listbox to populate
	 * @param formType	status of the form (ie. new, modify, etc...)
	 * @param ancestors 	map of attribute name to ancestral attribute value
	 * @return 			List<String>, each element a listbox value
	 */
	public List<String> getListboxValues(String listboxName, String formType, Map<String, String> ancestors)
	throws MissingConfigEntryException, ScriptException
	{
		// This overload reads the database from userInfo; without user info the database is empty.
		return getListboxValues(listboxName, userInfo == null ? "" : userInfo.getDatabase(), formType, ancestors);
	}

	/** Executes the specified external listbox script, returning a list of the listbox values.
	 * @param listboxName	name of listbox to populate
	 * @param database	name of database
	 * @param formType	status of the form (ie. new, modify, etc...)
	 * @param ancestors 	map of attribute name to ancestral attribute value
	 * @return 			List<String>, each element a listbox value
	 */
	public List<String> getListboxValues(String listboxName, String database, String formType, Map<String, String> ancestors)
	throws MissingConfigEntryException, ScriptException
	{
		// An unknown listbox name is a configuration error and is reported with a localized
		// message.
		ConfigEntry listboxEntry = PTUtility.getSystemData().GetListBoxEntry(listboxName);
		if(listboxEntry == null)
		{
			throw new MissingConfigEntryException(PTUtility.getSystemData().getResourceString("unknownListbox", listboxName));
		}

		String scriptName = listboxEntry.getExternal();
		String databaseSpecificScriptName = listboxEntry.getDbExternal(database);
		// A non-empty database-specific script overrides the general one; a null or empty value
		// falls back to getExternal().
		if (databaseSpecificScriptName != null && databaseSpecificScriptName.length() > 0)
		{
			/** Database-oriented script takes precedence **/
			scriptName = databaseSpecificScriptName;
		}

		// The script fills this list through the "results" bean. The list is returned as filled,
		// and it stays empty if the script adds nothing.
		List<String> resultValues = new ArrayList<String>();
		executeScript(scriptName, listboxName, formType, ancestors, resultValues);

		if (PTUtility.getDebug())
			log.info("executed external listbox script '" + scriptName + "' for attribute " + listboxName);

		return resultValues;
	}

	public String getListboxValuesAsXml(String listboxName, Map ancestors)
	throws MissingConfigEntryException, ScriptException
	{
		long startTime = System.currentTimeMillis();
		ConfigEntry listboxEntry = PTUtility.getSystemData().GetListBoxEntry(listboxName);
		if(listboxEntry == null)
		{
			throw new MissingConfigEntryException(PTUtility.getSystemData().getResourceString("unknownListbox", listboxName));
		}

		String scriptName = listboxEntry.getExternal();
		// This always uses userInfo's database, unlike the overload that takes one as an argument.
		// Without user info the database is empty, as executeScript gives it to the script.
		String databaseSpecificScriptName = listboxEntry.getDbExternal(userInfo == null ? "" : userInfo.getDatabase());
		if (databaseSpecificScriptName != null && databaseSpecificScriptName.length() > 0)
		{
			/** Database-oriented script takes precedence **/
			scriptName = databaseSpecificScriptName;
		}

		List results = new ArrayList();
		// The form type is fixed to "QUERY" here.
		executeScript(scriptName, listboxName, "QUERY", ancestors, results);

		if (PTUtility.getDebug())
			log.info("Time to execute external listbox script '" + scriptName + "': " + (System.currentTimeMillis() - startTime) + " milliseconds");

		StringBuilder resultsXml = new StringBuilder();
		// Each value is the entry's zero-based index and the label is the script's entry. For
		// example, results ["a","b"] give value 0 with label a, then value 1 with label b. Each
		// element is cast to String.
		for (int i = 0; i < results.size(); ++i)
			resultsXml.append("<csapi_listbox_value>").append(Integer.toString(i)).append("</csapi_listbox_value>")
				.append("<csapi_listbox_label>").append(PTUtility.htmlEscape((String) results.get(i))).append("</csapi_listbox_label>");

		return resultsXml.toString();
	}

	private void executeScript(String scriptName, String listboxName, String formType, Map ancestors, List results)
	throws ScriptException
	{
		// Every failure is logged and rethrown wrapped in ScriptException. BSF failures are logged
		// at error level, the others at info level.
		try
		{
			ScriptLauncher launcher = new ScriptLauncher();
			// Without user info, scripts see an empty user name, an empty database and an empty
			// group list, and no "token" bean is registered.
			if (userInfo == null)
			{
				launcher.registerBean("userName", "");
				launcher.registerBean("database", "");
				launcher.registerBean("userGroups", Collections.emptyList());
			}
			else
			{
				launcher.registerBean("userName", userInfo.getUser());
				launcher.registerBean("database", userInfo.getDatabase());
				launcher.registerBean("userGroups", userInfo.getGroups());
				launcher.registerBean("token", userInfo.getToken());
			}
			launcher.registerBean("listboxDefault", PTUtility.getSystemData().GetListboxDefault());
			launcher.registerBean("attributeName", listboxName);
			launcher.registerBean("ancestors", ancestors);
			launcher.registerBean("formType", formType);
			launcher.registerBean("results", results);
			launcher.registerBean("api", ServiceLocator.changeTriggerApi());
			// The script is resolved by name inside the listbox script directory, after all beans
			// are registered.
			launcher.executeScript(PTUtility.getScriptsListboxDir(), scriptName);
		}
		catch (IOException ioe)
		{
			log.info("File IO error while trying to access listbox script '" + scriptName + "'");
			throw new ScriptException(ioe);
		}
		catch (UnsupportedLanguageException ule)
		{
			log.info("Unsupported scripting language: " + ule.getMessage());
			throw new ScriptException(ule);
		}
		catch (BSFException bsfE)
		{
			log.error("Failed to run external listbox script '" + scriptName + "': " + bsfE.getMessage());
			throw new ScriptException(bsfE);
		}
	}
}
