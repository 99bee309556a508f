/*
 * A cancelable long request without progress reporting. It fills in the fields that the reserve,
 * free and cancel logic in AbstractLongRequest relies on, and it creates children of its own type.
 */
package com.torlavex.cs.request;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.StringProvider;

import java.util.ArrayList;
import java.util.Date;

import org.apache.log4j.Logger;

class CancelableRequest extends AbstractLongRequest
{
    static final Logger log = Logger.getLogger(CancelableRequest.class);
    public static final String SCCS_ID = "@(#) %full_filespec: CancelableRequest.java,30:java:W#1 %";

    /**
     * The id is generated by nextId as user.name.counter, with the name cut to 16 characters.
     */
    CancelableRequest(UserInfo user, String name, CcmApi api, StringProvider strings)
    {
        this(user, name, nextId(user.getUser(), name), api, strings);

    }

    CancelableRequest(UserInfo user, String name, String id, CcmApi api, StringProvider strings)
    {
        this.requestOwner = user;
        this.requestName = name;
        this.id = id;
        this.creationDate = new Date();
        this.api = api;
        this.resourceStrings = strings;
        // Both child lists must be non-null before cancel runs, because cancel walks the local
        // children and copies the remote ids.
        this.childRequests = new ArrayList();
        this.childRemoteRequestIds = new ArrayList();
    }

    public LongRequest createChildRequest() {
        LongRequest req = new CancelableRequest(this.requestOwner, this.requestName, this.api, this.resourceStrings);
        // The add is taken under mainLock because cancel iterates childRequests under the same
        // lock.
        synchronized (this.mainLock) {
            this.childRequests.add(req);
        }
        log.debug("begin long child request: " + req.getId());
        return req;
    }

    /**
     * Equality is by id alone and only against other CancelableRequest objects, which matches the
     * base hashCode built from the id.
     */
    public boolean equals(Object other) {
        // requests locally are identified by local ID
        if (!(other instanceof CancelableRequest)) return false;

        CancelableRequest otherReq = (CancelableRequest) other;
        return this.id.equals(otherReq.id);
    }
}
