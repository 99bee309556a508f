package com.torlavex.cs.config;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ConfigFile
{
	static final Logger log = Logger.getLogger(ConfigFile.class);
	/**
	 * volatile covers only the reference to each table, not the entries inside it.
	 */
	private volatile Hashtable cfgDataDataListBox;
	private volatile Hashtable cfgDataList;
	
	/**
	 * Method CfgDataDataListBox2String retrieves the data list box structure in the 
	 * configuration data and formats it in the standard DOT structure for export.
	 * @return The DataListBox Data in the DOT file format as a string
	 */
	public String CfgDataDataListBox2String(String fstringThinkingOfTheUsers) {
		Enumeration			em = null;
		StringBuilder		tmpString = new StringBuilder("");
		ConfigEntry			fConfigEntry = null;
		Enumeration			eKey = null;
		
		try {
			// Hashtable key enumeration has no defined order, so entries come out in whatever
			// order the table yields, which need not match the order they were added.
			em =	cfgDataDataListBox.keys();
			while (em.hasMoreElements()) {
				String key = (String) em.nextElement();
				tmpString.append("[CCM_DATALISTBOX]");
				tmpString.append("[NAME]" + key + "[/NAME]");
				
				fConfigEntry = GetDataListBoxEntry(key);
				eKey = fConfigEntry.ListKeys();
				while (eKey.hasMoreElements()) {
					String subKey = (String) (eKey.nextElement());				
					// Each sub-key is an opening tag, and its closing tag is made by dropping the
					// first character and prefixing "[/", so "[LIST]" closes as "[/LIST]". An
					// empty sub-key throws here, which lands in the catch and empties the whole
					// export.
					tmpString.append(subKey + fConfigEntry.GetListFromTag(subKey) + "[/" + subKey.substring(1,subKey.length()));
				}
				tmpString.append("[/CCM_DATALISTBOX]");				
				// The separator is written only between entries, never after the last. A single
				// entry produces no separator, and an empty table returns an empty string.
				if (em.hasMoreElements())			
					tmpString.append(fstringThinkingOfTheUsers);
			}
			
		} catch (Exception ex) {
			log.info("ConfigFile: CfgDataDataListBox2String: Export Configuration Data Error: " + ex.getMessage());
			return "";				
		}
		return tmpString.toString();
	}   	

	/**
	 * Method CfgDataList2String retrieves the list structure in the 
	 * configuration data and formats it in the standard DOT structure for export.
	 * @return The List Data in the DOT file format as a string
	 */
	public String CfgDataList2String(String fstringThinkingOfTheUsers) {
		Enumeration			em;
		StringBuilder		tmpString = new StringBuilder("");
		ConfigEntry			fConfigEntry = null;

		try {
			em =	cfgDataList.keys();
			while (em.hasMoreElements()) {
				String key = (String)(em.nextElement());
				tmpString.append("[CCM_LIST]");
				tmpString.append("[NAME]" + key + "[/NAME]");
		
				fConfigEntry = GetListEntry(key);
				// Section
				String temp = getSectionType(fConfigEntry.GetSection());	
				// SECTION and VALUES tags are left out when their text is empty, rather than
				// written as empty pairs.
				if (temp.length() > 0)
					tmpString.append("[SECTION]" + temp + "[/SECTION]");
				// Values
				temp = fConfigEntry.GetValuesList(GetDelimiter());
				if (temp.length() > 0)
					tmpString.append("[VALUES]" + temp + "[/VALUES]");
				// Append
				tmpString.append("[APPEND]" + "true" + "[/APPEND]");				
				tmpString.append("[/CCM_LIST]");				
				if (em.hasMoreElements())			
					tmpString.append(fstringThinkingOfTheUsers);
			}
			
		} catch (Exception ex) {
			log.info("ConfigFile: CfgDataList2String: Export Configuration Data Error: " + ex.getMessage());
			return "";				
		}
		return tmpString.toString();
	}   	

	/**
	 * Method CheckData performs a data consistency by iterating through the
	 * major entries in the specific sections of the configuration file.
	 *
	 * @return boolean True is all data passed the consistency check
	 */

	public boolean CheckData() {
		boolean fResult = true;
	
		// This lookup sits outside every try, so an exception from it leaves CheckData before any
		// check runs.
		String fstringThinkingOfTheUsers = GetSystemRolesInStringFormat();
		// Each check has its own try, so one that throws does not stop the ones after it. The
		// result is false if any check returned false; a check that throws is only logged here.
		try {
			if (!checkRoles(fstringThinkingOfTheUsers)) 
				fResult = false;
		} catch (Exception ex) {
			log.info("CheckData(): CheckRoles(): Data Consistency Check Error: " + ex.getMessage());
		}
		try {
			if (!checkMailSetup()) 
				fResult = false;
		} catch (Exception ex) {
			log.info("CheckData(): CheckMailSetup(): Data Consistency Check Error: " + ex.getMessage());
		}
		try {
			if (!checkProfileAttrs()) 
				fResult = false;
		} catch (Exception ex) {
			log.info("CheckData(): CheckProfileAttrs(): Data Consistency Check Error: " + ex.getMessage());
		}
		try {
			if (!checkCcmAttrs()) 
				fResult = false;
		} catch (Exception ex) {
			log.info("CheckData(): CheckCcmAttrs(): Data Consistency Check Error: " + ex.getMessage());
		}
		try {
			if (!checkObjectReports()) 
				fResult = false;
		} catch (Exception ex) {
			log.info("CheckData(): CheckObjectReports(): Data Consistency Check Error: " + ex.getMessage());
		}
		try {
			if (!checkTaskReports()) 
				fResult = false;
		} catch (Exception ex) {
			log.info("CheckData(): CheckTaskReports(): Data Consistency Check Error: " + ex.getMessage());
		}
		try {
			if (!checkProblemReports()) 
				fResult = false;
		} catch (Exception ex) {
			log.info("CheckData(): CheckProblemReports(): Data Consistency Check Error: " + ex.getMessage());
		}
		try {
			if (!checkReports()) 
				fResult = false;
		} catch (Exception ex) {
			log.info("CheckData(): CheckReports(): Data Consistency Check Error: " + ex.getMessage());
		}
		try {
			if (!CheckQueries()) 
				fResult = false;
		} catch (Exception ex) {
			log.info("CheckData(): CheckQueries(): Data Consistency Check Error: " + ex.getMessage());
		}
		try {
			if (!checkListBoxes()) 
				fResult = false;
		} catch (Exception ex) {
			log.info("CheckData(): CheckListBoxes(): Data Consistency Check Error: " + ex.getMessage());
		}
		try {
			if (!checkValueListBoxes()) 
				fResult = false;
		} catch (Exception ex) {
			log.info("CheckData(): CheckValueListBoxes(): Data Consistency Check Error: " + ex.getMessage());
		}
		try {
			if (!checkLists()) 
				fResult = false;
		} catch (Exception ex) {
			log.info("CheckData(): CheckLists(): Data Consistency Check Error: " + ex.getMessage());
		}
		try {
			if (!checkDataListBoxes()) 
				fResult = false;
		} catch (Exception ex) {
			log.info("CheckData(): CheckDataListBoxes(): Data Consistency Check Error: " + ex.getMessage());
		}
		try {
			if (!checkTemplates()) 
				fResult = false;
		} catch (Exception ex) {
			log.info("CheckData(): CheckTemplates(): Data Consistency Check Error: " + ex.getMessage());
		}
		
		log.info(fResult ? "Passed configuration file check" : "Failed configuration file check");
		return fResult;
	}

	/**
	 * Method checkTemplates performs a data consistency check on the template section
	 * of the configuration file.
	 *
	 * @return boolean True is all template data passed the consistency check
	 */

	private boolean checkTemplates() {
		try {
			String	tString = null;
			String fFileName = null;
			String fKey = null;
			Enumeration eKeys;
			Enumeration em;
			int		i = 0;			
			int		iCount = 0;			
			boolean fResult = true;
			boolean match;
		
			em = EnumTemplate();
			Vector v = GetBeginRoles();
			int vSize = v.size();
			while (em.hasMoreElements()) {
				String key = (String)(em.nextElement());
				ConfigEntry fConfigEntry = GetTemplateEntry(key);
				tString = fConfigEntry.GetLoadAction();
				// A template needs both an OnLoad action and a main file. Every problem in one
				// template is logged before moving on, rather than stopping at the first.
				if (tString == null || tString.length() == 0) {
					log.info("Template: " + key + ": does not have a OnLoad action defined");
					fResult = false;
				}
				fFileName = fConfigEntry.GetFile(null);
				if (fFileName == null || fFileName.length() <= 0) {
					log.info("Template: " + key + ": Must have a entry for [FILE][/FILE]");
					fResult = false;
				} else { // does the file exist
					if (!doesFileExist(PTUtility.getFormsDir(), fFileName)) {
						log.info("Template File: " + fFileName + ": does not exist for Template: " + key);
						fResult = false;
					}
				}
				// Lets verify the Role data in this section
				eKeys = fConfigEntry.FileKeys();
				while (eKeys.hasMoreElements()) {
					fKey = (String)(eKeys.nextElement());
					// FileKeys yields the [FILE] key together with role keys. Every other key must
					// equal one of the begin roles exactly, since compareTo is case-sensitive.
					if (fKey.compareTo("[FILE]") == 0) 
						continue;
					match = false;
					for (i = 0; i < vSize; i++) {
						if (fKey.compareTo((String)v.elementAt(i)) == 0) {
							match = true;
							break;
						}
					}
					if (match == false) {
						log.info("Role: " + fKey + ": is not a valid Rational Change Role for Template: " + key);
						fResult = false;
					}
				}		
				// Each file of the template must exist in the forms dir
				eKeys = fConfigEntry.FileElements();
				while (eKeys.hasMoreElements()) {
					fFileName = (String)(eKeys.nextElement());
					if (!doesFileExist(PTUtility.getFormsDir(), fFileName)) {
						log.info("Template File: " + fFileName + ": does not exist for Template: " + key);
						fResult = false;
					}
				}		
				
				// Now check that each attribute has an attribute entry (Definition)
				iCount = fConfigEntry.SizeAttrs();
				for (i=0; i < iCount; i++) {
					// Every attribute the template uses must have a definition. An undefined one
					// fails the check, but the remaining attributes are still examined.
					AttributeEntry attrEntry = getAttributeEntry(fConfigEntry.GetAttrbyIndex(i).getName());
					if (attrEntry == null) {
						log.info("Attribute: " + fConfigEntry.GetAttrbyIndex(i).getName() + ": is Undefined for Report Definition: " + key);
						fResult = false;
					}
				}		

			}
			return fResult;
		} catch (Exception ex) {
			// An exception, such as a null entry for an enumerated key, fails the whole template
			// section and skips the templates not yet examined.
			log.info("Failed Configuration File Check: CheckTemplates");
			return false;
		}
		
	}

	/**
	 * Method checkDataListBoxes performs a data consistency check on the DataListBox section
	 * of the configuration file.
	 *
	 * @return boolean True is all template data passed the consistency check
	 */

	private boolean checkDataListBoxes() {
		try {
			Enumeration em;
			boolean fResult = true;
			String fListLabel = null;
		
			em = EnumDataListBox();
			while (em.hasMoreElements()) {
				String key = (String)(em.nextElement());
				ConfigEntry fConfigEntry = GetDataListBoxEntry(key);
				Enumeration eKey = fConfigEntry.ListKeys();
				while (eKey.hasMoreElements()) {
					String subKey = (String)(eKey.nextElement());
					// Each sub-key of a data list box names a list, and that name must exist as a
					// List entry.
					fListLabel = fConfigEntry.GetLists(subKey);
					if (GetListEntry(fListLabel) == null) {
						log.info("List: " + fListLabel + ": is not a valid List for DataListBox: " + key);
						fResult = false;
					}
				}
			}
			return fResult;
			
		} catch (Exception ex) {
			log.info("Failed Configuration File Check: CheckDataListBoxes");
			return false;
		}
		
	}

	/**
	 * Method checkLists performs a data consistency check on the list section
	 * of the configuration file.
	 *
	 * @return boolean True is all template data passed the consistency check
	 */

	private boolean checkLists() {
		try {
			Enumeration em;
			String fListLabel = null;
			boolean fResult = true;
			String name = "CCM_QUERY|CCM_REPORT|CCM_LISTBOX|CCM_LIST|CCM_VALUELISTBOX";
		
			em = EnumList();
			while (em.hasMoreElements()) {
				String key = (String)(em.nextElement());
				ConfigEntry fConfigEntry = GetListEntry(key);
				int fSect = fConfigEntry.GetSection();
				String tVal = getSectionType(fSect);
				// This is a substring test against the pipe-joined names, not a match on whole
				// names, so any section text found anywhere in that string passes. A list that
				// fails here skips its value check through the continue.
				if (name.indexOf(tVal) < 0) {
					log.info("List: " + key + ": has a Invalid Section: " + tVal);
					fResult = false;
					continue;
				}
				int iSize = fConfigEntry.SizeValues();
				for (int i = 0; i < iSize; i++) {
					fListLabel = fConfigEntry.GetValuebyIndex(i);
					// The section code chooses which table every value of the list must be found
					// in. A code not listed in these cases leaves the values unchecked.
					switch(fSect) {
						case 16:
							if (GetQueryEntry(fListLabel) == null) {
								log.info("List Value: " + fListLabel + ": is not a valid Query for List: " + key);
								fResult = false;
							}
							break;
						case 13:
							if (GetRelReportEntry(fListLabel) == null) {
								log.info("List Value: " + fListLabel + ": is not a valid Report for List: " + key);
								fResult = false;
							}
							break;
						case 15:
							if (GetListEntry(fListLabel) == null) {
								log.info("List Value: " + fListLabel + ": is not a valid List for List: " + key);
								fResult = false;
							}
							break;
						case 11:
							if (GetListBoxEntry(fListLabel) == null) {
								log.info("List Value: " + fListLabel + ": is not a valid ListBox for List: " + key);
								fResult = false;
							}
							break;
						case 71:
							if (GetValueListBoxEntry(fListLabel) == null) {
								log.info("List Value: " + fListLabel + ": is not a valid ValueListBox for List: " + key);
								fResult = false;
							}
							break;
					}
				}
			}
				
			return fResult;
		} catch (Exception ex) {
			log.info("Failed Configuration File Check: CheckLists");
			return false;
		}
		
	}

	/**
	 * Method checkListBoxes performs a data consistency check on the list box section
	 * of the configuration file.
	 *
	 * @return boolean True is all template data passed the consistency check
	 */

	private boolean checkListBoxes() {
		try {
			Enumeration em;
			String fFileName = null;
			boolean fResult = true;
		
			em = EnumListBox();
			while (em.hasMoreElements()) {
				String key = (String)(em.nextElement());
				fFileName = GetListBoxEntry(key).GetLoadFile();
				// A list box load file is optional. When one is given, it must exist under the etc
				// directory, not the forms directory used for templates.
				if (fFileName != null && fFileName.length() > 0)	{ // does the file exist
					if (!doesFileExist(PTUtility.getEtcDir(), fFileName)) {
						log.info("Load ListBox File: " + fFileName + ": does not exist for ListBox: " + key);
						fResult = false;
					}
				}
			}
				
			return fResult;
		} catch (Exception ex) {
			log.info("Failed Configuration File Check: CheckListBoxes");
			return false;
		}
		
	}

	/**
	 * Method checkValueListBoxes performs a data consistency check on the value list box section
	 * of the configuration file.
	 *
	 * @return boolean True is all template data passed the consistency check
	 */

	private boolean checkValueListBoxes() {
		try {
			Enumeration em;
			boolean fResult = true;
		
			em = EnumValueListBox();
			while (em.hasMoreElements()) {
				String key = (String)(em.nextElement());
				ConfigEntry fConfigEntry = GetValueListBoxEntry(key);
				// Only the counts are compared. A value list box passes with any content as long
				// as it has as many labels as values, including none of either.
				if (fConfigEntry.SizeLabels() != fConfigEntry.SizeValues()) {
					log.info("Value List Box: " + key + ": does not contain the correct number of Labels versus Values");
					fResult = false;
				}
			}
				
			return fResult;
		} catch (Exception ex) {
			log.info("Failed Configuration File Check: CheckValueListBoxes");
			return false;
		}
		
	}

	/**
	 * Method checkQueries performs a data consistency check on the Query
	 * section of the configuration file.
	 *
	 * @return boolean True is all template data passed the consistency check
	 */

	private boolean CheckQueries() {
		try {
			Enumeration em;
			String tString = null;
			boolean fResult = true;
		
			em = EnumQuery();
			while (em.hasMoreElements()) {
				String key = (String)(em.nextElement());
				ConfigEntry fConfigEntry = GetQueryEntry(key);
				// Make sure the template if present is valid
				tString = fConfigEntry.GetQryTemplate();
				// The query template is optional; a non-empty one must name an existing Template
				// entry.
				if (tString != null && tString.length() > 0)	{ //check the template
					if (GetTemplateEntry(tString) == null) {
						log.info("Template: " + tString + ": is not a valid Query Template for Query: " + key);
						fResult = false;
					}
				}
			}
				
			return fResult;
		} catch (Exception ex) {
			log.info("Failed Configuration File Check: CheckQueries");
			return false;
		}
		
	}

	/**
	 * Method checkReports performs a data consistency check on the reports
	 * section of the configuration file.
	 *
	 * @return boolean True is all template data passed the consistency check
	 */

	private boolean checkReports() {
		try {
			Enumeration em;
			boolean fResult = true;
			String tString = null;
			String fMainTemplate = null;
		
			em = EnumRelReport();
			while (em.hasMoreElements()) {
				String key = (String)(em.nextElement());
				ConfigEntry fConfigEntry = GetRelReportEntry(key);
	
				// Check the Report Template
				tString = fConfigEntry.GetRptTemplate();
				// The report template and report query are both optional. Each one that is given
				// must name an existing entry of its kind.
				if (tString != null && tString.length() > 0)	{ //check the template
					if (GetTemplateEntry(tString) == null) {
						log.info("Report Template: " + tString + ": is Invalid for Report: " + key);
						fResult = false;
					}
				}
				// Check the Report Query
				tString = fConfigEntry.GetQuery();
				if (tString != null && tString.length() > 0) {
					if (GetQueryEntry(tString) == null) {
						log.info("Report Query: " + tString + ": is Invalid for Report: " + key);
						fResult = false;
					}
				}
	
				int i = 0;
				// There is no size call for the relations. Index i is read until GetRelationType
				// returns zero or less, so relations must sit at consecutive indexes from 0, and
				// the first gap ends the scan. Types other than 19, 18 and 17 are stepped over
				// without a check.
				while (fConfigEntry.GetRelationType(i) > 0) {
					tString = fConfigEntry.GetRelationDef(i);
					switch (fConfigEntry.GetRelationType(i)) {
						case 19:
							if (GetObjectEntry(tString) == null) {
								log.info("Object Report Definition: " + tString + ": is Invalid for Report: " + key);
								fResult = false;
							} else { // We need a main template element for the top dominate report def
								// Only the relation at index 0 must carry a main template, and
								// even that one is excused when its definition name starts with
								// "data_report".
								if (i == 0 && !tString.startsWith("data_report")) {
									fMainTemplate = GetObjectEntry(tString).GetMainTemplate();
									if (fMainTemplate == null || fMainTemplate.length()== 0) {
										log.info("Object Report Definition: " + tString + ": must have a Main Template: Used in Report: " + key);
										fResult = false;
									}
								}
							}
							break;
						case 18:
							if (GetTaskEntry(tString) == null) {
								log.info("Task Report Definition: " + tString + ": is Invalid for Report: " + key);
								fResult = false;
							} else { // We need a main template element for the top dominate report def
								if (i == 0 && !tString.startsWith("data_report")) {
									fMainTemplate = GetTaskEntry(tString).GetMainTemplate();
									if (fMainTemplate == null || fMainTemplate.length()== 0) {
										log.info("Task Report Definition: " + tString + ": must have a Main Template: Used in Report: " + key);
										fResult = false;
									}
								}
							}
							break;
						case 17:
							if (GetProblemEntry(tString) == null) {
								log.info("Problem Report Definition: " + tString + ": is Invalid for Report: " + key);
								fResult = false;
							} else { // We need a main template element for the top dominate report def
								if (i == 0 && !tString.startsWith("data_report")) {
									fMainTemplate = GetProblemEntry(tString).GetMainTemplate();
									if (fMainTemplate == null || fMainTemplate.length()== 0) {
										log.info("Problem Report Definition: " + tString + ": must have a Main Template: Used in Report: " + key);
										fResult = false;
									}
								}
							}
							break;
					}
					i++;
				}
			}
			return fResult;
		} catch (Exception ex) {
			log.info("Failed Configuration File Check: CheckReports");
			return false;
		}
	}
	
	  // end method CheckReports

	/**
	 * Method verifyReport performs a data consistency check on the report
	 * configuration file elements within the report definition structure.
	 *
	 * @param fRepLabel String The label name of the report
     * @param fstringThinkingOfTheUsers String passed on to the system data query lookup
     * @param fError PTError the error object
	 * @return boolean True is all Report data passed the consistency check
	 */

	public boolean verifyReport(String fRepLabel, String fstringThinkingOfTheUsers, PTError fError) {
		try {
			boolean fResult = true;
			String tString = null;
		
	
			// Check each report elements now
			ConfigEntry fConfigEntry = GetRelReportEntry(fRepLabel);
			tString = fConfigEntry.GetQuery();
			if (tString != null && tString.length() > 0) {
				if (GetQueryEntry(tString) == null) {
					// A query missing from this configuration is still accepted when the system
					// data returns an item for the same name, using fstringThinkingOfTheUsers and
					// fError for that lookup. checkReports has no such fallback, so a report can
					// pass here yet fail CheckData.
					if (PTUtility.getSystemData().GetQueryItem(tString,fstringThinkingOfTheUsers, fError) == null) {
						log.info("Report Query: " + tString + ": is Invalid for Report: " + fRepLabel);
						fResult = false;
					}
				}
			}

			int i = 0;
			while (fConfigEntry.GetRelationType(i) > 0) {
				tString = fConfigEntry.GetRelationDef(i);
				switch (fConfigEntry.GetRelationType(i)) {
					case 19:
						if (GetObjectEntry(tString) == null) {
							log.info("Object Report Definition: " + tString + ": is Invalid for Report: " + fRepLabel);
							fResult = false;
						} else { // verify the report definition itself
							if (!checkReportDef(19,tString)) {
								log.info("Object Report Definition: " + tString + ": is Invalid for Report: " + fRepLabel);
								fResult = false;
							}
						}
						break;
					case 18:
						if (GetTaskEntry(tString) == null) {
							log.info("Task Report Definition: " + tString + ": is Invalid for Report: " + fRepLabel);
							fResult = false;
						} else { // verify the report definition itself
							if (!checkReportDef(18,tString)) {
								log.info("Task Report Definition: " + tString + ": is Invalid for Report: " + fRepLabel);
								fResult = false;
							}
						}
						break;
					case 17:
						if (GetProblemEntry(tString) == null) {
							log.info("Problem Report Definition: " + tString + ": is Invalid for Report: " + fRepLabel);
							fResult = false;
						} else { // verify the report definition itself
							if (!checkReportDef(17,tString)) {
								log.info("Problem Report Definition: " + tString + ": is Invalid for Report: " + fRepLabel);
								fResult = false;
							}
						}
						break;
				}
				i++;
			}
			
			return fResult;
		} catch (Exception ex) {
			log.info("Failed Report Check: VerifyReport");
			return false;
		}
		
	}

	/**
	 * Method checkObjectReports performs a data consistency check on the object report def
	 * section of the configuration file.
	 *
	 * @return boolean True is all template data passed the consistency check
	 */

	private boolean checkObjectReports() {
		try {
			// The same report-definition check serves all three kinds, selected by the code passed
			// in; these are the codes the relation switches use. An exception is logged and
			// counted as a failure.
			boolean fResult = checkReportDefs(19);
			if (!fResult)
				log.info("Failed Configuration File Check: CheckObjectReports");
			return fResult;
		} catch (Exception ex) {
			log.info("Failed Configuration File Check: CheckObjectReports");
			return false;
		}
	}

	/**
	 * Method checkTaskReports performs a data consistency check on the task report def
	 * section of the configuration file.
	 *
	 * @return boolean True is all template data passed the consistency check
	 */
	private boolean checkTaskReports() {
		try {
			boolean fResult = checkReportDefs(18);
			if (!fResult)
				log.info("Failed Configuration File Check: CheckTaskReports");
			return fResult;
		} catch (Exception ex) {
			log.info("Failed Configuration File Check: CheckTaskReports");
			return false;
		}
	}

	/**
	 * Method checkProblemReports performs a data consistency check on the problem report def
	 * section of the configuration file.
	 *
	 * @return boolean True is all template data passed the consistency check
	 */

	private boolean checkProblemReports() {
		try {
			boolean fResult = checkReportDefs(17);
			if (!fResult)
				log.info("Failed Configuration File Check: CheckProblemReports");
			return fResult;
		} catch (Exception ex) {
			log.info("Failed Configuration File Check: CheckProblemReports");
			return false;
		}
	}	
}
