/*
 * A JSP tag that renders one CR attribute value, formatted according to its base web type.
 * doStartTag looks up the attribute definition by name and resolves the date pattern from the
 * dateFormat keyword. It then formats the value through AttributeFormatter and, when escape is
 * set, encodes it for plain-text types. The result is printed, or stored in the page attribute
 * named by var. The tag body is never evaluated.
 */
package com.torlavex.cs.taglibs;

import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.config.SystemData;
import com.torlavex.cs.util.AttributeFormatter;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

/* Formatting Library */
public class AttributeFormat extends TagSupport
{
	private static final Logger LOG = Logger.getLogger(AttributeFormat.class);

    private static final long serialVersionUID = 1L;
	
    /**
     * The name looked up in system data; the literal "{BLANK}" is handled specially.
     */
    private String name; // for our attributes
    private String value;
    private String encoding;
    private String dateFormat;
    private String var;
    /**
     * Set through Boolean.valueOf, so only "true" in any letter case turns it on. Null or any
     * other text leaves it false.
     */
    private boolean escape;

    
    @Override
    public int doStartTag() throws JspException
    {
        // The "{BLANK}" placeholder produces empty output, or sets var to the empty string,
        // without looking anything up.
        if (this.name.equals("{BLANK}"))
        {
            if (this.var == null)
            {
                try
                {
                    this.pageContext.getOut().print("");
                }
                catch (IOException e)
                {
                    throw new JspTagException(e.getMessage());
                }
            }
            else
            {
                this.pageContext.setAttribute(var, "");
            }
            
            return SKIP_BODY;
        }
        
        // When no definition is found, the tag prints nothing. Unlike the "{BLANK}" case, var is
        // left unset even if it was given.
        AttributeEntry entry = PTUtility.getSystemData().getAttributeEntry(this.name);
        
        if(entry == null)
        {
        	LOG.info("AttributeFormat tag library failed to find attribute definition for the requested attribute: '" + name + "'");
            try
            {
                this.pageContext.getOut().print("");
            }
            catch (IOException e)
            {
                throw new JspTagException(e.getMessage());
            }
            
            return SKIP_BODY;
        }
        
        // The entry's web type is mapped to its base type through the CR process security. Both
        // the formatter and the rich-text check use this base type.
        String webType = PTUtility.getCRProcessSecurity().getBaseWebType(entry.getWebType());
        SystemData data = PTUtility.getSystemData();
        
        // Setup the date value to use
        String format;
        // Only "SHOW" and "REPORT" are accepted, in any letter case. Anything else throws with the
        // localized XinvalidDateFormat message.
        if(this.dateFormat.equalsIgnoreCase("SHOW"))
        {
        	// Resolves the keyword to the configured pattern, which is then passed
        	// to the formatter.
        	format = data.GetShowDateFormat();
        }
        else if(this.dateFormat.equalsIgnoreCase("REPORT"))
        {	
        	format = data.GetReportsFormat();
        }
        else
            throw new JspTagException(PTUtility.getSystemData().getResourceString("XinvalidDateFormat", dateFormat));
        
        // This local value shadows the field holding the raw input.
        String value = AttributeFormatter.getFormattedValue(name, webType, this.value,
        		this.encoding, format);
        
        // determine if the type is rich text to determine if encoding is needed
        boolean richText = webType.equals("CCM_LOG") ||
        	webType.equals("CCM_SUBSCRIPTION") ||
        	webType.equals("CCM_E_SIGNATURE") ||
        	webType.equals("CCM_EXTENDED_TEXT") ||
        	webType.equals("OSLC_LINK");
        
        // only encode plain text, not html
        if(escape && !richText)
        {
        	value = StringUtils.encodeString(value, encoding);
        }
        
        if(this.var == null)
        {
            try
            {
                this.pageContext.getOut().print(value);
            }
            catch (IOException e)
            {
                throw new JspTagException(e.getMessage());
            } 
        }
        else
        {
            // The two-argument setAttribute stores the value in page scope.
            this.pageContext.setAttribute(var, value);
        }
        
        return SKIP_BODY;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public void setDateFormat(String dateFormat)
    {
        this.dateFormat = dateFormat;
    }

    public void setEscape(String escape)
    {
        this.escape = Boolean.valueOf(escape);
    }

    public void setVar(String var)
    {
        this.var = var;
    }

    public String getEncoding()
    {
        return this.encoding;
    }

    public void setEncoding(String encoding)
    {
        this.encoding = encoding;
    }

}
