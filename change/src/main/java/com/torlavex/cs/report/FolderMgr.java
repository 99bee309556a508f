package com.torlavex.cs.report;

import com.torlavex.cs.ChangeSecurityException;
import com.torlavex.cs.acl.FolderAclEvaluator;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.MissingConfigEntryException;
import com.torlavex.cs.config.QueryEntry;
import com.torlavex.cs.config.RelationProperties;
import com.torlavex.cs.config.ReportEntry;
import com.torlavex.cs.config.SubReportEntry;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.WeakHashMap;

/**
 * Manager class for report folders. This object must be associated with a single
 * user database connection in order to work properly.
 */
// Folder types: 1 = user, 2 = shared, 3 = system.
// List types: 13 = report list, 16 = query list.
public class FolderMgr {
	
	/**
	 * The map holds its keys strongly, so each user keeps a single manager for as long as the
	 * class is loaded.
	 */
	private static Map<String, FolderMgr> userInstances = new Hashtable<String, FolderMgr>();
	private static Object sharedLock = new Object(), systemLock = new Object();
	
	private UserInfo userInfo;
	private FolderAclEvaluator folderAclEvaluator;
	
	/**
	 * Constructor.
	 * 
	 * @param userInfo
	 */
	private FolderMgr( UserInfo userInfo ) {
		this.userInfo = userInfo;
		folderAclEvaluator = new FolderAclEvaluator( userInfo );
	}
	
	/**
	 * Gets the instance of the folder manager specific to the user who is or is 
	 * allowed to be logged in with the given user information.
	 */
	public static synchronized FolderMgr getInstance( UserInfo userInfo ) {
		// Keys combine the user with the context database. For example, user "bob" and database
		// "db1" give "bob_db1".
		String key = userInfo.getUser() + "_" + userInfo.getContextDatabase();
		FolderMgr fmgr = userInstances.get( key );
		if ( fmgr == null  ) {
			fmgr = new FolderMgr( userInfo );
			userInstances.put( new String( key ), fmgr );
		}
		return fmgr;
	}
	
	private String getFolderKey( int configType, String dataListbox ){
		// Only user folders are split per database. For example, dataListbox "X" in database "db1"
		// becomes "X_db1". Shared and system folders use dataListbox unchanged.
		return  ( configType == 1 )  ? dataListbox  + "_" + userInfo.getDatabase() : dataListbox;
	}
	
	/**
	 * Shared and system folders are stored under fixed pseudo-user names. Any other type throws.
	 */
	private String getTdsUser( int configType ){
		switch( configType ){
		case 1 : return userInfo.getUser();
		case 2 : return "_SHARED_PREFERENCES";
		case 3 : return "_SYSTEM_PREFERENCES";
		default: 
			throw new IllegalStateException( "Invalid folder type" );
		}
	}
	
	/**
	 * Utility method for retrieving all folder info without regard to security.
	 * 
	 * @param configType What type of folders are being requested: 1 (user),
	 * 2 (shared) or 3 (system).
	 * @param dataListbox 
	 * @param forceRefresh By default, all queries return a cached copy of the data.
	 * If this is true, a fresh (non-cached) copy is used instead; use with care:
	 * it hits the TDS.
	 */
	private Map<String, List<String>> getAllFoldersNoSecurity( int configType, String dataListbox, boolean forceRefresh )
	throws FolderOperationException {
		String key = getFolderKey( configType, dataListbox );
		
		// The lookup fills entries of the passed table by key. Pre-seeding the key is what makes a
		// missing preference come back as an empty map rather than null.
		Hashtable folderTable = new Hashtable(1);
		Hashtable currentData = new Hashtable();
		folderTable.put( key, currentData );
		// Every write path passes true, so its read-modify-write starts from the stored data
		// rather than a cached copy. Only reads use the cache.
		if (forceRefresh) {
		    if ( !UserPreferenceMgr.getUserLdapInfoLive(getTdsUser(configType), userInfo.getToken(), folderTable ) ){
		    	String msg = PTUtility.getSystemData().getResourceString( "foldInfoLookupFailed" );
		    	throw new FolderOperationException( msg );
			}
		}
		else {
		    if ( ! UserPreferenceMgr.getUserLdapInfoCached(getTdsUser(configType), userInfo.getToken(), folderTable ) ){
		    	String msg = PTUtility.getSystemData().getResourceString( "foldInfoLookupFailed" );
		    	throw new FolderOperationException( msg );
			}
		}
		// If no prefs are set for this object key the empty hashtable is returned.
		return (Map<String, List<String>>) folderTable.get( key );		
	}
	
	/**
	 * @return A mapping from the names of folders to which the object is readable to the
	 * members of those folders. 
	 */
	private Map<String, List<String>> getReadableFolders( int configType, String dataListbox )
	throws FolderOperationException {
		Map<String, List<String>> allFolders = getAllFoldersNoSecurity( configType, dataListbox, false );
		if ( configType == 1 ){
			// There is no security for a user's folders, all are automatically viewable.
			return allFolders;
		}
		ArrayList<String> sortedFolderNames = new ArrayList<String>( allFolders.keySet() );
		Collections.sort( sortedFolderNames );
		
		List<String> filteredFolderNames 
			= folderAclEvaluator.evaluateReadSecurity( sortedFolderNames, dataListbox );
		
		// Prepare folder info to return to caller.
		Map<String, List<String>> filteredFolderInfo = new Hashtable<String, List<String>>();
		// Hashtable rejects null values, so every name the evaluator returns must be a key of
		// allFolders.
		for( String folderName : filteredFolderNames ) {
			filteredFolderInfo.put( folderName, allFolders.get( folderName ) );	
		}
		
		return filteredFolderInfo;
	}
	
	/**
	 * @return A mapping from the names of folders to which the object is writable to the 
	 * members of those folders. 
	 */
	private Map<String, List<String>> getWritableFolders( int configType, String dataListbox )
	throws FolderOperationException {
		Map<String, List<String>> allFolders = getAllFoldersNoSecurity( configType, dataListbox, false );
		if ( configType == 1 ){
			// There is no security for a user's folders, all the folders are automatically writable.
			return allFolders;
		}
		ArrayList<String> sortedFolderNames = new ArrayList<String>( allFolders.keySet() );
		Collections.sort( sortedFolderNames );
		
		List<String> filteredFolderNames 
					= folderAclEvaluator.evaluateWriteSecurity( sortedFolderNames, dataListbox );
		
		// Prepare folder info to return to caller.
		Map<String, List<String>> filteredFolderInfo = new Hashtable<String, List<String>>();
		for( String folderName : filteredFolderNames ) {
			filteredFolderInfo.put( folderName, allFolders.get( folderName ) );	
		}
		
		return filteredFolderInfo;
	}
	
