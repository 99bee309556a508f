package com.torlavex.cs.sync.consume;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.api.ChangeRequest;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.lifecycle.ProcessException;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

@Version("@(#) %full_filespec: StaleChangeRequests.java,7:java:W#1 %")
class StaleChangeRequests {

    private static final Logger log = Logger.getLogger(StaleChangeRequests.class);

    private final String staleCrQuery;
    private final LastRunDate lastRun;

    {
        // The default picks problem CRs received by DCM since the last run; %last_run is filled in
        // by LastRunDate.
        staleCrQuery = ServiceLocator.syncSettings().getString("stale.cr.query",
                                              "cvtype = 'problem' and dcm_receive_time >= time('%last_run')");
        lastRun = new LastRunDate(ServiceLocator.syncSettings(), "stale.cr.last_run_time");
    }

    public void syncStaleChangeRequests() {

        Date now = new Date(); // Save the current date as a lower bound for the next run.

        try {
            // now was taken before querying, so CRs received during this run fall inside the next
            // run's window.
            List<String> staleChangeRequests = queryStaleChangeRequests();
            if (staleChangeRequests == null) {
                return;
            }

            if (!staleChangeRequests.isEmpty()) {

                ServiceLocator.syncService().sync(staleChangeRequests);

                String message = staleChangeRequests.size() == 1
                               ? "Synced one stale or DCM received CR."
                               : "Synced " + staleChangeRequests.size() + " stale or DCM received CRs.";
                log.info(message);

            } // commit last run date once all stale change requests are synced.

            // Reached after any empty result too. An offline database, a failed query or a throwing
            // sync skips this, so the same window is queried again.
            lastRun.set(now);
        } catch (ProcessException ex) {
            // No process installed; the check is skipped and the last run date stays unchanged.
            log.debug("No process. Skipping stale CR check.");
        } catch (Exception ex) {
            log.warn("Could not sync some, possibly stale, DCM received CRs. " + ex.getMessage());
            log.debug("Error syncing stales CRs.", ex);
        }
    }

    private List<String> queryStaleChangeRequests() {

        try {

            String centralCrDatabase = PTUtility.getSystemData().getCentralCrDatabase();

            // An offline central CR database yields null, so the last run date is kept.
            if (!ServiceLocator.databaseInfoProvider().isDatabaseOnline(centralCrDatabase)) {
                return null;
            }

            CcmApi ccmapi = new CcmApi();
            String admin = ccmapi.activateDatabaseAdmin(centralCrDatabase);

            String query = lastRun.replaceKeyword(staleCrQuery);
            // No extra attributes are requested; only getCrid is read from each result.
            String[] noAttributes = new String[0];

            // Query the change requests!
            ChangeRequest[] changeRequests = ServiceLocator.changeTriggerApi().query(admin, query, noAttributes);

            // Convert them to IDs for use with the sync service.
            List<String> affectedRequestIds = Generic.arrayList(changeRequests.length);
            for (ChangeRequest changeRequest : changeRequests) {
                affectedRequestIds.add(changeRequest.getCrid());
            }

            return affectedRequestIds;

        } catch (ProcessException ex) {
            log.debug("Tried to sync stale CRs with no process installed. Safe to ignore.");
            return Collections.emptyList();
        } catch (Exception ex) {
            log.warn("Failed to query for stale CRs. " + ex.getMessage());
            return null;
        }
    }
}
