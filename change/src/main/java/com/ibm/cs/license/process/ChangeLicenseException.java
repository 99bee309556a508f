/*
 * Checked exception that carries only a message for license-process failures.
 */
package com.ibm.cs.license.process;

class ChangeLicenseException extends Exception {

    private static final long serialVersionUID = 1L;

    public ChangeLicenseException(String msg){
        super(msg);
    }
}
