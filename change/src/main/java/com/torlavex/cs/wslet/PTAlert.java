/*
 * Produces JavaScript or HTML snippets that show the current ERROR_STATE text. The mode depends on
 * which control local parameter is present: an alert popup, an inline message with optional
 * truncation, a reload clock start, or an action-status flag. Every mode returns null when
 * PT_ERROR is missing or already fatal; an unknown mode records a general error on it. Escaped
 * "\n" sequences in the text become <BR> through RemoveReturns before the text is shown.
 */
package com.torlavex.cs.wslet;

import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import org.apache.log4j.Logger;

public class PTAlert extends Wslet
{
	static final Logger log = Logger.getLogger(PTAlert.class);

	protected String doRun()
	{
		final int CCM_ALERT_LENGHT = 50;
		String strMessage	= "";
		String trunMessage;
		PTError errors = (PTError) getGlobalParam("PT_ERROR");


		if(errors == null)
		{
			//Nothing to deliver.
			return null;
		}

		if(errors.isFatalError() == true)
		{
			return null;
		}

		// getControlType tests CCM_ALERT first, so it wins when several control parameters are
		// set.
		switch (getControlType())
		{
			case PTUtility.id_ALERT:
				String strText = (String)getGlobalParam("ERROR_STATE");
				if(strText == null)
				{
					strMessage = "var strMessage = \"\";"+PTUtility.Line_Separator;
					return strMessage;
				}

				boolean fBreaksOK = true;
				// NO_FORMATTING matters only together with NO_SHOW, where it keeps the "\n"
				// sequences unconverted.
				if( (String) getLocalParam("NO_FORMATTING") != null)
				{
					fBreaksOK = false;
				}

				// NO_SHOW only declares strMessage and does not display it.
				if( (String) getLocalParam("NO_SHOW") != null)
				{
					if(fBreaksOK)
					{
						strMessage = "var strMessage = unescape(\""+PTUtility.escape16(RemoveReturns(strText))+"\");"+PTUtility.Line_Separator;
					}
					else
					{
						strMessage = "var strMessage = unescape(\""+PTUtility.escape16(strText)+"\");"+PTUtility.Line_Separator;
					}
					return strMessage;

				}

				String strIconType = "2";
				// Any ALERT_ICON value other than "0", "1" or "2" falls back to "2".
				if( (String) getLocalParam( "ALERT_ICON" ) != null)
				{
					strIconType = (String) getLocalParam( "ALERT_ICON" );
					if(strIconType.compareTo("0") == 0)
					{
					}else if(strIconType.compareTo("1") == 0)
					{
					}else if(strIconType.compareTo("2") == 0)
					{
					}else{
						strIconType = "2";
					}
				}
				// With debug logging on, MessageBox is called instead of PTAlert and the icon type
				// is ignored.
				if(log.isDebugEnabled()){
					strMessage = "var strMessage = unescape(\""+PTUtility.escape16(RemoveReturns(strText))+"\");"+PTUtility.Line_Separator+"MessageBox(strMessage);";
				} else {
					strMessage = "var strMessage = unescape(\""+PTUtility.escape16(RemoveReturns(strText))+"\");"+PTUtility.Line_Separator+"PTAlert(strMessage,"+strIconType+");";
				}
				break;
			case PTUtility.id_MESSAGE:
				strText = (String)getGlobalParam("ERROR_STATE");
				if(strText == null)
				{
					strMessage = "";
					return strMessage;
				}

				if( (String) getLocalParam("NO_SHOW") != null)
				{
					strMessage = "";
					return strMessage;
				}

				strMessage = RemoveReturns(strText);

				if( (String) getLocalParam( "TRUNCATE" ) != null)
				{
					int truncateLength = -1;

					try
					{
						// A non-numeric TRUNCATE falls back to 50 characters.
						truncateLength = Integer.parseInt( (String) getLocalParam("TRUNCATE") );
					}
					catch(Exception e)
					{
						truncateLength = CCM_ALERT_LENGHT;
					}

					int breakPos = -1;
					// Example: "Disk full<BR>Retry" is cut at the first <BR>, giving "Disk full...
					// " plus the button. A message that ends in <BR> skips this branch and is cut
					// by length instead.
					breakPos = strMessage.indexOf("<BR>");
					if (breakPos != -1 && !strMessage.endsWith("<BR>"))
					{
						//first hard return found
						trunMessage = strMessage.substring(0, breakPos);
						strMessage = trunMessage;
						strMessage += "...  " + createMoreFunction();
					}
					else if (strMessage.length() > truncateLength)
					{
						trunMessage = strMessage.substring(0, truncateLength);
						strMessage = trunMessage;
						strMessage += "...  " + createMoreFunction();
					}
				}
				break;
			case PTUtility.id_RELOAD:
				strText = (String)getGlobalParam("ERROR_STATE");
				if(strText == null)
				{
					strMessage = "";
					return strMessage;
				}
				// Empty text falls through to the final return of the empty strMessage.
				if(strText.length() > 0)
				{
					strMessage = "StartClock();";
					return strMessage;
				}
				break;
			case PTUtility.id_ACTION_STATUS:
				String strActionStatus = (String)getGlobalParam("ACTION_STATUS_VALUE");
				// A missing value or "true" in any case gives true; any other value gives false.
				if(strActionStatus == null)
				{
					strMessage = "var action_status = true;"+PTUtility.Line_Separator;
					return strMessage;
				}
				else if( strActionStatus.equalsIgnoreCase("true") )
				{
					strMessage = "var action_status = true;"+PTUtility.Line_Separator;
					return strMessage;
				}
				else{
					strMessage = "var action_status = false;"+PTUtility.Line_Separator;
					return strMessage;
				}
			default:
				log.info("PTAlert: Invalid Action");
				errors.appendMessage("PTAlert Wslet Failure: Unknown Identifier");
				errors.setGeneralError();
				return null;
		}

		return strMessage;
	}

