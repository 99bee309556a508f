/*
 * Offers the same Jazz compact content type and accept-all support as JazzCompactWriter, but as a
 * generic resource writer; all three sendResponse overloads throw UnsupportedOperationException,
 * so it can be selected but never renders.
 */
package com.torlavex.cs.rest.view;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.resources.ResponseInfo;
import com.ibm.rational.oslc2.resources.RestResource;
import com.ibm.rational.oslc2.response.writer.ResourceWriter;
import com.ibm.rational.oslc2.utils.PropertyFilter;
import com.torlavex.cm.annotations.Version;

import java.io.IOException;

@Version("%full_filespec: JazzCompactWriter2.java,1:java:W#1 %")
public class JazzCompactWriter2 implements ResourceWriter
{

   public String[] getContentTypes()
   {
      // Built anew on each call, so no caller can change what later calls return.
      return new String[] { "application/x-jazz-compact-rendering" };
   }

   public boolean supports(RestCall call) throws RestException
   {
      return true;
   }

   @Override
   public void sendResponse(RestCall call, RestResource resource, PropertyFilter filter, ResponseInfo responseInfo)
		   throws IOException {
	   throw new UnsupportedOperationException();
   }

   /**
    * Like the other overloads, this one throws whatever resource is passed.
    */
   public void sendResponse(RestCall call, RestResource resource) throws IOException {
	   throw new UnsupportedOperationException();
   }

   @Override
   public void sendResponse(RestCall call, RestResource resource, PropertyFilter filter) throws IOException {
	throw new UnsupportedOperationException();
   }
}
