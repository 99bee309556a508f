package com.torlavex.cs.request;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.remote.RemoteServer;
import com.torlavex.cs.session.CanceledSessionRequestException;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.session.SessionException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringProvider;

import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Logger;

/**
 * Base for requests that can be canceled and that hold at most one reserved session at a time.
 */
@Version("%full_filespec: AbstractLongRequest.java,2:java:W#1 %")
public abstract class AbstractLongRequest implements LongRequest
{
    static final Logger log = Logger.getLogger(AbstractLongRequest.class);
    /**
     * Shared by all requests in the JVM, so each id built by nextId gets its own counter value.
     */
    private static final AtomicInteger count = new AtomicInteger();

    protected CcmApi api;
    protected StringProvider resourceStrings;
    protected UserInfo requestOwner; // user who created the request.
    protected String requestName;    // user functional name of the request, usually the command name.
    // lock used to wait for and signal the availability of report information.
    private Object reportInfolock = new Object();
    // flag use to report if report information is set and is available
    private boolean isReportInfoAvailable = false;
    protected String id;             // string identifier of the request

    /**
     * Non-null exactly while a session is reserved through this request.
     */
    private UserInfo sessionUser; // session user reserved for one call

    /**
     * If the request has been canceled. Once a request has been canceled we never unset this.
     */
    private volatile boolean canceled;
    protected Date creationDate;
    protected List<LongRequest> childRequests;
    protected List<String> childRemoteRequestIds;
    /**
     * Guards sessionUser, childRequests and childRemoteRequestIds.
     */
    protected final Object mainLock = new Object();

    public abstract LongRequest createChildRequest();
    
    protected StringProvider getStrings() {
        return this.resourceStrings;
    }

    /**
     * Set the progress of this report.
     * 
     * @param phase
     *            The current report phase
     * @param params
     *            Items completed and total items
     */
    public void setProgress(ReportPhases phase, int... params) {
    }

    /**
     * Set the number of individual operations currently completed, and the
     * total number of final operations yielding results
     * 
     * @param params
     *            Operations completed and total operations
     */
    public void setOperations(int... params) {
    }

    /**
     * Sets the bit to report that an error has occurred for downstream
     * systems to read and incorporate into their messages.
     */
    public void setReportError(boolean err) {
    }

    /**
     * Returns whether an error has been reported.
     */
    public boolean hasReportError() {
        // These progress defaults report nothing. Requests that track status override them.
        return false;
    }

    public String getProgress() {
        return "";
    }

