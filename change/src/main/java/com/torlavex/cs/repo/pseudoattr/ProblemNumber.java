/*
 * Qualifies a loaded problem_number by prefixing the value of created_in and the database entry's
 * delimiter, when a delimiter is defined. getAttributesToLoadFromDb requests what this needs, and
 * the base class strips those the caller did not ask for once processImpl returns.
 */
package com.torlavex.cs.repo.pseudoattr;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.internal.services.types.DatabaseEntry;

import java.util.Arrays;
import java.util.List;

@Version("%full_filespec: ProblemNumber.java,3:java:W#1 %")
class ProblemNumber extends AbstractPseudoAttr
{
    private final String dcmDelim;

    ProblemNumber(DatabaseEntry entry)
    {
        this.dcmDelim = entry.getDcmDelimiter();
    }

    public List<String> getAttributesToLoadFromDb(List<String> attributes)
    {
        if (dcmDelim == null)
        {
            // Without a delimiter only name is requested; processImpl then does nothing beyond
            // adding a void placeholder.
            return injectTheseAttributes(attributes, Arrays.asList("name"));
        } else {
            return injectTheseAttributes(attributes,
                Arrays.asList("created_in", "problem_number"));
        }
    }

    public void processImpl(FormItem item)
    {
        FormAttribute taskAttr = item.getAttributeNoException("problem_number");
        if (taskAttr == null)
        {
            item.addAttribute(new FormAttribute("problem_number", "<void>", false));
            return;
        }

        if (dcmDelim == null)
        {
            return;
        }
    
        FormAttribute createdInAttr = item.getAttributeNoException("created_in");
        if (createdInAttr != null)
        {
            String problemValue = taskAttr.getValue();
            // A value that already holds the delimiter is kept, so an already qualified number is
            // not prefixed twice.
            if (problemValue.contains(dcmDelim))
            {
                return;
            }
    
            String createdInValue = createdInAttr.getValue();
            // With delimiter "#", created_in "dbA" and problem_number "12", this yields "dbA#12".
            String newProblem = createdInValue + dcmDelim + problemValue;
            taskAttr.setValue(newProblem);
        }
    }
}
