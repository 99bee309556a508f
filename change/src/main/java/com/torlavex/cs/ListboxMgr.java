/*
 * Builds the data behind the listbox administration pages and saves the edited listbox
 * configuration. Two methods list the plain files of the etc and listbox-script directories as
 * HTML OPTION tags. optimizedParseListbox turns the loaded listbox entries and the known databases
 * into JavaScript source that defines LB.DBs, LB.LBs and LB.SLBs. saveLbProcess writes
 * delimiter-separated lines posted back from the page into pt_listbox.cfg. getListboxAttrHierarchy
 * renders one attribute's listbox family as a script array or an indented HTML tree. The methods
 * that take a PTError report failures through it and return an empty string, null or false instead
 * of throwing.
 */
package com.torlavex.cs;

import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.process.ListboxDependencies;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.wslet.PTAdmin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Used for administering the Listboxes
 */

public class ListboxMgr {
    static final Logger log = Logger.getLogger(ListboxMgr.class);
    
    /**
     * Returns one OPTION element per regular file directly inside the etc directory, in whatever
     * order File.list gives them, skipping subdirectories. Each entry path is built by plain
     * string concatenation, so this relies on getEtcDir ending with a separator.
     */
    public String getEtcFiles(PTError err)
    {
        try
        {
            int i = 0;
            File dir = null;
            StringBuilder sb = new StringBuilder("");
            String[] entryNames = null;
            try
            {
                dir = new File(PTUtility.getEtcDir());
                entryNames = dir.list();
            }
            catch (Exception e)
            {
                log.info("ETC directory not found: " + PTUtility.getEtcDir());
                return sb.toString();
            }
            try
            {
                // The loop has no length bound. It ends when reading past the last element of
                // entryNames throws, and the empty catch below then keeps what was built so far.
                // If list() returned null, the first access throws the same way and the result is
                // an empty string.
                while (entryNames[i] != null)
                {
                    try
                    {
                        dir = new File(PTUtility.getEtcDir() + entryNames[i]);
                        if (dir.isFile())
                        {
                            sb.append("<OPTION>" + entryNames[i] + "</OPTION>");
                        }
                        i++;
                    }
                    catch (Exception e)
                    {
                        log.info("ETC directory error: " + e.getMessage());
                        log.info("ETC directory read error: " + PTUtility.getEtcDir());
                    }
                }
            }
            catch (Exception e) { }
            return sb.toString();
        }
        catch (Exception e)
        {
            log.info("PTAdmin: Failed to get ETC Files");
            err.appendMessage("Failed to get ETC Files");
            err.setGeneralError();
            return "";
        }
    }
    /**
     * Same listing as getEtcFiles, but for the listbox scripts directory, with the localized
     * ExternalDefault string always emitted as the first option once the directory has been read.
     */
    public String getListboxScriptFiles(PTError err)
    {
        try
        {
            int i = 0;
            File dir = null;
            StringBuilder sb = new StringBuilder("");
            String[] entryNames = null;
            try
            {
                dir = new File(PTUtility.getScriptsListboxDir());
                entryNames = dir.list();
            }
            catch (Exception e)
            {
                log.info("listbox directory not found: " + PTUtility.getEtcDir());
                return sb.toString();
            }
            // Appended before the loop so this default choice heads the list even when the
            // directory holds no files.
            sb.append("<OPTION>" + PTUtility.getSystemData().getResourceString("ExternalDefault") + "</OPTION>");
            try
            {
                while (entryNames[i] != null)
                {
                    try
                    {
                        dir = new File(PTUtility.getScriptsListboxDir() + entryNames[i]);
                        if (dir.isFile())
                        {
                            sb.append("<OPTION>" + entryNames[i] + "</OPTION>");
                        }
                        i++;
                    }
                    catch (Exception e)
                    {
                        log.info("listbox directory error: " + e.getMessage());
                        log.info("listbox directory read error: " + PTUtility.getEtcDir());
                    }
                }
            }
            catch (Exception e) { }
            return sb.toString();
        }
        catch (Exception e)
        {
            log.info("PTAdmin: Failed to get listbox Files");
            err.appendMessage("Failed to get listbox Files");
            err.setGeneralError();
            return "";
        }
    }
    /**
     * Returns JavaScript statements that create the global LB object when evaluated. Every
     * free-text value is encoded with escape16 and emitted inside unescape("...") so the page
     * decodes it back to the original string. Any unexpected exception makes the whole method
     * return null and set a general error on err.
     */
    public String optimizedParseListbox(PTError err)
    {
        try {
            StringBuilder jScript = new StringBuilder("");
            ConfigEntry lb = null;
            String lbId = null;
            
        	List <DatabaseEntry> dbsIter = ServiceLocator.databaseInfoProvider().getAllDatabases();

        	//
        	// js: LB.DBs[]
			jScript.append("var LB = new Object();" + PTUtility.Line_Separator);            
            jScript.append("LB.DBs = new Array();" + PTUtility.Line_Separator);
            int i = 0;

            // The databases are sorted once, and this same sorted list is walked again for every
            // listbox's valDB and subDB arrays. That shared order is what makes index n in those
            // arrays refer to the same database as LB.DBs[n].
            Collections.sort(dbsIter, PTAdmin.getDatabaseEntryComparator()); 
            if (dbsIter != null) {
            	for (DatabaseEntry dbEntry : dbsIter) {
            		String dbName = dbEntry.getName();
            		
            		// Unnamed databases are skipped here and in the valDB and subDB loops alike,
            		// which keeps all three indexings aligned.
            		if (dbName == null) continue;
            		jScript.append("LB.DBs["+i+"] = unescape(\""+PTUtility.escape16(dbName)+"\");" + PTUtility.Line_Separator);
            		i++;
            	}
            }
            //
            //js:LB.LBs[]
            jScript.append("LB.LBs = new Array();" + PTUtility.Line_Separator);
            Enumeration enumListbox = PTUtility.getSystemData().EnumListBox();
            i = 0;
            int lbType = -1;
            // First of two passes over EnumListBox; this one emits only non-sublistbox entries,
            // looking each id up again through GetListBoxEntry.
            while (enumListbox.hasMoreElements()) {
                lbId = (String) enumListbox.nextElement();
                lb = PTUtility.getSystemData().GetListBoxEntry(lbId);

                //
                // Do not include sub listbox. They'll be handled later - they are kind of special...
                if (lb.GetLBType().equals("SUBLISTBOX")) 
                    continue;
                //

                String prefix = "LB.LBs[" + i + "]";

                // Maps the stored database listbox type to a case number. FROM_DATABASE_FILE, or
                // NOT_DATABASE_SPECIFIC with a load file, gives 0. FROM_DATABASE_ATTRIBUTE, or
                // NOT_DATABASE_SPECIFIC with a non-empty list, gives 1. FROM_EXTERNAL_SOURCE gives
                // 2, and anything else gives -1. The load file is tested first, so a
                // NOT_DATABASE_SPECIFIC entry with both a file and a list becomes 0. One with
                // neither becomes -1 and is reported as FROM_DATABASE_VALUES.
                if (lb.GetDatabaseListboxType().equals("FROM_DATABASE_FILE") || (lb.GetDatabaseListboxType().equals("NOT_DATABASE_SPECIFIC") && lb.GetLoadFile().length() > 0))
                    lbType = 0; 
                else if (lb.GetDatabaseListboxType().equals("FROM_DATABASE_ATTRIBUTE") || (lb.GetDatabaseListboxType().equals("NOT_DATABASE_SPECIFIC") && lb.GetList().length() > 0))
                    lbType = 1;
                else if (lb.GetDatabaseListboxType().equals("FROM_EXTERNAL_SOURCE"))
                	lbType = 2;
                else lbType = -1;
                jScript.append(prefix + " = new Object();" + PTUtility.Line_Separator);
                jScript.append(prefix + ".name = unescape(\"" + PTUtility.escape16(lb.GetName()) + "\");" + PTUtility.Line_Separator);
                jScript.append(prefix + ".type = \"" + lb.GetLBType() + "\";" + PTUtility.Line_Separator);
                jScript.append(prefix + ".dirty = false;" + PTUtility.Line_Separator);
                // Empty optional fields are emitted as "" rather than omitted, so every entry
                // carries file, external and from_DB properties.
                if (lb.GetLoadFile().length() > 0) jScript.append(prefix + ".file = unescape(\"" + PTUtility.escape16(lb.GetLoadFile()) + "\");" + PTUtility.Line_Separator);
                else jScript.append(prefix + ".file = \"\";" + PTUtility.Line_Separator);
                
                if (lb.getExternal().length() > 0) jScript.append(prefix + ".external = unescape(\"" + PTUtility.escape16(lb.getExternal()) + "\");" + PTUtility.Line_Separator);
                else jScript.append(prefix + ".external = \"\";" + PTUtility.Line_Separator);
                
                // from_DB holds the raw GetList text, the same value that helped choose the type
                // above.
                if (lb.GetList().length() > 0) jScript.append(prefix + ".from_DB = unescape(\"" + PTUtility.escape16(lb.GetList()) + "\");" + PTUtility.Line_Separator);
                else jScript.append(prefix + ".from_DB = \"\";" + PTUtility.Line_Separator);
                switch(lbType) {
                    case 0:
                        jScript.append(prefix + ".from_DB_type = \"" + "FROM_DATABASE_FILE" + "\";" + PTUtility.Line_Separator);
                        break;
                    case 1:
                        jScript.append(prefix + ".from_DB_type = \"" + "FROM_DATABASE_ATTRIBUTE" + "\";" + PTUtility.Line_Separator);
                        break;
                    case 2:
                    	jScript.append(prefix + ".from_DB_type = \"" + "FROM_EXTERNAL_SOURCE" + "\";" + PTUtility.Line_Separator);
                        break;
                    default:
                        jScript.append(prefix + ".from_DB_type = \"" + "FROM_DATABASE_VALUES" + "\";" + PTUtility.Line_Separator);
                        break;
                }
                int valuesSize = 0;
                int depAttr = 0;
                // A failure to read a count is treated as zero, here and for the two counts below.
                // The entry then still gets an empty array instead of aborting the whole script.
                try {
                    depAttr = lb.SizeDepAttr();
                } catch (Exception exc) {
                    depAttr = 0;
                }

                jScript.append(prefix + ".dep_attrs = new Array();" + PTUtility.Line_Separator);                
                for (int j = 0; j < depAttr; j++) {
                    jScript.append(prefix + ".dep_attrs[" + j + "] = unescape(\"" + PTUtility.escape16(lb.GetDepAttrbyIndex(j)) + "\");" + PTUtility.Line_Separator);
                }

                try {
                    valuesSize = lb.SizeValues();
                } catch (Exception exc) {
                    valuesSize = 0;
                }
                jScript.append(prefix + ".values = new Array();" + PTUtility.Line_Separator);
                for (int j = 0; j < valuesSize; j++) {
                    jScript.append(prefix + ".values[" + j + "] = unescape(\"" + PTUtility.escape16(lb.GetValuebyIndex(j)) + "\");" + PTUtility.Line_Separator);
                }
                valuesSize = 0;
                try {
                    valuesSize = lb.SizeDepValues();
                } catch (Exception exc) {
                    valuesSize = 0;
                }
                // subLB lists this entry's dependent values; isValidSublistbox compares these same
                // values with sublistbox names.
                jScript.append(prefix + ".subLB = new Array();" + PTUtility.Line_Separator);
                for (int j = 0; j < valuesSize; j++) {
                    jScript.append(prefix + ".subLB[" + j + "] = unescape(\"" + PTUtility.escape16(lb.GetDepValuebyIndex(j)) + "\");" + PTUtility.Line_Separator);
                }
                jScript.append(prefix + ".valDB = new Array();" + PTUtility.Line_Separator);

            	int ii = 0;
            	if (dbsIter != null) {
                	for (DatabaseEntry dbEntry : dbsIter) {
                		String dbName = dbEntry.getName();
                		
                		if (dbName == null) continue;
                        // Cases 0, 1 and 2 emit identical output: a one-element array holding
                        // GetDBFileName for that database. Only the default case (-1) expands
                        // GetDBValues into one element per value.
                        switch(lbType) {
                            // return as file name of databaseType = database file
                            case 0:
                                jScript.append(prefix + ".valDB[" + ii + "] = new Array();" + PTUtility.Line_Separator);
                                jScript.append(prefix + ".valDB[" + ii + "][0] = unescape(\"" + PTUtility.escape16(lb.GetDBFileName(dbName)) + "\");" + PTUtility.Line_Separator);
                                break;
                                // return as file name of databaseType = database attribute                                    
                            case 1:
                                jScript.append(prefix + ".valDB[" + ii + "] = new Array();" + PTUtility.Line_Separator);
                                jScript.append(prefix + ".valDB[" + ii + "][0] = unescape(\"" + PTUtility.escape16(lb.GetDBFileName(dbName)) + "\");" + PTUtility.Line_Separator);
                                break;
                                // return as file name of databaseType = external source                             
                            case 2:
                                
                                jScript.append(prefix + ".valDB[" + ii + "] = new Array();" + PTUtility.Line_Separator);
                                jScript.append(prefix + ".valDB[" + ii + "][0] = unescape(\"" + PTUtility.escape16(lb.GetDBFileName(dbName)) + "\");" + PTUtility.Line_Separator);
                            break;
                                // otherwise return values                                    
                            default:
                                List vVal = lb.GetDBValues(dbName);
                                jScript.append(prefix + ".valDB[" + ii + "] = new Array();" + PTUtility.Line_Separator);
                                int vValueSize = vVal.size();
                                for (int l = 0; l < vValueSize; l++) {
                                    jScript.append(prefix + ".valDB[" + ii + "][" + l +  "] = unescape(\"" + PTUtility.escape16((String) vVal.get(l)) + "\");" + PTUtility.Line_Separator);
                                }
                                break;
                        }
                        // ii advances for every named database whatever the case, so valDB[n]
                        // always matches LB.DBs[n].
                        ii++;
                	}
                }
                
                jScript.append(prefix + ".subDB = new Array();" + PTUtility.Line_Separator);
                int val = 0;

                if (dbsIter != null) {
                    for (DatabaseEntry dbEntry : dbsIter) {
                		String dbName = dbEntry.getName();
                		
                		if (dbName == null) continue;
                		// A null or empty dependency vector still leaves an empty subDB slot,
                		// keeping one slot per named database.
                		Vector vDep = lb.GetDatabaseDepValues(dbName);
                        jScript.append(prefix + ".subDB[" + val + "] = new Array();" + PTUtility.Line_Separator);
                        if (vDep != null) {
                            if (vDep.size() > 0) {

                                int vDepSize = vDep.size();
                                for (int l = 0; l < vDepSize; l++) {
                                    jScript.append(prefix + ".subDB[" + val + "][" + l + "] = unescape(\"" + PTUtility.escape16((String) vDep.elementAt(l)) + "\");" + PTUtility.Line_Separator);

                                }
                            }
                        }
                        val++;
                    }
                }
                // Advanced only for emitted entries, so LB.LBs has no gaps even though
                // sublistboxes are skipped in this pass.
                i++;
            }
            
            // Now iterate over all sublistbox entries and skip those that no listbox
            // refers to (when validation is enabled).
            
            i = 0;
            // Second pass over the same enumeration. It emits only SUBLISTBOX entries into
            // LB.SLBs, with an index that starts again at 0.
            jScript.append("LB.SLBs = new Array();" + PTUtility.Line_Separator);
            enumListbox = PTUtility.getSystemData().EnumListBox();
            
            while (enumListbox.hasMoreElements()) {
                lbId = (String) enumListbox.nextElement();
                lb = PTUtility.getSystemData().GetListBoxEntry(lbId);
                
                if (!lb.GetLBType().equals("SUBLISTBOX")) 
                    continue; // only sublistboxes are handled here
                
                // Iterate over listboxes and check if something is going to include this listbox
                
                if (needToValidateSublistbox() && (!isValidSublistbox(lb.GetName()))) {
                	// With validation on, a sublistbox that no listbox points to is left out of
                	// LB.SLBs entirely. Each check walks every listbox and every database, so the
                	// cost grows with listboxes times databases per sublistbox.
                	continue; // skip this sublistbox
                }
                    
                
                String prefix = "LB.SLBs[" + i + "]";

                jScript.append(prefix + " = new Object();" + PTUtility.Line_Separator);				
                jScript.append(prefix + ".name = unescape(\"" + PTUtility.escape16(lb.GetName()) + "\");" + PTUtility.Line_Separator);
                jScript.append(prefix + ".type = \"" + lb.GetLBType() + "\";" + PTUtility.Line_Separator);
                jScript.append(prefix + ".dirty = false;" + PTUtility.Line_Separator);

                if (lb.GetLoadFile().length() > 0) jScript.append(prefix + ".file = unescape(\"" + PTUtility.escape16(lb.GetLoadFile()) + "\");" + PTUtility.Line_Separator);
                else jScript.append(prefix + ".file = \"\";" + PTUtility.Line_Separator);

                if (lb.getExternal().length() > 0) jScript.append(prefix + ".external = unescape(\"" + PTUtility.escape16(lb.getExternal()) + "\");" + PTUtility.Line_Separator);
                else jScript.append(prefix + ".external = \"\";" + PTUtility.Line_Separator);
                
                if (lb.GetList().length() > 0) jScript.append(prefix + ".from_DB = unescape(\"" + PTUtility.escape16(lb.GetList()) + "\");" + PTUtility.Line_Separator);
                else jScript.append(prefix + ".from_DB = \"\";" + PTUtility.Line_Separator);
                
                // Sublistboxes are always reported as NOT_DATABASE_SPECIFIC, whatever type is
                // stored for them.
                jScript.append(prefix + ".from_DB_type = \"" + "NOT_DATABASE_SPECIFIC" + "\";" + PTUtility.Line_Separator);

                int valuesSize = 0;

                // dep_attrs, subLB, valDB and subDB are emitted as empty arrays so a sublistbox
                // has the same shape as an LB.LBs entry; only values is filled.
                jScript.append(prefix + ".dep_attrs = new Array();" + PTUtility.Line_Separator);				

                try {
                    valuesSize = lb.SizeValues();
                } catch (Exception exc) {
                    valuesSize = 0;
                }
                
                jScript.append(prefix + ".values = new Array();" + PTUtility.Line_Separator);				
                
                for (int j = 0; j<valuesSize;j++) {
                    jScript.append(prefix + ".values[" + j + "] = unescape(\"" + PTUtility.escape16(lb.GetValuebyIndex(j)) + "\");" + PTUtility.Line_Separator);
                }

                jScript.append(prefix + ".subLB = new Array();" + PTUtility.Line_Separator);				
                jScript.append(prefix + ".valDB = new Array();" + PTUtility.Line_Separator);				
                jScript.append(prefix + ".subDB = new Array();" + PTUtility.Line_Separator);				
                
                i++;
            }
            return jScript.toString();
        }
        catch (Exception e)
        {
            err.appendMessage("Could not Parse Data");
            err.setGeneralError();
            log.error(e);
            // null rather than an empty string signals failure to the caller, with err holding the
            // message.
            return null;
        }
    }
    /**
     * Rewrites pt_listbox.cfg in the listbox directory with a fixed comment header followed by the
     * posted lines. In lbLines, lines are separated by the literal token
     * [CONTINUUS_CFG_DELIMITER]. Returns true only after the file has been written and closed; any
     * failure sets a general error on err and returns false.
     */
    public boolean saveLbProcess(String lbLines, PTError err)
    {
        try
        {
            final String header = "#" + PTUtility.Line_Separator 
                    + "# |------------------------------|" + PTUtility.Line_Separator 
                    + "# |  Listbox Configuration File  |" + PTUtility.Line_Separator 
                    + "# |------------------------------|" + PTUtility.Line_Separator 
                    + "#" + PTUtility.Line_Separator;
            
            // The full posted content is logged only in debug mode.
            if(PTUtility.getDebug())
                log.info(lbLines);
            
            try {
                StringBuilder sb = new StringBuilder("");
                Vector vLines = PTUtility.parseValues(lbLines, "[CONTINUUS_CFG_DELIMITER]");
                int vsize = vLines.size();
                int i = 0;
                // Joins the pieces with the platform line separator and puts none after the last
                // one. For example, pieces a and b from parseValues are written as a, separator,
                // b.
                while (i < vsize)
                {
                    if (i > 0)
                        sb.append(PTUtility.Line_Separator);
                    sb.append((String) vLines.elementAt(i));
                    i++;
                }
                String outFileS = PTUtility.getSystemData().GetPTListboxDir() + "pt_listbox.cfg";
                {
                    File listboxFile = new File(outFileS);
                    // An existing read-only file stops the save before anything is written. A
                    // writable one is first copied to pt_listbox.cfg_backup, but a failed copy is
                    // only logged and the save goes on without a backup.
                    if (listboxFile.exists()) {
                        if (listboxFile.canWrite() == false) {
                            log.info("Listbox Configuration File cannot be Written");
                            err.setGeneralError("Listbox Configuration File cannot be Written");
                            return false;
                        } else if (PackageInstaller.copy(outFileS, outFileS + "_backup") == false) {
                            log.info("Failed to back up the listbox file: " + outFileS + "_backup");
                        }
                    }
                }
                
                OutputStreamWriter out;
                // Truncates and rewrites the file as UTF-8. The finally block closes the writer
                // even when a write throws, and that failure then returns false through the catch
                // below.
                out = new OutputStreamWriter(new FileOutputStream(outFileS),"UTF-8");
                try {
                    out.write(header);
                    out.write(sb.toString());
                } finally {
                    out.close();
                }
                out = null;
                sb = null;
            }
            catch (Exception fnfe) {
            	
                log.info("Listbox Configuration Data Structure could not be Created");
                err.setGeneralError("Listbox Configuration Data Structure could not be Created");
                return false;
            }
            return true;
        }
        catch (Exception e)
        {
        	log.info("Listbox Configuration File could not be Saved");
            err.setGeneralError("Listbox Configuration File could not be Saved");
            return false;
        }
    }

