/*
 * Delegates dynamic-role work on global privileges, roles and projects to LDAP service objects,
 * and itself manages two directory entries under the application data subtree: "Config", which
 * holds the dynamic privilege update timestamp, and "Config.Databases", which holds a config
 * database string. The methods that touch those entries all follow one pattern. They take a
 * derived context from the TDSClient singleton and run a private helper. On CommunicationException
 * they release that context, reconnect and try once more on a fresh context if the client has one,
 * and a finally block releases whatever context is held. Either entry is created on demand when a
 * lookup finds none.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.ldap.DuplicateUserException;
import com.torlavex.cs.ldap.TDSClient;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.util.ServiceLocator;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.naming.CommunicationException;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttribute;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;

@Version("%full_filespec: LdapDynamicPrivilegesMgr.java,22:java:W#1 %")
public class LdapDynamicPrivilegesMgr
{
	private static final Logger log = Logger.getLogger(LdapDynamicPrivilegesMgr.class);
	
	/*===================================================
	   addUserGlobalPrivileges methods 
	 ===================================================*/
	void addUserGlobalPrivileges(GlobalRolesAndPrivilegesAssignment gpAssignment) throws NamingException {     
		 
		// A new service object is built on every call, so no LDAP service state is kept between
		// calls; the same holds for the role and project delegations below.
		new LdapGlobalPrivilegeService().addUserGlobalPrivileges(gpAssignment);
	}
	
	/*===================================================
	   deleteUserGlobalPrivileges methods 
	 ===================================================*/
	void deleteUserGlobalPrivileges(String userId) throws NamingException {
		new LdapGlobalPrivilegeService().deleteUserGlobalPrivileges(userId);
	}
	
	/*===================================================
	   modifyUserGlobalPrivileges methods 
	 ===================================================*/
	void modifyUserGlobalPrivileges(GlobalRolesAndPrivilegesAssignment gpAssignment) throws NamingException {
		new LdapGlobalPrivilegeService().modifyUserGlobalPrivileges(gpAssignment);
	}
	
	/*===================================================
	   getAllUserGlobalPrivileges methods 
	 ===================================================*/
	List<GlobalRolesAndPrivilegesAssignment> getAllUserGlobalPrivileges() throws NamingException {
		return new LdapGlobalPrivilegeService().getAllUserGlobalPrivileges();
	}
	
	/*===================================================
	   Role methods 
	 ===================================================*/
	
	void addRole(Role role) throws NamingException {
		new LdapRolesService().addRole(role);	
	}
		
	void deleteRole(Role role) throws NamingException {
		new LdapRolesService().deleteRole(role);		
	}
	
	void modifyRole(Role role) throws NamingException {
		new LdapRolesService().modifyRole(role);
	}
		
	List<Role> getRoles() throws NamingException {
		return new LdapRolesService().getRoles();		
	}
		
	List<Project> getProjectsWithRules() throws NamingException {
		return new LdapProjectService().getProjectsWithRules();
	}
	
	
	/*===================================================
	   Projects methods 
	 ===================================================*/
	Project getProject (String projectId) throws NamingException {
	
		return new LdapProjectService().getProjectByGuid(projectId);		
	}	
	

	/**
	 * Returns null unchanged when no project has this name. Otherwise it enriches the project with
	 * the admins and editors it inherits from its ancestors.
	 */
	Project getProjectByName(String projectName) throws NamingException{
		
		Project project = 
			new LdapProjectService().getProjectByName(projectName);

		if(project != null) {
			
			// The ancestor chain is fetched by the project's guid, and the helper's result map is
			// read under the keys "admins" and "editors"; a missing key sets null on the project.
			Map adminsAndEditors = 
				ProjectsUtils.getInheritedEdtiorsAndAdmins(
					ServiceLocator.projectService().getProjectWithAncestors(project.getGuid()));

			project.setInheritedAdmins( (List)adminsAndEditors.get("admins") );
			project.setInheritedEditors( (List) adminsAndEditors.get("editors"));

		}		

		return project;
	}
		
	List<Project> getProjectWithAncestors(String projectId) throws NamingException
	{	    		    
		return new LdapProjectService().getProjectWithAncestors(projectId);		
	}	
	    
	List<Project> getAllProjects(boolean isInHierarchyOrder) throws NamingException
	{
		return new LdapProjectService().getAllProjects(isInHierarchyOrder);		
	}
	
	/**
	 * Wraps NamingException in ChangeRuntimeException, so callers need not handle a checked
	 * exception.
	 */
	boolean doesProjectExist(String projectName) 
	{
		try
		{
			return new LdapProjectService().doesProjectExist(projectName);
		}
		catch(NamingException ne)
		{
			throw new ChangeRuntimeException(ne);
		}
	}
	
	void addProject(Project project, String parentId) throws NamingException {		
		new LdapProjectService().addProject(project, parentId);
	}
	
	void deleteProject(Project project) throws NamingException {
		new LdapProjectService().deleteProject(project.getGuid(), true);
		// The log line is reached only if the delete call returned without throwing.
		log.info("Deleted project '" + project.getName() + "'");
	}
	
	void modifyProject(Project project) throws NamingException {
		new LdapProjectService().modifyProject(project);
	}
	
	/**
	 * Returns 0 on the first call ever: when the Config entry is missing, the helper creates it
	 * stamped with the current time but still returns its initial 0.
	 */
	long getLastUpdateTime() throws NamingException
	{
		long lastUpdateTime = 0L;
			
	  	TDSClient tdsClient = TDSClient.getInstance();
	  	LdapContext ctx = null;
	  	try
	  	{
		    ctx = tdsClient.getDerivedContext();
	  	     
			lastUpdateTime = _getLastUpdateTime(ctx);
			  	     
			// Returning inside try still runs the finally block, which releases the context.
			return lastUpdateTime;
	  	}
	  	catch(CommunicationException ce) 
	  	{
			log.error(ce.getMessage());
			log.info("Trying to re-connect to RDS");
			// The broken context is released before reconnecting and then nulled, so if reconnect
			// or the retry throws, the finally block does not release it a second time.
			tdsClient.releaseTDSDerivedContext(ctx);
			ctx = null;
			TDSService.reconnect();
			
			//try again
			tdsClient = TDSClient.getInstance();					
			  
			if(tdsClient.getTdsCtx() != null)
			{
				ctx = tdsClient.getDerivedContext();
			}  
			else
			{
				  // Only one retry is made; with no TDS context after reconnect the caller gets a
				  // NamingException.
				  throw new NamingException("Unable to contact TDS");
			}
			
			lastUpdateTime = _getLastUpdateTime(ctx);
			 
			return lastUpdateTime;
	    } 
	  	finally
		{
	  		tdsClient.releaseTDSDerivedContext(ctx);  			  		
		}  				
		
	}
	
	/**
	 * Searches the whole subtree for cn=Config entries of class rdsChangeConfig, asking only for
	 * the timestamp attribute. The stored string is parsed as a long, so a value such as
	 * "1700000000000" yields 1700000000000L, and a non-numeric value makes Long.parseLong throw
	 * NumberFormatException.
	 */
	private long _getLastUpdateTime(LdapContext ctx) 
		throws CommunicationException, NamingException
	{
		long lastUpdateTime = 0L;		
		
	    String searchReturning[] = {"rdsChangeDynamicPrivUpdateTime"};
		
		SearchControls searchControls = new SearchControls();
		searchControls.setReturningObjFlag(true);
		// A count limit of 0 means JNDI returns all matches without a cap.
		searchControls.setCountLimit(0L);
		searchControls.setReturningAttributes(searchReturning); 
		searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);		
			
		NamingEnumeration results = null;
		SearchResult searchResult;
		Attributes resultAttributes;
		
		try
		{
		
			results = ctx.search("ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", 
					"(&(cn=Config)(objectclass=rdsChangeConfig))", searchControls);  	
			
			if(results.hasMore())
			{
				// If several entries match, the last one with the attribute decides the result;
				// matches without it leave the value as it was.
				while(results.hasMore())
				{
			    	searchResult = (SearchResult)results.next();
			    	
			    	resultAttributes = searchResult.getAttributes();
			    	if(resultAttributes != null)
			    	{
			    	  	String update = TDSService.getAttributeValue("rdsChangeDynamicPrivUpdateTime", resultAttributes);
			          	if(update != null) {
			          		lastUpdateTime = Long.parseLong(update);
			          	}
			    	}
			    }
			}
			else
			{
				// No match means the entry does not exist yet, so it is created here and 0 is
				// returned.
				createLastUpdateTimeEntry(ctx);
			}
		}
		finally
		{				
			// The enumeration is closed even when the search loop or the parse throws.
			TDSService.closeNamingEnumeration(results);
							
		}

		return lastUpdateTime;
	}

	/**
	 * Creates the cn=Config entry at the same base the searches use, with objectclass top plus
	 * rdsChangeConfig, the current time in milliseconds as a decimal string, and a random UUID as
	 * tdsFullyQualifiedObjectId. Attribute names are case-insensitive because of
	 * BasicAttributes(true), and bind fails with a NamingException if the name is already bound.
	 */
	private void createLastUpdateTimeEntry(LdapContext ctx) throws NamingException {

		Attributes attributes = new BasicAttributes(true);
													
		Attribute rdsChangeAttribute = new BasicAttribute("objectclass");
		rdsChangeAttribute.add("top");
		rdsChangeAttribute.add("rdsChangeConfig");
		attributes.put(rdsChangeAttribute);

		Attribute lastUpdateTimeAttribute = new BasicAttribute("rdsChangeDynamicPrivUpdateTime");
		lastUpdateTimeAttribute.add( "" + System.currentTimeMillis());
		attributes.put(lastUpdateTimeAttribute);

		Attribute fqoidAttr = new BasicAttribute("tdsFullyQualifiedObjectId");
		fqoidAttr.add(UUID.randomUUID().toString());
		attributes.put(fqoidAttr);

		String dnbuf = "cn=Config,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";	
		
		ctx.bind(dnbuf, null, attributes);
	}

	
	/**
	 * Stamps the current time on the Config entry. Every NamingException, including a failed
	 * retry, is logged and swallowed, so callers never see a directory failure from this method.
	 */
	public void updateLastUpdateTime() 
	{
		
		try
		{
			TDSClient tdsClient = TDSClient.getInstance();
			LdapContext ctx = null;
			try
			{
				ctx = tdsClient.getDerivedContext();
			
				_updateLastUpdateTime(ctx);			
			}
			catch (CommunicationException ce)
			{
				log.error(ce.getMessage());
				log.info("Trying to re-connect to RDS");
				tdsClient.releaseTDSDerivedContext(ctx);
				ctx = null;
				TDSService.reconnect();
				  	     
				//try again
				tdsClient = TDSClient.getInstance();
				if(tdsClient.getTdsCtx() != null)
				{
					ctx = tdsClient.getDerivedContext();
				}  
				else
				{
					throw new NamingException("Unable to contact TDS");
				}
				
				_updateLastUpdateTime(ctx);
			} finally
			{
				tdsClient.releaseTDSDerivedContext(ctx);		
			}		
		}
		catch (NamingException ne)
		{
			log.error("Could not update the project security cache. Some changes may not take affect immediately.");
		}
		
		// We still want to update the dynamic privileges cache, even if TDS throws an error, however.
		ServiceLocator.privilegeProvider().updateDynamicPrivilegeCache();
	}
	
	/**
	 * Replaces the timestamp on the existing Config entry with the current milliseconds. The
	 * entry's DN is looked up through TDSService rather than through the passed context.
	 */
	private  void _updateLastUpdateTime(LdapContext ctx) throws CommunicationException, NamingException
	{		
	    ModificationItem[] modItems = new ModificationItem[1];

		Attribute lastUpdateTimeAttribute = new BasicAttribute("rdsChangeDynamicPrivUpdateTime");
		lastUpdateTimeAttribute.add( "" + System.currentTimeMillis());
		modItems[0] = new ModificationItem(
				DirContext.REPLACE_ATTRIBUTE, lastUpdateTimeAttribute);
		
		String dn = null;
    	try {
			dn =  TDSService.getDn("ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com",
				"(&(cn=Config)(objectclass=rdsChangeConfig))", true);
		} catch(DuplicateUserException e) {
			log.info("Filter '(&(cn=Config)(objectclass=rdsChangeConfig))' found more than one object, filter must be more specific.");
			return;
		}
			
	    // With no entry found, creating it already writes the current time, so the replace step is
	    // skipped.
	    if(dn == null)
	    {
	    	createLastUpdateTimeEntry(ctx);
	    	return;
	    }
	    ctx.modifyAttributes(dn, modItems);
		        		
	}

	
	/**
	 * Does nothing when the client has no TDS context. It creates the Config entry only if none
	 * exists and returns quietly when duplicates are found.
	 */
	public void initRdsConfigObject() throws NamingException 
	{
		if(TDSClient.getInstance().getTdsCtx() == null)
		{
			return;
		}
		
		String dn = null;
		try
		{
			dn = TDSService.getDn("ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", "(&(cn=Config)(objectclass=rdsChangeConfig))", true);
		} catch(DuplicateUserException e) {
			log.info("Filter '(&(cn=Config)(objectclass=rdsChangeConfig))' found more than one object, filter must be more specific.");
			return;
		}
		
		if(dn == null)
		{
			log.info("Creating 'Config' object in RDS.");
				  	 
			TDSClient tdsClient = TDSClient.getInstance();
			LdapContext ctx = null;
			try
			{
				ctx = tdsClient.getDerivedContext();			
			
				createLastUpdateTimeEntry(ctx);
			} 
			catch(CommunicationException ce) 
			{
				log.error(ce.getMessage());
				log.info("Trying to re-connect to RDS");
				tdsClient.releaseTDSDerivedContext(ctx);
				ctx = null;
				TDSService.reconnect();
			
				//try again
				tdsClient = TDSClient.getInstance();					
			  
				if(tdsClient.getTdsCtx() != null)
				{
					ctx = tdsClient.getDerivedContext();
					createLastUpdateTimeEntry(ctx);
				}  
				else
				{
					// Unlike the other retry paths, this one only logs and does not throw when no
					// context is available after reconnect.
					log.info("Unable to contact TDS.");
				}
			}
			finally
			{
				tdsClient.releaseTDSDerivedContext(ctx);
			}
	    } 		
	}
	
	/**
	 * Returns false only when a NamingException escapes, and that exception is logged. The
	 * duplicate-entry case returns true even though nothing was written.
	 */
	public boolean updateConfigDatabase(String configDbs)
	{
		boolean isSuccess = true;

		try // update config database information within RDS
		{
			TDSClient tdsClient = TDSClient.getInstance();
			LdapContext ctx = null;
			try
		    {
			    ctx = tdsClient.getDerivedContext();
			    updateOrCreateConfigDatabasesInLdap(ctx, configDbs);
			}
			catch(CommunicationException ce) 
			{
				log.error(ce.getMessage());
				log.info("Trying to re-connect to RDS");
				tdsClient.releaseTDSDerivedContext(ctx);
				ctx = null;
				TDSService.reconnect();
				  
				//try again
				tdsClient = TDSClient.getInstance();					
				if(tdsClient.getTdsCtx() != null) {
					ctx = tdsClient.getDerivedContext();
					updateOrCreateConfigDatabasesInLdap(ctx, configDbs);
				} else {
					throw new NamingException("Unable to contact TDS");
				}
			}
			finally
			{
				tdsClient.releaseTDSDerivedContext(ctx);
			}
		}
		catch (NamingException ne)
		{
			isSuccess = false;
			log.error("Could not update the config database information. " + ne.getMessage());
		}
		
		return isSuccess;
	}
	
	/**
	 * Writes configDbs to the Config.Databases entry, either by replacing the attribute on an
	 * existing entry or by creating the entry with that value.
	 */
	private void updateOrCreateConfigDatabasesInLdap(LdapContext ctx, String configDbs) 
		throws CommunicationException, NamingException
	{
		boolean isUpdate = true;
		ModificationItem[] modItems = new ModificationItem[1];

		Attribute configDbsAttr = new BasicAttribute("rdsChangeConfigDatabases");
		configDbsAttr.add(configDbs);
		modItems[0] = new ModificationItem(
						DirContext.REPLACE_ATTRIBUTE, configDbsAttr);
		
		String dn = null;
		try
		{
			dn = TDSService.getDn("ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", "(&(cn=Config.Databases)(objectclass=rdsChangeDatabase))", true);
			if(dn == null) 
			{
				createConfigDatabaseNodeInRds(ctx, configDbs);
				// The new entry already carries configDbs, so the replace below is suppressed to
				// avoid a second write.
				isUpdate = false;
			}
		} 
		catch(DuplicateUserException e) 
		{
			log.info("Filter '(&(cn=Config.Databases)(objectclass=rdsChangeDatabase))' found more than one object, filter must be more specific.");
			return;
		}
		
		if(isUpdate)
		{
			ctx.modifyAttributes(dn, modItems);
		}
				
	}
	
	/**
	 * Unlike the timestamp read, this read never creates the entry; a missing entry yields an
	 * empty string.
	 */
	public String getConfigDatabases() throws NamingException 
	{
		String configDbs = null;
		TDSClient tdsClient = TDSClient.getInstance();
		LdapContext ctx = null;
		
		try 
		{
			ctx = tdsClient.getDerivedContext();
			configDbs = getConfigDatabasesInfoFromLdap(ctx);
		}
		catch(CommunicationException ce)
		{
			log.error(ce.getMessage());
			log.info("Trying to re-connect to RDS");
			tdsClient.releaseTDSDerivedContext(ctx);
			ctx = null;
			TDSService.reconnect();
			  
			//try again
			tdsClient = TDSClient.getInstance();					
			if(tdsClient.getTdsCtx() != null)
			{
				ctx = tdsClient.getDerivedContext();
				configDbs = getConfigDatabasesInfoFromLdap(ctx);  
			}
			else
			{
				throw new NamingException("Unable to contact TDS");
			}
	    } 
		finally
		{
			tdsClient.releaseTDSDerivedContext(ctx);
		}
		
		return configDbs;
	}
	
	private String getConfigDatabasesInfoFromLdap(LdapContext ctx) 
		throws CommunicationException, NamingException
	{
		 String configDbs = null;
		 String returningAttrs[] = {"rdsChangeConfigDatabases"};
		
		SearchControls controls = new SearchControls();
		controls.setReturningObjFlag(true);
		controls.setCountLimit(0L);
		controls.setReturningAttributes(returningAttrs); 
		controls.setSearchScope(SearchControls.SUBTREE_SCOPE);	

			
		NamingEnumeration results = null;
		SearchResult searchResult;
		Attributes attributes;
		
		try
		{
			results = ctx.search("ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", "(&(cn=Config.Databases)(objectclass=rdsChangeDatabase))", controls);  	
			if(results.hasMore())
			{				
				// With several matches, the last entry carrying the attribute supplies the value.
				while(results.hasMore()) 
				{
			    	searchResult = (SearchResult)results.next();
			    	attributes = searchResult.getAttributes();
			    	if(attributes != null)
			    	{	
			    		configDbs = TDSService.getAttributeValue("rdsChangeConfigDatabases", attributes);
			    	}
			    }
			}
		}
		finally
		{				
			TDSService.closeNamingEnumeration(results);
		}

		// Null is mapped to an empty string, so callers always receive a non-null value.
		return (configDbs != null) ? configDbs : "";
	}
	
	/**
	 * Creates cn=Config.Databases with objectclass top plus rdsChangeDatabase and the given string
	 * as its only data attribute. Unlike the Config entry, it gets no tdsFullyQualifiedObjectId.
	 */
	private void createConfigDatabaseNodeInRds(LdapContext ctx, String configDbs) throws NamingException
	{
		Attributes attributes = new BasicAttributes(true);
		
    	Attribute rdsChangeAttribute = new BasicAttribute("objectclass");
		rdsChangeAttribute.add("top");
		rdsChangeAttribute.add("rdsChangeDatabase");
		attributes.put(rdsChangeAttribute);
    	
		Attribute configDbsAttribute = new BasicAttribute("rdsChangeConfigDatabases");
		configDbsAttribute.add(configDbs);
		attributes.put(configDbsAttribute);
					
		String dnbuf = "cn=Config.Databases,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";	
		
		ctx.bind(dnbuf, null, attributes);
	}
}
