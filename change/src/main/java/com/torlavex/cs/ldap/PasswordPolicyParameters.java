/*
 * Holds password-policy settings as plain mutable properties: a flag for whether syntax checking
 * applies, plus minimum length, minimum numeric, symbolic and unique character counts, and a
 * maximum character repetition count.
 */
package com.torlavex.cs.ldap;

/**
 * Parameters related to password policy
 *
 */
public class PasswordPolicyParameters {

	/**
	 * Until a setter runs, this flag is false and every int limit is 0. Setters store values
	 * exactly as given, with no range or consistency checks, so negative limits are kept as they
	 * are.
	 */
	private boolean checkPasswordSyntax;
	private int minLength;	
	private int minNumericChars;
	private int minSymbolicChars;	
	private int minUniqueChars;	
	private int maxCharRepetition;	
	
	public boolean isCheckPasswordSyntax() {
		return checkPasswordSyntax;
	}
	public void setCheckPasswordSyntax(boolean checkPasswordSyntax) {
		this.checkPasswordSyntax = checkPasswordSyntax;
	}
	public int getMaxCharRepetition() {
		return maxCharRepetition;
	}
	public void setMaxCharRepetition(int maxCharRepetition) {
		this.maxCharRepetition = maxCharRepetition;
	}
	public int getMinLength() {
		return minLength;
	}
	public void setMinLength(int minLength) {
		this.minLength = minLength;
	}
	public int getMinNumericChars() {
		return minNumericChars;
	}
	public void setMinNumericChars(int minNumericChars) {
		this.minNumericChars = minNumericChars;
	}
	public int getMinSymbolicChars() {
		return minSymbolicChars;
	}
	public void setMinSymbolicChars(int minSymbolicChars) {
		this.minSymbolicChars = minSymbolicChars;
	}
	public int getMinUniqueChars() {
		return minUniqueChars;
	}
	public void setMinUniqueChars(int minUniqueChars) {
		this.minUniqueChars = minUniqueChars;
	}	
}
