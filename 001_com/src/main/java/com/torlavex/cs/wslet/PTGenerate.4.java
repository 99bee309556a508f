package com.torlavex.cs.wslet;

import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.process.CrProcessMgr;
import com.torlavex.cs.util.PTUtility;
import java.util.Comparator;
import java.util.Hashtable;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Builds JavaScript source text for the transition, query and user-preference functions from local
 * parameters and from the objects stored in ContextData.
 */
public class PTGenerate extends Wslet implements Comparator
{
  /**
   * Holds the objects read by key: CRP_XML, NODE, DOCUMENT, LIFECYCLE, ROLE_NAME, LIFECYCLE_NAME,
   * PT_DATASTRUCT and PACKAGE_NAME. A value of another type fails at the cast.
   */
  private Hashtable ContextData;

  private String genTransitionFunction()
  {
      // Presence alone turns this on; any non-null value, including "false", counts.
      boolean SHOW_ONLY = (getLocalParam("SHOW_ONLY") != null);

      StringBuilder buf = new StringBuilder("");

      String  GEN_TRANSITION_FUNCTION = (String) getLocalParam("GEN_TRANSITION_FUNCTION");
      String  SUBMIT_FORM             = (String) getLocalParam("SUBMIT_FORM");
      String  SUBBUTTONBAR_FRAME      = (String) getLocalParam("SUBBUTTONBAR_FRAME");
      String  WAITBUTTONBAR_TEMPLATE  = (String) getLocalParam("WAITBUTTONBAR_TEMPLATE");
      String  TARGET_FRAME            = (String) getLocalParam("TARGET_FRAME");
      String  TEMPLATE_FLAG           = (String) getLocalParam("TEMPLATE_FLAG");
      String  ACTION_FLAG             = (String) getLocalParam("ACTION_FLAG");
      String  SUBMIT_ACTION           = (String) getLocalParam("CS_SUBMIT_ACTION");
      String  BULK_TEMPLATE_FLAG      = (String) getLocalParam("BULK_TEMPLATE_FLAG");
      String  BULK_TARGET_FRAME       = (String) getLocalParam("BULK_TARGET_FRAME");

      CrProcessMgr mgr = (CrProcessMgr) ContextData.get("CRP_XML");
      Node node      = (Node)           ContextData.get("NODE");
      Document doc   = (Document)       ContextData.get("DOCUMENT");
      Node lifecycle = (Node)           ContextData.get("LIFECYCLE");
      String roleName  = (String)       ContextData.get("ROLE_NAME");

      int crstatusUsed = 0;
      int problemnumUsed = 0;

      Node req[] = null;
      Node opt[];

      if (node != null)
      {
          String require_dialog = mgr.getNodeAttribute(node, "REQUIRE_DIALOG", "TRANSITION");

          // Required attributes are read only in show-only mode or when REQUIRE_DIALOG is exactly
          // "true". Otherwise req ends up as the empty array and no required checks are emitted.
          if (SHOW_ONLY || require_dialog.equals("true"))
              req = mgr.GetReqAttributes(doc, lifecycle, node, SHOW_ONLY, roleName);

          if (req == null || req.length == 0)
              req = new Node[0];

          opt = mgr.GetOptAttributes(doc, lifecycle, node, SHOW_ONLY, roleName);
      }
      else
      {
          // Without a transition node, the attribute lists come from the three-argument lookups.
          // req may still be null on this path, which the check before the loop handles. opt must
          // not be null, because its length is read unguarded.
          req = GetReqAttributes(mgr, doc, roleName);
          opt = GetOptAttributes(mgr, doc, roleName);
      }

      // Controls may set this flag to cancel the submit. The generated function clears it when it
      // honours it, so the next attempt proceeds.
      buf.append("var _abort_operation_ = false;" + PTUtility.Line_Separator + PTUtility.Line_Separator);

      // Every field is set to the 'NO_ACTION' sentinel, and only modified or defaulted fields are
      // overwritten below. An untouched attribute therefore reaches the server as 'NO_ACTION', not
      // as its old value.
      buf.append("function resetForm(form)" + PTUtility.Line_Separator);
      buf.append("{" + PTUtility.Line_Separator);
      buf.append("  // form.reset() doesn't clear hidden elements on Firefox" + PTUtility.Line_Separator);
      buf.append("  for (var i = 0; i < form.elements.length; i++)" + PTUtility.Line_Separator);
      buf.append("  {" + PTUtility.Line_Separator);
      buf.append("    form.elements[i].value = 'NO_ACTION';" + PTUtility.Line_Separator);
      buf.append("  }" + PTUtility.Line_Separator);
      buf.append("}" + PTUtility.Line_Separator + PTUtility.Line_Separator);

      // GEN_TRANSITION_FUNCTION is written right after "function " and followed directly by the
      // body, so the parameter must carry its own parameter list, for example "doTransition()".
      buf.append("function " + GEN_TRANSITION_FUNCTION + PTUtility.Line_Separator);
      buf.append("{" + PTUtility.Line_Separator);
      buf.append("  if (IsFormLoading())" + PTUtility.Line_Separator);
      buf.append("    return;" + PTUtility.Line_Separator + PTUtility.Line_Separator);

      // The reset has to run before any value is copied into the form; run later, it would
      // overwrite those values with 'NO_ACTION'.
      buf.append("  resetForm(window.document." + SUBMIT_FORM + ");" + PTUtility.Line_Separator + PTUtility.Line_Separator);

      buf.append("  // PT Required Attribute Data" + PTUtility.Line_Separator);

      if (req != null)
      {
          int reqsz = req.length;

          for (int i=0; i<reqsz;++i)
          {
              // attr_name is used both inside single-quoted script strings and as a form property
              // name, so it must be a plain identifier without quotes.
              String attr_name = mgr.getNodeAttribute(req[i], "NAME", "ATTRIBUTE");
              String type     = mgr.getBaseWebType(mgr.getNodeAttribute(req[i], "TYPE", "ATTRIBUTE"));

              // Pseudo attributes and relations get no form field written.
              if (PTUtility.isPseudoAttribute(attr_name) || type.equals("CCM_RELATION"))
                  continue;

                // This guard is emitted before the generic required-value check, so with an empty
                // problem_number the signature message appears instead of the generic one.
                if (type.equals("CCM_E_SIGNATURE")) // bulk transition not allow for E-Signature
                {
                    buf.append("    if (CtrlUtils.getValue('problem_number') == '')");
                    buf.append(PTUtility.Line_Separator);
                    buf.append("    {");
                    buf.append(PTUtility.Line_Separator);
                    buf.append("      PTAlert('");
                    buf.append(PTUtility.getSystemData().getResourceString("noRequiredAttrInBulkTransition", PTUtility.createValidHtmlString(GetLabel(mgr, doc, attr_name, lifecycle, req[i]))));
                    buf.append("',1);");
                    buf.append(PTUtility.Line_Separator);
                    buf.append("      return;");
                    buf.append(PTUtility.Line_Separator);
                    buf.append("    }");
                    buf.append(PTUtility.Line_Separator);
                }

              // A missing required value alerts and returns before anything is submitted. A value
              // that is present but unmodified is not copied and stays 'NO_ACTION'.
              buf.append("  if (!CtrlUtils.hasValue('");
              buf.append(attr_name);
              buf.append("'))");
              buf.append(PTUtility.Line_Separator);
              buf.append("  {");
              buf.append(PTUtility.Line_Separator);
              buf.append("   PTAlert('");
              buf.append(PTUtility.getSystemData().getResourceString("java0545", PTUtility.createValidHtmlString(GetLabel(mgr, doc, attr_name, lifecycle, req[i]))));
              buf.append("',2);");
              buf.append(PTUtility.Line_Separator);
              buf.append("    return;");
              buf.append(PTUtility.Line_Separator);
              buf.append("   }");
              buf.append(PTUtility.Line_Separator);
              buf.append("  else");
              buf.append(PTUtility.Line_Separator);
              buf.append("  {");
              buf.append(PTUtility.Line_Separator);

              buf.append("    if (CtrlUtils.isModified('");
              buf.append(attr_name);
              buf.append("'))");
              buf.append(PTUtility.Line_Separator);
              buf.append("    {");
              buf.append(PTUtility.Line_Separator);

              buf.append("      window.document.");
              buf.append(SUBMIT_FORM);
              buf.append(".");
              buf.append(attr_name);
              buf.append(".value = ");
              buf.append("CtrlUtils.getValue('");
              buf.append(attr_name);
              buf.append("');");
              buf.append(PTUtility.Line_Separator);

              buf.append("    }");
              buf.append(PTUtility.Line_Separator);

              buf.append("  }");
              buf.append(PTUtility.Line_Separator);
              buf.append(PTUtility.Line_Separator);

              // These flags stop the defaults at the end from writing crstatus or problem_number
              // when the attribute lists already cover them.
              if (attr_name.equals("crstatus"))
                  crstatusUsed = 1;

              if (attr_name.equals("problem_number"))
                  problemnumUsed = 1;
            }
        }

      buf.append("  // PT Optional Attribute Data" + PTUtility.Line_Separator);

      int optsz = opt.length;

      for (int j=0; j<optsz;++j)
      {
          String attr_name = mgr.getNodeAttribute(opt[j], "NAME", "ATTRIBUTE");
          String type     = mgr.getBaseWebType(mgr.getNodeAttribute(opt[j], "TYPE", "ATTRIBUTE"));

          if (PTUtility.isPseudoAttribute(attr_name) || type.equals("CCM_RELATION"))
              continue;

          buf.append("  if (CtrlUtils.isModified('");
          buf.append(attr_name);
          buf.append("'))");
          buf.append(PTUtility.Line_Separator);
          buf.append("  {");
          buf.append(PTUtility.Line_Separator);
          buf.append("    window.document.");
          buf.append(SUBMIT_FORM);
          buf.append(".");
          buf.append(attr_name);
          buf.append(".value = ");
          buf.append("CtrlUtils.getValue('");
          buf.append(attr_name);
          buf.append("');");
          buf.append(PTUtility.Line_Separator);
          buf.append("  }");
          buf.append(PTUtility.Line_Separator);
          buf.append(PTUtility.Line_Separator);

          if (attr_name.equals("crstatus"))
              crstatusUsed = 1;

         if(attr_name.equals("problem_number"))
             problemnumUsed = 1;
      }

      if (0 == crstatusUsed)
      {
          /****************************************************
           *  The crstatus is not among the required and
           *  optional attributes of the transition form, so
           *  it is filled with the target state passed in.
           *****************************************************/
          buf.append("  window.document." + SUBMIT_FORM + "." + "crstatus" + ".value = Transition_To_State;" + PTUtility.Line_Separator);
      }

      if (0 == problemnumUsed)
      {
          /****************************************************
           *  The problem_number is not among the required and
           *  optional attributes of the transition form, so
           *  it is copied from the current control value.
           *****************************************************/
    	  buf.append("  window.document." + SUBMIT_FORM + "." + "problem_number" + ".value = CtrlUtils.getValue('" + "problem_number" + "');;" + PTUtility.Line_Separator);
      }

      // CVID_LIST_Value must be defined by the page; its result also picks the target frame and
      // template below.
      buf.append("  window.document." + SUBMIT_FORM + "." + "CVID_LIST" + ".value = " + "CVID_LIST" + "_Value();" + PTUtility.Line_Separator + PTUtility.Line_Separator);

      // The DRA check runs after the fields are filled but before method, action or target are
      // set; returning here leaves the form unsubmitted.
      buf.append("  if (!DraUtils.checkIfDraRulesApplied())" + PTUtility.Line_Separator);
      buf.append("  {" + PTUtility.Line_Separator);
      buf.append("    return;" + PTUtility.Line_Separator);
      buf.append("  }" + PTUtility.Line_Separator + PTUtility.Line_Separator);

      buf.append("  // Abort the request if flag was set by a control" + PTUtility.Line_Separator);
      buf.append("  if (_abort_operation_)" + PTUtility.Line_Separator);
      buf.append("  {" + PTUtility.Line_Separator);
      buf.append("    _abort_operation_ = false; // Reset the flag" + PTUtility.Line_Separator);
      buf.append("    return;" + PTUtility.Line_Separator);
      buf.append("  }" + PTUtility.Line_Separator + PTUtility.Line_Separator);

      buf.append("  window.document." + SUBMIT_FORM + ".method              = 'POST';" + PTUtility.Line_Separator);
      buf.append("  window.document." + SUBMIT_FORM + ".action              = " + ((SUBMIT_ACTION == null) ? "'<!-- WSLET CODE=PTAdmin --><!-- PARAM NAME=SERVLET_PATH VALUE=PTACTION_SERVLET --><!-- /WSLET -->';" : ("'" + SUBMIT_ACTION + "';")) + PTUtility.Line_Separator);
      // These parameters are pasted inside single quotes with no escaping; a null parameter yields
      // the literal text 'null' in the script.
      buf.append("  window.document." + SUBMIT_FORM + ".ACTION_FLAG.value   = '" + ACTION_FLAG + "';" + PTUtility.Line_Separator + PTUtility.Line_Separator);

     // CVID_LIST still holding the sentinel means no bulk list was chosen, so the single-item
     // frame and template are used; any other value selects the bulk frame and template.
     buf.append("  if (CVID_LIST_Value() == 'NO_ACTION')" + PTUtility.Line_Separator);
     buf.append("  {" + PTUtility.Line_Separator);
     buf.append("    window.document." + SUBMIT_FORM + ".target              = '" + TARGET_FRAME + "';" + PTUtility.Line_Separator);
     buf.append("    window.document." + SUBMIT_FORM + ".TEMPLATE_FLAG.value = '" + TEMPLATE_FLAG + "';" + PTUtility.Line_Separator);
     buf.append("  }" + PTUtility.Line_Separator);
     buf.append("  else" + PTUtility.Line_Separator);
     buf.append("  {" + PTUtility.Line_Separator);
     buf.append("    window.document." + SUBMIT_FORM + ".target              = '" + BULK_TARGET_FRAME + "';" + PTUtility.Line_Separator);
     buf.append("    window.document." + SUBMIT_FORM + ".TEMPLATE_FLAG.value = '" + BULK_TEMPLATE_FLAG + "';" + PTUtility.Line_Separator);
     buf.append("  }" + PTUtility.Line_Separator + PTUtility.Line_Separator);

      buf.append("  // PT Security Data" + PTUtility.Line_Separator);
      // role, token, timestamp, Transition_From_State and Transition_To_State must exist as
      // globals in the page.
      buf.append("  window.document." + SUBMIT_FORM + ".role.value          = role;" + PTUtility.Line_Separator);
      buf.append("  window.document." + SUBMIT_FORM + ".token.value         = token;" + PTUtility.Line_Separator);
      buf.append("  window.document." + SUBMIT_FORM + ".timestamp.value     = timestamp;" + PTUtility.Line_Separator);
      buf.append("  window.document." + SUBMIT_FORM + ".modify_time.value   = CtrlUtils.getValue('modify_time');" + PTUtility.Line_Separator);
      buf.append("  window.document." + SUBMIT_FORM + ".FROM_STATE.value  = Transition_From_State;" + PTUtility.Line_Separator);
      buf.append("  window.document." + SUBMIT_FORM + ".TO_STATE.value    = Transition_To_State;" + PTUtility.Line_Separator);
      // The button bar frame is switched to the wait template before the form is submitted.
      buf.append("  " + SUBBUTTONBAR_FRAME + ".location=" + "'<!-- WSLET CODE=PTAdmin --><!-- PARAM NAME=SERVLET_PATH VALUE=PTWEB_SERVLET --><!-- /WSLET -->?ACTION_FLAG=tokenless_form&TEMPLATE_FLAG=" + WAITBUTTONBAR_TEMPLATE + "';" + PTUtility.Line_Separator);
      buf.append("  window.document." + SUBMIT_FORM + ".submit();" + PTUtility.Line_Separator);
      buf.append("}" + PTUtility.Line_Separator);

      return (buf.toString());
  }

