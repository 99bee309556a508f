package com.torlavex.cs.util.velocitytools;

import com.torlavex.cs.util.PTError;
import com.torlavex.cs.wslet.PTInclude;

import java.util.Hashtable;
import java.util.Map;

/**
 * This VelocityTool supports retrieving dynamically generated 
 * javascript files.
 * 
 */
public class PtIncludeTool
{
    public static final String SCCS_ID = "@(#) %full_filespec: PtIncludeTool.java-6:java:W#1 %";
    public static final String NAME = "ptIncludeTool";

    /**
     * Hashtable rejects null values, so a null token makes the constructor throw
     * NullPointerException.
     */
    private final Map globalParameters = new Hashtable(1);

    /**
     * @param token the token passed to the includes as a global parameter
     */
    public PtIncludeTool(String token)
    {
        this.globalParameters.put("token",token);
    }

    /**
     * Returns the text of one of the Javascript file PT includes
     * @param includeName the name of the javascript include - must not start
     *        with SUB_
     * @return the PT include
     */
    public String include(String includeName)
    {
        PTInclude ptInclude = new PTInclude();
        // Each call works on its own copy, so parameters added per call, such as PT_ERROR, never
        // reach the shared globalParameters.
        ptInclude.setGlobalParams(new Hashtable(globalParameters));
        ptInclude.addGlobalParam("PT_ERROR", new PTError());
        ptInclude.setLocalParams(new Hashtable());
        // The include name goes in as the parameter key. The javadoc requires that it not start
        // with SUB_.
        ptInclude.addLocalParam(includeName,
                "param name is assumed to be the file since it doesn't start with 'SUB_'!");

        return ptInclude.doRun();
    }
}
