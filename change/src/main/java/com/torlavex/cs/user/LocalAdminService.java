/*
 * Holds the local admin account read from local_admin.xml in the config directory, and
 * authenticates it or changes its password. A single eagerly built instance loads the file at
 * startup, and each public read first rereads it if the base class reports it changed. A reread
 * replaces the username, password and lock state and resets the failed-login count. Failed logins
 * are counted in memory, and when the count reaches the configured maximum, save writes a locked
 * tag so the lock survives rereads and restarts; removing that tag by hand unlocks the account.
 */
package com.torlavex.cs.user;

import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.util.ChangeConfigData;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.PasswordManager;
import com.torlavex.cs.util.SecureFile;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.XMLService;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/** 
 * Service class for the local admin service. Provides functionality for authenticate the local admin user and changing
 * the local admin user's password.
 * It is a singleton class.
 * 
 */
public final class LocalAdminService extends ChangeConfigData {
    static final Logger log = Logger.getLogger(LocalAdminService.class);
    
    private final String fileName = "local_admin.xml";
    private final String localAdminFile = PTUtility.getWsconfigDir() + fileName;

    private String localAdminAccStatus = "";
    private int noOfLoginAttempts = 0;

    /**
     * Created when the class loads, so the file is read once before any caller can use
     * getInstance.
     */
    private static LocalAdminService instance = new LocalAdminService();


  
    private LocalAdminService( ) {
        // Adds locked to the inherited tag list passed to XMLService.readXML, so the lock flag is
        // read along with the other tags.
        tagList.add("locked");
        dataFile = new File(localAdminFile);
        lastModifiedTime = dataFile.lastModified();
        try {
            // Failures are logged and swallowed so the singleton is still built; username and
            // password then keep whatever values the base class starts them with.
            initialize();
        } catch (XMLStreamException e) {
            log.error("Local admin configuration file is malformed. " +
                    "Local admin user's information has not been read.");
        } catch (IOException e) {
            log.error("Error in reading local admin configuration file. " +
                    "Local admin user's information has not been read.");
        } catch (ChangeRuntimeException e) {
            // A ChangeRuntimeException here comes from save, when a clear text password was found
            // and the rewrite failed.
            log.error("Error in writing local admin configuration file.");
        }

    }

    /**
     * @return The singleton instance of this service class.
     */
    public static LocalAdminService getInstance( ) {
        return instance;
    }

    private void reInitializeIfNecessary() throws IOException, XMLStreamException  {
        if (super.isFileModified()) {
            initialize();
        }
    }

    private void initialize() throws IOException, XMLStreamException {
        Map<String, String> properties = XMLService.readXML(localAdminFile, tagList);

        // Lock state depends only on whether a locked element exists, not on its text, matching
        // the empty value save writes.
        localAdminAccStatus = properties.get("locked") != null ? "locked" : "";
        // A reread starts a fresh count; a lock stays in force through the locked tag.
        noOfLoginAttempts = 0;

        if(properties != null && properties.size() > 0) {
            username = properties.get("user-id");
            String passwdUnencrypted = properties.get("password-unencrypted");
            // A non-empty password-unencrypted tag wins over password: it is encrypted and the
            // file is rewritten at once, and since save writes only the encrypted password tag,
            // the clear text is removed from the file.
            if (passwdUnencrypted != null && passwdUnencrypted.length() > 0) {
                password = setEncryptedPassword(passwdUnencrypted);
                save();
            } else {
                password = properties.get("password");
            }
        }
    }

    private void save( ) {
        StringBuilder comment = new StringBuilder();
        comment.append("\n");
        comment.append("Indicates the local admin user. Unlike regular users, this user is");
        comment.append("\n");
        comment.append("authenticated directly by Rational Change and does not need to exist");
        comment.append("\n");
        comment.append("in RDS.");
        comment.append("\n");
        comment.append("\n");
        comment.append("Changes to this file are applied automatically.");
        comment.append("\n");
        comment.append("\n");
        comment.append("To enabled a locked account, remove the locked tag.");
        comment.append("\n");
        comment.append("\n");
        comment.append("To override the existing encrypted password, delete the password tag");
        comment.append("\n");
        comment.append("and replace it with a password-unencrypted tag with a clear text password.");
        comment.append("\n");
        comment.append("The clear text password will be encrypted and removed the next time this file");
        comment.append("\n");
        comment.append("is accessed.");
        comment.append("\n");

        // LinkedHashMap keeps insertion order, so comments, root, user-id, password and locked are
        // handed to saveXML in that order.
        Map<String, String> properties = new LinkedHashMap<String, String>();
        properties.put("comments", comment.toString());
        properties.put("root", "local-admin");
        properties.put("user-id", username);
        properties.put("password", password);

        int maxlogin = ServiceLocator.appSettings().getAbsInteger("local_admin_service.max_login_attempts", 5);
        // The default of 5 applies when the setting is absent; reaching it, e.g. on a fifth wrong
        // password, writes the locked tag.
        if (localAdminAccStatus.equals("locked") || noOfLoginAttempts >= maxlogin) {
            properties.put("locked", "");
        }
        // A write failure is logged and reported to the caller.
        try {
            XMLService.saveXML(localAdminFile, properties);
        } catch (XMLStreamException e) {
            log.info( "XML Error while writing the file: " + localAdminFile);
            throw new ChangeRuntimeException(e);
        }

        // Secure the local admin file
        SecureFile.secure(localAdminFile);
        
    }

