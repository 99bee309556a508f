/*
 * Qualifies a loaded task_number by prefixing the value of created_in and the database entry's
 * delimiter, when a delimiter is defined. getAttributesToLoadFromDb requests what this needs, and
 * the base class removes those the caller did not ask for after processImpl.
 */
package com.torlavex.cs.repo.pseudoattr;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.internal.services.types.DatabaseEntry;

import java.util.Arrays;
import java.util.List;

@Version("%full_filespec: TaskNumber.java,1:java:W#1 %")
class TaskNumber extends AbstractPseudoAttr
{
    private final String dcmDelim;

    TaskNumber(DatabaseEntry entry)
    {
        this.dcmDelim = entry.getDcmDelimiter();
    }

    public List<String> getAttributesToLoadFromDb(List<String> attributes)
    {
        if (dcmDelim == null)
        {
            return injectTheseAttributes(attributes, Arrays.asList("name"));
        } else {
            return injectTheseAttributes(attributes,
                Arrays.asList("created_in", "task_number"));
        }
    }

    protected void processImpl(FormItem item)
    {
        FormAttribute taskAttr = item.getAttributeNoException("task_number");
        // An item without task_number gets a void placeholder and is otherwise skipped.
        if (taskAttr == null)
        {
            item.addAttribute(new FormAttribute("task_number", "<void>", false));
            return;
        }

        if (dcmDelim == null)
        {
            return;
        }
    
        FormAttribute createdInAttr = item.getAttributeNoException("created_in");
        if (createdInAttr != null)
        {
            String taskValue = taskAttr.getValue();
            // A value already containing the delimiter is treated as qualified and kept, avoiding
            // a double prefix.
            if (taskValue.contains(dcmDelim))
            {
                return;
            }
    
            String createdInValue = createdInAttr.getValue();
            // For delimiter "/", created_in "projA" and task_number "7", the result is "projA/7".
            String newTask = createdInValue + dcmDelim + taskValue;
            taskAttr.setValue(newTask);
        }
    }
}
