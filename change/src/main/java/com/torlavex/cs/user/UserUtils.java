package com.torlavex.cs.user;

import com.torlavex.cs.DatabaseAndRole;
import com.torlavex.cs.dynamicroles.ProjectsUtils;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.Vector;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

/**
 * Static helpers that work out which databases a user can reach and which web roles they hold on
 * each.
 */
public class UserUtils
{
    private static final Logger log = Logger.getLogger( UserUtils.class );

    public UserUtils() 
    {
    }

    /**
     * Get a list of valid databases and the web roles that the user has on each
     * @param loginName - Used for checking 
     * @return list of DatabaseAndRole objects. The list is empty if user has no privileges on
     * any database. 
     */
    public static List<DatabaseAndRole> getValidDatabasesWithWebRolesByUser( String loginName )
    {
        List databases = ServiceLocator.databaseInfoProvider().getAllDatabaseNames();

        // Copying into a TreeSet visits the databases in name order and drops duplicate names.
        return getValidDatabasesWithWebRolesByUser( loginName, new TreeSet( databases) );
    }

    /**
     * Get a list of valid databases, from a set of databases, and the web roles that the user has on each
     * @param loginName - Used for checking 
     * @return list of DatabaseAndRole objects. The list is empty if user has no privileges on
     * any database. 
     */
    public static List<DatabaseAndRole> getValidDatabasesWithWebRolesByUser( 
                                                                    String loginName, 
                                                                    Set<String> databases )
    {
        // Read once, so every database in this call is checked in the same server mode.
        boolean cmApiServiceTypeCentral = ServiceLocator.getServerTypeService().isCentralServer();

        List returnValue = new ArrayList();
        {
            if( cmApiServiceTypeCentral )
            {
                String dbName = null;
                for (String database : databases )
                {					
                    dbName = database;
                    // A database the user cannot use gives null and is left out, so the result may
                    // be empty but never holds null.
                    DatabaseEntry entry = ServiceLocator.databaseInfoProvider().getDatabase( dbName );
                    DatabaseAndRole dbRole = checkDatabaseAccess( loginName, entry );

                    if( dbRole != null )
                    {
                        returnValue.add( dbRole );
                    }
                }
            }
            else
            {
                for (String database : databases )
                {					
                    DatabaseEntry entry = ServiceLocator.databaseInfoProvider().getDatabase(database);
                    DatabaseAndRole dbRole = checkDatabaseAccess( loginName, entry );
                    if( dbRole != null )
                    {
                        returnValue.add( dbRole );
                    }
                }
            }            
        }
        // Sorts by the natural ordering of DatabaseAndRole, so that class must stay Comparable.
        Collections.sort( returnValue );
        return returnValue;
    }

    /**
     * This function checks a user's privileges (login name) on a particular database to determine the Web roles on it.
     * 
     * There are NO safety checks to verify that the passed in loginName and database entry is valid.
     * 
     * @param loginName - The user to check against
     * @param db - The database entry to check against
     * @return DatabaseAndRole object which includes the role that the user has on this database.
     *          null is returned if the user does not have a role.
     */
    public static DatabaseAndRole checkDatabaseAccess( String loginName, final DatabaseEntry db  )
    {
        DatabaseAndRole dbRole = null;
        // Every branch below needs at least one privilege here; with none, null is returned
        // whatever the security mode. The provider must not return null.
        List smPrivs = ServiceLocator.privilegeProvider().getAllPossiblePrivilegesForAUser( loginName, db.getName() );

        // getCentralCrDatabase may return null, so it is checked first and a missing central CR
        // database never matches. The flag only marks the entry; it does not grant access.
        boolean isCentralCrDatabase = ((PTUtility.getSystemData().getCentralCrDatabase() != null) && 
                        (PTUtility.getSystemData().getCentralCrDatabase().equals( db.getName() ))); 

        if( !PTUtility.getSystemData().isProjectSecurityEnabled() )
        {
            // If security is off, then just add it and determine what role they have on it.
            if( !smPrivs.isEmpty() )
            {
                // On a central server, roles come from the central CR database rather than from
                // db, so every entry shows the same roles.
                List roles = getWebRolesOfUser( loginName, 
                                                ServiceLocator.getServerTypeService().isCentralServer() ? PTUtility.getSystemData().getCentralCrDatabase() : db.getName() );
                dbRole = new DatabaseAndRole( db.getLabel(), db.getName(), roles, db.isEnabled(), 
                                DbUtils.getStatusDisplayString( false, db.getStatus() ), isCentralCrDatabase );
            }
        }
        else
        {
            // If security is on, then we will only do the following:
            //      Add a CR database if the user has valid privs on it
            //      Add a Synergy database if the user both has valid privs
            //			and if the user has the synergy role on it 
            if( ProjectsUtils.isACrDatabase( db.getName() ) )
            {
                if( !smPrivs.isEmpty() )
                {
                    List roles = new ArrayList();
                    if( ServiceLocator.getServerTypeService().isCentralServer() )
                    {
                        // On the central server the user gets all web roles held on this database.
                        roles.addAll( getWebRolesOfUser( loginName, db.getName() ) );
                    }
                    else
                    {
                        // Off the central server, a CR database gets the single fixed CR web role,
                        // whatever privileges the user holds.
                        roles.add( ProjectsUtils.getWebRoleForCrDatabase( ) );
                    }
                    dbRole = new DatabaseAndRole(
                                    db.getLabel(),
                                    db.getName(),
                                    roles,
                                    db.isEnabled(),
                                    DbUtils.getStatusDisplayString( false, db.getStatus() ),
                                    isCentralCrDatabase );
                }
            }
            else if( !smPrivs.isEmpty() && ProjectsUtils.hasSynergyAccess( loginName, db.getName() ) )
            {
                // This is a Synergy database and they have synergy access
                List roles = getWebRolesOfUser( 
                                        loginName, 
                                        ServiceLocator.getServerTypeService().isCentralServer() ? PTUtility.getSystemData().getCentralCrDatabase() : db.getName() );
                dbRole = new DatabaseAndRole( 
                                db.getLabel(), 
                                db.getName(), 
                                roles, 
                                db.isEnabled(),
                                DbUtils.getStatusDisplayString( false, db.getStatus() ),
                                isCentralCrDatabase );
            }
        }			

        return dbRole;
    }

