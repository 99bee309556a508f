package com.torlavex.cs.scripting;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.acl.AclEvaluator;
import com.torlavex.cs.acl.AclInfoBean;
import com.torlavex.cs.acl.AclParser;
import com.torlavex.cs.acl.CrAclParser;
import com.torlavex.cs.acl.ObjectAclParser;
import com.torlavex.cs.acl.Rule;
import com.torlavex.cs.acl.TaskAclParser;
import com.torlavex.cs.api.ScriptLogger;
import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.dbaccess.DatabaseAccess;
import com.torlavex.cs.dbaccess.DatabaseAccessFactory;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.bsf.BSFException;
import org.apache.log4j.Logger;

/**
 * @description This class handles Group Security functionality using ACL scripts or ACL classes, evaluating the
 *              {@link com.torlavex.cs.acl.AclParser AclParser} rules. Within this class the term ACL is used to indicate
 *              'access control list'.
 */
public class GroupSecurity {

    /** Reference to {@link org.apache.log4j.Logger Logger} */
    static final Logger log = Logger.getLogger(GroupSecurity.class);
    /**
     * Script file names, resolved against PTUtility.getScriptsAclDir() and used only when no ACL
     * class name is configured for the security type.
     */
    private static final String CR_READ_SECURITY_SCRIPT = "crReadSecurity.js";
    private static final String CR_WRITE_SECURITY_SCRIPT = "crWriteSecurity.js";
    private static final String TASK_READ_SECURITY_SCRIPT = "taskReadSecurity.js";
    private static final String TASK_WRITE_SECURITY_SCRIPT = "taskWriteSecurity.js";
    private static final String OBJECT_READ_SECURITY_SCRIPT = "objectReadSecurity.js";
    private static final String OBJECT_WRITE_SECURITY_SCRIPT = "objectWriteSecurity.js";

    /**
     * Security type codes. Each one selects the parser, script names, ACL class name, master
     * switch and script bean name. Values outside 0..2 match no case in the switch statements
     * below.
     */
    public static final int CHANGE_REQUEST = 0;
    public static final int TASK = 1;
    public static final int OBJECT = 2;

    /** The user's information relating to group privileges and group membership */
    private UserInfo userInfo = null;
    /**
     * Both constructors overwrite this, so -1 is never kept.
     */
    private int securityType = -1;

    /**
     * @description Constructor that invokes the CCM API for the active user information.
     * @param name
     *                The user name.
     * @param securityType
     *                GroupSecurity.CHANGE_REQUEST, GroupSecurity.TASK etc.
     * @throws CcmApiException
     *                 Throws exception if user is invalid or if other errors occurred.
     */
    public GroupSecurity(String name, int securityType) throws CcmApiException {
        // The user is looked up through the CCM API, and a CcmApiException propagates to the
        // caller.
        CcmApi api = new CcmApi();
        userInfo = api.GetActiveUserInfo(name);
        this.securityType = securityType;
    }

    /**
     * @description Constructor that accepts the {@link com.torlavex.cs.user.UserInfo UserInfo} and security type.
     * @param info
     *                The user's CCM {@link com.torlavex.cs.user.UserInfo UserInfo} information.
     * @param securityType
     *                GroupSecurity.CHANGE_REQUEST, GroupSecurity.TASK etc.
     */
    public GroupSecurity(UserInfo info, int securityType) {
        userInfo = info;
        this.securityType = securityType;
    }

