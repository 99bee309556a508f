/*
 * Builds a change-request process definition from an XML stream and returns it as a CrProcessImpl.
 * loadProcess parses the stream and reads the root element's children: attribute definitions, web
 * roles, lifecycles, the admin role and a few named tags. Web roles are read before lifecycles
 * because each transition looks for field elements whose tag names begin with a role name. Most
 * bad items (a role, attribute, lifecycle, state, transition or field entry) raise
 * MalformedProcessException inside their own extractor, which logs a warning and drops that item.
 * A missing required top-level tag, or a missing lifecycle ADMIN_ROLE, throws an unchecked
 * ProcessException that ends the whole load.
 */
package com.torlavex.cs.lifecycle;

import com.torlavex.cs.XmlException;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.process.MalformedProcessException;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Has no instance fields and every helper is static, so each loadProcess call builds its result
 * only from the stream it is given.
 */
public class XmlProcessLoader implements ProcessLoader {

	public static final String SCCS_ID = "@(#) %full_filespec: XmlProcessLoader.java,33:java:W#1 %";
	
	/**
	 * Shared static logger: warnings for items dropped as malformed, and debug lines for optional
	 * elements that are absent.
	 */
	private static final Logger log = Logger.getLogger(XmlProcessLoader.class);

	/**
	 * Later steps depend on earlier ones only in that the role list feeds extractLifecycles.
	 * ADMIN_ROLE, NAME and CRPROC_ID are checked after the lifecycles, so lifecycle warnings are
	 * logged before a missing required tag aborts the load.
	 */
	@Override
	public CrProcess loadProcess(InputStream in) throws IOException {

		Document xmlDocument;
		try {
			xmlDocument = XmlMgrBase.loadDocument(in);
		}
		catch (XmlException e) {
			// loadProcess may only throw IOException as a checked exception, so the parser failure
			// is wrapped and kept as the cause.
			throw newChainedIoException(e);
		}
		// The document element is taken as the root. A document with no root element is reported
		// as malformed.
		Node rootElement = xmlDocument.getDocumentElement();
		if (null == rootElement) {
			// A missing root is reported as an IOException with a localized message, not as a
			// ProcessException like the other required parts.
			throw new IOException(PTUtility.getStringProvider().getResourceString("malformedProcessFile"));
		}

		// Definitions come from SOURCE_ATTRIBUTES under the root. The result is an empty list when
		// that element is absent, and entries that fail to parse are skipped.
		List definedAttributes = extractAttributeDefinitions(rootElement);

		// These attributes come from system configuration, not from the XML, and are handed to the
		// process next to the ones defined in the file.
		Collection globalAttributes = PTUtility.getSystemData().getCfgDefinedAttributes().values();

		// Must run before extractLifecycles, which takes this list to find role-specific forms on
		// each transition.
		List roles = extractWebRoles(rootElement);

		List lifecycles = extractLifecycles(rootElement, roles);

		// A missing ADMIN_ROLE throws an unchecked ProcessException, so the load fails instead of
		// skipping anything.
		String adminRole = extractAdminRole(rootElement);
		
		// Both values are optional, and an absent or empty element yields null for either one.
		String crTypeAttribute = extractCrTypeAttribute(rootElement);
		String readSecurityAttribute = extractReadSecurityAttribute(rootElement);
		// NAME and CRPROC_ID are required in the same way as ADMIN_ROLE.
		String processName = extractRequiredTag(rootElement, "NAME");
		String processId = extractRequiredTag(rootElement, "CRPROC_ID");

		// The constructor takes the collections and the admin role, and the four scalar values are
		// applied afterwards through setters.
		CrProcessImpl returnProcess = new CrProcessImpl(
			adminRole,
			definedAttributes,
			globalAttributes,
			lifecycles,
			roles);
			
		returnProcess.setCRTypeAttribute(crTypeAttribute);
		returnProcess.setReadSecurityAttribute(readSecurityAttribute);
		returnProcess.setProcessName(processName);
		returnProcess.setProcessId(processId);
		
		return returnProcess;
	}

	/**
	 * The new IOException carries no message of its own, so the cause holds the only detail about
	 * what failed.
	 */
	private static IOException newChainedIoException(Throwable chainedException) {
		IOException newException = new IOException();
		newException.initCause(chainedException);
		return newException;
	}
	
