/*
 * Deletes files for the admin pages, either a process file or a report definition. Each is deleted
 * only after its canonical path is confirmed to lie inside the configured directory and the user's
 * role allows it.
 */
package com.torlavex.cs.util;

import com.torlavex.cs.user.UserInfo;

import java.io.File;
import java.io.IOException;

/**
 * Define all ajax utility routines required to support cs admin pages
 * 
 */

public final class AdminUtilsAjax
{
	public static final String SCCS_ID = "@(#) %full_filespec: AdminUtilsAjax.java,3:java:W#1 %";

	private AdminUtilsAjax()
	{
	}

	/**
	 * The path check runs first, so a file outside the process directory returns false without any
	 * role check. processFile is appended as is, so if the process directory lacks a trailing
	 * separator the joined path falls outside it and fails the check.
	 */
	public static boolean deleteProcessFile( String userId, String processFile )
										throws AjaxException
	{
		String processDir = PTUtility.getCRProcessDir();
		String filePath = processDir + processFile;
		return isWithinDirectory( processDir, new File( filePath ) )
			&& deleteFile( userId, filePath );
	}
	
	/**
	 * Admin or ReportBuilder may delete; any other role throws with the adminRoleRequired message.
	 * Returns false when the file lies outside the reports directory or File.delete fails,
	 * including when the file is missing.
	 */
	public static boolean deleteReportDefinitionFile( String userId, String processFile )
	throws AjaxException
	{
		UserInfo user = AjaxUtils.activateUser( userId );
		String role = user.getRole();
		if( role.equals( "Admin" )
		||	role.equals( "ReportBuilder" ) )
		{
			String reportsDir = PTUtility.getCSReportsDir();
			File file = new File( reportsDir + processFile );
			return isWithinDirectory( reportsDir, file ) && file.delete();
		}
		throw new AjaxException( PTUtility.getSystemData().getResourceString( "adminRoleRequired" ) );
	}
	
	private static boolean deleteFile( String userId, String filePath )
								throws AjaxException
	{
		if( !AjaxUtils.isAdmin( userId ) )
		{
			throw new AjaxException( PTUtility.getSystemData().getResourceString( "adminRoleRequired" ) );
		}
		return new File( filePath ).delete();
	}

	/**
	 * Canonical paths resolve ".." and symbolic links, so "reports/../x" resolves outside the base
	 * and fails. A null base resolves to the working directory.
	 */
	private static boolean isWithinDirectory( String baseDir, File file )
	{
		try
		{
			String base = new File( baseDir == null ? "" : baseDir ).getCanonicalPath();
			// The trailing separator stops base "/data/reports" from prefix-matching a sibling
			// path such as "/data/reports2/a".
			if( !base.endsWith( File.separator ) )
			{
				base = base + File.separator;
			}
			return file.getCanonicalPath().startsWith( base );
		}
		catch( IOException e )
		{
			// A path that cannot be canonicalised counts as outside.
			return false;
		}
	}

}
