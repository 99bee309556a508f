/*
 * Attaches files to change requests, links existing attachments to them, and lists, downloads and
 * removes attachments, checking group security before acting. Operations that call ChangeApi or
 * RelationApi create a PTError, hand it to those APIs, and after each call turn a fatal error into
 * a ChangeRuntimeException through throwOnFatalError. Before a write, the change request must be
 * writable. Before a download, every related parent request and the attachment itself must be
 * readable. Parent lookups go through getParentChangeRequests, which first confirms that the
 * attachment has a name and then follows the has_<process> relation back to change requests.
 */
package com.torlavex.cs;

import com.torlavex.cs.api.ChangeRequest;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.internal.api.TypeConverter;
import com.torlavex.cs.scripting.GroupSecurity;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import javax.management.relation.RelationNotFoundException;

import org.apache.log4j.Logger;

public class AttachmentService {
    public static final String SCCS_ID = "@(#) %full_filespec: AttachmentService.java,17:java:W#1 %";

    static final Logger log = Logger.getLogger(AttachmentService.class);

    /**
     * Keys under which the optional editor and reader lists are added to the attribute table sent
     * by addAttachment.
     */
    public static final String EDITORS = "attachment_editors";

    public static final String READERS = "attachment_readers";

    public static final String ui_ATTACHMENT_EDITORS = "_ATTACHMENT_EDITORS";

    public static final String ui_ATTACHMENT_READERS = "_ATTACHMENT_READERS";

    /**
     * Only fatal errors throw; a non-fatal PTError is left as is and the operation continues.
     */
    private static void throwOnFatalError(PTError error) throws ChangeRuntimeException {
        if (error.isFatalError()) {
            throw new ChangeRuntimeException(error.getMessage());
        }
    }

    /**
     * Same as addAttachment with the relation name fixed to attachment and no reader or editor
     * lists.
     */
    public void attachFile(UserInfo user, File file, String name, String fid, String description) {
        addAttachment(user, fid, file, name, "attachment", description);
    }

    public void addAttachment(UserInfo user, String fid, File file, String name, String rel_name,
            String description) {
        addAttachment(user, fid, file, name, rel_name, description, null, null);
    }

    /**
     * Creates the attachment object from the file, then relates it to the change request in a
     * separate call, so a failure in the relation step throws after setAttachment has already
     * returned a cvid.
     */
    public void addAttachment(UserInfo user, String fid, File file, String name, String rel_name,
            String description, String readers, String editors) {
        PTError error = new PTError();
        ChangeApi api = new ChangeApi(error);
        String cvid = null;

        throwIfCrNotWritable(user, fid);

        // Only the file's base name goes into source; description, readers and editors are left
        // out of the table when null instead of being sent empty.
        Hashtable<String, String> ht = new Hashtable<String, String>();
        ht.put("problem_number", fid);
        ht.put("attachment_name", name);
        ht.put("source", file.getName());
        ht.put("relation_name", rel_name);
        ht.put("object_web_type", "BINARY");
        if (description != null) {
            ht.put("comment", description);
        }
        if (readers != null) {
            ht.put(READERS, readers);
        }
        if (editors != null) {
            ht.put(EDITORS, editors);
        }

        try {
            cvid = api.setAttachment(user.getToken(), ht, true);
            throwOnFatalError(error);
            // A null cvid without a fatal error still counts as failure, because the relation step
            // below needs it.
            if (cvid == null) {
                throw new ChangeRuntimeException(PTUtility.getStringProvider().getResourceString(
                "java0195"));
            }
        } catch (CcmApiException e2) {
            throw new ChangeRuntimeException(e2);
        }

        new RelationApi(error).ccmCreateAttachmentRelation(user.getToken(), rel_name, fid, cvid,
                true, false);
        throwOnFatalError(error);
    }

    /**
     * Links an existing attachment record to a change request. Write access to the request is
     * checked first, then cvid is parsed, so a non-numeric cvid throws NumberFormatException only
     * after that check, and then read access to the attachment is required.
     */
    public void addAttachment(UserInfo user, String fid, String cvid) {
        PTError error = new PTError();
        ChangeApi api = new ChangeApi(error);

        throwIfCrNotWritable(user, fid);
        throwIfAttachmentNotReadable(user, Integer.parseInt(cvid), api);

        new RelationApi(error).ccmCreateAttachmentRelation(user.getToken(), "attachment", fid, cvid,
                true, false);
        throwOnFatalError(error);
    }

