package com.torlavex.cs.user;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.util.ChangeConfigData;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.SecureFile;
import com.torlavex.cs.util.XMLService;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.stream.XMLStreamException;

/**
 *
 * Manages the Synergy session user information.
 */
public class CmSessionUser extends ChangeConfigData {
    static final org.apache.log4j.Logger log = org.apache.log4j.Logger.getLogger(CmSessionUser.class);
    /**
     * One lock guards the static published flag across every publish and revoke overload.
     */
    private static final Object PUBLISH_REVOKE_LOCK = new Object();

    private String filePath = PTUtility.getWsconfigDir() + "synergy_user.xml";

    /**
     * Read failures here are only logged, so the object can exist with its fields unset.
     */
    public CmSessionUser() {
        dataFile = new File(filePath);
        lastModifiedTime = dataFile.lastModified();

        try {
            reload();
        }
        catch (IOException e) {
            log.error("Not able to read the CM Session user's information.");
        }
    }

    /**
     * Read the session user name.
     *
     * @return the user name to read
     * @throws IOException
     */
    public String readUsername() throws IOException {
        reloadIfNecessary();
        return username;
    }

    /**
     * Read the session user password.
     *
     * @return the password to read
     * @throws IOException on error
     */
    public String readPassword() throws IOException {
        reloadIfNecessary();
        // The stored password is decrypted and then XML-decoded before it is returned.
        return PTUtility.xmlDecode(getDecryptedPassword());
    }


    /**
     * Process-wide state; it is read and written only while holding PUBLISH_REVOKE_LOCK.
     */
    private static boolean sessionUserPublished = false;

    /**
     * Publish the session user.  If a session user is already published, nothing is done.
     *
     * @param session        the session
     * @param userName       the name of the user
     * @param userPassword   the password of the user
     * @return true if the session user was published, false otherwise
     */
    public static boolean publishSessionUser(CmSession session, String userName, String userPassword) throws CcmApiException {
        // Check and set happen under one lock, so concurrent callers publish at most once. The
        // flag is set only after setChangeUserInfo returns; if that call throws, a later call
        // retries.
        synchronized(PUBLISH_REVOKE_LOCK) {
            if (sessionUserPublished) {
                return false;
            }

            new ChangeApi(new PTError()).setChangeUserInfo(session, userName, userPassword);
            log.info("Enabled single sign-on from Rational Change to Rational Synergy.");
            sessionUserPublished = true;
            return true;
        }
    }

    /**
     * Publish the session user. If a session user is already published, nothing is done.
     *
     * @param session  the session
     * @return true if the session user was published, false otherwise
     */
    public static boolean publishSessionUser(CmSession session) throws CcmApiException, IOException {
        // The nested call re-enters the same monitor, which Java allows. The file is read only
        // when nothing is published yet.
        synchronized(PUBLISH_REVOKE_LOCK) {
            if (sessionUserPublished) {
                return false;
            }

            CmSessionUser cmSessionUser = new CmSessionUser();
            return publishSessionUser(session, cmSessionUser.readUsername(), cmSessionUser.readPassword());
        }
    }

    /**
     * Change the session user.  After issuing this command, it is safe to use the session again.
     *
     * @param session        the session
     * @param username       the name of the user
     * @param userpassword   the user's password
     */
    public static void revokeAndPublishSessionUser(CmSession session, String username, String userpassword) throws CcmApiException {
        // Holding the lock across both steps keeps other threads from publishing or revoking in
        // between.
        synchronized(PUBLISH_REVOKE_LOCK) {
            revokeSessionUser(session);
            // "always" publish. publishSessionUser returns false iff sessionUserPublished
            publishSessionUser(session, username, userpassword);
        }
    }

    /**
     * Revoke the session user.
     *
     * @param session the session
     */
    public static void revokeSessionUser(CmSession session) throws CcmApiException {
        synchronized(PUBLISH_REVOKE_LOCK) {
            // If clearChangeUserInfo throws, the flag stays true.
            if (false == sessionUserPublished) {
                return;
            }

            new ChangeApi(new PTError()).clearChangeUserInfo(session);
            log.info("Disabled single sign-on from Rational Change to Rational Synergy.");
            sessionUserPublished = false;
        }
    }

    public void save(String userName, String unencryptedPassword) throws IOException {
        saveSynergySessionUserInfo(filePath, userName, setEncryptedPassword(unencryptedPassword));
    }

    /**
     * Reloads only when isFileModified reports a change; otherwise the cached values are returned.
     */
    private void reloadIfNecessary() throws IOException {
        if (isFileModified()) {
            reload();
        }
    }

    /**
     * Reloads the Synergy session user information.
     * The password will be encrypted for future access if unencrypted one is provided.
     *
     * @throws IOException if error
     */
    private void reload() throws IOException {
        Map dataMap;
        try {
            // On a parse or read error the previous username and password are kept.
            dataMap = XMLService.readXML(filePath, tagList);
        } catch (XMLStreamException xse) {
            log.error("CM Session user configuration is malformed. May not be able to start sessions.");
            return;
        } catch (IOException ioException) {
            log.error("Not able to read synergy session user's configuration file. May not be able to start sessions.");
            return;
        }

        // A missing or empty file also keeps the previous values.
        if (dataMap == null || dataMap.size() <= 0) {
            return;
        }
        username = (String) dataMap.get("user-id");
        //First try to access the unencrypted password for storing an encrypted one
        String unencryptedPassword = (String) dataMap.get("password-unencrypted");
        // A plaintext tag wins over the password tag. Rewriting the file stores only user-id and
        // password, so the plaintext tag disappears from disk.
        if (unencryptedPassword != null && unencryptedPassword.length() > 0) {
            password = setEncryptedPassword(unencryptedPassword);
            saveSynergySessionUserInfo(filePath, username, password);
        } else {
            //Get previously encrypted password
            String encryptedPassword = (String) dataMap.get("password");
            // Without either password tag the previous password is kept.
            if (encryptedPassword != null)
                password = encryptedPassword;
        }
    }


    private void saveSynergySessionUserInfo(String filePath, String username, String password) throws IOException {
        String newline = "\n";
        StringBuilder sb = new StringBuilder();
        sb.append(newline);
        sb.append("Indicates the Rational Synergy user used to start backend sessions.");
        sb.append(newline);
        sb.append("This user must be an OS user (as required by Rational Synergy).");
        sb.append(newline).append(newline);
        sb.append("Changes to this file are applied when the next session is started.");
        sb.append(newline).append(newline);
        sb.append("To override the existing encrypted password, delete the password tag");
        sb.append(newline);
        sb.append("and replace it with a password-unencrypted tag with a clear text password.");
        sb.append(newline);
        sb.append("The clear text password will be encrypted and removed the next time this file");
        sb.append(newline);
        sb.append("is accessed.");
        sb.append(newline);

        // Insertion order is kept for saveXML: comments, root, user-id, then password.
        Map dataMap = new LinkedHashMap();
        dataMap.put("comments", sb.toString());
        dataMap.put("root", "synergy-user");
        dataMap.put("user-id", username);
        dataMap.put("password", password);
        try {
            XMLService.saveXML(filePath, dataMap);
        } catch (XMLStreamException ex) {
            log.error("XML Error while writing the file: " + filePath);
            throw new IOException("XML Error while writing the file: " + filePath, ex);
        }
        //Secure the file
        SecureFile.secure(filePath);
    }
}
