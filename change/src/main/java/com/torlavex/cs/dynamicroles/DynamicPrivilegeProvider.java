/*
 * Keeps an in-memory copy of roles, global privilege assignments and the project tree read through
 * LdapDynamicPrivilegesMgr, and answers per-user privilege and project questions from that copy.
 * start() builds the provider, whose constructor tries one load when TDS is configured, then
 * launches a single background thread. That thread retries a failed load every 30 seconds, or else
 * polls the directory's last-update time and reloads when the time has advanced. All loaded data
 * and the three result caches are guarded by cacheLock. Each cache is keyed by user name plus the
 * group list's string form and is emptied on every reload.
 */
package com.torlavex.cs.dynamicroles;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.ldap.TDSInformation;
import com.torlavex.cs.session.NamedThreadFactory;
import com.torlavex.cs.util.CollectionMapper;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.DateUtils;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.naming.NamingException;

import org.apache.log4j.Logger;

@Version("%full_filespec: DynamicPrivilegeProvider.java,17:java:W#1 %")
public class DynamicPrivilegeProvider {
    static final Logger log = Logger.getLogger(DynamicPrivilegeProvider.class);

    /**
     * Single-threaded executor that runs only the endless update loop submitted by
     * startUpdateThread.
     */
    private final ExecutorService executor;
    /**
     * Monitor the update thread waits on between polls, and that performUpdateOnDemand notifies to
     * cut the wait short; where both locks are held, this one is taken before cacheLock.
     */
    private final Object dynamicPrivilegeProviderUpdate = new Object();
    private final LdapDynamicPrivilegesMgr ldapDynamicPrivilegesMgr;

    private final Object cacheLock = new Object();
    /**
     * Becomes true only after a full load inside initialize; while it is false the update thread
     * retries initialize every 30 seconds instead of polling.
     */
    private boolean successfullyInitialized = false;
    /**
     * Directory update time of the data currently loaded; zero makes the next poll reload for any
     * positive directory time.
     */
    private long lastUpdateTime = 0;

    //must always be accessed with cacheLock
    private Map<String, Role> roles;
    private List<GlobalRolesAndPrivilegesAssignment> userGlobalPrivileges;
    private List<Project> projects;
    /**
     * Keys look like "bob_[dev, qa]"; the same groups in another order give a separate entry.
     */
    private final Map<String, List<String>> aUsersGlobalPrivilegesCache = Generic.hashMap();
    private final Map<String, List<String>> allPossiblePrivilegesForAUserCache = Generic.hashMap();
    private final Map<String, List<AssignedProject>> assignedProjectsCache = Generic.hashMap();

    /**
     * Starts with empty collections, so queries answered before a successful load see no roles,
     * assignments or projects; initialize logs a failure instead of throwing, so construction
     * still succeeds.
     */
    private DynamicPrivilegeProvider(LdapDynamicPrivilegesMgr ldapDynamicPrivilegesMgr) {
        this.roles = Collections.emptyMap();
        this.userGlobalPrivileges = Collections.emptyList();
        this.projects = Collections.emptyList(); 

        // Nothing runs on this thread until startUpdateThread submits the loop.
        this.executor = Executors.newSingleThreadExecutor(new NamedThreadFactory("Dynamic Privileges Thread"));
        this.ldapDynamicPrivilegesMgr = ldapDynamicPrivilegesMgr;

        initialize();
    }

    /**
     * Loads once through the constructor and then starts the polling loop; automatic refresh
     * happens only for instances created here.
     */
    public static DynamicPrivilegeProvider start() {
        DynamicPrivilegeProvider dynamicPrivilegeProvider = new DynamicPrivilegeProvider(new LdapDynamicPrivilegesMgr());
        
        dynamicPrivilegeProvider.startUpdateThread();
        
        return dynamicPrivilegeProvider;
    }

    /**
     * A computed list is stored and the same instance is handed to every caller with that key
     * until the next reload clears the cache.
     */
    public List<String> getAUsersGlobalPrivileges(String userName, List<String> usersGroups) {
        synchronized (cacheLock) {
            String cacheKey = userName + "_" + usersGroups.toString();
            List<String> privs = aUsersGlobalPrivilegesCache.get(cacheKey);
            if (privs == null) {
                privs = _getAUsersGlobalPrivileges(userName, usersGroups);
                aUsersGlobalPrivilegesCache.put(cacheKey, privs);
            }
            return privs;
        }
    }

