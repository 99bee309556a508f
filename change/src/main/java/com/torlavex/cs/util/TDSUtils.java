/*
 * Reads the directory service password policy into a PasswordPolicyParameters value and checks a
 * candidate password against it. validatePassword fetches the policy again on every call. Only
 * when syntax checking is on, it applies the length, unique, numeric, symbolic and repetition
 * rules in that order. It throws a TdsChangeException with a localized message at the first rule
 * broken. The per-user overload returns the policy only when that user may change their password.
 */
package com.torlavex.cs.util;

import com.torlavex.cs.ldap.PasswordPolicyParameters;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.ldap.TdsChangeException;
import com.torlavex.tds.common.TDSException;
import com.torlavex.tds.engine.ldap.jndi.PasswordPolicy;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

public class TDSUtils {

	private final static Logger log = Logger.getLogger(TDSUtils.class);
			
	public static PasswordPolicyParameters getPasswordPolicy(String userName) throws NamingException {
		// Stays null when the user may not change the password or when the check throws
		// TDSException, so callers must handle null; NamingException is declared and not caught
		// here.
		PasswordPolicyParameters passwordPolicyParams = null;									
		try {
			if (TDSService.canUserChangePassword(userName)) {			
				passwordPolicyParams = getPasswordPolicy();
			}
		} catch (TDSException e) {
			log.error("failed to find whether or not user can change password " + e);
		}		
		return passwordPolicyParams;		
	}
	
	
	
	public static PasswordPolicyParameters getPasswordPolicy() {
		PasswordPolicy passwordPolicy = TDSService.getPasswordPolicy();		
		PasswordPolicyParameters params = new PasswordPolicyParameters();
		params.setCheckPasswordSyntax(passwordPolicy.getPasswordCheckSyntax());
		params.setMaxCharRepetition(passwordPolicy.getPasswordMaxRepeatedChars());	
		params.setMinLength(passwordPolicy.getPasswordMinLength());
		params.setMinNumericChars(passwordPolicy.getPasswordMinNumbers());
		params.setMinSymbolicChars(passwordPolicy.getPasswordMinSymbols());
		params.setMinUniqueChars(passwordPolicy.getPasswordMinDiffChars());
		return params;
	}
	
	
    public static void validatePassword(String newPassword)  throws TdsChangeException {
		PasswordPolicyParameters passwordPolicyParams = getPasswordPolicy();
		if (passwordPolicyParams.isCheckPasswordSyntax()) {			
			//Min length
			if(newPassword.length() < passwordPolicyParams.getMinLength()){
				String[] args = { Integer.toString(newPassword.length()), Integer.toString(passwordPolicyParams.getMinLength())};			
				String errMsg = PTUtility.getSystemData().getResourceString("tdsPasswdPolicyErrorXMinLengthY",args);
				throw new TdsChangeException(errMsg);
			}
			//Unique
			int uniqueChars = findNumberOfUniqueChars(newPassword);
					
			if (uniqueChars < passwordPolicyParams.getMinUniqueChars()) {
				String[] args = { Integer.toString(uniqueChars), Integer.toString(passwordPolicyParams.getMinUniqueChars())};			
				String errMsg = PTUtility.getSystemData().getResourceString("tdsPasswdPolicyErrorXMinUniqueCharY",args);
				throw new TdsChangeException(errMsg);
			}
			//Numeric
			int numberOfNumericChars = newPassword.replaceAll("\\D", "").length();					
			if (numberOfNumericChars < passwordPolicyParams.getMinNumericChars()) {
				String[] args = { Integer.toString(numberOfNumericChars), Integer.toString(passwordPolicyParams.getMinNumericChars())};			
				String errMsg = PTUtility.getSystemData().getResourceString("tdsPasswdPolicyErrorXMinNumericCharY", args);
				throw new TdsChangeException(errMsg);
			}
			//Symbolic
			int numberOfSybolicChars = newPassword.replaceAll("[a-zA-Z0-9]", "").length();
			if (numberOfSybolicChars < passwordPolicyParams.getMinSymbolicChars()) {
				String[] args = { Integer.toString(numberOfSybolicChars), Integer.toString(passwordPolicyParams.getMinSymbolicChars())};			
				String errMsg = PTUtility.getSystemData().getResourceString("tdsPasswdPolicyErrorXMinSymbolicCharY", args);
				throw new TdsChangeException(errMsg);
			}	
			//Max repeat
			for(int i = 0; i < newPassword.length(); ++i){
				char c = newPassword.charAt(i);
				int numRepetition = getCharRepetition(c, newPassword);
				if(numRepetition > passwordPolicyParams.getMaxCharRepetition()){
					String errMsg = PTUtility.getSystemData().getResourceString("tdsPasswdPolicyErrorMaxCharRepetitionX", passwordPolicyParams.getMaxCharRepetition());
					throw new TdsChangeException(errMsg);
				}
			}
		}
	}
	/**
	 * Each pass removes every copy of the first remaining char and counts one: "aabc" becomes
	 * "bc", then "c", then "", three passes, result 3; empty input gives 0.
	 */
	private static int findNumberOfUniqueChars(String newPassword) {
		String remainingString = newPassword;		
		int uniqueChars = 0;
		while (remainingString.length() != 0) {
			char lastChar = remainingString.charAt(0);
			remainingString = remainingString.replace(String.valueOf(lastChar), "");
			uniqueChars++;
		}
		return uniqueChars;
	}
	private static int getCharRepetition(char c, String text) {
		int occurrence = 0;		
		for (int i = 0; i < text.length(); i++) {
			if (c == text.charAt(i)) {
				occurrence++;
			}
		}
		return occurrence;
	}
}
