package com.torlavex.cs;

import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.rest.OslcLinkMarshaller;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.util.date.CsDateFormat;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Class to represent a single criteria attribute
 * 
 *
**/
public class FormAttribute
{
    static final Logger log = Logger.getLogger(FormAttribute.class);

    /**
     * Null when the system data has no entry for the name; the type checks then return false and
     * getType reports CCM_READONLY.
     */
    private AttributeEntry attributeEntry;
    private String         name; // system name of attribute
    private String         value; // raw value
    private Date           date; // Date object of raw value
    private boolean        readOnly;
    private boolean        required;
    private boolean        optional;
    private boolean        inherited; // value is inherited (database is giving a hardcoded default)
    private boolean        isApi;
    private boolean        isGoingToACcent;
    private int            howSet;    // indicates where last positive set attribute event occured
    // this could be a select or C submit
    // this will match enum from CrProcessSecurity
    private Date           timeStamp;
    /**
     * Read through isAForcedInAttribute; FormData uses it to find and strip forced-in entries.
     */
    private boolean        isForcedIn;

    /**
     * Use this to create an optional FormAttribute with an empty value
     * 
     * @param name the cs system attribute name
     */
    public FormAttribute(String name, boolean isGoingToAccent)
    {
        // An empty string rather than null keeps hasValue false while getValue().length() stays
        // callable.
        this(name, "", isGoingToAccent, false, false, false);
    }
    
    public FormAttribute(String name, boolean isGoingToAccent, boolean isForcedIn)
    {
        this(name, "", isGoingToAccent, false, false, isForcedIn);
    }

    /**
     * Use this to create a date FormAttribute
     * 
     * @param name the cs system attribute name
     * @param date the date of the attribute
     */
    public FormAttribute(String name, Date date)
    {
        // Value is null here, so the main constructor formats the Date into value with the accent
        // java format.
        this(name, null, date, false, false, false, false);
    }

    /**
     * Use this to create a FormAttribute
     * 
     * @param name the cs system attribute name
     * @param value the attribute value
     */
    public FormAttribute(String name, String value, boolean isGoingToACcent)
    {
        this(name, value, isGoingToACcent, false, false, false);
    }

    /**
     * Use this to create a FormAttribute
     * 
     * @param name the cs system attribute name
     * @param value the attribute value
     */
    public FormAttribute(String name, String value, boolean isGoingToACcent, boolean isApi)
    {
        this(name, value, isGoingToACcent, false, isApi, false);
    }

    /**
     * Use this to create a FormAttribute
     * 
     * @param name the cs system attribute name
     * @param value the attribute value
     */
    public FormAttribute(String name, String value, boolean isGoingToAccent, boolean readOnly, boolean isApi)
    {
        // With no Date given, a date-type value is parsed into date by createDate at the end of
        // the main constructor.
        this(name, value, null, isGoingToAccent, readOnly, isApi, false);
    }

    public FormAttribute(String name, String value, boolean isGoingToAccent, boolean readOnly, boolean isApi, boolean isForcedIn)
    {
        this(name, value, null, isGoingToAccent, readOnly, isApi, isForcedIn);
    }

