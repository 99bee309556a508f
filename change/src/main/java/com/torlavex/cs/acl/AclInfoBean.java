/*
 * Holds the inputs of one ACL evaluation, which AclEvaluator.evaluate reads: the user, the rules,
 * the objects whose readable or writable flag is set, a logger, the fallback decision, and whether
 * read or write permission is being decided.
 */
package com.torlavex.cs.acl;

import com.torlavex.cs.api.ScriptLogger;
import com.torlavex.cs.api.User;
import com.torlavex.cs.scripting.ScriptingObject;

import java.util.List;

public class AclInfoBean
{
    private User user;
    /**
     * Rules are tried in list order; a matching deny rule ends the search for that object.
     */
    private List<Rule> acls;
    private List<ScriptingObject> objects;
    private ScriptLogger log;
    /**
     * Applied to an object when no rule of the selected permission kind matches it.
     */
    private boolean defaultIsGrant;
    /**
     * True selects readable rules and sets the readable flag; false selects writable rules and the
     * writable flag.
     */
    private boolean isForReadSecurity;

    public User getUser()
    {
        return user;
    }
    public void setUser(User user)
    {
        this.user = user;
    }
    public List<Rule> getAcls()
    {
        return acls;
    }
    public void setAcls(List<Rule> acls)
    {
        this.acls = acls;
    }
    public List<ScriptingObject> getObjects()
    {
        return objects;
    }
    public void setObjects(List<ScriptingObject> objects)
    {
        this.objects = objects;
    }
    public boolean isDefaultIsGrant()
    {
        return defaultIsGrant;
    }
    public void setDefaultIsGrant(boolean defaultIsGrant)
    {
        this.defaultIsGrant = defaultIsGrant;
    }
    public boolean isForReadSecurity()
    {
        return isForReadSecurity;
    }
    public void setForReadSecurity(boolean isForReadSecurity)
    {
        this.isForReadSecurity = isForReadSecurity;
    }
    public ScriptLogger getLog()
    {
        return log;
    }
    public void setLog(ScriptLogger log)
    {
        this.log = log;
    }

}
