package com.torlavex.cs;
import com.torlavex.cm.jrfc.RFC_Argument;
import com.torlavex.cm.jrfc.types.Acc_Integer;
import com.torlavex.cm.jrfc.types.Acc_String;
import com.torlavex.cm.jrfc.types.Acc_StringArray;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cm.jrfc.utils.CVArray;
import com.torlavex.cs.accent.AccentEnvelope;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.session.CanceledSessionRequestException;
import com.torlavex.cs.session.CmSession;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.JApiCSQuery;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.Vector;
import java.util.regex.Pattern;
import org.apache.log4j.Logger;

/**
 * <p>
 * ChangeApi extends the CcmApi to have specific Change API functions. Typical functions will be queries, change modification,
 * attachment retrieval, and other functions related to change functionality.
 * </p>
 *
 */
public class ChangeApi extends CcmApi{
    private static final Logger log = Logger.getLogger(ChangeApi.class);

    /**
     * The public methods report failure by setting this and returning null (or false), rather than
     * throwing.
     */
    private PTError ptError;

    /**
     * Sets the attribute list for the specified cvs.
     * @param db dbId of the database where the specified object resides
     * @param cvs cvs to modify
     * @param attrs attribute names array
     * @param vals attribute values array must be same length as attrs
     * @return String indicating success of the following operation
     */
    public String ccmObjectModifyAttrs(String db, CV[] cvs, String[] attrs, String[] vals)
    {
        AccentEnvelope accentEnvelope = new AccentEnvelope();
        CV cv = null;
        String htmlValue;


        try
        {
            // The user comes from the active user info of db, not from any request owner.
            UserInfo info = (new CcmApi()).GetActiveUserInfo(db);

            // Argument order is fixed by the server: user, project security mode, debug flag as 1
            // or 0, cvs, names, values. Names and values go as two parallel arrays, so attrs and
            // vals must be the same length.
            RFC_Argument args[] = {new Acc_String(info.getUser()),
                                    new Acc_String(getProjectSecurityModeString()),
                                    new Acc_Integer((PTUtility.getDebug()?1:0)),
                                    new CVArray(cvs),
                                    new Acc_StringArray(attrs),
                                    new Acc_StringArray(vals)
                                    };

            accentEnvelope.setAccentArguments(args);
            accentEnvelope.setAccentModule("cs_cmds");
            accentEnvelope.setAccentFunction("CSapi_modify_cv_attr");

            PTCommandExecute(db, accentEnvelope);
        }
        catch(CcmApiException e)
        {
            // A CcmApiException keeps its own message. Any other exception is logged and reported
            // as resource string java0239. Both return null before the code is examined.
            ptError.setGeneralError(e.getMessage());
            return null;
        }
        catch (Exception ex)
        {
            log.warn(ex.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return null;
        }


        // Codes 0 and 1 both return the server text as-is and record no error, so a caller cannot
        // tell them apart by the return value. Only other codes also set ptError, and even then
        // the text is still returned rather than null.
        switch (accentEnvelope.getAccentCode())
        {
            case 0: //Ok

                htmlValue = PTUtility.createValidHtmlString(accentEnvelope.getAccentReturn());
                break;
            case 1: // Nok

                htmlValue = PTUtility.createValidHtmlString(accentEnvelope.getAccentReturn());
                break;
            default:
                htmlValue = PTUtility.createValidHtmlString(accentEnvelope.getAccentReturn());
                // ptError gets the raw server text, while the caller gets the form produced by
                // createValidHtmlString.
                ptError.setGeneralError(accentEnvelope.getAccentReturn());
                break;
        }

        return htmlValue;
    }

    /**
     * Deletes the attribute list for the specified cvs.
     * @param db dbId of the database where the specified object resides
     * @param cvs cvs to modify
     * @param attrs attribute names array
     * @return String indicating success of the following operation
     */
    public String ccmObjectDeleteAttrs(String db, CV[] cvs, String[] attrs)
    {
        AccentEnvelope accentEnvelope = new AccentEnvelope();
        CV cv = null;
        String htmlValue;


        try
        {
            UserInfo info = (new CcmApi()).GetActiveUserInfo(db);
            // Same positional layout as the modify call, minus the values array.
            RFC_Argument args[] = {new Acc_String(info.getUser()),
                                    new Acc_String(getProjectSecurityModeString()),
                                    new Acc_Integer((PTUtility.getDebug()?1:0)),
                                    new CVArray(cvs),
                                    new Acc_StringArray(attrs)
                                    };

            accentEnvelope.setAccentArguments(args);
            accentEnvelope.setAccentModule("cs_cmds");
            accentEnvelope.setAccentFunction("CSapi_delete_cv_attr");

            PTCommandExecute(db, accentEnvelope);
        }
        catch(CcmApiException e)
        {
            ptError.setGeneralError(e.getMessage());
            return null;
        }
        catch (Exception ex)
        {
            log.warn(ex.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return null;
        }


        // As with modify, codes 0 and 1 return the text without an error; only other codes also
        // set ptError.
        switch (accentEnvelope.getAccentCode())
        {
            case 0: //Ok

                htmlValue = PTUtility.createValidHtmlString(accentEnvelope.getAccentReturn());
                break;
            case 1: // Nok

                htmlValue = PTUtility.createValidHtmlString(accentEnvelope.getAccentReturn());
                break;
            default:
                htmlValue = PTUtility.createValidHtmlString(accentEnvelope.getAccentReturn());
                ptError.setGeneralError(accentEnvelope.getAccentReturn());
                break;
        }

        return htmlValue;
    }

    /**
     * Queries cv objects in the database of the request's owner.
     * @param request request whose owner runs the query
     * @param query query filter
     * @return JApiCSQuery used to retrieve appropriate data
     */
    public JApiCSQuery ccmObjectCVQuery(LongRequest request, String query)
    {
        // Runs against the owner's own database; use the three-argument form to query another db.
        return ccmObjectCVQuery(request, request.getOwner().getDatabase(), query);
    }

    public JApiCSQuery ccmObjectCVQuery(LongRequest request, String db, String query)
    {
        try
        {
            // This plain query sends no read security value, only the owner's user name.
            RFC_Argument args[] = {new Acc_String(request.getOwner().getUser()),
                                    new Acc_String(getProjectSecurityModeString()),
                                    new Acc_Integer((PTUtility.getDebug()?1:0)),
                                    new Acc_String(query)
                                    };

            return longQueryCommandExecute(request, db, args, "cs_cmds", "CSapi_object_cvquery");
        }
        catch (Exception e)
        {
            log.warn(e.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return null;
        }
    }

    /**
     * An empty maxrows falls back to the system GetMaxQuery value: "" uses that default, while
     * "50" sends 50. A non-numeric or null maxrows throws inside the try and ends as a null return
     * with the generic error set.
     */
    public JApiCSQuery ccmCRCVQuery(LongRequest request, String db, String where, String keys, String maxrows)
    {
        try
        {
            int iMaxRows;

            if (maxrows.length() > 0)
            {
                iMaxRows = Integer.parseInt(maxrows);
            }
            else
            {
                iMaxRows = Integer.parseInt(PTUtility.getSystemData().GetMaxQuery());
            }

            // The server reads arguments by position. This CR query sends seven, with the owner's
            // read security value at index 1. The task and object queries send six and leave it
            // out, so indexes are not interchangeable between them.
            RFC_Argument[] args = new RFC_Argument[7];
            args[0] = new Acc_String(request.getOwner().getUser());
            args[1] = new Acc_String(request.getOwner().getReadSecurityValue());
            args[2] = new Acc_String(getProjectSecurityModeString());
            args[3] = new Acc_Integer(PTUtility.getDebug()?1:0);
            args[4] = new Acc_String(where);
            args[5] = new Acc_String(keys);
            args[6] = new Acc_Integer(iMaxRows);

            return longQueryCommandExecute(request, db, args, "cs_cmds", "CSapi_cr_cvqueryinfo");
        }
        catch (Exception ex)
        {
            // Every failure here, including a bad maxrows, is logged at debug level only, whatever
            // its cause.
            log.debug("Session died waiting on query", ex);
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return null;
        }
    }

    public JApiCSQuery ccmTaskCVQuery(LongRequest request, String db, String where, String keys, String maxrows)
    {
        try
        {
            // With a process read security attribute configured and a non-empty read security
            // value on the owner, task queries never reach the server. They return an empty
            // result: no cvs, no keys, and three zero counts.
            if (    (PTUtility.getCRProcessSecurity().getProcessReadSecurityAttribute().length() > 0) &&
                (request.getOwner().getReadSecurityValue().length() > 0))
            {
                // The empty result is built locally, so a caller sees the same shape as a server
                // reply with no rows.
                return new JApiCSQuery(new CVArray(new CV[0]), new Acc_StringArray(new String[0]), new Acc_Integer(0), new Acc_Integer(0), new Acc_Integer(0));
            }

            int iMaxRows;

            if (maxrows.length() > 0)
            {
                iMaxRows = Integer.parseInt(maxrows);
            }
            else
            {
                iMaxRows = Integer.parseInt(PTUtility.getSystemData().GetMaxQuery());
            }

            RFC_Argument[] args = new RFC_Argument[6];
            args[0] = new Acc_String(request.getOwner().getUser());
            args[1] = new Acc_String(getProjectSecurityModeString());
            args[2] = new Acc_Integer(PTUtility.getDebug()?1:0);
            args[3] = new Acc_String(where);
            args[4] = new Acc_String(keys);
            args[5] = new Acc_Integer(iMaxRows);

            return longQueryCommandExecute(request, db, args, "cs_cmds", "CSapi_task_cvqueryinfo");
        }
        catch (Exception ex)
        {
            log.warn(ex.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return null;
        }
    }

    /**
     * Matches only a where clause that is exactly one is_attachment_of(...) call with a non-empty
     * argument and no ')' inside it. "is_attachment_of(123)" matches. "is_attachment_of()",
     * "is_attachment_of(1) and x" and "is_attachment_of(a(b))" do not.
     */
    private static final Pattern IS_ATTACHMENT_OF_PATTERN = Pattern.compile("^is_attachment_of\\([^\\)]+\\)$");
    public JApiCSQuery ccmObjectCVQuery(LongRequest request, String db, String where, String keys, String maxrows)
    {
        try
        {
            // Unlike the task query, a pure attachment lookup is exempt here. With read security
            // in force, objects can still be reached through is_attachment_of while every other
            // where clause gets an empty result.
            if (    (PTUtility.getCRProcessSecurity().getProcessReadSecurityAttribute().length() > 0) &&
                    (request.getOwner().getReadSecurityValue().length() > 0) &&
                    !IS_ATTACHMENT_OF_PATTERN.matcher(where).matches()
                )
            {
                return new JApiCSQuery(new CVArray(new CV[0]), new Acc_StringArray(new String[0]), new Acc_Integer(0), new Acc_Integer(0), new Acc_Integer(0));
            }
            int iMaxRows;
            if (maxrows.length() > 0)
            {
                iMaxRows = Integer.parseInt(maxrows);
            }
            else
            {
                iMaxRows = Integer.parseInt(PTUtility.getSystemData().GetMaxQuery());
            }

            RFC_Argument[] args = new RFC_Argument[6];
            args[0] = new Acc_String(request.getOwner().getUser());
            args[1] = new Acc_String(getProjectSecurityModeString());
            args[2] = new Acc_Integer(PTUtility.getDebug()?1:0);
            args[3] = new Acc_String(where);
            args[4] = new Acc_String(keys);
            args[5] = new Acc_Integer(iMaxRows);

            return longQueryCommandExecute(request, db, args, "cs_cmds", "CSapi_object_cvqueryinfo");
        }
        catch (Exception ex)
        {
            log.warn(ex.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return null;
        }
    }

    /**
     * Gets a list of related cvs that are allowed to be seen by a specified user. Returns a CS
     * query object.
     * @param request request whose owner runs the query
     * @param db database to query
     * @param cvid cvid to query for.
     * @param rel relationship name to query
     * @param keys keys to return
     * @return returns the query object with the results.
     */
    public JApiCSQuery ccmRelatedCRCVQuery(LongRequest request, String db, int cvid, String rel, String keys)
    {
        try
        {
            // CR related queries pass the owner's read security value to the server and have no
            // local empty-result shortcut, unlike the task and object variants.
            RFC_Argument[] args = new RFC_Argument[7];
            args[0] = new Acc_String(request.getOwner().getUser());
            args[1] = new Acc_String(request.getOwner().getReadSecurityValue());
            args[2] = new Acc_String(getProjectSecurityModeString());
            args[3] = new Acc_Integer(PTUtility.getDebug()?1:0);
            args[4] = new CV(cvid);
            args[5] = new Acc_String(rel);
            args[6] = new Acc_String(keys);

            return longQueryCommandExecute(request, db, args, "cs_cmds", "CSapi_related_cr_cvsinfo");

        }
        catch(CanceledSessionRequestException e)
        {
            ptError.setGeneralError(e.getMessage());
            return null;
        }
        catch (Exception e)
        {
            log.warn(e.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return null;
        }
    }

    /**
     * Gets a list of related cvs that are allowed to be seen by a specified user. Returns a CS
     * query object.
     * @param request request whose owner runs the query
     * @param db database to query
     * @param cvid cvid to query for.
     * @param rel relationship name to query
     * @param keys keys to return
     * @return returns the query object with the results.
     */
    public JApiCSQuery ccmRelatedTaskCVQuery(LongRequest request, String db, int cvid, String rel, String keys)
    {
        try
        {
            // The empty-result rule here needs a third condition beyond the task query's two: the
            // security configuration must map the owner's read security value and this rel to a
            // non-empty value. Otherwise the server is queried as usual.
            if (    (PTUtility.getCRProcessSecurity().getProcessReadSecurityAttribute().length() > 0) &&
                    (request.getOwner().getReadSecurityValue().length() > 0) &&
                    (PTUtility.getCRProcessSecurity().getProcReadSecRelationValue(request.getOwner().getReadSecurityValue(), rel).length() > 0)
                )
            {
                return new JApiCSQuery(new CVArray(new CV[0]), new Acc_StringArray(new String[0]), new Acc_Integer(0), new Acc_Integer(0), new Acc_Integer(0));
            }

            RFC_Argument[] args = new RFC_Argument[6];
            args[0] = new Acc_String(request.getOwner().getUser());
            args[1] = new Acc_String(getProjectSecurityModeString());
            args[2] = new Acc_Integer(PTUtility.getDebug()?1:0);
            args[3] = new CV(cvid);
            args[4] = new Acc_String(rel);
            args[5] = new Acc_String(keys);

            return longQueryCommandExecute(request, db, args, "cs_cmds", "CSapi_related_task_cvsinfo");

        }
        catch(CanceledSessionRequestException e)
        {
            ptError.setGeneralError(e.getMessage());
            return null;
        }
        catch (Exception e)
        {
            log.warn(e.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return null;
        }
    }

    /**
     * Gets a list of related cvs that are allowed to be seen by a specified user. Returns a CS
     * query object.
     * @param request request whose owner runs the query
     * @param db database to query
     * @param cvid cvid to query for.
     * @param rel relationship name to query
     * @param keys keys to return
     * @return returns the query object with the results.
     */
    public JApiCSQuery ccmRelatedObjectCVQuery(LongRequest request, String db, int cvid, String rel, String keys)
    {
        try
        {
            // Same three-condition empty-result rule as the related task query.
            if (    (PTUtility.getCRProcessSecurity().getProcessReadSecurityAttribute().length() > 0) &&
                    (request.getOwner().getReadSecurityValue().length() > 0) &&
                    (PTUtility.getCRProcessSecurity().getProcReadSecRelationValue(request.getOwner().getReadSecurityValue(), rel).length() > 0)
                )
            {
                return new JApiCSQuery(new CVArray(new CV[0]), new Acc_StringArray(new String[0]), new Acc_Integer(0), new Acc_Integer(0), new Acc_Integer(0));
            }
            RFC_Argument[] args = new RFC_Argument[6];
            args[0] = new Acc_String(request.getOwner().getUser());
            args[1] = new Acc_String(getProjectSecurityModeString());
            args[2] = new Acc_Integer(PTUtility.getDebug()?1:0);
            args[3] = new CV(cvid);
            args[4] = new Acc_String(rel);
            args[5] = new Acc_String(keys);

            return longQueryCommandExecute(request, db, args, "cs_cmds", "CSapi_related_object_cvsinfo");

        }
        catch(CanceledSessionRequestException e)
        {
            ptError.setGeneralError(e.getMessage());
            return null;
        }
        catch (Exception e)
        {
            log.warn(e.getMessage());
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return null;
        }
    }

    /**
     * Gets all information related to each cv of the given array of cvs.
     * @param cvs array of cvids to be queried for
     * @param request request whose owner runs the query
     * @param relname name of the related query that will be queried for
     * @return returns the query object with the results.
     */
    public Acc_StringArray ccmCRCVInfo(String db, String spec, LongRequest request, CV[] cvs, String relname)
    {
        // The CR form call also sends the owner's read security value, at index 1; the task and
        // object form calls do not.
        try
        {
            UserInfo userInfo = request.getOwner();
            return StrArrCommandExecute(db,spec, request, new RFC_Argument[]{
                    new Acc_String(userInfo.getUser()),
                     new Acc_String(userInfo.getReadSecurityValue()),
                     new Acc_String(getProjectSecurityModeString()),
                     new Acc_Integer(PTUtility.getDebug()?1:0),
                     new CVArray(cvs),
                     new Acc_String(relname)

            },"cs_cmds", "CSapi_cr_cv_info_form");
        }
        catch (Exception e)
        {
             log.warn(e.getMessage());
             ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
             return null;
        }
    }

    /**
     * Gets all information related to each cv of the given array of cvs.
     * @param cvs array of cvids to be queried for
     * @param request request whose owner runs the query
     * @param relname name of the related query that will be queried for
     * @return returns the query object with the results.
     */
    public Acc_StringArray ccmTaskCVInfo(String db, String spec, LongRequest request, CV[] cvs, String relname)
    {
        try
        {
            UserInfo userInfo = request.getOwner();
            return StrArrCommandExecute(db, spec, request, new RFC_Argument[]{
                    new Acc_String(userInfo.getUser()),
                     new Acc_String(getProjectSecurityModeString()),
                     new Acc_Integer(PTUtility.getDebug()?1:0),
                     new CVArray(cvs),
                     new Acc_String(relname)
            },"cs_cmds", "CSapi_task_cv_info_form");
        }
        catch (Exception e)
        {
             log.warn(e.getMessage());
             ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
             return null;

        }
    }

    /**
     * Gets all information related to each cv of the given array of cvs.
     * @param cvs array of cvids to be queried for
     * @param request request whose owner runs the query
     * @param relname name of the related query that will be queried for
     * @return returns the query object with the results.
     */
    public Acc_StringArray ccmObjectCVInfo(String db, String spec, LongRequest request, CV[] cvs, String relname)
    {
        try
        {
            UserInfo userInfo = request.getOwner();
            return StrArrCommandExecute(db, spec, request, new RFC_Argument[]{
                    new Acc_String(userInfo.getUser()),
                     new Acc_String(getProjectSecurityModeString()),
                     new Acc_Integer(PTUtility.getDebug()?1:0),
                     new CVArray(cvs),
                     new Acc_String(relname)
            },"cs_cmds", "CSapi_object_cv_info_form");
        }
        catch (Exception e)
        {
             log.warn(e.getMessage());
             ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
             return null;
        }
    }

    /**
     * Fetches file set iFileSet, entry file.getName(), from the server into file: raw bytes when
     * isBin is true, otherwise text written as UTF-8. Opening the stream truncates or creates the
     * file before the first call, so a failure part way leaves an empty or partial file behind.
     * Failures return false and are only logged; ptError is not set.
     */
    public boolean copyFileFromUi(CmSession session, UserInfo userInfo, int iFileSet, File file, boolean isBin) {
        if (isBin)
        {
            OutputStream ps = null;
            try
            {
                ps = new BufferedOutputStream(new FileOutputStream(file));
                AccentEnvelope accentEnvelope = new AccentEnvelope();

                RFC_Argument[] args = new RFC_Argument[]
                {
                    new Acc_String(userInfo.getUser()),
                     new Acc_String(getProjectSecurityModeString()),
                     new Acc_Integer((PTUtility.getDebug()?1:0)),
                     new Acc_Integer(iFileSet),
                     new Acc_String(file.getName())
                };

                accentEnvelope.setAccentArguments(args);
                accentEnvelope.setAccentModule("cs_cmds");
                accentEnvelope.setAccentFunction("CSapi_read_file_bin");

                // read chunks until the server signals the end with a positive code
                while(true)
                {
                    // The same envelope and arguments are sent on every pass. Each reply that is
                    // not final carries the next chunk to append.
                    PTCommandExecute(session, accentEnvelope);
                    // The loop stops at the first positive code, and that reply's payload is not
                    // written. Any code of zero or below, negative ones included, is taken as a
                    // data chunk. Nothing else bounds the loop, so it runs until the server
                    // returns a positive code or a call throws.
                    if (accentEnvelope.getAccentCode() > 0)
                    {
                        break;
                    }
                    else
                    {
                        byte[] data = accentEnvelope.getAccentBinary();
                        // The chunk size is only logged when debug is on.
                        if (PTUtility.getDebug())
                        {
                            log.debug("Read Size: " + data.length);
                        }
                        ps.write(data);
                    }
                }
                return true;
            }
            catch (Exception e)
            {
                log.error("Could not copy file to '" + file.getPath() + "'. " + e.getMessage());
                return false;
            }
            finally
            {
                // BufferedOutputStream holds bytes until flushed, so the last chunks reach disk
                // only through this close. Any error from it is not reported, and the return value
                // was already decided.
                IoUtils.closeQuietly(ps);
            }
        }
        else
        {
            BufferedWriter writer = null;
            try
            {
                // The encoding is fixed to UTF-8 rather than the platform default, so the file
                // bytes do not depend on the host.
                writer = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
                AccentEnvelope accentEnvelope = new AccentEnvelope();

                RFC_Argument[] args = new RFC_Argument[]
               {
                   new Acc_String(userInfo.getUser()),
                    new Acc_String(getProjectSecurityModeString()),
                    new Acc_Integer((PTUtility.getDebug()?1:0)),
                    new Acc_Integer(iFileSet),
                    new Acc_String(file.getName())
                };

                accentEnvelope.setAccentArguments(args);
                accentEnvelope.setAccentModule("cs_cmds");
                accentEnvelope.setAccentFunction("CSapi_read_file_ascii");

                while(true)
                {
                    PTCommandExecute(session, accentEnvelope);
                    if (accentEnvelope.getAccentCode() > 0)
                    {
                        break;
                    }
                    else
                    {
                        if (PTUtility.getDebug())
                            log.info("Read Size: " + accentEnvelope.getAccentOutput().length());


                        // Each chunk is written whole, from offset 0 to its full length.
                        writer.write(accentEnvelope.getAccentOutput(), 0, accentEnvelope.getAccentOutput().length());
                    }
                }
                return true;
            }
            catch (Exception e)
            {
                log.warn(e.getMessage());
                return false;
            }
            finally
            {
                IoUtils.closeQuietly(writer);
            }
        }
    }

    /**
     *Gets a specific Value from a cvid's attribute.
     * @param strCvid cvid related to which the value is to be returned
     * @param attrname attribute name of the target value
     * @return String with the specified value
     */
    public String ccmGetCVAttributeValue(String db, String strCvid, String attrname, CmSession session)
    {
        AccentEnvelope accentEnvelope = new AccentEnvelope();
        String value = "";

        try
        {
            // The request is one object holding "cvid" = strCvid and attrname with an empty value;
            // only the attribute's name is supplied.
            accentEnvelope.writeBObjectTagLine();
            accentEnvelope.setName("cvid");
            accentEnvelope.setValue(strCvid);
            accentEnvelope.writeLine();
            accentEnvelope.setName(attrname);
            accentEnvelope.setValue("");
            accentEnvelope.writeLine();
            accentEnvelope.writeEObjectTagLine();
        }
        catch (Exception e)
        {
             ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0255"));
             return null;
        }

        try
        {
            UserInfo info = (new CcmApi()).GetActiveUserInfo(db);

            RFC_Argument args[] = new RFC_Argument[]
            {
                new Acc_String(info.getUser()),
                    new Acc_String(getProjectSecurityModeString()),
                    new Acc_Integer((PTUtility.getDebug()?1:0)),
                    new Acc_String(accentEnvelope.getAccentInput())
            };

            accentEnvelope.setAccentArguments(args);
            accentEnvelope.setAccentModule("cs_cmds");
            accentEnvelope.setAccentFunction("CSapi_get_object_info");

            if (session == null)
            {
                this.PTCommandExecute(db, accentEnvelope);
            }
            else
            {
                this.PTCommandExecute(session, accentEnvelope);
            }
        }
        catch (CcmApiException e)
        {
            ptError.setGeneralError(e.getMessage());
            return null;
        }
        catch (Exception e)
        {
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return null;
        }
        switch (accentEnvelope.getAccentCode())
        {
            // Only code 0 goes on to parse the reply objects.
            case 0: //OK
                try
                {
                    // The break leaves only the inner getData loop; parseObjects keeps going
                    // through the remaining objects, so if several objects carry attrname, the
                    // value from the last one is returned.
                    while(accentEnvelope.parseObjects())
                    {
                        while(accentEnvelope.getData())
                        {
                            if (accentEnvelope.getName().equals(attrname))
                            {
                                value = accentEnvelope.getValue();
                                break;
                            }
                        }
                    }

                    return value;
                }
                catch(IOException e)
                {
                    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0255"));
                    return null;
                }
            // Code 1 shares resource string java0255 with build and parse failures; any other
            // nonzero code uses java0256.
            case 1: //NOK
                ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0255"));
                return null;
            default:
                ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0256"));
                return null;
        }
    }

    /**
     *Gets a specific Value from a cvid's attribute.
     * @param strCvid cvid related to which the value is to be returned
     * @param attrname attribute name of the target value
     * @return String[] array objects with the specified value from each cv object
     */
    public String[] ccmGetCVAttributeValues(String db, String strCvid, String attrname, CmSession session)
    {
        AccentEnvelope accentEnvelope = new AccentEnvelope();


        try
        {
            accentEnvelope.writeBObjectTagLine();
            // Unlike the single-value lookup, strCvid is sent under COMPVER_ARR rather than cvid.
            accentEnvelope.setName("COMPVER_ARR");
            accentEnvelope.setValue(strCvid);
            accentEnvelope.writeLine();
            accentEnvelope.setName(attrname);
            accentEnvelope.setValue("");
            accentEnvelope.writeLine();
            accentEnvelope.writeEObjectTagLine();
        }
        catch (Exception e)
        {
             ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0255"));
             return null;
        }

        try
        {
            UserInfo info = (new CcmApi()).GetActiveUserInfo(db);

            RFC_Argument args[] = new RFC_Argument[]
            {
                    new Acc_String(info.getUser()),
                     new Acc_String(getProjectSecurityModeString()),
                     new Acc_Integer((PTUtility.getDebug()?1:0)),
                     new Acc_String(accentEnvelope.getAccentInput())
            };

            accentEnvelope.setAccentArguments(args);
            accentEnvelope.setAccentModule("cs_cmds");
            accentEnvelope.setAccentFunction("CSapi_get_object_info");

            if (session == null)
            {
                this.PTCommandExecute(db, accentEnvelope);
            }
            else
            {
                this.PTCommandExecute(session,accentEnvelope);
            }
        }
        catch (CcmApiException e)
        {
            ptError.setGeneralError(e.getMessage());
            return null;
        }
        catch (Exception e)
        {
            ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0239"));
            return null;
        }
        switch (accentEnvelope.getAccentCode())
        {
            case 0: //OK
                Vector vector = new Vector();
                try
                {
                    while(accentEnvelope.parseObjects())
                    {
                        while(accentEnvelope.getData())
                        {
                            // Every value of every name/value pair in the reply is collected, not
                            // only those named attrname. Values are kept in reply order and
                            // duplicates are kept. A reply with no pairs gives an empty array, not
                            // null.
                            vector.add(accentEnvelope.getValue());
                        }
                    }
                }
                catch(IOException e)
                {
                    ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0255"));
                    return null;
                }

                // The Vector is raw, but it only ever receives getValue results, so the String[]
                // cast holds.
                String[] requestedArray = (String[])vector.toArray(new String[vector.size()]);

                // The whole array is logged one entry per line only in debug mode.
                if (PTUtility.getDebug())
                {
                    log.info("Requested Attribute Array:");
                    for (int i = 0; i < requestedArray.length; i++)
                    {
                        log.info(requestedArray[i]);
                    }
                }
                return requestedArray;

            case 1: //NOK
                ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0255"));
                return null;
            default:
                ptError.setGeneralError(PTUtility.getSystemData().getResourceString("java0256"));
                return null;
        }
    }
}
