/*
 * Saves a batch of snapshots into one database by opening a database-admin session for it,
 * resolving that session's active user, and passing the user and the whole list to a
 * service-located save call. Any exception from session activation onward is wrapped in
 * SyncException, though a failure building the ChangeApi happens before the try and is not
 * wrapped.
 */
package com.torlavex.cs.sync.consume;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.sync.Snapshot;
import com.torlavex.cs.sync.SyncException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.ServiceLocator;

import java.util.List;

import org.apache.log4j.Logger;

@Version("@(#) %full_filespec: GhostCrUpdater.java,14:java:W#2 %")
public class GhostCrUpdater {

    private static final Logger log = Logger.getLogger(GhostCrUpdater.class);

    /**
     * Add the CRs represented by the snapshots to <var>database</var>.
     * @param snapshots The snapshots to save.
     * @param database Destination database.
     * @throws SyncException If something goes wrong.
     */
    public void updateGhostCrs(List<Snapshot> snapshots, String database) throws SyncException {

        ChangeApi api = new ChangeApi(new PTError());
        try {

            CcmApi ccmapi = new CcmApi();
            String session = ccmapi.activateDatabaseAdmin(database);
            UserInfo activeUserInfo = api.GetActiveUserInfo(session);

            // The trace message reads the first and last snapshot, so the isEmpty check keeps
            // get(0) from failing; an empty list still reaches the save call.
            if (log.isTraceEnabled() && !snapshots.isEmpty()) {
                log.trace("Updating ghost CRs in " + database
                          + ": " + snapshots.get(0) + " to " + snapshots.get(snapshots.size() - 1));
            }

            ServiceLocator.accentApi().saveSnapshots(activeUserInfo, snapshots);

        } catch (Exception e) {
            throw new SyncException(e);
        }
    }

    @Override public String toString() {
        return "CR copy updater";
    }
}
