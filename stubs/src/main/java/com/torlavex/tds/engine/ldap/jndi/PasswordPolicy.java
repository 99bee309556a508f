/*
 * Stand-in for the directory (TDS/RDS) client library's com.torlavex.tds.engine.ldap.jndi.PasswordPolicy: the
 * directory's password policy, read by TDSManager.getPasswordPolicy from the settings entry.
 */
package com.torlavex.tds.engine.ldap.jndi;

public class PasswordPolicy {

	private final boolean checkSyntax;
	private final int maxRepeatedChars;
	private final int minLength;
	private final int minNumbers;
	private final int minSymbols;
	private final int minDiffChars;

	PasswordPolicy(boolean checkSyntax, int maxRepeatedChars, int minLength, int minNumbers, int minSymbols, int minDiffChars) {
		this.checkSyntax = checkSyntax;
		this.maxRepeatedChars = maxRepeatedChars;
		this.minLength = minLength;
		this.minNumbers = minNumbers;
		this.minSymbols = minSymbols;
		this.minDiffChars = minDiffChars;
	}

	public boolean getPasswordCheckSyntax() {
		return checkSyntax;
	}

	public int getPasswordMaxRepeatedChars() {
		return maxRepeatedChars;
	}

	public int getPasswordMinLength() {
		return minLength;
	}

	public int getPasswordMinNumbers() {
		return minNumbers;
	}

	public int getPasswordMinSymbols() {
		return minSymbols;
	}

	public int getPasswordMinDiffChars() {
		return minDiffChars;
	}

	/** The first rule the password breaks, or null when it keeps them all (or syntax checking is off). */
	String violation(String password) {
		if (!checkSyntax) {
			return null;
		}
		if (password.length() < minLength) {
			return "The password must have at least " + minLength + " characters.";
		}
		int digits = 0;
		int symbols = 0;
		StringBuilder distinct = new StringBuilder();
		for (int i = 0; i < password.length(); i++) {
			char c = password.charAt(i);
			if (Character.isDigit(c)) {
				digits++;
			}
			else if (!Character.isLetter(c)) {
				symbols++;
			}
			if (distinct.indexOf(String.valueOf(c)) < 0) {
				distinct.append(c);
			}
			int repeated = 0;
			for (int j = 0; j < password.length(); j++) {
				if (password.charAt(j) == c) {
					repeated++;
				}
			}
			if (maxRepeatedChars > 0 && repeated > maxRepeatedChars) {
				return "A character may be used at most " + maxRepeatedChars + " times.";
			}
		}
		if (distinct.length() < minDiffChars) {
			return "The password must have at least " + minDiffChars + " different characters.";
		}
		if (digits < minNumbers) {
			return "The password must have at least " + minNumbers + " digits.";
		}
		if (symbols < minSymbols) {
			return "The password must have at least " + minSymbols + " symbols.";
		}
		return null;
	}
}
