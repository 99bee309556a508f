/*
 * Renders the OPTION markup for a value list box, or for the special name START_HERE, the list of
 * submit forms the current user may create. doRun reads the PT_ERROR and CONTEXT_DATA globals and
 * sends the named list box to handleStartHere or handleValueListBox. handleStartHere gets the
 * user's valid-create process data, either from the VALID_CREATES_USER global or from ChangeApi,
 * and stores it back as that global for later wslets. getValidSubmits then turns the "|"-separated
 * "value:label" pairs into options. A fatal PTError at the end makes doRun return null.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.report.Placeholder;
import com.torlavex.cs.util.ContextData;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import java.util.StringTokenizer;

import org.apache.log4j.Logger;

/**
 * Used to render the options for value list boxes and the list of valid submit forms.
 */
public class PTValueListBox extends Wslet {

    static final Logger log = Logger.getLogger(PTValueListBox.class);

    private ContextData contextData = null;

    /**
     * The configuration is read once per instance and used to look up value list box entries by
     * name.
     */
    private ConfigFile cfg = PTUtility.getSystemData().GetPTDataStruct();
    
    @Override
    protected String doRun()
    {   
    	PTError ptError = (PTError) getGlobalParam("PT_ERROR");

        if (ptError == null || ptError.isFatalError()) {
        	return null;
        }

        contextData = (ContextData) getGlobalParam("CONTEXT_DATA");
        if (contextData != null && contextData.size() == 0) {
            contextData = null;
        }

        String chosen_valuelistbox;
        String chosen_value = "";

        switch (getControlType()) {

	        case PTUtility.id_VALUELISTBOX: // CCM_VALUELISTBOX
	        	if ((chosen_valuelistbox = (String)getLocalParam("CCM_VALUELISTBOX")) == null) {
	        		ptError.setGeneralError("Cannot Identify the Chosen ValueListBox");
	        	} else {
		        	// The name START_HERE is a reserved value, never looked up as a configured
		        	// list box.
		        	if (chosen_valuelistbox.equals("START_HERE")) {
		        		chosen_value = handleStartHere(ptError);
		        	} else {
		        		chosen_value = this.handleValueListBox(chosen_valuelistbox, ptError);
		        	}
	            }
	            break;
	
	        default:
	            log.info("PTValueListBox: Invalid Type");
	            // Unlike the other wslets, an unrecognised tag here sets a general error as well
	            // as logging it.
	            ptError.setGeneralError("Cannot Identify the ValueListbox");
	            break;
        }

        if (ptError.isFatalError()) {
            ptError.setGeneralError("PTValueListBox Wslet Failure");
            return null;
        }

        return chosen_value;
    }

    private final String handleStartHere(PTError ptError)
    {
    	// A value in the globals is reused without calling ChangeApi, and the user and token
    	// checks below run only on that fetch path.
    	FormData validCrUser = (FormData) getGlobalParam("VALID_CREATES_USER");
    	
    	if (validCrUser == null) {
    		
    		// Get it from the API if it is not in the global parameters yet
    		validCrUser = new FormData();
    		
    		ChangeApi chApi = new ChangeApi(ptError);
        	String userId = (String)getGlobalParam("user");
        	String token = (String)getGlobalParam("token");
        	
        	if (userId == null) {
        		ptError.setGeneralError("Invalid User Identifier");
        		return null;
        	}
        	
        	if (token == null) {
        		ptError.setGeneralError("Invalid Token Identifier");
        		return null;
        	}
        	
        	// The result is written into validCrUser; a false return and a fatal error after the
        	// call both end in the same localised error and a null render.
        	boolean ret = chApi.ccmGetCRProcessInfo(token, userId, null, null, null, "VALID_CREATES_USER", validCrUser);

        	if (ret == false) {            	
        		log.info("Failed to get submit forms. Check the ccm_ui.log for more details");
        		ptError.setGeneralError(PTUtility.getStringProvider().getResourceString("failedToGetValidSubmits"));
        		return null;
            }
        	if (ptError.isFatalError()) {
        		log.info("Failed to get submit forms. Check the ccm_ui.log for more details");
        		ptError.setGeneralError(PTUtility.getStringProvider().getResourceString("failedToGetValidSubmits"));
        		return null;
            }
    	}
    	
    	// The data is stored even when it came from the globals, so later wslets in the same
    	// request can skip the ChangeApi call.
    	addGlobalParam("VALID_CREATES_USER", validCrUser);
    	
    	// The process data is extracted as a string that getValidSubmits splits on "|" and ":".
    	String validSubmitsXML = DbUtils.getCRProcessData(validCrUser, "VALID_CREATES_USER", false, false);

    	return getValidSubmits(validSubmitsXML);
    }

