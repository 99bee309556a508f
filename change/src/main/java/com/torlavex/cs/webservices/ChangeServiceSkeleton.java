package com.torlavex.cs.webservices;

import com.torlavex.cs.webservices.types.AddAdminNotesResponse;
import com.torlavex.cs.webservices.types.ArrayOfAdminNote;
import com.torlavex.cs.webservices.types.ArrayOfAttachmentDetail;
import com.torlavex.cs.webservices.types.ArrayOfAttribute;
import com.torlavex.cs.webservices.types.ArrayOfAttributeDefinition;
import com.torlavex.cs.webservices.types.ArrayOfChangeRequest;
import com.torlavex.cs.webservices.types.ArrayOfListboxEntry;
import com.torlavex.cs.webservices.types.ArrayOfQueryDefinition;
import com.torlavex.cs.webservices.types.ArrayOfReportDefinition;
import com.torlavex.cs.webservices.types.ArrayOfStateDefinition;
import com.torlavex.cs.webservices.types.ArrayOfString;
import com.torlavex.cs.webservices.types.ArrayOfSubmitStates;
import com.torlavex.cs.webservices.types.ArrayOfTask;
import com.torlavex.cs.webservices.types.ArrayOfTransitionLogEntry;
import com.torlavex.cs.webservices.types.AssociateTaskResponse;
import com.torlavex.cs.webservices.types.DeleteAttachmentResponse;
import com.torlavex.cs.webservices.types.DeleteQueryResponse;
import com.torlavex.cs.webservices.types.DisassociateTaskResponse;
import com.torlavex.cs.webservices.types.LoginInfo;
import com.torlavex.cs.webservices.types.LogoutResponse;
import com.torlavex.cs.webservices.types.QueryType;
import com.torlavex.cs.webservices.types.RelateResponse;
import com.torlavex.cs.webservices.types.SetAttributesResponse;
import com.torlavex.cs.webservices.types.SetTaskAttributesResponse;
import com.torlavex.cs.webservices.types.SyncDatabaseResponse;
import com.torlavex.cs.webservices.types.TransitionResponse;
import com.torlavex.cs.webservices.types.UnrelateResponse;
import com.torlavex.cs.webservices.types.UploadAttachmentResponse;

import javax.activation.DataHandler;

/**
 *  ChangeServiceSkeleton java skeleton for the axisService
 */
public class ChangeServiceSkeleton implements ChangeServiceSkeletonInterface
{
    /**
     * Auto generated method signature
     *
     * @param token 
     * 
     */
    public java.lang.String getQueryBuilderUrl(java.lang.String token)
    {
        //TODO : fill this with the necessary business logic
        throw new  java.lang.UnsupportedOperationException("Please implement " 
                    + this.getClass().getName()
                    + "#getQueryBuilderUrl");
    }

     /**
     * Auto generated method signature
     *
     * @param token 
     * @param type 
     * @param name 
     * @param samplerep 
     */
    public java.lang.String getReportUrl(java.lang.String token,
            QueryType type,
            java.lang.String name,
            java.lang.String samplerep)
    {
        //TODO : fill this with the necessary business logic
        throw new  java.lang.UnsupportedOperationException("Please implement " 
                    + this.getClass().getName()
                    + "#getReportUrl");
    }

    /**
     * Auto generated method signature
     *
     * @param token 
     * @param id 
     * @param lifecyclename 
     * @param submitstatename 
     */
    public java.lang.String getTransitionUrl(java.lang.String token,
            java.lang.String id,
            java.lang.String lifecyclename,
            java.lang.String submitstatename)
    {
        //TODO : fill this with the necessary business logic
        throw new  java.lang.UnsupportedOperationException("Please implement " 
                    + this.getClass().getName()
                    + "#getTransitionUrl");
    }

    /**
     * Auto generated method signature
     *
     * @param token 
     * @param type 
     * @param name 
     */
    public DeleteQueryResponse deleteQuery(java.lang.String token,
            QueryType type,
            java.lang.String name)
    throws ModifyFault
    {
        //TODO : fill this with the necessary business logic
        throw new  java.lang.UnsupportedOperationException("Please implement " 
                    + this.getClass().getName()
                    + "#deleteQuery");
    }

