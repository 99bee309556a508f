/*
 * Passes license heartbeat callbacks on to a LicenseManager: each regained license is forwarded at
 * once, while a lost one is reported only after its tries count passes MAX_TRIES.
 */
package com.torlavex.cs.util;

import com.ibm.rcl.telelogic.License;
import com.ibm.rcl.telelogic.LicenseHeartbeatListener;

import org.apache.log4j.Logger;

public class LicenseHeartBeat implements LicenseHeartbeatListener
{
  private static final Logger log = Logger.getLogger (LicenseHeartBeat.class);

  private static final int MAX_TRIES = 3;
  
  private LicenseManager licenseManager;
  
  public LicenseHeartBeat (LicenseManager licenseManager)
  {
    this.licenseManager = licenseManager;
  } /* LicenseHeartBeat */

  public void gotLicense (License license, int tries)
  {
    licenseManager.gotLicense (license);
  } /* gotLicense */

  public void lostLicense (License license, int tries)
  {
    // Counts of 1 to 3 are ignored, so only tries of 4 or more reach the manager.
    if (tries > MAX_TRIES)
    {
      log.debug ("Unable to contact the license server for license: " +
                 license.getKeyString ());

      licenseManager.lostLicense (license);
    }
  } /* lostLicense */

} /* LicenseHeartBeat */
