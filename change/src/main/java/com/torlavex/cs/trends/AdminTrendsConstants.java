/*
 * Holds the names of the trend data and log files, the server start and stop markers, and two
 * enums that configure trend charts. TrendChartKey gives each time span a bucket interval, a
 * bucket count and two chart image names. ChartCategoryKey selects which of those names and which
 * legend setting apply. getDisplayDateFormat picks the axis label format for each span.
 */
package com.torlavex.cs.trends;

import java.io.Serializable;

public class AdminTrendsConstants  implements Serializable{
    
    private static final long serialVersionUID = 42L;
    public static final String  SERIALIZED_FILE_NAME="trendsDatafile";
    public static final String  SERIALIZED_OLD_FILE_NAME="trendsDatafile.old";

    public static final String LOG_FILENAME="upTime.log";
    public static final String START_SERVER="SERVER_STARTUP";
    public static final String STOP_SERVER="SERVER_SHUTDOWN";
    
    public static enum TrendChartKey{
        /**
         * Each interval is 6000*10 = 60,000 times a span factor, so DAY is 1,440,000 and ONE_YEAR
         * is 525,600,000, which still fits in an int. Every span uses 60 buckets, so HOUR covers
         * 60 × 60,000 = 3,600,000.
         */
        HOUR(6000*10,60,"active_user_oneHour_chart.gif","cm_session_oneHour_chart.gif"),DAY(6000*10*24,60,"active_user_oneDay_chart.gif","cm_session_oneDay_chart.gif"),
        WEEK(6000*10*24*7,60,"active_user_oneWeek_chart.gif","cm_session_oneWeek_chart.gif"),MONTH(6000*10*24*30,60,"active_user_oneMonth_chart.gif","cm_session_oneMonth_chart.gif"),
        SIX_MONTH(6000*10*24*182,60,"active_user_sixMonth_chart.gif","cm_session_sixMonth_chart.gif"),ONE_YEAR(6000*10*24*365,60,"active_user_oneYear_chart.gif","cm_session_oneYear_chart.gif");
        
         private int bucketInterval;
         private int chartBucketSize;
         private final  String  ACTIVE_USER_CHART_FILE_NAME;
         private final  String  CM_SESSION_CHART_FILE_NAME;
                
        private TrendChartKey(int interval,int bucketSize,String activeUserChartFileName,String cmSessionChartFileName) {
            this.bucketInterval=interval;
            this.chartBucketSize=bucketSize;
            this.ACTIVE_USER_CHART_FILE_NAME= activeUserChartFileName;
            this.CM_SESSION_CHART_FILE_NAME=cmSessionChartFileName;
        }
        public int getBucketInterval(){
            return bucketInterval;
        }
        public int getChartBucketSize(){
           return  chartBucketSize;  
        }
        /**
         * Returns the image name for the given category, or the empty string if neither case
         * matches.
         */
        public String  getChartFileName(AdminTrendsConstants.ChartCategoryKey categoryKey){
            String chartName="";
            switch(categoryKey){
            case ACTIVE_USER_PROCESSOR:
                chartName=this.ACTIVE_USER_CHART_FILE_NAME;
                break;
            case CM_SESSION_PROCESSOR:
                chartName=this.CM_SESSION_CHART_FILE_NAME;
                break;
            }
            return chartName;
        }
        /**
         * The legend is shown only for session charts, which hold one series per database, and is
         * hidden for the single active-user series.
         */
        public boolean isLegendOn(AdminTrendsConstants.ChartCategoryKey categoryKey){
            boolean legendOn=false;
            switch(categoryKey){
            case ACTIVE_USER_PROCESSOR:
                legendOn=false;
                break;
            case CM_SESSION_PROCESSOR:
                legendOn=true;
                break;
            }
            return legendOn;
         }

        
    };
    public static enum ChartCategoryKey{
        ACTIVE_USER_PROCESSOR,CM_SESSION_PROCESSOR
    };
    
    
    /**
     * Hour and day charts label ticks by time of day, week and month charts by day and month, and
     * longer spans by month and year. The full timestamp format is only a fallback for a key that
     * none of the cases cover.
     */
    public static String  getDisplayDateFormat(TrendChartKey key){
        String format="yyyy/MM/dd HH:mm:ss" ;
        switch(key){
        case HOUR:
        case DAY:
            format="HH:mm";
            break;
        case WEEK:
        case MONTH:
            format="d-MMM";
                break;
        case SIX_MONTH:
        case ONE_YEAR:
            format="MMM-yyyy";
            break;
        }
        return format;  
    }

}
