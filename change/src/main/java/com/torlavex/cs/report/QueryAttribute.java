package com.torlavex.cs.report;

import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.date.CsDateFormat;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * One attribute value of a query item. The date and number forms are derived from the string value
 * and are recomputed whenever it is set.
 */
public class QueryAttribute
    {
        private static final Logger log = Logger.getLogger( QueryAttribute.class );

        private com.torlavex.cs.config.AttributeEntry attributeEntry;
        private String value;
        private String database;
        private double numberValue;
        private boolean span;
        private Date date;
        private String formattedUserName; // formatted user name; when unset, the value (user login) is used
        private QueryItem parent;
        private String name;

        public QueryAttribute( String theDatabase, QueryItem theParent )
        {
            // Uses the "generic_cs_attribute" entry with an empty value. A maxLength of 0 disables
            // truncation.
            this( "generic_cs_attribute", "", 0, theDatabase, theParent );
        }

        public QueryAttribute( String theName, String theValue, int maxLength, String theDatabase, QueryItem theParent )
        {
            // theName must resolve to an attribute entry; the entry is dereferenced on the next
            // line.
            attributeEntry = PTUtility.getSystemData().getAttributeEntry( theName );
            name = attributeEntry.getName();
            parent = theParent;
            span = false;
            date = null;
            value = theValue;
            database = theDatabase;

            // Truncation needs maxLength > 0 and a non-null theValue. It keeps maxLength
            // characters and adds "...": maxLength 5 on "abcdefgh" gives "abcde...". E-signature
            // and subscription values are never cut.
            if( maxLength > 0 && 
                value != null &&
                value.length() > maxLength &&
                // don't truncate esig messages
                !attributeEntry.webTypeEquals( "CCM_E_SIGNATURE" ) &&
                // don't truncate subscription values
                !attributeEntry.webTypeEquals( "CCM_SUBSCRIPTION" ) 
            ) {
                value = value.substring( 0, maxLength ) + "...";
            }
            // These read the stored value, so they run after truncation and see the shortened
            // text.
            createDate();
            setNumberValue();
        }

        public boolean isUserAttr()
        {
            return( attributeEntry.webTypeEquals( "CCM_USER" ) );
        }

        public boolean isADate()
        {
            return( attributeEntry.webTypeEquals( "CCM_DATE" ) );
        }

        public boolean isANumber()
        {
            return( attributeEntry.webTypeEquals( "CCM_NUMBER" ) );
        }


        public boolean hasValue()
        {
            // Null and empty both count as no value.
            return( getValue() != null && getValue().length() > 0 );
        }

        public String getDatabase()
        {
            return database;
        }

        public String getValue()
        {
            return value;
        }

        public void setValue( String val )
        {
            value = val;
            // Keeps the derived date and number in step with the new value.
            createDate();
            setNumberValue();
        }

        public String getType()
        {
            return( attributeEntry.getWebType() );
        }

        public QueryItem getParent()
        {
            return parent;
        }

        public Date getDate()
        {
            if( date != null )
            {
                // Returns a copy so callers cannot change the stored Date.
                return new Date( date.getTime() );
            }
            else
                return null;
        }

        public boolean getSpan()
        {
            return span;
        }

        public void setSpan( boolean useSpan )
        {
            span = useSpan;
        }

        public String getName()
        {
            return name;
        }


        /**
         *    Returns the number VALUE of the attribute. The internal value of this
         *    is not meant to be displayed, so no localizing is needed.
         *    setNumberValue() is called when an attribute is created. To force as number
         *    use forceSetNumberValue().
         */
        public double getNumberValue()
        {
            // -1.0 means "not a number", so a real value of -1 cannot be told apart from it.
            return numberValue;
        }

        /** set the numberValue based on the type of the attribute*/
        public void setNumberValue()
        {

            // no value: not a number
            if( !hasValue() )
            {
                // The same -1.0 marker as for unparsable input.
                numberValue = -1.0;
                return;
            }

            // Non-number types always get -1.0 here; forceSetNumberValue overrides that.
            if( isANumber() ) // only parse it if it's a number
            {
                try
                {
                    numberValue = Double.parseDouble( value );
                }
                catch( NumberFormatException ex )
                {
                    // Logged at trace only; the caller sees just -1.0.
                    log.trace( "QueryAttribute: SetNumberValue(): '" + value + "' is not a number" );
                    numberValue = -1.0;
                }
            }
            else
                numberValue = -1.0;
        }

        /**
         *    setNumberValue() is called when an attribute is created. It does a standard
         *    parse of the original value. To force the number value independent of the
         *    attribute's original type, use this function. The style is specified by the
         *    formatType parameter.
         */
        public void forceSetNumberValue( int formatType )
        {
            //if there's no value, there's nothing to set
            if( !hasValue() )
                return;

            //number attributes are already set by setNumberValue()
            if( isANumber() )
                return;

            // Leaves numberValue unchanged when there is no value or the type is already a number.
            try
            {
                // Format types 2 to 5 differ only in the two flags passed to
                // PTUtility.parseStrForDouble. Types 7 and 9 never yield a number, and any other
                // type uses a plain Double.parseDouble.
                switch( formatType )
                {
                    case 2:
                        numberValue = PTUtility.parseStrForDouble( value, false, true );
                        break;

                    case 3:
                        numberValue = PTUtility.parseStrForDouble( value, false, false );
                        break;

                    case 4:
                        numberValue = PTUtility.parseStrForDouble( value, true, true );
                        break;

                    case 5:
                        numberValue = PTUtility.parseStrForDouble( value, true, false );
                        break;

                    case 7:
                    case 9:
                        numberValue = -1.0;
                        break;


                    default:
                        numberValue = Double.parseDouble( value );
                        break;
                }

            }
            catch( NumberFormatException ex )
            {
			   //calling code won't know, but the log might
               log.debug( "QueryAttribute: ForceSetNumberValue(): '" + value + "' is not a number" );
               // Any parse failure ends as -1.0, whichever format was requested.
               numberValue = -1.0;
            }
        }
        
        /**
         * Like getShowFormattedValue(), but when we get the value of the user attribute
         * we want the formatted user name and not the login
         */
        public String getFormattedStringValue()
        {
            String formattedValue;
            // User attributes with a value show the formatted name. That name falls back to the
            // login.
            if( hasValue() && isUserAttr() )
            {
                formattedValue = getFormattedUserName();
            }
            else
                formattedValue = getValue();

            return formattedValue;
        }
        
        /**
         * Where this attribute stores the user login as its value, stores the formatted user name.
         * @param userName the formatted user name
         */
        public void setFormattedUserName(String userName){
        	formattedUserName = userName;
        }

        public String getFormattedUserName(){
        	// Falls back to the stored value, which for user attributes is the login.
        	return formattedUserName == null ? value : formattedUserName;
        }
        
        /**
         * Returns a readable value of the attribute.
         * If this attribute is a date, it is formatted with the given
         * format, or the show date format if none is given.
         */
        public String getShowFormattedValue( String dateFormat )
        {
            String formattedValue;

            // A date-typed value that failed to parse has a null date, so formatDate returns ""
            // rather than the raw text.
            if( isADate() && hasValue() )
            {
                if( dateFormat != null )
                {
                    formattedValue = formatDate( getDate(), dateFormat );
                }
                else
                {
                    // A null dateFormat means the system show-date format.
                    formattedValue = formatDate( getDate(), PTUtility.getSystemData().GetShowDateFormat() );
                }
            }
            else
                formattedValue = getValue();

            return formattedValue;
        }


        /**
         * Returns a readable value of the attribute.
         * If this attribute is a date, it is formatted with the given
         * format, or the api date format if none is given.
         */
        public String getApiFormattedValue( String dateFormat )
        {
            String formattedValue;

            if( isADate() && hasValue() )
            {
                if( dateFormat != null )
                {
                    formattedValue = formatDate( getDate(), dateFormat );
                }
                else
                {
                    // A null dateFormat means the system API date format.
                    formattedValue = formatDate( getDate(), PTUtility.getSystemData().GetApiDateFormat() );
                }
            }
            else
                formattedValue = getValue();

            return formattedValue;
        }

        /**
         * Returns a readable value of the attribute.
         * If this attribute is a date, it is formatted with the given
         * format, or the submit date format if none is given.
         */
        public String getSubmitFormattedValue( String dateFormat )
        {
            String formattedValue;

            if( isADate() && hasValue() )
            {
                if( dateFormat != null )
                {
                    formattedValue = formatDate( getDate(), dateFormat );
                }
                else
                {
                    // A null dateFormat means the system submit date format.
                    formattedValue = formatDate( getDate(), PTUtility.getSystemData().GetSubmitDateFormat() );
                }
            }
            else
                formattedValue = getValue();

            return formattedValue;
        }


        /**
         * Return the attribute value to use on reports.
         * Dates are formatted with the given format, or the
         * reports format specified in systemData (GetReportsFormat).
         */
        public String getReportFormattedValue( String dateFormat )
        {
            // Dates are formatted and users show formatted names. Everything else, including empty
            // values, passes through unchanged.
            String formattedValue = getValue();
            if( hasValue() )
            {
                if( isADate() )
                {
                    if( dateFormat != null )
                    {
                        formattedValue = formatDate( getDate(), dateFormat );
                    }
                    else
                    {
                        formattedValue = formatDate( getDate(), PTUtility.getSystemData().GetReportsFormat() );
                    }
                }
                else if ( isUserAttr() )
                {
                	formattedValue = getFormattedUserName();
                }
            }
            
            return formattedValue;
        }

        /** Formats dates in the accent Java format. */
        public String getAccentJavaFormattedValue()
        {
            String formattedValue = getValue();

            if( isADate() && hasValue() )
            {
                // This is the same format createDate parses with, so a parsed date prints back in
                // its stored form.
                formattedValue = formatDate( getDate(), PTUtility.getSystemData().getAccentJavaFormat() );
            }

            return formattedValue;
        }


        // --------------------- helper functions

        private void createDate()
        {
            date = null;
            if( isADate() && hasValue() )
            {
                try
                {
                    // Parsed with the accent Java format. On failure, date stays null.
                    date = new CsDateFormat( PTUtility.getSystemData().getAccentJavaFormat() ).parse( value );
                }
                catch( Exception e )
                {
                    //  if we can't create this date, the source data is corrupt; continue
                    log.info( "QueryAttribute: createDate: Unable to create Date:" 
                                      + value 
                                      + " using date format: " 
                                      + PTUtility.getSystemData().getAccentJavaFormat() );
                }
            }
        }

        /**
         * Transforms a date into a string using the given format.
         */
        private static String formatDate( Date inDate, String dateFormat )
        {
            // do nothing if there is nothing
            if( inDate == null ) return "";

            String formattedDate;
            try
            {
                CsDateFormat pt = new CsDateFormat( dateFormat );
                formattedDate = pt.format( inDate );
            }
            catch( Exception ex )
            {
                log.info( "QueryAttribute.formatDate: Unable to format date according to format specifier: "
                    + dateFormat );
                // Falls back to Date.toString() when the format string is rejected.
                formattedDate = inDate.toString();
            }
            
            return formattedDate;
        }


        @Override
        public String toString()
        {
            // Database, parent and formatted user name are not included.
            StringBuilder out = new StringBuilder( "" );

            out.append( "*** QueryAttribute ***" + PTUtility.Line_Separator );
            out.append( "Name       : " + getName() + PTUtility.Line_Separator );
            out.append( "Value      : " + getValue() + PTUtility.Line_Separator );
            out.append( "NumberValue: " + getNumberValue() + PTUtility.Line_Separator );
            out.append( "Type       : " + getType() + PTUtility.Line_Separator );
            out.append( "Span       : " + getSpan() + PTUtility.Line_Separator );
            out.append( "Date       : " + getDate() + PTUtility.Line_Separator );

            return out.toString();
        }


        /**
         * Serializes the attribute and returns a XML string.
         * @return the xml string
         */
        public String toXml()
        {
            //use the api xml tag names
            StringBuilder out = new StringBuilder();

            out.append( "<" );
            out.append( "csapi_cobject_data" );
            out.append( ">" );        

            out.append( "<" );
            out.append( "csapi_cobject_data_name" );
            out.append( ">" );
            out.append( PTUtility.xmlEncode( this.getName(), false ) );
            out.append( "</" );
            out.append( "csapi_cobject_data_name" );
            out.append( ">" );

            out.append( "<" );
            out.append( "csapi_cobject_data_value" );
            out.append( ">" );
            // Dates go out in the system API date format.
            out.append( PTUtility.xmlEncode( this.getApiFormattedValue( null ), false ) );
            out.append( "</" );
            out.append( "csapi_cobject_data_value" );
            out.append( ">" );

            out.append( "<" );
            out.append( "csapi_cobject_data_type" );
            out.append( ">" );
            out.append( PTUtility.xmlEncode( this.getType(), false ) );
            out.append( "</" );
            out.append( "csapi_cobject_data_type" );
            out.append( ">" );

            // The readonly, required, inherited and default elements are always written empty.
            out.append( "<" );
            out.append( "csapi_cobject_data_readonly" );
            out.append( ">" );
            out.append( "</" );
            out.append( "csapi_cobject_data_readonly" );
            out.append( ">" );

            out.append( "<" );
            out.append( "csapi_cobject_data_required" );
            out.append( ">" );
            out.append( "</" );
            out.append( "csapi_cobject_data_required" );
            out.append( ">" );

            out.append( "<" );
            out.append( "csapi_cobject_data_inherited" );
            out.append( ">" );
            out.append( "</" );
            out.append( "csapi_cobject_data_inherited" );
            out.append( ">" );

            out.append( "<" );
            out.append( "csapi_cobject_data_default" );
            out.append( ">" );
            out.append( "</" );
            out.append( "csapi_cobject_data_default" );
            out.append( ">" );

            out.append( "<" );
            out.append( "csapi_cobject_data_date" );
            out.append( ">" );
            // Filled for every type, not only dates: non-dates carry their raw value here.
            out.append( PTUtility.xmlEncode( this.getReportFormattedValue( null ), false ) );
            out.append( "</" );
            out.append( "csapi_cobject_data_date" );
            out.append( ">" );

            
            out.append( "<" );
            out.append( "csapi_cobject_data_username" );
            out.append( ">" );
            // Holds the login when no formatted user name was set.
            out.append( PTUtility.xmlEncode( this.getFormattedUserName(), false ) );
            out.append( "</" );
            out.append( "csapi_cobject_data_username" );
            out.append( ">" );
           
            
            //label
            out.append( "<" );
            out.append( "csapi_cobject_data_label" );
            out.append( ">" );
            // The label is the entry's alias, XML-encoded like the other fields.
            out.append( PTUtility.xmlEncode( attributeEntry.getAlias( null ), false ) );
            out.append( "</" );
            out.append( "csapi_cobject_data_label" );
            out.append( ">" );

            out.append( "</" );
            out.append( "csapi_cobject_data" );
            out.append( ">" );

            return out.toString();
        }

    } // end class QueryAttribute
