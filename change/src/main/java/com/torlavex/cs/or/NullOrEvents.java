/*
 * Implements each OrEvents method with an empty body, so firing change, delete, relate or unrelate
 * events through it queues and sends nothing.
 */
package com.torlavex.cs.or;

import com.torlavex.cm.annotations.Version;

import java.util.Collection;

@Version("@(#) %full_filespec: NullOrEvents.java,9:java:W#1 %")
public class NullOrEvents implements OrEvents
{
    /**
     * Both arguments are ignored, including null ones.
     */
    @Override
    public void fireChangeEvent( int cvid, Collection<String> attributes )
    {
    }

    @Override
    public void fireDeleteEvent( int cvid )
    {
    }

    @Override
    public void fireTaskRelateEvent( int cvid, String taskId )
    {
    }

    @Override
    public void fireChangeEvents( Collection<Integer> cvids, Collection<String> attributes )
    {
    }

    @Override
    public void fireTaskUnrelateEvent( int cvid, String taskId )
    {
    }
}
