package com.torlavex.cs.request;

import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.session.SessionException;
import com.torlavex.cs.user.UserInfo;

import java.util.Date;

/**
 * A LongRequest allows for cancelable requests, and is intended as a way to reserve
 * at most one Client session at a time.
 */

public interface LongRequest
{
    public static final String SCCS_ID = "@(#) %full_filespec: LongRequest.java,9:java:W#2 %";

    /**
     * Key for passing on the request id.
     */
    public static final String ID_KEY = "long_request_id";

    /**
     * ReportStatus chooses the message and the progress formula by phase.
     */
    public static enum ReportPhases {
        MAIN_QUERY, RELATIONSHIP_LOOKUP, FORMATTING_RESUTLS
    }

    /**
     * Children are canceled when this request is canceled.
     */
    public LongRequest createChildRequest();

    /**
     * Generate a new id to hand to a remote server, so that we can propagate a future
     * cancel request to it.
     * @return String
     */
    public String createRemoteChildRequest() ;

    // Getters for request metadata
    public UserInfo getOwner();
    public Date getCreationTime();
    public String getId();
    public String getName();

    // Methods to manage session resources
    public CmSession reserveSession() throws SessionException;
    /**
     * Reserves the owner's own session when the name matches the owner's database.
     */
    public CmSession reserveSessionForDatabase(String targetDbName) throws SessionException;
    /**
     * Calling this without a reserved session does nothing.
     */
    public void freeSession();

    // Methods to control reporting ticker
    public String getProgress();
    public void setProgress(ReportPhases phase, int... items);
    public void setOperations(int ... params);
    public void setReportError(boolean err);
    public boolean hasReportError();

    public void cancel();  // Cancels the request and any session it holds.

    public boolean isCanceled();

    // Methods for reading and writing report status information
    public void waitForReportInfo() ;
    /**
     * After this call, waitForReportInfo returns at once.
     */
    public void notifyToReportInfo() ;
 }
