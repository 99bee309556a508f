package com.torlavex.cs.wslet;

import com.torlavex.cs.process.CrProcessMgr;
import com.torlavex.cs.util.PTUtility;
import java.util.Comparator;
import java.util.Hashtable;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

// WSLET to support generation of dynamic content

public class PTGenerate extends Wslet implements Comparator
{
	/**
	 * Holds the context objects read by the generators, keyed CRP_XML, DOCUMENT, LIFECYCLE, NODE
	 * and ROLE_NAME.
	 */
	private Hashtable ContextData;

	private String genTransModifyByPass()
	{
		StringBuilder str = new StringBuilder( "" );
		// Debug is on whenever SHOW_ONLY is present, whatever its value.
		boolean debug = getLocalParam( "SHOW_ONLY" ) == null ? false : true;
		CrProcessMgr crpXml = (CrProcessMgr)ContextData.get( "CRP_XML" );
		Document doc = (Document)ContextData.get( "DOCUMENT" );
		Node lc = (Node)ContextData.get( "LIFECYCLE" );
		String transTemplate = (String)getLocalParam( "TRANSITION_TEMPLATE" );
		String funcName = (String)getLocalParam( "GEN_TRANSMODIFY_BYPASS" );

		Node [] transitions;
		int i, cnt;
		String toState;
		String transName;

		String dialogLess = crpXml.getDialoglessTransitionsInfo( doc );
		// This is an exact, case-sensitive match on "false", while the per-transition
		// REQUIRE_DIALOG test below ignores case.
		if (dialogLess.equals( "false" ))
		{
			str.append( "if (hasModifications())" + PTUtility.Line_Separator );
			str.append( "\t{" + PTUtility.Line_Separator );
			str.append( "\t\tif (!confirm('<!-- WSLET CODE=PTString --><!-- PARAM NAME=RESOURCE_STRING VALUE=err00074 --><!-- /WSLET -->'))" + PTUtility.Line_Separator );
			str.append( "\t\t{" + PTUtility.Line_Separator );
			str.append( "\t\t\treturn;" + PTUtility.Line_Separator );
			str.append( "\t\t}" + PTUtility.Line_Separator );
			str.append( "\t}" + PTUtility.Line_Separator );
		}

		str.append( PTUtility.Line_Separator );

		// Without a SHOW_ONLY parameter this returns an empty string, so the confirmation prologue
		// built above reaches the page only when SHOW_ONLY is set.
		if (debug == false)
			return( "" );

		transitions = crpXml.getTransitions( lc );
		cnt = transitions.length;
		for (i = 0; i < cnt; i++)
		{
			transName = crpXml.getNodeAttribute( transitions[ i ], "NAME", "TRANSITION" );
			toState = crpXml.getNodeAttribute( transitions[ i ], "TO_STATE", "TRANSITION" );
			// The dialogLess variable is reused here for each transition's own REQUIRE_DIALOG
			// value.
			dialogLess = crpXml.getNodeAttribute( transitions[ i ], "REQUIRE_DIALOG", "TRANSITION" );

			// Only transitions whose REQUIRE_DIALOG is "false" get a branch. Each branch calls
			// funcName with the target state and returns, so the first transition in document
			// order whose name matches wins.
			if (dialogLess.equalsIgnoreCase( "false" ))
			{
				// Transition names and target states are inserted as they are between single
				// quotes in the generated JavaScript.
				str.append( "  if (" + transTemplate + " == '" + transName + "')" + PTUtility.Line_Separator );
				str.append( "  {" + PTUtility.Line_Separator );
				str.append( "    " + funcName + "('" + toState + "');" + PTUtility.Line_Separator );
				str.append( "    return;" + PTUtility.Line_Separator );
				str.append( "  }" + PTUtility.Line_Separator + PTUtility.Line_Separator );
			}
		}

		return( str.toString() );
	}

