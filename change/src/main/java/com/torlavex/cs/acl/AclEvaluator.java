package com.torlavex.cs.acl;

import com.torlavex.cs.api.User;
import com.torlavex.cs.scripting.Attribute;
import com.torlavex.cs.scripting.ScriptingObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Sets the readable or writable flag of scripting objects from an ordered list of rules.
 */
public class AclEvaluator
{
  public static final String EVERYONE = "{everyone}";
  public static final String SUBSTITUTION = "{substitution}";
  public static final int SUBS_LENGTH = SUBSTITUTION.length();

  public User user;

  /**
   * Rules are tried in list order, and each matching rule overwrites the flag. A matching deny
   * stops the scan, so a later grant cannot undo it. Objects that no rule matches get the default.
   * The user is stored here for doesUserHaveMachingGroup.
   */
  public void evaluate(AclInfoBean acls)
  {
    user = acls.getUser();
    List<Rule> rules = acls.getAcls();
    List<ScriptingObject> objects = acls.getObjects();

    for (ScriptingObject object : objects)
    {
      boolean ruleNumberMatch = false; // tracks if any rule was relevant.

      for (Rule rule : rules)
      {
        // Skips rules that do not cover the permission being evaluated.
        if (acls.isForReadSecurity() && !rule.readable() || !acls.isForReadSecurity() && !rule.writable())
          continue;

        if (isRuleRelevant(object, rule))
        {
          ruleNumberMatch = true;
          setScriptingObjectsReadWriteValue(object, acls.isForReadSecurity(), rule.isGranting());

          // A deny rule always takes precedence. If we were denied, we
          // escape out of the rule matching altogether.
          if (!rule.isGranting())
            break;
        }
      }

      if (!ruleNumberMatch)
        setScriptingObjectsReadWriteValue(object, acls.isForReadSecurity(), acls.isDefaultIsGrant());
    }
  }

  public void setScriptingObjectsReadWriteValue(ScriptingObject sobject, boolean forReadSecurity, boolean value)
  {
    if (forReadSecurity)
      sobject.setReadable(value);
    else
      sobject.setWritable(value);
  }

  public boolean isRuleRelevant(ScriptingObject sobject, Rule rule)
  {
    List<Attribute> ruleAttrs = rule.getAttributes();
    // Stays empty unless a rule attribute contains the substitution tag. It is then used to expand
    // the groups.
    String substitutionType = "";

    if (!rule.appliesToAll())
    {
      // A rule doesn't apply if the sobject lacks one of its attributes.
      for (Attribute ruleAttr : ruleAttrs)
      {
        String ruleAttrName = ruleAttr.getName();
        if (!sobject.doesAttributeExist(ruleAttrName))
          return false;

        Attribute sobjectAttr = sobject.getAttribute(ruleAttrName);

        // This is where we evaluate substitution tags. A substitution
        // tag was provided in the acl file (index >= 0). The
        // substitution will be ultimately appended for comparison against the
        // group(s).
        String ruleVal = ruleAttr.getValue();
        int index = ruleVal.indexOf(SUBSTITUTION);
        if (index >= 0)
        {
          // A value that is only the tag appends the object's whole value, so several such
          // attributes concatenate.
          if (ruleVal.equals(SUBSTITUTION))
            substitutionType += sobjectAttr.getValue();
          else
          {
            // split at the substitution tag
            String beforeSubsToken = ruleVal.substring(0, index);
            // For example, rule value "team-{substitution}-dev" and object value "team-alpha-dev"
            // give jj 5, nn 10 and the substitution "alpha".
            String afterSubsToken = ruleVal.substring(index + SUBS_LENGTH);
            // get the value of the attribute from the scripting object
            String sobjVal = sobjectAttr.getValue();

            // We don't have a substitution match
            if (!sobjVal.startsWith(beforeSubsToken) || !sobjVal.endsWith(afterSubsToken))
              return false;

            // attempt to cut the string of characters at the substitution tag out.
            int jj = sobjVal.indexOf(beforeSubsToken) + beforeSubsToken.length();
            int nn = sobjVal.lastIndexOf(afterSubsToken);
            if (jj == -1)
              jj = 0;
            if (nn == -1)
              nn = sobjVal.length();

            // A tag embedded in text replaces, rather than extends, any substitution gathered so
            // far.
            substitutionType = sobjVal.substring(jj, nn);
          }
        }
        else
        {
          if (!ruleAttr.getValue().equals(sobjectAttr.getValue()))
            return false;
        }
      }
    }
    // Either we matched all the attributes or we matched everything needed to
    // know the user matches a group defined in the rule.
    return doesUserHaveMachingGroup(new ArrayList<String>(rule.getGroups()), substitutionType);
  }

  /**
   * Appends expanded names to ruleGroups. isRuleRelevant passes a copy, so the rule's own group
   * list is not changed.
   */
  public boolean doesUserHaveMachingGroup(List<String> ruleGroups, String substitutionType)
  {
    // it is a fast, simple way of applying a rule that should affect everyone
    // in the database.
    if (ruleGroups.contains(EVERYONE))
      return true;

    // if we have a substitution value, perform that substitution on any rule
    // matching.
    if (substitutionType.length() != 0)
    {
      // The size is taken before the loop, so appended names are not scanned again. For example,
      // "{substitution}-leads" with "alpha" adds "alpha-leads".
      int size = ruleGroups.size();
      for (int ii = 0; ii < size; ii ++)
      {
        String group = ruleGroups.get(ii);
        int index = group.indexOf(SUBSTITUTION);
        if (index >= 0)
        {
          String part = group.substring(0, index);
          String nextPart = group.substring(index + SUBS_LENGTH);

          ruleGroups.add(part + substitutionType + nextPart);
        }
      }
    }

    // Requires user to have been set by evaluate.
    if (ruleGroups.contains(user.getUserName()))
      return true; // well we found a match .. that means we happen to be talking to an individual that was identified in the group listing.

    // take the time to test each group.
    for (String group : ruleGroups)
      if (user.isGroupMember(group))
        return true;

    return false;
  }
}
