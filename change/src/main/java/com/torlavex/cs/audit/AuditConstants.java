/*
 * Groups the enumerations that audit records use to classify the area changed, the kind of action,
 * server and package operations, package kinds and object kinds, plus a key name for migration
 * details.
 */
package com.torlavex.cs.audit;

public interface AuditConstants
{
	   /**
	    * Administrative areas an audit entry can concern.
	    */
	   public enum OperationType
	    {   
	        USER,
	        PACKAGE,
	        ACL,
	        ACL_ACTIVATION,
	        DATABASE,
	        SERVER,
	        MIGRATE,
	        ROLES,
	        GHOST_CR_ATTRIBUTES,
	        GLOBAL_PRIVILEGES,
	        PROJECT_SECURITY_CONF,
	        PROJECTS,
	    };
	    
	    public enum ActionType
	    {
	    	ADD,
	    	DELETE,
	    	MODIFY,
	    };
	    
	    public enum ServerOperation
	    {
	    	REGISTER,
	    	UNREGISTER,
	    };
	   
	    public enum PackageType
	    {
	    	CRPROCESS,
	    	CHANGE_REPORTS,
	    	CUSTOMIZATION,
	    	PATCH,
	    	LANGUAGE
	    };
	    
	    public enum PackageOperation
	    {
	    	INSTALL,
	    	UNINSTALL,
	    };

	    public enum ObjectType
	    {
	    	CR,
	    	TASK,
	    	OBJECT,
	    };
	    
	    /**
	     * Key name for migration details.
	     */
	    public static final String MIGRATE_DETAILS = "migrate_details";
}
