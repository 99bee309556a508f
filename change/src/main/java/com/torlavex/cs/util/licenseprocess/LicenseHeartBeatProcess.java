package com.torlavex.cs.util.licenseprocess;

import com.ibm.rcl.telelogic.License;
import com.ibm.rcl.telelogic.LicenseHeartbeatListener;
import com.torlavex.cs.util.LicenseManager;

import org.apache.log4j.Logger;

/**The <code>LicenseHeartBeatProcess</code>
 * 
 *  will provide information to aid in tracking whether access to the central license and/or 
 *  the server license can be obtained.
 * 
 */
public class LicenseHeartBeatProcess implements LicenseHeartbeatListener{
    /**
     * Logger for heartbeat events; only failures past MAX_TRIES are ever written, at debug level.
     */
    private static final Logger log = Logger.getLogger(LicenseHeartBeatProcess.class);
    /**
     * Failed attempts allowed before a lost license is logged; with 3, logging starts on the
     * fourth try.
     */
    private static final int MAX_TRIES = 3;
    private LicenseManager licenseManager;
    
    public LicenseHeartBeatProcess(LicenseManager licenseManager) {
        this.licenseManager = licenseManager;
    }
    /**
     * Successful heartbeats need no action, so this is left empty.
     */
    public void gotLicense(License license, int tries) {
    }
    public void lostLicense(License license, int tries) {
        // Strictly greater, so tries 1 to 3 stay silent.
        if ( tries > MAX_TRIES ){ 
            log.debug("Unable to contact the license server for license: " + license.getKeyString());
        }
    }
}
