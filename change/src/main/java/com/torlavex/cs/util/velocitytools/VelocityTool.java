package com.torlavex.cs.util.velocitytools;

import com.ibm.json.java.JSONArray;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.apache.velocity.anakia.Escape;

/**
 * This VelocityTool provides resource strings and public locations of resources
 *
 */
public class VelocityTool
{
    public static final String SCCS_ID = "@(#) %full_filespec: VelocityTool.java,9:java:W#1 %";
    public static final String NAME = "tool";

    /**
     * Returns the String.format resource corresponding to the passed in key.
     * If a resource with the key is not found then the key is returned.
     * @param key the name of the resource to be returned
     * @return a String.format string or just the passed in key if the a resource with the key doesn't exist.
     */
    public String getString(String key)
    {
        // If the lookup returns null, the key itself is returned, so a missing resource shows up
        // as its key rather than as an empty string.
        final String result = PTUtility.getSystemData().getResourceString(key);
        return 
            null != result ? result :
            key;
    }

    /**
     * Returns the String.format resource corresponding to the passed in key.
     * If a resource with the key is not found then the key is returned.
     * @param key the name of the resource to be formatted and returned
     * @param args the arguments to be embedded in the resource
     * @return resource filled with the arguments or just the passed in key if the a resource with the key doesn't exist.
     */
    public String getString(String key, List args)
    {
        // args must not be null. Its elements become the format arguments in list order.
        final String result = PTUtility.getSystemData().getResourceString(key, args.toArray());
        return 
            null != result ? result :
            key;
    }

    /**
     * @param fileName
     * @return URL of a PT Image
     */
    public String getPtImage(String fileName)
    {
        // The file name is appended exactly as given, with no separator or encoding added.
        return PTUtility.getPTImages() + fileName;
    }

    /**
     * @param fileName
     * @return URL of an application provided image
     */
    public String getImage(String fileName)
    {
        return PTUtility.getImages() + fileName;
    }

    /**
     * Generates a json string for an array
     * @param collection the collection
     * @return a json array string
     */
    public String jsonArray(Collection collection)
    {
        JSONArray jsonArray = new JSONArray();
        jsonArray.addAll(collection);
        // This stays empty only if serialization throws IOException, so callers get "" instead of
        // an exception.
        String result = "";
        try
        {
            result = jsonArray.serialize();
        }
        catch (IOException e)
        {
            // unable to serialize array
        }
        return result;
    }

    /**
     * @param string
     * @return HTML escaped version of the parameter
     */
    public String htmlString(String string)
    {
        // Used for every element and for the separator in htmlJoin.
        return Escape.getText(string);
    }

    /**
     * This is similar to calling <code>${tool.join($collection,$joinStr)}</code>
     * except the collection elements are HTML escaped before joining.
     * @param collection
     * @param separator
     * @return one string with separator inserted between collection elements
     */
    public String htmlJoin(Collection<String> collection, String separator)
    {
        // The list is presized to the collection size, since exactly one escaped string is added
        // per element.
        final List list = Generic.arrayList(collection.size());
        for (String str : collection)
        {
            list.add(htmlString(str));
        }
        // The separator is escaped as well, so a separator of "<br>" shows up as literal text and
        // does not break lines.
        return PTUtility.join(list, htmlString(separator));
    }

    /**
     * @param value
     * @return true iff value is not divisible by two
     */
    public boolean isOdd(int value)
    {
        return 0 != value % 2;
    }
}
