/*
 * Converts web-service attributes into API Attribute objects, with one shared stateless instance
 * per value kind: strings, booleans and date-times. Each instance reads the matching typed getter
 * on the web-service attribute and keeps its name. A null boolean or date becomes an attribute
 * built from a null of the cast type, and a Calendar is reduced to its Date.
 */
package com.torlavex.cs.webservices;

import com.torlavex.cs.api.Attribute;

import java.util.Calendar;
import java.util.Date;

/**
 * Special helper to translate WS attributes to API Attributes
 */

interface ApiAttributeFactory
{
    public static final String SCCS_ID = "@(#) %full_filespec: ApiAttributeFactory.java,2:java:W#2 %";

    public static final ApiAttributeFactory FOR_STRINGS = new ApiAttributeFactory()
    {
        public Attribute createApiAttribute(com.torlavex.cs.webservices.types.Attribute ws)
        {
            final String wsStringValue = ws.getStringValue();
            return new Attribute(ws.getName(), wsStringValue);
        }
    };

    public static final ApiAttributeFactory FOR_BOOLEANS = new ApiAttributeFactory()
    {
        public Attribute createApiAttribute(com.torlavex.cs.webservices.types.Attribute ws)
        {
            final Boolean wsBooleanValue = ws.getBooleanValue();
            // The cast on null picks the String constructor, so a missing boolean becomes a null
            // string-valued attribute rather than a boolean one.
            return
                null == wsBooleanValue ? new Attribute(ws.getName() , (String) null) :
                new Attribute(ws.getName() , wsBooleanValue);
        }
    };

    public static final ApiAttributeFactory FOR_DATE_TIMES = new ApiAttributeFactory()
    {
        public Attribute createApiAttribute(com.torlavex.cs.webservices.types.Attribute ws)
        {
            final Calendar wsDateTimeValue = ws.getDateTimeValue();
            if (null == wsDateTimeValue)
            {
                return new Attribute(ws.getName(), (Date)null);
            }
            else
            {
                // getTime keeps only the instant, so the Calendar's time zone is not carried into
                // the Date.
                final Date date = wsDateTimeValue.getTime();
                return new Attribute(ws.getName(), date);
            }
        }
    };



    // API Methods

    Attribute createApiAttribute(com.torlavex.cs.webservices.types.Attribute ws);
}
