/*
 * Immutable result of fetching an attachment: the temporary file holding its content, the name to
 * show, its object type, and whether the content came from the CM cache.
 * AttachmentService.cacheAttachment returns it as produced by ChangeApi.getAttachment.
 */
package com.torlavex.cs;

import java.io.File;

public class CachedDownload {
    public static final String SCCS_ID = "@(#) %full_filespec: CachedDownload.java,3:java:W#1 %";

    private final String displayName;

    private final String objectType;

    private final File tempFile;

    private final boolean isFromCmCache;

    public CachedDownload(String displayName, String objectType, File tempFile, boolean isFromCmCache) {
        this.displayName = displayName;
        this.objectType = objectType;
        this.tempFile = tempFile;
        this.isFromCmCache = isFromCmCache;
    }

    public String getDisplayName() {
        return this.displayName;
    }

    public String getObjectType() {
        return this.objectType;
    }

    public File getTempFile() {
        return this.tempFile;
    }

    public boolean isFromCmCache() {
        return this.isFromCmCache;
    }
}