	private String genTransModifyFunction()
	{
		CrProcessMgr crpXml = (CrProcessMgr)ContextData.get( "CRP_XML" );
		Document doc = (Document)ContextData.get( "DOCUMENT" );

		String dialogLess = crpXml.getDialoglessTransitionsInfo( doc );
		// When dialogless info is exactly "false", the generated submit function checks no
		// required attributes. Any other value selects the validating variant.
		if (dialogLess.equals( "false" ))
			return( ignoreRequiredAttributes() );
		else
			return( considerRequiredAttributes() );
	}

	private String ignoreRequiredAttributes()
	{
		StringBuilder str = new StringBuilder( "" );

		String funcName = (String)(String)getLocalParam( "GEN_TRANSMODIFY_FUNCTION" );
		String submitForm = (String)(String)getLocalParam( "SUBMIT_FORM" );
		String buttonbar = (String)(String)getLocalParam( "SUBBUTTONBAR_FRAME" );
		String waitTemplate = (String)(String)getLocalParam( "WAITBUTTONBAR_TEMPLATE" );
		String targetFrame = (String)(String)getLocalParam( "TARGET_FRAME" );
		String templateFlag = (String)(String)getLocalParam( "TEMPLATE_FLAG" );
		String actionFlag = (String)(String)getLocalParam( "ACTION_FLAG" );
		String url = (String)(String)getLocalParam( "CS_SUBMIT_ACTION" );

		str.append( "function " + funcName + "(next_state)" + PTUtility.Line_Separator );
		str.append( "{" + PTUtility.Line_Separator );
		// The generated function does nothing while the form is still loading.
		str.append( "  if (IsFormLoading())" + PTUtility.Line_Separator );
		str.append( "    return;" + PTUtility.Line_Separator + PTUtility.Line_Separator );

		str.append( "  window.document." + submitForm + "." + "problem_number" + ".value = CtrlUtils.getValue('" + "problem_number" + "');" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + "." + "crstatus" + ".value = next_state;" + PTUtility.Line_Separator + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".method              = 'POST';" + PTUtility.Line_Separator );
		// A null CS_SUBMIT_ACTION emits a nested PTAdmin WSLET tag in place of a literal action
		// URL.
		str.append( "  window.document." + submitForm + ".action              = " + ((url == null) ? "'<!-- WSLET CODE=PTAdmin --><!-- PARAM NAME=SERVLET_PATH VALUE=PTACTION_SERVLET --><!-- /WSLET -->';" : ("'" + url + "';")) + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".target              = '" + targetFrame + "';" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".ACTION_FLAG.value   = '" + actionFlag + "';" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".TEMPLATE_FLAG.value = '" + templateFlag + "';" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + "." + "CVID_LIST" + ".value = " + "CVID_LIST" + "_Value();" + PTUtility.Line_Separator );
		str.append( "  // PT Security Data" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".role.value          = role;" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".token.value         = token;" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".timestamp.value     = timestamp;" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".modify_time.value   = CtrlUtils.getValue('modify_time');" + PTUtility.Line_Separator );
		// The button bar frame is pointed at the wait template before submit() is called on the
		// form.
		str.append( "  " + buttonbar + ".location='<!-- WSLET CODE=PTAdmin --><!-- PARAM NAME=SERVLET_PATH VALUE=PTWEB_SERVLET --><!-- /WSLET -->?ACTION_FLAG=tokenless_form&TEMPLATE_FLAG=" + waitTemplate + "';" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".submit();" + PTUtility.Line_Separator );
		str.append( "}" + PTUtility.Line_Separator );

		return( str.toString() );
	}

