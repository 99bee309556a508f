/*
 * Decides, for one user, which folders they may read or write under the folder security configured
 * for a scope. The public list methods filter folders through the single-folder checks. Those
 * checks look up the scope's FolderSecurity through the service locator, and allow access when
 * folder security is disabled, the user is a folder root manager, or security does not apply to
 * the scope. The private overloads build member lists from the folder's rule and the all-folders
 * rule. evaluate treats those lists as exceptions to the default, so a listed user gets the
 * opposite of the default.
 */
package com.torlavex.cs.acl;

import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.List;

/**
 * This is a utility class to help evaluate folder security
 */
public class FolderAclEvaluator
{
   /**
    * The user every check is made for; a list matches on either the user name or any of the user's
    * groups.
    */
   private UserInfo userInfo;

   public FolderAclEvaluator(UserInfo userInfo)
   {
      this.userInfo = userInfo;
   }

   /**
    * @return true if the user is a report folder root manager. In this case the user should
    * see all report folders regardless of the defined report folder security.
    */
   public boolean isUserReportFolderRootManager()
   {
      // A process admin counts as a root manager without any privilege check.
      if (userInfo.isCrProcessAdmin())
      {
         return true;
      }

      return userInfo.getPrivileges().contains(PTUtility.getSystemData().getFolderRootManagerRole());
   }

   public List<String> evaluateReadSecurity( List<String> folders, String scope )
   {
      // With folder security off, the same list instance is returned, not a copy; otherwise a new
      // list holds the allowed folders in input order.
      if (!PTUtility.getSystemData().getEnableFolderSecurity())
      {
         return folders;
      }

      List<String> allowed = new ArrayList<String>();
      for (String folder : folders)
      {
         if (evaluateReadSecurity( folder, scope ))
         {
            allowed.add( folder );
         }
      }
      return allowed;
   }

   public List<String> evaluateWriteSecurity( List<String> folders, String scope )
   {
      if (!PTUtility.getSystemData().getEnableFolderSecurity())
      {
         return folders;
      }

      List<String> allowed = new ArrayList<String>();
      for (String folder : folders)
      {
         if (evaluateWriteSecurity( folder, scope ))
         {
            allowed.add( folder );
         }
      }
      return allowed;
   }

   public boolean evaluateReadSecurity( String folder, String scope )
   {
      FolderSecurityMgr mgr = ServiceLocator.folderSecurityMgr();
      // The conditions are tested in this order before the scope's security is fetched. If the
      // folder has no entry, getSecurityForFolder gives null, and downstream that becomes an empty
      // member list.
      if (PTUtility.getSystemData().getEnableFolderSecurity() && !isUserReportFolderRootManager() && mgr.doesSecurityApply( scope ))
      {
         FolderSecurity security = mgr.getFolderSecurityForId( scope );
         return evaluateReadSecurity( security.getSecurityForFolder( folder ), security.getSecurityForAllFolder(), security.getIsDefaultGranting() );
      }
      return true;
   }

   public boolean evaluateWriteSecurity( String folder, String scope )
   {
      FolderSecurityMgr mgr = ServiceLocator.folderSecurityMgr();
      if (PTUtility.getSystemData().getEnableFolderSecurity() && !isUserReportFolderRootManager() && mgr.doesSecurityApply( scope ))
      {
         FolderSecurity security = mgr.getFolderSecurityForId( scope );
         return evaluateWriteSecurity( security.getSecurityForFolder( folder ), security.getSecurityForAllFolder(), security.getIsDefaultGranting() );
      }
      return true;
   }

   private boolean evaluateReadSecurity( FolderRule folderRule, FolderRule allFolderRule, boolean isDefaultRuleGranting )
   {
      // Read access considers both read-only and read/write members, merged without duplicates.
      List<String> itemList = mergeLists( getReadSecurityFromRule( folderRule ), getReadWriteSecurityFromRule( folderRule ) );
      List<String> allFoldersList = mergeLists( getReadSecurityFromRule( allFolderRule ), getReadWriteSecurityFromRule( allFolderRule ) );

      return evaluate( itemList, allFoldersList, isDefaultRuleGranting );

   }

   private boolean evaluateWriteSecurity( FolderRule folderRule, FolderRule allFolderRule, boolean isDefaultRuleGranting )
   {
      // Determine our folder security
      List<String> itemList = getReadWriteSecurityFromRule( folderRule );
      // Example with default granting: a user in only the read-only list lands in itemList, and
      // evaluate returns false, so write is denied as well. With default denying, only read/write
      // members get write.
      if (isDefaultRuleGranting)
      {
         // have to add read security to the list when default is granting
         // that way read security is a subset of overall security (read and write)
         itemList = mergeLists( getReadSecurityFromRule( folderRule ), itemList );
      }

      // Determine our all folder security
      List<String> allFolderList = getReadWriteSecurityFromRule( allFolderRule );
      if (isDefaultRuleGranting)
      {
         // have to add read security to the list when default is granting
         // that way read security is a subset of overall security (read and write)
         allFolderList = mergeLists( getReadSecurityFromRule( allFolderRule ), allFolderList );
      }

      return evaluate( itemList, allFolderList, isDefaultRuleGranting );
   }

   private boolean evaluate( List<String> myList, List<String> allFolderMyList, boolean isDefaultRuleGranting )
   {
      // The all-folders list is checked before the folder's own list, but both return the same
      // value, so membership in either flips the default. Example: with default granting true, a
      // listed group gives false; with false, a listed user gives true; a user in neither list
      // gets the default.
      if (isUserInFolderMemberList( allFolderMyList ))
      {
         return !isDefaultRuleGranting;
      }

      if (isUserInFolderMemberList( myList ))
      {
         return !isDefaultRuleGranting;
      }

      return isDefaultRuleGranting;
   }

   private List<String> getReadSecurityFromRule( FolderRule folderRule )
   {
      if (folderRule == null)
      {
         return new ArrayList<String>();
      }
      return folderRule.getReadSecurityMembers();
   }

   private List<String> getReadWriteSecurityFromRule( FolderRule folderRule )
   {
      if (folderRule == null)
      {
         return new ArrayList<String>();
      }
      return folderRule.getReadWriteSecurityMemebers();
   }

   private List<String> mergeLists( List<String> listOne, List<String> listTwo )
   {
      // Keeps listOne's order, then appends each listTwo entry not already present; neither input
      // is modified.
      List<String> merged = new ArrayList<String>( listOne );
      for (String string : listTwo)
      {
         if (merged.contains( string ) == false)
         {
            merged.add( string );
         }
      }
      return merged;
   }

   private boolean isUserInFolderMemberList( List<String> securityList )
   {
      if (securityList.isEmpty())
      {
         return false;
      }

      // the list may name the user directly as well as groups
      if (securityList.contains( userInfo.getUser() ))
      {
         return true;
      }

      // Groups are checked one at a time, returning at the first group found in the list.
      List<String> userGroups = userInfo.getGroups();
      for (String userGroup : userGroups)
      {
         if (securityList.contains( userGroup ))
         {
            return true;
         }
      }

      return false;
   }
}
