/*
 * A JSP tag that prints either the alias or the web type of a named CR attribute. The choice comes
 * from requestType, which must spell a Types constant, and the result is HTML-encoded when escape
 * is set.
 */
package com.torlavex.cs.taglibs;

import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.log4j.Logger;

/** Allows a JSP to retrieve certain information about the CR attribute */
public class AttributeInformation extends TagSupport
{
	private static final Logger LOG = Logger.getLogger(AttributeInformation.class);

    private static final long serialVersionUID = 1L;

    private String attributeName;
    
    private String requestType;
    
    private boolean escape;

	
    
    /**
     * requestType must match a constant's name exactly, including case. Types.valueOf throws
     * IllegalArgumentException for any other text and NullPointerException when it is unset.
     */
    enum Types
    {
        ALIAS,
        WEBTYPE;
    }

    public AttributeInformation()
    {
        super();
    }

    @Override
    public int doStartTag() throws JspException
    {
    	AttributeEntry entry = PTUtility.getSystemData().getAttributeEntry(this.attributeName);
    	
        // An unknown attribute name is logged at info level and produces no output.
        if(entry == null)
        {
        	LOG.info("AttributeInformation tag library failed to find attribute definition for the requested attribute: '" + attributeName + "'");
            try
            {
                this.pageContext.getOut().print("");
            }
            catch(IOException e)
            {
                throw new JspTagException(e.getMessage());
            }
            
            return SKIP_BODY;
        }
        
        String value = "";
        Types rt = Types.valueOf(this.requestType);
        
        switch (rt)
        {
            case ALIAS:
                value = entry.getAlias(null);
                break;
                
            case WEBTYPE:
                value = entry.getWebType();
                break;
                
            // Only a Types constant without a case above reaches this branch; both current
            // constants have one.
            default:
                value = "Unknown type specified for attributeInformation tag.";
        }
        
        if(this.escape)
        {
        	// encode attribute alias so that things like "A&D" will display correctly
        	value = StringUtils.encodeString(value, "HTML");
        }
        
        try
        {
            this.pageContext.getOut().print(value);
        }
        catch (IOException e)
        {
            throw new JspTagException(e.getMessage());
        }
        
        // no body to evaluate
        return SKIP_BODY;
    }

    public void setAttributeName(String attributeName)
    {
        this.attributeName = attributeName;
    }

    public void setRequestType(String method)
    {
        this.requestType = method;
    }
    
    /**
     * Boolean.valueOf means only "true" in any letter case enables encoding.
     */
    public void setEscape(String escape)
    {
    	this.escape = Boolean.valueOf(escape);
    }

}
