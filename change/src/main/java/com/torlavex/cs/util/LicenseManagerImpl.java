/*
 * Tracks floating licenses checked out per user and per feature against a license server, plus one
 * pooled license covering the central server and its remote servers. The constructor reads the
 * server location from a license file and copies the native license library into a timestamped
 * temp folder. It then loads that library, trying 32-bit first and falling back to 64-bit, and
 * verifies the server. It registers a LicenseHeartBeat, so that lost and regained contact moves
 * records between the licenses and lostLicenses maps. start() runs a background sweep that checks
 * stale records back in, and shutdown stops the shared executor.
 */
package com.torlavex.cs.util;

import com.ibm.rcl.telelogic.License;
import com.ibm.rcl.telelogic.LicenseConfigurationException;
import com.ibm.rcl.telelogic.LicenseControl;
import com.ibm.rcl.telelogic.LicenseControlFactory;
import com.ibm.rcl.telelogic.LicenseException;
import com.ibm.rcl.telelogic.LicenseExpiredException;
import com.ibm.rcl.telelogic.LicenseNotAvailableException;
import com.ibm.rcl.telelogic.LicenseNotFoundException;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.ErrorUtils;
import com.torlavex.cs.errors.LicenseError;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.date.DateUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * Maintains all of the currently in use License objects.
 */
public class LicenseManagerImpl implements LicenseManager
{
  private static final Logger log = Logger.getLogger (LicenseManagerImpl.class);

  /**
   * Two threads: one runs the sweep loop from start() and one runs the manual heartbeat loop used
   * on AIX; both loops run until interrupted, so any further task would wait in the queue.
   */
  private final ExecutorService executor = Executors.newFixedThreadPool (2);

  /**
   * Set only when a native library loads in the constructor; it stays null if the license file is
   * missing, empty or unreadable.
   */
  private LicenseControl licenseControl = null;
  /**
   * Trimmed contents of the license file, passed to the native library as the server location and
   * reused by validateLicenseByName.
   */
  private String licensePath;
  private String licenseFile;

  // License key for the Change-Base feature
  private static final int MainKeyPart[] = { 0 };

  // License key for the Change central server feature
  private static final int MainKeyPartCentralServer[] = { 0 };

  // key duration
  private static final int KeyDuration[] = {1};

  // Interval between stale license checks
  private static final long LICENSE_CHECK_FREQUENCY = DateUtils.minToMs (1);
  // Interval between manual heartbeats
  private static final long LOST_LICENSE_HEARTBEAT = DateUtils.minToMs (2);

  // Initial capacity of the license maps
  private static final int INITIAL_MAP_SIZE = 113;

  // track the licenses for users
  private ConcurrentHashMap <String, LicenseRecord> licenses =
                   new ConcurrentHashMap <String, LicenseRecord> (INITIAL_MAP_SIZE);
  // track the licenses that could not be contacted.
  private ConcurrentHashMap <String, LicenseRecord> lostLicenses =
                   new ConcurrentHashMap <String, LicenseRecord> (INITIAL_MAP_SIZE);

  /**
   * A single license covering 1 + numberOfRemoteServers seats. lostLicense moves it to
   * lostCentralAndRemoteLicense and gotLicense moves it back; while it is lost,
   * checkoutCentralLicenses refuses to check out a new one.
   */
  private License centralAndRemoteLicense;
  private License lostCentralAndRemoteLicense;

  /**
   * Set by each checkoutCentralLicenses call before the checkout is tried, so
   * hasCorrectCentralLicenses compares against the newest count even after a failed checkout.
   */
  private int numberOfRemoteServers;

  /**
   * Resolved once when the class loads and used as the component name of the central-license
   * error.
   */
  private static final String LICENSE_ERROR_NAME =
                   PTUtility.getSystemData ().getResourceString ("licenseErrorName");

  // Temp license lib copy dir
  private String tmpLicenseLibPath;

