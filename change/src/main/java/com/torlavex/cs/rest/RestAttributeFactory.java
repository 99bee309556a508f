/*
 * Converts attribute values between Synergy form attributes and typed REST values for strings,
 * booleans, integers, floats and dates. Each constant implements toRestValue, which reads a form
 * attribute into a Java value, and two toFormAttribute overloads: one for a request string and one
 * for an already-typed object. Input that cannot be converted raises a RestException with status
 * 400 where the code checks for it.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.queryparser.OslcSyntaxException;
import com.ibm.rational.oslc2.utils.DateUtils;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.FormAttribute;

import java.text.ParseException;
import java.util.Date;

import javax.servlet.http.HttpServletResponse;

@Version("%full_filespec: RestAttributeFactory.java,11:java:W#1 %")
interface RestAttributeFactory
{

  /**
   * Values pass through unchanged; the Object overload expects a String and casts to it.
   */
  RestAttributeFactory FOR_STRINGS = new RestAttributeFactory()
  {
    public String toRestValue(FormAttribute attr)
    {
      String value = attr.getValue();
      // Java checks this assert only when assertions are enabled; otherwise a null value is
      // returned.
      assert value != null : "Null rest value";
      return value;
    }


    public FormAttribute toFormAttribute(String name, String restValue)
    {
      return new FormAttribute(name, restValue, true);
    }

    
    public FormAttribute toFormAttribute(String name, Object restValue)
    {
      return new FormAttribute(name, (String)restValue, true);
    }    
    
  };



  /**
   * Boolean.valueOf gives true only for "true", ignoring case, and false for any other text; "Yes"
   * is stored as "false".
   */
  RestAttributeFactory FOR_BOOLEANS = new RestAttributeFactory()
  {
    public Boolean toRestValue(FormAttribute attr)
    {
      String value = attr.getValue();
      assert value != null : "Null rest value";
      return Boolean.valueOf(value);
    }



    public FormAttribute toFormAttribute(String name, String restValue)
       throws RestException
    {
      try
      {
        // The value is normalized to "true" or "false" before storing.
        return new FormAttribute(name, Boolean.valueOf(restValue).toString(), true);
      }
      catch (NumberFormatException ex)
      {
        throw new RestException(HttpServletResponse.SC_BAD_REQUEST, ex);
      }
    }



    public FormAttribute toFormAttribute(String name, Object restValue)
       throws RestException
    {
      // Accepts a Boolean or a String. Any other type produces a 400 naming the value and its
      // class.
      if (restValue instanceof Boolean)
        return new FormAttribute(name, ((Boolean)restValue).toString(), true);
      if (restValue instanceof String)
      {
        Boolean booleanValue = Boolean.valueOf((String)restValue);
        return new FormAttribute(name, booleanValue.toString(), true);
      }

      throw new RestException(HttpServletResponse.SC_BAD_REQUEST,
        "Unknown type for boolean: "+restValue+"("+restValue.getClass().getName()+")");
    }
  };
  

  
  RestAttributeFactory FOR_INTEGERS = new RestAttributeFactory()
  {
    public Integer toRestValue(FormAttribute attr)
    {
      String value = attr.getValue();
      assert value != null : "Null rest value";
      // Text that is not an integer, such as "1.5", makes Integer.valueOf throw a
      // NumberFormatException.
      return Integer.valueOf(value);
    }


    public FormAttribute toFormAttribute(String name, String restValue)
       throws RestException
    {
      // The string is stored as given, without parsing.
      return new FormAttribute(name, restValue.toString(), true);
    }


    public FormAttribute toFormAttribute(String name, Object restValue)
       throws RestException
    {
      // Expects a Number; its toString is stored, so Long 7 becomes "7" and Double 7.0 becomes
      // "7.0".
      Number number = (Number)restValue;
      return new FormAttribute(name, number.toString(), true);
    }
    
  };



  RestAttributeFactory FOR_FLOATS = new RestAttributeFactory()
  {
    public Float toRestValue(FormAttribute attr)
    {
      String value = attr.getValue();
      assert value != null : "Null rest value";
      // Float.valueOf accepts integer text too: "2" reads as 2.0.
      return Float.valueOf(value);
    }


    public FormAttribute toFormAttribute(String name, String restValue)
       throws RestException
    {
      return new FormAttribute(name, restValue.toString(), true);
    }


    public FormAttribute toFormAttribute(String name, Object restValue)
       throws RestException
    {
      Number number = (Number)restValue;
      return new FormAttribute(name, number.toString(), true);
    }
    
  };



  RestAttributeFactory FOR_DATES = new RestAttributeFactory()
  {
    public Date toRestValue(FormAttribute attr)
    {
      Date date = attr.getDate();
      assert date != null : "Null rest value";
      return date;
    }



    public FormAttribute toFormAttribute(String name, String restValue)
       throws RestException
    {
      //Try two formats, first UTC and second, any xsd date or time
      try
      {
        // Tries the UTC form first, then any XSD date or time. Only a failure of the second
        // attempt becomes a 400.
        Date date = DateUtils.fromUtc(restValue);
        return new FormAttribute(name, date);
      }
      catch (ParseException ex)
      {
        try
        {
          Date date = DateUtils.fromAnyXsdDateOrTime(restValue);
          return new FormAttribute(name, date);
        }
        catch (OslcSyntaxException ex1)
        {
          throw new RestException(HttpServletResponse.SC_BAD_REQUEST, ex1);
        }
      }
    }



    public FormAttribute toFormAttribute(String name, Object restValue)
       throws RestException
    {
      // A String goes straight to the XSD parser, skipping the UTC attempt that the String
      // overload makes.
      if (restValue instanceof String)
      {
        Date date = DateUtils.fromAnyXsdDateOrTime((String)restValue);
        return new FormAttribute(name, date);
      }
      if (restValue instanceof Date)
      {
        Date date = (Date)restValue;
        return new FormAttribute(name, date);
      }

      throw new RestException(HttpServletResponse.SC_BAD_REQUEST,
        "Unknown type for date: "+restValue+"("+restValue.getClass().getName()+")");
    }
    
  };
  

  Object toRestValue(FormAttribute attr);

  /**
   * Overloads are chosen at compile time, so a string held in an Object-typed variable goes to the
   * Object overload.
   */
  FormAttribute toFormAttribute(String attrName, String restValue) throws RestException;
  FormAttribute toFormAttribute(String attrName, Object restValue) throws RestException;

}
