/*
 * Advertises text/html while inheriting all rendering from this package's XmlResourceWriter, so
 * HTML requests receive that writer's output.
 */
package com.torlavex.cs.rest.view;

import com.torlavex.cm.annotations.Version;

@Version("%full_filespec: HtmlResourceWriter.java,2:java:W#1 %")
public class HtmlResourceWriter extends XmlResourceWriter
{
   private final String[] TYPES = { "text/html" };
   
   @Override
   public String[] getContentTypes()
   {
      return TYPES;
   }
}
