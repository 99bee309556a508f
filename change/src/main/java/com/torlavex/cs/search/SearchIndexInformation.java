/*
 * Holds per-database search index state, keyed by database handle, plus the time the last index
 * run finished and when the next one is due, and converts it to and from a JSON string. serialize
 * writes the last completion time and one object per handle. deserialize reads that same layout
 * back and merges it into the current map. equals and hashCode compare handles and both times, so
 * two instances built from the same JSON and with the same next index time match.
 */
package com.torlavex.cs.search;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.torlavex.cs.ChangeRuntimeException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * This class has all the information related to the search index. This information
 * can be serialized to and deserialized from JSON.
 */
public class SearchIndexInformation
{
    /**
     * JSON key names shared by serialize and deserialize; changing any of them stops previously
     * written strings from being read back.
     */
    private static final String DATABASE_HANDLE = "databaseHandle";
    private static final String CR_QUERY_TIME = "crQueryTime";
    private static final String TASK_QUERY_TIME = "taskQueryTime";
    private static final String INDEX_COMPLETE_TIME = "indexCompleteTime";
    private static final String LAST_INDEX_COMPLETE_TIME = "lastIndexCompleteTime";
    private static final String DATABASE_INFO = "databaseInfo";

    /**
     * Keyed by database handle; setDatabaseInfo stores the caller's object as given.
     */
    private Map<String, SearchDatabaseInfo> databaseInfo;
    private long lastIndexCompleteTime;
    private long nextIndexTime;

    /**
     * Default constructor.
     */
    SearchIndexInformation()
    {
        this.databaseInfo = new HashMap<String, SearchDatabaseInfo>();
        this.lastIndexCompleteTime = 0;
        this.nextIndexTime = 0;
    }

    public Map<String, SearchDatabaseInfo> getAllDatabaseInfos()
    {
        // Returns a new map, so callers can't add or remove handles here, though the values in it
        // are the stored objects themselves.
        return new HashMap<String, SearchDatabaseInfo>(this.databaseInfo);
    }

    public SearchDatabaseInfo getDatabaseInfo(String aDatabaseHandle)
    {
        SearchDatabaseInfo info = this.databaseInfo.get(aDatabaseHandle);
        // An unknown handle yields a fresh default info rather than null, so callers need no null
        // check.
        if (info == null) {
            return new SearchDatabaseInfo();
        }
        return new SearchDatabaseInfo(info);
    }

    public void setDatabaseInfo(String aDatabaseHandle, SearchDatabaseInfo aInfo)
    {
        this.databaseInfo.put(aDatabaseHandle, aInfo);
    }

    public void removeDatabaseInfo(String aDatabaseHandle)
    {
        this.databaseInfo.remove(aDatabaseHandle);
    }

    public long getLastIndexCompleteTime()
    {
        return this.lastIndexCompleteTime;
    }

    public void setLastIndexCompleteTime(long aLastIndexCompleteTime)
    {
        this.lastIndexCompleteTime = aLastIndexCompleteTime;
    }

    public long getNextIndexTime()
    {
        return this.nextIndexTime;
    }

    public void setNextIndexTime(long aNextIndexTime)
    {
        this.nextIndexTime = aNextIndexTime;
    }

    public String serialize()
    {
        JSONObject json = new JSONObject();
        // nextIndexTime is not written, so deserialize leaves that field at whatever value it
        // already holds.
        json.put(LAST_INDEX_COMPLETE_TIME, this.lastIndexCompleteTime);

        JSONArray jsonArray = new JSONArray();
        for (String database : this.databaseInfo.keySet()) {
            SearchDatabaseInfo info = this.databaseInfo.get(database);

            JSONObject jsonDatabaseInfo = new JSONObject();
            jsonDatabaseInfo.put(DATABASE_HANDLE, database);
            jsonDatabaseInfo.put(CR_QUERY_TIME, info.getCrQueryTime());
            jsonDatabaseInfo.put(TASK_QUERY_TIME, info.getTaskQueryTime());
            jsonDatabaseInfo.put(INDEX_COMPLETE_TIME, info.getIndexCompleteTime());

            jsonArray.add(jsonDatabaseInfo);
        }
        json.put(DATABASE_INFO, jsonArray);

        return json.toString();
    }

    @SuppressWarnings("unchecked")
    public void deserialize(String json)
    {
        //An empty string is not valid JSON.
        if (json.length() == 0) {
            return;
        }

        try {
            JSONObject jsonObject = JSONObject.parse(json);
            // Each time is cast to Long, so a missing key gives a NullPointerException on unboxing
            // and any other numeric type gives a ClassCastException.
            this.lastIndexCompleteTime = (Long) jsonObject.get(LAST_INDEX_COMPLETE_TIME);

            JSONArray jsonArray = (JSONArray) jsonObject.get(DATABASE_INFO);
            Iterator<JSONObject> it = jsonArray.iterator();
            while (it.hasNext()) {
                JSONObject jsonDatabaseInfo = it.next();
                String database = (String) jsonDatabaseInfo.get(DATABASE_HANDLE);
                long crQueryTime = (Long) jsonDatabaseInfo.get(CR_QUERY_TIME);
                long taskQueryTime = (Long) jsonDatabaseInfo.get(TASK_QUERY_TIME);
                long indexCompleteTime = (Long) jsonDatabaseInfo.get(INDEX_COMPLETE_TIME);
                // Entries are added with put and the map is not cleared first, so handles already
                // present but absent from the JSON survive, and a repeated handle keeps the last
                // one read.
                this.databaseInfo.put(database, new SearchDatabaseInfo(crQueryTime, taskQueryTime, indexCompleteTime));
            }
        } catch (IOException ex) {
            // A parse failure surfaces as the unchecked ChangeRuntimeException, with the original
            // exception kept as its cause.
            throw new ChangeRuntimeException(ex.getMessage(), ex);
        }
    }

    @Override
    public boolean equals(Object object)
    {
        if (!(object instanceof SearchIndexInformation)) {
            return false;
        }

        SearchIndexInformation rhs = (SearchIndexInformation) object;
        if (this.databaseInfo.size() != rhs.databaseInfo.size()) {
            return false;
        }
        for (String database : this.databaseInfo.keySet()) {
            SearchDatabaseInfo localInfo = this.databaseInfo.get(database);
            // A handle absent from rhs makes the two objects unequal.
            SearchDatabaseInfo rhsInfo = rhs.databaseInfo.get(database);
            if (rhsInfo == null || ! localInfo.equals(rhsInfo) ) {
                return false;
            }
        }
        if (this.lastIndexCompleteTime != rhs.lastIndexCompleteTime) {
            return false;
        }
        if (this.nextIndexTime != rhs.nextIndexTime) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode()
    {
        // Only the handle keys are hashed, not their infos, which stays consistent with equals
        // because equal objects have equal key sets. Each long is folded to an int by XOR of its
        // two halves, e.g. 5 gives 5 and 2^32 gives 1.
        int result = this.databaseInfo.keySet().hashCode();
        result = 31 * result + (int) (this.lastIndexCompleteTime ^ (this.lastIndexCompleteTime >>> 32));
        result = 31 * result + (int) (this.nextIndexTime ^ (this.nextIndexTime >>> 32));
        return result;
    }
}
