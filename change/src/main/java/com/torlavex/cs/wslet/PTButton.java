package com.torlavex.cs.wslet;

import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import org.apache.log4j.Logger;

public class PTButton extends Wslet
{
	static final Logger log = Logger.getLogger(PTButton.class);

	/**
	 * Produces no markup. Returns null when PT_ERROR is absent or fatal, otherwise an empty
	 * string. Only CCM_BUTTON is recognised.
	 */
	protected String doRun()
	{
		String strResult = "";

		PTError errors = (PTError)getGlobalParam("PT_ERROR");
		if(errors == null)
		{
			//Nothing to deliver.
			return null;
		}

		if(errors.isFatalError() == true)
		{
			return null;
		}

		switch (getControlType())
		{
		case PTUtility.id_BUTTON:
			break;
		default:
			log.info("PTButton: Invalid Action");
		}

		if(errors.isFatalError() == true)
		{
			errors.appendMessage("PTButton Wslet Failure");
			errors.setGeneralError();
			return null;
		}

		return strResult;
	}

	/*
	 * Looks for local parameters that this Wslet knows about.
	 *
	 * @return int	Returns the control type ID.
	 */
	private int getControlType()
	{
		if( (String) getLocalParam( "CCM_BUTTON" ) != null)
		{
			return PTUtility.id_BUTTON;
		}
		else
		{
			return -1;
		}
	}
}
