package com.hcl.ds.ldap;

import com.hcl.cm.ldap.client.LdapAccountLockedException;
import com.hcl.cm.ldap.client.LdapCommunicationException;
import com.hcl.cm.ldap.client.LdapException;
import com.hcl.cm.ldap.client.LdapPasswordExpiredException;
import com.hcl.cm.ldap.client.LdapPasswordResetException;
import com.torlavex.cs.DatabaseUnavailableException;
import com.torlavex.cs.config.StringBundle;
import com.torlavex.cs.user.LocalAdminService;
import com.torlavex.cs.user.UserUtils;
import com.torlavex.cs.util.LoginException;
import com.torlavex.cs.util.LoginResult;
import com.torlavex.cs.util.LoginUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import org.apache.log4j.Logger;

/**
 * Pre-login and login when users are authenticated by a plain LDAP server (see
 * LdapServiceProvider) instead of the directory service: the same steps as LoginUtils, with the
 * password checked by the LDAP server. The CM user name is the name the user logs in with. The
 * local admin is checked by the LocalAdminService as always.
 */
public class LdapLoginUtils
{
    private static final Logger log = Logger.getLogger(LdapLoginUtils.class);

    private LdapLoginUtils()
    {
    }

    /** Checks the server and the user's password, and lists the databases and roles the user may log in with. */
    public static LoginResult preLogin(String userName, String password)
    {
        LoginResult result = new LoginResult();
        try
        {
            LoginUtils.performPreLoginCheck();
        }
        catch (LoginException e)
        {
            result.setPreLoginCheckSuccess(false);
            result.setErrorMessage(e.getMessage());
            return result;
        }

        try
        {
            result = authenticate(userName, password);
        }
        catch (LoginException e)
        {
            return failure(userName, e);
        }
        result.setDatabaseAndRole(UserUtils.getValidDatabasesWithWebRolesByUser(result.getSynergyUserName()));
        return result;
    }

    /** Logs an admin in to the database; failures come back in the result. */
    public static LoginResult loginAdmin(String userName, String password, String webRole, String database)
    {
        try
        {
            LoginResult result = authenticate(userName, password);
            result.setToken(LoginUtils.authorizeOnLocalDatabase(result.getSynergyUserName(), database, null, webRole));
            return result;
        }
        catch (LoginException e)
        {
            return failure(userName, e);
        }
    }

    /** Logs a user in to the database (on a central server, to the central CR database with this context database). */
    public static LoginResult userLogin(String userName, String password, String webRole, String database)
        throws LoginException
    {
        if (!"Admin".equals(webRole) && ServiceLocator.getServerTypeService().isRemoteServer())
            throw new LoginException(PTUtility.getSystemData().getResourceString("userLoginToRemoteErrMsg"));

        LoginResult result;
        try
        {
            result = authenticate(userName, password);
        }
        catch (LoginException e)
        {
            throw new LoginException(failure(userName, e).getErrorMessage(), e.getCause());
        }
        String user = result.getSynergyUserName();
        try
        {
            if (ServiceLocator.getServerTypeService().isCentralServer() && !"Admin".equals(webRole))
                result.setToken(LoginUtils.authorizeOnCentralAndContextDatabase(user, database, webRole));
            else
                result.setToken(LoginUtils.authorizeOnLocalDatabase(user, database, null, webRole));
        }
        catch (DatabaseUnavailableException e)
        {
            throw e;
        }
        catch (LoginException e)
        {
            // a refused licence reaches the user with its own message, as LoginUtils.userLogin words it
            throw new LoginException(failure(userName, e).getErrorMessage(), e.getCause());
        }
        return result;
    }

    /**
     * Checks the password. The result names the CM user; an LDAP failure is the cause of the
     * LoginException thrown.
     */
    private static LoginResult authenticate(String userName, String password) throws LoginException
    {
        LoginResult result = new LoginResult();
        LocalAdminService localAdmin = ServiceLocator.getLocalAdminService();
        String user;
        if (userName.equals(localAdmin.getLocalAdminUserId()))
        {
            user = localAdmin.authenticate(password);
        }
        else
        {
            try
            {
                LdapServiceProvider.authenticate(userName, password);
            }
            catch (LdapException e)
            {
                throw new LoginException(e.getMessage(), e);
            }
            user = PTUtility.getSystemData().isLowerCaseLdapUsernamesEnabled() ? userName.toLowerCase() : userName;
        }
        result.setAuthSuccess(true);
        result.setSynergyUserName(user);
        return result;
    }

    /** A result carrying the message for a failed login, as LoginUtils words it. */
    private static LoginResult failure(String userName, LoginException e)
    {
        LoginResult result = new LoginResult();
        Throwable cause = e.getCause();
        String message;
        if (e instanceof DatabaseUnavailableException || cause == null)
        {
            message = e.getMessage();
        }
        else if (cause instanceof LdapCommunicationException)
        {
            result.setPreLoginCheckSuccess(false);
            message = PTUtility.getSystemData().getResourceString("authServerUnavailable");
        }
        else if (cause instanceof LdapPasswordExpiredException)
        {
            message = PTUtility.getSystemData().getResourceString("tdsPasswdExpiredContactAdmin");
        }
        else if (cause instanceof LdapPasswordResetException)
        {
            message = PTUtility.getSystemData().getResourceString("tdsPasswdResetMessage");
        }
        else if (cause instanceof LdapAccountLockedException)
        {
            message = StringBundle.forName("531_patch").getResourceString("tdsUserLocked");
        }
        else if (cause instanceof LdapException)
        {
            message = PTUtility.getSystemData().getResourceString("authenticationFailed");
        }
        else
        {
            message = cause.getMessage();
        }
        log.info("Login failed for user '" + userName + "': " + message);
        result.setErrorMessage(message);
        return result;
    }
}
