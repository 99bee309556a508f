/*
 * Picks one of two template texts, the IF_TRUE and IF_FALSE local parameters, by testing one flag
 * of the current attribute, and returns that text expanded by TemplateParser against all global
 * parameters. Which flag is tested depends on which action parameter is present; the flag comes
 * from a SUB_* global value, and for the read-only checks also from the SUPP_DISPLAY_MODE
 * supplemental value. A form-mode parameter such as IF_SHOW can replace IF_TRUE, and when
 * RELATION_ATTR is set a marker in the true text becomes generated relation links. Errors go into
 * the PT_ERROR object and end in a null return.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Map;

import org.apache.log4j.Logger;

public class CSAttribute extends Wslet
{
    static final Logger log = Logger.getLogger(CSAttribute.class);

    /**
     * Names of the action local parameters: getControlType checks which one is present, and doRun
     * reads its value as an optional true/false override.
     */
    public static final String IS_REQUIRED = "IS_REQUIRED";
    public static final String IS_READONLY = "IS_READONLY";
    public static final String NOT_READONLY = "NOT_READONLY";
    public static final String IS_OPTIONAL = "IS_OPTIONAL";
    public static final String IS_MODIFIABLE = "IS_MODIFIABLE";
    public static final String _IS_MODIFIABLE = "_IS_MODIFIABLE";

    private static final String IF_TRUE = "IF_TRUE";
    private static final String IF_FALSE = "IF_FALSE";
    private static final String IF_SHOW = "IF_SHOW";
    private static final String IF_TRANSITION = "IF_TRANSITION";
    private static final String IF_SUBMIT = "IF_SUBMIT";
    private static final String IF_QUERY = "IF_QUERY";
    private static final String IF_PREF = "IF_PREF";

    private static final String RELATION_LIST = "RELATION_LIST";
    private static final String RELATION_ATTR = "RELATION_ATTR";

    /**
     * Markers in the true text that ParseRelationLinks replaces with links; only the first
     * occurrence counts, and COPY_LINKS is looked for only when RELATION_LINKS is absent.
     */
    private static final String RELATION_LINKS = "<RELATION_LINKS>";
    private static final String COPY_LINKS = "<COPY_LINKS>";

    // Action Identifiers (Used Internally)
    public static final int id_IS_REQUIRED = 1;
    public static final int id_IS_READONLY = 2;
    public static final int id_NOT_READONLY = 5;
    public static final int id_IS_MODIFIABLE = 3;
    public static final int id_IS_OPTIONAL = 4;

    /**
     * Reads key from the SUPPLEMENTAL_DATA global map; returns null when the map or the entry is
     * absent, and a non-String value fails the cast.
     */
    private String getSupplementalData(final String key) {
        final Map m = (Map)(getGlobalParam("SUPPLEMENTAL_DATA"));
        if (null == m) {
            return null;
        } else {
            return (String)m.get(key);
        }
    }

    protected String doRun()
    {
        PTError ptError;
        String strReturn = "";
        String strParsedWSletFile = null;

        // Retrieve the PTError object
        ptError =  (PTError)getGlobalParam("PT_ERROR");
        // A missing or already fatal PT_ERROR ends the wslet with null and records no new error,
        // so an earlier message is kept.
        if ( ptError == null )
            return null;
        else if ( ptError.isFatalError() )
            return null;

        String strTemplate = (String)getGlobalParam("TEMPLATE_NAME");
        if ( strTemplate == null || strTemplate.length() == 0 )
        {
            String strExt = null;
        }

        String strResult = "";

        // Get wslet parameters
        String strParamIfTrue = (String)getLocalParam("IF_TRUE");
        String strParamIfFalse = (String)getLocalParam("IF_FALSE");

        String strIfShow = (String)getLocalParam("IF_SHOW");
        String strIfSubmit = (String)getLocalParam("IF_SUBMIT");
        String strIfTransition = (String)getLocalParam("IF_TRANSITION");
        String strIfQuery = (String)getLocalParam("IF_QUERY");
        String strIfPref = (String)getLocalParam("IF_PREF");

        // Get the global params (from PT)
        String strSubFormMode = (String)getGlobalParam("SUB_TYPE_OF_FORM");
        Object token = getGlobalParam("token");

        String strRelAttr = (String)getLocalParam("RELATION_ATTR");
        String strRelList = (String)getLocalParam("RELATION_LIST");
        boolean bRelAttr = false;

        // Make sure the required params are passed in
        if (    strParamIfTrue == null ||
            strParamIfFalse == null )
        {
            ptError.setGeneralError("CSAttribute Wslet Failure: Supply a 'IF_TRUE' and a 'IF_FALSE' parameter");
            return null;
        }

        // An empty RELATION_ATTR counts as absent; RELATION_LIST is required only when
        // RELATION_ATTR is set, and an empty list is accepted.
        if ( strRelAttr == null || strRelAttr.length() == 0 )
            strRelAttr = null;
        else
            bRelAttr = true;

        if ( bRelAttr && strRelList == null )
        {
            ptError.setGeneralError("CSAttribute Wslet Failure: Supply a 'RELATION_LIST' parameter");
            return null;
        }

        if ( strSubFormMode == null || strSubFormMode.length() == 0 )
        {
            strSubFormMode = null;
        }

        // A mode-specific text replaces IF_TRUE only when a token exists, SUB_TYPE_OF_FORM is
        // non-empty and the matching parameter is given; the mode match is case-sensitive and
        // IF_FALSE is never replaced. Example: mode SUBMIT with IF_SUBMIT set uses IF_SUBMIT as
        // the true text, while SUBMIT without IF_SUBMIT keeps IF_TRUE.
        if ( (token != null) && (strSubFormMode != null) )
        {
            if ( strSubFormMode.equals("SHOW")
                 && strIfShow != null )
            {
                strParamIfTrue = strIfShow;
            }
            else if ( strSubFormMode.equals("SUBMIT")
                 && strIfSubmit != null)
            {
                strParamIfTrue = strIfSubmit;
            }
            else if ( strSubFormMode.equals("TRANSITION")
                 && strIfTransition != null )
            {
                strParamIfTrue = strIfTransition;
            }
            else if ( strSubFormMode.equals("QUERY")
                 && strIfQuery != null )
            {
                strParamIfTrue = strIfQuery;
            }
            else if ( strSubFormMode.equals("PREF")
                 && strIfPref != null )
            {
                strParamIfTrue = strIfPref;
            }
        }

        String strConditionValue = null;
        boolean bTrue = false;

        String strAction = "";

        // Determine Action
        int controlType = getControlType();

        switch (controlType)
        {
            case id_IS_REQUIRED:
                strAction = (String)getLocalParam(IS_REQUIRED);
                strConditionValue = (String)getGlobalParam("SUB_REQUIRED");

                // The global value must be present because equalsIgnoreCase is called on it; only
                // "true" in any case makes the condition hold, and the optional and modifiable
                // cases work the same way.
                bTrue = strConditionValue.equalsIgnoreCase("true");
                break;
            case id_IS_READONLY:
                strAction = (String)getLocalParam(IS_READONLY);
                final boolean isLogicallyReadOnly = isModeLogicallyReadOnly(getSupplementalData("SUPP_DISPLAY_MODE"));

                final String isReadOnlyString = (String)getGlobalParam("SUB_IS_READONLY");

                // Read-only when SUB_IS_READONLY is "true" in any case or the display mode is
                // print or read-only; a missing SUB_IS_READONLY just counts as not true here.
                bTrue = "true".equalsIgnoreCase(isReadOnlyString) ||
                    isLogicallyReadOnly;
                break;
            case id_IS_MODIFIABLE:
                strAction = (String)getLocalParam(IS_MODIFIABLE);
                strConditionValue = (String)getGlobalParam("SUB_IS_MODIFIABLE");

                bTrue = strConditionValue.equalsIgnoreCase("true");
                break;
            case id_IS_OPTIONAL:
                strAction = (String)getLocalParam(IS_OPTIONAL);
                strConditionValue = (String)getGlobalParam("SUB_OPTIONAL");

                bTrue = strConditionValue.equalsIgnoreCase("true");
                break;
            case id_NOT_READONLY:
                strAction = (String)getLocalParam(NOT_READONLY);

                final boolean isLogicallyReadOnly2 = isModeLogicallyReadOnly(getSupplementalData("SUPP_DISPLAY_MODE"));
                strConditionValue = (String)getGlobalParam("SUB_IS_READONLY");
                // Holds only when SUB_IS_READONLY is "false" in any case and the display mode is
                // not print or read-only, so this is not the plain negation of IS_READONLY: a
                // value such as "no" makes both false. Example: "FALSE" with mode print gives
                // false.
                bTrue = strConditionValue.equalsIgnoreCase("false") &&
                    !isLogicallyReadOnly2;
                break;
            default:
                // Reached when none of the five action parameters is present, since getControlType
                // then returns -1.
                ptError.setGeneralError("CSAttribute Wslet Failure: Unknown Action");
                return null;
        }

        // An explicit "true" or "false" action value overrides the condition
        if ( strAction.equalsIgnoreCase("true") )
            bTrue = true;
        else if ( strAction.equalsIgnoreCase("false") )
            bTrue = false;

        // Relation links are built only for the true text; the false text is always expanded as
        // given.
        if ( bTrue && bRelAttr )
            strParsedWSletFile = ParseRelationLinks(strParamIfTrue, strRelAttr, strRelList, ptError);
        else if ( bTrue )
            strParsedWSletFile = ParseWsletBuffer(new StringBuilder(strParamIfTrue), ptError);
        else
            strParsedWSletFile = ParseWsletBuffer(new StringBuilder(strParamIfFalse), ptError);

        // A fatal error left by the expansion discards the result and reports a general failure.
        if (  ptError.isFatalError() )
        {
            ptError.setGeneralError("CSAttribute Wslet Failure");
            return null;
        }

        return strParsedWSletFile;
    }

    private static boolean isModeLogicallyReadOnly(String mode) {
        return "print".equals(mode) ||
            "read-only".equals(mode);
    }

    /**
     * Replaces the five HTML-special characters with entities so a relation name shows as text
     * inside the link.
     */
    private static String escapeHtml(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    private static String escapeJsString(String s) {
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }

    /**
     * Puts links for each RELATION_LIST entry in place of the first link marker, then expands the
     * result through ParseWsletBuffer; text with no marker is expanded unchanged, and an empty
     * list just removes the marker.
     */
    private String ParseRelationLinks(String buffer, String strRelAttr, String strRelList, PTError ptError)
    {
        int iLinks = 0;
        String strBuffer = "";

        boolean bCopyLinks = false;
        int iCopyLinks = 0;

        iLinks = buffer.indexOf(RELATION_LINKS);
        if ( iLinks < 0 )
        {
            iCopyLinks = buffer.indexOf(COPY_LINKS);
            if ( iCopyLinks >= 0 )
            {
                bCopyLinks = true;
                iLinks = iCopyLinks;
            }
        }

        if ( iLinks < 0 )
        {
            return ParseWsletBuffer(new StringBuilder(buffer), ptError);
        }

        try {
            if ( strRelList.length() > 0 )
            {
                StringBuilder tempbuffer = new StringBuilder(buffer.substring(0,iLinks));

                String separator = PTUtility.getSystemData().GetDelimiter();
                String[] relationNames = PTUtility.parseValuesMultiDelim(strRelList, separator);

                String linkURL = null;
                String relationName = null;
                String strLink = null;

                int iPos = -1;
                int iLen = 0;

                for (int i=0; i < relationNames.length; i++ )
                {
                    // Each entry is split at its first colon into the value passed to the click
                    // handler and the shown name, so "12:Parent Of" gives "12" and "Parent Of". An
                    // entry with no colon makes substring throw, which the catch below turns into
                    // an improper RELATION_LIST error.
                    iPos = relationNames[i].indexOf(":");
                    iLen = relationNames[i].length();

                    linkURL = relationNames[i].substring(0,iPos);
                    relationName = relationNames[i].substring(iPos+1,iLen);

                    if ( bCopyLinks )
                    {
                        // The handler name is RELATION_ATTR followed by _relate_OnClick; with
                        // attribute dep and entry 12:A&B the link calls dep_relate_OnClick with
                        // "12", shows A&amp;B and is followed by &nbsp;.
                        strLink = "<A HREF='javascript:"+strRelAttr+"_relate_OnClick(\""+escapeJsString(linkURL)+"\")'>"+
                        escapeHtml(relationName)+"</A>&nbsp;";

                        tempbuffer.append(strLink);
                    }
                    else
                    {
                        strLink = "<A HREF='javascript:"+strRelAttr+"_relate_OnClick(\""+escapeJsString(linkURL)+"\")'>"+
                        escapeHtml(relationName)+"</A>&nbsp;";
                        tempbuffer.append(strLink);
                    // Here the system delimiter and a space entity follow every link, the last one
                    // included; COPY_LINKS links are separated only by the &nbsp; inside each
                    // link.
                    tempbuffer.append(separator+"&nbsp;");
                    }
                }

                if ( bCopyLinks )
                {
                    tempbuffer.append(buffer.substring(iCopyLinks+COPY_LINKS.length()));
                }
                else
                {
                    tempbuffer.append(buffer.substring(iLinks+RELATION_LINKS.length()));
                }

                return ParseWsletBuffer(tempbuffer, ptError);
            }
            else
            {
                strBuffer = "";
                if ( bCopyLinks )
                {
                    strBuffer = buffer.substring(0,iLinks);
                    strBuffer += buffer.substring(iLinks+COPY_LINKS.length());
                }
                else
                {
                    strBuffer = buffer.substring(0,iLinks);
                    strBuffer += buffer.substring(iLinks+RELATION_LINKS.length());
                }
                return ParseWsletBuffer(new StringBuilder(strBuffer), ptError);
            }
        } catch (Exception e) {
            ptError.setGeneralError("CSAttribute Wslet Failure: Improper 'RELATION_LIST' parameter");
            return null;
        }
    }

    //**************************************
    //* Determine Wslet Control Action
    //**************************************
    private int getControlType()
    {
        String strParam = null;

        // The first present parameter wins, checked in this order rather than by id number;
        // presence means non-null, so an empty value still selects its action.
        if ( (strParam = (String)getLocalParam(IS_REQUIRED)) != null )
            return id_IS_REQUIRED;
        else if ( (strParam = (String)getLocalParam(IS_READONLY)) != null )
            return id_IS_READONLY;
        else if ( (strParam = (String)getLocalParam(NOT_READONLY)) != null )
            return id_NOT_READONLY;
        else if ( (strParam = (String)getLocalParam(IS_OPTIONAL)) != null )
            return id_IS_OPTIONAL;
        else if ( (strParam = (String)getLocalParam(IS_MODIFIABLE)) != null )
            return id_IS_MODIFIABLE;
        else
            return -1;
    }

    //**************************************
    //* Parse Callback Wslet
	//*
	//* returns buffer as String, or null if failed
    //**************************************
    private String ParseWsletBuffer(StringBuilder text, PTError ptError)
    {
        // Null or empty text returns an empty string without parsing and without touching ptError.
        if ((text == null) || (text.length() == 0)) {
            return "";
        }

        try
        {
            // Every global parameter is copied into the Hashtable handed to TemplateParser;
            // Hashtable rejects null values, so a null entry throws and is reported as a parse
            // failure.
            Hashtable hashParams = new Hashtable();
            Enumeration enm;
            String buffer = "";

            // Store Global Params
            enm = enumGlobalParams();
            try
            {
                while( enm.hasMoreElements() )
                {
                    String key = (String)enm.nextElement();
                    hashParams.put(key, getGlobalParam(key));
                }
            }
            catch (Exception e)
            {
                log.info("ParseWsletBuffer Exception: " + e.getMessage());
                ptError.setGeneralError("Parse Wslet Buffer Failure");
                return null;
            }

            final TemplateParser parser = new TemplateParser();
            String result = parser.evaluate(hashParams, text.toString());

            // Prefix the label of a required attribute with an asterisk
            if (result.indexOf("label_required") > -1) {
                final String attrName = (String)hashParams.get("SUB_ATTR");
                final String label =
                    ServiceLocator.processService().getProcess().
                        getAttributeDef(attrName).getAlias();

                result = result.replace(">" + label, ">* " + label);
            }

            // A fatal error left by template evaluation drops the result and adds a note to the
            // existing message.
            if (ptError.isFatalError()) {
                ptError.appendMessage("Failed to Parse the Wslet Buffer");
                return null;
            }

            return result;
        }
        catch (WsletException e)
        {
            log.info("ParseWsletBuffer WsletException: " + e.getMessage());
            ptError.setGeneralError("Failed to Parse the Wslet Buffer File");
            return null;
        }
        catch (Exception e)
        {
            log.error("ParseWsletBuffer Exception: " + e.getMessage(), e);
            ptError.setGeneralError("Failed to Load the Wslet Buffer");
            return null;
        }
    }
}
