package com.torlavex.cs.util.licenseprocess;

import com.ibm.rcl.telelogic.License;
import com.ibm.rcl.telelogic.LicenseConfigurationException;
import com.ibm.rcl.telelogic.LicenseControl;
import com.ibm.rcl.telelogic.LicenseException;
import com.ibm.rcl.telelogic.LicenseExpiredException;
import com.ibm.rcl.telelogic.LicenseNotAvailableException;
import com.ibm.rcl.telelogic.LicenseNotFoundException;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.ErrorUtils;
import com.torlavex.cs.errors.LicenseError;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.CentralLicenseException;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.LicenseManager;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.DateUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.log4j.Logger;

/**
 * LicenseManager implementation that delegates license checkouts and
 * checkins to a separate license process reached over a local socket.
 * 
 * The implementation uses user lingering in case of multiple checkouts/ins
 * caused by the implementation of repeatable authentication.
 */
public class LicenseManagerProcessImpl implements LicenseManager {
    private static final Logger log = Logger.getLogger(LicenseManagerProcessImpl.class);
    /**
     * The worker from start() is the only task this class submits.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private LicenseControl licenseControl;
    private String licenseServer;
    private String licenseFile = PTUtility.getWsconfigDir() + "license_data.txt";
    private static String serverName;
    private static final int INITIAL_MAP_SIZE = 113;
    
    /**
     * Keys are the user-derived or server-returned keys for user licenses, and serverSystemInfo
     * for the central record. Entries move between licenses and lostLicenses as pings report the
     * server up or down.
     */
    private ConcurrentHashMap<String, LicenseRecordProcess> licenses =
        new ConcurrentHashMap<String, LicenseRecordProcess>(INITIAL_MAP_SIZE);
    
    private ConcurrentHashMap<String, LicenseRecordProcess> lostLicenses =
            new ConcurrentHashMap<String, LicenseRecordProcess>(INITIAL_MAP_SIZE); 
    
    /**
     * The central record moves between this field and lostCentralAndRemoteLicense in step with the
     * user maps.
     */
    private LicenseRecordProcess centralAndRemoteLicense = null;
    
    private LicenseRecordProcess lostCentralAndRemoteLicense = null;
    
    private int numberOfRemoteServers;
    
    private static int licProcessPort;
    
    private static int maxlicProcessPort = 19629;
    private Process licProcess;
    private static final String LICENSE_ERROR_NAME =
        PTUtility.getSystemData().getResourceString("licenseErrorName");    

    
    /*
     * Resolves the local host name and reads the license process port
     * from license_port.txt, falling back to the default port.
     */
    static {
        try {
			serverName = InetAddress.getLocalHost().getHostName();
		} catch (IOException e) {
			log.error("Failed to find the hostname for license process. " + e.getStackTrace());
		}
		licProcessPort = 19621;
		String serverPortFile = PTUtility.getWsconfigDir() + "license_port.txt";
		try {
			String portNumber = IoUtils.readFile(serverPortFile, "UTF-8");
			if (portNumber != null && portNumber.length() > 0) {
				// The port file holds the port saved by the last successful start; when the file
				// is empty, 19621 stays.
				licProcessPort = Integer.parseInt(portNumber);
			}
			
			log.info("Successfully wrote the port number to file " + serverPortFile);
		} catch (IOException e) {
			log.info("Filed to read the license_port.txt file. " + e);
		}
    }
    
