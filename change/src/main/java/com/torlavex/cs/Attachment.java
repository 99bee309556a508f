/*
 * Immutable value for one attachment: its id, display name, description and date, filled by
 * AttachmentService.listAttachments from each related record's cvid, attachment_name, comment and
 * create_time attributes.
 */
package com.torlavex.cs;

import java.util.Date;

public class Attachment {
    public static final String SCCS_ID = "@(#) %full_filespec: Attachment.java,2:java:W#1 %";

    private final String id;

    private final String name;

    private final String description;

    /**
     * The Date is stored and returned as given, without a copy.
     */
    private final Date attachmentDate;

    public Date getAttachmentDate() {
        return this.attachmentDate;
    }

    public String getDescription() {
        return this.description;
    }

    public String getId() {
        return this.id;
    }

    public String getName() {
        return this.name;
    }

    public Attachment(String _id, String _name, String _description, Date _attachmentDate) {
        this.id = _id;
        this.name = _name;
        this.description = _description;
        this.attachmentDate = _attachmentDate;
    }
}
