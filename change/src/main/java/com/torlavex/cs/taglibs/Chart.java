/*
 * A JSP tag that draws a chart from the ChartDataset carried in the request attribute "dataset",
 * for the User found under the request attribute "user". doStartTag resolves that user's UserInfo
 * through CcmApi with the user's token. It then builds a ChartProvider with the title and the
 * parsed height and width, chooses the drawing method from type and prints the markup it returns.
 * Both request attributes are required, and a missing one throws JspException.
 */
package com.torlavex.cs.taglibs;

import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ChartDataset;
import com.torlavex.cs.util.ChartProvider;

import java.io.IOException;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Draws a dynamically generated chart.
 */
public class Chart extends TagSupport
{
    private static final long serialVersionUID = 1L;

    /**
     * The cast from the request attribute is unchecked, so a dataset with other type arguments is
     * not detected here.
     */
    private ChartDataset<String, Number> dataset;
    
    // Data related properties
    private String width;
    /**
     * Width and height are kept as text and parsed with Integer.parseInt only when drawing, so
     * non-numeric values throw NumberFormatException there.
     */
    private String height;
    private String type;
    private String title;
    private String attribute;
    
    // Internal data elements
    private User user;
    
    /**
     * type must equal one of these names exactly, since ChartTypes.valueOf is case-sensitive.
     */
    enum ChartTypes
    {
        HBarChart,
        VBarChart,
        LineChart,
        PieChart;
    }

    public Chart()
    {
        super();
    }

    
    @Override
    public int doStartTag() throws JspException
    {
        String chartTag = null;
        
        // set up session stuff...
        this.user = (User) this.pageContext.getRequest().getAttribute("user");
        if(this.user == null)
            throw new JspException("user attribute must be defined in the servlet request to use this library.");
        
        // Get the user information
        UserInfo ui = null;
        try
        {
        	CcmApi api = new CcmApi();
        	ui = api.GetActiveUserInfo(this.user.getToken());
        }
        catch(Exception ex)
        {
            // Any exception from the lookup is reported only as "Unable to validate user", with no
            // cause attached.
            throw new JspException("Unable to validate user");
        }
        
        // get with the chart stuff...
        this.dataset = (ChartDataset<String, Number>) this.pageContext.getRequest().getAttribute("dataset");
        if(this.dataset == null)
            throw new JspException("dataset attribute must be defined in the servlet request to use this library.");

        // Height is passed before width.
        ChartProvider chart = new ChartProvider(ui, this.title, Integer.parseInt(this.height), Integer.parseInt(this.width));
        
        // Figure out which one to draw
        ChartTypes ct = ChartTypes.valueOf(this.type);
        
        switch (ct)
        {
            case VBarChart:              
                // Vertical and horizontal bars differ only in the second argument, which HBarChart
                // sets to true.
                chartTag = chart.createBarChart(this.dataset, false, false);
                break;
                
            case HBarChart:              
                chartTag = chart.createBarChart(this.dataset, true, false);
                break;                
                
            case PieChart:              
                chartTag = chart.createPieChart(this.dataset);
                break;

            case LineChart:              
                chartTag = chart.createLineChart(this.dataset, false);
                break;
                
            default:
                // Only a ChartTypes constant without a case above reaches this; all four have one.
                chartTag = "Invalid chart type!";
        }

        try
        {
            this.pageContext.getOut().print(chartTag);
        }
        catch(IOException e)
        {
            throw new JspTagException(e.getMessage());
        }
        // no body to evaluate
        return SKIP_BODY;
    }



    public void setWidth(String width)
    {
        this.width = width;
    }


    public void setHeight(String height)
    {
        this.height = height;
    }


    public void setType(String type)
    {
        this.type = type;
    }


    public void setTitle(String title)
    {
        this.title = title;
    }


    public void setAttribute(String attribute)
    {
        this.attribute = attribute;
    }
}