    /**
     * Constructs the LicenseManagerProcessImpl object by reading the
     * configured license server and pinging the license process.
     * 
     * @throws LicenseConfigurationException if the license file cannot be
     * found, read or is empty
     */
    public LicenseManagerProcessImpl() throws LicenseConfigurationException {
    	String licenseServerState = "null";
        try {
        	
            // The file content is passed to the license process as its license server argument.
            licenseServer = IoUtils.readFile(licenseFile);
            if(licenseServer.length() == 0) {
                String errmsg = "The license file '" + licenseFile + 
                    "' is empty and contains no data. A license server must be "+
                    "configured in order for Change to work properly.";
                PTUtility.setLicenseProcessErrorMessage(errmsg);
                throw new LicenseConfigurationException(errmsg);
            }
        }
        catch(FileNotFoundException e) {
            String errmsg = "Unable to find license file '" + licenseFile +
                "'. A license server must be configured in order for Change to "+
                "work properly.";
            PTUtility.setLicenseProcessErrorMessage(errmsg);
            throw new LicenseConfigurationException(errmsg + e.getStackTrace());
        }
        catch(Exception e) {
            String errmsg = "Failed to read the license file '"+licenseFile+"'.";
            PTUtility.setLicenseProcessErrorMessage(errmsg);
            throw new LicenseConfigurationException(errmsg + e.getStackTrace());
        }   
       
        // If no process answers the ping, one is started here.
        pingLicProcess();
        
    }
    
    private void startLicProcess() {
		boolean is32Bit = true;
		File libFilePath = new File(PTUtility.get32BITLicensingLibraryPath());
		
		if (libFilePath.exists()) {
			log.info("Trying to load 32-bit licensing library......");
			String status = startLicProcess(is32Bit);
			// A status starting with E100 from the 32-bit attempt triggers one retry with the
			// 64-bit library, but only if that library file exists. If the 32-bit library file is
			// missing, no process is started at all.
			if (status.startsWith("E100")) {
				libFilePath = new File(PTUtility.get64BITLicensingLibraryPath());
				if (libFilePath.exists()) {
					log.info("Trying to load 64-bit licensing library......");
					is32Bit = false;
					status = startLicProcess(is32Bit);
				}
			}
			// E103 means the port is taken. Starting from the default 19621, ports up to
			// maxlicProcessPort (19629) are tried, at most 8 more attempts. The bound is checked
			// before each increment.
			if (status.startsWith("E103")) {
				do {
					if (licProcessPort >= maxlicProcessPort) break;
					log.info("Port " + licProcessPort + " is blocked. Trying to listen on next port ...");
					licProcessPort++;
					status = startLicProcess(is32Bit);
				}    
				while (status.startsWith("E103"));
			}
	
			// The working port is saved to license_port.txt, so the static initializer reuses it
			// on the next start.
			if (status.startsWith("Success")) {
				String serverPortFile = PTUtility.getWsconfigDir() + "license_port.txt";
				String port = Integer.toString(licProcessPort);
				try {
					IoUtils.writeFile(serverPortFile, port, false, "UTF-8");
					log.info("Successfully wrote the port number to file " + serverPortFile);
				} catch (IOException e3) {
					log.info("Don't have permission to write the file. Starting License process on port " + licProcessPort);
				}
			}
		}
				
	}
	    	    
    private String startLicProcess(boolean is32Bit) {
            	
		List<String> launchCommand = createProcessCommands(is32Bit);
		
		BufferedReader processReader = null;
		String status = null;
		try {
			ProcessBuilder pb = new ProcessBuilder(launchCommand);
			// Output from stderr is merged into stdout, so an error the child prints on stderr can
			// become the status line.
			pb.redirectErrorStream(true);
			licProcess = pb.start();
			processReader = new BufferedReader(new InputStreamReader(licProcess.getInputStream(), "UTF-8"));
			// The child reports its start-up outcome on its first output line: "Success", or a
			// code such as E100 or E103.
			status = processReader.readLine();
			log.info(status);
		}
		catch (Exception e) {
			licProcess.destroy();
		}
		finally {
			if (!status.startsWith("Success")) {
				licProcess.destroy();
			}
			try {
				if (processReader != null) {
					processReader.close();
				}
			} catch (IOException e) {
				log.error(e.getStackTrace());
			}
		}
		return status;
    }
    
