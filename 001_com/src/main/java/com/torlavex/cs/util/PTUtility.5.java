package com.torlavex.cs.util;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.wslet.TemplateParser;
import com.torlavex.cs.wslet.WsletException;
import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

/**
 * Implements functions used throughout classes in PT in a utility like manner.
 */


public class PTUtility {

	/**
	 * This logger is shared by all methods. Unknown control codes are logged at info level before
	 * the exception is thrown.
	 */
	static final Logger log = Logger.getLogger(PTUtility.class);
	
	/**
	 * This flag gates the extra info message in getEolChar for a user agent that matches no key.
	 */
	private static boolean debug = false;
	
	 /**
	  * Takes the passed in string and delimits it into elements based
	  * on the given delimiter.
	  *
	  * @param	originalString		Takes the passed in string and splits it up
	  * 						into an array of strings.
	  * @param	delimiter			Used as the delimiter for the String.tokenize
  	  *			  		     	method.
	  * @return  result          Returns the list of tokenized strings from the
	  * 						delimited string, or null if there are none.
	  * 						In addition a leading "user " is stripped from
	  * 						each token that has one.
	  */
	public static Vector parseString(String originalString, String delimiter) {
		// This returns null rather than an empty Vector when no tokens are found, for example for
		// "" or a string made only of delimiters. Any exception, including the one from a null
		// originalString, is logged and also gives null.
		Vector result = null;
		try {
			StringTokenizer st =
				new StringTokenizer(originalString, delimiter);
			Vector results = new Vector();
			while (st.hasMoreTokens()) {
				int usr_add = 0;
				String token = (String) st.nextElement();
				if (token.startsWith("user ")) {
					// usr_add is 0, so this cuts at index 4 and keeps the space after "user". trim
					// then removes that space along with any trailing blanks, so "user bob "
					// becomes "bob". The prefix match is case-sensitive, and tokens without it are
					// not trimmed.
					token = token.substring(usr_add + 4).trim();
				}
				results.addElement(token);
			}
			if (results.size() > 0) {
				result = results;
			}
		} catch (Exception e) {
			log.error("PTUtility: parseString: ", e);
		}
		return (result);
	}

	/**
	 * Replaces any character in the JavaScript identifier that is not
	 * a letter, a digit, a dollar sign or an underscore with an underscore.
	 * The first character may not be a digit either.
	 * 
	 * @param in original string 
	 * @return converted string
	 */
	public static String jsIdentifierFilter (String in) {
        // A null input throws NullPointerException, and an empty one is returned unchanged. Each
        // char maps to exactly one char, so the output keeps the input length: "9a-b" becomes
        // "_a_b". Character.isLetter accepts non-ASCII letters, while each half of a surrogate
        // pair becomes '_'.
        int len = in.length();
        if (len == 0) {
            return in;
        }
        StringBuilder out = new StringBuilder();
        char test = in.charAt(0);
        if (!Character.isLetter (test) && test != '_' && test != '$') {
            test = '_';
        }
        out.append (test);
        for (int i=1; i<len; i++) {
            test = in.charAt (i);
            if (!Character.isLetterOrDigit (test) && test != '_' && test != '$') {
                test = '_';
            }
            out.append (test);
        }
        return out.toString();
    }
    
