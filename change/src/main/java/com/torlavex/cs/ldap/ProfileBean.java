package com.torlavex.cs.ldap;

import java.util.List;
import java.util.Map;

/**
 * A directory user's profile as the user pages and the Ajax user queries show it: names, mail,
 * the display name in the configured format, the read security value and the CM roles of the
 * user in each database.
 */
public class ProfileBean
{
    private String uid;
    private String givenName;
    private String sn;
    private String mail;
    private String displayName;
    private String readSecurity;
    private Map<String, List<String>> rolesByDatabase;

    public String getUid()
    {
        return uid;
    }

    public void setUid(String uid)
    {
        this.uid = uid;
    }

    public String getGivenName()
    {
        return givenName;
    }

    public void setGivenName(String givenName)
    {
        this.givenName = givenName;
    }

    public String getSn()
    {
        return sn;
    }

    public void setSn(String sn)
    {
        this.sn = sn;
    }

    public String getMail()
    {
        return mail;
    }

    public void setMail(String mail)
    {
        this.mail = mail;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public void setDisplayName(String displayName)
    {
        this.displayName = displayName;
    }

    public String getReadSecurity()
    {
        return readSecurity;
    }

    public void setReadSecurity(String readSecurity)
    {
        this.readSecurity = readSecurity;
    }

    public Map<String, List<String>> getRolesByDatabase()
    {
        return rolesByDatabase;
    }

    public void setRolesByDatabase(Map<String, List<String>> rolesByDatabase)
    {
        this.rolesByDatabase = rolesByDatabase;
    }
}
