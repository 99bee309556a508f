/*
 * Builds OSLC resource shapes that describe change-request properties for a process: a
 * query-results shape, the full change-request shape, and the shape for submitting into a given
 * state. Each public builder walks attribute definitions taken from the CrProcess and drops
 * transition date and user attributes, plus other attributes that depend on the builder. It then
 * hands each remaining definition to property(), which picks a specialised builder from the
 * attribute's type and web type. Every specialised builder starts from constructProp, which
 * derives the name and definition URI and copies title, description, read-only and hidden flags.
 * Each shape creates one ListboxValues and shares it across all listbox lookups in that shape.
 */
package com.torlavex.cs.rest.controller;

import com.ibm.rational.oslc2.resources.AllowedValues;
import com.ibm.rational.oslc2.resources.PropertyResource;
import com.ibm.rational.oslc2.utils.RestProperty;
import com.torlavex.cm.annotations.Version;
import com.torlavex.cs.config.ListboxValues;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.lifecycle.AttributeFormat;
import com.torlavex.cs.lifecycle.CrProcess;
import com.torlavex.cs.lifecycle.ProcessForm;
import com.torlavex.cs.lifecycle.StateDefinition;
import com.torlavex.cs.lifecycle.Transition;
import com.torlavex.cs.rest.PropertyExpander2;
import com.torlavex.cs.rest.PropertySifter;
import com.torlavex.cs.rest.RenameProperties;
import com.torlavex.cs.rest.view.RestUrls;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.NameValueBean;
import com.torlavex.cs.util.PTUtility;

import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

@Version("%full_filespec: ShapeService.java,7:java:W#1 %")
public class ShapeService {
	/**
	 * Local name of the query-results member property; it is also appended to the change namespace
	 * to form that property's URI.
	 */
	private final static String MEMBER_PROPERTY
		= "changeRequest";
	private final static String CHANGE_SET_URI
		= "http://open-services.net/ns/scm#ChangeSet";
	private final static String TEST_SCRIPT_URI
		= "http://open-services.net/ns/qm#TestScript";
	private final static String TEST_PLAN_URI
		= "http://open-services.net/ns/qm#TestPlan";
	private final static String TEST_EXECUTION_RECORD_URI
		= "http://open-services.net/ns/qm#TestExecutionRecord";
	private final static String TEST_RESULT_URI
		= "http://open-services.net/ns/qm#TestResult";
	private final static String TEST_CASE_URI
		= "http://open-services.net/ns/qm#TestCase";
	private final static String REQUIREMENT_URI
		= "http://open-services.net/ns/rm#Requirement";

	/**
	 * Used only by definitionUrl, to warn about names whose prefix it does not recognise.
	 */
	private static final Logger log
		= Logger.getLogger(ShapeService.class);

	/**
	 * Maps an attribute type name to an OSLC value type, e.g. both "date" and "time" give
	 * DateTime; typeForAttribute treats any type not listed here as String.
	 */
	private static final Map<String,PropertyResource.ValueType> TYPES_TO_VALUE_TYPES;
	/**
	 * Maps a prefixed OSLC CM link name to the resource type its targets must have; names not
	 * found here get no range at all.
	 */
	private static final Map<String,String> LINKS_TO_RANGES;

