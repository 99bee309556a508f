package com.torlavex.cs.trends;

import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.util.ChartDataset;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Keeps a rolling window of Datapoint samples for one TrendChartKey and turns it into chart
 * datasets. addDatapoint appends samples and evicts the oldest once the key's bucket count is
 * reached. getTimeSeriesDataset converts the window into either one active-user series or one
 * session series per database, all sharing one list of dates. The key also supplies the bucket
 * interval and size, and a LastTransactionInfo can be stored alongside the points.
 */
public class CachedAdminTrendData implements Serializable {
    private static final long serialVersionUID = 42L;
    private  List<Datapoint> datapointList;
    private LastTransactionInfo lastTransactionInfo;
    private AdminTrendsConstants.TrendChartKey key;
    
    public  CachedAdminTrendData(AdminTrendsConstants.TrendChartKey key) {
        datapointList=new ArrayList<Datapoint>();
        this.key=key;
    }
    /**
     * @param datapointList the datapointList to set
     */
    public void setDatapointList(List<Datapoint> datapointList) {
        // Replaces the list as given, without trimming it to the bucket size; only addDatapoint
        // enforces that cap.
        this.datapointList=datapointList;
    }
    
    
    public List<Datapoint> getDatapointList() {
        return this.datapointList;
    }

    /**
     * @param datapoint the datapoint to add
     */
    public void addDatapoint(Datapoint datapoint) {
          // If datapointList size has reached the bucket size, delete the first index before appending.
            if(this.datapointList.size()>=key.getChartBucketSize()){
               // With 60 buckets, adding a 61st point drops index 0 first, so the list stays at 60
               // entries in insertion order, oldest first.
               this.datapointList.remove(0);
            }
        this.datapointList.add(datapoint);
    }

    /**
     * this method will return the size of DatapointList
     */
    public int getDatapointSize(){
        return this.datapointList.size();
    }
    
    
    @Override
    public String toString() {
        // Each Datapoint string starts with a newline, so the points follow one another without a
        // separator of their own.
        StringBuilder str = new StringBuilder();
        for(Datapoint datapoint:this.datapointList){
            str.append(datapoint.toString());
        }
        return str.toString();
    }

    /**
     * @return the bucketInterval
     */
    public int getChartBucketInterval() {
        return key.getBucketInterval();
    }

    
    /**
     * @return the lastTransactionInfo
     */
    public LastTransactionInfo getLastTransactionInfo() {
        return lastTransactionInfo;
    }


    /**
     * @param lastTransactionInfo the lastTransactionInfo to set
     */
    public void setLastTransactionInfo(LastTransactionInfo lastTransactionInfo) {
        this.lastTransactionInfo = lastTransactionInfo;
    }
    
    public int getChartBucketSize() {
        return key.getChartBucketSize();
    }
    
    /**
     * Returns null if categoryKey matches neither case; a null categoryKey throws from the switch.
     */
    public ChartDataset<Date,Number> getTimeSeriesDataset(AdminTrendsConstants.ChartCategoryKey categoryKey) {
        ChartDataset<Date,Number> dataset = null;
       
        switch(categoryKey){
        case ACTIVE_USER_PROCESSOR:
            dataset = getActiveUserTimeSeriesDataset();
            break;
        case CM_SESSION_PROCESSOR:
            dataset = getCmSessionTimeSeriesDataset();
                break;

        }
        return dataset;
    }
    
    
    private ChartDataset<Date, Number> getActiveUserTimeSeriesDataset() {
        List<Date> dateVector_ = new ArrayList<Date>();
        List<Number> activeUserVector = new ArrayList<Number>();
        for(Datapoint datapoint: this.datapointList) {
            dateVector_.add(datapoint.getCreated());
            activeUserVector.add(datapoint.getActiveUserCount());
        }
        ChartDataset<Date, Number> dataset = new ChartDataset<Date, Number>();
        dataset.setCategory(dateVector_);
        // The single series is named with the empty string, and its values line up one to one with
        // the dates.
        dataset.addValue("", activeUserVector);  
       return  dataset;
    }
    
    
    private ChartDataset<Date, Number> getCmSessionTimeSeriesDataset() {     
        ChartDataset<Date, Number> dataset = new ChartDataset<Date, Number>();      
        List<Number> allSessionVector = new ArrayList<Number>();
        List<Date> dateVector_ = new ArrayList<Date>();
        dataset.setCategory(dateVector_);
               
        // These are the labels of the databases currently known to the database info provider; the
        // keys of each datapoint's map are matched against them.
        List<String> databaseVector = new ArrayList<String>();
             //Add all Database names.
            List<DatabaseEntry> allDatabases = ServiceLocator.databaseInfoProvider().getAllDatabases();
             for (DatabaseEntry databaseEntry : allDatabases) {
                 databaseVector.add(databaseEntry.getLabel());
             }
        Map<String,Integer> databaseSessionCountMap;
                
        for (Datapoint datP : this.datapointList ) {
                dateVector_.add(datP.getCreated());
                allSessionVector.add(datP.getSessionCount());
                databaseSessionCountMap = datP.getDatabaseMap();
                
                for(String database : databaseSessionCountMap.keySet()) {
                    // Databases not returned by getAllDatabases are skipped, so their history is
                    // not shown. A database's list holds null for the datapoints that do not
                    // contain it, so it stays aligned with the dates list.
                    if(databaseVector.contains(database)) {
                        if(!dataset.getValues().containsKey(database)) {
                            dataset.addValue(database, new  ArrayList<Number>());
                        }
                        List<Number> tempList = dataset.getValues().get(database);
                        // Pads with nulls up to the slot before the current date, so the count
                        // then fills that slot. With points {A:2}, {B:1}, {A:3}, A becomes [2,
                        // null, 3].
                        while (tempList.size() < dateVector_.size() - 1) {
                            tempList.add(null);
                        }
                        tempList.add(databaseSessionCountMap.get(database));
                    }
                }
        }
        // Tops up series whose database was missing from the last points, so B in that example
        // ends as [null, 1, null] and every list holds one value per date.
        for (List<Number> values : dataset.getValues().values()) {
            while (values.size() < dateVector_.size()) {
                values.add(null);
            }
        }
        // if number of database-session is more than 1 then include "All Databases" also.
        if (dataset.getValues().size() > 1) {
            dataset.addValue(PTUtility.getSystemData().getResourceString("allDatabaseName"),
                    allSessionVector);
        }   
  return dataset;  
 }

}
