/*
 * Receives each synchronous request-response SOAP call for the change service and answers it: it
 * turns the request body into a typed request object, runs the matching operation on the service
 * implementation, and puts the reply into a new envelope on the outgoing message context.
 * invokeBusinessLogic picks the operation by the dispatched operation's local name. fromOM parses
 * the first body element into the request class that branch names, and small per-type getters pull
 * out the fields passed to the implementation. Wrap helpers put bare return values into response
 * objects, and toEnvelope serializes the response into the body of a default envelope. Domain
 * faults thrown by the implementation become AxisFaults whose detail carries the fault message
 * serialized by toOM, and any other Exception is wrapped with AxisFault.makeFault. The class has
 * no fields, so calls share no state beyond the two message contexts passed in.
 */
package com.torlavex.cs.webservices;

import com.torlavex.cs.webservices.types.AddAdminNotes;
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
import com.torlavex.cs.webservices.types.AssociateTask;
import com.torlavex.cs.webservices.types.AssociateTaskResponse;
import com.torlavex.cs.webservices.types.CreateAssociatedTask;
import com.torlavex.cs.webservices.types.CreateAssociatedTaskResponse;
import com.torlavex.cs.webservices.types.DeleteAttachment;
import com.torlavex.cs.webservices.types.DeleteAttachmentResponse;
import com.torlavex.cs.webservices.types.DeleteQuery;
import com.torlavex.cs.webservices.types.DeleteQueryResponse;
import com.torlavex.cs.webservices.types.DisassociateTask;
import com.torlavex.cs.webservices.types.DisassociateTaskResponse;
import com.torlavex.cs.webservices.types.DownloadAttachment;
import com.torlavex.cs.webservices.types.DownloadAttachmentResponse;
import com.torlavex.cs.webservices.types.GetAllStateDefs;
import com.torlavex.cs.webservices.types.GetAllStateDefsResponse;
import com.torlavex.cs.webservices.types.GetAllSubmitDetails;
import com.torlavex.cs.webservices.types.GetAllSubmitDetailsResponse;
import com.torlavex.cs.webservices.types.GetAllSubmitStates;
import com.torlavex.cs.webservices.types.GetAllSubmitStatesResponse;
import com.torlavex.cs.webservices.types.GetAssociatedTaskResponse;
import com.torlavex.cs.webservices.types.GetAssociatedTasks;
import com.torlavex.cs.webservices.types.GetAttachmentLink;
import com.torlavex.cs.webservices.types.GetAttachmentLinkResponse;
import com.torlavex.cs.webservices.types.GetAttributeDefs;
import com.torlavex.cs.webservices.types.GetAttributeDefsResponse;
import com.torlavex.cs.webservices.types.GetAttributes;
import com.torlavex.cs.webservices.types.GetAttributesResponse;
import com.torlavex.cs.webservices.types.GetDcmDelimiter;
import com.torlavex.cs.webservices.types.GetDcmDelimiterResponse;
import com.torlavex.cs.webservices.types.GetDcmId;
import com.torlavex.cs.webservices.types.GetDcmIdResponse;
import com.torlavex.cs.webservices.types.GetLifecycles;
import com.torlavex.cs.webservices.types.GetLifecyclesResponse;
import com.torlavex.cs.webservices.types.GetListboxDefaultValue;
import com.torlavex.cs.webservices.types.GetListboxDefaultValueResponse;
import com.torlavex.cs.webservices.types.GetListboxEntries;
import com.torlavex.cs.webservices.types.GetListboxEntriesResponse;
import com.torlavex.cs.webservices.types.GetLoginInfo;
import com.torlavex.cs.webservices.types.GetLoginInfoResponse;
import com.torlavex.cs.webservices.types.GetNextStates;
import com.torlavex.cs.webservices.types.GetNextStatesResponse;
import com.torlavex.cs.webservices.types.GetQueryBuilderUrl;
import com.torlavex.cs.webservices.types.GetQueryBuilderUrlResponse;
import com.torlavex.cs.webservices.types.GetQueryDefs;
import com.torlavex.cs.webservices.types.GetQueryDefsResponse;
import com.torlavex.cs.webservices.types.GetRelatedFrom;
import com.torlavex.cs.webservices.types.GetRelatedFromResponse;
import com.torlavex.cs.webservices.types.GetRelatedTo;
import com.torlavex.cs.webservices.types.GetRelatedToResponse;
import com.torlavex.cs.webservices.types.GetReportDefs;
import com.torlavex.cs.webservices.types.GetReportDefsResponse;
import com.torlavex.cs.webservices.types.GetReportUrl;
import com.torlavex.cs.webservices.types.GetReportUrlResponse;
import com.torlavex.cs.webservices.types.GetRequiredAttributesForSubmit;
import com.torlavex.cs.webservices.types.GetRequiredAttributesForSubmitResponse;
import com.torlavex.cs.webservices.types.GetRequiredAttributesForTransition;
import com.torlavex.cs.webservices.types.GetRequiredAttributesForTransitionResponse;
import com.torlavex.cs.webservices.types.GetShowUrl;
import com.torlavex.cs.webservices.types.GetStateDefsForLifecycle;
import com.torlavex.cs.webservices.types.GetStateDefsForLifecycleResponse;
import com.torlavex.cs.webservices.types.GetSubmitStatesForLifecycle;
import com.torlavex.cs.webservices.types.GetSubmitStatesForLifecycleResponse;
import com.torlavex.cs.webservices.types.GetSubmitUrl;
import com.torlavex.cs.webservices.types.GetTokenlessShowFormUrl;
import com.torlavex.cs.webservices.types.GetTokenlessShowFormUrlResponse;
import com.torlavex.cs.webservices.types.GetTransitionLog;
import com.torlavex.cs.webservices.types.GetTransitionLogResponse;
import com.torlavex.cs.webservices.types.GetTransitionUrl;
import com.torlavex.cs.webservices.types.GetTransitionUrlResponse;
import com.torlavex.cs.webservices.types.GetUrlResponse;
import com.torlavex.cs.webservices.types.GetValueListboxEntries;
import com.torlavex.cs.webservices.types.GetValueListboxEntriesResponse;
import com.torlavex.cs.webservices.types.IsDcmEnabled;
import com.torlavex.cs.webservices.types.IsDcmEnabledResponse;
import com.torlavex.cs.webservices.types.ListAttachments;
import com.torlavex.cs.webservices.types.ListAttachmentsResponse;
import com.torlavex.cs.webservices.types.Login;
import com.torlavex.cs.webservices.types.LoginInfo;
import com.torlavex.cs.webservices.types.LoginResponse;
import com.torlavex.cs.webservices.types.Logout;
import com.torlavex.cs.webservices.types.LogoutResponse;
import com.torlavex.cs.webservices.types.Query;
import com.torlavex.cs.webservices.types.QueryResponse;
import com.torlavex.cs.webservices.types.QueryType;
import com.torlavex.cs.webservices.types.Relate;
import com.torlavex.cs.webservices.types.RelateResponse;
import com.torlavex.cs.webservices.types.RunQuery;
import com.torlavex.cs.webservices.types.RunQueryResponse;
import com.torlavex.cs.webservices.types.SetAttributes;
import com.torlavex.cs.webservices.types.SetAttributesResponse;
import com.torlavex.cs.webservices.types.SetTaskAttributes;
import com.torlavex.cs.webservices.types.SetTaskAttributesResponse;
import com.torlavex.cs.webservices.types.SsoLogin;
import com.torlavex.cs.webservices.types.Submit;
import com.torlavex.cs.webservices.types.SubmitResponse;
import com.torlavex.cs.webservices.types.SyncDatabase;
import com.torlavex.cs.webservices.types.SyncDatabaseResponse;
import com.torlavex.cs.webservices.types.Transition;
import com.torlavex.cs.webservices.types.TransitionResponse;
import com.torlavex.cs.webservices.types.Unrelate;
import com.torlavex.cs.webservices.types.UnrelateResponse;
import com.torlavex.cs.webservices.types.UploadAttachment;
import com.torlavex.cs.webservices.types.UploadAttachmentResponse;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.soap.SOAPEnvelope;
import org.apache.axiom.soap.SOAPFactory;
import org.apache.axis2.AxisFault;
import org.apache.axis2.context.MessageContext;
import org.apache.axis2.receivers.AbstractInOutSyncMessageReceiver;

/**
 * The synchronous in-out superclass calls invokeBusinessLogic with the request context and a reply
 * context, and then sends the envelope left on the reply. The private helpers come in this order:
 * toOM overloads first, then toEnvelope, the field getters and the wrap helpers interleaved per
 * message type, then fromOM and two small utilities.
 */
public class ChangeServiceMessageReceiverInOut extends AbstractInOutSyncMessageReceiver {

