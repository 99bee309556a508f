/*
 * Loads the installed CR process definition, cr_process.xml in the system directory, into a DOM
 * and answers questions about it: lifecycles, states, transitions, source attributes, triggers,
 * and per-role required, optional and read-only attribute sets. The cached lookups share one
 * pattern. An unsynchronized getter returns a cached table when it exists; otherwise a
 * synchronized setter rechecks, walks the DOM once and stores the result, so LoadCRProcess mainly
 * primes these caches and clear() drops them. On top of the caches, the security methods build or
 * check FormData for submit, copy, transition and state dialogs, gathering values from web
 * requests or API XML, dropping or forcing in attributes, and throwing when a required attribute
 * is blank. The static SetData and the Get* envelope methods move attribute values between
 * FormData and an AccentEnvelope. Trigger lookups read the attribute definitions held in
 * sourceAttributes, which LoadCRProcess fills before it primes those caches.
 */
package com.torlavex.cs.process;

import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.accent.AccentEnvelope;
import com.torlavex.cs.acl.CrAclParser;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.integration.CmIntegration;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.XmlProcessLoader;
import com.torlavex.cs.report.QueryExpander;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.CsApiException;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.ESignatureMgr;
import com.torlavex.cs.util.ExtendedTextMgr;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Extends XmlMgrBase for its DOM helpers and the document it holds, and implements the raw
 * Comparator so node arrays can be sorted by the attribute that CompareType selects.
 */
public class CrProcessSecurity extends XmlMgrBase implements Comparator
{
  static final Logger log = Logger.getLogger(CrProcessSecurity.class);

  /**
   * Returned by getIntegrationActive when CR_PROCESS has no INTEGRATION_ACTIVE attribute at all;
   * an attribute that is present but empty gives false instead.
   */
  public static final boolean DEFAULT_INTEGRATION_ACTIVE = true;

  // Fixed definitions for Integration settings
  public static final String DEFAULT_INTEGRATION_ROLE             = "User";
  /**
   * Query text holding a %user placeholder, with assigned status and resolver as the criteria.
   */
  public static final String DEFAULT_INTEGRATION_ASSIGNED_QUERY   = "crstatus='assigned' and resolver='%user'";

  // for Comparator
  public int CompareType = 0;

  /**
   * Becomes true only at the end of a LoadCRProcess run that reached every step; while it is
   * false, the CR type and read security getters return "".
   */
  private boolean crprocessLoaded = false;
  /**
   * Set by setHasGeneralTrigger: true when CR_PROCESS has a non-empty POST_GENERAL_TRIGGER,
   * whatever its text.
   */
  private boolean hasGeneralTrigger;
  /**
   * True when POST_MODIFY_ONLY_GENERAL_TRIGGER reads "false" in any case; it is only read through
   * getHasGlobalGeneralTrigger, which also requires hasGeneralTrigger.
   */
  private boolean hasGlobalGeneralTrigger;
  /**
   * True when at least one source attribute has the exact web type CCM_SUBSCRIPTION; it makes the
   * modify, transition and post relation checks answer true.
   */
  private boolean hasSubscriptionAttrs;
  /**
   * Lazily read CR_TYPE_ATTRIBUTE of CR_PROCESS; null until the first read, then "" when the
   * attribute is missing.
   */
  private String processCRTypeAttribute;
  /**
   * Same scheme for READ_SECURITY_ATTRIBUTE.
   */
  private String ProcessReadSecurityAttribute;
  /**
   * Admin role read once by LoadCRProcess from the ADMIN_ROLE child of the root element; null when
   * that element or the document is absent.
   */
  private String processAdminRole;
  /**
   * Custom web type NAME to BASE_WEB_TYPE, built on the first getBaseWebType call and read without
   * locking afterwards.
   */
  private Hashtable webTypeTable;
  /**
   * Lifecycle NAME to LIFE_CYCLE node; a later lifecycle with the same name replaces the earlier
   * entry.
   */
  private Hashtable LFCNodes;
  /**
   * State NAME to the NAME of the lifecycle that declares it; with duplicate state names the last
   * lifecycle scanned wins.
   */
  private Hashtable StateLFCNames;
  
  /**
   * All attributes of each lifecycle node.
   */
  private volatile Map<Node, List<AttributeDefinition>> lifecycleAllAttributes;
  /**
   * Query attributes of each lifecycle node.
   */
  private volatile Map<Node, List<AttributeDefinition>> lifecycleQueryAttributes;
  /**
   * Report attributes of each lifecycle node.
   */
  private volatile Map<Node, List<AttributeDefinition>> lifecycleReportAttributes;
  /**
   * Transition NAME to TRANSITION node across all lifecycles; volatile because setTransition
   * publishes its table in one assignment.
   */
  private volatile Hashtable TransitionNodes;
  /**
   * State NAME to STATE node across all lifecycles.
   */
  private Hashtable StateNodes;
  /**
   * Lifecycle node to its Node[] of TRANSITION children, built for every lifecycle on first use.
   */
  private Hashtable AllTransitionsLists;
  /**
   * Lifecycle node to its Node[] of STATE children, built the same way.
   */
  private Hashtable AllStatesLists;
  /**
   * The four *List tables map a cache key to the Node[] of ATTRIBUTE elements found for one scope.
   * The key is "<scope>_<role>_<flag>", or "<scope>_<flag>" without a role; the CR process variant
   * leaves out the scope part.
   */
  private Hashtable LFCReqOptROAttributesList; // Node array
  private Hashtable CRPReqOptROAttributesList; // Node array
  private Hashtable StateReqOptROAttributesList; // Node array
  private Hashtable TransitionReqOptROAttributesList; // Node array
  /**
   * The *Tables maps use the same keys but hold a Hashtable from attribute NAME to DEFAULT_VALUE,
   * converted from the node arrays.
   */
  private Hashtable LFCReqOptROAttributesTables; // Hashtable array
  private Hashtable CRPReqOptROAttributesTables; // Hashtable array
  private Hashtable StateReqOptROAttributesTables; // Hashtable array
  private Hashtable TransitionReqOptROAttributesTables; // Hashtable array
  /**
   * Copy tables reuse the transition keys but keep only attributes whose INHERIT_VALUE is "true".
   */
  private Hashtable CopyReqOptROAttributesTables; // Hashtable array
  /**
   * Names of source attributes whose TRIGGER_ATTRIBUTE is "true", in document order.
   */
  private Vector reqTriggerAttributes;
  /**
   * Every LIFE_CYCLE element under CR_PROCESS, in document order, or empty when the process cannot
   * be read; null before the first lookup and after clear().
   */
  private Node[] AllLifeCyclesList;
  /**
   * Non-null holder for the source attributes of the current CR process installation, or an empty list when not installed.
   * Update with a single, atomic reference back to attempt to avoid race conditions.
   */
  private volatile List<AttributeDefinition> sourceAttributes = Collections.emptyList();
  /**
   * Dependencies between listbox attributes of the current CR process installation.
   */
  private volatile ListboxDependencies listboxesDependencies;
  /**
   * Relation names for which getProcReadSecRelationValue blanks the value; filled in the
   * constructor.
   */
  private String[] ReadSecAllowableRelations;

  /**
   * Delimited lists hold "|name|" strings so that a "|"-separated attribute list can be searched
   * with indexOf without matching part of another name. For example, "|owner|" does not occur
   * inside "|co_owner|".
   */
  private Vector hasModifyTriggers; // surrounded by '|'
  private Vector hasAttrTransitionTriggers; // surrounded by '|'
  /**
   * Undelimited lists hold bare names and are compared with equals against a single attribute
   * name.
   */
  private Vector hasModifyTriggers_no_delimiter; // not surrounded by '|'
  private Vector hasAttrTransitionTriggers_no_delimiter; // not surrounded by '|'
  /**
   * Relation trigger lists hold names of attributes whose base web type is CCM_RELATION. Create
   * lists accept a trigger type of CREATE_ONLY, BOTH or empty; delete lists accept only
   * DELETE_ONLY or BOTH.
   */
  private Vector<String> hasCreatePreRelationTriggers; // not surrounded by '|'
  private Vector<String> hasDeletePreRelationTriggers; // not surrounded by '|'
  /**
   * Post variants test the post trigger and the post relation trigger type; pre variants test the
   * pre ones.
   */
  private Vector hasCreateRelationTriggers; // not surrounded by '|'
  private Vector hasDeleteRelationTriggers; // not surrounded by '|'
  /**
   * Transition name to "true" or "false" strings; setTransitionTriggers fills all three tables for
   * a key at once. Created with the object and emptied by clear(), never set to null.
   */
  private Hashtable hasTransitionTriggers = new Hashtable();
  private Hashtable hasPreTransitionTriggers = new Hashtable();
  private Hashtable hasPostTransitionTriggers = new Hashtable();
  /**
   * Transition NAME to the ordered Vector of trigger lines from its PRE_TRIGGER; transitions
   * without one have no entry.
   */
  private Hashtable PreTransitionTriggers; // Vector array
  /**
   * Same for POST_TRIGGER.
   */
  private Hashtable<String, Vector> PostTransitionTriggers; // Vector array
  /**
   * Attribute name to the trigger lines of its pre trigger. Relation attributes are included,
   * which getPreRelationCreateTriggers and getPreRelationDeleteTriggers rely on.
   */
  private Hashtable attributePreModifyTriggers; // Vector array
  /**
   * Post counterpart, used the same way by getRelationCreateTriggers and
   * getRelationDeleteTriggers.
   */
  private Hashtable AttributePostModifyTriggers; // Vector array
  /**
   * Names of source attributes with web type CCM_SUBSCRIPTION; non-null once
   * setHasSubscriptionAttrs has run.
   */
  private Vector<String> SubscriptionAttributes;
  /**
   * Lines of the POST_GENERAL_TRIGGER; stays null when the process defines none.
   */
  private Vector GeneralTrigger;
  /**
   * Node lists read by isRequiredAttribute and set by setRequiredAttributesNodeList during
   * LoadCRProcess.
   */
  private NodeList crProcessReqAttribs;
  private NodeList crLifecycleReqAttribs;
  private NodeList crStateTransReqAttribs;
  /**
   * Static, so shared by every instance. It is set from DIALOGLESS_TRANSITIONS_USE_SHOW_DIALOG
   * only when that value is non-empty, and otherwise keeps its previous value. When true, the
   * five-argument processTransitionSecurity checks required attributes even for transitions
   * without a dialog.
   */
  private static boolean applyReqAttrsInDialoglessTransition = false;

  // Comparator Interface Implementation
  //---------------------------------------------------------------------------
  public int compare(Object element1, Object element2)
  {
    // Both values come from the same node attribute, so element1 and element2 must be nodes of the
    // kind that CompareType names.
    String attrValue1 = null, attrValue2 = null;

    // CompareType 1 orders states by LABEL, 2 orders role security entries by NAME, 3 orders
    // attribute security entries by NAME, and any other value orders attributes by ALIAS.
    switch ( CompareType )
    {
    case 1:   // LIFECYCLE - STATES
      attrValue1 = getNodeAttribute((Node)element1, "LABEL", "STATE");
      attrValue2 = getNodeAttribute((Node)element2, "LABEL", "STATE");
      break;
    case 2:  // LFC - ROLE - SECURITY
      attrValue1 = getNodeAttribute((Node)element1, "NAME", "ROLE_SECURITY");
      attrValue2 = getNodeAttribute((Node)element2, "NAME", "ROLE_SECURITY");
      break;
    case 3:   // ATTRIBUTE - SECURITY
      attrValue1 = getNodeAttribute((Node)element1, "NAME", "ATTR_SECURITY");
      attrValue2 = getNodeAttribute((Node)element2, "NAME", "ATTR_SECURITY");
      break;
    default:  // CR OR LIFECYCLE - ATTRIBUTES
      attrValue1 = getNodeAttribute((Node)element1, "ALIAS", "ATTRIBUTE");
      attrValue2 = getNodeAttribute((Node)element2, "ALIAS", "ATTRIBUTE");
      break;
    }

    // String.compareTo is case-sensitive: "Zeta" sorts before "alpha" because 'Z' (90) is less
    // than 'a' (97).
    return attrValue1.compareTo(attrValue2);
  }

  // Class Initialization and Cleanup
  //---------------------------------------------------------------------------
  public CrProcessSecurity()
  {
    // These tables are created once here and later only emptied, so the cache lookups call
    // containsKey on them without a null check.
    LFCReqOptROAttributesList = new Hashtable();
    CRPReqOptROAttributesList = new Hashtable();
    StateReqOptROAttributesList = new Hashtable();
    TransitionReqOptROAttributesList = new Hashtable();
    LFCReqOptROAttributesTables = new Hashtable();
    CRPReqOptROAttributesTables = new Hashtable();
    StateReqOptROAttributesTables = new Hashtable();
    TransitionReqOptROAttributesTables = new Hashtable();
    CopyReqOptROAttributesTables = new Hashtable();

    // Relations whose values getProcReadSecRelationValue replaces with "".
    ReadSecAllowableRelations = new String[2];
    ReadSecAllowableRelations[0] = "attachment";
    ReadSecAllowableRelations[1] = "has_attachment";
    
    // Because loading happens in the constructor, a missing or invalid file still leaves a usable
    // object that reports isCRProcessLoaded() false.
    LoadCRProcess();
  }

  /**
   * Returns the object to an unloaded state. The lazy getters test for null, so each nulled cache
   * is rebuilt on its next use from whatever document is set then.
   */
  public synchronized void clear()
  {
    // Going through setCrProcessLoaded also disables the integration.
    setCrProcessLoaded(false);
    hasGeneralTrigger = false;
    hasSubscriptionAttrs = false;
    hasGlobalGeneralTrigger = false;
    processAdminRole = null;
    processCRTypeAttribute = null;
    ProcessReadSecurityAttribute = null;
    AllLifeCyclesList = null;
    // Replaced with empty values rather than null so that getSourceAttributes and
    // getListboxDependencies keep returning usable objects.
    this.sourceAttributes = Collections.emptyList();
    this.listboxesDependencies = new ListboxDependencies(this.sourceAttributes);
    // Each cache is emptied before it is dropped, so a caller still holding the old object also
    // sees it empty.
    if (hasModifyTriggers_no_delimiter != null)
      hasModifyTriggers_no_delimiter.clear();
    hasModifyTriggers_no_delimiter = null;
    if (hasModifyTriggers != null)
      hasModifyTriggers.clear();
    hasModifyTriggers = null;
    if (hasAttrTransitionTriggers_no_delimiter != null)
      hasAttrTransitionTriggers_no_delimiter.clear();
    hasAttrTransitionTriggers_no_delimiter = null;
    if (hasAttrTransitionTriggers != null)
      hasAttrTransitionTriggers.clear();
    hasAttrTransitionTriggers = null;
    if (hasCreatePreRelationTriggers != null)
      hasCreatePreRelationTriggers.clear();
    hasCreatePreRelationTriggers = null;
    if (hasDeletePreRelationTriggers != null)
      hasDeletePreRelationTriggers.clear();
    hasDeletePreRelationTriggers = null;
    if (hasCreateRelationTriggers != null)
      hasCreateRelationTriggers.clear();
    hasCreateRelationTriggers = null;
    if (hasDeleteRelationTriggers != null)
      hasDeleteRelationTriggers.clear();
    hasDeleteRelationTriggers = null;
    if (webTypeTable != null)
      webTypeTable.clear();
    webTypeTable = null;
    if (LFCNodes != null)
      LFCNodes.clear();
    LFCNodes = null;
    if (StateLFCNames != null)
      StateLFCNames.clear();
    StateLFCNames = null;
    // Empty read-only maps make the per-lifecycle lookups return null for any node instead of
    // failing on a null map.
    lifecycleAllAttributes = Collections.unmodifiableMap(new HashMap<Node,List<AttributeDefinition>>());
    lifecycleQueryAttributes = Collections.unmodifiableMap(new HashMap<Node,List<AttributeDefinition>>());
    lifecycleReportAttributes = Collections.unmodifiableMap(new HashMap<Node,List<AttributeDefinition>>());
    if (TransitionNodes != null)
      TransitionNodes.clear();
    TransitionNodes = null;
    if (StateNodes != null)
      StateNodes.clear();
    StateNodes = null;
    if (AllTransitionsLists != null)
      AllTransitionsLists.clear();
    AllTransitionsLists = null;
    if (AllStatesLists != null)
      AllStatesLists.clear();
    AllStatesLists = null;
    if (reqTriggerAttributes != null)
      reqTriggerAttributes.clear();
    reqTriggerAttributes = null;
    if (PreTransitionTriggers != null)
      PreTransitionTriggers.clear();
    PreTransitionTriggers = null;
    if (PostTransitionTriggers != null)
      PostTransitionTriggers.clear();
    PostTransitionTriggers = null;
    if (attributePreModifyTriggers != null)
      attributePreModifyTriggers.clear();
    attributePreModifyTriggers = null;
    if (AttributePostModifyTriggers != null)
      AttributePostModifyTriggers.clear();
    AttributePostModifyTriggers = null;
    if (SubscriptionAttributes != null)
      SubscriptionAttributes.clear();
    SubscriptionAttributes = null;
    if (GeneralTrigger != null)
      GeneralTrigger.clear();
    GeneralTrigger = null;
    // These tables are never replaced, only emptied, to match their creation in the field
    // initialisers and the constructor.
    hasTransitionTriggers.clear();
    hasPreTransitionTriggers.clear();
    hasPostTransitionTriggers.clear();
    LFCReqOptROAttributesList.clear();
    CRPReqOptROAttributesList.clear();
    StateReqOptROAttributesList.clear();
    TransitionReqOptROAttributesList.clear();
    LFCReqOptROAttributesTables.clear();
    CRPReqOptROAttributesTables.clear();
    StateReqOptROAttributesTables.clear();
    TransitionReqOptROAttributesTables.clear();
    CopyReqOptROAttributesTables.clear();
    // The document goes last; after this the lazy setters that read getDocument() have no document
    // to walk until a new one is set.
    setDocument(null);
  }

  /**
   * Synchronized like the lazy setters, so none of them can run on another thread while a load is
   * in progress.
   */
  synchronized void LoadCRProcess()
  {
    try
    {
      PTError errors = new PTError();
      // The file name is fixed; its directory comes from PTUtility.getSystemDir().
      File crProcessXml = new File(PTUtility.getSystemDir(), "cr_process.xml");
      // A missing file is a normal case: it is logged at info level and the object stays unloaded.
      if (!crProcessXml.exists())
      {
        log.info("A CR Process is not installed.");
        return;
      }

      // Loading problems are reported through errors; a null result and a fatal error both end the
      // load with the object unloaded.
      Document doc = LoadXMLDocument(crProcessXml, errors);
      if (doc == null)
      {
        log.info("CR Process file contents are invalid");


        return;
      }

      if (errors.isFatalError())
      {
        log.info("CR Process file contents are invalid");
        return;
      }

      // Each set* call below fills one cache and returns early when it is already filled, so this
      // sequence mainly primes the caches. sourceAttributes is assigned before the subscription
      // and attribute trigger setters because they read it through getSourceAttributes().
      setApplyReqAttrInBulkTransition(doc);
      // Cached here; getProcessAdminRole returns this value and looks it up again only for a debug
      // comparison.
      processAdminRole = lookUpProcessAdminRole();
      sourceAttributes = extractSourceAttributes(doc);
      // Built from the same list instance just stored in sourceAttributes.
      listboxesDependencies = new ListboxDependencies(sourceAttributes);
      setGeneralTrigger();
      setHasGeneralTrigger();
      setPreTransitionTriggers();
      setPostTransitionTriggers();
      setHasSubscriptionAttrs();
      setAttributePostModifyTriggers();
      setAttributePreModifyTriggers();
      setProcessCRTypeAttribute();
      setProcessReadSecurityAttribute();
      setLifeCycles();
      setReqTriggerAttributes();
      setRequiredAttributesNodeList();

      // For each lifecycle, the name, state and transition tables are primed and the lifecycle's
      // attributes are resolved against sourceAttributes. The set* calls build their tables for
      // every lifecycle on the first pass, so later passes only look up.
      Node[] lifeCycles = getLifeCycles();
      lifecycleAllAttributes = new HashMap<Node,List<AttributeDefinition>>();
      lifecycleQueryAttributes = new HashMap<Node,List<AttributeDefinition>>();
      lifecycleReportAttributes = new HashMap<Node,List<AttributeDefinition>>();
      for (int i = 0, lifeCyclesLength = lifeCycles.length; i < lifeCyclesLength; i++)
      {
        setLFC(getNodeAttribute(lifeCycles[i], "NAME", "LIFE_CYCLE"));
        setStates(lifeCycles[i]);
        setTransitions(lifeCycles[i]);
        // Lifecycle attributes are the source AttributeDefinition objects themselves, selected by
        // NAME, so the query and report subsets below share them.
        List<AttributeDefinition> lifecycleAttrs = extractLifecycleAttributes(lifeCycles[i], sourceAttributes);
        lifecycleAllAttributes.put(lifeCycles[i], lifecycleAttrs);
        lifecycleQueryAttributes.put(lifeCycles[i], extractQueryAttributes(lifecycleAttrs));
        lifecycleReportAttributes.put(lifeCycles[i], extractReportAttributes(lifecycleAttrs));
        Node[] transitions = getTransitions(lifeCycles[i]);
        for (Node transition : transitions)
        {
          setTransition(getNodeAttribute(transition, "NAME", "TRANSITION"));
        }
        Node[] states = getStates(lifeCycles[i]);
        for (Node state : states)
        {
          String stateName = getNodeAttribute(state, "NAME", "STATE");
          setState(stateName);
          setStateLFCName(stateName);
        }
      }
      // Wrapped read-only once every lifecycle has been added.
      lifecycleAllAttributes = Collections.unmodifiableMap(lifecycleAllAttributes);
      lifecycleQueryAttributes = Collections.unmodifiableMap(lifecycleQueryAttributes);
      lifecycleReportAttributes = Collections.unmodifiableMap(lifecycleReportAttributes);
      // Set last, after every cache is primed. When INTEGRATION_ACTIVE is true or absent, this
      // also enables the integration with the configured role.
      setCrProcessLoaded(true);
    }
    catch(Exception e)
    {
      // Any failure is logged and leaves the loaded flag false; caches filled before the failure
      // are kept.
      log.error("CR Process file cannot be loaded", e);
    }
  }

  /**
   * Provide access to the dependencies between attributes based on listboxes,
   * based on the current CR process installation, if any. When no CR process
   * is installed, the dependencies are empty.
   */
  public ListboxDependencies getListboxDependencies()
  {
    // Returns the object built by the last LoadCRProcess or clear().
    return  listboxesDependencies;
  }

  // Setter and Getter Methods
  //---------------------------------------------------------------------------
  public boolean isCRProcessLoaded()
  {
    // Reports whether the last LoadCRProcess finished; clear() resets it.
    return crprocessLoaded;
  }

  /**
   * Keeps the integration in step with the loaded flag.
   */
  private void setCrProcessLoaded(boolean state)
  {
    crprocessLoaded = state;

    CmIntegration integration = CmIntegration.instance();
    // getIntegrationActive reads the document, so it is evaluated only when state is true. Every
    // false call, and every true call with integration inactive, disables the integration.
    if (state && getIntegrationActive())
    {
      integration.enable(getIntegrationRole());
    }
    else
    {
      integration.disable();
    }
  }

  public boolean getHasGeneralTrigger()
  {
    return hasGeneralTrigger;
  }

  public boolean getHasGlobalGeneralTrigger()
  {
    // A global general trigger counts only when a general trigger exists at all.
    if (!getHasGeneralTrigger()) return false;
    return hasGlobalGeneralTrigger;
  }

  /**
   * Requires a loaded document whose root holds a CR_PROCESS element, since node is dereferenced
   * for both attribute reads.
   */
  public void setHasGeneralTrigger()
  {
    Node node = GetFirstObjectNodeByName(getDocument().getFirstChild(), "CR_PROCESS", "SKIP");
    String value;

    Node attribute_node = GetFirstAttributeNodeByName(node.getFirstChild(), "POST_GENERAL_TRIGGER", "CR_PROCESS");
    if (attribute_node == null) hasGeneralTrigger = false;
    value = GetAttributeNodeValue(attribute_node);
    // Any non-empty POST_GENERAL_TRIGGER value turns the general trigger on.
    if (value != null && value.length() > 0)
    {
      hasGeneralTrigger = true;
    }
    else
    {
      hasGeneralTrigger = false;
    }

    attribute_node = GetFirstAttributeNodeByName(node.getFirstChild(), "POST_MODIFY_ONLY_GENERAL_TRIGGER", "CR_PROCESS");
    if (attribute_node == null) hasGlobalGeneralTrigger = false;
    value = GetAttributeNodeValue(attribute_node);
    // A value of "false" in any case sets the global flag, which hasPostTransitionTriggers and
    // hasTransitionTriggers treat as a trigger on every transition. For example, "FALSE" gives
    // true, while "true", "" or a missing attribute give false.
    if (value != null && value.length() > 0 && value.equalsIgnoreCase("false"))
    {
      hasGlobalGeneralTrigger = true;
    }
    else
    {
      hasGlobalGeneralTrigger = false;
    }
  }
  
