/*
 * Entry point for upgrading a process definition DOM in place: each call builds a fresh
 * ProcessUpgrader50 over the document and passes along the warnings object given at construction.
 */
package com.torlavex.cs.process;

import org.w3c.dom.Document;

class ProcessUpgrader {
    public static final String SCCS_ID =
        "@(#) %full_filespec: ProcessUpgrader.java,2:java:W#1 %";

    private final ProcessUpgradeWarnings warnings;


    public ProcessUpgrader(ProcessUpgradeWarnings warnings) {
        this.warnings = warnings;
    }


    public void upgradeProcess(Document processDoc) {
        ProcessUpgrader50 upgrader = new ProcessUpgrader50(processDoc, this.warnings);
        upgrader.upgradeTo50();
    }
}
