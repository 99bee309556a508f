package com.hcl.ds.ldap;

import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.util.PasswordManager;

import org.apache.log4j.Logger;

/**
 * How to reach the LDAP server that authenticates users when the system is set up for plain LDAP
 * (ldap_config.xml): its URL, the user the server is searched as and that user's password, the
 * attribute users log in with, where and how users are searched. The password is held, and
 * saved, encrypted.
 */
public class LDAPConnectionParameters
{
    private static final Logger log = Logger.getLogger(LDAPConnectionParameters.class);

    private String url;
    private String userId;
    private String password;
    private String loginAttribute;
    private String searchBase;
    private String filter;
    private boolean searchSubtree;

    public String getUrl()
    {
        return url;
    }

    public void setUrl(String url)
    {
        this.url = url;
    }

    public String getUserId()
    {
        return userId;
    }

    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    /** The password, encrypted. */
    public String getPassword()
    {
        return password;
    }

    /** Sets the password from its clear text. */
    public void setPassword(String password)
    {
        this.password = (password == null) ? null : new PasswordManager().encrypt(password);
    }

    void setEncryptedPassword(String password)
    {
        this.password = password;
    }

    /** The clear text password; "" when it cannot be decrypted. */
    char[] getClearPassword()
    {
        if (password == null)
            return new char[0];
        try
        {
            return new PasswordManager().decrypt(password).toCharArray();
        }
        catch (ChangeRuntimeException e)
        {
            log.error("Failed to decrypt the LDAP search user's password.", e);
            return new char[0];
        }
    }

    public String getLoginAttribute()
    {
        return loginAttribute;
    }

    public void setLoginAttribute(String loginAttribute)
    {
        this.loginAttribute = loginAttribute;
    }

    public String getSearchBase()
    {
        return searchBase;
    }

    public void setSearchBase(String searchBase)
    {
        this.searchBase = searchBase;
    }

    public String getFilter()
    {
        return filter;
    }

    public void setFilter(String filter)
    {
        this.filter = filter;
    }

    public boolean isSearchSubtree()
    {
        return searchSubtree;
    }

    public void setSearchSubtree(boolean searchSubtree)
    {
        this.searchSubtree = searchSubtree;
    }
}
