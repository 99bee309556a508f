/*
 * Turns configuration entries (listboxes, value listboxes, lists, queries, relational reports and
 * data listboxes) into JavaScript source text that declares client-side variables, or into HTML
 * option text for data listboxes. doRun copies the request's global parameters into fields, picks
 * a configuration profile with setCfg, and picks a control type from whichever CCM_* local
 * parameter is present. It then sends the matching config entry to one of the Parse* builders. The
 * OBJECT_BASED local parameter switches to the "Opt" builders, which emit objects or serialized
 * JSON instead of positional arrays. Every builder reads the fields set at the start of doRun and
 * reports problems into the one shared PTError, whose fatal state decides whether doRun returns
 * the text or null.
 */
package com.torlavex.cs.wslet;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeSecurityException;
import com.torlavex.cs.FormData;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.report.FolderMgr;
import com.torlavex.cs.report.FolderOperationException;
import com.torlavex.cs.report.QueryData;
import com.torlavex.cs.report.builder.ReportMgr;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.util.velocitytools.HtmlOption;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Wslet whose doRun result is the generated script text; every field below is per-request state
 * filled at the start of doRun, so no other method here gives correct output before doRun has run.
 */
public class PTDataListBox extends Wslet
{
	final static Logger log = Logger.getLogger(PTDataListBox.class);
	
	/**
	 * Profile used for all entry lookups; chosen by setCfg, but the lifecycle paths of ONLOAD_DATA
	 * and DATALISTBOX replace it with the system profile for the rest of the request, which also
	 * changes the folder lookups done later.
	 */
	private ConfigFile aCfg;
	/**
	 * Scope code set by setCfg: 1 for the user profile, 2 for the shared profile, 3 for the system
	 * profile, 0 before setCfg runs; only ParseReportOpt passes it on to the template, query and
	 * relation item lookups.
	 */
	private int profileScope = 0;
	/**
	 * Copied from global parameters at the start of doRun: token drives user-info and item
	 * lookups, role selects which list a data listbox maps to, and database scopes listbox values.
	 */
	private String user, token, role, database;
	/**
	 * Error accumulator shared by every builder; each control-type branch checks isFatalError
	 * after building, and doRun checks it once more before returning.
	 */
	private PTError ptError;
	/**
	 * Only the presence of this local parameter matters, not its value; when present the "Opt"
	 * builders are used.
	 */
	private static final String OBJECT_BASED = "OBJECT_BASED";

	/**
	 * Returns the text built for the one control type that was requested, or null when ptError is
	 * fatal at the end, which also covers a PTError that was already fatal when it was fetched.
	 */
	@Override
	public String doRun()
	{		
		// These fields must be set before setCfg, which reads user, token, database and ptError to
		// load the profile.
		token =  (String) getGlobalParam("token");
		user = (String) getGlobalParam("user");
		role = (String) getGlobalParam("role");
		database = (String) getGlobalParam("database");
		ptError = (PTError) getGlobalParam("PT_ERROR");
		String sListBoxId;
		String optimizeName = null;
		// When query data is present its user replaces the "user" global parameter; this happens
		// before setCfg, so a user profile is then loaded for that query user.
		QueryData queryData = (QueryData) getGlobalParam("QUERY_DATA");
		
		if(queryData != null)
		{
			user = queryData.getUser();
		}

		// Runs only after user is final, because the user-profile branch loads configuration by
		// user name.
		setCfg();
		// Both flags test for presence only; USER_LIST makes the listbox builders emit user ids
		// with display names instead of index numbers.
		boolean bIsOptimized = (getLocalParam(OBJECT_BASED) != null);
		boolean bIsLoadUser = (getLocalParam("USER_LIST") != null);

		// Return Data of Control
		String sResults = "";

		// getControlType checks the local parameters in a fixed order, so only one branch runs
		// even when several CCM_* parameters are present.
		switch (getControlType())
		{
			// A single listbox: the result is one variable holding that listbox's entries, or a
			// privilege list when ALL_POSSIBLE_PRIVILEGES is set.
			case PTUtility.id_LISTBOX:
				// Get ListBox Identifier
				if ((sListBoxId = (String) getLocalParam("CCM_LISTBOX")) == null)
				{
					// Without an identifier nothing is built; sResults stays empty and the final
					// check decides what doRun returns.
					ptError.appendMessage(PTUtility.getSystemData().getResourceString("cannotIdentifyListbox"));
					ptError.setGeneralError();
					break;
				}

				ConfigEntry listEntry = null;
				Set<String> tempAttributes = new HashSet<String>();

				// JAVASCRIPT_IDENTIFIER, when given, overrides the listbox id as the emitted
				// variable name.
				optimizeName = getJSIdentifier(sListBoxId);
				// May be null for an unknown id; the privilege branch below still builds a list in
				// that case.
				listEntry = aCfg.GetListBoxEntry(sListBoxId);

				// The two privilege collections go into a HashSet, so a privilege present in both
				// appears only once in the list.
				if (getLocalParam("ALL_POSSIBLE_PRIVILEGES") != null)
				{
					tempAttributes.addAll(PTUtility.getSystemData().getAdminConfiguredPrivileges());
					tempAttributes.addAll(PTUtility.getSystemData().getSynergyRelatedPrivileges());

					// A new entry is created, holding a copy of the configured entry's values if
					// there is one, so the privilege list is produced even when the listbox id is
					// unknown and the shared configured entry is left as it is.
					ConfigEntry configuredEntry = listEntry;
					listEntry = new ConfigEntry();
					if (configuredEntry != null)
					{
						listEntry.SetValues(configuredEntry.GetValues());
					}
					listEntry.SetValues(new ArrayList<String>(tempAttributes));
					// Sorting after the merge makes the output order independent of the HashSet's
					// iteration order, ignoring case.
					listEntry.sortValuesCaseInsensitive();
				}

				// An unknown listbox still produces a declared empty array, so the page script can
				// reference the variable.
				if(listEntry == null)
				{
					sResults = jsArrayDeclaration(optimizeName);
					break;
				}
					
				// The single-listbox builders start with the bare identifier, so the "var "
				// keyword is added here; for identifier prio the output begins "var prio = new
				// Array();".
				sResults = "var " + (bIsOptimized ? ParseListboxOpt(optimizeName, listEntry) : ParseListbox(optimizeName, listEntry));
				// The builders signal failure through ptError and a null return, so this check
				// adds a parse message before the general failure message that follows the switch.
				if(ptError.isFatalError())
				{
					ptError.appendMessage("Could not Parse Data");
					ptError.setGeneralError();
				}
				break;
			// Onload data for a data listbox: the list that the listbox maps to for the current
			// role is resolved and passed to processListByType, which picks a builder from the
			// list's section.
			case PTUtility.id_ONLOAD_DATA:

				if ((sListBoxId = (String) getLocalParam("CCM_ONLOAD_DATA")) == null)
				{
					ptError.appendMessage("Cannot Identify the DataListbox");
					ptError.setGeneralError();
					break;
				}

				try
				{
					// A lifecycle counts as active only when the flag is non-empty and not
					// "NO_ACTION".
					String sLifecycle = (String) getGlobalParam("LIFECYCLE_FLAG");
					optimizeName = getJSIdentifier(sListBoxId);

					ConfigEntry ceObj = null;

					if(sLifecycle != null && sLifecycle.length() > 0 && !sLifecycle.equals("NO_ACTION"))
					{
						// Get profile.
						aCfg = PTUtility.getSystemData().GetPTDataStruct();

						// From here on the system profile is used whatever setCfg chose; if the
						// data listbox is unknown, GetLists is called on null and the catch below
						// emits the empty folder shape.
						String sListName = aCfg.GetDataListBoxEntry(sListBoxId).GetLists(role);

						// Looks for a lifecycle-specific list named "<list>_<lifecycle>", e.g.
						// list REPORTS with lifecycle DEV gives REPORTS_DEV; when it is missing,
						// report and query sections get an empty array and other sections an empty
						// object.
						if(PTUtility.getSystemData().GetListEntry(sListName + "_" + sLifecycle) == null)
						{
							switch(PTUtility.getSystemData().GetListEntry(sListName).GetSection())
							{
								case PTUtility.id_REPORT:
								case PTUtility.id_QUERY:
									sResults = "var " + optimizeName + " = new Array();" + PTUtility.Line_Separator;
									break;
								default:
									sResults = "var " + optimizeName + " = new Object();" + PTUtility.Line_Separator;
									break;
							}

							// This break leaves the outer switch (the breaks above only ended the
							// inner switch), so the post-parse fatal check in this branch is
							// skipped.
							break;
						}

						ceObj = PTUtility.getSystemData().GetListEntry(sListName + "_" + sLifecycle);
					}
					else
					{
						// Without a lifecycle, the profile chosen by setCfg is used.
						ConfigEntry ceDataListbox = aCfg.GetDataListBoxEntry(sListBoxId);

						// An id with no data listbox entry is treated as a folder-only list:
						// USER_RESOLVERS gets an empty object, and any other id gets an empty
						// array carrying its folder lists.
						if(ceDataListbox == null)
						{
							if(sListBoxId.equals("USER_RESOLVERS"))
							{
								sResults = "var " + optimizeName + " = new Object();" + PTUtility.Line_Separator;
								break;
							}

							// Writable folders are fetched once and reused for both
							// writable_folders and folders; readable_folders is fetched separately
							// with bOnlyReadable true.
							String sarrAllFoldersForDefinition = getJsArrayOfFolders(sListBoxId, false);

							sResults = jsArrayDeclaration(optimizeName)
								+ optimizeName + ".readable_folders = " + getJsArrayOfFolders(sListBoxId, true) + ";" + PTUtility.Line_Separator
								+ optimizeName + ".writable_folders = " + sarrAllFoldersForDefinition + ";" + PTUtility.Line_Separator
								+ optimizeName + ".folders = " +  sarrAllFoldersForDefinition + ";" + PTUtility.Line_Separator;
							break;
						}

						// The list name depends on the role; if no list entry has that name, ceObj
						// is null and processListByType throws NullPointerException into the catch
						// below.
						String sListName = ceDataListbox.GetLists(role);
						ceObj = aCfg.GetListEntry(sListName);
					}

					// The builder's own null return on failure reaches sResults here, and the
					// fatal check below reports it.
					sResults = processListByType(sListBoxId, ceObj, bIsOptimized, optimizeName, bIsLoadUser);
				}
				catch (Exception e)
				{
					// Any failure in this branch, including a missing entry or a folder lookup
					// error, still yields a declared variable: an empty object for USER_RESOLVERS,
					// otherwise an empty array with empty folder arrays, matching the success
					// shape.
					if(sListBoxId.equals("USER_RESOLVERS"))
					{
						log.error(e);

						sResults = "var " + optimizeName + " = new Object();" + PTUtility.Line_Separator;
						break;
					}

					log.error(e);

					sResults = jsArrayDeclaration(optimizeName)
						+ optimizeName + ".readable_folders = [];" + PTUtility.Line_Separator
						+ optimizeName + ".writable_folders = [];" + PTUtility.Line_Separator
						+ optimizeName + ".folders = [];" + PTUtility.Line_Separator;

					break;
				}

				if(ptError.isFatalError())
				{
					ptError.appendMessage("Could not Parse Data");
					ptError.setGeneralError();
				}

				break;
			// A single relational report: the positional-array form from ParseReport, or the JSON
			// form from ParseReportOpt when OBJECT_BASED is set.
			case PTUtility.id_REPORT:

				if ((sListBoxId = (String) getLocalParam("CCM_REPORT")) == null)
				{
					ptError.appendMessage("Cannot Identify the Report");
					ptError.setGeneralError();
					break;
				}

				ConfigEntry reportEntry = null;
				optimizeName = getJSIdentifier(sListBoxId);
				reportEntry = aCfg.GetRelReportEntry(sListBoxId);

				if(reportEntry == null)
				{
					sResults = jsArrayDeclaration(optimizeName);
					break;
				}
				
				// ParseReportOpt gets a null listbox id here, so its result carries no "folder"
				// key; the JSON object's text is the variable's value.
				sResults = bIsOptimized ? "var " + optimizeName + " = " + ParseReportOpt(null, reportEntry).toString() : "var " + ParseReport(optimizeName, reportEntry);
				
				if(ptError.isFatalError())
				{
					ptError.appendMessage("Could not Parse Data");
					ptError.setGeneralError();
				}

				break;
				
			// A single query, mirroring the report branch: positional array, or a JSON object with
			// no folder because the list name passed is null.
			case PTUtility.id_QUERY:

				if ((sListBoxId = (String) getLocalParam("CCM_QUERY")) == null)
				{
					ptError.appendMessage("Cannot Identify the Query");
					ptError.setGeneralError();
					break;
				}

				ConfigEntry queryEntry = null;
				optimizeName = getJSIdentifier(sListBoxId);
				queryEntry = aCfg.GetQueryEntry(sListBoxId);

				if(queryEntry == null)
				{
					sResults = jsArrayDeclaration(optimizeName);
					break;
				}
				
				sResults = bIsOptimized ? "var " + optimizeName + " = " + ParseQueryOpt(null, queryEntry).toString() : "var " + ParseQuery(optimizeName, queryEntry);
				
				if(ptError.isFatalError())
				{
					ptError.appendMessage("Could not Parse Data");
					ptError.setGeneralError();
				}
				break;
			// A single value listbox, emitted as value/label pairs.
			case PTUtility.id_VALUELISTBOX:
				if ((sListBoxId = (String) getLocalParam("CCM_VALUELISTBOX")) == null)
				{
					ptError.appendMessage("Cannot Identify the ValueListbox");
					ptError.setGeneralError();
					break;
				}
				ConfigEntry entry = aCfg.GetValueListBoxEntry(sListBoxId);
				optimizeName = getJSIdentifier(sListBoxId);
				
				if(entry == null)
				{
					sResults = jsArrayDeclaration(optimizeName);
					break;
				}
					
				// START_HERE is checked by name, ignoring case, and its entries come from the
				// user's valid submit forms rather than the configured values; the configured
				// entry must still exist, because the null check above runs first.
				if(sListBoxId.equalsIgnoreCase("START_HERE"))
					sResults = getValidSubmitsListbox(parseSubmitValues(), optimizeName);
				else
					sResults = "var " + (bIsOptimized ? ParseValueListboxOpt(optimizeName, entry) : ParseValueListbox(optimizeName, entry));

				if(ptError.isFatalError())
				{
					ptError.appendMessage("Could not Parse Data");
					ptError.setGeneralError();
				}
				
				break;
			// Data listbox: unlike the other branches the result is the list's values as HTML
			// option text, not a script variable.
			case PTUtility.id_DATALISTBOX:
				
				if ((sListBoxId = (String) getLocalParam("CCM_DATALISTBOX")) == null)
				{
					ptError.appendMessage("Cannot Identify the DataListbox");
					ptError.setGeneralError();
					break;
				}

				// CCM_USER only affects listbox sections, where it is passed to GetValuesAsHTML.
				boolean bIsUser = ((String) getLocalParam("CCM_USER") != null);
				
				try
				{
					String sLifecycle = (String) getGlobalParam("LIFECYCLE_FLAG");

					ConfigEntry ceObj = null;

					// With an active lifecycle the system profile is used; unlike ONLOAD_DATA, a
					// missing "<list>_<lifecycle>" entry falls back to the base list instead of
					// emitting an empty result.
					if(sLifecycle != null && sLifecycle.length() > 0 && !sLifecycle.equals("NO_ACTION"))
					{
						// Get profile.
						aCfg = PTUtility.getSystemData().GetPTDataStruct();
						// A null data listbox entry makes the next line throw; the outer catch
						// turns that into an empty result.
						ConfigEntry ceDataListbox = aCfg.GetDataListBoxEntry(sListBoxId);
						
						String sLifecycleListName = ceDataListbox.GetLists(role) + "_" + sLifecycle;
						ConfigEntry lifecycleEntry = PTUtility.getSystemData().GetListEntry(sLifecycleListName);
						if(lifecycleEntry != null)
						{
							ceObj = lifecycleEntry;
						}
						else
						{
							ceObj = PTUtility.getSystemData().GetListEntry(ceDataListbox.GetLists(role));
						}
						
					}
					else
					{
						ConfigEntry ceDataListbox = aCfg.GetDataListBoxEntry(sListBoxId);

						String sListName = ceDataListbox.GetLists(role);
						ceObj = aCfg.GetListEntry(sListName);
					}
					
					// A null list entry also throws here and ends in the empty result from the
					// outer catch.
					switch (ceObj.GetSection())
					{
						case PTUtility.id_LISTBOX:
							try
							{
								// Listbox values are stored per database, so size and HTML both
								// take the database; a zero size or any failure gives an empty
								// string, not an error.
								sResults = ceObj.SizeValues(database) == 0 ? "" : ceObj.GetValuesAsHTML(database, bIsUser);
							}
							catch (Exception eErr)
							{
								sResults = "";
							}
							break;
						case PTUtility.id_REPORT:
						case PTUtility.id_LIST:
						case PTUtility.id_QUERY:
						case PTUtility.id_VALUELISTBOX:
							try
							{
								// The other section types hold values that are not per database,
								// so the no-argument forms are used.
								sResults = ceObj.SizeValues() == 0 ? "" : ceObj.GetValuesAsHTML();
							}
							catch (Exception eErr)
							{
								sResults = "";
							}
							break;
						default:
							log.info("PTDataListBox: Invalid Section");
							ptError.appendMessage("Invalid Section");
							ptError.setGeneralError();
							break;
					}
				}
				catch (Exception e)
				{
					sResults = "";
					break;
				}
				if(ptError.isFatalError())
				{
					ptError.appendMessage("Could not Parse Data");
					ptError.setGeneralError();
				}

				break;
			// None of the CCM_* parameters was present, so getControlType returned -1.
			default:
				log.info("PTDataListBox: Invalid Type");
				ptError.appendMessage("Invalid DataListbox Identifier");
				ptError.setGeneralError();
		}

		// A fatal error from any step makes doRun return null instead of partial script, after
		// adding a final failure message.
		if(ptError.isFatalError())
		{
			ptError.appendMessage("PTDataListBox Wslet Failure");
			ptError.setGeneralError();
			return null;
		}
		else
			return sResults; //success
	}
	
