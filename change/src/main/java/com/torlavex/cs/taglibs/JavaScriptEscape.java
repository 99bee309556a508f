package com.torlavex.cs.taglibs;

import com.torlavex.cs.util.StringUtils;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class JavaScriptEscape extends TagSupport {

    
	private static final long serialVersionUID = 1L;
	private String value;
    private String encoding;
    /* (non-Javadoc)
     * @see javax.servlet.jsp.tagext.Tag#doStartTag()
     */
    @Override
    public int doStartTag() throws JspException {
        try {
            boolean htmlEncoding = Boolean.parseBoolean(encoding);

            //if encoding is true, encode the value to HTML safe characters
            if(htmlEncoding)
            {
                if(value.contains("<") || value.contains(">") || value.contains("(")
                        || value.contains("\"") || value.contains("'") || value.contains("&"))
                    pageContext.getOut().print(StringUtils.encodeString(value, "HTML"));
                else
                    pageContext.getOut().print(value);
                
            }
            else
            //otherwise, escape the value to JS safe chars
            {
                pageContext.getOut().print(StringUtils.valueToJSString(value));
            }            
        } catch (IOException e) {
            throw new JspTagException(e.getMessage());
        }
        
        return TagSupport.SKIP_BODY;
    }
   
    /** 
     * @param val the value to set
     */
    public void setValue(String val){
        this.value = val;
    }

    /**
     * @param encod the encoding to set
     */
    public void setEncoding(String encod) {
        this.encoding = encod;
    }

}