	/**
	 * Get a sorted list of all folders for the given list, without regard to security.
	 */
	public List<String> getAllSubFoldersForRootFolder( int configType, String dataListbox )
	throws FolderOperationException {
		Map<String, List<String>> allFolders = getAllFoldersNoSecurity( configType, dataListbox, false );
		ArrayList<String> sortedFolderNames = new ArrayList<String>( allFolders.keySet() );
		Collections.sort(sortedFolderNames);	
		return sortedFolderNames;
	}
	
	private void setFolders( int configType, String dataListbox, Map folderInfo )
	throws FolderOperationException {
		String key = getFolderKey( configType, dataListbox );
		Hashtable folderTable = new Hashtable(1);
		folderTable.put( key, folderInfo );
		PTError error = new PTError();
		UserPreferenceMgr.setUserLdapInfo( getTdsUser( configType ), folderTable, error);
		if (configType == 2) {
			// The shared JSON file is regenerated before the error check, so this happens even
			// when the preferences save reported a fatal error.
			ServiceLocator.sharedPreferencesOutsourcer().createSharedReportsJsonFileFromSharedPreferences(userInfo.getToken());
		}
		if ( error.isFatalError() ){
			String msg = PTUtility.getSystemData().getResourceString( "folderSaveFailedX", 
				error.getMessage() );
			throw new FolderOperationException( msg );
		}
	}
	
	/**
	 * Gets the list of folder names accessible by the given database object 
	 * connection's user.
	 */
	public List<String> getReadableFolderList( int configType, String dataListbox )
	throws FolderOperationException {
		Map<String, List<String>> folderInfo = getReadableFolders( configType, dataListbox );
		ArrayList<String> folderNames = new ArrayList<String>( folderInfo.keySet() );
		Collections.sort( folderNames );
		return folderNames;
	}
	
	/**
	 * Gets the list of folder names the user can write to.
	 */
	public List<String> getWritableFolderList( int configType, String dataListbox )
	throws FolderOperationException {
		Map<String, List<String>> folderInfo = getWritableFolders( configType, dataListbox );
		ArrayList<String> folderNames = new ArrayList<String>( folderInfo.keySet() );
		Collections.sort( folderNames );
		return folderNames;
	}
	
	/**
	 * Get the members of the given folder belonging to the given database 
	 * connection's user. If folder name is null then the method returns members that
     * are not in any folder. The method throws FolderOperationException if the folder
     * does not exist or is not readable by the user.
	 */
	public List<String> getFolderMembers( int configType, String dataListbox, String folderName )
	throws FolderOperationException {
		List<String> folderMembers;
		// Ungrouped members are computed from all folders without any ACL filter. A member in an
		// unreadable folder is therefore still not reported as ungrouped.
		if ( folderName == null ) {
			// This is a request for members not in a folder.
			Map<String, List<String>> allFolders = getAllFoldersNoSecurity( configType, dataListbox, false );
			Set<String> ungroupedMembers = new HashSet<String>( getAllMembers( configType, dataListbox ) );
			ungroupedMembers.removeAll( mergeFolderMembers( allFolders ) );
			ArrayList<String> listUngroupedMembers = new ArrayList<String>( ungroupedMembers );
			Collections.sort( listUngroupedMembers );
			return listUngroupedMembers;
		}
		else {
			// A folder the user cannot read is absent from this map, so it is reported as
			// noSuchFolderX, the same as a folder that does not exist.
			Map<String, List<String>> folders = getReadableFolders( configType, dataListbox );
			folderMembers = folders.get( folderName );
			if ( folderMembers == null ) {
				// Throw exception. i.e. folderMembers does not exist
				String nlsMsg = PTUtility.getSystemData().getResourceString( "noSuchFolderX", folderName );
				throw new FolderOperationException( nlsMsg );
			}
		}
		return folderMembers;
	}
	
	
	private List<String> getAllMembers( int configType, String dataListbox )
	throws FolderOperationException {
		ConfigFile cfg = getCfg( configType, false );
		ConfigEntry entry = getListEntry( cfg, dataListbox );
		return ( entry == null ) ? Collections.EMPTY_LIST : entry.GetValues();
	}
	
	/**
	 * Merge all folder entries up into a single set.
	 */
	private Set<String> mergeFolderMembers( Map folders ) {
		Set<String> allMembers = new HashSet<String>();
		for( List<String> members : ( Collection<List<String>> )folders.values() ){
			allMembers.addAll( members );
		}
		return allMembers;
	}
	
	/**
	 * User folders lock on this per-user manager. Shared and system folders lock on static objects
	 * common to all managers. Shared writes also take the LDAP shared write lock.
	 */
	private Object getLockObject( int configType ){
		switch( configType ){
		case 1 : return this;
		case 2 : return sharedLock;
		case 3 : return systemLock;
		default: 
			throw new IllegalStateException( "Invalid folder type" );
		}

	}
	
	/**
	 * This method creates a folder with the given folder name. If the
	 * folder already exists, this method has no effect. The newly created
	 * folder contains no members.
	 * 
	 * @return true if this method actually created a folder. False if
	 * the folder already existed.
	 */
	@SuppressWarnings( "unchecked")
	public boolean createFolder( int configType, String dataListbox, String folderName ) throws InvalidNameException,
		                                   									FolderOperationException{
		
		// The JVM monitor is taken first, then the shared LDAP write lock for shared folders only.
		// A failed acquire throws before the try, so release runs only after a successful acquire.
		synchronized (getLockObject( configType )) {
			if( configType == 2 ){
				// first acquire the shared LDAP write lock
				if ( !PTUtility.getSystemData().acquireSharedWriteLock() ){
					String msg = PTUtility.getSystemData().getResourceString( "failedToAcquireLdapSharedLock" );
					throw new FolderOperationException(msg );
				}				
			}
			try{
				return _createFolder(configType, dataListbox, folderName.trim());
			}
			finally {
				if( configType == 2 ){
					PTUtility.getSystemData().releaseSharedWriteLock();
				}
			}
		}
	}
	
	// This method creates a folder without acquiring any locks. Callers
	// must hold the locks taken by createFolder.
	@SuppressWarnings( "unchecked")
	public boolean _createFolder( int configType, String dataListbox, String folderName ) throws InvalidNameException,
		FolderOperationException {	
		// Creating a folder outside the user's own area requires root-manager rights.
		if ( configType != 1 && !folderAclEvaluator.isUserReportFolderRootManager() ) {
			String msg = PTUtility.getSystemData().getResourceString( "unableToCreateFolder" );
			throw new ChangeSecurityException( msg );
		}
		checkName( folderName );
		// A fresh read is taken under the lock so that folders created meanwhile are not
		// overwritten.
		Map<String, List<String>> folderInfo = getAllFoldersNoSecurity( configType, dataListbox, true );
		boolean wasFolderCreated = createFolderIfNeeded( folderInfo, folderName );
		if ( wasFolderCreated ) {
			setFolders( configType, dataListbox, folderInfo );
		}
		return wasFolderCreated;
	}
	
