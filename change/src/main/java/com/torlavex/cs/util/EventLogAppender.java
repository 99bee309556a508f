package com.torlavex.cs.util;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Layout;
import org.apache.log4j.spi.LoggingEvent;

/**
 * An Appender that writes messages formatted by its layout
 * to the event log through PTUtility.logMessage.
 */
public class EventLogAppender extends AppenderSkeleton
{
	static final public String SCCS_ID = "@(#) %full_filespec: EventLogAppender.java,5:java:W#2 %";

	public EventLogAppender()
	{}

	/**
	 *  This Appender puts out messages formatted by its layout.
	 */
	public boolean requiresLayout()
	{
		return true;
	}

	/**
	 * Writes each formatted event through PTUtility.logMessage.
	 */
	protected void append(LoggingEvent event)
	{
		// If no layout was set then just return.
		Layout l;
		// Events logged before a layout is set are dropped, not written unformatted.
		if (null == (l = this.getLayout()))
		{
			return;
		}

		// Write the formatted message to the event log
		PTUtility.logMessage(l.format(event));
	}

	/**
	 * Sets the layout used to format the messages.
	 */
	@Override
	public void setLayout(Layout layout)
	{
		super.setLayout(layout);
	}

	public void close()
	{}
}
