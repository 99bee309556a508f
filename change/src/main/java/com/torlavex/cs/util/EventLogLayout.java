/*
 * Formats a log4j event as one text entry: the level name and ": " come before the rendered
 * message unless the level is INFO. An attached throwable's stack trace lines follow, each ended
 * by the platform line separator. ignoresThrowable returns false, so this layout writes the trace
 * itself.
 */
package com.torlavex.cs.util;

import org.apache.log4j.Layout;
import org.apache.log4j.Level;
import org.apache.log4j.spi.LoggingEvent;
import org.apache.log4j.spi.ThrowableInformation;

/**
 * Event log message layout
 */
public class EventLogLayout extends Layout
{
	static final public String
	    SCCS_ID                 = "@(#) %full_filespec: EventLogLayout.java,5:java:W#2 %";

	private static final String eol = System.getProperty("line.separator");

	public void activateOptions()
	{}

	public boolean ignoresThrowable()
	{ return false; }

	@Override
	public String format(LoggingEvent event)
	{
		StringBuilder sb = new StringBuilder();
		ThrowableInformation errInfo = event.getThrowableInformation();
		Level level = event.getLevel();

		// If the level is not info then print the level name.
		if (event.getLevel() != Level.INFO)
		{
			sb.append(level.toString());
			sb.append(": ");
		}

		sb.append(event.getRenderedMessage());

		if (errInfo != null)
		{
			sb.append(eol);
			// The first trace line follows this label on the same line, so there is no break after
			// it.
			sb.append("Stack trace: ");
			String text[] = errInfo.getThrowableStrRep();
			for (String line : text)
			{
				sb.append(line);
				sb.append(eol);
			}
		}

		return sb.toString();
	}
}