	/**
	 * Precedence is user profile, then shared profile for the database, then system profile; only
	 * presence of the local parameter matters, and the chosen scope is kept in profileScope for
	 * later lookups.
	 */
	private void setCfg()
	{
		// specific profile
		if ((String) getLocalParam("CCM_USER_PROFILE") != null)
		{
			aCfg = PTUtility.getSystemData().GetUserCfg(user, token, ptError, false);
			profileScope = 1;
		}
		else if ((String) getLocalParam("CCM_SHARED_PROFILE") != null)
		{
			aCfg = PTUtility.getSystemData().getSharedCfgForRead(database, ptError, false);
			profileScope = 2;
		}
		else // get default system profile
		{
			aCfg = PTUtility.getSystemData().GetPTDataStruct();
			profileScope = 3;
		}
	}

	/**
	 * Dispatches on the section of the resolved list entry. Query and report lists take the
	 * optimized flag themselves and also emit folder arrays; the other sections choose between the
	 * Opt and plain builders here. A null entry throws NullPointerException with the listbox id in
	 * its message, which doRun's ONLOAD_DATA catch handles.
	 */
	private String processListByType(String sListBoxId, ConfigEntry ceObj, boolean bIsOptimized, String sJSIdentifier, boolean bIsLoadUser) {

		if(ceObj == null)
		{
			throw new NullPointerException("Cannot find the CCM_LIST entry for " + sListBoxId);
		}
		
		String sResults = null;
		
		switch (ceObj.GetSection())
		{
		case PTUtility.id_LISTBOX:
			sResults = bIsOptimized ? ParseListboxOpt(ceObj, sJSIdentifier, bIsLoadUser) : ParseListbox(ceObj, sJSIdentifier, bIsLoadUser);
			break;
		case PTUtility.id_QUERY:
			sResults = ParseQuery(sListBoxId, ceObj, sJSIdentifier, bIsOptimized);
			break;
		case PTUtility.id_REPORT:
			sResults = ParseReport(sListBoxId, ceObj, sJSIdentifier, bIsOptimized);
			break;
		case PTUtility.id_LIST:
			sResults = bIsOptimized ? ParseListOpt(ceObj, sJSIdentifier) : ParseList(ceObj, sJSIdentifier);
			break;
		case PTUtility.id_VALUELISTBOX:
			sResults = bIsOptimized ? ParseValueListboxOpt(ceObj, sJSIdentifier) : ParseValueListbox(ceObj, sJSIdentifier);
			break;
		default:
			log.info("PTDataListBox: Invalid Section");
			// An unknown section records an error and yields an empty string, not null.
			this.ptError.setGeneralError("Invalid Section");
			sResults = "";
		}
		return sResults;
	}

	/**
	 * Get the javascript identifier, falling back to the given default
	 */
	private String getJSIdentifier(String sDefault)
	{
		// The local parameter wins over the given default for every control type, and the result
		// always goes through jsIdentifierFilter, so the emitted name can differ from the raw
		// listbox id.
		String sResult = (String) getLocalParam("JAVASCRIPT_IDENTIFIER");
		if(sResult == null)
			sResult = sDefault;
		return PTUtility.jsIdentifierFilter(sResult);
	}

	/**
	 * Used both as the "nothing found" output and as the start of the folder-only outputs, which
	 * then add folder properties to this array.
	 */
	private String jsArrayDeclaration(String sJSIdentifier)
	{
		return "var " + sJSIdentifier + " = new Array();" + PTUtility.Line_Separator;
	}

	/**
	 * Builds a list of reports: "var ident = [];", then either per-index positional arrays (plain)
	 * or one JSON array assigned over the empty one (optimized), then the folder properties.
	 * Report names missing from the profile are skipped with a warning. In plain mode the index
	 * keeps its gap, so a missing entry at 1 yields ident[0] and ident[2] only; in optimized mode
	 * the JSON array is compact.
	 */
	private String ParseReport(String sListBoxId, ConfigEntry ceObj, String sJSIdentifier, boolean bIsOptimized)
	{
		try
		{
			StringBuilder data = new StringBuilder();
			data.append("var " + sJSIdentifier + " = []; // LIST OF REPORTS" + PTUtility.Line_Separator);
			
			// Sorts the entry's own values, ignoring case, so index i below follows the sorted
			// order and the entry object stays sorted afterwards.
			ceObj.sortValuesCaseInsensitive();
			// Build Multi-Attributed Array
			JSONArray jaReports = new JSONArray();
			int iListSize = ceObj.SizeValues();
			
			for (int i = 0; i < iListSize; i++)
			{
				String sIndexIdentifier = sJSIdentifier + "[" + i + "]"; // Identifier
				ConfigEntry ceRep = aCfg.GetRelReportEntry(ceObj.GetValuebyIndex(i));
				if (ceRep == null)
				{
					log.warn("The datalistbox \'" + sListBoxId + "\' has a report entry '" + ceObj.GetValuebyIndex(i) + 
							"\' that cannot be found in the configuration data." + 
							" This is an invalid report, the datalistbox should be updated to remove this report.");
					continue;
				}

				if (bIsOptimized)
				{
					try
					{
						// Ad hoc relation reports are built from their stored XML; every other
						// report is built from its config entry, and both produce the same JSON
						// shape.
						if(ReportMgr.isAdhocRelationReport(ceRep))
							jaReports.add(parseAdhocRelRptXml(sListBoxId, ceRep.getAdhocRelRptXmlContent(), ceRep.GetName()));
						else
							jaReports.add(ParseReportOpt(sListBoxId, ceRep));
					}
					catch(ChangeSecurityException ce)
					{
						// ignore this object no read access
					}
				}
				else
					data.append(ParseReport(sIndexIdentifier, ceRep));

				// A fatal error set by any nested lookup aborts the whole list: the throw reaches
				// the catch below, which returns null instead of partial text.
				if (ptError.isFatalError())
					throw new Exception();
			}
			// Serialization happens after the loop, so the array holds only reports that were
			// built and readable.
			if(bIsOptimized)
				data.append(sJSIdentifier + " = " + jaReports.serialize() + ";" + PTUtility.Line_Separator);
			
			// The folder lists are set as properties on the array variable; readable folders use
			// bOnlyReadable true, and the writable list is fetched once and used for both
			// writable_folders and folders.
			data.append(sJSIdentifier);
			data.append(".readable_folders = ");
			data.append(getJsArrayOfFolders(sListBoxId, true));
			data.append(";");
			data.append(PTUtility.Line_Separator);

			String sAllFolder = getJsArrayOfFolders(sListBoxId, false);
			data.append(sJSIdentifier);
			data.append(".writable_folders = ");
			data.append(sAllFolder);
			data.append(";");
			data.append(PTUtility.Line_Separator);

			data.append(sJSIdentifier);
			data.append(".folders = ");
			data.append(sAllFolder);
			data.append(";");
			data.append(PTUtility.Line_Separator);
			return data.toString();
		}
		catch (Exception e)
		{
			// Any failure, including folder lookup or serialization errors, records an error and
			// returns null.
			this.ptError.setGeneralError("Could not Parse Data");
			log.error(e);
			return null;
		}
	}

