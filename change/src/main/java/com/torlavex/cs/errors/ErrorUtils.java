package com.torlavex.cs.errors;

import com.torlavex.cs.config.ServerUtils;
import com.torlavex.cs.errors.ErrorConstants.ErrorCode;
import com.torlavex.cs.errors.ErrorConstants.ErrorComponent;
import com.torlavex.cs.errors.ErrorConstants.ErrorStatus;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.remote.RemoteServers;
import com.torlavex.cs.util.ServiceLocator;

import java.util.Iterator;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import org.apache.log4j.Logger;

/**
 * Util class that handles checking, setting, and clearing of Server Error objects.
 */
public class ErrorUtils
{
    private static final Logger log = Logger.getLogger(ErrorUtils.class);

    /**
     * Logs an error that occurred on a component and saves it.
     * @param error The Error that contains all relevant information.
     */
    public static void logComponentError(ServerError error)
    {
        logComponentError(error, false);
    }

    /**
     * Log error with an option to save the errors or not.
     *
     * @param error
     * @param skipSaving
     */
    public static void logComponentError(ServerError error, boolean skipSaving)
    {
        // Any error that is not a host, remote-server or database error is cast to LicenseError.
        switch (getErrorComponent(error))
        {
            case HOST:
                logHostError((HostError) error);
                break;
            case DATABASE:
                logDatabaseError((DatabaseError) error);
                break;
            case REMOTE_SERVER:
                logRemoteServerError((RemoteServerError) error);
                break;
            case LICENSE:
                logLicenseError((LicenseError) error);
                break;
            default:
                break;
        }
        // The whole error set is saved only when the caller allows it and this error is persisted;
        // a failed save is logged, not thrown.
        if (!skipSaving && error.isToBePersisted())
        {
            try
            {
                Errors.getInstance().saveToFile();
            }
            catch (XMLStreamException e)
            {
                log.error("Failed to save the server error details.", e);
            }
        }
    }


    /**
     * Logs an error that occurred for a host.
     * @param error The Host Error
     */
    private static void logHostError(HostError error)
    {
        String hostAlias = error.getName();
        List<ServerError> hostErrors = Errors.getInstance().getErrors(ErrorComponent.HOST);
        ServerError hostError = null;
        // The loop does not stop at the first match, so when several entries share a name the last
        // one is updated.
        for (ServerError se : hostErrors)
        {
            if (se.getName().equals(hostAlias))
            {
                hostError = se;
            }
        }

        // Didn't find any matches by name lets just create and error and add it
        if (hostError == null)
        {
            // A new entry gets only its name here; existing entries keep their name and have the
            // fields below overwritten.
            hostError = new HostError();
            hostErrors.add(hostError);
            hostError.setName(hostAlias);
        }
        hostError.setErrorCode(error.getErrorCode());
        hostError.setTime(error.getTime());
        hostError.setErrorParameters(error.getErrorParameters());
    }

    /**
     * Logs an error that occurred for a database.
     * @param error The Database Error
     */
    private static void logDatabaseError(DatabaseError error)
    {
        // Database errors are matched by path, not by name; the name is only set when the entry is
        // created.
        String dbPath = error.getPath();
        List<ServerError> dbErrors = Errors.getInstance().getErrors(ErrorComponent.DATABASE);
        DatabaseError dbError = null;
        for (ServerError se : dbErrors)
        {
            DatabaseError dbe = (DatabaseError) se;
            if (dbe.getPath().equals(dbPath))
            {
                dbError = (DatabaseError) se;
            }
        }

        // Didn't find any matches by path lets just create and error and add it
        if (dbError == null)
        {
            dbError = new DatabaseError();
            dbErrors.add(dbError);
            dbError.setName(error.getName());
        }
        dbError.setErrorCode(error.getErrorCode());
        dbError.setTime(error.getTime());
        dbError.setErrorParameters(error.getErrorParameters());
        dbError.setPath(error.getPath());
        dbError.setServer(error.getServer());
        // Only database errors change the configuration timestamp.
        ServerUtils.updateConfigurationTimeStamp();
    }

