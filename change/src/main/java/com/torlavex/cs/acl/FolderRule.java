package com.torlavex.cs.acl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This class is a data object that stores the rules for a
 * single folder
 */
public class FolderRule
{
   private String name;                        // name of the folder
   private List<String> readSecurityMembers; // members who have read rights
   private List<String> readWriteSecurityMembers; // members who have read/write rights

   /**
    * Constructor to create a folder rule
    *
    * @param folderName - folder name
    * @param readSecurityList - comma separated list of users who have read rights only
    * @param readWriteSecurityList - comma separated list of users who have read/write rights
    */
   public FolderRule( String folderName, String readSecurityList, String readWriteSecurityList )
   {
      name = folderName;
      readSecurityMembers = convertCommaDelimitedStringToList( readSecurityList );
      readWriteSecurityMembers = convertCommaDelimitedStringToList( readWriteSecurityList );
   }

   /**
    * @return the folder name for the rule
    */
   public String getFolderName()
   {
      return name;
   }

   /**
    * @return unmodifiable list of read security members
    */
   public List<String> getReadSecurityMembers()
   {
      return Collections.unmodifiableList( readSecurityMembers );
   }

   /**
    * @return a comma separated list of read security members
    */
   public String getReadSecurityMembersAsString()
   {
      return convertListToCommaDelimitedString( readSecurityMembers );
   }

   /**
    * @return unmodifiable list of read write security members
    */
   public List<String> getReadWriteSecurityMemebers()
   {
      return Collections.unmodifiableList( readWriteSecurityMembers );
   }

   /**
    * @return a comma separated list of read write security members
    */
   public String getReadWriteSecurityMembersAsString()
   {
      return convertListToCommaDelimitedString( readWriteSecurityMembers );
   }

   private List<String> convertCommaDelimitedStringToList( String string )
   {
      // Null is not accepted; callers pass "" for no members.
      if (string.length() == 0)
      {
         return new ArrayList<String>();
      }

      // Each item is trimmed, so "g1 , g2" gives [g1, g2]. split drops trailing empty items, so
      // "g1,g2," gives two members, but "g1,,g2" keeps an empty member between them.
      String[] items = string.split( "," );
      List<String> list = new ArrayList<String>();
      for (int i = 0; i < items.length; i++)
      {
         list.add( items[i].trim() );
      }

      return list;
   }

   /**
    * Members are joined with ", ", and because parsing trims each item, the string parses back to
    * the same list. Example: [g1, g2] gives "g1, g2".
    */
   private String convertListToCommaDelimitedString( List<String> userList )
   {
      StringBuilder builder = new StringBuilder();

      boolean firstItemRead = false;
      for (String userName : userList)
      {
         if (firstItemRead)
         {
            builder.append( ", " );
            builder.append( userName );
         }
         else
         {
            builder.append( userName );
            firstItemRead = true;
         }
      }

      return builder.toString();
   }
}