	/**
	 * Maps a type name from report XML to a relation type id: "CHANGE_REQUEST" gives id_PROBLEM,
	 * "TASK" gives id_TASK, anything else id_OBJECT; a null type throws NullPointerException from
	 * equals.
	 */
	private int getRelationType(String type)
	{
		int defType = PTUtility.id_OBJECT; //OBJECT
		if(type.equals("CHANGE_REQUEST"))
			defType = PTUtility.id_PROBLEM;
		else if(type.equals("TASK"))
			defType = PTUtility.id_TASK;
			
		return defType;
	}
	
	/**
	 * Builds, from an ad hoc relation report's XML, the same JSON shape as ParseReportOpt: the
	 * main report becomes sub-report 0, each sub-report node follows, and all template fields are
	 * empty strings. Everything before the try below runs unguarded, so XML or attribute failures
	 * propagate to the caller's catch.
	 */
	private JSONObject parseAdhocRelRptXml(String sListBoxId, String xmlContent, String ceRepName)
	{
		ReportMgr reportMgr = new ReportMgr();
		JSONObject jReport = new JSONObject();
		String sFooterFile = null;
			String sReportName = null;
			String sReportDesc = null;
			String sRelDef = null;
			String sPaged = null;
			Node[] aNodes = null;
			// Parse problems in the XML are reported into ptError by the report manager.
			Document xmlDoc = reportMgr.LoadXMLDocument(xmlContent,ptError);
			
			sReportName = reportMgr.getMainReportAttributeValue(xmlDoc, "NAME");
			sReportDesc = reportMgr.getMainReportAttributeValue(xmlDoc, "DESCRIPTION");
			sRelDef = reportMgr.getMainReportAttributeValue(xmlDoc, "QUERY_STRING");
			// The PAGE flag is stored as the string "true" or "false".
			sPaged = reportMgr.getMainReportAttributeBool(xmlDoc,"PAGE")?"true":"false";
			aNodes = reportMgr.getSubReports(xmlDoc);
			jReport.put("name",ceRepName);		
			jReport.put("template","");
			jReport.put("adhocReport","true");
			//build the query part of the relational report
			JSONObject queryData = new JSONObject();
			queryData.put("name",sReportName);		
			queryData.put("query_string", sRelDef);
			queryData.put("template","");
			queryData.put("onload_action","");
			queryData.put("description",sReportDesc);
			queryData.put("date_last_run","");
			// The databases key is always present here as an empty array, whereas ParseReportOpt
			// leaves the key out when there are no databases.
			queryData.put("databases", new JSONArray(1)); // will be empty
			
			jReport.put("query", queryData);
			
			String promptingQueryXml = reportMgr.getMainReportAttributeNodeValue(xmlDoc, "PROMPTING_QUERY_XML");
			// A prompting query is added only when it is non-empty and not the "NO_ACTION" marker.
			if (promptingQueryXml != null && promptingQueryXml.length() > 0 && !promptingQueryXml.equals("NO_ACTION"))
			{
				queryData.put("prompting_query", promptingQueryXml);
			}
			
			jReport.put("export_form", "HTML");
			jReport.put( "max_query",reportMgr.getMainReportAttributeValue(xmlDoc, "QUERY_LIMIT" ));
			jReport.put( "max_string",reportMgr.getMainReportAttributeValue(xmlDoc, "STRING_LIMIT" ));
			jReport.put( "description",sReportDesc );
			jReport.put( "incremental" , sPaged);
			jReport.put("increment_size", reportMgr.getMainReportAttributeValue(xmlDoc, "ITEMS_PER_PAGE"));
			jReport.put("style", reportMgr.getMainReportAttributeValue(xmlDoc, "STYLE"));
			jReport.put("title", reportMgr.getMainReportAttributeValue(xmlDoc, "TITLE"));
			jReport.put("custom_display_order", ""); // these are always default values
			jReport.put("image_path", "");
			//a report of type adhoc relation report will have these display options
			JSONArray aSubRpts = new JSONArray();
			// The main report is listed as the first sub-report, with its own name used as both
			// name and relation definition.
			JSONObject subRpt = new JSONObject();
			subRpt.put("name", sReportName);
			subRpt.put("relation", reportMgr.getMainReportAttributeValue(xmlDoc, "RELATION"));
			subRpt.put("relation_def", sReportName);
			subRpt.put("def_type", getRelationType(reportMgr.getMainReportAttributeValue(xmlDoc, "TYPE")));
			subRpt.put("main_template","");
			subRpt.put("header_template","");
			subRpt.put("attr_template","");
			subRpt.put("image_template","");
			subRpt.put("group_template","");
			subRpt.put("auto_attr_template","");
			subRpt.put("footer_template","");
			subRpt.put("attributes",reportMgr.GetMainReportAttrs(xmlDoc, false));
			subRpt.put("group_by","");
			subRpt.put("sort_order",reportMgr.GetMainReportSortAttrs(xmlDoc));
			subRpt.put("custom_wslet","");
			subRpt.put("xml_content","");
			subRpt.put("span_attr_template","");
			subRpt.put("label_template","");
			subRpt.put("auto_label_template","");
			aSubRpts.add(subRpt);
			int iNumRel = 0;
			String sRelNum = "";
			
			if(aNodes != null)
			{
				iNumRel = aNodes.length;
				
				// Each sub-report gets a footer path under the report's name, e.g. index 0 of
				// report Weekly gives "Weekly/sub_ftr_0_Weekly.txt".
				for(int j = 0; j < iNumRel; j++)
				{
					sRelNum = Integer.toString(j);
					sFooterFile = "sub_ftr_" + sRelNum + "_" + ceRepName + ".txt";
					JSONObject rprtObj = new JSONObject();
					rprtObj.put( "name",reportMgr.getSubReportAttributeValue(aNodes[j], "NAME"));
					rprtObj.put("relation", reportMgr.getSubReportAttributeValue(aNodes[j], "RELATION"));
					rprtObj.put("relation_def", reportMgr.getSubReportAttributeValue(aNodes[j], "NAME"));
					rprtObj.put("def_type", getRelationType(reportMgr.getSubReportAttributeValue(aNodes[j], "TYPE")));
					rprtObj.put("main_template","");
					rprtObj.put("header_template","");
					rprtObj.put("attr_template","");
					rprtObj.put("image_template","");
					rprtObj.put("group_template","");
					rprtObj.put("auto_attr_template", "");
					rprtObj.put("footer_template", ceRepName + "/" + sFooterFile);
					rprtObj.put("attributes", reportMgr.GetSubReportAttrs(aNodes[j], false));
					rprtObj.put("group_by", "");
					rprtObj.put("sort_order", reportMgr.GetSubReportSortAttrs(aNodes[j]));
					rprtObj.put("custom_wslet", "");
					rprtObj.put("xml_content", "");
					rprtObj.put("span_attr_template", "");
					rprtObj.put("label_template", "");
					rprtObj.put("auto_label_template", "");
					aSubRpts.add(rprtObj);
				}
			}
			
			
			
			jReport.put("sub_reports", aSubRpts);
		
		try
		{
			// The parent folder is looked up only when a listbox id is given; callers that pass
			// null get no "folder" key.
			if (sListBoxId != null)
			{
				CcmApi api = new CcmApi();
				UserInfo uInfo = api.GetUserInfo(token);
				FolderMgr folderMgr = FolderMgr.getInstance(uInfo);

				String sParentFolder = folderMgr.getParentFolderWithReadSecurity(aCfg.getConfigFileType(), sListBoxId,
						ceRepName);
				jReport.put("folder", (sParentFolder == null) ? "" : sParentFolder);
			}
			return jReport;
		}
		catch (ChangeSecurityException ce) {
			throw ce;
		}
		catch (Exception e)
		{
			log.error("Could not parse report data.", e);
			return jReport;
		}		
	}


