/*
 * Manages LDAP entries that give a named user or group a set of privileges under the Global
 * Privileges container. It can add one, delete one or replace its privileges by name, and list all
 * of them. Each package-visible method gets a derived context from the TDSClient singleton, passes
 * it to a private underscore-prefixed worker that does the directory work, and releases it in
 * finally. On CommunicationException a method releases the failed context, reconnects and retries
 * the worker once with a fresh context. Delete and modify find the entry by a cn filter built with
 * escapeFilterValue.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ldap.DuplicateUserException;
import com.torlavex.cs.ldap.TDSClient;
import com.torlavex.cs.ldap.TDSService;

import java.util.ArrayList;
import java.util.List;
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
import javax.naming.ldap.Rdn;

import org.apache.log4j.Logger;

@Version("%full_filespec: LdapGlobalPrivilegeService.java,2:java:W#1 %")
class LdapGlobalPrivilegeService {

	private static final Logger log = Logger.getLogger(LdapGlobalPrivilegeService.class);
	
	void addUserGlobalPrivileges(
			GlobalRolesAndPrivilegesAssignment gpAssignment) throws NamingException 	
	{
	// The client is declared outside the try so that finally can release the context through it.
	// The retry path reassigns it, so finally then uses the re-fetched instance.
	TDSClient tdsClient = TDSClient.getInstance();
	LdapContext ctx = null;
	try
	{
		ctx = tdsClient.getDerivedContext();
		  	     
		_addUserGlobalPrivileges(ctx, gpAssignment);
	  	     
		return;
	}
	catch(CommunicationException ce) 
	{
		log.error(ce.getMessage());
		log.info("Trying to re-connect to RDS");
		tdsClient.releaseTDSDerivedContext(ctx);
		// Setting ctx to null keeps finally from releasing the failed context a second time.
		// Finally then releases only the retry's context, or null if getting that context threw.
		ctx = null;
		TDSService.reconnect();
		
		//try again
		tdsClient = TDSClient.getInstance();					
		  
		// The retry runs only when the re-fetched client holds a TDS context. Otherwise the caller
		// gets a NamingException with this message.
		if(tdsClient.getTdsCtx() != null)
		{
			ctx = tdsClient.getDerivedContext();
		}  
		else
		{
			  throw new NamingException("Unable to contact TDS");
		}
		
		// A second CommunicationException thrown here is not caught and propagates to the caller.
		// Each call reconnects at most once.
		_addUserGlobalPrivileges(ctx, gpAssignment);
		 
		return;
    } 
	finally
	{
		tdsClient.releaseTDSDerivedContext(ctx);

	}     
	}
	
	private void _addUserGlobalPrivileges(LdapContext ctx, 
			GlobalRolesAndPrivilegesAssignment gpAssignment) 
		throws CommunicationException, NamingException
	{
		// The DN value goes through Rdn.escapeValue, so a name such as "ops,admin" becomes
		// cn=ops\,admin and does not split into a second RDN. The cn attribute below keeps the raw
		// name.
		String dnbuf;
			
       	//Add global privileges 
		String id = UUID.randomUUID().toString();
		
		// The assignment name is the entry's cn, both in the DN and as an attribute. Delete and
		// modify locate the entry by that cn.
		dnbuf = "cn=" + Rdn.escapeValue(gpAssignment.getName()) + 
        	"," + "ou=Global Privileges,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com";
			    
	       	// Attribute ids are case-insensitive here, as in the entries LdapDynamicPrivilegesMgr
	       	// creates.
	       	Attributes attributes = new BasicAttributes(true);
	       							
	    	// The delete, modify and list searches all filter on the rdsChangeGroupOfPrivileges
	    	// object class set here.
	    	Attribute rdsChangeAttribute = new BasicAttribute("objectclass");
			rdsChangeAttribute.add("top");
			rdsChangeAttribute.add("rdsChangeGroupOfPrivileges");
	
			Attribute rolesAttribute = new BasicAttribute(
							"rdsChangePrivilege");
			// Each privilege becomes one value of the multi-valued rdsChangePrivilege attribute.
			for (String privilege: gpAssignment.getPrivileges()) {
				rolesAttribute.add(privilege);
			}
			
			Attribute cnAttribute = new BasicAttribute(
							"cn");
			cnAttribute.add(gpAssignment.getName());
			
			// Each add stores a new random UUID, so re-adding a name that was deleted gives the
			// entry a different id.
			Attribute fullyQualifiedObjIdAttribute = new BasicAttribute(
					"tdsFullyQualifiedObjectId");
			fullyQualifiedObjIdAttribute.add(id);
			
			Attribute isForGroupAttribute = new BasicAttribute(
					"rdsChangeIsForGroup");
			// Stored as "true" or "false". It is read back with Boolean.valueOf, which treats any
			// other or missing value as false.
			isForGroupAttribute.add(Boolean.toString(gpAssignment.isForGroup()));
			
			
			attributes.put(rdsChangeAttribute);
			attributes.put(rolesAttribute);
			attributes.put(cnAttribute);
			attributes.put(fullyQualifiedObjIdAttribute);
			attributes.put(isForGroupAttribute);
			
			// Adding a name that already exists fails with NameAlreadyBoundException rather than
			// overwriting the entry.
			ctx.bind(dnbuf, null, attributes);
	}

	/**
	 * userName is compared with the entry's cn, which addUserGlobalPrivileges sets from the
	 * assignment name. The reconnect-and-retry handling matches addUserGlobalPrivileges.
	 */
	void deleteUserGlobalPrivileges(String userName)
	        throws NamingException {
		TDSClient tdsClient = TDSClient.getInstance();
		  LdapContext ctx = null;
		  try
		  {
		    ctx = tdsClient.getDerivedContext();
		     
		    _deleteUserGlobalPrivileges(ctx, userName);
		     
		    return;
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
		    }  
		    else
		    {
		        throw new NamingException("Unable to contact TDS");
		    }
		    
		    _deleteUserGlobalPrivileges(ctx, userName);
		     
		    return;
		    } 
		  finally
		  {
		    tdsClient.releaseTDSDerivedContext(ctx);          
		  }     
	}
	
	/**
	 * A name with no entry is a no-op. A name with several matching entries is logged and nothing
	 * is deleted.
	 */
	private void _deleteUserGlobalPrivileges(LdapContext ctx, String userName)
	  throws CommunicationException, NamingException
	{
		String dnbuf = null;	
		// The name is escaped so that characters such as * or ( are matched literally instead of
		// acting as a wildcard or filter syntax.
		String filter = "(&(objectclass=rdsChangeGroupOfPrivileges)" +
						"(cn=" + escapeFilterValue(userName) + "))";    	
		try {
			// DuplicateUserException is how getDn reports more than one matching entry. Every
			// getDn call in this file passes true as the last argument.
			dnbuf = TDSService.getDn("ou=Global Privileges,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", filter, true);
		} catch(DuplicateUserException e) {
			log.info("Filter '" + filter +"' " +
					"found more than one object, filter must be more specific.");
			return;
		}
		if(dnbuf != null) {
			// unbind is called with the DN that the search found, not with a DN built from the
			// name, so the escaping in the filter is what decides which entry goes.
			ctx.unbind(dnbuf);
		}
	}

	/**
	 * Follows the same single reconnect-and-retry flow as the add and delete methods, with
	 * _modifyUserGlobalPrivileges as the worker.
	 */
	void modifyUserGlobalPrivileges(
			GlobalRolesAndPrivilegesAssignment gpAssignment) throws NamingException
	{
		TDSClient tdsClient = TDSClient.getInstance();
		LdapContext ctx = null;
		try
		{
			ctx = tdsClient.getDerivedContext();
		  	     
			_modifyUserGlobalPrivileges(ctx, gpAssignment);
		  	     
			return;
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
			}  
			else
			{
				  throw new NamingException("Unable to contact TDS");
			}
			
			_modifyUserGlobalPrivileges(ctx, gpAssignment);
			 
			return;
	    } 
		finally
		{
			tdsClient.releaseTDSDerivedContext(ctx);

		}
	}
	
	/**
	 * Replaces the whole privilege set instead of adding to it. An empty list therefore removes
	 * every privilege, and rdsChangeIsForGroup is left unchanged.
	 */
	private void _modifyUserGlobalPrivileges(LdapContext ctx, 
			GlobalRolesAndPrivilegesAssignment gpAssignment)
		throws CommunicationException, NamingException
	{
        // One REPLACE item swaps every value of rdsChangePrivilege in a single modifyAttributes
        // call.
        ModificationItem[] modItems = new ModificationItem[1];

        // Replace the privileges list for gpAssignment with the new one
          Attribute privilegesAttribute = new BasicAttribute(
          "rdsChangePrivilege");
          for (String privilege: gpAssignment.getPrivileges()) {
        	  privilegesAttribute.add(privilege);
          }
          
          modItems[0] = new ModificationItem(
                  DirContext.REPLACE_ATTRIBUTE, privilegesAttribute);
          
      	String dn;
      	// The filter is the same shape as the one delete uses, so both find the entry by its
      	// escaped cn.
      	String filter = "(&(objectclass=rdsChangeGroupOfPrivileges)" +
      					"(cn=" + escapeFilterValue(gpAssignment.getName()) + "))";
      	try {
      		dn = TDSService.getDn("ou=Global Privileges,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", filter, true);
  		} catch(DuplicateUserException e) {
  			log.info("Filter '"+ filter +"' " +
  					"found more than one object, filter must be more specific.");
  			return;
  		}
          ctx.modifyAttributes(dn, modItems);
          
          return;}

	/* Return all the assignments of Global Roles and Privileges */
	List<GlobalRolesAndPrivilegesAssignment> getAllUserGlobalPrivileges() throws NamingException
	{
		List<GlobalRolesAndPrivilegesAssignment> rolesAndPrivilegesList =
		  new ArrayList<GlobalRolesAndPrivilegesAssignment>();
		
		TDSClient tdsClient = TDSClient.getInstance();
		LdapContext ctx = null;
		try
		{
			// The list from the worker is returned directly. On the retry path the result of the
			// second search replaces it.
			ctx = tdsClient.getDerivedContext();
		  	     
			rolesAndPrivilegesList = _getAllUserGlobalPrivileges(ctx);
		  	     
			return rolesAndPrivilegesList;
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
			}  
			else
			{
				  throw new NamingException("Unable to contact TDS");
			}
			
			
			rolesAndPrivilegesList = _getAllUserGlobalPrivileges(ctx);
			 
			return rolesAndPrivilegesList;
	    } 
		finally
		{
			tdsClient.releaseTDSDerivedContext(ctx);
		}
	}

