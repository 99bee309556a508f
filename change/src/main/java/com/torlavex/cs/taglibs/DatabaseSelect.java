package com.torlavex.cs.taglibs;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.caching.DatabaseInfoProvider;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.JspWriter;
import javax.servlet.jsp.tagext.TagSupport;

import org.apache.velocity.anakia.Escape;

/**
 * Prints out the list of databases. 
 * 
 * 
 * Description: This class builds the database selection drop down
 * list, with the given database selected. In read only mode only the
 * label of the selected database is printed.
 */
@Version("%full_filespec: DatabaseSelect.java,3:java:W#1 %")
public class DatabaseSelect extends TagSupport {
    
	/**
	 * <code>serialVersionUID</code>
	 */
	private static final long serialVersionUID = 1L;
	private String selectedDatabase;
	private boolean includeAny;
	private boolean readOnly;
	
    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.jsp.tagext.Tag#doStartTag()
     */
    @Override
	public int doStartTag() throws JspException {
        try {
            
        	JspWriter out = pageContext.getOut();
        	DatabaseInfoProvider databaseInfoProvider = ServiceLocator.databaseInfoProvider();
            if (readOnly) {
				//print the label for the database only
                String labelKey = selectedDatabase == null ? null : databaseInfoProvider.getDatabaseForGuid(selectedDatabase);
                if(selectedDatabase == null || selectedDatabase.isEmpty())
                {
                	out.write(Escape.getText(PTUtility.getSystemData().GetListboxDefault()));
                }
                else if(labelKey == null)
            		out.write("Unknown Database: "+Escape.getText(selectedDatabase));
                
                else
                {
                	DatabaseEntry database = databaseInfoProvider.getDatabase(labelKey);
                	out.write(Escape.getText(database.getLabel()));
                }

                // include body
                return TagSupport.EVAL_BODY_INCLUDE;
			}
            
            out.write("<select>");

            List<DatabaseEntry> databases = (List<DatabaseEntry>) pageContext.getAttribute("com.torlavex.cs.taglibs.SelectDatabase.dbs");
            if(databases == null)
            {
                databases = databaseInfoProvider.getAllDatabases();
                //sort databases based on database label
                Collections.sort(databases);
                pageContext.setAttribute("com.torlavex.cs.taglibs.SelectDatabase.dbs", databases);
            }
            if(includeAny)
                printOption(out, PTUtility.getSystemData().GetListboxDefault(), "", false);
            
            boolean found = false;
                
            for (DatabaseEntry database : databases) 
            {
                if(database.getDatabaseGuid() == null)
                    continue;
                
                printOption(out, database.getLabel(), database.getDatabaseGuid(), database.getDatabaseGuid().equals(selectedDatabase));
                found = true;
            }
            //print selected database with its own name if no database was listed
            if(selectedDatabase != null && !found)
                printOption(out, selectedDatabase, selectedDatabase, true);
            
            // include body
            return TagSupport.EVAL_BODY_INCLUDE;
        } catch (IOException e) {
            throw new JspTagException(e);
        }
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.jsp.tagext.Tag#doEndTag()
     */
    @Override
	public int doEndTag() throws JspException {
    	if(!readOnly){
			try {
				pageContext.getOut().write("</select>");
			} catch (IOException e) {
				throw new JspTagException(e);
			}
    	}
        return TagSupport.EVAL_PAGE;
    }
    
    static void printOption(JspWriter writer, String text, String value, boolean selected) throws IOException {
        writer.print("<option ");

        if (selected)
        {
            writer.print("selected ");
        }

        writer.print("value=\"" + Escape.getText(value) + "\">");

        writer.print(Escape.getText(text));

        writer.print("</option>");

    }

    /**
	 * @param includeAny the includeAny to set
	 */
	public void setIncludeAny(boolean includeAny) {
		this.includeAny = includeAny;
	}

	/**
     * @param selected the selected to set
     */
    public void setSelected(String selected) {
        this.selectedDatabase = selected;
    }

	/**
	 * @param readOnly the readOnly to set
	 */
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
    
}