	/**
	 * Converts the action type into a unique number.
	 *
	 *@param		actionType		Action type string.
	 *@return  int		The action type, or -1 if it is unknown.
	 */
	public static int getActionType(String actionType) {
		// Matching is exact and case-sensitive, and equals and compareTo(...) == 0 behave the same
		// here. Because every match is exact, the order of the branches does not change the
		// result. A null actionType throws NullPointerException at the first comparison, before
		// the literal-first checks further down are reached. No two names share a code, so each
		// code identifies one name.
		int atype = -1;
		if (actionType.equals("resync_all")) {
			atype = 347;
		} else if (actionType.equals("save_attributes_and_resync")) {
			atype = 348;
		} else if (actionType.equals("setEmailConfig")) {
			atype = 333;
		} else if (actionType.equals("updateHelpUrl")) {
			atype = 336;
		} else if (actionType.equals("set_all_users_threshold")) {
			atype = 329;
		} else if (actionType.compareTo("set_user_data") == 0) {
			atype = 31;
		} else if (actionType.compareTo("switch_database") == 0) {
			atype = 293;
		} else if (actionType.compareTo("add_user_report") == 0) {
			atype = 124;
		} else if (actionType.compareTo("delete_user_report") == 0) {
			atype = 125;
		} else if (actionType.compareTo("update_user_report") == 0) {
			atype = 126;
		} else if (actionType.compareTo("add_user_query") == 0) {
			atype = 127;
		} else if (actionType.compareTo("delete_user_query") == 0) {
			atype = 128;
		} else if (actionType.compareTo("update_user_query") == 0) {
			atype = 129;
		} else if (actionType.compareTo("add_user_listbox") == 0) {
			atype = 130;
		} else if (actionType.compareTo("delete_user_listbox") == 0) {
			atype = 131;
		} else if (actionType.compareTo("update_user_listbox") == 0) {
			atype = 132;
		} else if (actionType.compareTo("modify_problem") == 0) {
			atype = 34;
		} else if (actionType.equals("modify_problem_async")) {
			atype = 323;
		} else if (actionType.compareTo("modify_problem_new_attachment") == 0) {
			atype = 102;
		} else if (actionType.compareTo("modify_task") == 0) {
			atype = 60;
		} else if (actionType.compareTo("submit_problem") == 0) {
			atype = 37;
		} else if (actionType.compareTo("submit_problem_and_associate_with_problem") == 0) {
			atype = 88;
		} else if (actionType.compareTo("submit_problem_and_attachment") == 0) {
			atype = 98;
		} else if (actionType.compareTo("submit_problem_and_associate_with_problem_and_attachment") == 0) {
			atype = 99;
		} else if (actionType.compareTo("auto_assign_problem_and_attachment") == 0) {
			atype = 100;
		} else if (actionType.compareTo("auto_assign_problem_and_associate_with_problem_and_attachment") == 0) {
			atype = 101;
		} else if (actionType.compareTo("submit_task") == 0) {
			atype = 57;
		} else if (actionType.compareTo("submit_task_and_associate_with_problem") == 0) {
			atype = 84;
		} else if (actionType.compareTo("submit_registered_task") == 0) {
			atype = 337;
		} else if (actionType.compareTo("query") == 0) {
			atype = 38;
		} else if (actionType.compareTo("report") == 0) {
			atype = 39;
		} else if (actionType.compareTo("incremental_query") == 0) {
			atype = 236;
		} else if (actionType.compareTo("incremental_report") == 0) {
			atype = 237;
		} else if (actionType.compareTo("increment_sub_cv_report") == 0) {
			atype = 238;
		} else if (actionType.compareTo("immediate_report") == 0) {
			atype = 198;
		} else if (actionType.compareTo("data_report") == 0) {
			atype = 233;
		} else if (actionType.compareTo("loadconfig") == 0) {
			atype = 40;
		} else if (actionType.compareTo("installDefaultHomePages") == 0) {
			atype = 342;
		} else if (actionType.compareTo("auto_gen_transition_templates") == 0) {
			atype = 140;
		} else if (actionType.compareTo("process_email_submissions") == 0) {
			atype = 87;
		} else if (actionType.compareTo("toggledebug") == 0) {
			atype = 79;
		} else if (actionType.compareTo("viewlog") == 0) {
			atype = 80;
		} else if (actionType.compareTo("view_server_status") == 0) {
			atype = 203;
		} else if (actionType.compareTo("viewlogfile") == 0) {
			atype = 82;
		} else if (actionType.compareTo("downloadauditlogfile") == 0) {
			atype = 332;
		} else if (actionType.compareTo("viewauditlog") == 0) {
			atype = 339;
		} else if (actionType.compareTo("view_attachment") == 0){
			atype = 104;
		}else if (actionType.compareTo("view_object_source") == 0){
			atype = 263;
		}else if (actionType.compareTo("clearlog") == 0) {
			atype = 81;
		} else if (actionType.compareTo("update_user_profile") == 0) {
			atype = 78;
		} else if (actionType.compareTo("update_user_profile_xml") == 0) {
			atype = 272;
		} else if (actionType.compareTo("set_cr_process_directory") == 0) {
			atype = 153;
		} else if (actionType.compareTo("save_cr_process") == 0) {
			atype = 155;
		} else if (actionType.compareTo("save_cs_report") == 0) {
			atype = 248;
		} else if (actionType.compareTo("saveas_cs_report") == 0) {
			atype = 253;
		} else if (actionType.compareTo("save_listbox_configuration") == 0) {
			atype = 156;
		} else if (actionType.compareTo("update_trans_server_config") == 0) {
			atype = 212;
		} else if (actionType.compareTo("transition_problem") == 0) {
			atype = 35;
		} else if (actionType.compareTo("transition_problem_new_attachment") == 0) {
			atype = 103;
		} else if (actionType.compareTo("transition_task") == 0) {
			atype = 59;
		} else if (actionType.compareTo("auto_assign_problem") == 0) {
			atype = 36;
		} else if (actionType.compareTo("auto_assign_problem_and_associate_with_problem") == 0) {
			atype = 89;
		} else if (actionType.compareTo("auto_assign_task") == 0) {
			atype = 58;
		} else if (actionType.compareTo("taskreport") == 0) {
			atype = 41;
		} else if (actionType.compareTo("problemreport") == 0) {
			atype = 72;
		} else if (actionType.compareTo("objectreport") == 0) {
			atype = 42;
		} else if (actionType.compareTo("problem_problem") == 0) {
			atype = 61;
		} else if (actionType.compareTo("problem_task") == 0) {
			atype = 62;
		} else if (actionType.compareTo("delete_user_saved_report") == 0) {
			atype = 221;
		} else if (actionType.compareTo("save_user_saved_report") == 0) {
			atype = 220;
		} else if (actionType.compareTo("create_index") == 0) {
			atype = 224;
		} else if (actionType.compareTo("update_index") == 0) {
			atype = 225;
		} else if (actionType.compareTo("enable_indexing") == 0) {
			atype = 226;
		} else if (actionType.compareTo("disable_indexing") == 0) {
			atype = 227;
		} else if (actionType.compareTo("get_trigger_help") == 0) {
			atype = 287;
		} else if (actionType.compareTo("problem_object") == 0) {
			atype = 63;
		} else if (actionType.compareTo("task_problem") == 0) {
			atype = 64;
		} else if (actionType.compareTo("task_task") == 0) {
			atype = 65;
		} else if (actionType.compareTo("task_object") == 0) {
			atype = 66;
		} else if (actionType.compareTo("object_problem") == 0) {
			atype = 67;
		} else if (actionType.compareTo("object_task") == 0) {
			atype = 68;
		} else if (actionType.compareTo("object_object") == 0) {
			atype = 69;
		} else if (actionType.compareTo("set_system_info") == 0) {
			atype = 137;
		} else if (actionType.compareTo("set_system_date") == 0) {
			atype = 256;
		} else if (actionType.compareTo("set_username_format") == 0) {
			atype = 310;
		} else if (actionType.compareTo("report_completion_check") == 0) {
			atype = 138;
		} else if (actionType.equals("bulk_modify_completion_check")) {
			atype = 324;
		} else if (actionType.compareTo("pt_cancel") == 0) {
			atype = 161;
		} else if (actionType.compareTo("generate_electronic_signature") == 0) {
			atype = 288;
		} else if (actionType.compareTo("tokenless_submit_problem") == 0) {
			atype = 86;
		} else if (actionType.compareTo("delete_cr") == 0) {
			atype = 254;
		} else if (actionType.compareTo("delete_task") == 0) {
			atype = 255;
		} else if (actionType.compareTo("report_form") == 0) {
			atype = 43;
		} else if (actionType.compareTo("query_form") == 0) {
			atype = 44;
		} else if (actionType.compareTo("problem_show_form") == 0) {
			atype = 45;
		} else if (actionType.compareTo("problem_attr_show_form") == 0) {
			atype = 75;
		} else if (actionType.compareTo("login") == 0) {
			atype = 232;
		} else if (actionType.compareTo("app_login") == 0) {
			atype = 242;
		} else if (actionType.compareTo("switch_user") == 0) {
			atype = 363;
		} else if (actionType.compareTo("pre_login") == 0) {
			atype = 365;
		} else if (actionType.compareTo("problem_submit_form") == 0) {
			atype = 46;
		} else if (actionType.compareTo("task_show_form") == 0) {
			atype = 47;
		} else if (actionType.compareTo("task_attr_show_form") == 0) {
			atype = 76;
		} else if (actionType.compareTo("task_submit_form") == 0) {
			atype = 70;
		} else if (actionType.compareTo("object_show_form") == 0) {
			atype = 48;
		} else if (actionType.compareTo("object_attr_show_form") == 0) {
			atype = 77;
		} else if (actionType.compareTo("tokenless_form") == 0) {
			atype = 85;
		} else if (actionType.compareTo("tokenless_frameset_form") == 0) {
			atype = 49;
		} else if (actionType.compareTo("admin_form") == 0) {
			atype = 54;
		} else if (actionType.compareTo("buffered_admin_form") == 0) {
			atype = 295;
		} else if (actionType.compareTo("frameset_form") == 0) {
			atype = 50;
		} else if (actionType.compareTo("buttonbar_form") == 0) {
			atype = 51;
		} else if (actionType.compareTo("main_buttonbar_form") == 0) {
			atype = 96;
		} else if (actionType.compareTo("status_form") == 0) {
			atype = 52;
		} else if (actionType.compareTo("workspace_form") == 0) {
			atype = 53;
		} else if (actionType.compareTo("exit_form") == 0) {
			atype = 55;
		} else if (actionType.compareTo("acl_form") == 0) {
			atype = 327;
		} else if (actionType.compareTo("placeholder_form") == 0) {
			atype = 331;
		} else if (actionType.compareTo("set_user_scope") == 0) {
			atype = 267;
		} else if ("delete_attachment".equals(actionType)) {
			atype = 313;
		} else if ("save_acl".equals(actionType)) {
			atype = 326;
		} else if ("enable_acl".equals(actionType)) {
			atype = 328;
		} else if ("bulk_modify_form".equals(actionType)) {
			atype = 321;
		} else if ("dependent_listbox_form".equals(actionType)) {
			atype = 330;
		} else if ("prompting_query_form".equals(actionType)) {
			atype = 322;
		} else if (actionType.compareTo("viewUserXMLFile") == 0) {
			atype = 344;
		} 
		return (atype);
	}