    // Control types that are left out of the generated query code.
    private static boolean isSkippedQueryType(int type)
    {
        switch(type)
        {
        case 12:
        case 157:
        case 199:
        case 201:
        case 285:
        case 296:
        case 306:
        case 336:
        case 352:
            return true;
        }

        return false;
    }

  private String genQueryAttributeNameArray()
  {
      String array_name = (String) getLocalParam("GEN_QUERY_ATTRIBUTE_NAME_ARRAY");
      StringBuilder buf = new StringBuilder(256);

      CrProcessMgr mgr = (CrProcessMgr) ContextData.get("CRP_XML");

      Node q_nodes[];
      Node lifecycle = (Node) ContextData.get("LIFECYCLE");
      Document doc   = (Document)       ContextData.get("DOCUMENT");

      // The overload is chosen by whether LIFECYCLE is null, whereas genQueryFunction chooses by
      // whether LIFECYCLE_NAME is null.
      q_nodes = (null == lifecycle) ? mgr.getQueryAttributes(doc) :
                                      mgr.getQueryAttributes(doc, lifecycle);

      buf.append("var "+ array_name + " = new Array();" + PTUtility.Line_Separator);

      for (int i = 0; i < q_nodes.length; i++)
      {
          // Query code classifies attributes by WEB_TYPE, whereas the transition code reads TYPE.
          int controlType = PTUtility.getControlType(mgr.getBaseWebType(mgr.getNodeAttribute(q_nodes[i], "WEB_TYPE", "ATTRIBUTE")));

          if (isSkippedQueryType(controlType))
              continue;

          String name       = mgr.getNodeAttribute(q_nodes[i], "NAME", "ATTRIBUTE");

          buf.append(array_name + ".push('" + name + "');" + PTUtility.Line_Separator);
      }

      return (buf.toString());
    }

