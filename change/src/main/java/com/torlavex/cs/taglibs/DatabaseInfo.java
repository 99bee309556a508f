package com.torlavex.cs.taglibs;

import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Prints or stores a property of the specified database.
 */
public class DatabaseInfo extends TagSupport {
    private static final long serialVersionUID = 1L;

    enum DatabaseProperties{
        ALIAS,
        DESCRIPTION,
        DATABASE_DBID,
        ENABLED
    }
    
    private String property;
    private String var;
    private String database;
    private boolean escape;
    @Override
    public int doStartTag() throws JspException {
        //get the requested property of the specified database
        DatabaseProperties dbProp = DatabaseProperties.valueOf(property);
        DatabaseEntry entry = ServiceLocator.databaseInfoProvider().getDatabase(database);
        String value = "";
        if(entry != null)
        {
            switch(dbProp)
            {
            case ALIAS:
                value = entry.getLabel();
                break;
            case DESCRIPTION:
                value = entry.getDescription();
                break;
            case DATABASE_DBID:
                value = entry.getDbid();
                break;
            case ENABLED:
                value = String.valueOf(entry.isEnabled());
                break;
            }
        }
        else
            value = database;
        
        if(escape)
        {
            value = StringUtils.encodeString(value, "HTML");
        }
        //print on screen if no var
        if(var == null)
        {
            try {
                pageContext.getOut().print(value);
            } catch (IOException e) {
                throw new JspTagException(e.getMessage());
            }
        }
        else
        //otherwise, store in an attribute
        {
            pageContext.setAttribute(var, value);
        }
        
        return TagSupport.SKIP_BODY;
    }

    /**
     * @param escape the escape flag to set
     */
    public void setEscape(String escape) {
        this.escape = Boolean.valueOf(escape);
    }

    /**
     * @param property the property to set
     */
    public void setProperty(String property) {
        this.property = property;
    }
    /**
     * @param database the database to set
     */
    public void setDatabase(String database) {
        this.database = database;
    }


    /**
     * @param var the var to set
     */
    public void setVar(String var) {
        this.var = var;
    }
   
}