	/**
	 * Converts the conrol type into a unique number.
	 *
	 *@param		controlType		Type string.
	 *@return  int		The control type as an int, or -1 if it is unknown.
	 */
	public static int getControlType(String controlType) {
		// Null and empty names give -1 without the base-type lookup. CCM_LIST (15),
		// CCM_DATALISTBOX (10) and CCM_BUTTON (9) have no case in getControlType(int). Those codes
		// therefore do not map back, and the int form throws for them.
		int ctype = -1;
		if (controlType == null) {
			ctype = -1;
		} else if (controlType.compareTo("CCM_LISTBOX") == 0) {
			ctype = 11;
		} else if (controlType.compareTo("CCM_LIST") == 0) {
			ctype = 15;
		} else if (controlType.compareTo("CCM_VALUELISTBOX") == 0) {
			ctype = 71;
		} else if (controlType.compareTo("CCM_DATALISTBOX") == 0) {
			ctype = 10;
		} else if (controlType.compareTo("CCM_TEXT") == 0) {
			ctype = 12;
		} else if (controlType.compareTo("CCM_ANNOTATED_TEXT") == 0) {
			ctype = 336;
		} else if (controlType.compareTo("CCM_EXTENDED_TEXT") == 0) {
			ctype = 352;
		} else if (controlType.compareTo("CCM_CFG") == 0) {
			ctype = 123;
		} else if (controlType.compareTo("CCM_DATE") == 0) {
			ctype = 122;
		} else if (controlType.compareTo("CCM_USER") == 0) {
			ctype = 172;
		} else if (controlType.compareTo("CCM_NUMBER") == 0) {
			ctype = 173;
		} else if (controlType.compareTo("CCM_STRING") == 0) {
			ctype = 6;
		} else if (controlType.compareTo("CCM_TOGGLE") == 0) {
			ctype = 7;
		} else if (controlType.compareTo("CCM_E_SIGNATURE") == 0) {
			ctype = 285;				
		} else if (controlType.compareTo("CCM_SUBSCRIPTION") == 0) {
			ctype = 296;				
		} else if (controlType.compareTo("CCM_RELATION") == 0) {
			ctype = 199;
		} else if (controlType.compareTo("CCM_BUTTON") == 0) {
			ctype = 9;
		} else if (controlType.equals("CCM_READONLY")) {
			ctype = 157;
		} else if (controlType.equals("CCM_HIDDEN")) {
			ctype = 201;
		} else if (controlType.equals("CCM_LOG")) {
			ctype = 306;
		} else if (controlType.equals("CCM_PAGE_NAVIGATE")) {
			ctype = 355;
		} else if (controlType.equals ("CCM_START_SEC")) {
			ctype = 356;
		} else if (controlType.equals ("CCM_END_SEC")) {
			ctype = 357;
		} else if (controlType.equals ("CCM_VISUAL_STATUS")) {
			ctype = 358;
		} else if (controlType.equals("CCM_PROGRESS_BAR")) {
			ctype = 359;
		} else if (controlType.equals("OSLC_LINK")) {
			ctype = 361;
		} else if (controlType.length() > 0) {
			// Fall back to the base web type of a custom type
			String baseType = getCRProcessSecurity().getBaseWebType(controlType);
			// The base type is followed only when it differs from the name given, so a custom type
			// whose base is itself stays -1. A differing base is looked up again in turn, so a
			// chain of custom types resolves once it reaches a listed name.
			if (!controlType.equals(baseType)) {
				ctype = getControlType(baseType);
			}
		}
		return (ctype);
	}