	/**
	 * Helper function that creates a folder without using Locks. you must
	 * use higher level methods that implement locking.
     * 
     * Create a folder if needed. Only creates the folder
     * if a folder does not already exist with that name.
     */
    private static boolean createFolderIfNeeded( Map folderInfo, String folderName ) {
    	// An existing folder is left as it is, members included.
    	if ( !folderInfo.containsKey( folderName ) ) {
			folderInfo.put( folderName, new ArrayList<String>() );
			return true;
		}
		return false;
	}
	
	/**
	 * Throw an exception if name contains empty string or is only spaces
	 */
	private static void checkName(String name) throws InvalidNameException {
		// This rejects "", "   " and tab-only names. A name with surrounding spaces passes, so
		// callers trim first.
		if ( name.matches( "^\\s*$" ) ) {
			String msg 
				= PTUtility.getSystemData().getResourceString( "invalidFolderOrMemberNameX", name );
			throw new InvalidNameException( name, msg );
		}
	}

	/**
	 * @param oldName Name of folder which is to be renamed.
	 * @param newName The new name of the folder.
	 */
	public void renameFolder( int configType, String dataListbox, String oldName, String newName )
	throws InvalidNameException, FolderOperationException {
		synchronized (getLockObject( configType )) {
			if ( configType == 2 ){
				// first acquire the shared LDAP write lock
				if ( !PTUtility.getSystemData().acquireSharedWriteLock()){
					String msg = PTUtility.getSystemData().getResourceString( "failedToAcquireLdapSharedLock" );
					throw new FolderOperationException( msg );
				}				
			}
			try {
				// Only the new name is trimmed. oldName must match the stored key exactly.
				_renameFolder( configType, dataListbox, oldName, newName.trim() );
			}
			finally {
				if ( configType == 2 ){
					PTUtility.getSystemData().releaseSharedWriteLock();
				}
			}
		}		
	}
	
	public void _renameFolder( int configType, String dataListbox, String oldName, String newName )
	throws InvalidNameException, FolderOperationException {
		if ( configType != 1 && !folderAclEvaluator.isUserReportFolderRootManager() ) {
			String msg = PTUtility.getSystemData().getResourceString( "unableToRenameFolder", oldName );
			throw new ChangeSecurityException( msg );
		}
		checkName( newName );
		Map folderInfo = getAllFoldersNoSecurity( configType, dataListbox, true );
		// The existence check runs before the old name is removed, so renaming a folder to its own
		// name fails with folderXAlreadyExists.
		if ( folderInfo.containsKey( newName ) ) {
			String nlsMsg = PTUtility.getSystemData().getResourceString(
				"folderXAlreadyExists", newName );
			throw new InvalidNameException( newName, nlsMsg );
		}
		Object value = folderInfo.remove( oldName );
		if( value == null ){
			String nlsMsg = PTUtility.getSystemData().getResourceString( "noSuchFolderX", oldName );
			throw new FolderOperationException( nlsMsg );
		}
		folderInfo.put( newName, value );
		
		// update security rule
		if ( configType != 1 ) {
			// The security rule is renamed before the folder map is saved. If setFolders then
			// fails, the rule already carries the new name.
			ServiceLocator.folderSecurityMgr().renameFolderRule( dataListbox, oldName, newName );
		}
		
		setFolders( configType, dataListbox, folderInfo );
	}
	
	
	/**
	 * Move the given members to the given folder. A null folder removes the members
	 * from their folders without placing them in another one.
	 */
	public void moveFolderMembers( int configType, String dataListbox, String toFolder, List<String> folderMembers )
	throws InvalidNameException, FolderOperationException {	
		synchronized (getLockObject( configType )) {
			if ( configType == 2 ){
				// first acquire the shared LDAP write lock
				if ( !PTUtility.getSystemData().acquireSharedWriteLock() ){
					String msg = PTUtility.getSystemData().getResourceString( "failedToAcquireLdapSharedLock" );
					throw new FolderOperationException( msg );
				}				
			}
			try {
				_moveFolderMembers( configType, dataListbox, toFolder, folderMembers );
			}
			finally {
				if ( configType == 2 ){
					PTUtility.getSystemData().releaseSharedWriteLock();
				}
			}
		}		
	}
			
	// do not call this method without invoking locks. 
	public void _moveFolderMembers( int configType, String dataListbox, String toFolder, List<String> folderMembers )
			throws InvalidNameException, FolderOperationException {

		// Check security of destination folder
		if ( toFolder != null ){
			if (configType != 1) {
				// Only non-user destinations need write rights. A null destination means
				// ungrouping and needs root-manager rights, checked below.
				if (!folderAclEvaluator.evaluateWriteSecurity(toFolder, dataListbox)) {
					String nlsMsg = PTUtility.getSystemData().getResourceString("unableToWriteToFolder", toFolder);
					throw new ChangeSecurityException(nlsMsg);
				}
			}	
			// Check for valid name of destination folder
			checkName(toFolder);
		}
		
		// Nothing to do if no members to move were specified.
		if ( folderMembers == null || folderMembers.size() == 0) return;
		
		// For non-user types, placing members in the root needs root-manager rights.
		if ( toFolder == null && configType != 1 && !folderAclEvaluator.isUserReportFolderRootManager() ) {
			String nlsMsg = PTUtility.getSystemData().getResourceString( "unableToWriteToRootFolder" );
			throw new ChangeSecurityException( nlsMsg );
		}
		
		// Check that all members to be moved exist.
		List<String> allMembers = getAllMembers( configType, dataListbox );
		// Every member must already be in the config list for dataListbox. Duplicates in folderMembers
		// are harmless here.
		if ( ! allMembers.containsAll( folderMembers ) ){
			String msg = PTUtility.getSystemData().getResourceString( "memberDoesNotExist" );
			throw new  FolderOperationException( msg );
		}
		
		Map<String, List<String>> allFolders = getAllFoldersNoSecurity( configType, dataListbox, true );
		
		// Check that it is OK to change security for all of these members. To be OK, the user
		// needs to be able to change the folder in which the member is a member.
		for( String member : folderMembers ){
			// The return value is not used; the call is made only for its security exception. All
			// members are checked before anything changes, so a denial leaves the folders
			// untouched.
			getParentFolderWithWriteSecurity( configType, dataListbox, member );
		}
		
		// At this point we know operation is safe.
		for( String member : folderMembers ){
			// Removing before adding keeps each member in at most one folder. A null toFolder only
			// removes the member, which leaves it ungrouped.
			removeFromFolder( allFolders, member );
			addToFolder( allFolders, toFolder, member );
		}
		
		// keep the list sorted
		if ( toFolder != null ) {
			// The insertions above already keep toFolder sorted if it was sorted before. This sort
			// also covers a stored list that was out of order, since folderFor and addToFolder
			// both rely on binarySearch.
			Collections.sort( allFolders.get( toFolder ) );
		}
		
		setFolders( configType, dataListbox, allFolders );
	}
	
