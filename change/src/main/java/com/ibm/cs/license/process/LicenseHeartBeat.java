/*
 * Heartbeat callback that records license-server reachability in the shared
 * LicenseServer.isLicenseServerUp flag and logs the license key string joined with its feature
 * name.
 */
package com.ibm.cs.license.process;

import com.ibm.rcl.telelogic.License;
import com.ibm.rcl.telelogic.LicenseHeartbeatListener;

public class LicenseHeartBeat implements LicenseHeartbeatListener {

    @Override
    public void gotLicense(License lic, int numLicenses) {
        // The Ping command reports this flag to clients.
        LicenseServer.isLicenseServerUp = true;
        String key = lic.getKeyString()+lic.getFeatureName();
        System.out.println("Got license:   "+key);
    }

    @Override
    public void lostLicense(License lic, int numLicenses) {
        LicenseServer.isLicenseServerUp = false;
        String key = lic.getKeyString()+lic.getFeatureName();
        System.out.println("Lost license:   "+key);
    }
}
