/*
 * Creates CancelableFeedbackRequest objects, whose progress can be read through getProgress. Each
 * one is registered in the base class map, so it can later be found, ended or cancelled by id.
 */
package com.torlavex.cs.request;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringProvider;

@Version("%full_filespec: ReportFeedBackTracker.java,1:java:W#1 %")
public class ReportFeedBackTracker extends AbstarctLongRequestTracker
{
    private final CcmApi api;
    private final StringProvider strings;

    /**
     * Created lazily in instance(). The method is synchronized, so two threads cannot each build
     * their own.
     */
    private static ReportFeedBackTracker instance;

    private ReportFeedBackTracker()
    {
        this.api = new CcmApi();
        this.strings = PTUtility.getSystemData();
    }

    /** <p> This constructor allows the dependencies to be injected
     * @param api CcmApi object to be injected
     * @param strings StringProvider object to be injected
     */
    ReportFeedBackTracker(CcmApi api, StringProvider strings) {
        // This constructor bypasses the singleton, so a tracker built this way keeps its own
        // separate request map.
        this.api = api;
        this.strings = strings;
    }

    public static synchronized ReportFeedBackTracker instance()
    {
        if (null == instance)
            instance = new ReportFeedBackTracker();
        return instance;
    }

    public LongRequest beginRequest(UserInfo user, String name)
    {
        LongRequest req = new CancelableFeedbackRequest(user, name, api, strings);
        // Before storing this request under its id, addRequest may purge requests older than one
        // day, at most once per six hours.
        addRequest(req);
        log.debug("begin long request: " + req.getId());
        return req;
    }

    public LongRequest beginRequest(UserInfo user, String name, String requestId)
    {
        // A caller-supplied id replaces the generated one. If the id repeats, HashMap.put
        // overwrites the earlier entry.
        LongRequest req = new CancelableFeedbackRequest(user, name, requestId, api, strings);
        addRequest(req);
        log.debug("begin long request: " + req.getId());
        return req;
    }

    public ValueRequest beginValueRequest(UserInfo user, String name)
    {
		return null;
    }

}