    /**
     * @description Special method that handles all general object read security.
     * @param objectData
     *                The {@link com.torlavex.cs.FormData FormData} object, which will be converted to a security object.
     * @return boolean If true, the user has read access to the object, else return false.
     */
    public boolean isObjectReadable(FormData objectData) {
        // When security is inactive the object is readable without evaluation, and objectData is
        // left unmodified.
        if (!shouldExecuteScript()) return true;
        long startTime = System.currentTimeMillis();

        AclParser parser = getAclParser();
        String scriptName = getReadSecurityFileName();

        // Existing from_db / from_db_path values are replaced by the database label and the user's database path.
        if (objectData.hasAttribute("from_db"))
            objectData.addAttribute(new FormAttribute("from_db", ServiceLocator.databaseInfoProvider()
                    .getDatabase(userInfo.getDatabase()).getLabel(), false));
        if (objectData.hasAttribute("from_db_path"))
            objectData.addAttribute(new FormAttribute("from_db_path", userInfo.getDatabase(), false));

        // Only attributes named in the parser's ACL attribute list are passed to the evaluator.
        // The list always holds exactly one ScriptingObject, so objects.get(0) below always has an
        // element.
        List objects = new ArrayList(createObjectAclData(objectData, new ArrayList(parser.getAclAttributes())));

        // A non-empty class name takes precedence, and the script runs only when the configured
        // class name is empty.
        String securityClassName = getAclClassName();
        if (securityClassName.length() > 0) {
            // ACL class.
            executeSecurityClass(securityClassName, objects, new ArrayList(parser.getAcls()), parser.isDefaultGranting(), true);
        } else {
            // ACL script.
            executeSecurityScript(scriptName, objects, new ArrayList(parser.getAcls()), parser.isDefaultGranting());
        }

        if (PTUtility.getDebug())
            log.info("Time to execute read security script: " + (System.currentTimeMillis() - startTime) + " milliseconds");
        // The result is whatever flag the evaluator left on the single object.
        return ((ScriptingObject) objects.get(0)).isReadable();
    }

    /**
     * @description Special method that handles all general object read security for a list of ScriptingObjects.
     * @param objects
     *                List
     * @return boolean True if security is not active for the user; otherwise false, and the readable state of each object
     *         must be checked.
     */
    public boolean areObjectsReadable(List<ScriptingObject> objects) {
        // Objects are evaluated in place, and callers must read each element's isReadable(). True
        // is returned only when security is inactive. False does not mean any object is
        // unreadable; it means each object's flag has to be checked.
        long startTime = System.currentTimeMillis();

        AclParser parser = getAclParser();
        String scriptName = getReadSecurityFileName();

        if (!shouldExecuteScript()) return true;

        String securityClassName = getAclClassName();
        if (securityClassName.length() > 0) {
            // ACL class.
            executeSecurityClass(securityClassName, objects, new ArrayList<Rule>(parser.getAcls()),
                    parser.isDefaultGranting(), true);
        } else {
            // ACL script.
            executeSecurityScript(scriptName, objects, new ArrayList(parser.getAcls()), parser.isDefaultGranting());
        }

        if (PTUtility.getDebug())
            log.info("Time to execute read security script: " + (System.currentTimeMillis() - startTime) + " milliseconds");
        return false;
    }

    /**
     * @description Special method that handles all general object write security.
     * @param objectData
     *                The {@link com.torlavex.cs.FormData FormData} object, which will be converted to a security object.
     * @return boolean If true, the user has write access to the object, else return false.
     */
    public boolean isObjectWritable(FormData objectData) {
        // When security is inactive the object is writable without evaluation, and objectData is
        // left unmodified.
        if (!shouldExecuteScript()) return true;
        long startTime = System.currentTimeMillis();

        AclParser parser = getAclParser();
        String scriptName = getWriteSecurityFileName();

        // Existing from_db / from_db_path values are replaced by the database label and the user's database path.
        if (objectData.hasAttribute("from_db"))
            objectData.addAttribute(new FormAttribute("from_db", ServiceLocator.databaseInfoProvider()
                    .getDatabase(userInfo.getDatabase()).getLabel(), false));
        if (objectData.hasAttribute("from_db_path"))
            objectData.addAttribute(new FormAttribute("from_db_path", userInfo.getDatabase(), false));

        // Holds exactly one ScriptingObject, built from the parser's ACL attributes only.
        List objects = new ArrayList(createObjectAclData(objectData, new ArrayList(parser.getAclAttributes())));

        String securityClassName = getAclClassName();
        if (securityClassName.length() > 0) {
            // ACL class.
            executeSecurityClass(securityClassName, objects, new ArrayList(parser.getAcls()), parser.isDefaultGranting(), false);
        } else {
            // ACL script.
            executeSecurityScript(scriptName, objects, new ArrayList(parser.getAcls()), parser.isDefaultGranting());
        }

        if (PTUtility.getDebug()) {
            log.info("Time to execute write security script: " + (System.currentTimeMillis() - startTime) + " milliseconds");
        }
        // The result is whatever flag the evaluator left on the single object.
        return ((ScriptingObject) objects.get(0)).isWritable();
    }