	/**
	 * Builds the JSON form of a relational report entry, resolving its template's onload action,
	 * its query definition and one definition per relation, all through the profile scope chosen
	 * by setCfg. A missing query or sub-report definition records an error and returns the partly
	 * filled object, leaving the caller's fatal check to decide what happens.
	 */
	private JSONObject ParseReportOpt(String sListBoxId, ConfigEntry ceObj)
	{
		JSONObject jReport = new JSONObject();
		int defType = 0;
		try
		{
			jReport.put("name",ceObj.GetName());
			jReport.put("template", ceObj.GetRptTemplate());

			// Establish onload action for relational report and relational
			// query.
			ConfigEntry ceTemp = null;
			// The onload action is an empty string when the report has no template or the template
			// cannot be found; only the missing query or relation definitions are treated as
			// errors.
			if (ceObj.GetRptTemplate().length() > 0)
			{
				if ((ceTemp = PTUtility.getSystemData().GetTemplateItem(ceObj.GetRptTemplate(), token, profileScope,
						this.ptError)) == null)
				{
					if (log.isDebugEnabled())
						log.debug("Could not Find Template Definition: " + ceObj.GetRptTemplate());

					jReport.put("onload_action","");
				}
				else
					jReport.put("onload_action", ceTemp.GetLoadAction());
			}
			else {
				jReport.put("onload_action","");
			}

			JSONObject queryData = new JSONObject();
			// A report without a query name still gets a "query" key, holding an empty object.
			if (ceObj.GetQuery().length() > 0)
			{

				if ((ceTemp = PTUtility.getSystemData().GetQueryItem(ceObj.GetQuery(), token, profileScope, this.ptError)) == null)
				{
					this.ptError.setGeneralError("Could not Find Query Definition: " + ceObj.GetQuery());
					return jReport;
				}
				else
				{
					queryData.put("name",ceTemp.GetName());
					queryData.put("query_string", ceTemp.GetQryString());
					queryData.put("template",ceTemp.GetQryTemplate());
					if (ceTemp.GetQryTemplate().length() > 0)
					{
						ConfigEntry ceTemp2 = PTUtility.getSystemData().GetTemplateItem(ceTemp.GetQryTemplate(), token, profileScope, this.ptError);

						if (ceTemp2 == null)
						{
							if (log.isDebugEnabled())
								log.info("Could not Find Template Definition: " + ceTemp.GetQryTemplate());

							queryData.put("onload_action","");
						}
						else
							queryData.put("onload_action",ceTemp2.GetLoadAction());
					}
					else
						queryData.put("onload_action", "");

					queryData.put( "description", ceTemp.GetDescription() );
					queryData.put( "date_last_run", ceTemp.GetDateLastRunAsStr());
					
					String promptingQueryXml = ceTemp.GetPromptingQueryXml();
					// prompting_query is set only for a non-null, non-empty value.
					if (promptingQueryXml != null && !promptingQueryXml.equals(""))
					{
						queryData.put("prompting_query", promptingQueryXml);
					}
					
					List<String> databases = ceTemp.getDatabases();
					JSONArray dbArray = new JSONArray(databases.size());
					dbArray.addAll(databases);
					
					// The databases key is left out when the query has no databases.
					if (!databases.isEmpty())
						queryData.put("databases", dbArray);
				}
			}
				
			jReport.put("query", queryData);
			jReport.put("export_form",ceObj.GetExportForm());
			jReport.put("max_query",ceObj.GetMaxQuery());
			jReport.put("max_string",ceObj.GetMaxString());
			jReport.put("description",ceObj.GetDescription());

			jReport.put( "incremental",ceObj.getIncremental());
			jReport.put( "increment_size",ceObj.getIncrementSize());
			jReport.put("style", ceObj.getStyle());

			jReport.put("custom_display_order", ceObj.getCustomDisplayOrder());
			jReport.put("image_path", ceObj.getImagePath());

			JSONArray aSubRpts = new JSONArray();
			
			// Relations are read by index until GetRelationType returns a value that is not
			// positive; if types at 0 and 1 are positive and at 2 is not, two sub-reports are
			// built.
			for (int i = 0; (defType = ceObj.GetRelationType(i)) > 0; i++)
			{
				JSONObject rprtObj = new JSONObject();
				ConfigEntry ceRel = null;

				rprtObj.put("relation", ceObj.GetRelationName(i));
				rprtObj.put("relation_def",  ceObj.GetRelationDef(i));
				// A type other than object, task or problem leaves ceRel null, which the check
				// below treats as a missing definition.
				switch (defType)
				{
					case PTUtility.id_OBJECT:
						ceRel = PTUtility.getSystemData().GetObjectItem(ceObj.GetRelationDef(i), token, profileScope, this.ptError);
						break;
					case PTUtility.id_TASK:
						ceRel = PTUtility.getSystemData().GetTaskItem(ceObj.GetRelationDef(i), token, profileScope, this.ptError);
						break;
					case PTUtility.id_PROBLEM:
						ceRel = PTUtility.getSystemData().GetProblemItem(ceObj.GetRelationDef(i), token, profileScope, this.ptError);
						break;
				}
				if (ceRel == null)
				{
					this.ptError.setGeneralError("Could not Find Sub-Report Definition: " + ceObj.GetRelationDef(i));
					return jReport;
				}

				rprtObj.put("def_type",defType);
				rprtObj.put("name", ceRel.GetName());
				rprtObj.put("main_template", ceRel.GetMainTemplate());
				rprtObj.put("header_template", ceRel.GetHdrTemplate());
				rprtObj.put("attr_template", ceRel.GetAttrTemplate());
				rprtObj.put("image_template", ceRel.GetImgTemplate());
				rprtObj.put("group_template", ceRel.GetGroupTemplate());
				rprtObj.put("auto_attr_template", ceRel.GetAutoAttrTemplate());
				rprtObj.put("footer_template", ceRel.GetFtrTemplate());
				rprtObj.put("attributes", ceRel.GetAttrsList(PTUtility.getSystemData().GetDelimiter()));
				rprtObj.put("group_by", ceRel.GetGroupBy());
				rprtObj.put("sort_order", ceRel.GetSortOrderList(PTUtility.getSystemData().GetDelimiter()));
				rprtObj.put("custom_wslet", ceRel.GetCustomWslet());
				rprtObj.put("xml_content", ceRel.GetXmlContent());
				rprtObj.put("span_attr_template", ceRel.GetSpanAttrTemplate());
				rprtObj.put("label_template", ceRel.GetLabelTemplate());
				rprtObj.put("auto_label_template", ceRel.GetAutoLabelTemplate());
				aSubRpts.add(rprtObj);
			}
			jReport.put("sub_reports", aSubRpts);
		
	        // Reports built from a list carry their parent folder, looked up with read security; a
	        // null folder becomes an empty string.
	        if (sListBoxId != null)
	        {
	        	CcmApi api = new CcmApi();
	    		UserInfo uInfo = api.GetUserInfo(token);
	    		FolderMgr folderMgr = FolderMgr.getInstance(uInfo);
	    		
				String sParentFolder = folderMgr.getParentFolderWithReadSecurity(aCfg.getConfigFileType(), sListBoxId, ceObj.GetName());
				jReport.put("folder", (sParentFolder == null)? "" : sParentFolder);
	        }
			return jReport;
		}
		catch (ChangeSecurityException ce) {
			throw ce;
		}
		catch (Exception e)
		{
			log.error("Could not parse report data.", e);
			return jReport;
		}
    }
	
	/**
	 * Builds the positional-array form of one report: [0] name, [1] template, [2] query, [3]-[6]
	 * export form, limits and description, [7] sub-reports, [8]-[12] paging, style, display order
	 * and image path. [1] stays an empty array when there is no template name, and [2] when there
	 * is no query name. A missing query or sub-report definition returns null. Lookups use the
	 * overloads without a profile scope.
	 */
	private String ParseReport(String sIdentifier, ConfigEntry ceObj)
	{
		try
		{
			StringBuilder data = new StringBuilder();
			
			data.append(sIdentifier);
			data.append(" = new Array(); //REPORT DATA");
			data.append(PTUtility.Line_Separator);
			
			data.append(sIdentifier);
			data.append("[0] = ");
			data.append(StringUtils.valueToJSString(ceObj.GetName()));
			data.append("; //NAME");
			data.append(PTUtility.Line_Separator);
			
			data.append(sIdentifier);
			data.append("[1] = new Array(); //REPORT TEMPLATE");
			data.append(PTUtility.Line_Separator);

			// Establish onload action for relational report and relational
			// query.
			ConfigEntry ceTemp = null;
			// When a template is named but not found, both slots are written as empty strings, so
			// [1][0] and [1][1] exist whenever a template name is set.
			if (ceObj.GetRptTemplate().length() > 0)
			{
				if ((ceTemp = PTUtility.getSystemData().GetTemplateItem(ceObj.GetRptTemplate(), token, this.ptError)) == null)
				{
					if (log.isDebugEnabled())
						log.info("Could not Find Template Definition: " + ceObj.GetRptTemplate());

					data.append(sIdentifier);
					data.append("[1][0] = ''; //NAME");
					data.append(PTUtility.Line_Separator);
					data.append(sIdentifier);
					data.append("[1][1] = ''; //ONLOAD_ACTION");
					data.append(PTUtility.Line_Separator);
				}
				else
				{
					data.append(sIdentifier);
					data.append("[1][0] = ");
					data.append(StringUtils.valueToJSString(ceTemp.GetName()));
					data.append("; //NAME");
					data.append(PTUtility.Line_Separator);
					data.append(sIdentifier);
	
					data.append("[1][1] = ");
					data.append(StringUtils.valueToJSString(ceTemp.GetLoadAction()));
					data.append("; //ONLOAD_ACTION");
					data.append(PTUtility.Line_Separator);
				}
			}
			data.append(sIdentifier);
			data.append("[2] = new Array(); //REPORT QUERY");
			data.append(PTUtility.Line_Separator);

			// A named query that cannot be found is an error, unlike a missing template, and
			// discards everything built so far.
			if (ceObj.GetQuery().length() > 0)
			{

				if ((ceTemp = PTUtility.getSystemData().GetQueryItem(ceObj.GetQuery(), token, this.ptError)) == null)
				{
					this.ptError.setGeneralError("Could not Find Query Definition: " + ceObj.GetQuery());
					return null;
				}
				else
				{
					data.append(sIdentifier);
					data.append("[2][0] = ");
					data.append(StringUtils.valueToJSString(ceTemp.GetName()));
					data.append("; //NAME");
					data.append(PTUtility.Line_Separator);

					data.append(sIdentifier);
					data.append("[2][1] = ");
					data.append(StringUtils.valueToJSString(ceTemp.GetQryString()));
					data.append("; //QRY_STRING");
					data.append(PTUtility.Line_Separator);

					data.append(sIdentifier);
					data.append("[2][2] = ");
					data.append(StringUtils.valueToJSString(ceTemp.GetQryTemplate()));
					data.append("; //QRY_TEMPLATE");
					data.append(PTUtility.Line_Separator);

					// [2][3] is always written, as an empty string when the query has no template
					// or the template is not found.
					if (ceTemp.GetQryTemplate().length() > 0)
					{
						ConfigEntry ceTemp2 = PTUtility.getSystemData().GetTemplateItem(ceTemp.GetQryTemplate(), token, this.ptError);

						if (ceTemp2 == null)
						{
							if (log.isDebugEnabled())
								log.info("Could not Find Template Definition: " + ceTemp.GetQryTemplate());

							data.append(sIdentifier);
							data.append("[2][3] = ''; //ONLOAD_ACTION");
							data.append(PTUtility.Line_Separator);
						}
						else
						{
							data.append(sIdentifier);
							data.append("[2][3] = ");
							data.append(StringUtils.valueToJSString(ceTemp2.GetLoadAction()));
							data.append("; //ONLOAD_ACTION");
							data.append(PTUtility.Line_Separator);
						}
					}
					else
					{
						data.append(sIdentifier);
						data.append("[2][3] = ''; //ONLOAD_ACTION");
						data.append(PTUtility.Line_Separator);
					}

					data.append(sIdentifier);
					data.append("[2][4] = ");
					data.append(StringUtils.valueToJSString(ceTemp.GetDescription()));
					data.append("; //DESCRIPTION");
					data.append(PTUtility.Line_Separator);

					data.append(sIdentifier);
					data.append("[2][5] = ");
					data.append(StringUtils.valueToJSString(ceTemp.GetDateLastRunAsStr()));
					data.append("; //DATE_LAST_RUN");
					data.append(PTUtility.Line_Separator);
				}
			}
			data.append(sIdentifier);
			data.append("[3] = ");
			data.append(StringUtils.valueToJSString(ceObj.GetExportForm()));
			data.append("; //EXPORT_FORM");
			data.append(PTUtility.Line_Separator);

			data.append(sIdentifier);
			data.append("[4] = ");
			data.append(StringUtils.valueToJSString(ceObj.GetMaxQuery()));
			data.append("; //MAX_QUERY");
			data.append(PTUtility.Line_Separator);

			data.append(sIdentifier);
			data.append("[5] = ");
			data.append(StringUtils.valueToJSString(ceObj.GetMaxString()));
			data.append("; //MAX_STRING");
			data.append(PTUtility.Line_Separator);

			data.append(sIdentifier);
			data.append("[6] = ");
			data.append(StringUtils.valueToJSString(ceObj.GetDescription()));
			data.append("; //DESCRIPTION");
			data.append(PTUtility.Line_Separator);

			data.append(sIdentifier);
			data.append("[7] = new Array(); //REPORT RELATIONAL SUB-REPORTS");
			data.append(PTUtility.Line_Separator);

			int i, defType;
			// Same stop rule as ParseReportOpt: iteration ends at the first index whose relation
			// type is not positive, so i numbers the sub-reports with no gaps.
			for (i = 0; (defType = ceObj.GetRelationType(i)) > 0; i++)
			{
				ConfigEntry ceRel = null;

				data.append(sIdentifier);
				data.append("[7][");
				data.append(i);
				data.append("] = new Array(); //REPORT SUB-REPORT");
				data.append(PTUtility.Line_Separator);

				data.append(sIdentifier);
				data.append("[7][");
				data.append(i);
				data.append("][0] = ");
				data.append(StringUtils.valueToJSString(ceObj.GetRelationName(i)));
				data.append("; //RELATION");
				data.append(PTUtility.Line_Separator);

				data.append(sIdentifier);
				data.append("[7][");
				data.append(i);
				data.append("][1] = ");
				data.append(StringUtils.valueToJSString(ceObj.GetRelationDef(i)));
				// The trailing script comment depends on the relation type, so the statement end
				// for [7][i][1] is written inside the switch rather than with the value.
				switch (defType)
				{
					case PTUtility.id_OBJECT:
						ceRel = PTUtility.getSystemData().GetObjectItem(ceObj.GetRelationDef(i), token, this.ptError);
						data.append("; //OBJECT_DEF");
						break;
					case PTUtility.id_TASK:
						ceRel = PTUtility.getSystemData().GetTaskItem(ceObj.GetRelationDef(i), token, this.ptError);
						data.append("; //TASK_DEF");
						break;
					case PTUtility.id_PROBLEM:
						ceRel = PTUtility.getSystemData().GetProblemItem(ceObj.GetRelationDef(i), token, this.ptError);
						data.append("; //PROBLEM_DEF");
						break;
				}
				// Returning here discards the whole report text, not only this sub-report.
				if (ceRel == null)
				{
					this.ptError.setGeneralError("Could not Find Sub-Report Definition: " + ceObj.GetRelationDef(i));
					return null;
				}
				data.append(PTUtility.Line_Separator);

				data.append(sIdentifier);
				data.append("[7][");
				data.append(i);
				data.append("][2] = ");
				data.append(defType);
				data.append("; //DEF_TYPE");
				data.append(PTUtility.Line_Separator);

				data.append(sIdentifier);
				data.append("[7][");
				data.append(i);
				data.append("][3] = ");
				data.append(StringUtils.valueToJSString(ceRel.GetName()));
				data.append("; //NAME");
				data.append(PTUtility.Line_Separator);

				data.append(sIdentifier);
				data.append("[7][");
				data.append(i);
				data.append("][4] = ");
				data.append(StringUtils.valueToJSString(ceRel.GetMainTemplate()));
				data.append("; //MAIN_TEMPLATE");
				data.append(PTUtility.Line_Separator);

				data.append(sIdentifier);
				data.append("[7][");
				data.append(i);
				data.append("][5] = ");
				data.append(StringUtils.valueToJSString(ceRel.GetHdrTemplate()));
				data.append("; //HDR_TEMPLATE");
				data.append(PTUtility.Line_Separator);

				data.append(sIdentifier);
				data.append("[7][");
				data.append(i);
				data.append("][6] = ");
				data.append(StringUtils.valueToJSString(ceRel.GetAttrTemplate()));
				data.append("; //ATTR_TEMPLATE");
				data.append(PTUtility.Line_Separator);

				data.append(sIdentifier);
				data.append("[7][");
				data.append(i);
				data.append("][7] = ");
				data.append(StringUtils.valueToJSString(ceRel.GetImgTemplate()));
				data.append("; //IMG_TEMPLATE");
				data.append(PTUtility.Line_Separator);

				data.append(sIdentifier);
				data.append("[7][");
				data.append(i);
				data.append("][8] = ");
				data.append(StringUtils.valueToJSString(ceRel.GetGroupTemplate()));
				data.append("; //GROUP_TEMPLATE");
				data.append(PTUtility.Line_Separator);

				data.append(sIdentifier);
				data.append("[7][");
				data.append(i);
				data.append("][9] = ");
				data.append(StringUtils.valueToJSString(ceRel.GetAutoAttrTemplate()));
				data.append("; //AUTO_ATTR_TEMPLATE");
				data.append(PTUtility.Line_Separator);

				data.append(sIdentifier);
				data.append("[7][");
				data.append(i);
				data.append("][10] = ");
				data.append(StringUtils.valueToJSString(ceRel.GetFtrTemplate()));
				data.append("; //FTR_TEMPLATE");
				data.append(PTUtility.Line_Separator);

				data.append(sIdentifier);
				data.append("[7][");
				data.append(i);
				data.append("][11] = ");
				data.append(StringUtils.valueToJSString(ceRel.GetAttrsList(PTUtility.getSystemData().GetDelimiter())));
				data.append("; //ATTRS");
				data.append(PTUtility.Line_Separator);

				data.append(sIdentifier);
				data.append("[7][");
				data.append(i);
				data.append("][12] = ");
				data.append(StringUtils.valueToJSString(ceRel.GetGroupBy()));
				data.append("; //GROUP_BY");
				data.append(PTUtility.Line_Separator);

				data.append(sIdentifier);
				data.append("[7][");
				data.append(i);
				data.append("][13] = ");
				data.append(StringUtils.valueToJSString(ceRel.GetSortOrderList(PTUtility.getSystemData().GetDelimiter())));
				data.append("; //SORT_ORDER");
				data.append(PTUtility.Line_Separator);

				data.append(sIdentifier);
				data.append("[7][");
				data.append(i);
				data.append("][14] = ");
				data.append(StringUtils.valueToJSString(ceRel.GetCustomWslet()));
				data.append("; //CUSTOM_WSLET");
				data.append(PTUtility.Line_Separator);

				data.append(sIdentifier);
				data.append("[7][");
				data.append(i);
				data.append("][15] = ");
				data.append(StringUtils.valueToJSString(ceRel.GetXmlContent()));
				data.append("; //XML_CONTENT");
				data.append(PTUtility.Line_Separator);

				data.append(sIdentifier);
				data.append("[7][");
				data.append(i);
				data.append("][16] = ");
				data.append(StringUtils.valueToJSString(ceRel.GetSpanAttrTemplate()));
				data.append("; //SPAN_ATTR_TEMPLATE");
				data.append(PTUtility.Line_Separator);

				data.append(sIdentifier);
				data.append("[7][");
				data.append(i);
				data.append("][17] = ");
				data.append(StringUtils.valueToJSString(ceRel.GetLabelTemplate()));
				data.append("; //LABEL_TEMPLATE");
				data.append(PTUtility.Line_Separator);

				data.append(sIdentifier);
				data.append("[7][");
				data.append(i);
				data.append("][18] = ");
				data.append(StringUtils.valueToJSString(ceRel.GetAutoLabelTemplate()));
				data.append("; //AUTO_LABEL_TEMPLATE");
				data.append(PTUtility.Line_Separator);

			} //End For

			data.append(sIdentifier);
			data.append("[8] = ");
			// The incremental flag is emitted as the quoted string "true" or "false", not a
			// boolean literal.
			data.append(StringUtils.valueToJSString(Boolean.toString(ceObj.getIncremental())));
			data.append("; //INCREMENTAL");
			data.append(PTUtility.Line_Separator);

			data.append(sIdentifier);
			data.append("[9] = ");
			data.append(StringUtils.valueToJSString(ceObj.getIncrementSize()));
			data.append("; //INCREMENT SIZE");
			data.append(PTUtility.Line_Separator);

			data.append(sIdentifier);
			data.append("[10] =");
			data.append(StringUtils.valueToJSString(ceObj.getStyle()));
			data.append("; //STYLE");
			data.append(PTUtility.Line_Separator);

			data.append(sIdentifier);
			data.append("[11] =");
			data.append(StringUtils.valueToJSString(ceObj.getCustomDisplayOrder()));
			data.append("; //CUSTOM DISPLAY ORDER");
			data.append(PTUtility.Line_Separator);

			data.append(sIdentifier);
			data.append("[12] =");
			data.append(StringUtils.valueToJSString(ceObj.getImagePath()));
			data.append("; //IMAGE PATH");
			data.append(PTUtility.Line_Separator);

			return data.toString();
		}
		catch (Exception e)
		{
			this.ptError.setGeneralError("Could not Parse Report Data");
			return null;
		}
	}

