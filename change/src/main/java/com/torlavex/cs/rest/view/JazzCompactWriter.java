/*
 * Registers the Jazz compact rendering content type as a change request writer that accepts every
 * call but writes nothing: each of its three send methods throws UnsupportedOperationException.
 */
package com.torlavex.cs.rest.view;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.utils.CollRefProperty;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.rest.Page;
import com.torlavex.cs.rest.RestCr;

import java.io.IOException;

@Version("%full_filespec: JazzCompactWriter.java,1:java:W#1 %")
public class JazzCompactWriter implements CrResourceWriter
{

   @Override
   public String[] getContentTypes()
   {
      // A fresh array is built on each call, so a caller that alters it cannot change the type
      // advertised to later requests.
      return new String[] { "application/x-jazz-compact-rendering" };
   }

   @Override
   public boolean supports(RestCall call) throws RestException
   {
      return true;
   }

   @Override
   public void sendChangeRequest(RestCall call, RestCr changeRequest)
         throws IOException
   {
      // Any request routed here for output fails at run time instead of producing a body.
      throw new UnsupportedOperationException("Just a marker class");
   }

   @Override
   public void sendChangeRequests(RestCall call, Page<RestCr> page) throws IOException
   {
      throw new UnsupportedOperationException("Just a marker class");
   }

   @Override
   public void sendCollRef(RestCall call, CollRefProperty collRefProperty)
      throws IOException
   {
      throw new UnsupportedOperationException("Just a marker class");
   }

}