  /**
   * Builds and creates <tmpLicenseLibPath>/<timeStamp>/<bitness> and returns the library file path
   * inside it; a failure to create the folder is only logged.
   */
  private String getTempLicenseLibFileName (String timeStamp, String bitness)
  {
    String licenseLibDir = tmpLicenseLibPath + PTUtility.File_Separator + timeStamp + PTUtility.File_Separator + bitness ;

    log.debug ("License library will be copied to " + licenseLibDir);

    File dir = new File (licenseLibDir);
    if (!dir.exists ())
    {
      if (!dir.mkdirs ())
      {
        log.error ("Temp directory " + dir.getAbsolutePath () + " could not be created.");
      }
    }
    return licenseLibDir + PTUtility.File_Separator + PTUtility.getLicenseLibraryName ();

  } /* getTempLicenseLibFileName */

  /**
   * On the generic thread pool, deletes every file and folder under the LicenseLibrary root left
   * by earlier runs. The walk is depth-first, so folders are emptied before their own delete;
   * paths containing the current timestamp, and the root itself, are kept.
   */
  private void deleteTempLicenseLibFiles (final String timeStamp)
  {
    final String tmpLicenseLibPath = this.tmpLicenseLibPath;
    final File tempLicenseLibDir = new File (tmpLicenseLibPath);
    ServiceLocator.getGenericThreadPool ().execute (new Runnable ()
    {
      public void run ()
      {
        deleteFile (tempLicenseLibDir);
      }

      boolean deleteFile (File fileToDelete)
      {
        if (fileToDelete == null || !fileToDelete.exists())
        {
          return true;
        }
        // A folder whose absolute path contains the timestamp
        // will not be removed because only older folders should be removed
        // and these license libs will presumably still be in use.
        if (fileToDelete.getAbsolutePath ().contains (timeStamp))
        {
          return true;
        }
        if (fileToDelete.isDirectory ())
        {
          for (File file : fileToDelete.listFiles ())
          {
            deleteFile (file);
          }
        }
        // The root survives because the current run's timestamp folder lives inside it.
        if(fileToDelete.getAbsolutePath ().endsWith ("LicenseLibrary"))
        {
          return true;
        }
        return !fileToDelete.delete ();
      }
    });
  } /* deleteTempLicenseLibFiles */