    /**
     * Gathers into a set so that privileges granted by several assignments appear once; the
     * returned order follows HashSet iteration.
     */
    private List<String> _getAUsersGlobalPrivileges(String userName, List<String> usersGroups) {
        Set<String> aUsersGlobalPrivileges = Generic.hashSet();

        // The database admin is matched by exact, case-sensitive name.
        if (userName.equals(ServiceLocator.getLocalAdminService().getDatabaseAdmin())) {
            // the database admin has ccm_admin and the admin privilege
            // from the privilege set
            aUsersGlobalPrivileges.add("ccm_admin");
            // The process admin privilege is added only when a process is loaded; otherwise the
            // admin gets just ccm_admin here.
            if (ServiceLocator.processService().isProcessLoaded()) {
                aUsersGlobalPrivileges.add(ServiceLocator.processService().getProcess().getAdminPrivilege());
            }
        }

        synchronized (cacheLock) {
            for (GlobalRolesAndPrivilegesAssignment globalRolesAndPrivilegesAssignment : userGlobalPrivileges) {
                if (globalRolesAndPrivilegesAssignment.isForGroup()) {
                    // "everyone" matches every user, ignoring case; any other group name must
                    // appear in usersGroups with exactly the same case.
                    if (globalRolesAndPrivilegesAssignment.getName().equalsIgnoreCase("everyone") || usersGroups.contains(globalRolesAndPrivilegesAssignment.getName())) {
                        aUsersGlobalPrivileges.addAll(getPrivsFromGlobalRolesAndPrivs(globalRolesAndPrivilegesAssignment));
                    }
                }
                else {
                    if (globalRolesAndPrivilegesAssignment.getName().equals(userName)) {
                        aUsersGlobalPrivileges.addAll(getPrivsFromGlobalRolesAndPrivs(globalRolesAndPrivilegesAssignment));
                    }
                }
            }
        }

        return Generic.arrayList(aUsersGlobalPrivileges);
    }

    /**
     * Caller must hold cacheLock. Each entry naming a role is replaced by that role's privileges,
     * and any other entry is kept as a privilege name. Example: entries [Dev, read] with role Dev
     * holding [edit, build] give [edit, build, read]. Duplicates can remain, and callers collapse
     * them into sets.
     */
    private List<String> getPrivsFromGlobalRolesAndPrivs(GlobalRolesAndPrivilegesAssignment globalRolesAndPrivilegesAssignment) {
        assert Thread.holdsLock(cacheLock);
        List<String> privs = Generic.arrayList();
        
        for (String privName : globalRolesAndPrivilegesAssignment.getPrivileges()) {
            Role realRole = roles.get(privName);
            if (realRole != null) { 
                privs.addAll(realRole.getPrivileges());
            }
            else {
                privs.add(privName);
            }
        }
        
        return privs;
    }

    /**
     * The key is built outside the lock because it uses only the arguments.
     */
    public List<String> getAllPossiblePrivilegesForAUser(String userName, List<String> usersGroups) {
        String cacheKey = userName + "_" + usersGroups.toString();
        synchronized (cacheLock) {
            List<String> possiblePrivilegesForAUser = allPossiblePrivilegesForAUserCache.get(cacheKey);
            if (possiblePrivilegesForAUser == null) {
                possiblePrivilegesForAUser = _getAllPossiblePrivilegesForAUser(userName, usersGroups);
                allPossiblePrivilegesForAUserCache.put(cacheKey, possiblePrivilegesForAUser);
            }
            
            return possiblePrivilegesForAUser;
        }
    }
    
    /**
     * Unions the user's global privileges with everything granted in every project and descendant.
     * The call to the public cached method re-enters cacheLock, which works because Java monitors
     * are reentrant, and also fills that method's cache.
     */
    private List<String> _getAllPossiblePrivilegesForAUser(String userName, List<String> usersGroups) {
        assert Thread.holdsLock(cacheLock);
        Set<String> allPossiblePrivilegesForAUser = Generic.hashSet();
        
        allPossiblePrivilegesForAUser.addAll(getAUsersGlobalPrivileges(userName, usersGroups));
        
        for (Project project : projects) {
            allPossiblePrivilegesForAUser.addAll(getPrivsFromProject(project, userName, usersGroups));
        }

        return Generic.arrayList(allPossiblePrivilegesForAUser);
    }
    
    /**
     * Depth-first: privileges from all descendants are merged with those the user gets from this
     * project's own roles.
     */
    private List<String> getPrivsFromProject(Project project, String userName, List<String> usersGroups) {
        Set<String> privs = Generic.hashSet();
        
        for (Project child : project.getChildren()) {
            privs.addAll(getPrivsFromProject(child, userName, usersGroups));
        }    
        
        privs.addAll(getValidPrivilegesForProject(project.getRoles(), userName, usersGroups));
        
        return Generic.arrayList(privs);
    }

