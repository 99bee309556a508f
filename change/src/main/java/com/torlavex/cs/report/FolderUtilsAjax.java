package com.torlavex.cs.report;

import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.AjaxException;
import com.torlavex.cs.util.AjaxUtils;

import java.util.List;

/**
 * Static entry points keyed by a session token. Each one resolves the user from the token, gets
 * that user's FolderMgr, and converts folder failures into AjaxException.
 */
public class FolderUtilsAjax
{
    public static final String SCCS_ID = "@(#) %full_filespec: FolderUtilsAjax.java,11:java:W#1 %";

    public static List getWritableFolderList(String token, int type, String userName) throws AjaxException
    {
        // Exceptions from activateUser are not converted here. Only failures inside the try are
        // wrapped.
        UserInfo ui = AjaxUtils.activateUser(token);
        FolderMgr mgr = FolderMgr.getInstance(ui);
        try
        {
            return mgr.getWritableFolderList(type, userName);
        }
        catch (FolderOperationException e)
        {
            throw new AjaxException(e);
        }
    }
    
    /**
     * Gets list of folders visible to the current user of the specified type.
     *
     * @param  token Used to resolve the user info.
     * @param  type Type of folders
     * @return List
     */
    public static List getFolderList(String token, int type, String userName) throws AjaxException
    {
        // Returns exactly what getWritableFolderList returns. No separate visibility filter is
        // applied here.
        return getWritableFolderList(token, type, userName);
    }

    
    /**
     * Gets the members of the specified folder.
     *
     * @param  token Used to resolve the user info.
     * @param  type Type of folders
     * @param  folder The name of the folder for which members will be retrieved.
     * @return List
     */
    public static List getFolderMembers(String token, int type, String folder, String userName) throws AjaxException
    {
        UserInfo ui = AjaxUtils.activateUser(token);
        FolderMgr mgr = FolderMgr.getInstance(ui);
        try
        {
            // Only FolderOperationException is wrapped. Runtime exceptions from the manager
            // propagate unchanged.
            return mgr.getFolderMembers(type, folder, userName);
        }
        catch (FolderOperationException e)
        {
            throw new AjaxException(e);
        } 
    }
    
    /**
     * Creates a folder of the specified type and with the specified name.
     *
     * @param  token Used to resolve the user info.
     * @param  type Type of folders.
     * @param  folderName name of the folder to be created.
     * @return true are created.
     */
    public static boolean createFolder(String token, int type, String userName, String folderName) throws AjaxException
    {
        UserInfo ui = AjaxUtils.activateUser(token);
        FolderMgr mgr = FolderMgr.getInstance(ui);
        try
        {
            // Catches every Exception, not only FolderOperationException. InvalidNameException and
            // runtime failures also reach the client as AjaxException.
            return mgr.createFolder(type, userName, folderName);
        }
        catch (Exception e)
        {
            throw new AjaxException(e);
        } 
    }
    
    
    /**
     * Deletes a folder of the specified type and with the specified name.
     *
     * @param  token Used to resolve the user info.
     * @param  type Type of folders.
     * @param  folderName name of the folder to be deleted.
     */
    public static void deleteFolder(String token, int type, String userName, String folderName) throws AjaxException
    {
        UserInfo ui = AjaxUtils.activateUser(token);
        FolderMgr mgr = FolderMgr.getInstance(ui);
        try
        {
            // Only FolderOperationException is wrapped here. Other exceptions pass through as they
            // are.
            mgr.deleteFolder(type, userName, folderName);
        }
        catch (FolderOperationException e)
        {
            throw new AjaxException(e);
        } 
    }
    
    /**
     * Change the name of the folder of the specified type.
     *
     * @param  token    Used to resolve the user info.
     * @param  type     Type of folders.
     * @param  oldName  Current name of the folder.
     * @param  newName  The new name of the folder.
     */
    public static void renameFolder(String token, int type, String userName, String oldName, String newName) throws AjaxException
    {
        UserInfo ui = AjaxUtils.activateUser(token);
        FolderMgr mgr = FolderMgr.getInstance(ui);
        try
        {
            // Uses the same broad catch as createFolder, so name errors are wrapped too.
            mgr.renameFolder(type, userName, oldName, newName);
        }
        catch (Exception e)
        {
            throw new AjaxException(e);
        } 
    }
    
    /**
     * Delete the specified folder member.
     * 
     * @param token    Used to resolve the user info.
     * @param folderType of the folder.
     * @param member  List of items to be deleted.
     */
    public static void deleteFolderMembers(String token, int folderType, String userName, List member) throws AjaxException
    {
        UserInfo ui = AjaxUtils.activateUser(token);
        FolderMgr mgr = FolderMgr.getInstance(ui);
        try
        {
            // Only FolderOperationException is wrapped. Runtime exceptions propagate unchanged.
            mgr.deleteFolderMembers(folderType, userName, member);
        }
        catch (FolderOperationException e)
        {
            throw new AjaxException(e);
        } 
    }
    
    /**
     * Move the member to the new destination folder.
     * 
     * @param  token    Used to resolve the user info.
     * @param  folderType  Type of folders.
     * @param  destFolder Destination folder.
     * @param  member  List of items to be moved.
     */
    public static void moveFolderMembers(String token, int folderType, String userName, String destFolder, List member) throws AjaxException
    {
        UserInfo ui = AjaxUtils.activateUser(token);
        FolderMgr mgr = FolderMgr.getInstance(ui);
        try
        {
            // Uses the broad catch, so InvalidNameException from the move is wrapped as well.
            mgr.moveFolderMembers(folderType, userName, destFolder, member);
        }
        catch (Exception e)
        {
            throw new AjaxException(e);
        } 
    }
    /**
     * Instance method, unlike the static entry points above. It returns whatever
     * FolderMgr.cleanSystemFolder returns for userName.
     */
    public List cleanSystemFolder(String token, String userName) throws AjaxException
    {
        UserInfo ui = AjaxUtils.activateUser(token);
        FolderMgr mgr = FolderMgr.getInstance(ui);
        try
        {
            return mgr.cleanSystemFolder(userName);
        }
        catch (FolderOperationException e)
        {
            throw new AjaxException(e);
        }        
    }
}
