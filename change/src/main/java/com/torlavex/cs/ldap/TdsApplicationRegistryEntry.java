package com.torlavex.cs.ldap;

/**
 * TdsApplicationRegistryEntry. This is an entry that holds information about a CR database connection, 
 * that will be registered or unregistered with TDS. Used in relation to TdsApplicationRegistry.
 * 
 * 
 */
public class TdsApplicationRegistryEntry {

    /**
     * For example, a CCDBPath.
     */
    private String databaseName;
    
    /**
     * For example, a label in the dropdown for the CM login page.
     */
    private String databaseAlias;
    
    /**
     * Set to true when this entry is successfully registered with TDS.
     */
    private boolean isRegistered;
    
    /**
     * Set to true when the database is registered in TDS by another web service instance.
     */
    private boolean isRegisteredByAnother;
    
    /**
     * Whether the entry was modified, specifically if the alias was modified. 
     */
    private boolean isModified;
    
    
    /**
     * Whether to unregister this entry from TDS.
     */
    private boolean isDeleted;
    
    /**
     * Repository ID 
     */
    private String databaseId;


    /**
     * Constructor.
     * 
     * @param databaseName
     * @param databaseAlias
     */
    public TdsApplicationRegistryEntry(String databaseName, String databaseAlias) {
        // All flags start false and the id is null, so the registrar treats a new entry as not yet
        // registered.
        this.databaseName = databaseName;
        this.databaseAlias = databaseAlias;
        this.isDeleted = false;
        this.isModified = false;
        this.isRegistered = false;
        this.isRegisteredByAnother = false;
        this.isInvalid = false;
        this.databaseId = null;
    }
    
    /**
     * Constructor.
     * 
     * @param databaseName
     * @param databaseAlias
     * @param databaseId
     */
    public TdsApplicationRegistryEntry(String databaseName, String databaseAlias, String databaseId) {
        // Flags start false. Callers that load from file set them afterwards from the saved
        // values.
        this.databaseName = databaseName;
        this.databaseAlias = databaseAlias;
        this.isDeleted = false;
        this.isModified = false;
        this.isRegistered = false;
        this.isRegisteredByAnother = false;
        this.isInvalid = false;
        this.databaseId = databaseId;
    }
    

    public String getDatabaseName() {
        return databaseName;
    }

    public void setDatabaseName(String databaseName) {
        this.databaseName = databaseName;
    }

    public String getDatabaseAlias() {
        return databaseAlias;
    }

    public void setDatabaseAlias(String databaseAlias) {
        this.databaseAlias = databaseAlias;
    }

    public boolean isRegistered() {
        return isRegistered;
    }

    public void setRegistered(boolean isRegistered) {
        this.isRegistered = isRegistered;
    }

    public boolean isRegisteredByAnother() {
        return isRegisteredByAnother;
    }

    public void setRegisteredByAnother(boolean isRegisteredByAnother) {
        this.isRegisteredByAnother = isRegisteredByAnother;
    }
    
    public boolean isModified() {
        return isModified;
    }

    public void setModified(boolean isModified) {
        this.isModified = isModified;
    }

    public boolean isDeleted() {
        return isDeleted;
    }

    public void setDeleted(boolean isDeleted) {
        this.isDeleted = isDeleted;
    }

    public String getDatabaseId() {
        return databaseId;
    }

    public void setDatabaseId(String databaseId) {
        this.databaseId = databaseId;
    }
    
    /**
     * Equality is by database name only, so List.remove and similar lookups match entries by name.
     */
    @Override
    public boolean equals(Object o) {
        boolean result = false;

        if (this == o) {
            result = true;
        } else if (o instanceof TdsApplicationRegistryEntry) {
            TdsApplicationRegistryEntry tdsApplicationRegistryEntry = (TdsApplicationRegistryEntry) o;
            result = (tdsApplicationRegistryEntry.getDatabaseName().equals(this.databaseName));
        }

        return result;
    }

    @Override
    public int hashCode() {
        return databaseName == null ? 0 : databaseName.hashCode();
    }

    /**
     * Not written by saveToFile, so it is false after a reload. While it is set, the registrar
     * skips the entry as long as its database is still invalid.
     */
    private boolean isInvalid;
    /**
     * Set true if it has been mark as invalid (ref to Database.isInvalid())
     * @param isInvalid
     */
    public void setInvalid(boolean isInvalid) {
        this.isInvalid = isInvalid;        
    }
    
    public boolean isInvalid() {
        return isInvalid;
    }    
    
}