    /**
     * Use this to create a FormAttribute
     * 
     * @param name the cs system attribute name
     * @param value the attribute value
     * @param date the date or null
     * @param isGoingToAccent if the attribute is going to cms
     * @param readOnly attribute readOnly
     */
    public FormAttribute(String name, String value, Date date, boolean isGoingToAccent, boolean readOnly, boolean isApi, boolean isForcedIn)
    {
        // isApi, isGoingToACcent, name and attributeEntry must all be set before createDate runs,
        // because it picks its parse format from them.
        this.isApi = isApi;
        this.isGoingToACcent = isGoingToAccent;
        this.name = name;
        this.date = date;
        this.howSet = -1;
        this.inherited = false;
        this.timeStamp = null;
        this.isForcedIn = isForcedIn;

        // either use the value passed in or format the passed in date to a string
        this.value = (value == null) ? ((date == null) ? null : new CsDateFormat(PTUtility.getSystemData().getAccentJavaFormat()).format(date)) : value;

        // The no-argument setters keep exactly one of readOnly, required and optional true; a
        // writable attribute starts optional.
        if (readOnly)
        {
            setReadOnly();
        }
        else
        {
            setOptional();
        }

        // Must come before createDate, since isADate reads attributeEntry.
        this.attributeEntry = PTUtility.getSystemData().getAttributeEntry(name);

        if (this.attributeEntry == null)
        {
            if (log.isDebugEnabled())
            {
                log.debug("Unknown Rational Change system attribute: " + name);
            }
        }

        // A supplied Date is kept as is; only a string value is parsed back into a Date.
        if (this.date == null)
        {
            createDate();
        }
    } // end constructor

    
    /**
     * Method to create a FormAttribute that is empty
     */
    // FIXME this is why the attribute entry will be null. USE WITH CAUTION!
    public FormAttribute(String name)
    {
        // inherited, isApi and isForcedIn keep their Java default of false, and no date is parsed.
        this.isGoingToACcent = false;
        //keep the name, we're going to use this to trigger its removal
        this.name = name;
        // make this optional
        this.value = "";

        this.date = null;
        this.readOnly = false;
        this.optional = true;
        this.required = false;

        this.timeStamp = null;

        this.howSet = -1;

        // Looked up under the fixed name generic_cs_attribute, not under name, so getType and the
        // type checks reflect that entry.
        this.attributeEntry = PTUtility.getSystemData().getAttributeEntry("generic_cs_attribute");
        
        if (getAttributeEntry() == null)
        {
            log.info("Cannot remove system attribute: " + "generic_cs_attribute");
        }
        
        
    } // end FormAttribute

    // FIXME this is the companion to FormAttribute(String name))
    private FormAttribute()
    {
        // Only reached through copy, which overwrites these fields.
        this.howSet = -1;
        this.attributeEntry = null;
        this.name = null;
        this.value = null;
        this.date = null;
        this.isGoingToACcent = false;
        this.readOnly = false;
        this.optional = false;
        this.required = false;
        this.timeStamp = null;
    }

    /**
     * Method to create a copy of this FormAttribute
     */
    public FormAttribute copy()
    {
        // attributeEntry, date and timeStamp are assigned by reference, so the copy shares those
        // objects with this one.
        FormAttribute copyAtt = new FormAttribute();

        copyAtt.howSet = this.howSet;
        copyAtt.attributeEntry = this.attributeEntry;
        copyAtt.name = this.name;
        copyAtt.value = this.value;
        copyAtt.date = this.date;
        copyAtt.isGoingToACcent = this.isGoingToACcent;
        copyAtt.readOnly = this.readOnly;
        copyAtt.optional = this.optional;
        copyAtt.required = this.required;
        copyAtt.timeStamp = this.timeStamp;
        copyAtt.isForcedIn = this.isForcedIn;
        copyAtt.isApi = this.isApi;
        copyAtt.inherited = this.inherited;

        return copyAtt;
    }

    public void setHowSetType(int howSet)
    {
        this.howSet = howSet;
    }

    public int getHowSetType()
    {
        return this.howSet;
    }

    public AttributeEntry getAttributeEntry()
    {
        return this.attributeEntry;
    }

    public boolean isARelation()
    {
        return (this.attributeEntry == null) ? false : this.attributeEntry.webTypeEquals("CCM_RELATION");
    }

    public boolean hasValue()
    {
        // Null and the empty string both count as no value.
        return getValue() != null && getValue().length() > 0;
    }

    /**
     * Changes which format the next createDate uses; an already parsed date is not parsed again
     * until setValue.
     */
    public void setIsSubmit(boolean isGoingToAccent)
    {
        this.isGoingToACcent = isGoingToAccent;
    }