	private String considerRequiredAttributes()
	{
		final boolean debug = getLocalParam( "SHOW_ONLY" ) != null;

		StringBuilder str = new StringBuilder( "" );

		String funcName = (String)(String)getLocalParam( "GEN_TRANSMODIFY_FUNCTION" );
		String submitForm = (String)(String)getLocalParam( "SUBMIT_FORM" );
		String buttonbar = (String)(String)getLocalParam( "SUBBUTTONBAR_FRAME" );
		String waitTemplate = (String)(String)getLocalParam( "WAITBUTTONBAR_TEMPLATE" );
		String targetFrame = (String)(String)getLocalParam( "TARGET_FRAME" );
		String templateFlag = (String)(String)getLocalParam( "TEMPLATE_FLAG" );
		String actionFlag = (String)(String)getLocalParam( "ACTION_FLAG" );
		String url = (String)(String)getLocalParam( "CS_SUBMIT_ACTION" );

		CrProcessMgr crpXml = (CrProcessMgr)ContextData.get( "CRP_XML" );
		final Node Node = (Node)ContextData.get( "NODE" );
		Document doc = (Document)ContextData.get( "DOCUMENT" );
		Node lc = (Node)ContextData.get( "LIFECYCLE" );
		String roleName = (String)ContextData.get( "ROLE_NAME" );
		final Node [] reqAttributes;
		final Node [] optAttributes;

		// With a NODE in the context, the attribute lists come from the process manager, filtered
		// by lifecycle, node and role. Otherwise this class's own lookups are used with only the
		// document and role.
		if (Node != null)
		{
			reqAttributes = crpXml.GetReqAttributes( doc, lc, Node, debug, roleName );
			optAttributes = crpXml.GetOptAttributes( doc, lc, Node, debug, roleName );
		}
		else
		{
			reqAttributes = GetReqAttributes( crpXml, doc, roleName );
			optAttributes = GetOptAttributes( crpXml, doc, roleName );
		}

		str.append( "function " + funcName + "(next_state)" + PTUtility.Line_Separator );
		str.append( "{" + PTUtility.Line_Separator );
		str.append( "  if (IsFormLoading())" + PTUtility.Line_Separator );
		str.append( "    return;" + PTUtility.Line_Separator + PTUtility.Line_Separator );
		str.append( "  // PT Required Attribute Data" + PTUtility.Line_Separator );
		boolean problem_number_found = false;

		int i, cnt = reqAttributes.length;
		for (i = 0; i < cnt; i++)
		{
			String attrName = crpXml.getNodeAttribute( reqAttributes[ i ], "NAME", "ATTRIBUTE" );
			String attrType = crpXml.getNodeAttribute( reqAttributes[ i ], "TYPE", "ATTRIBUTE" );
			String attrBaseType = crpXml.getBaseWebType( attrType );

			// Pseudo attributes are skipped before the problem_number check, so a pseudo attribute
			// never counts as providing problem_number.
			if (PTUtility.isPseudoAttribute( attrName ))
				continue;

			if (attrName.equals( "problem_number" ))
				problem_number_found = true;

			// This test comes after the problem_number check, so a problem_number of relation base
			// type still counts as found and suppresses the unconditional copy below, though no
			// code is emitted for it.
			if (attrBaseType.equals( "CCM_RELATION" ))	//	Do NOT generate code for attributes of defining
				continue;								//	type of a relation or relational template.

			// For a required attribute, an empty control raises PTAlert with the attribute's alias
			// and aborts the submit. A filled control is copied into the form only if modified.
			str.append( "  if (!CtrlUtils.hasValue('" );
			str.append( attrName );
			str.append( "'))" );
			str.append( PTUtility.Line_Separator );
			str.append( "  {" );
			str.append( PTUtility.Line_Separator );
			str.append( "    PTAlert('" );
			// The alias is HTML-escaped before being placed in the resource string that appears
			// inside a single-quoted JavaScript literal.
			str.append( PTUtility.getSystemData().getResourceString( "java0545", PTUtility.createValidHtmlString( GetAlias( crpXml, doc, attrName ) )) );
			str.append( "',2);" );
			str.append( PTUtility.Line_Separator );
			str.append( "    return;" );
			str.append( PTUtility.Line_Separator );
			str.append( "  }" );
			str.append( PTUtility.Line_Separator );
			str.append( "  else" );

			str.append( PTUtility.Line_Separator );
			str.append( PTUtility.Line_Separator );

			str.append( "  {" );
			str.append( PTUtility.Line_Separator );
			str.append( "    if (CtrlUtils.isModified('" );
			str.append( attrName );
			str.append( "')) window.document." );
			str.append( submitForm );
			str.append( "." );
			str.append( attrName );
			str.append( ".value = CtrlUtils.getValue('" );
			str.append( crpXml.getNodeAttribute( reqAttributes[ i ], "NAME", "ATTRIBUTE" ) );
			str.append( "');" );
			str.append( PTUtility.Line_Separator );
			str.append( "  }" );
			str.append( PTUtility.Line_Separator );
			str.append( PTUtility.Line_Separator );
		}

		str.append( "  // PT Optional Attribute Data" + PTUtility.Line_Separator );
		cnt = optAttributes.length;
		for (i = 0; i < cnt; i++)
		{
			String attrName = crpXml.getNodeAttribute( optAttributes[ i ], "NAME", "ATTRIBUTE" );
			String attrType = crpXml.getNodeAttribute( optAttributes[ i ], "TYPE", "ATTRIBUTE" );
			String attrBaseType = crpXml.getBaseWebType( attrType );

			if (PTUtility.isPseudoAttribute( attrName ))
				continue;

			if (attrName.equals( "problem_number" ))
				problem_number_found = true;

			if (attrBaseType.equals( "CCM_RELATION" ))	//	Do NOT generate code for attributes of defining
				continue;								//	type of a relation or relational template.

			str.append( "  if (CtrlUtils.isModified('" );
			str.append( attrName );
			str.append( "'))" );
			str.append( PTUtility.Line_Separator );
			str.append( "    window.document." );
			str.append( submitForm );
			str.append( "." );
			str.append( attrName );
			str.append( ".value = CtrlUtils.getValue('" );
			str.append( crpXml.getNodeAttribute( optAttributes[ i ], "NAME", "ATTRIBUTE" ) );
			str.append( "');" );
			str.append( PTUtility.Line_Separator );
			str.append( PTUtility.Line_Separator );
		}

		// The unconditional copy is emitted only when no listed attribute is named problem_number.
		// When it is listed, the field is copied only if the user modified it.
		if( ! problem_number_found )
			str.append( "  window.document." + submitForm + "." + "problem_number" + ".value = CtrlUtils.getValue('" + "problem_number" + "');" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + "." + "crstatus" + ".value = next_state;" + PTUtility.Line_Separator + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".method              = 'POST';" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".action              = " + ((url == null) ? "'<!-- WSLET CODE=PTAdmin --><!-- PARAM NAME=SERVLET_PATH VALUE=PTACTION_SERVLET --><!-- /WSLET -->';" : ("'" + url + "';")) + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".target              = '" + targetFrame + "';" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".ACTION_FLAG.value   = '" + actionFlag + "';" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".TEMPLATE_FLAG.value = '" + templateFlag + "';" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + "." + "CVID_LIST" + ".value = " + "CVID_LIST" + "_Value();" + PTUtility.Line_Separator );
		str.append( "  // PT Security Data" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".role.value          = role;" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".token.value         = token;" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".timestamp.value     = timestamp;" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".modify_time.value   = CtrlUtils.getValue('modify_time');" + PTUtility.Line_Separator );
		str.append( "  " + buttonbar + ".location='<!-- WSLET CODE=PTAdmin --><!-- PARAM NAME=SERVLET_PATH VALUE=PTWEB_SERVLET --><!-- /WSLET -->?ACTION_FLAG=tokenless_form&TEMPLATE_FLAG=" + waitTemplate + "';" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".submit();" + PTUtility.Line_Separator );
		str.append( "}" + PTUtility.Line_Separator );

		return( str.toString() );
	}