	/**
	 * Deletes the given folder. For non-system folders its members are deleted too;
	 * a non-empty system folder cannot be deleted.
	 */
	public void deleteFolder( int configType, String dataListbox, String folderName )
	throws FolderOperationException {
		synchronized (getLockObject( configType )) {
			if ( configType == 2 ){
				// first acquire the shared LDAP write lock
				if ( !PTUtility.getSystemData().acquireSharedWriteLock() ){
					String msg = PTUtility.getSystemData().getResourceString( "failedToAcquireLdapSharedLock" );
					throw new FolderOperationException( msg );
				}				
			}
			try {
				_deleteFolder( configType, dataListbox, folderName );
			}
			finally {
				if ( configType == 2 ){
					PTUtility.getSystemData().releaseSharedWriteLock();
				}
			}
		}		
	}	
	
	public void _deleteFolder( int configType, String dataListbox, String folderName )
	throws FolderOperationException {		
		if ( configType != 1 && !folderAclEvaluator.isUserReportFolderRootManager() ) {
			String msg = PTUtility.getSystemData().getResourceString(
				"unableToDeleteFolder", folderName );
			throw new ChangeSecurityException( msg );
		}
		
		Map<String, List<String>> folders = getAllFoldersNoSecurity( configType, dataListbox, true );
		// remove returns null when no such folder exists.
		List<String> members = folders.remove( folderName );
		if ( members == null ) {
			String nlsMsg = PTUtility.getSystemData().getResourceString("noSuchFolderX", folderName );
			throw new FolderOperationException( nlsMsg );
		}
		
		// A system folder can only be deleted when it is empty. For other types, the folder's
		// members are deleted from the config as well.
		if ( configType == 3 ) {
			if ( members.size() > 0 ) {
				String nlsMsg = PTUtility.getSystemData().getResourceString( "cantDeleteNonEmptyFolder" );
				throw new FolderOperationException( nlsMsg );
			}
		}
		else {
		    // delete each member of the folder
		    deleteFolderMembers( configType, dataListbox, members );
		}
		
		// remove the security for this folder
		if ( configType != 1 ) {
			ServiceLocator.folderSecurityMgr().removeFolderRule( dataListbox, folderName );
		}
		
		// This map was read before deleteFolderMembers saved its own copy, and it overwrites that
		// save. The members removed there were listed under folderName, which this map no longer
		// holds.
		setFolders( configType, dataListbox, folders );
	}
	
	/**
	 * This method deletes the given member. If a member does not belong to any
	 * folder, i.e. it is in the "" folder or "Root" folder, then the member is still
	 * removed.
	 */
	public void deleteFolderMember( int configType, String dataListbox, String member )
	throws FolderOperationException {
		synchronized (getLockObject( configType )) {
			List<String> listMember = new ArrayList<String>(1);
			listMember.add( member );
			deleteFolderMembers( configType, dataListbox, listMember );	
		}
	}
	
	/**
	 * This method deletes the given folder members together with their
	 * queries and reports. Members of system folders cannot be deleted;
	 * attempting it throws a FolderOperationException.
	 */
	public void deleteFolderMembers( int configType, String dataListbox, List<String> members )
	throws FolderOperationException {
		
		synchronized (getLockObject( configType )) {
			// System types are rejected before the empty check, so even an empty list throws for
			// type 3.
			if (configType == 3) {
				String nlsMsg = PTUtility.getSystemData().getResourceString( "cantDeleteSystemFolderMembers" );
				throw new FolderOperationException( nlsMsg );
			}
			
			if ( members == null || members.size() == 0 ) return;

			boolean acquiredLock = configType == 2;
			if ( acquiredLock ){
				// first acquire the shared LDAP write lock
				if ( !PTUtility.getSystemData().acquireSharedWriteLock() ){
					String msg = PTUtility.getSystemData().getResourceString( "failedToAcquireLdapSharedLock" );
					throw new FolderOperationException( msg );
				}				
			}
			
			try {
				// The lock flag is true only for shared folders, the same condition as the LDAP
				// write lock.
				ConfigFile cfg = getCfg( configType, true, acquiredLock );
				ConfigEntry listEntry = getListEntry( cfg, dataListbox );
				
				// check that members to be deleted actually belong to this list.
				if ( listEntry == null || !listEntry.GetValues().containsAll( members ) ) {
					String msg = PTUtility.getSystemData().getResourceString( "memberDoesNotExist" );
					throw new  FolderOperationException( msg );
				}
				
				// Check that it is OK to change security for all of these members. To be OK, the user
				// needs to be able to change the folder in which the member is a member.
				for( String member : members ){
					getParentFolderWithWriteSecurity( configType, dataListbox, member );
				}
				
				// The list's section decides the cleanup. 13 deletes the report and its query; 16
				// deletes the query only.
				int listType = listEntry.GetSection();
				Map<String, List<String>> folders = getAllFoldersNoSecurity( configType, dataListbox, true );
				
				// At this point we know operation is safe.
				for( String member : members ){
					switch( listType	 ){
					case 13 :
						// A missing report entry throws part way through the loop. Earlier members
						// were changed only in the in-memory cfg and folder map, and both saves
						// below are skipped.
						ConfigEntry reportEntry = cfg.GetRelReportEntry( member );	
						// could be null if system is in an unstable state
						if ( reportEntry != null ) {
							// The query name must be read before the report entry is deleted,
							// because the report's query is deleted along with it.
							String queryName = reportEntry.GetQuery();
							listEntry.DeleteValue( member );
							cfg.DeleteRelReportEntry( member );
						    cfg.DeleteQueryEntry( queryName );
						}
						else {
							String nlsMsg = PTUtility.getSystemData().getResourceString("missingReportEntryX", member);
							throw new FolderOperationException( nlsMsg );
						}
						break;
					case 16 : 
						listEntry.DeleteValue( member );
					    cfg.DeleteQueryEntry( member );
					    break;
					default : 
						String msg = PTUtility.getSystemData().getResourceString( "illegalCfgSectionX", member );
						throw new  FolderOperationException( msg );
					}// end switch	
					
					// Remove member from folder configuration
				    removeFromFolder( folders, member );
				}
				
				// The folder map is saved before the config. If setCfg then fails, the members are
				// already gone from the stored folders.
				setFolders( configType, dataListbox, folders );
				setCfg( configType, cfg );
			}
			finally {
				if ( acquiredLock ){
					PTUtility.getSystemData().releaseSharedWriteLock();
				}
			}
		}
	}
	
	/**
	 * Removes the given folderMember from the folder it is associated with.
	 */
	private boolean removeFromFolder( Map folders, String folderMember ) {
		// Only the first folder found is changed. The result is false when the member is in no
		// folder.
		Map.Entry folder = folderFor( folders, folderMember );
		if ( folder != null ){
			((List)folder.getValue()).remove( folderMember );
			return true;
		}
		return false;
	
	}
	