	/**
	 * Returns the CR_TYPE_ATTRIBUTE specified in the XML.  The value &quot;&quot;
	 * will be mapped to null.
	 */
	private static String extractCrTypeAttribute(Node parentNode) {
		String rawName = readOptionalChildValue(
			parentNode, 
			"CR_TYPE_ATTRIBUTE");
		// A missing element and an empty one both end as null, so callers cannot tell the two
		// apart.
		if (rawName != null && rawName.length() == 0) {
			return null;
		}

		return rawName;
	}
	
	/**
	 * Returns the READ_SECURITY_ATTRIBUTE specified in the XML.  The value &quot;&quot;
	 * will be mapped to null.
	 */
	private static String extractReadSecurityAttribute(Node parentNode) {
		String rawName = readOptionalChildValue(
			parentNode, 
			"READ_SECURITY_ATTRIBUTE");
		// Same mapping as for the CR type attribute: an empty string is returned as null.
		if (rawName != null && rawName.length() == 0) {
			return null;
		}

		return rawName;
	}

	/**
	 * Returns the child element's value, or null when the element is absent. The debug line is
	 * written only in that absent case.
	 */
	private static String readOptionalChildValue(
		Node parentNode, 
		String tagName) {
			
		String returnString = XmlMgrBase.getChildElementValue(
			parentNode, 
			tagName);

		// The isDebugEnabled check keeps the message string from being built when debug logging is
		// off.
		if (returnString == null && log.isDebugEnabled()) {
			log.debug("Skipped missing but optional process XML element "+parentNode.getNodeName()+"/"+tagName);
		}

		return returnString;
	}

	/**
	 * Unlike the optional read, a null value throws a checked MalformedProcessException naming the
	 * tag. An empty string counts as present and is returned.
	 */
	private static String readRequiredChildValue(
		Node parentNode,
		String tagName) throws MalformedProcessException {
		
		String returnString = XmlMgrBase.getChildElementValue(
			parentNode,
			tagName);
		if (null == returnString) {
			throw new MalformedProcessException(
				PTUtility.getStringProvider().getResourceString("malformedProcessMissingElementX", tagName));
		}

		return returnString;
	}

	/**
	 * The checked exception becomes an unchecked ProcessException with a "missing required"
	 * message, and the original is kept as the cause. That lets loadProcess call this without a
	 * throws clause.
	 */
	private static String extractAdminRole(Node lifecycle) {

		try {
			return readRequiredChildValue(lifecycle, "ADMIN_ROLE");
		}
		catch (MalformedProcessException e) {
			throw new ProcessException(
				PTUtility.getStringProvider().getResourceString("malformedProcessMissingRequiredX", "ADMIN_ROLE"),
				e);
		}
	}
	
	/**
	 * Same conversion as extractAdminRole, for any tag name. Called from extractLifecycle, a
	 * missing tag there also escapes that method's MalformedProcessException catch and aborts the
	 * load.
	 */
	private static String extractRequiredTag(Node lifecycle, String tagName) {
		try {
			return readRequiredChildValue(lifecycle, tagName);
		}
		catch (MalformedProcessException e) {
			throw new ProcessException(
				PTUtility.getStringProvider().getResourceString("malformedProcessMissingRequiredX", tagName),
				e);
		}
	}

	/**
	 * Without a WEB_ROLES element the result is an immutable empty list. Otherwise each ROLE child
	 * with a NAME becomes a WebRole, in document order, and duplicate names are kept.
	 */
	private static List<WebRole> extractWebRoles(Node lifecycle) {

		Element webroles = XmlMgrBase.getChildElementByTagName(lifecycle, "WEB_ROLES");

		if (null == webroles) {
			return Collections.emptyList();
		}

		final NodeList roleNodeList = XmlMgrBase.getChildElementsByTagName(webroles, "ROLE");

		final int numRoles = roleNodeList.getLength();

		// Sized to the node count. The final size is smaller when roles without a NAME are
		// skipped.
		final List roles = new ArrayList(numRoles);

		for (int roleCtr = 0; roleCtr < numRoles; ++roleCtr) {
			try {
				roles.add(extractWebRole(roleNodeList.item(roleCtr)));
			}
			catch (MalformedProcessException e) {
				// Only the message is logged and the role is dropped, so later roles are still
				// read.
				log.warn(e.getMessage());
			}
		}

		return roles;
	}

