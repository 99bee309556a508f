package com.torlavex.cs.util;

import com.ibm.rcl.telelogic.License;
import com.torlavex.cs.util.date.DateUtils;

/**
 * LicenseRecord stores a license and time properties for keeping track 
 * of the last time it was accessed, as well as the minimum time before 
 * it is reclaimed.  License instances here may or may not be checked out by
 * name or identity.  The LicenseRecord class keeps track of that information
 * so that the record knows how to be checked back into the system.
 *
 */
class LicenseRecord {
    /** The stale timeout value. **/
    private static final long MAX_IDLE_TIME = DateUtils.minToMs(30L);
    
    /** The license instance. **/
    private License license;
    
    /** The last time the License was used. **/
    private long lastAccessTime;
    
    /** The initial time the License was placed in the pool. **/
    private long createTime;
    
    /** The name identifying who or what the license was returned to. **/
    private String licenseName;

    /**
     * Constructs a LicenseRecord with the specified license and
     * the time it was created.
     * 
     * @param license The license that was checked out.
     * @param licenseName The name identifying who or what the license was returned to.
     */
    public LicenseRecord(License license, String licenseName) {
        // Both times start at construction; lastAccessTime moves with each use, while createTime
        // never changes after this.
        this.license = license;
        this.lastAccessTime = System.currentTimeMillis();
        this.createTime = System.currentTimeMillis();
        // A null name is stored as "", so getLicenseName never returns null and isCheckedOutByName
        // reads false for it.
        if (licenseName == null ) {
            this.licenseName = "";
        }
        else {
            this.licenseName = licenseName;
        }
    }

    /**
     * Returns true if the License has not been used for the limited
     * amount of time.
     * 
     * @return true if the License has not been used for the limited.
     */
    boolean isLicenseStale() {
        // Determine the last access time of the license instance.
        long staleAt = lastAccessTime + MAX_IDLE_TIME;
        
        // If that time has passed then return true.
        if (System.currentTimeMillis() > staleAt) {
            // The test is strictly later, so at exactly lastAccessTime + MAX_IDLE_TIME the record
            // is not yet stale. The same limit also bounds the linger time below.
            return true;
        }
        // Return false if the time still hasn't occurred.
        else {
            return false;
        }
    }
    
    /**
     * Returns true if the minimum lingering time has been met for the
     * current license regardless if it is stale or not.  If the linger
     * time has not been met then we set the last access for the checked
     * out instance the same as the create time in order to make the license
     * being returned appear to be a new record to the pool.
     */
    boolean hasMinimumLingerTimeBeenMet() {
        // First get the max time the license can be lingered in the pool.
        long lingerEnd = createTime + MAX_IDLE_TIME;
        
        // Check if the lingering time has be reached.
        // It could be the license has been checked in and out already multiple times.
        // so the entry actually needs to be cleaned out.
        if (System.currentTimeMillis() > lingerEnd) {
            // This is measured from createTime, so repeated check-ins and check-outs cannot keep a
            // record past MAX_IDLE_TIME after it was created.
            return true;
        }
        // If shorter then set the last access time as the create
        // time so the cache sees it as a new entry.
        lastAccessTime = createTime;
        // This has a side effect. With createTime at minute 0 and the last use at minute 20, a
        // check at minute 25 resets lastAccessTime to 0, so isLicenseStale turns true after minute
        // 30 rather than minute 50.
        return false;
    }

    /**
     * Simple method to update the last access time.  A check is not made
     * to determine if the license is currently is use.
     */
    public void updateLastAccessTime() {
        lastAccessTime = System.currentTimeMillis();
    }
    
    /**
     * Returns the license instance.
     * @return the license instance.
     */
    public License getLicense() {
        return license;
    }
 
    /**
     * Returns true if the license was checked out by name rather than
     * by instance only.
     * 
     * @return true if the license was checked out by name.
     */
    public boolean isCheckedOutByName() {
        // This relies on the constructor mapping null to "". An empty name passed in also counts
        // as not checked out by name.
        return (licenseName.length() > 0);
    }
    
    /**
     * Returns the user/task/service name the license was
     * checked out by.
     * 
     * @return the name of the user/task/service.
     */
    public String getLicenseName() {
        return licenseName;
    }

}