  /**
   * Without QUERY_ONLY, emits a stub returning an empty string. With it, builds a query string
   * that always starts with the problem-type clause.
   */
  private String genQueryFunction()
  {
      StringBuilder buf = new StringBuilder("");

      boolean QUERY_ONLY = (getLocalParam("QUERY_ONLY") != null);

      String  CCM_LIST                = (String) getLocalParam("CCM_LIST");
      String  CCM_DATALISTBOX         = (String) getLocalParam("CCM_DATALISTBOX");

      String  GEN_QUERY_FUNCTION      = (String) getLocalParam("GEN_QUERY_FUNCTION");

      ConfigFile systemconf = (ConfigFile) ContextData.get("PT_DATASTRUCT");
      String  packageName = (String)      ContextData.get("PACKAGE_NAME");
      String  roleName  = (String)      ContextData.get("ROLE_NAME");

      if (QUERY_ONLY)
      {
          CrProcessMgr mgr = (CrProcessMgr) ContextData.get("CRP_XML");
          Document doc   = (Document)       ContextData.get("DOCUMENT");

          Node q_nodes[];

          Node      lifecycle = (Node)           ContextData.get("LIFECYCLE");
          String    LIFECYCLE_NAME = (String)           ContextData.get("LIFECYCLE_NAME");

          q_nodes = (LIFECYCLE_NAME != null) ?
              mgr.getQueryAttributes(doc, lifecycle) :
              mgr.getQueryAttributes(doc);

          buf.append("function " + GEN_QUERY_FUNCTION + PTUtility.Line_Separator);
          buf.append("{" + PTUtility.Line_Separator);

          buf.append("  var retval = \"(cvtype='problem')\";" + PTUtility.Line_Separator);
          buf.append(PTUtility.Line_Separator);

          for (int i = 0; i < q_nodes.length; i++)
          {
              String name       = mgr.getNodeAttribute(q_nodes[i], "NAME", "ATTRIBUTE");
              int controlType     = PTUtility.getControlType(mgr.getBaseWebType(mgr.getNodeAttribute(q_nodes[i], "WEB_TYPE", "ATTRIBUTE")));

              if (isSkippedQueryType(controlType))
                  continue;

              // A clause is added only when the control was modified and still has a value, so
              // clearing a field drops its condition rather than matching empty.
              buf.append("  if (CtrlUtils.isModified('");
              buf.append(name);
              buf.append("'))");
              buf.append(PTUtility.Line_Separator);
              buf.append("  {");
              buf.append(PTUtility.Line_Separator);
              buf.append("    if (CtrlUtils.hasValue('");
              buf.append(name);
              buf.append("'))");
              buf.append(PTUtility.Line_Separator);
              buf.append("    {");
              buf.append(PTUtility.Line_Separator);

              switch (controlType)
              {
                  // Control type 122 supplies its whole clause through getQueryValue, so only the
                  // "and " joiner is added here.
                  case 122 :
                      buf.append("      retval += \"and \" + CtrlUtils.getQueryValue('");
                      buf.append(name);
                      buf.append("');");
                      buf.append(PTUtility.Line_Separator);
                      break;

                  default:
                      // For a modified control "owner" holding "bob", retval grows from
                      // (cvtype='problem') to (cvtype='problem')and(owner='bob'). The value is
                      // inserted as typed.
                      buf.append("      retval += \"and(");
                      buf.append(name);
                      buf.append("='\" + CtrlUtils.getValue('");
                      buf.append(name);
                      buf.append("') + \"')\";");
                      buf.append(PTUtility.Line_Separator);

                      break;
              }

              buf.append("    }" + PTUtility.Line_Separator);
              buf.append("  }" + PTUtility.Line_Separator);
              buf.append(PTUtility.Line_Separator);
          }

          buf.append("  return (retval);" + PTUtility.Line_Separator);
          buf.append("}" + PTUtility.Line_Separator);
          buf.append(PTUtility.Line_Separator);

          //
          // Add the query CCM_LIST to the package
          //

          if (CCM_DATALISTBOX != null && CCM_LIST != null)
          {
              // The list entry is registered only when no role is set and both CCM_LIST and
              // CCM_DATALISTBOX are given. With CCM_LIST "ql" and LIFECYCLE_NAME "dev", the list
              // is named "ql_dev", while the datalistbox entry below names the list as plain
              // CCM_LIST.
              if (roleName == null)
              {
                  StringBuilder buf1 = new StringBuilder("");

                  buf1.append("[CCM_LIST]");
                  buf1.append("[NAME]");

                  if (LIFECYCLE_NAME != null )
                  {
                      buf1.append(CCM_LIST + "_" + LIFECYCLE_NAME);
                  }
                  else
                  {
                      buf1.append(CCM_LIST);
                  }
                  buf1.append("[/NAME]");
                  buf1.append("[SECTION]");
                  buf1.append("CCM_QUERY");
                  buf1.append("[/SECTION]");
                  buf1.append("[VALUES]");
                  buf1.append(packageName);
                  buf1.append("[/VALUES]");
                  buf1.append("[APPEND]");
                  buf1.append("true");
                  buf1.append("[/APPEND]");
                  buf1.append("[/CCM_LIST]");

                  systemconf.AddConfiguration(buf1.toString(), "");

                  StringBuilder buf2 = new StringBuilder("");

                  buf2.append("[CCM_DATALISTBOX]");
                  buf2.append("[NAME]");
                  buf2.append(CCM_DATALISTBOX);
                  buf2.append("[/NAME]");
                  buf2.append("[LIST]");
                  buf2.append(CCM_LIST);
                  buf2.append("[/LIST]");
                  buf2.append("[/CCM_DATALISTBOX]");

                  systemconf.AddConfiguration(buf2.toString(), "");
              }

          }
      }
      else
      {
          buf.append("function " + GEN_QUERY_FUNCTION + PTUtility.Line_Separator);
          buf.append("{" + PTUtility.Line_Separator);
          buf.append("  return ('');" + PTUtility.Line_Separator);
          buf.append("}" + PTUtility.Line_Separator);
          buf.append(PTUtility.Line_Separator);
      }

      return (buf.toString());
  }

