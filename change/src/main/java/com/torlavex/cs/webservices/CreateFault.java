/*
 * Checked exception that can carry a typed CreateFault payload from the types package next to its
 * message and cause.
 */
package com.torlavex.cs.webservices;

public class CreateFault extends java.lang.Exception {
    /**
     * This stays null unless setFaultMessage is called; no constructor sets it.
     */
    private com.torlavex.cs.webservices.types.CreateFault faultMessage;

    public CreateFault() {
        super("CreateFault");
    }

    public CreateFault(java.lang.String s) {
        super(s);
    }

    public CreateFault(java.lang.String s, java.lang.Throwable ex) {
        super(s, ex);
    }

    public void setFaultMessage(com.torlavex.cs.webservices.types.CreateFault msg) {
        faultMessage = msg;
    }

    public com.torlavex.cs.webservices.types.CreateFault getFaultMessage() {
        return faultMessage;
    }
}
