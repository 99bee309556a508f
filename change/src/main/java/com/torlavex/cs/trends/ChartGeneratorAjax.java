/*
 * Renders a trend chart image for an admin and returns the image file name. generateChart checks
 * that the session belongs to an admin, maps the string arguments to the two enums, syncs and
 * reads the cached trend data, and passes its dataset to ChartProvider with a title built from a
 * resource key and the covered date range. getImageHeight makes session charts taller as their
 * legend grows.
 */
package com.torlavex.cs.trends;

import com.torlavex.cs.trends.util.TrendUtility;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.AjaxUtils;
import com.torlavex.cs.util.ChartDataset;
import com.torlavex.cs.util.ChartProvider;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.TrendsCache;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;

public class ChartGeneratorAjax {
	private static Logger log = Logger.getLogger(ChartGeneratorAjax.class);
   
	
	 public static String generateChart(String sessionId,String ResourcKey,String TrendChartKey,String categoryKey)throws AjaxException {
		  String dateFormat="yyyy/MM/dd HH:mm:ss";
		  String image_file_name=null;
		  try{
			  UserInfo user = AjaxUtils.activateUser(sessionId);
			  // Non-admins are refused before any trend data is synced or any image is written.
			  if(!AjaxUtils.isAdmin(sessionId)){
				 throw new AjaxException("Invalid User");
			  }
			  // valueOf throws IllegalArgumentException for an unknown name, and the AjaxException
			  // catch below does not intercept it.
			  AdminTrendsConstants.TrendChartKey key=AdminTrendsConstants.TrendChartKey.valueOf(TrendChartKey);
			  AdminTrendsConstants.ChartCategoryKey chartCategoryKeyEnum= AdminTrendsConstants.ChartCategoryKey.valueOf(categoryKey);
			  // Sync trend data with db.
			  TrendUtility.syncTrendsData(key);
			  CachedAdminTrendData trendData=TrendsCache.getInstance().getChartDataset(key);
			  boolean legendOn=key.isLegendOn(chartCategoryKeyEnum);
			  SimpleDateFormat  sdf =new SimpleDateFormat(dateFormat);  
			  long currentTime=System.currentTimeMillis();
			  // The start label is derived from the number of cached points and the bucket
			  // interval, not from the stored dates.
			  long firstDataPointTime=TrendUtility.calculateInitialDatapointTime(trendData.getDatapointList().size(),trendData.getChartBucketInterval(),currentTime);
			  String startDateLabel=sdf.format(firstDataPointTime);
			  String endDateLabel=sdf.format(currentTime);
			  String chartImageName=key.getChartFileName(chartCategoryKeyEnum);
			  ChartDataset<Date,Number> filteredChartDataset=null;
			  filteredChartDataset=trendData.getTimeSeriesDataset(chartCategoryKeyEnum);
			  // The series count includes the All Databases series when one was added.
			  int height=getImageHeight(chartCategoryKeyEnum,filteredChartDataset.getValues().keySet().size());
			  ChartProvider provider=new ChartProvider(user,PTUtility.getSystemData().getResourceString(ResourcKey, startDateLabel,endDateLabel),height,600,TrendsConstants.getChartImageDir(),chartImageName);
			  provider.createTimeSeriesChart(filteredChartDataset, legendOn,AdminTrendsConstants.getDisplayDateFormat(key));
			  image_file_name=chartImageName;
		  }catch(AjaxException e){
			  log.fatal("ChartGeneratorAjax.generateChart():"+e.getMessage());
			  throw new AjaxException(e);
		  }
		  return image_file_name;
		 
  }

/**
 * Only session charts grow. With the default of 3 legend items per row, 6 items fit; 10 series
 * need ceil(4 / 3) = 2 extra rows, giving 250 + 2 × 30 = 310.
 */
private static int getImageHeight(AdminTrendsConstants.ChartCategoryKey chartCategoryKeyEnum, int noOfSeries) {
    int graphHeight = 250;
    switch (chartCategoryKeyEnum) {
    case CM_SESSION_PROCESSOR:
        int numItemsPerRow_ = ServiceLocator.appSettings().getAbsInteger("trends.preferred_number_of_items_per_row_in_chart_legend",3);
        int totalFittedLegendItem_ = numItemsPerRow_*2;
        int singleLegendHeight = 30;
        // grow the chart by one legend row height for each legend row needed beyond totalFittedLegendItem_.
        if (noOfSeries > totalFittedLegendItem_) {
            int noOfRowsExtra_ = (int) Math.ceil((noOfSeries - totalFittedLegendItem_) / (double) numItemsPerRow_);
            noOfRowsExtra_ = noOfRowsExtra_ == 0 ? 1 : noOfRowsExtra_;
            graphHeight = graphHeight + (noOfRowsExtra_ * singleLegendHeight);           
        }
        
        break;

    default:
        graphHeight = 250;
 
    }
    return graphHeight;
}
}