	static {
		TYPES_TO_VALUE_TYPES = Generic.hashMap();
		TYPES_TO_VALUE_TYPES.put("string",  PropertyResource.ValueType.String);
		TYPES_TO_VALUE_TYPES.put("text",    PropertyResource.ValueType.String);
		TYPES_TO_VALUE_TYPES.put("uptext",  PropertyResource.ValueType.String);
		TYPES_TO_VALUE_TYPES.put("date",    PropertyResource.ValueType.DateTime);
		TYPES_TO_VALUE_TYPES.put("time",    PropertyResource.ValueType.DateTime);
		TYPES_TO_VALUE_TYPES.put("boolean", PropertyResource.ValueType.Boolean);
		TYPES_TO_VALUE_TYPES.put("int",     PropertyResource.ValueType.Integer);
		TYPES_TO_VALUE_TYPES.put("float",   PropertyResource.ValueType.Float);

		// Arguments are read as alternating key and value, so each link name is directly followed
		// by its range.
		LINKS_TO_RANGES = Generic.hashMap(
			"oslc_cm:relatedChangeRequest",      "http://open-services.net/ns/cm#ChangeRequest",
			"oslc_cm:affectsPlanItem",           "http://open-services.net/ns/cm#ChangeRequest",
			"oslc_cm:affectedByDefect",          "http://open-services.net/ns/cm#ChangeRequest",
			"oslc_cm:tracksRequirement",         "http://open-services.net/ns/rm#Requirement",
			"oslc_cm:implementsRequirement",     "http://open-services.net/ns/rm#Requirement",
			"oslc_cm:affectsRequirement",        "http://open-services.net/ns/rm#Requirement",
			"oslc_cm:testedByTestCase",          "http://open-services.net/ns/qm#TestCase",
			"oslc_cm:affectsTestResult",         "http://open-services.net/ns/qm#TestResult",
			"oslc_cm:blocksTestExecutionRecord", "http://open-services.net/ns/qm#TestExecutionRecord",
			"oslc_cm:relatedTestExecutionRecord","http://open-services.net/ns/qm#TestExecutionRecord",
			"oslc_cm:relatedTestCase",           "http://open-services.net/ns/qm#TestCase",
			"oslc_cm:relatedTestPlan",           "http://open-services.net/ns/qm#TestPlan",
			"oslc_cm:relatedTestScript",         "http://open-services.net/ns/qm#TestScript",
			"oslc_cm:tracksChangeSet",           "http://open-services.net/ns/scm#ChangeSet"
		);
	}

	/**
	 * The results shape has a single member property, "changeRequest", holding one or more
	 * change-request resources. Its value shape is the complete shape from shapeForChangeRequest,
	 * so building this shape also builds the full change-request shape.
	 */
	public RestCrQueryResultsShape shapeForChangeRequestQueryResults(final UserInfo userInfo,
	                                                                 final CrProcess process) {
		final RestCrQueryResultsShape shape = new RestCrQueryResultsShape(
			RestUrls.forShapeOfChangeRequestQueryResults(userInfo.getContextDatabase(),
			                                             userInfo.getRole()).toString()
		);

		final PropertyResource mbr
			= new PropertyResource(
			MEMBER_PROPERTY,
			"http://jazz.net/ns/cm/2.0/change#" + MEMBER_PROPERTY,
			PropertyResource.ValueType.Resource,
			PropertyResource.Occurrence.OneOrMany);

		mbr.setMemberProperty(true);
		mbr.setRange("http://open-services.net/ns/cm#ChangeRequest");
		mbr.setValueShape(
			shapeForChangeRequest(userInfo,
				                  process));
		shape.addProperty(mbr);

		return shape;
	}

	/**
	 * Gathers the transition-date and transition-user attribute names of every state; a state
	 * without one contributes nothing for it, and a name shared by several states appears once.
	 * Both shape builders use the result to leave these attributes out.
	 */
	private final Set<String> getTransitionAttribute( CrProcess process ) {
		final Set<String>  transitionAttribute = Generic.hashSet();
		for (StateDefinition stateDef : process.getAllStateDefs()) {
			final String transitionDateAttribute = stateDef.getTransitionDateAttribute();
			if( transitionDateAttribute != null ) {
				transitionAttribute.add( transitionDateAttribute );
			}
			final String transitionUserAttribute = stateDef.getTransitionUserAttribute();
			if( transitionUserAttribute != null ) {
				transitionAttribute.add( transitionUserAttribute );
			}
		}
		return transitionAttribute;
	}

	/**
	 * Keeps the text after the last colon, or the whole name when there is none; e.g.
	 * "oslc_cm:closed" gives "closed" and "a:b:c" gives "c".
	 */
	private static String stripPrefix(String name) {
		int sep = name.lastIndexOf(":");
		return sep == -1 ? name : name.substring(sep + 1);
	}

