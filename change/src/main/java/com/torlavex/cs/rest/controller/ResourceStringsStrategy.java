/*
 * Adapts the resource-string provider to the MessageStrategy interface, resolving each message key
 * by looking it up as a resource string.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.utils.MessageStrategy;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.util.PTUtility;

@Version("%full_filespec: ResourceStringsStrategy.java,3:java:W#1 %")
public class ResourceStringsStrategy implements MessageStrategy
{
    public String lookup(String key)
    {
        return PTUtility.getStringProvider().getResourceString(key);
    }

}
