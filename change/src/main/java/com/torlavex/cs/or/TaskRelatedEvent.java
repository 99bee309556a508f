package com.torlavex.cs.or;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.errorapi.CcmIOException;
import com.torlavex.cm.jrfc.objreg.JEvent;
import com.torlavex.cm.jrfc.types.Acc_Generic;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.CV;

/**
 * Event generated when a task is added to a change task.
 * 
 */
@Version("@(#) %full_filespec: TaskRelatedEvent.java,2:java:W#1 %")
public class TaskRelatedEvent implements OrEvent
{

    /**
     * Serial UID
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
    public TaskRelatedEvent(String toTaskId, int fromCvid)
    {
        // Both fields take part in equals and hashCode, so events for the same pair compare equal.
        this.toTaskId = toTaskId;
        this.fromCvid = fromCvid;
    }

    @Override
    public JEvent toRfcEvent(String dbId)
    {
        // The event is sent to the related task's CV, resolved from its task-id in the given
        // database; fromCvid only goes into the payload text.
        int cvid = TaskRelateEvent.getTaskCvid(dbId, toTaskId);

        String attr = "associated_task";

        // The capacity is only a sizing hint: 15 characters for the attribute plus 7 for the cvid
        // and colon. A longer cvid just makes the builder grow. Example: "1234:associated_task".
        StringBuilder sb = new StringBuilder(attr.length() + 7);
        sb.append(fromCvid).append(':').append(attr);
        try
        {
            // This event uses code 34; the two unrelate events use 33 and 35 with the same payload
            // shape.
            return new JEvent(new Acc_Integer(34),
                    new Acc_Generic(new CV(cvid)), new Acc_Generic(new Acc_String(
                            sb.toString())));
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
        return "related task " + toTaskId + " from " + fromCvid;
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
        TaskRelatedEvent other = (TaskRelatedEvent) obj;
        if (fromCvid != other.fromCvid) return false;
        if (toTaskId == null)
        {
            if (other.toTaskId != null) return false;
        }
        else if (!toTaskId.equals(other.toTaskId)) return false;
        return true;
    }
}
