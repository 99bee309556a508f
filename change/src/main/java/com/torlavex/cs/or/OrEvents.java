package com.torlavex.cs.or;

import com.torlavex.cm.annotations.Version;

import java.util.Collection;

/**
 * Interface for sending object registrar events to databases.
 */
@Version("@(#) %full_filespec: OrEvents.java,9:java:W#2 %")
public interface OrEvents
{
    /**
     * Dispatch a change event on a Central CR to one or more databases.
     *
     * @param cvid Central CVID of the change
     * @param attributes names of attributes that have changed
     */
    void fireChangeEvent( int cvid, Collection<String> attributes );

    /**
     * Dispatch change events on multiple Central CRs to one or more databases.
     *
     * @param cvids Central CVIDs of the changed CRs
     * @param attributes names of attributes that have changed
     */
    void fireChangeEvents( Collection<Integer> cvids, Collection<String> attributes );

    /**
     * Dispatch a task relating event on a Central CR to the databases.
     *
     * @param cvid Central CVID,
     * @param taskId Central task ID
     */
    void fireTaskRelateEvent( int cvid, String taskId );

    /**
     * Dispatch a task unrelating event on a Central CR to the databases.
     *
     * @param cvid Central CVID
     * @param taskId Central task ID
     */
    void fireTaskUnrelateEvent( int cvid, String taskId );

    /**
     * Dispatch a delete event on a central CR to one or more databases.
     *
     * @param cvid Central CVID
     */
    void fireDeleteEvent( int cvid );
}
