/*
 * Turns listbox configuration into browser-ready output for one request: JavaScript arrays and
 * functions for reloading and dependent listboxes, HTML OPTION lists, a JSON array of valid
 * values, an ancestors array, or a "true"/"false" external flag. doRun first copies context data,
 * the placeholder, the prompting query definition and the dependency rules from the request into
 * fields. It then picks one generator from whichever local parameter is present. The generators
 * and the read-only and dependency helpers read those fields, so they only give meaningful results
 * after doRun has set them. Problems are recorded on the shared PTError, and a fatal error at the
 * end turns the result into null.
 */
package com.torlavex.cs.wslet;

import com.ibm.json.java.JSONArray;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.ListboxValues;
import com.torlavex.cs.config.MissingConfigEntryException;
import com.torlavex.cs.process.ListboxDependencies;
import com.torlavex.cs.report.Placeholder;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ContextData;
import com.torlavex.cs.util.NameValueBean;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.PromptingQueryDef;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.ListIterator;

import org.apache.log4j.Logger;

/**
 * Generates the listbox arrays, scripts and HTML options.
 */
public class PTListBox extends Wslet {
	final static Logger log = Logger.getLogger(PTListBox.class);

	/**
	 * Local parameter whose value is handed unchanged to the HTML rendering calls of the
	 * CCM_LISTBOX mode as their append argument.
	 */
	public static final String APPEND_LISTBOX = "APPEND_LISTBOX";
	
	/**
	 * Names of local parameters; the first one found by getControlType, in its fixed order,
	 * selects the mode, and its value is the attribute to process.
	 */
	public static final String OPT_RELOAD = "OPT_RELOAD";
	public static final String OPT_DEP_LISTS = "OPT_DEP_LISTS";
	public static final String OPT_DEP_FUNCTION = "OPT_DEP_FUNCTION";
	public static final String IS_EXTERNAL = "IS_EXTERNAL";
    public static final String GET_ANCESTORS_ARRAY = "GET_ANCESTORS_ARRAY";
	
	public static final String VALID_VALUES = "VALID_VALUES";
	
	/**
	 * Mode codes returned by getControlType for the options above and matched by the switch in
	 * doRun.
	 */
	public static final int OPT_id_RELOAD = 10003;
	public static final int OPT_id_DEP_LISTS = 10032;
	public static final int OPT_id_DEP_FUNCTION = 10033;
	public static final int id_IS_EXTERNAL = 10034;
	public static final int id_GET_ANCESTORS_ARRAY = 10035;
	
	public static final int id_VALID_VALUES = 10036;

	/**
	 * System configuration loaded once per instance; every listbox, data listbox and list entry
	 * lookup falls back to it or uses it directly.
	 */
	private final ConfigFile ptDS;
	/**
	 * Null when the request has no context data or it is empty, and the helpers below treat null
	 * as "nothing on the form".
	 */
	private ContextData contextData;
	/**
	 * When set and attribute based, its attribute replaces the requested name; when set but not
	 * attribute based, most generators return only an empty stub.
	 */
	private Placeholder placeholder;
	private PromptingQueryDef promptingQueryDef;
	/**
	 * Parent and child relations between listbox attributes, used to find a listbox's parent when
	 * choosing which values to show.
	 */
	private ListboxDependencies listboxDependencies;

	public PTListBox() {
		ptDS = PTUtility.getSystemData().GetPTDataStruct();
		contextData = null;
		placeholder = null;
		promptingQueryDef = null;
		listboxDependencies = null;
	}