    public void unrelateAttachment(UserInfo user, String fid, String cvid) {
        PTError error = new PTError();
        ChangeApi api = new ChangeApi(error);
        int attachment_cvid = Integer.parseInt(cvid);

        throwIfAttachmentNotWritable(user, attachment_cvid, api);

        ChangeRequest[] parents = null;
        String processName = "attachment";
        try {
            // The lookup also runs doesAttachmentExist, which throws for an attachment without a
            // name; a missing relation is reported as a permission error here.
            parents = getParentChangeRequests(user, attachment_cvid, processName, api);
        } catch (RelationNotFoundException e1) {
            throw new ChangeRuntimeException(PTUtility.getSystemData().getResourceString(
                    "noPermissionAttachmentment"));
        }

        // When this request is the attachment's only parent, the attachment object itself is
        // deleted; otherwise only this request's link is removed and the other parents keep it.
        // Example: parents [12] with fid 12 deletes the object, while parents [12, 15] with fid 12
        // only drops the link to 12.
        if (parents.length == 1 && fid.equals(parents[0].getCrid())) { // delete object...
            throwIfCrNotWritable(user, fid);
            api.ccmDeleteAttachment(user.getToken(), Integer.parseInt(parents[0].getAttribute(
                    "cvid").getStringValue()), attachment_cvid, processName);
            throwOnFatalError(error);
        } else { // delete relation...
            throwIfCrNotWritable(user, fid);
            new RelationApi(error).ccmDeleteProblemObjectRelation(user.getToken(), "attachment", fid, cvid);
            throwOnFatalError(error);
        }
    }

    /**
     * A failed relation lookup returns an empty list rather than throwing, and its error message
     * is only logged at debug level.
     */
    public List<Attachment> listAttachments(UserInfo user, String fid) {
        PTError error = new PTError();
        RelationApi api = new RelationApi(error);

        throwIfCrNotReadable(user, fid);

        // These attribute names are filled for each related attachment and read back by the same
        // names in the loop below.
        FormData tfd = new FormData();
        tfd.addAttribute(new FormAttribute("attachment_name"));
        tfd.addAttribute(new FormAttribute("attachment_size"));
        tfd.addAttribute(new FormAttribute("comment"));
        tfd.addAttribute(new FormAttribute("cvid"));
        tfd.addAttribute(new FormAttribute("create_time"));

        if (!api.lookupProblemToObjectRelationship(user, tfd, "attachment", fid, 999)) {
            log.debug(error.getMessage());
            return Collections.emptyList();
        }

        List<Attachment> attachments = new ArrayList<Attachment>(tfd.size());
        for (FormItem item : Collections.list(tfd.<FormItem>enumValues())) {
            attachments.add(new Attachment(item.getAttribute("cvid").getValue(), item.getAttribute(
                    "attachment_name").getValue(), item.getAttribute("comment").getValue(),
                    item.getAttribute("create_time").getDate()));
        }
        return attachments;
    }

    /**
     * An attachment with no parent change request may still be downloaded, but its own readability
     * is always checked afterwards.
     */
    public CachedDownload cacheAttachment(UserInfo user, int attachmentRecordNumber, String process) {
        PTError error = new PTError();
        ChangeApi api = new ChangeApi(error);

        try {
            ChangeRequest[] parents = getParentChangeRequests(user, attachmentRecordNumber, process, api);
            for (ChangeRequest changeRequest : parents) {
                throwIfCrNotReadable(user, Integer.parseInt(changeRequest.getAttribute("cvid").getStringValue()), api);
            }
        } catch (RelationNotFoundException e1) {
            // ignore, attachments do not need a relation to a CR in order to cache them
        }
        throwIfAttachmentNotReadable(user, attachmentRecordNumber, api);

        CachedDownload cachedDownload;
        try {
            // A null result counts as failure: the backend message goes to the log and the user
            // gets a generic localized message.
            if ((cachedDownload = api.getAttachment(user, String.valueOf(attachmentRecordNumber))) == null) {
                log.warn(api.getPtError().getMessage());
                throw new ChangeRuntimeException(PTUtility.getSystemData().getResourceString(
                        "java0181"));
            }
            return cachedDownload;
        } catch (CcmApiException e) {
            throw new ChangeRuntimeException(e.getMessage());
        }
    }