    public void waitForReportInfo() {
        synchronized (this.reportInfolock) {
            try {
                if (!isReportInfoAvailable) {
                    this.reportInfolock.wait();

                }
            } catch (InterruptedException ie) {
                // Interruption ends the wait.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * The flag is never reset, so every later waitForReportInfo returns at once. notifyAll wakes
     * every thread that is already waiting.
     */
    public void notifyToReportInfo() {
        synchronized (this.reportInfolock) {
            this.isReportInfoAvailable = true;
            this.reportInfolock.notifyAll();
        }
    }

    /**
     * Generate a new id to hand to a remote server, so that we can propagate a future
     * cancel request to it.
     * @return String
     */
    public String createRemoteChildRequest() {
        // The id is recorded so that a later cancel forwards it to the remote servers.
        String remoteId = nextId(this.requestOwner.getUser(), this.requestName);
        synchronized (this.mainLock)
            { this.childRemoteRequestIds.add(remoteId); }
        log.debug("Created remote request id: " + remoteId);
        return remoteId;
    }

    /**
     * Names of 16 characters or fewer are kept whole. For example, user "u1", name
     * "queryAllTasksAndRelations" and counter 7 give "u1.queryAllTasksAnd.7".
     */
    protected static String nextId(String user, String requestName) {
        // Truncate long request names to 16 characters.
        String shortNm = (requestName.length() < 16) ? requestName : requestName.substring(0, 16);
        return user + "." + shortNm + "." + count.getAndIncrement();
    }

    @Override
     public UserInfo getOwner() {
        return this.requestOwner;
    }

    @Override
    public Date getCreationTime() {
        // Returns a copy so callers cannot change the stored creation date.
        return new Date(this.creationDate.getTime());
    }

    @Override
    public String getId() {
        return this.id;
    }

    @Override
    public String getName() {
        return this.requestName;
    }

    @Override
    public CmSession reserveSession() throws SessionException {
        return reserveSession0(this.requestOwner);
    }

    @Override
     public CmSession reserveSessionForDatabase(String targetDbName) throws SessionException {
         // The owner's own database reserves the owner's session directly. Other databases need a
         // user info for that database, tried first through the API, then through local database
         // authorization. Any failure is rethrown as a SessionException.
         if (targetDbName.equals(this.requestOwner.getDatabase()))
            return reserveSession0(this.requestOwner);

         try {
             String targetPassword = null;
             String targetRole = requestOwner.hasContextDatabase() ? "_InternalUser" : requestOwner.getRole();
             try {
                 // Try authorizing on target database.
                 UserInfo targetUserInfo = api.GetUserInfo(requestOwner.getUser(), targetDbName, targetPassword, targetRole);
                 return reserveSession0(targetUserInfo);
             }
             catch (CcmApiException cme) {
                 String mappedUser = LoginUtils.authorizeOnLocalDatabase(requestOwner.getUser(), targetDbName, targetPassword, targetRole);
                 UserInfo targetUserInfo = api.GetActiveUserInfo(mappedUser);
                 return reserveSession0(targetUserInfo);
             }
         }
         catch (Exception e) {
             throw new SessionException(e.getMessage(), e);
         }
     }

    private void ensureNotCanceled() throws CanceledSessionRequestException {
        // canceled is never reset, so once a request is canceled every reservation fails.
        if (canceled) throw new CanceledSessionRequestException( resourceStrings.getResourceString("xCanceled", this.requestName));
    }

    private void ensureSessionUserNullUnsynched() throws IllegalStateException {
        if (null != sessionUser)
            throw new IllegalStateException("session already reserved for request " + this + ".");
    }

    /**
     * The first check avoids reserving a session for a canceled or busy request. The second check
     * is needed because reserveMySession runs outside the lock, and a cancel or another
     * reservation may have happened meanwhile.
     */
    private CmSession reserveSession0(UserInfo userInfo) throws SessionException {
        synchronized (mainLock) {
                    ensureNotCanceled();
                    ensureSessionUserNullUnsynched();
        }

        boolean success = false;
        CmSession ret = userInfo.reserveMySession();
        try {
                synchronized (mainLock) {
                    ensureNotCanceled();
                    ensureSessionUserNullUnsynched();
                    this.sessionUser = userInfo;
                    success = true;
                    return ret;
                }
        } finally {
            if (!success) {
                // The reservation was rejected, so release the session again.
                userInfo.freeMySession();
            }
        }
    }


    @Override
    public void freeSession() {
        UserInfo user;
        synchronized (mainLock) {
            if (null == sessionUser) return;  // Allow freeing session without reserving client session first - simplifies logic.
            user = this.sessionUser;
            this.sessionUser = null;
        }

        // The session is freed outside the lock.
        user.freeMySession();
    }

    @Override
    public void cancel() {

        UserInfo user = null;
        try {
            // Children and remote ids are handled under the lock, so no child or remote id can be
            // added halfway through the cancel.
            synchronized (mainLock) {
                this.canceled = true;
                user = this.sessionUser;
                this.sessionUser = null;
                cancelLocalChildren();
                cancelRemoteChildRequests( Generic.arrayList(this.childRemoteRequestIds) );
            }
        }
        finally {
            // Cancel the session outside the lock.
            if (user != null) {
                user.cancelMySession();
            }
        }
    }

    /**
     * A single thread, so remote cancels run one at a time in the order they were submitted, and
     * cancel never waits on them.
     */
    private static final Executor cancelThread = Executors.newSingleThreadExecutor(new NamedThreadFactory("Remote Request Cancel"));
    /**
     * Every available server receives the whole id list. Unavailable servers are skipped, and an
     * empty list sends nothing.
     */
    private static void cancelRemoteChildRequests(final List<String> remoteRequestIds) {
        if (remoteRequestIds.isEmpty()) return;

        for (RemoteServer remoteServer : ServiceLocator.remoteServers().getRemoteServers())
            if (remoteServer.isAvailable())
                cancelThread.execute( new Runnable() { public void run () {
                    try {
                        ServiceLocator.remoteServerFactory()
                            .connectTo(remoteServer.getUrl())
                            .cancelRemoteLongRequests(remoteRequestIds);

                    } catch (Exception e) {
                        // Failures on remote servers are ignored.
                    }
                }} );
    }

    /**
     * The caller must hold mainLock. A child that fails to cancel does not stop the rest from
     * being canceled.
     */
    private void cancelLocalChildren () {
        assert Thread.holdsLock(mainLock);

        for (LongRequest req : this.childRequests)
            try {
                req.cancel();
            } catch (Exception e) {
                log.warn("Failed to cancel child request. ", e);
            }
    }

    @Override
    public boolean isCanceled() {
        return this.canceled;
    }

    public abstract boolean equals(Object obj);

    @Override
    public String toString()
        { return this.requestName + " (" + this.id + ")"; }


    @Override
    public int hashCode() {
        // Based on id, to match the subclasses' equals.
        return this.id.hashCode();
    }

}