    /**
     * On success the envelope set on newMsgContext holds exactly one body element, the response
     * for the called operation. msgContext is only read, apart from the faultName property that
     * the domain-fault handlers set on it. Exceptions leave this method only as AxisFaults: either
     * built from a domain fault together with its detail, or made by AxisFault.makeFault.
     */
    public void invokeBusinessLogic(MessageContext msgContext, MessageContext newMsgContext) throws AxisFault {

        // Everything from locating the implementation to building the envelope runs inside this
        // try. So the missing-operation fault, the unknown-method error, parse failures and a
        // ClassCastException from the cast below all end in the handlers at the bottom.
        try {

            // get the implementation class for the Web Service
            Object obj = getTheImplementationObject(msgContext);

            // The object supplied by the superclass must implement ChangeServiceSkeletonInterface.
            // If it does not, the cast throws ClassCastException, which the last handler turns
            // into an AxisFault before any body is read.
            ChangeServiceSkeletonInterface skel = (ChangeServiceSkeletonInterface) obj;
            // Out Envelop
            org.apache.axiom.soap.SOAPEnvelope envelope = null;
            //Find the axisOperation that has been set by the Dispatch phase.
            org.apache.axis2.description.AxisOperation op = msgContext.getOperationContext().getAxisOperation();
            // The dispatch phase must already have set the operation on the operation context.
            // Without it there is no name to branch on, so the call fails at once with this fault;
            // being an Exception, the fault then passes through the generic handler at the end.
            if (op == null) {
                throw new AxisFault(
                        "Operation is not located, if this is doclit style the SOAP-ACTION should specified via the SOAP Action to use the RawXMLProvider");
            }

            // Holds the operation's local name in Java identifier form; it is set inside the
            // condition below, so it only has a value when the operation has a name.
            java.lang.String methodName;
            // xmlNameToJava converts the XML local name before the string comparisons; a name such
            // as getQueryBuilderUrl is already a valid identifier and comes back unchanged. When
            // the operation has no name, this block is skipped and no reply envelope is set.
            if ((op.getName() != null) && ((methodName = org.apache.axis2.util.JavaUtils.xmlNameToJava(op.getName().getLocalPart())) != null)) {

                // The branches are tested one after another in the order written, and each
                // compares the exact converted name with equals. A name that differs even in case
                // falls through to the final else. This first branch passes only the token and
                // gets back a plain string.
                if ("getQueryBuilderUrl".equals(methodName)) {

                    // Each branch follows the same steps: declare the response, parse the first
                    // body element into the request type with fromOM, call the implementation with
                    // fields read through the getters, and serialize the result with toEnvelope.
                    GetQueryBuilderUrlResponse getQueryBuilderUrlResponse42 = null;
                    // The request is the first child element of the SOAP body. fromOM returns it
                    // as an Object parsed into the class named here, and the cast restores the
                    // static type, which decides which getToken overload is chosen below.
                    GetQueryBuilderUrl wrappedParam = (GetQueryBuilderUrl) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       GetQueryBuilderUrl.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // The implementation returns a plain string, so
                    // wrapGetQueryBuilderUrlResponseUrl builds the response bean around it before
                    // it is serialized.
                    getQueryBuilderUrlResponse42 = wrapGetQueryBuilderUrlResponseUrl(skel.getQueryBuilderUrl(getToken(wrappedParam)));

                    // getSOAPFactory picks the factory that matches the request's SOAP version, so
                    // the reply envelope uses the same version as the request. false is passed as
                    // optimizeContent.
                    envelope = toEnvelope(getSOAPFactory(msgContext), getQueryBuilderUrlResponse42, false);
                } else

                if ("getReportUrl".equals(methodName)) {

                    // The response variable starts as null and is assigned only after the
                    // implementation returns, so a fault raised in between never reaches
                    // toEnvelope.
                    GetReportUrlResponse getReportUrlResponse44 = null;
                    // GetReportUrl has its own fromOM check; its fields are read through the
                    // GetReportUrl overloads of getToken, getType, getName and getOptionalTitle.
                    GetReportUrl wrappedParam = (GetReportUrl) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       GetReportUrl.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // The arguments go in this order: token, type (a QueryType), name and optional
                    // title. The returned string becomes the url field of a GetReportUrlResponse.
                    getReportUrlResponse44 = wrapGetReportUrlResponseUrl(skel.getReportUrl(getToken(wrappedParam),
                                                                                           getType(wrappedParam),
                                                                                           getName(wrappedParam),
                                                                                           getOptionalTitle(wrappedParam)));

                    // Same serialization step as every branch; the element added to the body is
                    // named by GetReportUrlResponse.MY_QNAME.
                    envelope = toEnvelope(getSOAPFactory(msgContext), getReportUrlResponse44, false);
                } else

                if ("getTransitionUrl".equals(methodName)) {

                    GetTransitionUrlResponse getTransitionUrlResponse46 = null;
                    // Parsed as GetTransitionUrl, so the crUrn, toState and optionalLabel getters
                    // below resolve to their GetTransitionUrl overloads.
                    GetTransitionUrl wrappedParam = (GetTransitionUrl) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       GetTransitionUrl.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // The arguments go as token, crUrn, toState and optionalLabel. The returned
                    // string is wrapped as url, using the same pattern as getReportUrl but with
                    // its own response type.
                    getTransitionUrlResponse46 = wrapGetTransitionUrlResponseUrl(skel.getTransitionUrl(getToken(wrappedParam),
                                                                                                       getCrUrn(wrappedParam),
                                                                                                       getToState(wrappedParam),
                                                                                                       getOptionalLabel(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), getTransitionUrlResponse46, false);
                } else

                if ("deleteQuery".equals(methodName)) {

                    DeleteQueryResponse deleteQueryResponse48 = null;
                    // DeleteQuery carries the same type-and-name pair as RunQuery and
                    // GetReportUrl, read through its own overloads of getType and getName.
                    DeleteQuery wrappedParam = (DeleteQuery) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       DeleteQuery.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // The implementation returns the DeleteQueryResponse itself, so no wrap helper
                    // runs. The query is identified by its QueryType together with its name.
                    deleteQueryResponse48 = skel.deleteQuery(getToken(wrappedParam), getType(wrappedParam), getName(wrappedParam));

                    envelope = toEnvelope(getSOAPFactory(msgContext), deleteQueryResponse48, false);
                } else

                if ("getReportDefs".equals(methodName)) {

                    GetReportDefsResponse getReportDefsResponse50 = null;
                    // Parsed with GetReportDefs.Factory; the request carries only a token.
                    GetReportDefs wrappedParam = (GetReportDefs) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       GetReportDefs.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // Only the token is sent; the returned ArrayOfReportDefinition is set as the
                    // reports field of the response.
                    getReportDefsResponse50 = wrapGetReportDefsResponseReports(skel.getReportDefs(getToken(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), getReportDefsResponse50, false);
                } else

                if ("runQuery".equals(methodName)) {

                    RunQueryResponse runQueryResponse52 = null;
                    // RunQuery is parsed here; its getters give the token, type, name and the list
                    // of attribute names.
                    RunQuery wrappedParam = (RunQuery) fromOM(msgContext.getEnvelope().getBody().getFirstElement(),
                                                              RunQuery.class,
                                                              getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // Runs the query picked by type and name, asking for the listed attribute
                    // names. The ArrayOfChangeRequest result becomes changeRequests; query and the
                    // two related-request branches fill that same field.
                    runQueryResponse52 = wrapRunQueryResponseChangeRequests(skel.runQuery(getToken(wrappedParam),
                                                                                          getType(wrappedParam),
                                                                                          getName(wrappedParam),
                                                                                          getAttributeNames(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), runQueryResponse52, false);
                } else

                if ("getQueryDefs".equals(methodName)) {

                    GetQueryDefsResponse getQueryDefsResponse54 = null;
                    // GetQueryDefs has only a token field to read.
                    GetQueryDefs wrappedParam = (GetQueryDefs) fromOM(msgContext.getEnvelope().getBody().getFirstElement(),
                                                                      GetQueryDefs.class,
                                                                      getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // The returned ArrayOfQueryDefinition is set as the queries field of
                    // GetQueryDefsResponse.
                    getQueryDefsResponse54 = wrapGetQueryDefsResponseQueries(skel.getQueryDefs(getToken(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), getQueryDefsResponse54, false);
                } else

                if ("getLoginInfo".equals(methodName)) {

                    GetLoginInfoResponse getLoginInfoResponse56 = null;
                    // The request is parsed even though none of its fields is read, so a body that
                    // does not parse as GetLoginInfo still ends in a fault before the
                    // implementation is called.
                    GetLoginInfo wrappedParam = (GetLoginInfo) fromOM(msgContext.getEnvelope().getBody().getFirstElement(),
                                                                      GetLoginInfo.class,
                                                                      getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // The implementation call takes no arguments. Its LoginInfo result is set as
                    // loginInfo on the response.
                    getLoginInfoResponse56 = wrapGetLoginInfoResponseLoginInfo(skel.getLoginInfo());

                    envelope = toEnvelope(getSOAPFactory(msgContext), getLoginInfoResponse56, false);
                } else

                if ("login".equals(methodName)) {

                    LoginResponse loginResponse58 = null;
                    // Login is the request for a username and password login; ssoLogin further
                    // down uses a different request type but the same reply type.
                    Login wrappedParam = (Login) fromOM(msgContext.getEnvelope().getBody().getFirstElement(), Login.class,
                                                        getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // Passes username, password, database and role in that order. The returned
                    // string is wrapped as the token of a LoginResponse, the same wrapper ssoLogin
                    // uses.
                    loginResponse58 = wrapLoginResponseToken(skel.login(getUsername(wrappedParam),
                                                                        getPassword(wrappedParam),
                                                                        getDatabase(wrappedParam),
                                                                        getRole(wrappedParam)));

                    // The reply is serialized by the LoginResponse overload of toEnvelope, which
                    // is shared with ssoLogin.
                    envelope = toEnvelope(getSOAPFactory(msgContext), loginResponse58, false);
                } else

                if ("getAllSubmitDetails".equals(methodName)) {

                    GetAllSubmitDetailsResponse getAllSubmitDetailsResponse60 = null;
                    // GetAllSubmitDetails has only a token field to read.
                    GetAllSubmitDetails wrappedParam = (GetAllSubmitDetails) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       GetAllSubmitDetails.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // The result is an ArrayOfSubmitStates, unlike getAllSubmitStates further
                    // down, which returns an ArrayOfString; both end up in a field named
                    // submitStates.
                    getAllSubmitDetailsResponse60 = wrapGetAllSubmitDetailsResponseSubmitStates(skel.getAllSubmitDetails(getToken(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), getAllSubmitDetailsResponse60, false);
                } else

                if ("transition".equals(methodName)) {

                    TransitionResponse transitionResponse62 = null;
                    // Transition is parsed here; its getters give the token, crid, toState and
                    // attributes.
                    Transition wrappedParam = (Transition) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       Transition.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // Passes token, crid, toState and the attribute array. The implementation
                    // returns the TransitionResponse itself, so no wrap helper is involved.
                    transitionResponse62 = skel.transition(getToken(wrappedParam),
                                                           getCrid(wrappedParam),
                                                           getToState(wrappedParam),
                                                           getAttributes(wrappedParam));

                    envelope = toEnvelope(getSOAPFactory(msgContext), transitionResponse62, false);
                } else

                if ("getAttributes".equals(methodName)) {

                    GetAttributesResponse getAttributesResponse64 = null;
                    // GetAttributes carries a token, a crid and the attribute names to fetch.
                    GetAttributes wrappedParam = (GetAttributes) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       GetAttributes.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // Passes token, crid and the ArrayOfString of names. The ArrayOfAttribute
                    // result is set as attributes on the response.
                    getAttributesResponse64 = wrapGetAttributesResponseAttributes(skel.getAttributes(getToken(wrappedParam),
                                                                                                     getCrid(wrappedParam),
                                                                                                     getAttributeNames(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), getAttributesResponse64, false);
                } else

                if ("unrelate".equals(methodName)) {

                    UnrelateResponse unrelateResponse66 = null;
                    // Unrelate has the same four fields as Relate, each read through its own
                    // overload.
                    Unrelate wrappedParam = (Unrelate) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       Unrelate.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // Arguments go as token, fromCrid, toCrid and relationship, the same order
                    // relate uses. The implementation builds the UnrelateResponse itself.
                    unrelateResponse66 = skel.unrelate(getToken(wrappedParam),
                                                       getFromCrid(wrappedParam),
                                                       getToCrid(wrappedParam),
                                                       getRelationship(wrappedParam));

                    envelope = toEnvelope(getSOAPFactory(msgContext), unrelateResponse66, false);
                } else

                if ("relate".equals(methodName)) {

                    RelateResponse relateResponse68 = null;
                    // Relate is parsed here; its getters give token, fromCrid, toCrid and
                    // relationship.
                    Relate wrappedParam = (Relate) fromOM(msgContext.getEnvelope().getBody().getFirstElement(),
                                                          Relate.class,
                                                          getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // Same argument order as unrelate. The RelateResponse comes straight from the
                    // implementation and is serialized unchanged.
                    relateResponse68 = skel.relate(getToken(wrappedParam),
                                                   getFromCrid(wrappedParam),
                                                   getToCrid(wrappedParam),
                                                   getRelationship(wrappedParam));

                    envelope = toEnvelope(getSOAPFactory(msgContext), relateResponse68, false);
                } else

                if ("getAssociatedTasks".equals(methodName)) {

                    // The response class is GetAssociatedTaskResponse, in the singular, while the
                    // request class is GetAssociatedTasks.
                    GetAssociatedTaskResponse getAssociatedTaskResponse70 = null;
                    GetAssociatedTasks wrappedParam = (GetAssociatedTasks) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       GetAssociatedTasks.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // Passes token, crid and attribute names. The returned ArrayOfTask is set as
                    // tasks on the response.
                    getAssociatedTaskResponse70 = wrapGetAssociatedTaskResponseTasks(skel.getAssociatedTasks(getToken(wrappedParam),
                                                                                                             getCrid(wrappedParam),
                                                                                                             getAttributeNames(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), getAssociatedTaskResponse70, false);
                } else

                if ("setAttributes".equals(methodName)) {

                    SetAttributesResponse setAttributesResponse72 = null;
                    // SetAttributes carries a token, a crid and the attribute array to write.
                    SetAttributes wrappedParam = (SetAttributes) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       SetAttributes.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // Passes token, crid and the ArrayOfAttribute. The implementation returns
                    // SetAttributesResponse directly.
                    setAttributesResponse72 = skel.setAttributes(getToken(wrappedParam),
                                                                 getCrid(wrappedParam),
                                                                 getAttributes(wrappedParam));

                    envelope = toEnvelope(getSOAPFactory(msgContext), setAttributesResponse72, false);
                } else

                if ("getListboxEntries".equals(methodName)) {

                    GetListboxEntriesResponse getListboxEntriesResponse74 = null;
                    // GetListboxEntries carries a token and a listboxName.
                    GetListboxEntries wrappedParam = (GetListboxEntries) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       GetListboxEntries.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // The ArrayOfListboxEntry result is set as listboxEntries;
                    // getValueListboxEntries fills a field of the same name on its own response
                    // type.
                    getListboxEntriesResponse74 = wrapGetListboxEntriesResponseListboxEntries(skel.getListboxEntries(getToken(wrappedParam),
                                                                                                                     getListboxName(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), getListboxEntriesResponse74, false);
                } else

                if ("getSubmitStatesForLifecycle".equals(methodName)) {

                    GetSubmitStatesForLifecycleResponse getSubmitStatesForLifecycleResponse76 = null;
                    // GetSubmitStatesForLifecycle carries a token and a lifecycle name.
                    GetSubmitStatesForLifecycle wrappedParam = (GetSubmitStatesForLifecycle) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       GetSubmitStatesForLifecycle.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // The ArrayOfString result for the given lifecycle is wrapped as submitStates.
                    getSubmitStatesForLifecycleResponse76 = wrapGetSubmitStatesForLifecycleResponseSubmitStates(skel.getSubmitStatesForLifecycle(getToken(wrappedParam),
                                                                                                                                                getLifecycle(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), getSubmitStatesForLifecycleResponse76, false);
                } else

                if ("createAssociatedTask".equals(methodName)) {

                    CreateAssociatedTaskResponse createAssociatedTaskResponse78 = null;
                    // CreateAssociatedTask carries a token, a crid and the attributes for the new
                    // task.
                    CreateAssociatedTask wrappedParam = (CreateAssociatedTask) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       CreateAssociatedTask.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // The returned string is wrapped as newTaskId on CreateAssociatedTaskResponse.
                    createAssociatedTaskResponse78 = wrapCreateAssociatedTaskResponseNewTaskId(skel.createAssociatedTask(getToken(wrappedParam),
                                                                                                                         getCrid(wrappedParam),
                                                                                                                         getAttributes(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), createAssociatedTaskResponse78, false);
                } else

                if ("getRelatedFrom".equals(methodName)) {

                    GetRelatedFromResponse getRelatedFromResponse80 = null;
                    // GetRelatedFrom carries a token, a crid, a relationship and the attribute
                    // names.
                    GetRelatedFrom wrappedParam = (GetRelatedFrom) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       GetRelatedFrom.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // Passes token, crid, relationship and attribute names, the same four as
                    // getRelatedTo. The ArrayOfChangeRequest result is set as changeRequests.
                    getRelatedFromResponse80 = wrapGetRelatedFromResponseChangeRequests(skel.getRelatedFrom(getToken(wrappedParam),
                                                                                                            getCrid(wrappedParam),
                                                                                                            getRelationship(wrappedParam),
                                                                                                            getAttributeNames(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), getRelatedFromResponse80, false);
                } else

                if ("getStateDefsForLifecycle".equals(methodName)) {

                    GetStateDefsForLifecycleResponse getStateDefsForLifecycleResponse82 = null;
                    // GetStateDefsForLifecycle carries a token and a lifecycle name.
                    GetStateDefsForLifecycle wrappedParam = (GetStateDefsForLifecycle) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       GetStateDefsForLifecycle.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // The ArrayOfStateDefinition result is set as stateDefinitions, the same field
                    // getAllStateDefs fills without a lifecycle.
                    getStateDefsForLifecycleResponse82 = wrapGetStateDefsForLifecycleResponseStateDefinitions(skel.getStateDefsForLifecycle(getToken(wrappedParam),
                                                                                                                                            getLifecycle(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), getStateDefsForLifecycleResponse82, false);
                } else

                if ("submit".equals(methodName)) {

                    SubmitResponse submitResponse84 = null;
                    // Submit carries a token, the target toState and the initialAttributes.
                    Submit wrappedParam = (Submit) fromOM(msgContext.getEnvelope().getBody().getFirstElement(), Submit.class,
                                                          getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // Passes token, toState and initialAttributes. The returned string becomes
                    // newCrid on SubmitResponse.
                    submitResponse84 = wrapSubmitResponseNewCrid(skel.submit(getToken(wrappedParam),
                                                                             getToState(wrappedParam),
                                                                             getInitialAttributes(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), submitResponse84, false);
                } else

                if ("ssoLogin".equals(methodName)) {

                    // The reply type is LoginResponse, shared with login, so a client reads the
                    // token from the same element whichever way it logged in.
                    LoginResponse loginResponse86 = null;
                    // SsoLogin is parsed here; it carries ssoToken, database and role and has no
                    // token field of its own.
                    SsoLogin wrappedParam = (SsoLogin) fromOM(msgContext.getEnvelope().getBody().getFirstElement(),
                                                              SsoLogin.class,
                                                              getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // Passes ssoToken, database and role. The result goes through
                    // wrapLoginResponseToken, the same wrapper login uses, so both replies have
                    // the same shape.
                    loginResponse86 = wrapLoginResponseToken(skel.ssoLogin(getSsoToken(wrappedParam),
                                                                           getDatabase(wrappedParam),
                                                                           getRole(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), loginResponse86, false);
                } else

                if ("setTaskAttributes".equals(methodName)) {

                    SetTaskAttributesResponse setTaskAttributesResponse88 = null;
                    // SetTaskAttributes is addressed by taskId rather than crid.
                    SetTaskAttributes wrappedParam = (SetTaskAttributes) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       SetTaskAttributes.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // Passes token, taskId and the attribute array. The implementation returns
                    // SetTaskAttributesResponse directly.
                    setTaskAttributesResponse88 = skel.setTaskAttributes(getToken(wrappedParam),
                                                                         getTaskId(wrappedParam),
                                                                         getAttributes(wrappedParam));

                    envelope = toEnvelope(getSOAPFactory(msgContext), setTaskAttributesResponse88, false);
                } else

                if ("query".equals(methodName)) {

                    QueryResponse queryResponse90 = null;
                    // Query carries a token, a queryString and the attribute names.
                    Query wrappedParam = (Query) fromOM(msgContext.getEnvelope().getBody().getFirstElement(), Query.class,
                                                        getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // Passes a free query string instead of the type-and-name pair that runQuery
                    // uses. The ArrayOfChangeRequest result is wrapped as changeRequests on
                    // QueryResponse.
                    queryResponse90 = wrapQueryResponseChangeRequests(skel.query(getToken(wrappedParam),
                                                                                 getQueryString(wrappedParam),
                                                                                 getAttributeNames(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), queryResponse90, false);
                } else

                if ("downloadAttachment".equals(methodName)) {

                    DownloadAttachmentResponse downloadAttachmentResponse92 = null;
                    // DownloadAttachment carries a token and an attachmentId.
                    DownloadAttachment wrappedParam = (DownloadAttachment) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       DownloadAttachment.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // The returned javax.activation DataHandler becomes attachmentContents, so the
                    // attachment data travels inside the response bean.
                    downloadAttachmentResponse92 = wrapDownloadAttachmentResponseAttachmentContents(skel.downloadAttachment(getToken(wrappedParam),
                                                                                                                           getAttachmentId(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), downloadAttachmentResponse92, false);
                } else

                if ("deleteAttachment".equals(methodName)) {

                    DeleteAttachmentResponse deleteAttachmentResponse94 = null;
                    // DeleteAttachment carries a token and an attachmentId.
                    DeleteAttachment wrappedParam = (DeleteAttachment) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       DeleteAttachment.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // Passes token and attachmentId. The implementation returns
                    // DeleteAttachmentResponse directly.
                    deleteAttachmentResponse94 = skel.deleteAttachment(getToken(wrappedParam),
                                                                       getAttachmentId(wrappedParam));

                    envelope = toEnvelope(getSOAPFactory(msgContext), deleteAttachmentResponse94, false);
                } else

                if ("getRequiredAttributesForSubmit".equals(methodName)) {

                    GetRequiredAttributesForSubmitResponse getRequiredAttributesForSubmitResponse96 = null;
                    // GetRequiredAttributesForSubmit carries a token and the toState.
                    GetRequiredAttributesForSubmit wrappedParam = (GetRequiredAttributesForSubmit) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       GetRequiredAttributesForSubmit.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // The ArrayOfString result is wrapped as requiredAttributes;
                    // getRequiredAttributesForTransition fills a field of the same name from a
                    // from-state and to-state pair.
                    getRequiredAttributesForSubmitResponse96 = wrapGetRequiredAttributesForSubmitResponseRequiredAttributes(skel.getRequiredAttributesForSubmit(getToken(wrappedParam),
                                                                                                                                                                getToState(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), getRequiredAttributesForSubmitResponse96, false);
                } else

                if ("getValueListboxEntries".equals(methodName)) {

                    GetValueListboxEntriesResponse getValueListboxEntriesResponse98 = null;
                    // GetValueListboxEntries carries a token and a valueListboxName.
                    GetValueListboxEntries wrappedParam = (GetValueListboxEntries) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       GetValueListboxEntries.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // Passes valueListboxName rather than listboxName. The result is wrapped as
                    // listboxEntries on GetValueListboxEntriesResponse.
                    getValueListboxEntriesResponse98 = wrapGetValueListboxEntriesResponseListboxEntries(skel.getValueListboxEntries(getToken(wrappedParam),
                                                                                                                                   getValueListboxName(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), getValueListboxEntriesResponse98, false);
                } else

                if ("disassociateTask".equals(methodName)) {

                    DisassociateTaskResponse disassociateTaskResponse100 = null;
                    // DisassociateTask carries a token, a crid and a taskId, like AssociateTask.
                    DisassociateTask wrappedParam = (DisassociateTask) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       DisassociateTask.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // Passes token, crid and taskId in the same order associateTask uses. The
                    // response comes back ready to serialize.
                    disassociateTaskResponse100 = skel.disassociateTask(getToken(wrappedParam),
                                                                        getCrid(wrappedParam),
                                                                        getTaskId(wrappedParam));

                    envelope = toEnvelope(getSOAPFactory(msgContext), disassociateTaskResponse100, false);
                } else

                if ("listAttachments".equals(methodName)) {

                    ListAttachmentsResponse listAttachmentsResponse102 = null;
                    // ListAttachments carries a token and a crid.
                    ListAttachments wrappedParam = (ListAttachments) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       ListAttachments.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // The ArrayOfAttachmentDetail result is set as attachments on
                    // ListAttachmentsResponse.
                    listAttachmentsResponse102 = wrapListAttachmentsResponseAttachments(skel.listAttachments(getToken(wrappedParam),
                                                                                                             getCrid(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), listAttachmentsResponse102, false);
                } else

                if ("getShowUrl".equals(methodName)) {

                    // The reply is the shared GetUrlResponse rather than a type of its own;
                    // getSubmitUrl returns the same type.
                    GetUrlResponse getUrlResponse104 = null;
                    // GetShowUrl carries a crUrn and a token.
                    GetShowUrl wrappedParam = (GetShowUrl) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       GetShowUrl.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // Here the arguments go as crUrn and then token, the reverse of most branches,
                    // where token comes first. The string is wrapped as changeUrl.
                    getUrlResponse104 = wrapGetUrlResponseChangeUrl(skel.getShowUrl(getCrUrn(wrappedParam),
                                                                                    getToken(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), getUrlResponse104, false);
                } else

                if ("getNextStates".equals(methodName)) {

                    GetNextStatesResponse getNextStatesResponse106 = null;
                    // GetNextStates carries a token and a crid.
                    GetNextStates wrappedParam = (GetNextStates) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       GetNextStates.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // The ArrayOfString result is set as nextStates on GetNextStatesResponse.
                    getNextStatesResponse106 = wrapGetNextStatesResponseNextStates(skel.getNextStates(getToken(wrappedParam),
                                                                                                       getCrid(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), getNextStatesResponse106, false);
                } else

                if ("syncDatabase".equals(methodName)) {

                    SyncDatabaseResponse syncDatabaseResponse108 = null;
                    // SyncDatabase carries a token and a database name.
                    SyncDatabase wrappedParam = (SyncDatabase) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       SyncDatabase.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // Passes token and database. The implementation returns SyncDatabaseResponse
                    // directly.
                    syncDatabaseResponse108 = skel.syncDatabase(getToken(wrappedParam), getDatabase(wrappedParam));

                    envelope = toEnvelope(getSOAPFactory(msgContext), syncDatabaseResponse108, false);
                } else

                if ("getRequiredAttributesForTransition".equals(methodName)) {

                    GetRequiredAttributesForTransitionResponse getRequiredAttributesForTransitionResponse110 = null;
                    // GetRequiredAttributesForTransition carries a token, fromState and toState.
                    GetRequiredAttributesForTransition wrappedParam = (GetRequiredAttributesForTransition) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       GetRequiredAttributesForTransition.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // Passes token, fromState and toState in that order. The ArrayOfString result
                    // is wrapped as requiredAttributes.
                    getRequiredAttributesForTransitionResponse110 = wrapGetRequiredAttributesForTransitionResponseRequiredAttributes(skel.getRequiredAttributesForTransition(getToken(wrappedParam),
                                                                                                                                                                          getFromState(wrappedParam),
                                                                                                                                                                          getToState(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), getRequiredAttributesForTransitionResponse110, false);
                } else

                if ("logout".equals(methodName)) {

                    LogoutResponse logoutResponse112 = null;
                    // Logout carries only a token.
                    Logout wrappedParam = (Logout) fromOM(msgContext.getEnvelope().getBody().getFirstElement(), Logout.class,
                                                          getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // The implementation returns LogoutResponse itself, so no wrap step runs.
                    logoutResponse112 = skel.logout(getToken(wrappedParam));

                    envelope = toEnvelope(getSOAPFactory(msgContext), logoutResponse112, false);
                } else

                if ("associateTask".equals(methodName)) {

                    AssociateTaskResponse associateTaskResponse114 = null;
                    // AssociateTask carries a token, a crid and a taskId.
                    AssociateTask wrappedParam = (AssociateTask) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       AssociateTask.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // Passes token, crid and taskId. The implementation returns
                    // AssociateTaskResponse directly.
                    associateTaskResponse114 = skel.associateTask(getToken(wrappedParam),
                                                                  getCrid(wrappedParam),
                                                                  getTaskId(wrappedParam));

                    envelope = toEnvelope(getSOAPFactory(msgContext), associateTaskResponse114, false);
                } else

                if ("getLifecycles".equals(methodName)) {

                    GetLifecyclesResponse getLifecyclesResponse116 = null;
                    // GetLifecycles carries only a token.
                    GetLifecycles wrappedParam = (GetLifecycles) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       GetLifecycles.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // The ArrayOfString result is set as lifecycles; its entries are the names
                    // that the two lifecycle-based operations take.
                    getLifecyclesResponse116 = wrapGetLifecyclesResponseLifecycles(skel.getLifecycles(getToken(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), getLifecyclesResponse116, false);
                } else

                if ("getRelatedTo".equals(methodName)) {

                    GetRelatedToResponse getRelatedToResponse118 = null;
                    // GetRelatedTo has the same four fields as GetRelatedFrom, read through its
                    // own overloads.
                    GetRelatedTo wrappedParam = (GetRelatedTo) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       GetRelatedTo.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // Same argument list as getRelatedFrom. The result is wrapped as
                    // changeRequests on GetRelatedToResponse.
                    getRelatedToResponse118 = wrapGetRelatedToResponseChangeRequests(skel.getRelatedTo(getToken(wrappedParam),
                                                                                                       getCrid(wrappedParam),
                                                                                                       getRelationship(wrappedParam),
                                                                                                       getAttributeNames(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), getRelatedToResponse118, false);
                } else

                if ("uploadAttachment".equals(methodName)) {

                    UploadAttachmentResponse uploadAttachmentResponse120 = null;
                    // UploadAttachment carries five fields, among them a DataHandler with the
                    // attachment content.
                    UploadAttachment wrappedParam = (UploadAttachment) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       UploadAttachment.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // Five arguments in this order: token, toCrid, the attachment DataHandler,
                    // attachmentName and description. The implementation returns the response
                    // itself.
                    uploadAttachmentResponse120 = skel.uploadAttachment(getToken(wrappedParam),
                                                                        getToCrid(wrappedParam),
                                                                        getAttachment(wrappedParam),
                                                                        getAttachmentName(wrappedParam),
                                                                        getDescription(wrappedParam));

                    envelope = toEnvelope(getSOAPFactory(msgContext), uploadAttachmentResponse120, false);
                } else

                if ("isDcmEnabled".equals(methodName)) {

                    IsDcmEnabledResponse isDcmEnabledResponse122 = null;
                    // IsDcmEnabled carries only a token.
                    IsDcmEnabled wrappedParam = (IsDcmEnabled) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       IsDcmEnabled.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // The boolean result is set as dcmEnabled through a wrapper that takes a
                    // primitive boolean.
                    isDcmEnabledResponse122 = wrapIsDcmEnabledResponseDcmEnabled(skel.isDcmEnabled(getToken(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), isDcmEnabledResponse122, false);
                } else

                if ("getSubmitUrl".equals(methodName)) {

                    // Shares GetUrlResponse with getShowUrl, so both replies carry their result in
                    // changeUrl.
                    GetUrlResponse getUrlResponse124 = null;
                    // GetSubmitUrl carries a submitState and a token.
                    GetSubmitUrl wrappedParam = (GetSubmitUrl) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       GetSubmitUrl.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // Arguments go as submitState and then token, the same reversed order
                    // getShowUrl uses.
                    getUrlResponse124 = wrapGetUrlResponseChangeUrl(skel.getSubmitUrl(getSubmitState(wrappedParam),
                                                                                      getToken(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), getUrlResponse124, false);
                } else

                if ("getDcmDelimiter".equals(methodName)) {

                    GetDcmDelimiterResponse getDcmDelimiterResponse126 = null;
                    // GetDcmDelimiter carries only a token.
                    GetDcmDelimiter wrappedParam = (GetDcmDelimiter) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       GetDcmDelimiter.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // The string result is set as dcmDelimiter on the response.
                    getDcmDelimiterResponse126 = wrapGetDcmDelimiterResponseDcmDelimiter(skel.getDcmDelimiter(getToken(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), getDcmDelimiterResponse126, false);
                } else

                if ("getAllStateDefs".equals(methodName)) {

                    GetAllStateDefsResponse getAllStateDefsResponse128 = null;
                    // GetAllStateDefs carries only a token, with no lifecycle name.
                    GetAllStateDefs wrappedParam = (GetAllStateDefs) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       GetAllStateDefs.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // Same wrapping as getStateDefsForLifecycle but through its own wrapper and
                    // response type; the result is set as stateDefinitions.
                    getAllStateDefsResponse128 = wrapGetAllStateDefsResponseStateDefinitions(skel.getAllStateDefs(getToken(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), getAllStateDefsResponse128, false);
                } else

                if ("addAdminNotes".equals(methodName)) {

                    AddAdminNotesResponse addAdminNotesResponse130 = null;
                    // AddAdminNotes carries a token, a crid and the notes to add.
                    AddAdminNotes wrappedParam = (AddAdminNotes) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       AddAdminNotes.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // Passes token, crid and ArrayOfAdminNote. The implementation returns
                    // AddAdminNotesResponse directly.
                    addAdminNotesResponse130 = skel.addAdminNotes(getToken(wrappedParam),
                                                                  getCrid(wrappedParam),
                                                                  getAdminNotes(wrappedParam));

                    envelope = toEnvelope(getSOAPFactory(msgContext), addAdminNotesResponse130, false);
                } else

                if ("getAllSubmitStates".equals(methodName)) {

                    GetAllSubmitStatesResponse getAllSubmitStatesResponse132 = null;
                    // GetAllSubmitStates carries only a token.
                    GetAllSubmitStates wrappedParam = (GetAllSubmitStates) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       GetAllSubmitStates.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // Returns an ArrayOfString, while getAllSubmitDetails returns
                    // ArrayOfSubmitStates for a field of the same name.
                    getAllSubmitStatesResponse132 = wrapGetAllSubmitStatesResponseSubmitStates(skel.getAllSubmitStates(getToken(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), getAllSubmitStatesResponse132, false);
                } else

                if ("getTransitionLog".equals(methodName)) {

                    GetTransitionLogResponse getTransitionLogResponse134 = null;
                    // GetTransitionLog carries a token and a crid.
                    GetTransitionLog wrappedParam = (GetTransitionLog) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       GetTransitionLog.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // The ArrayOfTransitionLogEntry result is set as logEntries.
                    getTransitionLogResponse134 = wrapGetTransitionLogResponseLogEntries(skel.getTransitionLog(getToken(wrappedParam),
                                                                                                                 getCrid(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), getTransitionLogResponse134, false);
                } else

                if ("getDcmId".equals(methodName)) {

                    GetDcmIdResponse getDcmIdResponse136 = null;
                    // GetDcmId carries only a token.
                    GetDcmId wrappedParam = (GetDcmId) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       GetDcmId.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // The string result is set as dcmId on GetDcmIdResponse.
                    getDcmIdResponse136 = wrapGetDcmIdResponseDcmId(skel.getDcmId(getToken(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), getDcmIdResponse136, false);
                } else

                if ("getAttachmentLink".equals(methodName)) {

                    GetAttachmentLinkResponse getAttachmentLinkResponse138 = null;
                    // GetAttachmentLink carries a token and an attachmentId, like the download and
                    // delete requests.
                    GetAttachmentLink wrappedParam = (GetAttachmentLink) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       GetAttachmentLink.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // The returned string is wrapped as attachmentLink.
                    getAttachmentLinkResponse138 = wrapGetAttachmentLinkResponseAttachmentLink(skel.getAttachmentLink(getToken(wrappedParam),
                                                                                                                      getAttachmentId(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), getAttachmentLinkResponse138, false);
                } else

                if ("getListboxDefaultValue".equals(methodName)) {

                    GetListboxDefaultValueResponse getListboxDefaultValueResponse140 = null;
                    // GetListboxDefaultValue is read only for its token.
                    GetListboxDefaultValue wrappedParam = (GetListboxDefaultValue) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       GetListboxDefaultValue.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // Only the token is passed, with no listbox name. The string result becomes
                    // listboxDefaultValue.
                    getListboxDefaultValueResponse140 = wrapGetListboxDefaultValueResponseListboxDefaultValue(skel.getListboxDefaultValue(getToken(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), getListboxDefaultValueResponse140, false);
                } else

                if ("getAttributeDefs".equals(methodName)) {

                    GetAttributeDefsResponse getAttributeDefsResponse142 = null;
                    // GetAttributeDefs carries only a token.
                    GetAttributeDefs wrappedParam = (GetAttributeDefs) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       GetAttributeDefs.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // The ArrayOfAttributeDefinition result is set as attributeDefinitions.
                    getAttributeDefsResponse142 = wrapGetAttributeDefsResponseAttributeDefinitions(skel.getAttributeDefs(getToken(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), getAttributeDefsResponse142, false);
                } else

                if ("getTokenlessShowFormUrl".equals(methodName)) {

                    GetTokenlessShowFormUrlResponse getTokenlessShowFormUrlResponse144 = null;
                    // GetTokenlessShowFormUrl carries a token and a crid.
                    GetTokenlessShowFormUrl wrappedParam = (GetTokenlessShowFormUrl) fromOM(
                            msgContext.getEnvelope().getBody().getFirstElement(),
                                       GetTokenlessShowFormUrl.class,
                                       getEnvelopeNamespaces(msgContext.getEnvelope()));

                    // Passes token and crid, in contrast to getShowUrl, which takes a crUrn. The
                    // string result is wrapped as showUrl.
                    getTokenlessShowFormUrlResponse144 = wrapGetTokenlessShowFormUrlResponseShowUrl(skel.getTokenlessShowFormUrl(getToken(wrappedParam),
                                                                                                                                  getCrid(wrappedParam)));

                    envelope = toEnvelope(getSOAPFactory(msgContext), getTokenlessShowFormUrlResponse144, false);
                } else {
                    // An operation name that matches no branch raises this RuntimeException. Being
                    // an Exception, it is caught by the last handler and converted with
                    // AxisFault.makeFault.
                    throw new java.lang.RuntimeException("method not found");
                }

                // Reached only when a branch finished without throwing. Every branch assigns
                // envelope, so the reply gets a built envelope here, never the initial null.
                newMsgContext.setEnvelope(envelope);
            }
        } catch (PartialModifyFault partialModifyFault) {
            // Handlers run in the order written. Java requires a subclass's handler to come before
            // its superclass's, so if these fault types ever share a hierarchy the more specific
            // ones must stay above. Each handler stores the fault's name under faultName on the
            // request context before rethrowing.
            msgContext.setProperty("faultName", "PartialModifyFault");
            // createAxisFault copies only the message and the cause. The fault's own type is not
            // carried into the AxisFault; the faultName property and the detail identify it.
            AxisFault f = createAxisFault(partialModifyFault);
            // A fault without a message object gets no detail element. With one, toOM serializes
            // it through the overload for its type.
            if (partialModifyFault.getFaultMessage() != null) {
                f.setDetail(toOM(partialModifyFault.getFaultMessage(), false));
            }
            // An exception thrown from a catch block is not caught by the handlers after it,
            // including the generic Exception one, so this fault leaves the method as built.
            throw f;
        } catch (CreateFault createFault) {
            // CreateFault gets the same treatment under the name CreateFault; its message type has
            // its own toOM overload.
            msgContext.setProperty("faultName", "CreateFault");
            AxisFault f = createAxisFault(createFault);
            // The detail is attached only when the fault carries a message object.
            if (createFault.getFaultMessage() != null) {
                f.setDetail(toOM(createFault.getFaultMessage(), false));
            }
            throw f;
        } catch (UrlFault urlFault) {
            // UrlFault is recorded and converted the same way, with its message serialized under
            // the UrlFault element name.
            msgContext.setProperty("faultName", "UrlFault");
            AxisFault f = createAxisFault(urlFault);
            if (urlFault.getFaultMessage() != null) {
                f.setDetail(toOM(urlFault.getFaultMessage(), false));
            }
            throw f;
        } catch (ModifyFault modifyFault) {
            // ModifyFault is handled after PartialModifyFault, CreateFault and UrlFault.
            msgContext.setProperty("faultName", "ModifyFault");
            AxisFault f = createAxisFault(modifyFault);
            if (modifyFault.getFaultMessage() != null) {
                f.setDetail(toOM(modifyFault.getFaultMessage(), false));
            }
            throw f;
        } catch (DcmNotEnabledFault dcmNotEnabledFault) {
            // DcmNotEnabledFault keeps the same shape: name property, copied message and cause,
            // optional detail.
            msgContext.setProperty("faultName", "DcmNotEnabledFault");
            AxisFault f = createAxisFault(dcmNotEnabledFault);
            if (dcmNotEnabledFault.getFaultMessage() != null) {
                f.setDetail(toOM(dcmNotEnabledFault.getFaultMessage(), false));
            }
            throw f;
        } catch (SyntaxFault syntaxFault) {
            // SyntaxFault is converted like the others; its detail element comes from the
            // SyntaxFault overload of toOM.
            msgContext.setProperty("faultName", "SyntaxFault");
            AxisFault f = createAxisFault(syntaxFault);
            if (syntaxFault.getFaultMessage() != null) {
                f.setDetail(toOM(syntaxFault.getFaultMessage(), false));
            }
            throw f;
        } catch (SsoTokenFault ssoTokenFault) {
            // SsoTokenFault is stored under its own name, separate from LoginFault, so the two
            // login paths' faults can be told apart.
            msgContext.setProperty("faultName", "SsoTokenFault");
            AxisFault f = createAxisFault(ssoTokenFault);
            if (ssoTokenFault.getFaultMessage() != null) {
                f.setDetail(toOM(ssoTokenFault.getFaultMessage(), false));
            }
            throw f;
        } catch (LoginFault loginFault) {
            // LoginFault is stored and rethrown with its serialized message as detail when
            // present.
            msgContext.setProperty("faultName", "LoginFault");
            AxisFault f = createAxisFault(loginFault);
            if (loginFault.getFaultMessage() != null) {
                f.setDetail(toOM(loginFault.getFaultMessage(), false));
            }
            throw f;
        } catch (NoMatchFault noMatchFault) {
            // NoMatchFault is the last domain fault handled before the generic handler.
            msgContext.setProperty("faultName", "NoMatchFault");
            AxisFault f = createAxisFault(noMatchFault);
            if (noMatchFault.getFaultMessage() != null) {
                f.setDetail(toOM(noMatchFault.getFaultMessage(), false));
            }
            throw f;
        } catch (java.lang.Exception e) {
            // Catches any remaining Exception, including AxisFaults raised in the try and the
            // method-not-found RuntimeException, and wraps it with AxisFault.makeFault. No
            // faultName is recorded for these.
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * The toOM overloads serialize a bean to a standalone element named by its MY_QNAME, using the
     * plain OM factory from OMAbstractFactory rather than a SOAP factory. Errors from the bean's
     * serializer arrive as ADBException and are rethrown as AxisFault.
     */
    private OMElement toOM(GetRelatedFrom param, boolean optimizeContent) throws AxisFault {

        try {
            // getOMElement takes the element name and the factory that creates the nodes;
            // GetRelatedFrom.MY_QNAME gives the request element's name.
            return param.getOMElement(GetRelatedFrom.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    /**
     * Response counterpart of the overload above, producing the element named by
     * GetRelatedFromResponse.MY_QNAME.
     */
    private OMElement toOM(GetRelatedFromResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetRelatedFromResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    /**
     * Serializes a RunQuery request bean; the overload is picked by the static type of the
     * argument.
     */
    private OMElement toOM(RunQuery param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(RunQuery.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(RunQueryResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(RunQueryResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    /**
     * Serializes the SyntaxFault message type from the types package. The name is written fully
     * qualified because a fault class with the same simple name is caught in invokeBusinessLogic.
     */
    private OMElement toOM(com.torlavex.cs.webservices.types.SyntaxFault param, boolean optimizeContent) throws AxisFault {

        try {
            // The detail element that the SyntaxFault handler attaches takes its name from this
            // type's MY_QNAME.
            return param.getOMElement(com.torlavex.cs.webservices.types.SyntaxFault.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetReportUrl param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(GetReportUrl.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetReportUrlResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetReportUrlResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(Transition param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(Transition.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(TransitionResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(TransitionResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    /**
     * Serializes the ModifyFault message type; the ModifyFault handler reaches this when the fault
     * carries a message object.
     */
    private OMElement toOM(com.torlavex.cs.webservices.types.ModifyFault param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(com.torlavex.cs.webservices.types.ModifyFault.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(Unrelate param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(Unrelate.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(UnrelateResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(UnrelateResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetReportDefs param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(GetReportDefs.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetReportDefsResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetReportDefsResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetDcmId param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(GetDcmId.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetDcmIdResponse param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(GetDcmIdResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    /**
     * Serializes the DcmNotEnabledFault message for the handler of the same name.
     */
    private OMElement toOM(com.torlavex.cs.webservices.types.DcmNotEnabledFault param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(com.torlavex.cs.webservices.types.DcmNotEnabledFault.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(Logout param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(Logout.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(LogoutResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(LogoutResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetRelatedTo param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(GetRelatedTo.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetRelatedToResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetRelatedToResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetLoginInfo param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(GetLoginInfo.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetLoginInfoResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetLoginInfoResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(UploadAttachment param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(UploadAttachment.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(UploadAttachmentResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(UploadAttachmentResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    /**
     * Serializes the CreateFault message; the resulting element becomes the AxisFault detail in
     * the CreateFault handler.
     */
    private OMElement toOM(com.torlavex.cs.webservices.types.CreateFault param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(com.torlavex.cs.webservices.types.CreateFault.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetDcmDelimiter param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetDcmDelimiter.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetDcmDelimiterResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetDcmDelimiterResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(Query param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(Query.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(QueryResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(QueryResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetStateDefsForLifecycle param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetStateDefsForLifecycle.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetStateDefsForLifecycleResponse param,
                           boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(GetStateDefsForLifecycleResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    /**
     * Serializes the NoMatchFault message for use as a fault detail.
     */
    private OMElement toOM(com.torlavex.cs.webservices.types.NoMatchFault param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(com.torlavex.cs.webservices.types.NoMatchFault.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetRequiredAttributesForTransition param,
                           boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(GetRequiredAttributesForTransition.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetRequiredAttributesForTransitionResponse param,
                           boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(GetRequiredAttributesForTransitionResponse.MY_QNAME,
                                      OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetAllSubmitDetails param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetAllSubmitDetails.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetAllSubmitDetailsResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetAllSubmitDetailsResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetAttributeDefs param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetAttributeDefs.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetAttributeDefsResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetAttributeDefsResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetQueryDefs param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(GetQueryDefs.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetQueryDefsResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetQueryDefsResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(AssociateTask param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(AssociateTask.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(AssociateTaskResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(AssociateTaskResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(SyncDatabase param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(SyncDatabase.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(SyncDatabaseResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(SyncDatabaseResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetAssociatedTasks param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetAssociatedTasks.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetAssociatedTaskResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetAssociatedTaskResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetShowUrl param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(GetShowUrl.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetUrlResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetUrlResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    /**
     * Serializes the UrlFault message for use as a fault detail.
     */
    private OMElement toOM(com.torlavex.cs.webservices.types.UrlFault param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(com.torlavex.cs.webservices.types.UrlFault.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(DownloadAttachment param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(DownloadAttachment.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(DownloadAttachmentResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(DownloadAttachmentResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(SetAttributes param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(SetAttributes.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(SetAttributesResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(SetAttributesResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    /**
     * Serializes the PartialModifyFault message. Its handler is the first of the fault handlers in
     * invokeBusinessLogic.
     */
    private OMElement toOM(com.torlavex.cs.webservices.types.PartialModifyFault param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(com.torlavex.cs.webservices.types.PartialModifyFault.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetValueListboxEntries param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetValueListboxEntries.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetValueListboxEntriesResponse param,
                           boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(GetValueListboxEntriesResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetTokenlessShowFormUrl param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetTokenlessShowFormUrl.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetTokenlessShowFormUrlResponse param,
                           boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(GetTokenlessShowFormUrlResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(Submit param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(Submit.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(SubmitResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(SubmitResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetNextStates param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetNextStates.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetNextStatesResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetNextStatesResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(AddAdminNotes param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(AddAdminNotes.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(AddAdminNotesResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(AddAdminNotesResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(DisassociateTask param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(DisassociateTask.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(DisassociateTaskResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(DisassociateTaskResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetAllStateDefs param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetAllStateDefs.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetAllStateDefsResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetAllStateDefsResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetQueryBuilderUrl param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetQueryBuilderUrl.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetQueryBuilderUrlResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetQueryBuilderUrlResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetAttributes param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetAttributes.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetAttributesResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetAttributesResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetTransitionLog param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetTransitionLog.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetTransitionLogResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetTransitionLogResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(Relate param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(Relate.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(RelateResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(RelateResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(ListAttachments param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(ListAttachments.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(ListAttachmentsResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(ListAttachmentsResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetSubmitUrl param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(GetSubmitUrl.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetListboxEntries param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetListboxEntries.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetListboxEntriesResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetListboxEntriesResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(DeleteQuery param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(DeleteQuery.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(DeleteQueryResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(DeleteQueryResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetLifecycles param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetLifecycles.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetLifecyclesResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetLifecyclesResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(SsoLogin param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(SsoLogin.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(LoginResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(LoginResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    /**
     * Serializes the SsoTokenFault message, kept apart from the LoginFault overload below.
     */
    private OMElement toOM(com.torlavex.cs.webservices.types.SsoTokenFault param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(com.torlavex.cs.webservices.types.SsoTokenFault.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    /**
     * Serializes the LoginFault message for use as a fault detail.
     */
    private OMElement toOM(com.torlavex.cs.webservices.types.LoginFault param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(com.torlavex.cs.webservices.types.LoginFault.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetRequiredAttributesForSubmit param,
                           boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(GetRequiredAttributesForSubmit.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetRequiredAttributesForSubmitResponse param,
                           boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(GetRequiredAttributesForSubmitResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetSubmitStatesForLifecycle param,
                           boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(GetSubmitStatesForLifecycle.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetSubmitStatesForLifecycleResponse param,
                           boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(GetSubmitStatesForLifecycleResponse.MY_QNAME,
                                      OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(CreateAssociatedTask param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(CreateAssociatedTask.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(CreateAssociatedTaskResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(CreateAssociatedTaskResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetAllSubmitStates param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetAllSubmitStates.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetAllSubmitStatesResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetAllSubmitStatesResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetAttachmentLink param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetAttachmentLink.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetAttachmentLinkResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetAttachmentLinkResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetListboxDefaultValue param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetListboxDefaultValue.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetListboxDefaultValueResponse param,
                           boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(GetListboxDefaultValueResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetTransitionUrl param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetTransitionUrl.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(GetTransitionUrlResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(GetTransitionUrlResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(Login param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(Login.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(SetTaskAttributes param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(SetTaskAttributes.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(SetTaskAttributesResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(SetTaskAttributesResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(DeleteAttachment param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(DeleteAttachment.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(DeleteAttachmentResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(DeleteAttachmentResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(IsDcmEnabled param, boolean optimizeContent) throws AxisFault {

        try {
            return param.getOMElement(IsDcmEnabled.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    private OMElement toOM(IsDcmEnabledResponse param, boolean optimizeContent)
            throws AxisFault {

        try {
            return param.getOMElement(IsDcmEnabledResponse.MY_QNAME, OMAbstractFactory.getOMFactory());
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }

    }

    /**
     * Builds the reply for getRelatedFrom. getDefaultEnvelope gives an envelope with an empty body
     * from the factory chosen for the request, and the response bean is added as its single child
     * under GetRelatedFromResponse.MY_QNAME. Here the element is built with the SOAP factory
     * passed in, not the plain OM factory that toOM uses.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, GetRelatedFromResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            // A new envelope is created on every call, so nothing carries over between replies.
            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            // The child element's name comes from the bean's MY_QNAME constant, so the reply's
            // element name changes only if that constant changes.
            emptyEnvelope.getBody().addChild(param.getOMElement(GetRelatedFromResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            // A serialization error from the bean surfaces as an ADBException and is rethrown as
            // an AxisFault, which passes through the generic handler in invokeBusinessLogic.
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * The getters are overloaded on the request class, and the static type of wrappedParam in each
     * branch decides which one runs. Each returns the bean's field as it is; this group reads
     * GetRelatedFrom's token, crid, relationship and attribute names.
     */
    private java.lang.String getToken(GetRelatedFrom wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getCrid(GetRelatedFrom wrappedType) {
        return wrappedType.getCrid();

    }

    private java.lang.String getRelationship(GetRelatedFrom wrappedType) {
        return wrappedType.getRelationship();

    }

    /**
     * Returns the ArrayOfString bean itself, passed on to getRelatedFrom to pick which attributes
     * are returned.
     */
    private ArrayOfString getAttributeNames(GetRelatedFrom wrappedType) {
        return wrappedType.getAttributeNames();

    }

    /**
     * Wraps the ArrayOfChangeRequest from getRelatedFrom into a new response bean. The value goes
     * to setChangeRequests as it is, even when it is null.
     */
    private GetRelatedFromResponse wrapGetRelatedFromResponseChangeRequests(ArrayOfChangeRequest param) {
        GetRelatedFromResponse wrappedElement = new GetRelatedFromResponse();

        wrappedElement.setChangeRequests(param);

        return wrappedElement;

    }

    /**
     * Builds the runQuery reply, with RunQueryResponse.MY_QNAME as the body child's name.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, RunQueryResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(RunQueryResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads the RunQuery fields: token, the QueryType, the name and the requested attribute names.
     */
    private java.lang.String getToken(RunQuery wrappedType) {
        return wrappedType.getToken();

    }

    /**
     * Returns the QueryType enum-like bean, not a string; getReportUrl and deleteQuery also read
     * one through their own overloads.
     */
    private QueryType getType(RunQuery wrappedType) {
        return wrappedType.getType();

    }

    private java.lang.String getName(RunQuery wrappedType) {
        return wrappedType.getName();

    }

    private ArrayOfString getAttributeNames(RunQuery wrappedType) {
        return wrappedType.getAttributeNames();

    }

    /**
     * Wraps the runQuery result; the bean type and the setter name match the ones used for query,
     * getRelatedFrom and getRelatedTo.
     */
    private RunQueryResponse wrapRunQueryResponseChangeRequests(ArrayOfChangeRequest param) {
        RunQueryResponse wrappedElement = new RunQueryResponse();

        wrappedElement.setChangeRequests(param);

        return wrappedElement;

    }

    /**
     * Builds the getReportUrl reply around GetReportUrlResponse.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, GetReportUrlResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetReportUrlResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads GetReportUrl's token, type, name and optionalTitle, in the order the branch passes
     * them.
     */
    private java.lang.String getToken(GetReportUrl wrappedType) {
        return wrappedType.getToken();

    }

    private QueryType getType(GetReportUrl wrappedType) {
        return wrappedType.getType();

    }

    private java.lang.String getName(GetReportUrl wrappedType) {
        return wrappedType.getName();

    }

    /**
     * Returns the optionalTitle field for the fourth argument of getReportUrl.
     */
    private java.lang.String getOptionalTitle(GetReportUrl wrappedType) {
        return wrappedType.getOptionalTitle();

    }

    /**
     * Puts the report URL string into the url field of a new GetReportUrlResponse.
     */
    private GetReportUrlResponse wrapGetReportUrlResponseUrl(java.lang.String param) {
        GetReportUrlResponse wrappedElement = new GetReportUrlResponse();

        wrappedElement.setUrl(param);

        return wrappedElement;

    }

    /**
     * Builds the transition reply from the TransitionResponse the implementation returned.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, TransitionResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(TransitionResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads Transition's token, crid, toState and attributes.
     */
    private java.lang.String getToken(Transition wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getCrid(Transition wrappedType) {
        return wrappedType.getCrid();

    }

    private java.lang.String getToState(Transition wrappedType) {
        return wrappedType.getToState();

    }

    /**
     * Returns the ArrayOfAttribute that transition passes as its fourth argument.
     */
    private ArrayOfAttribute getAttributes(Transition wrappedType) {
        return wrappedType.getAttributes();

    }

    /**
     * Builds the unrelate reply from the UnrelateResponse returned by the implementation.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, UnrelateResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(UnrelateResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads Unrelate's token, fromCrid, toCrid and relationship.
     */
    private java.lang.String getToken(Unrelate wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getFromCrid(Unrelate wrappedType) {
        return wrappedType.getFromCrid();

    }

    private java.lang.String getToCrid(Unrelate wrappedType) {
        return wrappedType.getToCrid();

    }

    private java.lang.String getRelationship(Unrelate wrappedType) {
        return wrappedType.getRelationship();

    }

    /**
     * Builds the getReportDefs reply around GetReportDefsResponse.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, GetReportDefsResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetReportDefsResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Returns the only field getReportDefs reads.
     */
    private java.lang.String getToken(GetReportDefs wrappedType) {
        return wrappedType.getToken();

    }

    /**
     * Puts the ArrayOfReportDefinition into the reports field.
     */
    private GetReportDefsResponse wrapGetReportDefsResponseReports(ArrayOfReportDefinition param) {
        GetReportDefsResponse wrappedElement = new GetReportDefsResponse();

        wrappedElement.setReports(param);

        return wrappedElement;

    }

    /**
     * Builds the getDcmId reply around GetDcmIdResponse.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, GetDcmIdResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetDcmIdResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Returns the only field getDcmId reads from its request.
     */
    private java.lang.String getToken(GetDcmId wrappedType) {
        return wrappedType.getToken();

    }

    /**
     * Puts the returned string into the dcmId field of a new response bean.
     */
    private GetDcmIdResponse wrapGetDcmIdResponseDcmId(java.lang.String param) {
        GetDcmIdResponse wrappedElement = new GetDcmIdResponse();

        wrappedElement.setDcmId(param);

        return wrappedElement;

    }

    /**
     * Builds the logout reply from the LogoutResponse the implementation returned.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, LogoutResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(LogoutResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Returns the token of a Logout request, the only argument logout takes.
     */
    private java.lang.String getToken(Logout wrappedType) {
        return wrappedType.getToken();

    }

    /**
     * Builds the getRelatedTo reply around GetRelatedToResponse.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, GetRelatedToResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetRelatedToResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads GetRelatedTo's token, crid, relationship and attribute names, mirroring the
     * GetRelatedFrom group.
     */
    private java.lang.String getToken(GetRelatedTo wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getCrid(GetRelatedTo wrappedType) {
        return wrappedType.getCrid();

    }

    private java.lang.String getRelationship(GetRelatedTo wrappedType) {
        return wrappedType.getRelationship();

    }

    private ArrayOfString getAttributeNames(GetRelatedTo wrappedType) {
        return wrappedType.getAttributeNames();

    }

    /**
     * Wraps the getRelatedTo result as changeRequests on its own response type.
     */
    private GetRelatedToResponse wrapGetRelatedToResponseChangeRequests(ArrayOfChangeRequest param) {
        GetRelatedToResponse wrappedElement = new GetRelatedToResponse();

        wrappedElement.setChangeRequests(param);

        return wrappedElement;

    }

    /**
     * Builds the getLoginInfo reply around GetLoginInfoResponse.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, GetLoginInfoResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetLoginInfoResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Puts the LoginInfo bean into the loginInfo field; it is the only wrapper whose input is a
     * single structured bean rather than a string, boolean or array.
     */
    private GetLoginInfoResponse wrapGetLoginInfoResponseLoginInfo(LoginInfo param) {
        GetLoginInfoResponse wrappedElement = new GetLoginInfoResponse();

        wrappedElement.setLoginInfo(param);

        return wrappedElement;

    }

    /**
     * Builds the uploadAttachment reply from the response the implementation returned.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, UploadAttachmentResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(UploadAttachmentResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads UploadAttachment's five fields: token, toCrid, the attachment data, attachmentName and
     * description.
     */
    private java.lang.String getToken(UploadAttachment wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getToCrid(UploadAttachment wrappedType) {
        return wrappedType.getToCrid();

    }

    /**
     * Returns the DataHandler holding the uploaded content, passed third to uploadAttachment.
     */
    private javax.activation.DataHandler getAttachment(UploadAttachment wrappedType) {
        return wrappedType.getAttachment();

    }

    private java.lang.String getAttachmentName(UploadAttachment wrappedType) {
        return wrappedType.getAttachmentName();

    }

    private java.lang.String getDescription(UploadAttachment wrappedType) {
        return wrappedType.getDescription();

    }

    /**
     * Builds the getDcmDelimiter reply around GetDcmDelimiterResponse.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, GetDcmDelimiterResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetDcmDelimiterResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Returns the only field getDcmDelimiter reads.
     */
    private java.lang.String getToken(GetDcmDelimiter wrappedType) {
        return wrappedType.getToken();

    }

    /**
     * Puts the returned delimiter string into the dcmDelimiter field.
     */
    private GetDcmDelimiterResponse wrapGetDcmDelimiterResponseDcmDelimiter(java.lang.String param) {
        GetDcmDelimiterResponse wrappedElement = new GetDcmDelimiterResponse();

        wrappedElement.setDcmDelimiter(param);

        return wrappedElement;

    }

    /**
     * Builds the query reply around QueryResponse.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, QueryResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(QueryResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads Query's token, queryString and attribute names.
     */
    private java.lang.String getToken(Query wrappedType) {
        return wrappedType.getToken();

    }

    /**
     * Returns the free-form query string that takes the place of the type-and-name pair used by
     * runQuery.
     */
    private java.lang.String getQueryString(Query wrappedType) {
        return wrappedType.getQueryString();

    }

    private ArrayOfString getAttributeNames(Query wrappedType) {
        return wrappedType.getAttributeNames();

    }

    /**
     * Wraps the query result as changeRequests on QueryResponse.
     */
    private QueryResponse wrapQueryResponseChangeRequests(ArrayOfChangeRequest param) {
        QueryResponse wrappedElement = new QueryResponse();

        wrappedElement.setChangeRequests(param);

        return wrappedElement;

    }

    /**
     * Builds the getStateDefsForLifecycle reply around its response bean.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, GetStateDefsForLifecycleResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetStateDefsForLifecycleResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads GetStateDefsForLifecycle's token and lifecycle.
     */
    private java.lang.String getToken(GetStateDefsForLifecycle wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getLifecycle(GetStateDefsForLifecycle wrappedType) {
        return wrappedType.getLifecycle();

    }

    /**
     * Puts the ArrayOfStateDefinition into stateDefinitions; getAllStateDefs uses a separate
     * wrapper with the same setter name.
     */
    private GetStateDefsForLifecycleResponse wrapGetStateDefsForLifecycleResponseStateDefinitions(ArrayOfStateDefinition param) {
        GetStateDefsForLifecycleResponse wrappedElement = new GetStateDefsForLifecycleResponse();

        wrappedElement.setStateDefinitions(param);

        return wrappedElement;

    }

    /**
     * Builds the getRequiredAttributesForTransition reply.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory,
                                    GetRequiredAttributesForTransitionResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetRequiredAttributesForTransitionResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads the token, fromState and toState of GetRequiredAttributesForTransition.
     */
    private java.lang.String getToken(GetRequiredAttributesForTransition wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getFromState(GetRequiredAttributesForTransition wrappedType) {
        return wrappedType.getFromState();

    }

    private java.lang.String getToState(GetRequiredAttributesForTransition wrappedType) {
        return wrappedType.getToState();

    }

    /**
     * Puts the ArrayOfString of attribute names into requiredAttributes.
     */
    private GetRequiredAttributesForTransitionResponse wrapGetRequiredAttributesForTransitionResponseRequiredAttributes(ArrayOfString param) {
        GetRequiredAttributesForTransitionResponse wrappedElement = new GetRequiredAttributesForTransitionResponse();

        wrappedElement.setRequiredAttributes(param);

        return wrappedElement;

    }

    /**
     * Builds the getAllSubmitDetails reply around its response bean.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, GetAllSubmitDetailsResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetAllSubmitDetailsResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Returns the only field getAllSubmitDetails reads.
     */
    private java.lang.String getToken(GetAllSubmitDetails wrappedType) {
        return wrappedType.getToken();

    }

    /**
     * Takes ArrayOfSubmitStates, not ArrayOfString as the getAllSubmitStates wrapper does, and
     * sets it as submitStates.
     */
    private GetAllSubmitDetailsResponse wrapGetAllSubmitDetailsResponseSubmitStates(ArrayOfSubmitStates param) {
        GetAllSubmitDetailsResponse wrappedElement = new GetAllSubmitDetailsResponse();

        wrappedElement.setSubmitStates(param);

        return wrappedElement;

    }

    /**
     * Builds the getAttributeDefs reply.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, GetAttributeDefsResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetAttributeDefsResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Returns the only field getAttributeDefs reads.
     */
    private java.lang.String getToken(GetAttributeDefs wrappedType) {
        return wrappedType.getToken();

    }

    /**
     * Puts the ArrayOfAttributeDefinition into attributeDefinitions.
     */
    private GetAttributeDefsResponse wrapGetAttributeDefsResponseAttributeDefinitions(ArrayOfAttributeDefinition param) {
        GetAttributeDefsResponse wrappedElement = new GetAttributeDefsResponse();

        wrappedElement.setAttributeDefinitions(param);

        return wrappedElement;

    }

    /**
     * Builds the getQueryDefs reply.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, GetQueryDefsResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetQueryDefsResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Returns the only field getQueryDefs reads.
     */
    private java.lang.String getToken(GetQueryDefs wrappedType) {
        return wrappedType.getToken();

    }

    /**
     * Puts the ArrayOfQueryDefinition into the queries field.
     */
    private GetQueryDefsResponse wrapGetQueryDefsResponseQueries(ArrayOfQueryDefinition param) {
        GetQueryDefsResponse wrappedElement = new GetQueryDefsResponse();

        wrappedElement.setQueries(param);

        return wrappedElement;

    }

    /**
     * Builds the associateTask reply from the response the implementation returned.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, AssociateTaskResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(AssociateTaskResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads AssociateTask's token, crid and taskId.
     */
    private java.lang.String getToken(AssociateTask wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getCrid(AssociateTask wrappedType) {
        return wrappedType.getCrid();

    }

    private java.lang.String getTaskId(AssociateTask wrappedType) {
        return wrappedType.getTaskId();

    }

    /**
     * Builds the syncDatabase reply from the returned response bean.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, SyncDatabaseResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(SyncDatabaseResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads SyncDatabase's token and database; login and ssoLogin have their own getDatabase
     * overloads.
     */
    private java.lang.String getToken(SyncDatabase wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getDatabase(SyncDatabase wrappedType) {
        return wrappedType.getDatabase();

    }

    /**
     * Builds the getAssociatedTasks reply, named by GetAssociatedTaskResponse.MY_QNAME.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, GetAssociatedTaskResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetAssociatedTaskResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads GetAssociatedTasks' token, crid and attribute names.
     */
    private java.lang.String getToken(GetAssociatedTasks wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getCrid(GetAssociatedTasks wrappedType) {
        return wrappedType.getCrid();

    }

    private ArrayOfString getAttributeNames(GetAssociatedTasks wrappedType) {
        return wrappedType.getAttributeNames();

    }

    /**
     * Puts the ArrayOfTask into the tasks field.
     */
    private GetAssociatedTaskResponse wrapGetAssociatedTaskResponseTasks(ArrayOfTask param) {
        GetAssociatedTaskResponse wrappedElement = new GetAssociatedTaskResponse();

        wrappedElement.setTasks(param);

        return wrappedElement;

    }

    /**
     * Builds the reply for both getShowUrl and getSubmitUrl, since both produce a GetUrlResponse.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, GetUrlResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetUrlResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads GetShowUrl's crUrn; the branch passes it before the token.
     */
    private java.lang.String getCrUrn(GetShowUrl wrappedType) {
        return wrappedType.getCrUrn();

    }

    private java.lang.String getToken(GetShowUrl wrappedType) {
        return wrappedType.getToken();

    }

    /**
     * Shared by getShowUrl and getSubmitUrl: the URL string goes into changeUrl on a new
     * GetUrlResponse.
     */
    private GetUrlResponse wrapGetUrlResponseChangeUrl(java.lang.String param) {
        GetUrlResponse wrappedElement = new GetUrlResponse();

        wrappedElement.setChangeUrl(param);

        return wrappedElement;

    }

    /**
     * Builds the downloadAttachment reply, whose bean holds the attachment DataHandler; false is
     * the optimizeContent value the branch passes.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, DownloadAttachmentResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(DownloadAttachmentResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads DownloadAttachment's token and attachmentId.
     */
    private java.lang.String getToken(DownloadAttachment wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getAttachmentId(DownloadAttachment wrappedType) {
        return wrappedType.getAttachmentId();

    }

    /**
     * Puts the DataHandler returned by downloadAttachment into attachmentContents.
     */
    private DownloadAttachmentResponse wrapDownloadAttachmentResponseAttachmentContents(javax.activation.DataHandler param) {
        DownloadAttachmentResponse wrappedElement = new DownloadAttachmentResponse();

        wrappedElement.setAttachmentContents(param);

        return wrappedElement;

    }

    /**
     * Builds the setAttributes reply from the returned response bean.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, SetAttributesResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(SetAttributesResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads SetAttributes' token, crid and attributes.
     */
    private java.lang.String getToken(SetAttributes wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getCrid(SetAttributes wrappedType) {
        return wrappedType.getCrid();

    }

    private ArrayOfAttribute getAttributes(SetAttributes wrappedType) {
        return wrappedType.getAttributes();

    }

    /**
     * Builds the getValueListboxEntries reply.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory,
                                    GetValueListboxEntriesResponse param, boolean optimizeContent)
            throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetValueListboxEntriesResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads GetValueListboxEntries' token and valueListboxName.
     */
    private java.lang.String getToken(GetValueListboxEntries wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getValueListboxName(GetValueListboxEntries wrappedType) {
        return wrappedType.getValueListboxName();

    }

    /**
     * Puts the ArrayOfListboxEntry into listboxEntries on the value-listbox response type.
     */
    private GetValueListboxEntriesResponse wrapGetValueListboxEntriesResponseListboxEntries(ArrayOfListboxEntry param) {
        GetValueListboxEntriesResponse wrappedElement = new GetValueListboxEntriesResponse();

        wrappedElement.setListboxEntries(param);

        return wrappedElement;

    }

    /**
     * Builds the getTokenlessShowFormUrl reply.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory,
                                    GetTokenlessShowFormUrlResponse param, boolean optimizeContent)
            throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetTokenlessShowFormUrlResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads GetTokenlessShowFormUrl's token and crid.
     */
    private java.lang.String getToken(GetTokenlessShowFormUrl wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getCrid(GetTokenlessShowFormUrl wrappedType) {
        return wrappedType.getCrid();

    }

    /**
     * Puts the returned string into showUrl.
     */
    private GetTokenlessShowFormUrlResponse wrapGetTokenlessShowFormUrlResponseShowUrl(java.lang.String param) {
        GetTokenlessShowFormUrlResponse wrappedElement = new GetTokenlessShowFormUrlResponse();

        wrappedElement.setShowUrl(param);

        return wrappedElement;

    }

    /**
     * Builds the submit reply around SubmitResponse.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, SubmitResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(SubmitResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads Submit's token, toState and initialAttributes.
     */
    private java.lang.String getToken(Submit wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getToState(Submit wrappedType) {
        return wrappedType.getToState();

    }

    /**
     * Returns the ArrayOfAttribute for the new record, passed third to submit.
     */
    private ArrayOfAttribute getInitialAttributes(Submit wrappedType) {
        return wrappedType.getInitialAttributes();

    }

    /**
     * Puts the string returned by submit into newCrid.
     */
    private SubmitResponse wrapSubmitResponseNewCrid(java.lang.String param) {
        SubmitResponse wrappedElement = new SubmitResponse();

        wrappedElement.setNewCrid(param);

        return wrappedElement;

    }

    /**
     * Builds the getNextStates reply.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, GetNextStatesResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetNextStatesResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads GetNextStates' token and crid.
     */
    private java.lang.String getToken(GetNextStates wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getCrid(GetNextStates wrappedType) {
        return wrappedType.getCrid();

    }

    /**
     * Puts the ArrayOfString into nextStates.
     */
    private GetNextStatesResponse wrapGetNextStatesResponseNextStates(ArrayOfString param) {
        GetNextStatesResponse wrappedElement = new GetNextStatesResponse();

        wrappedElement.setNextStates(param);

        return wrappedElement;

    }

    /**
     * Builds the addAdminNotes reply from the returned response bean.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, AddAdminNotesResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(AddAdminNotesResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads AddAdminNotes' token, crid and notes.
     */
    private java.lang.String getToken(AddAdminNotes wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getCrid(AddAdminNotes wrappedType) {
        return wrappedType.getCrid();

    }

    /**
     * Returns the ArrayOfAdminNote, the only array type passed to the implementation that is not
     * attributes or strings.
     */
    private ArrayOfAdminNote getAdminNotes(AddAdminNotes wrappedType) {
        return wrappedType.getAdminNotes();

    }

    /**
     * Builds the disassociateTask reply from the returned response bean.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, DisassociateTaskResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(DisassociateTaskResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads DisassociateTask's token, crid and taskId.
     */
    private java.lang.String getToken(DisassociateTask wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getCrid(DisassociateTask wrappedType) {
        return wrappedType.getCrid();

    }

    private java.lang.String getTaskId(DisassociateTask wrappedType) {
        return wrappedType.getTaskId();

    }

    /**
     * Builds the getAllStateDefs reply.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, GetAllStateDefsResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetAllStateDefsResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Returns the only field getAllStateDefs reads.
     */
    private java.lang.String getToken(GetAllStateDefs wrappedType) {
        return wrappedType.getToken();

    }

    /**
     * Puts the ArrayOfStateDefinition into stateDefinitions on GetAllStateDefsResponse.
     */
    private GetAllStateDefsResponse wrapGetAllStateDefsResponseStateDefinitions(ArrayOfStateDefinition param) {
        GetAllStateDefsResponse wrappedElement = new GetAllStateDefsResponse();

        wrappedElement.setStateDefinitions(param);

        return wrappedElement;

    }

    /**
     * Builds the getQueryBuilderUrl reply.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, GetQueryBuilderUrlResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetQueryBuilderUrlResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Returns the only field getQueryBuilderUrl reads.
     */
    private java.lang.String getToken(GetQueryBuilderUrl wrappedType) {
        return wrappedType.getToken();

    }

    /**
     * Puts the returned string into url, the same setter name the report and transition URL
     * wrappers use.
     */
    private GetQueryBuilderUrlResponse wrapGetQueryBuilderUrlResponseUrl(java.lang.String param) {
        GetQueryBuilderUrlResponse wrappedElement = new GetQueryBuilderUrlResponse();

        wrappedElement.setUrl(param);

        return wrappedElement;

    }

    /**
     * Builds the getAttributes reply.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, GetAttributesResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetAttributesResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads GetAttributes' token, crid and attribute names.
     */
    private java.lang.String getToken(GetAttributes wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getCrid(GetAttributes wrappedType) {
        return wrappedType.getCrid();

    }

    private ArrayOfString getAttributeNames(GetAttributes wrappedType) {
        return wrappedType.getAttributeNames();

    }

    /**
     * Puts the ArrayOfAttribute into attributes on GetAttributesResponse.
     */
    private GetAttributesResponse wrapGetAttributesResponseAttributes(ArrayOfAttribute param) {
        GetAttributesResponse wrappedElement = new GetAttributesResponse();

        wrappedElement.setAttributes(param);

        return wrappedElement;

    }

    /**
     * Builds the getTransitionLog reply.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, GetTransitionLogResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetTransitionLogResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads GetTransitionLog's token and crid.
     */
    private java.lang.String getToken(GetTransitionLog wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getCrid(GetTransitionLog wrappedType) {
        return wrappedType.getCrid();

    }

    /**
     * Puts the ArrayOfTransitionLogEntry into logEntries.
     */
    private GetTransitionLogResponse wrapGetTransitionLogResponseLogEntries(ArrayOfTransitionLogEntry param) {
        GetTransitionLogResponse wrappedElement = new GetTransitionLogResponse();

        wrappedElement.setLogEntries(param);

        return wrappedElement;

    }

    /**
     * Builds the relate reply from the returned response bean.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, RelateResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(RelateResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads Relate's token, fromCrid, toCrid and relationship.
     */
    private java.lang.String getToken(Relate wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getFromCrid(Relate wrappedType) {
        return wrappedType.getFromCrid();

    }

    private java.lang.String getToCrid(Relate wrappedType) {
        return wrappedType.getToCrid();

    }

    private java.lang.String getRelationship(Relate wrappedType) {
        return wrappedType.getRelationship();

    }

    /**
     * Builds the listAttachments reply.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, ListAttachmentsResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(ListAttachmentsResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads ListAttachments' token and crid.
     */
    private java.lang.String getToken(ListAttachments wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getCrid(ListAttachments wrappedType) {
        return wrappedType.getCrid();

    }

    /**
     * Puts the ArrayOfAttachmentDetail into attachments.
     */
    private ListAttachmentsResponse wrapListAttachmentsResponseAttachments(ArrayOfAttachmentDetail param) {
        ListAttachmentsResponse wrappedElement = new ListAttachmentsResponse();

        wrappedElement.setAttachments(param);

        return wrappedElement;

    }

    /**
     * Reads GetSubmitUrl's submitState; the branch passes it before the token.
     */
    private java.lang.String getSubmitState(GetSubmitUrl wrappedType) {
        return wrappedType.getSubmitState();

    }

    private java.lang.String getToken(GetSubmitUrl wrappedType) {
        return wrappedType.getToken();

    }

    /**
     * Builds the getListboxEntries reply.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, GetListboxEntriesResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetListboxEntriesResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads GetListboxEntries' token and listboxName.
     */
    private java.lang.String getToken(GetListboxEntries wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getListboxName(GetListboxEntries wrappedType) {
        return wrappedType.getListboxName();

    }

    /**
     * Puts the ArrayOfListboxEntry into listboxEntries on GetListboxEntriesResponse.
     */
    private GetListboxEntriesResponse wrapGetListboxEntriesResponseListboxEntries(ArrayOfListboxEntry param) {
        GetListboxEntriesResponse wrappedElement = new GetListboxEntriesResponse();

        wrappedElement.setListboxEntries(param);

        return wrappedElement;

    }

    /**
     * Builds the deleteQuery reply from the returned response bean.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, DeleteQueryResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(DeleteQueryResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads DeleteQuery's token, type and name.
     */
    private java.lang.String getToken(DeleteQuery wrappedType) {
        return wrappedType.getToken();

    }

    private QueryType getType(DeleteQuery wrappedType) {
        return wrappedType.getType();

    }

    private java.lang.String getName(DeleteQuery wrappedType) {
        return wrappedType.getName();

    }

    /**
     * Builds the getLifecycles reply.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, GetLifecyclesResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetLifecyclesResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Returns the only field getLifecycles reads.
     */
    private java.lang.String getToken(GetLifecycles wrappedType) {
        return wrappedType.getToken();

    }

    /**
     * Puts the ArrayOfString of lifecycle names into lifecycles.
     */
    private GetLifecyclesResponse wrapGetLifecyclesResponseLifecycles(ArrayOfString param) {
        GetLifecyclesResponse wrappedElement = new GetLifecyclesResponse();

        wrappedElement.setLifecycles(param);

        return wrappedElement;

    }

    /**
     * Builds the reply for both login and ssoLogin, since both produce a LoginResponse.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, LoginResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(LoginResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads SsoLogin's ssoToken, database and role; SsoLogin has no getToken overload.
     */
    private java.lang.String getSsoToken(SsoLogin wrappedType) {
        return wrappedType.getSsoToken();

    }

    private java.lang.String getDatabase(SsoLogin wrappedType) {
        return wrappedType.getDatabase();

    }

    private java.lang.String getRole(SsoLogin wrappedType) {
        return wrappedType.getRole();

    }

    /**
     * Used by both login and ssoLogin: the string the implementation returns goes into the token
     * field.
     */
    private LoginResponse wrapLoginResponseToken(java.lang.String param) {
        LoginResponse wrappedElement = new LoginResponse();

        wrappedElement.setToken(param);

        return wrappedElement;

    }

    /**
     * Builds the getRequiredAttributesForSubmit reply.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory,
                                    GetRequiredAttributesForSubmitResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetRequiredAttributesForSubmitResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads GetRequiredAttributesForSubmit's token and toState.
     */
    private java.lang.String getToken(GetRequiredAttributesForSubmit wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getToState(GetRequiredAttributesForSubmit wrappedType) {
        return wrappedType.getToState();

    }

    /**
     * Puts the ArrayOfString into requiredAttributes on the submit variant of the response.
     */
    private GetRequiredAttributesForSubmitResponse wrapGetRequiredAttributesForSubmitResponseRequiredAttributes(ArrayOfString param) {
        GetRequiredAttributesForSubmitResponse wrappedElement = new GetRequiredAttributesForSubmitResponse();

        wrappedElement.setRequiredAttributes(param);

        return wrappedElement;

    }

    /**
     * Builds the getSubmitStatesForLifecycle reply.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory,
                                    GetSubmitStatesForLifecycleResponse param, boolean optimizeContent)
            throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetSubmitStatesForLifecycleResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads GetSubmitStatesForLifecycle's token and lifecycle.
     */
    private java.lang.String getToken(GetSubmitStatesForLifecycle wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getLifecycle(GetSubmitStatesForLifecycle wrappedType) {
        return wrappedType.getLifecycle();

    }

    /**
     * Puts the ArrayOfString into submitStates for the lifecycle variant.
     */
    private GetSubmitStatesForLifecycleResponse wrapGetSubmitStatesForLifecycleResponseSubmitStates(ArrayOfString param) {
        GetSubmitStatesForLifecycleResponse wrappedElement = new GetSubmitStatesForLifecycleResponse();

        wrappedElement.setSubmitStates(param);

        return wrappedElement;

    }

    /**
     * Builds the createAssociatedTask reply.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, CreateAssociatedTaskResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(CreateAssociatedTaskResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads CreateAssociatedTask's token, crid and attributes.
     */
    private java.lang.String getToken(CreateAssociatedTask wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getCrid(CreateAssociatedTask wrappedType) {
        return wrappedType.getCrid();

    }

    private ArrayOfAttribute getAttributes(CreateAssociatedTask wrappedType) {
        return wrappedType.getAttributes();

    }

    /**
     * Puts the returned string into newTaskId.
     */
    private CreateAssociatedTaskResponse wrapCreateAssociatedTaskResponseNewTaskId(java.lang.String param) {
        CreateAssociatedTaskResponse wrappedElement = new CreateAssociatedTaskResponse();

        wrappedElement.setNewTaskId(param);

        return wrappedElement;

    }

    /**
     * Builds the getAllSubmitStates reply.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, GetAllSubmitStatesResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetAllSubmitStatesResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Returns the only field getAllSubmitStates reads.
     */
    private java.lang.String getToken(GetAllSubmitStates wrappedType) {
        return wrappedType.getToken();

    }

    /**
     * Puts an ArrayOfString into submitStates, while the getAllSubmitDetails wrapper takes
     * ArrayOfSubmitStates.
     */
    private GetAllSubmitStatesResponse wrapGetAllSubmitStatesResponseSubmitStates(ArrayOfString param) {
        GetAllSubmitStatesResponse wrappedElement = new GetAllSubmitStatesResponse();

        wrappedElement.setSubmitStates(param);

        return wrappedElement;

    }

    /**
     * Builds the getAttachmentLink reply.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, GetAttachmentLinkResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetAttachmentLinkResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads GetAttachmentLink's token and attachmentId.
     */
    private java.lang.String getToken(GetAttachmentLink wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getAttachmentId(GetAttachmentLink wrappedType) {
        return wrappedType.getAttachmentId();

    }

    /**
     * Puts the returned string into attachmentLink.
     */
    private GetAttachmentLinkResponse wrapGetAttachmentLinkResponseAttachmentLink(java.lang.String param) {
        GetAttachmentLinkResponse wrappedElement = new GetAttachmentLinkResponse();

        wrappedElement.setAttachmentLink(param);

        return wrappedElement;

    }

    /**
     * Builds the getListboxDefaultValue reply.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory,
                                    GetListboxDefaultValueResponse param, boolean optimizeContent)
            throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetListboxDefaultValueResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Returns the token, the only field getListboxDefaultValue reads.
     */
    private java.lang.String getToken(GetListboxDefaultValue wrappedType) {
        return wrappedType.getToken();

    }

    /**
     * Puts the returned string into listboxDefaultValue.
     */
    private GetListboxDefaultValueResponse wrapGetListboxDefaultValueResponseListboxDefaultValue(java.lang.String param) {
        GetListboxDefaultValueResponse wrappedElement = new GetListboxDefaultValueResponse();

        wrappedElement.setListboxDefaultValue(param);

        return wrappedElement;

    }

    /**
     * Builds the getTransitionUrl reply.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, GetTransitionUrlResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(GetTransitionUrlResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads GetTransitionUrl's token, crUrn, toState and optionalLabel.
     */
    private java.lang.String getToken(GetTransitionUrl wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getCrUrn(GetTransitionUrl wrappedType) {
        return wrappedType.getCrUrn();

    }

    private java.lang.String getToState(GetTransitionUrl wrappedType) {
        return wrappedType.getToState();

    }

    private java.lang.String getOptionalLabel(GetTransitionUrl wrappedType) {
        return wrappedType.getOptionalLabel();

    }

    /**
     * Puts the returned string into url on GetTransitionUrlResponse.
     */
    private GetTransitionUrlResponse wrapGetTransitionUrlResponseUrl(java.lang.String param) {
        GetTransitionUrlResponse wrappedElement = new GetTransitionUrlResponse();

        wrappedElement.setUrl(param);

        return wrappedElement;

    }

    /**
     * Reads Login's username, password, database and role, the four arguments login takes in that
     * order.
     */
    private java.lang.String getUsername(Login wrappedType) {
        return wrappedType.getUsername();

    }

    private java.lang.String getPassword(Login wrappedType) {
        return wrappedType.getPassword();

    }

    private java.lang.String getDatabase(Login wrappedType) {
        return wrappedType.getDatabase();

    }

    private java.lang.String getRole(Login wrappedType) {
        return wrappedType.getRole();

    }

    /**
     * Builds the setTaskAttributes reply from the returned response bean.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, SetTaskAttributesResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(SetTaskAttributesResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads SetTaskAttributes' token, taskId and attributes.
     */
    private java.lang.String getToken(SetTaskAttributes wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getTaskId(SetTaskAttributes wrappedType) {
        return wrappedType.getTaskId();

    }

    private ArrayOfAttribute getAttributes(SetTaskAttributes wrappedType) {
        return wrappedType.getAttributes();

    }

    /**
     * Builds the deleteAttachment reply from the returned response bean.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, DeleteAttachmentResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(DeleteAttachmentResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Reads DeleteAttachment's token and attachmentId.
     */
    private java.lang.String getToken(DeleteAttachment wrappedType) {
        return wrappedType.getToken();

    }

    private java.lang.String getAttachmentId(DeleteAttachment wrappedType) {
        return wrappedType.getAttachmentId();

    }

    /**
     * Builds the isDcmEnabled reply.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory, IsDcmEnabledResponse param,
                                    boolean optimizeContent) throws AxisFault {
        try {

            SOAPEnvelope emptyEnvelope = factory.getDefaultEnvelope();
            emptyEnvelope.getBody().addChild(param.getOMElement(IsDcmEnabledResponse.MY_QNAME, factory));

            return emptyEnvelope;
        } catch (org.apache.axis2.databinding.ADBException e) {
            throw AxisFault.makeFault(e);
        }
    }

    /**
     * Returns the only field isDcmEnabled reads.
     */
    private java.lang.String getToken(IsDcmEnabled wrappedType) {
        return wrappedType.getToken();

    }

    /**
     * Takes a primitive boolean and sets it as dcmEnabled on a new response bean.
     */
    private IsDcmEnabledResponse wrapIsDcmEnabledResponseDcmEnabled(boolean param) {
        IsDcmEnabledResponse wrappedElement = new IsDcmEnabledResponse();

        wrappedElement.setDcmEnabled(param);

        return wrappedElement;

    }

    /**
     * Returns the factory's default envelope as it is, with nothing added to the body.
     */
    private SOAPEnvelope toEnvelope(SOAPFactory factory) {
        return factory.getDefaultEnvelope();
    }

    /**
     * Turns an element into the bean of the requested class by comparing type against each known
     * class in turn and returning the first match parsed by that class's Factory. Any exception
     * from parsing is rethrown as AxisFault. If type matches none of the checks, null is returned.
     */
    private Object fromOM(
            org.apache.axiom.om.OMElement param,
            Class type,
            java.util.Map extraNamespaces) throws org.apache.axis2.AxisFault {

        try {

            // The first check covers GetRelatedFrom. getXMLStreamReaderWithoutCaching reads the
            // element as a stream without building its object tree, so the parser consumes the
            // content directly.
            if (GetRelatedFrom.class.equals(type)) {

                return GetRelatedFrom.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetRelatedFromResponse.class.equals(type)) {

                return GetRelatedFromResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            // The RunQuery request used by the runQuery branch is parsed here.
            if (RunQuery.class.equals(type)) {

                return RunQuery.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (RunQueryResponse.class.equals(type)) {

                return RunQueryResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            // Fault message classes are parsed by the same Factory.parse route as the requests and
            // responses.
            if (com.torlavex.cs.webservices.types.SyntaxFault.class.equals(type)) {

                return com.torlavex.cs.webservices.types.SyntaxFault.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetReportUrl.class.equals(type)) {

                return GetReportUrl.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetReportUrlResponse.class.equals(type)) {

                return GetReportUrlResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (Transition.class.equals(type)) {

                return Transition.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (TransitionResponse.class.equals(type)) {

                return TransitionResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (com.torlavex.cs.webservices.types.ModifyFault.class.equals(type)) {

                return com.torlavex.cs.webservices.types.ModifyFault.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (Unrelate.class.equals(type)) {

                return Unrelate.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (UnrelateResponse.class.equals(type)) {

                return UnrelateResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (com.torlavex.cs.webservices.types.ModifyFault.class.equals(type)) {

                return com.torlavex.cs.webservices.types.ModifyFault.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetReportDefs.class.equals(type)) {

                return GetReportDefs.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetReportDefsResponse.class.equals(type)) {

                return GetReportDefsResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetDcmId.class.equals(type)) {

                return GetDcmId.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetDcmIdResponse.class.equals(type)) {

                return GetDcmIdResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (com.torlavex.cs.webservices.types.DcmNotEnabledFault.class.equals(type)) {

                return com.torlavex.cs.webservices.types.DcmNotEnabledFault.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            // The Logout request, parsed for the logout branch.
            if (Logout.class.equals(type)) {

                return Logout.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (LogoutResponse.class.equals(type)) {

                return LogoutResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetRelatedTo.class.equals(type)) {

                return GetRelatedTo.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetRelatedToResponse.class.equals(type)) {

                return GetRelatedToResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            // GetLoginInfo is parsed even though the getLoginInfo branch reads nothing from it, so
            // its shape must still be valid.
            if (GetLoginInfo.class.equals(type)) {

                return GetLoginInfo.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetLoginInfoResponse.class.equals(type)) {

                return GetLoginInfoResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            // UploadAttachment is parsed here, including the field that becomes the attachment
            // DataHandler.
            if (UploadAttachment.class.equals(type)) {

                return UploadAttachment.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (UploadAttachmentResponse.class.equals(type)) {

                return UploadAttachmentResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (com.torlavex.cs.webservices.types.CreateFault.class.equals(type)) {

                return com.torlavex.cs.webservices.types.CreateFault.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetDcmDelimiter.class.equals(type)) {

                return GetDcmDelimiter.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetDcmDelimiterResponse.class.equals(type)) {

                return GetDcmDelimiterResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (com.torlavex.cs.webservices.types.DcmNotEnabledFault.class.equals(type)) {

                return com.torlavex.cs.webservices.types.DcmNotEnabledFault.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (Query.class.equals(type)) {

                return Query.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (QueryResponse.class.equals(type)) {

                return QueryResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (com.torlavex.cs.webservices.types.SyntaxFault.class.equals(type)) {

                return com.torlavex.cs.webservices.types.SyntaxFault.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetStateDefsForLifecycle.class.equals(type)) {

                return GetStateDefsForLifecycle.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetStateDefsForLifecycleResponse.class.equals(type)) {

                return GetStateDefsForLifecycleResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (com.torlavex.cs.webservices.types.NoMatchFault.class.equals(type)) {

                return com.torlavex.cs.webservices.types.NoMatchFault.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetRequiredAttributesForTransition.class.equals(type)) {

                return GetRequiredAttributesForTransition.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetRequiredAttributesForTransitionResponse.class.equals(type)) {

                return GetRequiredAttributesForTransitionResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (com.torlavex.cs.webservices.types.NoMatchFault.class.equals(type)) {

                return com.torlavex.cs.webservices.types.NoMatchFault.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetAllSubmitDetails.class.equals(type)) {

                return GetAllSubmitDetails.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetAllSubmitDetailsResponse.class.equals(type)) {

                return GetAllSubmitDetailsResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetAttributeDefs.class.equals(type)) {

                return GetAttributeDefs.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetAttributeDefsResponse.class.equals(type)) {

                return GetAttributeDefsResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetQueryDefs.class.equals(type)) {

                return GetQueryDefs.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetQueryDefsResponse.class.equals(type)) {

                return GetQueryDefsResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (AssociateTask.class.equals(type)) {

                return AssociateTask.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (AssociateTaskResponse.class.equals(type)) {

                return AssociateTaskResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (com.torlavex.cs.webservices.types.ModifyFault.class.equals(type)) {

                return com.torlavex.cs.webservices.types.ModifyFault.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (SyncDatabase.class.equals(type)) {

                return SyncDatabase.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (SyncDatabaseResponse.class.equals(type)) {

                return SyncDatabaseResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetAssociatedTasks.class.equals(type)) {

                return GetAssociatedTasks.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetAssociatedTaskResponse.class.equals(type)) {

                return GetAssociatedTaskResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetShowUrl.class.equals(type)) {

                return GetShowUrl.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetUrlResponse.class.equals(type)) {

                return GetUrlResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (com.torlavex.cs.webservices.types.UrlFault.class.equals(type)) {

                return com.torlavex.cs.webservices.types.UrlFault.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (DownloadAttachment.class.equals(type)) {

                return DownloadAttachment.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (DownloadAttachmentResponse.class.equals(type)) {

                return DownloadAttachmentResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (SetAttributes.class.equals(type)) {

                return SetAttributes.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (SetAttributesResponse.class.equals(type)) {

                return SetAttributesResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (com.torlavex.cs.webservices.types.PartialModifyFault.class.equals(type)) {

                return com.torlavex.cs.webservices.types.PartialModifyFault.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (com.torlavex.cs.webservices.types.ModifyFault.class.equals(type)) {

                return com.torlavex.cs.webservices.types.ModifyFault.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetValueListboxEntries.class.equals(type)) {

                return GetValueListboxEntries.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetValueListboxEntriesResponse.class.equals(type)) {

                return GetValueListboxEntriesResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (com.torlavex.cs.webservices.types.NoMatchFault.class.equals(type)) {

                return com.torlavex.cs.webservices.types.NoMatchFault.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetTokenlessShowFormUrl.class.equals(type)) {

                return GetTokenlessShowFormUrl.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetTokenlessShowFormUrlResponse.class.equals(type)) {

                return GetTokenlessShowFormUrlResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (Submit.class.equals(type)) {

                return Submit.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (SubmitResponse.class.equals(type)) {

                return SubmitResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (com.torlavex.cs.webservices.types.CreateFault.class.equals(type)) {

                return com.torlavex.cs.webservices.types.CreateFault.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetNextStates.class.equals(type)) {

                return GetNextStates.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetNextStatesResponse.class.equals(type)) {

                return GetNextStatesResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (AddAdminNotes.class.equals(type)) {

                return AddAdminNotes.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (AddAdminNotesResponse.class.equals(type)) {

                return AddAdminNotesResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (com.torlavex.cs.webservices.types.ModifyFault.class.equals(type)) {

                return com.torlavex.cs.webservices.types.ModifyFault.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (DisassociateTask.class.equals(type)) {

                return DisassociateTask.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (DisassociateTaskResponse.class.equals(type)) {

                return DisassociateTaskResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (com.torlavex.cs.webservices.types.ModifyFault.class.equals(type)) {

                return com.torlavex.cs.webservices.types.ModifyFault.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetAllStateDefs.class.equals(type)) {

                return GetAllStateDefs.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetAllStateDefsResponse.class.equals(type)) {

                return GetAllStateDefsResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetQueryBuilderUrl.class.equals(type)) {

                return GetQueryBuilderUrl.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetQueryBuilderUrlResponse.class.equals(type)) {

                return GetQueryBuilderUrlResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetAttributes.class.equals(type)) {

                return GetAttributes.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetAttributesResponse.class.equals(type)) {

                return GetAttributesResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetTransitionLog.class.equals(type)) {

                return GetTransitionLog.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetTransitionLogResponse.class.equals(type)) {

                return GetTransitionLogResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (Relate.class.equals(type)) {

                return Relate.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (RelateResponse.class.equals(type)) {

                return RelateResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (com.torlavex.cs.webservices.types.ModifyFault.class.equals(type)) {

                return com.torlavex.cs.webservices.types.ModifyFault.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (ListAttachments.class.equals(type)) {

                return ListAttachments.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (ListAttachmentsResponse.class.equals(type)) {

                return ListAttachmentsResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetSubmitUrl.class.equals(type)) {

                return GetSubmitUrl.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetUrlResponse.class.equals(type)) {

                return GetUrlResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (com.torlavex.cs.webservices.types.UrlFault.class.equals(type)) {

                return com.torlavex.cs.webservices.types.UrlFault.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetListboxEntries.class.equals(type)) {

                return GetListboxEntries.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetListboxEntriesResponse.class.equals(type)) {

                return GetListboxEntriesResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (com.torlavex.cs.webservices.types.NoMatchFault.class.equals(type)) {

                return com.torlavex.cs.webservices.types.NoMatchFault.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (DeleteQuery.class.equals(type)) {

                return DeleteQuery.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (DeleteQueryResponse.class.equals(type)) {

                return DeleteQueryResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (com.torlavex.cs.webservices.types.ModifyFault.class.equals(type)) {

                return com.torlavex.cs.webservices.types.ModifyFault.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetLifecycles.class.equals(type)) {

                return GetLifecycles.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetLifecyclesResponse.class.equals(type)) {

                return GetLifecyclesResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            // SsoLogin is matched here for the ssoLogin branch.
            if (SsoLogin.class.equals(type)) {

                return SsoLogin.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (LoginResponse.class.equals(type)) {

                return LoginResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (com.torlavex.cs.webservices.types.SsoTokenFault.class.equals(type)) {

                return com.torlavex.cs.webservices.types.SsoTokenFault.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (com.torlavex.cs.webservices.types.LoginFault.class.equals(type)) {

                return com.torlavex.cs.webservices.types.LoginFault.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetRequiredAttributesForSubmit.class.equals(type)) {

                return GetRequiredAttributesForSubmit.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetRequiredAttributesForSubmitResponse.class.equals(type)) {

                return GetRequiredAttributesForSubmitResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (com.torlavex.cs.webservices.types.NoMatchFault.class.equals(type)) {

                return com.torlavex.cs.webservices.types.NoMatchFault.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetSubmitStatesForLifecycle.class.equals(type)) {

                return GetSubmitStatesForLifecycle.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetSubmitStatesForLifecycleResponse.class.equals(type)) {

                return GetSubmitStatesForLifecycleResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (com.torlavex.cs.webservices.types.NoMatchFault.class.equals(type)) {

                return com.torlavex.cs.webservices.types.NoMatchFault.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (CreateAssociatedTask.class.equals(type)) {

                return CreateAssociatedTask.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (CreateAssociatedTaskResponse.class.equals(type)) {

                return CreateAssociatedTaskResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (com.torlavex.cs.webservices.types.CreateFault.class.equals(type)) {

                return com.torlavex.cs.webservices.types.CreateFault.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetAllSubmitStates.class.equals(type)) {

                return GetAllSubmitStates.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetAllSubmitStatesResponse.class.equals(type)) {

                return GetAllSubmitStatesResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetAttachmentLink.class.equals(type)) {

                return GetAttachmentLink.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetAttachmentLinkResponse.class.equals(type)) {

                return GetAttachmentLinkResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetListboxDefaultValue.class.equals(type)) {

                return GetListboxDefaultValue.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetListboxDefaultValueResponse.class.equals(type)) {

                return GetListboxDefaultValueResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetTransitionUrl.class.equals(type)) {

                return GetTransitionUrl.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (GetTransitionUrlResponse.class.equals(type)) {

                return GetTransitionUrlResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            // The Login request for the login branch.
            if (Login.class.equals(type)) {

                return Login.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (LoginResponse.class.equals(type)) {

                return LoginResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (com.torlavex.cs.webservices.types.LoginFault.class.equals(type)) {

                return com.torlavex.cs.webservices.types.LoginFault.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (SetTaskAttributes.class.equals(type)) {

                return SetTaskAttributes.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (SetTaskAttributesResponse.class.equals(type)) {

                return SetTaskAttributesResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (com.torlavex.cs.webservices.types.ModifyFault.class.equals(type)) {

                return com.torlavex.cs.webservices.types.ModifyFault.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (DeleteAttachment.class.equals(type)) {

                return DeleteAttachment.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (DeleteAttachmentResponse.class.equals(type)) {

                return DeleteAttachmentResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (com.torlavex.cs.webservices.types.ModifyFault.class.equals(type)) {

                return com.torlavex.cs.webservices.types.ModifyFault.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            // IsDcmEnabled is the last request class in the chain.
            if (IsDcmEnabled.class.equals(type)) {

                return IsDcmEnabled.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

            if (IsDcmEnabledResponse.class.equals(type)) {

                return IsDcmEnabledResponse.Factory.parse(param.getXMLStreamReaderWithoutCaching());

            }

        } catch (Exception e) {
            // Covers any Exception from the parsers, for example a stream or content error, and
            // rethrows it as AxisFault so that invokeBusinessLogic's generic handler receives it.
            throw org.apache.axis2.AxisFault.makeFault(e);
        }
        // Reached only when no check matched. The caller's cast then yields null, and the next
        // getter call on it would throw.
        return null;
    }

    // collects the prefix-to-URI mappings of all namespaces declared on the envelope
    private java.util.Map getEnvelopeNamespaces(org.apache.axiom.soap.SOAPEnvelope env) {

        // A new map per call; the keys are prefixes and the values are namespace URIs.
        java.util.Map returnMap = new java.util.HashMap();
        // getAllDeclaredNamespaces lists only the declarations on the envelope element itself, not
        // those made on the header or the body.
        java.util.Iterator namespaceIterator = env.getAllDeclaredNamespaces();
        while (namespaceIterator.hasNext()) {
            org.apache.axiom.om.OMNamespace ns = (org.apache.axiom.om.OMNamespace) namespaceIterator.next();
            // HashMap.put replaces an existing entry, so if two declarations share a prefix the
            // one iterated last wins.
            returnMap.put(ns.getPrefix(), ns.getNamespaceURI());
        }
        return returnMap;
    }

    /**
     * Builds a plain AxisFault from a domain fault, keeping its message and, if set, its cause.
     * For an exception whose message is "bad state" and whose cause is an IOException, the result
     * is AxisFault("bad state", cause); without a cause only the message is copied.
     */
    private org.apache.axis2.AxisFault createAxisFault(java.lang.Exception e) {
        org.apache.axis2.AxisFault f;
        Throwable cause = e.getCause();
        // The two-argument constructor is used only when a cause exists, so a fault without one is
        // not given a null cause.
        if (cause != null) {
            f = new org.apache.axis2.AxisFault(e.getMessage(), cause);
        } else {
            f = new org.apache.axis2.AxisFault(e.getMessage());
        }

        return f;
    }

}
