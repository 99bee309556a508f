package com.torlavex.cs.wslet;

import com.torlavex.cs.process.CrProcessMgr;
import com.torlavex.cs.util.PTUtility;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Generates JavaScript submit functions for a process form. It reads its inputs from ContextData
 * and from the wslet's local parameters.
 */
public class PTGenerate extends Wslet implements Comparator
{

  /**
   * Must hold CRP_XML, DOCUMENT, LIFECYCLE and ROLE_NAME before genSubmitFunction runs. NODE is
   * optional and selects how the attribute lists are fetched.
   */
  private Hashtable ContextData;

  /**
   * Returns JavaScript text made of a shared _abort_operation_ flag, the entry function, a plain
   * submit function and, unless NO_ATTACHMENTS is set, an attachment submit function. All three
   * functions read the same required and optional field lists.
   */
  private String genSubmitFunction()
  {

    // The following parameters identify behaviors of the function.
    boolean show_only = (getLocalParam("SHOW_ONLY") != null);
    // These flags are on whenever the parameter is present, whatever its value, so a value of
    // "false" still turns them on.
    boolean no_attachments = (getLocalParam("NO_ATTACHMENTS") != null);
    boolean default_database = (getLocalParam("DEFAULT_DATABASE") != null);

    StringBuilder Buffer = new StringBuilder("");

    // This name is emitted after "function " with no parameter list added. The value must carry
    // its own, and crstatus has to be in scope in the body it opens.
    String subfunc           = (String) getLocalParam("GEN_SUBMIT_FUNCTION");
    String subform           = (String) getLocalParam("SUBMIT_FORM");
    String atchform          = (String) getLocalParam("ATTACHMENT_FORM");
    String waitbar           = (String) getLocalParam("SUBBUTTONBAR_FRAME");
    String waittemplate      = (String) getLocalParam("WAITBUTTONBAR_TEMPLATE");
    String subtargetframe    = (String) getLocalParam("TARGET_FRAME");
    String subtemplate       = (String) getLocalParam("TEMPLATE_FLAG");
    String subactionflag     = (String) getLocalParam("SUBMIT_ACTION_FLAG");
    String atchactionflag    = (String) getLocalParam("ATTACHMENT_ACTION_FLAG");
    String cssubaction       = (String) getLocalParam("CS_SUBMIT_ACTION");
    String subfuncname       = (String) getLocalParam("SUBMIT_FUNC_NAME");
    String subatchfuncname   = (String) getLocalParam("SUBMIT_ATTACH_FUNC_NAME");

    CrProcessMgr crp_xml = (CrProcessMgr) ContextData.get("CRP_XML");
    Node         node    = (Node)         ContextData.get("NODE");
    Document     document       = (Document)     ContextData.get("DOCUMENT");
    Node         lifecycle      = (Node)         ContextData.get("LIFECYCLE");
    String       rolename       = (String)       ContextData.get("ROLE_NAME");
    Node[]       required       = null;
    Node[]       optional       = null;
    Node[]       readonly       = null;

    if (node != null)
    {
      // Retrieves the required and optional attributes from the node.
      required          = crp_xml.GetReqAttributes( document, lifecycle, node, show_only, rolename);
      optional          = crp_xml.GetOptAttributes( document, lifecycle, node, show_only, rolename);

      // Add read only attributes to optional attribute
      readonly  = crp_xml.GetROAttributes(document,lifecycle,node,false,rolename);
    }
    else
    {
      // Retrieves the required and optional attributes.
      required          = GetReqAttributes( crp_xml, document, rolename);
      optional          = GetOptAttributes( crp_xml, document, rolename);
    }

    int i;
    int len;

    // Adds read only fields
    List<Node> rolist     = new ArrayList<Node>();
    List<String> roname   = new ArrayList<String>();

    if (readonly != null)
    {
      // Collect the read only attributes except modify_time
      for ( i = 0; i < readonly.length; i++)
      {
        Node tmp = readonly[i];
        String name = crp_xml.getNodeAttribute( tmp, "NAME", "ATTRIBUTE");

        // modify_time is kept out of both lists. It is never appended to the optional fields and
        // never treated as read-only by the roname checks.
        if (!"modify_time".equals(name))
        {
          rolist.add(tmp);
          roname.add(name);
        }
      }
    }

    if (rolist.size() > 0)
    {
      // Read-only fields are appended after the optional ones so both optional loops emit them.
      // roname is the only thing that tells them apart there.
      optional = concat(optional, rolist.toArray(new Node[rolist.size()]));
    }

    boolean found_status = false;

    // Declared once at top level so controls and both submit functions share one flag.
    Buffer.append( "var _abort_operation_ = false;" + PTUtility.Line_Separator + PTUtility.Line_Separator);

    Buffer.append( "function " + subfunc + PTUtility.Line_Separator);
    Buffer.append( "{" + PTUtility.Line_Separator);
    Buffer.append( "  if (IsFormLoading())" + PTUtility.Line_Separator);
    Buffer.append( "    return;" + PTUtility.Line_Separator + PTUtility.Line_Separator);

    if (no_attachments)
    {
      if (subfuncname != null)
        Buffer.append( "  " + subfuncname + "(crstatus);" + PTUtility.Line_Separator);
      else
        Buffer.append( "  submit_form(crstatus);" + PTUtility.Line_Separator );
    }
    else
    {
      Buffer.append("  if (has_attachments())" + PTUtility.Line_Separator);

      if (subatchfuncname != null)
        Buffer.append( "    " + subatchfuncname + "(crstatus);" + PTUtility.Line_Separator);
      else
        Buffer.append( "    submit_form_with_attachment(crstatus);" + PTUtility.Line_Separator);

      Buffer.append( "  else" + PTUtility.Line_Separator);

      if (subfuncname != null)
        Buffer.append( "    " + subfuncname + "(crstatus);" + PTUtility.Line_Separator);
      else
        Buffer.append( "    submit_form(crstatus);" + PTUtility.Line_Separator );
    }

    Buffer.append("}" + PTUtility.Line_Separator);

    if (subfuncname != null)
      Buffer.append( "function " + subfuncname + "(crstatus)" + PTUtility.Line_Separator);
    else
      Buffer.append( "function submit_form(crstatus)" + PTUtility.Line_Separator );

    Buffer.append("{" + PTUtility.Line_Separator);
    Buffer.append("  if (IsFormLoading())" + PTUtility.Line_Separator);
    Buffer.append("    return;" + PTUtility.Line_Separator + PTUtility.Line_Separator);

    Buffer.append("  // PT Required Attribute Data" + PTUtility.Line_Separator);

    // required and optional must be non-null at this point. An empty array emits only the heading
    // comment.
    for ( i = 0, len = required.length; i < len; i++)
    {
      String name = crp_xml.getNodeAttribute( required[i], "NAME", "ATTRIBUTE");
      String type = crp_xml.getNodeAttribute( required[i], "TYPE", "ATTRIBUTE");
      String bwtype = crp_xml.getBaseWebType(type);


      // Skip these predefined attributes.
      if ( PTUtility.isPseudoAttribute(name) ||
           name.equals("problem_number") ||
           bwtype.equals("CCM_RELATION"))
        continue;

      // For each required field, the generated code alerts with the field's label and stops the
      // submit if the field is empty. Otherwise it copies the value into the hidden form.
      Buffer.append("  if (!CtrlUtils.hasValue('");
      Buffer.append(name);
      Buffer.append("'))");
      Buffer.append(PTUtility.Line_Separator);
      Buffer.append("  {");
      Buffer.append(PTUtility.Line_Separator);
      Buffer.append("   PTAlert('");

      Buffer.append( PTUtility.getSystemData().getResourceString(
        "java0545", PTUtility.createValidHtmlString(GetLabel(crp_xml, document, name, lifecycle, required[i]))));


      Buffer.append( "',2);");
      Buffer.append( PTUtility.Line_Separator);
      Buffer.append( "    return;");
      Buffer.append( PTUtility.Line_Separator);
      Buffer.append( "   }");
      Buffer.append( PTUtility.Line_Separator);

      Buffer.append( "  window.document.");
      Buffer.append( subform);
      Buffer.append( ".");
      Buffer.append( name);
      Buffer.append( ".value = CtrlUtils.getValue('");
      Buffer.append( name);
      Buffer.append( "');");
      Buffer.append( PTUtility.Line_Separator);
      Buffer.append( PTUtility.Line_Separator);

      // When crstatus is a posted field, the form value wins, and the crstatus argument is not
      // written further down.
      if ( name.equals("crstatus"))
        found_status = true;
    }

    Buffer.append("  // PT Optional Attribute Data" + PTUtility.Line_Separator);

    for ( i = 0, len = optional.length; i < len; i++)
    {
      String name = crp_xml.getNodeAttribute( optional[i], "NAME", "ATTRIBUTE");
      String type = crp_xml.getNodeAttribute( optional[i], "TYPE", "ATTRIBUTE");
      String bwtype = crp_xml.getBaseWebType(type);
      String inherit = crp_xml.getNodeAttribute( optional[i], "INHERIT_VALUE", "ATTRIBUTE");

      // Skip these predefined attributes.
      if ( PTUtility.isPseudoAttribute(name) ||
           name.equals("problem_number") ||
           bwtype.equals("CCM_RELATION"))
        continue;

      // Non-inheriting, non read only fields are only posted when modified.
      if (!roname.contains(name) && inherit.equals("false"))
      {
        Buffer.append( "  if (CtrlUtils.isModified('");
        Buffer.append( name);
        Buffer.append( "'))");
        Buffer.append( PTUtility.Line_Separator);
        Buffer.append( "  {");
      }

      Buffer.append( PTUtility.Line_Separator);
      Buffer.append( "    window.document.");
      Buffer.append( subform);
      Buffer.append( ".");
      Buffer.append( name);
      Buffer.append( ".value = CtrlUtils.getValue('");
      Buffer.append( name);
      Buffer.append( "');");


      if (!roname.contains(name) && inherit.equals("false"))
      {
        // The closing brace lands on the same line as the assignment, after its ';'.
        Buffer.append( "  }");
      }
      Buffer.append( PTUtility.Line_Separator);
      Buffer.append( PTUtility.Line_Separator);

      if ( name.equals("crstatus"))
        found_status = true;
    }


    // Adds the DRA check
    Buffer.append("  if (!DraUtils.checkIfDraRulesApplied())" + PTUtility.Line_Separator);
    Buffer.append("  {" + PTUtility.Line_Separator);
    Buffer.append("    return;" + PTUtility.Line_Separator);
    Buffer.append("  }" + PTUtility.Line_Separator + PTUtility.Line_Separator);

    // Adds the Abort flag check
    Buffer.append("  // Abort the request if flag was set by a control" + PTUtility.Line_Separator);
    // The flag is tested only after every field has been read. It is cleared before returning so
    // the next submit starts clear.
    Buffer.append("  if (_abort_operation_)" + PTUtility.Line_Separator);
    Buffer.append("  {" + PTUtility.Line_Separator);
    Buffer.append("    _abort_operation_ = false; // Reset the flag" + PTUtility.Line_Separator);
    Buffer.append("    return;" + PTUtility.Line_Separator);
    Buffer.append("  }" + PTUtility.Line_Separator + PTUtility.Line_Separator);

    // Posts the function argument only when no field named crstatus was emitted above.
    if (!found_status)
    {
      Buffer.append( "  window.document.");
      Buffer.append( subform);
      Buffer.append( ".");
      Buffer.append( "crstatus");
      Buffer.append( ".value = crstatus;");
      Buffer.append( PTUtility.Line_Separator);
      Buffer.append( PTUtility.Line_Separator);
    }

    Buffer.append( "  window.document.");
    Buffer.append( subform);
    Buffer.append( ".method              = 'POST';");
    Buffer.append( PTUtility.Line_Separator);

    Buffer.append( "  window.document.");
    Buffer.append( subform);
    Buffer.append( ".action              = ");

    // Without CS_SUBMIT_ACTION, the action is an embedded WSLET tag naming PTACTION_SERVLET rather
    // than a literal path.
    if (cssubaction == null)
      Buffer.append( "'<!-- WSLET CODE=PTAdmin --><!-- PARAM NAME=SERVLET_PATH VALUE=PTACTION_SERVLET -->"+
                    "<!-- /WSLET -->';");
    else
      Buffer.append( "'" + cssubaction + "';");

    Buffer.append( PTUtility.Line_Separator);

    Buffer.append( "  window.document.");
    Buffer.append( subform);
    Buffer.append( ".target              = '");
    Buffer.append( subtargetframe);
    Buffer.append( "';");
    Buffer.append( PTUtility.Line_Separator);

    Buffer.append( "  window.document.");
    Buffer.append( subform);
    Buffer.append( ".ACTION_FLAG.value   = '");
    Buffer.append( subactionflag);
    Buffer.append( "';");
    Buffer.append( PTUtility.Line_Separator);

    Buffer.append( "  window.document.");
    Buffer.append( subform);
    Buffer.append( ".TEMPLATE_FLAG.value = '");
    Buffer.append( subtemplate);
    Buffer.append( "';");
    Buffer.append( PTUtility.Line_Separator);

    // indexOf > 0 needs "_associate" after the first character. A SUBMIT_ACTION_FLAG that starts
    // with "_associate" gets neither this block nor the CCM_CALLBACK below, which tests < 0.
    // SUBMIT_ACTION_FLAG must be non-null.
    if (subactionflag.indexOf("_associate") > 0)
    {
      Buffer.append( "  window.document.");
      Buffer.append( subform);
      Buffer.append( ".");
      Buffer.append( "RELATION_NAME");
      Buffer.append( ".value = Transition_Relation;");
      Buffer.append( PTUtility.Line_Separator);

      Buffer.append( "  window.document.");
      Buffer.append( subform);
      Buffer.append( ".");
      Buffer.append( "problem_number");
      Buffer.append( ".value = CtrlUtils.getValue('");
      Buffer.append( "problem_number");
      Buffer.append( "');");
      Buffer.append( PTUtility.Line_Separator);
    }

    Buffer.append( "  // PT Security Data");
    Buffer.append( PTUtility.Line_Separator);

    Buffer.append( "  window.document.");
    Buffer.append( subform);
    Buffer.append( ".role.value          = role;");
    Buffer.append( PTUtility.Line_Separator);

    Buffer.append( "  window.document.");
    Buffer.append( subform);
    Buffer.append( ".token.value         = token;");
    Buffer.append( PTUtility.Line_Separator);

    Buffer.append( "  window.document.");
    Buffer.append( subform);
    Buffer.append( ".timestamp.value     = timestamp;");
    Buffer.append( PTUtility.Line_Separator);

    Buffer.append( "  window.document.");
    Buffer.append( subform);
    Buffer.append( ".TO_STATE.value      = Transition_To_State;");
    Buffer.append( PTUtility.Line_Separator);

    if (subactionflag.indexOf("_associate") < 0)
    {
      Buffer.append( "  window.document.");
      Buffer.append( subform);
      // No line break follows. The next statement shares the line, and the trailing ';' keeps it
      // valid.
      Buffer.append( ".CCM_CALLBACK.value  = 'if (window.opener && !window.opener.closed)");
      Buffer.append( "if (window.opener.refresh)");
      Buffer.append( "window.opener.refresh();';");
    }

    if (default_database)
    {
      Buffer.append( "  window.document.");
      Buffer.append( subform);
      Buffer.append( ".database.value   \t = default_database;");
      Buffer.append( PTUtility.Line_Separator);
    }

    Buffer.append( "  ");
    // Points the button-bar frame at the wait template before submitting, so the bar changes while
    // the POST is pending.
    Buffer.append( waitbar);
    Buffer.append( ".location='<!-- WSLET CODE=PTAdmin --><!-- PARAM NAME=SERVLET_PATH VALUE=PTWEB_SERVLET -->"+
      "<!-- /WSLET -->?ACTION_FLAG=tokenless_form&TEMPLATE_FLAG=");
    Buffer.append( waittemplate);
    Buffer.append( "';");
    Buffer.append( PTUtility.Line_Separator);

    Buffer.append( "  window.document.");
    Buffer.append( subform);
    Buffer.append( ".submit();");
    Buffer.append( PTUtility.Line_Separator);
    Buffer.append("}" + PTUtility.Line_Separator);



    if (!no_attachments)
    {
      // Now create the Submit form with attachment.

      if (subatchfuncname != null)
        Buffer.append("function " + subatchfuncname + "(crstatus)" + PTUtility.Line_Separator);
      else
        Buffer.append("function submit_form_with_attachment(crstatus)" + PTUtility.Line_Separator);

      Buffer.append("{" + PTUtility.Line_Separator);
      Buffer.append("  if (IsFormLoading())" + PTUtility.Line_Separator);
      Buffer.append("    return;" + PTUtility.Line_Separator + PTUtility.Line_Separator);

      Buffer.append("  // PT Required Attribute Data" + PTUtility.Line_Separator);

      // Same checks as the plain function, but values go to ATTACHMENT_FORM.
      for ( i = 0, len = required.length; i < len; i++)
      {
        String name = crp_xml.getNodeAttribute( required[i], "NAME", "ATTRIBUTE");
        String type = crp_xml.getNodeAttribute( required[i], "TYPE", "ATTRIBUTE");
        String bwtype = crp_xml.getBaseWebType(type);


        // Skip these predefined attributes.
        if ( PTUtility.isPseudoAttribute(name) ||
             name.equals("problem_number") ||
             bwtype.equals("CCM_RELATION"))
          continue;

        Buffer.append("  if (!CtrlUtils.hasValue('");
        Buffer.append(name);
        Buffer.append("'))");

        Buffer.append(PTUtility.Line_Separator);
        Buffer.append("  {");
        Buffer.append(PTUtility.Line_Separator);
        Buffer.append("   PTAlert('");

        Buffer.append( PTUtility.getSystemData().getResourceString(
          "java0545", PTUtility.createValidHtmlString(GetLabel(crp_xml, document, name, lifecycle, required[i]))));

        Buffer.append( "',2);");
        Buffer.append( PTUtility.Line_Separator);
        Buffer.append( "    return;");
        Buffer.append( PTUtility.Line_Separator);
        Buffer.append( "   }");

        Buffer.append( "  window.document.");
        Buffer.append( atchform);
        Buffer.append( ".");
        Buffer.append( name);
        Buffer.append( ".value = CtrlUtils.getValue('");
        Buffer.append( name);
        Buffer.append( "');");

        Buffer.append( PTUtility.Line_Separator);
        Buffer.append( PTUtility.Line_Separator);

        if ( name.equals("crstatus"))
          found_status = true;
      }
      Buffer.append( "  // PT Optional Attribute Data");
      Buffer.append( PTUtility.Line_Separator);

      // Unlike the plain function, INHERIT_VALUE is ignored here. Every non-read-only optional
      // field is posted only when modified.
      for ( i = 0, len = optional.length; i < len; i++)
      {
        String name = crp_xml.getNodeAttribute( optional[i], "NAME", "ATTRIBUTE");
        String type = crp_xml.getNodeAttribute( optional[i], "TYPE", "ATTRIBUTE");
        String bwtype = crp_xml.getBaseWebType(type);

        // Skip these predefined attributes.
        if ( PTUtility.isPseudoAttribute(name) ||
             name.equals("problem_number") ||
             bwtype.equals("CCM_RELATION"))
          continue;

        // Modified fields will have the data posted; read only fields are always posted.
        if (!roname.contains(name))
        {
          Buffer.append( "  if (CtrlUtils.isModified('");
          Buffer.append( name);
          Buffer.append( "'))");

          Buffer.append( PTUtility.Line_Separator);
          Buffer.append( "  {");
        }

        Buffer.append( PTUtility.Line_Separator);
        Buffer.append( "    window.document.");
        Buffer.append( atchform);
        Buffer.append( ".");
        Buffer.append( name);
        Buffer.append( ".value = CtrlUtils.getValue('");
        Buffer.append( name);
        Buffer.append( "');");
        Buffer.append( PTUtility.Line_Separator);

        if (!roname.contains(name))
        {
          Buffer.append( "  }");
        }

        Buffer.append( PTUtility.Line_Separator);
        Buffer.append( PTUtility.Line_Separator);

        if ( name.equals("crstatus"))
          found_status = true;
      }

      // This function has no DRA check, only the abort check.
      Buffer.append("  // Abort the request if flag was set by a control" + PTUtility.Line_Separator);
      Buffer.append("  if (_abort_operation_)" + PTUtility.Line_Separator);
      Buffer.append("  {" + PTUtility.Line_Separator);
      Buffer.append("    _abort_operation_ = false; // Reset the flag" + PTUtility.Line_Separator);
      Buffer.append("    return;" + PTUtility.Line_Separator);
      Buffer.append("  }" + PTUtility.Line_Separator + PTUtility.Line_Separator);

      // found_status carries over from the plain function. Both walk the same lists, so the result
      // matches what it would be if recomputed here.
      if (!found_status)
      {
        Buffer.append( "  window.document.");
        Buffer.append( atchform);
        Buffer.append( ".");
        Buffer.append( "crstatus");
        Buffer.append( ".value = crstatus;");
        Buffer.append( PTUtility.Line_Separator);
        Buffer.append( PTUtility.Line_Separator);
      }

      Buffer.append( "  window.document.");
      Buffer.append( atchform);
      Buffer.append( ".method              = 'POST';");
      Buffer.append( PTUtility.Line_Separator);

      Buffer.append( "  window.document.");
      Buffer.append( atchform);
      Buffer.append( ".action              = ");

      if (cssubaction == null)
        Buffer.append( "'<!-- WSLET CODE=PTAdmin --><!-- PARAM NAME=SERVLET_PATH VALUE=PTACTION_SERVLET -->"+
                      "<!-- /WSLET -->';");
      else
        Buffer.append( "'" + cssubaction + "';");

      Buffer.append( PTUtility.Line_Separator);

      Buffer.append( "  window.document.");
      Buffer.append( atchform);
      Buffer.append( ".target              = '");
      Buffer.append( subtargetframe);
      Buffer.append( "';");
      Buffer.append( PTUtility.Line_Separator);

      Buffer.append( "  window.document.");
      Buffer.append( atchform);
      Buffer.append( ".ACTION_FLAG.value   = '");
      // ATTACHMENT_ACTION_FLAG is used here, while TEMPLATE_FLAG and TARGET_FRAME are shared with
      // the plain function. ATTACHMENT_ACTION_FLAG must be non-null.
      Buffer.append( atchactionflag);
      Buffer.append( "';");
      Buffer.append( PTUtility.Line_Separator);

      Buffer.append( "  window.document.");
      Buffer.append( atchform);
      Buffer.append( ".TEMPLATE_FLAG.value = '");
      Buffer.append( subtemplate);
      Buffer.append( "';");
      Buffer.append( PTUtility.Line_Separator);


      if (atchactionflag.indexOf("_associate") > 0)
      {
        Buffer.append( "  window.document.");
        Buffer.append( atchform);
        Buffer.append( ".");
        Buffer.append( "RELATION_NAME");
        Buffer.append( ".value = Transition_Relation;");
        Buffer.append( PTUtility.Line_Separator);

        Buffer.append( "  window.document.");
        Buffer.append( atchform);
        Buffer.append( ".");
        Buffer.append( "problem_number");
        Buffer.append( ".value = CtrlUtils.getValue('");
        Buffer.append( "problem_number");
        Buffer.append( "');");
        Buffer.append( PTUtility.Line_Separator);
      }

      Buffer.append( "  // PT Security Data");
      Buffer.append( PTUtility.Line_Separator);

      Buffer.append( "  window.document.");
      Buffer.append( atchform);
      Buffer.append( ".role.value          = role;");
      Buffer.append( PTUtility.Line_Separator);

      Buffer.append( "  window.document.");
      Buffer.append( atchform);
      Buffer.append( ".token.value         = token;");
      Buffer.append( PTUtility.Line_Separator);

      Buffer.append( "  window.document.");
      Buffer.append( atchform);
      Buffer.append( ".timestamp.value     = timestamp;");
      Buffer.append( PTUtility.Line_Separator);

      // Always set here, whatever the action flag, unlike the plain function.
      Buffer.append( "  window.document.");
      Buffer.append( atchform);
      Buffer.append( ".CCM_CALLBACK.value  = 'if (window.opener && !window.opener.closed)");
      Buffer.append( "if (window.opener.refresh)");
      Buffer.append( "window.opener.refresh();';");

      if (default_database)
      {
        Buffer.append( "  window.document.");
        Buffer.append( atchform);
        Buffer.append( ".database.value   \t = default_database;");
        Buffer.append( PTUtility.Line_Separator);
      }

      Buffer.append( "  ");
      Buffer.append( waitbar);
      Buffer.append( ".location='<!-- WSLET CODE=PTAdmin --><!-- PARAM NAME=SERVLET_PATH VALUE=PTWEB_SERVLET -->"+
        "<!-- /WSLET -->?ACTION_FLAG=tokenless_form&TEMPLATE_FLAG=");
      Buffer.append( waittemplate);
      Buffer.append( "';");
      Buffer.append( PTUtility.Line_Separator);

      Buffer.append( "  window.document.");
      Buffer.append( atchform);
      Buffer.append( ".submit();");
      Buffer.append( PTUtility.Line_Separator);

      Buffer.append("}" + PTUtility.Line_Separator);
    }

    return (Buffer.toString());
  }

}
