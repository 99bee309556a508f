/*
 * Offers text/html as its content type while reusing the rendering of the library's
 * XmlResourceWriter rather than this package's one.
 */
package com.torlavex.cs.rest.view;

import com.torlavex.cm.annotations.Version;

@Version("%full_filespec: HtmlResourceWriter2.java,1:java:W#1 %")
public class HtmlResourceWriter2 extends com.ibm.rational.oslc2.response.writer.XmlResourceWriter
{
   private final String[] TYPES = { "text/html" };
   
   public String[] getContentTypes()
   {
      return TYPES;
   }
}
