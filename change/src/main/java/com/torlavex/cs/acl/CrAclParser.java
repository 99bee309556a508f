package com.torlavex.cs.acl;

import com.torlavex.cs.util.PTUtility;

/**
 * This class is a singleton.
 */
public final class CrAclParser extends AclParser
{
   static final String CR_ACL_FILE = "cr_acl.xml";
   /**
    * Built eagerly at class initialization, so the ACL file is loaded when the class is first
    * used.
    */
   private static CrAclParser instance = new CrAclParser();

   /**
    * Note, this loads the ACLs!
    */
   private CrAclParser()
   {
      super(CR_ACL_FILE);
      initialize();
   }

   /**
    * Get the singleton CR ACL instance.
    * @return the instance
    */
   public static CrAclParser getInstance()
   {
      return instance;
   }

   @Override
   public String getDisplayName()
   {
      return PTUtility.getSystemData().getResourceString("aclCrName");
   }

   /**
    * Reloads the ACLs into the same shared instance.
    */
   public void reInitialize() {
      initialize();
   }
}
