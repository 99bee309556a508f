/*
 * Renders the value of a form attribute from the request's context data as text, in one of several
 * output forms chosen by the wslet's local parameters. doRun checks the parameters in a fixed
 * order: an empty CCM_USER gives the current user's name; otherwise the attribute named by the
 * detected control parameter is rendered as a JavaScript array (CONTEXT_DATA_VALUE), as
 * HTML-encoded text (HTML_ENCODE), as a JavaScript variable declaration (ENCODE), or by web type.
 * Each branch handler reads the shared contextData and token fields that doRun sets first. Most
 * branches are timed with Profiler begin/end pairs that finally blocks close.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.util.ContextData;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.ExtendedTextMgr;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.Profiler;
import com.torlavex.cs.util.StringUtils;

import org.apache.log4j.Logger;

/**
 * Used to render a PTML text-based control.
 * Depending on the local parameters it:
 * 1. Writes the user's name, for an empty CCM_USER parameter
 * 2. CONTEXT_DATA_VALUE - writes a JavaScript array of context values
 * 3. HTML_ENCODE - writes an HTML-encoded attribute value
 * 4. ENCODE - writes a JavaScript variable holding the attribute value
 * 5. Otherwise writes the attribute value according to its control type
 */
public class PTText extends Wslet {

    static final Logger log = Logger.getLogger(PTText.class);

    ///////////////////////////////////////////////////////////////////////////
    // Private members

    static final String HTML_ENCODE = "HTML_ENCODE";

    private ContextData contextData = null;
    /**
     * The session token from the globals; it keys the Profiler calls and the per-user log display
     * settings in formatLogValue.
     */
    private String token = null;

    /**
     * The system configuration is read once, when the instance is built; handleNonTextWebTypes
     * uses it to find each attribute's configured web type.
     */
    private ConfigFile cfg = PTUtility.getSystemData().GetPTDataStruct();

    ///////////////////////////////////////////////////////////////////////////
    // Public Interface

