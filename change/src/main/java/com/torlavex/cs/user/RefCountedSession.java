/*
 * Pairs one CmSession with a count of holders, starting at one for the creator.
 */
package com.torlavex.cs.user;

import com.torlavex.cs.session.CmSession;

class RefCountedSession
{
    private int sessionRefCount;
    private final CmSession session;

    public RefCountedSession(CmSession session)
    {
        this.sessionRefCount = 1;
        this.session = session;
    }

    public CmSession getSession()
    {
        return session;
    }

    public void incrementRefCount()
    {
        sessionRefCount++;
    }

    public int decrementAndGetRefCount()
    {
        sessionRefCount--;

        // Underflow is clamped to zero so callers never see a negative count; with assertions on,
        // it fails.
        if (sessionRefCount < 0)
        {
            sessionRefCount = 0;
            assert false : "Decremented session ref count below zero";
        }

        return sessionRefCount;
    }
}
