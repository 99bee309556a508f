/*
 * Holds one CR or task hit for display: its attribute list, its cvid and the database names it
 * belongs to. The package builds it once, and it is only read afterwards.
 */
package com.torlavex.cs.search;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 *  This class represents search results item properties for a search result object item.
 */
public class SearchResultsItem
{
   private List<SearchResultsAttribute> attributes;
   /**
    * For tasks on a central server the factory sets this to the central CR database while
    * fromDBPath keeps the indexed dbpath; otherwise both hold dbpath.
    */
   private String database;
   private String fromDBPath;
   /**
    * The search results factory passes -1 when the indexed document has no cvid field.
    */
   private final int cvid;
   private String modifiableIn;
   private String databaseAlias;

   /**
     * Constructor for the search items
     *
 * @param cvid
 * @param attributes
 * @param database
 * @param fromDBPath
 * @param databaseAlias
 * @param modifiableIn
 */
   SearchResultsItem(int cvid, List<SearchResultsAttribute> attributes, String database, String fromDBPath,  String databaseAlias, String modifiableIn)
   {
           this.cvid = cvid;
           this.attributes = new ArrayList<SearchResultsAttribute>(attributes);
           this.database = database;
           this.fromDBPath = fromDBPath;
           this.modifiableIn = modifiableIn;
           this.databaseAlias = databaseAlias;
   }
   
   public int getCvid()
   {
       return this.cvid;
   }

   public List<SearchResultsAttribute> getAttributes()
   {
           return Collections.unmodifiableList(this.attributes);
   }

   /**
    * Linear scan returning the first attribute with this exact name, or null when none matches; a
    * null name throws NullPointerException.
    */
   public SearchResultsAttribute getAttribute(String name)
   {
           for (SearchResultsAttribute attr : this.attributes) {
                   if (name.equals(attr.getName())) {
                           return attr;
                   }
           }

           return null;
   }

   public String getDatabase()
   {
           return this.database;
   }

   public String getFromDBPath()
   {
           return this.fromDBPath;
   }
   
   public String getDatabaseAlias()
   {
           return this.databaseAlias;
   }
   
   public String getModifiableIn()
   {
           return this.modifiableIn;
   }
}
