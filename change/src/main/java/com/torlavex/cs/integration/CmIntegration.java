/*
 * Keeps one process-wide on/off flag and role name for CM integration and pushes every change both
 * to other servers and to each online local database. enable, reenable and disable change the
 * state, and readBulletins applies settings that other servers post. Each of them holds the
 * instance lock while it calls tellEveryone, which posts a bulletin first and then writes the
 * settings into every online local database through ChangeApi. status returns an immutable
 * snapshot of the state together with the current server URL.
 */
package com.torlavex.cs.integration;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.internal.services.BulletinBoard;
import com.torlavex.cs.internal.services.BulletinListener;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Registered elsewhere as a BulletinListener, so settings posted by other servers arrive through
 * readBulletins.
 */
public class CmIntegration implements BulletinListener {
    public static final String SCCS_ID = "@(#) %full_filespec: CmIntegration.java,23:java:W#1 %";

    private static final Logger log = Logger.getLogger(CmIntegration.class);
    private static final String ROLE_BULLETIN = "cm_integration.role";
    private static final String ENABLED_BULLETIN = "cm_integration.enabled";

    private boolean enabled;
    private String role;

    /**
     * Guarded by the class lock taken in instance(), not by the instance lock that guards enabled
     * and role.
     */
    private static CmIntegration instance;

    public static synchronized CmIntegration instance() {
        if (null == instance)
            instance = new CmIntegration();
        return instance;
    }

    /**
     * Also sets the role that a later reenable depends on.
     */
    public void enable(String role) {
        synchronized (this) {
            enabled = true;
            this.role = role;
            tellEveryone(enabled, role);
        }
    }

    /**
     * A remote server reports the first central server URL, and any other server reports its own
     * base URL.
     */
    private static String getUrl() {
        if (ServiceLocator.getServerTypeService().isRemoteServer())
            return RemoteServerConfiguration.getInstance().getFirstCentralServerUrl();
        else
            return PTUtility.getBaseUrl();
    }

    /**
     * Reading both fields under the lock means the snapshot never pairs the enabled flag from one
     * update with the role from another.
     */
    public synchronized Status status() {
        return new Status(enabled, getUrl(), role);
    }

    /**
     * Fails while role is still null, for example when enable has never been called, because there
     * is no role to restore.
     */
    public void reenable() throws CcmApiException {
        synchronized (this) {
            if (null == role)
                throw new IllegalStateException(PTUtility.getSystemData()
                        .getResourceString("cmIntegrationReenableFailed"));
            enabled = true;
            tellEveryone(enabled, role);
        }
    }

    /**
     * Leaves role untouched so that reenable can restore it.
     */
    public void disable() {
        synchronized (this) {
            enabled = false;
            tellEveryone(enabled, role);
        }
    }

    @Override
    public void readBulletins(Map<String, Object> args) {
        // A bulletin that lacks either key is not about this setting and is ignored.
        if (!args.containsKey(ENABLED_BULLETIN) || !args.containsKey(ROLE_BULLETIN))
            return;

        boolean newEnabled = (Boolean) args.get(ENABLED_BULLETIN);
        String newRole = (String) args.get(ROLE_BULLETIN);
        synchronized (this) {
            // Compares roles null-safely and propagates only on a real change, so a bulletin that
            // arrives with the values already held posts nothing further; for example,
            // enabled=true with role "admin" against the same stored values stops here.
            if (newEnabled != enabled || !(newRole == null ? role == null : newRole.equals(role))) {
                enabled = newEnabled;
                role = newRole;
                tellEveryone(enabled, role);
            }
        }
    }

    private void tellEveryone(boolean newEnabled, String newRole) {
        // Callers must hold the instance lock so that the values sent match the fields.
        assert Thread.holdsLock(this);
        tellRemoteServers(newEnabled, newRole);
        tellLocalDatabases(newEnabled, newRole);
    }

    private static void tellRemoteServers(boolean newEnabled, String newRole) {
        BulletinBoard bulletinBoard = ServiceLocator.bulletinBoard();
        // With no bulletin board available, only the local databases are updated.
        if (null != bulletinBoard) {
            Map<String, Object> values = Generic.hashMap();
            values.put(ENABLED_BULLETIN, newEnabled);
            values.put(ROLE_BULLETIN, newRole);
            bulletinBoard.postBulletins(values);
        }
    }

    private static void tellLocalDatabases(boolean newEnabled, String newRole) {
        ChangeApi changeApi;
        String url;
        try {
            // If the API object or the URL cannot be obtained, no database is updated at all.
            changeApi = new ChangeApi(new PTError());
            url = getUrl();
        } catch (Exception e) {
            log.warn("Failed to update CM integration settings on local databases. " + e.getMessage(), e);
            return; // Nothing to be done
        }
        for (DatabaseEntry db : ServiceLocator.databaseInfoProvider().getAllLocalDatabases()) {
            if (!db.isOnline())
                continue;
            tellOneDatabase(changeApi, db, newEnabled, url, newRole);
        }
    }

    private static void tellOneDatabase(ChangeApi changeApi, DatabaseEntry db, boolean newEnabled, String url,
            String role) {
        try {
            // Activates the database admin for this database by name and reserves its session for
            // the settings call.
            UserInfo ui = changeApi.GetActiveUserInfo(new CcmApi().activateDatabaseAdmin(db.getName()));
            CmSession session = ui.reserveMySession();
            try {
                changeApi.setPtAppInfo(session, newEnabled, url, role);
            } finally {
                // Frees the session even when setPtAppInfo throws.
                ui.freeMySession();
            }
        } catch (Exception e) {
            // A failure affects only this database; the loop goes on with the others.
            log.warn("Failed to update CM integration settings on '" + db.getName() + "'. " + e.getMessage());
        }
    }

    public static class Status {
        private final boolean enabled;
        private final String url;
        private final String role;

        public Status(boolean enabled, String url, String role) {
            this.enabled = enabled;
            this.url = url;
            this.role = role;
        }

        public boolean isEnabled() {
            return enabled;
        }

        public String getUrl() {
            return url;
        }

        public String getRole() {
            return role;
        }

        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
            result = prime * result + (enabled ? 1231 : 1237);
            result = prime * result + ((role == null) ? 0 : role.hashCode());
            result = prime * result + ((url == null) ? 0 : url.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            // Uses getClass rather than instanceof, so a subclass instance never equals a plain
            // Status.
            if (getClass() != obj.getClass())
                return false;
            Status other = (Status) obj;
            if (enabled != other.enabled)
                return false;
            if (role == null) {
                if (other.role != null)
                    return false;
            } else if (!role.equals(other.role))
                return false;
            if (url == null) {
                if (other.url != null)
                    return false;
            } else if (!url.equals(other.url))
                return false;
            return true;
        }
    }
}