  /**
   * The list maintained by this object will maintain all of the
   * Licenses in use by this Change Server Session.
   *
   */
  public LicenseManagerImpl (String licenseFileLoc)
  {
    // The server id is the context root without its leading slash, and empty for "/" or an empty
    // root. With port 8080 and root "/cs" the temp root is <tmpdir>/8080_cs/LicenseLibrary, so
    // servers on different ports or roots use separate folders.
    String serverId = PTUtility.getContextRoot ().length () > 1 ? PTUtility.getContextRoot ().substring (1) : "";
    StringBuilder tmpDirPath = new StringBuilder (System.getProperty ("java.io.tmpdir"));
    tmpDirPath.append (PTUtility.File_Separator);
    tmpDirPath.append (PTUtility.getServerPort ());
    tmpDirPath.append ("_");
    tmpDirPath.append (serverId);
    tmpDirPath.append(PTUtility.File_Separator);
    tmpDirPath.append ("LicenseLibrary");

    this.tmpLicenseLibPath = tmpDirPath.toString();
    this.licenseFile = licenseFileLoc;

    try
    {
      // The file's contents are the server location. A missing, unreadable or empty file is logged
      // and the constructor returns, leaving licenseControl null and no heartbeat listener
      // registered.
      licensePath = IoUtils.readFile (licenseFile);
    }
    catch (FileNotFoundException fileNotFound)
    {
      log.error ("Unable to find license file '" + licenseFile + "'. " +
                 "A license server must be " +
                 "configured in order for Change to work properly.");
      return;
    }
    catch (IOException e)
    {
      log.error ("An error occurred file reading the license file '" + licenseFile + "'. " +
                 "A license server must be configured in order for Change to work properly.", e);
      return;
    }

    // Emptiness is checked before trimming, so a whitespace-only file passes here and leaves
    // licensePath empty.
    if (licensePath.length () == 0)
    {
      log.error ("The license file '" + licenseFile + "' is empty and contains no data." +
                 "A license server must be configured in order for Change to work properly.");
      return;
    }

    licensePath = licensePath.trim ();

    try
    {
      int iVersion = 2 ;
      int iMinor = 1 ;

      int[] expiry = { 2011, 5, 5 };

      // The millisecond timestamp names this run's folder. Cleanup of older folders is queued
      // before the copy, and because it skips paths containing this timestamp, it cannot remove
      // the fresh copy.
      String timeStamp = System.currentTimeMillis ()+"";
      deleteTempLicenseLibFiles (timeStamp);

      String tempLicLib32BitLibraryFileName = getTempLicenseLibFileName (timeStamp, "32bit");

      File source = new File (PTUtility.get32BITLicensingLibraryPath ());
      File destination = new File (tempLicLib32BitLibraryFileName);
      IoUtils.copyFile (source, destination);
      try
      {
        // A missing copy is turned into LicenseConfigurationException so it takes the same 64-bit
        // fallback as a failed load.
        if (!destination.exists ())
        {
          log.warn ("32 bit license library does not exist.");
          throw new LicenseConfigurationException ("32 bit license library does not exist");
        }

        licenseControl = LicenseControlFactory.getLicenseControl (tempLicLib32BitLibraryFileName, licensePath, expiry);
        log.info ("32 bit license library loaded successfully.");
      }
      catch (LicenseConfigurationException bit32Error)
      {
        log.warn ("Failed to load 32 bit license library.");
        log.warn (bit32Error.getMessage ());

        File bit64LicensingLicenseLibraryFile = new File (PTUtility.get64BITLicensingLibraryPath ());

        if (bit64LicensingLicenseLibraryFile.exists ())
        {
          String tempLicLib64BitLibraryFileName = getTempLicenseLibFileName (timeStamp, "64bit");
          source = new File (PTUtility.get64BITLicensingLibraryPath ());
          destination = new File (tempLicLib64BitLibraryFileName);
          IoUtils.copyFile (source, destination);

          try
          {
            licenseControl = LicenseControlFactory.getLicenseControl (tempLicLib64BitLibraryFileName, licensePath, expiry);
            log.info ("64 bit license library loaded successfully.");
          }
          catch (LicenseConfigurationException bit64Error)
          {
            // Neither library loaded, so the license server error flag is raised; the else branch
            // below does the same when no 64-bit file exists.
            PTUtility.setLicenseServerError (true);
            log.error ("Failed to load 64 bit license library.");
            log.error (bit64Error.getMessage ());
          }
        }
        else
        {
          PTUtility.setLicenseServerError (true);
          log.error ("64 bit license library does not exist.");
        }
      }

      // check if we are talking to a rational server
      License tmpLicense = LicenseControlFactory.newLicense (MainKeyPart, "testServerVersion",  iVersion, iMinor , 0, KeyDuration);

      // A probe license named "testServerVersion" checks the server version; on failure the
      // constructor returns before any heartbeat handling is set up.
      try
      {
        tmpLicense.SetNoLicenseWizard();
        licenseControl.checkServerVersion (tmpLicense);
      }
      catch (LicenseException le)
      {
        log.error ("License server check has failed, Change must be configured against an appropriate Rational license server.");
        log.error (le.getLicenseError ());
        return;
      }

      // On AIX, heartbeats switch to manual mode and are driven by doManualHeartBeat every two
      // minutes; useManualHeartbeats is called before that loop starts.
      String os = System.getProperty ("os.name");
      if (os.indexOf ("AIX") != -1)
      {
        licenseControl.useManualHeartbeats ();
        doManualHeartBeat ();
      }

      // Registered last, only after the server check passed, so lost and regained licenses reach
      // lostLicense and gotLicense through LicenseHeartBeat.
      licenseControl.setHeartbeatListener (new LicenseHeartBeat (this));
    }
    catch (LicenseException e)
    {
      log.error ("Failed to establish successful connection to license server.", e);
      log.error (e.getLicenseError ());
      return;
    }
    catch (IOException io)
    {
      log.error ("Failed to copy license library file to temp folder.", io);
    }
  } /* constructor */

  /**
   * Starts an endless loop on the executor that sleeps LOST_LICENSE_HEARTBEAT (two minutes) and
   * then sends one heartbeat. Any error is logged and the loop goes on; only an interrupt from
   * shutdown ends it. Each call holds one of the two pool threads for good.
   */
  public void doManualHeartBeat ()
  {
    executor.execute (new Runnable()
    {
      public void run()
      {
        while (true)
        {
          try
          {
            Thread.sleep (LOST_LICENSE_HEARTBEAT);
            licenseControl.doHeartbeat ();
          }
          catch (InterruptedException ie)
          {
            Thread.currentThread ().interrupt ();
            return;
          }
          catch (Throwable t)
          {
            log.error ("Unexpected error while managing licenses: " + t.getMessage (), t);
          }
        }//end while
      }
    });
  } /* doManualHeartBeat */