    /**
     * @description Special method that handles all general object write security for a list of ScriptingObjects.
     * @param objects
     *                List
     * @return boolean True if security is not active for the user; otherwise false, and the writable state of each object
     *         must be checked.
     */
    public boolean areObjectsWritable(List<ScriptingObject> objects) {
        // Objects are evaluated in place, and callers must read each element's isWritable(). True
        // means security is inactive. False means only that the per-object flags have to be
        // checked.
        long startTime = System.currentTimeMillis();

        AclParser parser = getAclParser();
        String scriptName = getWriteSecurityFileName();

        if (!shouldExecuteScript()) return true;

        String securityClassName = getAclClassName();
        if (securityClassName.length() > 0) {
            // ACL class.
            executeSecurityClass(securityClassName, objects, new ArrayList(parser.getAcls()), parser.isDefaultGranting(),
                    false);
        } else {
            // ACL script.
            executeSecurityScript(scriptName, objects, new ArrayList(parser.getAcls()), parser.isDefaultGranting());
        }

        if (PTUtility.getDebug())
            log.info("Time to execute write security script: " + (System.currentTimeMillis() - startTime)
                    + " milliseconds");
        return false;
    }

    public boolean isSecurityActiveForUser() {
        return shouldExecuteScript();
    }

    /**
     * Process admins are tested first, so they bypass ACL security whatever the switch settings
     * are. For a security type outside 0..2 no master switch applies, and the method returns true.
     */
    private boolean shouldExecuteScript() {
        // Process admins bypass ACL security.
        if (userInfo.getPrivileges().contains(PTUtility.getCRProcessSecurity().getProcessAdminRole())) return false;

        // Global ACL security master switch.
        switch (securityType) {
        case CHANGE_REQUEST:
            if (!PTUtility.getSystemData().getCrAclSecuritySetting()) return false;
            break;
        case TASK:
            if (!PTUtility.getSystemData().getTaskAclSecuritySetting()) return false;
            break;
        case OBJECT:
            if (!PTUtility.getSystemData().getObjectAclSecuritySetting()) return false;
            break;
        }
        return true;
    }

    /**
     * An empty string means the JavaScript file is used instead of a class.
     */
    private String getAclClassName() {
        switch (securityType) {
        case CHANGE_REQUEST:
            return PTUtility.getSystemData().getCrAclClassname();
        case TASK:
            return PTUtility.getSystemData().getTaskAclClassname();
        case OBJECT:
            return PTUtility.getSystemData().getObjectAclClassname();
        }
        return "";
    }

    /**
     * The class is loaded by name on every call. It must have a public no-argument constructor and
     * implement AclEvaluator. Any failure, from loading through evaluate(), is logged and not
     * rethrown, so the objects keep whatever flags they had when it stopped.
     */
    private void executeSecurityClass(String securityClassName, List<ScriptingObject> objects, List<Rule> acls,
            boolean isDefaultGrant, boolean isForReadSecurity) {
        AclInfoBean data = new AclInfoBean();
        data.setAcls(acls);
        data.setObjects(objects);
        data.setDefaultIsGrant(isDefaultGrant);
        data.setLog(new ScriptLogger());
        data.setForReadSecurity(isForReadSecurity);
        data.setUser(new User(userInfo));

        try {
            Class securityClass = Class.forName(securityClassName);
            AclEvaluator handler = (AclEvaluator) securityClass.newInstance();
            handler.evaluate(data);
        } catch (Exception ex) {
            log.error("Failure while executing ACL class '" + securityClassName + "'.", ex);
        }
    }

