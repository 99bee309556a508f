package com.torlavex.cs.request;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.StringProvider;

import java.util.ArrayList;
import java.util.Date;

/**
 * Request that records progress in its own ReportStatus. All progress methods delegate to it.
 */
@Version("%full_filespec: CancelableFeedbackRequest.java,2:java:W#1 %")
public class CancelableFeedbackRequest extends AbstractLongRequest
{
    // object used to add some progress information to CANCELABLE REQUEST, such
    // as phases,messages,items,operations etc.
    private ReportStatus reportStatus;

    CancelableFeedbackRequest(UserInfo user, String name, CcmApi api,
            StringProvider strings)
    {
        // The id is built from the owner's user name and the request name.
        this(user, name, nextId(user.getUser(), name), api, strings);

    }

    /**
     * The id is taken as given, and its uniqueness is not checked here.
     */
    CancelableFeedbackRequest(UserInfo user, String name, String id, CcmApi api,
            StringProvider strings)
    {
        this.requestOwner = user;
        this.requestName = name;
        this.id = id;
        this.creationDate = new Date();
        this.api = api;
        this.resourceStrings = strings;
        this.childRequests = new ArrayList();
        this.childRemoteRequestIds = new ArrayList();
        this.reportStatus = new ReportStatus();
    }

    /**
     * Set whether an error has occured where data cannot be returned.
     */
    @Override
    public void setReportError(boolean err) {
        this.reportStatus.setReportError(err);
    }

    /**
     * Returns whether an error has occured where data cannot be returned.
     */
    @Override
    public boolean hasReportError() {
        return this.reportStatus.hasReportError();
    }

    /**
     * Set operations to complete or in progress.
     * 
     * @param params
     */
    @Override
    public void setOperations(int... params) {
        this.reportStatus.setOperations(params);
    }

    /**
     * Get the JSON representation of the report status object as a string.
      * 
     * @return
     */
    @Override
    public String getProgress() {
        return this.reportStatus.getProgress();
    }

    @Override
    public void setProgress(ReportPhases phase, int... items) {
        this.reportStatus.setProgress(phase, items);
    }
    
    /**
     * Create a new child request.
     * 
     * @return
     */
    public LongRequest createChildRequest() {                         
        // The child shares owner, name, api and strings and gets its own id and ReportStatus. It
        // is not registered with a tracker, but it is canceled together with its parent.
        LongRequest req = new CancelableFeedbackRequest(this.requestOwner, this.requestName, this.api, this.resourceStrings);
        synchronized (this.mainLock) {
            this.childRequests.add(req);
        }
        log.debug("begin long child request: " + req.getId());
        return req;
    }

    /**
     * Never equal to a CancelableRequest, even one with the same id.
     */
    public boolean equals(Object other)
    {
        // requests locally are identified by local ID
        if (! (other instanceof CancelableFeedbackRequest))
            return false;

        CancelableFeedbackRequest otherReq = (CancelableFeedbackRequest) other;
        return id.equals(otherReq.id);
    }
}