  /**
   * Starts the sweep loop, which every LICENSE_CHECK_FREQUENCY (one minute) checks stale records
   * back in. Errors are logged without ending the loop; an interrupt from shutdown ends it.
   */
  public void start ()
  {
    executor.execute (new Runnable()
    {
      public void run()
      {
        while (true)
        {
          try
          {
            Thread.sleep (LICENSE_CHECK_FREQUENCY);
            removeStaleLicenses ();
          }
          catch (InterruptedException ie)
          {
            Thread.currentThread ().interrupt ();
            return;
          }
          catch (Throwable t)
          {
            log.error ("Unexpected error while managing licenses: " + t.getMessage (), t);
          }
        }
      }
    });
  } /* start */

  /**
   * shutdownNow interrupts both loops, which exit through their InterruptedException handlers; no
   * license is checked in here.
   */
  public void shutdown ()
  {
    log.info ("Shutting down LicenseManager.");
    
    executor.shutdownNow ();
  } /* shutdown */

  /**
   * Iterating the keySet of a ConcurrentHashMap tolerates concurrent checkouts and removals, which
   * is why a key can map to null by the time it is read. A record whose check-in fails stays in
   * the map and is retried on the next sweep.
   */
  private void removeStaleLicenses ()
  {
    for (String userId : licenses.keySet ())
    {
      LicenseRecord record = licenses.get (userId);
      if (record != null)
      {
        // if the license has not been accessed in x amount of time,
        // then remove the license from the pool and check it back in
        // to the license server.
        if (record.isLicenseStale ())
        {
          if (releaseLicense (userId))
          {
            licenses.remove (userId);
          }
        }
      }
    }
  } /* removeStaleLicenses */

	/**
	 * @see com.torlavex.cs.util.LicenseManager#checkLicense(com.torlavex.cs.user.UserInfo)
	 */
	public void checkLicense(UserInfo userInfo)
			throws LicenseNotFoundException,
			LicenseNotAvailableException,
			LicenseExpiredException,
			LicenseException {
		
	  // Remote servers return at once, so they never check out per-user licenses.
	  if (ServiceLocator.getServerTypeService().isRemoteServer()) {
	    //
	    // Only require/check license when running on Central server.
	    //
	    return;
	  }
      String userId = userInfo.getUser();
      String role = userInfo.getRole();

      /**
       * Don't check a license if it's not necessary
       */
      if(userId.equals(ServiceLocator.getLocalAdminService().getDatabaseAdmin()) && "_InternalUser".equals(role))
      {
        // The database admin acting with the "_InternalUser" role needs no license.
        return;
      }

      // Base-feature records are keyed by the bare user id, while checkLicenseByName keys by user
      // id plus feature name.
      LicenseRecord record = licenses.get (userId);

      if (record != null)
      {
        if (log.isDebugEnabled ())
        {
          log.debug ("License already checked out for: " + userId);
        }
        // Refreshing the access time keeps the record from being swept as stale.
        record.updateLastAccessTime ();
      }
      else
      {
        // First make sure there have not been connection issues with the server recently
        record = lostLicenses.get (userId);
        // While the user's record sits in lostLicenses, the call fails without contacting the
        // server; gotLicense moves the record back once the server answers.
        if (record != null)
        {
          // there are previously lost licenses, nothing will be done.
          throw new LicenseNotAvailableException ("License server appears to be unreachable at this time.");
        }
        log.debug ("Checking out a license for: " + userId);

        int iVersion = 2 ;
        int iMinor = 1 ;

        int validDays = 60;
        
        License latestLicense = LicenseControlFactory.newLicense (MainKeyPart, userId,  iVersion, iMinor ,
                                                                  validDays, KeyDuration);
        try
        {
          latestLicense.SetNoLicenseWizard();
          latestLicense.Out ();
        }
        catch (LicenseException le)
        {
          // Unwraps the cause: if it is one of the three specific license exceptions, it is thrown
          // instead of le, so an Out() failure caused by an expired license reaches the caller as
          // LicenseExpiredException. A null cause makes the throw raise NullPointerException,
          // which the last handler turns back into le.
          Throwable cause = le.getCause ();
          try
          {
            throw cause;
          }
          catch (LicenseNotFoundException inner)
          {
            throw inner;
          }
          catch (LicenseNotAvailableException inner)
          {
            throw inner;
          }
          catch (LicenseExpiredException inner)
          {
            throw inner;
          }
          catch (Throwable t)
          {
            throw le;
          }
        }
        // Stored with a null feature name, whereas checkLicenseByName stores licenseName and
        // checks out with Out_Name.
        LicenseRecord newRecord = new LicenseRecord (latestLicense, null );
        licenses.put (userId, newRecord);
      }
   }
   