	/**
	 * Adds properties in four passes: process attributes under their own names, then OSLC CM
	 * attribute names and OSLC CM link names (each mapped to a local attribute name to find its
	 * definition), then fixed boolean state predicates. Every property here is AtMostOne except
	 * the predicates, and link or relationship builders override that occurrence.
	 */
	public ChangeRequestShape shapeForChangeRequest(final UserInfo userInfo,
	                                                final CrProcess process ) {
		final ChangeRequestShape shape
			= new ChangeRequestShape(RestUrls.forShapeOfChangeRequest(
				userInfo.getContextDatabase(), userInfo.getRole()).toString()
			);
		// One instance serves every listbox lookup made while building this shape.
		final ListboxValues lv = new ListboxValues();
		// Computed once, because every skipOnShow call in the loops below consults it.
		final Set<String> transitionAttribute = getTransitionAttribute(process);

		//
		//  Process standard attributes
		//
		for( AttributeDefinition attrDef : process.getAttributeDefs() ) {
			//
			//  Don't bother with transition attributes, or private attributes
			//
			if( PropertySifter.isPrivateAttribute( attrDef.getName(), process) ||
			    skipOnShow( attrDef, transitionAttribute ) ) {
				// Private attributes are filtered only in this pass; the OSLC-name passes below
				// check transition attributes only.
				continue;
			}
			final PropertyResource prop = property( userInfo,
			                                        attrDef.getName(),
			                                        attrDef,
			                                        lv,
			                                        PropertyResource.Occurrence.AtMostOne );
			// property() returns null for relationship attributes whose name starts with "has_",
			// and those are left out of the shape.
			if( prop == null ) {
				continue;
			}
			shape.addProperty( prop );
		}

		//
		//  Process changeapi attribute names
		//
		for(String attrName : PropertyExpander2.OSLC_CM_ATTRIBUTES ) {
			// The definition is found under the local name, but the property keeps the OSLC name,
			// so its URI comes from the OSLC prefix; e.g. a name like "dcterms:title" lands in the
			// Dublin Core terms namespace.
			final AttributeDefinition attrDef = process.getAttributeDef(RenameProperties.V2.toSynergy(attrName));
			//
			//  Don't bother with transition attributes
			//
			if( skipOnShow( attrDef, transitionAttribute ) ) {
				continue;
			}
			final PropertyResource prop = property( userInfo,
			                                        attrName,
			                                        attrDef,
			                                        lv,
			                                        PropertyResource.Occurrence.AtMostOne );
			if( prop == null ) {
				continue;
			}
			shape.addProperty( prop );
		}

		//
		//  Process changeapi link names
		//
		for(String linkName : PropertyExpander2.OSLC_CM_LINKS) {
			// A definition whose web type is OSLC_LINK goes to linkProperty, which uses ZeroOrMany
			// whatever occurrence is passed here.
			final AttributeDefinition linkDef = process.getAttributeDef(RenameProperties.V2.toSynergy(linkName));
			//
			//  Don't bother with transition attributes
			//
			if( skipOnShow( linkDef, transitionAttribute ) ) {
				continue;
			}
			final PropertyResource prop = property( userInfo,
			                                        linkName,
			                                        linkDef,
			                                        lv,
			                                        PropertyResource.Occurrence.AtMostOne );
			if( prop == null ) {
				continue;
			}
			shape.addProperty( prop );
		}

		//
		//  State predicates
		//
		for(String predicate : PropertyExpander2.OSLC_CM_STATE_PREDICATES) {
			// Predicates need no attribute definition: each becomes a required, read-only boolean
			// named by the text after its colon.
			final PropertyResource prop
				= new PropertyResource(
					stripPrefix(predicate),
					definitionUrl( predicate ),
					PropertyResource.ValueType.Boolean,
					PropertyResource.Occurrence.ExactlyOne);
			prop.setReadOnly(true);
			shape.addProperty( prop );
		}

		return shape;
	}

	/**
	 * Builds the shape for submitting a new change request into outstate. The submit transition's
	 * default form lists the attributes: required ones become ExactlyOne and optional ones
	 * AtMostOne. Each property is named by bestName rather than by the raw attribute name.
	 */
	public ChangeRequestShape shapeForSubmitToState(final UserInfo userInfo,
	                                                        final String outstate,
	                                                        final CrProcess process ) {
		final ChangeRequestShape shape
			= new ChangeRequestShape(RestUrls.forShapeOfSubmitToState(
			userInfo.getContextDatabase(), userInfo.getRole(), outstate
		).toString());
		// The process must define a submit transition for outstate, because its default form is
		// read on the next lines.
		final Transition transition = process.getTransitionForSubmit( outstate );
		final ListboxValues lv = new ListboxValues();
		final ProcessForm form = transition.getDefaultTransitionForm();
		final Set<String> transitionAttribute = getTransitionAttribute(process);

		//
        //  Require required attributes
		//
		for( AttributeFormat required : form.getRequiredAttributes() ) {
			final AttributeDefinition attrDef
				= process.getAttributeDef(required.getAttributeName());
			// Status, creation fields, private attributes and transition attributes are left out
			// even when the form marks them required.
			if( skipOnSubmit( attrDef, transitionAttribute, process) ) {
				continue;
			}
			final PropertyResource prop = property( userInfo,
			                                        bestName(attrDef),
			                                        attrDef,
			                                        lv,
			                                        PropertyResource.Occurrence.ExactlyOne );
			// Null means a "has_" relationship attribute, which is never offered.
			if( prop == null ) {
				continue;
			}
			shape.addProperty( prop );
		}

		//
		//  Expose all other permitted attributes
		//
		for( AttributeFormat optional : form.getOptionalAttributes() ) {
			final AttributeDefinition attrDef
				= process.getAttributeDef(optional.getAttributeName());
			if( skipOnSubmit( attrDef, transitionAttribute, process) ) {
				continue;
			}
			final PropertyResource prop = property( userInfo,
			                                        bestName(attrDef),
			                                        attrDef,
			                                        lv,
			                                        PropertyResource.Occurrence.AtMostOne);
			if( prop == null ) {
				continue;
			}
			shape.addProperty( prop );
		}

		return shape;
	}

