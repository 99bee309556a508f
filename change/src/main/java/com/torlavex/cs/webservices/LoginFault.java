/*
 * Checked exception carrying an optional typed LoginFault payload next to its message and cause.
 */
package com.torlavex.cs.webservices;

public class LoginFault extends java.lang.Exception {

    /**
     * This is null until setFaultMessage is called, since no constructor assigns it.
     */
    private com.torlavex.cs.webservices.types.LoginFault faultMessage;

    public LoginFault() {
        super("LoginFault");
    }

    public LoginFault(java.lang.String s) {
        super(s);
    }

    public LoginFault(java.lang.String s, java.lang.Throwable ex) {
        super(s, ex);
    }

    public void setFaultMessage(com.torlavex.cs.webservices.types.LoginFault msg) {
        faultMessage = msg;
    }

    public com.torlavex.cs.webservices.types.LoginFault getFaultMessage() {
        return faultMessage;
    }
}
