/*
 * Counts the outcomes of a bulk relate: each successful CR id goes into one list and each failure
 * becomes a BulkRelateFailure in another, and both lists keep the order in which entries were
 * added.
 */
package com.torlavex.cs.bulk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BulkRelateSummary {

    private List<String> successfulModifications = new ArrayList<String>();
    private List<BulkRelateFailure> failedModifications = new ArrayList<BulkRelateFailure>();


    public void addSuccessful(String crid) {
        this.successfulModifications.add(crid);
    }

    /**
     * Returns a read-only view rather than a copy, so later calls to addSuccessful are visible
     * through it.
     */
    public List<String> getSuccessful() {
        return Collections.unmodifiableList(this.successfulModifications);
    }
    
    public int getNumberSuccessful() {
        return this.successfulModifications.size();
    }

    public void addFailed(String crid, String cvid, String errorMessage) {
        this.failedModifications.add(new BulkRelateFailure(crid, cvid, errorMessage));
    }

    public List<BulkRelateFailure> getFailed() {
        return Collections.unmodifiableList(this.failedModifications);
    }

    public int getNumberFailed() {
        return this.failedModifications.size();
    }

    /**
     * Every added entry counts once, duplicates included.
     */
    public int getTotalProcessed() {
        return this.successfulModifications.size() + this.failedModifications.size();
    }    
}
