package com.torlavex.cs.ldap;

import com.hcl.ds.ldap.LdapServiceProvider;
import com.hcl.ds.ldap.LdapUtil;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.dynamicroles.ProjectSecurityUsers;
import com.torlavex.cs.user.DisplayName;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.AjaxUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.tds.common.TDSException;
import com.torlavex.tds.common.TDSInvalidCredentialsException;
import com.torlavex.tds.common.TDSPasswordInHistoryException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.InvalidAttributeValueException;

import org.apache.log4j.Logger;

/**
 * Ajax entry points for user queries and preferences. Most methods activate the calling user first
 * and turn a communication failure into an AjaxException with the localized authServerUnavailable
 * text.
 */
public class LdapUserUtilsAjax {

    // A SCCS_id so we know exactly what version this class is.
    public static final String SCCS_ID = "@(#)"
            +" %full_filespec: LdapUserUtilsAjax.java,35:java:W#1 %";	
	
    private static Logger log = Logger.getLogger(LdapUserUtilsAjax.class);   

    /**
     * Checks that the given name is an LDAP attribute description.
     */
    private static String filterAttribute(String name) throws AjaxException {
        // The name must start with a letter or digit, followed only by letters, digits, '.', ';'
        // or '-'. A name like "cn)(x" is therefore rejected before reaching a filter. A null name
        // passes unchecked and then appears as "null" in the concatenated filter.
        if (name != null && !name.matches("[A-Za-z0-9][A-Za-z0-9.;\\-]*")) {
            throw new AjaxException("Invalid LDAP attribute name");
        }
        return name;
    }

