/*
 * Checked exception whose typed ModifyFault payload is attached separately from its message and
 * cause.
 */
package com.torlavex.cs.webservices;

public class ModifyFault extends java.lang.Exception {

    /**
     * This remains null unless setFaultMessage is called after construction.
     */
    private com.torlavex.cs.webservices.types.ModifyFault faultMessage;

    public ModifyFault() {
        super("ModifyFault");
    }

    public ModifyFault(java.lang.String s) {
        super(s);
    }

    public ModifyFault(java.lang.String s, java.lang.Throwable ex) {
        super(s, ex);
    }

    public void setFaultMessage(com.torlavex.cs.webservices.types.ModifyFault msg) {
        faultMessage = msg;
    }

    public com.torlavex.cs.webservices.types.ModifyFault getFaultMessage() {
        return faultMessage;
    }
}
