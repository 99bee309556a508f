/*
 * Serializable holder that BulkModifySummary fills and puts into the Velocity context as
 * "summary": the number of fully modified CRs plus lists of ModifyErrorBean entries. Errors hold
 * CRs that failed outright, and warnings hold partly modified CRs.
 */
package com.torlavex.cs.bulk;

import java.io.Serializable;
import java.util.List;

public class BulkSummaryBean implements Serializable {

    /** @sccs_id @(#) %full_filespec: BulkSummaryBean.java-1:java:W#1 % */
    public static final String SCCS_ID = "@(#) %full_filespec: BulkSummaryBean.java-1:java:W#1 %";
    
    public static final long serialVersionUID = 1l;

    private int successCount;
    private List errors;
    private List warnings;
    
    public List getErrors() {
        return errors;
    }
    public void setErrors(List errors) {
        this.errors = errors;
    }
    public int getSuccessCount() {
        return successCount;
    }
    public void setSuccessCount(int successCount) {
        this.successCount = successCount;
    }
    public List getWarnings() {
        return warnings;
    }
    public void setWarnings(List warnings) {
        this.warnings = warnings;
    }   
}
