/*
 * Converts change-request form data into OSLC REST resources, and converts incoming REST attribute
 * values back into form attributes. asRestCrs and asRestCrsWithScores walk a CV list, look up each
 * CV's form item, and hand it to asRestCr. asRestCr builds one property per requested field
 * through asRestAttribute. Field names are mapped through the shared RenameProperties with
 * toSynergy in both directions. factoryFor picks the value converter from the attribute's web type
 * and stored type. Both asFormAttribute overloads reject attributes the process marks synthetic
 * with HTTP 409.
 */
package com.torlavex.cs.rest;

import com.ibm.rational.oslc2.exceptions.RestException;
import com.ibm.rational.oslc2.utils.AttributeProperty;
import com.ibm.rational.oslc2.utils.RestProperty;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormAttributed;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.ExtendedTextMgr;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

@Version("%full_filespec: RestConverter.java,30:java:W#1 %")
public class RestConverter {

  private static final Logger log = Logger.getLogger(RestConverter.class);
  
  /**
   * Maps OSLC field names to the process's attribute names; every conversion path in this class
   * goes through it.
   */
  private final RenameProperties renamer;
  
  public RestConverter(RenameProperties renamer) {
    this.renamer = renamer;
  }

  /**
   * The result follows the order of cvs, not of formData. CVs without a matching form item are
   * skipped, so the list can be shorter than cvs.
   */
  public List<RestCr> asRestCrs(UserInfo ui, List<CV> cvs, FormData formData, Collection<String> fields, CrProcess process) {
    List<RestCr> crs = new ArrayList<RestCr>(formData.size());
    for (CV cv : cvs) {
      // Form items are keyed by the decimal cvid, so cvid 1234 is looked up as "1234".
      FormItem formItem = formData.getItem(String.valueOf(cv.getCvid()));
      if (formItem == null) {
        continue;
      }
      crs.add(asRestCr(ui, formItem, fields, process));
    }
    return crs;
  }

  /**
   * Works like asRestCrs, but each CR also gets an attribute named scoreProp holding
   * scores.get(cv). A CV missing from scores gets a null score value.
   */
  public List<RestCr> asRestCrsWithScores(UserInfo ui, List<CV> cvs, FormData formData, Map<CV, Integer> scores, Collection<String> fields, CrProcess process, String scoreProp) {
    List<RestCr> crs = new ArrayList<RestCr>(formData.size());
    for (CV cv : cvs) {
      FormItem formItem = formData.getItem(String.valueOf(cv.getCvid()));
      if (formItem == null) {
        continue;
      }
      RestCr restCr = asRestCr(ui, formItem, fields, process);
      restCr.addAttribute(new AttributeProperty(scoreProp, scores.get(cv)));
      crs.add(restCr);
    }
    return crs;
  }

  /**
   * Each field is renamed before lookup. An attribute is included if it has a value, or if its
   * type is CCM_TOGGLE, so toggles appear even when unset. The problem_number value becomes both
   * the URL id and the label. A null problem_number throws IllegalArgumentException after the
   * attributes are built.
   */
  RestCr asRestCr(UserInfo ui, FormAttributed formData, Collection<String> fields, CrProcess process) {
    final List<RestProperty> attributes = Generic.arrayList(formData.attributeCount());
    for (String field : fields) {
      FormAttribute fattr = formData.getAttribute(renamer.toSynergy(field));
      if (fattr.hasValue())
        attributes.add(asRestAttribute(field, fattr, process));
      else if (fattr.getType().equals("CCM_TOGGLE"))
        attributes.add(asRestAttribute(field, fattr, process));
    }
    String id = formData.getAttribute("problem_number").getValue();
    if (id == null) {
      throw new IllegalArgumentException("ID attribute is required");
    }
    return new RestCr(RestUrls.forCr(ui, id), attributes, id);
  }
  