  public boolean getHasSubscriptionAttrs()
  {
    return hasSubscriptionAttrs;
  }

  /**
   * The scan runs once: the early return keys off the Vector, not the flag.
   */
  public void setHasSubscriptionAttrs()
  {
    if (SubscriptionAttributes != null)
      return;
    SubscriptionAttributes = new Vector<String>();
    for (AttributeDefinition attrDef : this.getSourceAttributes())
    {
      // Compares the raw web type, not getBaseWebType, so a custom web type based on
      // CCM_SUBSCRIPTION is not counted; getWebType must not return null.
      if (attrDef.getWebType().equals("CCM_SUBSCRIPTION"))
        SubscriptionAttributes.add(attrDef.getName());
    }
    // The flag mirrors whether the scan found any name.
    hasSubscriptionAttrs = ( SubscriptionAttributes.isEmpty() ? false: true );
  }

  // Maps a custom web type to its base web type; other web types are returned unchanged.
  public String getBaseWebType(String wt)
  {
    // Unsynchronized fast path; once the table exists it is only read. Resolution is one step:
    // with custom types A based on B and B based on CCM_RELATION, "A" gives "B". Any name not in
    // the table, including the base types themselves, comes back unchanged.
    if (webTypeTable == null)
    {
      return setBaseWebType(wt);
    }
    else
    {
      if (webTypeTable.containsKey(wt))
      {
        return (String) webTypeTable.get(wt);
      }
      else
      {
        return wt;
      }
    }
  }

  /**
   * Rechecks under the lock because another thread may have built the table between the caller's
   * null test and this call.
   */
  private synchronized String setBaseWebType(String wt)
  {
    if (webTypeTable != null)
    {
      if (webTypeTable.containsKey(wt))
      {
        return (String) webTypeTable.get(wt);
      }
      else
      {
        return wt;
      }
    }

    // A missing document or CR_PROCESS element leaves this table empty, so every later call
    // returns its input unchanged until clear().
    webTypeTable = new Hashtable();
    Node webTypes_node = null;
    if (getDocument() != null)
    {
      webTypes_node = GetFirstObjectNodeByName(getDocument().getFirstChild(), "CR_PROCESS", "SKIP");
    }
    if (webTypes_node == null) return wt;

    Node webType_node = null;
    webType_node = GetFirstObjectNodeByName(webTypes_node.getFirstChild(), "CUSTOM_WEB_TYPES", "CR_PROCESS");
    if (webType_node != null)
    {
      webType_node = GetFirstObjectNodeByName(webType_node.getFirstChild(), "CUSTOM_WEB_TYPE", "CUSTOM_WEB_TYPES");
    }

    // Walks the CUSTOM_WEB_TYPE siblings. Entries missing NAME or BASE_WEB_TYPE are skipped, and a
    // repeated NAME keeps the last BASE_WEB_TYPE.
    while (webType_node != null)
    {
      Node attribute_node = GetFirstAttributeNodeByName(webType_node.getFirstChild(), "NAME", "CUSTOM_WEB_TYPE");
      if (attribute_node != null)
      {
        String name = GetAttributeNodeValue(attribute_node);

        attribute_node = GetFirstAttributeNodeByName(webType_node.getFirstChild(), "BASE_WEB_TYPE", "CUSTOM_WEB_TYPE");
        if (attribute_node != null)
        {
          String base = GetAttributeNodeValue(attribute_node);
          webTypeTable.put(name, base);
        }
      }
      webType_node = GetNextObjectNodeByName(webType_node, "CUSTOM_WEB_TYPE");
    }

    if (webTypeTable.containsKey(wt))
    {
      return (String) webTypeTable.get(wt);
    }
    else
    {
      return wt;
    }
  }

  /**
   * Returns "" while no process is loaded; otherwise returns the lazily cached CR_TYPE_ATTRIBUTE,
   * which is "" when absent.
   */
  public String getProcessCRTypeAttribute()
  {
    if (!isCRProcessLoaded())
      return "";
    if (processCRTypeAttribute == null)
      return setProcessCRTypeAttribute();
    return processCRTypeAttribute;
  }
  
  /**
   * Double-checked under the lock. A missing CR_PROCESS element and a missing attribute both cache
   * "", so the lookup is not repeated.
   */
  private synchronized String setProcessCRTypeAttribute()
  {
    if (processCRTypeAttribute != null)
      return processCRTypeAttribute;

    Node node = GetFirstObjectNodeByName(getDocument().getFirstChild(), "CR_PROCESS", "SKIP");
    if (node == null)
    {
      log.info("CR_PROCESS xml is invalid");
      processCRTypeAttribute = "";
      return processCRTypeAttribute;
    }

    String attrVal = getNodeAttribute(node, "CR_TYPE_ATTRIBUTE", "CR_PROCESS");
    processCRTypeAttribute = (attrVal == null) ? "" : attrVal;
    return processCRTypeAttribute;
  }

  /**
   * Same contract as getProcessCRTypeAttribute, for READ_SECURITY_ATTRIBUTE.
   */
  public String getProcessReadSecurityAttribute()
  {
    if (!isCRProcessLoaded())
      return "";
    if (ProcessReadSecurityAttribute == null)
      return setProcessReadSecurityAttribute();
    return ProcessReadSecurityAttribute;
  }

  /**
   * Blanks the value for relation names in ReadSecAllowableRelations and passes any other value
   * through. For example, ("17", "attachment") gives "" and ("17", "parent") gives "17".
   * relation_name must not be null.
   */
  public String getProcReadSecRelationValue(String relation_value, String relation_name)
  {
    for (int i = 0; i < ReadSecAllowableRelations.length; i++)
    {
      if (relation_name.equals(ReadSecAllowableRelations[i]))
        return "";
    }
    return relation_value;
  }

  /**
   * Same double-checked scheme as setProcessCRTypeAttribute.
   */
  private synchronized String setProcessReadSecurityAttribute()
  {
    if (ProcessReadSecurityAttribute != null)
      return ProcessReadSecurityAttribute;

    Node node = GetFirstObjectNodeByName(getDocument().getFirstChild(), "CR_PROCESS", "SKIP");
    if (node == null)
    {
      log.info("CR_PROCESS xml is invalid");
      ProcessReadSecurityAttribute = "";
      return ProcessReadSecurityAttribute;
    }

    String attrVal = getNodeAttribute(node, "READ_SECURITY_ATTRIBUTE", "CR_PROCESS");
    ProcessReadSecurityAttribute = (attrVal == null) ? "" : attrVal;
    return ProcessReadSecurityAttribute;
  }

  /**
   * Lifecycle lookup by NAME; an unknown name gives null.
   */
  private Node getLFC(String LFCName)
  {
    try
    {
      if (LFCNodes == null)
      {
        return setLFC(LFCName);
      }
      else
      {
        return (Node) LFCNodes.get(LFCName);
      }
    }
    catch (java.lang.NullPointerException npe)
    {
      // Hashtable does not accept null keys, so a null LFCName ends up here and is reported as
      // unknown.
      log.info("Unknown lifecycle name: " + LFCName);
      return null;
    }
    catch (Exception e)
    {
      log.info("Unknown lifecycle name: " + LFCName);
      log.error(e);
      return null;
    }
  }

  /**
   * Builds the whole name table on first use; later calls, including those LoadCRProcess makes for
   * each lifecycle, only look up.
   */
  private synchronized Node setLFC(String LFCName)
  {
    if (LFCNodes != null)
    {
      return (Node) LFCNodes.get(LFCName);
    }

    LFCNodes = new Hashtable();
    {
      Node[] lifecycles = getLifeCycles();
      int lifecyclesSize = lifecycles.length;
      for (int i = 0; i < lifecyclesSize; i++)
      {
        // A later lifecycle with the same NAME replaces an earlier one.
        LFCNodes.put(getNodeAttribute(lifecycles[i], "NAME", "LIFE_CYCLE"), lifecycles[i]);
      }
    }

    return (Node) LFCNodes.get(LFCName);
  }

  /**
   * Once built, the array is non-null, possibly empty.
   */
  public Node[] getLifeCycles()
  {
    if (AllLifeCyclesList == null)
    {
      return setLifeCycles();
    }
    else
    {
      return AllLifeCyclesList;
    }
  }

  /**
   * Two passes over the LIFE_CYCLE siblings: the first validates and counts, and the second fills
   * an array of exactly that size.
   */
  private synchronized Node[] setLifeCycles()
  {
    if (AllLifeCyclesList != null)
    {
      return AllLifeCyclesList;
    }

    // Parse XML input
    //
    Node root_node = GetFirstObjectNodeByName(getDocument().getFirstChild(), "CR_PROCESS", "SKIP");
    if (root_node == null)
    {
      log.info("CR_PROCESS is Invalid");
      AllLifeCyclesList = new Node[0];
      return AllLifeCyclesList;
    }
    else
    {
      try
      {
        Node node = null;
        int nodeListSize = 0;

        // An empty CR_PROCESS, or one without LIFE_CYCLE children, gives an empty array rather
        // than null.
        if (!root_node.hasChildNodes())
        {
          AllLifeCyclesList = new Node[0];
          return AllLifeCyclesList;
        }

        node = GetFirstObjectNodeByName(root_node.getFirstChild(), "LIFE_CYCLE", "CR_PROCESS");
        if (node == null)
        {
          AllLifeCyclesList = new Node[0];
          return AllLifeCyclesList;
        }
        while (node != null)
        {
          // One LIFE_CYCLE without child nodes empties the whole list, not just that entry: with
          // three lifecycles where the second is empty, the result has length 0.
          if (!node.hasChildNodes())
          {
            log.info("LIFE_CYCLE is Invalid");

            AllLifeCyclesList = new Node[0];
            return AllLifeCyclesList;
          }
          else
          {
            node = GetNextObjectNodeByName(node, "LIFE_CYCLE");
            nodeListSize++;
          }
        }
        AllLifeCyclesList = new Node[nodeListSize];
        int j = 0;
        node = GetFirstObjectNodeByName(root_node.getFirstChild(), "LIFE_CYCLE", "CR_PROCESS");
        while (node != null)
        {
          AllLifeCyclesList[j] = node;
          node = GetNextObjectNodeByName(node, "LIFE_CYCLE");
          j++; // increment after assignment so AllLifeCyclesList[0] is the first element
        }
      }
      catch (Exception e)
      {
        // A parsing exception also caches an empty list, so the parse is not retried until
        // clear().
        log.error("Life Cycle List cannot be Parsed", e);

        AllLifeCyclesList = new Node[0];
      }

    }
    return AllLifeCyclesList;
  }

  /**
   * Transition lookup by NAME. The security methods here build the names as fromState + "2" +
   * toState, for example "Open2Fixed".
   */
  private Node getTransition(String transitionName)
  {
    if (TransitionNodes == null)
    {
      return setTransition(transitionName);
    }
    else
    {
      return (Node) TransitionNodes.get(transitionName);
    }
  }

  /**
   * Builds the table for every lifecycle in one pass, under the lock.
   */
  private synchronized Node setTransition(String transitionName)
  {
    if (TransitionNodes != null)
    {
      return (Node) TransitionNodes.get(transitionName);
    }

    // Filling a local table and publishing it in finally means readers of the volatile field see
    // either null or a table that is no longer being written.
    Hashtable nodes = new Hashtable();
    try
    {
      Node[] lifecycles = getLifeCycles();
      for (Node lifecycle : lifecycles) 
      {
        Node[] transitions = getTransitions(lifecycle);
        int transitionsSize = transitions.length;
        for (int j = 0; j < transitionsSize; j++)
        {
          nodes.put(getNodeAttribute(transitions[j], "NAME", "TRANSITION"), transitions[j]);
        }
      }
    }
    finally
    {
      // Published once filled, or as far as it got when the process cannot be read.
      TransitionNodes = nodes;
    }

    // Answers from the local table, the same object just published.
    return (Node) nodes.get(transitionName);
  }

  /**
   * State lookup by NAME across all lifecycles; an unknown name gives null.
   */
  private Node getState(String stateName)
  {
    if (StateNodes == null)
    {
      return setState(stateName);
    }
    else
    {
      return (Node) StateNodes.get(stateName);
    }
  }

  /**
   * Rechecks under the lock, then maps every state of every lifecycle.
   */
  private synchronized Node setState(String stateName)
  {
    if (StateNodes != null)
    {
      return (Node) StateNodes.get(stateName);
    }

    StateNodes = new Hashtable();
    Node[] lifecycles = getLifeCycles();
    for (Node lifecycle : lifecycles) {
      Node[] states = getStates(lifecycle);
      int statesSize = states.length;
      for (int j = 0; j < statesSize; j++)
      {
        // With duplicate state names, the last lifecycle scanned wins.
        StateNodes.put(getNodeAttribute(states[j], "NAME", "STATE"), states[j]);
      }
    }

    return (Node) StateNodes.get(stateName);
  }

  /**
   * Gives the NAME of the lifecycle that declares stateName, or null when the state is unknown;
   * getStateSecurity uses it to fall back to lifecycle attributes.
   */
  private String getStateLFCName(String stateName)
  {
    if (StateLFCNames == null)
    {
      return setStateLFCName(stateName);
    }
    else
    {
      return (String) StateLFCNames.get(stateName);
    }
  }

  /**
   * Built for all states at once, under the lock.
   */
  private synchronized String setStateLFCName(String stateName)
  {
    if (StateLFCNames != null)
    {
      return (String) StateLFCNames.get(stateName);
    }

    StateLFCNames = new Hashtable();
    Node[] lifecycles = getLifeCycles();
    {
      int lifecyclesSize = lifecycles.length;
      for (int i = 0; i < lifecyclesSize; i++)
      {
        Node[] states = getStates(lifecycles[i]);
        int statesSize = states.length;
        for (int j = 0; j < statesSize; j++)
        {
          StateLFCNames.put(getNodeAttribute(states[j], "NAME", "STATE"), getNodeAttribute(lifecycles[i], "NAME", "LIFE_CYCLE"));
        }
      }
    }

    return (String) StateLFCNames.get(stateName);
  }

  /**
   * Returns the cached array for a lifecycle node; a node that is not one of getLifeCycles() gives
   * null.
   */
  public Node[] getStates(Node lifecycle)
  {
    if (AllStatesLists == null)
    {
      return setStates(lifecycle);
    }
    else
    {
      return (Node[]) AllStatesLists.get(lifecycle);
    }
  }

  /**
   * Computes the state arrays of all lifecycles at once, keyed by the node objects that
   * getLifeCycles() returns.
   */
  private synchronized Node[] setStates(Node lifecycle)
  {
    if (AllStatesLists != null)
    {
      return (Node[]) AllStatesLists.get(lifecycle);
    }

    AllStatesLists = new Hashtable();
    Node[] lifecycles = getLifeCycles();
    {
      int lifecyclesSize = lifecycles.length;
      for (int i = 0; i < lifecyclesSize; i++)
      {
        AllStatesLists.put(lifecycles[i], local_getStates(lifecycles[i]));
      }
    }
    return (Node[]) AllStatesLists.get(lifecycle);
  }

  /**
   * Same all-or-nothing parsing as setLifeCycles. Missing STATE elements, or any STATE without
   * children, give an empty array, and exceptions are logged and also give an empty array.
   */
  private Node[] local_getStates(Node lifecycle)
  {
    try
    {
      Node node = null;
      int nodeListSize = 0;

      if (!lifecycle.hasChildNodes()) return new Node[0];

      node = GetFirstObjectNodeByName(lifecycle.getFirstChild(), "STATE", "LIFE_CYCLE");
      if (node == null)
      {
        log.info("LIFE_CYCLE:STATE is Invalid");
        return new Node[0];
      }
      while (node != null)
      {
        if (!node.hasChildNodes())
        {
          log.info("STATE is Invalid");
          return new Node[0];
        }
        else
        {
          node = GetNextObjectNodeByName(node, "STATE");
          nodeListSize++;
        }
      }
      // The second pass fills an array sized by the first.
      Node[] states = new Node[nodeListSize];
      int j = 0;
      node = GetFirstObjectNodeByName(lifecycle.getFirstChild(), "STATE", "LIFE_CYCLE");
      while (node != null)
      {
        states[j] = node;
        node = GetNextObjectNodeByName(node, "STATE");
        j++; // increment after assignment so states[0] is the first element
      }
      return states;
    }
    catch (Exception e)
    {
      log.error("State List cannot be Parsed", e);
      return new Node[0];
    }
  }

  /**
   * Transition counterpart of getStates, with the same null result for unknown nodes.
   */
  public Node[] getTransitions(Node lifecycle)
  {
    if (AllTransitionsLists == null)
    {
      return setTransitions(lifecycle);
    }
    else
    {
      return (Node[]) AllTransitionsLists.get(lifecycle);
    }
  }

  /**
   * Builds every lifecycle's transition array on the first call.
   */
  private synchronized Node[] setTransitions(Node lifecycle)
  {
    if (AllTransitionsLists != null)
    {
      return (Node[]) AllTransitionsLists.get(lifecycle);
    }

    AllTransitionsLists = new Hashtable();
    Node[] lifecycles = getLifeCycles();
    {
      int lifecyclesSize = lifecycles.length;
      for (int i = 0; i < lifecyclesSize; i++)
      {
        AllTransitionsLists.put(lifecycles[i], local_getTransitions(lifecycles[i]));
      }
    }
    return (Node[]) AllTransitionsLists.get(lifecycle);
  }

  /**
   * Parses TRANSITION children with the same two-pass, all-or-nothing rules as local_getStates.
   */
  private Node[] local_getTransitions(Node lifecycle)
  {
    try
    {
      Node node = null;
      int nodeListSize = 0;

      if (!lifecycle.hasChildNodes()) return new Node[0];

      node = GetFirstObjectNodeByName(lifecycle.getFirstChild(), "TRANSITION", "LIFE_CYCLE");
      if (node == null)
      {
        log.info("LIFE_CYCLE:TRANSITION is Invalid");
        return new Node[0];
      }
      while (node != null)
      {
        if (!node.hasChildNodes())
        {
          log.info("TRANSITION is Invalid");
          return new Node[0];
        }
        else
        {
          node = GetNextObjectNodeByName(node, "TRANSITION");
          nodeListSize++;
        }
      }
      Node[] transitions = new Node[nodeListSize];
      int j = 0;
      node = GetFirstObjectNodeByName(lifecycle.getFirstChild(), "TRANSITION", "LIFE_CYCLE");
      while (node != null)
      {
        transitions[j] = node;
        node = GetNextObjectNodeByName(node, "TRANSITION");
        j++; // increment after assignment so transitions[0] is the first element
      }
      return transitions;
    }
    catch (Exception e)
    {
      log.error("Transition List cannot be Parsed", e);
      return new Node[0];
    }
  }

  /**
   * flag selects the list kind: 0 required, 1 optional, 2 read-only. condition carries the role
   * and may be null. For example, LFCName "Main", condition "Dev" and flag 1 give the key
   * "Main_Dev_1"; without a condition the key is "Main_1".
   */
  private Hashtable getLFCReqOptROAttributeList(String LFCName, String condition, int flag)
  {
    String key = null;
    if (condition == null)
    {
      key = LFCName + "_" + Integer.toString(flag);
    }
    else
    {
      key = LFCName + "_" + condition + "_" + Integer.toString(flag);
    }

    if (LFCReqOptROAttributesTables.containsKey(key))
    {
      return (Hashtable) LFCReqOptROAttributesTables.get(key);
    }
    else
    {
      return setLFCReqOptROAttributeList(LFCName, condition, flag, key);
    }
  }

  /**
   * Converts the node array for the same key into NAME to DEFAULT_VALUE and caches it, so each key
   * is parsed and converted once.
   */
  private synchronized Hashtable setLFCReqOptROAttributeList(String LFCName, String condition, int flag, String key)
  {
    if (LFCReqOptROAttributesTables.containsKey(key))
    {
      return (Hashtable) LFCReqOptROAttributesTables.get(key);
    }

    Hashtable attrList = new Hashtable();
    Node[] nodes = getLFCReqOptROAttributes(LFCName, condition, flag);
    {
      int nodesSize = nodes.length;
      for (int i = 0; i < nodesSize; i++)
      {
        // A repeated attribute NAME keeps the last DEFAULT_VALUE.
        attrList.put(getNodeAttribute(nodes[i], "NAME", "ATTRIBUTE"), getNodeAttribute(nodes[i], "DEFAULT_VALUE", "ATTRIBUTE"));
      }
    }
    LFCReqOptROAttributesTables.put(key, attrList);
    return attrList;
  }

  /**
   * The CR process scope has no name, so the key is just the role and flag, for example "Dev_0",
   * or "0" without a role.
   */
  private Hashtable getCRPReqOptROAttributeList(String condition, int flag)
  {
    String key = null;
    if (condition == null)
    {
      key = Integer.toString(flag);
    }
    else
    {
      key = condition + "_" + Integer.toString(flag);
    }

    if (CRPReqOptROAttributesTables.containsKey(key))
    {
      return (Hashtable) CRPReqOptROAttributesTables.get(key);
    }
    else
    {
      return setCRPReqOptROAttributeList(condition, flag, key);
    }
  }

  /**
   * Same conversion as setLFCReqOptROAttributeList, for the CR process lists.
   */
  private synchronized Hashtable setCRPReqOptROAttributeList(String condition, int flag, String key)
  {
    if (CRPReqOptROAttributesTables.containsKey(key))
    {
      return (Hashtable) CRPReqOptROAttributesTables.get(key);
    }

    Hashtable attrList = new Hashtable();
    Node[] nodes = getCRPReqOptROAttributes(condition, flag);
    {
      int nodesSize = nodes.length;
      for (int i = 0; i < nodesSize; i++)
      {
        attrList.put(getNodeAttribute(nodes[i], "NAME", "ATTRIBUTE"), getNodeAttribute(nodes[i], "DEFAULT_VALUE", "ATTRIBUTE"));
      }
    }
    CRPReqOptROAttributesTables.put(key, attrList);
    return attrList;
  }

  /**
   * Keyed like the lifecycle tables, with the transition NAME as scope, for example
   * "Open2Fixed_Dev_0".
   */
  private Hashtable getTransitionReqOptROAttributeList(String transitionName, String condition, int flag)
  {
    String key = null;
    if (condition == null)
    {
      key = transitionName + "_" + Integer.toString(flag);
    }
    else
    {
      key = transitionName + "_" + condition + "_" + Integer.toString(flag);
    }

    if (TransitionReqOptROAttributesTables.containsKey(key))
    {
      return (Hashtable) TransitionReqOptROAttributesTables.get(key);
    }
    else
    {
      return setTransitionReqOptROAttributeList(transitionName, condition, flag, key);
    }
  }

  /**
   * Converts the transition node array for this key to NAME to DEFAULT_VALUE and caches it for
   * later dialog and check calls.
   */
  private synchronized Hashtable setTransitionReqOptROAttributeList(String transitionName, String condition, int flag, String key)
  {
    if (TransitionReqOptROAttributesTables.containsKey(key))
    {
      return (Hashtable) TransitionReqOptROAttributesTables.get(key);
    }

    Hashtable attrList = new Hashtable();
    Node[] nodes = getTransitionReqOptROAttributes(transitionName, condition, flag);
    {
      int nodesSize = nodes.length;
      for (int i = 0; i < nodesSize; i++)
      {
        attrList.put(getNodeAttribute(nodes[i], "NAME", "ATTRIBUTE"), getNodeAttribute(nodes[i], "DEFAULT_VALUE", "ATTRIBUTE"));
      }
    }
    TransitionReqOptROAttributesTables.put(key, attrList);
    return attrList;
  }

  /**
   * Uses the same keys as the transition tables but a separate cache, because this variant keeps
   * fewer entries.
   */
  private Hashtable getCopyReqOptROAttributeList(String transitionName, String condition, int flag)
  {
    String key = null;
    if (condition == null)
    {
      key = transitionName + "_" + Integer.toString(flag);
    }
    else
    {
      key = transitionName + "_" + condition + "_" + Integer.toString(flag);
    }

    if (CopyReqOptROAttributesTables.containsKey(key))
    {
      return (Hashtable) CopyReqOptROAttributesTables.get(key);
    }
    else
    {
      return setCopyReqOptROAttributeList(transitionName, condition, flag, key);
    }
  }

