/*
 * Runs one of two jobs on its own thread, picked by the constructor used: checking a host's
 * address, or building a SimpleCi session from a user name, password, database and host. run()
 * keeps each outcome in a field instead of throwing it, so the starter reads getValidated,
 * getSimpleCi, getAPIException or getSessionException afterwards. Those reads only reflect the
 * result once run has finished, for example after join.
 */
package com.torlavex.cs.session;

import com.torlavex.cs.cmapi.CcmApiException;

import org.apache.log4j.Logger;

/**
 * This is a thread used for Session creation or host address validation.
 * 
 * For session creation this thread is issued with the following:
 * 
 * - User ID
 * - Password
 * - Development Path/Database
 * - Managed Host
 */
public class CcmStart extends Thread {
    private static final Logger log = Logger.getLogger(CcmStart.class);

    private SimpleCi theNewSession = null;

    private int port = -1;

    private String db = null;

    private CcmHost ccmHost = null;

    private String password = null;

    private String userName = null;

    private boolean isStart = false;

    private boolean isValidation = false;

    private boolean validated = false;

    private long StartOffLoadWait = -1;

    private CcmApiException apiException = null;
    private SessionException sessionException;

    private TransactionSettings transactionSettings;

    /**
     * 
     * @param user 사용자 아이디
     * @param password 사용자 비밀번호
     * @param db DB 명
     * @param ccmHost Rational Synergy Host 정보
     * @param StartOffLoadWait off-load wait value
     * @param settings transaction settings for the new session
     */
    public CcmStart(String user, char[] password, String db, CcmHost ccmHost, long StartOffLoadWait,
            TransactionSettings settings) {
        transactionSettings = settings;
        isStart = true;
        this.db = db;
        this.ccmHost = ccmHost;
        this.StartOffLoadWait = StartOffLoadWait;
        this.userName = user;
        // Kept as a String; run turns it back into a char array for SimpleCi.
        this.password = new String(password);
        setName("CcmStart");
    }

    public CcmStart(CcmHost ccmHost, long StartOffLoadWait) {
        isValidation = true;
        this.ccmHost = ccmHost;
        this.StartOffLoadWait = StartOffLoadWait;
        setName("CcmStart");
    }

    @Override
    public void run() {
        try {
            // Each constructor sets just one of these two flags, so an instance does one job.
            if (isValidation) {
                validated = ccmHost.validateHostAddress();
            }

            if (isStart) {
                try {
                    theNewSession = new SimpleCi(userName, password.toCharArray(), db, ccmHost,
                            transactionSettings);
                } catch (CcmApiException exception) {
                    // Stored rather than rethrown, because an exception leaving run cannot reach
                    // the thread that started this one.
                    apiException = exception;
                } catch (SessionException exception) {
                    sessionException = exception;
                }
            }
        } catch (Exception e) {
            // Only one flag is true per instance, so just one of these messages is logged.
            if (isValidation) {
                log.error("Failed to Run Start EssPort Process Thread", e);
            }
            if (isStart) {
                log.error("Failed to Run Start Ccm Process Thread", e);
            }
        }
    }

    public long getOffLoadWait() {
        return StartOffLoadWait;
    }

    public int getPort() {
        return port;
    }

    public boolean getValidated() {
        return validated;
    }

    public CcmApiException getAPIException() {
        return apiException;
    }

    public SessionException getSessionException() {
        return sessionException;
    }

    /**
     * Throws when creation failed, was never tried on a validation instance, or run has not
     * finished yet; the stored exceptions give the cause.
     */
    public SimpleCi getSimpleCi() throws SessionException {
        if (theNewSession == null) {
            throw new SessionException("Session not available");
        } else {
            return theNewSession;
        }
    }
}