  /**
   * Maps stored attribute types to value converters. It is filled once in the static block and
   * only read by factoryFor.
   */
  private static final Map<String, RestAttributeFactory> attributeFactories = Generic.hashMap();
  static {
    attributeFactories.put("string", RestAttributeFactory.FOR_STRINGS);
    attributeFactories.put("text", RestAttributeFactory.FOR_STRINGS);
    attributeFactories.put("uptext", RestAttributeFactory.FOR_STRINGS);
    attributeFactories.put("date", RestAttributeFactory.FOR_DATES);
    attributeFactories.put("time", RestAttributeFactory.FOR_DATES);
    attributeFactories.put("boolean", RestAttributeFactory.FOR_BOOLEANS);
    attributeFactories.put("int", RestAttributeFactory.FOR_INTEGERS);
    attributeFactories.put("float", RestAttributeFactory.FOR_FLOATS);
  }
  
  /**
   * The CCM_TOGGLE web type overrides the stored type, so a toggle stored as "string" still
   * converts as a boolean. Types missing from the table, such as "xyz", fall back to FOR_STRINGS.
   */
  private static RestAttributeFactory factoryFor(AttributeDefinition attr) {
    if (attr.getWebType().equals("CCM_TOGGLE")) {
      return RestAttributeFactory.FOR_BOOLEANS;
    }
    
    RestAttributeFactory fac = attributeFactories.get(attr.getType());
    return fac==null ?  RestAttributeFactory.FOR_STRINGS : fac;
  }
  
  /**
   * The field oslc_cm:score always converts as an integer; any other field uses factoryFor. The
   * definition is still looked up for score, because the extended-text check needs its web type.
   * Extended text is first turned from HTML into plain text in a new attribute of the same name.
   * The property goes into the "change" namespace under the OSLC field name.
   */
  AttributeProperty asRestAttribute(String field, FormAttribute fattr, CrProcess process) {
    final RestAttributeFactory attrFactory;
    AttributeDefinition attrDef = process.getAttributeDef(fattr.getName());
    if ("oslc_cm:score".equals(field)) {
      attrFactory = RestAttributeFactory.FOR_INTEGERS;
    }
    else {
      attrFactory = factoryFor(attrDef);
    }
  
    if ("CCM_EXTENDED_TEXT".equals(attrDef.getWebType())) {
      fattr = new FormAttribute(fattr.getName(), ExtendedTextMgr.fromHtmlString(fattr.getValue()).toText(), false);
    }
    return new AttributeProperty("change", field, attrFactory.toRestValue(fattr));
  }

  /**
   * A null or empty value returns an empty attribute before the process lookup, so clearing a
   * value skips the synthetic check. Otherwise a synthetic definition is logged and rejected with
   * 409. A known attribute has its value parsed by the converter from factoryFor.
   */
  public FormAttribute asFormAttribute(String oslcName, String value, CrProcess process) throws RestException {
    String synergyName = renamer.toSynergy(oslcName); 
    if (PTUtility.isNullOrEmpty(value)) {
      return new FormAttribute(synergyName);
    }
    
    AttributeDefinition attr = process.getAttributeDef(synergyName);
    
    if (attr.isSynthetic()) {
      log.warn("The attribute '" + synergyName
                + "' is not defined in your CR process. OSLC tools cannot set or get it until it is added.");
      String msg = PTUtility.getStringProvider().getResourceString("unknownAttributeNameX", synergyName);
      throw new RestException(HttpServletResponse.SC_CONFLICT, msg);
    }
    
    RestAttributeFactory factory = factoryFor(attr);
    return factory.toFormAttribute(synergyName, value);
  }

  /**
   * Follows the same rules as the string overload, taking name and value from the property. Here
   * only a null value, not an empty one, skips the definition check.
   */
  public FormAttribute asFormAttribute(AttributeProperty prop, CrProcess process) throws RestException {
    String synergyName = renamer.toSynergy(prop.name()); 
    if (null == prop.value()) {
      return new FormAttribute(synergyName);
    }
    
    AttributeDefinition attr = process.getAttributeDef(synergyName);
    
    if (attr.isSynthetic()) {
      log.warn("The attribute '" + synergyName
                + "' is not defined in your CR process. OSLC tools cannot set or get it until it is added.");
      String msg = PTUtility.getStringProvider().getResourceString("unknownAttributeNameX", synergyName);
      throw new RestException(HttpServletResponse.SC_CONFLICT, msg);
    }
    
    RestAttributeFactory factory = factoryFor(attr);
    return factory.toFormAttribute(synergyName, prop.value());
  }
}
