package com.torlavex.cs.trends;

import com.torlavex.cs.util.PTUtility;

import java.io.File;

/**
 *  This Class simply provides several methods that may come in 
 *  handy in several of TRAPEZE's other methods and services.
 */
public abstract class TrendsConstants {
	
    public static final String CHART_IMAGES_LOCATION = "trapeze/trendsImage/";
    
	/**
	 * Use this class like a library, just a bunch of methods, and never instantiate.
	 */
	private TrendsConstants() {
		// Protect the constructor
	}
	
	/**
	 * Returns the chart image directory with a trailing separator, creating the trendsImage level
	 * if it is missing. Only that last level is created, so the trapeze directory must already
	 * exist.
	 */
	public static String getChartImageDir(){
         String rootImageDir = PTUtility.getRootDir();
         File chartImagePath = new File( rootImageDir + File.separator + "trapeze" 
                 + File.separator + "trendsImage" );
         if (!chartImagePath.exists() && !chartImagePath.isDirectory()) {
             chartImagePath.mkdir();

         }
        return   rootImageDir + File.separator + "trapeze" + File.separator + "trendsImage"
                 + File.separator;  
	    
	}
	
}