    /**
     * Logs an error that occurred for a remote server.
     * @param error The Remote Server Error
     */
    private static void logRemoteServerError(RemoteServerError error)
    {
        String alias = error.getName();
        List<ServerError> remoteErrors = Errors.getInstance().getErrors(ErrorComponent.REMOTE_SERVER);
        RemoteServerError remoteError = null;
        for (ServerError se : remoteErrors)
        {
            RemoteServerError rse = (RemoteServerError) se;
            if (rse.getName().equals(alias))
            {
                remoteError = (RemoteServerError) se;
            }
        }

        // Didn't find any matches by name lets just create and error and add it
        if (remoteError == null)
        {
            remoteError = new RemoteServerError();
            remoteErrors.add(remoteError);
            remoteError.setName(alias);
        }
        remoteError.setErrorCode(error.getErrorCode());
        remoteError.setTime(error.getTime());
        remoteError.setErrorParameters(error.getErrorParameters());
        // Matched by name, but the URL is overwritten on every update.
        remoteError.setUrl(error.getUrl());
    }

    /**
     * Logs an error that occurred for a TDS license.
     * @param error The TDS License Error
     */
    private static void logLicenseError(LicenseError error)
    {
        String alias = error.getName();
        List<ServerError> licenseErrors = Errors.getInstance().getErrors(ErrorComponent.LICENSE);
        ServerError licenseError = null;
        for (ServerError se : licenseErrors)
        {
            if (se.getName().equals(alias))
            {
                licenseError = se;
            }
        }

        // Didn't find any matches by name lets just create and error and add it
        if (licenseError == null)
        {
            licenseError = new LicenseError();
            licenseErrors.add(licenseError);
            licenseError.setName(alias);
        }
        licenseError.setErrorCode(error.getErrorCode());
        licenseError.setTime(error.getTime());
        licenseError.setErrorParameters(error.getErrorParameters());
    }

