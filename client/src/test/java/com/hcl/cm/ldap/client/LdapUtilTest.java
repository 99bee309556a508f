/*
 * Checks that each directory sub-code in an authentication message maps to its own exception type
 * and text, with the original exception kept as cause.
 */
package com.hcl.cm.ldap.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import javax.naming.AuthenticationException;

import org.junit.Test;

public class LdapUtilTest {

	/**
	 * The data fragment sits just before "v1db1", so each case must bring its own commas, as the
	 * real message does.
	 */
	private static LdapAuthenticationException map(String data) throws Exception {
		AuthenticationException cause = new AuthenticationException(
				"[LDAP: error code 49 - 80090308: LdapErr: DSID-0C0903A9, comment: AcceptSecurityContext error" + data
						+ "v1db1 ]");
		LdapAuthenticationException mapped = LdapUtil.getLdapAuthenticationException(cause);
		// assertSame requires the very exception passed in as cause.
		assertSame(cause, mapped.getCause());
		return mapped;
	}

	@Test
	public void directoryErrorCodesBecomeTheirExceptionTypes() throws Exception {
		// Rows hold fragment, expected class and expected message; the ", data 775, " row covers
		// the spaced form the mapper normalizes, and 999 the fallback.
		Object[][] cases = {
				{ ",data 525,", LdapInvalidCredentialsException.class, "Invalid username or password." },
				{ ",data 52e,", LdapInvalidCredentialsException.class, "Invalid username or password." },
				{ ",data 530,", LdapAuthenticationException.class, "Not permitted to logon at this time." },
				{ ",data 532,", LdapPasswordExpiredException.class, "Password expired." },
				{ ",data 533,", LdapAuthenticationException.class, "Account disabled." },
				{ ",data 701,", LdapAuthenticationException.class, "Account expired." },
				{ ",data 773,", LdapPasswordResetException.class, "User must reset password." },
				{ ",data 775,", LdapAccountLockedException.class, "User account locked." },
				{ ", data 775, ", LdapAccountLockedException.class, "User account locked." },
				{ ",data 999,", LdapAuthenticationException.class, "Unable to authenticate." } };
		for (Object[] c : cases) {
			LdapAuthenticationException mapped = map((String) c[0]);
			// Exact class equality means a subclass fails the test, so 530, 533 and 701 must be
			// plain LdapAuthenticationException; the fragment names the failing case.
			assertEquals((String) c[0], c[1], mapped.getClass());
			assertEquals((String) c[0], c[2], mapped.getMessage());
		}
	}
}
