package com.torlavex.cs.user;

import com.torlavex.cs.caching.CmPrivilegeProvider;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.ldap.DatabaseUser;
import com.torlavex.cs.ldap.TDSService;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * This class contains the methods to export Synergy users to XML file 
 * Following is the XML format
 *   <SYNERGY>
 *       <DB_USERS> ... </DB_USERS>
 *   </SYNERGY>
 */
public class UserMigration {
    static final Logger log = Logger.getLogger(UserMigration.class);
    
    /* Default password */
    private String defaultPassword;
    
    /* Default email address */
    private String defaultEmail;
    
    /* Security token */
    private String token;
    
    /* User that's exporting the users */
    private String user;
    
    /* The list of database names to export users from */
    private String[] databaseList;
    
    private UserInfo userInfo;
    
    /**
     * These lists are never cleared, so an instance serves one export; a second run would add the
     * same databases again.
     */
    private List<DatabaseEntry> activeDatabases = new ArrayList<DatabaseEntry>();
    private List<DatabaseEntry> downDatabases = new ArrayList<DatabaseEntry>();
    
    public UserMigration() {}

    /**
     * Update the databases
     */
    public String initiateUserExport(final UserInfo userInfo) throws CcmApiException {
        
        this.userInfo = userInfo;
        // Local file to be imported
        final String synergyXml = PTUtility.getWsfilesDir(user) + "rds_synergy_users.xml";

        //  DELETE THE SYNERGY USERS XML FILE
        log.info("Deleting the existing users XML file...");
        IoUtils.deleteFile(new File(synergyXml));
        
        //  EXPORT THE SYNERGY USERS TO XML
        log.info("Exporting users from all databases...");
        String result = this.exportUsersFromDatabases();

        return result;
        
    }
    
    /**
     * Get all of the active databases from the list of active
     * databases associated with a given session.
     */
    private void getActiveDatabases() {
        // getDbList must have been set with setDbList before this runs, since isDBValid reads its
        // length.
        for (DatabaseEntry entry : ServiceLocator.databaseInfoProvider().getAllDatabases()) {
            
            // db is in the given DB list
            if(isDBValid(getDbList(), entry.getName())) {
                // check db accessibility
                if(DbUtils.isDatabaseAccessible(entry)) {
                    // add the db to active dbs list
                    activeDatabases.add(entry);
                } else {
                    // add the db to down dbs list
                    downDatabases.add(entry);
                }
            }
        }
    }
    
    private Boolean isDBValid(final String[] dbList, final String currDbName) {
        Boolean isValidDB = false;
        for(int i=0; i<dbList.length; i++) {
            // Names must match exactly, including case.
            if(dbList[i].equals(currDbName)) {
                isValidDB = true;
                break;
            }
        }
        return isValidDB;
    }
    
    /**
     * Get a set of user names from each of the databases
     * known to this session.
     * <br>
     * This set is not entirely complete and shouldn't be
     * considered final as it can come down to whether the user
     * associated with this active user has the required privilege
     * to view a given database.
     *
     * @return set of user names or empty set if none found.
     */
    private Set<String> getAllDatabaseUsernames() throws CcmApiException {
        
        // A set, so a user found in several databases is exported once.
        Set<String> allDbUsernames = new HashSet<String>();
        final CmPrivilegeProvider cmPrivilegeProvider = ServiceLocator.privilegeProvider().getCmPrivilegeProvider();
        
        // Update the privilege cache to query the latest information.
        ServiceLocator.privilegeProvider().performOnDemandUpdate();
        
        // For each db defined in this session.
        for (DatabaseEntry entry : activeDatabases) {
            
            // Get a list of possible privileges that the given user can have on a given database.
            List<String> privilegesAvailable = 
                    ServiceLocator.privilegeProvider().getAllPossiblePrivilegesForAUser(userInfo.getUser(), entry.getName());
            
            // If the Synergy user has the required ccm_admin privilege to get information on this db,
            // get the user names from that db and ...
            if (privilegesAvailable.contains("ccm_admin")) {
                // add all those names to the set
                allDbUsernames.addAll(cmPrivilegeProvider.getUsersFromADatabase(entry.getName()));
            
            } else {
                // Databases where the exporting user lacks ccm_admin are reported with the down
                // ones, because their users cannot be listed.
                downDatabases.add(entry);
            }
        }
        
        return allDbUsernames;

    }