	/**
	 * The NAME child element is required, but its value is read without the optional flag used
	 * elsewhere.
	 */
	private static WebRole extractWebRole(Node roleNode) throws MalformedProcessException {

		Element nameElement = XmlMgrBase.getChildElementByTagName(roleNode, "NAME");

		if (nameElement == null) {
			throw new MalformedProcessException(
				PTUtility.getStringProvider().getResourceString("malformedLifecycleDefMissingName"));
		}

		final String roleName = XmlMgrBase.getElementValue(nameElement);

		return new WebRole(roleName);
	}

	/**
	 * Same loop shape as extractWebRoles: an absent SOURCE_ATTRIBUTES gives an empty list, and an
	 * ATTRIBUTE that throws MalformedProcessException is logged and left out.
	 */
	private static List<AttributeDefinition> extractAttributeDefinitions(Node lifeCycleNode) {

		Element sourceAttributesElement = XmlMgrBase.getChildElementByTagName(lifeCycleNode, "SOURCE_ATTRIBUTES");
		if (sourceAttributesElement == null) {
			return Collections.emptyList();
		}
		
		final NodeList attributeNodeList = XmlMgrBase.getChildElementsByTagName(sourceAttributesElement, "ATTRIBUTE");
		
		final int numAttributes = attributeNodeList.getLength();
		final List extractedAttributes = new ArrayList(numAttributes);
		
		for (int attributeCounter = 0; attributeCounter < numAttributes; ++attributeCounter) {

			try {
				extractedAttributes.add(extractAttributeDefinition(attributeNodeList.item(attributeCounter)));
			}
			catch (MalformedProcessException e) {
				log.warn(e.getMessage());
			}
		}

		return extractedAttributes;
	}

	/**
	 * Reads every LIFE_CYCLE child of the root. Only MalformedProcessException is caught here. A
	 * ProcessException from a missing lifecycle ADMIN_ROLE, or an exception thrown while reading a
	 * state, passes through.
	 */
	private static List<Lifecycle> extractLifecycles(Node lifeCycleNode, List<WebRole> roles) {

		final NodeList lifecycleNodeList = XmlMgrBase.getChildElementsByTagName(lifeCycleNode, "LIFE_CYCLE");

		final int numLifecycles = lifecycleNodeList.getLength();

		final List lifecycles = new ArrayList(numLifecycles);

		for (int lifecycleCtr = 0; lifecycleCtr < numLifecycles; ++lifecycleCtr) {
			try {
				lifecycles.add(extractLifecycle(lifecycleNodeList.item(lifecycleCtr), roles));
			}
			catch (MalformedProcessException e) {
				log.warn(e.getMessage());
			}
		}

		return lifecycles;
	}

	/**
	 * NAME is checked first. Transitions, states, the required ADMIN_ROLE and the lifecycle
	 * attribute names are then read from the same node.
	 */
	private static Lifecycle extractLifecycle(Node lifeCycleNode, List<WebRole> roles) throws MalformedProcessException {

		final Element lifecycleNameElement = XmlMgrBase.getChildElementByTagName(lifeCycleNode, "NAME");

		if (lifecycleNameElement == null) {
			throw new MalformedProcessException(
				PTUtility.getStringProvider().getResourceString("malformedLifecycleDefMissingName"));
		}

		final String lifecycleName = XmlMgrBase.getElementValue(lifecycleNameElement);
		final List transitions = extractTransitions(lifeCycleNode, roles);
		final List states = extractStates(lifeCycleNode);
		final String adminRole = extractRequiredTag(lifeCycleNode, "ADMIN_ROLE");
		final List lifecycleAttributeNames = extractLifecycleAttributes(lifeCycleNode);

		return new LifecycleImpl(
			lifecycleName, 
			adminRole, 
			states,
			transitions, 
			lifecycleAttributeNames);
	}

