package com.torlavex.cs.rest;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.ServiceLocator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/** Renames properties to and from OSLC and Synergy. */
@Version("%full_filespec: RenameProperties.java,28:java:W#1 %")
public class RenameProperties {
  
  private static final Logger log = Logger.getLogger(RenameProperties.class);
  
  /** Splits a prefixed property name at its namespace colon. */
  public static final Pattern COLON_RE = Pattern.compile(":");

  /**
   * Mapping of OSLC CM 1.0 property names to Synergy attribute names.
   */
  public static final RenameProperties V1 = new RenameProperties(Generic.hashMap(
    "dc:title",                   ServiceLocator.appSettings().getString("dc_title",                   "problem_synopsis"),
    "dc:identifier",              "problem_number",
    "dc:subject",                 ServiceLocator.appSettings().getString("dc_subject",                 "keyword"),
    "dc:type",                    ServiceLocator.appSettings().getString("dc_type",                    "request_type"),
    "dc:description",             ServiceLocator.appSettings().getString("dc_description",             "problem_description"),
    "dc:created",                 "create_time",
    "dc:modified",                "modify_time",
    "dc:creator",                 "owner",
    "dc:contributor",             ServiceLocator.appSettings().getString("dc_contributor",             "resolver"),
    "oslc_cm:score",              "oslc_cm:score",
    "calm:affectsExecutionResult",  ServiceLocator.appSettings().getString("calm_affectsExecutionResult",  "affectsExecutionResult"),
    "calm:blocksTestExecutionRecord", ServiceLocator.appSettings().getString("calm_blocksTestExecutionRecord", "blocksTestExecutionRecord")
  ));
  
  /**
   * Two keys here map to "problem_number", so the inverse map keeps only one of them, whichever
   * the constructor visits last. toOslc("problem_number") therefore depends on map iteration
   * order. Settings are read once, when the class is initialised.
   */
  public static final RenameProperties V2 = new RenameProperties(Generic.hashMap(
    /*  OSLC 2.0 name                                                  Synergy name */
    "oslc:shortTitle",                                                 "problem_number",
    "dcterms:description",                                             ServiceLocator.appSettings().getString("dc_description",      "problem_description"),
    "dcterms:title",                                                   ServiceLocator.appSettings().getString("dc_title",            "problem_synopsis"),
    "dcterms:identifier",                                              "problem_number",
    "dcterms:subject",                                                 ServiceLocator.appSettings().getString("dc_subject",          "keyword"),
    "dcterms:creator",                                                 "owner",
    "dcterms:created",                                                 "create_time",
    "dcterms:modified",                                                "modify_time",
    "oslc:discussedBy",                                                "transition_log",
    "dcterms:type",                                                    ServiceLocator.appSettings().getString("dc_type",             "request_type"),
    "oslc_cm:status",                                                  "crstatus",
    "oslc:score",                                                      "oslc:score",
    "oslc_cm:relatedChangeRequest",                                    ServiceLocator.appSettings().getString("oslc_cm_relatedChangeRequest",    "relatedChangeRequest"   ),
    "oslc_cm:affectsPlanItem",                                         ServiceLocator.appSettings().getString("oslc_cm_affectsPlanItem",         "affectsPlanItem"),
    "oslc_cm:affectedByDefect",                                        ServiceLocator.appSettings().getString("oslc_cm_affectedByDefect",        "affectedByDefect"),
    "oslc_cm:tracksRequirement",                                       ServiceLocator.appSettings().getString("oslc_cm_tracksRequirement",       "tracksRequirement"),
    "oslc_cm:implementsRequirement",                                   ServiceLocator.appSettings().getString("oslc_cm_implementsRequirement",   "implementsRequirement"),
    "oslc_cm:affectsRequirement",                                      ServiceLocator.appSettings().getString("oslc_cm_affectsRequirement",      "affectsRequirement"),
    "oslc_cm:testedByTestCase",                                        ServiceLocator.appSettings().getString("oslc_cm_testedByTestCase",        "testedByTestCase"),
    "oslc_cm:affectsTestResult",                                      ServiceLocator.appSettings().getString("oslc_cm_affectsTestResult",      "affectsTestResult"),
    "oslc_cm:blocksTestExecutionRecord",                               ServiceLocator.appSettings().getString("oslc_cm_blocksTestExecutionRecord", "blocksTestExecutionRecord"),
    "oslc_cm:relatedTestExecutionRecord",                              ServiceLocator.appSettings().getString("oslc_cm_relatedTestExecutionRecord", "relatedTestExecutionRecord"),
    "oslc_cm:relatedTestCase",                                         ServiceLocator.appSettings().getString("oslc_cm_relatedTestCase", "relatedTestCase"),
    "oslc_cm:relatedTestPlan",                                         ServiceLocator.appSettings().getString("oslc_cm_relatedTestPlan", "relatedTestPlan"),
    "oslc_cm:relatedTestScript",                                       ServiceLocator.appSettings().getString("oslc_cm_relatedTestScript", "relatedTestScript"),
    "oslc_cm:tracksChangeSet",                                         "associated_task",
    
    "dcterms:relation",                                                ServiceLocator.appSettings().getString("dc_relation",         "related_cr")
  ));

