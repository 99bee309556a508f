package com.torlavex.cs.util;

import com.torlavex.cs.DatabaseAndRole;
import com.torlavex.cs.ldap.PasswordPolicyParameters;

import java.util.List;

/**
 * Data transfer object used as the response object from
 * various calls during the login phase.
 *
 */
public class LoginResult {

    /** Authentication boolean used in our business logic. */
    private boolean isAuthSuccess = false;
    
    /** Error message if available. */
    private String errorMessage = "";
    
    /** Password expired bit. */
    private boolean isPasswordExpired = false;
    
    /** Password reset status. */
    private boolean isPasswordReset = false;
    
    /** Determines if the user can change the password. */
    private boolean canUserChangePassword = false;

    /** The synergy user name. */
    private String synergyUserName = null;

    /** Number of days before password expires. */
    private int daysToExpire = 0;

    /** Active password policy. */
    private PasswordPolicyParameters passwordPolicy = null;
    
    /** List of available and authentic databases. */
    private List<DatabaseAndRole> databaseAndRole = null;
    
    /** Session token for navigating the application. */
    private String token = null;
    
    /** Flag to report success of the preLoginChecks (verifying heartbeat, databases, etc...) */
    private boolean preLoginChecks = true;
    
    /**
     * Getter for the token
     * @return the session token.
     */
    public String getToken() {
        // Null by default. LoginUtilsAjax.login copies it from the login call only on success.
        return token;
    }

    /**
     * Setter for the token
     * @param token the new session token.
     */
    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Returns if the current user can change their password.
     * 
     * @return current setting.
     */
    public boolean isCanUserChangePassword() {
        return canUserChangePassword;
    }

    /**
     * Sets the setting for the user to change their own password.
     * 
     * @param canUserChangePassword new setting.
     */
    public void setCanUserChangePassword(boolean canUserChangePassword) {
        this.canUserChangePassword = canUserChangePassword;
    }

    /**
     * Returns the current error message (if any) that occurred.
     * @return current error message.
     */
    public String getErrorMessage() {
        // Defaults to "" rather than null, so a result with no error still gives a usable string.
        // setErrorMessage can still store null.
        return errorMessage;
    }

    /**
     * Sets the current error message.
     * @param errorMessage new error message.
     */
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    /**
     * Returns the authentication status of the user.
     * @return true if user was authenticated.
     */
    public boolean isAuthSuccess() {
        // False by default; only an explicit setAuthSuccess(true) marks success.
        return isAuthSuccess;
    }

    /**
     * Sets the authentication status of the user.
     * @param isAuthSuccess new setting.
     */
    public void setAuthSuccess(boolean isAuthSuccess) {
        this.isAuthSuccess = isAuthSuccess;
    }

    /**
     * Returns the password expired setting.
     * @return true if the password expired.
     */
    public boolean isPasswordExpired() {
        return isPasswordExpired;
    }

    /**
     * Sets the password expired setting.
     * @param isPasswordExpired new setting.
     */
    public void setPasswordExpired(boolean isPasswordExpired) {
        this.isPasswordExpired = isPasswordExpired;
    }

    /**
     * Returns the current password reset setting.
     * @return true if the password has been reset.
     */
    public boolean isPasswordReset() {
        return isPasswordReset;
    }

    /**
     * Sets the current password reset setting.
     * @param isPasswordReset new setting.
     */
    public void setPasswordReset(boolean isPasswordReset) {
        this.isPasswordReset = isPasswordReset;
    }

    /**
     * Returns the original synergy user id.
     * @return the synergy user id.
     */
    public String getSynergyUserName() {
        // Null by default.
        return synergyUserName;
    }

    /**
     * Sets the synergy user id.
     * 
     * @param synergyUserName new synergy user id.
     */
    public void setSynergyUserName(String synergyUserName) {
        this.synergyUserName = synergyUserName;
    }

    /**
     * Returns the number of days before the password expires.
     * @return the number of days until password expiration.
     */
    public int getDaysToExpire() {
        // Defaults to 0, which cannot be told apart from a value explicitly set to 0.
        return daysToExpire;
    }

    /**
     * Sets the number of days to password expiration.
     * @param daysToExpire new number of days to use.
     */
    public void setDaysToExpire(int daysToExpire) {
        this.daysToExpire = daysToExpire;
    }

    /**
     * Returns the current password policy.
     * 
     * @return the current condition of the password policy.
     */
    public PasswordPolicyParameters getPasswordPolicy() {
        // Null by default.
        return passwordPolicy;
    }

    /**
     * Sets the active password policy.
     * 
     * @param passwordPolicy the new password policy.
     */
    public void setPasswordPolicy(PasswordPolicyParameters passwordPolicy) {
        this.passwordPolicy = passwordPolicy;
    }

    /**
     * Returns a list of databases and roles the user has access to.
     * @return list of databases and roles user can use.
     */
    public List<DatabaseAndRole> getDatabaseAndRole() {
        // Null, not an empty list, unless it was set, so callers must check for null.
        // LoginUtilsAjax.login sets it only when the database is unavailable and a user name
        // resolves.
        return databaseAndRole;
    }

    /**
     * Sets the list of databases and roles the user has.
     * @param databaseAndRole new list.
     */
    public void setDatabaseAndRole(List<DatabaseAndRole> databaseAndRole) {
        // The list is held by reference, so later changes to it show through this object.
        this.databaseAndRole = databaseAndRole;
    }
    
    /**
     * Returns the success of the preLoginChecks
     * @return true if the prelogin check was successful
     */
    public boolean isPreLoginCheckSuccess() {
        // Defaults to true, so only a failed pre-login check needs the setter. login() sets it
        // false when neither RDS nor LDAP is configured.
        return preLoginChecks;
    }
    
    /**
     * Sets the success of the prelogin checks
     * @param preLoginChecks true if the prelogin checks succeeded.
     */
    public void setPreLoginCheckSuccess(boolean preLoginChecks) {
        this.preLoginChecks = preLoginChecks;
    }
    
}
