/*
 * Prints a date in one of four configured patterns, chosen by the formatType attribute, as either
 * the current time or a given millisecond value. doStartTag maps the type name to a pattern from
 * the system data, formats the date with CsDateFormat and writes the result, skipping the body.
 */
package com.torlavex.cs.taglibs;

import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.date.CsDateFormat;

import java.io.IOException;
import java.util.Date;

import javax.servlet.jsp.JspException;
import javax.servlet.jsp.JspTagException;
import javax.servlet.jsp.tagext.TagSupport;

/**
 * Description: Prints the given date, or the current time, in one of the
 * configured date formats.
 */
public class FormatDate extends TagSupport {
	private static final long serialVersionUID = 1L;
	/**
	 * Names must match formatType exactly, since no case conversion is applied. An unknown or
	 * missing name makes valueOf throw, and doStartTag does not catch that.
	 */
	enum DateFormats{
    	SUBMIT_DATE_FORMAT,
    	SHOW_DATE_FORMAT,
    	QUERY_DATE_FORMAT,
    	REPORTS_DATE_FORMAT
    }
    private boolean useCurrentTime;
    private String dateValue;
    private String formatType;
    
    @Override
    public int doStartTag() throws JspException {
        //get date format
    	DateFormats dateFormat = DateFormats.valueOf(formatType);
        String format = "";
        
        switch(dateFormat)
        {
        case SUBMIT_DATE_FORMAT:
            format = PTUtility.getSystemData().GetSubmitDateFormat();
            break;
        case SHOW_DATE_FORMAT:
            format = PTUtility.getSystemData().GetShowDateFormat();
            break;
        case QUERY_DATE_FORMAT:
            format = PTUtility.getSystemData().GetQueryDateFormat();
            break;
        case REPORTS_DATE_FORMAT:
            format = PTUtility.getSystemData().GetReportsFormat();
            break;
            default:
                format = PTUtility.getSystemData().GetShowDateFormat();
                break;
        }
        
        //format the current or the specified date
        String value;
        // When useCurrentTime is set, dateValue is ignored entirely and need not be numeric.
        if(useCurrentTime)
        {
            value = (new CsDateFormat(format)).format(new Date());
        }
        else
        {
            // dateValue is read as milliseconds since the epoch, so "0" formats the instant
            // 1970-01-01 00:00 UTC in the chosen pattern. A null or non-numeric value throws
            // NumberFormatException out of the tag.
            value = (new CsDateFormat(format)).format(new Date(Long.parseLong(dateValue)));
        }
        
        //print on screen
        try {
            pageContext.getOut().print(value);
        } catch (IOException e) {
           throw new JspTagException(e.getMessage());
        }
        
        return TagSupport.SKIP_BODY;
    }
    
    /**
     * @param type the type to set
     */
    public void setFormatType(String type) {
        this.formatType = type;
    }

    /**
     * @param useCurrentTime the useCurrentTime to set
     */
    public void setUseCurrentTime(String useCurrentTime) {
        // Boolean.valueOf yields true only for "true" in any letter case; any other value,
        // including null, selects dateValue instead.
        this.useCurrentTime = Boolean.valueOf(useCurrentTime);
    }


    
    /**
     * @param dateValue the dateValue to set
     */
    public void setValue(String dateValue) {
        this.dateValue = dateValue;
    }
    
}
