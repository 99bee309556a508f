package com.torlavex.cs.or;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.objreg.JEvent;
import com.torlavex.cm.jrfc.types.Acc_Generic;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.CV;

/**
 * Event raised when a task is removed from a change task (i.e. Unrelated).
 * 
 */
@Version("@(#) %full_filespec: TaskUnrelateEvent.java,5:java:W#1 %")
public class TaskUnrelateEvent implements OrEvent
{

    /**
     * UID that was generated for this class.
     */
    private static final long serialVersionUID = 1L;

    /**
     * The CV-id of the change task that was related.
     */
    private final int fromCvid;

    /**
     * The task-id of the task that is related.
     */
    private final String toTaskId;

    /**
     * Constructs an event.
     * 
     * @param toTaskId
     *            The TCT task-id of the task that was related.
     * @param fromCvid
     *            The cv id of the change task that contains the related task.
     * 
     */
    public TaskUnrelateEvent(int fromCvid, String toTaskId)
    {
        // The arguments are (cvid, task-id), the reverse of the sibling event constructors, so a
        // call copied from them will not compile as written.
        this.fromCvid = fromCvid;
        this.toTaskId = toTaskId;
    }

    @Override
    public JEvent toRfcEvent(String dbId)
    {
        String attr = "associated_task";

        StringBuilder sb = new StringBuilder(attr.length() + 7);
        // The direction is reversed from the other two events. Here the task's looked-up CV goes
        // into the payload text, and fromCvid is the event's target. Example:
        // "5678:associated_task".
        sb.append(TaskRelateEvent.getTaskCvid(dbId, toTaskId)).append(':').append(attr);
        try
        {
            // Code 33 here; the related and unrelated events use 34 and 35.
            return new JEvent(new Acc_Integer(33), new Acc_Generic(
                    new CV(fromCvid)), new Acc_Generic(new Acc_String(sb.toString())));
        }
        catch (CcmIOException ex)
        {
            // CcmIOException is checked and toRfcEvent declares none, so it is rethrown unchecked.
            throw new RuntimeException(ex);
        }
    }

    @Override
    public String toString()
    {
        return "unrelate " + fromCvid + " to task " + toTaskId;
    }

    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + fromCvid;
        // A null task-id hashes as 0 and equals only another null task-id.
        result = prime * result + ((toTaskId == null) ? 0 : toTaskId.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        if (this == obj) return true;
        if (obj == null) return false;
        if (getClass() != obj.getClass()) return false;
        TaskUnrelateEvent other = (TaskUnrelateEvent) obj;
        if (fromCvid != other.fromCvid) return false;
        if (toTaskId == null)
        {
            if (other.toTaskId != null) return false;
        }
        else if (!toTaskId.equals(other.toTaskId)) return false;
        return true;
    }
}