	/**
	 * Add the given folder member with the given name to the given folder, if
	 * another member does not already exist with the same name
	 */ 
	private static void addToFolder( Map<String,List<String>> folders, 
									 String folderName, 
									 String folderMember ) {
	
		if ( folderName == null ) {
			return;
		}
	
		createFolderIfNeeded( folders, folderName );
		
		List<String> currentFolder = folders.get( folderName );
		// binarySearch returns -(insertion point) - 1 for a missing name. For example, with [a, c]
		// and b it returns -2, so b goes in at 1. A name already present is not added again.
		int index = Collections.binarySearch( currentFolder, folderMember );
		if ( index < 0 ) {
		    // insertion point is -index -1
			currentFolder.add( -index - 1, folderMember );
		}
		
	}
	
	/**
	 * Insert the given folder member into the given folder and save the folders.
	 * If the folderName is null nothing is done.
	 */
	private void addToFolder( int configType, String dataListbox, String folderName, String folderMember )
	throws FolderOperationException {	
		// A null folder means the root. Nothing is saved and the member stays ungrouped.
		if ( folderName != null ) {
			if ( configType != 1 
				                               && !folderAclEvaluator.evaluateWriteSecurity( folderName, dataListbox ) ){
				String nlsMsg = PTUtility.getSystemData().getResourceString( "unableToWriteToFolder", folderName );
				throw new ChangeSecurityException( nlsMsg );
			}
			// A fresh read is taken so that the save below does not drop other concurrent folder
			// changes.
			Map<String, List<String>> folders = getAllFoldersNoSecurity( configType, dataListbox, true );
			addToFolder( folders, folderName, folderMember );
			setFolders( configType, dataListbox, folders );	
		}
	}
	
	/** This method creates a query in the given destination folder, based on the
	 * template of the given base query.
	 * 
	 * A null folderName places the query in the root folder.
	 */
	public void createQueryMember( int configType, String dataListbox, String folderName,
			 					   String queryName, String boName, int boConfigType, String query, String postProcess, 
                                   String promptingQueryXml, List<String> promptingValues )
	throws InvalidNameException, FolderOperationException {
		// The name is trimmed before validation and storage, so " Q1 " is stored as "Q1".
		queryName = queryName.trim();
		checkName( queryName );

		// Folder name "" or "Root" is legal.
		if( folderName != null ) {
			if ( configType != 1 && !folderAclEvaluator.evaluateWriteSecurity( folderName, dataListbox ) ){
				String nlsMsg = PTUtility.getSystemData().getResourceString(
					"unableToWriteToFolder", folderName );
				throw new ChangeSecurityException( nlsMsg );
			}
			checkName( folderName );
		}
		else {
			// For non-user types, placing a member in the root needs root-manager rights.
			if ( configType != 1 && !folderAclEvaluator.isUserReportFolderRootManager()) {
				String nlsMsg = PTUtility.getSystemData().getResourceString( "unableToWriteToRootFolder" );
				throw new ChangeSecurityException( nlsMsg );
			}
		}
		
		// The security and name checks above run before the monitor and the LDAP lock are taken.
		synchronized (getLockObject( configType )) {
			boolean acquiredLock = configType == 2;
			if ( acquiredLock ){
				// first acquire the shared LDAP write lock
				if ( !PTUtility.getSystemData().acquireSharedWriteLock() ){
					String msg = PTUtility.getSystemData().getResourceString( "failedToAcquireLdapSharedLock" );
					throw new FolderOperationException( msg );
				}				
			}
			// configType 3 never sets acquiredLock, so throwing here, before the try, leaves no
			// shared lock to release.
			if (configType == 3) {
				String nlsMsg = PTUtility.getSystemData().getResourceString( "cantCreateSystemFolderMember" );
				throw new FolderOperationException( nlsMsg );
			}
			try {
				
				ConfigFile cfg = getCfg( configType, true, acquiredLock );
				ConfigFile bobjCfg = cfg;
				
				// The base object may come from another config type. That config is read only and
				// never saved here.
				if ( configType != boConfigType ){
					bobjCfg = getCfg( boConfigType, true );
				}
				ConfigEntry boQueryEntry = getBaseQuery( bobjCfg, boName );
							
				
				// The stored name can differ from the requested one. The list and the folder use
				// the generated name.
				queryName = ReportUtils.generateUniqueQueryName( queryName, cfg );
				
				cfg.NewQuery( queryName, query, getBestQueryTemplate( boQueryEntry ), postProcess, "",
					          promptingQueryXml, promptingValues);
				// The query is saved in the config before it is filed. A failing folder save
				// leaves the query stored but ungrouped.
				addToList( cfg, dataListbox, queryName, 16 );
				setCfg( configType, cfg );
				addToFolder( configType, dataListbox, folderName, queryName );
			}	
			finally {
				if ( acquiredLock ){
					PTUtility.getSystemData().releaseSharedWriteLock();
				}
			}
		}
	}
	
