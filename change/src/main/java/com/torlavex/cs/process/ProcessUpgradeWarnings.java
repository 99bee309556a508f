/*
 * Collects trelation names in insertion order, keeping duplicates, and hands out copies of the
 * list, so later additions or caller edits never affect a list already returned.
 */
package com.torlavex.cs.process;

import java.util.ArrayList;
import java.util.List;

class ProcessUpgradeWarnings {
    public static final String SCCS_ID =
        "@(#) %full_filespec: ProcessUpgradeWarnings.java,1:java:W#1 %";

    private final List<String> trelationWarnings = new ArrayList<String>();


    public void addTrelationWarning(String name) {
        this.trelationWarnings.add(name);
    }


    public List<String> getTrelationWarnings() {
        return new ArrayList<String>(this.trelationWarnings);
    }
}
