/*
 * Implements each trigger-API call by activating the token's session to get a UserInfo, then
 * delegating to the CommonApi from ServiceLocator, with TypeConverter translating between FormData
 * and the API's Attribute and ChangeRequest types. Only query has two phases: it finds matching
 * CVs through ChangeApi inside a tracked request, then reads their attributes in bulk after that
 * request has ended. No state is kept between calls.
 */
package com.torlavex.cs.api;

import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormData;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.internal.api.ApiUtils;
import com.torlavex.cs.internal.api.CommonApi;
import com.torlavex.cs.internal.api.TypeConverter;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.JApiCSQuery;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The ChangeTriggerApi the server hands to triggers, scripts and the web services: each call
 * activates the token's session and goes through the same CommonApi operations (with their ACL
 * checks) as the other front ends.
 */
public class ChangeTriggerApiImpl implements ChangeTriggerApi
{
    public ChangeRequest[] query(String token, String query, String[] attributeNames) throws SyntaxException
    {
        // Every method activates the session first, and the returned user is what CommonApi
        // receives for its checks.
        UserInfo user = ApiUtils.activateUser(token);
        CrProcess process = ServiceLocator.processService().getProcess();

        List<CV> cvs;
        // The tracked request is described by user and query text, and the finally block ends it
        // even when the search throws.
        LongRequest request = RequestTracker.instance().beginRequest(user, "API query for '" + user.getUser() + "': " + query);
        try
        {
            PTError error = new PTError();
            JApiCSQuery result = new ChangeApi(error).ccmCRCVQuery(request, query);
            result.interrogateErrorResults(error, false);
            // A syntax error becomes the checked SyntaxException with the error's report message;
            // any other error is left to throwOnGeneralError.
            if (error.isSyntaxError())
                throw new SyntaxException(error.getReportErrorMessage(query));
            CommonApi.throwOnGeneralError(error);
            CV[] found = result.ret_cvs.getValue();
            // A null CV array yields an empty list, so the bulk read gets no CRs rather than null.
            cvs = (found == null) ? Collections.<CV>emptyList() : Arrays.asList(found);
        }
        catch (CcmApiException e)
        {
            // Wrapped unchecked, since query declares only SyntaxException.
            throw new ChangeRuntimeException(e);
        }
        finally
        {
            RequestTracker.instance().endRequest(request);
        }

        List<String> attributes = Arrays.asList(attributeNames);
        // the CR id is read from problem_number, so it is always fetched
        List<String> fetched = new ArrayList<String>(attributes);
        if (!fetched.contains("problem_number"))
            fetched.add("problem_number");
        FormData data = ServiceLocator.commonApi().getBulkCrAttributes(user, cvs, fetched, process);
        // Conversion receives the caller's original list, not fetched.
        return TypeConverter.convertFormDataToChangeRequests(process, data, attributes);
    }

    public Map<String, Attribute> getAttributes(String token, String crid, String[] attributeNames)
    {
        UserInfo user = ApiUtils.activateUser(token);
        CrProcess process = ServiceLocator.processService().getProcess();
        List<String> attributes = Arrays.asList(attributeNames);
        FormData data = ServiceLocator.commonApi().getAttributes(user, crid, attributes, process);
        return TypeConverter.convertCrFormDataToAttributes(data, attributes, process, true);
    }

    public void setAttributes(String token, String crid, Attribute[] attributes) throws PartialModifyException, ModifyException
    {
        UserInfo user = ApiUtils.activateUser(token);
        CrProcess process = ServiceLocator.processService().getProcess();
        // Attributes become FormData first; PartialModifyException and ModifyException from
        // CommonApi pass straight through.
        ServiceLocator.commonApi().setAttributes(user, crid, TypeConverter.convertCrAttributesToFormData(attributes, process));
    }

    public void relate(String token, String fromCrid, String toCrid, String relationName) throws ModifyException
    {
        UserInfo user = ApiUtils.activateUser(token);
        ServiceLocator.commonApi().relate(user, fromCrid, toCrid, relationName);
    }
}
