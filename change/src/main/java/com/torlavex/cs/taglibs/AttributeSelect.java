/*
 * A JSP tag that renders an HTML select whose options are the CR process's attribute names.
 * doStartTag writes the opening tag with whichever optional attributes are set and includes the
 * body, so options supplied by the page come first. doEndTag appends one option per attribute
 * definition that passes the web-type filter for project or UI-preview mode. It keeps the selected
 * value visible even when it is not in the list, then closes the select.
 */
package com.torlavex.cs.taglibs;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessException;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.util.Set;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

@Version("%full_filespec: AttributeSelect.java,4:java:W#1 %")
public class AttributeSelect extends TagSupport
{
    private String className;
    private String style;
    private boolean multiple;
    private String name;
    private String selectedValue;
    private boolean forUiPreview;
    
    @Override
    public int doStartTag() throws JspException
    {
        JspWriter writer = this.pageContext.getOut();
        try
        {
            writer.write("<select");
            if (!PTUtility.isNullOrEmpty(name))
            {
                writer.write(" name=\"" + name + "\"");
            }
            if (multiple)
            {
                writer.write(" multiple");
            }
            if (!PTUtility.isNullOrEmpty(className))
            {
                writer.write(" class=\"" + className + "\"");
            }
            if (!PTUtility.isNullOrEmpty(style))
            {
                writer.write(" style=\"" + style + "\"");
            }
            if (!PTUtility.isNullOrEmpty(this.getId()))
            {
                writer.write(" id=\"" + this.getId() + "\"");
            }
            writer.write(">");
        }
        catch (IOException e)
        {
            throw new JspTagException(e);
        }
        // Including the body places any page-supplied content between the opening tag and the
        // generated options.
        return EVAL_BODY_INCLUDE;
    }

    /**
     * Compared with the UI-preview set, this one adds CCM_HIDDEN and leaves out CCM_TEXT and
     * CCM_EXTENDED_TEXT.
     */
    private static final Set<String> PROJECT_SAFE_WEB_TYPES = Generic.hashSet(new String[] {
            "CCM_STRING",
            "CCM_LISTBOX",
            "CCM_DATALISTBOX",
            "CCM_TOGGLE",
            "CCM_USER",
            "CCM_NUMBER",
            "CCM_READONLY",
            "CCM_HIDDEN"});
    
    private static final Set<String> UI_PREVIEW_SAFE_WEB_TYPES = Generic.hashSet(new String[] {
            "CCM_STRING",
            "CCM_TEXT",
            "CCM_EXTENDED_TEXT",
            "CCM_LISTBOX",
            "CCM_DATALISTBOX",
            "CCM_TOGGLE",
            "CCM_USER",
            "CCM_NUMBER",
            "CCM_READONLY"});
    
    /**
     * Returns true when the web type is outside the set for the current mode or the name starts
     * with an underscore. For example, a CCM_TEXT attribute is listed only in preview mode, and
     * "_x" of type CCM_STRING is skipped in both modes.
     */
    private boolean skipAttribute(AttributeDefinition attributeDefinition)
    {
        // if this is a display for the UI preview
        // we should only show the fields that are relevant for 
        // current page layout definition
        if(this.forUiPreview)
        {
            if(!UI_PREVIEW_SAFE_WEB_TYPES.contains(attributeDefinition.getWebType()))
            {
                return true;
            }
        }
        else
        {
            if(!PROJECT_SAFE_WEB_TYPES.contains(attributeDefinition.getWebType()))
            {
                return true;
            }
        }
        
        // skip fields whose name marks them as hidden
        if(attributeDefinition.getName().startsWith("_"))
        {
            return true;
        }
        
        return false;
    }
    
    @Override
    public int doEndTag() throws JspException
    {
        try
        {
            JspWriter writer = this.pageContext.getOut();
            try
            {
                CrProcess process = ServiceLocator.processService().getProcess();
                boolean foundSelected = false;
                
                // draw each data value as an option element in this case
                for (AttributeDefinition attributeDefinition : process.getAttributeDefs())
                {
                    if(skipAttribute(attributeDefinition))
                    {
                        continue;
                    }
                    
                    boolean selected = false;
                    // The attribute name serves as both the option value and its label.
                    String value = attributeDefinition.getName();
                    
                    // When no selected value was set, equals against null is false, so nothing is
                    // marked.
                    if(value.equals(this.selectedValue))
                    {
                        selected = true;
                        foundSelected = true;
                    }
                    
                    DatabaseSelect.printOption(writer, value, attributeDefinition.getName(), selected);
                }
                
                // A selected value that matched no listed attribute, for example one removed by
                // the filter, is added as an extra selected option so it is not silently lost.
                if(!foundSelected && !PTUtility.isNullOrEmpty(this.selectedValue))
                {
                    DatabaseSelect.printOption(writer, this.selectedValue, this.selectedValue, true);
                }
            }
            catch (ProcessException e)
            {
                // If the process cannot be loaded, only the selected value is offered, and the
                // closing tag below is still written.
                if(!PTUtility.isNullOrEmpty(this.selectedValue))
                {
                    DatabaseSelect.printOption(writer, this.selectedValue, this.selectedValue, true);
                }
            }
            // Reached after a ProcessException too, but not after an IOException, which becomes a
            // JspTagException.
            writer.write("</select>");
        }
        catch (IOException e)
        {
            throw new JspTagException(e);
        }
        return EVAL_PAGE;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
    public void setSelected(String selected)
    {
        this.selectedValue = selected;
    }

    public void setClassName(String className)
    {
        this.className = className;
    }
    
    /**
     * Switches skipAttribute to the UI-preview type set.
     */
    public void setUiPreview(boolean uiPreview)
    {
        this.forUiPreview = uiPreview;
    }

    public void setStyle(String style)
    {
        this.style = style;
    }

    public void setMultiple(boolean multiple)
    {
        this.multiple = multiple;
    }    
}