  /**
   * Unlike checkLicense, there is no remote-server or internal-user shortcut. User "u1" with
   * feature "Foo" gives the key "u1Foo", which is also the form attemptLicenseRelease must be
   * given to release it.
   */
  public void checkLicenseByName (UserInfo userInfo, String licenseName)
                               throws LicenseNotFoundException, LicenseNotAvailableException,
                                      LicenseExpiredException, LicenseException
  {
    // Will maintain the license based on the user and feature, in the likely scenario that any
    // single user ends up using more than one licensed feature at a time.
    String userId = userInfo.getUser() + licenseName;

    LicenseRecord record = licenses.get (userId);
    if (record != null)
    {
      log.debug ("License already checked out for: " + userInfo.getUser ());
      record.updateLastAccessTime ();
    }
    else
    {
      // First make sure there have not been connection issues with the server recently
      record = lostLicenses.get (userId);
      // A lost record makes this call fail with LicensingException, where checkLicense throws
      // LicenseNotAvailableException.
      if (record != null)
      {
        // there are previously lost licenses, nothing will be done.
        throw new LicensingException ("License server appears to be unreachable at this time.");
      }
      log.debug ("Checking out a license for: " + userInfo.getUser ());

      int validDays = 60;
      int iVersion = 2 ;
      int iMinor = 1 ;

      License latestLicense =
           LicenseControlFactory.newLicense (licenseName, userInfo.getUser (), iVersion, iMinor , validDays, KeyDuration);
      try
      {
        latestLicense.SetNoLicenseWizard();
        // Checked out by feature name; the same cause unwrapping as in checkLicense follows.
        latestLicense.Out_Name ();
      } 
      catch (LicenseException le)
      {
        Throwable cause = le.getCause ();
        try
        {
          throw cause;
        }
        catch (LicenseNotFoundException inner)
        {
          throw inner;
        }
        catch (LicenseNotAvailableException inner)
        {
          throw inner;
        }
        catch (LicenseExpiredException inner)
        {
          throw inner;
        }
        catch (Throwable t)
        {
          throw le;
        }
      }
      LicenseRecord newRecord = new LicenseRecord (latestLicense, licenseName);
      licenses.put (userId, newRecord);
    }
  } /* checkLicenseByName */

