/*
 * Declares the operations of a change-request web service as plain Java methods, each taking
 * String arguments and, in places, typed wrappers from the types package. Results come back as
 * those wrapper types, as plain Strings, or as a boolean. Failures are reported through checked
 * fault exceptions declared in this package, and each method lists only the faults it may throw.
 * Attachment content crosses the interface as a javax.activation DataHandler, both inbound and
 * outbound.
 */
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

public interface ChangeServiceSkeletonInterface {

    String getSubmitUrl(String arg1, String arg2) throws UrlFault;

    /**
     * This returns a primitive and declares no fault, while getDcmId and getDcmDelimiter declare
     * DcmNotEnabledFault instead.
     */
    boolean isDcmEnabled(String arg1);

    /**
     * Modifying calls report failure through ModifyFault and return a response wrapper. Besides
     * this one they are relate, unrelate, associateTask, disassociateTask, setTaskAttributes,
     * deleteQuery, transition and deleteAttachment.
     */
    AddAdminNotesResponse addAdminNotes(String arg1, String arg2, ArrayOfAdminNote arg3)
            throws ModifyFault;

    /**
     * Attachment data arrives as a DataHandler here and leaves the same way from
     * downloadAttachment. Creation failures use CreateFault, which submit and createAssociatedTask
     * share.
     */
    UploadAttachmentResponse uploadAttachment(String arg1, String arg2, DataHandler arg3,
            String arg4, String arg5) throws CreateFault;

    RelateResponse relate(String arg1, String arg2, String arg3, String arg4) throws ModifyFault;

    ArrayOfAttribute getAttributes(String arg1, String arg2, ArrayOfString arg3);

    /**
     * NoMatchFault is declared only by the lifecycle lookups, the two required-attribute lookups
     * and the two listbox-entry methods; getLifecycles declares none.
     */
    ArrayOfString getSubmitStatesForLifecycle(String arg1, String arg2) throws NoMatchFault;

    String getTokenlessShowFormUrl(String arg1, String arg2);

    AssociateTaskResponse associateTask(String arg1, String arg2, String arg3) throws ModifyFault;

    ArrayOfTransitionLogEntry getTransitionLog(String arg1, String arg2);

    ArrayOfSubmitStates getAllSubmitDetails(String arg1);

    LogoutResponse logout(String arg1);

    UnrelateResponse unrelate(String arg1, String arg2, String arg3, String arg4)
            throws ModifyFault;

    DisassociateTaskResponse disassociateTask(String arg1, String arg2, String arg3)
            throws ModifyFault;

    ArrayOfString getAllSubmitStates(String arg1);

    ArrayOfListboxEntry getValueListboxEntries(String arg1, String arg2) throws NoMatchFault;

    ArrayOfString getNextStates(String arg1, String arg2);

    DataHandler downloadAttachment(String arg1, String arg2);

    String getShowUrl(String arg1, String arg2) throws UrlFault;

    ArrayOfChangeRequest getRelatedTo(String arg1, String arg2, String arg3, ArrayOfString arg4);

    String getDcmId(String arg1) throws DcmNotEnabledFault;

    SetTaskAttributesResponse setTaskAttributes(String arg1, String arg2, ArrayOfAttribute arg3)
            throws ModifyFault;

    /**
     * QueryType appears only here, in getReportUrl and in runQuery.
     */
    DeleteQueryResponse deleteQuery(String arg1, QueryType arg2, String arg3) throws ModifyFault;

    /**
     * query and runQuery are the only methods declaring SyntaxFault.
     */
    ArrayOfChangeRequest query(String arg1, String arg2, ArrayOfString arg3) throws SyntaxFault;

    ArrayOfStateDefinition getStateDefsForLifecycle(String arg1, String arg2) throws NoMatchFault;

    ArrayOfChangeRequest getRelatedFrom(String arg1, String arg2, String arg3, ArrayOfString arg4);

    String submit(String arg1, String arg2, ArrayOfAttribute arg3) throws CreateFault;

    String getListboxDefaultValue(String arg1);

    ArrayOfString getLifecycles(String arg1);

    String getAttachmentLink(String arg1, String arg2);

    /**
     * This is the only method that declares PartialModifyFault alongside ModifyFault, so
     * implementations may throw either and callers must handle both.
     */
    SetAttributesResponse setAttributes(String arg1, String arg2, ArrayOfAttribute arg3)
            throws PartialModifyFault, ModifyFault;

    String getQueryBuilderUrl(String arg1);

    TransitionResponse transition(String arg1, String arg2, String arg3, ArrayOfAttribute arg4)
            throws ModifyFault;

    String getDcmDelimiter(String arg1) throws DcmNotEnabledFault;

    String getReportUrl(String arg1, QueryType arg2, String arg3, String arg4);

    String getTransitionUrl(String arg1, String arg2, String arg3, String arg4);

    SyncDatabaseResponse syncDatabase(String arg1, String arg2);

    ArrayOfString getRequiredAttributesForSubmit(String arg1, String arg2) throws NoMatchFault;

    ArrayOfListboxEntry getListboxEntries(String arg1, String arg2) throws NoMatchFault;

    ArrayOfStateDefinition getAllStateDefs(String arg1);

    ArrayOfChangeRequest runQuery(String arg1, QueryType arg2, String arg3, ArrayOfString arg4)
            throws SyntaxFault;

    ArrayOfAttributeDefinition getAttributeDefs(String arg1);

    DeleteAttachmentResponse deleteAttachment(String arg1, String arg2) throws ModifyFault;

    ArrayOfString getRequiredAttributesForTransition(String arg1, String arg2, String arg3)
            throws NoMatchFault;

    /**
     * ssoLogin adds SsoTokenFault to the LoginFault it shares with login, and takes one String
     * fewer than login.
     */
    String ssoLogin(String arg1, String arg2, String arg3) throws SsoTokenFault, LoginFault;

    String createAssociatedTask(String arg1, String arg2, ArrayOfAttribute arg3)
            throws CreateFault;

    ArrayOfAttachmentDetail listAttachments(String arg1, String arg2);

    /**
     * This is the only operation that takes no arguments.
     */
    LoginInfo getLoginInfo();

    ArrayOfTask getAssociatedTasks(String arg1, String arg2, ArrayOfString arg3);

    ArrayOfReportDefinition getReportDefs(String arg1);

    ArrayOfQueryDefinition getQueryDefs(String arg1);

    String login(String arg1, String arg2, String arg3, String arg4) throws LoginFault;
}
