package com.torlavex.cs.taglibs;

import java.io.IOException;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Prints the page character encoding, always "UTF-8".
 */
public class CharEncoding extends TagSupport
{
    private static final long serialVersionUID = 1L;

    public CharEncoding()
    {

    }

    @Override
    public int doStartTag() throws JspTagException
    {
        try
        {
            // This is currently a constant value because we will always
            // set this value to be utf-8
            // For now, this routine only exists here as a convenient way to keep
            // the character encoding in one place.
            this.pageContext.getOut().print("UTF-8");
        }
        catch (IOException e)
        {
            throw new JspTagException(e.getMessage());
        }
        // 0 is the value of SKIP_BODY.
        return 0;
    }

}
