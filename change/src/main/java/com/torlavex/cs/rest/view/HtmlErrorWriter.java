/*
 * Renders REST errors as HTML by forwarding to a JSP error page, accepting either a throwable or a
 * plain message, and claims support for every call.
 */
package com.torlavex.cs.rest.view;

import com.ibm.rational.cm.rest.response.writer.error.IErrorWriter;
import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.torlavex.cm.annotations.Version;

import java.io.IOException;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@Version("%full_filespec: HtmlErrorWriter.java,2:java:W#1 %")
public class HtmlErrorWriter implements IErrorWriter
{

   @Override
   public void sendResponse(RestCall call, Throwable t) throws IOException
   {
      // Only the throwable's message reaches the page; a throwable without one passes null, and
      // setting a request attribute to null removes it.
      sendResponse(call, t.getMessage());
   }

   @Override
   public void sendResponse(RestCall call, String message) throws IOException
   {
      try
      {
         final HttpServletRequest request = call.getServletRequest();
         final HttpServletResponse response = call.getServletResponse();
         request.setAttribute("errorMessage", message);
         // The status is set before the forward so it is in place before the JSP writes and
         // commits the body.
         response.setStatus(call.getStatus());
         RequestDispatcher dispatch = request.getRequestDispatcher("/WEB-INF/wsconfig/templates/pt/forms/general_error_message.jsp");
         dispatch.forward(request, response);
      }
      catch (ServletException e)
      {
         // The method may only throw IOException, so servlet failures are wrapped, keeping the
         // error message as the exception text.
         throw new IOException(message, e);
      }
   }

   private static final String[] CONTENT_TYPES = { "text/html" };

   @Override
   public String[] getContentTypes()
   {
      return CONTENT_TYPES;
   }

   @Override
   public boolean supports(RestCall call) throws RestException
   {
      return true;
   }

}
