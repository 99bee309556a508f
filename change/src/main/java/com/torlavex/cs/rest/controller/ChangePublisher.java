/*
 * Defines the OSLC publisher. Its title and identifier both come from the productName resource
 * string, and it has a fixed namespace URI and an icon URL joined onto the server's base URL.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.resources.Publisher;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.PTUtility;

/**
 * Definition of Change's OSLC publisher.
 * 
 * @version %full_filespec: ChangePublisher.java,2:java:W#1 %
 */
@Version("%full_filespec: ChangePublisher.java,2:java:W#1 %")
public class ChangePublisher extends Publisher {

	ChangePublisher() {
		super(PTUtility.getStringProvider().getResourceString("productName"),
				PTUtility.getStringProvider().getResourceString("productName"),
				"http://jazz.net/ns/cm/2.0/change#",
				PTUtility.joinUrl(PTUtility.getBaseUrl(), "trapeze", "RationalChange.ico").toString());
	}

}
