/*
 * Produces a string for a page from one of four sources, chosen by which local parameter is set:
 * an attribute label (CCM_STRING), a supplemental data item (SUPPLEMENTAL_DATA), a resource string
 * (RESOURCE_STRING), or otherwise a timestamp showing who ran the report and when. getControlType
 * checks those parameters in that order, so a wslet that sets several of them takes the first.
 * Further local parameters choose RTF, HTML, JavaScript or URL encoding of the result. Errors go
 * on the shared PT_ERROR object, and a fatal error at the end of doRun turns the result into null.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.report.Placeholder;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.util.date.CsDateFormat;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.MissingResourceException;

import org.apache.log4j.Logger;

//==========================================================
// Description:
//  Wslet for dealing with String operations. But does not change string in database.
//
// Inner Classes or Wslets Associated:
//  None.
//
// Tags:
//  CM ATTRIBUTE
//==========================================================
public class PTString extends Wslet {
	static final Logger log = Logger.getLogger(PTString.class);		
	private final String TIMESTAMP = "TIMESTAMP";
	/**
	 * The value -1 matches the case label in doRun, which is how the timestamp branch gets
	 * selected.
	 */
	private final int TIMESTAMP_ID = -1;
	private static final String BUNDLE = "BUNDLE";
	/**
	 * Maps each string to be escaped to its JavaScript escape; asAlmostJson applies the table
	 * through StringUtils.encodeString.
	 */
	private static HashMap<String, String> jsonEncodingTable = new HashMap<String, String>();
	// JavaScript string escapes used by asAlmostJson(String)
	static {
		jsonEncodingTable.put("\\", "\\\\");
		jsonEncodingTable.put("\"", "\\\"");
		jsonEncodingTable.put("'", "\\'");
		jsonEncodingTable.put("CRLF", "\\n"); 
		jsonEncodingTable.put("/", "\\/");
	}		

	//=====================================================
	// Instance Variables
	//=====================================================
	private ConfigFile ptDS;

	public PTString() {
	  // The configuration is read once, when the wslet is constructed, and is used for the
	  // attribute lookups in doRun.
	  ptDS = PTUtility.getSystemData().GetPTDataStruct();
	}

	//:Definition::========================================
  // doRun
  // 
  // Definition of the doRun method specific to this class.
  //=====================================================
	@Override
	protected String doRun() {
		String sReturn = "";
		PTError ptError = (PTError) getGlobalParam("PT_ERROR");

		if(ptError ==  null)
			return null;

		if(ptError.isFatalError())
			return null;

		switch(getControlType()) {
			case -1:
				// The timestamp path returns directly and so bypasses the final fatal-error check.
				return getTimestamp();
			case PTUtility.id_STRING:
				String sCcmName = (String)getLocalParam("CCM_STRING");
				if(sCcmName == null) {
					String sErrMsg = "Cannot Identify the Chosen Attribute";
					ptError.setGeneralError(sErrMsg);

					break;
				}

				// The special name query_limit_exceed_message returns the maxQueryMessage global
				// as it is and skips the label lookup.
				if(sCcmName.equalsIgnoreCase("query_limit_exceed_message")) {
					sReturn = getGlobalParam("maxQueryMessage").toString();
					log.info("ptstring.java: query limit has exceeded " + sReturn);

					break;
				}

				// A non-empty SUB_LABEL global replaces the requested attribute name.
				String sSubType = (String) getGlobalParam("SUB_LABEL");
				if ( sSubType!=null && sSubType.length()>0 ) {
					sCcmName = sSubType;
				}
				// An empty name leaves the result empty.
				if(sCcmName.length() > 0) {
					String sLabel = null; 
					Placeholder ph = (Placeholder)getGlobalParam("PLACEHOLDER");
		
					// A placeholder's label takes precedence over the attribute's alias.
					if (ph != null) {
						sLabel = ph.getLabel(); 
					}
		
					if (sLabel == null) {
						// No placeholder label: use the attribute's alias for the role.
						String role = (String)getGlobalParam("role");
						// An empty role is passed to getAlias as null.
						if (role == null || role.length() == 0) {
						    role = null;
						}
						AttributeEntry ae;
						// An unknown attribute, or any failure while getting its alias, records a
						// general error and leaves the result empty.
						try {
							ae = ptDS.getAttributeEntry(sCcmName);
							sLabel = ae.getAlias(role);
						} catch(Exception ex) {
							String sErrMsg = "Cannot Identify the Chosen Attribute: (" + sCcmName + ") for Role: " + role;
							ptError.setGeneralError(sErrMsg);
							break;
						}
					}
		
					// Wrap the label for use in JavaScript.
					if (getLocalParam("ENCODE") != null) {
						// With ENCODE set, the label becomes a JavaScript unescape(...) call
						// around its escape16 form.
						sLabel = "unescape(\"" + PTUtility.escape16(sLabel) + "\")";
					}

					String reportEncoding = (String) getLocalParam("REPORT_ENCODING");
					// Only RTF triggers encoding here; any other REPORT_ENCODING value leaves the
					// label unchanged.
					if((reportEncoding != null) && (reportEncoding.equalsIgnoreCase("RTF"))) {
						sReturn = StringUtils.encodeString(sLabel, reportEncoding);
					} else {
						sReturn = sLabel; 
					}
				}

				break;
			case PTUtility.id_RESOURCE_STRING:
				sReturn = getResourceString(ptError);
				break;
			case PTUtility.id_SupplementalData:
				sReturn = getSupplementalData(ptError);
				break;
			default :
				log.info("PTString: Invalid Type");
				
			break;
		}

		if(ptError.isFatalError()) {
			ptError.setGeneralError("PTString Wslet Failure");

			return null;
		}

		return sReturn;
	}

	//:Methods::===========================================
  // getResourceString
  // 
  // Description:
  //  Look up a resource string.
  //=====================================================
	private String getResourceString(PTError ptError) {
		String name = (String) getLocalParam("RESOURCE_STRING");
		String enc = (String)getLocalParam("REPORT_ENCODING");
		String bundleName = (String) getLocalParam(BUNDLE);
		String retVal;

		if (name == null || name.length() == 0) {
			ptError.setGeneralError("PTString: The name of the resource string was not supplied");
			return null;
		}
		try {
			// Without a BUNDLE parameter, the default bundle is used.
			if (bundleName == null) {
				retVal = StringBundle.getDefault().getResourceString(name);
			} else {
				retVal = StringBundle.forName(bundleName).getResourceString(name);
			}
		} catch(MissingResourceException mre) {
			// A missing key falls back to the DEFAULT local parameter; without a non-empty
			// default, the missing key is an error and null is returned.
			String dflVal = (String) getLocalParam("DEFAULT");
			if (dflVal == null || dflVal.length() == 0) {
					ptError.setGeneralError("PTString: '" + name + "' is not a valid resource string key");
					return null;
			} else {
				// Use dfl value.
				retVal = dflVal;
			}
		}
		// Any REPORT_ENCODING value is applied here, unlike the label path, which encodes only
		// RTF.
		if(enc == null){
			return retVal;
		}else{
			return StringUtils.encodeString(retVal, enc);
		}
	}

	//:Methods::===========================================
  // getTimestamp
  // 
  // Description:
  //  Add a timestamp showing who ran the report and when.
  //=====================================================
	private String getTimestamp() {
		// The token global identifies the user, whose display name then comes from the LDAP cache.
		String userId = (String) getGlobalParam("token");
		String userName;
		try {
			// Get username.
			String ccmUsername = new CcmApi().GetUserInfo(userId).getUser();
			userName = LdapCacheService.getUserDisplayName(ccmUsername);
			// Get format pattern. 
			String formatPattern = PTUtility.getSystemData().GetShowDateFormat();
			// Format the date.
			CsDateFormat dateFormat = new CsDateFormat(formatPattern);
			String date = dateFormat.format(new Date());
			// The dateXNameXTimestamp resource is filled with the formatted date and the user
			// name, and the result is made into a JavaScript string value.
			String s = PTUtility.getStringProvider().getResourceString("dateXNameXTimestamp", date, userName);
			return StringUtils.valueToJSString(s);
		} catch (Exception ex) {
			// Any failure is logged and yields an empty string instead of an error on ptError.
			log.error("Failed to get timestamp", ex);
			return "";
		}
	}

	private String getSupplementalData(PTError ptError) {
		// The supplemental data key must start with "SUPP_".
		String key = (String) getLocalParam("SUPPLEMENTAL_DATA");
		// A missing key, or one without the SUPP_ prefix, is an error and returns an empty string.
		if(!((key != null) && key.startsWith("SUPP_"))) {
			ptError.setGeneralError("The name of the supplemental data item to look up was missing from the wslet or not prefixed with \"SUPP_\"");
			return "";
		}
		// The lookup falls back to DFLT_VALUE, so null means neither an item nor a default exists.
		String retVal = lookUpSupplementalDataItem(key);
		if(retVal == null){
			String message = "The requested supplemental data item doesn't exist and doesn't have a default value: " + key;
			log.error(message);
			ptError.setGeneralError(message);
			return "";
		}
		// Emit the value as a JavaScript variable declaration.
		if (getLocalParam("ENCODE") != null) {
			// The identifier defaults to the supplemental data key.
		    String javaScriptIdentifier = (String)getLocalParam("JAVASCRIPT_IDENTIFIER");
            if (javaScriptIdentifier == null) {
                javaScriptIdentifier = key;
            }
            // Values treated as strings by the generated JavaScript are HTML-encoded
            // before being quoted by asAlmostJson(String).
            if( (javaScriptIdentifier.equalsIgnoreCase("SUPP_CHOSEN_REPORT") ||
		       javaScriptIdentifier.equalsIgnoreCase("supp_query_string") ) ||
		       javaScriptIdentifier.equalsIgnoreCase("supp_xml_content") ||
		       javaScriptIdentifier.equalsIgnoreCase("supp_placeholder_values_xml")){
            	if( retVal.length() > 0) {
            	retVal = StringUtils.encodeString(retVal, "HTML");
            	}
            }
            // For example, key SUPP_X with value a"b plus a trailing space gives: var SUPP_X =
            // "a\"b"; because the value is trimmed before it is quoted.
            String string  = "var " + javaScriptIdentifier + " = " + asAlmostJson(retVal.trim()) + ";";
			return string;
		} else {
			String retVal2;
			// Optionally escape the value, then neutralise semicolons.
			if (getLocalParam("ESCAPE16") != null) {
 				retVal2 = PTUtility.escape16(retVal);
			} else {
				if (getLocalParam("ESCAPE") != null) {
					try {
						retVal2 = URLEncoder.encode(retVal, "UTF-8");
					} catch (UnsupportedEncodingException e) {
						log.error("Unable to encode supplemental data.", e);
						// If encoding fails, the raw value is returned without the semicolon
						// replacement below.
						return retVal;
					}
				} else {
					retVal2 = retVal;
				}
			}

			// Each quote followed by a semicolon is replaced as a pair first, then each remaining
			// semicolon, both by //; for example x";y becomes x//y.
			return retVal2.replaceAll("\";", "//").replaceAll(";", "//");
		}
	}
	
	private String lookUpSupplementalDataItem(String key) {
		// Values come from the SUPPLEMENTAL_DATA global hashtable; a missing table or key falls
		// back to the DFLT_VALUE local parameter, which may itself be null.
		Hashtable supplementalDataHash = (Hashtable)getGlobalParam("SUPPLEMENTAL_DATA");
		String retVal = (supplementalDataHash == null) ? null : (String)supplementalDataHash.get(key);
		return (retVal == null) ? (String) getLocalParam("DFLT_VALUE") : retVal;
	}

	//=====================================================
  // asAlmostJson
  // 
  // Description:
  //  Quote and escape a string for use as a JavaScript string literal.
  //=====================================================
	private static String asAlmostJson(String string) {
		// Null or empty input gives an empty quoted literal.
		if(string == null || string.length() == 0){
			return "\"\"";
		}

		String newString = StringUtils.encodeString(string, jsonEncodingTable);
		return "\"" + newString + "\"";
	}
	
    //=====================================================
  // getControlType
  // 
  // Description:
  //  Read a wslet and grab the wslet's type.
  //=====================================================
	private int getControlType() {
		// CCM_STRING wins over SUPPLEMENTAL_DATA, which wins over RESOURCE_STRING; when none is
		// set, with or without TIMESTAMP, the timestamp type is returned.
		if(getLocalParam("CCM_STRING") != null) {
			return PTUtility.id_STRING;
		} else if(getLocalParam("SUPPLEMENTAL_DATA") != null) {
			return PTUtility.id_SupplementalData;
		} else if(getLocalParam("RESOURCE_STRING") != null) {
			return PTUtility.id_RESOURCE_STRING;
		} else if(getLocalParam(TIMESTAMP) != null) {
			return TIMESTAMP_ID;
		}

		return TIMESTAMP_ID;
	}
}
