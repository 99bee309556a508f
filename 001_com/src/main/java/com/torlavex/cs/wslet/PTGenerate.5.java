package com.torlavex.cs.wslet;
import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.process.CrProcessMgr;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import java.util.Comparator;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Torlavex Change Synergy Web Interface class PTGenerate.
 */

@SuppressWarnings("all")
public class PTGenerate extends Wslet
                    implements Comparator
{
  /**
   * Constant string for log4j.
   */
  static final Logger log = Logger.getLogger( PTGenerate.class );

  /**
   * JavaBean context data table.
   */

  private Hashtable ContextData;

  /**
   * Returns the name of a new CCM_STRING catalog attribute labelled L, or null when L or N is null
   * or empty, N has no source attribute, L equals its alias, or PT_DATASTRUCT is absent. CRP_XML
   * must be in ContextData, since crmgr is used unchecked.
   */
  private String GetLabelAttr( String N, String L )
  {
    if ( L == null )
      return null;
    if ( L.length() == 0 )
      return null;

    if ( N == null )
      return null;
    if ( N.length() == 0 )
      return null;

    CrProcessMgr crmgr = (CrProcessMgr)ContextData.get( "CRP_XML" );
    Document doc = (Document)ContextData.get( "DOCUMENT" );
	
    Node attr = crmgr.getSourceAttribute( doc, N );
    if ( attr == null )
      return null;

    // A label equal to the attribute's ALIAS needs no generated attribute, so nothing is created.
    if ( L.equals( crmgr.getNodeAttribute( attr, "ALIAS", "ATTRIBUTE" ) ) )
      return null;

    ConfigFile catalog = (ConfigFile)ContextData.get("PT_DATASTRUCT");
	
    if(catalog == null)
      return null;
		
    // Probes N0, N1, N2, … until the catalog has no entry of that name. If "status0" and "status1"
    // exist, "status2" is created.
    int i = 0;
    String NewName = N + Integer.toString(i);
    AttributeEntry pattr = catalog.getAttributeEntry(NewName);
    while (pattr != null)
    {
      i++;
      NewName = N + Integer.toString(i);			
      pattr = catalog.getAttributeEntry(NewName);
    }
    // The new attribute starts with an empty property table.
    catalog.NewAttribute( NewName, "CCM_STRING", L, new Hashtable() );
    return NewName;
  }

  /**
   * Generates the html comprising the query form.
   * Wslet Param : GEN_QUERY_FORM
   * Context Name : CRP_XML (A CrProcessMgr passed as context data.)
   * Context Name : DOCUMENT (A Document passed as context data.)
   *
   * @param err the PTError object to be used in case of any errors
   * @return HTML String representing form
   * @throws Exception the Exception
   */
  private String genQueryForm( PTError err ) throws Exception
  {
    StringBuilder Value = new StringBuilder("");

    String GEN_QUERY_FORM    = (String) getLocalParam("GEN_QUERY_FORM");
    String CONTROL_WIDTH     = (String) getLocalParam("CONTROL_WIDTH");

    // A missing or empty CONTROL_WIDTH defaults to "25".
    if (CONTROL_WIDTH==null || CONTROL_WIDTH.length()==0)
      CONTROL_WIDTH = "25";

    CrProcessMgr crmgr = (CrProcessMgr)ContextData.get("CRP_XML");
    Document     doc   = (Document)    ContextData.get("DOCUMENT" );
    Node lifecycle     = (Node)        ContextData.get("LIFECYCLE");
    String LIFECYCLE   = (String)      ContextData.get("LIFECYCLE_NAME");
    String package_tmpl = (String)     ContextData.get("PACKAGE_TEMPLATE");

    //
    // Variable Declarations.
    //

    String name     = null; //
    String value    = null;
	

    Node[] attr_list = null;
	
    // The presence of LIFECYCLE_NAME, not of the LIFECYCLE node, selects the lifecycle-filtered
    // list. The node may therefore still be null here.
    if (LIFECYCLE != null)
      attr_list = crmgr.getQueryAttributes( doc, lifecycle );
    else
      attr_list = crmgr.getQueryAttributes( doc );

    // attr_list is used without a null check. An empty list yields an empty string, unlike the
    // preference form, which shows a message.
    int    iSize = attr_list.length;

    //
    // Create an HTML String for each attribute in the array.
    //

    String custom_context_data = null;
    for ( int i = 0; i < iSize; i++ )
    {
      //
      // Extract attributes of interest.
      //
      name         = crmgr.getNodeAttribute( attr_list[i], "NAME"  , "ATTRIBUTE" );
      String type3 = crmgr.getNodeAttribute( attr_list[i], "WEB_TYPE", "ATTRIBUTE" );
      String baseType = crmgr.getBaseWebType( type3 );
      // value is always null here, so every control is generated without a preset value.
      value = null;
      custom_context_data = crmgr.getNodeAttribute( attr_list[i], "CUSTOM_CONTEXT_DATA", "ATTRIBUTE" );
      int controlType = PTUtility.getControlType(baseType);
	
      // Skipped query types produce no output at all, not even an unknown-type row.
      if(isSkippedQueryType(controlType))
        continue;
	
      //
      // Create html for each attribute.
      //

      try
      {
        // Codes come from PTUtility.getControlType. Any code not listed still yields a two-column
        // "Unknown Control Type" row, so the table stays well formed.
        switch (controlType)
        {
          case 7:
            Value.append(getToggle(name,GEN_QUERY_FORM,true,1,value, type3, package_tmpl, custom_context_data));
            break;
          case 6:
            Value.append(getString(name,CONTROL_WIDTH,GEN_QUERY_FORM,true,1,value,type3, package_tmpl, custom_context_data));
            break;
          case 71:
            Value.append(getValueListbox(name,GEN_QUERY_FORM,true,1,value, type3, package_tmpl, custom_context_data));
            break;
          case 11:
            // The listbox receives the whole attribute list, not just the current node.
            Value.append(getListbox(crmgr,doc,name,GEN_QUERY_FORM,attr_list, null, null, err, true,1,value, type3, package_tmpl, custom_context_data));
            break;
          case 172:
            Value.append(getUser(name,CONTROL_WIDTH,GEN_QUERY_FORM,true,1,value, type3, package_tmpl, custom_context_data));
            break;
          case 122:
            Value.append(getDate(name,CONTROL_WIDTH,GEN_QUERY_FORM,true,1,value, type3, package_tmpl, custom_context_data));
            break;
          case 173:
            //added the type parameter to getNumber method
            Value.append(getNumber(name,CONTROL_WIDTH,GEN_QUERY_FORM,true,1,value, type3, package_tmpl, custom_context_data, crmgr.getNodeAttribute( attr_list[i], "TYPE", "ATTRIBUTE" )));
            break;
          default:
            Value.append("<TR>"+PTUtility.Line_Separator);
            Value.append("  <TD COLSPAN=2>Unknown Control Type</TD>"+PTUtility.Line_Separator);
            Value.append("</TR>"+PTUtility.Line_Separator);
            break;
        }
      }
      catch (Exception E)
      {
        // The failing attribute is logged and the exception rethrown, so one bad control discards
        // the whole form.
        log.info("genQueryForm(): Attribute: "+ name +": "+ E.getMessage() );
        throw E;
      }

    }
    return Value.toString();
  }

  /**
   * Generates the html comprising the user preference form.
   * Wslet Param : GEN_USER_PREF_FORM
   * Context Name : CRP_XML (A CrProcessMgr passed as context data.)
   * Context Name : DOCUMENT (A Document passed as context data.)
   *
   * @param err the PTError object to be used in case of any errors
   * @return HTML String representing form
   * @throws Exception the Exception
   */
	
  private String genUserPrefForm( PTError err ) throws Exception
  {
    StringBuilder Value = new StringBuilder("");

    String GEN_USER_PREF_FORM = (String) getLocalParam("GEN_USER_PREF_FORM");
    String CONTROL_WIDTH      = (String) getLocalParam("CONTROL_WIDTH");

    if (CONTROL_WIDTH==null || CONTROL_WIDTH.length()==0)
      CONTROL_WIDTH = "25";

    CrProcessMgr   crmgr     = (CrProcessMgr)ContextData.get("CRP_XML");
    Document       doc       = (Document)    ContextData.get("DOCUMENT" );
    Node           lifecycle = (Node)        ContextData.get("LIFECYCLE");
    String         LIFECYCLE = (String)      ContextData.get("LIFECYCLE_NAME");
    String         package_tmpl = (String)      ContextData.get("PACKAGE_TEMPLATE");


    //
    // Variable Declarations.
    //

    String name     = null; //
    String value    = null;
	

    Node[] attr_list = null;
	
    if (LIFECYCLE != null)
      attr_list = crmgr.getUserPrefAttributes( doc, lifecycle );
    else
      attr_list = crmgr.getUserPrefAttributes ( doc );

    // With no preference attributes only the HTML-encoded pref0001 message is returned.
    if (attr_list.length == 0)
    {
      Value.append("<FONT COLOR=RED><B>" + StringUtils.encodeString(PTUtility.getSystemData().getResourceString("pref0001"), "HTML") + "</B></FONT>");
      return Value.toString();
    }

    int    iSize = attr_list.length;

    //
    // Create an HTML String for each attribute in the array.
    //

    String custom_context_data = null;
    for ( int i = 0; i < iSize; i++ )
    {
      //
      // Extract attributes of interest.
      //
      name         = crmgr.getNodeAttribute( attr_list[i], "NAME"  , "ATTRIBUTE" );
      String type3 = crmgr.getNodeAttribute( attr_list[i], "WEB_TYPE", "ATTRIBUTE" );
      String baseType = crmgr.getBaseWebType( type3 );
      value = null;
      custom_context_data = crmgr.getNodeAttribute( attr_list[i], "CUSTOM_CONTEXT_DATA", "ATTRIBUTE" );
      int controlType = PTUtility.getControlType(baseType);
	
		
      //
      // Create html for each attribute.
      //

      try
      {
        // Unlike the query form, there is no skipped-type filter here, and read-only, log and
        // text-style controls are also rendered.
        switch (controlType)
        {
          case 7:
            Value.append(getToggle(name,GEN_USER_PREF_FORM,true,1,value, type3, package_tmpl, custom_context_data));
            break;
          case 157:
            Value.append(getReadOnly(name,true,1,value, type3, package_tmpl, custom_context_data));
            break;
          case 306:
            Value.append(getLog(name,true,1,value, type3, package_tmpl, custom_context_data));
            break;
          case 6:
            Value.append(getString(name,CONTROL_WIDTH,GEN_USER_PREF_FORM,true,1,value, type3, package_tmpl, custom_context_data));
            break;
          case 71:
            Value.append(getValueListbox(name,GEN_USER_PREF_FORM,true,1,value, type3, package_tmpl, custom_context_data));
            break;
          case 11:
            Value.append(getListbox(crmgr,doc,name,GEN_USER_PREF_FORM,attr_list, null, null, err, true,1,value, type3, package_tmpl, custom_context_data));
            break;
          case 172:
            Value.append(getUser(name,CONTROL_WIDTH,GEN_USER_PREF_FORM,true,1,value, type3, package_tmpl, custom_context_data));
            break;
          case 122:
            Value.append(getDate(name,CONTROL_WIDTH,GEN_USER_PREF_FORM,true,1,value, type3, package_tmpl, custom_context_data));
            break;
          case 173:
            //added the type parameter to getNumber method
            Value.append(getNumber(name,CONTROL_WIDTH,GEN_USER_PREF_FORM,true,1,value, type3, package_tmpl, custom_context_data, crmgr.getNodeAttribute( attr_list[i], "TYPE", "ATTRIBUTE" )));
            break;
          case 12:
            Value.append(getText(name,CONTROL_WIDTH,"4",GEN_USER_PREF_FORM,true,true,1, value, type3, package_tmpl, custom_context_data));
            break;
          case 336:
            Value.append(getAnnotatedText(name,CONTROL_WIDTH,"4",GEN_USER_PREF_FORM,true,true,1, value, type3, package_tmpl, custom_context_data));
            break;
          case 352:
            Value.append(getExtendedText(name,CONTROL_WIDTH,"5",GEN_USER_PREF_FORM,true,true,1, value, type3, package_tmpl, custom_context_data));
            break;
          // These four codes emit nothing and deliberately avoid the unknown-type row.
          case 199:
          case 201:		
          case 285:		
          case 296:
            //do not need to do anything
            break;
          default:
            Value.append("<TR>"+PTUtility.Line_Separator);
            Value.append("  <TD COLSPAN=2>Unknown Control Type</TD>"+PTUtility.Line_Separator);
            Value.append("</TR>"+PTUtility.Line_Separator);
            break;
        }
      }
      catch (Exception E)
      {
        // The exception is rethrown after logging, so partial HTML is never returned.
        log.info("genUserPrefForm(): Attribute: "+ name +": "+ E.getMessage() );
        throw E;
      }

    }
    return Value.toString();
  }

  /**
   * Returns the java script to be used for modifying objects
   * 
   * @return the java script to be used for modifying objects
   */
  private String genModifyFunction()
  {
    // Any SHOW_ONLY value, even an empty one, turns ShowOnly on. Only absence turns it off.
    boolean ShowOnly = getLocalParam("SHOW_ONLY") != null;

    StringBuilder JavaScript = new StringBuilder("");

    String GEN_MODIFY_FUNCTION  = (String) getLocalParam("GEN_MODIFY_FUNCTION" );
    String SUBMIT_FORM          = (String) getLocalParam("SUBMIT_FORM"         );
    String SUBBUTTONBAR_FRAME   = (String) getLocalParam("SUBBUTTONBAR_FRAME"  );
    String WAITBUTTONBAR_TEMPLATE = (String) getLocalParam("WAITBUTTONBAR_TEMPLATE");
    String TARGET_FRAME		    = (String) getLocalParam("TARGET_FRAME");
    String TEMPLATE_FLAG		= (String) getLocalParam("TEMPLATE_FLAG");
    String ACTION_FLAG			= (String) getLocalParam("ACTION_FLAG");
    String CS_SUBMIT_ACTION		= (String) getLocalParam("CS_SUBMIT_ACTION");

    CrProcessMgr crmgr    = (CrProcessMgr)ContextData.get("CRP_XML"  );
    Node  obj_node        = (Node)        ContextData.get("NODE"); 
    Document doc          = (Document)    ContextData.get("DOCUMENT" );
    Node lifecycle        = (Node)        ContextData.get("LIFECYCLE");
    String roleName       = (String)      ContextData.get("ROLE_NAME");

    //
    // Variable Declarations.
    //
	
    String name      = null;   // 
    String type      = null;   // KEYWORD
    Node[] req_attr_list = null;
    Node[] opt_attr_list = null;
	
    // With a NODE in context the crmgr lists are filtered by lifecycle, object and ShowOnly.
    // Otherwise this class's own variants are used, and these ignore lifecycle and ShowOnly.
    if(obj_node != null)
    {
      req_attr_list = crmgr.GetReqAttributes( doc, lifecycle, obj_node, ShowOnly, roleName);
      opt_attr_list = crmgr.GetOptAttributes( doc, lifecycle, obj_node, ShowOnly, roleName);
    }
    else
    {
      req_attr_list = GetReqAttributes( crmgr, doc, roleName);
      opt_attr_list = GetOptAttributes( crmgr, doc, roleName);
    }

    String type2 = null;
    //
    // Make sure the following attributes are always submitted.
    // It is possible this attribute could be hidden in the db.
    // problem_number
    //

    boolean problem_number_req = false;
    boolean problem_number_opt = false;

    //
    // Generate Java Script.
    //

    JavaScript.append("var _abort_operation_ = false;"   + PTUtility.Line_Separator); 
    // The blank line follows the global _abort_operation_ declaration, which sits outside the
    // function so controls can set it before the function runs.
    JavaScript.append(                                     PTUtility.Line_Separator); 
    // GEN_MODIFY_FUNCTION follows "function " with no parentheses added, so the parameter must
    // carry the full signature, e.g. "submitModify()".
    JavaScript.append("function "+ GEN_MODIFY_FUNCTION  + PTUtility.Line_Separator);
    JavaScript.append("{"                                + PTUtility.Line_Separator);
    // The generated function does nothing while the form is still loading.
    JavaScript.append("  if (IsFormLoading())"           + PTUtility.Line_Separator);
    JavaScript.append("    return;"                      + PTUtility.Line_Separator); 
    JavaScript.append(                                     PTUtility.Line_Separator);
    JavaScript.append("  var SubmitForm = false;"        + PTUtility.Line_Separator);
    //
    // Validate Required Attributes
    //
    JavaScript.append("  // PT Required Attribute Data"   + PTUtility.Line_Separator);

    int iSize = req_attr_list.length;

    for (int i=0; i < iSize; i++)
    { 
      name = crmgr.getNodeAttribute( req_attr_list[i], "NAME", "ATTRIBUTE" );
      type = crmgr.getNodeAttribute( req_attr_list[i], "TYPE", "ATTRIBUTE" );
      type2  = crmgr.getBaseWebType( type );
      if(!PTUtility.isPseudoAttribute( name ))
      {
        if(name.equals("problem_number"))
        {
          problem_number_req = true;
        }
        // CCM_RELATION attributes and pseudo attributes get no script, but problem_number is still
        // noted above even when it is a relation.
        if(!type2.equals("CCM_RELATION"))
        {
          // Required checks stop at the first empty control. The alert names only that attribute,
          // so fields are validated in list order.
          JavaScript.append("  if (!CtrlUtils.hasValue('");
          JavaScript.append(name);
          JavaScript.append("'))");
          JavaScript.append(PTUtility.Line_Separator);
          JavaScript.append("  {");
          JavaScript.append(PTUtility.Line_Separator);
          JavaScript.append("   PTAlert('");
          // The label is passed through createValidHtmlString before being placed inside a
          // single-quoted script string.
          JavaScript.append(PTUtility.getSystemData().getResourceString("java0545",PTUtility.createValidHtmlString( GetLabel( crmgr, doc, name, lifecycle, req_attr_list[i]) ) ));
          JavaScript.append("',2);");
          JavaScript.append(PTUtility.Line_Separator);
          JavaScript.append("    return;");
          JavaScript.append(PTUtility.Line_Separator);
          JavaScript.append("   }");
          JavaScript.append(PTUtility.Line_Separator);
          JavaScript.append("  else");
          JavaScript.append(PTUtility.Line_Separator);
          JavaScript.append("  {");
          JavaScript.append(PTUtility.Line_Separator);
          JavaScript.append("    if (CtrlUtils.isModified('");
          JavaScript.append(name);	
          JavaScript.append("'))");
          JavaScript.append(PTUtility.Line_Separator);
          JavaScript.append("    {");
          JavaScript.append(PTUtility.Line_Separator);
          JavaScript.append("      window.document.");
          JavaScript.append( SUBMIT_FORM );
          JavaScript.append(".");
          JavaScript.append(name);
          JavaScript.append(".value = ");

          JavaScript.append("CtrlUtils.getValue('");	
          JavaScript.append(crmgr.getNodeAttribute( req_attr_list[i], "NAME", "ATTRIBUTE" ));
          JavaScript.append("')");

          JavaScript.append(PTUtility.Line_Separator);
          JavaScript.append("      SubmitForm = true;");
          JavaScript.append(PTUtility.Line_Separator);
          JavaScript.append("    }");
          JavaScript.append(PTUtility.Line_Separator);
          JavaScript.append("  }");
          JavaScript.append(PTUtility.Line_Separator);
          JavaScript.append(PTUtility.Line_Separator);
        }
      } 
    }

    //
    // Check if any of the optional values have changed.
    //
    JavaScript.append("  // PT Optional Attribute Data" + PTUtility.Line_Separator);

    iSize = opt_attr_list.length;

    for (int i=0; i < iSize; i++)
    { 
      name = crmgr.getNodeAttribute( opt_attr_list[i], "NAME", "ATTRIBUTE" );
      type = crmgr.getNodeAttribute( opt_attr_list[i], "TYPE", "ATTRIBUTE" );
      type2    = crmgr.getBaseWebType( type );
      if(!PTUtility.isPseudoAttribute( name ))
      {
        if(name.equals("problem_number"))
        {
          problem_number_opt = true;
        }
        if(!type2.equals("CCM_RELATION"))
        {

          JavaScript.append("  if (CtrlUtils.isModified('");
          JavaScript.append(name);
          JavaScript.append("'))");
          JavaScript.append(PTUtility.Line_Separator);
          JavaScript.append("  {");
          JavaScript.append(PTUtility.Line_Separator);
          JavaScript.append("    window.document.");
          JavaScript.append( SUBMIT_FORM );
          JavaScript.append(".");
          JavaScript.append(name );
          JavaScript.append(".value = ");
          JavaScript.append("CtrlUtils.getValue('");
          JavaScript.append(crmgr.getNodeAttribute( opt_attr_list[i], "NAME", "ATTRIBUTE" ));					
          JavaScript.append("');");
          JavaScript.append(PTUtility.Line_Separator);
          JavaScript.append("    SubmitForm = true;");
          JavaScript.append(PTUtility.Line_Separator);
          JavaScript.append("  }");
          JavaScript.append(PTUtility.Line_Separator);
          JavaScript.append(PTUtility.Line_Separator);
        }
      }
    }

    //
    // Alert the user that they have not modified any properties.
    //
    JavaScript.append("  if (SubmitForm == false)"      + PTUtility.Line_Separator);
    JavaScript.append("  {"                              + PTUtility.Line_Separator);
    JavaScript.append("    PTAlert('"+ PTUtility.getSystemData().getResourceString("java0546") + "', 2);" + PTUtility.Line_Separator);
    JavaScript.append("    return;"                      + PTUtility.Line_Separator);
    JavaScript.append("  }"                              + PTUtility.Line_Separator);
    JavaScript.append(                                     PTUtility.Line_Separator);

    // problem_number is copied only when neither list held it. The copy comes after the
    // nothing-modified check and never sets SubmitForm, so it is sent along but cannot by itself
    // count as a change.
    if(!problem_number_req && !problem_number_opt)
    {
      JavaScript.append("  window.document."+ SUBMIT_FORM + "." + "problem_number" + ".value = " + "CtrlUtils.getValue('" + "problem_number" + "');" + PTUtility.Line_Separator + PTUtility.Line_Separator);
    }
    JavaScript.append("  // Check if all applicable DRA rules are met." + PTUtility.Line_Separator);
    JavaScript.append("  if (!DraUtils.checkIfDraRulesApplied())" + PTUtility.Line_Separator);
    JavaScript.append("  {"                              + PTUtility.Line_Separator);
    JavaScript.append("    return;"                      + PTUtility.Line_Separator);
    JavaScript.append("  }"                              + PTUtility.Line_Separator);
    JavaScript.append(                                     PTUtility.Line_Separator);

    //
    // Check if the ABORT flag was set.
    //
    JavaScript.append("  // Abort the request if flag was set by a control" + PTUtility.Line_Separator);
    // The flag is cleared before returning so the next invocation is not blocked by an earlier
    // abort.
    JavaScript.append("  if (_abort_operation_)"         + PTUtility.Line_Separator);
    JavaScript.append("  {"                              + PTUtility.Line_Separator);
    JavaScript.append("    _abort_operation_ = false; // Reset the flag"  + PTUtility.Line_Separator);
    JavaScript.append("    return;"                      + PTUtility.Line_Separator);
    JavaScript.append("  }"                              + PTUtility.Line_Separator);
    JavaScript.append(                                     PTUtility.Line_Separator);

    JavaScript.append("  window.document." + SUBMIT_FORM + ".method              = 'POST';"                        + PTUtility.Line_Separator);
    // Without CS_SUBMIT_ACTION the action is left as an embedded PTAdmin WSLET tag for
    // PTACTION_SERVLET.
    JavaScript.append("  window.document." + SUBMIT_FORM + ".action              = "                               + (CS_SUBMIT_ACTION == null ? "'<!-- WSLET CODE=PTAdmin --><!-- PARAM NAME=SERVLET_PATH VALUE=PTACTION_SERVLET --><!-- /WSLET -->';": "'" + CS_SUBMIT_ACTION + "';") + PTUtility.Line_Separator);
    // These parameters are concatenated unquoted into the script. A missing one becomes the text
    // 'null'.
    JavaScript.append("  window.document." + SUBMIT_FORM + ".target              = '"+TARGET_FRAME+"';"				   + PTUtility.Line_Separator);
    JavaScript.append("  window.document." + SUBMIT_FORM + ".ACTION_FLAG.value   = '"+ACTION_FLAG+"';"				   + PTUtility.Line_Separator);
    JavaScript.append("  window.document." + SUBMIT_FORM + ".TEMPLATE_FLAG.value = '"+TEMPLATE_FLAG+"';"				   + PTUtility.Line_Separator);
    JavaScript.append("  window.document."+ SUBMIT_FORM + "." + "cvid" + ".value = " + "CtrlUtils.getValue('cvid');" + PTUtility.Line_Separator);
    // The page must define CVID_LIST_Value(). The role, token and timestamp globals used below
    // must exist too, or the script fails before submit.
    JavaScript.append("  window.document."+ SUBMIT_FORM + "." + "CVID_LIST" + ".value = " + "CVID_LIST" + "_Value();" + PTUtility.Line_Separator);

    JavaScript.append("  // PT Security Data"  + PTUtility.Line_Separator);
    JavaScript.append("  window.document."+ SUBMIT_FORM + ".role.value          = role;"           + PTUtility.Line_Separator); 
    JavaScript.append("  window.document."+ SUBMIT_FORM + ".token.value         = token;"          + PTUtility.Line_Separator); 
    JavaScript.append("  window.document."+ SUBMIT_FORM + ".timestamp.value     = timestamp;"      + PTUtility.Line_Separator); 
    JavaScript.append("  window.document."+ SUBMIT_FORM + ".modify_time.value   = " + "CtrlUtils.getValue('modify_time');" + PTUtility.Line_Separator); 

    //
    // Switch the bottom window to the ButtonBar and
    // submit the form.
    //
		
    JavaScript.append("  "+ SUBBUTTONBAR_FRAME +
                      ".location='<!-- WSLET CODE=PTAdmin --><!-- PARAM NAME=SERVLET_PATH VALUE=PTWEB_SERVLET --><!-- /WSLET -->?ACTION_FLAG=tokenless_form&TEMPLATE_FLAG="+ WAITBUTTONBAR_TEMPLATE  + "';" + PTUtility.Line_Separator);

    JavaScript.append("  window.document." + SUBMIT_FORM + ".submit();"  + PTUtility.Line_Separator);
    JavaScript.append("}"       + PTUtility.Line_Separator);

    return JavaScript.toString();
  }//private String genModifyFunction

}