    private String getValidSubmits(String str) {
    	String html = "";
    	
    	// StringTokenizer skips empty fields, so "A:x||B:y" counts 2 tokens.
    	StringTokenizer validSubmitsTokens = new StringTokenizer(str, "|");
        
        int count = validSubmitsTokens.countTokens();
        // With no tokens at all, even the leading NO_ACTION option is left out and the list is
        // empty.
        if (count == 0) {
            return html;
        }
        
        StringBuilder sb = new StringBuilder();
        sb.append("<OPTION VALUE='");
    	sb.append("NO_ACTION");
    	sb.append("'>"); //$NON-NLS-1$
    	sb.append(PTUtility.getSystemData().getResourceString("java0113"));
    	sb.append("</OPTION>");
    	
        for (int i = 0; i < count; i++) {
            String CRprocess = validSubmitsTokens.nextToken();
            if (CRprocess == null || CRprocess.length() == 0) {
            	continue;
            }
            
            // Only the first colon splits a token, so "A:x:y" gives the value A and the label
            // "x:y". With no colon, indexOf returns -1 and substring(0, -1) throws, which goes to
            // the catch below.
            int colonToken = CRprocess.indexOf(":");
            try {                
                sb.append("<OPTION VALUE='");
                sb.append(CRprocess.substring(0, colonToken));
                sb.append("'>");
                sb.append(CRprocess.substring(colonToken + 1));
                sb.append("</OPTION>");
              
            }
            catch (IndexOutOfBoundsException ex) {
                /* this case indicates a parse error */
                log.error(ex);
                // One token that cannot be parsed discards every option built so far, and the
                // whole list renders empty.
                return "";
            }
        }
        return sb.toString();
    }
    
    private final String handleValueListBox(String validValueListbox, PTError msg)
    {
    	Placeholder placeholder = (Placeholder)getGlobalParam("PLACEHOLDER");
        // For an attribute-based placeholder, its attribute name replaces the name from the tag,
        // in both the config lookup and the context lookup.
        if (placeholder != null && placeholder.isAttributeBased()) {
            validValueListbox = placeholder.getAttributeOrType();
        }

        // An unknown list box name sets a general error and returns null, before any context value
        // is read.
        if (null == cfg.GetValueListBoxEntry(validValueListbox)) {
            log.info("PTValueListBox: Invalid ValueListbox Name:" + validValueListbox);
            msg.setGeneralError("Cannot Identify the ValueListbox");
            return null;
        }
        
        String chosen_value = null;
        if (contextData != null) {
            FormAttribute fa = contextData.getContextDataAttribute(validValueListbox);
            if (fa != null) {
                chosen_value = fa.getValue();
                // a value is set: render the list with it selected
                if (!StringUtils.valueIsEmty(chosen_value)) {
                	// The int that GetValuebyString returns for the stored value is passed with
                	// that value to GetValueValuesAsHTML, which builds the options for a set
                	// value.
                	int valueListBoxHtmlStr = cfg.GetValueListBoxEntry(validValueListbox).GetValuebyString(chosen_value);
                	return cfg.GetValueListBoxEntry(validValueListbox).GetValueValuesAsHTML(valueListBoxHtmlStr, chosen_value);
                } 
             }
        }

        // no value set: render the list without a selected value
        return cfg.GetValueListBoxEntry(validValueListbox).GetValueValuesAsHTML();
        
    }

    /**
     * Returns the WEB type of the requested control, or -1 if none is requested.
     */
    private final int getControlType()
    {
        // Only CCM_VALUELISTBOX is recognised; any other tag makes doRun take its error branch.
        if (getLocalParam("CCM_VALUELISTBOX") != null) {return PTUtility.id_VALUELISTBOX;}

        return -1;
    }
}

// EOF - PTValueListBox.java
