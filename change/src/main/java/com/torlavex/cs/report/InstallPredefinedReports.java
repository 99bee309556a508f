/*
 * Performs a one-time upgrade that installs the predefined shared reports, a 'Dev' report folder,
 * default home pages and browsable queries, then sets the directory version to 2. needsUpgrade
 * decides whether the upgrade is due, and updateLdapServer runs the steps in a fixed order. The
 * steps share memberList, the report names to move into the Dev folder, which mergeConfigFiles
 * rewrites when a report must take a new name, so the merge has to run before the folder step.
 * Many failures are logged and recorded in hadError rather than thrown, and hadErrors reports that
 * flag to the caller.
 */
package com.torlavex.cs.report;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.RelationProperties;
import com.torlavex.cs.homepage.BrowsableQueryAssignments;
import com.torlavex.cs.homepage.HomePageAssignments;
import com.torlavex.cs.internal.api.ApiUtils;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.apache.log4j.Logger;

/**
 * Adds CR Pro predefined reports to shared report list.
 */
public class InstallPredefinedReports {
    
    /**
     * Name of the shared report folder that addFolderAndUpdatedMembers creates and then fills with
     * the reports in memberList.
     */
    private static final String DEV_FOLDER = "Dev";
    private static final Logger LOG = Logger.getLogger(InstallPredefinedReports.class);
    
    /**
     * Raw list of report names to move into the Dev folder; it is null until updateLdapServer
     * builds it afresh.
     */
    private List memberList;
    /**
     * Set to true by each step that catches a failure and never reset, so it reflects every error
     * since this instance was created.
     */
    public boolean hadError = false;

    /**
     * Exceptions thrown by getAnyChangeAdmin or by the home page and browse writes are not caught
     * here, so they stop all later steps; failures that other steps catch only set hadError.
     */
    public void updateLdapServer() {
        
        // create member list for report folders
        memberList = new ArrayList();
        // mergeConfigFiles matches these entries against the predefined report names, so each
        // entry must equal such a name for a rename to be tracked.
        memberList.add("Assigned to me");
        memberList.add("Resolved within the last two weeks");
        memberList.add("Resolver/Release matrix");
        memberList.add("Status/Severity matrix for release 1.0");
        memberList.add("Status/Priority matrix for release 1.0");
        memberList.add("\"Open\" CRs by Severity for Release 1.0");
        memberList.add("Resolver Workload for Release 1.0");

        // merge shared cfg files 
        // and create 'Dev' folder and update new members
        // (the user info here is used to write the shared report cfg file)
        UserInfo ui = getAnyChangeAdmin();
        // Must precede addFolderAndUpdatedMembers, because the merge may replace names in
        // memberList with the unique names the reports were actually stored under.
        mergeConfigFiles(ui);
        addFolderAndUpdatedMembers(ui);
        createDefaultHomePages(ui); 
        createDefaultHomePageAssignments();
        createDefaultBrowse(ui); 
        createDefaultBrowseAssignments();

        // update telelogicdirectoryversion attribute value
        try {
            // Once the version is 2, needsUpgrade returns false on later runs, because it only
            // asks for an upgrade when the entry is missing or holds 1.
            TDSService.updateChangeVersionInLdap("2");
        }
        catch(Exception e) {
            hadError = true;
            LOG.error("Failed to update the Torlavex Directory Version for Change.", e);
        }
    }

    /**
     * Tries the local databases in order and returns the user for the first one where admin
     * activation succeeds; if every attempt fails, the last exception is rethrown. With no
     * databases, e stays null, and throwing it raises a NullPointerException.
     */
    private UserInfo getAnyChangeAdmin() {
        List<DatabaseEntry> databases = 
            ServiceLocator.databaseInfoProvider().getAllLocalDatabases();
        
        RuntimeException e = null;
        for (DatabaseEntry database: databases) {
            String databaseName = database.getName();
            try {
                CcmApi api = new CcmApi();
                return ApiUtils.activateUser(api.activateDatabaseAdmin(databaseName));
            }
            catch(RuntimeException re) {
                e = re;
            }
        }
        throw e;
    }