    /**
     * Removes the error if it is no longer happening for the Database.
     * @param error DatabaseError the error that is now resolved.
     */
    private static void removeDatabaseError(DatabaseError error)
    {
        List<ServerError> dbErrors = Errors.getInstance().getErrors(ErrorComponent.DATABASE);
        // Holds the list's monitor while iterating and removing.
        synchronized (dbErrors)
        {
            Iterator<ServerError> it = dbErrors.iterator();
            while (it.hasNext())
            {
                DatabaseError dbError = (DatabaseError) it.next();
                if (dbError.getPath().equals(error.getPath()))
                {
                    it.remove();
                    // Only need to save if something was removed
                    if (dbError.isToBePersisted())
                    {
                        try
                        {
                            Errors.getInstance().saveToFile();
                        }
                        catch (XMLStreamException e)
                        {
                            log.error("Failed to save the server error details.", e);
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Updates the error state of a remote server and of the databases it serves.
     */
    public static void updateRemoteServerError(ErrorStatus status, ErrorCode errorCode, String[] args, String remoteURL)
    {
        // AVAILABLE clears the server's error and its databases' errors; SLOW logs the server
        // error but clears its databases' errors; UNAVAILABLE logs both; other statuses do
        // nothing.
        RemoteServers remoteServers = ServiceLocator.remoteServers();
        List<DatabaseEntry> remoteServersDbList = ServiceLocator.databaseInfoProvider().getRemoteServerDatabaseList(remoteURL);
        switch(status)
        {
            case AVAILABLE:
                RemoteServerError forRemove = new RemoteServerError();
                // Removal matches by name, so only the name is filled in.
                forRemove.setName(remoteServers.getRemoteServer(remoteURL).getName());
                removeComponentError(forRemove);
                for(DatabaseEntry dbe : remoteServersDbList)
                {
                    dbe.resetStatus();
                    DatabaseError er = new DatabaseError();
                    er.setName(dbe.getLabel());
                    er.setPath(dbe.getName());
                    removeComponentError(er);
                }
                break;
            case SLOW:
                RemoteServerError rse = new RemoteServerError(remoteServers.getRemoteServer(remoteURL).getName(), errorCode, args, remoteURL);
                logComponentError(rse);
                for(DatabaseEntry dbe : remoteServersDbList)
                {
                    dbe.resetStatus();
                    DatabaseError er = new DatabaseError();
                    er.setName(dbe.getLabel());
                    er.setPath(dbe.getName());
                    removeComponentError(er);
                }
                break;
            case UNAVAILABLE:
                rse = new RemoteServerError(remoteServers.getRemoteServer(remoteURL).getName(), errorCode, args, remoteURL);
                logComponentError(rse);
                for(DatabaseEntry dbe : remoteServersDbList)
                {
                    if(dbe.getStatus() != ErrorStatus.UNAVAILABLE)
                    {
                        dbe.keepCurrentStatus(); // remember current status so we can revert back to it; an unavailable status is not worth keeping
                    }
                    // Every database of the server becomes unavailable, after any other status was
                    // remembered.
                    dbe.setStatus(ErrorStatus.UNAVAILABLE);
                    
                    // One DB_UNAVAILABLE error per database, tied to the server by its name.
                    logComponentError(new DatabaseError(dbe.getLabel(), ErrorCode.DB_UNAVAILABLE, null, dbe.getName(), rse.getName()));
                }
                break; 
            default:
                break;
        }
    }
    
    /**
     * Removes the component's error object if it is no longer happening on the component.
     * @param error ComponentError the error that is now resolved.
     */
    public static void removeComponentError(ServerError error)
    {
        // Non-database errors are matched by name and database errors by path.
        List<ServerError> errors = Errors.getInstance().getErrors(getErrorComponent(error));
        // Remove database error instances differently
        if (!(error instanceof DatabaseError))
        {
            Iterator<ServerError> it = errors.iterator();
            while (it.hasNext())
            {
                ServerError serverError = it.next();
                if (serverError.getName().equals(error.getName()))
                {
                    it.remove();
                    // The persisted flag is taken from the stored entry, not from the argument.
                    if (serverError.isToBePersisted())
                    {
                        try
                        {
                            Errors.getInstance().saveToFile();
                        }
                        catch (XMLStreamException e)
                        {
                            log.error("Failed to save the server error details.", e);
                        }
                    }
                    break;
                }
            }
        }
        else
        {
            removeDatabaseError((DatabaseError) error);
        }
    }

    /**
     * Determine the component that this Error is associated with.
     * @param error The Error
     * @return the component the error belongs to; LICENSE if it is none of the others.
     */
    public static ErrorComponent getErrorComponent(ServerError error)
    {
        // Anything that is not one of the three types, null included, counts as LICENSE.
        ErrorComponent component;
        if (error instanceof HostError)
        {
            component = ErrorComponent.HOST;
        }
        else if (error instanceof RemoteServerError)
        {
            component = ErrorComponent.REMOTE_SERVER;
        }
        else if (error instanceof DatabaseError)
        {
            component = ErrorComponent.DATABASE;
        }
        else
        {
            component = ErrorComponent.LICENSE;
        }
        return component;
    }
    
	/**
     * Returns the database error logged for the given database path.
     *
     * @return DatabaseError the error for the given path, null otherwise.
     */
    public static DatabaseError getDatabaseError(String path)
    {
        // Returns the first entry whose path matches, or null when there is none.
        List<ServerError> dbErrors = Errors.getInstance().getErrors(ErrorComponent.DATABASE);
        DatabaseError found = null;
        for (ServerError dbe : dbErrors)
        {
            DatabaseError dbError = (DatabaseError) dbe;
            if (dbError.getPath().equals(path))
            {
                found = dbError;
                break;
            }
        }
        return found;
    }
    
	/**
     * Returns the remote server error logged for the given URL.
     *
     * @return RemoteServerError the error for the given URL, null otherwise.
     */
    public static RemoteServerError getRemoteServerError(String url)
    {
        // Remote-server errors are looked up by URL here, though they are stored by name.
        List<ServerError> remoteServerErrors = Errors.getInstance().getErrors(ErrorComponent.REMOTE_SERVER);
        RemoteServerError found = null;
        for (ServerError rsee : remoteServerErrors)
        {
            RemoteServerError rse = (RemoteServerError) rsee;
            if (rse.getUrl().equals(url))
            {
                found = rse;
                break;
            }
        }
        return found;
    }
    
    /**
     * Returns the first host error with the alias, or null; the alias must not be null.
     */
    public static HostError getHostError(String hostAlias)
    {
        List<ServerError> hostErrors = Errors.getInstance().getErrors(ErrorComponent.HOST);
        HostError found = null;
        for(ServerError she : hostErrors)
        {
            HostError he = (HostError)she;
            if(hostAlias.equals(he.getName()))
            {
                found = he;
                break;
            }
        }
        return found;
    }
}
