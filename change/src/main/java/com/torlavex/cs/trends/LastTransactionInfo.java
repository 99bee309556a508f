package com.torlavex.cs.trends;

import java.io.Serializable;
import java.util.Map;

/**
 * Holds one set of active-user and session counts, the per-database session map and a transaction
 * time. The constructor keeps the caller's map object itself, so later changes to that map are
 * visible through getDatabaseMap.
 */
public class LastTransactionInfo implements Serializable{
 private int activeUserCount;
 private int sessionCount;
 private Map<String,Integer> databaseMap;
 private  long transactionTime;
 public  LastTransactionInfo(int activeUserCount,int sessionCount,Map<String,Integer> databaseMap,long transactionTime){
        this.activeUserCount=activeUserCount;
        this.sessionCount=sessionCount;
        this.databaseMap=databaseMap;
        this.transactionTime=transactionTime;
    }
public int getActiveUserCount() {
    return activeUserCount;
}
public Map<String, Integer> getDatabaseMap() {
    return databaseMap;
}
public int getSessionCount() {
    return sessionCount;
}
public long getTransactionTime() {
    return transactionTime;
}

}