	/**
	 * Collects the NAME of each ATTRIBUTE under LIFE_CYCLE_SOURCE_ATTRS. An ATTRIBUTE without a
	 * NAME is skipped silently apart from the debug line.
	 */
	private static List<String> extractLifecycleAttributes(Node lifeCycleNode) {

		final Element lifecycleAttributesElement = XmlMgrBase.getChildElementByTagName(lifeCycleNode, "LIFE_CYCLE_SOURCE_ATTRS");
		final NodeList lifecycleAttributeNodeList = XmlMgrBase.getChildElementsByTagName(lifecycleAttributesElement, "ATTRIBUTE");
		final List lifecycleAttributeNames = new ArrayList(lifecycleAttributeNodeList.getLength());

		for (int lcAttrCounter = 0; lcAttrCounter < lifecycleAttributeNodeList.getLength(); ++lcAttrCounter) {

			final String lcName = readOptionalChildValue(lifecycleAttributeNodeList.item(lcAttrCounter), "NAME");

			if (lcName != null) {
				lifecycleAttributeNames.add(lcName);
			}
		}
		
		return lifecycleAttributeNames;
	}

	/**
	 * Reads every STATE child, in order. States that throw MalformedProcessException are logged
	 * and dropped.
	 */
	private static List<StateDefinition> extractStates(Node lifeCycleNode) {
		final NodeList stateNodeList = XmlMgrBase.getChildElementsByTagName(lifeCycleNode, "STATE");

		final int numStates = stateNodeList.getLength();

		final List states = new ArrayList(numStates);

		for (int stateCtr = 0; stateCtr < numStates; ++stateCtr) {
			try {
				states.add(extractState(stateNodeList.item(stateCtr)));
			}
			catch (MalformedProcessException e) {
				log.warn(e.getMessage());
			}
		}

		return states;
	}

	/**
	 * NAME is read first so that the later error message can name the state.
	 */
	private static StateDefinition extractState(Node stateNode) throws MalformedProcessException {
		final Element nameElement = XmlMgrBase.getChildElementByTagName(stateNode, "NAME");

		if (nameElement == null) {
			throw new MalformedProcessException(
				PTUtility.getStringProvider().getResourceString("malformedStateMissingName"));
		}

		final String stateName = XmlMgrBase.getElementValue(nameElement);

		final Element stateLabelElement = XmlMgrBase.getChildElementByTagName(stateNode, "LABEL");
		final Element stateDescriptionElement = XmlMgrBase.getChildElementByTagName(stateNode, "DESCRIPTION");
		final Element associateElement = XmlMgrBase.getChildElementByTagName(stateNode, "ASSOCIATE_TASK");
		final Element disassociateElement = XmlMgrBase.getChildElementByTagName(stateNode, "DISASSOCIATE_TASK");
		final Element metaStateElement = XmlMgrBase.getChildElementByTagName(stateNode, "META_STATE");
		final Element statePredicateElement = XmlMgrBase.getChildElementByTagName(stateNode, "STATE_PREDICATE");
		final Element datePtFieldElement = XmlMgrBase.getChildElementByTagName(stateNode, "PT_DATE_ATTR");
		final Element userPtFieldElement = XmlMgrBase.getChildElementByTagName(stateNode, "PT_USER_ATTR");
		
		// The list from extractSecurityRoles is a new ArrayList, so the attribute and branch roles
		// are appended to it. Duplicates are kept here, unlike the HashSet used for transitions.
		final Collection rolesAllowedToEnter = extractSecurityRoles(stateNode);
		rolesAllowedToEnter.addAll(extractAttributeSecurityRoles(stateNode));
		rolesAllowedToEnter.addAll(extractBranchSecurityRoles(stateNode));
		
		// LABEL, DESCRIPTION, ASSOCIATE_TASK, DISASSOCIATE_TASK and META_STATE are all required.
		// STATE_PREDICATE, PT_DATE_ATTR and PT_USER_ATTR are not checked.
		if (stateLabelElement == null || stateDescriptionElement == null || associateElement == null
			|| disassociateElement == null || metaStateElement == null) {
			throw new MalformedProcessException(
				PTUtility.getStringProvider().getResourceString("malformedStateX", stateName));
		}

		final String stateLabel = XmlMgrBase.getElementValue(stateLabelElement, true);
		final String stateDescription = XmlMgrBase.getElementValue(stateDescriptionElement, true);
		// parseBoolean gives true only for "true" in any case. Any other text, or null, gives
		// false.
		final boolean associateOnEnterFlag = Boolean.parseBoolean(XmlMgrBase.getElementValue(associateElement, true));
		final boolean disassociateOnExitFlag = Boolean.parseBoolean(XmlMgrBase.getElementValue(disassociateElement, true));
		// The value is upper-cased before Enum.valueOf, so "closed" matches CLOSED. An unknown
		// name throws IllegalArgumentException, which nothing here catches.
		final MetaState metaState = MetaState.valueOf(XmlMgrBase.getElementValue(metaStateElement, true).toUpperCase());
		
		String statePredicate = null;
		final String datePtField = XmlMgrBase.getElementValue(datePtFieldElement, true);
		final String userPtField = XmlMgrBase.getElementValue(userPtFieldElement, true);
		
		// The predicate stays null when STATE_PREDICATE is absent.
		if (statePredicateElement != null) {
			statePredicate = XmlMgrBase.getElementValue(statePredicateElement, true);
		}

		return new StateDefinition(
			stateName,
			stateLabel,
			stateDescription,
			associateOnEnterFlag,
			disassociateOnExitFlag,
			metaState,
			rolesAllowedToEnter,
			statePredicate,
			datePtField,
			userPtField);
	}

