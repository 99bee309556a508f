package com.torlavex.cs.migrate;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.AjaxUtils;
import com.torlavex.cs.util.ServiceLocator;

@Version("@(#) %full_filespec: MigrateServiceAjax.java,11:java:W#1 %")
public class MigrateServiceAjax {

    public void ping(String token) throws AjaxException {
        // We just ping to check authorization.
        AjaxUtils.activateUser(token);
    }

    public MigrateProgress migrateFrom(String token, String database, String emailAddress) throws AjaxException {
        UserInfo centralUser = AjaxUtils.activateUser(token);

        if (emailAddress != null) {
            emailAddress = emailAddress.trim();
            // Empty string means no email.
            if (emailAddress.isEmpty())
                emailAddress = null;
        }

        try {
            return ServiceLocator.migrateService().migrateFrom(centralUser, database.trim(), emailAddress);
        }
        catch (RuntimeException ex) {
            throw new AjaxException(ex);
        }
    }

    public void cancel(String token, String database) throws AjaxException {
        UserInfo centralUser = AjaxUtils.activateUser(token);
        try {
            ServiceLocator.migrateService().cancel(centralUser, database.trim());
        }
        catch (RuntimeException ex) {
            throw new AjaxException(ex);
        }
    }

    /**
     * Can be used to await initial progress.
     * 
     * @param token
     * @param database to wait for
     * @param timeout in milliseconds
     * @return the progress
     * @throws AjaxException when not authenticated or anything went wrong. Not
     *  when timed out.
     */
    public MigrateProgress awaitProgress(String token, String database, int timeout) throws AjaxException {
        AjaxUtils.activateUser(token);

        try {
            return ServiceLocator.migrateService().awaitProgress(database, timeout);
        }
        catch (RuntimeException e) {
            throw new AjaxException(e);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new AjaxException("Interrupted while waiting for migrare progress. Refresh to try again.");
        }
    }
}
