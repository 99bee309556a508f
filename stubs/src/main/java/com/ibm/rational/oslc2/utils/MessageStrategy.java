/* Stand-in for the OSLC library the project was built against: only the members the project calls. */
package com.ibm.rational.oslc2.utils;

public interface MessageStrategy {
	String lookup(String key);
}