	/**
	 * Reads every TRANSITION child in order, passing the role list on for role-specific forms.
	 * Malformed transitions are logged and dropped.
	 */
	private static List<Transition> extractTransitions(Node lifeCycleNode, List<WebRole> roles) {

		final NodeList transitionNodeList = XmlMgrBase.getChildElementsByTagName(lifeCycleNode, "TRANSITION");
		final int numTransitions = transitionNodeList.getLength();

		final List transitions = new ArrayList(numTransitions);

		for (int transitionCtr = 0; transitionCtr < numTransitions; ++transitionCtr) {
			try {

				final Node transition = transitionNodeList.item(transitionCtr);
				transitions.add(extractTransition(transition, roles));
			}
			catch (MalformedProcessException e) {
				log.warn(e.getMessage());
			}
		}

		return transitions;
	}

	/**
	 * Plain concatenation with no separator: role "Admin" and "OPT_FIELD" give the tag
	 * "AdminOPT_FIELD".
	 */
	private static String buildRoleBasedTag(WebRole role, String appendageTag) {
		return role.getName() + appendageTag;
	}
	
	/**
	 * Parse a TRANSITION node in the XML-format process.
	 */
	private static Transition extractTransition(
		final Node transitionNode, 
		final List<WebRole> roles) 
		throws MalformedProcessException {

		// Only NAME is required at this point. LABEL is looked up now but read with the optional
		// flag after the NAME check.
		final Element nameElement = XmlMgrBase.getChildElementByTagName(transitionNode, "NAME");
		final Element labelElement = XmlMgrBase.getChildElementByTagName(transitionNode, "LABEL");
		
		if (nameElement == null) {
			throw new MalformedProcessException(
				PTUtility.getStringProvider().getResourceString("malformedTransitionMissingName"));
		}

		final String transitionName = XmlMgrBase.getElementValue(nameElement);
		final String transitionLabel = XmlMgrBase.getElementValue(labelElement, true);

		final Element optionalFieldsElement = XmlMgrBase.getChildElementByTagName(transitionNode, "OPT_FIELD");
		final Element requiredFieldsElement = XmlMgrBase.getChildElementByTagName(transitionNode, "REQ_FIELD");
		final Element readonlyFieldsElement = XmlMgrBase.getChildElementByTagName(transitionNode, "READ_ONLY_FIELD");

		// Any of the three field groups may be absent, and each absent group becomes an empty
		// list. Every format is tagged with the constraint of the group it came from.
		final List optionalFormats = extractAttributeFormats(optionalFieldsElement, AttributeFormat.Constraint.OPTIONAL);
		final List requiredFormats = extractAttributeFormats(requiredFieldsElement, AttributeFormat.Constraint.REQUIRED);
		final List readOnlyFormats = extractAttributeFormats(readonlyFieldsElement, AttributeFormat.Constraint.READ_ONLY);

		final ProcessForm globalForm = new ProcessFormImpl(optionalFormats, requiredFormats, readOnlyFormats);
		// Holds an entry only for roles that define all three role-prefixed field elements.
		final Map roleBasedForms = extractRoleBasedForms(transitionNode, roles);
		// The ROLE_SECURITY names are passed on by themselves. The HashSet then merges them with
		// the attribute and branch roles, so a role listed twice appears once in the combined set.
		final List transitionRoles = extractSecurityRoles(transitionNode);
		
		final Collection allSecurityRoles = new HashSet(transitionRoles);
		allSecurityRoles.addAll(extractAttributeSecurityRoles(transitionNode));
		allSecurityRoles.addAll(extractBranchSecurityRoles(transitionNode));
			
		final Element toStateElement = XmlMgrBase.getChildElementByTagName(transitionNode, "TO_STATE");
		final Element fromStateElement = XmlMgrBase.getChildElementByTagName(transitionNode, "FROM_STATE");

		// TO_STATE and FROM_STATE must both exist and must also have non-null values, which is
		// checked next.
		if (toStateElement == null || fromStateElement == null) {
			throw new MalformedProcessException(
				PTUtility.getStringProvider().getResourceString("malformedTransitionX", transitionName));
		}

		final String transitionToStateName = XmlMgrBase.getElementValue(toStateElement, true);
		final String transitionFromStateName = XmlMgrBase.getElementValue(fromStateElement, true);
		
		if (transitionToStateName == null || transitionFromStateName == null) {
			throw new MalformedProcessException(
				PTUtility.getStringProvider().getResourceString("malformedTransitionX", transitionName));
		}
		
		final Element primaryTransitionElement = XmlMgrBase.getChildElementByTagName(transitionNode, "PRIMARY_TRANSITION");
		
		// PRIMARY_TRANSITION is required. Boolean.valueOf makes only "true", in any case, a
		// primary transition.
		if (primaryTransitionElement == null) {
			throw new MalformedProcessException(
				PTUtility.getStringProvider().getResourceString("malformedTransitionX", transitionName));
		}
		
		final boolean primaryTransition = Boolean.valueOf(XmlMgrBase.getElementValue(primaryTransitionElement, true)).booleanValue();
	
		final TransitionImpl transition = new TransitionImpl(
			transitionName,
			transitionLabel,
			transitionFromStateName,
			transitionToStateName,
			primaryTransition,
			globalForm,
			roleBasedForms,
			transitionRoles,
			allSecurityRoles);
		
		// DESCRIPTION is optional and is set after construction only when it has a value.
		final Element transDescElement = 
			XmlMgrBase.getChildElementByTagName(transitionNode, "DESCRIPTION");
		if (transDescElement != null) {
			final String desc = XmlMgrBase.getElementValue(transDescElement, true);
			if (desc != null) {
				transition.setDescription(desc);
			}
		}
		
		return transition;
	}
	
