/*
 * Defines the fixed vocabulary for server component errors. ErrorCode ties each error to a
 * resource key, the ErrorStatus the component takes, and two flags: whether the error is to be
 * persisted and whether it marks the component invalid. ErrorComponent names the kinds of
 * component that errors are filed under. ErrorUtils maps error classes onto it, treating anything
 * that is not a host, remote server or database error as LICENSE. ErrorStatus pairs each status
 * with an online flag and a key resolved through the string provider when asked.
 */
package com.torlavex.cs.errors;

import com.torlavex.cs.util.PTUtility;

import java.io.Serializable;

/**
 * Enumeration of the possible Server Error Codes and their statuses.
 */
public class ErrorConstants implements Serializable
{
    /**
     * Serial version id.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Constructor arguments run in the order resource key, status, persisted, invalid. Several
     * codes share the key sessionStartupErrorX, so a key alone cannot identify the code.
     */
    public enum ErrorCode 
    {
        /**
         * The database configuration conflicts in this group are both persisted and invalid, and
         * they leave the database DISABLED.
         */
        DB_LABEL_COLLISION("databaseLabelXNotUnique", ErrorStatus.DISABLED, true, true),
        DB_PATH_COLLISION("databasePathXNotUnique", ErrorStatus.DISABLED, true, true),
        DB_UID_COLLISION("databaseUidXNotUnique", ErrorStatus.DISABLED, true, true),
        DB_DELM_NOT_SAME("databaseDelimXNotSame", ErrorStatus.DISABLED, true, true),
        DB_CENTRAL_NOT_ALLOWED("XcentralCrDbCannotBeAddedToNonCentralServer", ErrorStatus.DISABLED, true, true),
        DB_CLUSTER_GUID_MISMATCH("XdatabaseBelongsToYNotZ", ErrorStatus.DISABLED, true, true),
        DB_DUPLICATE_CENTRAL("XcentralCrDbCannotBeAdded", ErrorStatus.DISABLED, true, true),
        /**
         * Unlike its neighbours, this code is invalid but not persisted.
         */
        DB_DCM_NOT_INITIALIZED("XdatabaseNotDcmInitialized", ErrorStatus.DISABLED, false, true),
        
        /**
         * This code marks the database invalid while still giving it the ENABLED status.
         */
        DB_DOES_NOT_EXIST("sessionStartupErrorX", ErrorStatus.ENABLED, false, true),
        /**
         * A database disabled by the user is persisted but is not marked invalid.
         */
        DB_DISABLED_BY_USER("databaseDisabledByUserX", ErrorStatus.DISABLED, true, false),
        DB_INVALID_CENTRAL("XisInvalidCentralCrDatabase", ErrorStatus.DISABLED, false, false),
        DB_UNKNOWN_ERROR("noSessionPoolForDatabaseX", ErrorStatus.DISABLED, false, false),
        DB_UNAVAILABLE("databaseUnavailable", ErrorStatus.UNAVAILABLE, false, false),
        DB_PROTECTED("sessionStartupErrorX", ErrorStatus.PROTECTED, false, false),
        DB_SINGLE_USER_MODE("databaseXIsInSingleUserMode", ErrorStatus.SINGLE_USER_MODE, false, false),
        DB_UNABLE_TO_START_SESSIONS_ON_HOST("sessionStartupErrorX", ErrorStatus.ENABLED, false, false),
        DB_SESSION_NOT_ALLOWED("sessionStartupErrorX", ErrorStatus.ENABLED, false, false),
        DB_OBJ_REGISTRAR_NOT_LOCATED("sessionStartupErrorX", ErrorStatus.ENABLED, false, false),
        DB_ENGINE_CONNECTION_LOST("sessionStartupErrorX", ErrorStatus.ENABLED, false, false),
        DB_SECURITY_LEVEL_NOT_OBTAINED("sessionStartupErrorX", ErrorStatus.ENABLED, false, false),
        DB_LICENSE_MANAGER_DOWN("sessionStartupErrorX", ErrorStatus.ENABLED, false, false),
        DB_INVALID_ROLE("sessionStartupErrorX", ErrorStatus.ENABLED, false, false),
        DB_ILLEGAL_USER_OR_ROLE("sessionStartupErrorX", ErrorStatus.ENABLED, false, false),
        