    /**
     * Auto generated method signature
     *
     * @param token 
     * 
     */
    public ArrayOfReportDefinition getReportDefs(java.lang.String token)
    {
        //TODO : fill this with the necessary business logic
        throw new  java.lang.UnsupportedOperationException("Please implement " 
                    + this.getClass().getName()
                    + "#getReportDefs");
    }

    /**
     * Auto generated method signature
     *
     * @param token 
     * @param type 
     * @param name 
     * @param aryAttr 
     */
    public ArrayOfChangeRequest runQuery(java.lang.String token,
            QueryType type,
            java.lang.String name,
            ArrayOfString aryAttr)
    throws SyntaxFault
    {
        //TODO : fill this with the necessary business logic
        throw new  java.lang.UnsupportedOperationException("Please implement " 
                    + this.getClass().getName()
                    + "#runQuery");
    }

    /**
     * Auto generated method signature
     *
     * @param token 
     * 
     */
    public ArrayOfQueryDefinition getQueryDefs(java.lang.String token)
    {
        //TODO : fill this with the necessary business logic
        throw new java.lang.UnsupportedOperationException("Please implement " 
                    + this.getClass().getName()
                    + "#getQueryDefs");
    }

    /**
     * Auto generated method signature
     *
     */
    public LoginInfo getLoginInfo()
    {
        //TODO : fill this with the necessary business logic
        throw new java.lang.UnsupportedOperationException("Please implement " 
                    + this.getClass().getName()
                    + "#getLoginInfo");
    }

     /**
     * Auto generated method signature
     *
     * @param user 
     * @param pass 
     * @param db 
     * @param lang 
     */
    public java.lang.String login(java.lang.String user,
            java.lang.String pass,
            java.lang.String db,
            java.lang.String lang)
    throws LoginFault
    {
        //TODO : fill this with the necessary business logic
        throw new java.lang.UnsupportedOperationException("Please implement " 
                    + this.getClass().getName()
                    + "#login");
    }

    /**
     * Auto generated method signature
     *
     * @param token 
     * 
     */
    public ArrayOfSubmitStates getAllSubmitDetails(java.lang.String token)
    {
        //TODO : fill this with the necessary business logic
        throw new java.lang.UnsupportedOperationException("Please implement " 
                    + this.getClass().getName()
                    + "#getAllSubmitDetails");
    }

     /**
     * Auto generated method signature
     *
     * @param token 
     * @param id 
     * @param state 
     * @param attributes 
     */
    public TransitionResponse transition(java.lang.String token,
            java.lang.String id,
            java.lang.String state,
            ArrayOfAttribute attributes)
    throws ModifyFault
    {
        //TODO : fill this with the necessary business logic
        throw new java.lang.UnsupportedOperationException("Please implement " 
                    + this.getClass().getName()
                    + "#transition");
    }

    /**
     * Auto generated method signature
     *
     * @param token 
     * @param id 
     * @param attrnames 
     */
    public ArrayOfAttribute getAttributes(java.lang.String token,
            java.lang.String id,
            ArrayOfString attrnames)
    {
        //TODO : fill this with the necessary business logic
        throw new java.lang.UnsupportedOperationException("Please implement " 
                    + this.getClass().getName()
                    + "#getAttributes");
    }

    /**
     * Auto generated method signature
     *
     * @param token 
     * @param cr1 
     * @param cr2 
     * @param relname 
     */
    public UnrelateResponse unrelate(java.lang.String token,
            java.lang.String cr1,
            java.lang.String cr2,
            java.lang.String relname)
    throws ModifyFault
    {
        //TODO : fill this with the necessary business logic
        throw new java.lang.UnsupportedOperationException("Please implement " 
                    + this.getClass().getName()
                    + "#unrelate");
    }

