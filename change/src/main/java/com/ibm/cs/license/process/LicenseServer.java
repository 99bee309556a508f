/*
 * Runs a standalone socket server that checks licenses out and in for clients through the license
 * control library. main picks the native library path from the OS name and a 32/64-bit argument.
 * It then builds the instance, which loads the library and installs the heartbeat listener, and
 * blocks in OpenConnection accepting connections. Each connection gets its own
 * ClientServiceThread, which reads one colon-separated command line, writes one reply and closes
 * the socket. Checked-out licenses are cached in a shared concurrent map, so repeated check-outs
 * reuse the License already held and check-ins remove it.
 */
package com.ibm.cs.license.process;

import com.ibm.rcl.telelogic.License;
import com.ibm.rcl.telelogic.LicenseControl;
import com.ibm.rcl.telelogic.LicenseControlFactory;
import com.ibm.rcl.telelogic.LicenseException;
import com.ibm.rcl.telelogic.LicenseExpiredException;
import com.ibm.rcl.telelogic.LicenseNotAvailableException;
import com.ibm.rcl.telelogic.LicenseNotFoundException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.ConcurrentHashMap;

public class LicenseServer {
    /**
     * Static so the Quit command, handled on a client thread, can close the listening socket.
     */
    private static ServerSocket licenseServerSocket;
    /**
     * Written by the heartbeat listener from library callbacks and read by Ping; it starts true,
     * so Ping reports the server up before any heartbeat arrives.
     */
    public static boolean isLicenseServerUp = true;
    /**
     * Set only in the constructor on AIX; tells Ping to trigger a heartbeat itself before it reads
     * isLicenseServerUp.
     */
    public static boolean isManualHeartbeat = false;
    private LicenseControl ctl = null;
    /**
     * Licenses currently held, shared by all client threads. checkOut, checkIn and the central
     * commands key entries by license name. The ByName commands key them by name concatenated with
     * type, so name u1 with type T is stored under u1T.
     */
    private ConcurrentHashMap<String, License> licenses = new ConcurrentHashMap<String, License>();
    /**
     * Set from args[1] in main; passed to the license control and used as the license path when
     * validating.
     */
    private static String licServer;

    private static final int[] expiryDays = { 1 };
    // encoded license feature keys (placeholders)
    private static final int[] tl_Change_Base_1_0 = { 0 };
    private static final int[] tl_Change_CentralServer_1_0 = { 0 };

    /**
     * Loads the native license library through LicenseControlFactory and reports a load failure as
     * E100. It then creates a base license only to call SetNoLicenseWizard, reporting a failure as
     * E101. On AIX heartbeats are switched to manual, and last the heartbeat listener is installed
     * so its callbacks keep isLicenseServerUp current.
     */
    private LicenseServer(String lib_Path, String licServer, String Operating_System) throws ChangeLicenseException {
        int versionInfo[] = { 2011, 05, 05 };
        // Create a license control object.
        try {
            ctl = LicenseControlFactory.getLicenseControl(lib_Path, licServer, versionInfo);
        }
        catch (LicenseException e1) {
            throw new ChangeLicenseException("E100:Failed to load license library. " + e1.getMessage());
        }

        License newLicense = LicenseControlFactory.newLicense(tl_Change_Base_1_0, "testServerVersion", 2, 1, 0, expiryDays);
        try {
            newLicense.SetNoLicenseWizard();
        }
        catch (LicenseException e) {
            throw new ChangeLicenseException("E101:" + e.getMessage());
        }

        // Enable manual heartbeats on AIX
        if (Operating_System.contains("AIX")) {
            ctl.useManualHeartbeats();
            // Lets Ping know it must drive the heartbeat with ctl.doHeartbeat.
            isManualHeartbeat = true;
        }
        // Set up the heartbeat listener class. This will be installed
        // on the LicenseControl instance.   
        ctl.setHeartbeatListener(new LicenseHeartBeat());
    }

