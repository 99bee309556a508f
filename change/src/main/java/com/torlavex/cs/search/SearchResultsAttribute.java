/*
 * Holds one displayed attribute of a search hit: its name, its value and the web type of the
 * attribute.
 */
package com.torlavex.cs.search;

/**
 *  This class represents search results item properties for a search result object item.
 */
public class SearchResultsAttribute
{
   private String name;
   private String value;
   private String webType;

   SearchResultsAttribute(String name, String value, String webType)
   {
           this.name = name;
           this.value = value;
           this.webType = webType;
   }

   public String getName()
   {
           return this.name;
   }

   public String getValue()
   {
           return this.value;
   }

   public String getWebType()
   {
           return this.webType;
   }

   @Override
   public String toString()
   {
           // Renders as name=value, e.g. priority with value high gives priority=high; a null
           // value prints as null.
           return this.name + "=" + this.value;
   }
}
