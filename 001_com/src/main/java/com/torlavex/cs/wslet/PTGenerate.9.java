package com.torlavex.cs.wslet;
import com.torlavex.cs.util.PTUtility;
import java.util.Comparator;

/**
 * Builds the markup that embeds one PTInclude wslet for an attribute, with one method per control
 * kind. Each method returns the block as HTML comment lines, each ended by
 * PTUtility.Line_Separator.
 */
public class PTGenerate extends Wslet implements Comparator {

    /**
     * Number control. This is the only method that sends SUB_SIZE together with SUB_DBTYPE.
     */
    private String getNumber(
            String pAttribute,
            String pSize,
            String pForm,
            boolean pInTabularForm,
            int columnCount,
            String label,
            String underlyingDataScope,
            String pComponentPathFromWhichWidgetInvoked,
            String pCustomContext,
            String pDBType)
    {
        StringBuilder htmlCode = new StringBuilder("");
        // The opening TR here and the closing TR at the end both depend on the same flag, so the
        // row is always balanced and the wslet block sits inside it.
        if(pInTabularForm)
        {
            htmlCode.append("<TR>" + PTUtility.Line_Separator);
        }
        // The opening marker must come first and /WSLET last. Every PARAM between them belongs to
        // this one PTInclude call.
        htmlCode.append("<!-- WSLET CODE=PTInclude -->"  + PTUtility.Line_Separator);
        // The control path built for this attribute is written as the parameter name itself, with
        // no VALUE. The last argument picks the control kind, and each method passes its own CCM_
        // constant.
        htmlCode.append("<!-- PARAM NAME='" + this.getRelativePathForControl(pComponentPathFromWhichWidgetInvoked, pAttribute, underlyingDataScope, "CCM_NUMBER") + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + pAttribute + "' -->"  + PTUtility.Line_Separator);
        // A null label leaves out SUB_LABEL, but an empty label is still written as VALUE=''. The
        // custom context below is skipped when empty as well as when null.
        if(label!= null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + label + "' -->"  + PTUtility.Line_Separator);
        }
        if(pCustomContext!= null && pCustomContext.length() > 0)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + pCustomContext  + "' -->"  + PTUtility.Line_Separator);
        }
        // A null form or size is written as the text null, because string concatenation turns null
        // into "null". The same holds for pAttribute and the label.
        htmlCode.append("<!-- PARAM NAME=SUB_FORM VALUE='" + pForm + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_SIZE VALUE='" + pSize + "' -->"  + PTUtility.Line_Separator);
        // The column count is written in decimal without quotes. Zero or negative values pass
        // through unchanged.
        htmlCode.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + columnCount + " -->"  + PTUtility.Line_Separator);
        // The five form-type checks are independent. If several local params are set, several
        // SUB_TYPE_OF_FORM lines are written, in the order TRANSITION, SHOW, SUBMIT, QUERY, PREF,
        // and moving these blocks changes that order. If none is set, no SUB_TYPE_OF_FORM line is
        // written.
        if(getLocalParam("TRANSITION_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("SHOW_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->"  + PTUtility.Line_Separator);
        }
        // SUBMIT_ONLY and COPY_ONLY both map to SUBMIT. With both set, only one SUBMIT line is
        // written.
        if(getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("QUERY_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("PREF_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->"  + PTUtility.Line_Separator);
        }
        // Only number controls send SUB_DBTYPE, and it falls back to TEXT when no type is given.
        // The value is written without quotes, like the column count.
        if(pDBType != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_DBTYPE VALUE=" + pDBType + " -->"  + PTUtility.Line_Separator);
        }
        else
        {
            htmlCode.append("<!-- PARAM NAME=SUB_DBTYPE VALUE=TEXT -->"  + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- /WSLET -->"  + PTUtility.Line_Separator);
        if(pInTabularForm)
        {
            htmlCode.append("</TR>" + PTUtility.Line_Separator);
        }
        return htmlCode.toString();
    }

    /**
     * Date control. Same layout as the number control, but without SUB_DBTYPE.
     */
    private String getDate(
            String pAttribute,
            String pSize,
            String pForm,
            boolean pInTabularForm,
            int columnCount,
            String label,
            String underlyingDataScope,
            String pComponentPathFromWhichWidgetInvoked,
            String pCustomContext)
    {
        StringBuilder htmlCode = new StringBuilder("");
        if(pInTabularForm)
        {
            htmlCode.append("<TR>" + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- WSLET CODE=PTInclude -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME='" + this.getRelativePathForControl(pComponentPathFromWhichWidgetInvoked, pAttribute, underlyingDataScope, "CCM_DATE") + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + pAttribute + "' -->"  + PTUtility.Line_Separator);
        if(label!= null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + label + "' -->"  + PTUtility.Line_Separator);
        }
        if(pCustomContext!= null && pCustomContext.length() > 0)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + pCustomContext  + "' -->"  + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- PARAM NAME=SUB_FORM VALUE='" + pForm + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_SIZE VALUE='" + pSize + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + columnCount + " -->"  + PTUtility.Line_Separator);
        if(getLocalParam("TRANSITION_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("SHOW_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("QUERY_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("PREF_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->"  + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- /WSLET -->"  + PTUtility.Line_Separator);
        if(pInTabularForm)
        {
            htmlCode.append("</TR>" + PTUtility.Line_Separator);
        }

        return htmlCode.toString();
    }

    /**
     * Plain text control. It sends cols and rows exactly as given, plus the editable flag, and
     * sends no size.
     */
    private String getText(
            String pAttribute,
            String pCols,
            String pRows,
            String pForm,
            boolean pEditable,
            boolean pInTabularForm,
            int columnCount,
            String label,
            String underlyingDataScope,
            String pComponentPathFromWhichWidgetInvoked,
            String pCustomContext)
    {
        StringBuilder htmlCode = new StringBuilder("");
        if(pInTabularForm)
        {
            htmlCode.append("<TR>" + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- WSLET CODE=PTInclude -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME='" + this.getRelativePathForControl(pComponentPathFromWhichWidgetInvoked, pAttribute, underlyingDataScope, "CCM_TEXT") + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + pAttribute + "' -->"  + PTUtility.Line_Separator);
        if(label!= null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + label + "' -->"  + PTUtility.Line_Separator);
        }
        if(pCustomContext!= null && pCustomContext.length() > 0)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + pCustomContext  + "' -->"  + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- PARAM NAME=SUB_FORM VALUE='" + pForm + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_COLS VALUE='" + pCols + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_ROWS VALUE='" + pRows + "' -->"  + PTUtility.Line_Separator);
        // The editable flag is written as true or false, without quotes.
        htmlCode.append("<!-- PARAM NAME=SUB_EDITABLE VALUE=" + pEditable + " -->"  + PTUtility.Line_Separator);
        htmlCode.append ("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + Integer.toString(columnCount) + " -->"  + PTUtility.Line_Separator);
        if(getLocalParam("TRANSITION_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("SHOW_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("QUERY_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("PREF_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->"  + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- /WSLET -->"  + PTUtility.Line_Separator);
        if(pInTabularForm)
        {
            htmlCode.append("</TR>" + PTUtility.Line_Separator);
        }
       return htmlCode.toString();
    }


    /**
     * Annotated text control. The output matches the plain text control except for the control
     * kind in the path.
     */
    private String getAnnotatedText(
            String pAttribute,
            String pCols,
            String pRows,
            String pForm,
            boolean pEditable,
            boolean pInTabularForm,
            int columnCount,
            String label,
            String underlyingDataScope,
            String pComponentPathFromWhichWidgetInvoked,
            String pCustomContext)
    {
        StringBuilder htmlCode = new StringBuilder("");
        if(pInTabularForm)
        {
            htmlCode.append("<TR>" + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- WSLET CODE=PTInclude -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME='" + this.getRelativePathForControl(pComponentPathFromWhichWidgetInvoked, pAttribute, underlyingDataScope, "CCM_ANNOTATED_TEXT") + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + pAttribute + "' -->"  + PTUtility.Line_Separator);
        if(label!= null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + label + "' -->"  + PTUtility.Line_Separator);
        }
        if(pCustomContext!= null && pCustomContext.length() > 0)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + pCustomContext  + "' -->"  + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- PARAM NAME=SUB_FORM VALUE='" + pForm + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_COLS VALUE='" + pCols + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_ROWS VALUE='" + pRows + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_EDITABLE VALUE=" + pEditable + " -->"  + PTUtility.Line_Separator);
        htmlCode.append ("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + Integer.toString(columnCount) + " -->"  + PTUtility.Line_Separator);
        if(getLocalParam("TRANSITION_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("SHOW_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("QUERY_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("PREF_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->"  + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- /WSLET -->"  + PTUtility.Line_Separator);
        if(pInTabularForm)
        {
            htmlCode.append("</TR>" + PTUtility.Line_Separator);
        }

        return htmlCode.toString();
    }



    /**
     * Extended text control. It takes the same arguments as the plain text control and writes the
     * same lines, except that the row count is scaled.
     */
    private String getExtendedText(
            String pAttribute,
            String pCols,
            String pRows,
            String pForm,
            boolean pEditable,
            boolean pInTabularForm,
            int columnCount,
            String label,
            String underlyingDataScope,
            String pComponentPathFromWhichWidgetInvoked,
            String pCustomContext)
    {
        StringBuilder htmlCode = new StringBuilder("");
        if(pInTabularForm)
        {
            htmlCode.append("<TR>");
            htmlCode.append(PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- WSLET CODE=PTInclude -->");
        htmlCode.append(PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME='");
        htmlCode.append(this.getRelativePathForControl(pComponentPathFromWhichWidgetInvoked, pAttribute, underlyingDataScope, "CCM_EXTENDED_TEXT"));
        htmlCode.append("' -->");
        htmlCode.append(PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_ATTR VALUE='");
        htmlCode.append(pAttribute);
        htmlCode.append("' -->");
        htmlCode.append(PTUtility.Line_Separator);
        if(label!= null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_LABEL VALUE='");
            htmlCode.append(label);
            htmlCode.append("' -->");
            htmlCode.append(PTUtility.Line_Separator);
        }
        if(pCustomContext!= null && pCustomContext.length() > 0)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='");
            htmlCode.append(pCustomContext);
            htmlCode.append("' -->");
            htmlCode.append(PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- PARAM NAME=SUB_FORM VALUE='");
        // StringBuilder.append writes "null" for a null string, so a null form, cols or attribute
        // gives the same text as the concatenating methods do.
        htmlCode.append(pForm);
        htmlCode.append("' -->");
        htmlCode.append(PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_COLS VALUE='");
        htmlCode.append(pCols);
        htmlCode.append("' -->");
        htmlCode.append(PTUtility.Line_Separator);
        // Unlike the other text controls, which pass pRows through as given, this one writes a
        // number: pRows "5" becomes 95. pRows must parse as an int, so null, empty or "5.0" throws
        // NumberFormatException and no block is returned. A very large row count wraps around,
        // because the product is int arithmetic.
        htmlCode.append("<!-- PARAM NAME=SUB_ROWS VALUE='");
        // row count scaled by 19 per line
        htmlCode.append(Integer.parseInt(pRows)*19);
        htmlCode.append("' -->");
        htmlCode.append(PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_EDITABLE VALUE=");
        htmlCode.append(pEditable);
        htmlCode.append(" -->");
        htmlCode.append(PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=");
        htmlCode.append(Integer.toString(columnCount));
        htmlCode.append(" -->");
        htmlCode.append(PTUtility.Line_Separator);
        if(getLocalParam("TRANSITION_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->");
            htmlCode.append(PTUtility.Line_Separator);
        }
        if(getLocalParam("SHOW_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->");
            htmlCode.append(PTUtility.Line_Separator);
        }
        if(getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->");
            htmlCode.append(PTUtility.Line_Separator);
        }
        if(getLocalParam("QUERY_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->");
            htmlCode.append(PTUtility.Line_Separator);
        }
        if(getLocalParam("PREF_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->");
            htmlCode.append(PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- /WSLET -->");
        htmlCode.append(PTUtility.Line_Separator);
        if(pInTabularForm)
        {
            htmlCode.append("</TR>");
            htmlCode.append(PTUtility.Line_Separator);
        }

        return htmlCode.toString();
    }

    /**
     * Toggle control. It sends no size, cols, rows or editable flag, only the attribute, label,
     * context, form and column count.
     */
    private String getToggle(
            String pAttribute,
            String pForm,
            boolean pInTabularForm,
            int columnCount,
            String label,
            String underlyingDataScope,
            String pComponentPathFromWhichWidgetInvoked,
            String pCustomContext)
    {
        StringBuilder htmlCode = new StringBuilder("");
        if(pInTabularForm)
        {
            htmlCode.append("<TR>" + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- WSLET CODE=PTInclude -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME='" + this.getRelativePathForControl(pComponentPathFromWhichWidgetInvoked, pAttribute, underlyingDataScope, "CCM_TOGGLE") + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + pAttribute + "' -->"  + PTUtility.Line_Separator);
        if(label!= null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + label + "' -->"  + PTUtility.Line_Separator);
        }
        if(pCustomContext!= null && pCustomContext.length() > 0)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + pCustomContext  + "' -->"  + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- PARAM NAME=SUB_FORM VALUE='" + pForm + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + columnCount + " -->"  + PTUtility.Line_Separator);
        if(getLocalParam("TRANSITION_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("SHOW_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("QUERY_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("PREF_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->"  + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- /WSLET -->"  + PTUtility.Line_Separator);
        if(pInTabularForm)
        {
            htmlCode.append("</TR>" + PTUtility.Line_Separator);
        }

        return htmlCode.toString();
    }
    
    /**
     * E-signature control. Same layout as the toggle control, with its own control kind in the
     * path.
     */
    private String getESignature(
            String pAttribute,
            String pForm,
            boolean pInTabularForm,
            int columnCount,
            String label,
            String underlyingDataScope,
            String pComponentPathFromWhichWidgetInvoked,
            String pCustomContext)
    {
        StringBuilder htmlCode = new StringBuilder("");
        if(pInTabularForm)
        {
            htmlCode.append("<TR>" + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- WSLET CODE=PTInclude -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME='" + this.getRelativePathForControl(pComponentPathFromWhichWidgetInvoked, pAttribute, underlyingDataScope, "CCM_E_SIGNATURE") + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + pAttribute + "' -->"  + PTUtility.Line_Separator);
        if(label!= null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + label + "' -->"  + PTUtility.Line_Separator);
        }
        if(pCustomContext!= null && pCustomContext.length() > 0)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + pCustomContext  + "' -->"  + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- PARAM NAME=SUB_FORM VALUE='" + pForm + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + columnCount + " -->"  + PTUtility.Line_Separator);
        if(getLocalParam("TRANSITION_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("SHOW_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("QUERY_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("PREF_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->"  + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- /WSLET -->"  + PTUtility.Line_Separator);
        if(pInTabularForm)
        {
            htmlCode.append("</TR>" + PTUtility.Line_Separator);
        }

        return htmlCode.toString();
    }
}
