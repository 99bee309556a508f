/*
 * Renders change requests, result pages and collection references as JSON on the servlet response.
 * Each send method first sets the content type, then builds a JSONObject in memory, with crAsJson
 * and JsonPropertyVisitor doing the per-resource work, and finally serializes it to the response
 * writer in one step.
 */
package com.torlavex.cs.rest.view;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rational.oslc2.controller.RestCall;
import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.resources.RestResource;
import com.ibm.rational.oslc2.utils.CollRefProperty;
import com.ibm.rational.oslc2.utils.LinkProperty;
import com.ibm.rational.oslc2.utils.RestProperty;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.rest.Page;
import com.torlavex.cs.rest.RestCr;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

@Version("%full_filespec: JsonResourceWriter.java,15:java:W#1 %")
public class JsonResourceWriter implements CrResourceWriter
{
   private final String[] TYPES = { "application/x-oslc-cm-change-request+json",
         "application/json" };

   @Override
   public String[] getContentTypes()
   {
      return TYPES;
   }

   private void prepareResponse(RestCall call)
   {
      final HttpServletResponse response = call.getServletResponse();
      // TODO set character encoding?
      response.setContentType("application/json");
   }

   @Override
   public void sendChangeRequest(RestCall call, RestCr changeRequest)
         throws IOException
   {
      // The content type is set before getWriter is called, because a servlet response fixes its
      // character encoding once the writer has been obtained.
      prepareResponse(call);
      JSONObject json = crAsJson(changeRequest);
      json.serialize(call.getServletResponse().getWriter());
   }

   @Override
   @SuppressWarnings("unchecked")
   public void sendChangeRequests(RestCall call, Page<RestCr> page)
         throws IOException
   {
      prepareResponse(call);
      JSONObject json = new JSONObject();
      JSONArray results = new JSONArray();
      // The array is attached before it is filled; because the object holds the array itself,
      // later adds still appear in the output.
      json.put("oslc_cm:results", results);
      json.put("oslc_cm:totalCount", page.totalCount());
      for (RestCr cr : page.results())
      {
         JSONObject crJson = crAsJson(cr);
         results.add(crJson);
      }
      // Index 0 holds the previous page URL and index 1 the next; a null entry leaves that key
      // out, so if both are null the object carries only results and totalCount.
      final String[] urls = RestUrls.forPreviousNextPages(call, page, "oslc_cm.pageSize");
      if (urls[0] != null)
      {
         json.put("oslc_cm:previous", urls[0]);
      }
      if (urls[1] != null)
      {
         json.put("oslc_cm:next", urls[1]);
      }
      json.serialize(call.getServletResponse().getWriter());
   }

   @Override
   @SuppressWarnings("unchecked")
   public void sendCollRef(RestCall call, CollRefProperty collRefProperty) throws IOException
   {
      prepareResponse(call);
      JSONObject json = new JSONObject();
      json.put("oslc_cm:collref", collRefProperty.url().toString());
      JSONArray jsonArray = new JSONArray();
      json.put(collRefProperty.name(), jsonArray);
      for (LinkProperty link : collRefProperty.links())
      {
         JSONObject jsonLink;
         // A link with an embedded resource starts from that resource's full JSON, including its
         // rdf:about; a bare link starts empty.
         if (link.getRestResource() != null)
            jsonLink = crAsJson(link.getRestResource());
         else
            jsonLink = new JSONObject();
         // rdf:resource and the label are put after the embedded properties, so they replace any
         // entry from those properties that has the same name.
         jsonLink.put("rdf:resource", link.url().toString());
         if (link.label() != null)
         {
            jsonLink.put("oslc_cm:label", link.label());
         }
         jsonArray.add(jsonLink);
      }
      json.serialize(call.getServletResponse().getWriter());
   }

   @SuppressWarnings("unchecked")
   private static JSONObject crAsJson(RestResource cr)
   {
      JSONObject json = new JSONObject();
      JsonPropertyVisitor jpv = new JsonPropertyVisitor(json);
      // rdf:about is written before the properties, so a property with that name would replace it.
      json.put("rdf:about", cr.getUri().toString());
      for (RestProperty prop : cr.properties())
      {
         prop.acceptVisitor(jpv);
      }
      return json;
   }

   @Override
   public boolean supports(RestCall call) throws RestException
   {
      return true;
   }
}
