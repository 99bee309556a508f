package com.torlavex.cs.util;

import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.rest.OslcLinkMarshaller;
import com.torlavex.cs.util.date.DateUtils;

import java.util.Date;

import org.apache.log4j.Logger;

/**
 * The formatter for formatting attribute
 */
public final class AttributeFormatter
{
    static final Logger log = Logger.getLogger(AttributeFormatter.class);
    private static final String RTF = "RTF";
    private static final String HTML = "HTML";
    private static final String CSV = "CSV";
    private static final String XML = "XML";
    private static final String TEXT = "TEXT";

    /**
     * Returns the display string for the passed in field.
     * 
     * @param baseUri -- The baseUri that points back to our server
     * @param webType -- The type to convert to
     * @param scValue -- The internal sourse code value (as provided by IDataRow)
     * @param formatType -- RTF/HTML/CSV/XML or TEXT format
     * @return THe formatted string for display purposes.
     */
	public static String getFormattedValue( String baseUri, String webType, String scValue, String formatType )
	{
	    return getFormattedValue( baseUri, webType, scValue, formatType, null );
	}

	/**
	 * Returns the display string for the passed in field (with an override for date format)
	 * @param baseUri -- The baseUri that points back to our server
	 * @param webType -- The type to convert to
	 * @param scValue -- The internal sourse code value (as provided by IDataRow)
	 * @param formatType -- RTF/HTML/CSV/XML or TEXT format
	 * @param dateFormatType -- The format to use when dates are formatted. 
	 *               Or null to use the default 
	 * @return THe formatted string for display purposes.
	 */
    public static String getFormattedValue( String baseUri, 
                                            String webType, 
                                            String scValue, 
                                            String formatType,
                                            String dateFormatType )
    {
        String displayValue = scValue;
        // An unknown webType throws IllegalArgumentException, and a null one throws
        // NullPointerException.
        WebTypeEnum wt = WebTypeEnum.valueOf( webType );
        
        // A null format type means HTML.
        if (formatType == null )formatType = HTML;
        
        switch( wt )
        {
            case OSLC_LINK: 
            {
                // OSLC links are reformatted only for HTML; every other format gets the raw value.
                if( formatType.equalsIgnoreCase( HTML ) )
                    displayValue = OslcLinkMarshaller.formatOslcLinksAsHtmlTable( baseUri, scValue, false );
                break;
            }
            
            case CCM_E_SIGNATURE:
            {
                displayValue = formatSignature( scValue, formatType );
                break;
            }

            case CCM_DATE:
            {
                // An empty date stays empty instead of being parsed. A null dateFormatType uses
                // the default date format.
                if (scValue.equals(""))
                    displayValue = scValue;
                else
                {
                    
                    Date theDate = DateUtils.createDateFromAccentDate(scValue);
                    displayValue = DateUtils.formatDate(theDate, dateFormatType); 
                }
                break;
            }
            case CCM_LOG:
            {
                displayValue = DbUtils.formatLog( scValue, null, null, null, true, true, true, formatType, false );
                
                break;
            }
            case CCM_SUBSCRIPTION:
            {
                displayValue = formatSubscription( scValue, formatType );
                break;
            }
            case CCM_USER:
                {
                    displayValue = LdapCacheService.getUserDisplayName( scValue );
                    break;
                }
            case CCM_EXTENDED_TEXT:
            {
                displayValue = formatExtendedText( scValue, formatType );
                break;
            }
            
            // Types without special formatting are returned unchanged.
            default:
            {
                break;
            }
        }
        return displayValue;
    }
    
    private static String formatSubscription( String scValue, String formatType )
    {
        // Null or empty input gives "" without building a manager.
        if( ( scValue== null) || ( scValue.equals( "" ) ))
        {
            return "";
        }
        else
        {
            String displayValue;
            PTError pterr = new PTError();
            SubscriptionMgr sm = new SubscriptionMgr( pterr );
            try 
            {
                sm.LoadSubscriptions( scValue );
                // Format names match case-insensitively; an unrecognised format falls back to
                // HTML.
                if( formatType.equalsIgnoreCase( HTML ))
                    displayValue = sm.toHTML();
                else if( formatType.equalsIgnoreCase( RTF ))
                    displayValue = sm.toRTF();
                else if( formatType.equalsIgnoreCase( XML ))
                    displayValue = sm.toXML();
                else if( formatType.equalsIgnoreCase( CSV ))
                    displayValue = sm.toCSV();
                else if( formatType.equalsIgnoreCase( TEXT ))
                    displayValue = sm.toTXT();
                else
                    displayValue = sm.toHTML();
                
            } 
            catch (Exception e) 
            {
                // Any load or render failure is logged at info level and gives "" rather than an
                // exception.
                log.info( e.getMessage());
                return "";
            }
            // Fatal errors reported through pterr without an exception also give "".
            if( pterr.isFatalError() )
            {
                log.info( "Failed to load the subscription data." );
                return "";
            }
            return displayValue;
        }
    }    
    
    
    private static String formatExtendedText( String scValue, String formatType )
    {
        // Parses the stored HTML and renders it in the requested format.
        ExtendedTextMgr etm = ExtendedTextMgr.fromHtmlString( scValue );
        
        return etm.toString( formatType );
    }

    private static String formatSignature( String scValue, String formatType )
    {
        String displayValue;
        if( ( scValue== null) || ( scValue.equals( "" ) ))
        {
            return "";
        }
        PTError pterr = new PTError();
        ESignatureMgr esm = new ESignatureMgr(pterr);
        try 
        {
            esm.LoadESignature( scValue );
            // Same format rules as subscriptions: case-insensitive, with HTML for unknown names.
            if( formatType.equalsIgnoreCase( HTML ))
                displayValue = esm.toHTML();
            else if( formatType.equalsIgnoreCase( RTF ))
                displayValue = esm.toRTF();
            else if( formatType.equalsIgnoreCase( XML ))
                displayValue = esm.toXML();
            else if( formatType.equalsIgnoreCase( CSV ))
                displayValue = esm.toCSV();
            else if( formatType.equalsIgnoreCase( TEXT ))
                displayValue = esm.toTXT();
            else
                displayValue = esm.toHTML();
        } 
        catch (Exception e) 
        {
            log.info( e.getMessage());
            return "";
        }
        // A fatal error recorded in pterr also gives "".
        if( pterr.isFatalError() )
        {
            log.info( "Failed to load the electronic signature." );
            return "";
        }
        return displayValue;
    }
}