    /**
     * These bean names are the variables the script sees: userName, userGroups, acl, one of
     * changeRequests/tasks/objects, and defaultIsGrant. With no user information the script is not
     * run. All failures are logged and not rethrown.
     */
    private void executeSecurityScript(String scriptName, List objects, List acl, boolean isDefaultGrant) {
        try {
            ScriptLauncher launcher = new ScriptLauncher();
            if (userInfo != null) {
                launcher.registerBean("userName", userInfo.getUser());
                launcher.registerBean("userGroups", userInfo.getGroups());
            } else {
                log.info("Invalid user information, unable to perform script execution.");
                return;
            }
            launcher.registerBean("acl", acl);
            // Only the collection for the current security type is registered. For a type outside
            // 0..2 no collection bean exists.
            if (securityType == CHANGE_REQUEST) {
                launcher.registerBean("changeRequests", objects);
            } else if (securityType == TASK) {
                launcher.registerBean("tasks", objects);
            } else if (securityType == OBJECT) {
                launcher.registerBean("objects", objects);
            }
            launcher.registerBean("defaultIsGrant", isDefaultGrant);
            launcher.executeScript(PTUtility.getScriptsAclDir(), scriptName);
        } catch (IOException ex) {
            log.info("File IO error while trying to access security script '" + scriptName + "'");
        } catch (UnsupportedLanguageException ex) {
            log.info("Unsupported scripting language: " + ex.getMessage());
        } catch (BSFException ex) {
            log.info("BSF failure while executing security script: " + ex.getMessage());
            log.error(ex);
        }
    }

    // ====== IMPL ============
    private List createObjectAclData(FormData objectData, ArrayList aclAttributes) {
        List objects = new ArrayList();
        Map objectMap = new HashMap();

        for (int i = 0; i < aclAttributes.size(); i++) {
            String name = (String) aclAttributes.get(i);
            if (objectData.hasAttribute(name)) {
                objectMap.put(name, new Attribute(name, objectData.getAttribute(name).getValue()));
            } else {
                log.info("Form data does not have: " + name);
            }
        }
        objects.add(new ScriptingObject(objectMap));

        return objects;
    }

    /**
     * Returns null for a security type outside 0..2.
     */
    private AclParser getAclParser() {
        switch (securityType) {
        case CHANGE_REQUEST:
            return CrAclParser.getInstance();
        case TASK:
            return TaskAclParser.getInstance();
        case OBJECT:
            return ObjectAclParser.getInstance();
        default:
            log.error("Unknown ACL security type: " + securityType);
            return null;
        }

    }

    /**
     * Returns the ACL attribute names of this instance's security type.
     */
    public List<String> getAclAttributes() {
        return getAclParser().getAclAttributes();
    }

    /**
     * Returns null for a security type outside 0..2.
     */
    private String getReadSecurityFileName() {
        switch (securityType) {
        case CHANGE_REQUEST:
            return CR_READ_SECURITY_SCRIPT;
        case TASK:
            return TASK_READ_SECURITY_SCRIPT;
        case OBJECT:
            return OBJECT_READ_SECURITY_SCRIPT;
        default:
            return null;
        }
    }

    /**
     * Returns null for a security type outside 0..2.
     */
    private String getWriteSecurityFileName() {
        switch (securityType) {
        case CHANGE_REQUEST:
            return CR_WRITE_SECURITY_SCRIPT;
        case TASK:
            return TASK_WRITE_SECURITY_SCRIPT;
        case OBJECT:
            return OBJECT_WRITE_SECURITY_SCRIPT;
        default:
            return null;
        }
    }

    /**
     * Converts every item with convertFormItemToScriptingObject, in the order enumValues() yields
     * them.
     */
    public List<ScriptingObject> convertFormDataToScriptingObjects(FormData data) {
        List formDataList = new ArrayList(data.size());
        for (Enumeration myEnum = data.enumValues(); myEnum.hasMoreElements();) {
            formDataList.add(convertFormItemToScriptingObject((FormItem) myEnum.nextElement()));
        }
        return formDataList;
    }