    /**
     * This function returns a hierarchial order of listbox associations and values
     * @param primaryAttr the attribute whose listbox family is listed
     * @param arrayName name of the script array to build, or null for an HTML listing
     * @return
     */
    public String getListboxAttrHierarchy(String primaryAttr, String arrayName)
    {
    	// With an array name, the whole family is returned as a script array in getFamily order.
    	// Otherwise only the first family member is taken as the root and its descendants are
    	// found through getChildren, so members not reachable from that root are not shown.
    	ListboxDependencies dependencies = PTUtility.getCRProcessSecurity().getListboxDependencies();
    	List family = dependencies.getFamily(primaryAttr);
    	
    	String temp = ""; 
    	
    	if(arrayName != null){
    		String script = "var " + arrayName + " = new Array(); " + PTUtility.Line_Separator;
    		for(int ii=0; ii<family.size(); ii++){
    			script += arrayName + "[" + ii + "] = unescape(\"" + PTUtility.escape16((String)family.get(ii)) + "\");" + PTUtility.Line_Separator;
    		}
    		return script;
    	}
    	// An empty family gives an empty string in the HTML form, while the script form above
    	// still declares an empty array.
    	if(family.size() == 0){
    		return temp;
    	}
    	
    	temp = family.get(0) + "<BR>";
    	temp += getChildData(dependencies, (String)family.get(0), 1);    	
    	return temp;
    }
    