    public List<AssignedProject> getUsersAssignedProjects(String userName, List<String> usersGroups) {
        synchronized (cacheLock) {
            String cacheKey = userName + "_" + usersGroups.toString();
            List<AssignedProject> assignedProjects = assignedProjectsCache.get(cacheKey);
            if (assignedProjects == null) {
                assignedProjects = _getUsersAssignedProjects(userName, usersGroups);
                assignedProjectsCache.put(cacheKey, assignedProjects);
            }
            
            return assignedProjects;
        }
    }

    /**
     * Only top-level projects are iterated; their descendants are handled by the recursion in
     * getValidProject.
     */
    private List<AssignedProject> _getUsersAssignedProjects(String userName, List<String> usersGroups) {
        assert Thread.holdsLock(cacheLock);
        List<AssignedProject> assignedProjects = Generic.arrayList();
        
        for (Project project : projects) {
            AssignedProject assignedProject = getValidProject(project, userName, usersGroups, false);
            if (assignedProject != null) {
                assignedProjects.add(assignedProject);
            }
        }
        
        return assignedProjects;
    }
    
    /**
     * Returns null when neither this project nor any descendant grants the user anything. A parent
     * with no privileges of its own is kept, with an empty list, when some child qualifies, so
     * that the path down to that child stays in the tree. isChildProject is false only for
     * top-level entries.
     */
    private AssignedProject getValidProject(Project project, String userName, List<String> usersGroups, boolean isChildProject) {
               
        List<AssignedProject> assignedChildProjects = Generic.arrayList();
        for (Project child : project.getChildren()) {
            AssignedProject assignedChildProject = getValidProject(child, userName, usersGroups, true);
            if (assignedChildProject != null) {
                assignedChildProjects.add(assignedChildProject);
            }
        }
        
        List<String> validPrivilegesForProject = getValidPrivilegesForProject(project.getRoles(), userName, usersGroups);
        if (validPrivilegesForProject.isEmpty() && assignedChildProjects.isEmpty()) {
            return null;
        }
        else {
            AssignedProject resultProject = new AssignedProject(project.getGuid(), project.getName(), isChildProject, validPrivilegesForProject, project.getListOfListOfRules());
            for (AssignedProject assignedChild : assignedChildProjects) {
                resultProject.addChild(assignedChild);
            }
            
            return resultProject;
        }
    }
    
    /**
     * A role applies when its members include the user name or any of the user's groups, compared
     * ignoring case; for example, member "ALICE" matches user "alice". Unlike the global
     * assignments, "everyone" gets no special treatment here.
     */
    private List<String> getValidPrivilegesForProject(List<ProjectRole> projectRoles, String userName, List<String> usersGroups) {
        assert Thread.holdsLock(cacheLock);
        Set<String> privilegesForProject = Generic.hashSet();

        for (ProjectRole role : projectRoles) {
            List<String> members = role.getMembers();
            
            if (containsIgnoreCase(members, userName) || membersContainsUsersGroup(members, usersGroups)) {
                Role realRole = roles.get(role.getRoleName());
                
                if (realRole == null) {
                    privilegesForProject.add(role.getRoleName()); // use role name instead of priv as it is missing
                }
                else {
                    
                    privilegesForProject.addAll(realRole.getPrivileges());
                }
            }
        }

        return Generic.arrayList(privilegesForProject);
    }
    
    /**
     * When TDS is not configured nothing is loaded and successfullyInitialized stays false, so the
     * update thread keeps calling this method every 30 seconds.
     */
    private void initialize() {
        try {
            //only bother initializing if tds is actually configured
            if (TDSInformation.getInstance().isTdsConfigured()) {
                // The update time is read before the data, so a directory change made during the
                // load shows a later time and triggers a reload at the next poll.
                long updateTime = ldapDynamicPrivilegesMgr.getLastUpdateTime();
                
                synchronized (cacheLock) {
                    this.lastUpdateTime = updateTime;
                    updateCache();
                    successfullyInitialized = true;
                }
            }
        }
        catch (Exception e) {
            log.error("Failure while initializing dynamic privileges, users may not be able to login for up to " + 30 + " seconds.", e);
        }
    }
    
    /**
     * Reloads only when the directory time is newer than the remembered one. The time is recorded
     * after updateCache succeeds, so a failed reload is retried at the next poll.
     */
    private void performUpdate() {
        try {
            long updateTime = ldapDynamicPrivilegesMgr.getLastUpdateTime();
            synchronized (cacheLock) {
                if (updateTime > this.lastUpdateTime) {
                    updateCache();
                    this.lastUpdateTime = updateTime;
                }
            }
        }
        catch (Exception e) {
            log.error("Failure while updating dynamic privileges, new setting will not take affect until next update.", e);
        }
    }