  /**
   * Emits an XML fragment builder with one ATTRIBUTE block per modified preference. Each name gets
   * the prefix "user_", and each value goes through xmlEncode, which the page must define. Unlike
   * the query code, no control type is skipped.
   */
  private String genUserPrefFunction()
  {
      StringBuilder buf = new StringBuilder("");

      String  GEN_USER_PREF_FUNCTION   = (String) getLocalParam("GEN_USER_PREF_FUNCTION");

      CrProcessMgr mgr = (CrProcessMgr) ContextData.get("CRP_XML");
      Document doc   = (Document)       ContextData.get("DOCUMENT");

      Node p_nodes[];

      Node      lifecycle = (Node)           ContextData.get("LIFECYCLE");

      String    LIFECYCLE_NAME = (String)           ContextData.get("LIFECYCLE_NAME");

      p_nodes = (LIFECYCLE_NAME != null) ?
                mgr.getUserPrefAttributes(doc, lifecycle) :
                mgr.getUserPrefAttributes(doc);

      buf.append("var crlf = \"");
      // The line ending follows the server JVM's os.name, not the browser. The Java text "\\r\\n"
      // emits the escape sequence \r\n into the script, and the browser turns it into CR LF when
      // it parses the string.
      buf.append(System.getProperty("os.name").indexOf("Windows")>=0 ? "\\r\\n" : "\\n");
      buf.append("\";");
      buf.append(PTUtility.Line_Separator);

      buf.append("function " + GEN_USER_PREF_FUNCTION + PTUtility.Line_Separator);
      buf.append("{" + PTUtility.Line_Separator);
      buf.append("  var retval = \"\";" + PTUtility.Line_Separator);
      buf.append(PTUtility.Line_Separator);

      for (int i = 0; i < p_nodes.length; i++)
      {
          String name = mgr.getNodeAttribute(p_nodes[i], "NAME", "ATTRIBUTE");

          buf.append("    if (CtrlUtils.isModified('");
          buf.append(name);
          buf.append("'))");
          buf.append(PTUtility.Line_Separator);
          buf.append("    {");
          buf.append(PTUtility.Line_Separator);

          // The "\t" inside these Java literals emits real tab characters, both as indentation and
          // inside the generated string values.
          buf.append("\t\tretval += \"<ATTRIBUTE>\" + crlf;");
          buf.append(PTUtility.Line_Separator);
          buf.append("\t\tretval += \"\t<NAME>user_");
          buf.append(name);
          buf.append("</NAME>\" + crlf;");
          buf.append(PTUtility.Line_Separator);
          buf.append("\t\tretval += \"\t<VALUE>\" + xmlEncode(CtrlUtils.getValue('");
          buf.append(name);
          buf.append("'))");
          buf.append(" + \"</VALUE>\" + crlf;");
          buf.append(PTUtility.Line_Separator);
          buf.append("\t\tretval += \"\t<TYPE>name-value</TYPE>\" + crlf;");
          buf.append(PTUtility.Line_Separator);
          buf.append("\t\tretval += \"</ATTRIBUTE>\" + crlf;");
          buf.append(PTUtility.Line_Separator);

          buf.append("\t}");
          buf.append(PTUtility.Line_Separator);

          buf.append(PTUtility.Line_Separator);
      }

      buf.append("  return retval;");
      buf.append(PTUtility.Line_Separator);
      buf.append("}");
      buf.append(PTUtility.Line_Separator);
      buf.append(PTUtility.Line_Separator);

      return (buf.toString());
  }
}
