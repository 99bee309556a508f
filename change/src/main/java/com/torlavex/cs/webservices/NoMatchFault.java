/*
 * Checked exception that holds an optional typed NoMatchFault payload in addition to its message
 * and cause.
 */
package com.torlavex.cs.webservices;

public class NoMatchFault extends java.lang.Exception {

    /**
     * None of the constructors set this field, so it starts null.
     */
    private com.torlavex.cs.webservices.types.NoMatchFault faultMessage;

    public NoMatchFault() {
        super("NoMatchFault");
    }

    public NoMatchFault(java.lang.String s) {
        super(s);
    }

    public NoMatchFault(java.lang.String s, java.lang.Throwable ex) {
        super(s, ex);
    }

    public void setFaultMessage(com.torlavex.cs.webservices.types.NoMatchFault msg) {
        faultMessage = msg;
    }

    public com.torlavex.cs.webservices.types.NoMatchFault getFaultMessage() {
        return faultMessage;
    }
}