    /**
     * Keyed by the FormData item key, so a result can be traced back to the item to remove it.
     */
    public Map<String, ScriptingObject> convertFormDataToScriptingObjectMap(FormData data) {
        Map formDataMap = new HashMap(data.size());
        for (Enumeration myEnum = data.enumKeys(); myEnum.hasMoreElements();) {
            String key = (String) myEnum.nextElement();
            formDataMap.put(key, convertFormItemToScriptingObject(data.getItem(key)));
        }
        return formDataMap;
    }

    /**
     * @description Static method that converts a {@link com.torlavex.cs.FormItem FormItem} object to a ScriptingObject for
     *              ACL-script property-field matching.
     * @param data
     *                {@link com.torlavex.cs.FormItem FormItem}
     * @return ScriptingObject
     */
    public static ScriptingObject convertFormItemToScriptingObject(FormItem data) {
        // If two attributes share a name, the later one overwrites the earlier one in the map.
        Map objectMap = new HashMap();
        for (int i = 0, count = data.attributeCount(); i < count; i++) {
            FormAttribute attr = data.getAttribute(i);
            objectMap.put(attr.getName(), new Attribute(attr.getName(), attr.getValue()));
        }
        return new ScriptingObject(objectMap);
    }

    /**
     * @description Static method that converts a {@link com.torlavex.cs.FormData FormData} object to a security object for
     *              ACL-script property-field matching.
     * @param data
     *                {@link com.torlavex.cs.FormData FormData}
     * @return ScriptingObject
     */
    public static ScriptingObject convertSingleFormDataToScriptingObject(FormData data) {
        // Builds one ScriptingObject from the attributes listed by getAttributeNameList().
        Map objectMap = new HashMap();
        for (String attrName : data.getAttributeNameList()) {
            FormAttribute attr = data.getAttribute(attrName);
            objectMap.put(attr.getName(), new Attribute(attr.getName(), attr.getValue()));
        }

        return new ScriptingObject(objectMap);
    }

    /**
     * @description Determines if the current user has rights to write to the given CR. Result is based on the Process Configuration >
     *              CR Process Definition's Group Security.
     * @param problemNumber
     *                Valid CR DBID to identify the desired CR.
     * @param err
     *                The PTError object used for reporting CCM API errors.
     * @return boolean, if true, the user has write access.
     */
    public boolean isCRWritable(String problemNumber, PTError err) {
        // The show call fills the security FormData for problem_number. If the show fails, access
        // is denied rather than granted.
        if (!isSecurityActiveForUser()) return true;

        FormData formData = PTUtility.getCRProcessSecurity().getGroupWriteSecurity();
        formData.addAttribute(new FormAttribute("problem_number", problemNumber, false));

        ChangeApi api = new ChangeApi(err);
        if (!api.ccmProblemShow(userInfo.getToken(), formData, false)) {
            log.debug("Failed to show problem for write security check. " + err.getMessage());
            return false;
        }

        return isObjectWritable(formData);
    }

    /**
     * @description Determines if the current user has rights to read a given CR. Result is based on the Process Configuration > CR
     *              Process Definition's Group Security.
     * @param problemNumber
     *                Valid CR DBID to identify the desired CR.
     * @param err
     *                The PTError object used for reporting CCM API errors.
     * @return boolean, if true, the user has read access.
     */
    public boolean isCRReadable(String problemNumber, PTError err) {
        // The show call fills the security FormData for problem_number. If the show fails, read
        // access is denied.
        if (!isSecurityActiveForUser()) return true;

        FormData formData = PTUtility.getCRProcessSecurity().getGroupWriteSecurity();
        formData.addAttribute(new FormAttribute("problem_number", problemNumber, false));

        ChangeApi api = new ChangeApi(err);
        if (!api.ccmProblemShow(userInfo.getToken(), formData, false)) {
            log.debug("Failed to show problem for read security check. " + err.getMessage());
            return false;
        }

        return isObjectReadable(formData);
    }

