/*
 * Checked exception that bundles a typed PartialModifyFault payload, set after construction, with
 * a message and cause.
 */
package com.torlavex.cs.webservices;

public class PartialModifyFault extends java.lang.Exception {

    /**
     * This is null until setFaultMessage assigns it; the constructors only pass message and cause
     * to Exception.
     */
    private com.torlavex.cs.webservices.types.PartialModifyFault faultMessage;

    public PartialModifyFault() {
        super("PartialModifyFault");
    }

    public PartialModifyFault(java.lang.String s) {
        super(s);
    }

    public PartialModifyFault(java.lang.String s, java.lang.Throwable ex) {
        super(s, ex);
    }

    public void setFaultMessage(com.torlavex.cs.webservices.types.PartialModifyFault msg) {
        faultMessage = msg;
    }

    public com.torlavex.cs.webservices.types.PartialModifyFault getFaultMessage() {
        return faultMessage;
    }
}