    private void mergeConfigFiles(UserInfo ui) {
        
        // If the shared write lock is not granted, the merge is skipped without setting hadError,
        // and memberList keeps its original names.
        if (!PTUtility.getSystemData().acquireSharedWriteLock()) {
            return;
        }
        
        // The finally block releases the lock even when reading the predefined file or building an
        // entry throws.
        try {
            PTError pterr = new PTError();

            // predefined report cfg
            ConfigFile predefCfg = 
                new ConfigFile(
                    2,
                    PackageInstaller.ReadFile(
                        PTUtility.getSystemDir() + 
                        "predefinedSharedReports.cfg",
                        false
                    )
                );
            
            // merge predefined cfg into existing cfg
            // (the user info here is used to write the shared report cfg file)
            ConfigFile sharedCfg = 
                PTUtility.getSystemData().getSharedCfgForWrite(
                    ui.getDatabase(), 
                    pterr
                );
            // For each predefined report, this loop copies its query under a free name, copies its
            // subreports, adds the report under a free name, and registers it in the shared report
            // list.
            Enumeration<String> e = predefCfg.EnumRelReport();
            while(e.hasMoreElements()) {
                
                // get report config entry
                String reportName = e.nextElement();
                ConfigEntry reportEntry = predefCfg.GetRelReportEntry(reportName);
    
                // add report query to report (if needed)
                ConfigEntry queryEntry = predefCfg.GetQueryEntry(reportEntry.GetQuery());
                // The copied query is stored under the name generated against sharedCfg, and the
                // new report below refers to that name, so it uses this copy.
                String queryName = ReportUtils.generateUniqueQueryName(queryEntry.GetName(), sharedCfg);
                sharedCfg.NewQuery(
                    queryName, 
                    queryEntry.GetQryString(),
                    queryEntry.GetQryTemplate(),
                    queryEntry.GetDescription(),
                    queryEntry.GetDateLastRunAsStr(),
                    queryEntry.GetPromptingQueryXml(),
                    queryEntry.getDatabases()
                );
                
                // add subreports of the report 
                Vector subreports = copySubreports(sharedCfg, predefCfg, reportEntry);
                
                // add report itself
                String reportName2 = ReportUtils.generateUniqueReportName(reportName, sharedCfg);
                // Only a name change that is more than a change of case is tracked, since the
                // comparison ignores case. For example, report X stored as X2 replaces X with X2
                // in memberList, so the folder move finds the stored report.
                if (!reportName2.equalsIgnoreCase(reportName) && 
                    memberList.contains(reportName)) {
                    memberList.remove(reportName);
                    memberList.add(reportName2);
                }
                // A non-numeric increment size makes parseInt throw. Nothing here catches that
                // exception, so it ends the merge before the shared cfg is written, though the
                // lock is still released.
                sharedCfg.NewRelReport(
                    reportName2, 
                    queryName, 
                    reportEntry.GetDescription(), 
                    subreports,
                    reportEntry.getIncremental(),
                    Integer.parseInt(reportEntry.getIncrementSize()),
                    reportEntry
                );
                try {
					// A failure to list one report is recorded, and the loop goes on with the next
					// report.
					FolderMgr.addToList(sharedCfg, "CRREPORTSHARED", reportName2, 13);
				} catch (FolderOperationException fE) {
					hadError = true;
					LOG.error("Failed to add report '" + reportName2 + "' to list of reports.", fE);
				}
            }
    
            // write the merged cfg
            PTUtility.getSystemData().SetSharedCfg(
                pterr, 
                sharedCfg, 
                ui.getToken()
            );
            // A failure to write the shared cfg is reported through pterr.
            if (pterr.isFatalError()) {
                hadError = true;
            }
        }
        finally {
            PTUtility.getSystemData().releaseSharedWriteLock();
        }
    }
    
    
    