	/**
	 * Create a new report with the given name in the given destination folder.
     */
	public void createReportMember( int configType, String dataListbox, String folderName, ReportEntry current )
	throws InvalidNameException, FolderOperationException {
		
		checkName( current.getName() );
		
		// Folder name "" or "Root" is legal.
		if( folderName != null ) {
			if ( configType != 1 && !folderAclEvaluator.evaluateWriteSecurity( folderName, dataListbox ) ){
				String nlsMsg = PTUtility.getSystemData().getResourceString(
					"unableToWriteToFolder", folderName );
				throw new ChangeSecurityException( nlsMsg );
			}
			checkName( folderName );
		}
		else {
			if (configType != 1 && (!folderAclEvaluator.isUserReportFolderRootManager())) {
				String nlsMsg = PTUtility.getSystemData().getResourceString( "unableToWriteToRootFolder" );
				throw new ChangeSecurityException( nlsMsg );
			}
		}
		
		synchronized (getLockObject( configType )) {
			boolean acquiredLock = configType == 2;
			
			if ( acquiredLock ){
				// first acquire the shared LDAP write lock
				if ( !PTUtility.getSystemData().acquireSharedWriteLock() ){
					String msg = PTUtility.getSystemData().getResourceString( "failedToAcquireLdapSharedLock" );
					throw new FolderOperationException( msg );
				}				
			}
			
			// The system-type rejection comes after the shared lock step, but type 3 never takes
			// that lock, so nothing needs releasing.
			if (configType == 3) {
				String nlsMsg = PTUtility.getSystemData().getResourceString( "cantCreateSystemFolderMember" );
				throw new FolderOperationException( nlsMsg );
			}
			
			try {
				ConfigFile cfg = getCfg( configType, true, acquiredLock );
				
				// Unlike the other create paths, the report name is not trimmed. An existing
				// report with this name is refused.
				if (cfg.GetRelReportEntry( current.getName() ) != null) {
				    String nlsMsg = PTUtility.getSystemData().getResourceString("java0032",
				    														 	current.getName() );
				    throw new InvalidNameException( current.getName(), nlsMsg ); 
				}
					
				String queryName = ReportUtils.generateUniqueQueryName( current.getName(), cfg );
				
				QueryEntry qc = current.getQueryEntry();
				
				Vector subreports = createSubreportEntries( current.getSubReports(), cfg );
				
				cfg.NewQuery( queryName, qc.getQueryString(), qc.getTemplate(), qc.getDescription(), "",
					          	qc.getPromptingQueryXml(), Collections.EMPTY_LIST );
				cfg.NewRelReport( "",
						current.getName(), queryName, current.getDescription(), subreports,
						Integer.toString( current.getMaxString() ), Integer.toString( current.getMaxQuery() ),
						current.getExportForm(), current.getTemplate(), Boolean.toString( current.isIncremental() ),
						Integer.toString( current.getIncrementSize() ), current.getStyle(), 
						Integer.toString( current.getCustomDisplayOrder() ), current.getImagePath(), null );
						
				addToList( cfg, dataListbox, current.getName(), 13 );
				setCfg( configType, cfg );
				addToFolder( configType, dataListbox, folderName, current.getName() );
			}
			finally {
				if ( acquiredLock ){
					PTUtility.getSystemData().releaseSharedWriteLock();
				}
			}
		}
	}
	/**
	 * Creates a subreport entry with a unique name in cfg for each of the given
	 * subreports and returns the relations pointing to them.
	 */
	private Vector<RelationProperties> createSubreportEntries( List<SubReportEntry> subreports, ConfigFile cfg ){
		// Create subreport entries
		Vector<RelationProperties> relations = new Vector<RelationProperties>( subreports.size() );
		for( SubReportEntry SR : subreports ){
			// Retries derive each new name from the previous one until no subreport of the same
			// definition type uses it.
			String uniqueName = DbUtils.GetRandomFileName( SR.getName() );
			while ( cfg.GetSubreportEntry( uniqueName, SR.getDefinitionType() ) != null ) {
				uniqueName = DbUtils.GetRandomFileName( uniqueName );
			}
			
			cfg.NewSubreport( SR.getDefinitionType(), uniqueName, SR.getMainTemplate(), SR.getHeaderTemplate(),
							  SR.getAttributeTemplate(), SR.getImageTemplate(), SR.getGroupTemplate(), SR.getAutoAttributeTemplate(),
							  SR.getSpanAttributeTemplate(), SR.getFooterTemplate(), SR.getLabelTemplate(), 
							  SR.getAutoLabelTemplate(), SR.getAttributesAsString(), SR.getGroupBy(),
							  SR.getSortOrderAsString(), SR.getCustomWslet(), SR.getXmlContent());
			relations.addElement( new RelationProperties( SR.getRelation(), uniqueName, SR.getDefinitionType() ) );			
		}
		
		return relations;		
	}
	
	private static String getBestQueryTemplate( ConfigEntry boQueryEntry ) {
		String boTemplate = boQueryEntry.GetQryTemplate();
		// Queries based on these four templates get the non-editable template. Any other template
		// is copied unchanged.
		boolean notEditable = "whatNotInBuild".equals( boTemplate ) ||
		   					  "whatCRsNeedTasks".equals( boTemplate ) ||
		   					  "whatInBuild".equals( boTemplate ) ||
		   					  "whatTasksNotInBuild".equals( boTemplate );
		
		return notEditable ? "NotEditableQuery" : boTemplate;
	}
	
	public void createReportMember( int configType, String dataListbox, String folderName, String currentReportName,
		   							String boName, int boConfigType, String boQueryName, int boQueryConfigType,
		   					 		String query, String postProcess, Vector subreports, boolean isIncremental,
                                    int incrementSize, String promptingQueryXml,
									List<String> promptingValues, String style )
	throws InvalidNameException, FolderOperationException {
		
		String trimmedCurrentReport = currentReportName.trim();
		
		checkName( trimmedCurrentReport );
		
		// Folder name "" or "Root" is legal.
		if( folderName != null ) {
			if ( configType != 1 && !folderAclEvaluator.evaluateWriteSecurity( folderName, dataListbox ) ) {
				String nlsMsg = PTUtility.getSystemData().getResourceString(
											"unableToWriteToFolder", folderName );
				throw new ChangeSecurityException( nlsMsg );
			}
			checkName( folderName );
		}
		else {
			if ( configType != 1 && !folderAclEvaluator.isUserReportFolderRootManager()) {
				String nlsMsg = PTUtility.getSystemData().getResourceString( "unableToWriteToRootFolder" );
				throw new ChangeSecurityException( nlsMsg );
			}
		}
		
		synchronized (getLockObject( configType )) {
			boolean acquiredLock = configType == 2;
			
			if ( acquiredLock ){
				// first acquire the shared LDAP write lock
				if ( !PTUtility.getSystemData().acquireSharedWriteLock() ){
					String msg = PTUtility.getSystemData().getResourceString( "failedToAcquireLdapSharedLock" );
					throw new FolderOperationException( msg );
				}				
			}
			
			// As in the other create paths, type 3 holds no shared lock at this point, so throwing
			// before the try is balanced.
			if (configType == 3) {
				String nlsMsg = PTUtility.getSystemData().getResourceString( "cantCreateSystemFolderMember" );
				throw new FolderOperationException( nlsMsg );
			}
			try {
				ConfigFile cfg = getCfg( configType, true, acquiredLock );
				ConfigFile bObjCfg = cfg;
				ConfigFile bReportCfg = cfg;
				
				if ( configType != boQueryConfigType ){
					bObjCfg = getCfg( boQueryConfigType, true );
				}
				if ( configType != boConfigType ){
					bReportCfg = getCfg( boConfigType, true );
				}
				
				ConfigEntry bReport = getBaseReport( bReportCfg, boName );
				ConfigEntry boQueryEntry = getBaseQuery( bObjCfg, boQueryName );
				
				// Any non-empty style turns on override, which keeps the base subreport names
				// without a uniqueness search.
				boolean newStyle = false;
				if( style != null && style.length() > 0 ) {
					newStyle = true;
				}
				Vector reuseRelations 
							= copySubreportsWithOverrides( cfg, bReport, subreports, newStyle );
				
					
				// The query name is derived from the unique report name, not from the requested
				// one.
				currentReportName = ReportUtils.generateUniqueReportName( trimmedCurrentReport, cfg );
				String currentQueryName = ReportUtils.generateUniqueQueryName( currentReportName, cfg );
				
				// Create fresh query for current report.
				cfg.NewQuery( currentQueryName, query, getBestQueryTemplate( boQueryEntry ), postProcess, "", 
						      promptingQueryXml, promptingValues );
				
				// Create report entry for current report.
				cfg.NewRelReport( currentReportName, currentQueryName, postProcess, reuseRelations,
					isIncremental, incrementSize, bReport, style );
				
				addToList( cfg, dataListbox, currentReportName, 13 );
				
				// If saving fails, only the list entry is taken back out of the in-memory cfg. The
				// query, report and subreport entries created above stay in that object.
				try {
					setCfg( configType, cfg );
				}
				catch( FolderOperationException foex ) {
					removeFromList( cfg, dataListbox, currentReportName, 13 );
					throw foex;
				}
				
				addToFolder( configType, dataListbox, folderName, currentReportName );
			}
			finally {
				if ( acquiredLock ){
					PTUtility.getSystemData().releaseSharedWriteLock();
				}
			}
		}
	}
	