	/**
	 * Builds a list as an object with a name and an elements array; every element's name is the
	 * list's own name and its value is one list item, e.g. list STATES with values a and b gives
	 * elements[0] {name "STATES", value "a"} and elements[1] {name "STATES", value "b"}.
	 */
	private String ParseListOpt(ConfigEntry ceObj, String sJSIdentifier)
	{
		try
		{
			StringBuilder data = new StringBuilder("");
			
			int iListSize;
			
			// A failure to read the size is treated as an empty list, so only the name and an
			// empty elements array are emitted.
			try
			{
				iListSize = ceObj.SizeValues();
			}
			catch (Exception eErr)
			{
				iListSize = 0;
			}
			
			data.append("var " + sJSIdentifier + " = new Object(); //LIST OF LISTS" + PTUtility.Line_Separator);
			
			data.append(sJSIdentifier);
			data.append(".name = unescape(\"");
			data.append(PTUtility.escape16(ceObj.GetName()));
			data.append("\");");
			data.append(PTUtility.Line_Separator);
			
			data.append(sJSIdentifier);
			data.append(".elements = new Array();");
			data.append(PTUtility.Line_Separator);
			
			for(int i = 0; i < iListSize; i++)
			{
				data.append(sJSIdentifier + ".elements[" + i + "]");
				data.append(" = new Object()");
				data.append(PTUtility.Line_Separator);
				
				data.append(sJSIdentifier + ".elements[" + i + "]");
				data.append(".name = unescape(\"");
				data.append(PTUtility.escape16(ceObj.GetName()));
				data.append("\");");	
				data.append(PTUtility.Line_Separator);
				
				data.append(sJSIdentifier + ".elements[" + i + "]");
				data.append(".value = unescape(\"");
				data.append(PTUtility.escape16(ceObj.GetValuebyIndex(i)));
				data.append("\");");
				data.append(PTUtility.Line_Separator);
			}
			return data.toString();
		}
		catch (Exception e)
		{
			this.ptError.appendMessage("Could not Parse Data");
			this.ptError.setGeneralError();
			log.error(e);
			return null;
		}
	}
	
	
	/**
	 * Builds a list as an object keyed by its filtered name, holding an array of the escaped
	 * values in configured order.
	 */
	private String ParseList(ConfigEntry ceObj, String sJSIdentifier)
	{
		int i;
		try
		{
			int iListSize;
			StringBuilder data = new StringBuilder("");
			try
			{
				iListSize = ceObj.SizeValues();
			}
			catch (Exception eErr)
			{
				iListSize = 0;
			}

			data.append("var " + sJSIdentifier + " = new Object(); //LIST OF LISTS" + PTUtility.Line_Separator);
			//Build Multi-Attributed Array
			String sListName = PTUtility.jsIdentifierFilter(ceObj.GetName());
			data.append(sJSIdentifier);
			data.append("[\"");
			data.append(sListName);
			data.append("\"] = new Array(); //LIST");
			data.append(PTUtility.Line_Separator);
			for (i = 0; i < iListSize; i++)
			{
				data.append(sJSIdentifier);
				data.append("[\"");
				data.append(sListName);
				data.append("\"][" + i + "] = unescape(\"");
				data.append(PTUtility.escape16(ceObj.GetValuebyIndex(i)));
				data.append("\"); //LIST NAME");
				data.append(PTUtility.Line_Separator);
			}
			return data.toString();
		}
		catch (Exception e)
		{
			this.ptError.appendMessage("Could not Parse Data");
			this.ptError.setGeneralError();
			log.error(e);
			return null;	
		}
	}
    
    /**
     * The entry's values name other value listboxes; each one is resolved in the current profile
     * and becomes an element with its own name and value/label elements. Any name that cannot be
     * resolved records an error and discards the whole output.
     */
    private String ParseValueListboxOpt(ConfigEntry ceObj, String sJSIdentifier)
    {
    	int i;
    	try
    	{
    		int iListSize;
    		StringBuilder data = new StringBuilder("");
    		try
    		{
    			iListSize = ceObj.SizeValues();
    		}
    		catch(Exception eErr)
    		{
    			iListSize = 0;
    		}
    		data.append("var "); data.append(sJSIdentifier); data.append(" = new Object(); //LIST OF VALUELISTBOXES"); data.append(PTUtility.Line_Separator);
    		//Build Multi-Attributed Array

    		data.append(sJSIdentifier);
			data.append(".name = unescape(\"");
			data.append(PTUtility.escape16(ceObj.GetName()));
			data.append("\");");	
			data.append(PTUtility.Line_Separator);
			data.append(sJSIdentifier);
			data.append(".elements = new Array();");
			data.append(PTUtility.Line_Separator);
			
    		for (i = 0; i < iListSize; i++)
    		{

    			String sSOFName = ceObj.GetValuebyIndex(i);
    			ConfigEntry ceList = aCfg.GetValueListBoxEntry(sSOFName);

   				if(ceList == null)
   				{
   					ptError.appendMessage("Could not Parse ValueListbox Data");
   					ptError.setGeneralError();
   					return null;
   				}
    			// Only used for START_HERE, whose nested elements are filled from the user's
    			// submit forms.
    			String sIndexer = sJSIdentifier + ".elements[" + i + "].elements";

    			data.append(sJSIdentifier);
    			data.append(".elements[" + i + "] = new Object();");
    			data.append(PTUtility.Line_Separator);

    			data.append(sJSIdentifier);
				data.append(".elements[" + i + "].name = unescape(\"");
				data.append(PTUtility.escape16(ceList.GetName()));
				data.append("\");");	
				data.append(PTUtility.Line_Separator);

				data.append(sJSIdentifier);
				data.append(".elements[" + i + "].elements = new Array();");
				data.append(PTUtility.Line_Separator);

    			// For START_HERE the nested entries are written as two-slot arrays [value, label]
    			// by getValidSubmitsListboxes, not as objects with value and label as in the loop
    			// below.
    			if(ceList.GetName().equalsIgnoreCase("START_HERE"))
    				data.append(getValidSubmitsListboxes(parseSubmitValues(), sIndexer));
    			else
    			{
    				int iEntrySize;

					try
					{
						iEntrySize = ceList.SizeValues();
					}
					catch (Exception eErr)
					{
						iEntrySize = 0;
					}

					for (int j = 0 ; j < iEntrySize; j++)
					{
						data.append(sJSIdentifier);
		    			data.append(".elements[" + i + "].elements[" + j + "] = new Object();");
		    			data.append(PTUtility.Line_Separator);
		    			
						data.append(sJSIdentifier);
		    			data.append(".elements[" + i + "].elements[" + j + "].value = unescape(\"");
  	    				data.append(PTUtility.escape16(ceList.GetValuebyIndex(j)));
 	    				data.append("\");");
  	    				data.append(PTUtility.Line_Separator);
  	    			
  	    				data.append(sJSIdentifier);
		    			data.append(".elements[" + i + "].elements[" + j + "].label = unescape(\"");
 	    				data.append(PTUtility.escape16(ceList.GetLabelbyIndex(j)));
 	    				data.append("\");");
 	    				data.append(PTUtility.Line_Separator);
					}
    			}
    		}
			return data.toString();
    	}
    	catch (Exception e)
    	{
   			this.ptError.appendMessage("Could not Parse Data");
   			this.ptError.setGeneralError();
   			log.error(e);
   			return null;	  		
		}    	
    }
    