	/**
	 * Reads the ROLE child of each BRANCH_SECURITY element. Null and empty values are dropped, and
	 * duplicates are kept.
	 */
	private static List<String> extractBranchSecurityRoles(Node transitionNode) {
		
		NodeList branchSecurityElements = XmlMgrBase.getChildElementsByTagName(transitionNode, "BRANCH_SECURITY");
		List securityRoles = new ArrayList(branchSecurityElements.getLength());
		
		for (int bseCounter = 0; bseCounter < branchSecurityElements.getLength(); ++bseCounter) {
			Node bseNode = branchSecurityElements.item(bseCounter);
			String secRole = readOptionalChildValue(bseNode, "ROLE");

			if (secRole != null && secRole.isEmpty() == false) {
				securityRoles.add(secRole);
			}
		}
		
		return securityRoles;
	}

	/**
	 * Same as extractBranchSecurityRoles, but for ATTR_SECURITY elements.
	 */
	private static List<String> extractAttributeSecurityRoles(Node transitionNode) {
		
		NodeList attrSecurityElements = XmlMgrBase.getChildElementsByTagName(transitionNode, "ATTR_SECURITY");
		List securityRoles = new ArrayList(attrSecurityElements.getLength());
		
		for (int seCounter = 0; seCounter < attrSecurityElements.getLength(); ++seCounter) {
			Node roleNode = attrSecurityElements.item(seCounter);
			String secRole = readOptionalChildValue(roleNode, "ROLE");

			if (secRole != null && secRole.isEmpty() == false) {
				securityRoles.add(secRole);
			}
		}
		
		return securityRoles;
	}
	