    /**
     * Needs write access to the attachment and to its first parent, unlinks every other parent,
     * then deletes the attachment through the first parent. Example: parents [A, B, C] removes the
     * links to B and C, then deletes via A's cvid. A fatal error while unlinking stops the loop,
     * and links already removed stay removed.
     */
    public void deleteAttachment(UserInfo user, int attachmentRecordNumber, String process) {
        PTError error = new PTError();
        ChangeApi api = new ChangeApi(error);
        throwIfAttachmentNotWritable(user, attachmentRecordNumber, api);

        ChangeRequest[] parents = null;
        try {
            parents = getParentChangeRequests(user, attachmentRecordNumber, process, api);
        } catch (RelationNotFoundException e1) {
            throw new ChangeRuntimeException(PTUtility.getSystemData().getResourceString(
                    "noPermissionAttachmentment"));
        }
        // parents holds at least one entry here, because getParentChangeRequests throws when it
        // finds none.
        int cvid = Integer.parseInt(parents[0].getAttribute("cvid").getStringValue());
        throwIfCrNotWritable(user, cvid, api);
        // remove the relations from all parents except the first one
        RelationApi relation = new RelationApi(error);
        for (int i = 1; i < parents.length; i++) {
            relation.ccmDeleteProblemObjectRelation(user.getToken(), "attachment", parents[i]
                    .getCrid(), Integer.toString(attachmentRecordNumber));
            throwOnFatalError(error);
        }

        api.ccmDeleteAttachment(user.getToken(), cvid, attachmentRecordNumber, process);
        if (error.isFatalError()) {
            throw new ChangeRuntimeException(error.getMessage());
        }
    }

    /**
     * Does nothing when group security is not active for the user. Otherwise it loads the
     * request's security fields by cvid, and both a failed load and a denied write raise the same
     * permission message.
     */
    private void throwIfCrNotWritable(UserInfo user, int cvid, ChangeApi api) {
        GroupSecurity group_security = new GroupSecurity(user, 0);
        if (group_security.isSecurityActiveForUser()) {
            FormData fd = PTUtility.getCRProcessSecurity().getGroupWriteSecurity();
            fd.addAttribute(new FormAttribute("cvid", String.valueOf(cvid), false));
            // Try to show a problem and its security fields
            if (!api.ccmObjectShow(user, fd)) {
                log.warn("Failed to show problem for write security check.");
                throw new ChangeRuntimeException(PTUtility.getSystemData().getResourceString(
                        "noPermissionAttachmentment"));
            }

            if (!group_security.isObjectWritable(fd)) {
                throw new ChangeRuntimeException(PTUtility.getSystemData().getResourceString(
                        "noPermissionAttachmentment"));
            }
        }
    }

    /**
     * Passes the record number and the api to GroupSecurity instead of loading security fields
     * here as the change request checks do.
     */
    private void throwIfAttachmentNotWritable(UserInfo user, int attachmentRecordNumber,
            ChangeApi api) {
        GroupSecurity group_security = new GroupSecurity(user, 2);
        if (group_security.isSecurityActiveForUser()) {
            if (!group_security.isObjectWritable(String.valueOf(attachmentRecordNumber), api)) {
                throw new ChangeRuntimeException(PTUtility.getSystemData().getResourceString(
                        "noPermissionDeleteAttachment"));
            }
        }
    }

    /**
     * Throws the generic attachment permission message when security is active and the attachment
     * is not readable; it passes silently when security is inactive.
     */
    public void throwIfAttachmentNotReadable(UserInfo user, int cvid, ChangeApi api) {
        GroupSecurity group_security = new GroupSecurity(user, 2);
        if (group_security.isSecurityActiveForUser()) {
            if (!group_security.isObjectReadable(String.valueOf(cvid), api)) {
                throw new ChangeRuntimeException(PTUtility.getSystemData().getResourceString(
                        "noPermissionAttachmentment"));
            }
        }
    }