    /**
     * @description Determines if the current user has rights to write a given task. Result is based on the Process Configuration >
     *              Task Process Definition's Group Security.
     * @param taskId
     *                Valid Task DBID to identify the desired task.
     * @param err
     *                The PTError object used for reporting CCM API errors.
     * @return boolean, if true, the user has write access.
     */
    public boolean isTaskWritable(String taskId, PTError err) {
        // The check runs inside showTask and is signalled by its exceptions.
        // TaskNotReadableException and TaskNotWritableException yield false.
        if (!isSecurityActiveForUser()) return true;

        FormData formData = PTUtility.getTaskProcessSecurity().getModifyGroupSecurity(taskId);

        DatabaseAccess access = DatabaseAccessFactory.getDatabaseAccess(userInfo.getContextDatabase(), err);
        try {
            access.showTask(userInfo, formData, false, true, true);
        } catch (TaskNotReadableException ex) {
            return false;
        } catch (TaskNotWritableException ex) {
            return false;
        }

        return true;
    }

    /**
     * @description Determines if the current user has rights to write a given object. Result is based on the Process Configuration >
     *              Object Process Definition's Group Security.
     * @param cvid
     *                The object's cvid.
     * @param err
     *                The PTError object used for reporting CCM API errors.
     * @return boolean, if true, the user has write access.
     */
    public boolean isObjectWritable(String cvid, PTError err) {
        // Wraps err in a new ChangeApi so that API errors are reported there.
        return isObjectWritable(cvid, new ChangeApi(err));
    }

    /**
     * @description Determines if the current user has rights to write a given object. Result is based on the Process Configuration >
     *              Object Process Definition's Group Security.
     * @param cvid
     *                The object's cvid.
     * @param api
     *                The ChangeApi object used for reporting CCM API errors.
     * @return boolean, if true, the user has write access.
     */
    public boolean isObjectWritable(String cvid, ChangeApi api) {
        // The show call fills the object's security attributes for cvid. If the show fails, write
        // access is denied.
        if (!isSecurityActiveForUser()) return true;

        FormData formData = PTUtility.getObjectProcessSecurity().getGroupSecurityAttributes();
        formData.addAttribute(new FormAttribute("cvid", cvid, false));

        if (!api.ccmObjectShow(userInfo.getToken(), formData)) {
            log.debug("Failed to show object for write security check");
            return false;
        }

        return isObjectWritable(formData);
    }

    /**
     * @description Determines if the current user has rights to read a given object. Result is based on the Process Configuration >
     *              Object Process Definition's Group Security.
     * @param cvid
     *                The object's cvid.
     * @param api
     *                The ChangeApi object used for reporting CCM API errors.
     * @return boolean, if true, the user has read access.
     */
    public boolean isObjectReadable(String cvid, ChangeApi api) {
        // The show call fills the object's security attributes for cvid. If the show fails, read
        // access is denied.
        if (!isSecurityActiveForUser()) return true;

        FormData formData = PTUtility.getObjectProcessSecurity().getGroupSecurityAttributes();
        formData.addAttribute(new FormAttribute("cvid", cvid, false));

        if (!api.ccmObjectShow(userInfo.getToken(), formData)) {
            log.debug("Failed to show object for read security check");
            return false;
        }
        return isObjectReadable(formData);
    }