    /**
     * Like the Opt variant, but keyed by each value listbox's filtered name. Each entry is a
     * three-slot array [value, label, web type], sorted by HtmlOption order rather than
     * configuration order.
     */
    private String ParseValueListbox(ConfigEntry ceObj, String sJSIdentifier)
    {
    	int i;
    	try
    	{
    		int iListSize;
    		StringBuilder data = new StringBuilder("");
    		try
    		{
    			iListSize = ceObj.SizeValues();
    		}
    		catch(Exception eErr)
    		{
    			iListSize = 0;
    		}
    		data.append("var "); data.append(sJSIdentifier); data.append(" = new Object(); //LIST OF VALUELISTBOXES"); data.append(PTUtility.Line_Separator);
    		//Build Multi-Attributed Array
    		String sLifecycleFlag = (String) getGlobalParam("LIFECYCLE_FLAG");
    		// NO_REPORT_SUBSTITUTION turns the lifecycle mapping off; otherwise, with lifecycle
    		// DEV, the list REPORTABLE_ATTRIBUTES_DEV is emitted under the key
    		// REPORTABLE_ATTRIBUTES.
    		String sNoLifecycleFlag = (String) getLocalParam("NO_REPORT_SUBSTITUTION");
    		if(sNoLifecycleFlag != null)
    			sLifecycleFlag = null;
    		
    		for (i = 0; i < iListSize; i++)
    		{

    			String sSOFName = ceObj.GetValuebyIndex(i);
    			ConfigEntry ceList = aCfg.GetValueListBoxEntry(sSOFName);

   				if(ceList == null)
   				{
   					ptError.appendMessage("Could not Parse ValueListbox Data");
   					ptError.setGeneralError();
   					return null;
   				}
   				String sListName;
   				if(sLifecycleFlag != null && sLifecycleFlag.length() > 0 && !sLifecycleFlag.equals("NO_ACTION"))
   				{
	   				// Lifecycles grab _LifecycleName attributes.
					if(ceList.GetName().equals("REPORTABLE_ATTRIBUTES_" + sLifecycleFlag))
	   					sListName = PTUtility.jsIdentifierFilter("REPORTABLE_ATTRIBUTES");
	   				else
	   					sListName = PTUtility.jsIdentifierFilter(ceList.GetName());
	   			}
	   			else
	   				sListName = PTUtility.jsIdentifierFilter(ceList.GetName());

    			// Dot access on this identifier reaches the same property that the bracket form
    			// below creates, so entries land in that array.
    			String sIndexer = sJSIdentifier + "." + sListName;

    			data.append(sJSIdentifier);
    			data.append("[\"");
    			data.append(sListName);
    			data.append("\"] = new Array(); //VALUELISTBOX");
    			data.append(PTUtility.Line_Separator);

       			if(ceList.GetName().equalsIgnoreCase("START_HERE"))
    				data.append(getValidSubmitsListboxes(parseSubmitValues(), sIndexer));
    			else
    			{
    				int iEntrySize;

    				try
    				{
    					iEntrySize = ceList.SizeValues();
    				}
    				catch(Exception eErr)
    				{
    					iEntrySize = 0;
    				}
    				List<HtmlOption> options = new ArrayList<HtmlOption>(iEntrySize);
    				
    				for(int j = 0; j < iEntrySize; j++)
    					options.add(new HtmlOption(ceList.GetLabelbyIndex(j), ceList.GetValuebyIndex(j)));
    				
    				// Entries are sorted with HtmlOption's natural ordering, so index j reflects
    				// the sorted position, not the configured one.
    				Collections.sort(options);
    				int j = 0;
    		        for (HtmlOption option : options)
    		        {
    		        	
    		        	// The web type comes from the attribute entry for each value; a value with
    		        	// no attribute entry throws on the next use and the catch discards the
    		        	// whole output.
    		        	AttributeEntry attEntry = PTUtility.getSystemData().getAttributeEntry(option.getValue());
    		        	data.append(sIndexer);data.append("["); data.append(j); data.append("] = new Array(); //A VALUELISTBOX ENTRY"); data.append(PTUtility.Line_Separator);
    		        	data.append(sIndexer); data.append("["); data.append(j); data.append("][0] = unescape(\"");
    		        	data.append(PTUtility.escape16(option.getValue()));
    		        	data.append("\"); //VALUE"); data.append(PTUtility.Line_Separator);
    		        	data.append(sIndexer); data.append("["); data.append(j); data.append("][1] = unescape(\"");
    		        	data.append(PTUtility.escape16(option.getText()));
    		        	data.append("\"); //LABEL"); data.append(PTUtility.Line_Separator);
    		        	data.append(sIndexer); data.append("["); data.append(j); data.append("][2] = unescape(\"");
    		        	data.append(PTUtility.escape16(attEntry.getWebType()));
    		        	data.append("\"); //WEBTYPE"); data.append(PTUtility.Line_Separator);
    		        	j++;
    		        }
    			}
    		}

			return data.toString();
    	}
    	catch (Exception e)
    	{
   			this.ptError.appendMessage("Could not Parse Data");
   			this.ptError.setGeneralError();
   			log.error(e);
   			return null;	  		
		}    	
    }

	/**
	 * Single value listbox as an object with name and value/label elements; no "var" is written
	 * here because doRun prefixes it.
	 */
	private String ParseValueListboxOpt(String sJSIdentifier, ConfigEntry ceList)
    {
    	int i;
    	try
    	{
    		StringBuilder data = new StringBuilder("");
			
			data.append(sJSIdentifier);
			data.append(" = new Object(); //A VALUELISTBOX");
			data.append(PTUtility.Line_Separator);
			
			data.append(sJSIdentifier);
			data.append(".name = unescape(\"");
			data.append(PTUtility.escape16(ceList.GetName()));
			data.append("\");");	
			data.append(PTUtility.Line_Separator);
			
			data.append(sJSIdentifier);
			data.append(".elements = new Array();");
			data.append(PTUtility.Line_Separator);

			int iListSize;
			try
			{
				iListSize = ceList.SizeValues();
			}
			catch (Exception eErr)
			{
				iListSize = 0;
			}
			
			for(i = 0; i < iListSize; i++)
			{			
				String index = Integer.toString(i);
				
				data.append(sJSIdentifier);
				data.append(".elements[");
				data.append(index);
				data.append("] = new Object();");
				data.append(PTUtility.Line_Separator);
				
				data.append(sJSIdentifier);
	    		data.append(".elements[");
	    		data.append(index);
	    		data.append("].value = unescape(\"");
	    		data.append(PTUtility.escape16(ceList.GetValuebyIndex(i)));
	    		data.append("\");");
	    		data.append(PTUtility.Line_Separator);
	    		
	    		data.append(sJSIdentifier);
	    		data.append(".elements[");
	    		data.append(index);
	    		data.append("].label = unescape(\"");
	    		data.append(PTUtility.escape16(ceList.GetLabelbyIndex(i)));
	    		data.append("\");");
	    		data.append(PTUtility.Line_Separator);
			}
			return data.toString();
    	}
    	catch (Exception e)
    	{
   			this.ptError.appendMessage("Could not Parse Data");
   			this.ptError.setGeneralError();
   			log.error(e);
   			return null;	  		
		}    	
    }
	
	/**
	 * Single value listbox as an array of [value, label] pairs in configured order; doRun prefixes
	 * "var".
	 */
	private String ParseValueListbox(String sJSIdentifier, ConfigEntry ceList)
    {
    	int i;
    	try
    	{
    		StringBuilder data = new StringBuilder("");
			
			data.append(sJSIdentifier);
			data.append(" = new Array(); //A VALUELISTBOX");
			data.append(PTUtility.Line_Separator);
			
			int iListSize;
			try
			{
				iListSize = ceList.SizeValues();
			}
			catch (Exception eErr)
			{
				iListSize = 0;
			}
			
			for(i = 0; i < iListSize; i++)
			{			
				String index = Integer.toString(i);
				
				data.append(sJSIdentifier);
				data.append("["); data.append(index); data.append("] = new Array(); //A LISTBOX ENTRY"); data.append(PTUtility.Line_Separator);
				
				data.append(sJSIdentifier);
				data.append("["); data.append(index); data.append("][0] = unescape(\"");
				data.append(PTUtility.escape16(ceList.GetValuebyIndex(i)));
				data.append("\"); //VALUE"); data.append(PTUtility.Line_Separator);
	    		
	    		data.append(sJSIdentifier);
	    		data.append("["); data.append(index); data.append("][1] = unescape(\"");
	    		data.append(PTUtility.escape16(ceList.GetLabelbyIndex(i)));
	    		data.append("\"); //LABEL"); data.append(PTUtility.Line_Separator);
			}
			return data.toString();
    	}
    	catch (Exception e)
    	{
   			this.ptError.appendMessage("Could not Parse Data");
   			this.ptError.setGeneralError();
   			log.error(e);
   			return null;	  		
		}    	
    }
    