	/**
	 * Lists what a submit shape never offers: status and creation fields, which the system fills
	 * in, plus private attributes and transition attributes.
	 */
	private boolean skipOnSubmit( AttributeDefinition attrDef,
	                              Set<String> transitionAttribute,
	                              CrProcess process) {
		final String attrName = attrDef.getName();
		return "crstatus".equals( attrName )
			        || "submitter".equals( attrName )
			        || "creator".equals( attrName )
			        || "created_in".equals( attrName )
			        || "create_time".equals( attrName )
		        	|| PropertySifter.isPrivateAttribute( attrName, process)
			        || transitionAttribute.contains( attrName );
	}

	/**
	 * Only transition attributes are excluded here; shapeForChangeRequest checks private
	 * attributes itself, in its first pass only.
	 */
	private boolean skipOnShow( final AttributeDefinition attrDef,
	                            final Set<String> transitionAttribute ) {
		return transitionAttribute.contains( attrDef.getName() );
	}

	/**
	 * Tests run in a fixed order. A "child" or "sibling" type is checked first, so it wins over
	 * any web type. Next come the OSLC_LINK web type, then the two listbox web types, then user
	 * attributes, then CCM_LOG, and anything else falls to a plain attribute. E.g. web type
	 * "CCM_LISTBOX" with type "string" gives a listbox property, not a string attribute.
	 */
	static PropertyResource property( final UserInfo userInfo,
	                                  final String propertyName,
	                                  final AttributeDefinition attrDef,
	                                  final ListboxValues lv,
	                                  final PropertyResource.Occurrence occurs) {
		final String webType = attrDef.getWebType();
		final String type = attrDef.getType();

		final boolean isSynergyLink   = webType.equals("OSLC_LINK");
		final boolean isRelationship  = type.equals("child") || type.equals("sibling");
		final boolean isListbox       = webType.equals("CCM_LISTBOX") || webType.equals("CCM_VALUELISTBOX");
		final boolean isLogField      = webType.equals("CCM_LOG");

		if(isRelationship) {
			// Returning null here is the only case in which property() gives no property, and
			// every caller skips null.
			if(attrDef.getName().startsWith("has_"))
				return null;
			return relationshipProperty( userInfo, propertyName, attrDef );
		} else if(isSynergyLink) {
			return linkProperty( propertyName, attrDef );
		} else if (isListbox) {
			return listboxProperty(userInfo, propertyName, attrDef, lv, occurs);
		} else if(attrDef.isUser()) {
			return userProperty( propertyName, attrDef, occurs );
		} else if(isLogField) {
			return logProperty( propertyName, attrDef, occurs );
		} else {
			// string, text, int, float, boolean, etc. (not listbox)
			return attributeProperty(propertyName, attrDef, occurs );
		}
	}

	/**
	 * Log fields become read-only resources in the Discussion range, using the occurrence the
	 * caller passed.
	 */
	private static PropertyResource logProperty(final String propertyName,
	                                            final AttributeDefinition attrDef,
	                                            final PropertyResource.Occurrence occurrence) {
		final PropertyResource prop= constructProp(propertyName,
		                                           attrDef,
		                                           PropertyResource.ValueType.Resource,
		                                           occurrence );
		prop.setRange("http://open-services.net/ns/core#Discussion"); //$NON-NLS-1$
		prop.setReadOnly(true);
		return prop;
	}