    /**
     * Auto generated method signature
     *
     * @param token 
     * @param cr1 
     * @param cr2 
     * @param name 
     */
    public RelateResponse relate(java.lang.String token,
            java.lang.String cr1,
            java.lang.String cr2,
            java.lang.String name)
    throws ModifyFault
    {
        //TODO : fill this with the necessary business logic
        throw new java.lang.UnsupportedOperationException("Please implement " 
                    + this.getClass().getName()
                    + "#relate");
    }

    /**
     * Auto generated method signature
     *
     * @param sessionid 
     * @param id 
     * @param attrs 
     */
    public ArrayOfTask getAssociatedTasks(java.lang.String sessionid,
            java.lang.String id,
            ArrayOfString attrs)
    {
        //TODO : fill this with the necessary business logic
        throw new java.lang.UnsupportedOperationException("Please implement " 
                    + this.getClass().getName()
                    + "#getAssociatedTasks");
    }

    /**
     * Auto generated method signature
     *
     * @param token 
     * @param id 
     * @param ary 
     */
    public SetAttributesResponse setAttributes(java.lang.String token,
            java.lang.String id,
            ArrayOfAttribute ary)
    throws PartialModifyFault, ModifyFault
    {
        //TODO : fill this with the necessary business logic
        throw new java.lang.UnsupportedOperationException("Please implement " 
                    + this.getClass().getName()
                    + "#setAttributes");
    }

    /**
     * Auto generated method signature
     *
     * @param token 
     * @param attr 
     */
    public ArrayOfListboxEntry getListboxEntries(java.lang.String token,
            java.lang.String attr)
    throws NoMatchFault
    {
        //TODO : fill this with the necessary business logic
        throw new java.lang.UnsupportedOperationException("Please implement " 
                    + this.getClass().getName()
                    + "#getListboxEntries");
    }

    /**
     * Auto generated method signature
     *
     * @param token 
     * @param liftype 
     */
    public ArrayOfString getSubmitStatesForLifecycle(java.lang.String token,
            java.lang.String liftype)
    throws NoMatchFault
    {
        //TODO : fill this with the necessary business logic
        throw new java.lang.UnsupportedOperationException("Please implement " 
                    + this.getClass().getName()
                    + "#getSubmitStatesForLifecycle");
    }

    /**
     * Auto generated method signature
     *
     * @param token 
     * @param id 
     * @param attributes 
     */
    public java.lang.String createAssociatedTask(java.lang.String token,
            java.lang.String id,
            ArrayOfAttribute attributes)
    throws CreateFault
    {
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#createAssociatedTask");
    }

    /**
     * Auto generated method signature
     *
     * @param token 
     * @param id 
     * @param relationship 
     * @param attrs 
     */
    public ArrayOfChangeRequest getRelatedFrom(java.lang.String token,
            java.lang.String id,
            java.lang.String relationship, ArrayOfString attrs)
    {
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#getRelatedFrom");
    }

    /**
     * Auto generated method signature
     *
     * @param token 
     * @param liftype 
     */
    public ArrayOfStateDefinition getStateDefsForLifecycle(java.lang.String token,
            java.lang.String liftype)
    throws NoMatchFault
    {
        // TODO Auto-generated method stub
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#getStateDefsForLifecycle");
    }

    /**
     * Auto generated method signature
     *
     * @param token 
     * @param liftype 
     * @param attributes 
     */
    public java.lang.String submit(java.lang.String token,
            java.lang.String liftype,
            ArrayOfAttribute attributes)
    throws CreateFault
    {
        // TODO Auto-generated method stub
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#submit");
    }

    /**
     * Auto generated method signature
     *
     * @param ticket 
     * @param login 
     * @param database 
     */
    public java.lang.String ssoLogin(java.lang.String ticket,
            java.lang.String login,
            java.lang.String database)
    throws SsoTokenFault, LoginFault
    {
        // TODO Auto-generated method stub
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#ssoLogin");
    }

    /**
     * Auto generated method signature
     *
     * @param token 
     * @param id 
     * @param ary 
     */
    public SetTaskAttributesResponse setTaskAttributes(java.lang.String token,
            java.lang.String id,
            ArrayOfAttribute ary)
    throws ModifyFault
    {
        // TODO Auto-generated method stub
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#setTaskAttributes");
    }