  // synergyToOslc is the inverse of oslcToSynergy; unprefixedProperties maps each local name to its prefixed key.
  private final Map<String, String> oslcToSynergy;
  /**
   * Inverse of oslcToSynergy. If several OSLC names share a Synergy name, only the last one put
   * survives.
   */
  private final Map<String, String> synergyToOslc;
  private final Map<String, String> unprefixedProperties;   // given the key X:Y, maps Y to X:Y
  
  /**
   * The given map is kept as is, so both lookup maps must be built after it is complete.
   */
  private RenameProperties(Map<String, String> backingMap){
    oslcToSynergy = backingMap;
    unprefixedProperties = Generic.hashMap();
    for( String key: oslcToSynergy.keySet()){
      // Limit 2 splits only at the first colon, so "a:b:c" gives ["a", "b:c"]. Keys without a
      // colon get no unprefixed entry, and a later key with the same local name replaces an
      // earlier one.
      String[] split = COLON_RE.split(key, 2);
      if( split.length == 2 ){
        unprefixedProperties.put(split[1], key);
      }
    }
    synergyToOslc = Generic.hashMap();
    for (Map.Entry<String, String> entry : oslcToSynergy.entrySet()) {
      synergyToOslc.put(entry.getValue(), entry.getKey());
    }
  }

  /** OSLC 2.0 is strict about namespaces, so we add them if the client failed to.
   *  @param property a property name possesing a namespace or not, e.g. "criteria" or "dcterms:criteria"
   *  @return the same property name possesing a namepace. */
  public String toPrefixedName(String property, CrProcess process){
    // Only synthetic attributes are prefixed. Any name the lifecycle defines as a real attribute
    // passes unchanged, even if it matches a known local name. getAttributeDef must not return
    // null here.
    if( !process.getAttributeDef(property).isSynthetic() ){
      return property; // If not synthetic, then anything goes
    }
    if( oslcToSynergy.containsKey(property) ){
      return property; // Known property names are already prefixed.
    }
    // For example, in V2 "title" becomes "dcterms:title". Unknown names are returned unchanged.
    String guess = unprefixedProperties.get(property);
    if( guess == null ){
      return property;
    }
    log.debug("Unknown property: " + property + ". Guessing it should be " + guess + ".");
    return guess;
  }
  
  // Lets "change:xyz" be synergy name "xyz"
  private static final int CHANGE_PREFIX_COLON_LENGTH = "change".length() + 1;

  /** @param oslc {@code "dcterms:title"} or {@code "title"} or {@code "change:problem_description"} or {@code "problem_description"}.
   * @return String {@code "problem_synopsis"}. */
  public String toSynergy(String oslc){
    // The rename table is checked first, so an explicit entry wins over the "change:" and
    // prefix-dropping rules.
    String synergy = oslcToSynergy.get(oslc);
    if( synergy != null ) return synergy;
    if( oslc.startsWith("change:") ){
      // For example, "change:problem_description".substring(7) gives "problem_description". The 7
      // is "change" plus its colon.
      return oslc.substring(CHANGE_PREFIX_COLON_LENGTH);
    }
    int colonIndex = oslc.indexOf(':');
    if( colonIndex == -1 ) return oslc;  // must be a synergy property or an OSLC property not impl'd as such, e.g. "title"
    // Only the first colon counts: "dcterms:foo" becomes "foo".
    return oslc.substring(colonIndex + 1); // prefixed property without a rename entry: drop the prefix
  }
  
  /** @param oslc {@code "title"} or {@code "oslc:title"} or {@code "dcterms:title"} or {@code "problem_description"} 
    * @return boolean true iff oslc is a property for which we store it as a different synergy name. */
  public boolean isRenamed(final String oslc){
    // Only exact keys count. "title" is false even where "dcterms:title" is renamed.
    return oslcToSynergy.containsKey(oslc);
  }
  
  /** @param synergy {@code "problem_synopsis"}
   * @return String {@code "dcterms:title"}. */
  public String toOslc(String synergy){
    String oslc = synergyToOslc.get(synergy);
    // Names with no mapping are returned as given.
    return oslc == null? synergy: oslc;
  }
  
  /** @return the Synergy names in the same order as the given OSLC names. */
  public List<String> toSynergy( final Collection<String> oslcProperties ){
    // Keeps size, order and duplicates of the input.
    final List<String> synergyProperties = new ArrayList<String>(oslcProperties.size());
    for( final String oslc: oslcProperties ){
      synergyProperties.add(toSynergy(oslc));
    }
    return synergyProperties;
  }
  
}