	private ConfigEntry getBaseQuery( ConfigFile cfg, String boName )
	throws FolderOperationException {
		// The PTError is discarded; only a null result counts as failure.
		ConfigEntry boQueryEntry = cfg.GetQueryEntry( boName );
		if ( boQueryEntry == null ){
			boQueryEntry = PTUtility.getSystemData().GetQueryItem( boName, userInfo.getToken(), new PTError() );
			if ( boQueryEntry == null ){
				String nlsMsg = PTUtility.getSystemData().getResourceString( "missingQueryEntryX", boName );
				throw new FolderOperationException( nlsMsg );
			}
		}
		return boQueryEntry;
	}
	
	private ConfigEntry getBaseReport( ConfigFile cfg, String boName )
	throws FolderOperationException {
		ConfigEntry bReport = cfg.GetRelReportEntry( boName );
		if ( bReport == null ){
			bReport = PTUtility.getSystemData().GetRelReportItem( boName, userInfo.getToken(), new PTError() );
			if ( bReport == null ) {
				String nlsMsg = PTUtility.getSystemData().getResourceString( "missingReportEntryX", boName );
				throw new FolderOperationException( nlsMsg );
			}
		}
		return bReport;
	}
	
	private Vector copySubreportsWithOverrides( ConfigFile cfg, ConfigEntry bReport, 
			Vector subreports, boolean overrideExisting ) throws FolderOperationException {
		
		// The returned relations are renamed in place below and then become the new report's
		// relations.
		Vector relations = bReport.CopyReportData();
	
		// Create a subreport entry in cfg for each subreport of the base report, using the
		// given properties. Unless overrideExisting is set, a unique name is chosen.
		for( int i = 0; i < relations.size(); i++ ){

			RelationProperties rp = ( RelationProperties )relations.get( i );
			String name = rp.GetRelationDef();
			int configType = rp.GetRelationType();
			
			ConfigEntry subreport = cfg.GetSubreportEntry( name, configType );
			if ( subreport == null ) {
				subreport = PTUtility.getSystemData().GetSubreportItem( 
					name, configType, userInfo.getToken(), new PTError() );
			
				// The rollback deletes the entries created for earlier indices under their final
				// names, because SetRelationDef has already replaced each earlier relation's name.
				if ( subreport == null ) {
					// A failure occured. Remove the subreport entries created
					// so far in this loop.
					for ( int j = i-1; j >= 0; j-- ) {
						RelationProperties rp2 = ( RelationProperties )relations.get( j );
						cfg.DeleteSubreportEntry( rp2.GetRelationDef(), rp2.GetRelationType() );
					}
					String nlsMsg = PTUtility.getSystemData().getResourceString( "missingSubreportEntryX", name );
					throw new FolderOperationException( nlsMsg );
				}
			}
			// With override off, a taken name gets a counter: if "Summary" exists, "Summary (2)"
			// is tried, then "Summary (3)", until a free one is found.
			int numHit = 2; 
			String uniqueName = name; 
			if( !overrideExisting ) {
				while( cfg.GetSubreportEntry( uniqueName, configType ) != null ) {
					uniqueName = name + " (" + numHit++ + ")"; 
				}
			}
			rp.SetRelationDef( uniqueName );
			// Subreports are paired with the base report's relations by index, so subreports must
			// hold at least as many elements as relations, in the same order.
			cfg.NewSubreport( configType, uniqueName, ( Vector )subreports.get( i ), subreport );
		}
		return relations;
	}

    // Returns the folder entry containing the given member, or null.
    private static Map.Entry folderFor( Map allFolders, String member ) {
    	Iterator iter = allFolders.entrySet().iterator();
    	while( iter.hasNext() ){
    		Map.Entry entry = (Map.Entry)iter.next();
    		List memberList = (List)entry.getValue();
    		// binarySearch only gives correct results on a list in natural String order, so every
    		// folder's member list must stay sorted. The first matching entry in map iteration
    		// order is returned.
    		if ( Collections.binarySearch( memberList, member ) >= 0 ){
    			return entry;
    		}
    	}
    	return null;
    }
    
	/**
	 * @return The parent folder of the given folder member, or null if the member is not
	 * in any folder. For non-user folders it throws ChangeSecurityException if the user
	 * does not have READ rights to the parent folder.
	 */
    public String getParentFolderWithReadSecurity( int configType, String dataListbox, String folderMember )
	throws FolderOperationException
	{
		// Cached data is read, so the parent folder found here can lag behind writes from other
		// sessions.
		Map folders = getAllFoldersNoSecurity( configType, dataListbox, false );
		Map.Entry folder = folderFor( folders, folderMember );
		
		// is report in a folder?
	    if ( configType != 1 && folder != null ) {
	    	String parentFolderName = (String)folder.getKey();
	    	if ( !folderAclEvaluator.evaluateReadSecurity( parentFolderName, dataListbox ) ){
	    		String msg = PTUtility.getSystemData().getResourceString("unableToViewFolder", parentFolderName );
	    		throw new ChangeSecurityException( msg );
	    	}
	    }
		return folder != null ? (String)folder.getKey() : null;
	}
	
	/**
	 * @return The parent folder of the given folder member, or null if the member is not
	 * in any folder. For non-user folders it throws ChangeSecurityException if the user
	 * does not have WRITE rights to the parent folder.
	 */
    public String getParentFolderWithWriteSecurity( int configType, String dataListbox, String folderMember )
	throws FolderOperationException{		
		Map folders = getAllFoldersNoSecurity( configType, dataListbox, false );
		Map.Entry folder = folderFor( folders, folderMember );
		if ( configType != 1 && folder != null ) {
	    	String parentFolderName = (String)folder.getKey();
	    	if ( !folderAclEvaluator.evaluateWriteSecurity( parentFolderName, dataListbox ) ){
	    		String msg = PTUtility.getSystemData().getResourceString("unableToWriteToFolder", parentFolderName );
	    		throw new ChangeSecurityException( msg );
	    	}
		}
		return folder != null ? (String)folder.getKey() : null;
	}
	
	private ConfigFile getCfg( int configType, boolean throwExceptionOnError ) 
	throws FolderOperationException{
		return getCfg( configType, throwExceptionOnError, false );
	}
	