    /**
     * Auto generated method signature
     *
     * @param token 
     * @param sql 
     * @param attributes 
     */
    public ArrayOfChangeRequest query(java.lang.String token,
            java.lang.String sql, ArrayOfString attributes)
    throws SyntaxFault
    {
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#query");
    }

    /**
     * Auto generated method signature
     *
     * @param sessionid 
     * @param id 
     */
     public DataHandler downloadAttachment(String sessionid, String id)
    {
        // TODO Auto-generated method stub
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#downloadAttachment");
    }

    /**
     * Auto generated method signature
     *
     * @param sessionid 
     * @param id 
     */
    public DeleteAttachmentResponse deleteAttachment(String sessionid, String id)
    throws ModifyFault
    {
        // TODO Auto-generated method stub
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#deleteAttachment");
    }

    /**
     * Auto generated method signature
     *
     * @param token 
     * @param liftype 
     */
    public ArrayOfString getRequiredAttributesForSubmit(java.lang.String token,
            java.lang.String liftype)
    throws NoMatchFault
    {
        // TODO Auto-generated method stub
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#getRequiredAttributesForSubmit");
    }

    /**
     * Auto generated method signature
     *
     * @param token 
     * @param attr 
     */
    public ArrayOfListboxEntry getValueListboxEntries(java.lang.String token,
            java.lang.String attr)
    throws NoMatchFault
    {
        // TODO Auto-generated method stub
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#getValueListboxEntries");
    }

    /**
     * Auto generated method signature
     *
     * @param token 
     * @param cr 
     * @param task 
     */
    public DisassociateTaskResponse disassociateTask(java.lang.String token,
            java.lang.String cr,
            java.lang.String task)
    throws ModifyFault
    {
        // TODO Auto-generated method stub
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#disassociateTask");
    }

    /**
     * Auto generated method signature
     *
     * @param sessionid 
     * @param id 
     */
    public ArrayOfAttachmentDetail listAttachments(
        java.lang.String sessionid, java.lang.String id)
    {
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#listAttachments");
    }

    /**
     * Auto generated method signature
     *
     * @param token 
     * @param id 
     */
     public java.lang.String getShowUrl(java.lang.String token,
            java.lang.String id)
    throws UrlFault
    {
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#getShowUrl");
    }

    /**
     * Auto generated method signature
     *
     * @param token 
     * @param id 
     */
     public ArrayOfString getNextStates(java.lang.String token,
            java.lang.String id)
    {
        // TODO Auto-generated method stub
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#getNextStates");
    }

    /**
     * Auto generated method signature
     *
     * @param sessionid 
     * @param db 
     */
    public SyncDatabaseResponse syncDatabase(java.lang.String sessionid,
            java.lang.String db)
    {
        // TODO Auto-generated method stub
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#syncDatabase");
    }

    /**
     * Auto generated method signature
     *
     * @param session 
     * @param id 
     * @param state 
     */
    public ArrayOfString getRequiredAttributesForTransition(
        java.lang.String session,
        java.lang.String id,
        java.lang.String state)
    throws NoMatchFault
    {
        // TODO Auto-generated method stub
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#getRequiredAttributesForTransition");
    }

    /**
     * Auto generated method signature
     *
     * @param sessionid 
     */
     public LogoutResponse logout(java.lang.String sessionid)
    {
        // TODO Auto-generated method stub
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#logout");
    }

    /**
     * Auto generated method signature
     *
     * @param sessionid 
     * @param crId 
     * @param taskId 
     */
    public AssociateTaskResponse associateTask(java.lang.String sessionid,
            java.lang.String crId,
            java.lang.String taskId)
    throws ModifyFault
    {
        // TODO Auto-generated method stub
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#associateTask");
    }

    /**
     * Auto generated method signature
     *
     * @param sessionid 
     */
    public ArrayOfString getLifecycles(java.lang.String sessionid)
    {
        // TODO Auto-generated method stub
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#getLifecycles");
    }