    /**
     * Escapes the special filter characters of an LDAP assertion value,
     * keeping '*' as a substring wildcard.
     */
    private static String escapeFilterValue(String value) {
        // Null is returned as is, so the concatenated filter then reads "attr=null".
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            // Example: "a(b)*" becomes "a\28b\29*". The '*' is kept, so "*" can be passed to match
            // any value.
            switch (c) {
                case '\\': sb.append("\\5c"); break;
                case '(': sb.append("\\28"); break;
                case ')': sb.append("\\29"); break;
                case '\0': sb.append("\\00"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * This method allows you to change a user preference stored in LDAP using ajax.
     * An AjaxException is thrown if either:
     *  1) The user does not exist in the LDAP server.
     *  2) The Authentication Server is unavailable.
     *
     * @param userID the user name identifying the user to be updated
     * @param attr the LDAP attribute to change
     * @param value the value to store in the LDAP preference.
     * @throws AjaxException
     */
	public void setStringPreference(String userID, String attr, String value) throws AjaxException
	{
        // Runs first; its UserInfo supplies the user whose preference is written.
        UserInfo userInfo = AjaxUtils.activateUser(userID);
        PTError errBuf = new PTError();     

        Hashtable<String,String> prefs = new Hashtable<String,String>(2);
        // Hashtable rejects null values, so a null value is stored as an empty string.
        prefs.put(attr, (value == null ? "" : value));
        
        try {
            // Update the user preference in the LDAP server
            UserPreferenceMgr.processPreferences(userInfo.getUser(), prefs, false, errBuf);
        } catch (CommunicationException ce)
        {
            throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));            
        } catch (NamingException ne)
        {
           // Naming errors other than communication failures are logged and passed on to the caller.
           log.error(ne.getMessage()); 
           throw new AjaxException(ne.getMessage());
        }
	}

    /**
     * List all users in the tdsAuthenticationServer that has the provided 
     * attributeName with whose value contains the provided attributeValue and 
     * the search result should contain only the ProfileAttributes in the provided list.
     * 
     * An <code>AjaxException</code> is thrown if either:
     *  1) The user does not exist in the LDAP server.
     *  2) The Authentication Server is unavailable.
     *  
     * @param userID               The CS user ID user doing this operation.
     * @param attributeName     The LDAP profile attribute to check for
     * @param attributeValue    The LDAP profile attribute value to check for
     * @param attributeList     The LDAP profile attributes to return.
     * @return List ( of users matching the critera, each user has the provided list
     *              of attributes only.
     * @throws AjaxException
     */
	public List<ProfileBean> queryAllUsers(String userID, String attributeName, String attributeValue, List<String> attributeList) throws AjaxException{
        AjaxUtils.activateUser(userID);	        
        
        List<ProfileBean> searchResult = null;
        // SizeLimitExceededException and CommunicationException extend NamingException, so their
        // clauses must come before the NamingException one.
        try {
            // Built before the search, so an invalid attribute name fails with AjaxException on
            // either path.
            String filter = filterAttribute(attributeName) + "=" + escapeFilterValue(attributeValue);

            // Query the authentication server and return the results as 
            // List<ProfileBean>.
            if (LdapUtil.isLDAPConfigured())
            {
                searchResult = LdapServiceProvider.listUsers(attributeName, escapeFilterValue(attributeValue));
            }else
            {
            	// cached users
                searchResult = LdapCacheService.getLdapUsersProfileBeans(filter, attributeList);
            }
            
        } catch (SizeLimitExceededException slee) {
            throw new AjaxException(PTUtility.getSystemData().getResourceString("tooManyLdapUserResults"));
        } catch (CommunicationException ce) {
            throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));            
        } catch (NamingException ne) {
            // Unlike the other query methods, naming errors here are passed on to the caller.
            throw new AjaxException(ne.getMessage());
        } catch (ChangeRuntimeException cre) {
            throw new AjaxException(cre.getMessage());
        }
        return searchResult;
    }	
	
    /**
     * Query the LDAP users with the given attributes 
     * The value of the attribute of each user must
     * contain the given attributesValue.
     *
     * An AjaxException is thrown if either:
     *  1) The user does not exist in the LDAP server.
     *  2) The Authentication Server is unavailable.
     *
     * @param userID the CS user ID user doing this operation.
     * @param attributes
     * @param attributesValue
     * @return List<DisplayName> of users matching the critera
     * @throws AjaxException
     */
    public List<DisplayName> queryUsers(String userID, String attributes, String attributesValue) throws AjaxException{
    	return queryLdapUsers(userID, attributes, attributesValue, false);
    }


    /**
     * Query the LDAP users with the given attributes
     * Special-purpose because of markPotentialUsers boolean flag.
     * The value of the attribute of each user must
     * contain the given attributesValue.
     * If this flag is true, we also set a boolean "a Potential User" flag
     * in each found Display Name.
     *
     * An AjaxException is thrown if either:
     *  1) The user does not exist in the LDAP server.
     *  2) The Authentication Server is unavailable.
     *
     * @param userID the CS user ID user doing this operation.
     * @param attributes
     * @param attributesValue
     * @param markPotentialUsers boolean
     * @return List<DisplayName> of users matching the critera
     * @throws AjaxException
     */
    public List<DisplayName> queryLdapUsers(String userID, String attributes, 
    		String attributesValue, boolean markPotentialUsers) throws AjaxException {
        AjaxUtils.activateUser(userID);	    
	   
        // Same validation and escaping as queryAllUsers.
        String filter = filterAttribute(attributes) + "=" + escapeFilterValue(attributesValue);

        String userDisplayFormat = PTUtility.getSystemData().getUserNameFormat();
        List<DisplayName> usersDisplayNameFilter = new ArrayList<DisplayName>();
		try {
			Map<String,String> userList = TDSService.getUserListForCache(filter, userDisplayFormat);
            usersDisplayNameFilter = TDSService.getUserDisplayNames(userList);
            // Only when requested, each entry whose name is in
            // ProjectSecurityUsers.getAllPotentialUsers() is flagged.
            if (markPotentialUsers) {
                for (DisplayName one : usersDisplayNameFilter) {
                    if (ProjectSecurityUsers.getAllPotentialUsers().contains(one.getName())) {
                        one.setAPotentialUser(true);
                    }
                }
            }
            // Sorted after flagging, by DisplayName's natural order.
            Collections.sort(usersDisplayNameFilter);	
            
        } catch (CommunicationException ce)
        {
            throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));            
        } catch (NamingException ne)
        {
           // Only logged. The returned list is then empty, or unsorted if the failure came after
           // it was built.
           log.error(ne.getMessage()); 
        } catch (ChangeRuntimeException cre)
        {
            throw new AjaxException(cre);
        }
        return usersDisplayNameFilter;
    }

    /**
     * Query all the LDAP users....
     *
     * An AjaxException is thrown if either:
     *  1) The user does not exist in the LDAP server.
     *  2) The Authentication Server is unavailable.
     *
     * @param userID the CS user ID user doing this operation.
     * @return List<DisplayName> of users matching the criteria
     * @throws AjaxException
     */

    public List<DisplayName> getUsers(String userID) throws AjaxException {
    	AjaxUtils.activateUser(userID);
    	
    	String userDisplayFormat = PTUtility.getSystemData().getUserNameFormat();
    	List<DisplayName> usersDisplayNames = new ArrayList<DisplayName>();

    	try {
    		// Same handling as queryLdapUsers, but with no filter and no potential-user marking.
    		Map<String,String> userList = TDSService.getUserListForCache(userDisplayFormat);
    		usersDisplayNames = TDSService.getUserDisplayNames(userList);
    		Collections.sort(usersDisplayNames);

    	} catch (CommunicationException ce)
    	{
    		throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));            
    	} catch (NamingException ne)
    	{
    		log.error(ne.getMessage()); 
    	} catch (ChangeRuntimeException cre)
    	{
    		throw new AjaxException(cre);
    	}
    	return usersDisplayNames;
    }

    /**
     * List all users in the tdsAuthenticationServer that 
     * have any tdsSYNERGYUserName value and the 
     * search result should contain only the ProfileAttributes 
     * in the provided list.
     * 
     * An <code>AjaxException</code> is thrown if either:
     *  1) The user does not exist in the LDAP server.
     *  2) The Authentication Server is unavailable.
     *  
     * @param userID      The CS user ID user doing this operation.
     * @param attrList    The LDAP profile attributes to return in the list of users.
     * @return List ( of users matching the critera, each user has only the provided 
     *              list of attributes.
     * @throws AjaxException
     */
    public List<ProfileBean> getAllUsers(String userID, List<String> attrList) 
        throws AjaxException {
        AjaxUtils.activateUser(userID);	    

        // Gives the filter "tdsSYNERGYUserName=*". The '*' survives escaping, so wherever the
        // filter is applied, every user with any value for that attribute matches.
        return queryAllUsers(userID, "tdsSYNERGYUserName", "*", attrList);
    }