    /**
     * Expects three arguments in order: listening port, license server, and a 32-bit flag; the
     * port must parse as an int.
     */
    public static void main(String[] args) {
        boolean IsThirtyTwoBit = true;
        // get port
        int port = Integer.parseInt(args[0]);
        // get license server
        licServer = args[1];
        // is a 32bit server
        String is32Bit = args[2];
        // get operating_System name
        String Operating_System = System.getProperty("os.name");
        //get java library path
        String java_lib_path = System.getProperty("java.library.path");
        String file_Sep = System.getProperty("file.separator");
        String lib_Path;
        // Only the text false, in any letter case, selects 64-bit; any other value keeps the
        // 32-bit default.
        if (is32Bit.equalsIgnoreCase("false")) {
            IsThirtyTwoBit = false;
        }
        // The path is java.library.path, a separator, 32bit or 64bit, a separator and the file
        // name; for example 64-bit Linux with library path /opt/lib gives
        // /opt/lib/64bit/librcl_torlavex.so.
        if (Operating_System.contains("Windows")) {
            if (IsThirtyTwoBit) {
                // win 32bit
                lib_Path = java_lib_path + file_Sep + "32bit" + file_Sep + "rcl_torlavex.dll";
            }
            else {
                // win 64bit
                lib_Path = java_lib_path + file_Sep + "64bit" + file_Sep + "rcl_torlavex.dll";
            }
        }
        else {
            // Every OS name without Windows in it, AIX included, uses the .so library.
            if (IsThirtyTwoBit) {
                // other platforms 32bit
                lib_Path = java_lib_path + file_Sep + "32bit" + file_Sep + "librcl_torlavex.so";
            }
            else {
                // other platforms 64bit
                lib_Path = java_lib_path + file_Sep + "64bit" + file_Sep + "librcl_torlavex.so";
            }
        }
        try {
            // The constructor loads the library; OpenConnection then blocks in its accept loop and
            // leaves it only by throwing.
            LicenseServer cSReader = new LicenseServer(lib_Path, licServer, Operating_System);
            cSReader.OpenConnection(port);
            System.out.println("Success:Licensing process is started successfully at port " + port);
        }
        catch (ChangeLicenseException exception) {
            System.out.println(exception.getMessage());
            System.exit(-1);
        }
        catch (Exception exception) {
            System.out.println("E102:" + exception.getMessage());
            System.exit(-1);
        }
    }

    /**
     * opens the server socket and services client connections
     * @param port: the port to listen on
     * @throws ChangeLicenseException
     */
    private void OpenConnection(int port) throws ChangeLicenseException {
        // A bind failure, such as a port already in use, is reported as E103.
        try {
            this.licenseServerSocket = new ServerSocket(port);
            System.out.println("Success:Licensing process is started successfully at port " + port);
        }
        catch (IOException e) {
            throw new ChangeLicenseException("E103:ConnectException - Could not create License Server socket at " + port + " Quitting. " + e.getMessage());
        }
        try {
            // Each accepted connection is handed to a new thread at once, so one slow client does
            // not hold up others. An accept failure, such as after the listening socket is closed,
            // ends the loop with E104.
            while (true) {
                Socket cs = this.licenseServerSocket.accept(); // accept the client connection
                ClientServiceThread cliThread = new ClientServiceThread(cs); // create a thread to service the request
                cliThread.start();
            }
        }
        catch (IOException be) {
            throw new ChangeLicenseException("E104:IOException - Exception encountered on accept. " + be.getMessage());
        }
    }

    /**
     * 
     * Services the request received from the ChangeServer
     */
    class ClientServiceThread extends Thread {
        /**
         * Per-connection state; each thread serves exactly one request line.
         */
        Socket clientSocket;
        String clientCommand;
        String clientMessage;
        String[] brokenClientMessage;
        final String success = "Success";

        ClientServiceThread(Socket cs) {
            this.clientSocket = cs;
        }

