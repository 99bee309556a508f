package com.torlavex.cs.dbaccess;

import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

/**
 * Get the correct accessor object to a change database.
 * 
 */
public class DatabaseAccessFactory {
	
	/**
	 * Get the accessor for a change database.
	 * @param changeDatabase name of the CR database.
	 * @param error PTError
	 * @return the correct accessor object to a change database.
	 */
	public static DatabaseAccess getDatabaseAccess(String changeDatabase, PTError error) {
		// Only a central server distinguishes local from remote databases; any other server type
		// always gets local access.
		if(ServiceLocator.getServerTypeService().isCentralServer()){
			if(ServiceLocator.databaseInfoProvider().isDatabaseLocal(changeDatabase))
				return new LocalDatabaseAccess(changeDatabase, error); 
			else
				return new RemoteDatabaseAccess(changeDatabase, error); 
		}else{
			return new LocalDatabaseAccess(changeDatabase, error);
		}
	}		
	
	/**
	 * Returns the CR database for a task using a {@link UserInfo}.
	 * 
	 * @param userInfo
	 *            the user's info object
	 * @param error
	 *            PTError
	 * @return the correct db access
	 */
	public static DatabaseAccess getTaskDatabaseAccess(UserInfo userInfo, PTError error) {
		final String changeDatabase = userInfo.getContextDatabase();
		// The central CR database is refused for task work only on a central server; on other
		// servers the same name passes through. The name is dereferenced only when the server is
		// central.
		if (ServiceLocator.getServerTypeService().isCentralServer()
				&& changeDatabase.equals(PTUtility.getSystemData().getCentralCrDatabase()))
			throw new ChangeRuntimeException(
					"Cannot perform task operations in the central CR database.");
		return getDatabaseAccess(changeDatabase, error);
	}
	
}