	private ConfigFile getCfg( int configType, boolean throwExceptionOnError, boolean lockUserConfig ) 
	throws FolderOperationException{
		PTError error = new PTError();
		// Even with throwExceptionOnError false, a fatal error recorded in PTError still throws
		// here.
		ConfigFile cfg = PTUtility.getSystemData().GetCfg( 
			userInfo.getToken(), userInfo.getDatabase(), configType, error, throwExceptionOnError, lockUserConfig );

		if ( error.isFatalError() ){
			String msg = PTUtility.getSystemData().getResourceString("failedToLookUpCfgX", error.getMessage() );
			throw new FolderOperationException( msg );
		}
		
		return cfg;	
	}	
	
	private void setCfg( int configType, ConfigFile cfg ) 
	throws FolderOperationException{
		PTError error = new PTError();
		boolean success = false;
		
		// Only shared and user configs can be saved. System callers are turned away earlier, since
		// type 3 throws here.
		switch ( configType ) {
		case 2 :
			success = PTUtility.getSystemData().SetSharedCfg( error, cfg, userInfo.getToken() );
			break;
		case 1 :
			success = PTUtility.getSystemData().SetUserCfg( userInfo.getUser(), userInfo.getToken(), error, cfg );
			break;
		default : throw new IllegalStateException( "setCfg(): invalid folder type" );
		}
		
		if ( !success || error.isFatalError() ){
			String msg 
				= PTUtility.getSystemData().getResourceString( "failedToSetCfgX", error.getMessage() );
			throw new FolderOperationException( msg );
		}
	}	
	
	private ConfigEntry getListEntry( ConfigFile cfg, String dataListbox ) throws FolderOperationException {
		try {
			// The list entry depends on both dataListbox and the user's role. A missing entry becomes a
			// FolderOperationException.
			return cfg.getAssociatedListEntry( dataListbox, userInfo.getRole() );
		} catch (MissingConfigEntryException e) {
			// throw a new fo exception
			String msg = PTUtility.getSystemData().getResourceString("missingCfgEntryX", e.getMessage());
			throw new FolderOperationException(msg, e);
		}
	}
	
	/**
	 * Helper method which inserts a new entry into a cfg list of the given type, with the given name.
	 * If another entry exists with the same name, this method does nothing. In either case, a listbox 
	 * entry for the list entry is created if not present.
	 */
	public static void addToList( ConfigFile cfg, String listName, String queryName, int listType ) 
	throws FolderOperationException {
		// 16 is a query list and 13 is a report list. Anything else is a programming error.
		if ( listType != 16 && 
			 listType != 13 ) {
			throw new IllegalArgumentException( "Invalid list type. Must be a query or report list." );
		}
		
		ConfigEntry entry = cfg.GetListEntry( listName );
		if ( entry == null ) {
			cfg.NewList( listName, listType, queryName );
		}
		else {
			// A list that already exists with the other section type is refused rather than
			// converted.
			if ( entry.GetSection() != listType ) {
				String nlsMsg = PTUtility.getSystemData().getResourceString( "listTypeMismatch" );
				throw new FolderOperationException( nlsMsg );
			}
			
			if (!entry.hasValue( queryName )) {
				entry.AddToValuesSorted( queryName );
			}
		}
		
		
		// The list box is ensured even when the list already existed.
		if ( cfg.GetDataListBoxEntry( listName ) == null ) {
			cfg.NewDataListBox( listName, listName );
		}
	}
	
	public static void removeFromList( ConfigFile cfg, String listName, String queryName, int listType ) 
	throws FolderOperationException {
		
		if ( listType != 16 && 
			 listType != 13 ) {
			throw new IllegalArgumentException( "Invalid list type. Must be a query or report list." );
		}
		
		ConfigEntry entry = cfg.GetListEntry( listName );
		
		if ( entry != null ) {
			if ( entry.GetSection() != listType ) {
				String nlsMsg = PTUtility.getSystemData().getResourceString( "listTypeMismatch" );
				throw new FolderOperationException( nlsMsg );
			}
		
			// A missing list or name is ignored, so this also works as an undo after a failed
			// save.
			if (entry.hasValue( queryName )) {
				entry.DeleteValue( queryName );
			}	
		}
	}
	
	/* Clean out any System folder members that are not in the system config
	 */
	public List cleanSystemFolder( String folderName ) throws FolderOperationException {
	   	
		 // Only the system lock is taken. The LDAP shared write lock is used only for shared
		 // folders.
		 synchronized (getLockObject( 3 )) {
		 
			List deletedQueries = new ArrayList();
			ConfigFile cfg = getCfg( 3, false );
			// When the list entry is missing, nothing is saved and the result is empty.
			if( getListEntry( cfg, folderName ) == null ) {
				// This is an empty list
				return deletedQueries;
			}
			
			int listType = getListEntry( cfg, folderName ).GetSection();
			// The parameter is passed in the position where other methods take dataListbox.
			Map folders = getAllFoldersNoSecurity( 3, folderName, true );

			Iterator iter = folders.values().iterator();
			while( iter.hasNext() ) {
				List members = ( List )iter.next();
				
				Iterator subIter = members.iterator();
				while ( subIter.hasNext()) {
					String folderMember = ( String )subIter.next();
					
					if ( !systemMemberExists( cfg, listType, folderMember )) {
						// Removing through the iterator is what allows deletion while iterating.
						// Emptied folders are kept.
						subIter.remove();
						deletedQueries.add( folderMember );
					}
				}
			}
			
			// The map is saved even when nothing was removed.
			setFolders( 3, folderName, folders ); 
			
			return deletedQueries;
		}
	}
	
	/**
	 * Cleans out any System folder members that are not in the system config,
	 * for all predefined system lists.
	 */
	public List cleanSystemFolders() throws FolderOperationException {
		
		 final String queries[] = { 
			"CRREPORTPREDEFINED", "CRQUERYCUSTOM",
			"CRQUERYPREDEFINED", "CRCMQUERY",
			"CRQUERYREPORTCUSTOM", "CRQUERYREPORTPREDEFINED",
			"TASKREPORTPREDEFINED", "TASKQUERYCUSTOM",
			"TASKQUERYPREDEFINED", "TASKCMQUERY",
		    "TASKQUERYREPORTCUSTOM", "TASKQUERYREPORTPREDEFINED", "OBJECTQUERYREPORTPREDEFINED"
		 };
		 List totalDeletedQueries = new ArrayList();
		 for( int i = 0; i < queries.length; i++ ) {
		 	// Each list is cleaned under its own hold of the system lock. Results are appended in
		 	// array order.
		 	totalDeletedQueries.addAll( cleanSystemFolder( queries[i] )); 
		 }
		      
		 return totalDeletedQueries;
	}
	
	private static boolean systemMemberExists( ConfigFile cfg, int listType, String member ) 
	throws FolderOperationException {
		switch( listType ) {
		case 13 : 
			return cfg.GetRelReportEntry( member ) != null;
		case 16 : 
			return cfg.GetQueryEntry( member ) != null;
		default:
			String msgNLS = PTUtility.getSystemData().getResourceString( "illegalCfgSectionX", member );
			throw new FolderOperationException( msgNLS );		
		}
	}
}