        /**
         * Reads one request line of the form command:arg1[:arg2], dispatches on the command name
         * case-insensitively and writes one reply, then closes the connection in finally. An
         * unknown command gets no reply text. A missing argument raises
         * ArrayIndexOutOfBoundsException, which the outer handler answers with a Failure: reply.
         */
        @Override
        public void run() {
            System.out.println("Success:Accepted Client Address " + this.clientSocket.getInetAddress().getHostName());
            BufferedReader bufr = null;
            PrintWriter pwt = null;
            try {
                bufr = new BufferedReader(new InputStreamReader(this.clientSocket.getInputStream()));
                pwt = new PrintWriter(new OutputStreamWriter(this.clientSocket.getOutputStream()));
                // readLine returns null if the client closes without sending a line; split then
                // throws and the outer catch replies Failure.
                clientMessage = bufr.readLine();
                // Colons split every field, so arguments cannot contain one; checkOutByName:u1:T
                // gives [checkOutByName, u1, T].
                brokenClientMessage = clientMessage.split(":"); // format command:arg1[:arg2]

                clientCommand = brokenClientMessage[0];
                License lic = null;
                String licenseName;
                if (clientCommand.equalsIgnoreCase("checkOut")) // check out base license
                {
                    licenseName = brokenClientMessage[1];
                    try {
                        // A license already held under this name is reused; only on a miss is one
                        // checked out from the server and cached.
                        lic = licenses.get(licenseName);
                        if (lic == null) {
                            lic = checkOutLicense(licenseName);
                            licenses.put(licenseName, lic);
                        }
                        pwt.println(success + ":" + lic.getKeyString());
                    }
                    catch (LicenseNotFoundException e) {
                        // checkOutLicense rethrows the underlying cause, so these three typed
                        // replies report the specific failure with the library's error text.
                        pwt.println("LicenseNotFoundException:" + e.getLicenseError());
                    }
                    catch (LicenseNotAvailableException e) {
                        pwt.println("LicenseNotAvailableException:" + e.getLicenseError());
                    }
                    catch (LicenseExpiredException e) {
                        pwt.println("LicenseExpiredException:" + e.getLicenseError());
                    }
                    catch (Throwable e) {
                        String errorMsg = "Exception " + e.getMessage();
                    }
                }
                else if (clientCommand.equalsIgnoreCase("checkOutByName")) // check out client licenses
                {
                    licenseName = brokenClientMessage[1];
                    String tmlName = brokenClientMessage[2];
                    // The key joins name and type with no separator, e.g. u1 + T = u1T.
                    String key = licenseName + tmlName;
                    try {
                        lic = licenses.get(key);
                        if (lic == null) {
                            lic = checkOutLicenseByName(licenseName, tmlName);
                            licenses.put(key, lic);
                        }
                        pwt.println(success + ":" + lic.getFeatureName() + ":" + lic.getKeyString());
                    }
                    catch (LicenseNotFoundException e) {
                        pwt.println("LicenseNotFoundException:" + e.getLicenseError());
                    }
                    catch (LicenseNotAvailableException e) {
                        pwt.println("LicenseNotAvailableException:" + e.getLicenseError());
                    }
                    catch (LicenseExpiredException e) {
                        pwt.println("LicenseExpiredException:" + e.getLicenseError());
                    }
                    catch (Throwable e) {
                        String errorMsg = "Exception " + e.getMessage();
                    }
                }
                else if (clientCommand.equalsIgnoreCase("checkIn")) {
                    // Check-in works only for a license cached under the same name; an unknown
                    // name and a library failure both reply Exception.
                    licenseName = brokenClientMessage[1];
                    lic = licenses.get(licenseName);
                    if (lic != null) {
                        try {
                            lic.In();
                            // The entry is removed only after In succeeds, so a failed check-in
                            // leaves the license cached for another attempt.
                            licenses.remove(licenseName);
                            pwt.println("License checked in success for user " + licenseName);
                        }
                        catch (LicenseException le) {
                            pwt.println("Exception");
                        }
                    }
                    else {
                        pwt.println("Exception");
                    }
                }
                else if (clientCommand.equalsIgnoreCase("checkInByName")) {
                    // Uses the same key rule as checkOutByName, so name and type must match the
                    // check-out exactly; licenses under these keys were obtained with Out_Name.
                    licenseName = brokenClientMessage[1];
                    String tmlName = brokenClientMessage[2];
                    String key = licenseName + tmlName;
                    lic = licenses.get(key);
                    if (lic != null) {
                        try {
                            lic.In_Name();
                            licenses.remove(key);
                            pwt.println("License checked in success for user " + licenseName);
                        }
                        catch (LicenseException le) {
                            pwt.println("Exception");
                        }
                    }
                    else {
                        pwt.println("Exception");
                    }
                }
                else if (clientCommand.equalsIgnoreCase("checkOutCentralLicenses")) // check out central server licenses
                {
                    licenseName = brokenClientMessage[1];
                    // count is the number of central-server licenses requested; a non-numeric
                    // value throws outside the inner try and gets a Failure reply.
                    int count = Integer.parseInt(brokenClientMessage[2]);
                    try {
                        // A license already cached under this name is reported as is, even when
                        // count differs; checkOutMoreCentralLicenses is the command that requests
                        // again.
                        lic = licenses.get(licenseName);
                        if (lic == null) {
                            lic = checkOutCentralLicenses(licenseName, count);
                            licenses.put(licenseName, lic);
                        }
                        if (lic != null) {
                            // Reply gives the count the held License reports, e.g. Success:3.
                            pwt.println(success + ":" + Integer.toString(lic.getNumberOfLicenses()));
                        }
                    }
                    catch (Exception e) {
                        // checkOutCentralLicenses turns library failures into a plain Exception
                        // carrying the license error text.
                        pwt.println("CentralLicenseException:" + e.getMessage());
                    }
                }
                else if (clientCommand.equalsIgnoreCase("checkOutMoreCentralLicenses")) // check in and re-check out central server licenses
                {
                    licenseName = brokenClientMessage[1];
                    int count = Integer.parseInt(brokenClientMessage[2]);
                    // Returns the held central licenses before requesting the new count; In runs
                    // outside the try, so its failure goes to the outer handler as a Failure
                    // reply.
                    lic = licenses.get(licenseName);
                    if (lic != null) {
                        lic.In();
                    }
                    try {
                        lic = checkOutCentralLicenses(licenseName, count);
                        if (lic != null) {
                            licenses.put(licenseName, lic);
                            pwt.println(success + ":" + Integer.toString(lic.getNumberOfLicenses()));
                        }
                    }
                    catch (Exception e) {
                        pwt.println("CentralLicenseException:" + e.getMessage());
                    }
                }
                else if (clientCommand.equalsIgnoreCase("checkForAdditionalServers")) {
                    licenseName = brokenClientMessage[1];
                    // Availability is probed by a check-out followed at once by a check-in; the
                    // probe license is never cached.
                    if (checkIfAdditionalServerLicensesAreAvailable(licenseName)) {
                        pwt.println("true");
                    }
                    else {
                        pwt.println("false");
                    }
                }
                else if (clientCommand.equalsIgnoreCase("validate")) // validate a license by name
                {
                    licenseName = brokenClientMessage[1];
                    try {
                        // Validates the named license against licServer without caching it; any
                        // LicenseException, subclasses included, replies LicenseException.
                        validateLicenseByName(licenseName);
                        pwt.println("Validated " + licenseName);
                    }
                    catch (LicenseException e) {
                        pwt.println("LicenseException");
                    }
                }
                else if (clientCommand.equalsIgnoreCase("Ping")) //checkIsLicenseServerStarted              
                {
                    // will return true or false
                    if (isManualHeartbeat) {
                        // With manual heartbeats enabled, each Ping triggers one before reading
                        // the flag the listener sets.
                        ctl.doHeartbeat();
                    }
                    if (isLicenseServerUp) {
                        pwt.println("true" + ":" + "Server Up");
                    }
                    else {
                        pwt.println("false" + ":" + "Server Down");

                    }
                }
                else if (clientCommand.equalsIgnoreCase("Quit")) {
                    // Quit ends the whole process with exit code -1; because of System.exit the
                    // finally block below does not run.
                    bufr.close();
                    pwt.close();
                    this.clientSocket.close();
                    licenseServerSocket.close();
                    System.exit(-1);
                }
                pwt.flush();
            }
            catch (Exception ex) {
                ex.printStackTrace();
                // The reply uses print, not println; the text reaches the client when finally
                // closes pwt.
                pwt.print("Failure:" + ex.getMessage());
            }
            finally {
                // Reader, writer and socket are closed separately, so a failure closing one still
                // lets the others close.
                try {
                    if (bufr != null) {
                        bufr.close();
                    }
                }
                catch (IOException exc) {
                    System.out.println(exc.getMessage());
                }
                if (pwt != null) {
                    pwt.close();
                }
                try {
                    if (this.clientSocket != null) {
                        this.clientSocket.close();
                    }
                    System.out.println("Request Done ...");
                }
                catch (IOException ie) {
                    ie.printStackTrace();
                }
            }
        }
    }

