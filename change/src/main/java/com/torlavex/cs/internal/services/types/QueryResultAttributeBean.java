/*
 * Serializable name/value pair from a query result that keeps a value either as a Date or as its
 * original string. getValue formats a date with the system's date format on each call.
 */
package com.torlavex.cs.internal.services.types;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.date.CsDateFormat;

import java.io.Serializable;
import java.util.Date;

@Version("%full_filespec: QueryResultAttributeBean.java,2:java:W#1 %")
public class QueryResultAttributeBean implements Serializable
{

	private static final long serialVersionUID = 2L;

	private final String name;
	private final String stringValue;
	private final Date dateValue;

	/** Default constructor for Hessian */
	QueryResultAttributeBean()
	{
		name = null;
		stringValue = null;
		dateValue = null;
	}

	public QueryResultAttributeBean(String name, String value)
	{
		this.name = name;
		// FormAttribute decides whether the text is a date. If it is, only the Date is kept and
		// the original text is dropped, so exactly one of dateValue and stringValue is non-null.
		Date date = new FormAttribute(name, value, null, false, false, false, false).getDate();
		if (date != null)
		{
			dateValue = date;
			stringValue = null;
		}
		else
		{
			dateValue = null;
			stringValue = value;
		}
	}

	public String getName()
	{
		return name;
	}

	public String getValue()
	{
		if (dateValue != null)
		{
			// The returned text follows the current system format and can differ from the value
			// passed in.
			CsDateFormat format = new CsDateFormat(PTUtility.getSystemData().getAccentJavaFormat());
			return format.format(dateValue);
		}
		else
		{
			return stringValue;
		}

	}

	public String toString()
	{
		if (dateValue != null)
		{
			// This uses Date.toString rather than the system format that getValue uses.
			return dateValue.toString();
		}
		else
		{
			return stringValue;
		}
	}

}
