package com.torlavex.cs.util;

import com.hcl.ds.ldap.LdapLoginUtils;
import com.hcl.ds.ldap.LdapUtil;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.DatabaseUnavailableException;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.internal.api.ApiUtils;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.user.LocalAdminService;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserUtils;
import com.torlavex.tds.common.TDSException;
import com.torlavex.tds.common.TDSInvalidCredentialsException;
import com.torlavex.tds.common.TDSPasswordInHistoryException;
import com.torlavex.tds.common.TDSPasswordPolicyException;

import java.util.Collections;
import java.util.List;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.directory.InvalidAttributeValueException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.directwebremoting.WebContext;
import org.directwebremoting.WebContextFactory;

/**
 * Entry point to perform all login related actions that need to be used by
 * clients.
 * 
 * These should be the only login related methods used.
 *
 */
public class LoginUtilsAjax {

    /** Local log appender. **/
    private static final Logger log = Logger.getLogger(LoginUtilsAjax.class);
    
    /**
     * Determines which preLogin based on the system.config
     * 
     * @param synergyUserName
     * @param encodedPassword
     * @return LoginResult
     */
    public LoginResult preLogin(String synergyUserName, String encodedPassword) {
        LoginResult result = null;
        boolean ldapFlag = PTUtility.getSystemData().isLdapEnabled();
        try {
            if(ldapFlag) {
                // The user name also goes through unencodePassword, because both credentials
                // arrive in the same encoding.
                result = LdapLoginUtils.preLogin(RequestParameters.unencodePassword(synergyUserName), RequestParameters.unencodePassword(encodedPassword));
            } else {
                result = LoginUtils.preLogin(RequestParameters.unencodePassword(synergyUserName), RequestParameters.unencodePassword(encodedPassword));
            }
        }
        // Not a normal exceptions that are expected to happen...these are probably database
        // heartbeats, rmiRegistries, etc.
        catch (RuntimeException e) {
            // Any runtime failure becomes a fresh result with default fields, so isAuthSuccess
            // stays false and only the error message is set.
            result = new LoginResult();
            result.setErrorMessage(PTUtility.getSystemData().getResourceString("java0565", e.getMessage()));
        }
        
        return result;
    
    }
    
    /**
     * Determines which login based on the system.config
     * 
     * @param synergyUserName
     * @param encodedPassword
     * @param role
     * @param databaseName
     * @return LoginResult
     */
    public LoginResult login(String synergyUserName, String encodedPassword, String role, String databaseName) {
        LoginResult result = new LoginResult();
        // Get the unencoded versions of the credentials.
        String plainPassword = RequestParameters.unencodePassword(encodedPassword);
        String plainSynergyUserName = RequestParameters.unencodePassword(synergyUserName);
        try {
            // A null role throws here, inside the try, and ends in the generic error result below.
            // The match with "Admin" is case sensitive.
            if(role.equals("Admin")) {

                boolean ldapFlag = PTUtility.getSystemData().isLdapEnabled();
            
                //check to determine if the RDS has been configured for use
                if (!LoginUtils.isRDSConfigured() && !ldapFlag) {
                    // The result goes back with no error message, so preLoginChecks being false is
                    // the only sign of this case.
                    result.setPreLoginCheckSuccess(false);
                    return result;
                }
                
                if(ldapFlag) {
                    // The admin login result replaces the local one entirely.
                    result = LdapLoginUtils.loginAdmin(plainSynergyUserName, plainPassword, role, databaseName);
                } else {
                    result = LoginUtils.loginAdmin(plainSynergyUserName, plainPassword, role, databaseName);
                }
            }
            // Normal non-admin users.
            else {
                try {    
                    LoginResult loginResult = null;
                
                    // Non-admin users choose the path by LdapUtil.isLDAPConfigured, not by the
                    // system.config flag the Admin branch uses.
                    if (LdapUtil.isLDAPConfigured()) {
                        loginResult = LdapLoginUtils.userLogin(plainSynergyUserName, plainPassword, role, databaseName);
                    }
                    else {
                        loginResult = LoginUtils.userLogin(plainSynergyUserName, plainPassword, role, databaseName);
                    }
                    
                    // Only the token and user name are copied from the callee's result. Success is
                    // set only because userLogin returned without throwing.
                    result.setToken(loginResult.getToken());
                    result.setSynergyUserName(loginResult.getSynergyUserName());
                    result.setAuthSuccess(true);
                    
                    // a successful log on, update the cookies.
                    WebContext contxt = WebContextFactory.get(); 
                    HttpServletRequest request = contxt.getHttpServletRequest();
                    HttpServletResponse response = contxt.getHttpServletResponse();
                    CookieMgr cookieMgr = new CookieMgr(request, response);
                    // The cookie stores the name returned by the login, not the one typed,
                    // together with the requested database and role.
                    cookieMgr.updateCookie(loginResult.getSynergyUserName(), databaseName, role, loginResult.getToken());

                   } catch (DatabaseUnavailableException e) {
                       // isAuthSuccess stays false here, but the caller still gets the user's
                       // databases and roles.
                       result.setErrorMessage(e.getMessage());
                       
                       // Without a token there is no context to find the offline databases,
                       // so resolve the database admin (local or directory user) here and
                       // collect the databases and roles for that user.
                       String admin = null;
                       if (plainSynergyUserName.equals(ServiceLocator.getLocalAdminService().getLocalAdminUserId())) {
                           admin = ServiceLocator.getLocalAdminService().getDatabaseAdmin();
                       } else {
                           admin = TDSService.getSynergyUserName(plainSynergyUserName);
                       }
                       
                       // If no user name resolves, the database list stays null.
                       if (admin != null) {
                           result.setDatabaseAndRole(UserUtils.getValidDatabasesWithWebRolesByUser(admin));
                       }
                   } 
                   catch ( LoginException e ) {
                	   // Only the message is set; authentication stays false.
                	   result.setErrorMessage(e.getMessage());
                   }
            }
        }
        // Not a normal exceptions that are expected to happen...these are probably database
        // heartbeats, rmiRegistries, etc.
        catch (RuntimeException e) {
            // This discards everything set so far, including a database list from the branch
            // above.
            result = new LoginResult();
            result.setErrorMessage(PTUtility.getSystemData().getResourceString("java0565", e.getMessage()));
        }
        
        return result;

    }
    
