/*
 * Declares the content-handler contract for writing change requests to a REST response: one change
 * request, a page of them, or a collection reference together with its links.
 */
package com.torlavex.cs.rest.view;

import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.handlers.IContentHandler;
import com.ibm.rational.oslc2.utils.CollRefProperty;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.rest.Page;
import com.torlavex.cs.rest.RestCr;

import java.io.IOException;

@Version("%full_filespec: CrResourceWriter.java,10:java:W#1 %")
public interface CrResourceWriter extends IContentHandler
{
   void sendChangeRequest(RestCall call, RestCr changeRequest)
      throws IOException;

   void sendChangeRequests(RestCall call, Page<RestCr> page) throws IOException;

   void sendCollRef(RestCall call, CollRefProperty collRefProperty) throws IOException;
   
}