    /**
     * Returns the web roles that this user has on this database, without the Admin role.
     * @param loginName
     * @param db
     * @return the web role names
     */
    public static List<String> getWebRolesOfUser( String loginName, String db )
    {
        return getAllWebRolesForUser( loginName, db, false );
    }

    /**
     * Returns all web roles that this user has on this database
     * @param loginName
     * @param db
     * @param checkForAdmin - whether the Admin role is included
     * @return the web role names
     */
    public static List<String> getAllWebRolesForUser( String loginName, String db, boolean checkForAdmin )
    {
        // ccmRoles maps a privilege name to a Vector of role names. "*" as a key or as a role acts
        // as a wildcard.
        Hashtable ccmRoles = PTUtility.getSystemData().GetCcmRoles();
        Hashtable sysRoles = PTUtility.getSystemData().GetSystemRoles();

        List smPrivs = ServiceLocator.privilegeProvider().getAllPossiblePrivilegesForAUser(loginName, db);
        List roles = new ArrayList();

        if( ccmRoles.containsKey( "*" ) )
        {
            //
            // Only look at this if the user has SOME role on the database, 
            // otherwise they could be disowned but have appear to have the
            // wild card role and thus would appear as if they have roles on
            // the disowned database.
            if( smPrivs.size() > 0 )
            {
                // Roles listed under the "*" key apply to anyone holding any privilege on this
                // database.
                Vector vPriv = (Vector) ccmRoles.get( "*" );
                for( Object object : vPriv )
                {
                    String curRole = (String) object;

                    //Skip admin unless specified.
                    if( (!checkForAdmin && curRole.equals( "Admin" )) ||
                        roles.contains( curRole ) )
                    {
                        continue;
                    }

                    roles.add( curRole );
                }
            }
        }

        // Result order is the wildcard-key roles, then roles per privilege in provider order.
        // Repeats are skipped, so each role appears once.
        for( Object object2 : smPrivs )
        {
            String priv = (String) object2;

            //Check to see whether it's in the XML
            if( ccmRoles.containsKey( priv ) )
            {
                Vector vRole = (Vector) ccmRoles.get( priv );
                // A privilege mapped to "*" grants every system role.
                if( vRole.contains( "*" ) )
                {
                    // Assumes the system role table is keyed by role-name strings.
                    Set<String> systemRoles = (Set<String>) sysRoles.keySet(); 
                    for( String curRole : systemRoles )
                    {
                        //Skip admin unless specified.
                        if( (!checkForAdmin && curRole.equals( "Admin" )) ||
                            roles.contains( curRole ) )
                        {
                            continue;
                        }

                        roles.add( curRole );
                    }

                    // After all system roles are added, the loop ends, so later privileges are not
                    // examined.
                    break;
                }

                for( Object object3 : vRole )
                {
                    String curRole = (String) object3;
                    //Skip admin unless specified.
                    if( (!checkForAdmin && curRole.equals( "Admin" )) ||
                        roles.contains( curRole ) )
                    {
                        continue;
                    }

                    roles.add( curRole );
                }
            }
        }

        return roles;
    }

