/*
 * The contract for starting requests under a user and name, looking them up by id, and ending or
 * cancelling them by id or instance.
 */
package com.torlavex.cs.request;

import com.torlavex.cs.user.UserInfo;

public interface LongRequestTracker
{
    public LongRequest beginRequest(UserInfo user, String name);
    public LongRequest beginRequest(UserInfo user, String name, String requestId);
    public ValueRequest beginValueRequest(UserInfo user, String name);
    public void endRequest(LongRequest longRequest);
    public void endRequest(String id);
    public LongRequest getActiveRequest(String id);
    public ValueRequest getActiveValueRequest(String id);
    public boolean cancelRequest(String id);
}