    /**
     * The list's values name listboxes; each one becomes an element holding its entries for the
     * current database. With bIsLoadUser the value is the trimmed entry and the text its display
     * name from the LDAP cache; otherwise the value is the entry's index, e.g. entries High and
     * Low give elements[1] {value: 1, text: "Low"}.
     */
    private String ParseListboxOpt(ConfigEntry ceList, String sJSIdentifier, boolean bIsLoadUser)
    {
    	try
    	{
    		StringBuilder data = new StringBuilder("");
			int iListSize;

			try
			{
				iListSize = ceList.SizeValues();
			}
			catch (Exception eErr)
			{
				iListSize = 0;
			}
			
			data.append("var "); data.append(sJSIdentifier); data.append(" = new Object(); //LIST OF LISTBOXES"); data.append(PTUtility.Line_Separator);
			
			data.append(sJSIdentifier);
			data.append(".name = unescape(\"");
			data.append(PTUtility.escape16(ceList.GetName()));
			data.append("\");");	
			data.append(PTUtility.Line_Separator);
			
			data.append(sJSIdentifier);
			data.append(".elements = new Array();");
			data.append(PTUtility.Line_Separator);
			
			for(int i = 0; i < iListSize; i++)
    		{
				String index = Integer.toString(i);
				String sSOFName = ceList.GetValuebyIndex(i);
				ConfigEntry ceObj = aCfg.GetListBoxEntry(sSOFName);
				int iEntrySize;
				
				if(ceObj == null)
				{
					ptError.appendMessage("Could not Parse Listbox Data");
   					ptError.setGeneralError();
   					return null;
				}

				data.append(sJSIdentifier);
				data.append(".elements["); data.append(index); data.append("] = new Object(); //LISTBOX"); data.append(PTUtility.Line_Separator);
				
				data.append(sJSIdentifier);
				data.append(".elements[");
				data.append(index);
				data.append("].name = unescape(\"");
				data.append(PTUtility.escape16(ceObj.GetName()));
				data.append("\");");	
				data.append(PTUtility.Line_Separator);
				
				data.append(sJSIdentifier);
				data.append(".elements[");
				data.append(index);
				data.append("].elements = new Array();");
				data.append(PTUtility.Line_Separator);
				
				try
				{
					// Listbox entries are counted per database, while the outer list is not.
					iEntrySize = ceObj.SizeValues(database);
				}
				catch (Exception eErr)
				{
					iEntrySize = 0;
				}
				
				for(int j = 0; j < iEntrySize; j++)
				{
					String sNumber = Integer.toString(j);
					
					data.append(sJSIdentifier);
					data.append(".elements[");
					data.append(index);
					data.append("].elements[");
					data.append(sNumber);
					data.append("] = new Object();");
					data.append(PTUtility.Line_Separator);
					if (bIsLoadUser)
					{
						data.append(sJSIdentifier);
						data.append(".elements[");
						data.append(index);
						data.append("].elements[");
						data.append(sNumber);
						data.append("].value = unescape(\"");
						data.append(PTUtility.escape16(ceObj.GetValuebyIndex(database, j).trim()));
						data.append("\");");
						data.append(PTUtility.Line_Separator);
						
						data.append(sJSIdentifier);
						data.append(".elements[");
						data.append(index);
						data.append("].elements[");
						data.append(sNumber);
						data.append("].text = unescape(\"");
						data.append(PTUtility.escape16(LdapCacheService.getUserDisplayName(ceObj.GetValuebyIndex(database, j).trim())));
						data.append("\");");
						data.append(PTUtility.Line_Separator);
					}
					else
					{
						data.append(sJSIdentifier);
						data.append(".elements[");
						data.append(index);
						data.append("].elements[");
						data.append(sNumber);
						data.append("].value = ");
						data.append(sNumber);
						data.append(";");
						data.append(PTUtility.Line_Separator);
						
						data.append(sJSIdentifier);
						data.append(".elements[");
						data.append(index);
						data.append("].elements[");
						data.append(sNumber);
						data.append("].text = unescape(\"");
						data.append(PTUtility.escape16(ceObj.GetValuebyIndex(database, j).trim()));
						data.append("\");");
						data.append(PTUtility.Line_Separator);
					}
				}
    		}
			return data.toString();
    	}
    	catch (Exception e)
    	{
   			this.ptError.appendMessage("Could not Parse Data");
   			this.ptError.setGeneralError();
   			log.error(e);
   			return null;	  		
		}
    }

    /**
     * Keyed variant of ParseListboxOpt: each listbox becomes an array under its filtered name,
     * with [value, text] pairs following the same bIsLoadUser rule.
     */
    private String ParseListbox(ConfigEntry ceList, String sJSIdentifier, boolean bIsLoadUser)
    {
    	try
    	{
    		StringBuilder data = new StringBuilder("");
			int iListSize;

			try
			{
				iListSize = ceList.SizeValues();
			}
			catch (Exception eErr)
			{
				iListSize = 0;
			}
			
			data.append("var "); data.append(sJSIdentifier); data.append(" = new Object(); //LIST OF LISTBOXES"); data.append(PTUtility.Line_Separator);
			
			for(int i = 0; i < iListSize; i++)
    		{
				String sSOFName = ceList.GetValuebyIndex(i);
				ConfigEntry ceObj = aCfg.GetListBoxEntry(sSOFName);
				int iEntrySize;
				
				if(ceObj == null)
				{
					ptError.appendMessage("Could not Parse Listbox Data");
   					ptError.setGeneralError();
   					return null;
				}
				String sListName = PTUtility.jsIdentifierFilter(ceObj.GetName());
				String sIndexer = sJSIdentifier + "." + sListName;

				data.append(sJSIdentifier);
				data.append("[\"");
				data.append(sListName);
				data.append("\"] = new Array(); //LISTBOX");
				data.append(PTUtility.Line_Separator);
							
				try
				{
					iEntrySize = ceObj.SizeValues(database);
				}
				catch (Exception eErr)
				{
					iEntrySize = 0;
				}
				
				for(int j = 0; j < iEntrySize; j++)
				{
					String sNumber = Integer.toString(j);
					
					data.append(sIndexer);
					data.append("[");
					data.append(sNumber);
					data.append("] = new Array(); //A LISTBOX ENTRY");
					data.append(PTUtility.Line_Separator);
					
					if(bIsLoadUser)
					{
						data.append(sIndexer);
						data.append("[");
						data.append(sNumber);
						data.append("][0] = unescape(\"");
						data.append(PTUtility.escape16(ceObj.GetValuebyIndex(database, j).trim()));
						data.append("\"); //VALUE");
						data.append(PTUtility.Line_Separator);
						
						data.append(sIndexer);
						data.append("[");
						data.append(sNumber);
						data.append("][1] = unescape(\"");
						data.append(PTUtility.escape16(LdapCacheService.getUserDisplayName(ceObj.GetValuebyIndex(database, j).trim())));
						data.append("\"); //TEXT");
						data.append(PTUtility.Line_Separator);
					}
					else
					{
						data.append(sIndexer);
						data.append("[");
						data.append(sNumber);
						data.append("][0] = ");
						data.append(sNumber);
						data.append("; //VALUE");
						data.append(PTUtility.Line_Separator);
						
						data.append(sIndexer);
						data.append("[");
						data.append(sNumber);
						data.append("][1] = unescape(\"");
						data.append(PTUtility.escape16(ceObj.GetValuebyIndex(database, j).trim()));
						data.append("\"); //TEXT");
						data.append(PTUtility.Line_Separator);
					}
				}
    		}
			return data.toString();
    	}
    	catch (Exception e)
    	{
   			this.ptError.appendMessage("Could not Parse Data");
   			this.ptError.setGeneralError();
   			log.error(e);
   			return null;	  		
		}
    }

	/**
	 * Single listbox as an array of objects whose value is the index and text the trimmed entry
	 * for the current database; doRun prefixes "var".
	 */
	private String ParseListboxOpt(String sJSIdentifier, ConfigEntry ceList)
    {
    	try
    	{
    		StringBuilder data = new StringBuilder("");
			int iListSize;

			data.append(sJSIdentifier);
			data.append(" = new Array(); //A LISTBOX");
			data.append(PTUtility.Line_Separator);
			
			try
			{
				iListSize = ceList.SizeValues(database);
			}
			catch (Exception eErr)
			{
				iListSize = 0;
			}
			
			for(int i = 0; i < iListSize; i++)
    		{
				String sNumber = Integer.toString(i);
				
				data.append(sJSIdentifier);
				data.append("["); data.append(sNumber); data.append("] = new Object();"); data.append(PTUtility.Line_Separator);
				
				data.append(sJSIdentifier);
				data.append("[");
				data.append(sNumber);
				data.append("].value = ");
				data.append(sNumber);
				data.append(";");
				data.append(PTUtility.Line_Separator);
				
				data.append(sJSIdentifier);
				data.append("[");
				data.append(sNumber);
				data.append("].text = unescape(\"");
				data.append(PTUtility.escape16(ceList.GetValuebyIndex(database, i).trim()));
				data.append("\");");
				data.append(PTUtility.Line_Separator);
    		}
			return data.toString();
    	}
    	catch (Exception e)
    	{
   			this.ptError.appendMessage("Could not Parse Data");
   			this.ptError.setGeneralError();
   			log.error(e);
   			return null;	  		
		}
    }
    
	/**
	 * Single listbox as an array of [index, trimmed text] pairs for the current database.
	 */
	private String ParseListbox(String sJSIdentifier, ConfigEntry ceList)
    {
    	try
    	{
    		StringBuilder data = new StringBuilder("");
			int iListSize;

			data.append(sJSIdentifier);
			data.append(" = new Array();"); data.append(PTUtility.Line_Separator);
			
			try
			{
				iListSize = ceList.SizeValues(database);
			}
			catch (Exception eErr)
			{
				iListSize = 0;
			}
			
			for(int i = 0; i < iListSize; i++)
    		{
				String sNumber = Integer.toString(i);
				
				data.append(sJSIdentifier);
				data.append("["); data.append(sNumber); data.append("] = new Array(); //A LISTBOX ENTRY"); data.append(PTUtility.Line_Separator);
				
				data.append(sJSIdentifier);
				data.append("["); data.append(sNumber); data.append("][0] = "); data.append(sNumber); data.append("; //VALUE"); data.append(PTUtility.Line_Separator);
				
				data.append(sJSIdentifier);
				data.append("["); data.append(sNumber); data.append("][1] = unescape(\"");
				data.append(PTUtility.escape16(ceList.GetValuebyIndex(database, i).trim()));
				data.append("\"); //TEXT");
				data.append(PTUtility.Line_Separator);
    		}
			return data.toString();
    	}
    	catch (Exception e)
    	{
   			this.ptError.appendMessage("Could not Parse Data");
   			this.ptError.setGeneralError();
   			log.error(e);
   			return null;	  		
		}
    }
	
	/**
	 * Positional form of one query: [0] query string, [1] template name, [2] name, [3]
	 * description, [4] onload action, [5] date last run. [4] is an empty string when there is no
	 * template or it is not found.
	 */
	private String ParseQuery(String sIdentifier, ConfigEntry ceObj)
	{
		try
		{
			StringBuilder data = new StringBuilder();
			data.append(sIdentifier);
			data.append(" = new Array(); //QUERY DATA");
			data.append(PTUtility.Line_Separator);
			
			data.append(sIdentifier);
			data.append("[0] = ");
			data.append(StringUtils.valueToJSString(ceObj.GetQryString()));
			data.append("; //QRY_STRING");
			data.append(PTUtility.Line_Separator);
			
			data.append(sIdentifier);
			data.append("[1] = ");
			data.append(StringUtils.valueToJSString(ceObj.GetQryTemplate()));
			data.append("; //QRY_TEMPLATE");
			data.append(PTUtility.Line_Separator);
			
			data.append(sIdentifier);
			data.append("[2] = ");
			data.append(StringUtils.valueToJSString(ceObj.GetName()));
			data.append("; //NAME");
			data.append(PTUtility.Line_Separator);
	
			data.append(sIdentifier);
			data.append("[3] = ");
			data.append(StringUtils.valueToJSString(ceObj.GetDescription()));
			data.append("; //DESCRIPTION");
			data.append(PTUtility.Line_Separator);
	
			//Establish onload action for relational report and relational query.
			ConfigEntry ceTemp = null;
			
			if(ceObj.GetQryTemplate().length()>0)
			{
				if((ceTemp = PTUtility.getSystemData().GetTemplateItem(ceObj.GetQryTemplate(), token, this.ptError)) == null)
				{
					if(log.isDebugEnabled())
						log.info("Could not Find Template Definition: " + ceObj.GetQryTemplate());
	
					data.append(sIdentifier);
					data.append("[4] = ''; //ONLOAD_ACTION");
					data.append(PTUtility.Line_Separator);
				}
				else
				{
					data.append(sIdentifier);
					data.append("[4] = ");
					data.append(StringUtils.valueToJSString(ceTemp.GetLoadAction()));
					data.append("; //ONLOAD_ACTION");
					data.append(PTUtility.Line_Separator);
				}
			}
			else {
				data.append(sIdentifier);
				data.append("[4] = ''; //ONLOAD_ACTION");
				data.append(PTUtility.Line_Separator);
			}
			data.append(sIdentifier);
			data.append("[5] = ");
			data.append(StringUtils.valueToJSString(ceObj.GetDateLastRunAsStr()));
			data.append("; //DATE_LAST_RUN");
			data.append(PTUtility.Line_Separator);
			return data.toString();

		}
		catch (Exception e)
		{
			this.ptError.setGeneralError("Could not Parse Query Data");
			return null;
		}
	}