    private boolean isApi()
    {
        return isApi;
    }

    private boolean isSubmit()
    {
        return isGoingToACcent;
    }

    /**
     * Always the opposite of isSubmit.
     */
    private boolean isShow()
    {
        return !isGoingToACcent;
    }

    private boolean isUserAttr()
    {
        return (this.attributeEntry == null) ? false : this.attributeEntry.webTypeEquals("CCM_USER");
    }

    private boolean isADate()
    {
        boolean isDate = false;
        // True for CCM_DATE itself or for a web type whose base web type, as resolved by the
        // process security, is CCM_DATE.
        if (attributeEntry != null && (attributeEntry.webTypeEquals("CCM_DATE") || "CCM_DATE".equals(PTUtility.getCRProcessSecurity().getBaseWebType(attributeEntry.getWebType()))))
        {
            isDate = true;
        }
        return isDate;
    }

    private boolean isOSLCResource()
    {
        return (this.attributeEntry == null) ? false : this.attributeEntry.webTypeEquals("OSLC_LINK");
    }

    public boolean isAForcedInAttribute()
    {
        return isForcedIn;
    }

    public void setIsForcedInAttribute(boolean isForcedIn)
    {
        this.isForcedIn = isForcedIn;
    }

    public boolean getReadOnly()
    {
        return readOnly;
    }

    /**
     * String forms feed the XML output; getReadOnly gives the boolean.
     */
    public String isReadOnly()
    {
        return (readOnly) ? "true" : "false";
    }

    /**
     * Sets only this flag, unlike setReadOnly(), which also clears required and optional. The same
     * holds for setRequired(boolean) and setOptional(boolean).
     */
    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    public void setReadOnly()
    {
        readOnly = true;
        required = optional = false;
    }

    /**
     * No method clears this; toXml writes it out.
     */
    public void setInherited()
    {
        this.inherited = true;
    }

    public boolean getRequired()
    {
        return required;
    }

    public String isRequired()
    {
        return (required) ? "true" : "false";
    }

    public void setRequired(boolean required)
    {
        this.required = required;
    }

    public void setRequired()
    {
        readOnly = optional = false;
        required = true;
    }

    public boolean getOptional()
    {
        return optional;
    }

    public String isOptional()
    {
        return (optional) ? "true" : "false";
    }

    public void setOptional(boolean optional)
    {
        this.optional = optional;
    }

    public void setOptional()
    {
        readOnly = required = false;
        optional = true;
    }

