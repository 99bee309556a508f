/*
 * Builds ACL rules and a default flag from a flat map of form parameters with indexed keys such as
 * rule0-access, rule0-permission, rule0-user0, rule0-attribute0 and rule0-value0. Each indexed
 * scan starts at 0 and stops at the first missing index.
 */
package com.torlavex.cs.acl;

import com.torlavex.cs.scripting.Attribute;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class AclWebExtractor {
	public static final String SCCS_ID = "@(#) %full_filespec: AclWebExtractor.java,3:java:W#1 %";

	/**
	 * With attribute0/value0 and attribute2/value2 present but index 1 absent, only one attribute
	 * is returned, because the scan stops at the gap.
	 */
	private static List extractAttributes(String rulePrefix, Map params) {
		List attrList = new ArrayList();
		String attrName;
		String attrValue;
		int index = 0;

		while (true) {
			attrName = (String) params.get(rulePrefix + "attribute" + index);
			attrValue = (String) params.get(rulePrefix + "value" + index);

			if ((attrName != null) && (attrValue != null)) {
				attrList.add(new Attribute(attrName, attrValue));
				index++;
			}
			else break;
		}

		return attrList;
	}

	/**
	 * Collects prefix+userN values; each value is stored as a group entry of the rule.
	 */
	private static List extractGroups(String rulePrefix, Map params) {
		List groupList = new ArrayList();
		String group;
		int index = 0;

		while (true) {
			group = (String) params.get(rulePrefix + "user" + index);

			if (group != null) {
				groupList.add(group);
				index++;
			}
			else break;
		}

		return groupList;
	}

	/**
	 * Only the exact text "allow" gives a granting default; a missing or differently cased value
	 * denies.
	 */
	public static boolean extractDefaultRule(Map params) {
		boolean defaultRule = false;

		if ("allow".equals((String) params.get("default_rule")))
			defaultRule = true;

		return defaultRule;
	}

	public static List extractRules(Map params) {
		int index = 0;
		List rules = new ArrayList();
		String prefix, access, permission;

		while (true) {
			prefix = "rule" + index + "-";
			access = (String) params.get(prefix + "access");
			permission = (String) params.get(prefix + "permission");

			// Both keys are required; the first index missing either one ends the scan, so rules
			// must be numbered consecutively from 0.
			if ((null != access) && (null != permission)) {
				boolean read  = false;
				boolean write = false;
				boolean grant = false;

				// Exact, case-sensitive matches; note the form uses "read-write", and any other
				// value leaves both flags false.
				if (permission.equals("read")) {
					read = true;
				} else if (permission.equals("write")) {
					write = true;
				} else if (permission.equals("read-write")) {
					write = true;
					read = true;
				}

				if (access.equals("allow"))
					grant = true;

				List groups = extractGroups(prefix, params);
				// Any value for prefix+all, even an empty one, makes the rule attribute-free and
				// ignores its attribute parameters.
				if (params.get(prefix + "all") != null) {
					rules.add(new Rule(Collections.EMPTY_LIST, groups, grant, read, write));
				} else {
					List attrs = extractAttributes(prefix, params);
					rules.add(new Rule(attrs, groups, grant, read, write));
				}
			} else {
				break;
			}

			index++;
		}

		return rules;
	}
}
