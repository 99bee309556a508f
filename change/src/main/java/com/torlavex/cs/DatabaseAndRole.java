/*
 * Holds one database's alias, name, role list, enabled flag, display status and central flag, and
 * orders instances by alias so collections of them sort alphabetically by alias; the constructor
 * sorts the role list before storing it, so every reader sees roles in case-insensitive order.
 */
package com.torlavex.cs;

import java.util.Collections;
import java.util.List;

public class DatabaseAndRole implements Comparable<DatabaseAndRole>{

   private String databaseAlias;
   private String databaseName;
   private List<String> rolesList;
   private boolean enabled;
   private String statusInDisplayFormat;
   private boolean central;

   public DatabaseAndRole(String databaseAlias,String databaseName,List<String> rolesList,boolean enabled,String statusInDisplayFormat, boolean central){
      this.databaseName = databaseName;
      // Sorts the caller's own list in place, case-insensitively, so the caller sees the new order
      // too; a null or unmodifiable list makes the constructor throw here.
      Collections.sort(rolesList, String.CASE_INSENSITIVE_ORDER);
      this.rolesList = rolesList;
      this.databaseAlias = databaseAlias;
      this.enabled = enabled;
      this.statusInDisplayFormat = statusInDisplayFormat;
      this.central = central;
   }

   public String getDatabaseAlias() {
      return databaseAlias;
   }

   public void setDatabaseAlias(String databaseAlias) {
      this.databaseAlias = databaseAlias;
   }

   public String getDatabaseName() {
      return databaseName;
   }

   public void setDatabaseName(String databaseName) {
      this.databaseName = databaseName;
   }

   /**
    * Returns the stored list itself, so changes made through it alter this object's roles.
    */
   public List<String> getWebRolesList() {
      return rolesList;
   }

   public boolean isEnabled() {
      return enabled;
   }

   public void setEnabled(boolean enabled) {
      this.enabled = enabled;
   }

   public String getStatusInDisplayFormat() {
      return statusInDisplayFormat;
   }

   public void setStatusInDisplayFormat(String status) {
      this.statusInDisplayFormat = status;
   }

   @Override
   public int compareTo(DatabaseAndRole o) {
     // Case-sensitive alias order: "Zeta" sorts before "alpha"; a null alias throws
     // NullPointerException.
     return this.getDatabaseAlias().compareTo(o.getDatabaseAlias());
   }

   public boolean isCentral() {
      return central;
   }

   public void setCentral(boolean central) {
      this.central = central;
   }

}
