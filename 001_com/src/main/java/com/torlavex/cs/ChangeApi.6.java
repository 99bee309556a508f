package com.torlavex.cs;
import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_Boolean;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.Acc_StringArray;
import com.torlavex.cs.accent.AccAssignedProjectArr;
import com.torlavex.cs.accent.AccentEnvelope;
import com.torlavex.cs.api.IdException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.dynamicroles.PrivilegeProvider;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.UnknownPartException;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.scripting.AclModifyException;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.Profiler;
import com.torlavex.cs.util.ServiceLocator;
import java.util.Iterator;
import java.util.List;
import org.apache.log4j.Logger;

/**
 * Wraps "cs_cmds" remote functions: each method packs a FormData into an AccentEnvelope, executes
 * it, maps the accent code to a result, and records failures in ptError.
 */
public class ChangeApi extends CcmApi
{
    private static final Logger log = Logger.getLogger(ChangeApi.class);
    private PTError ptError;

    /**
     * Runs CSapi_task_transition for the task named by "task_number". Any accent code yields a
     * localized message; null is returned when the write check fails or throws, or when execution
     * fails.
     */
    public String ccmTransitionTask(String dsn, FormData NVList)
    {
        String          ret = null;

        // Added before the security check and the envelope conversion below, so the converted
        // input includes it; the caller's NVList keeps the added attribute afterwards.
        NVList.addAttribute(new FormAttribute("_SKIP_ACCENT_TRELATIONS"));

        try
        {
            GroupSecurity oSecApi =
                new GroupSecurity(dsn, 1);
            // When security is not active for the user, no write check is made at all.
            if (oSecApi.isSecurityActiveForUser())
            {
                // Check task, does it fail?
                if (!(oSecApi.isTaskWritable(
                    NVList.getAttribute("task_number").getValue(),
                    new PTError())))
                {
                    // Returning null here leaves this.ptError untouched, because the write check
                    // reports into a fresh PTError instead.
                    return ret;
                }
            }
        }
        catch (CcmApiException e)
        {
            // A failure while checking security is dropped and null returned, again without
            // touching ptError.
            return ret;
        }

        AccentEnvelope ae =
            PTUtility.getTaskProcessSecurity().convertFormDataToAccentEnvelope(NVList);

        UserInfo ui;
        try
        {
            CcmApi ccc = new CcmApi();
            ui = ccc.GetActiveUserInfo(dsn);
            // The argument order is positional: user, security mode, debug flag as 1 or 0, then
            // the serialized input.
            ae.setAccentArguments(new RFC_Argument[]{new Acc_String(ui.getUser()),
                                    new Acc_String(getProjectSecurityModeString()),
                                    new Acc_Integer((PTUtility.getDebug() ? 1 : 0)),
                                    new Acc_String(ae.getAccentInput())});
            ae.setAccentModule("cs_cmds");
            ae.setAccentFunction("CSapi_task_transition");
            PTCommandExecute(dsn, ae);
        }
        catch (CcmApiException e)
        {
            ptError.setGeneralError(e.getMessage());
            return null;
        }
        catch(Exception e)
        {
            log.warn(e.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return null;
        }

        // Codes 1 and 2 produce the same message, any other nonzero code adds a prefix message,
        // and every nonzero code marks ptError.
        switch (ae.getAccentCode())
        {
            case ( 0 ):
                ret = PTUtility.getSystemData().getResourceString("java0177");
                break;
            case ( 1 ):
                ptError.setGeneralError();
                ret = PTUtility.getSystemData().getResourceString("java0288", ae.getAccentReturn());
                break;
            case ( 2 ):
                ptError.setGeneralError();
                ret = PTUtility.getSystemData().getResourceString("java0288", ae.getAccentReturn());
                break;
            default:
                ptError.setGeneralError();
                ret = PTUtility.getSystemData().getResourceString("java0291") + " "
                    + PTUtility.getSystemData().getResourceString("java0288", ae.getAccentReturn());
        }
        return ret;
    }


    /**
     * @param strValues list of attributes to retrieve and fill in the returned FormData
     */
    public FormData getCrAttributesCheckAclReadWrite(UserInfo ui, String crNumber, List<String> strValues, CrProcess prc)
        throws AclModifyException
    {
        GroupSecurity oSecApi = new GroupSecurity(ui, 0);
        FormData dAttributes = getCrAndAclAttributes(ui, crNumber, strValues, oSecApi, prc);
        
        // Readability is tested first, so an unreadable CR raises the same not-found IdException
        // as a CR that does not exist, and the write check is never reached for it.
        if (!oSecApi.isObjectReadable(dAttributes))
            throw new IdException(PTUtility.getStringProvider().getResourceString("changeRequestXNotFound", crNumber)); 
        if (!oSecApi.isObjectWritable(dAttributes))
            throw new AclModifyException(PTUtility.getStringProvider().getResourceString("aclPreventedWriteCrX", crNumber)); 
        return dAttributes; 
    }

    /**
     * Only writability is tested; readability is not checked here.
     */
    public FormData getCrAttributesCheckAclWrite(UserInfo ui, String crNumber, List<String> strValues, CrProcess prc)
        throws AclModifyException
    {
        GroupSecurity oSecApi = new GroupSecurity(ui, 0);
        FormData dAttributes = getCrAndAclAttributes(ui, crNumber, strValues, oSecApi, prc);
        if (!oSecApi.isObjectWritable(dAttributes))
            throw new AclModifyException(PTUtility.getStringProvider().getResourceString("aclPreventedWriteCrX", crNumber)); 
        return dAttributes; 
    }

    /**
     * Only readability is tested; an unreadable CR raises IdException and writability is not
     * checked.
     */
    public FormData getCrAttributesCheckAclRead(UserInfo ui, String crNumber, List<String> strValues, CrProcess prc)
    {
        GroupSecurity oSecApi = new GroupSecurity(ui, 0);
        FormData dAttributes = getCrAndAclAttributes(ui, crNumber, strValues, oSecApi, prc);
        if (!oSecApi.isObjectReadable(dAttributes))
            throw new IdException(PTUtility.getStringProvider().getResourceString("changeRequestXNotFound", crNumber)); 
        return dAttributes; 
    }

    /**
     * Builds the requested attributes, adds ACL attributes when security is active so the readable
     * and writable checks have them, loads the CR and fills local database fields. Throws
     * IdException when the lookup fails.
     */
    private FormData getCrAndAclAttributes(UserInfo ui, String crNumber, List<String> strValues,
        GroupSecurity oSecApi, CrProcess prc)
    {
        FormData dAttributes = FormData.forAttributeNames(strValues, prc);
        if (oSecApi.isSecurityActiveForUser())
        {
            Iterator<String> aclAttributes = oSecApi.getAclAttributes().iterator();
            while (aclAttributes.hasNext())
            {
                String aclAttribute = aclAttributes.next();
                try 
                {
                    // This lookup only validates; an unknown ACL attribute is logged and still
                    // added below.
                    prc.getAttributeDef(aclAttribute);
                }
                catch (UnknownPartException e)
                {
                    log.warn("unknown attribute in ACL: " + e.getMessage());
                }
                dAttributes.addAttribute(new FormAttribute(aclAttribute));
            }
        }
        // The CR number is added after the requested and ACL attributes and identifies which CR is
        // loaded.
        dAttributes.addAttribute(new FormAttribute("problem_number", crNumber, true));
        
        // The swap runs before the lookup and the injection after it, and only the flag it returns
        // decides whether injection happens, so this pair must stay around the ccmProblemShow
        // call.
        boolean isModifyable = swapIsModifiable(dAttributes);
        if (!ccmProblemShow(ui.getToken(), dAttributes, false))
        {
            if (log.isDebugEnabled())
                log.debug("Failed to lookup CR " + crNumber + ". " + ptError.getMessage());
            throw new IdException(PTUtility.getStringProvider().getResourceString("changeRequestXNotFound", crNumber)); 
        }
        // These two fields come from the user's database, not from the lookup, and are added only
        // when requested.
        if (strValues.contains("from_db"))
        {
            dAttributes.addAttribute(new FormAttribute("from_db", ServiceLocator.databaseInfoProvider().getDatabase(ui.getDatabase()).getLabel(), false));
        }
        if (strValues.contains("from_db_path"))
        {
            dAttributes.addAttribute(new FormAttribute("from_db_path", ui.getDatabase(), false));
        }
        
        if (isModifyable)
            injectIsModifiable(dAttributes, oSecApi);
        return dAttributes;
    }

    /**
     * Loads CR attributes into NVList. Returns true only when the remote code is 0 and GetData
     * succeeds; otherwise returns false with ptError set.
     */
    public boolean ccmProblemShow(String dsn, FormData NVList, boolean data_only_flag)
    {
        boolean			ret = true;
        AccentEnvelope	ae = new AccentEnvelope();

        // A SetData failure returns before any remote call is made.
        if (!CrProcessSecurity.SetData(ae, NVList, false, ptError))
        {
            ret = false;
            ptError.setGeneralError( PTUtility.getSystemData().getResourceString("java0295") );
            return ret;
        }

        UserInfo    userInfo;

        // Paired with logEnd in the finally block so the profiled section closes on every exit,
        // including the early returns from both catch blocks.
        Profiler.logBegin(dsn, "CSapi_get_cr_info");
        try
        {
            CcmApi ccc = new CcmApi();
            userInfo = ccc.GetActiveUserInfo(dsn);

            if (PTUtility.getSystemData().isProjectSecurityEnabled())
            {
                PrivilegeProvider provider = ServiceLocator.privilegeProvider();
                // The raw privileges list is copied into a String[]; a non-String element would
                // make toArray throw, which the generic catch reports as a general error.
                List privileges = provider.getAUsersGlobalPrivileges(userInfo.getUser(), userInfo.getDatabase());
                List projects = provider.getUsersAssignedProjects(userInfo.getUser());
                // The first six arguments match the non-dynamic branch; the assigned projects and
                // global privileges are appended only for the dynamic-security function.
                ae.setAccentArguments(new RFC_Argument[]{new Acc_String(userInfo.getUser()),
                                        new Acc_String(userInfo.getReadSecurityValue()),
                                        new Acc_String(getProjectSecurityModeString()),
                                        new Acc_Integer((PTUtility.getDebug() ? 1 : 0)),
                                        new Acc_Boolean(data_only_flag),
                                        new Acc_String(ae.getAccentInput()),
                                        new AccAssignedProjectArr(projects),
                                        new Acc_StringArray((String[])privileges.toArray(new String[privileges.size()]))});
                ae.setAccentModule("cs_cmds");
                ae.setAccentFunction("CSapi_get_cr_info_dynamic_sec");
            }
            else
            {
                ae.setAccentArguments(new RFC_Argument[]{new Acc_String(userInfo.getUser()),
                                        new Acc_String(userInfo.getReadSecurityValue()),
                                        new Acc_String(getProjectSecurityModeString()),
                                        new Acc_Integer((PTUtility.getDebug() ? 1 : 0)),
                                        new Acc_Boolean(data_only_flag),
                                        new Acc_String(ae.getAccentInput())});
                ae.setAccentModule("cs_cmds");
                ae.setAccentFunction("CSapi_get_cr_info");
            }
            PTCommandExecute(dsn, ae);
        }
        catch (CcmApiException e)
        {
            ptError.setGeneralError(e.getMessage());
            return false;
        }
        catch(Exception e)
        {
            log.warn(e.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return false;
        }
        finally
        {
            Profiler.logEnd(dsn);
        }

        // Code 1 gets a fixed message plus the recorded code; other nonzero codes use the remote
        // return text with a message appended.
        switch (ae.getAccentCode())
        {
            case ( 0 ):
                // Reading the result is profiled as its own section, separate from the remote
                // call.
                Profiler.logBegin(dsn, "GetData");
                try
                {
                    if (PTUtility.getCRProcessSecurity().GetData(ae, NVList, -1))
                        ret = true;
                    else
                    {
                        ret = false;
                        ptError.setGeneralError( PTUtility.getSystemData().getResourceString("java0278") );
                    }
                }
                catch (Exception e)
                {
                    ret = false;
                    ptError.setGeneralError( PTUtility.getSystemData().getResourceString("java0296") );
                }
                finally
                {
                    Profiler.logEnd(dsn);
                }
                break;
            case ( 1 ):
                ret = false;
                ptError.setGeneralError( PTUtility.getSystemData().getResourceString("java0297") );
                ptError.setErrorCode( ae.getAccentCode() );
                break;
            default:
                ret = false;
                ptError.setGeneralError( ae.getAccentReturn() );
                ptError.appendMessage( PTUtility.getSystemData().getResourceString("java0298") );
        }

        return ret;
    }


    /**
     * Same flow as ccmProblemShow, with a transition name and project added, no project-security
     * branch and no profiling.
     */
    public boolean ccmCRTransitionShow(String dsn, FormData NVList, String trans_name,
                                       String project, boolean data_only_flag)
    {
        boolean			ret = true;
        AccentEnvelope	ae = new AccentEnvelope();

        if (!CrProcessSecurity.SetData(ae, NVList, false, ptError))
        {
            ret = false;
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0295"));
            return ret;
        }

        UserInfo    userInfo;
        try
        {
            CcmApi ccc = new CcmApi();
            userInfo = ccc.GetActiveUserInfo(dsn);
            // trans_name and project sit between the data-only flag and the serialized input.
            ae.setAccentArguments(new RFC_Argument[]{new Acc_String(userInfo.getUser()),
                                    new Acc_String(userInfo.getReadSecurityValue()),
                                    new Acc_String(getProjectSecurityModeString()),
                                    new Acc_Integer((PTUtility.getDebug() ? 1 : 0)),
                                    new Acc_Boolean(data_only_flag),
                                    new Acc_String(trans_name),
                                    new Acc_String(project),
                                    new Acc_String(ae.getAccentInput())});
            ae.setAccentModule("cs_cmds");
            ae.setAccentFunction("CSapi_get_cr_trans_info");
            PTCommandExecute(dsn, ae);
        }
        catch (CcmApiException e)
        {
            ptError.setGeneralError(e.getMessage());
            return false;
        }
        catch(Exception e)
        {
            log.warn(e.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return false;
        }

        switch (ae.getAccentCode())
        {
            case ( 0 ):
                try
                {
                    if (PTUtility.getCRProcessSecurity().GetData(ae, NVList, -1))
                        ret = true;
                    else
                    {
                        ret = false;
                        ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0278"));
                    }
                }
                catch (Exception e)
                {
                    ret = false;
                    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0296"));
                }
                break;
            case ( 1 ):
                ret = false;
                ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0297"));
                ptError.setErrorCode( ae.getAccentCode() );
                break;
            default:
                ret = false;
                ptError.setGeneralError( ae.getAccentReturn() );
                ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0298"));
        }

        return ret;
    }


    /**
     * The user parameter is sent separately from the active user, which stays the first argument;
     * no data-only flag is sent.
     */
    public boolean ccmCRCopyShow(String dsn, String user, FormData NVList, String project, String database)
    {
        boolean			ret = true;
        AccentEnvelope	ae = new AccentEnvelope();

        if (!CrProcessSecurity.SetData(ae, NVList, false, ptError))
        {
            ret = false;
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0295"));
            return ret;
        }

        UserInfo    userInfo;
        try
        {
            CcmApi ccc = new CcmApi();
            userInfo = ccc.GetActiveUserInfo(dsn);

            ae.setAccentArguments(new RFC_Argument[]{new Acc_String(userInfo.getUser()),
                                    new Acc_String(userInfo.getReadSecurityValue()),
                                    new Acc_String(getProjectSecurityModeString()),
                                    new Acc_Integer((PTUtility.getDebug() ? 1 : 0)),
                                    new Acc_String(project),
                                    new Acc_String(database),
                                    new Acc_String(user),
                                    new Acc_String(ae.getAccentInput())});
            ae.setAccentModule("cs_cmds");
            ae.setAccentFunction("CSapi_get_cr_copy_info");
            PTCommandExecute(dsn, ae);
        }
        catch (CcmApiException e)
        {
            ptError.setGeneralError(e.getMessage());
            return false;
        }
        catch(Exception e)
        {
            log.warn(e.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return false;
        }

        switch (ae.getAccentCode())
        {
            case ( 0 ):
                try
                {
                    if (PTUtility.getCRProcessSecurity().GetData(ae, NVList, -1))
                        ret = true;
                    else
                    {
                        ret = false;
                        ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0278"));
                    }
                }
                catch (Exception e)
                {
                    ret = false;
                    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0296"));
                }
                break;
            case ( 1 ):
                ret = false;
                ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0297"));
                ptError.setErrorCode( ae.getAccentCode() );
                break;
            default:
                ret = false;
                ptError.setGeneralError( ae.getAccentReturn() );
                ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0298"));
        }

        return ret;
    }

    /**
     * Use the method of the same name that expects a UserInfo instead if possible
     * @deprecated
     */
    @Deprecated
    public boolean ccmObjectShow(String dsn, FormData NVList)
    {
        UserInfo    userInfo;
        try
        {
            CcmApi ccc = new CcmApi();
            userInfo = ccc.GetActiveUserInfo(dsn);
        }
        catch (CcmApiException e)
        {
        	ptError.setGeneralError(e.getMessage());
        	return false;
        }
		// Only resolving the user is guarded here; all other errors are handled by the UserInfo
		// overload.
		return ccmObjectShow(userInfo, NVList);
    }

    /**
     * @deprecated get rid of this, invoke all NVApi methods with sessions
     */
    @Deprecated
    public boolean ccmObjectShow(UserInfo userInfo, FormData NVList)
    {
        AccentEnvelope ae = PTUtility.getObjectProcessSecurity().convertFormDataToAccentEnvelope(NVList);
        try
        {
            ae.setAccentArguments(new RFC_Argument[]{new Acc_String(userInfo.getUser()),
                                    new Acc_String(getProjectSecurityModeString()),
                                    new Acc_Integer((PTUtility.getDebug() ? 1 : 0)),
                                    new Acc_String(ae.getAccentInput())});
            ae.setAccentModule("cs_cmds");
            ae.setAccentFunction("CSapi_get_object_info");
            PTCommandExecute(userInfo, ae);
        }
        catch (CcmApiException e)
        {
            ptError.setGeneralError(e.getMessage());
            return false;
        }
        catch(Exception e)
        {
            log.warn(e.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return false;
        }

        switch (ae.getAccentCode())
        {
            case ( 0 ):
                try
                {
                    if (PTUtility.getObjectProcessSecurity().GetData(ae, NVList, -1))
                        return true;
                    else
                    {
                        ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0278"));
                        return false;
                    }
                }
                catch (Exception e)
                {
                    // An exception while reading falls through to the final return false.
                    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0302"));
                }
                break;
            case ( 1 ):
                ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0300"));
                ptError.setErrorCode( ae.getAccentCode() );
                break;
            default:
                ptError.setGeneralError( ae.getAccentReturn() );
                ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0301"));
        }
        return false;
    }

    /**
     * Calls the same remote function as ccmObjectShow but reads the reply with GetObjects instead
     * of GetData.
     */
    public boolean ccmObjectShowBulk(String dsn, FormData NVList)
    {
        AccentEnvelope ae = PTUtility.getObjectProcessSecurity().convertFormDataToAccentEnvelope(NVList);
        UserInfo    userInfo;

        try
        {
            CcmApi ccc = new CcmApi();
            userInfo = ccc.GetActiveUserInfo(dsn);

            ae.setAccentArguments(new RFC_Argument[]{new Acc_String(userInfo.getUser()),
                                    new Acc_String(getProjectSecurityModeString()),
                                    new Acc_Integer((PTUtility.getDebug() ? 1 : 0)),
                                    new Acc_String(ae.getAccentInput())});
            ae.setAccentModule("cs_cmds");
            ae.setAccentFunction("CSapi_get_object_info");
            PTCommandExecute(dsn, ae);
        }
        catch (CcmApiException e)
        {
            ptError.setGeneralError(e.getMessage());
            return false;
        }
        catch(Exception e)
        {
            log.warn(e.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return false;
        }

        switch (ae.getAccentCode())
        {
            case ( 0 ):
                try
                {
                    if (PTUtility.getObjectProcessSecurity().GetObjects(ae, NVList, -1))
                        return true;
                    else
                    {
                        ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0278"));
                        return false;
                    }
                }
                catch (Exception e)
                {
                    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0302"));
                }
                break;
            case ( 1 ):
                ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0300"));
                ptError.setErrorCode( ae.getAccentCode() );
                break;
            default:
                ptError.setGeneralError( ae.getAccentReturn() );
                ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0301"));
        }
        return false;
    }


    public boolean ccmSetSystemInfo(Object target, FormData NVList)
    {
        AccentEnvelope ae = PTUtility.getObjectProcessSecurity().convertFormDataToAccentEnvelope(NVList);
        try
        {
            // The literal "%CS_ADMIN%" is sent as the user, so unlike the show methods no active
            // user is looked up here.
            ae.setAccentArguments(new RFC_Argument[]{new Acc_String("%CS_ADMIN%"),
                                    new Acc_String(getProjectSecurityModeString()),
                                    new Acc_Integer((PTUtility.getDebug() ? 1 : 0)),
                                    new Acc_String(ae.getAccentInput())});
            ae.setAccentModule("cs_cmds");
            ae.setAccentFunction("CSapi_set_system_info");
            // A String target is treated as a dsn and anything else is cast to CmSession; any
            // other type fails the cast, which the generic catch below reports as a general error.
            if (target instanceof String)
                PTCommandExecute((String)target, ae);
            else
                PTCommandExecute((CmSession)target, ae);
        }
        catch (CcmApiException e)
        {
            ptError.setGeneralError(e.getMessage());
            return false;
        }
        catch(Exception e)
        {
            log.warn(e.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return false;
        }

        // Code 0 returns true without reading anything back into NVList.
        switch (ae.getAccentCode())
        {
            case ( 0 ):
                return true;
            case ( 1 ):
                ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0307"));
                break;
            default:
                ptError.setGeneralError( ae.getAccentReturn() );
                ptError.appendMessage(PTUtility.getSystemData().getResourceString("java0308"));
        }
        return false;
    }


    public boolean ccmGetSystemInfo(String dsn, FormData NVList) {
    	return ccmGetSystemInfo(dsn, NVList, -1);
    }
    
    public boolean ccmGetSystemInfo(String dsn, FormData NVList, int version)
    {
        AccentEnvelope ae = PTUtility.getObjectProcessSecurity().convertFormDataToAccentEnvelope(NVList);
        UserInfo    userInfo;

        try
        {
            CcmApi ccc = new CcmApi();
            userInfo = ccc.GetActiveUserInfo(dsn);

            // Here the version follows the serialized input, whereas in every other call in this
            // class the input is the last argument.
            ae.setAccentArguments(new RFC_Argument[]{new Acc_String(userInfo.getUser()),
                    new Acc_String(getProjectSecurityModeString()),
                    new Acc_Integer((PTUtility.getDebug() ? 1 : 0)),
                    new Acc_String(ae.getAccentInput()),
                    new Acc_Integer(version)
                    });
            ae.setAccentModule("cs_cmds");
            ae.setAccentFunction("CSapi_get_system_info");
            PTCommandExecute(dsn, ae);
        }
        catch (CcmApiException e)
        {
            ptError.setGeneralError(e.getMessage());
            return false;
        }
        catch(Exception e)
        {
            log.warn(e.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return false;
        }

        switch (ae.getAccentCode())
        {
            case ( 0 ):
                try
                {
                    if (PTUtility.getObjectProcessSecurity().GetData(ae, NVList, -1))
                        return true;
                    else
                    {
                        ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0278"));
                        return false;
                    }
                }
                catch (Exception e)
                {
                    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0305"));
                }
                break;
            // Code 1 returns false without setting ptError, unlike the other code paths in this
            // method.
            case ( 1 ):
                break;
            default:
                ptError.setGeneralError( ae.getAccentReturn() );
        }
        return false;
    }

    /**
     * Delegates with the same -1 version as the dsn form.
     */
    public boolean ccmGetSystemInfo(CmSession session, FormData NVList) {
    	return ccmGetSystemInfo(session, NVList, -1);
    }
}
