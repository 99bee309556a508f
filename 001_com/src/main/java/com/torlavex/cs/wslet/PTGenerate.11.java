package com.torlavex.cs.wslet;
import com.torlavex.cs.util.PTUtility;
import java.util.Comparator;

/**
 * Each get* method below emits one PTInclude wslet block with the same params in the same order.
 * The methods differ only in the control type passed to getRelativePathForControl, so a change to
 * one block usually needs the same change in all four.
 */
public class PTGenerate extends Wslet implements Comparator
{
    // Builds the PTInclude wslet block for an end-section control
    private String getEndSec(String subAttr, String subCols, String subRows, String subForm, boolean editable, boolean rowFlag, int column_count, String label, String caller, String contextPath, String customContext)
    {
        StringBuilder sb = new StringBuilder("");
        // With rowFlag set, the block is wrapped in a TR opened here and closed after /WSLET.
        // Without it, the block is emitted bare.
        if (rowFlag) sb.append("<TR>" + PTUtility.Line_Separator);

        sb.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        // The first PARAM has no VALUE. The path resolved for the control type "CCM_END_SEC" is
        // itself the param name.
        sb.append("<!-- PARAM NAME='" + getRelativePathForControl(contextPath, subAttr, caller, "CCM_END_SEC" ) + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + subAttr + "' -->" + PTUtility.Line_Separator);

        if (label != null) sb.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + label + "' -->" + PTUtility.Line_Separator);
        // customContext must be non-empty as well as non-null, while label is written even when
        // empty.
        if (customContext != null && customContext.length() > 0) sb.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + customContext + "' -->" + PTUtility.Line_Separator);
        
        // subForm, subCols and subRows have no null check, so a null one is written as the text
        // null inside the quotes. Only label and customContext are dropped when absent.
        sb.append("<!-- PARAM NAME=SUB_FORM VALUE='" + subForm + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_COLS VALUE='" + subCols + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_ROWS VALUE='" + subRows + "' -->" + PTUtility.Line_Separator);
        // editable and column_count go out unquoted, e.g. VALUE=true and VALUE=3, unlike the
        // quoted string params above.
        sb.append("<!-- PARAM NAME=SUB_EDITABLE VALUE=" + editable + " -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + Integer.toString(column_count) + " -->" + PTUtility.Line_Separator);

        // These checks are independent, so setting several *_ONLY params emits several
        // SUB_TYPE_OF_FORM params, in the order TRANSITION, SHOW, SUBMIT, QUERY, PREF. With none
        // set, the param is left out entirely.
        if (getLocalParam("TRANSITION_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->" + PTUtility.Line_Separator);
        if (getLocalParam("SHOW_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);
        // SUBMIT_ONLY and COPY_ONLY both map to the same SUBMIT type. Setting both still emits it
        // only once.
        if (getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->" + PTUtility.Line_Separator);
        if (getLocalParam("QUERY_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->" + PTUtility.Line_Separator);
        if (getLocalParam("PREF_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);

        // The closing marker must come after every PARAM line, so new params belong above it.
        sb.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

        if (rowFlag) sb.append("</TR>" + PTUtility.Line_Separator);

        return sb.toString();
    }

    /**
     * Builds the same block as getEndSec, but the path is resolved for the control type
     * "CCM_VISUAL_STATUS".
     */
    private String getVisualStatus(String subAttr, String subCols, String subRows, String subForm, boolean editable, boolean rowFlag, int column_count, String label, String caller, String contextPath, String customContext)
    {
        StringBuilder sb = new StringBuilder("");
        if (rowFlag) sb.append("<TR>" + PTUtility.Line_Separator);

        sb.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME='" + getRelativePathForControl(contextPath, subAttr, caller, "CCM_VISUAL_STATUS" ) + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + subAttr + "' -->" + PTUtility.Line_Separator);
        if (label != null) sb.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + label + "' -->" + PTUtility.Line_Separator);
        if (customContext != null && customContext.length() > 0) sb.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + customContext + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_FORM VALUE='" + subForm + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_COLS VALUE='" + subCols + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_ROWS VALUE='" + subRows + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_EDITABLE VALUE=" + editable + " -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + Integer.toString(column_count) + " -->" + PTUtility.Line_Separator);

        if (getLocalParam("TRANSITION_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->" + PTUtility.Line_Separator);
        if (getLocalParam("SHOW_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);
        if (getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->" + PTUtility.Line_Separator);
        if (getLocalParam("QUERY_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->" + PTUtility.Line_Separator);
        if (getLocalParam("PREF_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);

        sb.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

        if (rowFlag) sb.append("</TR>" + PTUtility.Line_Separator);

        return sb.toString();
    }

    /**
     * Builds the same block as getEndSec, but the path is resolved for the control type
     * "CCM_PROGRESS_BAR".
     */
    private String getProgressBar(String subAttr, String subCols, String subRows, String subForm, boolean editable, boolean rowFlag, int column_count, String label, String caller, String contextPath, String customContext)
    {
        StringBuilder sb = new StringBuilder("");
        if (rowFlag) sb.append("<TR>" + PTUtility.Line_Separator);

        sb.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME='" + getRelativePathForControl(contextPath, subAttr, caller, "CCM_PROGRESS_BAR" ) + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + subAttr + "' -->" + PTUtility.Line_Separator);
        if (label != null) sb.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + label + "' -->" + PTUtility.Line_Separator);
        if (customContext != null && customContext.length() > 0) sb.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + customContext + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_FORM VALUE='" + subForm + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_COLS VALUE='" + subCols + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_ROWS VALUE='" + subRows + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_EDITABLE VALUE=" + editable + " -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + Integer.toString(column_count) + " -->" + PTUtility.Line_Separator);

        if (getLocalParam("TRANSITION_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->" + PTUtility.Line_Separator);
        if (getLocalParam("SHOW_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);
        if (getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->" + PTUtility.Line_Separator);
        if (getLocalParam("QUERY_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->" + PTUtility.Line_Separator);
        if (getLocalParam("PREF_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);

        sb.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

        if (rowFlag) sb.append("</TR>" + PTUtility.Line_Separator);

        return sb.toString();
    }

    /**
     * Builds the same block as getEndSec, but the path is resolved for the control type
     * "OSLC_LINK".
     */
    private String getOSLCLink(String subAttr, String subCols, String subRows, String subForm, boolean editable, boolean rowFlag, int column_count, String label, String caller, String contextPath, String customContext)
    {
        StringBuilder sb = new StringBuilder("");
        if (rowFlag) sb.append("<TR>" + PTUtility.Line_Separator);

        sb.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME='" + getRelativePathForControl(contextPath, subAttr, caller, "OSLC_LINK" ) + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + subAttr + "' -->" + PTUtility.Line_Separator);
        if (label != null) sb.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + label + "' -->" + PTUtility.Line_Separator);
        if (customContext != null && customContext.length() > 0) sb.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + customContext + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_FORM VALUE='" + subForm + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_COLS VALUE='" + subCols + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_ROWS VALUE='" + subRows + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_EDITABLE VALUE=" + editable + " -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + Integer.toString(column_count) + " -->" + PTUtility.Line_Separator);

        if (getLocalParam("TRANSITION_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->" + PTUtility.Line_Separator);
        if (getLocalParam("SHOW_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);
        if (getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->" + PTUtility.Line_Separator);
        if (getLocalParam("QUERY_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->" + PTUtility.Line_Separator);
        if (getLocalParam("PREF_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);
        
        sb.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

        if (rowFlag) sb.append("</TR>" + PTUtility.Line_Separator);

        return sb.toString();
    }
}