    /**
     * Resetting the time to zero makes performUpdate's comparison succeed for any positive
     * directory time. notifyAll ends the wait of an update thread currently waiting on the
     * monitor, so the reload happens at once rather than after the full interval.
     */
    public void performUpdateOnDemand() {
        synchronized(dynamicPrivilegeProviderUpdate){
            synchronized (cacheLock) {
                this.lastUpdateTime = 0;
            }
            dynamicPrivilegeProviderUpdate.notifyAll();
        }
    }
    
    /**
     * All three directory reads finish before anything is replaced, so a NamingException from any
     * of them leaves the old data and caches in place. The new data and the cleared caches then
     * become visible together under cacheLock. Roles become a map looked up by role name.
     */
    private void updateCache() throws NamingException {
        List<Role> updatedRoles = ldapDynamicPrivilegesMgr.getRoles();
        List<GlobalRolesAndPrivilegesAssignment> updatedGlobalPrivs = ldapDynamicPrivilegesMgr.getAllUserGlobalPrivileges();
        List<Project> updatedProjects = ldapDynamicPrivilegesMgr.getAllProjects(true);

        log.info("Refreshing project security cache.");
        
        synchronized (cacheLock) {
            roles = CollectionMapper.mapNamesToObjects(updatedRoles);
            userGlobalPrivileges = Generic.arrayList(updatedGlobalPrivs);
            projects = Generic.arrayList(updatedProjects);
            
            // all of the previous calculations are now invalid so clear the cache.
            aUsersGlobalPrivilegesCache.clear();
            allPossiblePrivilegesForAUserCache.clear();
            assignedProjectsCache.clear();
        }
    }
    
    private void startUpdateThread() {
        executor.execute(new Runnable() {   
            public void run() {
                // The interval setting is in minutes with a default of 15, so the default wait is
                // 900000 ms; a value of zero turns periodic polling off.
                long updateFreq = DateUtils.minToMs(ServiceLocator.appSettings().getAbsLong("ldap.dynamic_privileges_refresh_interval_mins", 15));
                
                while(true) {
                    try {
                        // The branch is entered when polling is on or when the first load has not
                        // succeeded yet. Once loaded with polling off, the loop only sleeps a
                        // minute per turn.
                        if (updateFreq > 0 || !successfullyInitialized) {
                            boolean wasInitialized;
                            synchronized(cacheLock){
                                wasInitialized = successfullyInitialized;
                            }
                            if(!wasInitialized){//wait less time if initialization actually failed
                                synchronized (dynamicPrivilegeProviderUpdate) {
                                    dynamicPrivilegeProviderUpdate.wait(30*1000);
                                }
                                initialize();
                                continue;
                            }
                            
                            synchronized (dynamicPrivilegeProviderUpdate) {
                                dynamicPrivilegeProviderUpdate.wait(updateFreq);
                            }
                            performUpdate();
                        }
                        else {
                            try {
                                //sleep on the updateThread for one minute to slow down while loop
                                //if automatic updates are turned off.
                                Thread.sleep(60000);
                            }
                            catch (InterruptedException ie) {
                                //swallow interrupted exception while sleeping since it wouldn't cause the loop to spin
                                //when interrupted
                            }
                        }
                    }
                    catch (InterruptedException inter) {
                        // An interrupt during a wait ends the loop for good; the interrupt flag is
                        // restored for the executor thread.
                        log.info(Thread.currentThread().getName() + " has been shutdown");
                        Thread.currentThread().interrupt();
                        break;
                    }
                    catch (Throwable t) {
                        // Any other failure is logged and the loop carries on, so one bad poll
                        // does not stop later refreshes.
                        log.error("Unexpected error while fetching dynamic role information: " + t.getMessage(), t);
                        continue;
                        //We must not exit out of the while loop under any circumstances.
                    }
                }
            }
        });
    }

    /**
     * An empty group list matches nothing.
     */
    private static boolean membersContainsUsersGroup(List<String> members, List<String> usersGroups) {
        for (String group : usersGroups) {
            if (containsIgnoreCase(members, group)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Linear, case-insensitive scan; an empty list returns false.
     */
    private static boolean containsIgnoreCase(List<String> c, String s) {
        for (String e : c) {
            if (e.equalsIgnoreCase(s)) {
                return true;
            }
        }
        
        return false;
    }

}