    /**
     * Loads the same security field set as the write check, then tests readability against it.
     */
    private void throwIfCrNotReadable(UserInfo user, int cvid, ChangeApi api) {
        GroupSecurity group_security = new GroupSecurity(user, 0);
        if (group_security.isSecurityActiveForUser()) {
            FormData fd = PTUtility.getCRProcessSecurity().getGroupWriteSecurity();
            fd.addAttribute(new FormAttribute("cvid", String.valueOf(cvid), false));
            // Try to show a problem and its security fields
            if (!api.ccmObjectShow(user, fd)) {
                log.warn("Failed to show problem for read security check.");
                throw new ChangeRuntimeException(PTUtility.getSystemData()
                        .getResourceString("noPermissionAttachmentment"));
            }
            if (!group_security.isObjectReadable(fd)) {
                throw new ChangeRuntimeException(PTUtility.getSystemData()
                        .getResourceString("noPermissionAttachmentment"));
            }
        }
    }

    /**
     * Treats a record as present only if the backend can show it and its attachment_name is
     * non-empty. A shown record with a blank name raises MissingAttachmentException, and a failed
     * show raises ChangeRuntimeException with the backend's message.
     */
    public void doesAttachmentExist(UserInfo user, int attachmentRecordNumber, String process,
            ChangeApi api) {
        FormData fd = new FormData();
        fd.addAttribute(new FormAttribute("cvid", String.valueOf(attachmentRecordNumber), false));
        fd.addAttribute(new FormAttribute("name"));
        fd.addAttribute(new FormAttribute("cvtype"));
        fd.addAttribute(new FormAttribute("instance"));
        fd.addAttribute(new FormAttribute("version"));
        fd.addAttribute(new FormAttribute("attachment_name"));

        // Try to show the attachment on CCM
        if (api.ccmObjectShow(user, fd)) {
            FormAttribute atr = fd.getAttribute("attachment_name");
            boolean exists = atr != null && atr.getValue() != null && atr.getValue().length() > 0;
            if (!exists) {
                throw new MissingAttachmentException(PTUtility.getSystemData().getResourceString(
                "java0183"));
            }
        } else {
            throw new ChangeRuntimeException(api.getPtError().getMessage());
        }
    }

    /**
     * Follows the has_<process> relation from the attachment back to change requests; for example,
     * process attachment looks up has_attachment. The attribute name list is taken before the
     * lookup and passed to the converter. Zero results throw RelationNotFoundException, which
     * callers either ignore or turn into a permission error.
     */
    private ChangeRequest[] getParentChangeRequests(UserInfo user, int attachmentRecordNumber,
            String process, ChangeApi api) throws RelationNotFoundException {
        // check attachment
        doesAttachmentExist(user, attachmentRecordNumber, process, api);
        FormData fd = new FormData();
        fd.addAttribute(new FormAttribute("cvid", false));
        fd.addAttribute(new FormAttribute("problem_number", false));
        List<String> list = fd.getAttributeNameList();
        PTError error = new PTError();

        RelationApi relation = new RelationApi(error);
        relation.lookupObjectToProblemRelationship(user, fd, "has_" + process, Integer.toString(attachmentRecordNumber), 999);

        ChangeRequest[] parents = TypeConverter.convertFormDataToChangeRequests(ServiceLocator
                .processService().getProcess(), fd, list);
        if (parents.length == 0) {
            throw new RelationNotFoundException("No related change requests found.");
        }
        return parents;

    }

    /**
     * Checks by change request id through isCRReadable and throws ChangeSecurityException with a
     * not-found message, so an unreadable request is reported as if it did not exist.
     */
    private static void throwIfCrNotReadable(UserInfo user, String fid) {
        GroupSecurity groupSecurity = new GroupSecurity(user, 0);
        if (!groupSecurity.isCRReadable(fid, new PTError())) {
            throw new ChangeSecurityException(PTUtility.getStringProvider().getResourceString(
                    "changeRequestXNotFound", fid));
        }
    }

    /**
     * Checks by change request id through isCRWritable; a refusal throws ChangeSecurityException
     * naming the request.
     */
    private static void throwIfCrNotWritable(UserInfo user, String fid) {
        GroupSecurity groupSecurity = new GroupSecurity(user, 0);
        if (!groupSecurity.isCRWritable(fid, new PTError())) {
            throw new ChangeSecurityException(PTUtility.getStringProvider().getResourceString(
                    "aclPreventedWriteCrX", fid));
        }
    }

}