	/**
	 * Reads the NAME child of each ROLE_SECURITY element. Only null is dropped here, so an empty
	 * name is kept, unlike in the two methods above.
	 */
	private static List<String> extractSecurityRoles(Node transitionNode) {
		
		NodeList rolesNodeList = XmlMgrBase.getChildElementsByTagName(transitionNode, "ROLE_SECURITY");
		List securityRoles = new ArrayList(rolesNodeList.getLength());
		
		for (int roleCounter = 0; roleCounter < rolesNodeList.getLength(); ++roleCounter) {
			Node roleNode = rolesNodeList.item(roleCounter);
			String secRole = readOptionalChildValue(roleNode, "NAME");

			if (secRole != null) {
				securityRoles.add(secRole);
			}
		}
		
		return securityRoles;
	}

	/**
	 * Keys are role names. For role "Admin" the transition needs AdminOPT_FIELD, AdminREQ_FIELD
	 * and AdminREAD_ONLY_FIELD all present, or that role gets no form at all.
	 */
	private static Map<String, ProcessForm> extractRoleBasedForms(Node transitionNode, List<WebRole> roles) {

		final Map roleForms = new HashMap();

		for (WebRole role: roles) {

			final Element optionalFieldsElement = XmlMgrBase.getChildElementByTagName(transitionNode, buildRoleBasedTag(role, "OPT_FIELD"));
			final Element requiredFieldsElement = XmlMgrBase.getChildElementByTagName(transitionNode, buildRoleBasedTag(role, "REQ_FIELD"));
			final Element readonlyFieldsElement = XmlMgrBase.getChildElementByTagName(transitionNode, buildRoleBasedTag(role, "READ_ONLY_FIELD"));

			if (optionalFieldsElement == null || requiredFieldsElement == null || readonlyFieldsElement == null) {
				continue;
			}

			final List optionalFormats = extractAttributeFormats(optionalFieldsElement, AttributeFormat.Constraint.OPTIONAL);
			final List requiredFormats = extractAttributeFormats(requiredFieldsElement, AttributeFormat.Constraint.REQUIRED);
			final List readOnlyFormats = extractAttributeFormats(readonlyFieldsElement, AttributeFormat.Constraint.READ_ONLY);

			roleForms.put(role.getName(), new ProcessFormImpl(optionalFormats, requiredFormats, readOnlyFormats));
		}

		return roleForms;
	}

	/**
	 * A null parent means the group is absent and gives an immutable empty list. Each ATTRIBUTE
	 * child that has a NAME becomes one format carrying the given constraint.
	 */
	private static List<AttributeFormat> extractAttributeFormats(Element parentElement, AttributeFormat.Constraint constraint) {

		if (parentElement == null) {
			return Collections.emptyList();
		}

		final NodeList attributeNodeList = XmlMgrBase.getChildElementsByTagName(parentElement, "ATTRIBUTE");

		final int numFormats = attributeNodeList.getLength();

		final List attributeFormats = new ArrayList(numFormats);

		for (int formatCtr = 0; formatCtr < numFormats; ++formatCtr) {
			try {
				attributeFormats.add(extractAttributeFormat(attributeNodeList.item(formatCtr), constraint));
			}
			catch (MalformedProcessException e) {
				log.warn(e.getMessage());
			}
		}

		return attributeFormats;
	}

	/**
	 * Requires a NAME child element and pairs its value with the constraint chosen by the caller.
	 */
	private static AttributeFormat extractAttributeFormat(Node formatNode, AttributeFormat.Constraint constraint) throws MalformedProcessException {

		final Element nameElement = XmlMgrBase.getChildElementByTagName(formatNode, "NAME");

		if (nameElement == null) {
			throw new MalformedProcessException(
				PTUtility.getStringProvider().getResourceString("malformedAttributeDefMissingName"));
		}

		final String attributeName = XmlMgrBase.getElementValue(nameElement);

		return new AttributeFormat(attributeName, constraint);
	}