  /**
   * Reads the same transition attribute nodes as setTransitionReqOptROAttributeList before
   * filtering them.
   */
  private synchronized Hashtable setCopyReqOptROAttributeList(String transitionName, String condition, int flag, String key)
  {
    if (CopyReqOptROAttributesTables.containsKey(key))
    {
      return (Hashtable) CopyReqOptROAttributesTables.get(key);
    }

    Hashtable attrList = new Hashtable();
    Node[] nodes = getTransitionReqOptROAttributes(transitionName, condition, flag);
    {
      int nodesSize = nodes.length;
      for (int i = 0; i < nodesSize; i++)
      {
        // Only attributes whose INHERIT_VALUE is exactly "true" are kept; any other value, such as
        // "TRUE" or "", leaves the attribute out.
        if (getNodeAttribute(nodes[i], "INHERIT_VALUE", "ATTRIBUTE").equals("true"))
        {
          attrList.put(getNodeAttribute(nodes[i], "NAME", "ATTRIBUTE"), getNodeAttribute(nodes[i], "DEFAULT_VALUE", "ATTRIBUTE"));
        }
      }
    }
    CopyReqOptROAttributesTables.put(key, attrList);
    return attrList;
  }

  /**
   * State scope, keyed like the others, for example "Open_Dev_2".
   */
  private Hashtable getStateReqOptROAttributeList(String stateName, String condition, int flag)
  {
    String key = null;
    if (condition == null)
    {
      key = stateName + "_" + Integer.toString(flag);
    }
    else
    {
      key = stateName + "_" + condition + "_" + Integer.toString(flag);
    }

    if (StateReqOptROAttributesTables.containsKey(key))
    {
      return (Hashtable) StateReqOptROAttributesTables.get(key);
    }
    else
    {
      return setStateReqOptROAttributeList(stateName, condition, flag, key);
    }
  }

  /**
   * Converts and caches; the node array it reads is recomputed on each call, since
   * setStateReqOptROAttributes does not store it.
   */
  private synchronized Hashtable setStateReqOptROAttributeList(String stateName, String condition, int flag, String key)
  {
    if (StateReqOptROAttributesTables.containsKey(key))
    {
      return (Hashtable) StateReqOptROAttributesTables.get(key);
    }

    Hashtable attrList = new Hashtable();
    Node[] nodes = getStateReqOptROAttributes(stateName, condition, flag);
    {
      int nodesSize = nodes.length;
      for (int i = 0; i < nodesSize; i++)
      {
        attrList.put(getNodeAttribute(nodes[i], "NAME", "ATTRIBUTE"), getNodeAttribute(nodes[i], "DEFAULT_VALUE", "ATTRIBUTE"));
      }
    }
    StateReqOptROAttributesTables.put(key, attrList);
    return attrList;
  }

  /**
   * Same key as getLFCReqOptROAttributeList, looked up in the node-array cache.
   */
  private Node[] getLFCReqOptROAttributes(String LFCName, String condition, int flag)
  {
    String key = null;
    if (condition == null)
    {
      key = LFCName + "_" + Integer.toString(flag);
    }
    else
    {
      key = LFCName + "_" + condition + "_" + Integer.toString(flag);
    }

    if (LFCReqOptROAttributesList.containsKey(key))
    {
      return (Node[]) LFCReqOptROAttributesList.get(key);
    }
    else
    {
      return setLFCReqOptROAttributes(LFCName, condition, flag, key);
    }
  }

  /**
   * Finds the attribute element for the lifecycle, flag and role, collects its ATTRIBUTE children
   * and caches the array. Every failure path also caches an empty array, so a key is parsed at
   * most once until clear().
   */
  private synchronized Node[] setLFCReqOptROAttributes(String LFCName, String condition, int flag, String key)
  {
    if (LFCReqOptROAttributesList.containsKey(key))
    {
      return (Node[]) LFCReqOptROAttributesList.get(key);
    }

    try
    {
      // Life cycle node
      //
      Node lfc_node = getLFC(LFCName);
      Node filter_node = null;
      Node attribute_node = null;
      int nodeListSize = 0;

      // Unknown lifecycle names are logged only in debug mode.
      if (lfc_node == null)
      {
        if (PTUtility.getDebug())
        {
          log.info("CrProcessSecurity: getLFCReqOptROAttributes: Unknown lifecycle.");
        }
        LFCReqOptROAttributesList.put(key, new Node[0]);
        return new Node[0];
      }

      if (!lfc_node.hasChildNodes())
      {
        if ( PTUtility.getDebug() )
        {
          log.info("CrProcessSecurity: getLFCReqOptROAttributes: Invalid lifecycle.");
        }
        LFCReqOptROAttributesList.put(key, new Node[0]);
        return new Node[0];
      }

      // Filter format
      //
      String filter = null;
      // With a role, the role-specific element is used when present, otherwise the generic one.
      // For example, role "Dev" with flag 0 reads "Dev_LIFE_CYCLE_REQ_FIELD" if it exists, else
      // "LIFE_CYCLE_REQ_FIELD". A role element that is present but empty gives no attributes
      // rather than the generic list.
      switch (flag)
      {
      case 0:
        if (condition == null)
        {
          filter = "LIFE_CYCLE_REQ_FIELD";
        }
        else
        {
          filter = condition + "_" + "LIFE_CYCLE_REQ_FIELD";

          // Probe only: the node found here serves to choose the filter and is looked up again
          // below.
          attribute_node = GetFirstObjectNodeByName(lfc_node.getFirstChild(), filter, "LIFE_CYCLE");
          if (attribute_node == null)
          {
            filter = "LIFE_CYCLE_REQ_FIELD";
          }
        }
        break;
      case 1:
        if (condition == null)
        {
          filter = "LIFE_CYCLE_OPT_FIELD";
        }
        else
        {
          filter = condition + "_" + "LIFE_CYCLE_OPT_FIELD";

          attribute_node = GetFirstObjectNodeByName(lfc_node.getFirstChild(), filter, "LIFE_CYCLE");
          if (attribute_node == null)
          {
            filter = "LIFE_CYCLE_OPT_FIELD";
          }
        }
        break;
      case 2:
        if (condition == null)
        {
          filter = "LIFE_CYCLE_READ_ONLY_FIELD";
        }
        else
        {
          filter = condition + "_" + "LIFE_CYCLE_READ_ONLY_FIELD";

          attribute_node = GetFirstObjectNodeByName(lfc_node.getFirstChild(), filter, "LIFE_CYCLE");
          if (attribute_node == null)
          {
            filter = "LIFE_CYCLE_READ_ONLY_FIELD";
          }
        }
        break;
      // Any flag other than 0, 1 or 2 caches and returns an empty array.
      default:
        log.info("CrProcessSecurity: getLFCReqOptROAttributes: Unknown type.");

        LFCReqOptROAttributesList.put(key, new Node[0]);
        return new Node[0];
      }

      // Reset so the counting pass starts clean.
      attribute_node = null;

      // The first pass counts ATTRIBUTE elements that have children. Childless ones are skipped
      // here and in the fill pass, so the count and the fill agree.
      filter_node = GetFirstObjectNodeByName(lfc_node.getFirstChild(), filter, "LIFE_CYCLE");

      // Get matched ATTRIBUTE count
      //
      if (filter_node == null || !filter_node.hasChildNodes())
      {}
      else
      {
        attribute_node = GetFirstObjectNodeByName(filter_node.getFirstChild(), "ATTRIBUTE", filter);
        while (attribute_node != null)
        {
          if (attribute_node.hasChildNodes())
          {
            nodeListSize++;
          }
          
          attribute_node = GetNextObjectNodeByName(attribute_node, "ATTRIBUTE");
        }
      }

      // The array is sized exactly by the count.
      Node[] attributes = new Node[nodeListSize];
      int j = 0;
      attribute_node = null;

      // Get matched ATTRIBUTEs
      //
      filter_node = GetFirstObjectNodeByName(lfc_node.getFirstChild(), filter, "LIFE_CYCLE");

      // The second pass fills the array in document order.
      if (filter_node == null || !filter_node.hasChildNodes())
      {}
      else
      {
        attribute_node = GetFirstObjectNodeByName(filter_node.getFirstChild(), "ATTRIBUTE", filter);
        while (attribute_node != null)
        {
          if (attribute_node.hasChildNodes())
          {
            attributes[j] = attribute_node;
            j++;
          }
          attribute_node = GetNextObjectNodeByName(attribute_node, "ATTRIBUTE");
        }
      }
      LFCReqOptROAttributesList.put(key, attributes);
      return attributes;
    }
    catch (Exception e)
    {
      // A parse failure is cached as empty too, so it is not retried.
      log.error("CrProcessSecurity: getLFCReqOptROAttributes: Attribute List cannot be parsed.", e);

      LFCReqOptROAttributesList.put(key, new Node[0]);
      return new Node[0];
    }
  }

  private Node[] getCRPReqOptROAttributes(String condition, int flag)
  {
    String key = null;
    if (condition == null)
    {
      key = Integer.toString(flag);
    }
    else
    {
      key = condition + "_" + Integer.toString(flag);
    }

    if (CRPReqOptROAttributesList.containsKey(key))
    {
      return (Node[]) CRPReqOptROAttributesList.get(key);
    }
    else
    {
      return setCRPReqOptROAttributes(condition, flag, key);
    }
  }

  /**
   * CR process counterpart of setLFCReqOptROAttributes, reading "<role>_CR_PROCESS_*_FIELD" or
   * "CR_PROCESS_*_FIELD" under CR_PROCESS, with the same caching of every outcome.
   */
  private synchronized Node[] setCRPReqOptROAttributes(String condition, int flag, String key)
  {
    if (CRPReqOptROAttributesList.containsKey(key))
    {
      return (Node[]) CRPReqOptROAttributesList.get(key);
    }

    try
    {
      // CR_PROCESS root node
      //
      Node root_node = GetFirstObjectNodeByName(getDocument().getFirstChild(), "CR_PROCESS", "SKIP");

      Node filter_node = null;
      Node attribute_node = null;
      int nodeListSize = 0;

      // A document without CR_PROCESS is logged at debug level and cached as empty.
      if (root_node == null)
      {
        log.debug("CrProcessSecurity: getCRPReqOptROAttributes: CR process is invalid.");
        CRPReqOptROAttributesList.put(key, new Node[0]);
        return new Node[0];
      }

      if (!root_node.hasChildNodes())
      {
        if ( PTUtility.getDebug() )
        {
          log.info("CrProcessSecurity: getCRPReqOptROAttributes: Invalid cr process.");
        }
        CRPReqOptROAttributesList.put(key, new Node[0]);
        return new Node[0];
      }

      // Filter format
      //
      String filter = null;
      // Role fallback works as in the lifecycle variant: "Dev_CR_PROCESS_OPT_FIELD" when present,
      // otherwise "CR_PROCESS_OPT_FIELD".
      switch (flag)
      {
      case 0:
        if (condition == null)
        {
          filter = "CR_PROCESS_REQ_FIELD";
        }
        else
        {
          filter = condition + "_" + "CR_PROCESS_REQ_FIELD";

          attribute_node = GetFirstObjectNodeByName(root_node.getFirstChild(), filter, "CR_PROCESS");
          if (attribute_node == null)
          {
            filter = "CR_PROCESS_REQ_FIELD";
          }
        }
        break;
      case 1:
        if (condition == null)
        {
          filter = "CR_PROCESS_OPT_FIELD";
        }
        else
        {
          filter = condition + "_" + "CR_PROCESS_OPT_FIELD";

          attribute_node = GetFirstObjectNodeByName(root_node.getFirstChild(), filter, "CR_PROCESS");
          if (attribute_node == null)
          {
            filter = "CR_PROCESS_OPT_FIELD";
          }
        }
        break;
      case 2:
        if (condition == null)
        {
          filter = "CR_PROCESS_READ_ONLY_FIELD";
        }
        else
        {
          filter = condition + "_" + "CR_PROCESS_READ_ONLY_FIELD";

          attribute_node = GetFirstObjectNodeByName(root_node.getFirstChild(), filter, "CR_PROCESS");
          if (attribute_node == null)
          {
            filter = "CR_PROCESS_READ_ONLY_FIELD";
          }
        }
        break;
      default:
        log.info("CrProcessSecurity: getCRPReqOptROAttributes: Unknown type.");

        CRPReqOptROAttributesList.put(key, new Node[0]);
        return new Node[0];
      }

      attribute_node = null;

      filter_node = GetFirstObjectNodeByName(root_node.getFirstChild(), filter, "CR_PROCESS");

      // Get matched ATTRIBUTE count
      //
      if (filter_node == null || !filter_node.hasChildNodes())
      {}
      else
      {
        attribute_node = GetFirstObjectNodeByName(filter_node.getFirstChild(), "ATTRIBUTE", filter);
        while (attribute_node != null)
        {
          if (attribute_node.hasChildNodes())
          {
            nodeListSize++;
          }
          
          attribute_node = GetNextObjectNodeByName(attribute_node, "ATTRIBUTE");
        }
      }

      Node[] attributes = new Node[nodeListSize];
      int j = 0;
      attribute_node = null;

      // Get matched ATTRIBUTEs
      //
      filter_node = GetFirstObjectNodeByName(root_node.getFirstChild(), filter, "CR_PROCESS");

      if (filter_node == null || !filter_node.hasChildNodes())
      {}
      else
      {
        attribute_node = GetFirstObjectNodeByName(filter_node.getFirstChild(), "ATTRIBUTE", filter);
        while (attribute_node != null)
        {
          if (attribute_node.hasChildNodes())
          {
            attributes[j] = attribute_node;
            j++;
          }
          attribute_node = GetNextObjectNodeByName(attribute_node, "ATTRIBUTE");
        }
      }
      CRPReqOptROAttributesList.put(key, attributes);
      return attributes;
    }
    catch (Exception e)
    {
      log.error("CrProcessSecurity: getCRPReqOptROAttributes: Attribute List cannot be parsed.", e);

      CRPReqOptROAttributesList.put(key, new Node[0]);
      return new Node[0];
    }
  }

  private Node[] getTransitionReqOptROAttributes(String transitionName, String condition, int flag)
  {
    String key = null;
    if (condition == null)
    {
      key = transitionName + "_" + Integer.toString(flag);
    }
    else
    {
      key = transitionName + "_" + condition + "_" + Integer.toString(flag);
    }

    if (TransitionReqOptROAttributesList.containsKey(key))
    {
      return (Node[]) TransitionReqOptROAttributesList.get(key);
    }
    else
    {
      return setTransitionReqOptROAttributes(transitionName, condition, flag, key);
    }
  }

  /**
   * Transition counterpart, reading "<role>_REQ_FIELD", "<role>_OPT_FIELD",
   * "<role>_READ_ONLY_FIELD" or the generic names under the TRANSITION element.
   */
  private synchronized Node[] setTransitionReqOptROAttributes(String transitionName, String condition, int flag, String key)
  {
    if (TransitionReqOptROAttributesList.containsKey(key))
    {
      return (Node[]) TransitionReqOptROAttributesList.get(key);
    }

    try
    {
      // Transition Node
      //
      Node transition_node = getTransition(transitionName);
      Node filter_node = null;
      Node attribute_node = null;
      int nodeListSize = 0;

      // Unknown transitions are logged and cached as empty; getSubmitDialogSecurity and
      // getCopySecurity then build forms from empty lists.
      if (transition_node == null)
      {
        log.info("CrProcessSecurity: getTransitionReqOptROAttributes: Unknown transition.");
        TransitionReqOptROAttributesList.put(key, new Node[0]);
        return new Node[0];
      }

      if (!transition_node.hasChildNodes())
      {
        log.info("CrProcessSecurity: getTransitionReqOptROAttributes: Invalid transition.");
        TransitionReqOptROAttributesList.put(key, new Node[0]);
        return new Node[0];
      }

      // Filter format
      //
      String filter = null;
      // Role "Dev" with flag 2 reads "Dev_READ_ONLY_FIELD" if the transition has it, otherwise
      // "READ_ONLY_FIELD".
      switch (flag)
      {
      case 0:
        if (condition == null)
        {
          filter = "REQ_FIELD";
        }
        else
        {
          filter = condition + "_" + "REQ_FIELD";

          attribute_node = GetFirstObjectNodeByName(transition_node.getFirstChild(), filter, "TRANSITION");
          if (attribute_node == null)
          {
            filter = "REQ_FIELD";
          }
        }
        break;
      case 1:
        if (condition == null)
        {
          filter = "OPT_FIELD";
        }
        else
        {
          filter = condition + "_" + "OPT_FIELD";

          attribute_node = GetFirstObjectNodeByName(transition_node.getFirstChild(), filter, "TRANSITION");
          if (attribute_node == null)
          {
            filter = "OPT_FIELD";
          }
        }
        break;
      case 2:
        if (condition == null)
        {
          filter = "READ_ONLY_FIELD";
        }
        else
        {
          filter = condition + "_" + "READ_ONLY_FIELD";

          attribute_node = GetFirstObjectNodeByName(transition_node.getFirstChild(), filter, "TRANSITION");
          if (attribute_node == null)
          {
            filter = "READ_ONLY_FIELD";
          }
        }
        break;
      default:
        log.info("CrProcessSecurity: getTransitionReqOptROAttributes: Unknown type.");
        TransitionReqOptROAttributesList.put(key, new Node[0]);
        return new Node[0];
      }

      attribute_node = null;

      filter_node = GetFirstObjectNodeByName(transition_node.getFirstChild(), filter, "TRANSITION");

      // Get matched ATTRIBUTE count
      //
      if (filter_node == null || !filter_node.hasChildNodes())
      {}
      else
      {
        attribute_node = GetFirstObjectNodeByName(filter_node.getFirstChild(), "ATTRIBUTE", filter);
        while (attribute_node != null)
        {
          if (attribute_node.hasChildNodes())
          {
            nodeListSize++;
          }
          
          attribute_node = GetNextObjectNodeByName(attribute_node, "ATTRIBUTE");
        }
      }

      Node[] attributes = new Node[nodeListSize];
      int j = 0;
      attribute_node = null;

      // Get matched ATTRIBUTEs
      //
      filter_node = GetFirstObjectNodeByName(transition_node.getFirstChild(), filter, "TRANSITION");

      if (filter_node == null || !filter_node.hasChildNodes())
      {}
      else
      {
        attribute_node = GetFirstObjectNodeByName(filter_node.getFirstChild(), "ATTRIBUTE", filter);
        while (attribute_node != null)
        {
          if (attribute_node.hasChildNodes())
          {
            attributes[j] = attribute_node;
            j++;
          }
          attribute_node = GetNextObjectNodeByName(attribute_node, "ATTRIBUTE");
        }
      }

      TransitionReqOptROAttributesList.put(key, attributes);
      return attributes;
    }
    catch (Exception e)
    {
      log.error("CrProcessSecurity: getTransitionReqOptROAttributes: Attribute List cannot be parsed.", e);

      TransitionReqOptROAttributesList.put(key, new Node[0]);
      return new Node[0];
    }
  }

  private Node[] getStateReqOptROAttributes(String stateName, String condition, int flag)
  {
    String key = null;
    if (condition == null)
    {
      key = stateName + "_" + Integer.toString(flag);
    }
    else
    {
      key = stateName + "_" + condition + "_" + Integer.toString(flag);
    }

    if (StateReqOptROAttributesList.containsKey(key))
    {
      return (Node[]) StateReqOptROAttributesList.get(key);
    }
    else
    {
      return setStateReqOptROAttributes(stateName, condition, flag, key);
    }
  }

  /**
   * State counterpart, reading the same element names as the transition variant under the STATE
   * element. Unlike the lifecycle, CR process and transition variants, no path here stores into
   * StateReqOptROAttributesList; caching happens one level up, in setStateReqOptROAttributeList.
   */
  private synchronized Node[] setStateReqOptROAttributes(String stateName, String condition, int flag, String key)
  {
    if (StateReqOptROAttributesList.containsKey(key))
    {
      return (Node[]) StateReqOptROAttributesList.get(key);
    }

    try
    {
      Node state_node = getState(stateName);
      Node filter_node = null;
      Node attribute_node = null;
      int nodeListSize = 0;

      // An unknown state gives an empty array, which makes getStateSecurity fall back to the
      // lifecycle lists and then the CR process lists.
      if (state_node == null)
      {
        if (PTUtility.getDebug())
        {
          log.info("CrProcessSecurity: getStateReqOptROAttributes: Unknown state.");
        }
        return new Node[0];
      }

      if (!state_node.hasChildNodes())
      {
        if ( PTUtility.getDebug() )
        {
          log.info("CrProcessSecurity: getStateReqOptROAttributes: Invalid state.");
        }
        return new Node[0];
      }

      // Filter format
      //
      String filter = null;
      // Same role-first element choice as for transitions.
      switch (flag)
      {
      case 0:
        if (condition == null)
        {
          filter = "REQ_FIELD";
        }
        else
        {
          filter = condition + "_" + "REQ_FIELD";

          attribute_node = GetFirstObjectNodeByName(state_node.getFirstChild(), filter, "STATE");
          if (attribute_node == null)
          {
            filter = "REQ_FIELD";
          }
        }
        break;
      case 1:
        if (condition == null)
        {
          filter = "OPT_FIELD";
        }
        else
        {
          filter = condition + "_" + "OPT_FIELD";

          attribute_node = GetFirstObjectNodeByName(state_node.getFirstChild(), filter, "STATE");
          if (attribute_node == null)
          {
            filter = "OPT_FIELD";
          }
        }
        break;
      case 2:
        if (condition == null)
        {
          filter = "READ_ONLY_FIELD";
        }
        else
        {
          filter = condition + "_" + "READ_ONLY_FIELD";

          attribute_node = GetFirstObjectNodeByName(state_node.getFirstChild(), filter, "STATE");
          if (attribute_node == null)
          {
            filter = "READ_ONLY_FIELD";
          }
        }
        break;
      default:
        log.info("CrProcessSecurity: getStateReqOptROAttributes: Unknown type.");

        return new Node[0];
      }

      attribute_node = null;

      filter_node = GetFirstObjectNodeByName(state_node.getFirstChild(), filter, "STATE");

      // Get matched ATTRIBUTE count
      //
      if (filter_node == null || !filter_node.hasChildNodes())
      {}
      else
      {
        attribute_node = GetFirstObjectNodeByName(filter_node.getFirstChild(), "ATTRIBUTE", filter);
        while (attribute_node != null)
        {
          if (attribute_node.hasChildNodes())
          {
            nodeListSize++;
          }
          
          attribute_node = GetNextObjectNodeByName(attribute_node, "ATTRIBUTE");
        }
      }

      Node[] attributes = new Node[nodeListSize];
      int j = 0;
      attribute_node = null;

      // Get matched ATTRIBUTEs
      //
      filter_node = GetFirstObjectNodeByName(state_node.getFirstChild(), filter, "STATE");

      if (filter_node == null || !filter_node.hasChildNodes())
      {}
      else
      {
        attribute_node = GetFirstObjectNodeByName(filter_node.getFirstChild(), "ATTRIBUTE", filter);
        while (attribute_node != null)
        {
          if (attribute_node.hasChildNodes())
          {
            attributes[j] = attribute_node;
            j++;
          }
          attribute_node = GetNextObjectNodeByName(attribute_node, "ATTRIBUTE");
        }
      }
      return attributes;
    }
    catch (Exception e)
    {
      log.error("CrProcessSecurity: getStateReqOptROAttributes: Attribute List cannot be parsed.", e);

      return new Node[0];
    }
  }

  /**
   * Builds a fresh set from the current sourceAttributes on each call.
   */
  private HashSet<String> getSourceAttributeNames()
  {
    HashSet<String> srcAttrs = new HashSet<String>();
    List<AttributeDefinition> attrDefList = this.getSourceAttributes();
    for (AttributeDefinition attrDef : attrDefList)
    {
      srcAttrs.add(attrDef.getName());
    }
    return srcAttrs;
  }

  /*
   * 
   * use without transition
   */
  public boolean hasModifyTriggers(String attribute_list)
  {
    // Answers whether a modify without a transition has triggers. It is true with a general
    // trigger, with any subscription attribute, or when attribute_list contains "|name|" for a
    // non-relation source attribute with a post trigger. The list must carry the bars:
    // "|severity|owner|" matches a trigger on severity, "severity,owner" does not. The debug block
    // repeats the decision only to log it, building the cache if needed.
    if (PTUtility.getDebug())
    {
      log.info("Modify attribute list: " + attribute_list);
      if (getHasGeneralTrigger())
      {
        log.info("There is a general trigger defined");
      }
      else if (getHasSubscriptionAttrs())
      {
        log.info("There are CCM_SUBSCRIPTION attributes in the lifecycle.");
      }
      else
      {
        if (hasModifyTriggers == null)
        {
          setHasModifyTriggers(attribute_list);
        }

        if (hasModifyTriggers.size() == 0)
        {
          log.info("There are no attribute triggers");
        }
        else
        {
          Enumeration enummod = hasModifyTriggers.elements();
          boolean found = false;
          while (enummod.hasMoreElements())
          {
            String trigger = (String) enummod.nextElement();
            if (attribute_list.indexOf(trigger) >= 0)
            {
              log.info("Found attribute trigger on: " + trigger);
              found = true;
            }
          }
          if (!found)
          {
            log.info("There are no modify triggers");
          }
        }
      }
    }

    if (getHasGeneralTrigger())
    {
      return true;
    }
    else if (getHasSubscriptionAttrs())
    {
      return true;
    }
    else
    {
      // The first call answers through the lazy setter, which builds the list and runs the same
      // search.
      if (hasModifyTriggers == null)
      {
        return setHasModifyTriggers(attribute_list);
      }
      if (hasModifyTriggers.size() == 0)
      {
        return false;
      }
      else
      {
        // Substring search over the delimited names; one hit is enough.
        Enumeration enummod = hasModifyTriggers.elements();
        while (enummod.hasMoreElements())
        {
          String trigger = (String) enummod.nextElement();
          if (attribute_list.indexOf(trigger) >= 0)
          {
            return true;
          }
        }
      }
    }
    return false;
  }