	/**
	 * The child's arguments are, in order: port, license server, and the 32-bit flag "true" or
	 * "false". The classpath separator follows the host OS.
	 */
	private List<String> createProcessCommands(boolean is32Bit) {
		List<String> command = new ArrayList<String>();
		command.add(PTUtility.getCcmHome() + PTUtility.File_Separator
				+ "jre" + PTUtility.File_Separator + "bin" + PTUtility.File_Separator + "java");

		String licenseLibraryPath = PTUtility.getWebInfDir() + "lib";

		command.add("-Djava.library.path="+ licenseLibraryPath);

		command.add("-classpath");
		
		String licenseProcessJar = licenseLibraryPath + PTUtility.File_Separator + "licenseprocess.jar";
		String licenseJar = licenseLibraryPath + PTUtility.File_Separator + "rcl_torlavex.jar"; 
		String osName = System.getProperty("os.name");
		if (osName.contains("Windows")) {
			command.add(".;" + licenseProcessJar + ";" + licenseJar);
		}
		else {
			command.add(".:" + licenseProcessJar + ":" + licenseJar);
		}

		command.add("com.ibm.cs.license.process.LicenseServer");
		command.add(Integer.toString(licProcessPort));
		command.add(licenseServer);
		command.add(is32Bit ? "true" : "false");

		return command;
	}

    
    /**
     * Starts a license manager worker thread to periodically sweep
     * through the list of checked out licenses and release any that
     * haven't been accessed in a while.
     */
    public void start() {
        executor.execute(new Runnable() {
            public void run() {
                // The first sweep happens one minute after start, not immediately.
                long wait = DateUtils.minToMs(1L);
                
                while (true) {
                    try {
                        Thread.sleep(wait);
                        removeStaleLicenses();
                        boolean licenseServerError = PTUtility.getLicenseServerError();
                        String errorMessage = PTUtility.getLicenseProcessErrorMessage();
                        // Pings run only while no license server error is flagged and the stored
                        // process error message equals the text "null". A configuration error set
                        // by the constructor therefore stops the periodic pings.
                        if(!licenseServerError && errorMessage.equalsIgnoreCase("null")){
                        	pingLicProcess();
                        }

                    } catch (InterruptedException e) {
                        // shutdownNow interrupts this thread. Restoring the flag and breaking is
                        // the only way the loop ends.
                        Thread.currentThread().interrupt();
                        break;
                    } catch (Throwable t) {
                        log.error("Unexpected error while managing licenses: " + t.getMessage(), t);
                    }                  
                }                
            }
        });
    }
    
    /**
     * Shuts down the license manager worker thread effectively stopping all
     * license monitoring and release.
     */
    public void shutdown() {
        log.info("Shutting down LicenseManager.");
        // The process is destroyed without a Quit request; the worker is stopped after it.
        licProcess.destroy();
        executor.shutdownNow();
    }

    /**
     * Removes stale license records from the licenses map. Stale keys are
     * passed to releaseLicense for their release from the licensing
     * server.
     */
    private void removeStaleLicenses() {
        // The keySet of a ConcurrentHashMap tolerates removal during iteration. get may still
        // return null if another thread removed the key meanwhile.
        for (String key : licenses.keySet()) {
        	LicenseRecordProcess lr = licenses.get(key);
            if (lr != null) {
                // A stale license whose check-in fails stays in the map and is retried on the next
                // sweep.
                if (lr.isLicenseStale() && releaseLicense(key)) {
                    licenses.remove(key);
                }
            }
        }
    }
    
    /**
     * Checks the license for the given key back in on the license server.
     * 
     * @param keyString the key of the license record to check in
     * @return true if the license was checked in, false otherwise
     */
    private synchronized boolean releaseLicense(String keyString) {
        LicenseRecordProcess lr = licenses.get(keyString);
        String bundleName = lr.getFeatureName();
        if (bundleName == null) {
            bundleName = "Change-Base";
        }

        try {
            log.info("Checking in license: " + lr.getKeyString());
            
            if (lr.isCheckedOutByName()) {
            	String licenseServerMessage = null;
                licenseServerMessage = contactLicenseServer("checkInByName:" + lr.getKeyString() + ":" + bundleName);
                // Only a reply equal to "Exception", in any case, counts as a failed check-in
                // here.
                if (licenseServerMessage.equalsIgnoreCase("Exception")) {
                	log.info("Failed to check in license, license will be retained until successful checkin.");
                	return false;
                }
            }
            else {
            	String licenseServerMessage = null;
                licenseServerMessage = contactLicenseServer("checkIn:" + lr.getKeyString());
                if (licenseServerMessage.equalsIgnoreCase("Exception")) {
                	log.info("Failed to check in license, license will be retained until successful checkin.");
                	return false;
                }
            }
        } catch (Exception e) {
        	log.debug("Failed to check in license, license will be retained until successful checkin.");
            return false;
        }
        
        return true;
    }