    /**
     * Returns a list of offline databases for the given user.
     * @param synergyUsername
     * @return the names of the offline task databases, or an empty list on failure.
     */
    public List<String> getOfflineTaskDatabases(String synergyUsername) {
        // Reload the list of database records.
        try {
            // On any failure the method returns Collections.emptyList(), which is immutable, so
            // callers must not add to the returned list.
            UserInfo result = ApiUtils.getUserInfo(synergyUsername);        
            List<String> offlineDatabases = Generic.arrayList();
            for (DatabaseEntry record : result.getTaskDatabases()) {
                if (!record.isOnline()) {
                    offlineDatabases.add(record.getName());
                }
            }
            // Names keep the order of getTaskDatabases(), and only entries that are not online are
            // kept.
            return offlineDatabases;
        }
        catch (Exception e) {
            // If this fails we still want to give the user the option to continue,
            // so the exception is not logged and an empty list is returned.
            return Collections.emptyList();
        }
        
    }
    /**
     * Returns back a LoginResult describing the conditions of the user's login session.
     * 
     * @param synergyUserName user's original identification (synergy or AD user id).
     * @param encodedPassword the AD user's password
     * @param sessionRole current users current role.
     * @param sessionDatabase the current users current database.
     * @return a LoginResult describing how this action went.
     */
    public LoginResult reLogin(String synergyUserName, String encodedPassword, String sessionRole, String sessionDatabase) {
        // login() has already written a cookie for a successful non-Admin login. The updateCookie
        // call below runs after it and overwrites that cookie with the resolved master user name.
        LoginResult result = login(synergyUserName, encodedPassword, sessionRole, sessionDatabase);

        String plainPassword = RequestParameters.unencodePassword(encodedPassword);
        String plainSynergyUserName = RequestParameters.unencodePassword(synergyUserName);
 
        // a successful log on, update the cookies.
        if (!sessionRole.equals("Admin") && result.isAuthSuccess()) {
            // Admin sessions get no cookie update, either from login() or from this method.
            WebContext contxt = WebContextFactory.get(); 
            HttpServletRequest request = contxt.getHttpServletRequest();
            HttpServletResponse response = contxt.getHttpServletResponse();
            
            // Extract the master Synergy user id.  This allows our cookies to rely on the master username.
            String admin = null;
            if (plainSynergyUserName.equals(ServiceLocator.getLocalAdminService().getLocalAdminUserId())) {
                admin = ServiceLocator.getLocalAdminService().getDatabaseAdmin();
            } else {
                admin = TDSService.getSynergyUserName(plainSynergyUserName);
            }

            // Only update the cookie when a user name could be resolved; the central
            // CR database, if any, replaces the session database.
            if (admin != null) {
                String centralCrDatabase = PTUtility.getSystemData().getCentralCrDatabase();
                if (centralCrDatabase != null) {
                    // Only the cookie uses the central CR database; the login above used the
                    // session database as given.
                    sessionDatabase = centralCrDatabase;
                }
                
                CookieMgr cookieMgr = new CookieMgr(request, response);
                cookieMgr.updateCookie(admin, sessionDatabase, sessionRole, result.getToken());
            }
        }
        
        return result;

    }    

