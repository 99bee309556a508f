/*
 * Prints one of four fixed strings into the page, picked by the tag's property attribute. Each
 * string is built once, when the nested enum is initialised, by the static helpers below: two
 * quoted lists of chart key enum names, an image folder path and a comma list of resource keys.
 * setProperty upper-cases the attribute, and doStartTag resolves it with valueOf, prints the
 * matching string and skips the tag body.
 */
package com.torlavex.cs.taglibs;

import com.torlavex.cs.trends.AdminTrendsConstants;
import com.torlavex.cs.util.PTUtility;

import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

public class ChartKeysTag extends TagSupport {

	private static final long serialVersionUID = 2L;

    /**
     * Each constant runs its static helper while the enum initialises, so each string is computed
     * once per class load and is only read after that.
     */
    enum PropertyResources
    {
        TRENDS_KEYS(getTrendKeys()),
        PROCESSOR_KEYS(getProcessKeys()),
        CHART_IMAGES_LOCATION(getImagesPath()),
        CHART_RESOURCE_KEYS(getChartResourceKeys());
        
        private String element;
        
        PropertyResources(String element)
        {
            this.element = element;
        }
        
        public String getPropertyValue()
        {
            return element;
        }
    }
    
    private String property;
    
    public void setProperty(String property)
    {
        // Upper-casing lets the attribute match enum names in any case; for example, "trends_keys"
        // selects TRENDS_KEYS. A null attribute fails here with NullPointerException.
        this.property = property.toUpperCase();
    }
   
    @Override
    public int doStartTag() throws JspTagException
    {
        try
        {
           // An unknown name throws IllegalArgumentException, which is reported below with the
           // invalidWebResourceArg resource text. A property that was never set reaches valueOf as
           // null and falls through to the generic catch.
           PropertyResources resource = PropertyResources.valueOf(property);
           pageContext.getOut().print(resource.getPropertyValue());
            
        }
        catch(IllegalArgumentException iae)
        {
            throw new JspTagException(PTUtility.getSystemData().getResourceString("invalidWebResourceArg", property));
        }
        catch(Exception e)
        {
            throw new JspTagException(e.getMessage());
        }
        return TagSupport.SKIP_BODY;
    }
    
    /**
     * Wraps each key name in single quotes and separates the names with a comma and a space, with
     * no trailing separator. For keys A and B, the loop emits 'A', then 'B' to give 'A', 'B'. An
     * enum with no constants yields an empty string.
     */
    private static String getTrendKeys()
    {
        StringBuilder builder = new StringBuilder();
        AdminTrendsConstants.TrendChartKey[] keys = AdminTrendsConstants.TrendChartKey.values();
        for(int index = 0; index < keys.length; ++index)
        {
             builder.append("'");
             builder.append(keys[index]);
            if( index !=  keys.length-1)
            {
                builder.append("', ");
            }
            else
                builder.append("'");
        }
        return builder.toString();
    }
    /**
     * Uses the same quoted list format as getTrendKeys, over the chart category keys.
     */
    private static String getProcessKeys()
    {
        StringBuilder builder = new StringBuilder();
        AdminTrendsConstants.ChartCategoryKey[] keys = AdminTrendsConstants.ChartCategoryKey.values();
        for(int index = 0; index < keys.length; ++index)
        {
             builder.append("'");
             builder.append(keys[index]);
             if( index !=  keys.length-1)
             {
                 builder.append("', ");
             }
             else
                 builder.append("'");
            
           
        }
        return builder.toString(); 
    }
    
    private static String getImagesPath()
    {

       return "trapeze/trendsImage/";
    }
    
    /**
     * Unlike the two key lists, these six names are unquoted and joined by a bare comma, giving
     * trendsOneHour,trendsOneDay,...,trendsOneYear.
     */
    private static String getChartResourceKeys()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("trendsOneHour" );
        builder.append(",");
        builder.append("trendsOneDay" );
        builder.append(",");
        builder.append("trendsOneWeek" );
        builder.append(",");
        builder.append("trendsOneMonth");
        builder.append(",");
        builder.append("trendsSixMonth");
        builder.append(",");
        builder.append("trendsOneYear");
        return builder.toString(); 
    }

}
