/*
 * Holds the outcome of a registration attempt: an error message that starts as an empty string and
 * an encoding-mismatch flag that starts false. The central and remote server names are not stored.
 * Each name getter reads current system data or the remote configuration singleton when called,
 * and the central name falls back to an empty string when no cluster info exists.
 */
package com.torlavex.cs.internal.services;

import com.torlavex.cs.config.RemoteServerConfiguration;
import com.torlavex.cs.util.PTUtility;

public class RegistrationResult {
    private String errorMessage = "";
    private boolean isRemoteCentralEncodingMismatch = false;
    
    public String getErrorMessage() {
        return errorMessage;
    }
    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
    
    public String getCentralServerName() {
        return PTUtility.getSystemData().getClusterInfo() != null ? 
                PTUtility.getSystemData().getClusterInfo().getCentralServerName() : "";
    }
    
    public String getRemoteServerName() {
        return RemoteServerConfiguration.getInstance().getServerName();
    }
    
    public boolean isRemoteCentralEncodingMismatch() {
        return isRemoteCentralEncodingMismatch;
    }
    public void setRemoteCentralEncodingMismatch(boolean isRemoteCentralEncodingMismatch) {
        this.isRemoteCentralEncodingMismatch = isRemoteCentralEncodingMismatch;
    }
}
