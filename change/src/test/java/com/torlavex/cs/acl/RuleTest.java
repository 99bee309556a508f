/*
 * Checks that Rule equality depends on the set of attribute name/value pairs. Two rules that list
 * the same pairs in a different order are equal and have equal hash codes. A rule with one changed
 * value is not equal.
 */
package com.torlavex.cs.acl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torlavex.cs.scripting.Attribute;

import java.util.Arrays;

import org.junit.Test;

public class RuleTest
{
    /** Saved and edited ACL rules are compared by their attribute name/value pairs, in any order. */
    @Test
    public void rulesWithTheSameAttributesAreEqual()
    {
        Rule rule = new Rule(Arrays.asList(new Attribute("crstatus", "entered"), new Attribute("severity", "high")),
                             Arrays.asList("dev"), true, true, false);
        Rule sameInOtherOrder = new Rule(Arrays.asList(new Attribute("severity", "high"), new Attribute("crstatus", "entered")),
                                         Arrays.asList("dev"), true, true, false);
        Rule otherValue = new Rule(Arrays.asList(new Attribute("crstatus", "entered"), new Attribute("severity", "low")),
                                   Arrays.asList("dev"), true, true, false);

        assertEquals(rule, sameInOtherOrder);
        // Equal rules must share a hash code, or hashed collections would keep both copies; the
        // two orders must therefore hash the same.
        assertEquals(rule.hashCode(), sameInOtherOrder.hashCode());
        assertFalse(rule.equals(otherValue));
    }
}