	/**
	 * JSON form of one query; the folder lookup, which can throw a read-permission failure, runs
	 * only when a list name is given.
	 */
	private JSONObject ParseQueryOpt(String listName, ConfigEntry ceObj)
	{
		JSONObject queryData = new JSONObject();
		try
		{
			queryData.put("query_string",ceObj.GetQryString());
			queryData.put("template",ceObj.GetQryTemplate());
			queryData.put("name",ceObj.GetName());
			queryData.put("description",ceObj.GetDescription());
			//Establish onload action for relational report and relational query.
			ConfigEntry ceTemp = null;
			
			if(ceObj.GetQryTemplate().length()>0)
			{
				if((ceTemp = PTUtility.getSystemData().GetTemplateItem(ceObj.GetQryTemplate(), token, this.ptError)) == null)
				{
					if(log.isDebugEnabled())
						log.info("Could not Find Template Definition: " + ceObj.GetQryTemplate());
	
					queryData.put("onload_action", "");
				}
				else
					queryData.put("onload_action", ceTemp.GetLoadAction());
			}
			else
			{
				queryData.put("onload_action", "");
			}
			queryData.put("date_last_run", ceObj.GetDateLastRunAsStr());
			String promptingQueryXml = ceObj.GetPromptingQueryXml();
			// Any value other than the empty string passes this test, including null.
			if (!"".equals(promptingQueryXml))
			{
				queryData.put("prompting_query", promptingQueryXml);
			}
			List<String> databases = ceObj.getDatabases();
			JSONArray dbArray = new JSONArray(databases.size());
			dbArray.addAll(databases);
			if(!databases.isEmpty())
				queryData.put("databases", dbArray);
			
			if (listName != null)
			{
				CcmApi api = new CcmApi();
	    		UserInfo uInfo = api.GetUserInfo(token);
	    		FolderMgr folderMgr = FolderMgr.getInstance(uInfo);
			
				String sParentFolder = folderMgr.getParentFolderWithReadSecurity(aCfg.getConfigFileType(), listName, ceObj.GetName());
				queryData.put("folder", (sParentFolder == null)? "" : sParentFolder);
			}
			
			return queryData;

		}
		catch (ChangeSecurityException ce) {
			throw ce;
		}
		catch (Exception e)
		{
			this.ptError.setGeneralError("Could not Parse Query Data");
			return queryData;
		}
	}
	
	/**
	 * Builds a list of queries the same way as the report list: entries sorted, names missing from
	 * the profile logged and skipped, a fatal error returning null, the optimized JSON array
	 * assigned over the initial [], and folder arrays appended.
	 */
	private String ParseQuery(String listName, ConfigEntry ceObj, String sJSIdentifier, boolean bIsOptimized)
    {
		try
		{
			StringBuilder data = new StringBuilder();
			
			data.append("var "); data.append(sJSIdentifier); data.append(" = [];"); data.append(PTUtility.Line_Separator);
			// enforce an alphabetical sort
			ceObj.sortValuesCaseInsensitive();
			JSONArray queries = new JSONArray();
			int iListSize = ceObj.SizeValues();
			
			for(int i = 0; i < iListSize; i++)
			{
				String sQryName = ceObj.GetValuebyIndex(i);
				ConfigEntry rObj = aCfg.GetQueryEntry(sQryName);

				if(rObj == null)
				{
					log.info("Cannot find the query entry '" + sQryName + "'.");
				}
				else
				{
					if (bIsOptimized)
					{
						try
						{
							// Unreadable queries are left out of the JSON array.
							queries.add(ParseQueryOpt(listName, rObj));
						}
						catch(ChangeSecurityException ce) {
							//ignore this object no read access
						}
					}
					else
						data.append(ParseQuery(sJSIdentifier + "[" + i + "]", rObj));

	    			if(this.ptError.isFatalError())
	    			{
	    				this.ptError.setGeneralError("Could not Parse Query");
	    				return null;
	    			}
				}
			}
			if(bIsOptimized)
				data.append(sJSIdentifier + " = " + queries.serialize() + ";" + PTUtility.Line_Separator);
			
			data.append(sJSIdentifier);
			data.append(".readable_folders = ");
			data.append(getJsArrayOfFolders(listName, true));
			data.append(";");
			data.append(PTUtility.Line_Separator);
		
			String sAllFolder = getJsArrayOfFolders(listName, false);
			data.append(sJSIdentifier);
			data.append(".writable_folders = ");
			data.append(sAllFolder);
			data.append(";");
			data.append(PTUtility.Line_Separator);
			
			data.append(sJSIdentifier);
			data.append(".folders = ");
			data.append(sAllFolder);
			data.append(";");
			data.append(PTUtility.Line_Separator);				
			
			return data.toString();
		}
		catch (Exception e)
		{
			this.ptError.setGeneralError("Could not Parse Data");
			log.error(e);
			return null;
		}
    }

	/**
	 * Fetches the user's valid submit forms once per request: a FormData already stored in the
	 * VALID_CREATES_USER global parameter is reused, otherwise it is fetched and stored there.
	 * Returns the forms as text from DbUtils, or null on failure after recording an error.
	 */
	private String parseSubmitValues()
	{
		FormData fdSubmitForms = null;

		try
		{
			if (getGlobalParam("VALID_CREATES_USER") != null)
			{
				fdSubmitForms = (FormData) getGlobalParam("VALID_CREATES_USER");
			}
			else
			{
				fdSubmitForms = new FormData();
				boolean bSuccess = new ChangeApi(this.ptError).ccmGetCRProcessInfo(token, user, null, null, null,
						"VALID_CREATES_USER", fdSubmitForms);

				// A false return and a fatal ptError are both failures, and neither caches the
				// FormData.
				if (!bSuccess)
				{
					log.error("Failed to get submit forms. Check Accent logs for more details");
					this.ptError.setGeneralError(PTUtility.getStringProvider().getResourceString("failedToGetValidSubmits"));
					return null;
				}

				if (this.ptError.isFatalError())
				{
					log.error("Failed to get submit forms. Check Accent logs for more details");
					this.ptError.setGeneralError(PTUtility.getStringProvider().getResourceString("failedToGetValidSubmits"));
					return null;
				}
				// Caching lets several START_HERE lists in one request share a single fetch.
				addGlobalParam("VALID_CREATES_USER", fdSubmitForms);
			}
		}
		catch (Exception e)
		{
			log.info("Failed to get submit forms. Check Accent logs for more details");
			this.ptError.setGeneralError(PTUtility.getStringProvider().getResourceString("failedToGetValidSubmits"));
			return null;
		}
		
		return DbUtils.getCRProcessData(fdSubmitForms, "VALID_CREATES_USER", false, false);
	}
	
	private String getValidSubmitsListboxes(String sSubmitForms, String sJSIdentifier)
	{
		return getValidSubmitsListboxes(sSubmitForms, sJSIdentifier, false);
	}
	
	/**
	 * Parses "value:label" pairs separated by "|", e.g. "a:Alpha|b:Beta" gives ident[0] =
	 * ["a","Alpha"] and ident[1] = ["b","Beta"]; only the first colon splits, so "a:b:c" gives
	 * value a and label "b:c". bOneBased starts at index 1, leaving slot 0 free. A null input or
	 * an entry without a colon throws, and the catch returns "" for the whole list.
	 */
	private String getValidSubmitsListboxes(String sSubmitForms, String sJSIdentifier, boolean bOneBased)
	{
		StringTokenizer st = null;
		int iTokens = 0;
		
		try
		{
			StringBuilder data = new StringBuilder("");

			st = new StringTokenizer(sSubmitForms, "|");
			iTokens = st.countTokens();

			// StringTokenizer never returns empty tokens, so zero tokens means an empty or
			// separator-only string, which gives empty output.
			if (iTokens == 0)
				return data.toString();

			for (int i = 0; i < iTokens; i++)
			{
				String sEntry = st.nextToken();
				String index;
				
				if(bOneBased)
					index = Integer.toString(i + 1);
				else
					index = Integer.toString(i);
				
				if((sEntry == null) || (sEntry.length() == 0))
					continue;
	
				int iColon = sEntry.indexOf(":");
	
				data.append(sJSIdentifier);
				data.append("[");
				data.append(index);
				data.append("] = new Array(); //A VALUELISTBOX ENTRY");
				data.append(PTUtility.Line_Separator);
				
				data.append(sJSIdentifier); data.append("[");
				data.append(index);
				data.append("][0] = unescape(\"");
				data.append(PTUtility.escape16(sEntry.substring(0, iColon)));
				data.append("\"); //VALUE"); data.append(PTUtility.Line_Separator);
				
				data.append(sJSIdentifier);
				data.append("[");
				data.append(index);
				data.append("][1] = unescape(\"");
				data.append(PTUtility.escape16(sEntry.substring(iColon + 1)));
				data.append("\"); //LABEL");
				data.append(PTUtility.Line_Separator);
			}
			
			return data.toString();
		}
		catch (Exception e)
		{
			log.debug(e.getMessage(), e);
			return "";
		}
	}
	
	/**
	 * Builds the START_HERE value listbox: slot 0 is the first value and label of the system
	 * profile's START_HERE entry, then the submit forms from slot 1. No "var" is written, and
	 * doRun adds none on this path. Any failure returns an empty string.
	 */
	private String getValidSubmitsListbox(String sSubmitForms, String sJSIdentifier)
	{		
		try
		{
			StringBuilder data = new StringBuilder("");
			ConfigEntry ceList = PTUtility.getSystemData().GetValueListBoxEntry("START_HERE");
			
			data.append(sJSIdentifier);
			data.append(" = new Array(); //A VALUELISTBOX");
			data.append(PTUtility.Line_Separator);
			
			data.append(sJSIdentifier);
			data.append("[0] = new Array(); //A LISTBOX ENTRY");
			data.append(PTUtility.Line_Separator);
			
			data.append(sJSIdentifier);
			data.append("[0][0] = unescape(\"");
			data.append(PTUtility.escape16(ceList.GetValuebyIndex(0)));
			data.append("\"); //VALUE");
			data.append(PTUtility.Line_Separator);
			
			data.append(sJSIdentifier);
			data.append("[0][1] = unescape(\"");
			data.append(PTUtility.escape16(ceList.GetLabelbyIndex(0)));
			data.append("\"); //LABEL");
			data.append(PTUtility.Line_Separator);
			
			data.append(getValidSubmitsListboxes(sSubmitForms, sJSIdentifier, true));
			
			return data.toString();
		}
		catch (Exception e)
		{
			log.error(e);
			return "";
		}
	}

	/**
	 * Determine what type of control was requested
	 *
	 * @return The type of control requested
	 */
	private int getControlType()
	{
		// Identify Type of Data structure requested.
		if ((String) getLocalParam("CCM_ONLOAD_DATA") != null)
			return PTUtility.id_ONLOAD_DATA;
		// Order sets precedence when several parameters are present, e.g. both CCM_QUERY and
		// CCM_LISTBOX give the query type; -1 means none was found.
		if ((String) getLocalParam("CCM_REPORT") != null)
			return PTUtility.id_REPORT;
		else if ((String) getLocalParam("CCM_QUERY") != null)
			return PTUtility.id_QUERY;
		else if ((String) getLocalParam("CCM_LISTBOX") != null)
			return PTUtility.id_LISTBOX;
		else if ((String) getLocalParam("CCM_VALUELISTBOX") != null)
			return PTUtility.id_VALUELISTBOX;
		else if ((String) getLocalParam("CCM_DATALISTBOX") != null)
			return PTUtility.id_DATALISTBOX;
		else
			return -1;
	}

	/**
	 * Returns the readable or writable folders of a list for the current user as serialized JSON
	 * array text. A user-info failure is wrapped as FolderOperationException, so callers handle a
	 * single exception type; a serialization failure yields an empty string.
	 */
	private String getJsArrayOfFolders(String sListBoxId, boolean bOnlyReadable) throws FolderOperationException
	{
		UserInfo uInfo = null;
		try
		{
			CcmApi api = new CcmApi();
			uInfo = api.GetUserInfo(token);
		}
		catch (CcmApiException e)
		{
			throw new FolderOperationException("Failed to get UserInfo: " + e.getMessage(), e);
		}
		FolderMgr folderMgr = FolderMgr.getInstance(uInfo);
		
		java.util.List<String> folders = null;
		if (bOnlyReadable)
			folders = folderMgr.getReadableFolderList(aCfg.getConfigFileType(),sListBoxId);
		else
			folders = folderMgr.getWritableFolderList(aCfg.getConfigFileType(),sListBoxId);
		JSONArray jsa = new JSONArray();
		jsa.addAll(folders);
		String serialized = null;
		try
		{
			serialized = jsa.serialize();
		}
		catch (IOException ioe)
		{
			serialized = "";
		}
		return serialized;
	}
}
