/*
 * Declares the license operations the server depends on: per-user and per-feature checkout with
 * release, name-based validation, a pooled license for the central server and its remote servers,
 * callbacks for lost and regained licenses, and start and shutdown of background work.
 */
package com.torlavex.cs.util;

import com.ibm.rcl.telelogic.License;
import com.ibm.rcl.telelogic.LicenseException;
import com.ibm.rcl.telelogic.LicenseExpiredException;
import com.ibm.rcl.telelogic.LicenseNotAvailableException;
import com.ibm.rcl.telelogic.LicenseNotFoundException;
import com.torlavex.cs.user.UserInfo;

public interface LicenseManager
{
  public void checkLicense (UserInfo user) throws
        LicenseNotFoundException,
        LicenseNotAvailableException,
        LicenseExpiredException,
        LicenseException, Exception;

  public void checkLicenseByName (UserInfo user, String licenseName) throws
        LicenseNotFoundException,
        LicenseNotAvailableException,
        LicenseExpiredException,
        LicenseException, Exception;

  public void validateLicenseByName (String licenseName) throws
        LicenseNotFoundException,
        LicenseNotAvailableException,
        LicenseExpiredException,
        LicenseException, Exception;

  /**
   * Throws CentralLicenseException when 1 + numberOfRemoteServers seats cannot be obtained.
   */
  public void checkoutCentralLicenses (String licenseName,
                                       int numberOfRemoteServers)
        throws CentralLicenseException;

  public boolean checkIfAdditionalServerLicensesAreAvailable (String licenseName);

  public boolean hasCorrectCentralLicenses ();
  
  /**
   * LicenseHeartBeat calls lostLicense once the tries count exceeds 3, and calls gotLicense on
   * every regain.
   */
  public void lostLicense (License license);

  public void gotLicense  (License license);
  
  /**
   * Returns true only when the license was checked in and dropped.
   */
  public boolean attemptLicenseRelease   (String userId) throws LicenseException;

  public String getSupportId ();

  public String getSupportPassword ();
  
  public void start ();
  
  public void shutdown ();
  
  public void destroyLicProcess();
  
  public String getLicensePath ();

  public String getLicenseFile ();
} /* LicenseManager */
