/*
 * Turns a directory bind failure into a typed authentication exception chosen by the "data"
 * sub-code in its message, reads one value of an attribute as text, and escapes text for use in a
 * search filter.
 */
package com.hcl.cm.ldap.client;

import javax.naming.AuthenticationException;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;

public class LdapUtil {

	/**
	 * Only the message text is inspected, and the returned exception always keeps ex as its cause;
	 * a null message would throw NullPointerException on the next line.
	 */
	static LdapAuthenticationException getLdapAuthenticationException(AuthenticationException ex)
			throws LdapAuthenticationException {

		// Rewrites ", data 775, " to ",data 775, " so both spacings match the checks below; the
		// comma after each code keeps ",data 5250," from matching 525.
		String exceptionText = ex.getMessage().replace(", data ", ",data ");
		/*
		 * "525 = user not found", "52e = invalid credentials",
		 * "530 = not permitted to logon at this time", "532 = password expired",
		 * "533 = account disabled", "701 = account expired",
		 * "773 = user must reset password", "775 = user account locked"
		 * 
		 */

		if (exceptionText.contains(",data 525,")) {
			return new LdapInvalidCredentialsException("Invalid username or password.", ex);
		} else if (exceptionText.contains(",data 52e,")) {
			return new LdapInvalidCredentialsException("Invalid username or password.", ex);
		} else if (exceptionText.contains(",data 530,")) {
			return new LdapAuthenticationException("Not permitted to logon at this time.", ex);
		} else if (exceptionText.contains(",data 532,")) {
			return new LdapPasswordExpiredException("Password expired.", ex);
		} else if (exceptionText.contains(",data 533,")) {
			return new LdapAuthenticationException("Account disabled.", ex);
		} else if (exceptionText.contains(",data 701,")) {
			return new LdapAuthenticationException("Account expired.", ex);
		} else if (exceptionText.contains(",data 773,")) {
			return new LdapPasswordResetException("User must reset password.", ex);
		} else if (exceptionText.contains(",data 775,")) {
			return new LdapAccountLockedException("User account locked.", ex);
		}

		// no account status identified
		return new LdapAuthenticationException("Unable to authenticate.", ex);
	}

	/**
	 * Gives null for a null attribute, a null value, or a NamingException (after printing its
	 * stack trace); otherwise the value's toString().
	 */
	public static String getStringAttributeValue(Attribute attr) {
		try {
			if (attr == null) {
				return null;
			}
			Object val = attr.get();
			return val == null ? null : val.toString();
		} catch (NamingException e) {
			e.printStackTrace();
		}
		return null;
	}

	// escapes LDAP filter special characters (RFC 4515) in an assertion value
	static String escapeFilterValue(String value) {
		if (value == null) {
			return null;
		}
		StringBuilder escaped = new StringBuilder();
		// Each special character becomes a backslash and two hex digits, so "a*(b)" becomes
		// "a\2a\28b\29"; the backslash itself is escaped so input backslashes are not read as
		// escapes.
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\':
				escaped.append("\\5c");
				break;
			case '*':
				escaped.append("\\2a");
				break;
			case '(':
				escaped.append("\\28");
				break;
			case ')':
				escaped.append("\\29");
				break;
			case '\0':
				escaped.append("\\00");
				break;
			default:
				escaped.append(c);
			}
		}
		return escaped.toString();
	}
}
