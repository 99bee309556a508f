package com.torlavex.cs.config;

import com.torlavex.cs.util.PTUtility;
import java.io.File;
import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

public class ConfigFile
{
	final static Logger		log						= Logger.getLogger(ConfigFile.class);
	
	/**
	 * Declared volatile so readers see the latest map once it has been assigned. The checks read
	 * whatever map is current when they run.
	 */
	private volatile Map<String, AttributeEntry> cfgDefinedAttributes;
	
	//  checkReportDefs - This function checks for errors in the definitions of the
	//   Report definitions.
	//   reportType: 17 = problem reports, 18 = task reports, 19 = object reports.
	//  returns TRUE if all is O.K., FALSE if an error is encountered.
	//  SIDE EFFECTS: none
	//
	private boolean checkReportDefs(int reportType)
	{
		try 
		{
			// rc starts true and is only ever cleared, so one failed check makes the whole result
			// false.
			boolean 		rc = true;
			Enumeration 	enumConfig = null;
			ConfigEntry 	entry = null;
			String 			templateName="";
			String 			reportName="";

			switch (reportType)
			{
				case 17:
					enumConfig = EnumProblem();
					break;
				case 18:
					enumConfig = EnumTask();
					break;
				case 19:
					enumConfig = EnumObject();
					break;
			}

			// A reportType other than 17, 18 or 19 leaves enumConfig null. The exception that
			// follows is caught below and the method returns false.
			while (enumConfig.hasMoreElements())
			{
				reportName = (String)enumConfig.nextElement();

				switch (reportType)
				{
					case 17:
						entry = GetProblemEntry(reportName);
						break;
					case 18:
						entry = GetTaskEntry(reportName);
						break;
					case 19:
						entry = GetObjectEntry(reportName);
						break;
				}

				// Check all the filenames and see if the files exist in the REPORTS directory
				templateName = entry.GetMainTemplate();
				if (templateName != null && templateName.length() > 0)
				{
					if (!doesFileExist(PTUtility.getReportsDir(),templateName))
					{
						// These messages are always logged. Failures set rc but do not stop the
						// loop, so one pass reports every bad report definition.
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
						rc = false;
					}
				}
				templateName = entry.GetHdrTemplate();
				if (templateName != null && templateName.length() > 0)
				{
					if (!doesFileExist(PTUtility.getReportsDir(),templateName))
					{
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
						rc = false;
					}
				}
				templateName = entry.GetAttrTemplate();
				if (templateName != null && templateName.length() > 0)
				{
					if (!doesFileExist(PTUtility.getReportsDir(),templateName))
					{
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
						rc = false;
					}
				}
				templateName = entry.GetLabelTemplate();
				if (templateName != null && templateName.length() > 0)
				{
					if (!doesFileExist(PTUtility.getReportsDir(),templateName))
					{
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
						rc = false;
					}
				}
				templateName = entry.GetAutoAttrTemplate();
				if (templateName != null && templateName.length() > 0)
				{
					if (!doesFileExist(PTUtility.getReportsDir(),templateName))
					{
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
						rc = false;
					}
				}
				templateName = entry.GetAutoLabelTemplate();
				if (templateName != null && templateName.length() > 0)
				{
					if (!doesFileExist(PTUtility.getReportsDir(),templateName))
					{
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
						rc = false;
					}
				}
				templateName = entry.GetSpanAttrTemplate();
				if (templateName != null && templateName.length() > 0)
				{
					if (!doesFileExist(PTUtility.getReportsDir(),templateName))
					{
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
						rc = false;
					}
				}
				templateName = entry.GetFtrTemplate();
				if (templateName != null && templateName.length() > 0)
				{
					if (!doesFileExist(PTUtility.getReportsDir(),templateName))
					{
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
						rc = false;
					}
				}
				templateName = entry.GetGroupTemplate();
				if (templateName != null && templateName.length() > 0)
				{
					if (!doesFileExist(PTUtility.getReportsDir(),templateName))
					{
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
						rc = false;
					}
				}
				templateName = entry.GetImgTemplate();
				if (templateName != null && templateName.length() > 0)
				{
					if (!doesFileExist(PTUtility.getReportsDir(),templateName))
					{
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
						rc = false;
					}
				}

				// Check for the validity of the attributes.
				for (int attrIndex=0, attrCount=entry.SizeAttrs(); attrIndex<attrCount; attrIndex++)
				{
					// Each attribute listed in the report must be defined in the configuration.
					// The lookup is by attribute name.
					if (getAttributeEntry(entry.GetAttrbyIndex(attrIndex).getName()) == null)
					{
						log.info("Attribute: "+entry.GetAttrbyIndex(attrIndex).getName()+": is Undefined for Report Definition: "+reportName);
						rc = false;
					}
				}

				// Check for the validity of the sort fields
				for (int attrIndex=0, sortCount=entry.SizeSortOrder(); attrIndex<sortCount; attrIndex++)
				{
					// A sort field must name one of this report's attributes, which is a negative
					// index in GetAttrbyString.
					if (entry.GetAttrbyString(entry.GetSortOrderbyIndex(attrIndex)) < 0)
					{
						log.info("Sorting Attribute: "+entry.GetSortOrderbyIndex(attrIndex)+": is Undefined for Report Definition: "+reportName);
						rc = false;
					}
					// Pipes are placed on both sides of the sort type so only a whole name
					// matches; "int" finds "|int|" but is not matched inside "|intb|".
					if ("|float|int|intb|intf|intbm|intfm|string|listbox|date|years|quarters|months|weeks|days|hours|minutes|seconds|".indexOf("|"+entry.GetSortTypebyIndex(attrIndex)+"|") < 0)
					{
						log.info("Invalid Sorting Data Type: "+entry.GetSortTypebyIndex(attrIndex)+": Valid Types: "+
											"|float|int|intb|intf|intbm|intfm|string|listbox|date|years|quarters|months|weeks|days|hours|minutes|seconds|"+
											" : for Report Definition: "+reportName);
						rc = false;
					}
					// The direction is looked up inside the literal "A|D".
					if ("A|D".indexOf(entry.GetSortDirbyIndex(attrIndex)) < 0)
					{
						log.info("Invalid Sort Direction Value: "+entry.GetSortDirbyIndex(attrIndex)+": Valid Values: "+"A|D"+" : for Report Definition: "+reportName);
						rc = false;
					}
				}

				// Check for the validity of the Groupby fields
				String groupBy = "";
				groupBy = entry.GetGroupBy();
				if (groupBy != null && groupBy.length() > 0)
				{
					// The group-by attribute must also be one of the report's own attributes.
					if (entry.GetAttrbyString(groupBy) < 0)
					{
						log.info("Grouping Attribute: "+groupBy+": is Undefined for Report Definition: "+reportName);
						rc = false;
					}
					// When sort fields exist, the group-by attribute must be the first sort field,
					// so that rows arrive already ordered by their group.
					if (entry.SizeSortOrder() > 0)
						if (!(entry.GetSortOrderbyIndex(0).compareTo(groupBy) == 0))
						{
							log.info("Grouping Attribute: "+groupBy+": is in Error for Report Definition: "+reportName);
							rc = false;
						}
				}
			}
			return rc;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckReportDefs");
			return false;
		}
	}

	
	//  checkReportDef - This function checks for errors in the definition of a single
	//   Report definition.
	//   reportType: 17 = problem reports, 18 = task reports, 19 = object reports.
	//  returns TRUE if all is O.K., FALSE if an error is encountered.
	//  SIDE EFFECTS: none
	//
	private boolean checkReportDef(int reportType, String reportName)
	{
		try 
		{
			boolean 		rc = true;
			ConfigEntry 	entry = null;
			String 			templateName="";

			// An unknown reportType or an unknown report name leaves entry null. The exception
			// from the first call on it is caught and the method returns false.
			switch (reportType)
			{
				case 17:
					entry = GetProblemEntry(reportName);
					break;
				case 18:
					entry = GetTaskEntry(reportName);
					break;
				case 19:
					entry = GetObjectEntry(reportName);
					break;
			}

			// Check all the filenames and see if the files exist in the REPORTS directory
			templateName = entry.GetMainTemplate();
			if (templateName != null && templateName.length() > 0)
			{
				if (!doesFileExist(PTUtility.getReportsDir(),templateName))
				{
					// Unlike checkReportDefs, this variant logs only in debug mode, but rc is set
					// the same way either way.
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
					rc = false;
				}
			}
			templateName = entry.GetHdrTemplate();
			if (templateName != null && templateName.length() > 0)
			{
				if (!doesFileExist(PTUtility.getReportsDir(),templateName))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
					rc = false;
				}
			}
			templateName = entry.GetAttrTemplate();
			if (templateName != null && templateName.length() > 0)
			{
				if (!doesFileExist(PTUtility.getReportsDir(),templateName))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
					rc = false;
				}
			}
			templateName = entry.GetLabelTemplate();
			if (templateName != null && templateName.length() > 0)
			{
				if (!doesFileExist(PTUtility.getReportsDir(),templateName))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
					rc = false;
				}
			}
			templateName = entry.GetAutoAttrTemplate();
			if (templateName != null && templateName.length() > 0)
			{
				if (!doesFileExist(PTUtility.getReportsDir(),templateName))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
					rc = false;
				}
			}
			templateName = entry.GetAutoLabelTemplate();
			if (templateName != null && templateName.length() > 0)
			{
				if (!doesFileExist(PTUtility.getReportsDir(),templateName))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
					rc = false;
				}
			}
			templateName = entry.GetSpanAttrTemplate();
			if (templateName != null && templateName.length() > 0)
			{
				if (!doesFileExist(PTUtility.getReportsDir(),templateName))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
					rc = false;
				}
			}
			templateName = entry.GetFtrTemplate();
			if (templateName != null && templateName.length() > 0)
			{
				if (!doesFileExist(PTUtility.getReportsDir(),templateName))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
					rc = false;
				}
			}
			templateName = entry.GetGroupTemplate();
			if (templateName != null && templateName.length() > 0)
			{
				if (!doesFileExist(PTUtility.getReportsDir(),templateName))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
					rc = false;
				}
			}
			templateName = entry.GetImgTemplate();
			if (templateName != null && templateName.length() > 0)
			{
				if (!doesFileExist(PTUtility.getReportsDir(),templateName))
				{
					if (PTUtility.getDebug())
						log.info("Configuration Error for Report Definition: "+reportName+": Template does not exist: "+templateName);
					rc = false;
				}
			}

			// Check for the validity of the attributes.
			for (int attrIndex=0, attrCount=entry.SizeAttrs(); attrIndex<attrCount; attrIndex++)
			{
				if (getAttributeEntry(entry.GetAttrbyIndex(attrIndex).getName()) == null)
				{
					if (PTUtility.getDebug())
						log.info("Attribute: "+entry.GetAttrbyIndex(attrIndex).getName()+": is Undefined for Report Definition: "+reportName);
					rc = false;
				}
			}

			// Check for the validity of the sort fields
			for (int attrIndex=0, sortCount=entry.SizeSortOrder(); attrIndex<sortCount; attrIndex++)
			{
				if (entry.GetAttrbyString(entry.GetSortOrderbyIndex(attrIndex)) < 0)
				{
					if (PTUtility.getDebug())
						log.info("Sorting Attribute: "+entry.GetSortOrderbyIndex(attrIndex)+": is Undefined for Report Definition: "+reportName);
					rc = false;
				}
				if ("|float|int|intb|intf|intbm|intfm|string|listbox|date|years|quarters|months|weeks|days|hours|minutes|seconds|".indexOf("|"+entry.GetSortTypebyIndex(attrIndex)+"|") < 0)
				{
					if (PTUtility.getDebug())
						log.info("Invalid Sorting Data Type: "+entry.GetSortTypebyIndex(attrIndex)+": Valid Types: "+
											"|float|int|intb|intf|intbm|intfm|string|listbox|date|years|quarters|months|weeks|days|hours|minutes|seconds|"+
											" : for Report Definition: "+reportName);
					rc = false;
				}
				if ("A|D".indexOf(entry.GetSortDirbyIndex(attrIndex)) < 0)
				{
					if (PTUtility.getDebug())
						log.info("Invalid Sort Direction Value: "+entry.GetSortDirbyIndex(attrIndex)+": Valid Values: "+"A|D"+" : for Report Definition: "+reportName);
					rc = false;
				}
			}

			// Check for the validity of the Groupby fields
			String groupBy = "";
			groupBy = entry.GetGroupBy();
			if (groupBy != null && groupBy.length() > 0)
			{
				if (entry.GetAttrbyString(groupBy) < 0)
				{
					if (PTUtility.getDebug())
						log.info("Grouping Attribute: "+groupBy+": is Undefined for Report Definition: "+reportName);
					rc = false;
				}
				if (entry.SizeSortOrder() > 0)
					if (!(entry.GetSortOrderbyIndex(0).compareTo(groupBy) == 0))
					{
						if (PTUtility.getDebug())
							log.info("Grouping Attribute: "+groupBy+": is in Error for Report Definition: "+reportName);
						rc = false;
					}
			}
			return rc;
		}
		catch (Exception ex)
		{
			log.info("Failed Report Check: CheckReportDef");
			return false;
		}
	}

	
	//  checkCcmAttrs - This function checks for errors in the definitions of the
	//   CCM definitions.
	//  returns TRUE if all is O.K., FALSE if an error is encountered.
	//  SIDE EFFECTS: none
	//
	private boolean checkCcmAttrs()
	{
		try 
		{
			// Unlike the other checks, this one stops and returns false at the first attribute
			// with a bad data type.
			for (AttributeEntry entry : cfgDefinedAttributes.values())
			{
				// validate the data type
				if (!checkDataType(entry.getName(), entry.getWebType()))
					return false;
			}
			return true;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckCcmAttrs", ex);
			return false;
		}
	}

	
	//  checkProfileAttrs - This function checks for errors in the definitions of the
	//   user profile entries.
	//  returns TRUE if all is O.K., FALSE if an error is encountered.
	//  SIDE EFFECTS: none
	//
	private boolean checkProfileAttrs()
	{
		try 
		{
			boolean 		rc = true;
			Enumeration		enumConfig = EnumUserProfile();

			while (enumConfig.hasMoreElements())
			{
				String nextProfileName = (String)enumConfig.nextElement();
				ConfigEntry csrEntry = GetUserProfileEntry(nextProfileName);
				
				// The data type is turned into a control type name first, and that name is what
				// checkDataType and the listbox checks below test.
				String controlName = PTUtility.getControlType(csrEntry.GetDataType());
				String baseName = csrEntry.GetBaseName();

				// Validate the Data Type
				if (!checkDataType(nextProfileName, controlName)) rc = false;
				
	            // Check for the validity of the base name
	            if (baseName.length() > 0)
	            {
	            	if (getAttributeEntry(baseName) == null)
	            	{
	                    log.info("CCM_USER_PROFILE entry: ["+nextProfileName+"]: The attribute: ["+baseName+"] is not defined.");
	                    rc = false;
	            	}
	            }
	                if (controlName == "CCM_LISTBOX" ||
					    controlName == "CCM_VALUELISTBOX")
	            {
	               	if (controlName == "CCM_LISTBOX")
	                {
	                	// A listbox control needs its base name to name an existing listbox. A
	                	// value listbox control needs an existing value listbox.
	                	if (GetListBoxEntry(baseName) == null)
	                	{
	                		log.info("Listbox Value: "+baseName+": is not a valid ListBox for : "+nextProfileName);
	                		rc = false;
	                	}
	                }
	                else
	                {
	                	if (GetValueListBoxEntry(baseName) == null)
	                	{
				    		log.info("ValueListBox Value: "+baseName+": is not a valid ValueListBox for : "+nextProfileName);
	                		rc = false;
				        }
	                }
	            }
			}
			return rc;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckProfileAttrs");
			return false;
		}
	}

	
	//  checkDataType - This function verifies that correct data type is informed
	//
	//  SIDE EFFECTS: none
	//
	private boolean checkDataType(String attrName, String webType)
	{
		try 
		{
			boolean 		rc = true;
			
            // The list has no delimiters around each name, so this is a substring search: webType
            // passes if it appears anywhere inside the list. It is reported invalid only when it
            // fails this search and its base web type also maps to a negative control type.
            if ("|CCM_CFG|CCM_USER|CCM_VALUELISTBOX|CCM_TOGGLE|CCM_LISTBOX|CCM_TEXT|CCM_STRING|CCM_DATE|CCM_READONLY|CCM_NUMBER|CCM_RELATION|CCM_HIDDEN|CCM_E_SIGNATURE|CCM_SUBSCRIPTION|CCM_LOG|CCM_ANNOTATED_TEXT|CCM_EXTENDED_TEXT|CCM_PAGE_NAVIGATE|CCM_START_SEC|CCM_END_SEC|CCM_VISUAL_STATUS|CCM_PROGRESS_BAR|OSLC_LINK".indexOf(webType) < 0 &&
            	PTUtility.getControlType(PTUtility.getCRProcessSecurity().getBaseWebType(webType)) < 0 )
            {
                log.info("Invalid Data Type: Attribute: "+attrName+" DataType: "+webType);
                rc = false;
            }
			return rc;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckDataType: Attribute: "+attrName+" DataType: "+webType);
			return false;
		}
	}

	/**
	 * Returns false both when the file is missing and when building or testing the path throws.
	 */
	private boolean doesFileExist(String Directory, String FileName)
	{
		try 
		{
			boolean rc = false;

			// The directory and file name are joined by plain concatenation, so the directory must
			// already end with a separator; for example "/opt/reports/" + "main.tpl" gives
			// "/opt/reports/main.tpl", while "/opt/reports" would give "/opt/reportsmain.tpl".
			File fName = new File(Directory+FileName);
			if (fName.exists())
			{
				rc = true;
			}
			else
			{
				if (PTUtility.getDebug())
					log.info("File Does Not Exist: "+Directory+FileName);
			}
            
			fName = null;
			return rc;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: DoesFileExist: "+Directory+FileName);
			return false;
		}
	}

	
	private boolean checkMailSetup()
	{
		try 
		{
			boolean 		rc = true;

			// When mail is sent, protocol, address and server are checked in that order, and only
			// the first missing one is logged. When mail is not sent, a mail file name is required
			// instead.
			if (SendMail())
			{
				if (GetMailProtocol() == null || GetMailProtocol().length() == 0)
				{
					log.info("Failed Configuration File Check: GetMailProtocol is Invalid");
					rc = false;
				}
				else if (GetMailAddr() == null || GetMailAddr().length() == 0)
				{
					log.info("Failed Configuration File Check: GetMailAddr is Invalid");
					rc = false;
				}
				else if (GetMailServer() == null || GetMailServer().length() == 0)
				{
					log.info("Failed Configuration File Check: GetMailServer is Invalid");
					rc = false;
				}
			}
			else
			{
				if (GetMailFile() == null || GetMailFile().length() == 0)
				{
					log.info("Failed Configuration File Check: GetMailFile is Invalid");
					rc = false;
				}
			}
			return rc;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckMailSetup");
			return false;
		}
	}


	//  CheckRoles - This verifies that every begin role is among the tracked roles.
	//  returns TRUE, if all is O.K.. FALSE, if an error is encountered.
	//  SIDE EFFECTS: none
	private boolean checkRoles(String rolesTracked)
	{
		try
		{
			boolean 			rc = true;
			String 			nextRole;
			// Every begin role must appear in the tracked list. The comparison is exact and
			// case-sensitive. With no begin roles the result is true.
			Vector 			vTrackedRoles = parseRoles(rolesTracked,true, ",");
			Vector 			vStateRoles = GetBeginRoles();
			boolean 			bFound = false;

			for (int roleIdx=0; roleIdx<vStateRoles.size(); roleIdx++)
			{
				nextRole = (String)vStateRoles.elementAt(roleIdx);
				bFound = false;
				for (int trackedIdx=0; trackedIdx<vTrackedRoles.size(); trackedIdx++)
				{
					if ((nextRole.compareTo((String)vTrackedRoles.elementAt(trackedIdx))) == 0)
					{
						bFound = true;
						break;
					}
				}
				// A role that is not found is logged, and the loop goes on so that every invalid
				// role is reported.
				if (!bFound)
				{
					log.info("CheckRoles: This role is invalid: "+nextRole);
					rc = false;
				}
			}
			return rc;
		}
		catch (Exception ex)
		{
			log.info("Failed Configuration File Check: CheckRoles");
			return false;
		}
	}


	//  ParseConfiguration - take the output line and find the section and
	//                         add the information to that section
	//  returns: nothing
	//  SIDE EFFECTS: None.
	//
	public void ParseConfiguration(String cLine)
	{
		// skip comment lines
		if (cLine.charAt(0) == PTUtility.Comment_ID.charValue()) return;
		// Lines read through this entry point are always recorded under the name "pt.cfg". Merged
		// files pass their own name instead.
		AddConfiguration(cLine, "pt.cfg");
	}


	//  MergeConfiguration - take the output line and find the section and
	//                         add the information to that section
	//  returns: nothing
	//  SIDE EFFECTS: None.
	//
	public void MergeConfiguration(String cLine, String configName)
	{
		// skip comment lines
		if (cLine.charAt(0) == PTUtility.Comment_ID.charValue()) return;
		// The line must not be empty, since its first character is read before anything else.
		AddConfiguration(cLine, configName);
	}

	
	// Every [TAG] in the entry must be a template keyword or a known begin/end role.
	private boolean validateTemplateEntry(String templateEntry)
	{
		try
		{
			// An empty template counts as invalid. Any exception during the scan also yields
			// false.
			if (templateEntry.length() == 0) return false;

			Vector vBeginRoles = GetBeginRoles();
			Vector vEndRoles = GetEndRoles();
			int iBeginPosition = 0;
			int iEndPosition = 0;

			int iIndex = 0;
			String nextString	= "";
			boolean bFound		= false;

			while((iBeginPosition = templateEntry.indexOf("[",iIndex)) >= 0)
			{
				if ((iEndPosition = templateEntry.indexOf("]",iBeginPosition)) >= 0)
				{
					iIndex = iEndPosition+1;
					nextString = templateEntry.substring(iBeginPosition, iIndex);
					// Each tag still has its brackets, and the keyword list is searched as one
					// string, so any tag that occurs inside it passes, whether opening or closing,
					// for example "[FILE]" or "[/FILE]".
					if ("[CCM_TEMPLATE][NAME][/NAME][ONLOAD_ACTION][/ONLOAD_ACTION][FILE][/FILE][ATTRS][/ATTRS][/CCM_TEMPLATE]".indexOf(nextString) >= 0)
					{
						continue;
					}
					bFound = false;
					for (int roleIdx=0; roleIdx<vBeginRoles.size(); roleIdx++)
					{
						// Role entries are compared against the bracketed tag text, so only roles
						// stored with their brackets, such as "[ADMIN]", can match.
						if ((nextString.compareTo((String)vBeginRoles.elementAt(roleIdx))) == 0)
						{
							bFound = true;
							break;
						}
					}
					if (bFound) continue;

					for (int roleIdx=0; roleIdx<vEndRoles.size(); roleIdx++)
					{
						if ((nextString.compareTo((String)vEndRoles.elementAt(roleIdx))) == 0)
						{
							bFound = true;
							break;
						}
					}
					if (bFound) continue;

					return false;
				}
				else
				{
					// if this string doesn't have a matching terminator, then we are done
					return true; 
				}
			}
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	
}
