package com.torlavex.cs.util;

import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;

import org.apache.log4j.Logger;

/**
 * Define all ajax utility routines required to support cs 
 * 
 */
public class AjaxUtils 
{
	public static final String SCCS_ID = "@(#) %full_filespec: AjaxUtils.java,6:java:W#1 %";

	private static final Logger log = Logger.getLogger( AjaxUtils.class );

	/**
	 * Licensing is checked on every activation. Both API and licensing failures surface as
	 * AjaxException carrying the original message.
	 */
	public static UserInfo activateUser( String userId ) 
										throws AjaxException
	{
		try
		{
			CcmApi api = new CcmApi();
			UserInfo user = api.GetActiveUserInfo( userId );
			user.performLicenseCheck();
			return user;
		}
		catch( CcmApiException ccm )
		{
			throw new AjaxException( ccm );
		}
		catch( LicensingException le )
		{
			throw new AjaxException( le );
		}
	}
	
	public static boolean isAdmin( String userId ) throws AjaxException {
		UserInfo um = activateUser( userId );
		// Exact, case-sensitive match; a ReportBuilder or any other role is not admin.
		return um.getRole().equals( "Admin" );
	}
	
	/**
	 * Get a logged in user, activate it, and throw an AjaxException if user is not admin.

	 * @param userName
	 * @return the activated user if user is a logged in admin
	 * @throws AjaxException
	 */
	public static UserInfo activateAdmin(String userName) throws AjaxException {
		UserInfo um = activateUser( userName );

		if( !um.getRole().equals( "Admin" ) )
		{
			log.warn( "User " + um.getUser() + " attempted an admin operation without the Admin role." );
			throw new AjaxException( PTUtility.getSystemData().getResourceString( "adminRoleRequired" ) );
		}
		return um;
	}
}