    /**
     * Builds a base-feature license for the name, suppresses the wizard and checks it out. A
     * LicenseException is unwrapped: if its cause is one of the three specific license exceptions,
     * that cause is rethrown, otherwise the wrapper is. A null cause also ends with the wrapper,
     * since throw null raises a NullPointerException that the last clause catches.
     */
    private License checkOutLicense(String licenseName) throws LicenseNotFoundException, LicenseNotAvailableException, LicenseExpiredException, LicenseException {
        License newLicense = LicenseControlFactory.newLicense(tl_Change_Base_1_0, licenseName, 2, 1, 60, expiryDays);
        try {
            newLicense.SetNoLicenseWizard();
            newLicense.Out();
        }
        catch (LicenseException le2) {
            try {
                throw le2.getCause();
            }
            catch (LicenseNotFoundException le) {
                throw le;
            }
            catch (LicenseNotAvailableException le) {
                throw le;
            }
            catch (LicenseExpiredException le) {
                throw le;
            }
            catch (Throwable e) {
                throw le2;
            }
        }
        return newLicense;
    }

    /**
     * Same unwrapping as checkOutLicense, but the feature comes from the licenseType string and
     * the check-out uses Out_Name.
     */
    private License checkOutLicenseByName(String licenseName, String licenseType) throws LicenseNotFoundException, LicenseNotAvailableException, LicenseExpiredException, LicenseException {
        License newLicense = LicenseControlFactory.newLicense(licenseType, licenseName, 2, 1, 60, expiryDays);
        try {
            newLicense.SetNoLicenseWizard();
            newLicense.Out_Name();
        }
        catch (LicenseException le2) {
            try {
                throw le2.getCause();
            }
            catch (LicenseNotFoundException le) {
                throw le;
            }
            catch (LicenseNotAvailableException le) {
                throw le;
            }
            catch (LicenseExpiredException le) {
                throw le;
            }
            catch (Throwable e) {
                throw le2;
            }
        }
        return newLicense;
    }