  /*
   * return true if 'attribute' has a post modify trigger
   * use without transition
   */
  public boolean isPostModifyOnlyTrigger(String attribute)
  {
    // True when attribute exactly equals a non-relation source attribute with a non-empty post
    // trigger, whether or not that trigger is post-modify-only. In debug mode the first call
    // returns from the lazy setter before logging.
    if (PTUtility.getDebug())
    {
      log.info("Modify attribute: " + attribute);
      if (hasModifyTriggers_no_delimiter == null)
      {
        return setIsModifyTrigger(attribute);
      }
      if (hasModifyTriggers_no_delimiter.size() == 0)
      {
        log.info("There are no modify attribute triggers");
      }
      else
      {
        Enumeration enummod = hasModifyTriggers_no_delimiter.elements();
        boolean found = false;
        while (enummod.hasMoreElements())
        {
          String trigger = (String) enummod.nextElement();
          if (attribute.equals(trigger))
          {
            log.info("Found modify attribute trigger for: " + attribute);
            found = true;
            break;
          }
        }
        if (!found)
        {
          log.info("Did not find modify attribute trigger for: " + attribute);
        }
      }
    }

    // Uses equality rather than a substring search, because a single name is passed.
    if (hasModifyTriggers_no_delimiter == null)
    {
      return setIsModifyTrigger(attribute);
    }
    if (hasModifyTriggers_no_delimiter.size() == 0)
    {
      return false;
    }
    else
    {
      Enumeration enummod = hasModifyTriggers_no_delimiter.elements();
      while (enummod.hasMoreElements())
      {
        String trigger = (String) enummod.nextElement();
        if (attribute.equals(trigger))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Alias of isGlobalModifyTrigger.
   */
  public boolean isAttrTransitionTrigger(String attribute)
  {
    return isGlobalModifyTrigger(attribute);
  }

  /**
   * GlobalModifyTriggers are transition triggers
   */
  public boolean isGlobalModifyTrigger(String attribute)
  {
    // True when attribute exactly names a non-relation source attribute whose post trigger is not
    // marked post-modify-only. As in isPostModifyOnlyTrigger, the first debug call returns before
    // logging.
    if (PTUtility.getDebug())
    {
      log.info("Global modify attribute: " + attribute);
      if (hasAttrTransitionTriggers_no_delimiter == null)
      {
        return setIsAttrTransitionTrigger(attribute);
      }
      if (hasAttrTransitionTriggers_no_delimiter.size() == 0)
      {
        log.info("There are no global modify attribute triggers");

      }
      else
      {
        Enumeration enummod = hasAttrTransitionTriggers_no_delimiter.elements();
        boolean found = false;
        while (enummod.hasMoreElements())
        {
          String trigger = (String) enummod.nextElement();
          if (attribute.equals(trigger))
          {
            log.info("Found global modify attribute trigger for: " + attribute);
            found = true;
            break;
          }
        }
        if (!found)
        {
          log.info("Did not find global modify attribute trigger for: " + attribute);
        }
      }
    }

    if (hasAttrTransitionTriggers_no_delimiter == null)
    {
      return setIsAttrTransitionTrigger(attribute);
    }
    if (hasAttrTransitionTriggers_no_delimiter.size() == 0)
    {
      return false;
    }
    else
    {
      Enumeration enummod = hasAttrTransitionTriggers_no_delimiter.elements();
      while (enummod.hasMoreElements())
      {
        String trigger = (String) enummod.nextElement();
        if (attribute.equals(trigger))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * attribute_list holds one relation name here and is compared with equals. Any subscription
   * attribute makes the answer true; otherwise the relation needs a post trigger whose post
   * relation type is CREATE_ONLY, BOTH or empty.
   */
  public boolean hasCreateRelationTriggers(String attribute_list)
  {
    if (PTUtility.getDebug())
    {
      log.info("Relation attribute: " + attribute_list);
      if (getHasSubscriptionAttrs())
      {
        log.info("There are CCM_SUBSCRIPTION attributes in the lifecycle.");
      }
      if (hasCreateRelationTriggers == null)
      {
        setHasCreateRelationTriggers(attribute_list);
      }
      if (hasCreateRelationTriggers.size() == 0)
      {
        log.info("There are no relation triggers");
      }
      else
      {
        Enumeration enummod = hasCreateRelationTriggers.elements();
        boolean found = false;
        while (enummod.hasMoreElements())
        {
          String trigger = (String) enummod.nextElement();
          if (attribute_list.equals(trigger))
          {
            log.info("Found relation trigger on: " + trigger);
            found = true;
          }
        }
        if (!found)
        {
          log.info("There are no relation triggers");
        }
      }
    }

    // Subscriptions are tested before the relation list is consulted.
    if (getHasSubscriptionAttrs())
    {
      return true;
    }
    else
    {
      if (hasCreateRelationTriggers == null)
      {
        return setHasCreateRelationTriggers(attribute_list);
      }
      if (hasCreateRelationTriggers.size() == 0)
      {
        return false;
      }
      else
      {
        Enumeration enummod = hasCreateRelationTriggers.elements();
        while (enummod.hasMoreElements())
        {
          String trigger = (String) enummod.nextElement();
          if (attribute_list.equals(trigger))
          {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Pre counterpart: it has no subscription shortcut, and the relation needs a pre trigger whose
   * pre relation type is CREATE_ONLY, BOTH or empty.
   */
  public boolean hasCreatePreRelationTriggers(String attribute_list)
  {
    if (PTUtility.getDebug())
    {
      log.info("Relation attribute: " + attribute_list);
      if (hasCreatePreRelationTriggers == null)
      {
        setHasCreatePreRelationTriggers(attribute_list);
      }
      if (hasCreatePreRelationTriggers.size() == 0)
      {
        log.info("There are no pre relation triggers");
      }
      else
      {
        Enumeration enummod = hasCreatePreRelationTriggers.elements();
        boolean found = false;
        while (enummod.hasMoreElements())
        {
          String trigger = (String) enummod.nextElement();
          if (attribute_list.equals(trigger))
          {
            log.info("Found relation trigger on: " + trigger);
            found = true;
          }
        }
        if (!found)
        {
          log.info("There are no pre relation triggers");
        }
      }
    }

    {
      if (hasCreatePreRelationTriggers == null)
      {
        return setHasCreatePreRelationTriggers(attribute_list);
      }
      if (hasCreatePreRelationTriggers.size() == 0)
      {
        return false;
      }
      else
      {
        Enumeration enummod = hasCreatePreRelationTriggers.elements();
        while (enummod.hasMoreElements())
        {
          String trigger = (String) enummod.nextElement();
          if (attribute_list.equals(trigger))
          {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Delete counterpart of hasCreateRelationTriggers. An empty trigger type does not count for
   * delete; only DELETE_ONLY or BOTH do.
   */
  public boolean hasDeleteRelationTriggers(String attribute_list)
  {
    if (PTUtility.getDebug())
    {
      log.info("Relation attribute: " + attribute_list);
      if (getHasSubscriptionAttrs())
      {
        log.info("There are CCM_SUBSCRIPTION attributes in the lifecycle.");
      }
      if (hasDeleteRelationTriggers == null)
      {
        setHasDeleteRelationTriggers(attribute_list);
      }
      if (hasDeleteRelationTriggers.size() == 0)
      {
        log.info("There are no relation triggers");
      }
      else
      {
        Enumeration enummod = hasDeleteRelationTriggers.elements();
        boolean found = false;
        while (enummod.hasMoreElements())
        {
          String trigger = (String) enummod.nextElement();
          if (attribute_list.equals(trigger))
          {
            log.info("Found relation trigger on: " + trigger);
            found = true;
          }
        }
        if (!found)
        {
          log.info("There are no relation triggers");
        }
      }
    }

    if (getHasSubscriptionAttrs())
    {
      return true;
    }
    else
    {
      if (hasDeleteRelationTriggers == null)
      {
        return setHasDeleteRelationTriggers(attribute_list);
      }
      if (hasDeleteRelationTriggers.size() == 0)
      {
        return false;
      }
      else
      {
        Enumeration enummod = hasDeleteRelationTriggers.elements();
        while (enummod.hasMoreElements())
        {
          String trigger = (String) enummod.nextElement();
          if (attribute_list.equals(trigger))
          {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Pre-delete check: the relation needs a pre trigger whose pre relation type is DELETE_ONLY or
   * BOTH, with no subscription shortcut.
   */
  public boolean hasDeletePreRelationTriggers(String attribute_list)
  {
    if (PTUtility.getDebug())
    {
      log.info("Relation attribute: " + attribute_list);
      if (hasDeletePreRelationTriggers == null)
      {
        setHasDeletePreRelationTriggers(attribute_list);
      }
      if (hasDeletePreRelationTriggers.size() == 0)
      {
        log.info("There are no pre relation triggers");
      }
      else
      {
        Enumeration enummod = hasDeletePreRelationTriggers.elements();
        boolean found = false;
        while (enummod.hasMoreElements())
        {
          String trigger = (String) enummod.nextElement();
          if (attribute_list.equals(trigger))
          {
            log.info("Found relation trigger on: " + trigger);
            found = true;
          }
        }
        if (!found)
        {
          log.info("There are no pre relation triggers");
        }
      }
    }

    {
      if (hasDeletePreRelationTriggers == null)
      {
        return setHasDeletePreRelationTriggers(attribute_list);
      }
      if (hasDeletePreRelationTriggers.size() == 0)
      {
        return false;
      }
      else
      {
        Enumeration enummod = hasDeletePreRelationTriggers.elements();
        while (enummod.hasMoreElements())
        {
          String trigger = (String) enummod.nextElement();
          if (attribute_list.equals(trigger))
          {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Attribute Transition Trigger. Is just another name for global modify attribute trigger
   */
  public boolean hasAttrTransitionTriggers(String attribute_list)
  {
    // Substring search of attribute_list, which must use "|" delimiters, against "|name|" entries
    // for non-relation attributes whose post trigger is not post-modify-only.
    if (PTUtility.getDebug())
    {
      log.info("Transition attribute list: " + attribute_list);
      if (hasAttrTransitionTriggers == null)
      {
        setAttrTransitionTriggers(attribute_list);
      }
      if (hasAttrTransitionTriggers.size() == 0)
      {
        log.info("There are no transition attribute triggers");
      }
      else
      {
        Enumeration enummod = hasAttrTransitionTriggers.elements();
        boolean found = false;
        while (enummod.hasMoreElements())
        {
          String trigger = (String) enummod.nextElement();
          if (attribute_list.indexOf(trigger) >= 0)
          {
            log.info("Found transition attribute trigger on: " + trigger);
            found = true;
          }
        }
        if (!found)
        {
          log.info("There are no transition attribute triggers");
        }
      }
    }

    if (hasAttrTransitionTriggers == null)
    {
      return setAttrTransitionTriggers(attribute_list);
    }
    if (hasAttrTransitionTriggers.size() == 0)
    {
      return false;
    }
    else
    {
      Enumeration enummod = hasAttrTransitionTriggers.elements();
      while (enummod.hasMoreElements())
      {
        String trigger = (String) enummod.nextElement();
        if (attribute_list.indexOf(trigger) >= 0)
        {
          return true;
        }
      }
    }

    return false;
  }

  public boolean hasPreTransitionTriggers(String fromState, String toState)
  {
    // The transition key joins the states with "2": "Open" and "Fixed" give "Open2Fixed".
    String transition = fromState + "2" + toState;
    if (PTUtility.getDebug())
    {
      log.info("Pre-Transition: " + fromState + " ==> " + toState);
      boolean found = false;
      if (hasPreTransitionTriggers.containsKey(transition))
      {
        if (((String) hasPreTransitionTriggers.get(transition)).equalsIgnoreCase("true"))
        {
          log.info("Found pre-transition trigger");
          found = true;
        }
      }
      else
      {
        // setTransitionTriggers fills all three flag tables for this key, so the get after it
        // cannot return null; an unknown transition is stored as "false".
        setTransitionTriggers(transition);
        if (((String) hasPreTransitionTriggers.get(transition)).equalsIgnoreCase("true"))
        {
          log.info("Found pre-transition trigger");
          found = true;
        }
      }
      if (!found)
      {
        log.info("No pre-transition trigger");
      }
    }

    if (hasPreTransitionTriggers.containsKey(transition))
    {
      if (((String) hasPreTransitionTriggers.get(transition)).equalsIgnoreCase("true"))
      {
        return true;
      }
    }
    else
    {
      setTransitionTriggers(transition);
      if (((String) hasPreTransitionTriggers.get(transition)).equalsIgnoreCase("true"))
      {
        return true;
      }
    }

    return false;
  }

  /**
   * Decision order: a global general trigger, then any subscription attribute, then the
   * transition's own POST_TRIGGER, then the attribute transition triggers in attribute_list. A
   * null attribute_list skips that last check. The debug block logs the same steps.
   */
  public boolean hasPostTransitionTriggers(String fromState, String toState, String attribute_list)
  {
    String transition = fromState + "2" + toState;
    if (PTUtility.getDebug())
    {
      log.info("Post-Transition: " + fromState + " ==> " + toState);
      log.info("Post-Transition attribute list: " + attribute_list);
      if (getHasGlobalGeneralTrigger())
      {
        log.info("There is a global general trigger defined");
      }
      else if (getHasSubscriptionAttrs())
      {
        log.info("There are CCM_SUBSCRIPTION attributes in the lifecycle.");
      }
      else
      {
        boolean found = false;
        if (hasPostTransitionTriggers.containsKey(transition))
        {
          if (((String) hasPostTransitionTriggers.get(transition)).equalsIgnoreCase("true"))
          {
            log.info("Found post-transition trigger");
            found = true;
          }
        }
        else
        {
          setTransitionTriggers(transition);
          if (((String) hasPostTransitionTriggers.get(transition)).equalsIgnoreCase("true"))
          {
            log.info("Found post-transition trigger");
            found = true;
          }
        }
        if (!found)
        {
          if (attribute_list == null)
          {
            log.info("There are no transition attribute triggers");
          }
          else
          {
            if (hasAttrTransitionTriggers(attribute_list))
            {
              log.info("Found transition attribute triggers");
            }
            else
            {
              log.info("There are no transition attribute triggers");
            }
          }
        }
      }
    }

    if (getHasGlobalGeneralTrigger())
    {
      return true;
    }
    else if (getHasSubscriptionAttrs())
    {
      return true;
    }
    else
    {
      if (hasPostTransitionTriggers.containsKey(transition))
      {
        if (((String) hasPostTransitionTriggers.get(transition)).equalsIgnoreCase("true"))
        {
          return true;
        }
      }
      else
      {
        setTransitionTriggers(transition);
        if (((String) hasPostTransitionTriggers.get(transition)).equalsIgnoreCase("true"))
        {
          return true;
        }
      }

      if (attribute_list == null)
      {
        return false;
      }
      else
      {
        return hasAttrTransitionTriggers(attribute_list);
      }
    }
  }

  /**
   * Only the transition's own POST_TRIGGER counts here; there is no general, subscription or
   * attribute check.
   */
  public boolean hasPostTransitionTrigger(String fromState, String toState)
  {
    String transition = fromState + "2" + toState;
    if (PTUtility.getDebug())
    {
      log.info("Post-Transition: " + fromState + " ==> " + toState);
      boolean found = false;
      if (hasPostTransitionTriggers.containsKey(transition))
      {
        if (((String) hasPostTransitionTriggers.get(transition)).equalsIgnoreCase("true"))
        {
          log.info("Found post-transition trigger");
          found = true;
        }
      }
      else
      {
        setTransitionTriggers(transition);
        if (((String) hasPostTransitionTriggers.get(transition)).equalsIgnoreCase("true"))
        {
          log.info("Found post-transition trigger");
          found = true;
        }
      }
      if (!found)
      {
        log.info("There is no post-transition trigger");
      }
    }

    if (hasPostTransitionTriggers.containsKey(transition))
    {
      if (((String) hasPostTransitionTriggers.get(transition)).equalsIgnoreCase("true"))
      {
        return true;
      }
    }
    else
    {
      setTransitionTriggers(transition);
      if (((String) hasPostTransitionTriggers.get(transition)).equalsIgnoreCase("true"))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Same order as hasPostTransitionTriggers, but the transition flag is true when either a
   * PRE_TRIGGER or a POST_TRIGGER is set.
   */
  public boolean hasTransitionTriggers(String fromState, String toState, String attribute_list)
  {
    String transition = fromState + "2" + toState;
    if (PTUtility.getDebug())
    {
      log.info("Transition: " + fromState + " ==> " + toState);
      log.info("Transition attribute list: " + attribute_list);
      if (getHasGlobalGeneralTrigger())
      {
        log.info("There is a global general trigger defined");
      }
      else if (getHasSubscriptionAttrs())
      {
        log.info("There are CCM_SUBSCRIPTION attributes in the lifecycle.");
      }
      else
      {
        boolean found = false;
        if (hasTransitionTriggers.containsKey(transition))
        {
          if (((String) hasTransitionTriggers.get(transition)).equalsIgnoreCase("true"))
          {
            log.info("Found transition trigger");
            found = true;
          }
        }
        else
        {
          setTransitionTriggers(transition);
          if (((String) hasTransitionTriggers.get(transition)).equalsIgnoreCase("true"))
          {
            log.info("Found transition trigger");
            found = true;
          }
        }
        if (!found)
        {
          if (attribute_list == null)
          {
            log.info("There are no transition attribute triggers");
          }
          else
          {
            if (hasAttrTransitionTriggers(attribute_list))
            {
              log.info("Found transition attribute triggers");
            }
            else
            {
              log.info("There are no transition attribute triggers");
            }
          }
        }
      }
    }

    if (getHasGlobalGeneralTrigger())
    {
      return true;
    }
    else if (getHasSubscriptionAttrs())
    {
      return true;
    }
    else
    {
      if (hasTransitionTriggers.containsKey(transition))
      {
        if (((String) hasTransitionTriggers.get(transition)).equalsIgnoreCase("true"))
        {
          return true;
        }
      }
      else
      {
        setTransitionTriggers(transition);
        if (((String) hasTransitionTriggers.get(transition)).equalsIgnoreCase("true"))
        {
          return true;
        }
      }

      if (attribute_list == null)
      {
        return false;
      }
      else
      {
        return hasAttrTransitionTriggers(attribute_list);
      }
    }
  }

  // Returns triggers in order
  public Vector getPreTransitionTriggers(String transition)
  {
    // Returns the cached Vector itself, not a copy, keyed by transition NAME; an unknown name gets
    // a new empty Vector.
    if (PreTransitionTriggers == null) setPreTransitionTriggers();
    if (PreTransitionTriggers.containsKey(transition))
    {
      return (Vector) PreTransitionTriggers.get(transition);
    }
    else
    {
      if (PTUtility.getDebug())
      {
        log.info("Not a valid pre-transition trigger: " + transition);
      }
    }
    return new Vector();
  }

  // Returns triggers in order
  public Vector getPostTransitionTriggers(String transition)
  {
    // Same for POST_TRIGGER lines.
    if (PostTransitionTriggers == null) setPostTransitionTriggers();
    if (PostTransitionTriggers.containsKey(transition))
    {
      return PostTransitionTriggers.get(transition);
    }
    else
    {
      if (PTUtility.getDebug())
      {
        log.info("Not a valid post-transition trigger: " + transition);
      }
    }
    return new Vector();
  }

  // Returns triggers in order
  public Vector getAttributePostModifyTriggers(String attribute)
  {
    // Attribute name to its post trigger lines, or a new empty Vector.
    if (AttributePostModifyTriggers == null) setAttributePostModifyTriggers();
    if (AttributePostModifyTriggers.containsKey(attribute))
    {
      return (Vector) AttributePostModifyTriggers.get(attribute);
    }
    else
    {
      if (PTUtility.getDebug())
      {
        log.info("Not a valid post modify attribute trigger: " + attribute);
      }
    }
    return new Vector();
  }

  /**
   * Relation post triggers live in the attribute trigger table, but the relation name must first
   * be in the create list, so a relation limited to DELETE_ONLY gets an empty Vector here.
   */
  public Vector getRelationCreateTriggers(String relation)
  {
    if (hasCreateRelationTriggers == null)
      setHasCreateRelationTriggers(relation);
    if (hasCreateRelationTriggers.contains(relation))
    {
      return getAttributePostModifyTriggers(relation);
    }
    else
    {
      return new Vector();
    }
  }

  /**
   * Pre-create counterpart, using the pre trigger table.
   */
  public Vector getPreRelationCreateTriggers(String relation)
  {
    if (hasCreatePreRelationTriggers == null)
      setHasCreatePreRelationTriggers(relation);
    if (hasCreatePreRelationTriggers.contains(relation))
    {
      return getAttributePreModifyTriggers(relation);
    }
    else
    {
      return new Vector();
    }
  }

  /**
   * Delete counterpart; a relation whose type is CREATE_ONLY or empty gets an empty Vector.
   */
  public Vector getRelationDeleteTriggers(String relation)
  {
    if (hasDeleteRelationTriggers == null)
      setHasDeleteRelationTriggers(relation);
    if (hasDeleteRelationTriggers.contains(relation))
    {
      return getAttributePostModifyTriggers(relation);
    }
    else
    {
      return new Vector();
    }
  }

  /**
   * Pre-delete counterpart, using the pre trigger table.
   */
  public Vector getPreRelationDeleteTriggers(String relation)
  {
    if (hasDeletePreRelationTriggers == null)
      setHasDeletePreRelationTriggers(relation);
    if (hasDeletePreRelationTriggers.contains(relation))
    {
      return getAttributePreModifyTriggers(relation);
    }
    else
    {
      return new Vector();
    }
  }

  // Returns triggers in order
  public Vector getAttributePreModifyTriggers(String attribute)
  {
    // Attribute name to its pre trigger lines, or a new empty Vector.
    if (attributePreModifyTriggers == null) setAttributePreModifyTriggers();
    if (attributePreModifyTriggers.containsKey(attribute))
    {
      return (Vector) attributePreModifyTriggers.get(attribute);
    }
    else
    {
      if (PTUtility.getDebug())
      {
        log.info("Not a valid post modify attribute trigger: " + attribute);
      }
    }
    return new Vector();
  }

  /**
   * Builds the subscription list on first use and returns the cached Vector itself.
   */
  public Vector getSubscriptionAttrs()
  {
    if (SubscriptionAttributes == null) setHasSubscriptionAttrs();
    if (SubscriptionAttributes != null )
    {
      return SubscriptionAttributes;
    }
    else
    {
      if (PTUtility.getDebug())
      {
        log.info("A subscription attribute is not defined");
      }
    }
    return new Vector();
  }

  /*
   * There is only one general trigger defined for the CR process.
   * The bulk of the code is in setGeneralTrigger.
   */
  public Vector getGeneralTrigger()
  {
    // GeneralTrigger stays null when no POST_GENERAL_TRIGGER is set, so each call then retries the
    // setter and returns a new empty Vector.
    if (GeneralTrigger == null) setGeneralTrigger();
    if (GeneralTrigger != null )
    {
      return GeneralTrigger;
    }
    else
    {
      if (PTUtility.getDebug())
      {
        log.info("A general trigger is not defined");
      }
    }
    return new Vector();
  }

  /**
   * Requires a CR_PROCESS element, since root_node is dereferenced; an empty value leaves
   * GeneralTrigger null.
   */
  private synchronized void setGeneralTrigger()
  {
    if (GeneralTrigger != null)
      return;

    Node root_node = GetFirstObjectNodeByName(getDocument().getFirstChild(), "CR_PROCESS", "SKIP");
    Node attribute_node = GetFirstAttributeNodeByName(root_node.getFirstChild(), "POST_GENERAL_TRIGGER", "CR_PROCESS");
    if (attribute_node == null)
    {
      return;
    }
    String returned_trigger = GetAttributeNodeValue(attribute_node);
    if (returned_trigger != null && returned_trigger.length() > 0)
    {
      GeneralTrigger = ConvertTriggerString(returned_trigger);
    }
  }

  /**
   * Runs once. Only transitions with a non-empty PRE_TRIGGER get an entry, and a repeated
   * transition NAME keeps the last one.
   */
  private synchronized void setPreTransitionTriggers()
  {
    if (PreTransitionTriggers != null)
      return;
    PreTransitionTriggers = new Hashtable();
    Node[] lifecycles = getLifeCycles();
    for (Node lifecycle : lifecycles) 
    {
      Node[] transitions = getTransitions(lifecycle);
      int transitionsSize = transitions.length;
      for (int j = 0; j < transitionsSize; j++)
      {
        String transition = getNodeAttribute(transitions[j], "NAME", "TRANSITION");
        String returned_trigger = getNodeAttribute(transitions[j], "PRE_TRIGGER", "TRANSITION");
        if (returned_trigger != null && returned_trigger.length() > 0)
        {
          PreTransitionTriggers.put(transition, ConvertTriggerString(returned_trigger));
        }
      }
    }
  }

  /**
   * Same for POST_TRIGGER.
   */
  private synchronized void setPostTransitionTriggers()
  {
    if (PostTransitionTriggers != null)
      return;
    PostTransitionTriggers = new Hashtable();
    Node[] lifecycles = getLifeCycles();
    for (Node lifecycle : lifecycles) 
    {
      Node[] transitions = getTransitions(lifecycle);
      int transitionsSize = transitions.length;
      for (int j = 0; j < transitionsSize; j++)
      {
        String transition = getNodeAttribute(transitions[j], "NAME", "TRANSITION");
        String returned_trigger = getNodeAttribute(transitions[j], "POST_TRIGGER", "TRANSITION");
        if (returned_trigger != null && returned_trigger.length() > 0)
        {
          PostTransitionTriggers.put(transition, ConvertTriggerString(returned_trigger));
        }
      }
    }
  }

  /**
   * Built from the attribute definitions rather than the DOM. It includes relation attributes,
   * whose entries the relation trigger getters return.
   */
  private synchronized void setAttributePostModifyTriggers()
  {
    if (AttributePostModifyTriggers != null)
      return;
    AttributePostModifyTriggers = new Hashtable();

    List<AttributeDefinition> attrDefList = this.getSourceAttributes();
    for (AttributeDefinition attrDef : attrDefList)
    {
      String attribute = attrDef.getName();
      String returned_trigger = attrDef.getPostTrigger();
      if (returned_trigger != null && returned_trigger.length() > 0)
      {
        AttributePostModifyTriggers.put(attribute, ConvertTriggerString(returned_trigger));
      }
    }
  }

  /**
   * Pre counterpart of setAttributePostModifyTriggers.
   */
  private synchronized void setAttributePreModifyTriggers()
  {
    if (attributePreModifyTriggers != null)
      return;
    attributePreModifyTriggers = new Hashtable();

    List<AttributeDefinition> attrDefList = this.getSourceAttributes();
    for (AttributeDefinition attrDef : attrDefList)
    {
      String attribute = attrDef.getName();
      String returnedTrigger = attrDef.getPreTrigger();
      if (returnedTrigger != null && returnedTrigger.length() > 0)
      {
        attributePreModifyTriggers.put(attribute, ConvertTriggerString(returnedTrigger));
      }
    }
  }

  /**
   * Splits the trigger text with QueryExpander.EOL_PATTERN, trims each piece and drops blank ones,
   * keeping order. For example, pieces " a.sh 1 ", "" and "b.sh" give ["a.sh 1", "b.sh"].
   */
  private Vector<String> ConvertTriggerString(String trigger_string)
  {
    String[] triggers = QueryExpander.EOL_PATTERN.split(trigger_string);
    Vector<String> vtriggers = new Vector<String>(triggers.length);
    for (int i = 0; i < triggers.length; i++)
    {
      String final_trigger = triggers[i].trim();
      if (!final_trigger.equals(""))
      {
        vtriggers.add(final_trigger);
      }
    }
    return vtriggers;
  }

  /**
   * Computes all three flags for one transition key under the lock. The early return tests
   * hasTransitionTriggers only, because the three tables are filled together.
   */
  private synchronized void setTransitionTriggers(String transition)
  {
    // sets a transition's triggers
    //
    if (hasTransitionTriggers.containsKey(transition))
      return;

    Node node = getTransition(transition);
    if (node == null)
    {
      hasTransitionTriggers.put(transition, "false");
      hasPreTransitionTriggers.put(transition, "false");
      hasPostTransitionTriggers.put(transition, "false");
    }
    else
    {
      String returned_post_trigger = getNodeAttribute(node, "POST_TRIGGER", "TRANSITION");
      String returned_pre_trigger = getNodeAttribute(node, "PRE_TRIGGER", "TRANSITION");

      // The post flag comes from POST_TRIGGER alone.
      if ((returned_post_trigger != null) && (returned_post_trigger.length() > 0))
      {
        hasPostTransitionTriggers.put(transition, "true");
      }
      else
      {
        hasPostTransitionTriggers.put(transition, "false");
      }

      // A pre trigger makes the pre and overall flags true. A post trigger alone makes pre false
      // and overall true. With neither, both are false.
      if ((returned_pre_trigger != null) && (returned_pre_trigger.length() > 0))
      {
        hasPreTransitionTriggers.put(transition, "true");
        hasTransitionTriggers.put(transition, "true");
      }
      else if ((returned_post_trigger != null) && (returned_post_trigger.length() > 0))
      {
        hasPreTransitionTriggers.put(transition, "false");
        hasTransitionTriggers.put(transition, "true");
      }
      else
      {
        hasPreTransitionTriggers.put(transition, "false");
        hasTransitionTriggers.put(transition, "false");
      }
    }
  }

  /**
   * Builds the "|name|" list of every non-relation attribute with a post trigger, then runs the
   * substring search for the first caller.
   */
  private synchronized boolean setHasModifyTriggers(String attribute_list)
  {
    if (hasModifyTriggers == null)
    {
      hasModifyTriggers = getSourceAttributePostTriggerNames(false, true);
    }

    if (hasModifyTriggers.size() == 0)
    {
      return false;
    }

    Enumeration enummod = hasModifyTriggers.elements();
    while (enummod.hasMoreElements())
    {
      String trigger = (String) enummod.nextElement();
      if (attribute_list.indexOf(trigger) >= 0)
      {
        return true;
      }
    }
    return false;
  }

  // Checks if the passed argument has a post trigger, lazily initializing the list of post trigger attributes.
  private synchronized boolean setIsModifyTrigger(String attribute)
  {
    // Builds the bare-name list over the same attributes as setHasModifyTriggers.
    if (hasModifyTriggers_no_delimiter == null)
    {
      hasModifyTriggers_no_delimiter = getSourceAttributePostTriggerNames(false, false);
    }

    if (hasModifyTriggers_no_delimiter.size() == 0)
    {
      return false;
    }

    Enumeration enum_triggers = hasModifyTriggers_no_delimiter.elements();
    while (enum_triggers.hasMoreElements())
    {
      String trigger = (String) enum_triggers.nextElement();
      if (attribute.equals(trigger))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Builds the create relation list on first use, then tests attribute_list by equality.
   */
  private synchronized boolean setHasCreateRelationTriggers(String attribute_list)
  {
    if (hasCreateRelationTriggers == null)
    {
      hasCreateRelationTriggers = getCreateRelationAttributeTriggerNames();
    }

    if (hasCreateRelationTriggers.size() == 0)
    {
      return false;
    }
    else
    {
      Enumeration enummod = hasCreateRelationTriggers.elements();
      while (enummod.hasMoreElements())
      {
        String trigger = (String) enummod.nextElement();
        if (attribute_list.equals(trigger))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Pre-create list, built and searched the same way.
   */
  private synchronized boolean setHasCreatePreRelationTriggers(String attribute_list)
  {
    if (hasCreatePreRelationTriggers == null)
    {
      hasCreatePreRelationTriggers = getCreatePreRelationAttributeTriggerNames();
    }

    if (hasCreatePreRelationTriggers.size() == 0)
    {
      return false;
    }
    else
    {
      Enumeration enummod = hasCreatePreRelationTriggers.elements();
      while (enummod.hasMoreElements())
      {
        String trigger = (String) enummod.nextElement();
        if (attribute_list.equals(trigger))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Delete list, built and searched the same way.
   */
  private synchronized boolean setHasDeleteRelationTriggers(String attribute_list)
  {
    if (hasDeleteRelationTriggers == null)
    {
      hasDeleteRelationTriggers = getDeleteRelationAttributeTriggerNames();
    }

    if (hasDeleteRelationTriggers.size() == 0)
    {
      return false;
    }
    else
    {
      Enumeration enummod = hasDeleteRelationTriggers.elements();
      while (enummod.hasMoreElements())
      {
        String trigger = (String) enummod.nextElement();
        if (attribute_list.equals(trigger))
        {
          return true;
        }
      }
    }
    return false;
  }

  /**
   * Pre-delete list, built and searched the same way.
   */
  private synchronized boolean setHasDeletePreRelationTriggers(String attribute_list)
  {
    if (hasDeletePreRelationTriggers == null)
    {
      hasDeletePreRelationTriggers = getDeletePreRelationAttributeTriggerNames();
    }

    if (hasDeletePreRelationTriggers.size() == 0)
    {
      return false;
    }
    else
    {
      Enumeration enummod = hasDeletePreRelationTriggers.elements();
      while (enummod.hasMoreElements())
      {
        String trigger = (String) enummod.nextElement();
        if (attribute_list.equals(trigger))
        {
          return true;
        }
      }
    }
    return false;
  }

  // Lazily initializes the delimited transition trigger list and checks the attribute list against it.
  private synchronized boolean setAttrTransitionTriggers(String attribute_list)
  {
    // The list holds delimited names of non-relation attributes whose post trigger is not
    // post-modify-only.
    if (hasAttrTransitionTriggers == null)
    {
      hasAttrTransitionTriggers = getSourceAttributePostTriggerNames(true, true);
    }

    if (hasAttrTransitionTriggers.size() == 0)
    {
      return false;
    }
    else
    {
      Enumeration enummod = hasAttrTransitionTriggers.elements();
      while (enummod.hasMoreElements())
      {
        String trigger = (String) enummod.nextElement();
        if (attribute_list.indexOf(trigger) >= 0)
        {
          return true;
        }
      }
    }

    return false;
  }

  /**
   * Checks if the given attribute is a transition trigger, lazily initializing the
   * list of transition trigger attributes.
   */
  private synchronized boolean setIsAttrTransitionTrigger(String attribute)
  {
    // Bare names over the same selection as setAttrTransitionTriggers.
    if (hasAttrTransitionTriggers_no_delimiter == null)
    {
      hasAttrTransitionTriggers_no_delimiter = getSourceAttributePostTriggerNames(true, false);
    }

    if (hasAttrTransitionTriggers_no_delimiter.size() == 0)
    {
      return false;
    }

    Enumeration enum_triggers = hasAttrTransitionTriggers_no_delimiter.elements();
    while (enum_triggers.hasMoreElements())
    {
      String trigger = (String) enum_triggers.nextElement();
      if (attribute.equals(trigger))
      {
        return true;
      }
    }
    return false;
  }

  /**
   * Traverse available attribute definitions, selecting any with 1) non-empty post trigger,
   * 2) that are not relations and 3) when {@code transitionOnly} is {@code true},
   * that are not post modify only triggers.
   *
   * @param transitionOnly Skip attributes whose post trigger is post modify only
   * @param useDelimiters When {@code true} enclose selected names with a vertical-bar prefix and suffix
   * @return Vector of trigger attributes
   */
  private Vector<String> getSourceAttributePostTriggerNames(boolean transitionOnly, boolean useDelimiters)
  {
    // Resolving through getBaseWebType also excludes custom web types based on CCM_RELATION. With
    // useDelimiters, "severity" is stored as "|severity|".
    Vector<String> attrs = new Vector<String>();
    List<AttributeDefinition> attrDefList = this.getSourceAttributes();
    for (AttributeDefinition attrDef : attrDefList)
    {
      String triggerPost = attrDef.getPostTrigger();
      String attrWt = attrDef.getWebType();
      String base_wt = this.getBaseWebType(attrWt);
      // Relations are covered by the relation trigger lists instead.
      if (base_wt.equals("CCM_RELATION"))
        continue;

      if (transitionOnly)
      {
        // The definition's post-modify-only mark keeps an attribute out of the transition list
        // only.
        boolean postModifyOnly = attrDef.isPostModifyOnlyTrigger();
        if ((triggerPost != null) && (triggerPost.length() > 0) && (!postModifyOnly))
        {
          if (useDelimiters)
            attrs.add("|" + attrDef.getName() + "|");
          else
            attrs.add(attrDef.getName());
        }
      }
      else
      {
        if ((triggerPost != null) && (triggerPost.length() > 0))
        {
          if (useDelimiters)
            attrs.add("|" + attrDef.getName() + "|");
          else
            attrs.add(attrDef.getName());
        }
      }
    }
    return attrs;
  }

  /**
   * Relation attributes (base web type CCM_RELATION) with a post trigger whose post relation type
   * is CREATE_ONLY, BOTH or empty; the type must be non-null.
   */
  private Vector<String> getCreateRelationAttributeTriggerNames()
  {
    Vector<String> attrs = new Vector<String>();
    List<AttributeDefinition> attrDefList = this.getSourceAttributes();
    for (AttributeDefinition attrDef : attrDefList)
    {
      String triggerPost = attrDef.getPostTrigger();
      String postRelationTriggerType = attrDef.getPostRelationTriggerType();
      String attrWt = attrDef.getWebType();
      String base_wt = this.getBaseWebType(attrWt);
      if (!base_wt.equals("CCM_RELATION"))
        continue;
      if ((triggerPost != null) && (triggerPost.length() > 0))
      {
        // An empty type counts here for create, but the delete lists do not accept it.
        if (postRelationTriggerType.equals("CREATE_ONLY") || postRelationTriggerType.equals("BOTH") || (postRelationTriggerType.length() == 0))
        {
          attrs.add(attrDef.getName());
        }
      }
    }
    return attrs;
  }

  /**
   * Pre counterpart, testing the pre trigger and pre relation type.
   */
  private Vector<String> getCreatePreRelationAttributeTriggerNames()
  {
    Vector<String> attrs = new Vector<String>();
    List<AttributeDefinition> attrDefList = this.getSourceAttributes();
    for (AttributeDefinition attrDef : attrDefList)
    {
      String triggerPre = attrDef.getPreTrigger();
      String preRelationTriggerType = attrDef.getPreRelationTriggerType();
      String attrWt = attrDef.getWebType();
      String base_wt = this.getBaseWebType(attrWt);
      if (!base_wt.equals("CCM_RELATION"))
        continue;
      if ((triggerPre != null) && (triggerPre.length() > 0))
      {
        if (preRelationTriggerType.equals("CREATE_ONLY") || preRelationTriggerType.equals("BOTH") || (preRelationTriggerType.length() == 0))
        {
          attrs.add(attrDef.getName());
        }
      }
    }
    return attrs;
  }

  /**
   * Only DELETE_ONLY or BOTH qualify; an empty type does not.
   */
  private Vector<String> getDeleteRelationAttributeTriggerNames()
  {
    Vector<String> attrs = new Vector<String>();
    List<AttributeDefinition> attrDefList = this.getSourceAttributes();
    for (AttributeDefinition attrDef : attrDefList)
    {
      String triggerPost = attrDef.getPostTrigger();
      String postRelationTriggerType = attrDef.getPostRelationTriggerType();
      String attrWt = attrDef.getWebType();
      String base_wt = this.getBaseWebType(attrWt);

      if (!base_wt.equals("CCM_RELATION"))
        continue;
      if ((triggerPost != null) && (triggerPost.length() > 0))
      {
        if ((postRelationTriggerType.equals("DELETE_ONLY")) || (postRelationTriggerType.equals("BOTH")))
        {
          attrs.add(attrDef.getName());
        }
      }
    }
    return attrs;
  }

  /**
   * Pre-delete counterpart, with the same two accepted types.
   */
  private Vector<String> getDeletePreRelationAttributeTriggerNames()
  {
    Vector<String> attrs = new Vector<String>();
    List<AttributeDefinition> attrDefList = this.getSourceAttributes();
    for (AttributeDefinition attrDef : attrDefList)
    {
      String triggerPre = attrDef.getPreTrigger();
      String preRelationTriggerType = attrDef.getPreRelationTriggerType();
      String attrWt = attrDef.getWebType();
      String base_wt = this.getBaseWebType(attrWt);
      if (!base_wt.equals("CCM_RELATION"))
        continue;
      if ((triggerPre != null) && (triggerPre.length() > 0))
      {
        if ((preRelationTriggerType.equals("DELETE_ONLY")) || (preRelationTriggerType.equals("BOTH")))
        {
          attrs.add(attrDef.getName());
        }
      }
    }
    return attrs;
  }


  /**
   * Return the current list of process source attributes of the installed CR process.
   * Callers should not modify the list or its elements, as the list is replaced
   * upon reload of a new version of the CR process.
   *
   * @return A collection of source attributes, possibly empty, if
   * there is no known CR process installed, but never {@code null}.
   */
  public List<AttributeDefinition> getSourceAttributes()
  {
    // The field is volatile and replaced as a whole, so callers read one consistent list.
    return sourceAttributes;
  }

  /**
   * Static parse of SOURCE_ATTRIBUTES into definitions: a first pass validates and counts, and a
   * second converts each ATTRIBUTE. One childless ATTRIBUTE empties the whole result, while a
   * definition that fails to convert is skipped on its own; with five attributes and one
   * malformed, four are returned.
   */
  private static List<AttributeDefinition> extractSourceAttributes(Document crProcessDoc)
  {
    Node root_node, node;
    int nodeList_size = 0;

    root_node = GetFirstObjectNodeByName(crProcessDoc.getFirstChild(), "CR_PROCESS", "SKIP");

    if (root_node == null)
    {
      log.info("CR_PROCESS is Invalid");
      return Collections.emptyList();
    }

    node = null;

    if (!root_node.hasChildNodes())
    {
      log.info("CR_PROCESS:SOURCE_ATTRIBUTES is Invalid");
      return Collections.emptyList();
    }

    node = GetFirstObjectNodeByName(root_node.getFirstChild(), "SOURCE_ATTRIBUTES", "CR_PROCESS");
    if (node == null)
    {
      log.info("CR_PROCESS:SOURCE_ATTRIBUTES is Invalid");
      return Collections.emptyList();
    }
    Node attr_node = GetFirstObjectNodeByName(node.getFirstChild(), "ATTRIBUTE", "SOURCE_ATTRIBUTES");
    if (attr_node == null)  // no attributes are declared (be nice and allow it)
      return Collections.emptyList();

    while (attr_node != null)
    {
      if (!attr_node.hasChildNodes())
      {
        log.info("ATTRIBUTE is Invalid");
        return Collections.emptyList();
      }
      else
      {
        attr_node = GetNextObjectNodeByName(attr_node, "ATTRIBUTE");
        nodeList_size++;
      }
    }

    // Capacity comes from the count; the list can end up shorter when definitions are skipped.
    List<AttributeDefinition> rval = new ArrayList<AttributeDefinition>(nodeList_size);

    // Finds SOURCE_ATTRIBUTES again from the root for the converting pass.
    attr_node = GetFirstObjectNodeByName(GetFirstObjectNodeByName(root_node.getFirstChild(), "SOURCE_ATTRIBUTES", "CR_PROCESS").getFirstChild(), "ATTRIBUTE", "SOURCE_ATTRIBUTES");
    while (attr_node != null)
    {
      try
      {
        rval.add(XmlProcessLoader.extractAttributeDefinition(attr_node));
      }
      catch ( MalformedProcessException mpe )
      {
         log.info("Ignoring malformed attribute: " + mpe.getMessage()) ;
      }

      attr_node = GetNextObjectNodeByName(attr_node, "ATTRIBUTE");
    }

    return rval;
  }

  /**
   * Return the attribute definitions for a given lifecycle node.
   * @param lifecycleNode
   * @return List of attributes for the given lifecycle node
   */
  private List<AttributeDefinition> getAttributesForLifecycle(Node lifecycleNode)
  {
    // Null for a node that is not one of the loaded lifecycles.
    return lifecycleAllAttributes.get(lifecycleNode);
  }

  /**
   * Retrieve the lifecycle attributes defined for the given lifecycle node,
   * as AttributeDefinition objects taken from the source attributes.
   * @param lifecycleNode The node of the lifecycle whose attributes are
   * considered.
   * @param sourceAttrs List of source attributes, read-only, to be extracted
   * the lifecycle attributes.
   */
  private static List<AttributeDefinition> extractLifecycleAttributes(Node lifecycleNode, List<AttributeDefinition> sourceAttrs )
  {
    // Validates LIFE_CYCLE_SOURCE_ATTRS, then maps each ATTRIBUTE NAME to the source definition of
    // that name, in lifecycle order. A missing or empty section gives an empty list, but an
    // ATTRIBUTE without children or NAME makes the method return the whole sourceAttrs list.
    // Unknown names are logged and dropped, so ["a", "x", "b"] with sources a and b gives [a, b].
    try
    {
      Node node = null;
      String node_name;
      Node attribute_node = null;
      int nodeList_size = 0;
      AttributeDefinition attrDefinition;

      node = GetFirstObjectNodeByName(lifecycleNode.getFirstChild(), "LIFE_CYCLE_SOURCE_ATTRS", "LIFE_CYCLE");

      if (node == null)
      {
        return Collections.emptyList();
      }
      else
      {
        if (!node.hasChildNodes())
          return Collections.emptyList();

        attribute_node = GetFirstObjectNodeByName(node.getFirstChild(), "ATTRIBUTE", "LIFE_CYCLE_SOURCE_ATTRS");
        while (attribute_node != null)
        {
          if (!attribute_node.hasChildNodes())
          {
            log.info("Failed to parse Lifecycle attributes");
            return sourceAttrs;
          }
          else
          {

            // Verification
            //
            if (GetFirstAttributeNodeByName(attribute_node.getFirstChild(), "NAME", "ATTRIBUTE") == null)
            {
              log.info("Failed to parse Lifecycle attributes");

              return sourceAttrs;
            }
            else
            {
              nodeList_size++;
            }
          }

          attribute_node = GetNextObjectNodeByName(attribute_node, "ATTRIBUTE");
        }    // while (attribute_node != null)
      }      // else

      // No valid entries were counted, so there is nothing to resolve.
      if (nodeList_size == 0)
        return Collections.emptyList();

      List<AttributeDefinition> attrList = new ArrayList<AttributeDefinition>(nodeList_size);

      node = GetFirstObjectNodeByName(GetFirstObjectNodeByName(lifecycleNode.getFirstChild(), "LIFE_CYCLE_SOURCE_ATTRS", "LIFE_CYCLE").getFirstChild(), "ATTRIBUTE", "LIFE_CYCLE_SOURCE_ATTRS");

      // Index the source attributes by name
      Map<String,AttributeDefinition> nameToAttrDef = new HashMap<String,AttributeDefinition>(sourceAttrs.size()*2);
      // The index is built once per lifecycle so each lookup is a hash probe; a repeated source
      // NAME keeps the last definition.
      for (AttributeDefinition attrDef: sourceAttrs)
        nameToAttrDef.put(attrDef.getName(), attrDef);

      while (node != null)
      {
        node_name = GetAttributeNodeValue(GetFirstAttributeNodeByName(node.getFirstChild(), "NAME", "ATTRIBUTE"));
        attrDefinition = nameToAttrDef.get(node_name);
        if (null == attrDefinition)
        {
          log.info("Lifecycle attribute " + node_name + "is not defined as a source attribute");
        }
        else
          attrList.add(attrDefinition);

        node = GetNextObjectNodeByName(node, "ATTRIBUTE");
      }
      return attrList;
    }
    catch (Exception err)
    {
      log.error("Source Attribute List cannot be Parsed", err);
      return Collections.emptyList();
    }
  }

  /**
   * Return the query attribute definitions for a given lifecycle node.
   * @param lifecycleNode
   * @return List of query attributes for the given lifecycle node
   */
  private List<AttributeDefinition> getQueryAttributesForLifecycle(Node lifecycleNode)
  {
    // Null for an unknown node.
    return lifecycleQueryAttributes.get(lifecycleNode);
  }

  /**
   * Return the report attribute definitions for a given lifecycle node.
   * @param lifecycleNode
   * @return List of report attributes for the given lifecycle node
   */
  private List<AttributeDefinition> getReportAttributesForLifecycle(Node lifecycleNode)
  {
    // Null for an unknown node.
    return lifecycleReportAttributes.get(lifecycleNode);
  }

  /**
   * From the list of attributes for the lifecycle,
   * retrieve the attributes seen as report attributes
   * @param lifecycleAttrs
   * @return
   */
  private static List<AttributeDefinition> extractReportAttributes(List<AttributeDefinition> lifecycleAttrs)
  {
    // Keeps the lifecycle order of the definitions.
    List<AttributeDefinition> rval = new ArrayList<AttributeDefinition>();
    for (AttributeDefinition attrDef: lifecycleAttrs)
      if (attrDef.isReportAttribute())
        rval.add(attrDef);
    return rval;
  }

  /**
   * From the list of attributes for the lifecycle,
   * retrieve the attributes seen as query attributes
   * @param lifecycleAttrs
   * @return
   */
  private static List<AttributeDefinition> extractQueryAttributes(List<AttributeDefinition> lifecycleAttrs)
  {
    // Keeps the lifecycle order of the definitions.
    List<AttributeDefinition> rval = new ArrayList<AttributeDefinition>();
    for (AttributeDefinition attrDef: lifecycleAttrs)
      if (attrDef.isQueryAttribute())
        rval.add(attrDef);
    return rval;
  }

  /**
   * type 1 lists query attributes, 2 report attributes, 0 all lifecycle attributes, and any other
   * value none. Names are joined with the system delimiter; with a delimiter of "|", [a, b] gives
   * "a|b". A node without an entry makes the loop fail on a null list, which the catch turns into
   * default_values.
   */
  public String GetLFCValues(int type, Node lifecycleNode, String default_values)
  {
    try
    {
      StringBuilder value = new StringBuilder("");
      List<AttributeDefinition> attrDefList;
      switch( type )
      {
        case 1:
        {
          attrDefList = this.getQueryAttributesForLifecycle(lifecycleNode);
          break;
        }

        case 2:
        {
          attrDefList = this.getReportAttributesForLifecycle(lifecycleNode);
          break;
        }

        case 0:
        {
          attrDefList = this.getAttributesForLifecycle(lifecycleNode);
          break;
        }

        default:
        {
          attrDefList = Collections.emptyList();
          break;
        }
      }

      for (AttributeDefinition attrDef: attrDefList)
      {
        // The delimiter goes only between names, never before the first one.
        if (value.length() > 0)
          value.append(PTUtility.getSystemData().GetDelimiter());
        value.append(attrDef.getName());
      }

      return value.toString();
    }
    catch (Exception err)
    {
      log.error("Failed to parse Lifecycle attributes", err);
      return default_values;
    }
  }

  /**
   * Same selection, joining and fallback as GetLFCValues, but with each attribute's alias.
   */
  public String GetLFCLabels(int type, Node lifecycleNode, String default_labels)
  {
    try
    {
      StringBuilder label = new StringBuilder("");
      List<AttributeDefinition> attrDefList;
      switch( type )
      {
        case 1:
        {
          attrDefList = this.getQueryAttributesForLifecycle(lifecycleNode);
          break;
        }

        case 2:
        {
          attrDefList = this.getReportAttributesForLifecycle(lifecycleNode);
          break;
        }

        case 0:
        {
          attrDefList = this.getAttributesForLifecycle(lifecycleNode);
          break;
        }

        default:
        {
          attrDefList = Collections.emptyList();
          break;
        }
      }

      for (AttributeDefinition attrDef: attrDefList)
      {
        if (label.length() > 0)
          label.append(PTUtility.getSystemData().GetDelimiter());
        label.append(attrDef.getAlias());
      }

      return label.toString();
    }
    catch (Exception err)
    {
      log.error("Failed to parse Lifecycle attributes", err);
      return default_labels;
    }
  }

  // Class Methods
  // ---------------------------------------------------------------------------
  /**
   * Builds the FormData of the submit dialog for the given transition and role.
   */
  public FormData getSubmitDialogSecurity(String role, String fromState, String toState)
  {
    // Reads the role's required, optional and read-only lists for the transition and adds one form
    // attribute per name, skipping pseudo attributes and relations. Read-only names are added
    // first, then optional, then required. Any exception gives null.
    FormData formData = new FormData();
    try
    {
      // For example, "Open" and "Fixed" give the transition key "Open2Fixed".
      String transition = fromState + "2" + toState;
      Hashtable req = getTransitionReqOptROAttributeList(transition, role, 0);
      Hashtable opt = getTransitionReqOptROAttributeList(transition, role, 1);
      Hashtable ro = getTransitionReqOptROAttributeList(transition, role, 2);

      Iterator itro = ro.keySet().iterator();
      while (itro.hasNext())
      {
        String name = (String) itro.next();
        String itemVal = (String) ro.get(name);
        if (PTUtility.isPseudoAttribute(name)) // we do not have an entry for these attributes
          continue;
        FormAttribute formAttr = new FormAttribute(name, true);
        formAttr.setReadOnly();
        // Defaults apply only when non-empty, so an attribute without a DEFAULT_VALUE keeps the
        // initial value of its FormAttribute.
        if (itemVal.length() > 0)
        {
          formAttr.setValue(itemVal);
        }
        if (!formAttr.isARelation())
          formData.addAttribute(formAttr);
      }

      Iterator itopt = opt.keySet().iterator();
      while (itopt.hasNext())
      {
        String name = (String) itopt.next();
        String itemVal = (String) opt.get(name);
        if (PTUtility.isPseudoAttribute(name)) // we do not have an entry for these attributes
          continue;
        FormAttribute formAttr = new FormAttribute(name, true);
        formAttr.setOptional();
        if (itemVal.length() > 0)
        {
          formAttr.setValue(itemVal);
        }
        if (!formAttr.isARelation())
          formData.addAttribute(formAttr);
      }

      Iterator itreq = req.keySet().iterator();
      while (itreq.hasNext())
      {
        String name = (String) itreq.next();
        String itemVal = (String) req.get(name);
        if (PTUtility.isPseudoAttribute(name)) // we do not have an entry for these attributes
          continue;
        FormAttribute formAttr = new FormAttribute(name, true);
        formAttr.setRequired();
        if (itemVal.length() > 0)
        {
          formAttr.setValue(itemVal);
        }
        if (!formAttr.isARelation())
          formData.addAttribute(formAttr);
      }

      // crstatus is forced in as a required attribute holding toState unless one of the lists
      // already supplied it.
      if (!formData.hasAttribute("crstatus"))
      {
        FormAttribute formAttr = new FormAttribute("crstatus", true);
        formAttr.setRequired();
        // Set the value of the state the user is going to.
        formAttr.setValue(toState);
        formData.addAttribute(formAttr);
      }
      return formData;
    }
    catch (Exception e)
    {
      log.error("CrProcessSecurity: getSubmitSecurity: Failed to get submit security.", e);

      return null;
    }
  }

  /**
   * Extracts attributes from the API request and checks them against the
   * submit security of the CR Process.
   */
  public FormData getApiSubmitSecurity(UserInfo userInfo, Node request_node) throws CsApiException
  {
    // Collects the modified source attributes from the API request and runs the submit check from
    // the pseudo-state "START_HERE". A missing crstatus and every failure of the check surface as
    // CsApiException code 4; request parsing errors keep their own codes.
    FormData formData = gatherAttributesFromAPI(request_node);
    FormAttribute statusAttr = formData.getAttribute("crstatus");
    if (statusAttr == null)
      throw new CsApiException("CrProcessSecurity: getApiSubmitSecurity: Failed to collect CR data: crstatus", 4);
    String toStateName = statusAttr.getValue();

    try
    {
      // The check changes formData in place; the same object is returned.
      getSubmitSecurity(userInfo, "START_HERE", toStateName, formData);
    }
    catch (MissingRequiredFieldException mire)
    {
      log.warn(mire.getMessage());
      throw new CsApiException("CrProcessSecurity: getApiSubmitSecurity: Failed to collect CR data", 4);
    }
    catch (Exception e)
    {
      log.warn("Failed to collect CR data", e);
      throw new CsApiException("CrProcessSecurity: getApiSubmitSecurity: Failed to collect CR data", 4);
    }
    return formData;
  }


   /**
    * Checks the submitted attributes against the security of the transition
    * from {@code fromState} to {@code toState}. CR process administrators
    * bypass the attribute checks.
    */
  public void getSubmitSecurity(UserInfo userInfo, String fromState, String toState, FormData formData)
        throws MissingRequiredFieldException, InvalidTransitionException
  {
    // Order matters here. The target state is checked first and problem_number is dropped; admins
    // then skip the attribute checks. For everyone else, the form is trimmed to the transition's
    // attributes, crstatus and the display name are forced in, the transition is verified, and
    // required attributes are enforced against the form alone.
    String transition = fromState + '2' + toState;

    // A toState that is not a state of any lifecycle ends the submit before formData is touched.
    if (null == getState(toState))
    {
      throw new InvalidTransitionException(PTUtility.getStringProvider().getResourceString("cannotSubmitToUndefinedStateX", toState), transition);
    }

    // problem_number never passes through a submit, for admins too.
    if (formData.hasAttribute("problem_number")) formData.removeAttribute("problem_number");

    // Admins keep every submitted attribute and skip the transition check.
    if (userInfo.isCrProcessAdmin())
    {
      forceInUserDisplayName(formData, userInfo.getUser());
      forceInCRStatus(formData,toState);
      return;
    }

    Hashtable req = getTransitionReqOptROAttributeList(transition, userInfo.getRole(), 0);
    Hashtable opt = getTransitionReqOptROAttributeList(transition, userInfo.getRole(), 1);
    Hashtable ro = getTransitionReqOptROAttributeList(transition, userInfo.getRole(), 2);

    // Keeps only attributes named by the transition's lists, plus crstatus.
    removeNonFormAttributes(req, opt, ro, formData);

    forceInCRStatus(formData,toState);


    forceInUserDisplayName(formData, userInfo.getUser());

    // An unknown transition has an empty label; by this point formData has already been trimmed
    // and filled.
    if ("".equals(getTransitionLabel(transition)))
    {
      throw new InvalidTransitionException("Requested transition does not exist in lifecycle: " + transition, transition);
    }

    // null for the database form means a required attribute must be non-blank in the submitted
    // data itself.
    enforceAttributeSecurity(req, ro, formData, null );
  }

  /**
   * Resolves the token to the active user, wrapping the checked CcmApiException in
   * ChangeRuntimeException.
   */
  private UserInfo activateUser(String token)
  {
    try
    {
      CcmApi ccmApi = new CcmApi();
      return ccmApi.GetActiveUserInfo(token);
    }
    catch (CcmApiException e)
    {
      throw new ChangeRuntimeException(e);
    }
  }

  /**
   * Extracts attributes from request and checks if these attributes meet the
   * Security of CR Process related with the new state ("crstatus").
   */
  public FormData getWebSubmitSecurity(RequestParameters params) throws MissingRequiredFieldException, InvalidTransitionException
  {
    // Submits from "START_HERE" to the crstatus parameter; the user comes from the token
    // parameter.
    FormData formData = gatherAttributesFromRequest(params);
    String toStateName = params.getParameter("crstatus");
    UserInfo userInfo = activateUser(params.getParameter("token"));

    getSubmitSecurity(userInfo, "START_HERE", toStateName, formData);

    return formData;
  }

  /**
   * Extracts attributes from request and checks if these attributes meet the
   * Security of CR Process related with new state ("crstatus").
   * Used during copy CR operation
   * @param params
   * @return FormData
   * @throws MissingRequiredFieldException, InvalidTransitionException
   */
  public FormData getWebCopySecurity(RequestParameters params) throws MissingRequiredFieldException, InvalidTransitionException
  {
    // Copies start from a pseudo-state built from the relation: RELATION_NAME "child" with
    // crstatus "Open" gives the transition key "COPY_child2Open".
    String fromStateName = "COPY_" + params.getParameter("RELATION_NAME");
    FormData formData = gatherAttributesFromRequest(params);
    String toStateName = params.getParameter("crstatus");
    UserInfo userInfo = activateUser(params.getParameter("token"));

    getSubmitSecurity(userInfo, fromStateName, toStateName, formData);

    return formData;
  }

  /**
   * Builds the FormData for copying a CR, considering the process role and
   * read only attributes.
   */
  public FormData getCopySecurity(String role, String fromStateName_toStateName,
                                  String parent_problem_number, boolean inherit)
  {
    // With inherit, the copy tables keep only INHERIT_VALUE attributes and each form attribute is
    // marked inherited; otherwise the plain transition lists are used. Pseudo attributes and
    // relations are skipped, and defaults are set when non-empty. Any exception gives null.
    FormData formData = new FormData();
    try
    {
      Hashtable req = null;
      Hashtable opt = null;
      Hashtable ro = null;

      if (inherit)
      {
        req = getCopyReqOptROAttributeList(fromStateName_toStateName, role, 0);
        opt = getCopyReqOptROAttributeList(fromStateName_toStateName, role, 1);
        ro = getCopyReqOptROAttributeList(fromStateName_toStateName, role, 2);
      }
      else
      {
        req = getTransitionReqOptROAttributeList(fromStateName_toStateName, role, 0);
        opt = getTransitionReqOptROAttributeList(fromStateName_toStateName, role, 1);
        ro = getTransitionReqOptROAttributeList(fromStateName_toStateName, role, 2);
      }
      Iterator itro = ro.keySet().iterator();
      while (itro.hasNext())
      {
        String name = (String) itro.next();
        String itemVal = (String) ro.get(name);
        if (PTUtility.isPseudoAttribute(name)) // we do not have an entry for these attributes
          continue;

        FormAttribute formAttr = new FormAttribute(name, true);
        formAttr.setReadOnly();
        if (inherit)
          formAttr.setInherited();

        if (itemVal.length() > 0)
        {
          formAttr.setValue(itemVal);
        }
        if (!formAttr.isARelation())
          formData.addAttribute(formAttr);
      }

      Iterator itopt = opt.keySet().iterator();
      while (itopt.hasNext())
      {
        String name = (String) itopt.next();
        String itemVal = (String) opt.get(name);
        if (PTUtility.isPseudoAttribute(name)) // we do not have an entry for these attributes
          continue;

        FormAttribute formAttr = new FormAttribute(name, true);
        formAttr.setOptional();
        if (inherit)
          formAttr.setInherited();

        if (itemVal.length() > 0)
        {
          formAttr.setValue(itemVal);
        }
        if (!formAttr.isARelation())
          formData.addAttribute(formAttr);
      }

      Iterator itreq = req.keySet().iterator();
      while (itreq.hasNext())
      {
        String name = (String) itreq.next();
        String itemVal = (String) req.get(name);
        if (PTUtility.isPseudoAttribute(name)) // we do not have an entry for these attributes
          continue;

        FormAttribute formAttr = new FormAttribute(name, true);
        formAttr.setRequired();
        if (inherit)
          formAttr.setInherited();

        if (itemVal.length() > 0)
        {
          formAttr.setValue(itemVal);
        }
        if (!formAttr.isARelation())
          formData.addAttribute(formAttr);
      }

      // Add readonly cvid attribute
      FormAttribute formAttr = new FormAttribute("cvid", false);
      formAttr.setReadOnly();
      formData.addAttribute(formAttr);

      // Add readonly modify_time attribute
      formAttr = new FormAttribute("modify_time", false);
      formAttr.setReadOnly();
      formData.addAttribute(formAttr);

      if (!formData.hasAttribute("instance"))
      {
        // Add readonly instance attribute
        formAttr = new FormAttribute("instance", false);
        formAttr.setReadOnly();
        formData.addAttribute(formAttr);
      }

      if (!formData.hasAttribute("problem_number"))
      {
        // problem_number holds the parent's number as passed in; an existing entry is overwritten
        // and made read-only.
        formAttr = new FormAttribute("problem_number", parent_problem_number, false);
        formData.addAttribute(formAttr);
      }
      else
      {
        formAttr = formData.getAttribute("problem_number");
        formAttr.setValue(parent_problem_number);
        formAttr.setReadOnly();
      }

      if (!formData.hasAttribute("crstatus"))
      {
        formAttr = new FormAttribute("crstatus", true);
        formAttr.setRequired();
        // The target state is the text after the first "2": "COPY_child2Open" gives "Open".
        formAttr.setValue(fromStateName_toStateName.substring(fromStateName_toStateName.indexOf("2") + 1));
        formData.addAttribute(formAttr);
      }

      formData.addAncestors(); // Add parent cvids to formData for copying the critical values.
      forceInGroupSecurityAttributes(formData);
    }
    catch (Exception e)
    {
      log.error("CrProcessSecurity: getCopySecurity: Failed to get copy security.", e);

      return null;
    }
    return formData;
  }

  /**
   * Asks the change API for the IS_ADMIN property of the CR for this user; only the value "1"
   * counts as admin.
   */
  public static boolean isProjectAdmin(String token, String userName, String problemNumber)
  {
    PTError error = new PTError();
    ChangeApi changeApi = new ChangeApi(error);
    FormData formData = new FormData();
    changeApi.ccmGetCRProcessInfo(token, userName, problemNumber, null, null, "IS_ADMIN", formData);
    String isAdmin = DbUtils.getCRProcessData(formData, "IS_ADMIN", false, false);
    return isAdmin.equals("1");
  }

  /**
   * Extracts attributes from the request according to the transition and checks
   * them against the transition security.
   * @param role
   * @param params
   * @return formData
   * @throws MissingRequiredFieldException
   */
  public FormData getTransitionSecurity(String role, RequestParameters params)
                                        throws MissingRequiredFieldException, InvalidTransitionException, Exception
  {
    // Gathers the request attributes and forces in the display name. It then skips all checks for
    // process admins, lifecycle admins of currentLifecycle, and, when project security is on,
    // project admins. Otherwise it verifies the transition, returns unchecked when the transition
    // needs no dialog, and enforces required attributes against the form, with database values as
    // fallback.
    FormData formData = gatherAttributesFromRequest(params);
    forceInUserDisplayName(formData, params.getParameter("user"));

    PTError err = new PTError();

    String token = params.getParameter("token");
    ChangeApi ptsApi = new ChangeApi(err);
    // problem_number must have been gathered from the request, since getValue is called on it
    // directly.
    String problem_number = formData.getAttribute("problem_number").getValue();

    //Skip attribute level security check for admin or lifecycle admin
    FormData returnedForm = new FormData();
    // A failure to resolve the user is swallowed, and the method goes on with the non-admin
    // checks.
    try
    {
      CcmApi ccmApi = new CcmApi();
      UserInfo userInfo = ccmApi.GetActiveUserInfo(token);

      String lifecycleName = params.getParameter("currentLifecycle");
      if( userInfo.isCrProcessAdmin() ||
          (lifecycleName != null &&
           ServiceLocator.processService().getProcess().getLifecycle(lifecycleName).isLifecycleAdmin(userInfo)) )
        return formData;

      if (PTUtility.getSystemData().isProjectSecurityEnabled())
      {
        if (isProjectAdmin(token, userInfo.getUser(), problem_number))
          return formData;
      }
    }
    catch (CcmApiException ccmApiException)
    {
    }

    //Gather state change without dialog already set
    //Otherwise change state according to crstatus attribute from form
    String currentTransition = null;
    // When absent, FROM_STATE is read from the CR's stored crstatus and written back into params,
    // as TO_STATE is from the form's crstatus, so later steps that share params see both.
    String fromState = params.getParameter("FROM_STATE");
    if(fromState == null)
    {
      fromState = ptsApi.ccmGetCRAttributeValue(token, problem_number, "crstatus");
      if( fromState == null )
      {
        throw new Exception("Failed to get current crstatus of CR.");
      }
      params.addParameter("FROM_STATE", fromState);
    }

    String toState = params.getParameter("TO_STATE");
    if(toState == null)
    {
      toState = formData.getAttribute("crstatus").getValue();
      params.addParameter("TO_STATE", toState);
    }
    // For example, FROM_STATE "Open" and TO_STATE "Fixed" give "Open2Fixed".
    currentTransition = fromState + "2" + toState;

    //Verify transition with the CR Process
    if ("".equals(getTransitionLabel(currentTransition)))
    {
      throw new InvalidTransitionException("Requested transition does not exist in lifecycle: " + currentTransition, currentTransition);
    }

    // Check if attributes from request meet Security of CR Process related with the transition.
    if ( !getTransitionRequired(currentTransition) )
    {
       // Transitions without a dialog are not checked here.
       return formData ;
    }

    // Optional attributes play no part in the check.
    Hashtable req = getTransitionReqOptROAttributeList(currentTransition, role, 0);
    Hashtable ro = getTransitionReqOptROAttributeList(currentTransition, role, 2);

    // Collect attribute data into returnedForm, that formData will be compared against.
    Iterator ititem = req.keySet().iterator(); // Let's start with required attributes.
    // returnedForm asks the database for each required attribute, starting from a blank value.
    while (ititem.hasNext())
    {
      FormAttribute attr = new FormAttribute((String) ititem.next(), "", false, false);
      returnedForm.addAttribute(attr);
    }

    // A non-empty problem number, or the absence of COMPVER_ARR, selects the CR by number;
    // otherwise the COMPVER_ARR value selects it.
    if ( (problem_number != null && !problem_number.equals("")) || !formData.hasAttribute("COMPVER_ARR") )
    {

      returnedForm.addAttribute(new FormAttribute("problem_number", problem_number, false, false));
    }
    else
    {
      String compver_arr = formData.getAttribute("COMPVER_ARR").getValue();
      returnedForm.addAttribute(new FormAttribute("COMPVER_ARR", compver_arr, false, false));
    }

    // A failed lookup is only logged; the check then runs against whatever returnedForm holds.
    if (!ptsApi.ccmProblemShow(token, returnedForm, false))
    {
      log.info("Failed to get required attributes from database for CR: " + problem_number);
    }

    returnedForm.enumKeys();

    // A required attribute that is blank in the form may be satisfied by its stored value;
    // read-only defaults are then applied to formData.
    enforceAttributeSecurity(req, ro, formData, returnedForm);
    return formData;
  }

  /**
   * Allowed when the user holds the process admin privilege, or the admin privilege of the named
   * lifecycle; a null lifecycle name without the process privilege gives false. The role is read
   * from the instance that PTUtility.getCRProcessSecurity() returns.
   */
  private boolean isTransitionAllowedForUserInProject(UserInfo userInfo, String lifecycleName)
  {
    String processAdminRole = PTUtility.getCRProcessSecurity().getProcessAdminRole();
    List privileges = ServiceLocator.privilegeProvider()
                                    .getAllPossiblePrivilegesForAUser(userInfo.getUser(), userInfo.getDatabase());
    boolean allowed;
    if (privileges.contains(processAdminRole))
    {
      allowed = true;
    }
    else
    {
      allowed = lifecycleName != null
                ? privileges.contains(ServiceLocator.processService().getProcess()
                                                    .getLifecycle(lifecycleName).getAdminPrivilege())
                : false;
    }
    return allowed;
  }

   /*
    * Checks the transition security of the CR, starting from its current state.
    */
   public void processTransitionSecurity(UserInfo userInfo,
                                         FormData formData, String currentLifecycleName)
         throws CsApiException
   {
     // Reads the CR's current crstatus from the change API and runs the five-argument check with
     // it as the from state.
     PTError err = new PTError();
     ChangeApi ptsApi = new ChangeApi(err);

     // problem_number must be present in formData, since getValue is called on it directly.
     String problemNumber = formData.getAttribute("problem_number").getValue();
     if (problemNumber == null)
        throw new CsApiException("Missing problem_number, cannot transition CR.");

     // The variable holds the current state only and is passed on as fromState.
     String fromState_toState = ptsApi.ccmGetCRAttributeValue(userInfo.getToken(), problemNumber, "crstatus");
     if( fromState_toState == null )        throw new CsApiException("Failed to get current crstatus of CR.");

     processTransitionSecurity(userInfo, problemNumber, fromState_toState, formData, currentLifecycleName);
   }

    /**
     * Applies the same admin shortcuts as getTransitionSecurity, then requires the transition
     * fromState2<crstatus> to exist. With a dialog, the transition's role lists are enforced;
     * without one, nothing is checked unless the static dialogless flag is set. Every failure is
     * rethrown as CsApiException.
     */
    public void processTransitionSecurity(UserInfo userInfo, String problem_number, String fromState, FormData formData, String currentLifecycleName)
       throws CsApiException
 {
    try
    {
      forceInUserDisplayName(formData, userInfo.getUser());

      //Skip attribute level security check for admin or lifecycle admin
      if( userInfo.isCrProcessAdmin() ||
          (currentLifecycleName != null &&
           ServiceLocator.processService().getProcess().getLifecycle(currentLifecycleName).isLifecycleAdmin(userInfo)) )
        return;

      if (PTUtility.getSystemData().isProjectSecurityEnabled())
      {
        if (isProjectAdmin(userInfo.getToken(), userInfo.getUser(), problem_number))
          return;
      }

      // Gather transition
      String fromState_toState = fromState + "2" + formData.getAttribute("crstatus").getValue();

      // Verify transition with CR Process
      if ("".equals(getTransitionLabel(fromState_toState)))
      {
          throw new InvalidTransitionException("Requested transition does not exist in lifecycle: " + fromState_toState, fromState_toState);
      }

      // Collect attribute data into returnedForm, that formData will be compared against.
      Hashtable req;
      Hashtable ro;
      // Dialogless path: the from state's role lists are used, and when all three are empty, the
      // CR process required and read-only lists are used instead. The lifecycle lists are not
      // consulted here.
      if (!getTransitionRequired(fromState_toState))
      {

        // Dialogless transitions have no dialog attributes: use those of the from state,
        // or of the CR process when the state defines none.
        if (!applyReqAttrsInDialoglessTransition)
           return;

        req = getStateReqOptROAttributeList(fromState, userInfo.getRole(), 0);
        Hashtable opt = getStateReqOptROAttributeList(fromState, userInfo.getRole(), 1);
        ro = getStateReqOptROAttributeList(fromState, userInfo.getRole(), 2);
        if (req.isEmpty() && opt.isEmpty() && ro.isEmpty())
        {
          req = getCRPReqOptROAttributeList(userInfo.getRole(), 0);
          // ignoring optional as no dialog
          ro = getCRPReqOptROAttributeList(userInfo.getRole(), 2);
        }
      }
      else
      {
        req = getTransitionReqOptROAttributeList(fromState_toState, userInfo.getRole(), 0);
        ro = getTransitionReqOptROAttributeList(fromState_toState, userInfo.getRole(), 2);
      }

      FormData returnedForm = new FormData();

      // As in getTransitionSecurity, the required names are looked up in the database so that
      // stored values can satisfy them.
      Iterator ititem = req.keySet().iterator(); // Let's start with required attributes.
      while (ititem.hasNext())
      {
        FormAttribute attr = new FormAttribute((String)ititem.next(),"",false,false);
        returnedForm.addAttribute(attr);
      }

      // Only the problem number selects the CR here; COMPVER_ARR is not used.
      returnedForm.addAttribute(new FormAttribute("problem_number", problem_number, false, false));
      PTError err = new PTError();
      ChangeApi ptsApi = new ChangeApi(err);
      if ( !ptsApi.ccmProblemShow(userInfo.getToken(), returnedForm, false) )
      {
        log.info("Failed to get required attributes from database for CR: " + problem_number);
      }

      returnedForm.enumKeys();

      enforceAttributeSecurity(req, ro, formData, returnedForm);
    }
    catch (MissingRequiredFieldException mrf)
    {
      // A missing required attribute keeps its message.
      throw new CsApiException(mrf.getMessage(),mrf);
    }
    catch (Exception e)
    {
      // Every other failure, including InvalidTransitionException, becomes code 4.
      throw new CsApiException("CrProcessSecurity: getTransitionSecurity: Failed to collect CR data", 4, e);
    }
  }


  /**
   *  This method is for the state based access control.
   */
  public FormData getTransitionSecurity(String role, String fromState_toState, boolean readOnly, String problem_number,
                                        String compver_arr)
  {
    // Builds a display form for a transition or, in the "HIDDEN_" form, for a state; readOnly
    // turns optional and required attributes into read-only ones. Either problem_number or
    // compver_arr must be given; with both null it returns null.
    if (compver_arr == null && problem_number == null)
    {
      log.info("CrProcessSecurity: getTransitionSecurity: CR Id cannot be null.");

      return null;
    }
    FormData formData = new FormData();

    // this is needed as without transition the same method is called with state ie HIDDEN_STATE
    if (fromState_toState.indexOf("HIDDEN_", 0) < 0)
    {
    }
    else
    {
      // "HIDDEN_" has seven characters, so "HIDDEN_Open" becomes "Open".
      fromState_toState = fromState_toState.substring(7);
    }
    try
    {
      Hashtable req = getTransitionReqOptROAttributeList(fromState_toState, role, 0);
      Hashtable opt = getTransitionReqOptROAttributeList(fromState_toState, role, 1);
      Hashtable ro = getTransitionReqOptROAttributeList(fromState_toState, role, 2);

      Iterator itro = ro.keySet().iterator();
      while (itro.hasNext())
      {
        String name = (String) itro.next();
        if (PTUtility.isPseudoAttribute(name)) // we do not have an entry for these attributes
          continue;

        FormAttribute formAttr = new FormAttribute(name, false);
        formAttr.setReadOnly();

        formData.addAttribute(formAttr);
      }

      Iterator itopt = opt.keySet().iterator();
      while (itopt.hasNext())
      {
        String name = (String) itopt.next();
        if (PTUtility.isPseudoAttribute(name)) // we do not have an entry for these attributes
          continue;

        FormAttribute formAttr = new FormAttribute(name, false);
        if (readOnly)
          formAttr.setReadOnly();
        else
          formAttr.setOptional();

        formData.addAttribute(formAttr);
      }

      Iterator itreq = req.keySet().iterator();
      while (itreq.hasNext())
      {
        String name = (String) itreq.next();
        if (PTUtility.isPseudoAttribute(name)) // we do not have an entry for these attributes
          continue;

        FormAttribute formAttr = new FormAttribute(name, false);
        if (readOnly)
          formAttr.setReadOnly();
        else
          formAttr.setRequired();

        formData.addAttribute(formAttr);

      }

      // Add readonly cvid attribute
      FormAttribute formAttr = new FormAttribute("cvid", false);
      formAttr.setReadOnly();
      formData.addAttribute(formAttr);

      // Add readonly modify_time attribute
      formAttr = new FormAttribute("modify_time", false);
      formAttr.setReadOnly();
      formData.addAttribute(formAttr);

      // instance is added only when no list supplied it; cvid and modify_time are added
      // regardless.
      if (!formData.hasAttribute("instance"))
      {
        // Add readonly instance attribute
        formAttr = new FormAttribute("instance", false);
        formAttr.setReadOnly();
        formData.addAttribute(formAttr);
      }

      // With compver_arr, problem_number is added blank and COMPVER_ARR holds the list. Otherwise
      // problem_number holds the given number, overwriting any entry a list supplied and making it
      // read-only.
      if (compver_arr != null)
      {
        if (!formData.hasAttribute("problem_number"))
          formData.addAttribute(new FormAttribute("problem_number", "", false));

        if (!formData.hasAttribute("COMPVER_ARR"))
        {
          formData.addAttribute(new FormAttribute("COMPVER_ARR", compver_arr, false));

        }
        else
        {
          formAttr = formData.getAttribute("COMPVER_ARR");
          formAttr.setValue(compver_arr);
          formAttr.setReadOnly();
        }
      }
      else
      {
        if (!formData.hasAttribute("problem_number"))
        {
          formData.addAttribute(new FormAttribute("problem_number", problem_number, false));
        }
        else
        {
          formAttr = formData.getAttribute("problem_number");
          formAttr.setValue(problem_number);
          formAttr.setReadOnly();
        }
      }

      formData.addAncestors(); // Add parent cvids to formData for copying the critical values.

    }
    catch (Exception e)
    {
      log.error("CrProcessSecurity: getTransitionSecurity: Failed to get transition security.", e);

      return null;
    }
    // Group security attributes are added after the try, so only on success.
    forceInGroupSecurityAttributes(formData);
    return formData;
  }

  /**
   *  Extracts attributes from request and place them at FormData.
   *
   */
  public FormData getEmailSubmitSecurity(RequestParameters params, PTError err)
  {
    // Keeps only non-pseudo parameters that name a source attribute, each as a submitted attribute
    // with its raw value. On failure the error message goes into err and null is returned.
    try
    {
      HashSet<String> srcAttrs = getSourceAttributeNames();
      FormData formData = new FormData();
      for (Enumeration paramEnumeration = params.getParameterNames(); paramEnumeration.hasMoreElements();)
      {
        String name = (String) paramEnumeration.nextElement();
        if (PTUtility.isPseudoAttribute(name)) // we do not have an entry for these attributes
          continue;
        if (!srcAttrs.contains(name))
        {
          continue;
        }
        String value = params.getParameter(name);
        FormAttribute formAttr = new FormAttribute(name, value, true);
        formData.addAttribute(formAttr);
      }
      return formData;
    }
    catch (Exception e)
    {
      log.error(e);
      err.appendMessage(PTUtility.getSystemData().getResourceString("java0150"));
      err.setGeneralError();

      return null;
    }
  }

  /**
   * Extracts attributes from request and place them at FormData.
   *
   */
  public FormData getCRModifySecurity(String userName, Node request_node) throws CsApiException
  {
    // Collects only entries whose csapi_cobject_data_is_modified is "true" in any case, storing a
    // missing value as "", and adds the user's display name as read-only. Unlike
    // gatherAttributesFromAPI, names are not filtered against the source attributes.
    try
    {
      FormData formData = null;

      Node node = GetFirstObjectNodeByName(request_node.getFirstChild(), "csapi_cobject_data", "csapi_request_data");
      if (node == null)
      {
        log.info("CSAPI_REQUEST_DATA:CSAPI_COBJECT_DATA is Invalid");
        // The catch below also receives this exception, so callers see code 4 rather than 1.
        throw new CsApiException("CSAPI_REQUEST_DATA:CSAPI_COBJECT_DATA is Invalid", 1);
      }
      {
        formData = new FormData();
        while (node != null)
        {
          if (!node.hasChildNodes())
          {
            log.info("CSAPI_COBJECT_DATA is Invalid");
            throw new CsApiException("CSAPI_COBJECT_DATA is Invalid", 1);
          }
          else
          {
            String name = GetAttributeNodeValue(GetFirstAttributeNodeByName(node.getFirstChild(), "csapi_cobject_data_name", "csapi_cobject_data"));
            String is_modified = GetAttributeNodeValue(GetFirstAttributeNodeByName(node.getFirstChild(), "csapi_cobject_data_is_modified", "csapi_cobject_data"));
            // Every entry must carry csapi_cobject_data_is_modified, since its value is compared
            // directly.
            if (is_modified.equalsIgnoreCase("true"))
            {
              String value = GetAttributeNodeValue(GetFirstAttributeNodeByName(node.getFirstChild(), "csapi_cobject_data_value", "csapi_cobject_data"));
              if (value == null)
              {
                value = "";
              }
              FormAttribute formAttr = new FormAttribute(name, value, true, true);
              formData.addAttribute(formAttr);
            }
            node = GetNextObjectNodeByName(node, "csapi_cobject_data");
          }
        }

        String fullName = LdapCacheService.getUserDisplayName(userName);
        FormAttribute attr = new FormAttribute("_USER_DISPLAYNAME", fullName, false);
        attr.setReadOnly();
        formData.addAttribute(attr);

        return formData;
      }
    }
    catch (Exception e)
    {
      log.error("Failed to collect CR data", e);
      throw new CsApiException("CrProcessSecurity: getCRModifySecurity: Failed to collect CR data", 4);
    }
  }

  /**
   * Extracts attributes from request and place them at FormData.
   *
   */
  public FormData getCRModifySecurity(RequestParameters params, PTError err)
  {
    // Works like getEmailSubmitSecurity, plus: CVID_LIST is stored as COMPVER_ARR, cvid is kept
    // even though it is not a source attribute, and the display name of the "user" parameter is
    // added.
    try
    {
      HashSet<String> srcAttrs = getSourceAttributeNames();
      FormData formData = new FormData();
      for (Enumeration paramEnumeration = params.getParameterNames(); paramEnumeration.hasMoreElements();)
      {
        String name = (String) paramEnumeration.nextElement();

        if (PTUtility.isPseudoAttribute(name)) // we do not have an entry for these attributes
          continue;

        if (name.equals("CVID_LIST"))
        {
          String value = params.getParameter(name);
          FormAttribute formAttr = new FormAttribute("COMPVER_ARR", value, true);
          formData.addAttribute(formAttr);
          continue;
        }

        if (name.equals("cvid"))
        {
          String value = params.getParameter(name);
          FormAttribute formAttr = new FormAttribute("cvid", value, true);
          formData.addAttribute(formAttr);
          continue;
        }

        if (!srcAttrs.contains(name))
        {
          continue;
        }

        String value = params.getParameter(name);
        FormAttribute formAttr = new FormAttribute(name, value, true);
        formData.addAttribute(formAttr);

      }

      forceInUserDisplayName(formData, params.getParameter("user"));

      return formData;
    }
    catch (Exception e)
    {
      log.error(e);
      err.appendMessage(PTUtility.getSystemData().getResourceString("java0150"));
      err.setGeneralError();

      return null;
    }
  }

  /**
    * Create a FormData based on group security attributes and the cvid attribute.
    *
    * @return FormData - a FormData with the group security attributes and cvid
    */

  public FormData getGroupWriteSecurity() {
    // Holds cvid plus, when CR ACL security is on, the attributes the ACL reads.
    FormData formData = new FormData();
    FormAttribute formAttr = new FormAttribute("cvid", false);
    formData.addAttribute(formAttr);
    forceInGroupSecurityAttributes(formData);
    return formData;
  }

  /**
   * Builds the FormData for a state, falling back to the lifecycle and then the
   * CR process attributes, and forces in group security and problem_number.
   */
  public FormData getStateSecurity(String role, String fromStateName, boolean readOnly, String problem_number, String compver_arr)
  {
    // Lists come from the state, else from its lifecycle, else from the CR process; a level is
    // used only if the previous one gave no required, optional or read-only names at all. The rest
    // mirrors the five-argument getTransitionSecurity, except that group security is added inside
    // the try.
    FormData formData = new FormData();
    try
    {
      Hashtable req = getStateReqOptROAttributeList(fromStateName, role, 0);
      Hashtable opt = getStateReqOptROAttributeList(fromStateName, role, 1);
      Hashtable ro = getStateReqOptROAttributeList(fromStateName, role, 2);

      if (req.size() == 0 && opt.size() == 0 && ro.size() == 0)
      {
        // getStateLFCName gives null for an unknown state, which still builds a key and yields
        // empty lists.
        req = getLFCReqOptROAttributeList(getStateLFCName(fromStateName), role, 0);
        opt = getLFCReqOptROAttributeList(getStateLFCName(fromStateName), role, 1);
        ro = getLFCReqOptROAttributeList(getStateLFCName(fromStateName), role, 2);
      }

      if (req.size() == 0 && opt.size() == 0 && ro.size() == 0)
      {
        req = getCRPReqOptROAttributeList(role, 0);
        opt = getCRPReqOptROAttributeList(role, 1);
        ro = getCRPReqOptROAttributeList(role, 2);
      }
      FormAttribute formAttr = null;

      Iterator itro = ro.keySet().iterator();
      while (itro.hasNext())
      {
        String name = (String) itro.next();
        if (PTUtility.isPseudoAttribute(name)) // we do not have an entry for these attributes
          continue;

        formAttr = new FormAttribute(name, false);
        formAttr.setReadOnly();
        formData.addAttribute(formAttr);
      }

      Iterator itopt = opt.keySet().iterator();
      while (itopt.hasNext())
      {
        String name = (String) itopt.next();
        if (PTUtility.isPseudoAttribute(name)) // we do not have an entry for these attributes
          continue;

        formAttr = new FormAttribute(name, false);
        if (readOnly)
          formAttr.setReadOnly();
        else
          formAttr.setOptional();

        formData.addAttribute(formAttr);
      }

      Iterator itreq = req.keySet().iterator();
      while (itreq.hasNext())
      {
        String name = (String) itreq.next();
        if (PTUtility.isPseudoAttribute(name)) // we do not have an entry for these attributes
          continue;

        formAttr = new FormAttribute(name, false);
        if (readOnly)
          formAttr.setReadOnly();
        else
          formAttr.setRequired();

        formData.addAttribute(formAttr);

      }

      // Add readonly cvid attribute
      formAttr = new FormAttribute("cvid", false);
      formAttr.setReadOnly();
      formData.addAttribute(formAttr);

      // Add readonly modify_time attribute
      formAttr = new FormAttribute("modify_time", false);
      formAttr.setReadOnly();
      formData.addAttribute(formAttr);

      if (!formData.hasAttribute("instance"))
      {
        // Add readonly instance attribute
        formAttr = new FormAttribute("instance", false);
        formAttr.setReadOnly();
        formData.addAttribute(formAttr);
      }

      if (compver_arr != null)
      {
        if (!formData.hasAttribute("problem_number"))
          formData.addAttribute(new FormAttribute("problem_number", "", false));

        if (!formData.hasAttribute("COMPVER_ARR"))
        {
          formData.addAttribute(new FormAttribute("COMPVER_ARR", compver_arr, false));

        }
        else
        {
          formAttr = formData.getAttribute("COMPVER_ARR");
          formAttr.setValue(compver_arr);
          formAttr.setReadOnly();
        }
      }
      else
      {
        if (!formData.hasAttribute("problem_number"))
        {
          formData.addAttribute(new FormAttribute("problem_number", problem_number, false));
        }
        else
        {
          formAttr = formData.getAttribute("problem_number");
          formAttr.setValue(problem_number);
          formAttr.setReadOnly();
        }
      }

      formData.addAncestors(); // Add parent cvids to formData for copying the critical values.
      forceInGroupSecurityAttributes(formData);

      return formData;
    }
    catch (Exception e)
    {
      log.error("CrProcessSecurity: getStateSecurity: Failed to get state security.", e);

      return null;
    }
  }

  /**
   *  This method is for the state based access control.
   */
  public FormData getStateAttributes(String attrName_list, String problem_number)
  {
    // attrName_list is "|"-separated, for example "severity|owner". Each non-pseudo name is added
    // blank, followed by the read-only cvid, modify_time, instance and problem_number.
    FormData formData = new FormData();
    try
    {
      Vector attributes = PTUtility.parseValues(attrName_list, "|");
      FormAttribute formAttr = null;
      int attrCount = attributes.size();
      for (int i = 0; i < attrCount; i++)
      {
        String name = (String) attributes.elementAt(i);
        if (!PTUtility.isPseudoAttribute(name)) // we do not have an entry for these attributes
        {
          formAttr = new FormAttribute(name, false);
          formData.addAttribute(formAttr);
        }
      }

      formAttr = null;
      // Add readonly cvid attribute
      formAttr = new FormAttribute("cvid", false);
      formAttr.setReadOnly();
      formData.addAttribute(formAttr);

      // Add readonly modify_time attribute
      formAttr = new FormAttribute("modify_time", false);
      formAttr.setReadOnly();
      formData.addAttribute(formAttr);

      if (!formData.hasAttribute("instance"))
      {
        // Add readonly instance attribute
        formAttr = new FormAttribute("instance", false);
        formAttr.setReadOnly();
        formData.addAttribute(formAttr);
      }

      formAttr = new FormAttribute("problem_number", false);
      formAttr.setReadOnly();
      formAttr.setValue(problem_number);
      formData.addAttribute(formAttr);
      formData.addAncestors(); // Add parent cvids to formData for copying the critical values.
      forceInGroupSecurityAttributes(formData);

      return formData;
    }
    catch (Exception e)
    {
      log.error("CrProcessSecurity: getStateAttributes: Failed to get state security.", e);

      return null;
    }
  }

  /**
   *  Builds the FormData to show a single attribute of a CR.
   */
  public FormData AttributeTemplateShow(Hashtable hashtable, String attrName)
      throws CcmApiException
  {
    // hashtable must hold "problem_number"; any failure becomes CcmApiException.
    try
    {
      FormData returnedData = new FormData();
      returnedData.addAttribute(new FormAttribute("problem_number", (String) hashtable.get("problem_number"), false));
      returnedData.addAttribute(new FormAttribute(attrName, false));
      FormAttribute formAttr = new FormAttribute("instance", false);
      formAttr.setReadOnly();
      returnedData.addAttribute(formAttr);
      forceInGroupSecurityAttributes(returnedData);

      return returnedData;
    }
    catch (Exception e)
    {
      log.error(e);
      throw new CcmApiException("Failed to get attribute data.");
    }
  }

  /*
   * Writes the attribute values of the FormData into the envelope, verifying
   * e-signatures when gen_sig_mode is set.
   */
  public static boolean SetData(AccentEnvelope ae, FormData data, boolean gen_sig_mode, PTError err)
  {
    // Writes one problem block: a begin tag, one entry per attribute, and an end tag; empty data
    // writes nothing and returns true. Extended text is converted to its database form, and
    // e-signature values are verified when gen_sig_mode is set. A false result can leave a partly
    // written envelope.
    String name, value, type;
    boolean is_e_sig, is_extended_text;
    Enumeration enumer;

    try
    {
      enumer = data.enumKeys();
      if (!enumer.hasMoreElements())
        return true;

      ae.writeBProblemTagLine();

      while (enumer.hasMoreElements())
      {
        name = (String) enumer.nextElement();
        type = data.getAttribute(name).getType();
        // The attribute type decides the extended-text, signature and subscription handling below.
        value = data.getAttribute(name).getAccentJavaFormattedValue();
        is_e_sig = type.equals("CCM_E_SIGNATURE");
        is_extended_text = type.equals("CCM_EXTENDED_TEXT");

        ae.setName(name);
        ae.setExtendedText(is_extended_text);
        if (is_extended_text)
        {
          try
          {
            ExtendedTextMgr editor = ExtendedTextMgr.fromHtmlString(value);
            // An empty database string is stored as a single space.
            if (editor.toDatabaseString().isEmpty())
              ae.setValue(" "); // Store at least one character.
            else
              ae.setValue(editor.toDatabaseString());
          }
          catch (IllegalArgumentException e)
          {
            return false;
          }
        }
        else
          ae.setValue(value);
        ae.setSignature(is_e_sig);
        ae.setSubscription(type.equals("CCM_SUBSCRIPTION"));

        // Only non-empty e-signature values are checked, and only in signature mode.
        if (gen_sig_mode && is_e_sig && value.length() > 0)
        {
          // E-Signature check
          //
          ESignatureMgr sigMgr = new ESignatureMgr(err);
          try
          {
            sigMgr.LoadESignature(value);
            if (!sigMgr.verifySignatures())
            {
              err.setGeneralError(PTUtility.getSystemData().getResourceString("java0337", name));

              return false;
            }
          }
          catch (Exception e)
          {
            log.error(e);
            err.setGeneralError(e.getMessage());

            return false;
          }

          // LoadESignature or verifySignatures may also report through err; a fatal error there
          // fails the write.
          if (err.isFatalError())
          {
            err.appendMessage(PTUtility.getSystemData().getResourceString("java0338"));

            return false;
          }
        }

        ae.writeLine();
      }

      ae.writeEProblemTagLine();

    }
    catch (Exception e)
    {
      log.error("Error in attribute data", e);

      return false;
    }

    return true;
  }

  /**
   * Rebuilds newData as items, one per problem in the envelope, keyed by its problem_number. The
   * forced-in names are saved before reuse() so the rebuilt attributes keep that mark.
   */
  public boolean GetObjects(AccentEnvelope ae, FormData newData, int indexForValue)
  {
    Set readonlySet = newData.getForcedInAttributeNames(); // save forced-in attribute names
    newData.reuse();
    // Not reset between problems, so a problem without problem_number is keyed by the previous
    // problem's number, or by "" if it is the first.
    String problemNumber = "";
    FormAttribute attr = null;
    try
    {
      while (ae.parseProblems())
      {
        FormItem item = new FormItem();
        while (ae.getData())
        {
          if (ae.getName().compareTo("problem_number") == 0)
          {
            problemNumber = ae.getValue();
          }

          // Read-only values from the envelope use the five-argument constructor.
          if (ae.getReadOnlySet())
          {
            attr = new FormAttribute(ae.getName(), ae.getValue(indexForValue), false, true, false);

          }
          else
          {
            attr = new FormAttribute(ae.getName(), ae.getValue(indexForValue), false);
          }

          if (readonlySet.contains(ae.getName()))
          {
            attr.setIsForcedInAttribute(true);
          }

          item.addAttribute(attr);
        }
        newData.addItem(problemNumber, item);
      }

      return true;
    }
    catch (Exception e)
    {
      log.error("Error in attribute data", e);

      return false;
    }
  }

  /**
   * Each problem gets a copy of the "bulk_operation" template item, which is first removed from
   * newData. Envelope values update matching template attributes and add the rest. Items are keyed
   * by problem_number, or by cvid when the item has no problem_number. Without a template item the
   * copy fails and the method returns false.
   */
  public boolean GetBulkData(AccentEnvelope ae, FormData newData, int indexForValue)
  {
    FormAttribute attr = null;

    try
    {
      // Remove the default bulk operation item
      FormItem defaultItem = newData.getItem("bulk_operation");
      newData.removeItem("bulk_operation");

      while (ae.parseProblems())
      {
        FormItem item = defaultItem.copy(); // Get default item
        while (ae.getData())
        {
          attr = null;
          if (item.hasAttribute(ae.getName()))
          {
            attr = item.getAttribute(ae.getName());

            if (ae.getReadOnlySet())
            {
              attr.setReadOnly();
            }
            // Values from the envelope are no longer marked for submission.
            attr.setIsSubmit(false);
            attr.setValue(ae.getValue(indexForValue));
          }
          else
          {
            if (ae.getReadOnlySet())
            {
              item.addAttribute(new FormAttribute(ae.getName(), ae.getValue(indexForValue), false, true,
                              false));
            }
            else
            {
              item.addAttribute(new FormAttribute(ae.getName(), ae.getValue(indexForValue), false));
            }
          }
        }

        attr = item.getAttribute("problem_number");
        if ( attr != null )
        {
         newData.addItem(attr.getValue(), item);
        }
        else
        {
         // An item without problem_number must carry cvid.
         newData.addItem(item.getAttribute("cvid").getValue(), item);
        }
      }

      return true;
    }
    catch (Exception e)
    {
      log.error("Error in attribute data", e);

      return false;
    }
  }

  /**
   * Merges every problem into the flat attribute set of newData, so with several problems a later
   * value overwrites an earlier one of the same name.
   */
  public boolean GetData(AccentEnvelope ae, FormData newData, int indexForValue)
  {
    FormAttribute attr = null;
    try
    {
      while (ae.parseProblems())
      {
        while (ae.getData())
        {
          attr = null;

          if (newData.hasAttribute(ae.getName()))
          {
            attr = newData.getAttribute(ae.getName());

            if (ae.getReadOnlySet())
            {
              attr.setReadOnly();
            }
            attr.setIsSubmit(false);
            attr.setValue(ae.getValue(indexForValue));
          }
          else
          {
            if (ae.getReadOnlySet())
            {
              newData.addAttribute(new FormAttribute(ae.getName(), ae.getValue(indexForValue), false, true,
                              false));
            }
            else
            {
              newData.addAttribute(new FormAttribute(ae.getName(), ae.getValue(indexForValue), false));
            }
          }
        }
      }

      return true;
    }
    catch (Exception e)
    {
      log.error("Error in attribute data", e);

      return false;
    }
  }

  /**
   * Builds the FormData for a search on the given CR ids, adding the given
   * attributes whose web type is indexable for search.
   */
  public FormData SearchAttrs(List<String> attributeList, String problemNumberAttr, Vector attrs)
  {
    // Joins the CR ids with '|' (["12", "15"] gives "12|15"), stores them under problemNumberAttr,
    // and adds problem_number, cvid and cvtype. Other requested attributes are added unless they
    // lack an attribute entry or their web type is listed as not indexable for search.
    int attrCount = attrs.size();
    FormData returnedData = new FormData();
    String problemNumberList = "";
    for (int i = 0; i < attributeList.size(); i++)
    {
      if (i > 0)
        problemNumberList += '|';
      problemNumberList += attributeList.get(i);
    }

    returnedData.addAttribute(new FormAttribute(problemNumberAttr, problemNumberList, false));

    returnedData.addAttribute(new FormAttribute("problem_number", false));
    returnedData.addAttribute(new FormAttribute("cvid", false));
    returnedData.addAttribute(new FormAttribute("cvtype", false));

    HashMap mapSearchNonIndexWebtypes = PTUtility.getSystemData().GetSearchNonIndexWebtypes();
    for (int i = 0; i < attrCount; i++) {
      String curAttrName = (String) attrs.elementAt(i);
      // The id list attribute and problem_number are already in the form.
      if (curAttrName.equals(problemNumberAttr)) continue;
      if (curAttrName.equals("problem_number")) continue;

      // Skip attributes whose web type is not indexable
      AttributeEntry attrEntry = PTUtility.getSystemData().getAttributeEntry(curAttrName);
      if (attrEntry == null)
      {
        continue;
      }
      else
      {
        int webtype_id = attrEntry.getWebTypeId();
        String webType = "";
        try
        {
          // An unknown web type id leaves webType as "", which is then looked up like any other
          // name.
          webType = PTUtility.getControlType(webtype_id);
        }
        catch (NoSuchFieldException e)
        {
        }
        if (mapSearchNonIndexWebtypes.containsKey(webType)) continue;
      }

      returnedData.addAttribute(new FormAttribute(curAttrName, false));
    }
    return returnedData;
  }

  /**
   * Names of TRIGGER_ATTRIBUTE source attributes, built once.
   */
  public Vector getReqTriggerAttributes()
  {
    if (reqTriggerAttributes == null)
    {
      return setReqTriggerAttributes();
    }
    else
    {
      return reqTriggerAttributes;
    }
  }

  /**
   * Rechecks under the lock, then stores the name Vector in one assignment.
   */
  private synchronized Vector setReqTriggerAttributes()
  {
    if (reqTriggerAttributes != null)
    {
      return reqTriggerAttributes;
    }

    Node[] nodes = local_getReqTriggerAttributes();
    Vector names = new Vector();

    // Collect trigger attributes
    //
    {
      int nodesSize = nodes.length;
      for (int i = 0; i < nodesSize; i++)
      {
        names.add(getNodeAttribute(nodes[i], "NAME", "ATTRIBUTE"));
      }
    }

    reqTriggerAttributes = names;
    return reqTriggerAttributes;
  }

  /**
   * Two passes over SOURCE_ATTRIBUTES: the first validates and counts attributes whose
   * TRIGGER_ATTRIBUTE is exactly "true", and the second collects them. One childless ATTRIBUTE
   * gives an empty result.
   */
  private Node[] local_getReqTriggerAttributes()
  {

    Node root_node = GetFirstObjectNodeByName(getDocument().getFirstChild(), "CR_PROCESS", "SKIP");
    if (root_node == null)
    {
      log.info("CR_PROCESS is Invalid");
      return new Node[0];
    }

    try
    {
      Node node = null;
      Node attribute_node = null;
      int nodeList_size = 0;

      if (!root_node.hasChildNodes())
      {
        log.info("CR_PROCESS:SOURCE_ATTRIBUTES is Invalid");
        return new Node[0];
      }

      node = GetFirstObjectNodeByName(root_node.getFirstChild(), "SOURCE_ATTRIBUTES", "CR_PROCESS");
      if (node == null)
      {
        log.info("CR_PROCESS:SOURCE_ATTRIBUTES is Invalid");
        return new Node[0];
      }
      attribute_node = GetFirstObjectNodeByName(node.getFirstChild(), "ATTRIBUTE", "SOURCE_ATTRIBUTES");

      if (attribute_node == null)
      {
        return new Node[0];
      }
      while (attribute_node != null)
      {
        if (!attribute_node.hasChildNodes())
        {
          log.info("ATTRIBUTE is Invalid");
          return new Node[0];
        }
        else
        {
          String attributeScope = getNodeAttribute(attribute_node, "TRIGGER_ATTRIBUTE", "ATTRIBUTE");
          if (attributeScope.equals("true"))
          {
            nodeList_size++;
          }
        }
        
        attribute_node = GetNextObjectNodeByName(attribute_node, "ATTRIBUTE");
      }
      Node[] nodes = new Node[nodeList_size];
      int j = 0;
      // The collecting pass does not recheck for children, which the first pass already required
      // of every attribute.
      attribute_node = GetFirstObjectNodeByName(GetFirstObjectNodeByName(root_node.getFirstChild(), "SOURCE_ATTRIBUTES", "CR_PROCESS").getFirstChild(), "ATTRIBUTE", "SOURCE_ATTRIBUTES");
      while (attribute_node != null)
      {
        String attributeScope = getNodeAttribute(attribute_node, "TRIGGER_ATTRIBUTE", "ATTRIBUTE");
        if (attributeScope.equals("true"))
        {
          nodes[j] = attribute_node;
          j++; // increment after assignment so nodes[0] is the first element
        }
        attribute_node = GetNextObjectNodeByName(attribute_node, "ATTRIBUTE");

      }
      return nodes;
    }
    catch (Exception err)
    {
      log.error("Requested trigger attribute list cannot be parsed", err);
      return new Node[0];
    }
  }

  /**
   * META_STATE of the named state, or "" for an unknown state.
   */
  public String getStateMetaState(String stateName)
  {
    Node stateNode = getState(stateName);
    if (stateNode == null)
    {
      log.info("CrProcessSecurity: getStateLabel: Unknown state: " + stateName);
      return "";
    }

    return getNodeAttribute(stateNode, "META_STATE", "STATE");
  }

  /**
   * LABEL of the named state, or "" for an unknown state.
   */
  public String getStateLabel(String stateName)
  {
    Node stateNode = getState(stateName);
    if (stateNode == null)
    {
      log.info("CrProcessSecurity: getStateLabel: Unknown state: " + stateName);
      return "";
    }

    return getNodeAttribute(stateNode, "LABEL", "STATE");
  }

  /**
   * "" doubles as "no such transition": the submit and transition checks throw
   * InvalidTransitionException on it. The name "ADMIN_ROLE" is looked up without logging.
   */
  public String getTransitionLabel(String transitionName)
  {
    Node transitionNode = getTransition(transitionName);
    if (transitionNode == null)
    {
      if (transitionName.compareTo("ADMIN_ROLE") != 0)
        log.info("CrProcessSecurity: getTransitionLabel: Unknown transition: " + transitionName);
      return "";
    }

    return getNodeAttribute(transitionNode, "LABEL", "TRANSITION");
  }

  /**
   * True only when PRIMARY_TRANSITION reads "true" in any case; unknown transitions give false.
   */
  public boolean isPrimaryTransition(String transitionName)
  {
    Node transitionNode = getTransition(transitionName);
    if (transitionNode == null)
    {
      if (transitionName.compareTo("ADMIN_ROLE") != 0)
        log.info("CrProcessSecurity: isPrimaryTransition: Unknown transition: " + transitionName);
      return false;
    }

    return getNodeAttribute(transitionNode, "PRIMARY_TRANSITION", "TRANSITION").equalsIgnoreCase("true");
  }

  /*
   * Returns whether the transition requires a dialog.
   */
  public boolean getTransitionRequired(String transitionName)
  {
    // REQUIRE_DIALOG must be exactly "true". An unknown transition counts as requiring a dialog,
    // so callers take their checking path.
    Node transitionNode = getTransition(transitionName);
    if (transitionNode == null)
    {
      log.info("CrProcessSecurity: getTransitionLabel: Unknown transition: " + transitionName);
      return true;
    }

    return getNodeAttribute(transitionNode, "REQUIRE_DIALOG", "TRANSITION").equals("true");
  }

  /**
   * A missing INTEGRATION_ROLE gives the default role "User", and an attribute present without a
   * value gives "". Requires a loaded document with a CR_PROCESS element.
   */
  public String getIntegrationRole()
  {
    String value;

    Node processNode = GetFirstObjectNodeByName(getDocument().getFirstChild(),"CR_PROCESS", "SKIP");
    Node roleAttrNode = GetFirstAttributeNodeByName(processNode.getFirstChild(),"INTEGRATION_ROLE","CR_PROCESS");
    if ( null == roleAttrNode )
    {
      return CrProcessSecurity.DEFAULT_INTEGRATION_ROLE;
    }

    value = GetAttributeNodeValue(roleAttrNode);
    if (value == null)
    {
      return "";
    }
    else
    {
      return value;
    }
  }

  /**
   * Returns the value cached by LoadCRProcess. With debug logging on, it looks the role up again
   * and logs true when the fresh value is null or differs.
   */
  public synchronized String getProcessAdminRole()
  {

    if (log.isDebugEnabled())
    {
        String compareAdminRole = lookUpProcessAdminRole();
        boolean isTheSame = (compareAdminRole == null || !compareAdminRole.equals(processAdminRole));
        log.debug("CrProcesssSecurity.getProcessAdminRole(): Cached and looked-up value differ = " + isTheSame);
    }

    return processAdminRole;
  }

  /**
   * Seek for the node defining the admin role to the CR process, taking
   * it from the current version of the CR process, if any, and return
   * the name that it holds.
   * @return The name of the admin role of the current CR process, or
   * {@code null} if there is no document or no such node.
   */
  private synchronized String lookUpProcessAdminRole()
  {
    // Only a direct ADMIN_ROLE child of the document's first node is considered.
    final Document doc = getDocument() ;
    if (null == doc)
      return null ;
    final Node rootNode = doc.getFirstChild() ;
    final Element adminRoleElt = XmlMgrBase.getChildElementByTagName(rootNode, "ADMIN_ROLE") ;
    if (null == adminRoleElt)
      return null ;
    return getElementValue(adminRoleElt, true) ;
  }

  /**
   * Reads the package name of the installed document through a new CrProcessMgr; null without a
   * document.
   */
  public synchronized String getInstalledProcessName()
  {
      final Document doc = getDocument() ;
      if (null == doc)
          return null ;
      final CrProcessMgr procMgr = new CrProcessMgr() ;
      return procMgr.getPackageName(doc) ;
  }

  /**
   * A missing INTEGRATION_ACTIVE gives DEFAULT_INTEGRATION_ACTIVE. A present attribute is active
   * only when it reads "true" in any case, so "" or "yes" give false.
   */
  public boolean getIntegrationActive()
  {
    boolean active = false;
    String value;

    Node processNode = GetFirstObjectNodeByName(getDocument().getFirstChild(),"CR_PROCESS", "SKIP");
    Node activeAttrNode = GetFirstAttributeNodeByName(processNode.getFirstChild(),"INTEGRATION_ACTIVE","CR_PROCESS");
    if ( null == activeAttrNode )
    {
      return CrProcessSecurity.DEFAULT_INTEGRATION_ACTIVE;
    }

    value = GetAttributeNodeValue(activeAttrNode);
    if ((value != null) && (value.length() > 0))
    {
      if (value.equalsIgnoreCase("true")) active = true;
    }
    return active;
  }

  // Class Helper Methods
  // ---------------------------------------------------------------------------
  private void removeNonFormAttributes(Hashtable req, Hashtable opt, Hashtable ro, FormData formData)
  {
    // Removes every form attribute that none of the transition lists names, keeping crstatus.
    Enumeration enumAttrs = formData.enumKeys();
    while (enumAttrs.hasMoreElements())
    {
      String name = (String) enumAttrs.nextElement();

      // Check for crstatus
      //
      if (name.equals("crstatus")) continue;

      if (req.containsKey(name)) continue;
      if (opt.containsKey(name)) continue;
      if (ro.containsKey(name)) continue;

      // No such attribute in the form.
      //
      formData.removeAttribute(name);
    }

    return;
  }

  /**
   * Ensure that all required attributes are non-empty, either in the form data
   * or, when given, in the database data, and apply the default values of the
   * read-only attributes to the form data.
   *
   * @param requiredAttrs
   * @param readOnlyAttrs
   * @param formData
   * @param inBd is the FormData value retrieved from the database, might be null,
   * in which case only the form data is checked for the required attributes.
   * @throws MissingRequiredFieldException if some required attribute is either missing
   * or empty in both the received form data and the database data.
   */
  private void enforceAttributeSecurity(Hashtable requiredAttrs,
                                        Hashtable readOnlyAttrs, FormData formData, FormData inBd)
        throws MissingRequiredFieldException
  {
      // Required check: a form value that is blank after trimming falls back to inBd, where only
      // an empty value fails, so a form value "  " with a stored value " " passes. Read-only
      // defaults: with a non-empty default, an absent attribute is added and a present one is
      // overwritten; an empty default changes nothing.
      for ( Object attName: requiredAttrs.keySet() )
      {
        String attrName = (String) attName;

        FormAttribute frmAtt = formData.getAttribute(attrName);
        if (frmAtt == null || !(frmAtt.getValue().trim().length() != 0) )
        {
          // The attribute is not available in the form data, or it is empty.
          // Try the database data instead.
          if ( inBd != null )
          {
            frmAtt = inBd.getAttribute(attrName);
            if ( frmAtt == null || !(frmAtt.getValue().length() != 0) )
              throw new MissingRequiredFieldException(PTUtility.getStringProvider().getResourceString("missingRequiredAttributeX", attrName), attrName) ;
          }
          else
          {
            throw new MissingRequiredFieldException(PTUtility.getStringProvider().getResourceString("missingRequiredAttributeX", attrName), attrName);
          }
        }
      }

      // add readonly attributes
      for ( Object attName: readOnlyAttrs.keySet() )
      {
        String attrName = (String) attName;
        String value = (String) readOnlyAttrs.get(attrName);

        // Added as a submitted attribute only when there is a default to give it.
        if (!formData.hasAttribute(attrName)) // is not a submit form
        {
          FormAttribute frmAtt = new FormAttribute(attrName, true);
          if (value.length() > 0)
          {
            frmAtt.setValue(value);
            formData.addAttribute(frmAtt);
          }
        }
        else // set values to default.
        {
          if (value.length() > 0)
          {
            formData.getAttribute(attrName).setValue(value);
          }
        }
      }
  }

  /**
   * Adds the read-only _USER_DISPLAYNAME attribute resolved through LdapCacheService.
   */
  private void forceInUserDisplayName(FormData data, String userLogin)
  {
    String userDisplayName = LdapCacheService.getUserDisplayName(userLogin);
    FormAttribute fullNameAttr = new FormAttribute("_USER_DISPLAYNAME", userDisplayName, false);
    fullNameAttr.setReadOnly();
    data.addAttribute(fullNameAttr);
  }

  /**
  * Add the attributes used in the CR ACL to the FormData object, when CR ACL
  * security is enabled, skipping those that have no attribute entry.
  *
  * @param  formData the FormData to complete
  */
  public static void forceInGroupSecurityAttributes(FormData formData)
  {
    // Does nothing unless CR ACL security is enabled; ACL attributes already in the form are left
    // as they are.
    if ( !PTUtility.getSystemData().getCrAclSecuritySetting() ) return;

    CrAclParser aclParser = CrAclParser.getInstance();

    // Add all attributes found in CR ACL
    ArrayList toBeAdded = new ArrayList(aclParser.getAclAttributes());

    for (int i = 0; i < toBeAdded.size(); i++)
    {
      String name = (String)toBeAdded.get(i);

      if ( !formData.hasAttribute(name) )
      {
        FormAttribute formAttr = new FormAttribute(name, false, true);
        // Attributes without an attribute entry are logged and not added.
        if (formAttr.getAttributeEntry() == null)
          log.info("CR ACL contains an attribute '" + name + "' that is not defined in the current lifecycle.");
        else
          formData.addAttribute(formAttr);
      }
    }
  }

  /**
   * Add crstatus with the given state when the FormData has no crstatus.
   */
  private void forceInCRStatus(FormData formData, String state) {
    // An existing crstatus, even a blank one, is kept.
    if (!formData.hasAttribute("crstatus")) {
     FormAttribute state_attr = new FormAttribute("crstatus", true);
     state_attr.setValue(state);
     formData.addAttribute(state_attr);
    }
 }

  /**
   * Keeps submitted source attributes and CVID_LIST, renamed to COMPVER_ARR, and drops pseudo
   * attributes. The source name set is rebuilt for each parameter.
   */
  private FormData gatherAttributesFromRequest(RequestParameters params)
  {
    FormData formData = new FormData();
    for (Enumeration enume = params.getParameterNames(); enume.hasMoreElements();)
    {
      String name = (String) enume.nextElement();
      String value = params.getParameter(name);

      if (PTUtility.isPseudoAttribute(name)) continue; // we do not set these attributes

      if (name.equals("CVID_LIST"))
      {
        String cvid_list = params.getParameter(name);
        FormAttribute formAttr = new FormAttribute("COMPVER_ARR", cvid_list, true);
        formData.addAttribute(formAttr);
      }
      else
      {
        // The UI sends both 'true' and 'false'; skip the 'false' case.
        if (name.equals("_CREATE_TASK") && value.equalsIgnoreCase("false"))
          continue;

        if (getSourceAttributeNames().contains(name))
        {
          FormAttribute formAttr = new FormAttribute(name, true);
          formAttr.setValue(value);
          formData.addAttribute(formAttr);
        }
      }
    }

    return formData;
  }

  /**
   * Walks the csapi_cobject_data entries, each of which must have children, and adds entries that
   * are source attributes flagged as modified. crstatus is added from its value even when not
   * flagged, and a crstatus entry without a value fails with code 4.
   */
  public FormData gatherAttributesFromAPI(Node request_node) throws CsApiException
  {
    Node node;

    // No entry at all fails with code 1.
    node = GetFirstObjectNodeByName(request_node.getFirstChild(), "csapi_cobject_data", "csapi_request_data");
    if (node == null) {
      log.info("CSAPI_REQUEST_DATA:CSAPI_COBJECT_DATA is Invalid");
      throw new CsApiException("CSAPI_REQUEST_DATA:CSAPI_COBJECT_DATA is Invalid", 1);
    }

    FormData formData = new FormData();
    HashSet<String> srcAttrs = getSourceAttributeNames();
    while (node != null) {
      if  (!node.hasChildNodes()) {
        log.info("CSAPI_COBJECT_DATA is Invalid");
        throw new CsApiException("CSAPI_COBJECT_DATA is Invalid", 1);
      }

      String name = GetAttributeNodeValue(GetFirstAttributeNodeByName(node.getFirstChild(), "csapi_cobject_data_name",
                                          "csapi_cobject_data"));
      String is_modified = GetAttributeNodeValue(GetFirstAttributeNodeByName(node.getFirstChild(),
                                                 "csapi_cobject_data_is_modified", "csapi_cobject_data"));

      if (PTUtility.isPseudoAttribute(name)) {
        // do not add pseudo attributes to formData
      }
      else if (!srcAttrs.contains(name)) {
        // Ignore attributes that are not source attributes
      }
      else { // add attributes to formData
        if (is_modified.equalsIgnoreCase("true")) {
          String value = GetAttributeNodeValue(GetFirstAttributeNodeByName(node.getFirstChild(),
                                               "csapi_cobject_data_value", "csapi_cobject_data"));
          if (value == null)value = "";

          FormAttribute formAttr = new FormAttribute(name, value, true, true);
          formData.addAttribute(formAttr);
        }

        // Runs after the modified branch, so a modified crstatus is not added twice.
        if (name.equals("crstatus") && !formData.hasAttribute("crstatus")) {
          String toState_Name = GetAttributeNodeValue(GetFirstAttributeNodeByName(node.getFirstChild(),
                                                      "csapi_cobject_data_value", "csapi_cobject_data"));
          if (toState_Name == null) {
            log.info("Failed to collect CR data: " + "crstatus");
            throw new CsApiException("CrProcessSecurity: gatherAttributesFromAPI: Failed to collect CR data: " +
                                     "crstatus", 4);
          }
          else {
            FormAttribute formAttr = new FormAttribute(name, toState_Name, true, true);
            formData.addAttribute(formAttr);
          }
        }
      }
      node = GetNextObjectNodeByName(node, "csapi_cobject_data");
    }
    return formData;
  }

  /***************************************************************************
   * Public required Transition field methods
   **************************************************************************/


  private void setRequiredAttributesNodeList()
  {
    // Caches the ATTRIBUTE lists used by isRequiredAttribute. The last list takes every element
    // named exactly REQ_FIELD in the document, from all states and transitions; role-prefixed
    // elements such as "Dev_REQ_FIELD" have other names and are not included.
    crProcessReqAttribs = XmlMgrBase.getChildElementsByTagName(XmlMgrBase.getElementByTagName(getDocument(), "CR_PROCESS_REQ_FIELD"), "ATTRIBUTE");
    crLifecycleReqAttribs = XmlMgrBase.getChildElementsByTagName(XmlMgrBase.getElementByTagName(getDocument(), "LIFE_CYCLE_REQ_FIELD"), "ATTRIBUTE");
    crStateTransReqAttribs = getDocument().getElementsByTagName("REQ_FIELD");
  }

  /**
   * True when any CR process, lifecycle, state or transition required list names the attribute. It
   * needs setRequiredAttributesNodeList to have run, which LoadCRProcess does.
   */
  public boolean isRequiredAttribute(String attribute)
  {

    for (int i = 0; i < crProcessReqAttribs.getLength(); i++)
    {
      if (attribute.equals(XmlMgrBase.getChildElementValue(crProcessReqAttribs.item(i), "NAME")))
        return true;
    }

    for (int i = 0; i < crLifecycleReqAttribs.getLength(); i++)
    {
      if (attribute.equals(XmlMgrBase.getChildElementValue(crLifecycleReqAttribs.item(i), "NAME")))
        return true;
    }

    for (int i = 0; i < crStateTransReqAttribs.getLength(); i++)
    {
      NodeList attrNodesList = XmlMgrBase.getChildElementsByTagName(crStateTransReqAttribs.item(i), "ATTRIBUTE");
      for (int j = 0; j < attrNodesList.getLength(); j++)
      {
        if (attribute.equals(XmlMgrBase.getChildElementValue(attrNodesList.item(j), "NAME")))
          return true;
      }
    }

    return false;
  }

  /**
   * The Boolean of the value is true only for "true" in any case, so "yes" or "1" turn the flag
   * off. An empty or missing value leaves the flag unchanged.
   */
  private void setApplyReqAttrInBulkTransition(Document doc)
  {
    String val;
    Node root_node = GetFirstObjectNodeByName(doc.getFirstChild(), "CR_PROCESS", "SKIP");
    if (root_node == null)
      log.info("CR_PROCESS is Invalid");
    val = getNodeAttribute(root_node, "DIALOGLESS_TRANSITIONS_USE_SHOW_DIALOG", "CR_PROCESS");
    if (val != null && val.length() > 0)
      applyReqAttrsInDialoglessTransition = (new Boolean(val)).booleanValue();
    return;
  }
}