  /**
   * Keeps one pooled license covering the central server plus each remote server, so 3 remote
   * servers need 4 seats. With none held, it checks one out unless the previous one is marked
   * lost. With a different seat count, it checks the old one in and checks out a new one; with the
   * right count it does nothing. Any failure clears the field, logs the component error and throws
   * CentralLicenseException, and success clears that error.
   */
  public void checkoutCentralLicenses (String centralFeature, int numberOfRemoteServers)
        throws CentralLicenseException
  {
    this.numberOfRemoteServers = numberOfRemoteServers;

    int iVersion = 2;
    int validDays = 60;
    int numberOfRequiredLicenses = 1 + this.numberOfRemoteServers;

    LicenseError licenseError = new LicenseError (LICENSE_ERROR_NAME, ErrorConstants.ErrorCode.NOT_ENOUGH_CENTRAL_LICENSES,
                                                   new String[] {"" + this.numberOfRemoteServers});

    if (centralAndRemoteLicense == null)
    {
      if (lostCentralAndRemoteLicense != null)
      {
        throw new CentralLicenseException (PTUtility.getSystemData().getResourceString ("centralLicenseError"));
      }
      centralAndRemoteLicense = LicenseControlFactory.newLicense (MainKeyPartCentralServer, centralFeature,
                                                                  iVersion, numberOfRequiredLicenses, validDays, KeyDuration);
      try
      {
        centralAndRemoteLicense.SetNoLicenseWizard();
        centralAndRemoteLicense.Out ();
      }
      catch (LicenseException e)
      {
        centralAndRemoteLicense = null;
        log.error ("Failed to check out the required number of central licenses, 1 for central server and " +
                   numberOfRemoteServers + " for the remote servers. " + e.getLicenseError ());
        ErrorUtils.logComponentError (licenseError);
        throw new CentralLicenseException (e.getLicenseError ());
      }
    }
    else if (centralAndRemoteLicense.getNumberOfLicenses () != numberOfRequiredLicenses)
    {
      // check all the central only licenses back in and then try to check them back out
      try
      {
        centralAndRemoteLicense.In ();
        
        centralAndRemoteLicense = LicenseControlFactory.newLicense (MainKeyPartCentralServer, centralFeature, iVersion, numberOfRequiredLicenses, validDays, KeyDuration);
        centralAndRemoteLicense.SetNoLicenseWizard();
        centralAndRemoteLicense.Out ();
      }
      catch (LicenseException e)
      {
        centralAndRemoteLicense = null;
        log.error ("Failed to check out required number of central licenses, 1 for central server and " +
                   numberOfRemoteServers + " for the remote servers. " + e.getLicenseError ());
        ErrorUtils.logComponentError (licenseError);
        throw new CentralLicenseException (e.getLicenseError ());
      }
    }
    // if we get here then the following is true
    // - one of the central only licenses has been checked out
    // - the number of licenses checked out is equal to the number needed
    ErrorUtils.removeComponentError (licenseError);
  } /* checkoutCentralLicenses */

  /**
   * Non-central servers always pass. A central server passes only while the pooled license is held
   * with 1 + numberOfRemoteServers seats, for example 3 seats for 2 remotes.
   */
  public boolean hasCorrectCentralLicenses ()
  {
    if (!ServiceLocator.getServerTypeService().isCentralServer ())
    {
      return true;
    }
    if (centralAndRemoteLicense == null)
    {
      return false;
    }

    if (centralAndRemoteLicense.getNumberOfLicenses () != (1 + numberOfRemoteServers))
    {
      return false;
    }
    return true;
  } /* hasCorrectCentralLicenses */

  /**
   * Probes for a spare central seat by checking out and at once checking in a license keyed
   * licenseName + "checkForAdditional"; it returns true only when both steps succeed.
   */
  public boolean checkIfAdditionalServerLicensesAreAvailable (String licenseName)
  {
    int iVersion = 2 ;
    int iMinor = 1 ;
    int validDays = 0;
    
    License latestLicense =
            LicenseControlFactory.newLicense (MainKeyPartCentralServer, licenseName + "checkForAdditional",
                                              iVersion, iMinor , validDays, KeyDuration);
    try
    {
      latestLicense.SetNoLicenseWizard();
      latestLicense.Out ();
      latestLicense.In ();
      return true;
    } 
    catch (LicenseException le)
    {
      return false;
    }
  } /* checkIfAdditionalServerLicensesAreAvailable */

  /**
   * Asks the library to validate the named feature against licensePath without checking anything
   * out; its exceptions reach the caller unchanged.
   */
  public void validateLicenseByName (String licenseName)
              throws LicenseNotFoundException, LicenseNotAvailableException, LicenseExpiredException, LicenseException
  {
    int iVersion = 1 ;
    int iMinor = 1 ;
    int validDays = 0;

    License license =
           LicenseControlFactory.newLicense (licenseName, "validatation", iVersion, iMinor , validDays, KeyDuration);
    license.SetNoLicenseWizard();
    
    license.setLicensePath (licensePath);
    license.Validate_License ();
  } /* validateLicenseByName */