    /**
     * Depth-first walk that outputs each child on its own line, indented by getSpaces(lvl),
     * followed by that child's subtree one level deeper. For a root R with children A and B, where
     * A has child C, the result is A at level 1, C at level 2, then B at level 1.
     */
    private String getChildData(ListboxDependencies dependencies, String parent, int lvl){
		String temp = "";
		List children = dependencies.getChildren(parent);

		for(int xx=0; xx<children.size(); xx++){
			String child = (String)children.get(xx);
			temp += getSpaces(lvl) + child + "<BR>";
			// lvl is raised only around the recursive call and restored afterwards, so every
			// sibling is indented at the same level.
			lvl++;
			temp += getChildData(dependencies, child, lvl);			
			lvl--;
		}	
    	return temp;    	
    }
    
    /**
     * Eight non-breaking spaces per level, so level 2 yields sixteen and level 0 an empty string.
     */
    private String getSpaces(int lvl){
    	String temp = "";
    	for(int ii=0; ii<lvl; ii++){
    		temp += "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;";
    	}
    	return temp;
    }
    
    /**
     * Returns true as soon as any listbox names lbName among its dependent values, either its
     * general ones or those stored for a named database. Returns false only after every listbox
     * and every named database has been checked.
     */
    private boolean isValidSublistbox(String lbName) {
    	// all listboxes are loaded, iterate over them and exit when some listbox points at this sublistbox
        ConfigEntry curLb = null;
        Enumeration enumListbox = PTUtility.getSystemData().EnumListBox();
        
        while (enumListbox.hasMoreElements()) { // go over all listboxes
            String lbId = (String) enumListbox.nextElement();
            curLb = PTUtility.getSystemData().GetListBoxEntry(lbId);
            for (int jj=0; jj < curLb.SizeDepValues(); jj++)
            	if (curLb.GetDepValuebyIndex(jj).equals(lbName)) 
            		return true;
            
            // The database list is fetched again for each listbox visited.
            List usedDBs = ServiceLocator.databaseInfoProvider().getAllDatabases();

            if (usedDBs != null) {
            	for (DatabaseEntry dbEntry : (List <DatabaseEntry>) usedDBs) {
            		String dbName = dbEntry.getName();
            		
            		if (dbName == null) {
						continue;
					}
                    
                    for (int jj=0; jj < curLb.SizeDatabaseDepValues(dbName); jj++)
                    	if (curLb.GetDatabaseDepValuebyIndex(jj, dbName).equals(lbName)) 
                    		return true;
            	}
            }
        }
        return false;
    }
    
    private boolean needToValidateSublistbox() {
    	// Reads listboxmgr_sublistbox_validate_onload with true passed as the default, so
    	// validation stays on unless the setting turns it off.
    	return ServiceLocator.appSettings().getBoolean("listboxmgr_sublistbox_validate_onload", true);
    }
}