    /**
     * @description Determines if the current user has read and write access to all CRs looked up for the given cvids. Result is
     *              based on the Process Configuration > CR Process Definition's Group Security.
     * @param compverArray
     *                Valid object CVIDs to identify the desired objects.
     * @param api
     *                The ChangeApi object used for reporting CCM API errors.
     * @return boolean, if true, the user has read and write access for all CRs; false if any CR is not writable.
     * @throws CrNotReadableException
     *                 If no CR could be looked up or any CR is not readable.
     */
    public boolean areCrCvidsReadableAndWritable(String compverArray, ChangeApi api) throws CrNotReadableException {
        // An empty lookup, including a failed bulk show, throws CrNotReadableException. The read
        // check runs before the write check, so an unreadable CR throws before writability is
        // considered.
        if (!isSecurityActiveForUser()) return true;

        List loggedScriptingCrs = getFormDataForCrCvids(compverArray, api);

        if (loggedScriptingCrs.isEmpty()) { // Nothing was returned, user cannot read.
            throw new CrNotReadableException("User not allowed to view cr.");
        }

        // False only means the per-CR flags must be inspected, one by one.
        if (!areObjectsReadable(loggedScriptingCrs)) {
            for (ScriptingObject crScriptingObject : (List<ScriptingObject>) loggedScriptingCrs) {
                if (!crScriptingObject.isReadable()) {
                    throw new CrNotReadableException("User not allowed to view cr.");
                }
            }
        }

        if (!areObjectsWritable(loggedScriptingCrs)) {
            for (ScriptingObject crScriptingObject : (List<ScriptingObject>) loggedScriptingCrs) {
                if (!crScriptingObject.isWritable()) {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * If the bulk show fails, an empty list is returned, and the caller treats that as "not
     * readable".
     */
    private List<ScriptingObject> getFormDataForCrCvids(String compverArray, ChangeApi api) {

        FormData groupSecurity = PTUtility.getCRProcessSecurity().getGroupWriteSecurity();
        groupSecurity.addAttribute(new FormAttribute("COMPVER_ARR", compverArray, false));

        if (!api.ccmObjectShowBulk(userInfo.getToken(), groupSecurity)) {
            log.debug("Failed to look up cvids for CR read security check");
            return new ArrayList();
        }
        return convertFormDataToScriptingObjects(groupSecurity);
    }

    /**
     * @description Method will remove any object-FormItem in an object-FormData-list that is not readable based on the ACL
     *              evaluation.
     * @param objectFormData
     *                The FormData whose non-readable items are removed.
     */
    public void removeNonAclReadables(FormData objectFormData) {
        // Empty form data skips evaluation completely.
        if (objectFormData.size() == 0) return; // Nothing to do.
        Map objectFormDataMap = this.convertFormDataToScriptingObjectMap(objectFormData);

        Collection scriptingObjects = objectFormDataMap.values();

        // The new list holds the same ScriptingObject instances as the map values. Flags the
        // evaluator sets are therefore visible through the map entries below.
        boolean areObjectsReadable = areObjectsReadable(new ArrayList(scriptingObjects));

        if (!areObjectsReadable) {
            // Iteration runs over the map rather than objectFormData, so removing items from
            // objectFormData does not disturb the loop.
            Iterator i = objectFormDataMap.entrySet().iterator();
            while (i.hasNext()) {
                Map.Entry entry = (Map.Entry) i.next();
                ScriptingObject scriptingObject = (ScriptingObject) entry.getValue();

                if (!scriptingObject.isReadable()) {
                    objectFormData.removeItem((String) entry.getKey());
                }
            }
        }
    }

    /**
     * @description This method will add all attribute names used in the ACL to the List of attribute-names requested from the
     *              object APIs, so the fields needed by the ACL do not have to be listed separately. Duplicates are not added.
     * @param currentAttrList
     *                A List of attribute names for a get/query action.
     * @return List The newly constructed List<String> based on the currentAttrList and the attributes used in the ACL. If
     *         ACL security is not active for the user, then the method returns a copy of the currentAttrList.
     */
    public List<String> addSecurityAttributes(final List<String> currentAttrList) {
        // Early return of a copy if ACL security is not used.
        if (!isSecurityActiveForUser()) {
            // A copy is returned either way, so the caller can change the result without touching
            // currentAttrList.
            return new ArrayList<String>(currentAttrList);
        }

        List<String> aclAttributes = getAclAttributes();

        // Add ACL attributes that are not already in the existing set.
        List<String> mergedAttrList = new ArrayList(currentAttrList.size() + aclAttributes.size());
        mergedAttrList.addAll(currentAttrList);
        for (String attr : aclAttributes) {
            // Order is kept: existing names first, then new ACL names in ACL order. For example,
            // current [a, b] with ACL [b, c] gives [a, b, c].
            if (!mergedAttrList.contains(attr)) mergedAttrList.add(attr);
        }

        return mergedAttrList;
    }

}
