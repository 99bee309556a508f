package com.torlavex.cs.trends;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * One trend sample: the user and session counts, the session counts per database, and the time it
 * was created.
 */
public class Datapoint implements Serializable  {
    private static final long serialVersionUID = 40L;
    private  String name;
    private Integer activeUserCount;
    private Integer sessionCount;
    private Date created;
    private  Map<String,Integer> databaseMap;
    
    public Datapoint() {
        // The creation time is the construction time. The counts, the name and the database map
        // start as null.
        this.created=new Date();
        
    }
    
    /**
     * copy the counts and database map of the given datapoint
     *
     */
    public Datapoint(Datapoint initialDatapoint){
       // The copy gets a fresh creation time rather than the source's, and the name is not copied.
       // The database map is copied into a new HashMap, and a null source map becomes an empty
       // map. A null source throws NullPointerException.
       this();
       this.setActiveUserCount( initialDatapoint.getActiveUserCount());
       this.setSessionCount(initialDatapoint.getSessionCount());
       this.databaseMap=new  HashMap<String,Integer>();
       if(initialDatapoint.getDatabaseMap()!=null){
           this.databaseMap.putAll(initialDatapoint.getDatabaseMap());
       }
       
    }

    /**
     * @return the activeUserCount
     */
    public Integer getActiveUserCount() {
        return activeUserCount;
    }
    /**
     * @param activeUserCount the activeUserCount to set
     */
    public void setActiveUserCount(Integer activeUserCount) {
        this.activeUserCount = activeUserCount;
    }
    
    /**
     * @return the databaseMap
     */
    public Map<String, Integer> getDatabaseMap() {
        // Returns the stored map itself; setDatabaseMap likewise keeps the reference it is given.
        return this.databaseMap;
    }
    /**
     * @param databaseMap the databaseMap to set
     */
    public void setDatabaseMap(Map<String, Integer> databaseMap) {
        this.databaseMap = databaseMap;
    }
    /**
     * @return the name
     */
    public String getName() {
        return name;
    }
    /**
     * @param name the name to set
     */
    public void setName(String name) {
        this.name = name;
    }
    
    /**
     * @return the sessionCount
     */
    public Integer getSessionCount() {
        return sessionCount;
    }
    /**
     * @param sessionCount the sessionCount to set
     */
    public void setSessionCount(Integer sessionCount) {
        this.sessionCount = sessionCount;
    }
    /**
     * @return the created
     */
    public Date getCreated() {
        return created;
    }
    
    @Override
    public String toString() {
        StringBuilder str=new StringBuilder();
        str.append("\nDate :"+this.created);
        str.append("\nActiveUserCount :"+this.activeUserCount);
        str.append("\nSessionCount :"+this.sessionCount);
        str.append("\nDatabaseSessionCount :"+this.databaseMap);
        return str.toString(); 
    }

    /**
     * @param created the created to set
     */
    public void setCreated(Date created) {
        this.created = created;
    }

}