    public Date getDate()
    {
        return date;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    /**
     * 
     * @param value
     */
    public void setValue(String value)
    {
        // When the new value is empty or not a date, date keeps its previous Date; the formatters
        // check hasValue before using it. A value that fails to parse clears date.
        try
        {
            this.value = value;

            createDate();
        }
        catch (Exception e)
        {
            log.error(e);
            return;
        }
    }

    public String getType()
    {
        // Attributes with no entry are reported as read-only.
        String retStr = "CCM_READONLY";

        if (attributeEntry == null)
        {
            retStr = "CCM_READONLY";
        }
        else
        {
            retStr = attributeEntry.getWebType();
        }

        return retStr;
    }

    public Date getTimeStamp()
    {
        return timeStamp;
    }

    public void setTimeStamp(Date timeStamp)
    {
        this.timeStamp = timeStamp;
    }

    /**
     * Returns the formatted value of a user attribute
     * 
     * @return the formatted value if user otherwise returns an empty string.
     * 
     * TODO Should we RETURN the raw value if not a user?
     */
    public String getFormattedUserName()
    {
        // Returns an empty string, not the raw value, for empty or non-user attributes.
        if ( this.hasValue() && this.isUserAttr() )
        {
            return LdapCacheService.getUserDisplayName(this.getValue());
        }
        else
        {
            return "";
        }
    } // end getFormattedUserName

    /**
     * Method to return the show formatted value of this attribute
     * 
     * @return show formatted value
     */
    public String getShowFormattedValue(String format)
    {
        // Formats the parsed Date, not the raw string; a null date yields an empty string from
        // formatDate.
        if ( this.isADate() && this.hasValue() )
        {
            // if the format is provide, use the provided format.
            if (format != null)
            {
                return formatDate(getDate(), format);
            }

            // otherwise, use the default format as provided in the config file
            return formatDate(getDate(), PTUtility.getSystemData().GetShowDateFormat());
        }
        else if (isOSLCResource())
        {
            // OSLC links come back as an HTML table, not the raw value.
            return OslcLinkMarshaller.formatOslcLinksAsHtmlTable(getName(), getValue(), true);
        }     
        else
        {
            return this.getValue();
        }
    } // end getShowFormattedValue

    /**
     * Method to return the api formatted value of this attribute
     * 
     * @return api formatted value
     */
    public String getApiFormattedValue(String format)
    {
        // Same as the show path but with the API format as default and no OSLC case.
        if ( this.isADate() && this.hasValue() )
        {
            // if the format is provide, use the provided format.
            if (format != null)
            {
                return formatDate(getDate(), format);
            }

            return formatDate(getDate(), PTUtility.getSystemData().GetApiDateFormat());
        }
        else
        {
            return this.getValue();
        }
    }

    /**
     * Method to return the given timestamp in api format
     * 
     * @return api formatted timestamp
     */
    public String getApiFormattedTimeStamp(Date timestamp)
    {
        return formatDate(timestamp, PTUtility.getSystemData().GetApiDateFormat());
    }

    /**
     * Method to return submit formatted value
     * 
     * @return the value
     */
    public String getSubmitFormattedValue(String format)
    {
        // Default is the submit format; a non-null format overrides it.
        if ( this.isADate() && this.hasValue() )
        {
            // if the format is provide, use the provided format.
            if (format != null)
            {
                return formatDate(getDate(), format);
            }

            return formatDate(getDate(), PTUtility.getSystemData().GetSubmitDateFormat());
        }
        else
        {
            return this.getValue();
        }
    } // end getSubmitFormatted

    /**
     * Method to return report formatted value
     * 
     * @return the value
     */
    public String getReportFormattedValue(String format)
    {
        // Default is the reports format; a non-null format overrides it.
        if ( this.isADate() && this.hasValue() )
        {
            // if the format is provide, use the provided format.
            if (format != null)
            {
                return formatDate(getDate(), format);
            }

            return formatDate(getDate(), PTUtility.getSystemData().GetReportsFormat());
        }
        else
        {
            return this.getValue();
        }
    }

    /**
     * Method to return accent java formatted value
     * 
     * @return the value
     */
    public String getAccentJavaFormattedValue()
    {
        if ( this.isADate() && this.hasValue() )
        {
            // The constructor uses this same format to turn a supplied Date into value, so the two
            // agree.
            return formatDate(getDate(), PTUtility.getSystemData().getAccentJavaFormat());
        }
        else
        {
            return this.getValue();
        }

    } // end getAccentJavaFormat

    /**
     * Method to create java.util.Date object from value attribute
     */
    private void createDate()
    {
        // Picks the parse format by direction: the show side always uses the accent java format;
        // the submit side uses the API format for API calls, otherwise the submit format.
        if ( this.isADate() && this.hasValue() )
        {
            String dateFormat = null;

            try
            {
                // modify_time differs only on the non-API submit path, where the show format takes
                // the place of the submit format.
                if (this.getName().equals("modify_time"))
                {
                    if (isSubmit())
                    {
                        if (isApi()) 
                        {
                            dateFormat = PTUtility.getSystemData().GetApiDateFormat();
                        }
                        else
                        {
                            dateFormat = PTUtility.getSystemData().GetShowDateFormat();
                        }
                        // A parse failure throws into the catch below, which clears date.
                        this.date = new CsDateFormat(dateFormat).parse(value);
                        return;
                    }
                    else if (isShow())
                    {
                        dateFormat = PTUtility.getSystemData().getAccentJavaFormat();
                        this.date = new CsDateFormat(dateFormat).parse(value);
                        return;
                    }
                }

                if (isShow())
                {
                    dateFormat = PTUtility.getSystemData().getAccentJavaFormat();
                    this.date = new CsDateFormat(dateFormat).parse(value);
                    return;
                }
                else if (isSubmit())
                {
                    if (isApi()) 
                    { 
                        dateFormat = PTUtility.getSystemData().GetApiDateFormat();
                    }
                    else
                    {
                        dateFormat = PTUtility.getSystemData().GetSubmitDateFormat();
                    }
                    this.date = new CsDateFormat(dateFormat).parse(value);
                    return;
                } 
                else
                { 
                    return; 
                }

            }
            catch (Exception e)
            {
                // Logged at info and not rethrown, so the constructor and setValue carry on.
                log.info("FormAttribute: createDate: Unable to create Date:" + this.getValue() + " using date format: " + dateFormat);
                this.date = null;
            }
        }
    } // end createDate


    /**
     * Method to return formatted date
     * 
     * @return String
     */
    private static String formatDate(Date date, String format)
    {
        // A null date gives an empty element rather than the text "null".
        if ( date == null ) 
            return "";

        try
        {

            return new CsDateFormat(format).format(date);

        }
        catch (Exception e)
        {
            log.info("FormAttribute.formatDate: Unable to format date according to format specifier: " + format);
            // Falls back to Date.toString when the format cannot be applied, so the result is
            // never null.
            return date.toString();
        }
    }

    /**
     * 
     * @return debug string
     */
    public String toString()
    {
        StringBuilder sb = new StringBuilder("");
        sb.append("*** FormAttribute ***" + PTUtility.Line_Separator);
        sb.append("Name     : " + getName() + PTUtility.Line_Separator);
        sb.append("Value    : " + getValue() + PTUtility.Line_Separator);
        sb.append("Type     : " + getType() + PTUtility.Line_Separator);
        sb.append("Date     : " + getDate() + PTUtility.Line_Separator);
        sb.append("IsSubmit : " + isSubmit() + PTUtility.Line_Separator);
        sb.append("ReadOnly : " + isReadOnly() + PTUtility.Line_Separator);
        sb.append("Required : " + isRequired() + PTUtility.Line_Separator);
        sb.append("Optional : " + isOptional() + PTUtility.Line_Separator);
        sb.append("How Set  : " + Integer.toString(getHowSetType()) + PTUtility.Line_Separator);

        return sb.toString();
    } // end toString


    /**
     * Renders the current attribute as an XML snippet (<trigger_attribute> or <trigger_requested_attribute>).
     *  
     * @param isRequested true for a <code>trigger_requested_attribute</code>, false for a <code>trigger_attribute</code>
     * @param includeEmpty true if FormAttributes without a value should be included (irrelevant for requested attributes, always <code>true</code>)
     * @return the XML-encoded attribute
     */
    public String toTriggerXml (
        boolean isRequested, 
        boolean includeEmpty 
    )
    {
        // With includeEmpty false, value must not be null here.
        if (!includeEmpty && getValue().length() == 0)
            return "";
        
        StringBuilder triggerXml = new StringBuilder("");

        if (isRequested)
            triggerXml.append("<trigger_requested_attribute>" + PTUtility.Line_Separator);
        else
            triggerXml.append("<trigger_attribute>" + PTUtility.Line_Separator);

        triggerXml.append("<trigger_attr_name>");
        triggerXml.append(getName());
        triggerXml.append("</trigger_attr_name>" + PTUtility.Line_Separator);

        triggerXml.append("<trigger_attr_value>");
        // Date attributes are written in the API format, XML-encoded.
        triggerXml.append(StringUtils.encodeString(this.getApiFormattedValue(null), "XML"));
        triggerXml.append("</trigger_attr_value>" + PTUtility.Line_Separator);

        triggerXml.append("<trigger_attr_type>");
        triggerXml.append(getType());
        triggerXml.append("</trigger_attr_type>" + PTUtility.Line_Separator);

        if (isRequested)
            triggerXml.append("</trigger_requested_attribute>" + PTUtility.Line_Separator);
        else
            triggerXml.append("</trigger_attribute>" + PTUtility.Line_Separator);

        return triggerXml.toString();
    } 

  
    
    /**
     * Return an XML representation of this FormAttribute.
     * Number dates are always output as API dates, not as REPORTS dates 
     * 
     * @return the XML
     */
    // FIXME need precondition to ensure attributeDef is valid
    public String toXml()
    {
        //precondition: this FormAttribute is NOT a SpecialField (cr_number, cr_template_number)
            
        StringBuilder sb = new StringBuilder("");
        sb.append("<csapi_cobject_data>");

        sb.append("<csapi_cobject_data_name>");
        sb.append(PTUtility.xmlEncode(this.getName(), false));
        sb.append("</csapi_cobject_data_name>");

        sb.append("<csapi_cobject_data_value>");

        // Relations emit placeholder text instead of their value.
        if (this.isARelation())
        {
            // TODO if related_requests, query all the relations
            sb.append("Not supported yet; Run a report for this data");
        }
        else
        {
            sb.append(PTUtility.xmlEncode(getApiFormattedValue(null), false));   
        }

        sb.append("</csapi_cobject_data_value>");

        sb.append("<csapi_cobject_data_type>");
        sb.append(PTUtility.xmlEncode(getType(), false));
        sb.append("</csapi_cobject_data_type>");

        sb.append("<csapi_cobject_data_readonly>");
        sb.append(this.isReadOnly());
        sb.append("</csapi_cobject_data_readonly>");

        sb.append("<csapi_cobject_data_required>");
        sb.append(this.isRequired());
        sb.append("</csapi_cobject_data_required>");

        sb.append("<csapi_cobject_data_inherited>");
        // False unless setInherited was called.
        sb.append(this.inherited);
        sb.append("</csapi_cobject_data_inherited>");

        sb.append("<csapi_cobject_data_default>");
        // The raw, unformatted value.
        sb.append(PTUtility.xmlEncode(this.getValue(), false));
        sb.append("</csapi_cobject_data_default>");

        sb.append("<csapi_cobject_data_date>");
        // Submit-side attributes use the submit format, others the show format; for non-date
        // attributes both give the raw value, except OSLC links on the show side, which give HTML.
        if (this.isSubmit())
        {
            // when from a trigger then return this formatting, otherwise return submit formatting
            sb.append(PTUtility.xmlEncode(this.getSubmitFormattedValue(null), false));        	
        }
        else
        {
            // returned output from cs, return show formatting for consistancy
            sb.append(PTUtility.xmlEncode(this.getShowFormattedValue(null), false));
        }
        sb.append("</csapi_cobject_data_date>");

        //For audits
        if (this.getTimeStamp() != null)
        {
            sb.append("<csapi_cobject_data_timestamp>");
            sb.append(PTUtility.xmlEncode(this.getApiFormattedTimeStamp(this.getTimeStamp()), false));
            sb.append("</csapi_cobject_data_timestamp>");
        }

        sb.append("<csapi_cobject_data_username>");
        sb.append(PTUtility.xmlEncode(this.getFormattedUserName(), false));
        sb.append("</csapi_cobject_data_username>");

        sb.append("<csapi_cobject_data_label>");
        // Without an entry, the system name stands in for the label.
        sb.append(PTUtility.xmlEncode( (this.attributeEntry != null) ? this.attributeEntry.getAlias(null) : this.name, false));

        sb.append("</csapi_cobject_data_label>");

        sb.append("</csapi_cobject_data>");

        return sb.toString();
    } // end toXml

} // end class FormAttribute