/*
    @Labels
        static 
    @Param
        1) The CS user ID user doing this operation.
        2) The String represents the project role.
        3) the attributes LDAP
    @Purpose 
        To get the list of users that play the provided role at that project 
        with the provided LDAP attributes in the provided list.
    @Status 
        An AjaxException is thrown if either:
        1) The user does not exist in the LDAP server.
        2) The Authentication Server is unavailable.
*/
    public static List<ProfileBean> getUsersWithCmRole(String clientId, String projectRole, List<String> attrList) 
        throws AjaxException { 
        List<ProfileBean> usersWithCMRole = new ArrayList<ProfileBean>();
        try {
            AjaxUtils.activateUser(clientId);	                
            usersWithCMRole = ServiceLocator.userQueryService().getUsersWithCmRole(projectRole, ServiceLocator.databaseInfoProvider().getAllDatabaseNames());
        } catch (CommunicationException ce) {
            throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));            
        } catch (NamingException ne) {
            // Only logged, leaving the empty list to be returned.
            log.error(ne.getMessage());            
        } catch (ChangeRuntimeException cre) {
            throw new AjaxException(cre);
        }
        return usersWithCMRole;
    } 
    
    /**
     * list of users that play the provided role at that project
     * with the provided LDAP attribute.
     * @param clientId the CS user name of the user doing this operation.
     * @param projectRole
     * @param attrList LDAP attributes to be used in the search.
     * @return List<DisplayName> of users matching the critera
     * @throws AjaxException
     */
    public static List<DisplayName> getUserListWithCmRole(String clientId, 
    		String projectRole, List<String> attrList) throws AjaxException {
        List<DisplayName> theDisplayNames = new ArrayList<DisplayName>();
        try {
            AjaxUtils.activateUser(clientId);	                
            List<ProfileBean> usersWithCMRole = 
            	ServiceLocator.userQueryService().getUsersWithCmRole(projectRole, ServiceLocator.databaseInfoProvider().getAllDatabaseNames());
            for (ProfileBean user : usersWithCMRole) {
            	// Each ProfileBean becomes a DisplayName built from its display name and uid.
            	theDisplayNames.add(new DisplayName(user.getDisplayName(), user.getUid()));
            }            
            Collections.sort(theDisplayNames);            
        } catch (CommunicationException ce) {
            throw new AjaxException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));            
        } catch (NamingException ne) {
            log.error(ne.getMessage());            
        } catch (ChangeRuntimeException cre) {
            throw new AjaxException(cre);
        }        
        return theDisplayNames;
    }    
                  
    /*
    @Param
        userName           -  The string represents the LDAP name.
        encodedOldPassword -  The encoded current password.
        encodedNewPassword -  The encoded new password.
    @Status 
        Returns a loginResult(...) script call with the error message, or null on success.
        A CommunicationException is thrown if the Authentication Server is unavailable.
    */        
    public static String changeUserPassword(String userName, String encodedOldPassword,
                                            String encodedNewPassword)
        throws CommunicationException {       
        
        String msg = null;
        // Both passwords are decoded first. If the user name or either decoded password is null,
        // no change is attempted and msg stays null.
        String oldPasswd   = RequestParameters.unencodePassword(encodedOldPassword);
        String newPasswd   = RequestParameters.unencodePassword(encodedNewPassword);
        
        if (userName != null && oldPasswd != null && newPasswd != null) 
        {
            // InvalidAttributeValueException and CommunicationException extend NamingException, so
            // they are caught before it.
            try { 
                TDSService.changeUserPassword(userName,oldPasswd,newPasswd);
            } catch (InvalidAttributeValueException ex) {
                msg = PTUtility.getSystemData().getResourceString("passwordRequired");
                log.error(ex.getMessage());
            } catch (CommunicationException ce) {
                log.error(ce.getMessage());
                // The caller gets a new CommunicationException carrying the localized text; the
                // original is only logged.
                throw new CommunicationException(PTUtility.getSystemData().getResourceString("authServerUnavailable"));
            } catch (NamingException ne) {
                msg = PTUtility.getSystemData().getResourceString("java0481");
                log.error(ne.getMessage());
            } catch (TDSException te) {
                log.error("Failed to change password...", te);
                // The specific TDS exceptions get their own messages. Any other TDSException falls
                // back to the java0481 text.
                if (te instanceof TDSPasswordInHistoryException) {
                    msg = PTUtility.getSystemData().getResourceString("tdsPasswdInHistory");
                }
                else if (te instanceof TDSInvalidCredentialsException) {
                    msg = PTUtility.getSystemData().getResourceString("tdsPasswdWrongOldPassword");
                }
                else {
                    msg = PTUtility.getSystemData().getResourceString("java0481");
                }
            }
        }
        // A loginResult(...) call is always returned; msg is null on success.
        return "loginResult(" + StringUtils.valueToJSString(msg) + ");";
    }        
}