    /**
     * Copy report's subreport configuration from predefined cfg to shared cfg.
     */
    private Vector copySubreports(
        ConfigFile targetCfg, 
        ConfigFile predefCfg, 
        ConfigEntry reportEntry) 
    {
        // The RelationProperties in this vector are edited in place below, and the vector is
        // returned, so the new report is created with the renamed subreports.
        Vector reportData = reportEntry.CopyReportData();
        
        // create empty query
        Vector nullQueryData = new Vector();
        // One list of null query data is shared by every subreport added in the loop.
        nullQueryData.add(null);
        nullQueryData.add(null);
        nullQueryData.add(null);
        nullQueryData.add(null);

        // for all subreports
        for (int i = 0; i < reportData.size(); i++) {
            RelationProperties relProps = 
                (RelationProperties)reportData.get(i);
            int relType = relProps.GetRelationType();
            String relName = relProps.GetRelationDef();
            
            // get subreport config entry
            ConfigEntry subreportEntry = 
                predefCfg.GetSubreportEntry(relName, relType);

            // while the subreport name already exists in the target cfg,
            // generate a new random name 
            String relName2 = relName;
            // Each pass derives a new name from the previous candidate, until no subreport of the
            // same relation type in the target cfg has that name.
            while (targetCfg.GetSubreportEntry(relName2, relType) != null) {
                relName2 = DbUtils.GetRandomFileName(relName2);
            }
            // Updating relProps changes the element held in reportData, which is how the report
            // gets the renamed subreport.
            relProps.SetRelationDef(relName2);
            
            // add subreport
            targetCfg.NewSubreport(
                relType, 
                relName2, 
                nullQueryData, 
                subreportEntry
            );
        }
        return reportData;
    }

    
    /**
     * Create the new report folder 'Dev' and move new reports to 'Dev'.
     */
    private void addFolderAndUpdatedMembers(UserInfo ui) {
        FolderMgr mgr = FolderMgr.getInstance(ui);
        try {
            // If folder creation throws, the move below is skipped, and the predefined reports
            // stay where the merge listed them.
            mgr.createFolder(
                2, 
                "CRREPORTSHARED", 
                DEV_FOLDER
            );
            mgr.moveFolderMembers(
                2, 
                "CRREPORTSHARED", 
                DEV_FOLDER, 
                memberList
            );
        }
        catch (FolderOperationException foe) {
            hadError = true;
            LOG.error(
                "Failed to update shared data with new predefined reports.", 
                foe
            );
        } catch (InvalidNameException e) {
            hadError = true;
            // Only the exception itself is logged here, with no message of its own.
            LOG.error(e);
        }
    }
        
    
    /**
     * Returns true when the version entry is missing, after first creating it, or when its value
     * is 1. Any other value returns false, and so does a failed lookup, which also sets hadError.
     */
    public boolean needsUpgrade() {
        
        try {
            // get 'Torlavex Directory Version' attribute entry
            if (TDSService.getDn(
                    "ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com",
                    "cn=Version Number", 
                    false
            ) == null) {
                TDSService.createChangeVersionEntry();
                return true;
            }
            
            // get 'Torlavex Directory Version' attribute value
            String[] attributes = new String[1];
    		attributes[0] = "tdsVersion";
    		Map values = TDSService.getObjectAttribtes(
    			"(objectClass=torlavexDirectoryVersion)", 
    			"ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com",
    			attributes
    		);
    		
            long value = 0;
    	    if (values.containsKey(attributes[0])) {
    	    	// A non-numeric value makes parseLong throw; the catch below handles it and
    	    	// records it as a failed lookup.
    	    	value = Long.parseLong((String) values.get(attributes[0]));
    	    	
    			// if its one, update it
    		    if (value == 1) {
    		    	return true;
    		    }
    	    }
    	    else {
    	    	hadError = true;
    	        LOG.error(
    	            "Failed to get Torlavex Directory Version for Change. " + 
    	            "Cannot perform upgrade."
    	        );
    	    }
        }
        catch (Exception e) {
            hadError = true;
            LOG.error(
                "Failed to get Torlavex Directory Version for Change. " + 
                "Cannot perform upgrade.", 
                e
            );
        }        
        return false;
    }
    
	private void createDefaultHomePageAssignments() {
		String defaultFileData = 
			PackageInstaller.ReadFile(
				PTUtility.getSystemDir() + "predefinedAssignments.xml", 
				false
			);
		try {
			// The assignments are built with the current time; if parsing or storing them fails,
			// hadError is set, and the upgrade goes on.
			HomePageAssignments assignments = 
				new HomePageAssignments(defaultFileData, System.currentTimeMillis());
			LdapCacheService.setHomePageAssignments(assignments, true);
		}
		catch (Exception e) {
            hadError = true;
			LOG.error("Failed to create the default home page assignments.", e);
		}
	}
	
    /**
     * Unlike the assignment steps, this method catches nothing, so any exception from reading the
     * file or storing the pages propagates out of updateLdapServer.
     */
    private void createDefaultHomePages(UserInfo ui) {
    	String defaultFileData = 
    		PackageInstaller.ReadFile(
				PTUtility.getSystemDir() + "predefinedHomePages.xml", 
				false
			);
		LdapCacheService.setHomePages(ui, defaultFileData, true, true);
    }

	private void createDefaultBrowseAssignments() {
		String defaultFileData = 
			PackageInstaller.ReadFile(
				PTUtility.getSystemDir() + "predefinedBrowseAssignments.xml", 
				false
			);
		// Same pattern as createDefaultHomePageAssignments, applied to browsable query
		// assignments.
		try {
			BrowsableQueryAssignments assignments = 
				new BrowsableQueryAssignments(defaultFileData, System.currentTimeMillis());
			LdapCacheService.setBrowsableQueryAssignments(assignments, true);
		}
		catch (Exception e) {
            hadError = true;
			LOG.error("Failed to create the default home page assignments.", e);
		}
	}
	
    /**
     * Like createDefaultHomePages, this method does not catch failures, so they propagate to the
     * caller.
     */
    private void createDefaultBrowse(UserInfo ui) {
    	String defaultFileData = 
    		PackageInstaller.ReadFile(
				PTUtility.getSystemDir() + "predefinedBrowse.xml", 
				false
			);
		LdapCacheService.setBrowsableQueries(ui, defaultFileData, true, true);
    }
    
    /**
     * Has any errors?
     */
    public boolean hadErrors() {
        // Callers should check this after updateLdapServer and needsUpgrade, because many of their
        // failures are recorded here and not thrown.
        return hadError;
    }

}
