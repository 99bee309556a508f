/*
 * Checked exception that pairs a message and optional cause with a typed DcmNotEnabledFault
 * payload.
 */
package com.torlavex.cs.webservices;

public class DcmNotEnabledFault extends java.lang.Exception {

    /**
     * No constructor fills this field, so getFaultMessage returns null until setFaultMessage runs.
     */
    private com.torlavex.cs.webservices.types.DcmNotEnabledFault faultMessage;

    public DcmNotEnabledFault() {
        super("DcmNotEnabledFault");
    }

    public DcmNotEnabledFault(java.lang.String s) {
        super(s);
    }

    public DcmNotEnabledFault(java.lang.String s, java.lang.Throwable ex) {
        super(s, ex);
    }

    public void setFaultMessage(com.torlavex.cs.webservices.types.DcmNotEnabledFault msg) {
        faultMessage = msg;
    }

    public com.torlavex.cs.webservices.types.DcmNotEnabledFault getFaultMessage() {
        return faultMessage;
    }
}
