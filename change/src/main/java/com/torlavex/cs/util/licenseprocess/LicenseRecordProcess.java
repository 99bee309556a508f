/*
 * Records one license checkout: its key, feature name and count, with creation and last-access
 * times in milliseconds taken from System.currentTimeMillis. isLicenseStale measures idle time
 * from lastAccessTime, which updateLastAccessTime refreshes. hasMinimumLingerTimeBeenMet measures
 * from createTime instead. Both checks use the same MAX_IDLE_TIME window.
 */
package com.torlavex.cs.util.licenseprocess;

import com.torlavex.cs.util.date.DateUtils;

/**
 * The <code>LicenseRecordProcess</code>
 * 
 * creates a license record thats checked out the license by the name. For example the License record contains the information
 * of license key,feature name,time to check out,and number of license associated
 * 
 */
class LicenseRecordProcess {

    /**
     * Window shared by the stale and linger checks, built by DateUtils.minToMs from 30L.
     */
    private static final long MAX_IDLE_TIME = DateUtils.minToMs(30L);
    private long lastAccessTime = System.currentTimeMillis();
    private long createTime = System.currentTimeMillis();
    private String licenseName;
    private String featureName;
    private String keyString;
    int numberOfLicense;

    public LicenseRecordProcess(String name, String key, int licenseCount) {
        featureName = name;
        keyString = key;
        numberOfLicense = licenseCount;
        // A null name leaves licenseName empty, so isCheckedOutByName returns false; featureName
        // still keeps the null.
        if (name == null)
            licenseName = "";
        else
            licenseName = name;
    }

    boolean isLicenseStale() {
        // Stale only once the current time is strictly past lastAccessTime plus the window; with
        // access at 0 and a window of W ms, the record is still fresh at exactly W.
        long expiryTime = (lastAccessTime + MAX_IDLE_TIME);
        if (System.currentTimeMillis() > expiryTime)
            return true;
        else
            return false;
    }

    boolean hasMinimumLingerTimeBeenMet() {
        long lingerEndTime = (createTime + MAX_IDLE_TIME);
        if (System.currentTimeMillis() > lingerEndTime)
            return true;
        else
            lastAccessTime = createTime;
        return false;

    }

    public void updateLastAccessTime() {
        lastAccessTime = System.currentTimeMillis();
    }

    public boolean isCheckedOutByName() {
        return licenseName.length() > 0;
    }

    public String getLicenseName() {
        return licenseName;
    }

    public String getFeatureName() {
        return featureName;
    }

    public String getKeyString() {
        return keyString;
    }
    
    public int getNumberOfLicenses() {
    	return this.numberOfLicense;
    }
}