  /**
   * Heartbeat callback for a license the server no longer confirms. The pooled central license is
   * handled first. Otherwise the record moves from licenses to lostLicenses, keyed by the key
   * string with the feature name appended or, if that is absent, by the key string alone.
   */
  public void lostLicense (com.ibm.rcl.telelogic.License license)
  {
    if (license.equals (centralAndRemoteLicense))
    {
      lostCentralAndRemoteLicense = centralAndRemoteLicense;
      centralAndRemoteLicense = null;
      return;
    }
    String keyString = license.getKeyString ();
    String feature = getLicenseFeatureName (license);
    keyString = keyString + feature;
    LicenseRecord licenseRecord = licenses.get (keyString);
    if (licenseRecord != null)
    {
      licenses.remove (keyString);
      lostLicenses.put (keyString, licenseRecord);
    }
    else
    {
      licenseRecord = licenses.get (license.getKeyString ());
      if (licenseRecord != null)
      {
        licenses.remove (license.getKeyString ());
        lostLicenses.put (license.getKeyString (), licenseRecord);
      }
    }
  } /* lostLicense */

  /**
   * Reverse of lostLicense: restores the pooled central license, or moves the record back from
   * lostLicenses to licenses under the same two key forms, so checkouts for that key work again.
   */
  public void gotLicense (com.ibm.rcl.telelogic.License license)
  {
    if (license.equals (lostCentralAndRemoteLicense))
    {
      centralAndRemoteLicense = lostCentralAndRemoteLicense;
      lostCentralAndRemoteLicense = null;
      return;
    }

    String keyString = license.getKeyString ();
    String feature = getLicenseFeatureName (license);
    keyString = keyString + feature;
    LicenseRecord licenseRecord = lostLicenses.get (keyString);
    if (licenseRecord != null)
    {
      lostLicenses.remove (keyString);
      licenses.put (keyString, licenseRecord);
    }
    else
    {
      licenseRecord = lostLicenses.get (license.getKeyString ());
      if (licenseRecord != null)
      {
        lostLicenses.remove (license.getKeyString ());
        licenses.put (license.getKeyString (), licenseRecord);
      }
    }
  } /* gotLicense */

  /**
   * Releases only when LicenseRecord reports its minimum linger time met and the check-in
   * succeeds. True means the record is gone, while false leaves it in place. userId must be the
   * map key, which includes the feature name for by-name records.
   */
  public boolean attemptLicenseRelease (String userId)
    throws LicenseException
  {
    LicenseRecord record = licenses.get (userId);
    if (record != null)
    {
      if (record.hasMinimumLingerTimeBeenMet ())
      {
        if (releaseLicense (userId))
        {
          licenses.remove (userId);
          return true;
        }
      }
    }
    return false;
  } /* attemptLicenseRelease */


  /**
   * Returns an empty string whether or not a license library loaded.
   */
  public String getSupportId ()
  {
    if (licenseControl == null)
    {
      return "";
    }

    return "";
  } /* getSupportId */

  public String getSupportPassword ()
  {
    if (licenseControl == null)
    {
      return "";
    }

    return "";
  }

  public String getLicensePath ()
  {
    return this.licensePath;
  }

  public String getLicenseFile ()
  {
    return this.licenseFile;
  }

  /**
   * Checks in one record without removing it; callers remove it only on true. It is synchronized
   * so the sweep thread and request threads never check in at the same moment, and a failed
   * check-in returns false so the record is retried later.
   */
  private synchronized boolean releaseLicense (String userId)
  {
    LicenseRecord record = licenses.get (userId);
    if (record == null)
    {
      return false;
    }

    String feature = getLicenseFeatureName(record.getLicense ());
    if(feature == "")
    {
      feature = "Change-Base";
    }

    try
    {
      log.debug ("Checking in license: " + record.getLicense ().getKeyString ());
      
      // Records checked out by name are checked in by name, matching Out_Name in
      // checkLicenseByName.
      if (record.isCheckedOutByName ())
      {
        record.getLicense ().In_Name ();
      }
      else
      {
        record.getLicense ().In ();
      }
      return true;
    }
    catch (LicenseException e)
    {
      log.debug ("Failed to check in license, license will be retained until successful checkin.");
    }
    return false;
  } /* releaseLicense */

  /**
   * Maps a null feature name to "", so for a key string "u1" with no feature, lostLicense and
   * gotLicense build the key "u1" rather than "u1null".
   */
  private String getLicenseFeatureName (License license)
  {
    String component = license.getFeatureName ();
    if (component == null)
    {
      component = "";
    }
    return component;
  } /* getLicenseFeatureName */

  /**
   * Has no effect in this implementation.
   */
  public void destroyLicProcess ()
  {
  }
}