	/*
	 * Looks for local parameters that this Wslet knows about.
	 *
	 * @return int	Returns the control type ID.
	 */
	private int getControlType()
	{
		// Order of precedence: alert, action status, message, reload; no match gives -1, the
		// unknown mode.
		if( (String) getLocalParam( "CCM_ALERT" ) != null)
		{
			return PTUtility.id_ALERT;
		}else if( (String) getLocalParam( "ACTION_STATUS" ) != null)
		{
			return PTUtility.id_ACTION_STATUS;
		}else if( (String) getLocalParam( "CCM_MESSAGE" ) != null)
		{
			return PTUtility.id_MESSAGE;
		}else if( (String) getLocalParam( "CCM_RELOAD" ) != null)
		{
			return PTUtility.id_RELOAD;
		}
		else
		{
			return -1;
		}
	}

	private String RemoveReturns(String strText)
	{
		char ch ;
		int i = 0;
		int last = 0;
		int length;

		String strEdited = null;
		char[] chCR ;

		length = strText.length();
		// Each two-character "\n" becomes four characters, so the output is at most twice the
		// input and always fits this buffer.
		chCR = new char[length * 5];	//Make the edit array large enough due to the <BR> notation.
		for (i = 0; i < length;)
		{
			ch = strText.charAt(i);
			if (ch == '\\')
			{
				if (i + 1 < length)
				{
					if (strText.charAt(i + 1) == 'n')
					{
						if(i+1 != length) {
							chCR[last++] = '<';
							chCR[last++] = 'B';
							chCR[last++] = 'R';
							chCR[last++] = '>';
							i++;
						}
						i++;
						continue;
					}
					chCR[last++] = strText.charAt(i++);
				}
				else
				{
					chCR[last++] = strText.charAt(i++);
				}
			}
			else
			{
				chCR[last++] = strText.charAt(i++);
			}
		}
		// Unused buffer slots hold '\0', which trim strips along with surrounding whitespace.
		// Example: the 4 characters a, \, n, b become "a<BR>b".
		strEdited = new String(chCR);
		strEdited = strEdited.trim();

		return strEdited;
	}

	/**
	 * Creates the more function button - HTML code
	 * @return The more function button
	 */
	private String createMoreFunction()
	{
		// The MORE_FUNCTION parameter, when present, replaces the onclick handler moreFunction().
		StringBuilder HTML = new StringBuilder("");
		String moreFunctionButton = "moreFunction()";

		if( (String) getLocalParam("MORE_FUNCTION") != null)
		{
			moreFunctionButton = (String) getLocalParam("MORE_FUNCTION");
		}
		HTML.append("<BUTTON TYPE='button' ONCLICK='" + moreFunctionButton + "' TITLE='" + PTUtility.getSystemData().getResourceString("java0114") + "'>");
		HTML.append(PTUtility.getSystemData().getResourceString("more"));
		HTML.append("</BUTTON>");
		return HTML.toString();
	}
}