    /**
     * Returns the local admin user's user id.
     * @return The local admin user's user id.
     */
    public String getLocalAdminUserId( ) {
        try {
            // Read errors are only logged; the id from the last successful read is returned.
            reInitializeIfNecessary();
        } catch (Exception e) {
            log.error("Local admin's information is not available.");
        }
        return username;
    }

    /**
     * 
     * @param passwd entered by the user
     * @return Local admin database id.
     * @throws LoginException If the authentication fails.
     */
    public String authenticate(String passwd) throws LoginException{
        try {
            try {
                reInitializeIfNecessary();
            } catch(Exception e) {
                log.error("Failure while reading '" + fileName + "'.");
                throw new LoginException(PTUtility.getSystemData().getResourceString("authenticationFailed"));
            }

            // An empty id or password means the file lacks usable credentials, reported with the
            // file-not-valid message rather than an authentication failure.
            if (username.equals("")
                        || getDecryptedPassword().equals("")) {
                log.error("Failure while reading '" + fileName + "'.");
                throw new LoginException(
                        PTUtility.getSystemData().getResourceString("XfileNotValidErrMsg", fileName));

            }

            // The password is checked before the lock, so a wrong password on a locked account
            // still gives the generic failure and is counted, while only the right password
            // reveals the lock message.
            if (!passwd.equals(PTUtility.xmlDecode(getDecryptedPassword()))) {
                noOfLoginAttempts++;
                int maxlogin = ServiceLocator.appSettings().getAbsInteger("local_admin_service.max_login_attempts", 5);
                // When the count reaches the maximum, save persists the locked tag; the in-memory
                // status changes only once the file is reread.
                if (noOfLoginAttempts >= maxlogin) {
                    save();
                }
                log.info("Authentication failed for user '" + username + "'.");
                throw new LoginException(PTUtility.getSystemData().getResourceString("authenticationFailed"));
            } else if (localAdminAccStatus.equals("locked")) {
                log.info("The local admin account is locked.");
                throw new LoginException(PTUtility.getSystemData().getResourceString("localAdminAccountLockMsg"));
            } else {
                // Success resets the count and returns the configured database admin id, not the
                // local admin's user id.
                noOfLoginAttempts = 0;
                return ServiceLocator.appSettings().getString(
                        "local_admin_service.database_admin_id", "_change_admin"); 
            }
        } catch (LoginException le) {
            // Rethrows each LoginException as a new one with the same message and the original as
            // cause.
            throw new LoginException(le.getMessage(), le);
        }
    }


    /**
    * Encrypts the given password, stores it as the local admin user's password and saves the configuration file.
    * 
    * @param newPassword New password.
    * @throws ChangeRuntimeException If the password cannot be encrypted.
    */
    public void changePassword(String newPassword) throws ChangeRuntimeException {

        // Encrypt the password directly.
        PasswordManager passwordManager = new PasswordManager();
        try {
            password = passwordManager.encrypt(newPassword);
        } catch (ChangeRuntimeException e) {
            log.error("Failed to encrypt local admin user password.", e);
            // On failure the in-memory password is cleared and the file is not rewritten, since
            // the throw skips save.
            password = "";
            throw new ChangeRuntimeException(e);
        }
        // Saving also keeps the locked tag if the account is locked or the count has reached the
        // maximum, so changing the password does not unlock it.
        save();
    }
    
    /**
     * @return The configured database admin id.
     */
    public String getDatabaseAdmin() {
        // Same setting and default as the id authenticate returns on success.
        return ServiceLocator.appSettings().getString(
                "local_admin_service.database_admin_id", "_change_admin");
    }
}
