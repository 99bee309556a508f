/*
 * Asks the remote CM service, through ServiceLocator.accentApi(), for two things on behalf of one
 * user: the purposes allowed when preparing a baseline of a release, and the baselines of a
 * release with selected attribute values. Every remote call follows the same path: build an
 * RFC_Argument array, call a module and method with the expected reply type, and on failure turn
 * the reply's error table into a ChangeRuntimeException through throwErrorStack. Baseline replies
 * come back as strings. Each string is parsed into a map of Attribute objects with a "cvid" entry
 * added, then flattened into a map of plain values for callers.
 */
package com.torlavex.cs.util;

import com.torlavex.cm.internal.objectapi.AccentCaller;
import com.torlavex.cm.internal.objectapi.AttributeInteger;
import com.torlavex.cm.internal.objectapi.CvidParseException;
import com.torlavex.cm.internal.objectapi.JrfcConverter;
import com.torlavex.cm.internal.objectapi.StringBasedObjectParser;
import com.torlavex.cm.internal.objectapi.accenttypes.AccPurposeInfo;
import com.torlavex.cm.internal.objectapi.accenttypes.JApiCvMsg;
import com.torlavex.cm.internal.objectapi.accenttypes.JApiPurposeInfoArrMsg;
import com.torlavex.cm.internal.objectapi.accenttypes.JApiStrArrMsg;
import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.Acc_TableEntry;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cm.jrfc.utils.JStrIntTbl;
import com.torlavex.cm.objectapi.exception.MalformedAccentDataException;
import com.torlavex.cm.objectapi.helper.Attribute;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.user.UserInfo;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class CmBuildUtils {

    public static final String SCCS_ID = "@(#) %full_filespec: CmBuildUtils.java,21.1.3:java:W#1 %";

    /**
     * The identity every remote call is made as. It is set once by a constructor.
     */
    private UserInfo user;

    /**
     * Create a new CmBuildUtils object
     *
     * @param userinfo UserInfo
     */
    public CmBuildUtils(UserInfo userinfo) {
        user = userinfo;
    }

    /**
     * Create a new CmBuildUtils object
     *
     * @param userName String
     */
    public CmBuildUtils(String userName) {
        // On CcmApiException the stack trace is printed and a ChangeRuntimeException is thrown.
        try {
            user = new CcmApi().GetActiveUserInfo(userName);
        } catch (CcmApiException e) {
            e.printStackTrace();
            throw new ChangeRuntimeException(e.getMessage());
        }
    }
    
    /**
     * Return a list of purpose names valid for making a baseline of the 
     * given release.
     *
     * @param releaseName the name of the release
     * @return the list of purpose names
     *
     */
    public List<String> getPrepPurposes(String releaseName)
    {
        CV release;
        
        try
        {
            // An empty attribute list is passed because only the release object itself is needed,
            // not its attribute values.
            release = getReleaseForReleaseName(user, releaseName, 
                                                       Collections.emptyList());
        }
        catch(IOException ioe)
        {
            throw new ChangeRuntimeException(ioe);
        }
    
        return getPrepPurposes(user, release);
    }
    
    /**
     * Get the list of valid purposes for build release. 
     * @param ui the user
     * @param release the release
     * @return List of valid purposes.
     */
    private static List<String> getPrepPurposes(UserInfo ui, CV release ) {
      // The release object is the only argument.
      RFC_Argument[] args = { release };
    
      List<String> list = new ArrayList<String>();

      JApiPurposeInfoArrMsg rs = ServiceLocator.accentApi().callAccent(
          ui, "api_release", "api_get_prep_purposes", args,
          JApiPurposeInfoArrMsg.RFC_TYPE);

      // throwErrorStack always throws, so the return value is read only when the call succeeded.
      if (!(rs).getOperationSuccess()) {
        throwErrorStack(rs.getErrorStack());
      }

      AccPurposeInfo[] purposes = rs.getReturnValue();
      // Names keep the server's order, and an empty purpose array gives an empty list.
      for (AccPurposeInfo p : purposes) {
        list.add(p.getName());
      }
      
      return(list);
    }
    
    /**
     * Joins the key text of every error entry into one message and always throws. For example,
     * entries "A" and "B" give "A", Line_Separator, "B", and an empty table gives an empty
     * message.
     */
    private static void throwErrorStack(JStrIntTbl errorstack) {
        List<Acc_TableEntry> errorList = errorstack.getContents();
        StringBuilder errorMessage = new StringBuilder();
        for (Acc_TableEntry error : errorList) {
            // The separator goes only between messages, never before the first one.
            if (0 != errorMessage.length()) {
                errorMessage.append(PTUtility.Line_Separator);
            }
            // The message text is held in the entry's key, which is cast to Acc_String.
            errorMessage.append(((Acc_String) error.getKey()).getValue());
        } 
        throw new ChangeRuntimeException(errorMessage.toString());
    }
    
    private static CV getReleaseForReleaseName(UserInfo ui, String name, 
                                              Collection<String> attrNames) throws IOException {
        // The requested attribute names are normalized before they are sent as a string array next
        // to the release name.
        List normalizedAttributes = AccentCaller.getNormalizedAttributesWithType(attrNames);
        
        RFC_Argument[] args = {
                JrfcConverter.asAccString(name),
                JrfcConverter.asAccStringArray(normalizedAttributes)
        };

        CV result = returnControlledObject(ui, "api_release",
                "api_get_release_for_releasename", args);

        return result;
    }


    private static CV returnControlledObject(UserInfo ui, String module,
            String method, RFC_Argument[] args) throws IOException {
        JApiCvMsg rs =
          ServiceLocator.accentApi().callAccent(ui, module,
              method, args, JApiCvMsg.RFC_TYPE);

        // A failed reply is turned into an exception here, so asCv only ever sees successful
        // replies.
        if (!rs.getOperationSuccess()) {
            throwErrorStack(rs.getErrorStack());
        }

        return asCv(rs);
    }
    
    private static CV asCv(JApiCvMsg msg) {
        // A null reply value becomes a null CV rather than an error, and callers get that null
        // back.
        if (msg.isNull())
            return null;

        return msg.getReturnValue();
    }
    
    
    /**
     * Returns the baselines for the given releaseName 
     * 
     * @param releaseName String
     * @return List<Map<String, Object>>
     */
    public List<Map<String,Object>> getBaselinesForRelease(String releaseName) {
        // Attribute names whose values has to be fetched
        List<String> atrList = Arrays.asList(new String[] {"name", "build", "purpose", "create_time"});
        try {
            // The four names above are fetched, and parsing adds "cvid" to them, so each returned
            // map can hold up to five keys.
            List<Map<String, Attribute>> baselines = getBaselinesForReleaseWithAttributes(user, releaseName,
                    atrList);
            List<Map<String, Object>> ret = Generic.arrayList();

            for (Map<String, Attribute> baseline : baselines) {
                // Each baseline is flattened from Attribute objects into plain values, and the
                // server's order is kept.
                ret.add(extractCmAttributeValues(baseline));
            }

            return ret;
        } catch (IOException e1) {
            // Only the message of the IOException is kept, not the exception itself as a cause.
            throw new ChangeRuntimeException(e1.getMessage());
        }
    }
    
    private static List<Map<String, Attribute>> getBaselinesForReleaseWithAttributes(UserInfo ui,
            String releaseName, List<String> attrNames) throws IOException {
        // A null name fails before any remote call is made.
        if (null == releaseName) {
            throw new NullPointerException("null release");
        }

        // The arguments are, in order: release name, a null project, and the attribute names whose
        // values should be returned.
        RFC_Argument[] args = {
                JrfcConverter.asAccString(releaseName),
              
                // no project given
                JrfcConverter.asAccString(null),
                
                // return values of only these attributes
                JrfcConverter.asAccStringArray(attrNames)
        };

        return returnStringBasedObjectsList(ui, "api_baseline",
                "api_get_available_baselines", args, attrNames);
    }
    
    private static List<Map<String, Attribute>> returnStringBasedObjectsList(
            UserInfo ui, String module, String method, RFC_Argument[] args,
            List<String> attrNames) throws IOException {
        JApiStrArrMsg rs = ServiceLocator.accentApi()
                .callAccent(ui, module, method, args,
                        JApiStrArrMsg.RFC_TYPE);

        if (!rs.getOperationSuccess()) {
            throwErrorStack(rs.getErrorStack());
        }

        try {
            // The same attrNames are used both to ask for the attributes and to parse them out of
            // the reply.
            return asControlledObjectsList(rs.getReturnValue(), attrNames);
        } catch (MalformedAccentDataException e) {
            throw new ChangeRuntimeException(e.getErrorStackAsString());
        }
    }
    
    private static List<Map<String, Attribute>> asControlledObjectsList(String[] lst,
            List<String> attrNames) throws MalformedAccentDataException {
        List<Map<String, Attribute>> ret = Generic.arrayList();

        for (String src : lst) {
            ret.add(constructControlledObjectFromString(src, attrNames));
        }

        return ret;
    }
    
    private static Map<String, Attribute> constructControlledObjectFromString(
            String src, List<String> attrNames)
            throws MalformedAccentDataException {
        try {
            // If a string has no parsable CVID, the whole list fails with a RuntimeException
            // instead of skipping that entry.
            int cvid = StringBasedObjectParser.getCvid(src);
            Map<String, Attribute> attributes = StringBasedObjectParser.getAttributes(
                    src, attrNames);
            // This is put after parsing, so it replaces any "cvid" entry that getAttributes
            // returned.
            attributes.put("cvid", new AttributeInteger("cvid", "integer", cvid));
            return attributes;
        } catch (CvidParseException e) {
            throw new RuntimeException("Missing CVID in Accent results.");
        }
    }
    
    private static Map<String, Object> extractCmAttributeValues(Map<String, Attribute> attributes) {
        Map<String, Object> ret = Generic.hashMap(attributes.size());
        for (Map.Entry<String, Attribute> entry : attributes.entrySet()) {
            // Attributes whose value object is null are left out, so a missing key means no value
            // was returned.
            if (null == entry.getValue())
                continue;
            ret.put(entry.getKey(), entry.getValue().getValue());
        }
        return ret;
    }
}