	/**
	 * Public, unlike the other extractors. NAME is read in its own try block so that failures on
	 * later tags can be reported with the attribute's name.
	 */
	public static AttributeDefinition extractAttributeDefinition(Node attributeMetadataNode) throws MalformedProcessException {

		String attributeName;

		try {
			attributeName = readRequiredChildValue(attributeMetadataNode, "NAME");
		}
		catch (MalformedProcessException e) {
			throw new MalformedProcessException(
				PTUtility.getStringProvider().getResourceString("malformedAttributeDefMissingName"),
				e);
		}

		try {
			// The ten tags read here are all required, and any missing one fails the whole
			// definition.
			final String attributeType = readRequiredChildValue(attributeMetadataNode, "TYPE");
			final String webType = readRequiredChildValue(attributeMetadataNode, "WEB_TYPE");
			final String attributeAlias = readRequiredChildValue(attributeMetadataNode, "ALIAS");
			final String attributeDescription = readRequiredChildValue(attributeMetadataNode, "DESCRIPTION");
			final String dependentAttributeNamesString = readRequiredChildValue(attributeMetadataNode, "DEPENDENT_ATTRS");
			final String postTriggerType = readRequiredChildValue(attributeMetadataNode, "POST_TRIGGER");
			// The three boolean flags are true only for the text "true", compared without case.
			final boolean postModifyOnly = "true".equalsIgnoreCase(readRequiredChildValue(attributeMetadataNode, "POST_MODIFY_ONLY_TRIGGER"));
			final String postRelationTriggerType = readRequiredChildValue(attributeMetadataNode, "POST_RELATION_TRIGGER_TYPE");
			final boolean queryAttribute = "true".equalsIgnoreCase(readRequiredChildValue(attributeMetadataNode, "QUERY_ATTRIBUTE"));
			final boolean reportAttribute = "true".equalsIgnoreCase(readRequiredChildValue(attributeMetadataNode, "REPORT_ATTRIBUTE"));
			
			// The pre-triggers are optional and stay null when absent.
			final String preTriggerType = readOptionalChildValue(attributeMetadataNode, "PRE_TRIGGER");
			final String preRelationTriggerType = readOptionalChildValue(attributeMetadataNode, "PRE_RELATION_TRIGGER_TYPE");
			
			// ICON may be missing; the icon name is then null.
			final Element iconData = XmlMgrBase.getChildElementByTagName(attributeMetadataNode, "ICON");
			
			final String iconName = iconData == null ? null : 
				XmlMgrBase.getElementValue(iconData, true);
			
			// ENABLED_IN_BROWSE_QUERIES may be missing; the attribute is then enabled.
			final Element enableData = XmlMgrBase.getChildElementByTagName(attributeMetadataNode, "ENABLED_IN_BROWSE_QUERIES");
			
			final boolean enabled = 
				enableData == null ? 
					true : 
					Boolean.valueOf(XmlMgrBase.getElementValue(enableData, true)).booleanValue();
							
			// DEPENDENT_ATTRS is split on "|": "A|B" gives [A, B], "A||B" gives [A, "", B], and
			// "A|" gives [A] because split drops trailing empty strings. An empty value gives an
			// immutable empty list.
			final List dependentAttrNames =
				dependentAttributeNamesString.equals("") ? Collections.emptyList() : Arrays.asList(dependentAttributeNamesString.split("\\|"));

			return new AttributeDefinition(
				attributeName,
				attributeAlias,
				attributeType,
				webType,
				attributeDescription,
				dependentAttrNames,
				postTriggerType,
				postModifyOnly,
				postRelationTriggerType,
				queryAttribute,
				reportAttribute,
				iconName,
				enabled,
				false,
				preTriggerType,
				preRelationTriggerType);
		}
		catch (MalformedProcessException e) {
			// Rewraps any missing-tag failure with the attribute's name and keeps the original
			// exception as the cause.
			throw new MalformedProcessException(
				PTUtility.getStringProvider().getResourceString("malformedAttributeDefX", attributeName),
				e);
		}
	}
}