/**
 * Builds one assignment per entry found, in the order the server returns them. Results without
 * attributes are skipped.
 */
private List<GlobalRolesAndPrivilegesAssignment> _getAllUserGlobalPrivileges(LdapContext ctx)
  throws CommunicationException, NamingException
{
  List<GlobalRolesAndPrivilegesAssignment> rolesAndPrivilegesList =
    new ArrayList<GlobalRolesAndPrivilegesAssignment>();
  // Only these three attributes are requested, which is all the assignment constructor below
  // needs.
  String searchReturning[] = 
	  {	"rdsChangePrivilege",
		"cn",
		"rdsChangeIsForGroup"};
  
  SearchControls searchControls = new SearchControls();
  searchControls.setReturningObjFlag(true);
  // In JNDI a count limit of 0 means no limit, so every matching entry is returned. Subtree scope
  // also includes entries nested below the container.
  searchControls.setCountLimit(0L);
  searchControls.setReturningAttributes(searchReturning); 
  searchControls.setSearchScope(SearchControls.SUBTREE_SCOPE);

  NamingEnumeration results = null;
  SearchResult searchResult;

  Attributes resultAttributes;
  String principal;
  List<String> roleIDs;
  boolean isForGroup;

  try
  {
    results = ctx.search("ou=Global Privileges,ou=Application Data,ou=Torlavex Change,ou=Applications,dc=torlavex,dc=com", 
                  "(objectclass=rdsChangeGroupOfPrivileges)", searchControls);
    // hasMore and next may throw NamingException while the search runs. Finally still closes the
    // enumeration in that case.
    while(results.hasMore())
    {
          searchResult = (SearchResult)results.next();
          
          resultAttributes = searchResult.getAttributes();
          if(resultAttributes != null)
          {
            // The entry's cn becomes the principal name of the assignment.
            principal = TDSService.getAttributeValue(
                      "cn", resultAttributes);
            String boolString = TDSService.getAttributeValue(
            		"rdsChangeIsForGroup", resultAttributes);

            // All values of the multi-valued privilege attribute are collected, matching add and
            // modify, which write one value per privilege.
            roleIDs = TDSService.getAllAttributeValues(
                      "rdsChangePrivilege", resultAttributes);
 
            // Boolean.valueOf ignores case and returns false for null. An entry without
            // rdsChangeIsForGroup is therefore read with isForGroup false.
            isForGroup = Boolean.valueOf(boolString).booleanValue();
            
            GlobalRolesAndPrivilegesAssignment rolesAssignment =
            	new GlobalRolesAndPrivilegesAssignment(principal, roleIDs, isForGroup);            		
            // Entries are appended in the order the enumeration yields them. No sorting or removal
            // of duplicates is done.
            rolesAndPrivilegesList.add(rolesAssignment);
          }
      }
  }
  finally
  {
      TDSService.closeNamingEnumeration(results);
  }

  return rolesAndPrivilegesList;
}

	// Escapes the characters that have a special meaning in an LDAP search filter value
	private static String escapeFilterValue(String value) {
		// A null value is returned as null, not escaped.
		if (value == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder(value.length());
		// Each special character is replaced by a backslash and its two-digit hex code. For
		// example "a*(b)" becomes "a\2a\28b\29", and all other characters are copied unchanged.
		for (char c : value.toCharArray()) {
			switch (c) {
			// The backslash is escaped too. Otherwise an input like "\2a" would reach the server
			// as an escaped asterisk.
			case '\\': sb.append("\\5c"); break;
			case '*': sb.append("\\2a"); break;
			case '(': sb.append("\\28"); break;
			case ')': sb.append("\\29"); break;
			// The NUL character is escaped as \00 in the same way, so it reaches the server as an
			// escaped value.
			case '\0': sb.append("\\00"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
