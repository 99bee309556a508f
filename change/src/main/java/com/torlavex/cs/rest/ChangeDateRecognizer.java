/*
 * Tells date handling code whether a named parameter holds a date by looking up that attribute's
 * definition in the service's process on each call; the date and time types both count as dates.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.oslc2.utils.DateRecognizer;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.lifecycle.ProcessService;

@Version( {"%full_filespec: ChangeDateRecognizer.java,1:java:W#1 %" } )
public class ChangeDateRecognizer implements DateRecognizer {

	private final ProcessService processService;
	
	ChangeDateRecognizer(ProcessService processService) {
		this.processService = processService;
	}
	
	public boolean isDate(String parameterName) {
		String attrType = processService.getProcess().getAttributeDef(parameterName).getType();
		return "date".equals(attrType) || "time".equals(attrType);
	}


}