	/**
	 * Gets the control type as a string, is opposite of getControlType(String)
	 * 
	 * @param controlType
	 * @return type as string
	 * @see com.torlavex.cs.util.PTUtility#getControlType(String) 
	 * @throws NoSuchFieldException If the value not a valid control type.
	 */
	public static String getControlType(int controlType) throws NoSuchFieldException {
		// This never returns null, because every case assigns a name and any other code logs and
		// throws.
		String ctype = null;
		switch (controlType) {
		case 11:
			ctype = "CCM_LISTBOX";
			break;
		case 71:
			ctype = "CCM_VALUELISTBOX";
			break;
		case 12:
			ctype = "CCM_TEXT";
			break;
		case 336:
			ctype = "CCM_ANNOTATED_TEXT";
			break;
		case 352:
			ctype = "CCM_EXTENDED_TEXT";
			break;
		case 123:
			ctype = "CCM_CFG";
			break;
		case 122:
			ctype = "CCM_DATE";
			break;
		case 172:
			ctype = "CCM_USER";
			break;
		case 173:
			ctype = "CCM_NUMBER";
			break;
		case 6:
			ctype = "CCM_STRING";
			break;
		case 7:
			ctype = "CCM_TOGGLE";
			break;
		case 285:
			ctype = "CCM_E_SIGNATURE";
			break;
		case 296:
			ctype = "CCM_SUBSCRIPTION";
			break;
		case 199:
			ctype = "CCM_RELATION";
			break;
		case 157:
			ctype = "CCM_READONLY";
			break;
		case 201:
			ctype = "CCM_HIDDEN";
			break;
		case 306:
			ctype = "CCM_LOG";
			break;
		case 355:
			ctype = "CCM_PAGE_NAVIGATE";
			break;
 		case 356:
 			ctype = "CCM_START_SEC";
 			break;
 		case 357:
 			ctype = "CCM_END_SEC";
 			break;
 		case 358:
 			ctype = "CCM_VISUAL_STATUS";
 			break;
 		case 359:
 			ctype = "CCM_PROGRESS_BAR";
 			break;
 		case 361:
 			ctype = "OSLC_LINK";
 			break;
		default:
			log.info("getControlType: Invalid Control Type: " + 
					controlType);
			throw new NoSuchFieldException(
					"Unknown field value for attribute type: " + controlType);
		}
		return (ctype);
	}


	
	 /**
	  * Gets the value of the request parameter whose name is the report name
	  * followed by the given number.
	  *
	  * @param	request			The request parameters.
	  * @param  reportName		The name of the report param to get
	  * 					the value for.
	  * @param  strLen			The number appended to the report name.
	  * @return  result			Returns the parameter value, or "NO_ACTION"
	  * 					if it is missing or empty.
	  */
	public static String getReportValue(RequestParameters request, 
										String reportName, 
										int strLen) {
		// The number is appended without padding, so reportName "REPORT" and 3 give the parameter
		// "REPORT3". A value made only of whitespace is not empty and is returned as it is.
		String total = reportName + Integer.toString(strLen);
		String result = request.getParameter(total);
		if (result == null) {
			result = "NO_ACTION";
		} else if (result.length() == 0) {
			result = "NO_ACTION";
		}
		return (result);
	}

	
	/**
	 *  Get a default end-of-line character sequence based on the calling
	 * client environment
	 */
	public static String getEolChar(String userAgent) {
		// This falls back to "LF" when the table is empty, when no key occurs in the user agent,
		// or when any exception occurs. A null user agent with a non-empty table throws inside the
		// try and is logged as a read failure.
		String eol = "LF";
		try {
			String key;
			Enumeration e = getSystemData().GetBOS().keys();
			if (e.hasMoreElements()) {
				while (e.hasMoreElements()) {
					key = (String) e.nextElement();
					if (userAgent.indexOf(key) != -1) {
						// The first key found inside the user agent wins. If several keys occur in
						// it, which one is returned follows the enumeration order of the table.
						return (String) getSystemData().GetBOS().get(key);
					}
				}
			}
			if (debug) {
				log.info("GetEolChar: Browser OS not listed:" + userAgent);
			}
		} catch (Exception ex) {
			log.error("GetEolChar: Failed to read Browser OS list:", ex);
		}
		return eol;
	}
    
