package com.torlavex.cs.or;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.objreg.JEvent;
import com.torlavex.cm.jrfc.types.Acc_Generic;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.CV;

/**
 * Posted when a task is removed from a change task.
 * 
 */
@Version("@(#) %full_filespec: TaskUnrelatedEvent.java,2:java:W#1 %")
public class TaskUnrelatedEvent implements OrEvent
{

    /**
     * Serial UID
     */
    private static final long serialVersionUID = 1L;

    /**
     * The CV-id of the change task that is now unrelated.
     */
    private final int fromCvid;

    /**
     * The task-id of the task that was unrelated.
     */
    private final String toTaskId;

    /**
     * Constructs an event.
     * 
     * @param toTaskId
     *            The TCT task-id of the task that was unrelated.
     * @param fromCvid
     *            The cv id of the change task that no longer contains the
     *            unrelated task.
     * 
     */
    public TaskUnrelatedEvent(String toTaskId, int fromCvid)
    {
        this.toTaskId = toTaskId;
        this.fromCvid = fromCvid;
    }

    @Override
    public JEvent toRfcEvent(String dbId)
    {
        // As with the related event, the target is the task's CV, and fromCvid goes into the
        // payload text.
        int cvid = TaskRelateEvent.getTaskCvid(dbId, toTaskId);

        // The attribute name is the same one used by the related event, so the event code alone
        // tells them apart.
        String attr = "associated_task";

        StringBuilder sb = new StringBuilder(attr.length() + 7);
        sb.append(fromCvid).append(':').append(attr);
        try
        {
            // Code 35; code 33 belongs to TaskUnrelateEvent, which builds the same payload from
            // the opposite side.
            return new JEvent(new Acc_Integer(35), new Acc_Generic(
                    new CV(cvid)), new Acc_Generic(new Acc_String(sb.toString())));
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
        return "unrelated task " + toTaskId + " from " + fromCvid;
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
        TaskUnrelatedEvent other = (TaskUnrelatedEvent) obj;
        if (fromCvid != other.fromCvid) return false;
        if (toTaskId == null)
        {
            if (other.toTaskId != null) return false;
        }
        else if (!toTaskId.equals(other.toTaskId)) return false;
        return true;
    }
}