	/**
	 * Entry point for one request; without a PT_ERROR object, or once it already holds a fatal
	 * error, it returns null straight away. Otherwise the per-request fields are filled before any
	 * generator runs, because every helper reads them. Every branch leaves ret as "" when its
	 * parameter is missing, so the final fatal-error check decides whether the caller sees that
	 * empty text or null.
	 */
	@Override
	protected String doRun() {
		String attr = null; 
		ConfigFile localUDS = null;
		String ret = "";

		PTError error = (PTError) getGlobalParam("PT_ERROR");
		if (error == null || error.isFatalError())
			return null;
		
		// Empty context data is normalized to null so later code needs only one null test.
		contextData = (ContextData) getGlobalParam("CONTEXT_DATA");
		if (contextData == null || contextData.size() == 0) 
			contextData = null;
		placeholder = (Placeholder) getGlobalParam("PLACEHOLDER");
		promptingQueryDef = (PromptingQueryDef) getGlobalParam("PROMPTING_QUERY_DEF");
		listboxDependencies = PTUtility.getCRProcessSecurity().getListboxDependencies();

		// The mode comes from the first matching local parameter; -1 falls to the default branch.
		switch (getControlType()) {
		case PTUtility.id_RELOAD:
			// A missing attribute name records a general error and leaves ret as the empty string.
			if ((attr = (String) getLocalParam("RELOAD")) == null) {
				log.info("PTListBox: RELOAD: Invalid Attribute Name");
				error.setGeneralError("Cannot Identify the Chosen Attribute");
				attr = null;
			} else
				ret = ParseListbox(attr, error, localUDS);
			break;
		case PTUtility.id_DEP_LISTS:
			if ((attr = (String) getLocalParam("DEP_LISTS")) == null) {
				log.info("PTListBox: DEP_LISTS: Invalid Attribute Name");
				error.setGeneralError("Cannot Identify the Chosen Attribute");
				attr = null;
			} else
				ret = ParseDepList(attr, error, localUDS);
			break;
		case PTUtility.id_DEP_FUNCTION:
			ConfigEntry le = null;
			String form;
			if ((attr = (String) getLocalParam("DEP_FUNCTION")) == null) {
				log.info("PTListBox: DEP_FUNCTION: Invalid Attribute Name");
				error.setGeneralError("Cannot Identify the Chosen Attribute");
				attr = null;
			} else if ((form = (String) getLocalParam("DEP_FORM")) == null) {
				log.info("PTListBox: DEP_FORM: Invalid Form Name");
				error.setGeneralError("Cannot Identify the Form");
				form = null;
			} else
				ret = ParseDepFunction(attr, form, error, localUDS);
			break;
		case OPT_id_RELOAD:
			if ((attr = (String) getLocalParam(OPT_RELOAD)) == null) {
				log.info("PTListBox: " + OPT_RELOAD + ": Invalid Attribute Name");
				error.setGeneralError("Cannot Identify the Chosen Attribute");
				attr = null;
			} else
				ret = OPT_ParseListbox(attr, error, localUDS);
			break;
		case OPT_id_DEP_LISTS:
			if ((attr = (String) getLocalParam(OPT_DEP_LISTS)) == null) {
				log.info("PTListBox: " + OPT_DEP_LISTS + ": Invalid Attribute Name");
				error.setGeneralError("Cannot Identify the Chosen Attribute");
				attr = null;
			} else
				ret = OPT_ParseDepList(attr, error, localUDS);
			break;
		case OPT_id_DEP_FUNCTION:
			if ((attr = (String) getLocalParam(OPT_DEP_FUNCTION)) == null) {
				log.info("PTListBox: " + OPT_DEP_FUNCTION + ": Invalid Attribute Name");
				error.setGeneralError("Cannot Identify the Chosen Attribute");
				attr = null;
			} else
				ret = OPT_ParseDepFunction(attr, error, localUDS);
			break;
        // Produces a script that builds the ancestors array for the named attribute.
        case id_GET_ANCESTORS_ARRAY:
            String attribute;
            if ((attribute = (String) getLocalParam(GET_ANCESTORS_ARRAY)) == null) {
                log.info("PTListbox: " + GET_ANCESTORS_ARRAY + ": Missing attribute name.");
                error.setGeneralError(PTUtility.getSystemData().getResourceString("missingListboxAttribute"));
            } else {
                ret = getAncestorsArray(attribute);
            }
            break;
		case id_IS_EXTERNAL:
			if ((attr = (String) getLocalParam(IS_EXTERNAL)) == null) {
				log.info("PTListbox: " + IS_EXTERNAL +": Missing attribute name.");
				error.setGeneralError(PTUtility.getSystemData().getResourceString("missingListboxAttribute"));
			} else {
				// The boolean is returned as the text "true" or "false".
				ret = Boolean.toString(isExternalListbox(attr, error, localUDS));
			}
			break;
		// Renders the HTML OPTION list of one listbox, optionally preselecting the value found in
		// context data.
		case PTUtility.id_LISTBOX:
			if ((attr = (String) getLocalParam("CCM_LISTBOX")) == null) {
				error.setGeneralError("Cannot Identify the Chosen ListBox");
				attr = null;
			} else {
				String lbuser;
				String dslb = null;
				ConfigEntry listboxEntry;
				String databasepath;
				ConfigEntry dataListEntry;

				// The session token drives both the user configuration lookup and the choice of
				// database.
				String token = (String) getGlobalParam("token");
				// A CCM_DATALISTBOX name is resolved through the user's own configuration first
				// and then the system configuration, per role, to a real listbox.
				if ((dslb = (String) getLocalParam("CCM_DATALISTBOX")) != null
						&& dslb.length() > 0) {
					listboxEntry = null;
					lbuser = (String) getGlobalParam("user");
					if (lbuser != null && lbuser.length() > 0) {
						ConfigFile auxCfg=null;
						if (token !=null)
						{
							// A fatal error from loading the user configuration is cleared so the
							// request can go on; listboxEntry then stays null and the fallbacks
							// below apply.
							auxCfg = PTUtility.getSystemData().GetUserCfg(lbuser, token, error, false);
							if (error.isFatalError())
							{
								error.ClearError();						
							}
							else
							{
								// The role selects which list of the data listbox entry applies;
								// GetLists(role) gives the list name that GetListEntry then
								// resolves.
								String role = (String) getGlobalParam("role");
								dataListEntry = null;
								if (auxCfg != null)
									dataListEntry = auxCfg.GetDataListBoxEntry(dslb);
								if (dataListEntry != null)
									dataListEntry = auxCfg.GetListEntry(dataListEntry.GetLists(role));
								// The system configuration is consulted only when the user
								// configuration gave no usable entry.
								if (dataListEntry == null) {
									dataListEntry = ptDS.GetDataListBoxEntry(dslb);
									if (dataListEntry != null)
										dataListEntry = ptDS.GetListEntry(dataListEntry.GetLists(role));
								}
								if (dataListEntry != null) {
									// Only a list entry in the LISTBOX section is accepted; any
									// other section records a general error.
									switch (dataListEntry.GetSection()) {
									case PTUtility.id_LISTBOX:
										try {
											// The first value of the list entry names the
											// candidate listbox, which is kept only if it holds at
											// least one value for the chosen database.
											if (dataListEntry.SizeValues() > 0) {
												ConfigEntry lbcand = null;
												if (auxCfg != null)
													lbcand = auxCfg.GetListBoxEntry(dataListEntry.GetValuebyIndex(0));
												if (lbcand == null)
													lbcand = ptDS.GetListBoxEntry(dataListEntry.GetValuebyIndex(0));
												databasepath = pickDatabase(token);
												if (lbcand != null && lbcand.SizeValues(databasepath) > 0)
													listboxEntry = lbcand;
											}
										} catch (Exception e) {
											// Any failure here leaves listboxEntry null, so the listbox
											// is resolved from ALTERNATE_LISTBOX or the attribute
											// below.
											databasepath = "";
										}
										break;

									default:
										log.info("PTListBox: Invalid Section for 'CCM_DATALISTBOX' option");
										error.setGeneralError("Invalid Section for 'CCM_DATALISTBOX' option");
		        						break;

									}
								}
							}
						}
					}
				} else
					listboxEntry = null;

				// Any exception escaping this block, including one from a null listboxEntry, clears the
				// result and reports the listbox as unidentified.
				try {
					boolean useValueForDisplay;
					String appendLB;

					// The mere presence of CCM_USER switches the rendering to use values as
					// display text.
					useValueForDisplay = getLocalParam("CCM_USER") != null;
					appendLB = (String) this.getLocalParam(APPEND_LISTBOX);

					// Resolution order when no data listbox matched: ALTERNATE_LISTBOX, then the
					// placeholder's attribute, then the requested attribute itself.
					if (listboxEntry == null) {
						String alternateListbox = (String) getLocalParam("ALTERNATE_LISTBOX");
						if (alternateListbox != null && alternateListbox.length() > 0) {
							listboxEntry = ptDS.GetListBoxEntry(alternateListbox);
						}
						else {
							if (placeholder != null) {
								if (placeholder.isAttributeBased())
									attr = placeholder.getAttributeOrType();
								else {
									// A type-based placeholder of type CCM_LISTBOX supplies its
									// own values; break leaves the switch, skipping the database
									// lookup but not the final error check.
									if (placeholder.getAttributeOrType().equals("CCM_LISTBOX")) {
										ret = toHtmlOptions(placeholder.getListboxValues());
										break;
									}
								}
							}
							listboxEntry = ptDS.GetListBoxEntry(attr);
						}
					}

					String databasePath = pickDatabase(token);

					// Without context data nothing can be preselected, so every value for the
					// database is rendered.
					if(this.contextData == null )
					{
						ret = listboxEntry.GetValuesAsHTML(databasePath, appendLB, useValueForDisplay);
					} else {
						// Current value of this attribute in the context data; it stays "" when
						// the attribute is absent there.
						String contextDataValue="";
						try{
							FormAttribute faContext = contextData.getContextDataAttribute(attr);
							if(faContext!=null)	
								contextDataValue = faContext.getValue();
							// The attribute has no current value, so what is rendered depends on
							// whether its parent listbox has one.
							if(StringUtils.valueIsEmty(contextDataValue))
							{
								String attrParent = listboxDependencies.getParent(attr);
								ConfigEntry leParent = null;
								if(attrParent!=null) leParent = ptDS.GetListBoxEntry(attrParent);
								if(leParent!=null)
								{
									FormAttribute faParent = contextData.getContextDataAttribute(leParent.GetName());
									if(faParent!=null && StringUtils.valueIsEmty(faParent.getValue())) faParent = null;
									// Parent unset: a full list is shown when a prompting query
									// exists and the parent has not exactly one placeholder, or
									// this attribute is duplicated; otherwise only the default
									// entry. For example, zero placeholders for the parent gives
									// the full list.
									if(faParent==null)
	                                {
	                                    if( promptingQueryDef != null && 
	                                        (promptingQueryDef.getPlaceholdersByAttribute(
	                                             leParent.GetName()).size() != 1 ||
	                                         promptingQueryDef.attributeHasDuplicates(attr)) )
	                                    {
	                                        ret = listboxEntry.GetValuesAsHTML(databasePath, appendLB, useValueForDisplay); 
	                                    }
	                                    else 
	                                    {
	                                        ret = listboxEntry.GetListboxDefaultAsHTML(appendLB);
	                                    }
	                                }
									else
									{
										String parentAttrVal;
										parentAttrVal = faParent.getValue();

                                        // Parent set but this listbox is external: only the
                                        // default entry is shown.
                                        if (StringUtils.valueIsEmty(parentAttrVal) 
                                                || listboxEntry.getExternal().length() > 0)
                                        {
                                            ret = listboxEntry.GetListboxDefaultAsHTML(appendLB);
                                        }
                                        else
                                        {
										// The parent value's index in the parent listbox selects,
										// among this listbox's database dependency values, the
										// child listbox whose values are rendered.
										int parentIndex = leParent.GetValuebyString(databasePath, parentAttrVal);
										ConfigEntry leChild;
										leChild = ptDS.GetListBoxEntry(listboxEntry.GetDatabaseDepValuebyIndex(parentIndex, databasePath));
										int childStartPos = leChild.GetValuebyString(contextDataValue);
										// An exactly empty value means no entry is preselected.
										if(contextDataValue.equals("")) childStartPos=-1;
										ret = leChild.GetValuesAsHTML(childStartPos, contextDataValue, appendLB, useValueForDisplay);
                                        }
									}

								}
								else
								{
									ret = listboxEntry.GetValuesAsHTML(databasePath, appendLB, useValueForDisplay);
								}
							}
							else
							{
								// The attribute has a current value, and it is preselected in
								// whichever list is chosen below.
								String attrParent = listboxDependencies.getParent(attr);
								ConfigEntry leParent = null;
								if(attrParent!=null) leParent = ptDS.GetListBoxEntry(attrParent);
								if(leParent!=null)
								{
									FormAttribute faParent = contextData.getContextDataAttribute(leParent.GetName());
									if(faParent!=null && StringUtils.valueIsEmty(faParent.getValue())) faParent = null;
									if(faParent==null)
									{
										// Position of the current value in this listbox, passed on
										// so that entry is marked selected.
										int startPos = listboxEntry.GetValuebyString(databasePath, contextDataValue);
										ret = listboxEntry.GetValuesAsHTML(databasePath, startPos, contextDataValue, appendLB, useValueForDisplay);
									}
									else
									{
										String parentAttrVal = faParent.getValue();
										if(StringUtils.valueIsEmty(parentAttrVal))
										{
											int startPos = listboxEntry.GetValuebyString(databasePath, contextDataValue);
											ret = listboxEntry.GetValuesAsHTML(databasePath, startPos, contextDataValue, appendLB, useValueForDisplay);
										}
										else
										{
											// The parent's value picks the child listbox by index,
											// as in the empty-value branch above.
											int parentIndex = leParent.GetValuebyString(databasePath, parentAttrVal);
											ConfigEntry leChild;
											leChild = ptDS.GetListBoxEntry(listboxEntry.GetDatabaseDepValuebyIndex(parentIndex, databasePath));
											// With no child listbox for that parent position,
											// values come from the external dependent source
											// instead.
											if(leChild == null){
                                                ret = listboxEntry.getExternalDependentValuesAsHtml(contextDataValue, appendLB, useValueForDisplay);
											} else {
	    				                        int childStartPos = leChild.GetValuebyString(contextDataValue);      
												ret = leChild.GetValuesAsHTML(childStartPos, contextDataValue, appendLB, useValueForDisplay);												
						                    	}
										}
                                    }
                                }
                                else
                                {
                                    // Without a parent, an external listbox is filled from its
                                    // external source and any other one from the database, both
                                    // with the current value selected.
                                    int startPos = listboxEntry.GetValuebyString(databasePath, contextDataValue);
                                    if (listboxEntry.isExternalListbox()) {
                                        ret = listboxEntry.getExternalDependentValuesAsHtml(contextDataValue, appendLB, useValueForDisplay);
                                    } else {
                                        ret = listboxEntry.GetValuesAsHTML(databasePath, startPos, contextDataValue, appendLB, useValueForDisplay);
                                    }
                                }
							}

						}catch(ArrayIndexOutOfBoundsException aioobe){
                            log.error(aioobe.getMessage());
							int startPos = StringUtils.valueIsEmty(contextDataValue)?-1:listboxEntry.GetValuebyString(databasePath, contextDataValue);         
							ret = listboxEntry.GetValuesAsHTML(databasePath, startPos, contextDataValue, useValueForDisplay);																
						}catch(Exception e){
							ret = listboxEntry.GetValuesAsHTML(databasePath, appendLB, useValueForDisplay);
						}
					}
				} catch (Exception ex) {
					ret = null;
					log.info("PTListBox: Invalid Listbox Name: " + attr);
					error.setGeneralError(PTUtility.getSystemData().getResourceString("cannotIdentifyListbox"));
				}
			}
			break;
		// Returns the listbox's values as a JSON array string; an unknown listbox name gives an
		// empty array.
		case id_VALID_VALUES:
		{
			String thisToken = (String)getGlobalParam("token");
			String thisDb = null;
			try
			{
				// A failed database lookup leaves thisDb null, and it is passed on unchanged to
				// the size and value calls.
				thisDb = pickDatabase(thisToken);
			}
			catch (CcmApiException e)
			{ /*ignore*/	}
			
			String lbName = (String)getLocalParam(VALID_VALUES);
			ConfigEntry lbConfig = ptDS.GetListBoxEntry(lbName);
			JSONArray values = new JSONArray();
			if (lbConfig != null)
			{
				int size = lbConfig.SizeValues(thisDb);
				// A listbox with a non-empty external definition takes its values from
				// ListboxValues for the token's user; an API failure leaves the array as filled so
				// far.
				if (!"".equals(lbConfig.getExternal()))
				{
					try
					{
						CcmApi api = new CcmApi();
						UserInfo userInfo = api.GetUserInfo(thisToken);
						ListboxValues external = new ListboxValues();
						for (NameValueBean nvb : external.getListboxEntries(userInfo, lbConfig.GetName()))
						{
							values.add(nvb.getValue());
						}
					}
					catch (CcmApiException e)
					{
						//Ignore
					}
				}
				else
				{
					for (int i=0; i<size; i++)
						values.add(lbConfig.GetValuebyIndex(thisDb, i));
				}
			}
			try
			{
				// Serialization errors are rethrown unchecked, since doRun declares no checked
				// exceptions.
				ret = values.serialize();
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
			break;
		}
		// Reached when getControlType found none of its parameters.
		default:
			log.info("PTListBox: Invalid Type");
			error.setGeneralError(PTUtility.getSystemData().getResourceString("cannotIdentifyListbox"));
		}

		// A fatal error from any branch discards the output, so the caller receives null rather
		// than partial text.
		if (error.isFatalError()) {
			log.info("PTListBox: Invalid Listbox Return Value: \"" + ret + "\"");
			log.info("PTListBox: Invalid Listbox: " + attr);
			error.setGeneralError("PTListBox Wslet Failure");
			ret = null;
		}
		return ret;
	}
	
	/**
	 * Returns the values of a named listbox for the context database of the token's active user.
	 * It gives an empty list when there is no system configuration or the listbox is unknown, and
	 * propagates CcmApiException from the user lookup.
	 */
	public static List<String> getListboxValues(String token, String name) throws CcmApiException
	{
	    ConfigFile ptDataStruct = PTUtility.getSystemData().GetPTDataStruct();
	    if (ptDataStruct == null) return Collections.emptyList();
        ConfigEntry le = ptDataStruct.GetListBoxEntry(name);
        if(le == null) {
            log.error("Unknown listbox: '"+ name);
            return Collections.emptyList();
        }
        UserInfo userInfo = new CcmApi().GetActiveUserInfo(token);
        String database = userInfo.getContextDatabase();
        return le.getListboxValues(database);
    }	    

	/**
	 * Chooses the database path for value lookups. On a central server the order is the
	 * from_db_path global, then the central CR database when FROM_CENTRAL is set, then the user's
	 * context database; elsewhere it is the "database" global or else the user's database. The
	 * user info is fetched before any of these checks, so a failing lookup throws even when a
	 * parameter would supply the path.
	 */
	private String pickDatabase(String token) throws CcmApiException {
		UserInfo userInfo = new CcmApi().GetUserInfo(token);
		if (ServiceLocator.getServerTypeService().isCentralServer()) {
			String from_db_path = (String) getGlobalParam("from_db_path");
			if (from_db_path != null)
				return from_db_path;
			
			if ((String) getLocalParam("FROM_CENTRAL") != null) 
				return PTUtility.getSystemData().getCentralCrDatabase(); 
			else
				return userInfo.getContextDatabase();
		} else {
			String db = (String) getGlobalParam("database");
			return (db == null) ? userInfo.getDatabase() : db;
		}
	}

	/**
	 * First match wins in this fixed order; for example, a request carrying both CCM_LISTBOX and
	 * RELOAD is handled as a listbox request.
	 */
	private int getControlType() {
		if (getLocalParam("CCM_LISTBOX") != null)
			return PTUtility.id_LISTBOX;
		else if (getLocalParam("RELOAD") != null)
			return PTUtility.id_RELOAD;
		else if (getLocalParam("DEP_LISTS") != null)
			return PTUtility.id_DEP_LISTS;
		else if (getLocalParam("DEP_FUNCTION") != null)
			return PTUtility.id_DEP_FUNCTION;
		else if (getLocalParam(OPT_RELOAD) != null)
			return OPT_id_RELOAD;
		else if (getLocalParam(OPT_DEP_LISTS) != null)
			return OPT_id_DEP_LISTS;
		else if (getLocalParam(OPT_DEP_FUNCTION) != null)
			return OPT_id_DEP_FUNCTION;
		else if (getLocalParam(IS_EXTERNAL) != null)
			return id_IS_EXTERNAL;
		else if (getLocalParam(GET_ANCESTORS_ARRAY) != null)
            return id_GET_ANCESTORS_ARRAY;
		else if (getLocalParam(VALID_VALUES) != null)
			return id_VALID_VALUES;
		else
			return -1;
	}

	/**
	 * True only when the context data holds the attribute; the dependency scripts use it to emit
	 * code only for dependents actually on the form.
	 */
	private boolean hasDepAttr(String attrName) {
		if (contextData == null)
			return false;
		FormAttribute repositoryAttr = contextData.getContextDataAttribute(attrName);
		if (repositoryAttr == null)
			return false;
		return true;
	}
	
	/**
	 * True when there is no context data, no such attribute, no listbox entry or no dependents, or
	 * when every dependent present on the form is read-only. Dependents absent from the form are
	 * skipped, so with one dependent missing and another editable the result is false.
	 */
	private boolean AllMyChildrenAreReadOnly(String myName) {
		if (contextData == null)  //null context data means everything is read-only
			return true;
		FormData data = contextData.getContextData();
		FormAttribute mine = data.getAttribute(myName);
		if (mine == null)
			return true;
		ConfigEntry le = ptDS.GetListBoxEntry(mine.getName());
		if (le == null)
			return true;
		int count = le.SizeDepAttr();
		if(count == 0)
			return true;
		for (int i=0; i<count; i++) {
			FormAttribute faChild = data.getAttribute(le.GetDepAttrbyIndex(i));
			if (faChild == null) continue;
			if (faChild.getReadOnly()) continue;
			return false;
		}
		return true;
	}
	
	/**
	 * True when there is no context data, no parent, or the parent is absent from the form;
	 * otherwise the parent's own read-only flag.
	 */
	private boolean MyParentIsReadOnly(String myName) {
		if (contextData == null)  //null context data means everything is read-only
			return true;
		String parentName = listboxDependencies.getParent(myName);
		if (parentName == null)
			return true;
		FormData data = contextData.getContextData();
		FormAttribute faParent = data.getAttribute(parentName);
		if (faParent == null)
			return true;
		return faParent.getReadOnly();
	}

	/**
	 * Unlike the two helpers above, a missing context or attribute counts as editable here.
	 */
	private boolean ImReadOnly(String myName) {
		if (contextData == null) //without context data the listbox is treated as editable
			return false;
		FormAttribute mine = contextData.getContextDataAttribute(myName);
		if (mine != null)
			return mine.getReadOnly();
		return false;
	}
	
	/**
	 * The three tests classify a listbox by dependent-attribute count and database dependency
	 * count: 0/0 not dependent, 0/>0 leaf, >0/0 top level; a listbox with both counts above zero
	 * matches none of them.
	 */
	private boolean ImNotDependent(ConfigEntry le, String database) {
		return (le.SizeDepAttr() == 0 && le.SizeDatabaseDepValues(database) == 0);
	}
	
	private boolean ImALeaf(ConfigEntry le, String database) {
		return (le.SizeDepAttr() == 0 && le.SizeDatabaseDepValues(database) > 0);
	}

	private boolean ImATopLevel(ConfigEntry le, String database) {
		return (le.SizeDepAttr() > 0 && le.SizeDatabaseDepValues(database) == 0);
	}

	/**
	 * Emits "var RELOAD_<name> = new Array();" plus a <name>_LoadReloadList function. The function
	 * only fills the array for an editable listbox that has editable dependents, both kinds of
	 * dependency, and values; every other case gets an empty function body. For example, two
	 * values produce rL[0] and rL[1] assignments, each wrapped in unescape of the escape16 form.
	 */
	private String OPT_ParseListbox(String name, PTError error,	ConfigFile localUDS) {
		StringBuilder wret = new StringBuilder();
		String varPrefix = "RELOAD_";
		wret.append("var ").append(varPrefix).append(name).append(" = new Array();");
		wret.append(PTUtility.Line_Separator);
		String requestedAttribute = name;
		if (placeholder != null) {
			if (!placeholder.isAttributeBased()) {
				wret.append("function ").append(name).append("_LoadReloadList(){}").append(PTUtility.Line_Separator);
				return wret.toString();
			}
			requestedAttribute = placeholder.getAttributeOrType();
		}

		String ret = null;
		ConfigEntry le = null;
		try {
			// doRun always passes null here, so its lookups go to the system configuration.
			if (localUDS == null) {
				le = ptDS.GetListBoxEntry(requestedAttribute);
			} else {
				le = localUDS.GetListBoxEntry(requestedAttribute);
			}
		} catch (Exception e) {
			log.error("ParseListbox: Requested Attribute: " + requestedAttribute, e);
			error.setGeneralError(PTUtility.getSystemData().getResourceString("cannotIdentifyListboxX", requestedAttribute));
			return null;
		}
		
		try {
			// The checks below run in order and each returns the stub function as soon as it
			// applies.
			if (ImReadOnly(requestedAttribute)) {
				wret.append("function ").append(name).append("_LoadReloadList(){}").append(PTUtility.Line_Separator);
				ret = wret.toString();
				return ret;
			}
			if (AllMyChildrenAreReadOnly(requestedAttribute)) {
				wret.append("function ").append(name).append("_LoadReloadList(){}").append(PTUtility.Line_Separator);
				ret = wret.toString();
				return ret;
			}
			String token = (String) getGlobalParam("token");
			String database = pickDatabase(token);
			// A null database path from pickDatabase falls back to the user's database; a failure
			// there leaves it null.
			if (database == null) {
				try {
					CcmApi api = new CcmApi();
					UserInfo user = api.GetUserInfo(token);
					database = user.getDatabase();
				} catch (CcmApiException cae) {
				}
			}
			if (ImALeaf(le, database)) {
				wret.append("function ").append(name).append("_LoadReloadList(){}").append(PTUtility.Line_Separator);
				ret = wret.toString();
				return ret;
			}
			if (ImNotDependent(le, database)) {
				wret.append("function ").append(name).append("_LoadReloadList(){}").append(PTUtility.Line_Separator);
				ret = wret.toString();
				return ret;
			}
			if (ImATopLevel(le, database)) {
				wret.append("function ").append(name).append("_LoadReloadList(){}").append(PTUtility.Line_Separator);
				ret = wret.toString();
				return ret;
			}
			
			// A failing size lookup counts as zero values, which yields the stub function.
			int llen = 0;
			try {
				llen = le.SizeValues(database);
			} catch (Exception ex) {
			}
			
			if (llen == 0) {
				wret.append("function ").append(name).append("_LoadReloadList(){}").append(PTUtility.Line_Separator);
				ret = wret.toString();
				return ret;
			}
			wret.append("function ").append(name).append("_LoadReloadList()").append(PTUtility.Line_Separator);
			wret.append("{").append(PTUtility.Line_Separator);
			wret.append("  var rL = ").append(varPrefix).append(name).append(";").append(PTUtility.Line_Separator);
			for (int i = 0; i < llen; i++) {
				wret.append("  rL[").append(Integer.toString(i)).append("] = unescape(\"").append(PTUtility.escape16(le.GetValuebyIndex(database, i))).append("\");").append(PTUtility.Line_Separator);
			}
			wret.append("}").append(PTUtility.Line_Separator);
			ret = wret.toString();
		} catch (Exception E) {
			error.setGeneralError("Could not Parse Data");
			log.error(E);
			ret = null;
		}
		return ret;
	}

	/**
	 * Emits "var DEP_LISTS_<name> = new Array();" and a <name>_LoadDepList(lbPos) function. Its
	 * switch has one case per parent position, refilling the array with the values of the child
	 * listbox for that position. Read-only listboxes, a read-only parent, and non-dependent or
	 * top-level listboxes get an empty function.
	 */
	private String OPT_ParseDepList(String name, PTError error, ConfigFile localUDS) {
		StringBuilder wret = new StringBuilder();
		String varPrefix = "DEP_LISTS_";
		wret.append("var ").append(varPrefix).append(name).append(" = new Array();");
		wret.append(PTUtility.Line_Separator);
		
		String requestedAttribute = name;
		if (placeholder != null) {
			if (!placeholder.isAttributeBased()) {
				wret.append("function ").append(name).append("_LoadDepList(lbPos){}").append(PTUtility.Line_Separator);
				return wret.toString();
			}
			requestedAttribute = placeholder.getAttributeOrType();
		}
		
		String ret = null;
		ConfigEntry le = null;
		try {
			if (localUDS == null) {
				le = ptDS.GetListBoxEntry(requestedAttribute);
			} else {
				le = localUDS.GetListBoxEntry(requestedAttribute);
			}
		} catch (Exception E) {
			log.info("ParseDepList: Requested Attribute: " + requestedAttribute);
			log.error(E);
			error.setGeneralError(PTUtility.getSystemData().getResourceString("cannotIdentifyListboxX", requestedAttribute));
			return null;
		}
		try {
			if (ImReadOnly(requestedAttribute)) {
				wret.append("function ").append(name).append("_LoadDepList(lbPos){}").append(PTUtility.Line_Separator);
				ret = wret.toString();
				return ret;
			}
			if (MyParentIsReadOnly(requestedAttribute)) {
				wret.append("function ").append(name).append("_LoadDepList(lbPos){}").append(PTUtility.Line_Separator);
				ret = wret.toString();
				return ret;
			}

			String token = (String) getGlobalParam("token");
			String database = pickDatabase(token);
			if (database == null) {
				try {
					CcmApi api = new CcmApi();
					UserInfo user = api.GetUserInfo(token);
					database = user.getDatabase();
				} catch (CcmApiException cae) {
				}
			}
			
			if (ImNotDependent(le, database)) {
				wret.append("function ").append(name).append("_LoadDepList(lbPos){}").append(PTUtility.Line_Separator);
				ret = wret.toString();
				return ret;
			}
			if (ImATopLevel(le, database)) {
				wret.append("function ").append(name).append("_LoadDepList(lbPos){}").append(PTUtility.Line_Separator);
				ret = wret.toString();
				return ret;
			}
			
			int llen = 0;
			try {
				llen = le.SizeDatabaseDepValues(database);
			} catch (Exception ex) {
			}
			if (llen == 0) {
				wret.append("function ").append(name).append("_LoadDepList(lbPos){}").append(PTUtility.Line_Separator);
				ret = wret.toString();
				return ret;
			}
			wret.append("function ").append(name).append("_LoadDepList(lbPos)").append(PTUtility.Line_Separator);
			wret.append("{").append(PTUtility.Line_Separator);
			wret.append("  var dL = ").append(varPrefix).append(name).append(";").append(PTUtility.Line_Separator);
			// The array is emptied first so a shorter child list leaves no entries from an
			// earlier, longer one.
			wret.append("  dL.length = 0;").append(PTUtility.Line_Separator);
			wret.append("  switch(lbPos){").append(PTUtility.Line_Separator);
			for (int i = 0; i < llen; i++) {
				ConfigEntry leA;
				// Each dependency value names a child listbox; a missing child makes SizeValues
				// throw, which is caught below, leaving that case empty.
				if (localUDS == null)
					leA = ptDS.GetListBoxEntry(le.GetDatabaseDepValuebyIndex(i, database));
				else
					leA = localUDS.GetListBoxEntry(le.GetDatabaseDepValuebyIndex(i, database));
				wret.append("  case ").append(Integer.toString(i)).append(": {").append(PTUtility.Line_Separator);
				int llenA = 0;
				try {
					llenA = leA.SizeValues();
				} catch (Exception ex) {
				}
				for (int j = 0; j < llenA; j++) {
					wret.append("    dL[").append(Integer.toString(j)).append("] = unescape(\"");
					wret.append(PTUtility.escape16(leA.GetValuebyIndex(j)));
					wret.append("\");").append(PTUtility.Line_Separator);
				}
				wret.append("  } break;").append(PTUtility.Line_Separator);
			}
			// One brace closes the switch and the other the function.
			wret.append("}}").append(PTUtility.Line_Separator);
			ret = wret.toString();
		} catch (Exception E) {
			error.setGeneralError("Could not Parse Data");
			log.error(E);
			ret = null;
		}
		return ret;
	}

	/**
	 * Builds the change-handler script for a listbox: for each dependent present in the context
	 * data it reloads the dependent from its dependency list at the parent's current position, or
	 * clears it when external. A SUB_DEP_CHECK of "false" yields an empty string. With a
	 * placeholder, dependents are addressed by their placeholder pseudonyms, and a duplicated
	 * attribute stops generation.
	 */
	private String OPT_ParseDepFunction(String name, PTError error, ConfigFile localUDS) {
		StringBuilder wret = new StringBuilder();
		String reloadListboxes = (String)getGlobalParam("SUB_DEP_CHECK");
		if ("false".equalsIgnoreCase(reloadListboxes)) {
			return wret.toString();
		}
		
		boolean usePseudonymns = false;
		String originalAttrName = name;
		String requestedAttribute = name;
		if (placeholder != null) {
			if (!placeholder.isAttributeBased()) {
				return wret.toString();
			}
			requestedAttribute = placeholder.getAttributeOrType();
			if ( promptingQueryDef.attributeHasDuplicates(requestedAttribute) ) {
			    return wret.toString();
			}
			usePseudonymns = true;
		}
		String ret = null;
		ConfigEntry le = null;
		try {
			if (localUDS == null) {
				le = ptDS.GetListBoxEntry(requestedAttribute);
			} else {
				le = localUDS.GetListBoxEntry(requestedAttribute);
			}
		} catch (Exception E) {
			log.info("OPT_ParseDepFunction: Requested Attribute: " + requestedAttribute);
			log.error(E);
			error.setGeneralError(PTUtility.getSystemData().getResourceString("cannotIdentifyListboxX", requestedAttribute));
			return null;
		}

		try {
			int llen = le.SizeDepAttr();
			for (int i = 0; i < llen; i++) {
				String gOAttrName = le.GetDepAttrbyIndex(i);
				String requestedDepAttrName = gOAttrName;
				if (usePseudonymns) {
				    // A duplicated dependent attribute ends generation early, returning only what
				    // was built so far.
				    if (promptingQueryDef.attributeHasDuplicates(gOAttrName)) {
				        return wret.toString();
				    }
				    Placeholder gOPHolder = promptingQueryDef.getPlaceholderByAttribute(gOAttrName);
				    // Dependents without a placeholder in the prompting query are skipped.
				    if (gOPHolder == null) continue;
				    requestedDepAttrName = gOPHolder.getPseudonymn();
				}
				
				if (hasDepAttr(gOAttrName)) {
					wret.append(PTUtility.Line_Separator);
					wret.append("if(!CtrlUtils.isReadOnly('").append(requestedDepAttrName).append("')").append(" && CtrlUtils.webType('").append(requestedDepAttrName).append("') == 'CCM_LISTBOX')").append(PTUtility.Line_Separator).append("{").append(PTUtility.Line_Separator);
				    //an external dependent listbox is cleared; any other one is reloaded and gets the focus change
				    wret.append("\tif(!CtrlUtils.isExternal('").append(requestedDepAttrName).append("'))").append(PTUtility.Line_Separator);
	                wret.append("  \t{").append(PTUtility.Line_Separator);
	                // The position is read from the control with the name as passed in, not the
	                // placeholder's attribute.
	                wret.append("\t\tvar lbPos = CtrlUtils.getListboxPosition('").append(originalAttrName)
	                .append("', CtrlUtils.getValue('").append(originalAttrName).append("'));").append(PTUtility.Line_Separator);
	                wret.append("  \t\tCtrlUtils.loadListbox('").append(requestedDepAttrName).append("', ")
	                                       .append("CtrlUtils.getDepList('").append(requestedDepAttrName).append("', lbPos), ")
	                                       .append("CtrlUtils.isModifiedByUser('").append(originalAttrName).append("'));").append(PTUtility.Line_Separator);
	                wret.append("  \t\tCtrlUtils.listboxChangeFocus('").append(requestedDepAttrName).append("', ")
	                                       .append("CtrlUtils.isModifiedByUser('").append(originalAttrName).append("'));").append(PTUtility.Line_Separator);
	                wret.append("  \t}").append(PTUtility.Line_Separator);
	                wret.append("  \telse").append(PTUtility.Line_Separator);
	                wret.append("  \t{").append(PTUtility.Line_Separator);
	                wret.append("\t\tCtrlUtils.clearExternalDepdentListbox('").append(requestedDepAttrName).append("')").append(PTUtility.Line_Separator);
	                wret.append("  \t}").append(PTUtility.Line_Separator);
				    //end of the if listbox is external check
					wret.append("}").append(PTUtility.Line_Separator);
				}
			}
			ret = wret.toString();
		} catch (Exception E) {
			error.setGeneralError("Could not Parse Data");
			log.error(E);
			ret = null;
		}
		return ret;
	}

	/**
	 * Emits RELOAD_<name> as an array of [index, text] pairs. For example, a single value at index
	 * 0 yields RELOAD_<name>[0][0] = 0 and RELOAD_<name>[0][1] = unescape("<escape16 text>"). A
	 * non-attribute placeholder yields only the declaration.
	 */
	private String ParseListbox(String name, PTError error, ConfigFile localUDS) {
		String varPrefix = "RELOAD_";
		StringBuilder wret = new StringBuilder();
		wret.append("var ").append(varPrefix).append(name).append(" = new Array(); //LISTBOX");
		wret.append(PTUtility.Line_Separator);
		
		String requestedAttribute = name;
		if (placeholder != null) {
			if (!placeholder.isAttributeBased()) {
				return wret.toString();
			}
			requestedAttribute = placeholder.getAttributeOrType();
		}

		String ret = null;
		ConfigEntry le = null;
		try {
			if (localUDS == null) {
				le = ptDS.GetListBoxEntry(requestedAttribute);
			} else {
				le = localUDS.GetListBoxEntry(requestedAttribute);
			}
		} catch (Exception E) {
			log.info("ParseListbox: " + E.getMessage());
			log.info("ParseListbox: Requested Attribute: " + requestedAttribute);
			error.setGeneralError(PTUtility.getSystemData().getResourceString("cannotIdentifyListboxX", requestedAttribute));
			return null;
		}
		
		try {
			String token = (String) getGlobalParam("token");
			String databasePath = pickDatabase(token);
			int llen = 0;
			// A failing size lookup counts as zero values, leaving just the declaration.
			try {
				llen = le.SizeValues(databasePath);
			} catch (Exception ex) { } 

			for (int i = 0; i < llen; i++) {
				wret.append(varPrefix).append(name).append("[").append(i).append("] = new Array(); //LISTBOX ENTRY");
				wret.append(PTUtility.Line_Separator);
				wret.append(varPrefix).append(name).append("[").append(i).append("][0] = ").append(i).append("; //VALUE");
				wret.append(PTUtility.Line_Separator);
				wret.append(varPrefix).append(name).append("[").append(i).append("][1] = unescape(\"").append(PTUtility.escape16(le.GetValuebyIndex(databasePath, i))).append("\"); //TEXT");
				wret.append(PTUtility.Line_Separator);
			}
			ret = wret.toString();
		} catch (Exception E) {
			// Unlike the sibling generators, the message is appended first and the general error
			// set with no argument.
			error.appendMessage("Could not Parse Data");
			error.setGeneralError();
			log.error(E);
			ret = null;
		}
		return ret;
	}

	/**
	 * Builds calls of the form <dep>_LoadListBox(window.document.<form>.<dep>,
	 * DEP_LISTS_<dep>[<name>_ListBoxPosition(selected option text)]) followed by
	 * <dep>_ChangeFocus() for each dependent present in the context data. The early returns and
	 * the pseudonym handling match OPT_ParseDepFunction.
	 */
	private String ParseDepFunction(String name, String form, PTError error, ConfigFile localUDS) {
		StringBuilder wret = new StringBuilder();
		String reloadListboxes = (String)getGlobalParam("SUB_DEP_CHECK");
		if ("false".equalsIgnoreCase(reloadListboxes)) {
			return wret.toString();
		}
		boolean usePseudonymns = false;
		String originalAttrName = name;
		String requestedAttribute = name;
		if (placeholder != null) {
			if (!placeholder.isAttributeBased()) {
				return wret.toString();
			}
			requestedAttribute = placeholder.getAttributeOrType();
			if ( promptingQueryDef.attributeHasDuplicates(requestedAttribute) ) {
			    return wret.toString();
			}
			usePseudonymns = true;
		}
		String ret = null;
		ConfigEntry le = null;
		try {
			if (localUDS == null) {
				le = ptDS.GetListBoxEntry(requestedAttribute);
			} else {
				le = localUDS.GetListBoxEntry(requestedAttribute);
			}
		} catch (Exception E) {
			log.info("ParseDepFunction: " + E.getMessage());
			log.info("ParseDepFunction: Requested Attribute: " + requestedAttribute);
			error.setGeneralError(PTUtility.getSystemData().getResourceString("cannotIdentifyListboxX", requestedAttribute));
			return null;
		}

		try {
			int llen = le.SizeDepAttr();
			for (int i = 0; i < llen; i++) {
				String gOAttrName = le.GetDepAttrbyIndex(i);
				String requestedDepAttrName = gOAttrName;
				if (usePseudonymns) {
				    if (promptingQueryDef.attributeHasDuplicates(gOAttrName)) {
				        return wret.toString();
				    }
				    Placeholder gOPHolder = promptingQueryDef.getPlaceholderByAttribute(gOAttrName);
				    if (gOPHolder == null) continue;
				    requestedDepAttrName = gOPHolder.getPseudonymn();
				}
				if (hasDepAttr(gOAttrName)) {
					wret.append(requestedDepAttrName).append("_LoadListBox(").append("window.document.").append(form).append(".").append(requestedDepAttrName);
					wret.append(",");
					wret.append("DEP_LISTS_").append(requestedDepAttrName).append("[");
					wret.append(originalAttrName).append("_ListBoxPosition(");
					wret.append("window.document.").append(form).append(".").append(originalAttrName).append(".options[");
					wret.append("window.document.").append(form).append(".").append(originalAttrName).append(".selectedIndex");
					wret.append("].text)]);");
					wret.append(PTUtility.Line_Separator);
					wret.append(requestedDepAttrName).append("_ChangeFocus();");
					wret.append(PTUtility.Line_Separator);
				}
			}
			ret = wret.toString();
		} catch (Exception E) {
			error.setGeneralError("Could not Parse Data");
			log.error(E);
			ret = null;
		}
		return ret;
	}

	/**
	 * Emits DEP_LISTS_<name> as an object keyed by parent position. Each key holds an array of
	 * [index, text] pairs taken from the child listbox named by that position's dependency value.
	 * For example, position 1 with a child of two values gives DEP_LISTS_<name>[1][0] and [1][1],
	 * each holding its index and escaped text.
	 */
	private String ParseDepList(String name, PTError error, ConfigFile localUDS) {
		String varPrefix = "DEP_LISTS_";
		StringBuilder wret = new StringBuilder();
		wret.append("var ").append(varPrefix).append(name).append(" = new Object(); //LIST OF LISTBOXES");
		wret.append(PTUtility.Line_Separator);
		String requestedAttribute = name;
		if (placeholder != null) {
			if (!placeholder.isAttributeBased()) {
				return wret.toString();
			}
			requestedAttribute = placeholder.getAttributeOrType();
		}
		String ret = null;
		ConfigEntry le = null;
		try {
			if (localUDS == null) {
				le = ptDS.GetListBoxEntry(requestedAttribute);
			} else {
				le = localUDS.GetListBoxEntry(requestedAttribute);
			}
		} catch (Exception E) {
			log.info("ParseDepList: " + E.getMessage());
			log.info("ParseDepList: Requested Attribute: " + requestedAttribute);
			error.setGeneralError(PTUtility.getSystemData().getResourceString("cannotIdentifyListboxX", requestedAttribute));
			return null;
		}
		try {
			String token = (String) getGlobalParam("token");
			String databasePath = pickDatabase(token);
			
			int llen = 0;
			try {
				llen = le.SizeDatabaseDepValues(databasePath);
			} catch (Exception ex) {
			}

			for (int i = 0; i < llen; i++) {
				// A missing child listbox makes SizeValues throw, which is caught, so that
				// position gets an empty array.
				ConfigEntry leA = null;
				if (localUDS == null) {
					leA = ptDS.GetListBoxEntry(le.GetDatabaseDepValuebyIndex(i, databasePath));
				} else {
					leA = localUDS.GetListBoxEntry(le.GetDatabaseDepValuebyIndex(i, databasePath));
				}
				wret.append(varPrefix).append(name).append("[").append(i).append("] = new Array(); //LISTBOX");
				wret.append(PTUtility.Line_Separator);
				int llenA = 0;
				try {
					llenA = leA.SizeValues();
				} catch (Exception ex) {
				}

				for (int j = 0; j < llenA; j++) {
					wret.append(varPrefix).append(name).append("[").append(i).append("][").append(j).append("] = new Array(); //LISTBOX ENTRY");
					wret.append(PTUtility.Line_Separator);
					wret.append(varPrefix).append(name).append("[").append(i).append("][").append(j).append("][0] = ").append(j).append("; //VALUE");
					wret.append(PTUtility.Line_Separator);
					wret.append(varPrefix).append(name).append("[").append(i).append("][").append(j).append("][1] = unescape(\"");
					wret.append(PTUtility.escape16(leA.GetValuebyIndex(j))).append("\"); //TEXT");
					wret.append(PTUtility.Line_Separator);
				}
			}
			ret = wret.toString();
		} catch (Exception E) {
			error.setGeneralError("Could not Parse Data");
			log.error(E);
			ret = null;
		}

		return ret;
	}

	/**
	 * True when the listbox has a non-empty external definition. A type-based placeholder gives
	 * false; an unknown listbox records a general error and gives false.
	 */
	private boolean isExternalListbox(String name, PTError error, ConfigFile localUDS)
	{
	    if (placeholder != null) {
            if (!placeholder.isAttributeBased()) {
                return false;
            }
            name = placeholder.getAttributeOrType();
        }
	    ConfigEntry le = null;
	    try {
	        le = getListbox(name, localUDS); 
        } catch (MissingConfigEntryException ex) {
        	log.info("Cannot find requested listbox attribute: "+ name);
            error.setGeneralError(PTUtility.getSystemData().getResourceString("cannotIdentifyListboxX", name));
            return false;
        }
        return le.getExternal().length() > 0;
	}
	
    /**
     * Emits an ancestors array of {name, value} objects, in the order getAncestors returns them.
     * Each name is the real attribute. Each value is read in the browser from the control named by
     * the placeholder pseudonym when one exists, and is null when the page has no such element. A
     * type-based or duplicated placeholder attribute yields only the empty array declaration.
     */
    private String getAncestorsArray(String name) {
        StringBuilder wret = new StringBuilder(256);
        wret.append("var ancestors = new Array();").append(PTUtility.Line_Separator);
        boolean usePseudonymns = false;
        if (placeholder != null) {
            if (!placeholder.isAttributeBased()) {
                return wret.toString();
            }
            name = placeholder.getAttributeOrType();
            if (promptingQueryDef.attributeHasDuplicates(name)) {
                return wret.toString();
            }
            usePseudonymns = true;
        }
        // Reads dependencies from the same source doRun uses for its field.
        ListboxDependencies ld = PTUtility.getCRProcessSecurity().getListboxDependencies();
        List<String> ancestors = ld.getAncestors(name);
        for (int i = 0; i < ancestors.size(); i++) {
            String ancestor = ancestors.get(i);
            String ancestorName = ancestor;
            if (usePseudonymns) {
                Placeholder ancestorPlaceholder = promptingQueryDef.getPlaceholderByAttribute(ancestor);
                if (ancestorPlaceholder != null) {
                    ancestorName = ancestorPlaceholder.getPseudonymn();
                }
            }
            wret.append("ancestors[").append(i).append("] = new Object()").append(PTUtility.Line_Separator);
            wret.append("ancestors[").append(i).append("].name = \"").append(ancestor).append("\";").append(PTUtility.Line_Separator);
            wret.append("ancestors[").append(i).append("].value = ")
                .append("document.getElementById('").append(ancestorName).append("') ? ")
                .append("CtrlUtils.getValue('").append(ancestorName).append("') : null;")
                .append(PTUtility.Line_Separator);
        }
        return wret.toString();
    }
	
	/**
	 * Looks up the listbox in the given configuration or, when it is null, the system one,
	 * throwing MissingConfigEntryException instead of returning null.
	 */
	private ConfigEntry getListbox(String name, ConfigFile localUDS) throws MissingConfigEntryException {
        ConfigEntry le = null;
        if (localUDS == null) {
            le = ptDS.GetListBoxEntry(name);
        } else {
            le = localUDS.GetListBoxEntry(name);
        }
        if (le == null) {
            throw new MissingConfigEntryException("Unknown listbox.");
        }
        return le;
	}
	
	/**
	 * Appends one OPTION element: the value is written as passed, while the label is encoded with
	 * the "HTML_MARKUP_ONLY" mode. For example, value "2" with selected true starts the element
	 * with <OPTION SELECTED VALUE='2'>.
	 */
	public static void generateOption(StringBuilder wret, String value, String label, boolean selected) {
		wret.append(selected ? "<OPTION SELECTED VALUE='" : "<OPTION VALUE='");
		wret.append(value);
		wret.append("'>");
		wret.append(StringUtils.encodeString(label, "HTML_MARKUP_ONLY"));
		wret.append("</OPTION>");
	}
	
	/**
	 * The first option carries value "-1" and the system default label; each list value follows
	 * with its zero-based index as the option value. For example, ["x","y"] gives options -1, 0
	 * for x and 1 for y, because previousIndex after next is the index of the element just
	 * returned.
	 */
	private static String toHtmlOptions(List<String> values) {
		StringBuilder wret = new StringBuilder();
		
		generateOption(wret, "-1", PTUtility.getSystemData().GetListboxDefault(), false);
		
		ListIterator<String> i = values.listIterator();
		while (i.hasNext()) {
			String nextValue = i.next();
			generateOption(wret, Integer.toString(i.previousIndex()), nextValue, false);
		}
		
		return wret.toString();
	}
}
