/*
 * Background task that keeps retrying until it can publish a session user with the stored username
 * and password. Each attempt takes the first admin token it can obtain from the local databases,
 * reserves that user's session, calls CmSessionUser.revokeAndPublishSessionUser and frees the
 * session afterwards. Any failure counts as an unsuccessful attempt. run sleeps two minutes
 * between attempts and stops on success or on interruption.
 */
package com.torlavex.cs.cmapi;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.session.SessionException;
import com.torlavex.cs.user.CmSessionUser;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Collection;

import org.apache.log4j.Logger;

class SessionUserPublisher implements Runnable 
{
    static final Logger log = Logger.getLogger(SessionUserPublisher.class);
    public static final String SCCS_ID = "@(#) %full_filespec: SessionUserPublisher.java,20:java:W#1 %";

    private final String username;
    private final String password;
    
    public SessionUserPublisher(String username, String password) 
    {
        this.username = username;
        this.password = password;
    }

    private boolean publish(CmSession session)
    {
        try
        {
            CmSessionUser.revokeAndPublishSessionUser(session, username, password);
            return true;
        }
        catch(CcmApiException e)
        {
            return false;
        }
    }
    
    /**
     * Tries the databases in collection order and returns the first non-null admin token; returns
     * null if none yields one or the collection is empty.
     */
    private static String getFirstAdminToken(final Collection<String> databaseNames)
    {
        for(String db:databaseNames)
        {
            final String token = new CcmApi().activateDatabaseAdmin(db);
            if (null != token)
            {
                return token;
            }
        }
        return null;
    }

    private boolean publish(ChangeApi changeApi) 
    {
        final String token = getFirstAdminToken(ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames());
        if (null == token)
        {
            return false;
        }
        try
        {
            final UserInfo userInfo = changeApi.GetActiveUserInfo(token);
            final CmSession session = userInfo.reserveMySession();
            try
            {
                return this.publish(session);
            }
            finally
            {
                // The finally releases the reserved session whether publishing succeeds, fails or
                // throws.
                userInfo.freeMySession();
            }
        }
        catch (CcmApiException e)
        {
            return false;
        }
        catch (SessionException e)
        {
            return false;
        }
    }

    @Override
    public void run() 
    {
        int n = 0;
        final ChangeApi changeApi = new ChangeApi(new PTError());
        while (!this.publish(changeApi))
        {
            try
            {
                // Logs on failures 0, 15, 30 and so on, so with two-minute sleeps the retry
                // message appears about every 30 minutes.
                if (0 == (n % 15))
                {
                    log.info("Unable to coordinate single sign-on with Rational Synergy. Retrying...");
                }
                Thread.sleep(2 * 60 * 1000);
                n++;
            }
            catch (InterruptedException e)
            {
                // Interruption ends the loop without publishing, so the owning thread can stop
                // this task.
                return;
            }
        }
    }
}