	/**
	 * User attributes become person references. creator and modify_user are always read-only here,
	 * on top of any read-only flag constructProp set from the web type.
	 */
	private static PropertyResource userProperty(final String propertyName,
	                                             final AttributeDefinition attrDef,
	                                             final PropertyResource.Occurrence occurrence) {
		final PropertyResource prop= constructProp(propertyName,
		                                           attrDef,
		                                           PropertyResource.ValueType.Resource,
		                                           occurrence );
		final String attrName = attrDef.getName();
		if( attrName.equals("creator") || attrName.equals("modify_user") ) {
			//  Creator and modify_user are readonly, system managed.
			prop.setReadOnly(true);
		}
		prop.setRepresentation(PropertyResource.Representation.Reference);
		prop.setRange("http://xmlns.com/foaf/0.1/#Person");
		return prop;
	}

	/**
	 * Listbox values are strings limited to the entries ListboxValues returns for this attribute:
	 * CCM_LISTBOX reads listbox entries and any other web type reads value-listbox entries.
	 * property() calls this only for the two listbox web types.
	 */
	private static PropertyResource listboxProperty(final UserInfo userInfo,
	                                                final String propertyName,
	                                                final AttributeDefinition attrDef,
	                                                final ListboxValues lv,
	                                                final PropertyResource.Occurrence occurrence ) {
		final PropertyResource prop
			= constructProp(propertyName,
		                    attrDef,
		                    PropertyResource.ValueType.String,
		                    occurrence);
		final AllowedValues allow =  new AllowedValues();
		final Iterable<NameValueBean> list
			=  (attrDef.getWebType().equals("CCM_LISTBOX"))
				   ? lv.getListboxEntries( userInfo, attrDef.getName() )
		           : lv.getValueListboxEntries(userInfo, attrDef.getName());

		for( NameValueBean nvb : list ) {
			final String v = nvb.getValue();
			// For example, entries [no value, "high"] allow the system default and "high" for an
			// optional attribute, but only "high" when it is required.
			if (v == null) {
				//  An entry without a value is offered as the listbox default,
				//  except for required properties and for modifiable_in
				if ((occurrence != PropertyResource.Occurrence.ExactlyOne) &&
				    !attrDef.getName().equals("modifiable_in")) {
					allow.addAllowedValue(
						PTUtility.getSystemData().GetListboxDefault());
				}
			} else {
				allow.addAllowedValue(v);
			}
		}
		prop.setAllowedValues(allow);
		return prop;
	}

	/**
	 * The value type comes from the attribute's type, e.g. "int" gives Integer and an unlisted
	 * type gives String. Creation and modification fields are then made read-only.
	 */
	private static PropertyResource attributeProperty(String propertyName,
	                                                  AttributeDefinition attrDef,
	                                                  PropertyResource.Occurrence occurrence) {
		final PropertyResource prop
			= constructProp( propertyName, attrDef, typeForAttribute(attrDef), occurrence );
		final String attrName = attrDef.getName();
		if(attrName.equals("create_time")
			   || attrName.equals("created_in")
			   || attrName.equals("modify_time")) {
			//  Creation time and creation project are readonly
			//  Change timestamp is read-only
			prop.setReadOnly(true);
		}
		return prop;
	}

	/**
	 * Shared starting point for every attribute-backed property. The name is the text after the
	 * last colon and the URI comes from definitionUrl. Alias and description are copied only when
	 * non-empty. CCM_READONLY and CCM_HIDDEN web types set the read-only and hidden flags. Callers
	 * can add read-only later, but none of them clears it.
	 */
	private static PropertyResource constructProp(String propertyName,
	                                              AttributeDefinition attrDef,
	                                              PropertyResource.ValueType valueType,
	                                              PropertyResource.Occurrence occurrence) {
		final PropertyResource prop
			= new PropertyResource(
				stripPrefix(propertyName),
				definitionUrl( propertyName ),
				valueType,
				occurrence
		);
		final String alias = attrDef.getAlias();
		if( !PTUtility.isNullOrEmpty(alias) ) {
			prop.setTitle( alias );
		}
		final String desc = attrDef.getDescription();
		if( !PTUtility.isNullOrEmpty(desc)) {
			prop.setDescription( desc );
		}
		if( "CCM_READONLY".equals( attrDef.getWebType() ) ) {
			prop.setReadOnly( true );
		}
		if( "CCM_HIDDEN".equals( attrDef.getWebType() ) ) {
			prop.setHidden( true );
		}
		return prop;
	}