	 /**
	  * This function is used to create a string which is right for HTML.
	  *
	  * @param	originalString		Takes the passed in string and adds the
	  * 						right html characters to it.
	  * @return  result				returns the right html string.
	  */

	public static String createValidHtmlString(String originalString) {
		// A null input throws NullPointerException. Only the two quote characters and the line
		// breaks are changed, and every other character is copied as it is. \r is dropped and \n
		// becomes <BR>, so "a\r\nb" gives "a<BR>b" with a single break.
		if (originalString.length() != 0) {

			String result = originalString;
			StringBuilder temp = new StringBuilder("");
			int i = 0;

			while (i < result.length()) {
				if (result.charAt(i) == '\'')
					temp.append("&#039;");
				else if (result.charAt(i) == '\"')
					temp.append("&#034;");
				else if (result.charAt(i) == '\r')
					temp.append("");
				else if (result.charAt(i) == '\n')
					temp.append("<BR>");
				else
					temp.append(result.charAt(i));
				i++;
			}
			result = temp.toString();
			return (result);
		} else
			return ("");
	}


	/**
	 * Delete the entire tree of files under the named top-level directory.
	 * 
	 * @param tempDir The directory where the files reside.
	 * @return True if the files were deleted successfully.
	 */
	public static boolean deleteFiles(final File tempDir) {
		// A null path is reported as a successful delete, with only a warning logged.
		if (null == tempDir) {
			log.warn("Ignored request to to delete a null path.");
			return true;
		} else {
			// deleteQuietly removes a directory tree or a single file and never throws. It returns
			// false when the path does not exist or could not be fully deleted.
			boolean result = FileUtils.deleteQuietly(tempDir);
			return result;
		}
	}
	
