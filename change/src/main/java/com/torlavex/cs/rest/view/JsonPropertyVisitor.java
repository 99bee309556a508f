/*
 * Writes REST properties into one JSON object as a visitor: attributes become plain entries, links
 * become nested objects that also carry any embedded resource's properties, and link collections
 * become arrays of such objects. Callers create one visitor per target object and pass it to each
 * property's acceptVisitor.
 */
package com.torlavex.cs.rest.view;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rational.oslc2.utils.AttributeProperty;
import com.ibm.rational.oslc2.utils.CollRefProperty;
import com.ibm.rational.oslc2.utils.LinkProperty;
import com.ibm.rational.oslc2.utils.RestProperty;
import com.ibm.rational.oslc2.utils.RestPropertyVisitor;
import com.torlavex.cm.annotations.Version;

@Version("%full_filespec: JsonPropertyVisitor.java,11:java:W#1 %")
class JsonPropertyVisitor implements RestPropertyVisitor
{
   /**
    * This is the target object; every visit writes into it, keyed by the property name.
    */
   private final JSONObject json;

   JsonPropertyVisitor(JSONObject json)
   {
      this.json = json;
   }

   public void visitAttribute(AttributeProperty property)
   {
      json.put(property.name(), XmlPropertyVisitor.asString(property.value()));
   }

   public void visitLink(LinkProperty property)
   {
      JSONObject link = makeLink(property);
      json.put(property.name(), link);
   }

   private JSONObject makeLink(LinkProperty property)
   {
      JSONObject link = new JSONObject();
      link.put("rdf:resource", property.url().toString());
      if (property.label() != null)
      {
         link.put("oslc_cm:label", property.label());
      }
      // A separate visitor targets the link object, so an embedded resource's properties land
      // beside rdf:resource and the label, one level down, instead of in the parent.
      final JsonPropertyVisitor myVisitor = new JsonPropertyVisitor(link);
      if (property.getRestResource() != null)
      {
         for (RestProperty prop : property.getRestResource().properties())
         {
            prop.acceptVisitor(myVisitor);
         }
      }
      return link;
   }

   @SuppressWarnings("unchecked")
   public void visitLinkCollection(CollRefProperty collRefProperty)
   {
      JSONArray jsonArray = new JSONArray();
      for (LinkProperty link : collRefProperty.links())
      {
         jsonArray.add(makeLink(link));
      }
      json.put(collRefProperty.name(), jsonArray);
   }

   public void visitLabel(LinkProperty property)
   {
   }

}
