package com.torlavex.cs.wslet;

import com.torlavex.cs.acl.AclParser;
import com.torlavex.cs.acl.MalformedRuleException;
import com.torlavex.cs.acl.Rule;
import com.torlavex.cs.scripting.Attribute;
import com.torlavex.cs.util.PTUtility;

import java.util.List;
import java.util.ListIterator;

/**
 * Generates the ACL information as javascript.  Note that this wslet itself is generic enough that
 * it can be used to encapsulate any ACL type stored in AclParser derived classes into javascript.
 *
 * <p>The generated javascript consists of an array that represents an ACL.  The array contains at least
 * three key/value pairs: 'id', 'displayName', and 'defaultRule'.  The 'id' element specifies the ID of
 * the ACL.  The 'displayName' element specifies the name of the ACL.  The 'defaultRule'
 * element specifies the default rule of the ACL.  The 'defaultRule' will be one of either 'allow' or
 * 'deny'.</p>
 *
 * <p>Following the 'id', 'displayName', and 'defaultRule' elements of the array are the rules of the ACL.
 * Each rule is represented as an object.  The order of the rules in the exported javascript is the exact
 * same as that in the AclParser object.  Each rule object has the elements 'scope', 'access',
 * 'permission' and 'users'.  The 'access' element specifies whether the rule allows or denies access.
 * As was true with the 'defaultRule' element, 'access' will have a value of either 'allow' or 'deny'.
 * The 'permission' element is one of 'read', 'write' or 'read-write'.</p>
 *
 * <p>'scope' is an array of objects--the scope column of the ACL.  If the rule applies to all, it holds
 * a single object with 'matchAll' set to true.  Otherwise each object has an 'attribute' element that
 * specifies the attribute against which to match and a 'value' element that specifies the value against
 * which to match that attribute.</p>
 *
 * <p>Finally, each rule contains a 'users' string listing the groups, separated by a comma and a space,
 * to which the rule applies.  Rules that are malformed are left out.</p>
 *
 * <p>The input parameters to this wslet are ACL_ID (local or global) and JAVASCRIPT_IDENTIFIER.
 * JAVASCRIPT_IDENTIFIER denotes the javascript identifier that will be used to hold the ACL array
 * (note that java and javascript identifiers have the same naming conventions).</p>
 *
 * <p>The only alarming thing about the javascript produced by this wslet is that string variables that
 * will eventually be displayed to the user are escaped as UTF-16.  The javascript itself and the values
 * of non-string variables aren't escaped.  However, if you're looking in "View Source" and the ACL
 * appears to be mangled, it's probably not.  Instead, the likely culprit is a string you might not
 * expect to be a part of the ACL.  For example, say that a rule for allowing write access to a customer
 * attribute while the state is 'Received' is for the customer 'Acme &amp; Co'.  If that's the case,
 * then the ampersand will look as though it should be escaped to 'amp' in 'View Source'.  The browser
 * itself takes care of 'suppressing' the escape sequence.  In other words, the browser does something
 * akin to lr-trim and removes any junk that's "escaped twice."</p>
 */
public class GenAcl extends Wslet
{
	/**
	 * The platform line separator, so line endings in the generated script depend on the server
	 * OS.
	 */
	private static final String eol = System.getProperty("line.separator");
	private static final String ALLOW = "allow";
	private static final String DENY = "deny";

	@Override
	protected String doRun() throws WsletException
	{
		//  get the ACL id
		final String aclId;
		// The local ACL_ID wins whenever the key is present. A local key mapped to null therefore
		// yields null even if a global ACL_ID exists.
		if (getLocalParams().containsKey("ACL_ID"))
			aclId = (String) getLocalParam("ACL_ID");
		else
			aclId = (String) getGlobalParam("ACL_ID");


		if (null == aclId)
			throw new NullPointerException("missing aclId");

		// get the javascript identifier name
		final String identifier = (String) getLocalParam("JAVASCRIPT_IDENTIFIER");
		// The identifier is inserted into the script verbatim, so it must be a valid javascript
		// identifier.
		if (null == identifier)
			throw new NullPointerException("missing JAVASCRIPT_IDENTIFIER");

		// get the specific type of AclParser
		final AclParser acl = AclParser.forId(aclId);

		// now export the contents of the ACL as javascript
		final StringBuilder js = new StringBuilder();

		// parse the acl rules
		final List<Rule> rules = acl.getAcls();

		// create the acl object; string values are escaped so they cannot break out of the literal
		js.append("var " + identifier + " = new Array();");
		js.append(eol);
		// The id and display name are escaped with escape16 and decoded in the browser by
		// unescape. String.valueOf turns a null display name into "null".
		js.append(identifier + ".id = unescape('" + PTUtility.escape16(aclId) + "');");
		js.append(eol);
		js.append(identifier + ".displayName = unescape('"
				+ PTUtility.escape16(String.valueOf(acl.getDisplayName())) + "');");
		js.append(eol);
		String defaultRule = (acl.isDefaultGranting() ? ALLOW : DENY);
		// No escaping is needed because defaultRule is always one of the two constants.
		js.append(identifier + ".defaultRule = '" + defaultRule + "';");
		js.append(eol);

		// process the rules
		for (ListIterator<Rule> iter = rules.listIterator(); iter.hasNext();)
		{
			// The index is read before next(), so it is the rule's position in the full list.
			// Skipped rules leave holes: if rule 1 is malformed, the array has [0] and [2], and
			// [1] is undefined.
			final int i = iter.nextIndex();
			final Rule rule = iter.next();

			// create a javascript object to hold the rule
			try
			{
				// genRule builds each rule in its own builder and returns only when complete. A
				// MalformedRuleException thrown partway therefore leaves no partial rule in the
				// output.
				final String ruleJs = genRule(rule, identifier, i);
				js.append(ruleJs);
			}
			catch (MalformedRuleException e)
			{
				//  skip malformed rules and go on with the rest
				continue;
			}

		}

		final String response = js.toString();

		return response;
	}

