/*
 * Reads a SOAP-style request held as XML text and answers questions about it. LoadXMLData first
 * parses the text into a DOM Document; if parsing fails and the system data enables it, it retries
 * once after blanking control characters. Most getters then repeat two steps: find the first
 * SOAP-ENV:Request element, starting the search at the document's first child, and read one named
 * value from it through getCsAPINodeAttribute. When the request element is missing they log and
 * return a sentinel (null, false, -1 or an empty array). List readers walk the csapi_cv_attribute
 * elements, integer readers default to "-1" before parsing, and password readers decode the value
 * when the request's encoded-password flag is "true".
 */
package com.torlavex.cs.util;

import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.XmlMgrBase;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
* 
CsApiMgr Class
Description
This class is meant to parse the XML document for data and provide helper functiosn
to access the data
*/
public class CsApiMgr
    extends XmlMgrBase
{

	
	/**
	* Logger for this class
	*/

	
	static final Logger log = Logger.getLogger(CsApiMgr.class);

	
	/**
	 * Names of the SOAP wrapper elements; every lookup in this class searches for
	 * TAG_CSAPI_SOAP_REQUEST.
	 */
	public static final String TAG_CSAPI_SOAP_ENVELOPE = "SOAP-ENV:Envelope";
	public static final String TAG_CSAPI_SOAP_BODY = "SOAP-ENV:Body";
	public static final String TAG_CSAPI_SOAP_REQUEST = "SOAP-ENV:Request";

	// Attributes for the Envelope
    public static final String TAG_CSAPI_TOKEN 							= "csapi_token"  						;
    /**
     * Each constant is passed unchanged as the lookup key by its getter, so changing a string
     * changes which request value that getter reads.
     */
    public static final String TAG_CSAPI_ENCRYPTED 						= "csapi_encrypted"  					;
    public static final String TAG_CSAPI_ROLE 							= "csapi_role"  						;
    public static final String TAG_CSAPI_DATABASE 						= "csapi_database"  					;
    public static final String TAG_CSAPI_USER 							= "csapi_user"  						;
    public static final String TAG_CSAPI_PASSWORD 							= "csapi_password"  					;
    public static final String TAG_CSAPI_APP_ID 							= "csapi_app_id"  						;
    /**
     * When this value is "true" in any letter case, getPassword and both getNewUserPassword
     * overloads decode the password through unencodePassword; any other value, or none, returns
     * the password text as sent.
     */
    public static final String TAG_CSAPI_ENCODED_PASSWORD 					= "csapi_encoded_password"  			;
    /**
     * getLicenseKey returns a fixed fallback when this value is absent or empty, so it returns
     * null only when no request element is found.
     */
    public static final String TAG_CSAPI_LICENSE_KEY 						= "csapi_license_key"  					;
    public static final String TAG_CSAPI_KEY_ID 							= "csapi_key_id"  						;
    /**
     * Read by getAllTransitionsFlag; only a case-insensitive "true" counts as set.
     */
    public static final String TAG_CSAPI_ALL_TRANSITIONS					= "csapi_all_transitions"					;
    public static final String TAG_CSAPI_BALANCE_TRANSACTION_SERVER			= "csapi_balance_transaction_server"     ;
    public static final String TAG_CSAPI_LOAD_DATABASE_LISTBOXES               =  "csapi_load_database_listboxes" ;
	public static final String TAG_CSAPI_LOAD_ALL_CONFIGURATION_FILES	      = "csapi_load_all_configuration_files"    ;
	public static final String TAG_CSAPI_LOAD_A_SPECIFIC_CONFIGURATION_FILE = "csapi_load_a_specific_configuration_file"    ;
	/**
	 * getConfigFile reads a literal with the same text as this constant.
	 */
	public static final String TAG_CSAPI_THE_SPECIFIC_CONFIGURATION_FILE =     "csapi_the_specific_configuration_file" ;
	public static final String TAG_CSAPI_LOAD_ALL_MERGED_CONFIGURATION_FILES =     "csapi_load_all_merged_configuration_files" ;
	public static final String TAG_CSAPI_CLEAR_BUSY_SESSIONS               =         "csapi_clear_busy_sessions"   ;        
	public static final String TAG_CSAPI_RESET_ADMINS_SYSTEM_TOKENS  =     "csapi_reset_ccm_roots_system_tokens"  ; 
	public static final String TAG_CSAPI_CLEAR_USER_CONFIGURATION_DATA_STRUCTURES= "csapi_clear_user_configuration_data_structures"    ;
	public static final String TAG_CSAPI_CLEAR_THE_TRANSITION_USERS = "csapi_clear_the_transition_users" ; 
	public static final String TAG_CSAPI_RESET_CONFIGURATION_DATA_LOAD_TIME= "csapi_reset_configuration_data_load_time"  ;
	public static final String TAG_CSAPI_RELOAD_STRING_TABLE                = "csapi_reload_string_table"              ;
	public static final String TAG_CSAPI_CONFIG_FILE						= "csapi_config_file" 					;
    public static final String TAG_CSAPI_FOLDER_NAME               		= "csapi_folder_name" 					;
	public static final String TAG_CSAPI_NEW_FOLDER_NAME					= "csapi_new_folder_name" 				;
	public static final String TAG_CSAPI_MEMBERS_LIST 						= "csapi_members_list" 					;
	public static final String TAG_CSAPI_USERNAME 							= "csapi_username" 						;
	public static final String TAG_CSAPI_DATABASE_NAME 						= "csapi_database_name" 				;
	public static final String TAG_CSAPI_ROLE_NAME 							= "csapi_role_name" 					;
	public static final String TAG_CSAPI_KEY_NAME 							= "csapi_keyname" 						;
	public static final String TAG_CSAPI_KEY_VALUE 							= "csapi_keyvalue" 						;
	public static final String TAG_CSAPI_ACTION_TYPE 						= "csapi_actiontype" 					;
	public static final String TAG_CSAPI_PREFERENCENAME 					= "csapi_preferenceName" 				;
	public static final String TAG_CSAPI_SUBSTITUTION 						= "csapi_substitution" 						;
	
	
    // Attributes for the Body
    public static final String TAG_CSAPI_GROUP_NAME                  = "csapi_group_name"                   ;
    /**
     * Body names are looked up on the same SOAP-ENV:Request node as the envelope names above,
     * except where a getter first steps into a child element.
     */
    public static final String TAG_CSAPI_CFG_NAME                    = "csapi_cfg_name"                     ;
    /**
     * getAttributeList iterates elements with this name, and the getters built on it read CV_NAME,
     * CV_TYPE, CV_VALUE or the COBJECT_DATA names from each of those elements.
     */
    public static final String TAG_CSAPI_CV_ATTRIBUTE                = "csapi_cv_attribute"                 ;
    public static final String TAG_CSAPI_CV_NAME                     = "csapi_cv_name"                      ;
    public static final String TAG_CSAPI_CV_TYPE                     = "csapi_cv_type"                      ;
    public static final String TAG_CSAPI_CV_VALUE                    = "csapi_cv_value"                     ;
    public static final String TAG_CSAPI_CV_SUBSYS                   = "csapi_cv_subsys"                    ;
    public static final String TAG_CSAPI_CV_VERSION                  = "csapi_cv_version"                   ;
    /**
     * getOwners reads this value as one string and hands it to RequestParameters.transformCVIDList
     * to build the CV array.
     */
    public static final String TAG_CSAPI_CV_OWNERS                   = "csapi_cv_owners"                    ;
    public static final String TAG_CSAPI_CV_STATE                    = "csapi_cv_state"                     ;
    public static final String TAG_CSAPI_CVID                        = "csapi_cvid"                         ;
    public static final String TAG_CSAPI_4_PART_NAME                 = "csapi_4_part_name"                  ;
    public static final String TAG_CSAPI_VALUELISTBOX                = "csapi_valuelistbox"                 ;
    public static final String TAG_CSAPI_LISTBOX                     = "csapi_listbox" 						;
    public static final String TAG_CSAPI_LIST                        = "csapi_list" 						;
    public static final String TAG_CSAPI_SECTION                     = "csapi_section" 						;
    public static final String TAG_CSAPI_DATALISTBOX                 = "csapi_datalistbox" 					;
    public static final String TAG_CSAPI_REPORT                      = "csapi_report" 						;
    public static final String TAG_CSAPI_QUERY                       = "csapi_query" 						;
    public static final String TAG_CSAPI_LISTBOX_VALUE               = "csapi_listbox_value" 				;
    public static final String TAG_CSAPI_LISTBOX_LABEL               = "csapi_listbox_label" 				;    
    public static final String TAG_CSAPI_QRY_STRING                  = "csapi_qry_string" 					;
    public static final String TAG_CSAPI_QRY_NAME                    = "csapi_qry_name" 					;
    public static final String TAG_CSAPI_DATE_LAST_RUN                    = "csapi_date_last_run" 					;
    public static final String TAG_CSAPI_NAME                    = "csapi_name" 					;
    public static final String TAG_CSAPI_SUBREPORTS                    = "csapi_subreports" 					;
    public static final String TAG_CSAPI_SUBREPORT                    = "csapi_subreport" 					;
    public static final String TAG_CSAPI_SUBREPORT_NAME = "csapi_subreport_name";
    public static final String TAG_CSAPI_RELATION_NAME               = "csapi_relation_name";
    public static final String TAG_CSAPI_EXPORT_FORM                    = "csapi_export_form" 					;
    public static final String TAG_CSAPI_PROFILE_TYPE                    = "csapi_profile_type" 					;
    public static final String TAG_CSAPI_REPORT_CONFIG_TYPE                    = "csapi_report_config_type" 					;
    public static final String TAG_CSAPI_QUERY_CONFIG_TYPE                    = "csapi_query_config_type" 					;
    /**
     * The two count names are read as integers with a default of -1. NEW_USER and MOD_USER name
     * child elements, which getNewUsers and getModUsers return as nodes.
     */
    public static final String TAG_CSAPI_NEW_USER_COUNT                    = "csapi_new_user_count" 					;
    public static final String TAG_CSAPI_NEW_USER                    = "csapi_new_user" 					;
    public static final String TAG_CSAPI_MOD_USER_COUNT                    = "csapi_mod_user_count" 					;
    public static final String TAG_CSAPI_MOD_USER                    = "csapi_mod_user" 					;
    public static final String TAG_CSAPI_MODUSER_ROLE                    = "csapi_moduser_role" 					;
    public static final String TAG_CSAPI_MODUSER_DATABASE                    = "csapi_moduser_database" 					;
    public static final String TAG_CSAPI_MODUSER_USER                    = "csapi_moduser_user" 					;
    public static final String TAG_CSAPI_ADDUSER_ROLE                    = "csapi_adduser_role" 					;
    public static final String TAG_CSAPI_ADDUSER_DATABASE                    = "csapi_adduser_database" 					;
    public static final String TAG_CSAPI_ADDUSER_USER                    = "csapi_adduser_user" 					;
    /**
     * Read from the request node by getNewUserPassword(Document) and from a csapi_new_user node by
     * getNewUserPassword(Node).
     */
    public static final String TAG_CSAPI_ADDUSER_PASSWORD                    = "csapi_adduser_password" 					;
    public static final String TAG_CSAPI_PACKAGE_NAME                    = "csapi_package_name" 					;
    public static final String TAG_CSAPI_PACKAGE_TEMPLATE                    = "csapi_package_template" 					;
    public static final String TAG_CSAPI_XML_FILE_NAME                    = "csapi_xml_file_name" 					;
    public static final String TAG_CSAPI_ATTRIBUTE_LIST                    = "csapi_attribute_list" 					;
    
    /**
     * The action, template, attribute, relation and modifiable flags are returned as raw strings,
     * not booleans, so callers do their own comparison.
     */
    public static final String TAG_CSAPI_ACTION_FLAG                      = "csapi_action_flag"                  ;
    public static final String TAG_CSAPI_ACTION_ITEM                      = "csapi_action_item"                  ;
    public static final String TAG_CSAPI_TEMPLATE_FLAG 					 = "csapi_template_flag"                  ;
    public static final String TAG_CSAPI_ATTRIBUTE_FLAG 					 = "csapi_attribute_flag"                  ;
    public static final String TAG_CSAPI_RELATION_FLAG 					 = "csapi_relation_flag"                  ;
    public static final String TAG_CSAPI_IS_MODIFIABLE 					 = "csapi_is_modifiable"                  ;
    public static final String TAG_CSAPI_CR_ID                    = "csapi_cr_id"                  ;
    public static final String TAG_CSAPI_CR_STATUS                = "csapi_cr_status"              ;
    public static final String TAG_CSAPI_TASK_ID                  = "csapi_task_id"                ;
    public static final String TAG_CSAPI_TASK_STATUS              = "csapi_task_status"            ;
	
	
	/**
	 * The object, external-data and relationship names below are read as plain strings.
	 * TAG_CSAPI_REQUEST_DATA instead names a child element, which getRequestData returns as a
	 * node.
	 */
	public static final String TAG_CSAPI_OBJECT_ID                = "csapi_object_id"          ;
	public static final String TAG_CSAPI_OBJECT_STATUS            = "csapi_object_status"      ;
	public static final String TAG_CSAPI_EXTERNAL_DATA             = "csapi_external_data"      ;
	public static final String TAG_CSAPI_REQUEST_DATA              = "csapi_request_data"      ;
	public static final String TAG_CSAPI_WEB_TYPE                   = "csapi_web_type"          ;
	public static final String TAG_CSAPI_TYPE                      = "csapi_type"          ;
	public static final String TAG_CSAPI_IS_BINARY                    = "csapi_is_binary" ;
	public static final String TAG_CSAPI_COMMENT                      = "csapi_comment" ;
	public static final String TAG_CSAPI_ATTACHMENT_NAME              = "csapi_attachment_name" ;
	public static final String TAG_CSAPI_ATTACHMENT_SIZE              = "csapi_attachment_size" ;
	public static final String TAG_CSAPI_SORT_ORDER              = "csapi_sort_order"; 
	/**
	 * getIsUpdate turns this value into a boolean, using the same case-insensitive "true" rule as
	 * getFlag.
	 */
	public static final String TAG_CSAPI_IS_UPDATE                    = "csapi_is_update" ;
	public static final String TAG_CSAPI_BOTH_WAY_RELATIONSHIP             = "csapi_both_way_relationship" ;
	public static final String TAG_CSAPI_FROM_OBJECT              = "csapi_from_object" ;
	public static final String TAG_CSAPI_TO_OBJECT              = "csapi_to_object" ;
	public static final String TAG_CSAPI_RELATION_TYPE              = "csapi_relation_type"     ;
	public static final String TAG_CSAPI_CHOSEN_REPORT                    = "csapi_chosen_report";
	public static final String TAG_CSAPI_CHOSEN_QUERY                     = "csapi_chosen_query" ;
	public static final String TAG_CSAPI_QUERY_STRING                     = "csapi_query_string" ;
	public static final String TAG_CSAPI_REPORT_TITLE                     = "csapi_report_title" ;	
	
	// Attributes for reading Vector data
	public static final String TAG_CSAPI_CQUERY_DATA              = "csapi_cquery_data";
	/**
	 * Names for vector data in the same csapi_ naming scheme; only the lookups in this class
	 * consume the names they reference.
	 */
	public static final String TAG_CSAPI_COBJECT_VECTOR              = "csapi_cobject_vector" ;
	public static final String TAG_CSAPI_COBJECT_VECTOR_ASSOC        = "csapi_cobject_vector_assoc" ;
	public static final String TAG_CSAPI_COBJECT_VECTOR_SIZE         = "csapi_cobject_vector_size" ;
	public static final String TAG_CSAPI_COBJECT_VECTOR_TYPE         = "csapi_cobject_vector_type" ;
	
	public static final String TAG_CSAPI_COBJECT_VECTOR_POSITION         = "csapi_cobject_vector_position" ;	
	public static final String TAG_CSAPI_COBJECT_VECTOR_TRANSITIONS         = "csapi_cobject_vector_transitions" ;
	
	
	
	/**
	 * getCSAttributes, getCSLabels and getCSTypes read COBJECT_DATA_NAME, COBJECT_DATA_LABEL and
	 * COBJECT_DATA_TYPE from each csapi_cv_attribute element.
	 */
	public static final String TAG_CSAPI_COBJECT_DATA             = "csapi_cobject_data" ;
	public static final String TAG_CSAPI_COBJECT_DATA_SIZE        = "csapi_cobject_data_size";
	public static final String TAG_CSAPI_COBJECT_DATA_NAME        = "csapi_cobject_data_name" ;
	 public static final String TAG_CSAPI_COBJECT_DATA_VALUE       = "csapi_cobject_data_value" ;
	 public static final String TAG_CSAPI_COBJECT_DATA_LABEL       = "csapi_cobject_data_label";
	 public static final String TAG_CSAPI_COBJECT_DATA_TYPE        = "csapi_cobject_data_type" ;
	 public static final String TAG_CSAPI_COBJECT_DATA_TIMESTAMP        = "csapi_cobject_data_timestamp" ;
	 public static final String TAG_CSAPI_COBJECT_DATA_DATE        = "csapi_cobject_data_date";
	 public static final String TAG_CSAPI_COBJECT_DATA_USERNAME        = "csapi_cobject_data_username" ;
	 public static final String TAG_CSAPI_COBJECT_DATA_READONLY        = "csapi_cobject_data_readonly" ;
	 public static final String TAG_CSAPI_COBJECT_DATA_REQUIRED        = "csapi_cobject_data_required";
	 public static final String TAG_CSAPI_COBJECT_DATA_INHERITED        = "csapi_cobject_data_inherited" ;
	 public static final String TAG_CSAPI_COBJECT_DATA_DEFAULT        = "csapi_cobject_data_default" ;
	 public static final String TAG_CSAPI_COBJECT_DATA_IS_MODIFIED        = "csapi_cobject_data_is_modified" ;
	
	 
 
	/**
	 * Folds missing and empty into one case so callers need only a null check. For example,
	 * csapi_cv_name="" and no csapi_cv_name at all both give null. Any non-empty text is returned
	 * as is, without trimming.
	 */
	public String getCsAPINodeAttribute(Node xNode, String sTag, String sParent)
    {
    	String sValue = getNodeAttribute(xNode, sTag, sParent);
    	if (sValue == null || sValue.length() == 0)
    	{
    		return null;
    	}
    	return sValue;
    }
	
	/**
	 * Returns the text "-1" when the value is missing or empty, so the callers' Integer.parseInt
	 * yields -1. Non-empty text is returned unchanged, even if it is not numeric; Integer.parseInt
	 * in getNewUserCount and the other int getters then throws NumberFormatException to their
	 * caller.
	 */
	public String getCsAPINodeAttributeInteger(Node xNode, String sTag, String sParent)
    {
    	String sValue = getNodeAttribute(xNode, sTag, sParent);
    	if (sValue == null || sValue.length() == 0)
    	{
    		return "-1";
    	}
    	return sValue;
    }
	/**
	 * Function to load the XML data
	 * @param sXMLData - XML document as a string
	 * @param xError - Error Object that hold the last Error
	 * @return XML Document parsed from the string
	 */
	
	public Document LoadXMLData(String sXMLData, PTError xError)
	{
		// The try wraps logging, both parse attempts and the cleanup, so an exception from any of
		// them ends in the general error below and a null result.
		try
		{
			// Load the document
			if(log.isDebugEnabled())
			{
				// The guard tests the debug level while the call logs at info, so this output
				// appears only when debug logging is on. The text is first passed through
				// PTUtility.restrictPrintedXMLData.
				log.info(PTUtility.restrictPrintedXMLData(sXMLData));
			}
			// A null result means the first parse failed; xError then holds whatever
			// LoadXMLDocument recorded.
			Document xmlDoc = LoadXMLDocument(sXMLData, xError);
			// If there was an error in parsing the document and the system 
			// is configured to remove invalid control characters, do so
			if (xmlDoc == null && PTUtility.getSystemData().isRemoveXmlControlCharacters())
			{
				// Clears the first failure so that a successful retry returns with no stale error
				// in xError.
				xError.ClearError();
				// The retry parses a copy in which each disallowed control character has become
				// one space, so the text keeps its length.
				xmlDoc = LoadXMLDocument(removeControlCharacters(sXMLData), xError);
				if (xmlDoc != null)
				{					
					return xmlDoc;
				}				
				else
				{
					// The cleanup did not help, so the specific parse error is replaced by the
					// general message.
					log.info("XML Document is Invalid");
					xError.setGeneralError("XML Document is Invalid");
					return null;
				}
			}
				
			// Reached when the first parse succeeded, or when it failed with cleanup disabled; in
			// that case null is returned and xError keeps LoadXMLDocument's error.
			return xmlDoc;
		}
		catch (Exception e)
		{
			// Any exception overrides the error with a generic message and returns null, so the
			// caller cannot tell this case apart from a parse failure by the return value alone.
			log.info("XML Data cannot be parsed");
			xError.setGeneralError("XML Data cannot be parsed");
	        return null;
		}
	}
	
	/**
	* Replaces control characters in the given input value with spaces
	* @param sInput The input value
	* @return The value with control characters replaced
	*/
	private String removeControlCharacters(String sInput) {
		// Works on a char array so each replacement is done in place; the result has the same
		// length as the input.
		char[] chInput = sInput.toCharArray();
		for (int idx=0; idx<chInput.length; idx++)
		{
			// Character.isISOControl is true for U+0000 to U+001F and U+007F to U+009F.
			if (Character.isISOControl(chInput[idx]))
			{
				// Keep tab, new line, carriage return
				if (chInput[idx] == 0x09 || chInput[idx] == 0x0a
					|| chInput[idx] == 0x0d)
				{
					// Tab, line feed and carriage return are valid in XML text, so they are left
					// alone.
					continue;
				}
				// Logs once per offending character with its hex code. For example, U+001B logs
				// "Control character 1b is present in the data".
				log.error("Control character " + Integer.toHexString(chInput[idx]) + " is present in the data");
				chInput[idx] = ' ';				
			}
		}
		return new String(chInput);
		
	}
	/**
	 * First of many getters that share one pattern: find the request element, return null if it is
	 * absent, and otherwise return csapi_package_name, with an empty value also giving null.
	 */
	public String getPackageName(Document xmlData)
    {	
		// The search starts at the document's first child and names the request element; the
		// "SKIP" argument is passed through to the base class as given.
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			// Every getter logs this same message when the request element is not found, whatever
			// value it was asked for.
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}		
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_PACKAGE_NAME,  TAG_CSAPI_SOAP_REQUEST);
    }
    
    /**
     * Returns csapi_xml_file_name from the request element.
     */
    public String getXmlFileName(Document xmlData)
    {

		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
        return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_XML_FILE_NAME, TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * Returns csapi_package_template, which is read alongside the package name.
     */
    public String getPackageTemplate(Document xmlData)
    {

		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
        return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_PACKAGE_TEMPLATE, TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * Returns csapi_valuelistbox as one string; no splitting is done here.
     */
    public String getValueListbox(Document xmlData)
    {

		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
        return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_VALUELISTBOX, TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * Returns csapi_listbox from the request element.
     */
    public String getListbox(Document xmlData)
    {

		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
        return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_LISTBOX, TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * Returns csapi_datalistbox from the request element.
     */
    public String getDataListbox(Document xmlData)
    {

		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
        return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_DATALISTBOX, TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * Returns csapi_report; getChosenReport reads a separate value, csapi_chosen_report.
     */
    public String getReport(Document xmlData)
    {

		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
        return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_REPORT, TAG_CSAPI_SOAP_REQUEST);
    }   
    /**
     * Returns csapi_query; getChosenQuery and getQueryString read other values.
     */
    public String getQuery(Document xmlData)
    {
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
        return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_QUERY, TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * Returns csapi_list from the request element.
     */
    public String getList(Document xmlData)
    {
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
        return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_LIST, TAG_CSAPI_SOAP_REQUEST);
    }
    
    /**
     * Returns the action flag as text; unlike getFlag, it applies no "true" comparison.
     */
    public String getActionFlag(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_ACTION_FLAG, TAG_CSAPI_SOAP_REQUEST);
    }

    /**
     * Returns csapi_action_item from the request element.
     */
    public String getActionItem(Document xmlData)
    {		
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_ACTION_ITEM, TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * Builds the value name from the number, for example 3 gives "csapi_value_3" and -1 gives
     * "csapi_value_-1", then reads it like any other request value.
     */
    public String getValueTag(Document xmlData, int number)
    {		
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	
	    return getCsAPINodeAttribute(toplevel1, "csapi_value_"+number,                      TAG_CSAPI_SOAP_REQUEST);
    }
     /**
      * Returns csapi_cvid as text; it is not converted to a CV here.
      */
     public String getCvid(Document xmlData)
    {
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
        return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_CVID, TAG_CSAPI_SOAP_REQUEST);
    }
    
    /**
     * Returns csapi_cfg_name from the request element.
     */
    public String getCfgName(Document xmlData)
    {
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
        return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_CFG_NAME, TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * One entry per csapi_cv_attribute element, in document order, holding that element's
     * csapi_cobject_data_name.
     */
    public String[] getCSAttributes(Document xmlData)
    {
      return getAttributeList(xmlData, TAG_CSAPI_COBJECT_DATA_NAME);
    }
    /**
     * Labels for the same elements as getCSAttributes, so index k in both arrays refers to the
     * same element.
     */
    public String[] getCSLabels(Document xmlData)
    {
      return getAttributeList(xmlData, TAG_CSAPI_COBJECT_DATA_LABEL);
    }
    /**
     * Types for the same elements, matching getCSAttributes and getCSLabels by index.
     */
    public String[] getCSTypes(Document xmlData)
    {
      return getAttributeList(xmlData, TAG_CSAPI_COBJECT_DATA_TYPE);
    }
    /**
     * getAttributes, getValues and getTypes walk the same elements in the same order. Their arrays
     * are therefore parallel: for example, names[1], values[1] and types[1] come from the second
     * csapi_cv_attribute element.
     */
    public String[] getAttributes(Document xmlData)
    {
      return getAttributeList(xmlData, TAG_CSAPI_CV_NAME);
    }
    
    public String[] getValues(Document xmlData)
    {
      return getAttributeList(xmlData, TAG_CSAPI_CV_VALUE);
    }
    
    public String[] getTypes(Document xmlData)
    {
      return getAttributeList(xmlData, TAG_CSAPI_CV_TYPE);
    }
    /**
     * Makes two passes over the csapi_cv_attribute elements: the first counts them to size the
     * array, and the second fills it with the sTag value of each element. Every failure path
     * returns an empty array rather than null.
     */
    public String[] getAttributeList(Document xmlData, String sTag)
    {
        // i is the write position in the second pass; icount is the element total from the first
        // pass.
        int i = 0, icount = 0;
        Node prop = null;
        Node xNode = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (xNode == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			// An empty array, not null, so callers can loop over the result without a null check.
			return new String[0];
		}
        try
        {
	        // A request element with no children cannot contain attribute elements.
	        if (xNode.hasChildNodes() == false)
			{
				log.info("CSAPI_ENVELOPE is Invalid");
				return new String[0];
			}
	        // Finds the first attribute element among the request's children; the request tag is
	        // passed as the parent name.
	        prop = GetFirstObjectNodeByName(xNode.getFirstChild(), TAG_CSAPI_CV_ATTRIBUTE, TAG_CSAPI_SOAP_REQUEST);
	        if (prop == null)
	        	return new String[0];
	        // Counting pass: icount grows once per element found, so three elements leave icount
	        // at 3.
	        while (prop != null)
	        {
	            prop = GetNextObjectNodeByName(prop, TAG_CSAPI_CV_ATTRIBUTE);
	            icount++;
	        }
	        
	        // Sized exactly from the count, so the fill pass must visit the same elements; a
	        // mismatch would overrun the array and be caught below.
	        String[] sAttrlist = new String[icount];
	
	        prop = GetFirstObjectNodeByName(xNode.getFirstChild(), TAG_CSAPI_CV_ATTRIBUTE, TAG_CSAPI_SOAP_REQUEST);
	        while (prop != null)
	        {
	            // Uses getNodeAttribute directly, so an empty value is not turned into null as
	            // getCsAPINodeAttribute would do.
	            String sAttrName =
	                getNodeAttribute(prop, sTag, TAG_CSAPI_CV_ATTRIBUTE);
	            sAttrlist[i++] = sAttrName;
	            prop = GetNextObjectNodeByName(prop, TAG_CSAPI_CV_ATTRIBUTE);
	        }
	        return sAttrlist;
        }
        catch (Exception ex)
        {
        	// Any exception drops the partly filled array and returns an empty one.
        	log.info("CV Attribute List cannot be Parsed");
						return new String[0];
        }
    }
    
    /**
     * Returns null only when the request element is missing. Otherwise it passes the
     * csapi_cv_owners text, which may be null, to RequestParameters.transformCVIDList.
     */
    public CV[] getOwners(Document xmlData)
    {
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
        String sCvids = getCsAPINodeAttribute(toplevel1, TAG_CSAPI_CV_OWNERS, TAG_CSAPI_SOAP_REQUEST);
        // Convert the CVID list into an array of CVs
        return RequestParameters.transformCVIDList(sCvids);
    }
    
    /**
     * Returns csapi_cv_subsys from the request element.
     */
    public String getSubSys(Document xmlData)
    {
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}			
        return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_CV_SUBSYS, TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * Returns csapi_cv_state from the request element.
     */
    public String getState(Document xmlData)
    {
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_CV_STATE, TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * Reads csapi_cv_name from the request element itself, not from the csapi_cv_attribute
     * children that getAttributes scans.
     */
    public String getName(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_CV_NAME, TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * Returns csapi_cv_version as text.
     */
    public String getVersion(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_CV_VERSION, TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * Reads csapi_cv_type from the request element itself; getTypes reads the same name from each
     * attribute element.
     */
    public String getCVType(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_CV_TYPE, TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * Returns csapi_web_type; getType reads the separate csapi_type value.
     */
    public String getWebType(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_WEB_TYPE, TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * Returns csapi_type from the request element.
     */
    public String getType(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_TYPE, TAG_CSAPI_SOAP_REQUEST);
    }
     /**
      * Returns csapi_relation_name; the relation type comes from getRelationType.
      */
     public String getRelation(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_RELATION_NAME, TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * Returns the attachment name as sent.
     */
    public String getAttachmentName(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_ATTACHMENT_NAME, TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * Returns the attachment size as text, with no numeric parsing, so callers must parse and
     * handle bad input themselves.
     */
    public String getAttachmentSize(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_ATTACHMENT_SIZE, TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * Returns csapi_is_binary as raw text, not as a boolean.
     */
    public String getIsBinary(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_IS_BINARY, TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * Returns csapi_comment from the request element.
     */
    public String getComment(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_COMMENT, TAG_CSAPI_SOAP_REQUEST);
    }  
       
    /**
     * Returns the template flag as raw text.
     */
    public String getTemplateFlag(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_TEMPLATE_FLAG, TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * Returns false when the request element is missing, when the value is absent or empty, and
     * for any value other than "true" in any letter case. For example, "TRUE" gives true and "yes"
     * gives false.
     */
    public boolean getAllTransitionsFlag(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return  false;
		}	    	
	   String s = getCsAPINodeAttribute(toplevel1, TAG_CSAPI_ALL_TRANSITIONS, TAG_CSAPI_SOAP_REQUEST);
		if (s == null) return false;
		return s.equalsIgnoreCase("true")?true:false;
    }
    
    /**
     * Returns the name of the specific configuration file.
     */
    public String getConfigFile(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}
	    // This literal has the same text as TAG_CSAPI_THE_SPECIFIC_CONFIGURATION_FILE.
	    return getCsAPINodeAttribute(toplevel1, "csapi_the_specific_configuration_file", TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * Reads any named flag with the rule used by getAllTransitionsFlag. For example, getFlag(doc,
     * TAG_CSAPI_CLEAR_BUSY_SESSIONS) returns true for "True" and false when the value is absent.
     */
    public boolean getFlag(Document xmlData, String sFlagName)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return false;
		}
	   String s = getCsAPINodeAttribute(toplevel1, sFlagName, TAG_CSAPI_SOAP_REQUEST);
	   if (s == null) return false;
	   return s.equalsIgnoreCase("true")?true:false;
    }
    
    /**
     * Returns the attribute flag as raw text.
     */
    public String getAttributeFlag(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_ATTRIBUTE_FLAG, TAG_CSAPI_SOAP_REQUEST);
    }
    
    /**
     * Returns csapi_attribute_list as one raw string. This differs from the two-argument
     * getAttributeList, which returns an array built from the attribute elements.
     */
    public String getAttributeList(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_ATTRIBUTE_LIST, TAG_CSAPI_SOAP_REQUEST);
    }
    
    
    
    /**
     * Returns the sort order as text.
     */
    public String getSortOrder(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_SORT_ORDER, TAG_CSAPI_SOAP_REQUEST);
    }   
    
    
    /**
     * Returns csapi_external_data as text; the element returned by getRequestData is a separate
     * child node.
     */
    public String getExternalData(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_EXTERNAL_DATA, TAG_CSAPI_SOAP_REQUEST);
    }    
    
     
    /**
     * Returns csapi_chosen_report from the request element.
     */
    public String getChosenReport(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_CHOSEN_REPORT, TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * Returns csapi_chosen_query from the request element.
     */
    public String getChosenQuery(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_CHOSEN_QUERY, TAG_CSAPI_SOAP_REQUEST);
    }
    
    /**
     * Returns csapi_query_string, which is separate from csapi_qry_string.
     */
    public String getQueryString(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_QUERY_STRING, TAG_CSAPI_SOAP_REQUEST);
    }  
    /**
     * Returns the report title from the request element.
     */
    public String getReportTitle(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_REPORT_TITLE, TAG_CSAPI_SOAP_REQUEST);
    }    
    
    
    /**
     * Returns the relation flag as raw text.
     */
    public String getRelationFlag(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_RELATION_FLAG, TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * Returns csapi_is_modifiable as raw text.
     */
    public String getIsModifiable(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_IS_MODIFIABLE, TAG_CSAPI_SOAP_REQUEST);
    }
    public boolean getIsUpdate(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return false;
		}	    	
	    // Putting the literal first makes a null value give false instead of throwing
	    // NullPointerException.
	    return "true".equalsIgnoreCase(getCsAPINodeAttribute(toplevel1, TAG_CSAPI_IS_UPDATE, TAG_CSAPI_SOAP_REQUEST))?true:false;
    }
   
    /**
     * Returns the csapi_password value, decoded when the encoded-password flag is "true".
     */
    public String getPassword(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	

        // The flag is compared without regard to case; when it is absent or has any other value,
        // the password is returned exactly as sent.
        String sPassWordencrypted = getCsAPINodeAttribute(toplevel1, TAG_CSAPI_ENCODED_PASSWORD, TAG_CSAPI_SOAP_REQUEST);
        
        if (sPassWordencrypted != null && sPassWordencrypted.equalsIgnoreCase("true"))
        {
			// Decodes through unencodePassword, which returns its input unchanged when the text
			// does not parse.
			return unencodePassword(getCsAPINodeAttribute(toplevel1, TAG_CSAPI_PASSWORD, TAG_CSAPI_SOAP_REQUEST));        	
        }
        else
	    	return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_PASSWORD, TAG_CSAPI_SOAP_REQUEST);
    }
  
    // Decodes "key:v1,v2,..." where each character is its value divided by key
    private String unencodePassword(String sOldpassword)
	{
		// A missing password stays null instead of failing in indexOf.
		if (sOldpassword == null) return sOldpassword;
		try
		{
		
		StringBuilder buf = new StringBuilder("");
		// Without a colon, indexOf gives -1, substring throws, and the catch returns the input
		// unchanged.
		int seperatorIndex = sOldpassword.indexOf(":");
		String sKey = sOldpassword.substring(0, seperatorIndex);
		// A key of 0 parses here but makes the division below throw ArithmeticException, which
		// also returns the input unchanged.
		int key = Integer.parseInt(sKey);
		int nextseperator = 0;
		 // Start index of the number being read; it begins just past the colon.
		 int nSeperatorlength = seperatorIndex+1;
		// The search starts at index 1 or later, so a comma found there is always greater than 0,
		// and -1 ends the loop.
		while((nextseperator = sOldpassword.indexOf(",",nSeperatorlength)) > 0)
		{
			String sTemp  = sOldpassword.substring(nSeperatorlength, nextseperator);
			int decimalValue = Integer.parseInt(sTemp);
			// Integer division truncates. For example, key 3 and value 291 give 97, which becomes
			// 'a'.
			int normalValue = decimalValue / key;
			char c = (char)normalValue;
			buf.append(c);
			nSeperatorlength = nextseperator + 1;
		}
		// The number after the last comma, or after the colon when there are none. For example,
		// "3:291,303" decodes to "ae".
		String sTemp  = sOldpassword.substring(nSeperatorlength);
		int decimalValue = Integer.parseInt(sTemp);
		int normalValue = decimalValue / key;
		char c = (char)normalValue;
		buf.append(c);
		return buf.toString();
		}
		catch (Exception e)
		{
			// Any parse failure returns the whole input unchanged, so a badly formed encoded value
			// reaches the caller as if it were plain text.
			return sOldpassword;
		}
	}
	
    /**
     * Function to retrieve the new user password.
     * @param xmlData
     * @return the new user password
     */
    public String getNewUserPassword(Document xmlData)
	    {	
			// Get CSAPI_REQUEST
			Node xNode = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
			// Same steps as getPassword, but the password comes from csapi_adduser_password on the
			// request element.
			if (xNode == null)
			{
				log.info("CSAPI_ENVELOPE is Invalid");
				return null;
			}		    	
	
	        // The flag uses the same case-insensitive "true" check as in getPassword.
	        String sPassWordencrypted = getCsAPINodeAttribute(xNode, TAG_CSAPI_ENCODED_PASSWORD, TAG_CSAPI_SOAP_REQUEST);
	        
	        if (sPassWordencrypted != null && sPassWordencrypted.equalsIgnoreCase("true"))
	        {
				return unencodePassword(getCsAPINodeAttribute(xNode, TAG_CSAPI_ADDUSER_PASSWORD, 
						TAG_CSAPI_SOAP_REQUEST));       	
	        }
	        else
		    	return getCsAPINodeAttribute(xNode, TAG_CSAPI_ADDUSER_PASSWORD, 
		    			TAG_CSAPI_SOAP_REQUEST);
	    }
    /**
     * Function to retrieve the new user password from a new user node.
     * @param xUser
     * @return the new user password
     */
    public String getNewUserPassword(Node xUser)
    {	
		// Get CSAPI_REQUEST
		Node xNode = GetFirstObjectNodeByName(getDocument().getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		// The encoded flag is read from the request of getDocument(), the base-class document,
		// rather than from an argument. getDocument() has to return a loaded document, or
		// getFirstChild() is called on null.
		if (xNode == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}		    	

        // Only the flag comes from the request element; the password itself comes from xUser.
        String sPassWordencrypted = getCsAPINodeAttribute(xNode, TAG_CSAPI_ENCODED_PASSWORD, TAG_CSAPI_SOAP_REQUEST);
        
        if (sPassWordencrypted != null && sPassWordencrypted.equalsIgnoreCase("true"))
        {
			// The value is read from the user node, passing csapi_new_user (the same text as
			// TAG_CSAPI_NEW_USER) as the parent name.
			return unencodePassword(getCsAPINodeAttribute(xUser, TAG_CSAPI_ADDUSER_PASSWORD, 
					"csapi_new_user"));       	
        }
        else
	    	return getCsAPINodeAttribute(xUser, TAG_CSAPI_ADDUSER_PASSWORD, 
	    			"csapi_new_user");
	}
  
    /**
     * Returns csapi_app_id from the request element.
     */
    public String getAppID(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_APP_ID, TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * Returns the license key as sent, or the fixed fallback when it is absent or empty.
     */
    public String getLicenseKey(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    String s = getCsAPINodeAttribute(toplevel1, TAG_CSAPI_LICENSE_KEY, TAG_CSAPI_SOAP_REQUEST);
	    if (s == null) return "ec";
	    return s;
    }
    /**
     * Returns -1 when the request element is missing, the value is absent or empty, or the text is
     * not an int. For example, "42" gives 42 and "12a" gives -1.
     */
    public int getKeyID(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return -1;
		}	    	
	    String s = getCsAPINodeAttribute(toplevel1, TAG_CSAPI_KEY_ID, TAG_CSAPI_SOAP_REQUEST);
	    if (s == null) return -1;
	    try
	    {
	    	return Integer.parseInt(s);
	    }
	    catch (Exception ex)
	    {
	    	return -1;
	    }
    }
    /**
     * Returns csapi_role from the request element.
     */
    public String getRole(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_ROLE, TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * Returns csapi_database; getDatabaseName reads a different value, csapi_database_name.
     */
    public String getDatabase(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_DATABASE, TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * Returns csapi_token as sent.
     */
    public String getToken(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_TOKEN, TAG_CSAPI_SOAP_REQUEST);
    }
    
    /* 
     * Function to check whether CSAPI_PASSWORD is encrypted or not.
     * Returns the value of the CSAPI_ENCRYPTED attribute.
     * */
    public String isPasswordEncrypted(Document xmlData)
    {	    	
		// Reads csapi_encrypted and returns it as raw text. This is a different value from the
		// csapi_encoded_password flag that getPassword checks.
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_ENCRYPTED, TAG_CSAPI_SOAP_REQUEST);
    }
    
  
  
    /**
     * Returns the both-way relationship value as raw text, not a boolean.
     */
    public String getBothWay(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_BOTH_WAY_RELATIONSHIP, TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * Returns csapi_to_object; getFromObject reads the other end.
     */
    public String getToObject(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_TO_OBJECT, TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * Returns csapi_from_object from the request element.
     */
    public String getFromObject(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_FROM_OBJECT, TAG_CSAPI_SOAP_REQUEST);
    }
    
    /**
     * Returns csapi_relation_type from the request element.
     */
    public String getRelationType(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_RELATION_TYPE, TAG_CSAPI_SOAP_REQUEST);
    }
    
    /**
     * Returns csapi_user; getUserName reads the separate csapi_username value.
     */
    public String getUser(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_USER, TAG_CSAPI_SOAP_REQUEST);
    } 
    /**
     * Returns csapi_group_name from the request element.
     */
    public String getGroupName(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_GROUP_NAME, TAG_CSAPI_SOAP_REQUEST);
    } 
    
     /**
      * Returns csapi_username from the request element.
      */
     public String getUserName(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_USERNAME, TAG_CSAPI_SOAP_REQUEST);
    }
     /**
      * Returns csapi_database_name from the request element.
      */
     public String getDatabaseName(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_DATABASE_NAME, TAG_CSAPI_SOAP_REQUEST);
    }   
     /**
      * Returns csapi_role_name from the request element.
      */
     public String getRoleName(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_ROLE_NAME, TAG_CSAPI_SOAP_REQUEST);
    }
     /**
      * Returns csapi_keyname; its value comes from getKeyValue.
      */
     public String getKeyName(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_KEY_NAME, TAG_CSAPI_SOAP_REQUEST);
    }
     /**
      * Returns csapi_keyvalue from the request element.
      */
     public String getKeyValue(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_KEY_VALUE, TAG_CSAPI_SOAP_REQUEST);
    }
    
     /**
      * Returns csapi_actiontype from the request element.
      */
     public String getActionType(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_ACTION_TYPE, TAG_CSAPI_SOAP_REQUEST);
    }
    
     /**
      * Returns csapi_preferenceName, whose capital letter is part of the lookup name.
      */
     public String getPreferenceName(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_PREFERENCENAME, TAG_CSAPI_SOAP_REQUEST);
    }
    
     /**
      * Returns csapi_substitution from the request element.
      */
     public String getSubstitutionValue(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_SUBSTITUTION, TAG_CSAPI_SOAP_REQUEST);
    }
    
    

    
    
    
    /**
     * Returns csapi_cr_id as text.
     */
    public String getProblemNumber(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_CR_ID, TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * Returns csapi_cr_status from the request element.
     */
    public String getProblemStatus(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_CR_STATUS, TAG_CSAPI_SOAP_REQUEST);
    }
    
    
    /**
     * Returns csapi_object_id as text.
     */
    public String getObject(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_OBJECT_ID, TAG_CSAPI_SOAP_REQUEST);
    }    
    
    /**
     * Returns csapi_object_status from the request element.
     */
    public String getObjectStatus(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_OBJECT_STATUS, TAG_CSAPI_SOAP_REQUEST);
    }      
    /**
     * Returns csapi_task_id as text.
     */
    public String getTaskNumber(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_TASK_ID, TAG_CSAPI_SOAP_REQUEST);
    }    
    
    /**
     * Returns csapi_task_status from the request element.
     */
    public String getTaskStatus(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	
	    return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_TASK_STATUS, TAG_CSAPI_SOAP_REQUEST);
    }     
    
  
    /**
     * Reads the add-user role from the request element itself, not from any csapi_new_user child.
     */
    public String getNewUserRole(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	

        return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_ADDUSER_ROLE, TAG_CSAPI_SOAP_REQUEST);

    }
    /**
     * Reads the add-user database from the request element.
     */
    public String getNewUserDatabase(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	

        return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_ADDUSER_DATABASE, TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * Reads the add-user user name from the request element.
     */
    public String getNewUserUser(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	

        return getCsAPINodeAttribute(toplevel1, TAG_CSAPI_ADDUSER_USER, TAG_CSAPI_SOAP_REQUEST);
    }
    /**
     * Returns -1 when the request element is missing or the count is absent or empty; non-numeric
     * text makes Integer.parseInt throw.
     */
    public int getNewUserCount(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return -1;
		}	    	
	   return Integer.parseInt(getCsAPINodeAttributeInteger(toplevel1, TAG_CSAPI_NEW_USER_COUNT, TAG_CSAPI_SOAP_REQUEST));
    }
    /**
     * Returns the first csapi_new_user element under the request, or null when there is no request
     * or no such element.
     */
    public Node getNewUsers(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	

        // The search starts at the request's first child, so only content inside the request is
        // considered.
        Node toplevel2 = GetFirstObjectNodeByName(toplevel1.getFirstChild(), TAG_CSAPI_NEW_USER, TAG_CSAPI_SOAP_REQUEST);
        if (toplevel2 == null)
        {
			log.info("CSAPI_REQUEST:CSAPI_NEW_USER is Invalid");
			return null;
        	
        }
        return toplevel2;
   }
   /**
    * Parses the modified-user count; it is -1 when the request or the value is missing.
    */
   public int getModUserCount(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return -1;
		}	    	
	    return Integer.parseInt(getCsAPINodeAttributeInteger(toplevel1, TAG_CSAPI_MOD_USER_COUNT, TAG_CSAPI_SOAP_REQUEST));
    }
    
      /**
       * Returns the first csapi_mod_user element under the request, or null.
       */
      public Node getModUsers(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	

        Node toplevel2 = GetFirstObjectNodeByName(toplevel1.getFirstChild(), TAG_CSAPI_MOD_USER, TAG_CSAPI_SOAP_REQUEST);
        if (toplevel2 == null) 
        {
			log.info("CSAPI_REQUEST:CSAPI_NEW_USER is Invalid");
			return null;
        }
        return toplevel2;
    }
    /**
     * Returns the csapi_request_data child element so callers can read its contents directly.
     */
    public Node getRequestData(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	

        Node toplevel2 = GetFirstObjectNodeByName(toplevel1.getFirstChild(), TAG_CSAPI_REQUEST_DATA, TAG_CSAPI_SOAP_REQUEST);
        if (toplevel2 == null) 
        {
			log.info("CSAPI_REQUEST:CSAPI_REQUEST_DATA is Invalid");
			return null;
        }
        return toplevel2;
    }
    /**
     * Reads any request value by name, with the same empty-to-null rule as the named getters.
     */
    public String getTagValue(Document xmlData, String sTagyName)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return null;
		}	    	

        return getCsAPINodeAttribute(toplevel1, sTagyName, TAG_CSAPI_SOAP_REQUEST);
    }
     /**
      * Parses csapi_profile_type, defaulting to -1 when it is absent or empty.
      */
     public int getProfileType(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return -1;
		}	    	
	    return Integer.parseInt(getCsAPINodeAttributeInteger(toplevel1, TAG_CSAPI_PROFILE_TYPE, TAG_CSAPI_SOAP_REQUEST));
    }
    
     /**
      * Parses csapi_report_config_type with the same -1 default.
      */
     public int getReportConfigType(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return -1;
		}	    	
	    return Integer.parseInt(getCsAPINodeAttributeInteger(toplevel1, TAG_CSAPI_REPORT_CONFIG_TYPE, TAG_CSAPI_SOAP_REQUEST));
    }


     /**
      * Parses csapi_query_config_type; as in the other int getters, non-numeric text throws
      * NumberFormatException.
      */
     public int getQueryConfigType(Document xmlData)
    {	
		Node toplevel1 = GetFirstObjectNodeByName(xmlData.getFirstChild(), TAG_CSAPI_SOAP_REQUEST, "SKIP");
		if (toplevel1 == null)
		{
			log.info("CSAPI_ENVELOPE is Invalid");
			return -1;
		}	    	
	    return Integer.parseInt(getCsAPINodeAttributeInteger(toplevel1, TAG_CSAPI_QUERY_CONFIG_TYPE, TAG_CSAPI_SOAP_REQUEST));
    }

}