    /**
     * Builds a license whose feature is licenseName, points it at licServer and validates it;
     * success means no exception, and nothing is cached.
     */
    private void validateLicenseByName(String licenseName) throws LicenseNotFoundException, LicenseNotAvailableException, LicenseExpiredException, LicenseException {
        License newLicense = LicenseControlFactory.newLicense(licenseName, "validatation", 1, 1, 0, expiryDays);
        newLicense.SetNoLicenseWizard();
        newLicense.setLicensePath(licServer);
        newLicense.Validate_License();
    }

    /**
     * Requests servers licenses of the central-server feature in one License object; any
     * LicenseException becomes a plain Exception holding only the license error text.
     */
    private License checkOutCentralLicenses(String licenseName, int servers) throws Exception {
        License newLicense = LicenseControlFactory.newLicense(tl_Change_CentralServer_1_0, licenseName, 2, servers, 60, expiryDays);
        try {
            newLicense.SetNoLicenseWizard();
            newLicense.Out();
        }
        catch (LicenseException le2) {
            License nl = null;
            throw new Exception(le2.getLicenseError());
        }
        return newLicense;
    }

    /**
     * The probe name is the license name plus checkForAdditional, e.g. c1checkForAdditional. Any
     * LicenseException from the wizard setting, Out or In answers false.
     */
    private boolean checkIfAdditionalServerLicensesAreAvailable(String licenseName) {
        // check out and immediately check in to test availability
        License newLicense = LicenseControlFactory.newLicense(tl_Change_CentralServer_1_0, licenseName + "checkForAdditional", 2, 1, 60, expiryDays);
        try {
            newLicense.SetNoLicenseWizard();
            newLicense.Out();
            newLicense.In();
            return true;
        }
        catch (LicenseException le2) {
            return false;
        }
    }
}