	/**
	 * Finds the integer near the end or the start of the supplied string.
	 * 
	 * @param str the string to parse.
	 * @param fromStart true to use the integer near the start, false to use the integer nearer the end.
	 * @return An Integer object that represents the string.
	 * @throws NumberFormaException If there is no integer in the string there are other non-numeric characters close to the integer.
	 */
	static public final Integer parseStrForInt(String str, boolean fromStart, boolean noNonIntCharsClose) throws NumberFormatException {
		// Both search directions take only one run of digits. For "abc123def45" the start search
		// gives 123 and the end search gives 45. With noNonIntCharsClose set, the start search
		// throws at once because 'a' is not a digit. On an empty string the flagged check reads
		// charAt(0) or charAt(-1) and throws StringIndexOutOfBoundsException. Without the flag, an
		// empty or digit-free string ends in the NumberFormatException at the bottom.
		Integer result = null;
		int strLen = str.length();
		int i;
		
		if (fromStart) {
			// Make sure the first character is a digit
			if (noNonIntCharsClose && !Character.isDigit(str.charAt(0))) {
				throw new NumberFormatException("parseStrForInt: Could not extract number from string '" + str + "'");
			}
			
			// Skip all the leading non-digit characters
			for (i=0; i<strLen; i++) {
				if (Character.isDigit(str.charAt(i))) {
					break;
				}
			}
			
			// The string has a digit in it somewhere
			if (i < strLen && Character.isDigit(str.charAt(i))) {
				// Find the first non-digit character
				int startChar = i;
				
				for (i=startChar; i<strLen; i++) {
					if (!Character.isDigit(str.charAt(i))) {
						break;
					}
				}
				
				// The run is parsed without any sign, so "-42kg" gives 42. A run too long for an
				// int, such as "99999999999", makes the Integer constructor throw
				// NumberFormatException.
				Integer fivTmp = new Integer(str.substring(startChar, i));
				result = fivTmp;
			}
		} else {
			// Make sure the last character is a digit
			if (noNonIntCharsClose && !Character.isDigit(str.charAt(strLen-1))) {
				throw new NumberFormatException("parseStrForInt: Could not extract number from string '" + str + "'");
			}
		
			// Skip all the trailing non-digit characters
			for (i=strLen-1; i>=0; i--) {
				if (Character.isDigit(str.charAt(i))) {
					break;
				}
			}
		
			// The string has a digit in it somewhere
			if (i >= 0 && Character.isDigit(str.charAt(i))) {
				// Find the first non-digit character
				int endChar = i;
			
				for (i=endChar; i>=0; i--) {
					if (!Character.isDigit(str.charAt(i))) {
						break;
					}
				}
			
				// After the loop, i is the index of the non-digit before the run, or -1 when the
				// run starts the string. For "ab45", endChar is 3, i is 1 and the substring is
				// "45".
				Integer fivTmp = new Integer(str.substring(i+1, endChar+1));
				result = fivTmp;
			}
		}
		
		if (null != result) {
			return result;
		} else {
			throw new NumberFormatException("parseStrForInt: Could not extract number from string '" + str + "'");
		}
	}
	
	
	/**
	 * Finds the double nearer to the start (or end) of the string using java.lang.Double.parseDouble.
	 * 
	 * @param str a string that is commonly a number, but may contain non-numeric characters in some cases.
	 * @param fromStart Determines whether thre search for a double begins at the start or ending of the string.
	 * @param noNonIntCharsClose Determines the behavior of the search when the first non-whitespace character is not numeric.
	 * @return The first double closer to the start (or end) of the string.
	 * @throws NumberFormaException If a double is not found nearest the start or end of the string.
	 */
	static public final double parseStrForDouble(String str, boolean fromStart, boolean noNonIntCharsClose) throws NumberFormatException {
		// This is the same digit-run search as parseStrForInt and has the same empty-string
		// behaviour. Here each branch throws as soon as no digit is found, instead of at the end.
		double result = 0;
		int strLen = str.length();
		int i;
		
		if (fromStart) {
			// Make sure the first character is a digit
			if (noNonIntCharsClose && !Character.isDigit(str.charAt(0))) {
				throw new NumberFormatException("parseStrForDouble: Could not extract number from string '" + str + "'");
			}
			
			// Skip all the leading non-digit characters
			for (i=0; i<strLen; i++) {
				if (Character.isDigit(str.charAt(i))) {
					break;
				}
			}
			
			// The string has a digit in it somewhere
			if (i < strLen && Character.isDigit(str.charAt(i))) {
				// Find the first non-digit character
				int startChar = i;
				
				for (i=startChar; i<strLen; i++) {
					if (!Character.isDigit(str.charAt(i))) {
						break;
					}
				}
				
				// Only plain digits reach parseDouble, so a decimal point or sign ends the number.
				// "3.75" gives 3.0 here and 75.0 when searching from the end, and "-2" gives 2.0.
				result = Double.parseDouble(str.substring(startChar, i));
			} else {
				// No double found
				throw new NumberFormatException("parseStrForDouble: Could not extract number from string '" + str + "'");
			}
		} else {
			// Make sure the last character is a digit
			if (noNonIntCharsClose && !Character.isDigit(str.charAt(strLen-1))) {
				throw new NumberFormatException("parseStrForDouble: Could not extract number from string '" + str + "'");
			}
		
			// Skip all the trailing non-digit characters
			for (i=strLen-1; i>=0; i--) {
				if (Character.isDigit(str.charAt(i))) {
					break;
				}
			}
		
			// The string has a digit in it somewhere
			if (i >= 0 && Character.isDigit(str.charAt(i))) {
				// Find the first non-digit character
				int endChar = i;
			
				for (i=endChar; i>=0; i--) {
					if (!Character.isDigit(str.charAt(i))) {
						break;
					}
				}
			
				// i is left on the non-digit before the run, or -1, so i+1 is the run's first
				// index. For "x.75", endChar is 3, i is 1 and the substring (2, 4) gives 75.0.
				result = Double.parseDouble(str.substring(i+1, endChar+1));
			} else {
				// No double found
				throw new NumberFormatException("parseStrForDouble: Could not extract number from string '" + str + "'");
			}
		}
		
		return result;
	}
	