    /**
     * Checks whether the user has a local or remote license. If not, a check
     * out operation is attempted on the licensing server. A user who already
     * holds a license does not consume an additional one.
     * 
     * @param user the UserInfo object for the user to check the license for
     * @throws LicenseNotFoundException if Change cannot find a valid license
     * configuration
     * @throws LicenseNotAvailableException if all licenses are currently in
     * use then this exception is thrown
     * @throws LicenseExpiredException if the license has expired
     * @throws Exception if an unexpected error occurs during license checkout
     */
    public void checkLicense(UserInfo user) throws LicenseNotFoundException,
            LicenseNotAvailableException, LicenseExpiredException,
            LicenseException, Exception {
    	//no license needed on remote machine
        if(ServiceLocator.getServerTypeService().isRemoteServer()) {
            // Remote servers consume no license.
            return;
        }
        
        String username = user.getUser();
        String role = user.getRole();
        
        // The database admin acting in the "_InternalUser" role is exempt from licensing.
        if (username.equals(ServiceLocator.getLocalAdminService().getDatabaseAdmin()) &&
            "_InternalUser".equals(role)) {
            return;
        }

        LicenseRecordProcess lr = licenses.get(username);
        if(lr != null) {
            if (log.isDebugEnabled()) {
                log.debug("License already checked out for: " + username);
            }            
            // Refreshing the access time keeps an active user's record from being swept as stale.
            lr.updateLastAccessTime();
        } else {
        	// A user who held a license when the server went down is refused without contacting
        	// the server. The record returns to licenses once a ping reports the server up again.
        	lr = lostLicenses.get(username);
        	if(lr != null) {
        		throw new LicenseNotAvailableException("License server appears to be unreachable at this time.");
        	}
        	
            log.info("Checking out a license for: " + username);           
            
            String licenseServerMessage = null;
            String authenticateKey = null;
            String[] brokenLicenseServerMessage = null;
            String licenseServerTag = null;
            licenseServerMessage = contactLicenseServer("checkOut:" + username);
            // A null reply means the process closed the connection without answering. That is
            // handled like a down server, so every held license moves to lostLicenses.
            if (licenseServerMessage == null) {
            	updateUserLicenseMaps(false);
            	throw new LicenseNotAvailableException("License server appears to be unreachable at this time.");
            }
            else {
            	// Replies have the form "Tag:detail". Splitting on every colon keeps only the
            	// first segment of a detail that itself contains colons.
            	brokenLicenseServerMessage = licenseServerMessage.split(":");
            	licenseServerTag = brokenLicenseServerMessage[0];
                if(licenseServerTag.equalsIgnoreCase("Success")) {
                    authenticateKey = brokenLicenseServerMessage[1];
                    lr = new LicenseRecordProcess(null, authenticateKey, 0);
                    // The record is stored under the key the server returned, not under the user
                    // name looked up above.
                    licenses.put(authenticateKey, lr);
                }
                else if(licenseServerTag.equalsIgnoreCase("LicenseNotFoundException")) {
                	String message = brokenLicenseServerMessage[1];
                	throw new LicenseNotFoundException(message);
                }
                else if(licenseServerTag.equalsIgnoreCase("LicenseNotAvailableException")) {
                	String message = brokenLicenseServerMessage[1];
                	throw new LicenseNotAvailableException(message);
                }
                else if(licenseServerTag.equalsIgnoreCase("LicenseExpiredException")) {
                	String message = brokenLicenseServerMessage[1];
                	throw new LicenseExpiredException(message);
                }
                else {
                	String message = brokenLicenseServerMessage[1];
                	throw new Exception(message);
                }            	
            }
            
        }
    }