	/**
	 * Splits at the first colon only (limit 2), so "a:b:c" gives prefix "a" and local name "b:c".
	 * A name without a colon is treated as prefix "change". Known prefixes map to the Dublin Core
	 * terms, OSLC core, OSLC CM, FOAF or change namespace. An unknown prefix logs a warning and
	 * falls back to the change namespace.
	 */
	private static String definitionUrl( String name ) {
		final String parts[] = RenameProperties.COLON_RE.split( name, 2 );
		final String prefix, localname;
		if( parts.length == 1 ) {
			prefix = "change";
			localname = name;
		} else {
			prefix = parts[0];
			localname = parts[1];
		}
		if( "dcterms".equals( prefix ) ) {
			return "http://purl.org/dc/terms/" + localname;
		} else if( "oslc".equals( prefix ) ) {
			return "http://open-services.net/ns/core#" + localname;
		} else if( "oslc_cm".equals( prefix ) ) {
			return "http://open-services.net/ns/cm#" + localname;
		} else if( "foaf".equals( prefix ) ) {
			return "http://xmlns.com/foaf/spec/#term_" + localname;
		} else if( "change".equals( prefix ) ) {
			return "http://jazz.net/ns/cm/2.0/change#" + localname;
		} else {
			log.warn( "Unknown OSLC property prefix for: " + name );
			return "http://jazz.net/ns/cm/2.0/change#" + localname;
		}
	}

	/**
	 * Converts the local attribute name to its OSLC name, then prefixes it with "change" through
	 * RestProperty.addPrefix.
	 */
	private static String bestName(AttributeDefinition attrDef) {
		String attrName = attrDef.getName();
		return RestProperty.addPrefix( "change", RenameProperties.V2.toOslc( attrName ) );
	}

	/**
	 * Links always use ZeroOrMany references. The range is found by converting the attribute name
	 * to its OSLC form and looking it up in LINKS_TO_RANGES.
	 */
	private static PropertyResource linkProperty(String propertyName,
												 AttributeDefinition attrDef) {
		final PropertyResource prop
			= constructProp( propertyName,
							 attrDef,
							 PropertyResource.ValueType.Resource,
							 PropertyResource.Occurrence.ZeroOrMany);
		prop.setRepresentation(PropertyResource.Representation.Reference);
		setRangeForRemoteLink( RenameProperties.V2.toOslc( attrDef.getName() ), prop );
		return prop;
	}

	/**
	 * Link names missing from LINKS_TO_RANGES get no range, and the property is returned without
	 * one.
	 */
	private static void setRangeForRemoteLink( String name, PropertyResource prop ) {
		final String range = LINKS_TO_RANGES.get( name );
		if( range != null ) {
			prop.setRange( range );
		}
	}

	/**
	 * Relationships are ZeroOrMany references. associated_task points at change sets and is
	 * read-only. Every other relationship points at change requests, with a value-shape URL built
	 * from the user's database and role.
	 */
	private static PropertyResource relationshipProperty(final UserInfo userInfo,
	                                                     final String propertyName,
	                                                     final AttributeDefinition attrDef) {
		final PropertyResource prop
			= constructProp(propertyName,
		                    attrDef,
		                    PropertyResource.ValueType.Resource,
		                    PropertyResource.Occurrence.ZeroOrMany);
		prop.setRepresentation(PropertyResource.Representation.Reference);
		if ("associated_task".equals(attrDef.getName())) {
			//
			// associated_task links to tasks: it gets the change set
			// range and is marked readonly
			//
			prop.setRange(LINKS_TO_RANGES.get("oslc_cm:tracksChangeSet"));
			prop.setReadOnly(true);
		} else {
			prop.setRange("http://open-services.net/ns/cm#ChangeRequest");
			prop.setValueShape(
				RestUrls.forShapeOfChangeRequest(
					userInfo.getDatabase(),
					userInfo.getRole()).toString());
		}
		return prop;
	}

	/**
	 * Any type absent from TYPES_TO_VALUE_TYPES, such as one not listed there, falls back to
	 * String.
	 */
	private static PropertyResource.ValueType typeForAttribute( final AttributeDefinition attrDef ) {
		final PropertyResource.ValueType valueType = TYPES_TO_VALUE_TYPES.get(attrDef.getType());
		return ( valueType == null ) ? PropertyResource.ValueType.String : valueType;
	}
}
