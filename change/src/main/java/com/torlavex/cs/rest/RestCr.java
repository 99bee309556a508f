/*
 * Represents an OSLC change request: a GenericRestResource with a fixed name and RDF type, plus a
 * label that RestConverter sets to the problem number. Its namespace list is shared with
 * RestCrQueryResults. Properties accumulate through the base class's addProperty, reached via
 * addAttribute, addCollRef and addLinks.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.oslc2.resources.GenericRestResource;
import com.ibm.rational.oslc2.response.writer.NameSpace;
import com.ibm.rational.oslc2.utils.AttributeProperty;
import com.ibm.rational.oslc2.utils.CollRefProperty;
import com.ibm.rational.oslc2.utils.LinkProperty;
import com.ibm.rational.oslc2.utils.RestProperty;
import com.torlavex.cm.annotations.Version;

import java.net.URI;
import java.util.Arrays;
import java.util.List;

@Version("%full_filespec: RestCr.java,8:java:W#3 %")
public class RestCr extends GenericRestResource {
  public static final String NAME = "oslc_cm:ChangeRequest";

  public static final String TYPE = "http://open-services.net/ns/cm#ChangeRequest";

  /**
   * Lists the prefixes available when serializing. The "change" prefix matches the namespace
   * RestConverter uses for attribute properties.
   */
  public static final List<NameSpace> NAMESPACES = Arrays.asList(
      NameSpace.DC_NAMESPACE, 
      NameSpace.FOAF_NAMESPACE, 
      NameSpace.OSLC_NAMESPACE,
      NameSpace.OSLC_CM_2_NAMESPACE, 
      NameSpace.RDF_NAMESPACE,
      new NameSpace("change", "http://jazz.net/ns/cm/2.0/change#")
      );

  private final String label;

  public RestCr(URI uri, List<RestProperty> props, String label) {
    super(NAME, uri.toString(), TYPE, props);
    this.label = label;
  }
  
  public String label() {
    return label;
  }

  @Override
  public List<NameSpace> getNamespaces() {
    return NAMESPACES;
  }

  /**
   * Add a groups of links, will replace an existing link of the same name. If
   * a link is already of the same name and points to the same url do nothing.
   * 
   * @param links list of links
   */
  public void addLinks(List<LinkProperty> links) {
    // A link is added when no link of that name exists, or when the existing link's target string
    // differs. For example, with "x" already pointing at /a, a new "x"→/a is skipped but "x"→/b is
    // added.
    for (LinkProperty lp : links) {
      LinkProperty link = getLink(lp.name());
      if ((link == null) || (link.name().equals(lp.name()) == false)) {
        addProperty(lp.name(), lp.getRestResource());
      } else if (link.getRestResource().toString().equals(
          lp.getRestResource().toString()) == false) {
        addProperty(lp.name(), lp.getRestResource());
      }
    }
  }

  public void addAttribute(AttributeProperty property) {
    addProperty(property);
  }
  
  /**
   * Returns this, as the overridden signature requires, so calls can be chained.
   */
  @Override
  public GenericRestResource addCollRef(CollRefProperty property) {
    addProperty(property);
    return this;
  }
}