    /**
     * Checks whether the user has the named license. If not, a check
     * out operation is attempted on the licensing server. A user who already
     * holds the named license does not consume an additional one.
     * 
     * @param user the UserInfo object for the user to check the license for
     * @param bundleName the name of the license bundle to check out
     * @throws LicenseNotFoundException if Change cannot find a valid license
     * configuration
     * @throws LicenseNotAvailableException if all licenses are currently in
     * use then this exception is thrown
     * @throws LicenseExpiredException if the license has expired
     * @throws Exception if an unexpected error occurs during license checkout
     */
    public void checkLicenseByName(UserInfo user, String bundleName)
            throws LicenseNotFoundException, LicenseNotAvailableException,
            LicenseExpiredException,
            Exception {

        String bundleKey = user.getUser() + bundleName;
        String username = user.getUser();
        
        LicenseRecordProcess lr = licenses.get(bundleKey);
        
        if(lr != null) {
            log.debug("License already checked out for: " + username);
            lr.updateLastAccessTime();
        } else {
        	lr = lostLicenses.get(bundleKey);
        	if(lr != null) {
        		// This path throws LicensingException, whereas checkLicense throws
        		// LicenseNotAvailableException for the same situation.
        		throw new LicensingException("License server appears to be unreachable at this time.");
        	}
        	
            log.debug("Checking out a license for: " + username);           
            
            String licenseServerMessage = null;
            String authenticateKey = null;
            String[] brokenLicenseServerMessage = null;
            String licenseServerTag = null;
            licenseServerMessage = contactLicenseServer("checkOutByName:" + username + ":" + bundleName);
            if (licenseServerMessage == null) {
            	updateUserLicenseMaps(false);
            	throw new LicenseNotAvailableException("License server appears to be unreachable at this time.");
            }
            else {
            	brokenLicenseServerMessage = licenseServerMessage.split(":");
            	licenseServerTag = brokenLicenseServerMessage[0];
                if(licenseServerTag.equalsIgnoreCase("Success")) {
                    authenticateKey = brokenLicenseServerMessage[1];
                    String featureName = brokenLicenseServerMessage[2];
                    // The lookup key is user name plus bundle name, for example "u1" and "Pro"
                    // give "u1Pro". The stored key is built from the key and feature name that the
                    // server returns in the second and third fields.
                    bundleKey = authenticateKey + featureName;
                    lr = new LicenseRecordProcess(featureName, authenticateKey, 0);
                    licenses.put(bundleKey, lr);
                }
                else if(licenseServerTag.equalsIgnoreCase("LicenseNotFoundException")) {
                	String message = brokenLicenseServerMessage[1];
                	throw new LicenseNotFoundException(message);
                }
                else if(licenseServerTag.equalsIgnoreCase("LicenseNotAvailableException")) {
                	String message = brokenLicenseServerMessage[1];
                	throw new LicenseNotAvailableException(message);
                }
                else if(licenseServerTag.equalsIgnoreCase("LicenseExpiredException")) {
                	String message = brokenLicenseServerMessage[1];
                	throw new LicenseExpiredException(message);
                }
                else {
                	String message = brokenLicenseServerMessage[1];
                	throw new Exception(message);
                }            	
            }
            
        }
    }
    
