package com.torlavex.cs.wslet;

import com.torlavex.cs.process.CrProcessMgr;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.velocitytools.VelocityTool;
import com.torlavex.cs.util.velocitytools.VelocityUtils;
import java.util.Comparator;
import java.util.Hashtable;
import org.apache.velocity.VelocityContext;
import org.w3c.dom.Node;

/**
 * Builds the wslet markup for one form attribute at a time. Each control becomes a PTInclude block
 * whose PARAM lines carry the attribute, label, form and column count, optionally wrapped in its
 * own table row.
 */
public class PTGenerate extends Wslet implements Comparator
{
    /**
     * Must map "CRP_XML" to a CrProcessMgr before any pseudo-attribute that reads LABEL or
     * EXPANDED is rendered. The lookup is cast without a null check.
     */
    private Hashtable ContextData;
    /**
     * Advanced once per {BEGIN_SECTION}, so section ids are unique only within one instance, and
     * the first section gets "section-0".
     */
    private int sectionCount = 0;

    /**
     * Render the XML wslet for Subscription.
     * 
     * @param attribute the attribute name
     * @return wslet xml for subscription checkbox
     */
    private String getSubscription(String attribute,String formName, boolean editable, int columnCount,String label, String formUsage, String baseContext, String customContext)
    {
        // Row tags are emitted only when editable is true. Otherwise the block must sit inside a
        // row the caller opens.
        StringBuilder sb = new StringBuilder("");
        if (editable) {
        	sb.append("<TR>"+PTUtility.Line_Separator);
        }
        
        sb.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);

        // This PARAM has a name and no value. getRelativePathForControl derives the include path
        // from the base context, attribute, form usage and control key.
        sb.append("<!-- PARAM NAME='"+getRelativePathForControl(baseContext, attribute, formUsage, "CCM_E_SIGNATURE")+"' -->"
                + PTUtility.Line_Separator);