    /**
     * Get all possible users from all databases and export to an XML file.
     *
     * @return alert to send back to JS
     */
    private String exportUsersFromDatabases() throws CcmApiException {
        /*
         * Initialize the downDatabases List and the activeDatabases List
         * with all active and down databases.
         */
        getActiveDatabases();
        
        //  if no databases are available, throw exception
        if(activeDatabases.isEmpty()) {
            throw new CcmApiException(PTUtility.getSystemData()
                                               .getResourceString("noDatabase"));
        }
        
        //  write out users to XML USER file
        
        DatabaseUser[] dbUsers = getDbUsersForExport();
        String result = createExportDbUsersXML(dbUsers);

        return result;
    }

    /**
     * Get all db users from active Synergy databases.
     * 
     * @return an array of all db users.
     */
    private DatabaseUser[] getDbUsersForExport() throws CcmApiException {
        List<String> sortedListOfUsers = new ArrayList<String>(getAllDatabaseUsernames());
        if(sortedListOfUsers.isEmpty()) {
            throw new CcmApiException(PTUtility.getSystemData().getResourceString("noUsersToExport"));
        }
        
        // Natural String order, which is case-sensitive.
        Collections.sort(sortedListOfUsers);

        DatabaseUser[] dbUsers = new DatabaseUser[sortedListOfUsers.size()];

        String currUserName = null;
        int i = 0;
        
        /* 
         * Create a DatabaseUser Object for each currUserName and set
         * the appropriate password and email.
         */
        for (Iterator<String> itUsrName = sortedListOfUsers.iterator(); itUsrName.hasNext();) {
            Object userData = null;
            
            currUserName = itUsrName.next();

            
            // The default password must be set; every "%username" is replaced. For example,
            // "pw_%username" for user bob gives "pw_bob". The email is optional and stays null
            // when no default is set.
            final String password = getDefaultPassword().replace("%username", currUserName);
            String email = null;
            if(getDefaultEmail() != null) {
                email = getDefaultEmail().replace("%username", currUserName);
            }
              
            userData = new DatabaseUser(currUserName, password, email);
            
            dbUsers[i++] = (DatabaseUser) userData;
        }
        return dbUsers;
    }
    
    /**
     * Create a file that will contain the Synergy DB users.
     * 
     * @param dbUsers an array containing all db users.
     * @return alert to send back to JS
     */
    private String createExportDbUsersXML(DatabaseUser[] dbUsers) throws CcmApiException {

        // write XML
        if(dbUsers.length > 0) {
            try {
                TDSService.createUserMigrationFile(dbUsers, getUser());
            } catch (XMLStreamException ex) {
                throw new CcmApiException(PTUtility.getSystemData().getResourceString("exportFailed"));
            }
        }
        
        String alert = ""; 
        
        // print a message if necessary
        if(!downDatabases.isEmpty()) {
            StringBuilder message = new StringBuilder();
            
            message.append("<ul>");
            for(DatabaseEntry entry : downDatabases) {
                message.append("<li>")
                       .append(entry.getLabel())
                       .append("</li>");
            }
            message.append("</ul>");
            
            alert = PTUtility.getSystemData()
                             .getResourceString("exportSuccessWithDbsDown", 
                                                Integer.valueOf(dbUsers.length), 
                                                message.toString());
        } else {
            alert = PTUtility.getSystemData()
                             .getResourceString("java0403", 
                                                Integer.valueOf(dbUsers.length));
        }
        
        return alert;
    }  
    
    private String getDefaultPassword() {
        return defaultPassword;
    }

    public void setDefaultPassword(String defaultPassword) {
        this.defaultPassword = defaultPassword;
    }

    private String getDefaultEmail() {
        return defaultEmail;
    }

    public void setDefaultEmail(String defaultEmail) {
        this.defaultEmail = defaultEmail;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }
    
    /**
     * Return the list of names of db's that
     * should be used to export synergy users from.
     */
    private String[] getDbList() {
        return this.databaseList;
    }
    
    /**
     * Set the list of names of db's that 
     * should be used to export synergy users from.
     */
    public void setDbList(String[] dbList) {
        this.databaseList = dbList;
    }
}