    /**
     * Auto generated method signature
     *
     * @param sessionid 
     * @param task1 
     * @param relationship 
     * @param attrs 
     */
    public ArrayOfChangeRequest getRelatedTo(java.lang.String sessionid,
            java.lang.String task1,
            java.lang.String relationship, ArrayOfString attrs)
    {
        // TODO Auto-generated method stub
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#getRelatedTo");
    }

     /**
     * Auto generated method signature
     *
     * @param sessionid 
     * @param id 
     * @param file 
     * @param url 
     * @param description 
     */
     public UploadAttachmentResponse uploadAttachment(
        java.lang.String sessionid,
        java.lang.String id,
        DataHandler file,
        java.lang.String url,
        java.lang.String description)
    throws CreateFault
    {
        // TODO Auto-generated method stub
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#uploadAttachment");
    }

    /**
     * Auto generated method signature
     *
     * @param session 
     */
    public boolean isDcmEnabled(java.lang.String session)
    {
        // TODO Auto-generated method stub
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#isDcmEnabled");
    }

    /**
     * Auto generated method signature
     *
     * @param token 
     * @param id 
     */
     public java.lang.String getSubmitUrl(
        java.lang.String token, java.lang.String id)
    throws UrlFault
    {
        // TODO Auto-generated method stub
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#getSubmitUrl");
    }

    /**
     * Auto generated method signature
     *
     * @param session 
     */
    public java.lang.String getDcmDelimiter(java.lang.String session)
    throws DcmNotEnabledFault
    {
        // TODO Auto-generated method stub
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#getDcmDelimiter");
    }

    /**
     * Auto generated method signature
     *
     * @param session 
     */
    public ArrayOfStateDefinition getAllStateDefs(java.lang.String session)
    {
        // TODO Auto-generated method stub
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#getAllStateDefs");
    }

    /**
     * Auto generated method signature
     *
     * @param sessionid 
     * @param id 
     * @param notes 
     */
    public AddAdminNotesResponse addAdminNotes(java.lang.String sessionid,
            java.lang.String id,
            ArrayOfAdminNote notes)
    throws ModifyFault
    {
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#addAdminNotes");
    }

    /**
     * Auto generated method signature
     *
     * @param session 
     */
    public ArrayOfString getAllSubmitStates(java.lang.String session)
    {
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#getAllSubmitStates");
    }

    /**
     * Auto generated method signature
     *
     * @param sessionid 
     * @param id 
     */
    public ArrayOfTransitionLogEntry getTransitionLog(java.lang.String sessionid,
        java.lang.String id)
    {
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#getTransitionLog");
    }

    /**
     * Auto generated method signature
     *
     * @param session 
     */
    public java.lang.String getDcmId(java.lang.String session)
    throws DcmNotEnabledFault
    {
        // TODO Auto-generated method stub
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#getDcmId");
    }

     /**
     * Auto generated method signature
     *
     * @param session 
     * @param fileName 
     */
    public java.lang.String getAttachmentLink(java.lang.String session,
            java.lang.String fileName)
    {
        // TODO Auto-generated method stub
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#getAttachmentLink");
    }

    /**
     * Auto generated method signature
     *
     * @param attribute 
     */
     public java.lang.String getListboxDefaultValue(java.lang.String attribute)
    {
        // TODO Auto-generated method stub
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#getListboxDefaultValue");
    }

    /**
     * Auto generated method signature
     * @param session 
     */
    public ArrayOfAttributeDefinition getAttributeDefs(java.lang.String session)
    {
        // TODO Auto-generated method stub
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#getAttributeDefs");
    }

    /**
     * Auto generated method signature
     *
     * @param shouldBeASsoToken
     * @param id
     */
     public java.lang.String getTokenlessShowFormUrl(java.lang.String shouldBeASsoToken, java.lang.String id)
    {
        // TODO Auto-generated method stub
        throw new UnsupportedOperationException("Please implement " + getClass().getName() + "#getTokenlessShowFormUrl");
    }

}
