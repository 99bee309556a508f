package com.torlavex.cs.rest.view;

import com.ibm.rational.oslc2.controller.RestCall;
import com.torlavex.cm.annotations.Version;

import java.io.IOException;

import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.sax.TransformerHandler;

@Version("%full_filespec: CompactXmlWriter.java,2:java:W#1 %")
public class CompactXmlWriter extends com.ibm.rational.oslc2.response.writer.XmlResourceWriter
{
   /**
    * Overridden to set content type. Supposedly the compact renderings are identical to
    * the "full" rendering, so we can just reuse the old rendering.
    */
   @Override
   protected TransformerHandler prepareResponse(RestCall call, String namespace)
      throws IOException, TransformerConfigurationException
   {
      TransformerHandler result = super.prepareResponse(call, namespace);
      // Runs after the parent has prepared the response, so this content type replaces any type
      // the parent set.
      call.getServletResponse().setContentType("application/x-oslc-compact+xml");
      return result;
   }
   
   /**
    * The only type this writer is registered for; the body is the inherited XML rendering.
    */
   private final String[] TYPES = { "application/x-oslc-compact+xml" };
   
   public String[] getContentTypes()
   {
      return TYPES;
   }
}