    /**
     * Forwards the token to determine the users original identification (either synergy name or
     * AD user id) and changes their CURRENT password (regardless if it is expired or not).
     * 
     * @param token token string to give back for data retrieval.
     * @param newPassword user's transitioning password.
     * @param oldPassword user's current password.
     * 
     * @return the change result with any errors/messages if transition failed.
     */
    public ChangePasswordResult authenticateAndChangeUserPassword(String token, String newPassword, String oldPassword) throws AjaxException {
        
        UserInfo user = AjaxUtils.activateUser(token);

        String ldapUserid = null;
        try {
            // A NamingException means the directory could not be queried, and it is reported as
            // the auth server being unavailable.
            ldapUserid = UserUtils.getLogonName(user.getUser());
        } catch (NamingException e) {
            throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
        }

        // Just the synergy or local admin is OK
        if (ldapUserid == null) {
            // With no directory logon name, the method falls back to the session's user id, which
            // covers local Synergy users and the local admin.
            ldapUserid = user.getUser();
        }
        
        return changeUserPassword(ldapUserid, newPassword, oldPassword);
    }

    /**
     * Changes the logon id's password in AD (or synergy), regardless if the password is expired
     * or not. If the transition password has issues being used for the logon id then any returned
     * messages will displayed. Otherwise, a response is generated to indicate that it was
     * successful.
     * 
     * @param logonid logon id (either AD user id or local synergy id)
     * @param newPassword new password.
     * @param oldPassword current password.
     * 
     * @return the result containing the change condition with possible messages to indicate user mistakes.
     */
    private ChangePasswordResult changeUserPassword(String logonid, String newPassword, String oldPassword) throws AjaxException {
        
        String plainNewPassword = RequestParameters.unencodePassword(newPassword);
        String plainOldPassword = RequestParameters.unencodePassword(oldPassword);
        
        LocalAdminService adminService = ServiceLocator.getLocalAdminService();
        
        // The Synergy local admin's password is changed through the local admin service
        // after authenticating with the current password.
        if (logonid.equals(adminService.getLocalAdminUserId())) {
            try {
                // The old password is authenticated first, so a wrong one throws before
                // changePassword runs.
                adminService.authenticate(plainOldPassword);
                adminService.changePassword(plainNewPassword);
                return new ChangePasswordResult(true);
            }
            catch (ChangeRuntimeException e) {
                // Any ChangeRuntimeException from the admin service is reported with a generic
                // message; its own message is not passed on.
                throw new AjaxException(PTUtility.getSystemData().getResourceString("java0481"));
            }
            catch (LoginException e) {
                // A wrong old password is recognised only by its resource text. Any other login
                // failure becomes an AjaxException carrying its message.
                if (e.getMessage().equals(PTUtility.getSystemData().getResourceString("authenticationFailed"))) {
                    return new ChangePasswordResult(PTUtility.getSystemData().getResourceString("tdsPasswdWrongOldPassword"), false);
                }
                throw new AjaxException(e.getMessage());
            }
        }

        // Not a local Synergy admin, so rely on TDS (Torlavex Directory Service) to change
        // the password.
        try {
            // CommunicationException and InvalidAttributeValueException both extend
            // NamingException, so their catches must stay ahead of the NamingException catch.
            TDSService.changeUserPassword(logonid, plainOldPassword, plainNewPassword);

        } catch (InvalidAttributeValueException e) {
            // The new password did not conform to the password policy of the system.
            log.error("InvalidAttributeValueException: ", e);
            // Here the policy message gets an empty argument, while the TDSPasswordPolicyException
            // case passes the exception message.
            return new ChangePasswordResult(PTUtility.getSystemData().getResourceString("passwordPolicyConformanceFailed", ""), true);
        } catch (CommunicationException e) {
            throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
        } catch (NamingException e) {
            throw new AjaxException(PTUtility.getSystemData().getResourceString("java0481"));
        } catch (TDSInvalidCredentialsException e) {
            // Policy and history failures pass true as the second argument; a wrong old password
            // and other directory errors pass false.
            return new ChangePasswordResult(PTUtility.getSystemData().getResourceString("tdsPasswdWrongOldPassword"), false);
        } catch (TDSPasswordInHistoryException e) {
            return new ChangePasswordResult(PTUtility.getSystemData().getResourceString("tdsPasswdInHistory"), true);
        } catch (TDSPasswordPolicyException e) {
            log.error("TDSPasswordPolicyException: ", e);
            return new ChangePasswordResult(PTUtility.getSystemData().getResourceString("passwordPolicyConformanceFailed", e.getMessage()), true);
        } catch (TDSException e) {
            log.error("TDSException: ", e);
            return new ChangePasswordResult(PTUtility.getSystemData().getResourceString("java0481"), false);
        } 
        
        // success
        return new ChangePasswordResult(true);
    }
}