    /**
     * This function checks to see if the user is an admin role on a particular local database.
     * 
     * @param loginName referring the local user
     * @param database database referring the local database
     * @return true if user has admin role, false otherwise
     */
    public static boolean hasLocalDatabaseAdminRole( String loginName, String database )
    {
        boolean adminPriv = false;
        Map ccmRoles = PTUtility.getSystemData().GetCcmRoles();
        // Only global privileges count here. A null list from the provider means no admin role.
        List smPrivs = ServiceLocator.privilegeProvider().getAUsersGlobalPrivileges( loginName, database );

        if( smPrivs == null )
        {
            return adminPriv;
        }

        for( int rolelist = 0; rolelist < smPrivs.size(); rolelist++ )
        {
            String priv = (String) smPrivs.get( rolelist );

            if( ccmRoles.containsKey( priv ) )
            {
                Vector vRole = (Vector) ccmRoles.get( priv );
                for( int singleRole = 0; singleRole < vRole.size(); singleRole++ )
                {
                    String role = (String) vRole.get( singleRole );
                    // Role names are trimmed before matching, so " Admin " counts, and "*" counts
                    // as admin too.
                    role = role.trim();
                    if( role.equals( "*" ) || role.equals( "Admin" ) )
                    {
                        adminPriv = true;
                        break;
                    }
                }
            }
            // The first admin match is enough; stop scanning privileges.
            if( adminPriv )
            {
                break;
            }
        }

        return adminPriv;
    }

    /**
     * Gets the admin databases, enabled ones first.
     * @param loginName - The login name to use
     * @return a list of the projects that the user is a db admin on
     */
    private static List<String> getAdminDatabases( String loginName )
    {
        List<String> adminDatabases = new ArrayList<String>();

        List<DatabaseEntry> allDbs = ServiceLocator.databaseInfoProvider().getAllLocalDatabases();
        // Collections.sort is stable, so enabled databases come first and each group keeps the
        // provider's order.
        Collections.sort( allDbs, new Comparator<DatabaseEntry>()
                        {
                            public int compare( DatabaseEntry o1, DatabaseEntry o2 )
                            {
                                return o1.isEnabled() == o2.isEnabled()? 0: ( o1.isEnabled() ? -1 : 1 );
                            }
                        });

        for( DatabaseEntry databaseEntry : allDbs )
        {
            // One privilege lookup per local database.
            if( hasLocalDatabaseAdminRole( loginName, databaseEntry.getName() ) )
            {
                adminDatabases.add( databaseEntry.getName() );
            }
        }

        return adminDatabases;
    }

    /**
     * Chooses an admin login database for this database server.
     * Prefers an enabled database on which the user is an admin.
     * 
     * @param loginName 
     * @return the name of the chosen database
     */
    public static String chooseAdminLoginDatabase( String loginName )
    {
        String loginDb = null;

        boolean cmApiServiceTypeCentral = ServiceLocator.getServerTypeService().isCentralServer();
        if( cmApiServiceTypeCentral )
        {
            // On the central server, use the central CR database.
            loginDb = PTUtility.getSystemData().getCentralCrDatabase();
        }
        else
        {
            List<String> adminDatabases = getAdminDatabases( loginName );
            // The first entry is an enabled database when the user is admin on any enabled one.
            if( adminDatabases != null && adminDatabases.size() > 0 )
            {
                loginDb = adminDatabases.get( 0 );
            }
        }

        // Reached on a central server with no central CR database, or when the user is admin on no
        // local database.
        if( loginDb == null )
        {
            //
            // If no database was chosen, then send them to the first database by label.
            List<DatabaseEntry> dbList = ServiceLocator.databaseInfoProvider().getAllDatabases();
            Collections.sort( dbList, new Comparator<DatabaseEntry>()
            {
                public int compare( DatabaseEntry o1, DatabaseEntry o2 )
                {
                    // Plain String.compareTo, so the label order is case-sensitive.
                    return o1.getLabel().compareTo( o2.getLabel() );
                }
            } );

            // An empty database list throws IndexOutOfBoundsException here.
            DatabaseEntry dbEntry = dbList.get( 0 );
            loginDb = dbEntry.getName();
        }

        return loginDb;
    }

    /**
     * Returns the logon name.
     * @param userName - The user to lookup
     * @return the logon name
     * @throws NamingException 
     */
    public static String getLogonName( String userName ) throws NamingException 
    {
        String logon = "";

        LocalAdminService service = ServiceLocator.getLocalAdminService();
        // userName must be non-null. The local database admin is matched by exact name and is
        // never looked up in LDAP.
        if( userName.equals( service.getDatabaseAdmin() ) )
        {
            // Local database admin.
            logon = service.getLocalAdminUserId();
        }
        else
        {
            // User exists in LDAP.
            logon = TDSService.getLogonName( userName );
        }
        return logon;
    }
}
