/*
 * Serializable holder of five string facts about a CM session: database, creation date, host
 * address, host name and session id. The fields are set and read only through plain setters and
 * getters, with no checks, and toString prints them all.
 */
package com.torlavex.cs.util;

import java.io.Serializable;

public class CmSessionObject implements Serializable {

    public void setDatabase(String value) {
        this.database = value;
    }

    public void setCreationDate(String value) {
        this.creationDate = value;
    }

    public void setHostAddress(String value) {
        this.hostAddress = value;
    }

    public void setHostName(String value) {
        this.hostName = value;
    }

    public void setSessionId(String value) {
        this.sessionId = value;
    }

    public String getCreationDate() {
        return creationDate;
    }

    public String getHostAddress() {
        return hostAddress;
    }

    public String getHostName() {
        return hostName;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getDatabase() {
        return database;
    }

    public String toString() {
        String database    = "Database =" + getDatabase();
        String date        = "\nCreation Date =" + getCreationDate();
        String hostAddress = "\nHost Address =" + getHostAddress();
        String hostName    = "\nHost Name =" + getHostName();
        String sessionId   = "\nSession Id =" + getSessionId();

        // Each field after the first starts on a new line, and a field that was never set prints
        // as "null".
        return (database + date + hostAddress + hostName + sessionId);
    }

    private String database;
    private String creationDate;
    private String hostAddress;
    private String hostName;
    private String sessionId;
}
