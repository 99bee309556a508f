/*
 * Builds plain CancelableRequest objects, or ValueRequestImpl objects for value requests. Each is
 * registered in the base class map so that getActiveRequest, endRequest and cancelRequest can find
 * it by id. One CcmApi and one string provider are shared by every request it creates.
 */
package com.torlavex.cs.request;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringProvider;

import org.apache.log4j.Logger;

public class RequestTracker extends AbstarctLongRequestTracker
{
    static final Logger log = Logger.getLogger(RequestTracker.class);
    public static final String SCCS_ID = "@(#) %full_filespec: RequestTracker.java,14:java:W#1 %";

    private final CcmApi api;
    private final StringProvider strings;

    /**
     * Created lazily in instance(). The synchronized method keeps concurrent first callers from
     * creating two trackers.
     */
    private static RequestTracker instance;

    private RequestTracker()
    {
        this.api = new CcmApi();
        this.strings = PTUtility.getSystemData();
    }

    /** <p> This constructor allows the dependencies to be injected
     * @param api CcmApi object to be injected
     * @param strings StringProvider object to be injected
     */
    RequestTracker(CcmApi api, StringProvider strings) {
        // This constructor bypasses the singleton, so a tracker built this way keeps its own
        // request map.
        this.api = api;
        this.strings = strings;
    }

    public static synchronized RequestTracker instance()
    {
        if (null == instance)
            instance = new RequestTracker();
        return instance;
    }

    public LongRequest beginRequest(UserInfo user, String name)
    {
        LongRequest req = new CancelableRequest(user, name, api, strings);
        addRequest(req);
        log.debug("begin long request: " + req.getId());
        return req;
    }

    public LongRequest beginRequest(UserInfo user, String name, String requestId)
    {
        // A repeated requestId overwrites the earlier map entry, since HashMap.put replaces it.
        LongRequest req = new CancelableRequest(user, name, requestId, api, strings);
        addRequest(req);
        log.debug("begin long request: " + req.getId());
        return req;
    }

    public ValueRequest beginValueRequest(UserInfo user, String name)
    {
        // Value requests share the same map as other requests. getActiveValueRequest returns one
        // only when the stored object is a ValueRequest.
        ValueRequest req = new ValueRequestImpl(user, name, api, strings);
        addRequest(req);
        log.debug("begin long value request: " + req.getId());
        return req;
    }

}
