/*
 * Serves the change and OSLC XML schemas under the "schema" URI after logging in to the database
 * and role named in the query parameters, using the request's credentials. validCredentials tries
 * each login strategy of MultiAuthHandler in order and stores the first token it gets as a request
 * attribute. doGetResource picks the writer from the relative URI, and activateUserFromParams
 * turns the stored token into the active UserInfo, which is passed to the writer along with the
 * current process. This means activateUserFromParams only finds a token after validCredentials has
 * succeeded on the same request. Unknown schema names get 404.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.controller.RestUriHandler;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.DatabaseUnavailableException;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessService;
import com.torlavex.cs.rest.ChangeSchemaWriter;
import com.torlavex.cs.rest.OslcSchemaWriter;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LoginException;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Handles REST GET requests that return an XML schema.
 * The schemas are:
 * <ul>
 *   <li>change schema in {@link com.torlavex.cs.rest.ChangeSchemaWriter}</li>
 *   <li>OSLC schema in {@link com.torlavex.cs.rest.OslcSchemaWriter}</li>
 * </ul>
 */
@Version("%full_filespec: SchemaHandler.java,3.1.3:java:W#2 %")
public class SchemaHandler extends RestUriHandler
{
    /**
     * These are file names appended to the schema URI; doGetResource compares the relative URI
     * exactly against CHANGE_SCHEMA and OSLC_SCHEMA.
     */
    public static final String CHANGE_SCHEMA = "change.xsd";
    public static final String OSLC_SCHEMA = "oslc.xsd";
    public static final String RDF_SCHEMA = "rdf.xsd";
    public static final String DC_SCHEMA = "dc.xsd";

    private final ProcessService processService;
    private final ChangeSchemaWriter processSchemaWriter;
    private final OslcSchemaWriter crSchemaWriter;

    public SchemaHandler(ProcessService processService, ChangeSchemaWriter processSchemaWriter, OslcSchemaWriter crSchemaWriter)
    {
        this.processService = processService;
        this.processSchemaWriter = processSchemaWriter;
        this.crSchemaWriter = crSchemaWriter;
    }

    @Override
    public void doGetResource(RestCall call, String relativeUri)
        throws Exception
    {
        // The process is looked up before the name is checked, so it is fetched even for a request
        // that ends in 404.
        CrProcess process = processService.getProcess();
        if (CHANGE_SCHEMA.equals(relativeUri))
            processSchemaWriter.sendChangeSchema(call, activateUserFromParams(call), process);
        else if (OSLC_SCHEMA.equals(relativeUri))
            crSchemaWriter.sendOslcSchema(call, activateUserFromParams(call), process);
        else
            call.sendError(HttpServletResponse.SC_NOT_FOUND, "Unknown schema: " + relativeUri);
    }
    
    /**
     * Requires the user, role and database parameters to be present and answers 400 if any is
     * missing. The user comes from the session token, not from the user parameter, which is only
     * checked for presence.
     */
    private UserInfo activateUserFromParams(RestCall call)
        throws RestException, CcmApiException
    {
        HttpServletRequest req = call.getServletRequest();
        String oslcusername = req.getParameter("user");
        String oslcroles = req.getParameter("role");
        String oslcdatabase = req.getParameter("database");
        if (oslcusername == null || oslcroles == null || oslcdatabase == null)
            throw new RestException(HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter. Possibly 'user', 'database', or 'role'.");
        // The session that validCredentials logged in to with the request's credentials.
        return new CcmApi().getActiveUserInfo((String) req.getAttribute(SCHEMA_TOKEN));
    }

    public RestCall.HttpMethod[] getAllowedMethodsCollection()
    {
        return new RestCall.HttpMethod[] { RestCall.HttpMethod.GET };
    }

    public RestCall.HttpMethod[] getAllowedMethodsResource()
    {
        return new RestCall.HttpMethod[0];
    }

    // Logging
    private static final Log log = LogFactory.getLog(SchemaHandler.class);

    @Override
    public Log getLogger()
    {
        return log;
    }

    // URL mapping
    public static final String URI_COMPONENT = "schema";

    @Override
    public String getUri()
    {
        return URI_COMPONENT;
    }

    /**
     * A request attribute lasts for one request only, so every schema request logs in again
     * through validCredentials.
     */
    private static final String SCHEMA_TOKEN = "com.torlavex.cs.rest.schema.token";

    @Override
    public boolean requiresAuthentication()
    {
        return true;
    }

    /**
     * Logs in to the database and role of the query parameters with the request's credentials,
     * through the strategies of MultiAuthHandler, as the other handlers log in to those of their URL.
     */
    @Override
    public boolean validCredentials(RestCall call)
        throws IOException
    {
        HttpServletRequest req = call.getServletRequest();
        String database = req.getParameter("database");
        String role = req.getParameter("role");
        // Only database and role are checked here; a missing user parameter passes this step and
        // is rejected later in activateUserFromParams with 400.
        if (database == null || role == null)
        {
            call.sendError(HttpServletResponse.SC_BAD_REQUEST, "Missing required parameter. Possibly 'user', 'database', or 'role'.");
            return false;
        }
        try
        {
            // Strategies are tried in list order; the first non-null token wins and the rest are
            // skipped, while a null token moves on to the next strategy.
            for (AuthenticatedLoginStrategy strategy : MultiAuthHandler.STRATEGIES)
            {
                String token = strategy.logIn(call, database, role);
                if (token != null)
                {
                    req.setAttribute(SCHEMA_TOKEN, token);
                    return true;
                }
            }
        }
        catch (DatabaseUnavailableException e)
        {
            // An unavailable database answers 409 straight away, and no later strategy is tried.
            call.sendError(HttpServletResponse.SC_CONFLICT, e);
            return false;
        }
        catch (LoginException e)
        {
            // A LoginException from any strategy ends the loop, and its message is passed on to
            // the unauthorized response.
            return MultiAuthHandler.unauthorized(call, MultiAuthHandler.STRATEGIES, e.getMessage());
        }
        // This is reached only when every strategy returned null, or when the list is empty.
        return MultiAuthHandler.unauthorized(call, MultiAuthHandler.STRATEGIES);
    }
}