        /**
         * As with databases, a host disabled by the user is the only host code that is persisted.
         */
        HOST_DISABLED_BY_USER("hostDisabledByUserX", ErrorStatus.DISABLED, true, false),
        HOST_SESSION_START_UNSUCCESSFUL("unableToStartSessionOnHost", ErrorStatus.DISABLED, false, false),
        HOST_CONNECT_FAILED("unableToContactHost", ErrorStatus.DISABLED, false, false),
        HOST_ESS_ESD_OR_RSH_ERROR("unableToContactXServiceOnHost", ErrorStatus.DISABLED, false, false),
        
        /**
         * Remote server registration problems are marked invalid but are never persisted, and they
         * report the server as UNAVAILABLE.
         */
        RS_NOT_REGISTERED("remoteServerXHasUnregistered", ErrorStatus.UNAVAILABLE, false, true),
        RS_REGISTERED_TO_ANOTHER("remoteServerXRegisteredToAnother", ErrorStatus.UNAVAILABLE, false, true),
        /**
         * This is the only code whose status is SLOW, which still counts as online.
         */
        RS_SLOW("remoteServerXResponseTimeYLongerThanZ", ErrorStatus.SLOW, false, false),
        RS_CONNECT_FAILED("failedToContactRemoteServer", ErrorStatus.UNAVAILABLE, false, false),
        RS_RESPONSE_TIMEOUT("remoteServerXResponseTimedout", ErrorStatus.UNAVAILABLE, false, false),
        
        NOT_ENOUGH_CENTRAL_LICENSES("unableToGetCentralLicenses", ErrorStatus.UNAVAILABLE, false, false);
        
        /**
         * These fields are set only by the constructor and have no setters, so each constant's
         * values are fixed.
         */
        private String resourceKey;
        private ErrorStatus componentStatus;
        private boolean toBePersisted;
        private boolean isInvalid;
        
        private ErrorCode(String resourceKey, ErrorStatus status, boolean persisted, boolean invalid)
        {
            this.resourceKey = resourceKey;
            this.componentStatus = status;
            this.toBePersisted = persisted;
            this.isInvalid = invalid;
        }
        
        public String getResourceKey()
        {
            return this.resourceKey;
        }
        
        public boolean isToBePersisted()
        {
            return this.toBePersisted;
        }
        
        public boolean isInvalid()
        {
            return this.isInvalid;
        }
        
        public ErrorStatus getComponentStatus()
        {
            return this.componentStatus;
        }
    }
    
    public enum ErrorComponent
    {
        /**
         * ErrorUtils.logComponentError dispatches on these values, and
         * Errors.getInstance().getErrors keeps one list of errors per component.
         */
        HOST,
        DATABASE,
        REMOTE_SERVER,
        LICENSE;
    }
    
    public enum ErrorStatus
    {   
        /**
         * ENABLED, AVAILABLE and SLOW report online as true; every other status reports false.
         * ErrorUtils.updateRemoteServerError acts only on AVAILABLE, SLOW and UNAVAILABLE.
         */
        ENABLED(true, "lbl00644"),
        DISABLED(false, "lbl00645"),
        AVAILABLE(true, "available"),
        UNAVAILABLE(false, "unavailable"),
        SLOW(true, "slow"),
        PROTECTED(false, "protected"),
        SINGLE_USER_MODE(false, "singleUserMode");
        private boolean online;
        private String localizedKey;
        
        private ErrorStatus(boolean isOnline, String localizedKey)
        {
            this.online = isOnline;
            this.localizedKey = localizedKey;
        }
        
        /**
         * The key is resolved on each call rather than stored, so the text always comes from the
         * current string provider.
         */
        public String getLocalizedStatus()
        {
            return PTUtility.getStringProvider().getResourceString(localizedKey);
        }
        
        public boolean isOnline()
        {
            return online;
        }
    }
}
