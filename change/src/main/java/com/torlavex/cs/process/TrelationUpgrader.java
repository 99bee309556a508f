/*
 * Converts legacy transition-relation trigger texts into replacement trigger lines during a
 * process upgrade. The constructor fills two fixed tables: texts that are dropped outright, and
 * texts that map to a known replacement line. getReplacementTriggers starts from the transition's
 * new triggers and appends a replacement for each old trigger. Dropped texts, and replacements
 * already among the new triggers, are skipped. A text found in neither table becomes a call to a
 * warning script and adds a message to the shared ProcessUpgradeWarnings object.
 */
package com.torlavex.cs.process;

import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class TrelationUpgrader
{
    public static final String SCCS_ID = "@(#) %full_filespec: TrelationUpgrader.java,8:java:W#1 %";

    /**
     * Script named in the fallback line that is built for any trigger text found in neither table.
     */
    public static final String UNKNOWN_TRELATION_TRIGGER = "warn_about_missing_trelation.js";

    /**
     * Trigger texts discarded with no replacement and no warning. They are matched exactly against
     * the trimmed old trigger text.
     */
    private final Set<String> obsolete = new HashSet<String>();
    /**
     * Maps an exact, case-sensitive old trigger text to its full replacement line. For example,
     * "Check all child problems terminal" only matches with that exact casing.
     */
    private final Map<String, String> upgradeable = new HashMap<String, String>();

    private final ProcessUpgradeWarnings warnings;

    /**
     * Package-private constructor. The given warnings object receives one message for each unknown
     * trigger text looked up through this instance.
     */
    TrelationUpgrader(ProcessUpgradeWarnings warnings)
    {
        this.warnings = warnings;

        String[] optionalStrings = { "set associated task resolver", "set associated task priority",
                "set associated task release", "set associated task modifiable_in", "set associated task status"
        };

        obsolete.addAll(Arrays.asList(optionalStrings));

        upgradeable.put("update modifiable non-completed associated task",
                "bsf copy_attributes_to_associated_tasks.js resolver -ifnotstate completed excluded deleted");

        upgradeable.put("update modifiable deferred associated task",
                "bsf transition_associated_tasks.js task_assigned -ifstate task_deferred");

        upgradeable.put("Check all child problems terminal",
                "verify: bsf verify_related_change_request_states.js child_problem "
                        + "probreject duplicate concluded obsolete");

        upgradeable.put("verify associated tasks are completed",
                "verify: bsf verify_associated_task_states.js completed excluded deleted");

        upgradeable.put("create duplicate relationship", "bsf create_relationship.js duplicate -from _DUPLICATE");

        // The %problem_number and %problem_synopsis tokens are stored literally; nothing in this
        // class substitutes them.
        upgradeable.put("create associated task for rework",
                "bsf create_associated_task.js \"" + "(rework) See CR %problem_number: %problem_synopsis" + "\"");

        upgradeable.put("create associated task", "bsf create_associated_task.js \"See CR %problem_number: "
                + "%problem_synopsis" + "\"");

        upgradeable.put("delete modifiable associated tasks", "bsf transition_associated_tasks.js deleted");

        upgradeable.put("defer modifiable associated tasks", "bsf transition_associated_tasks.js task_deferred");

    }

    private boolean isObsolete(String triggerText)
    {
        return obsolete.contains(triggerText);
    }

    /**
     * Returns the mapped line when there is one; otherwise it records a warning and builds a
     * fallback. For example, the text say "hi" becomes bsf warn_about_missing_trelation.js "say
     * ''hi''". Each inner double quote is replaced by two single quotes, so the whole text stays
     * one quoted argument when ArgParser splits the line.
     */
    private String getOneReplacementTrigger(String triggerText, String transitionName)
    {
        String replacement = upgradeable.get(triggerText);

        if (replacement != null)
        {
            return replacement;
        }

        warnings.addTrelationWarning(PTUtility.getStringProvider().getResourceString("trelationXForTransitionXWarning",
                triggerText, transitionName));
        return "bsf " + UNKNOWN_TRELATION_TRIGGER + " \"" + triggerText.replace("\"", "''") + "\"";
    }

    /**
     * Trace with newTriggers [A] and old lines ["  ", "set associated task status", "create
     * associated task"]: the result is [A, "", the create_associated_task.js line]. Only
     * newTriggers is checked for duplicates, so two old texts with the same replacement both
     * append it.
     */
    List<String> getReplacementTriggers(String transitionName, List<String> oldTriggers,
            List<String> newTriggers)
    {
        // The result starts as a copy, so the caller's newTriggers list is not modified by the
        // adds below.
        List<String> replacementTriggers = new ArrayList<String>(newTriggers);

        for (String trigger : oldTriggers)
        {
            trigger = trigger.trim();
            if (trigger.equals(""))
            {
                // A blank old line is kept in place as an empty entry rather than being dropped.
                replacementTriggers.add("");
            }
            else
            {
                if (isObsolete(trigger))
                {
                    continue;
                }

                String oneReplacementTrigger = getOneReplacementTrigger(trigger, transitionName);
                if (!newTriggers.contains(oneReplacementTrigger))
                {
                    replacementTriggers.add(oneReplacementTrigger);
                }
            }
        }

        return replacementTriggers;
    }

}
