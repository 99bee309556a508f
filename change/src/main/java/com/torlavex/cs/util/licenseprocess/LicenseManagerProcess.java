package com.torlavex.cs.util.licenseprocess;

import com.ibm.rcl.telelogic.LicenseException;
import com.ibm.rcl.telelogic.LicenseExpiredException;
import com.ibm.rcl.telelogic.LicenseNotAvailableException;
import com.ibm.rcl.telelogic.LicenseNotFoundException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.CentralLicenseException;

/**
 *  The <code>LicenseManagerProcess</code> interface will
 *  provide access over the clients license.  With this 
 *  interface, clients will be able to check out licenses
 *  from a local or central server and release them to the pool.  
 */
public interface LicenseManagerProcess {
    /**
     * Every check method also declares plain Exception, so callers must catch Exception, not just
     * the license exceptions.
     */
    void checkLicense(UserInfo userInfo) throws LicenseNotFoundException, LicenseNotAvailableException, LicenseExpiredException, LicenseException, Exception;
    void checkLicenseByName(UserInfo userInfo, String licenseName) throws LicenseNotFoundException, LicenseNotAvailableException, LicenseExpiredException, LicenseException, Exception;
    void validateLicenseByName(String licenseName) throws LicenseNotFoundException, LicenseNotAvailableException, LicenseExpiredException, LicenseException, Exception;
    /**
     * Central checkout failures are reported only through CentralLicenseException.
     */
    void checkoutCentralLicenses(String licenseKey, int count) throws CentralLicenseException;
    boolean checkIfAdditionalServerLicensesAreAvailable(String licenseKey);
    boolean hasCorrectCentralLicenses();
    /**
     * Returns a boolean result and can still throw LicenseException, so callers must handle both.
     */
    boolean attemptLicenseRelease (String licenseKey) throws LicenseException;
    String getSupportId();
    String getSupportPassword();
    void start();
    String getLicensePath();
    String getLicenseFile();
    void shutdown();
    void destroyLicProcess();
    
}
