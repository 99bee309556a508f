/*
 * Loads dynamic required attribute rules from a JSON file under the workspace configuration
 * directory and keeps them in memory, grouped by lifecycle name. initializeCache reads and parses
 * the file, then swaps in the grouped map. getDraRulesForALifecycle and getDraDataAsString read
 * from that map. setDraDataFile must run before validate, which only checks that the configured
 * file parses. getDraMgr shares one instance.
 */
package com.torlavex.cs.dra;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.PTUtility;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

@Version("%full_filespec: DraManager.java,8:java:W#1 %")
public class DraManager
{
    private static final Logger log = Logger.getLogger(DraManager.class);

    /**
     * Created lazily by getDraMgr; every caller gets this same instance and so shares one cache.
     */
    private static DraManager mgr = null;

    /**
     * Maps a lifecycle name to the rule objects whose "lifecycle" field holds that name. It is
     * empty until initializeCache succeeds, and is then replaced as a whole rather than changed in
     * place.
     */
    private Map<String ,JSONArray> lifecycleDraData = new HashMap<String ,JSONArray>();

    private String draDataFile;
    
    private DraManager()
    {
    }

    public static DraManager getDraMgr()
    {
        if(mgr == null)
        {
            mgr = new DraManager();
        }
        return mgr;
    }
    
    public void setDraDataFile(String draDataFile)
    {
        this.draDataFile = PTUtility.getWsconfigDir() + draDataFile;
    }
    
    /**
     * Returns true only when the file set by setDraDataFile opens and parses as a JSON array. The
     * parsed data is not kept. Any failure, including a path that was never set, is logged and
     * gives false.
     */
    public boolean validate()
    {
        boolean isValid = false;
        
        try
        {
            FileReader reader = new FileReader(draDataFile);
            try
            {
                JSONArray data = JSONArray.parse(reader);
            }
            finally
            {
                reader.close();
            }
            isValid = true;
        }
        catch(Exception ex)
        {
            log.error("Validation failed for DRA data file - " + ex.getMessage());
        }
        
        return isValid;
    }
    
    public String getDraDataAsString(String lifecycleName)
    {
        String ret = null;
        JSONArray data = null;
        
        try
        {
            data = lifecycleDraData.get(lifecycleName);
            // A lifecycle with no entry yields "[]", the same text returned when serialization
            // fails.
            if(data != null)
                ret = data.serialize();
            else
                ret = "[]";
        }
        catch(IOException ex)
        {
            log.error("Error while get dra data as string for lifecycle - " + lifecycleName,ex);
            ret = "[]";
        }
        
        return ret;
    }
    
    public void initializeCache(String draDataFileName)
    {
        JSONArray draData = null;
        Map<String ,JSONArray> lifecycleDraData = null;
       
        log.info("Start initializing dynamic required attribute cache.");
        try
        {
            String draDataStr = readDraConfigFile(draDataFileName);
            draData = JSONArray.parse(draDataStr);
            log.debug(draData.serialize());
            lifecycleDraData = cacheDraDataForLifecycle(draData);           
        }
        catch(Exception ex)
        {
            log.error("Error while initializing dynamic required attribute cache - " + ex.getMessage());
        }
        
        // Only a fully parsed and grouped result replaces the cache; on any failure the previous
        // map stays in use.
        if(draData != null && lifecycleDraData != null)
        {
            this.lifecycleDraData = lifecycleDraData;
            log.info("Dynamic required attribute cache has been initialized.");
        }       
    }
    
    
    /**
     * Groups the array entries by their "lifecycle" value, keeping file order within each group.
     * For example, entries A and C for L1 and B for L2 give L1 -> [A, C] and L2 -> [B]. Entries
     * without the field go under a null key, and a non-object entry makes the cast throw.
     */
    private Map<String ,JSONArray> cacheDraDataForLifecycle(JSONArray draData)
    {
        Map<String ,JSONArray> lifecycleDraData = new HashMap<String ,JSONArray>();
        JSONArray draMetaData = null;
        JSONObject obj = null;
        
        int draDataSize = draData.size();
        for(int i = 0;i < draDataSize;i++)
        {
            obj = (JSONObject) draData.get(i);
            String lifecycleName = (String) obj.get("lifecycle");
            
            draMetaData = lifecycleDraData.get(lifecycleName);
            if(draMetaData == null)
            {
                JSONArray lifecycleArr = new JSONArray();
                lifecycleArr.add(obj);
                lifecycleDraData.put(lifecycleName, lifecycleArr);
            }
            else
            {
                draMetaData.add(obj);
            }
        }
        
        return lifecycleDraData;
    }
    
    public JSONArray getDraRulesForALifecycle(String lifecycleName) 
    {
        // Never returns null: an unknown lifecycle gets a new empty array, so callers can iterate
        // the result directly.
        return lifecycleDraData.get(lifecycleName) != null ? lifecycleDraData.get(lifecycleName) : new JSONArray();
    }
    
    private String readDraConfigFile(String draConfigFileName)
    {        
        String dnrConfigFilePath = PTUtility.getWsconfigDir() + draConfigFileName;
        File dnrConfigFile = new File(dnrConfigFilePath);
        String jsonStr = null;
        
        if(dnrConfigFile.exists())
        {
            try
            {           
                String fileContent = IoUtils.readFile(dnrConfigFilePath);
                // The JSON data follows the "#Sample data" marker line, if present.
                int index = fileContent.indexOf("#Sample data");
                if (index == -1) {
                	jsonStr = fileContent;
                } else {
                	// Skips the marker and one further character, and Math.min keeps the start
                	// inside the text. For example, a marker at index 3 starts the JSON at 3 + 12
                	// + 1 = 16. A marker at the very end gives an empty string, which becomes
                	// "[]".
                	jsonStr = fileContent.substring(Math.min(index + "#Sample data".length() + 1, fileContent.length()));
                }
             
                if(jsonStr == null || jsonStr.isEmpty())
                {
                    jsonStr = "[]";  
                }
                
            }
            catch(Exception ex)
            {
            	log.info("Not able to read DRA data file '" + draConfigFileName + "', create it manually. Read the instruction given in file '" + draConfigFileName + "' before creating data.");
                log.error(ex.getMessage());
            }
        }
        else
        {
            log.error("SEVERE: Could not find dynamic required attribute configuration file: " + draConfigFileName);
            // A missing file is treated as an empty rule list rather than an error for the caller.
            jsonStr = "[]";
        }
               
        return jsonStr.trim();
    }
}