    /*
     * see Wslet.doRun(), getControlType()
    */
    @Override
    protected String doRun()
    {
        String chosen_attribute = null;
        Object savedPlaceholder = null;
        
        // get storage for errors
        PTError ptError = (PTError) getGlobalParam("PT_ERROR");      
        if (ptError == null || ptError.isFatalError()) {
            return null;
        }

        contextData = (ContextData) getGlobalParam("CONTEXT_DATA");
        if (contextData != null && contextData.size() == 0) {
            contextData = null;
        }
        token = (String) getGlobalParam("token");

        // Only an empty CCM_USER value selects the user-name output. A non-empty CCM_USER names an
        // attribute and continues to the normal rendering as id_USER, unless an earlier parameter
        // in getControlType wins.
        String attrName = (String) getLocalParam("CCM_USER");
        if (attrName != null && attrName.length() == 0) {
            // an empty CCM_USER parameter requests the user's name
            Profiler.logBegin(token, 3, "handleSubmitterControl");
            try {
                return handleSubmitterControl();
            } finally {
                Profiler.logEnd(token);
            }
        }

        try {
            // The control id from getControlType is turned into a parameter name by
            // PTUtility.getControlType, and that parameter's value is the attribute name; if it
            // throws NoSuchFieldException, its message becomes the general error.
            chosen_attribute = (String)getLocalParam(PTUtility.getControlType(getControlType()));
        }
        catch (NoSuchFieldException e) {
            ptError.setGeneralError(e.getMessage());
            return null;
        }

        if (chosen_attribute == null) {
            ptError.setGeneralError("Cannot Identify the Chosen Attribute");
            return null;
        }
        else if (getLocalParam("CONTEXT_DATA_VALUE") != null) {
            return handleContextData(chosen_attribute);
        }
        else if (getLocalParam(HTML_ENCODE) != null) {
            return htmlEncode(chosen_attribute);
        }
        else if (getLocalParam("ENCODE") != null) {
            Profiler.logBegin(token, 3, "handleEncode");
            try {
                return handleEncode(chosen_attribute);
            } finally {
                Profiler.logEnd(token);
            }
        }
        else {
            // Single-line and choice types go to handleNonTextWebTypes, which uses the formatted
            // value; multi-line types go to handleTextWebType, which uses the raw value.
            switch (getControlType()) {

            case PTUtility.id_SUBSCRIPTION:   // CCM_SUBSCRIPTION
            case PTUtility.id_TOGGLE:     // CCM_TOGGLE
            case PTUtility.id_LISTBOX:    // CCM_LISTBOX
            case PTUtility.id_VALUELISTBOX:    // CCM_VALUELISTBOX
            case PTUtility.id_READONLY:   // CCM_READONLY
            case PTUtility.id_HIDDEN:   // CCM_HIDDEN
            case PTUtility.id_E_SIGNATURE:   // CCM_E_SIGNATURE
            case PTUtility.id_DATE:   // CCM_DATE
            case PTUtility.id_NUMBER:   // CCM_NUMBER
            case PTUtility.id_STRING:     // CCM_STRING
            case PTUtility.id_USER:   // CCM_USER
            case PTUtility.id_BUTTON:     // CCM_BUTTON
                Profiler.logBegin(token, 3, "handleNonTextWebTypes");
                try {
                    return handleNonTextWebTypes(chosen_attribute);
                } finally {
                    Profiler.logEnd(token);
                }

            case PTUtility.id_TEXT:    // CCM_TEXT
            case PTUtility.id_CCMLOG:   // CCM_LOG
            case PTUtility.id_ANNOTATED_TEXT:   // CCM_ANNOTATED_TEXT
            case PTUtility.id_EXTENDED_TEXT:   // CCM_EXTENDED_TEXT
                Profiler.logBegin(token, 3, "handleTextWebType");
                try {
                    return handleTextWebType(chosen_attribute);
                } finally {
                    Profiler.logEnd(token);
                }

            // Types with no case here, such as CCM_RELATION or CCM_PAGE_NAVIGATE, render as an
            // empty string and do not set an error.
            default:
                log.info("PTText: Invalid Type");
                return "";
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Private methods

    private final String handleSubmitterControl()
    {
        String user = (String)getGlobalParam("user");
        if (user == null) {
            user = "";
        }
        // Unless the configured name format is "userID", the login is replaced by its display
        // name; a missing user becomes "" before the lookup.
        if (!PTUtility.getSystemData().getUserNameFormat().equals("userID")) {
            user = LdapCacheService.getUserDisplayName(user);
        }

        return user;
    }

    /*
     * Used to handle "HTML_ENCODE" tags.
     * Returns the formatted context value of the specified 'attribute', with its HTML markup encoded.
     * @param attribute name of the attribute
     * @return attribute value
     */
    private final String htmlEncode(String attribute)
    {
        String val = null;

        if (contextData != null) {
            FormAttribute formAttr = contextData.getContextDataAttribute(attribute);
            if (formAttr != null) {
                // The REPORT_DATE_FORMAT parameter, which may be null, is passed to format date
                // values for display.
                val = formAttr.getShowFormattedValue((String)getLocalParam("REPORT_DATE_FORMAT"));
            }
        }

        if (StringUtils.valueIsEmty(val)) {
            // An empty value becomes "false" for toggles, so the page still gets a boolean text,
            // and "" for every other type.
            val = (getControlType() == PTUtility.id_TOGGLE) ? "false" : "";
        }

        return StringUtils.encodeString(val, "HTML_MARKUP_ONLY");
    }

    /*
     * Used to handle ENCODE tags.
     * @param attribute is the attributeName to be declared as a JavaScript variable
     * e.g var CCM_NUMBER_Submitted = <value>;
     * @return attribute value
     * CAUTION this returns a string containing text and needs to be interpreted when displayed
     */
    private final String handleEncode(String attribute)
    {
        String val = null;

        if (contextData != null) {
            FormAttribute formAttr = contextData.getContextDataAttribute(attribute);
            if (formAttr != null) {
                val = formAttr.getShowFormattedValue((String)getLocalParam("REPORT_DATE_FORMAT"));
                if (val != null && val.length() > 0) {
                    // The value is encoded with REPORT_ENCODING only when it is non-empty; the
                    // fallback value below is never encoded here.
                    val = StringUtils.encodeString(val, (String)getLocalParam("REPORT_ENCODING"));
                }
            }
        }

        if (StringUtils.valueIsEmty(val)) {
            val = (getControlType() == PTUtility.id_TOGGLE) ? "false" : "";
        }

        // For example, attribute CCM_NUMBER_Submitted with value 5 produces "var
        // CCM_NUMBER_Submitted = " plus the JavaScript string form of 5 from valueToJSString, then
        // ";".
        StringBuilder encodedFormAttrValue = new StringBuilder();
        encodedFormAttrValue.append("var ");
        encodedFormAttrValue.append(attribute);
        encodedFormAttrValue.append(" = ");
        encodedFormAttrValue.append(StringUtils.valueToJSString(val));
        encodedFormAttrValue.append(";");

        return encodedFormAttrValue.toString();
    }


    private final String handleNonTextWebTypes(String attribute)
    {
        String val = null;

        if (contextData != null) {
            FormAttribute formAttr = contextData.getContextDataAttribute(attribute);
            if (formAttr != null) {
                val = formAttr.getShowFormattedValue((String)getLocalParam("REPORT_DATE_FORMAT"));
                if (val != null) {
                    // The display-name lookup runs only when the name format is not "userID" and
                    // the configured web type of this attribute is CCM_USER; it happens before
                    // encoding, so the display name is encoded too.
                    if (!PTUtility.getSystemData().getUserNameFormat().equals("userID")) {
                        AttributeEntry attrEntry = cfg.getAttributeEntry(attribute);
                        if (null != attrEntry && attrEntry.webTypeEquals("CCM_USER")) {
                            Profiler.logBegin(token, 3, "getUserDisplayName");
                            try {
                                val = LdapCacheService.getUserDisplayName(val);
                            } finally {
                                Profiler.logEnd(token);
                            }
                        }
                    }
                    if (val.length() > 0) {
                        // Extended-text values are returned without REPORT_ENCODING, while every
                        // other non-empty value is encoded.
                        if (!formAttr.getAttributeEntry().webTypeEquals("CCM_EXTENDED_TEXT")) {
                            val = StringUtils.encodeString(val, (String)getLocalParam("REPORT_ENCODING"));
                        }
                    }
                }
            }
        }

        if (StringUtils.valueIsEmty(val)) {
            // Unlike htmlEncode and handleEncode, an empty non-toggle value here is replaced by
            // the TEXT_NULL_VALUE markup from getNullValue.
            val = (getControlType() == PTUtility.id_TOGGLE) ? "false" : getNullValue();
        } 

        return val;
    }

    private final String handleTextWebType(String attribute)
    {
        String val = null;

        if (contextData != null) {
            FormAttribute formAttr = contextData.getContextDataAttribute(attribute);
            String rptEncode = (String)getLocalParam("REPORT_ENCODING");
            if (formAttr != null) {
                val = formAttr.getValue(); // NOT getShowFormattedValue!

                // Either log parameter triggers log formatting. An empty log becomes "&nbsp;",
                // which is not empty, so logs never get the null-value markup.
                if (getLocalParam("CCM_LOG_FORMAT") != null || getLocalParam("CCM_LOG") != null) {
                    if (StringUtils.valueIsEmty(val)) {
                        val = "&nbsp;";
                    } else {
                        Profiler.logBegin(token, 3, "formatLogValue");
                        try {
                            val = formatLogValue(val);
                        } finally {
                            Profiler.logEnd(token);
                        }
                    }
                }
                else if (val != null && val.length() > 0) {
                    // Extended text is parsed from its HTML storage form and written back out in
                    // the report encoding; other text is simply encoded.
                    if (formAttr.getAttributeEntry().webTypeEquals("CCM_EXTENDED_TEXT")) {
                        Profiler.logBegin(token, 3, "formatting extended text");
                        try {
                            val = ExtendedTextMgr.fromHtmlString(val).toString(rptEncode);
                        } finally {
                            Profiler.logEnd(token);
                        }
                    }
                    else {
                        val = StringUtils.encodeString(val, rptEncode);
                    }
                }
            }
        }

        // Missing context, a missing attribute or an empty non-log value all end in the null-value
        // markup.
        if (StringUtils.valueIsEmty(val)) {
            val = getNullValue();
        }

        return val;
    }

    /*
    * Used to handle CONTEXT_DATA_VALUE tags.
    * Returns a JavaScript array of the encoded context values of the '|'-separated attributes.
    * CAUTION this returns an array containing text and needs to be interpreted when used
    * @return attribute values
    */
    private final String handleContextData(String attribute)
    {
         // attribute names are separated by '|'
        String attrName[] = attribute.split("\\|");
        // For example, "A|B" where A has value x and B is missing gives an array of
        // valueToJSString("x") and valueToJSString(""), joined by one comma. The split uses an
        // escaped pipe because "|" alone is regex alternation.
        StringBuffer arrayObjDef = new StringBuffer("[");

        for (int len=0; len<attrName.length; len++)
        {
            String val = null;

            if (contextData != null) {
                FormAttribute formAttr = contextData.getContextDataAttribute(attrName[len]);
                if (formAttr != null) {
                    val = formAttr.getShowFormattedValue((String)getLocalParam("REPORT_DATE_FORMAT"));
                    if (val != null && val.length() > 0) {
                        val = StringUtils.encodeString(val, (String)getLocalParam("REPORT_ENCODING"));
                    }
                }
            }

            if (StringUtils.valueIsEmty(val)) {
                val = (getControlType() == PTUtility.id_TOGGLE) ? "false" : "";
            }
            arrayObjDef.append(StringUtils.valueToJSString(val));
            // A comma goes after every element except the last, so no trailing comma is written; a
            // name list with no "|" gives a one-element array.
            if (len != attrName.length-1) {
                arrayObjDef.append(",");
            }
        }

        arrayObjDef.append("]");

        return arrayObjDef.toString();
    }

    private final String getNullValue() {
        // With no TEXT_NULL_VALUE parameter, empty values render as "" and TEXT_NULL_VALUE_COLOR
        // is ignored.
        String nullValue = (String)getLocalParam("TEXT_NULL_VALUE");
        if (nullValue == null) {
            return "";
        }
        String nullValueColor = (String)getLocalParam("TEXT_NULL_VALUE_COLOR");
        // For example, TEXT_NULL_VALUE "none" and colour "gray" give <SPAN STYLE="font-style:
        // italic; color: gray">none</SPAN>; without a colour, only the italic style remains.
        return "<SPAN STYLE=\"font-style: italic;" + (nullValueColor != null ? " color: " + nullValueColor : "") + "\">" + nullValue + "</SPAN>";
    }

    // Handle action parameters:
    //   TRANSITION_FONT, MODIFY_FONT, NOTE_FONT, REPORT_ENCODING, RTF_FORMAT
    //   SHOW_MODIFY_EVENTS, SHOW_NOTES, SHOW_TRANSITION_COMMENTS, PREFER_INTERACTIVE
    /**
     * Returns the formatted log value.
     * This uses the local parameters of the wslet.
     * @param logStr is the log value to be formatted
     * @return formatted log value
     */
    private final String formatLogValue(String logStr)
    {
        if (StringUtils.valueIsEmty(logStr)) {
            return "&nbsp;";
        }

        String encoding = (String)getLocalParam("REPORT_ENCODING");

        // RTF_FORMAT, with any value, overrides REPORT_ENCODING with "RTF".
        if (getLocalParam("RTF_FORMAT") != null) {
            encoding = "RTF";
        }

        String transitioFont = (String)getLocalParam("TRANSITION_FONT");
        String modifyFont = (String)getLocalParam("MODIFY_FONT");
        String noteFont = (String)getLocalParam("NOTE_FONT");

        String val = (String)getLocalParam("SHOW_TRANSITION_COMMENTS");
        // A SHOW_* parameter, when given, decides its setting through Boolean.parseBoolean, so
        // only "true" in any letter case turns it on. When the parameter is absent, the user's
        // stored preference for this token is used.
        boolean showTransitions = null != val ? Boolean.parseBoolean(val) :  DbUtils.isUserShowingTransitions(token);
        val = (String)getLocalParam("SHOW_MODIFY_EVENTS");
        boolean showModifications = null != val ? Boolean.parseBoolean(val) :  DbUtils.isUserShowingModifications(token);
        val = (String)getLocalParam("SHOW_NOTES");
        boolean showNotes = null != val ? Boolean.parseBoolean(val) :  DbUtils.isUserShowingNotes(token);

        // PREFER_INTERACTIVE counts only by its presence among the local parameters; its value is
        // never read.
        return DbUtils.formatLog(logStr, transitioFont, modifyFont, noteFont, showTransitions, showModifications, showNotes, encoding, this.getLocalParams().containsKey("PREFER_INTERACTIVE"));
    }

    private final int getControlType()
    {
        // The first parameter found in this order sets the type, so a tag carrying two control
        // parameters is typed by the earlier one. This order also decides which parameter doRun
        // reads the attribute name from.
        if (getLocalParam("CCM_LISTBOX")             != null) {return PTUtility.id_LISTBOX;            }
        if (getLocalParam("CCM_VALUELISTBOX")        != null) {return PTUtility.id_VALUELISTBOX;            }
        if (getLocalParam("CCM_READONLY")            != null) {return PTUtility.id_READONLY;           }
        if (getLocalParam("CCM_HIDDEN")              != null) {return PTUtility.id_HIDDEN;           }
        if (getLocalParam("CCM_TOGGLE")              != null) {return PTUtility.id_TOGGLE;             }

        if (getLocalParam("CCM_E_SIGNATURE")         != null) {return PTUtility.id_E_SIGNATURE;           }
        if (getLocalParam("CCM_SUBSCRIPTION")        != null) {return PTUtility.id_SUBSCRIPTION;           }
        if (getLocalParam("CCM_RELATION")            != null) {return PTUtility.id_RELATION;           }
        if (getLocalParam("CCM_BUTTON")              != null) {return PTUtility.id_BUTTON;             }

        if (getLocalParam("CCM_TEXT")                != null) {return PTUtility.id_TEXT;            }
        if (getLocalParam("CCM_STRING")              != null) {return PTUtility.id_STRING;             }
        if (getLocalParam("CCM_DATE")                != null) {return PTUtility.id_DATE;           }
        if (getLocalParam("CCM_USER")                != null) {return PTUtility.id_USER;           }
        if (getLocalParam("CCM_NUMBER")              != null) {return PTUtility.id_NUMBER;           }
        if (getLocalParam("CCM_LOG")                 != null) {return PTUtility.id_CCMLOG;           }
        if (getLocalParam("CCM_ANNOTATED_TEXT")      != null) {return PTUtility.id_ANNOTATED_TEXT;           }
        if (getLocalParam("CCM_EXTENDED_TEXT")       != null) {return PTUtility.id_EXTENDED_TEXT;           }

        if (getLocalParam("CCM_PAGE_NAVIGATE")       != null) {return PTUtility.id_PAGE_NAVIGATE;           }
        if (getLocalParam("CCM_START_SEC")           != null) {return PTUtility.id_START_SEC;           }
        if (getLocalParam("CCM_END_SEC")             != null) {return PTUtility.id_END_SEC;           }
        if (getLocalParam("CCM_VISUAL_STATUS")       != null) {return PTUtility.id_VISUAL_STATUS;           }
        if (getLocalParam("CCM_PROGRESS_BAR")        != null) {return PTUtility.id_PROGRESS_BAR;           }
        if (getLocalParam("OSLC_LINK")               != null) {return PTUtility.id_OSLC_LINK;           }

       return -1;
    }
}

// EOF - PTText.java