        sb.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + attribute + "' -->" + PTUtility.Line_Separator);

        // A null label leaves SUB_LABEL out entirely, and an empty custom context is treated the
        // same as null.
        if(label != null)
        {	
            sb.append("<!-- PARAM NAME=SUB_LABEL VALUE='"+ label + "' -->" + PTUtility.Line_Separator);
        }

        if(customContext != null && customContext.length() > 0)
        {
            sb.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='"+ customContext + "' -->" + PTUtility.Line_Separator);
        }

        sb.append("<!-- PARAM NAME=SUB_FORM VALUE='" + formName + "' -->"
                + PTUtility.Line_Separator);

        sb.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + columnCount + " -->"
                + PTUtility.Line_Separator);

        // Each flag is tested on its own. If several are set, the block carries several
        // SUB_TYPE_OF_FORM params in this fixed order: TRANSITION, SHOW, SUBMIT, QUERY, PREF.
        if (getLocalParam("TRANSITION_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->"
                    + PTUtility.Line_Separator);
        }
        if (getLocalParam("SHOW_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);
        }
        // SUBMIT_ONLY and COPY_ONLY both yield SUBMIT, and only one SUBMIT param is written when
        // both are present.
        if (getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->"
                    + PTUtility.Line_Separator);
        }
        if (getLocalParam("QUERY_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->"
                    + PTUtility.Line_Separator);
        }
        if (getLocalParam("PREF_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);

        }

        // Closes the PTInclude block, so every PARAM for this control must be appended before this
        // line.
        sb.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

        if (editable) {
            sb.append("</TR>"+PTUtility.Line_Separator);
        }

        return sb.toString();
    }
	
    /**
     * Passes 0 as numberOfColumns, so a {BEGIN_SECTION} rendered through this overload throws
     * ArithmeticException when SectionBean divides by it.
     */
    private String genPseudoAttributeContent(String attribute, boolean editable, int columnCount,
            Node pseudoAttributeNode)
    {
        return genPseudoAttributeContent(attribute, editable, columnCount, pseudoAttributeNode, 0);
    }

    private String genPseudoAttributeContent(String attribute, boolean editable, int columnCount,
            Node pseudoAttributeNode, int numberOfColumns)
    {
        // Attribute names matching none of the pseudo-attributes fall through every branch and
        // return an empty string.
        StringBuilder result = new StringBuilder();
        if (attribute.equals("{BLANK}"))
        {
            if (editable)
                result.append("<TR>"+PTUtility.Line_Separator);

            // One cell per data column plus one for the label column, e.g. columnCount 2 gives
            // three blank cells.
            for (int i=0; i<columnCount+1; i++)
            {
                result.append("<TD>&nbsp;</TD>"+PTUtility.Line_Separator);
            }

            if (editable)
                result.append("</TR>"+PTUtility.Line_Separator);
        } 
        else if (attribute.equals("{LINE}"))
        {
            if (editable)
                result.append("<TR>"+PTUtility.Line_Separator);

            // Spans the label column as well, so the rule covers the full row width.
            result.append("<TD COLSPAN=" + (columnCount + 1) + ">" + "<HR>"
                    + "</TD>"+PTUtility.Line_Separator);
            
            
            if (editable)
                result.append("</TR>"+PTUtility.Line_Separator);
        } 
        else if (attribute.equals("{BEGIN_SECTION}"))
        {
            // Post-increment: the id uses the current count, then the counter advances for the
            // next section.
            String sectionId = "section-" + sectionCount++ ;
            CrProcessMgr crpXML = (CrProcessMgr) ContextData.get("CRP_XML");	
            String label = crpXML.getNodeAttribute(pseudoAttributeNode, "LABEL", "ATTRIBUTE");
            // Boolean.valueOf yields true only for "true" in any letter case. A missing or
            // different EXPANDED value renders the section collapsed.
            boolean expanded = Boolean.valueOf(crpXML.getNodeAttribute(pseudoAttributeNode, "EXPANDED", "ATTRIBUTE"));

            // Colspan is columnCount + 1 so the header also spans the label column, e.g.
            // columnCount 2 gives colspan 3. numberOfColumns is passed separately and feeds the
            // column width.
            SectionBean bean = new SectionBean(label, sectionId, columnCount+1, expanded, numberOfColumns);
            VelocityContext context = new VelocityContext();
            context.put("bean", bean);
            // Every section gets the same SECTION_ID in the template context. The per-section id
            // travels as bean.id.
            context.put("SECTION_ID", "EXPAND_COLLAPSE_SECTION");
            context.put("tool", new VelocityTool());
            result.append(VelocityUtils.mergeAsString(context, "section_begin.vm"));
            result.append(PTUtility.Line_Separator);
        }
        else if (attribute.equals("{END_SECTION}"))
        {
            // Nothing ties this to a preceding {BEGIN_SECTION}, and sectionCount is left
            // unchanged.
            VelocityContext context = new VelocityContext();
            context.put("tool", new VelocityTool());
            result.append(VelocityUtils.mergeAsString(context, "section_end.vm"));
            result.append(PTUtility.Line_Separator);
        }
        else if (attribute.equals("{HTML_TEXT}"))
        {
            CrProcessMgr crpXML = (CrProcessMgr) ContextData.get("CRP_XML");	
            String label = crpXML.getNodeAttribute(pseudoAttributeNode, "LABEL", "ATTRIBUTE");

            if (editable)
                result.append("<TR>"+PTUtility.Line_Separator);

            result.append("<TD COLSPAN=" + (columnCount + 1) + ">" + PTUtility.Line_Separator);
			// The LABEL is written into the cell as-is, so any markup in it is rendered as HTML.
			result.append(label + PTUtility.Line_Separator);
			result.append("</TD>" + PTUtility.Line_Separator);
            
            if (editable)
                result.append("</TR>"+PTUtility.Line_Separator);
        }
        else if (attribute.equals("{BASELINES}"))
        {
            if (editable)
                result.append("<TR>"+PTUtility.Line_Separator);
   	
        	CrProcessMgr crpXML = (CrProcessMgr) ContextData.get("CRP_XML");	
            String label = crpXML.getNodeAttribute(pseudoAttributeNode, "LABEL", "ATTRIBUTE");

            // Unlike the attribute controls, this include uses a fixed control path and carries no
            // SUB_ATTR, SUB_FORM or form-type params.
            result.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);

            result.append("<!-- PARAM NAME=custom_controls/baselineReport.CUSTOM -->"
                    + PTUtility.Line_Separator);

            result.append("<!-- PARAM NAME=SUB_LABEL VALUE='"+ label + "' -->" + PTUtility.Line_Separator);
            
            result.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + columnCount + " -->"
                    + PTUtility.Line_Separator);

            result.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

            if (editable)
                result.append("</TR>"+PTUtility.Line_Separator);

        }
        
        
        return result.toString();
	}

    /**
     * Values are fixed at construction and read by section_begin.vm through the getters, which
     * Velocity resolves from the property names.
     */
    public class SectionBean
    {
        private final String id;
        private final String label;
        private final int colspan;
        private final boolean expanded;
        private final int numberOfColumns;
        private final int columnWidth;

        /**
         * id and label are passed in reverse order to the field declarations, so callers must give
         * the label first.
         */
        public SectionBean(String label, String id, int colspan, boolean expanded,
                int numberOfColumns)
        {
            this.label = label;
            this.id = id;
            this.expanded = expanded;
            this.colspan = colspan;
            this.numberOfColumns = numberOfColumns;
            // Integer division: 3 columns give 33 each, so the widths total 99, not 100. A
            // numberOfColumns of 0 throws ArithmeticException here.
            this.columnWidth = 100/numberOfColumns;
        }

        public boolean isExpanded()
        {
            return expanded;
        }

        public String getId()
        {
            return id;
        }

        public String getLabel()
        {
            return label;
        }

        public int getColspan()
        {
            return colspan;
        }
        
        public int getNumberOfColumns()
        {
            return numberOfColumns;
        }

        /**
         * @return the columnWidth
         */
        public int getColumnWidth()
        {
            return columnWidth;
        }
    }


    /**
     * Render the read only value for attribute
     * 
     * @param attribute name of the attribute being rendered in this row.
     * @param editable true if the content is to be wrapped in its own table row.
     * @param columnCount the column count to include along with the attribute name.
     * @return String the wslet xml used to display this attribute.
     */
    private String getReadOnly(String attribute, boolean editable, int columnCount,String label, String formUsage, String baseContext, String customContext)
    {
        StringBuilder sb = new StringBuilder("");
        if (editable) {
        	sb.append("<TR>"+PTUtility.Line_Separator);
        }
        // Same param layout as getSubscription, but with the CCM_READONLY control key and without
        // SUB_FORM.
        sb.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME='"+getRelativePathForControl(baseContext, attribute, formUsage, "CCM_READONLY")+"' -->"
                + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + attribute + "' -->" + PTUtility.Line_Separator);
        //  add the label value to parameters
        if(label != null)
        {	
        	sb.append("<!-- PARAM NAME=SUB_LABEL VALUE='"+ label + "' -->" + PTUtility.Line_Separator);
        }
        
        //  add the custom context to parameters
        if(customContext != null && customContext.length() > 0)
        {
        	sb.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='"+ customContext + "' -->" + PTUtility.Line_Separator);
        }
        	  
        sb.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + columnCount + " -->"
                + PTUtility.Line_Separator);

        if (getLocalParam("TRANSITION_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->"
                    + PTUtility.Line_Separator);
        }
        if (getLocalParam("SHOW_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);
        }
        if (getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->"
                    + PTUtility.Line_Separator);
        }
        if (getLocalParam("QUERY_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->"
                    + PTUtility.Line_Separator);
        }
        if (getLocalParam("PREF_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);

        }

        sb.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

        if (editable) {
            sb.append("</TR>"+PTUtility.Line_Separator);
        }

        return sb.toString();
    }

    /**
     * Render the log control for attribute
     * 
     * @param attribute name of the attribute being rendered in this row.
     * @param editable true if the content is to be wrapped in its own table row.
     * @param columnCount the column count to include along with the attribute name.
     * @return String the wslet xml used to display this attribute.
     */
    private String getLog(String attribute, boolean editable, int columnCount,String label, String formUsage, String baseContext, String customContext)
    {
        StringBuilder sb = new StringBuilder("");
        if (editable) {
        	sb.append("<TR>"+PTUtility.Line_Separator);
        }
        // Identical to getReadOnly apart from the CCM_LOG control key.
        sb.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME='"+getRelativePathForControl(baseContext, attribute, formUsage, "CCM_LOG")+"' -->"
                + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + attribute + "' -->" + PTUtility.Line_Separator);
        //  add the label value to parameters
        if(label != null)
        {	
        	sb.append("<!-- PARAM NAME=SUB_LABEL VALUE='"+ label + "' -->" + PTUtility.Line_Separator);
        }
        
        //  add the custom context to parameters
        if(customContext != null && customContext.length() > 0)
        {
        	sb.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='"+ customContext + "' -->" + PTUtility.Line_Separator);
        }
        	  
        sb.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + columnCount + " -->"
                + PTUtility.Line_Separator);

        if (getLocalParam("TRANSITION_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->"
                    + PTUtility.Line_Separator);
        }
        if (getLocalParam("SHOW_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);
        }
        if (getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->"
                    + PTUtility.Line_Separator);
        }
        if (getLocalParam("QUERY_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->"
                    + PTUtility.Line_Separator);
        }
        if (getLocalParam("PREF_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);

        }

        sb.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

        if (editable) {
            sb.append("</TR>"+PTUtility.Line_Separator);
        }

        return sb.toString();
    }

    /**
     * Generate HTML code for PageNavigate.
     * @param attribute name of the attribute being rendered in this row.
     * @param cols value passed as SUB_COLS
     * @param rows value passed as SUB_ROWS
     * @param formName name of the form with which the attribute is a part of.
     * @param editable true if editing this row is permitted based on field permissions.
     * @param editable2 true if the content is to be wrapped in its own table row.
     * @param columnCount the column count to include along with the attribute name.
     * @return String the wslet xml used to display this attribute.
     */
    private String getPageNavigate(String attribute, String cols, String rows, String formName,
        boolean editable, boolean editable2, int columnCount, String label, String formUsage,
        String baseContext, String customContext)
    {
        StringBuilder sb = new StringBuilder("");
        
        // editable2 alone decides the row wrapper. editable is only passed on as SUB_EDITABLE.
        if (editable2)
        {
            sb.append("<TR>"+PTUtility.Line_Separator);
        }
        sb.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME='"+getRelativePathForControl(baseContext, attribute, formUsage, "CCM_PAGE_NAVIGATE")+"' -->"
                + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + attribute + "' -->" + PTUtility.Line_Separator);
        // add the label value to parameters
        if(label != null)
        {	
        	sb.append("<!-- PARAM NAME=SUB_LABEL VALUE='"+ label + "' -->" + PTUtility.Line_Separator);
        }
      
        //  add the custom context to parameters
        if(customContext != null && customContext.length() > 0)
        {
        	sb.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='"+ customContext + "' -->" + PTUtility.Line_Separator);
        }
      
        
        // Unlike the read-only and log controls, this block also passes the form name and the raw
        // cols and rows strings.
        sb.append("<!-- PARAM NAME=SUB_FORM VALUE='" + formName + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_COLS VALUE='" + cols + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_ROWS VALUE='" + rows + "' -->" + PTUtility.Line_Separator);
        
        //  add the editable value to parameters
        sb.append("<!-- PARAM NAME=SUB_EDITABLE VALUE=" + editable + " -->" + PTUtility.Line_Separator);

        // Same text as the plain concatenation used elsewhere: columnCount 3 gives VALUE=3,
        // unquoted.
        sb.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + Integer.toString(columnCount)
                + " -->" + PTUtility.Line_Separator);

        if (getLocalParam("TRANSITION_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->"
                    + PTUtility.Line_Separator);
        }
        if (getLocalParam("SHOW_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);
        }
        if (getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->"
                    + PTUtility.Line_Separator);
        }
        if (getLocalParam("QUERY_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->"
                    + PTUtility.Line_Separator);
        }

        if (getLocalParam("PREF_ONLY") != null
            )
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);
        }
        sb.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

        if (editable2)
        {
            sb.append("</TR>"+PTUtility.Line_Separator);
        }
        return sb.toString();
    }

    /**
     * Generate HTML code for Start section.
     * @param attribute name of the attribute being rendered in this row.
     * @param cols value passed as SUB_COLS
     * @param rows value passed as SUB_ROWS
     * @param formName name of the form with which the attribute is a part of.
     * @param editable true if editing this row is permitted based on field permissions.
     * @param editable2 true if the content is to be wrapped in its own table row.
     * @param columnCount the column count to include along with the attribute name.
     * @return String the wslet xml used to display this attribute.
     */
    private String getStartSec(String attribute, String cols, String rows, String formName, boolean editable, boolean editable2, int columnCount, String label, String formUsage, String baseContext, String customContext)
    {
        // Identical in layout to getPageNavigate apart from the CCM_START_SEC control key.
        StringBuilder sb = new StringBuilder("");
        
        if (editable2) { 
        	sb.append("<TR>"+PTUtility.Line_Separator);
        }
        sb.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME='"+getRelativePathForControl(baseContext, attribute, formUsage, "CCM_START_SEC")+"' -->"
                + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + attribute + "' -->" + PTUtility.Line_Separator);
        
        //  add the label value to parameters
        if(label != null)
        {	
            sb.append("<!-- PARAM NAME=SUB_LABEL VALUE='"+ label + "' -->" + PTUtility.Line_Separator);
        }
        
      //  add the custom context to parameters
        if(customContext != null && customContext.length() > 0)
        {
        	sb.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='"+ customContext + "' -->" + PTUtility.Line_Separator);
        }
        
        
        sb.append("<!-- PARAM NAME=SUB_FORM VALUE='" + formName + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_COLS VALUE='" + cols + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_ROWS VALUE='" + rows + "' -->" + PTUtility.Line_Separator);
        
        //  add the editable value to parameters
        sb.append("<!-- PARAM NAME=SUB_EDITABLE VALUE=" + editable + " -->" + PTUtility.Line_Separator);

        sb.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + Integer.toString(columnCount)
                + " -->" + PTUtility.Line_Separator);

        if (getLocalParam("TRANSITION_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->"
                    + PTUtility.Line_Separator);
        }
        if (getLocalParam("SHOW_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);
        }
        if (getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->"
                    + PTUtility.Line_Separator);
        }
        if (getLocalParam("QUERY_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->"
                    + PTUtility.Line_Separator);
        }

        if (getLocalParam("PREF_ONLY") != null
            )
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);
        }
        sb.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

        if (editable2) 
        {
            sb.append("</TR>"+PTUtility.Line_Separator);
        }
        return sb.toString();
    }
}