	/**
	 * Returns the ALIAS of the first source attribute whose NAME equals the given name. If none
	 * matches, it returns the name unchanged. A null name throws.
	 */
	private String GetAlias( CrProcessMgr crpXml, Document doc, String attribute )
	{
		Node [] attributes = crpXml.getSourceAttributes( doc );
		int i, count = attributes.length;

		for (i = 0; i < count; i++)
			if (attribute.equals( crpXml.getNodeAttribute( attributes[ i ], "NAME", "ATTRIBUTE" ) ))
			{
				return( crpXml.getNodeAttribute( attributes[ i ], "ALIAS", "ATTRIBUTE" ) );
			}

		return( attribute );
	}

	/**
	 * Emits a JavaScript predicate that returns true as soon as any required or optional,
	 * non-pseudo, non-relation attribute is modified by the user. It returns false while the form
	 * is loading or when nothing changed.
	 */
	private String genModifyCheckFunction()
	{
		final boolean debug = getLocalParam( "SHOW_ONLY" ) != null;

		StringBuilder str = new StringBuilder( "" );

		String funcName = (String)(String)getLocalParam( "GEN_MODIFY_CHECK" );

		CrProcessMgr crpXml = (CrProcessMgr)ContextData.get( "CRP_XML" );
		Node Node = (Node)ContextData.get( "NODE" );
		Document doc = (Document)ContextData.get( "DOCUMENT" );
		Node lc = (Node)ContextData.get( "LIFECYCLE" );
		String roleName = (String)ContextData.get( "ROLE_NAME" );
		Node [] reqAttributes;
		Node [] optAttributes;

		if (Node != null)
		{
			reqAttributes = crpXml.GetReqAttributes( doc, lc, Node, debug, roleName );
			optAttributes = crpXml.GetOptAttributes( doc, lc, Node, debug, roleName );
		}
		else
		{
			reqAttributes = GetReqAttributes( crpXml, doc, roleName );
			optAttributes = GetOptAttributes( crpXml, doc, roleName );
		}

		// No parentheses are appended here, so the GEN_MODIFY_CHECK value must include the
		// parameter list itself.
		str.append( "function " + funcName + PTUtility.Line_Separator );
		str.append( "{" + PTUtility.Line_Separator );
		str.append( "  if (IsFormLoading())" + PTUtility.Line_Separator );
		str.append( "    return false;" + PTUtility.Line_Separator + PTUtility.Line_Separator );

		int i, cnt = reqAttributes.length;
		for (i = 0; i < cnt; i++)
		{
			String attrName = crpXml.getNodeAttribute( reqAttributes[ i ], "NAME", "ATTRIBUTE" );
			String attrType = crpXml.getNodeAttribute( reqAttributes[ i ], "TYPE", "ATTRIBUTE" );
			String attrBaseType = crpXml.getBaseWebType( attrType );

			if (PTUtility.isPseudoAttribute( attrName ))
				continue;

			if (attrBaseType.equals( "CCM_RELATION" ))	//	Do NOT generate code for attributes of defining
				continue;								//	type of a relation or relational template.

			// This uses isModifiedByUser, unlike the submit functions, which copy fields on
			// isModified.
			str.append( createIsModifiedByUserJS( attrName ) );
		}

		cnt = optAttributes.length;
		for (i = 0; i < cnt; i++)
		{
			String attrName = crpXml.getNodeAttribute( optAttributes[ i ], "NAME", "ATTRIBUTE" );
			String attrType = crpXml.getNodeAttribute( optAttributes[ i ], "TYPE", "ATTRIBUTE" );
			String attrBaseType = crpXml.getBaseWebType( attrType );

			if (PTUtility.isPseudoAttribute( attrName ))
				continue;

			if (attrBaseType.equals( "CCM_RELATION" ))	//	Do NOT generate code for attributes of defining
				continue;								//	type of a relation or relational template.

			str.append( createIsModifiedByUserJS( attrName ) );
		}

		str.append( PTUtility.Line_Separator );
		str.append( "    return (false);" + PTUtility.Line_Separator );
		str.append( "}" + PTUtility.Line_Separator );

		return( str.toString() );
	}

	/**
	 * Returns two lines of JavaScript that make the enclosing function return true when the named
	 * control was modified by the user.
	 */
	private String createIsModifiedByUserJS( String attrName )
	{
		StringBuilder str = new StringBuilder();
		str.append( "  if (CtrlUtils.isModifiedByUser('" );
		str.append( attrName );
		str.append( "'))" );
		str.append( PTUtility.Line_Separator );
		str.append( "    return true;" );
		str.append( PTUtility.Line_Separator );
		return( str.toString() );
	}
}