	/**
	 * Emits one rule as assignments to identifier[i]. It throws MalformedRuleException when the
	 * rule has no read or write permission or no groups.
	 */
	private static String genRule(Rule rule, String identifier, int i)
			throws MalformedRuleException
	{
		final StringBuilder stringBuilder = new StringBuilder();

		final String ruleIdentifier = identifier + "[" + i + "]";

		// create a javascript object to hold the rule
		stringBuilder.append(ruleIdentifier);
		stringBuilder.append(" = new Object();");
		stringBuilder.append(eol);

		// there can be any number of attributes
		stringBuilder.append(ruleIdentifier);
		stringBuilder.append(".scope = new Array();");
		stringBuilder.append(eol);

		// if the rule applies to all...
		if (rule.appliesToAll())
		{
			// A match-all rule gets exactly one scope entry, flagged matchAll, and no attribute or
			// value.
			stringBuilder.append(ruleIdentifier);
			stringBuilder.append(".scope[0] = new Object();");
			stringBuilder.append(eol);

			stringBuilder.append(ruleIdentifier);
			stringBuilder.append(".scope[0].matchAll = true;");
			stringBuilder.append(eol);
		}

		// process the attributes one by one
		else
		{
			for (ListIterator<Attribute> iterator2 = rule.getAttributes().listIterator();
					iterator2.hasNext();)
			{
				// Each scope entry's index is the attribute's position in the rule, so scope
				// indices are dense from 0.
				final int attrCount = iterator2.nextIndex();
				final Attribute attr = iterator2.next();

				stringBuilder.append(ruleIdentifier);
				stringBuilder.append(".scope[" + attrCount + "] = new Object();");
				stringBuilder.append(eol);

				// escape the attribute and attribute value as utf-16
				final String attrName = PTUtility.escape16(attr.getName());
				stringBuilder.append(ruleIdentifier);
				stringBuilder.append(".scope[" + attrCount + "].attribute = unescape('" + attrName + "');");
				stringBuilder.append(eol);

				final String attrValue = PTUtility.escape16(attr.getValue());
				stringBuilder.append(ruleIdentifier);
				stringBuilder.append(".scope[" + attrCount + "].value = unescape('" + attrValue + "');");
				stringBuilder.append(eol);
			}
		}

		// write the access setting out
		String access = (rule.isGranting() ? ALLOW : DENY);
		stringBuilder.append(ruleIdentifier);
		stringBuilder.append(".access = '" + access + "';");
		stringBuilder.append(eol);

		// The permission and users checks run after scope and access have been written. This is
		// harmless only because the builder is discarded when they throw.
		final String permissions = getPermissionString(rule);
		stringBuilder.append(ruleIdentifier);
		stringBuilder.append(".permission = '" + permissions + "';");
		stringBuilder.append(eol);

		// export the list of users
		final String users = getUsersString(rule);
		stringBuilder.append(ruleIdentifier);
		// The groups joined with ", " are escaped as a single string, so the browser sees one
		// comma-separated list.
		stringBuilder.append(".users = unescape('" + PTUtility.escape16(users) + "');");
		stringBuilder.append(eol);

		// write it all out
		return stringBuilder.toString();
	}

	private static String getUsersString(Rule rule) throws MalformedRuleException
	{
		// a rule without groups is malformed
		final String users;

		// A rule with no groups is malformed, and doRun drops it.
		if (rule.getGroups().isEmpty())
		{
			throw new MalformedRuleException("no users or groups");
		}

		else
		{
			// the groups are delimited with a comma and a space
			final String delim = ", ";

			// use the join utility
			users = PTUtility.join(rule.getGroups(), delim);
		}
		return users;
	}

	private static String getPermissionString(Rule rule) throws MalformedRuleException
	{
		// determine the permissions and export them
		final String pString;
		// All four readable/writable combinations are covered. Neither flag set means the rule is
		// malformed.
		if (rule.readable() && !rule.writable())
		{
			pString = "read";
		}
		else if (!rule.readable() && rule.writable())
		{
			pString = "write";
		}
		else if (rule.readable() && rule.writable())
		{
			pString = "read-write";
		}
		else
		{
			// neither readable nor writable
			throw new MalformedRuleException("invalid permissions");
		}
		return pString;
	}
}
