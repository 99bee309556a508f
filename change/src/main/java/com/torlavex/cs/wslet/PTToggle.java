/*
 * Produces the text for a toggle control's checked state: "CHECKED" when the CCM_TOGGLE
 * attribute's context value parses as true, and an empty string otherwise. doRun reads the shared
 * PT_ERROR and CONTEXT_DATA globals first and returns null when the error is already fatal, or
 * becomes fatal here.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.util.ContextData;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import org.apache.log4j.Logger;

/**
 * Used to render the checked value for Toggle controls.
 */
public class PTToggle extends Wslet {

    static final Logger log = Logger.getLogger(PTToggle.class);

    private ContextData contextData = null;

    @Override
    protected String doRun()
    {
        PTError ptError = (PTError) getGlobalParam("PT_ERROR");
        if (ptError == null || ptError.isFatalError()) {
           return null;
        }

        // An empty context counts as none, so the toggle renders unchecked without a lookup.
        contextData = (ContextData) getGlobalParam("CONTEXT_DATA");
        if (contextData != null && contextData.size() == 0) {
            contextData = null;
        }

        String chosen_attribute;
        String chosen_value = "";

        switch (getControlType()) {
        case PTUtility.id_TOGGLE: // CCM_TOGGLE
            if ((chosen_attribute = (String)getLocalParam("CCM_TOGGLE")) == null) {
                ptError.setGeneralError("PTToggle: Cannot Identify the Chosen Attribute");
            } else if (contextData != null) {
                FormAttribute fa = contextData.getContextDataAttribute(chosen_attribute);
                if (fa != null) {
                    // Boolean.parseBoolean gives true only for "true" in any letter case, so
                    // "TRUE" renders "CHECKED", while "yes", "1" or a null value render "".
                    chosen_value = Boolean.parseBoolean(fa.getValue()) ? "CHECKED" : ""; 
                }
            }
            break;

        default:
            log.info("PTToggle: Invalid Type");
            break;
        }

        // A missing CCM_TOGGLE attribute name only sets a general error; null is returned only
        // when PTError reports the error as fatal.
        if (ptError.isFatalError()) {
            ptError.setGeneralError("PTToggle Wslet Failure");
            return null;
        }

        // An empty String is acceptable for Toggle controls.
        return chosen_value;
    }

    /**
     * Returns the WEB type of the requested control, or -1 if none is requested.
     */
    private int getControlType()
    {
        if (getLocalParam("CCM_TOGGLE") != null) {return PTUtility.id_TOGGLE;}
        return -1;
    }
}

// EOF - PTToggle.java