	/**
	 * Gathers up any supplemental data in the request.
	 * 
	 * @param hReqParams
	 * @param pageData
	 */
	public static void collectSupplementalData(RequestParameters hReqParams, Map<String, Object> pageData) {
		// The table is created only on the first SUPP_ parameter. With none, pageData gets no
		// SUPPLEMENTAL_DATA entry and any earlier value under that key stays. The match is
		// case-sensitive, and names keep their SUPP_ prefix as keys.
		Hashtable<String, String> supplData = null;
		Enumeration en = hReqParams.getParameterNames();
		while (en.hasMoreElements()) {
			String pname = (String)en.nextElement();
			if (pname.startsWith("SUPP_")) {
				if (supplData == null) {
					supplData = new Hashtable<String, String>();
				}
				supplData.put(pname, hReqParams.getParameter(pname));
			}
		}
		if (null != supplData) {
			pageData.put("SUPPLEMENTAL_DATA", supplData);
		}
	}
	
	/**
	 * This function is used to parse the WSLet files used by web pages.
	 * 
	 * @param template	Template text to be used to generate a web page.
	 * @param hReqParams	Request parameters.
	 * @param error		Error object to hold any error that is generated while parsing the frameset template 
	 * 					(the return value will be null). This object is used to determine the type of error message that
	 * 					will be shown in the error page.
	 * @return			The generated HTML text for a web page, or an empty string for an empty template.
	 */
	private static String parseWslets(String template, RequestParameters hReqParams, PTError error) {
		// This returns "" only for a null or empty template. Every failure returns null with a
		// message appended to error.
		String result = "";
		if (template == null || template.length() == 0) {
			return result;
		}
		try {
			// Get ready for parsing all the WSLet elements and replace all the
			// parameter placeholders with their values.
			Hashtable<String, Object> hash = new Hashtable<String, Object>();
			Enumeration en = hReqParams.getParameterNames();
			String pname = "";
			ContextData contextData = new ContextData();
			hash.put("PT_ERROR", error);
			hash.put("CONTEXT_DATA", contextData);
			
			// add in supplemental data
			collectSupplementalData(hReqParams, hash);
			// end get supplemental data
			
			try {
				// Request parameters are copied after PT_ERROR, CONTEXT_DATA and
				// SUPPLEMENTAL_DATA. A parameter with one of those names replaces the entry put
				// before it. A null value makes Hashtable.put throw, which lands in the catch
				// below.
				while (en.hasMoreElements()) {
					pname = (String) en.nextElement();
					hash.put(pname, hReqParams.getParameter(pname));
				}
			}
			catch (Exception ex) {
				log.error("ParseWslets Exception: ", ex);
				error.appendMessage("Parse Frameset Form Failure");
				error.setGeneralError();
				return null;
			}
	
			TemplateParser wsletMain = new TemplateParser();
			result = wsletMain.evaluate(hash, template);
			// The parser can mark the error fatal without throwing, so the flag is checked after
			// evaluate as well.
			if (error.isFatalError()) {
				error.appendMessage("Failed to Parse the Frameset form File");
				return null;
			}
		}
		catch (WsletException we) {
			log.info("ParseWslets WsletException: " + we.getMessage());
			error.appendMessage("Failed to Parse the Frameset form File");
			error.setGeneralError();
			return null;
		}
		catch (Exception ex) {
				log.error("ParseWslets Exception: ", ex);
				error.appendMessage("Failed to Load the Template");
				error.setGeneralError();
				return null;
		}
		return result;
	}

}
