/*
 * Immutable record of one failed relate, holding the CR id, the cvid and the error message given
 * at construction; BulkRelateSummary creates and collects these.
 */
package com.torlavex.cs.bulk;

public class BulkRelateFailure {
    private String crid;
    private String cvid;
    private String errorMessage;

    public BulkRelateFailure(String crid, String cvid, String errorMessage) {
        this.crid = crid;
        this.cvid = cvid;
        this.errorMessage = errorMessage;
    }

    public String getCrid() {
        return crid;
    }

    public String getCvid() {
        return cvid;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