    private String contactLicenseServer(String flag) {
    	Socket socket = null;
    	BufferedReader reader = null;
    	PrintWriter writer = null;
    	String response = null;
    	try {
    		log.info("Connecting to " + serverName + " on port " + licProcessPort);
    		socket = new Socket(serverName, licProcessPort);
        	socket.setSoTimeout(120000); //2 min timeout
            reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        	writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream()));
            writer.println(flag);
            writer.flush();
            // Quit requests get no reply read and return null; every other request waits for
            // exactly one reply line.
            if (!flag.contains("Quit")){
            	response = reader.readLine();
            	log.info("License Server response is :" + response);
            }
        }
        catch (SocketException s) {
        	log.error("Socket connection failed" + s.getStackTrace());
        	response = "SocketException:"+s.getMessage();
        }
        catch (UnknownHostException u) {
        	log.error("contactLicenseServer: " + u.getMessage());
        	response = "UnknownHostException:"+ u.getMessage();
        }
        catch (IOException io) {
        	log.error("contactLicenseServer: " + io.getMessage());
        	response = "IOException:"+ io.getMessage();
        }
        catch (Exception e) {
        	log.error("contactLicenseServer: " + e.getMessage());
        	response = "Exception:"+ e.getMessage();
        }
        finally {
        	// A read timeout arrives here as "IOException:Read timed out", because
        	// SocketTimeoutException is an IOException. The stuck process is then told to quit,
        	// destroyed and started again. The Quit request sent by destroyLicProcess never reads
        	// a reply, so it cannot reach this restart a second time.
        	if (response != null && response.contains("Read timed out")) {
        		destroyLicProcess();
        		startLicProcess();
        	}
        	if (writer != null) {
        			writer.close();
        	}
    
            try {
	            if (reader != null) {
	            	reader.close();
	            }
            } catch (IOException e) {
				log.error(e.getStackTrace());
			}
            
            try {
	            if (socket != null) { 
	            	socket.close();
	            }
            } catch (IOException e) {
				log.error(e.getStackTrace());
			}
	    }
        return response;
    }
    
    /**
     * Checks out central and remote licenses: one for the central server
     * and one for each remote server. If licenses are already held but the
     * count differs, more licenses are checked out.
     * 
     * @param serverSystemInfo the system info summary information that was returned
     * during the central server registration process
     * @param additionalServers the number of additional servers for which to
     * check out licenses
     * @throws CentralLicenseException if the required number of central
     * licenses could not be checked out
     */
    public void checkoutCentralLicenses(String serverSystemInfo, int additionalServers)
            throws CentralLicenseException {
        // translate additional servers into total licenses for central 
        // server with at least 1 remote server
        numberOfRemoteServers = additionalServers;
        
        // One license covers the central server plus one per remote server; for example, 3
        // additional servers request 4.
        int totalServers = 1 + numberOfRemoteServers;

        LicenseError licenseError = new LicenseError(
                LICENSE_ERROR_NAME,
                ErrorConstants.ErrorCode.NOT_ENOUGH_CENTRAL_LICENSES,
               new String[]{numberOfRemoteServers+""});
        
        String licenseServerMessage = null;
        String licenseServerTag = null;
        String[] brokenLicenseServerMessage = null;
        int totalLicenses = 0;
        String licenseCount = Integer.toString(totalServers);    	
        if(centralAndRemoteLicense == null) {
        	// While the central record sits in the lost field, checkout is refused without
        	// contacting the server.
        	if(lostCentralAndRemoteLicense != null) {
        		throw new CentralLicenseException(PTUtility.getSystemData().getResourceString("centralLicenseError"));
        	}
        	
        	licenseServerMessage = contactLicenseServer("checkOutCentralLicenses:" + serverSystemInfo + ":" + licenseCount);
            brokenLicenseServerMessage = licenseServerMessage.split(":");
            licenseServerTag = brokenLicenseServerMessage[0];
            if (licenseServerTag != null && licenseServerTag.equalsIgnoreCase("Success")) {
                // The second field of the reply is the number of licenses granted, and it is
                // stored as the record's count.
                totalLicenses = Integer.parseInt(brokenLicenseServerMessage[1]);
                centralAndRemoteLicense = new LicenseRecordProcess("tl_Change_CentralServer_1_0", serverSystemInfo, totalLicenses);
                licenses.put(serverSystemInfo, centralAndRemoteLicense);
            }
            else {
            	centralAndRemoteLicense = null;
            	String errmsg = null;
            	if (licenseServerTag != null) {
            		errmsg = brokenLicenseServerMessage[1];
            	}
            	else {
            		errmsg = "License Server Down";
            	}

                log.error(
                        "Failed to check out the required number of central "+
                        "licenses, 1 for central server and " + 
                        numberOfRemoteServers + " for the remote servers. " +
                        errmsg);
                
                ErrorUtils.logComponentError(licenseError);
                throw new CentralLicenseException(errmsg);
            }
        }
        else if (centralAndRemoteLicense.getNumberOfLicenses() != totalServers) {
            // A count mismatch requests the full total again, not the difference.
            licenseServerMessage = contactLicenseServer("checkOutMoreCentralLicenses:" + serverSystemInfo + ":" + licenseCount);
            brokenLicenseServerMessage = licenseServerMessage.split(":");
            licenseServerTag = brokenLicenseServerMessage[0];
            if (licenseServerTag != null && licenseServerTag.equalsIgnoreCase("Success")) {
                totalLicenses = Integer.parseInt(brokenLicenseServerMessage[1]);
                centralAndRemoteLicense = new LicenseRecordProcess("tl_Change_CentralServer_1_0", serverSystemInfo, totalLicenses);
                licenses.put(serverSystemInfo, centralAndRemoteLicense);
            }
            else {
            	centralAndRemoteLicense = null;
            	String errmsg = null;
            	if (licenseServerTag != null) {
                	errmsg = brokenLicenseServerMessage[1];
            	}
            	else {
            		errmsg = "License Server Down";
            	}

                log.error(
                        "Failed to check out the required number of central " +
                        "licenses, 1 for central server and " + 
                        numberOfRemoteServers + " for the remote servers. " +
                        errmsg);
                
                ErrorUtils.logComponentError(licenseError);
                throw new CentralLicenseException(errmsg);
            }
            
        }
        // Reached on success and also when the held count already matches, so a previously logged
        // shortage error is cleared.
        ErrorUtils.removeComponentError(licenseError);
    }
    
    /**
     * Checks whether the expected number of additional licenses for central
     * and remote servers have been checked out.
     * 
     * @return true if the expected number of licenses have been checked out
     */
    public boolean hasCorrectCentralLicenses() {
        // Only a central server needs central licenses.
        if(!ServiceLocator.getServerTypeService().isCentralServer()) {
            return true;
        }
        
        if (centralAndRemoteLicense == null) {
        	return false;
        }
        
        if(centralAndRemoteLicense.getNumberOfLicenses() != (1 + numberOfRemoteServers)) {
            return false;
        }
        
        return true;
    }
    
    /**
     * Asks the license server about additional servers and returns true if
     * the license server sent any response.
     * 
     * @param additionalServersInfo the system info summary information that
     * is returned from each additional remote server
     * @return true if the license server responded
     */
    public boolean checkIfAdditionalServerLicensesAreAvailable(String additionalServersInfo)
    {
    	String licenseServerMessage;
    	licenseServerMessage = contactLicenseServer("checkForAdditionalServers:" + additionalServersInfo);           	
    	if (licenseServerMessage != null) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }
    
    /**
     * Attempts to validate the named license. An exception is thrown if the
     * license server answers with a license exception.
     * 
     * @param bundleName the name of the license bundle to validate
     * 
     * @throws LicenseNotFoundException if the license was not found
     * @throws LicenseNotAvailableException if the license is not available
     * @throws LicenseExpiredException if the license has expired
     * @throws LicenseException if an unexpected license problem occurred
     * @throws Exception if the license server reported a license exception
     */
    public void validateLicenseByName(String bundleName)
            throws LicenseNotFoundException,
            LicenseNotAvailableException, LicenseExpiredException,
            LicenseException, 
            Exception
    {
    	String licenseServerMessage;
    	licenseServerMessage = contactLicenseServer("validate:" + bundleName);
    	// Only the exact reply "LicenseException", in any case, throws; any other reply is just
    	// logged.
    	if (licenseServerMessage.equalsIgnoreCase("LicenseException")) {
    		throw new Exception("LicenseException");
    	}
    	else {
    		log.info("inside validate: " + licenseServerMessage);
    	}
    }
    
    /**
     * Releases the license for the given key if it has lingered for the
     * minimum time and the check in succeeds.
     * 
     * @param keyString the user name of the licenses to release
     * @return true if the license was released, false otherwise
     */
    public boolean attemptLicenseRelease(String keyString) {
    	LicenseRecordProcess lr = licenses.get(keyString);
        if (lr != null) {
            // Releasing requires the minimum linger time, so repeated authentication does not
            // check the same license in and out again. Records not yet released are left for the
            // stale sweep.
            if(lr.hasMinimumLingerTimeBeenMet() 
                    && releaseLicense(keyString)) 
            {
                licenses.remove(keyString);
                return true;
            }
        }
        return false;
    }
    

    public void gotLicense(License _license) {
        // do nothing
    }

    public void lostLicense(License _license) {
        // do nothing
    }
    
    public String getSupportId() {
        if (licenseControl == null) {
            return "";
        }
        return "";
    }

    public String getSupportPassword() {
        if (licenseControl == null) {
            return "";
        }
        return "";
    }

    public String getLicensePath() {
        return licenseServer;
    }
    
    public String getLicenseFile() {
        return licenseFile;
    }
    
    public void destroyLicProcess() {
    	String licenseServerMessage = null;
    	String flag = "Quit:License Process";
    	try {
    		// Asking the child to quit comes before destroying the process handle; a null reply is
    		// the expected result for Quit.
    		licenseServerMessage = contactLicenseServer(flag);
    		if (licenseServerMessage == null) {
    			log.info("Closed License Server Socket");
    		}    		
    	}
    	catch (Exception e) 
    	{
    		log.error(e.getMessage());
    	}
    	
    	if (licProcess != null) {
    		licProcess.destroy();
    	}
    	log.info("Destroyed License Process");
    }

    private void pingLicProcess() {
    	String licenseServerMessage = null;
    	String status = null;
    	String flag = "Ping:License Process";
    	try {
    		log.info("pinging license process....");
    		licenseServerMessage = contactLicenseServer(flag);
    		// The first colon-separated field of the reply decides the action. Any tag other than
    		// true, false, SocketException or IOException leaves all state unchanged.
    		status = licenseServerMessage.split(":")[0];
        	if (status.equalsIgnoreCase("false")) {
        		updateUserLicenseMaps(false);
        	}
        	else if (status.equalsIgnoreCase("true")) {
        		updateUserLicenseMaps(true);
        	}
        	else if (status.equalsIgnoreCase("SocketException") || status.equalsIgnoreCase("IOException")) {
        		// An unreachable process loses its user records outright; they are dropped, not
        		// moved to lostLicenses. The central license fields are not touched here.
        		if (licenses != null) {
        			licenses.clear();
        		}
        		if (lostLicenses != null) {
        			lostLicenses.clear();
        		}
        		destroyLicProcess();
        		startLicProcess();
        	}
    	}
    	catch (Exception e) 
    	{
    		log.error(e.getMessage());
    	}

    }
    
    
    private void updateUserLicenseMaps(boolean status){

    	// When the server is up, entries from lostLicenses overwrite any same-key entries already
    	// in licenses.
    	if(status) //license server is up
    	{
    		//copy lostCentralAndRemoteLicense to centralAndRemoteLicense and clear lostCentralAndRemoteLicense
    		if(lostCentralAndRemoteLicense!=null)
    		{
    			centralAndRemoteLicense = lostCentralAndRemoteLicense;
    			lostCentralAndRemoteLicense = null;
    		}
    		
    		//copy all elements from lostLicenses to licenses and clear lostLicenses
    		if(!lostLicenses.isEmpty())
    		{
    			for (String key : lostLicenses.keySet()) {
    				LicenseRecordProcess lr = lostLicenses.get(key);
    				licenses.put(key, lr);
    			}
    			
    			lostLicenses.clear();
    		}		
    	}
    	else{ //license server is down
    		//copy centralAndRemoteLicense to lostCentralAndRemoteLicense and clear centralAndRemoteLicense
    		if(centralAndRemoteLicense!=null)
    		{
    			lostCentralAndRemoteLicense = centralAndRemoteLicense;
    			centralAndRemoteLicense = null;
    		}
    		
    		//copy all elements from licenses to lostLicenses and clear licenses
    		if(!licenses.isEmpty())
    		{
    			for (String key : licenses.keySet()) {
    				LicenseRecordProcess lr = licenses.get(key);
    				lostLicenses.put(key, lr);
    			}
    			
    			licenses.clear();
    		}	
    	}
    }
}
