package com.torlavex.cs.ldap;

/**
 * A user of a CM database being exported to the directory's user migration file: the name,
 * the initial password and the e-mail address (null when none).
 */
public class DatabaseUser
{
    private final String userName;
    private final String password;
    private final String email;

    public DatabaseUser(String userName, String password, String email)
    {
        this.userName = userName;
        this.password = password;
        this.email = email;
    }

    public String getUserName()
    {
        return userName;
    }

    public String getPassword()
    {
        return password;
    }

    public String getEmail()
    {
        return email;
    }
}
