package com.torlavex.cs.process;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Builds the JavaScript assignment text for the CR process data from the process XML, using the
 * node helpers inherited from XmlMgrBase.
 */
public class CrProcessMgr extends XmlMgrBase implements Comparator
{
	private static final Logger log = Logger.getLogger(CrProcessMgr.class);
  /**
   * Returns statements filling CR_PROCESS_DATA.CR_PROCESS[3][start_lifecycle_index][5], one array
   * per TRANSITION under tran_node. Any invalid transition sets error and returns null, so the
   * caller gets either the whole lifecycle's text or nothing. lifecycle_converm_node is used only
   * to look up roles.
   */
  private String GetTransitionData(Node lifecycle_converm_node, Node tran_node, int start_lifecycle_index, PTError error)
  {
    try
    {
      Node tmp_node = null;
      Node linked_node = null;
      String tmp_buf;
      StringBuilder data_buf = new StringBuilder(128);
      // A childless node has nothing to search for TRANSITION entries, so it is reported as
      // invalid rather than as an empty list.
      if(!tran_node.hasChildNodes())
      {
        log.info("LIFE_CYCLE:TRANSITION is Invalid");
        error.setGeneralError("LIFE_CYCLE:TRANSITION is Invalid");
        return null;
      }
      tran_node = tran_node.getFirstChild();
      tran_node = GetFirstObjectNodeByName(tran_node, "TRANSITION", "LIFE_CYCLE");
      int trans_index = 0;
 	  data_buf.append("CR_PROCESS_DATA");
      data_buf.append(".");
      data_buf.append("CR_PROCESS");
      // The array is declared before the null check below, so a lifecycle with no transitions
      // still gets an empty array. For start_lifecycle_index 2 this writes
      // CR_PROCESS_DATA.CR_PROCESS[3][2][5] = new Array();
      data_buf.append("[3]["+start_lifecycle_index+"][5] = new Array(); //"+"TRANSITION");
      data_buf.append(PTUtility.Line_Separator);
      // Having no TRANSITION at all is not an error.
      if(tran_node == null) return data_buf.toString();
      while(tran_node != null)
      {
	 	  data_buf.append("CR_PROCESS_DATA");
	      data_buf.append(".");
	      data_buf.append("CR_PROCESS");
	      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"] = new Array(); //"+"TRANSITION");
	      data_buf.append(PTUtility.Line_Separator);
        // A TRANSITION without children fails the whole lifecycle, not just this entry.
        if (tran_node.hasChildNodes())
        {

          // Each lookup restarts from the first child, so attribute order in the XML does not
          // matter. NAME, LABEL, DESCRIPTION, FROM_STATE and TO_STATE (slots 0 to 4) are
          // mandatory, and a missing one aborts.
          tmp_node = tran_node.getFirstChild();
          tmp_node = GetFirstAttributeNodeByName(tmp_node,"NAME", "TRANSITION");
          if(tmp_node != null)
          {

 	 	  	  data_buf.append("CR_PROCESS_DATA");
		      data_buf.append(".");
		      data_buf.append("CR_PROCESS");
		      // For lifecycle 2 and the second transition this writes
		      // CR_PROCESS_DATA.CR_PROCESS[3][2][5][1][0] = 'name'; //NAME
		      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][0] = ");
			  data_buf.append(StringUtils.valueToJSString(GetAttributeNodeValue(tmp_node)));
			  data_buf.append("; //NAME");
        	  data_buf.append(PTUtility.Line_Separator);
          }
          else
          {
            log.info("TRANSITION:NAME is Invalid");

            error.setGeneralError("TRANSITION:NAME is Invalid");
            return null;
          }

          tmp_node = tran_node.getFirstChild();
          tmp_node = GetFirstAttributeNodeByName(tmp_node,"LABEL", "TRANSITION");
          if(tmp_node != null)
          {

			  data_buf.append("CR_PROCESS_DATA");
		      data_buf.append(".");
		      data_buf.append("CR_PROCESS");
		      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][1] = ");
			  data_buf.append(StringUtils.valueToJSString(GetAttributeNodeValue(tmp_node)));
			  data_buf.append("; //LABEL");
        	  data_buf.append(PTUtility.Line_Separator);
          }
          else
          {
            log.info("TRANSITION:LABEL is Invalid");
            error.setGeneralError("TRANSITION:LABEL is Invalid");
            return null;
          }

          tmp_node = tran_node.getFirstChild();
          tmp_node = GetFirstAttributeNodeByName(tmp_node,"DESCRIPTION", "TRANSITION");
          if(tmp_node != null)
          {

	 	  	  data_buf.append("CR_PROCESS_DATA");
		      data_buf.append(".");
		      data_buf.append("CR_PROCESS");
		      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][2] = ");
			  data_buf.append(StringUtils.valueToJSString(GetAttributeNodeValue(tmp_node)));
			  data_buf.append("; //DESCRIPTION");
        	  data_buf.append(PTUtility.Line_Separator);
          }
          else
          {
            log.info("TRANSITION:DESCRIPTION is Invalid");
            error.setGeneralError("TRANSITION:DESCRIPTION is Invalid");
            return null;
          }

          tmp_node = tran_node.getFirstChild();
          tmp_node = GetFirstAttributeNodeByName(tmp_node,"FROM_STATE", "TRANSITION");
          if(tmp_node != null)
          {

	 	  	  data_buf.append("CR_PROCESS_DATA");
		      data_buf.append(".");
		      data_buf.append("CR_PROCESS");
		      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][3] = ");
			  data_buf.append(StringUtils.valueToJSString(GetAttributeNodeValue(tmp_node)));
			  data_buf.append("; //FROM_STATE");
        	  data_buf.append(PTUtility.Line_Separator);
          }
          else
          {
            log.info("TRANSITION:FROM_STATE is Invalid");
            error.setGeneralError("TRANSITION:FROM_STATE is Invalid");
            return null;
          }

          tmp_node = tran_node.getFirstChild();
          tmp_node = GetFirstAttributeNodeByName(tmp_node,"TO_STATE", "TRANSITION");
          if(tmp_node != null)
          {

	 	  	  data_buf.append("CR_PROCESS_DATA");
		      data_buf.append(".");
		      data_buf.append("CR_PROCESS");
		      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][4] = ");
			  data_buf.append(StringUtils.valueToJSString(GetAttributeNodeValue(tmp_node)));
			  data_buf.append("; //TO_STATE");
        	  data_buf.append(PTUtility.Line_Separator);
          }
          else
          {
            log.info("TRANSITION:TO_STATE is Invalid");
            error.setGeneralError("TRANSITION:TO_STATE is Invalid");
            return null;
          }
		  // Slots 5 and 6 are always written as empty strings so the slot numbers after them stay
		  // fixed.
		  data_buf.append("CR_PROCESS_DATA");
	      data_buf.append(".");
	      data_buf.append("CR_PROCESS");
	      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][5] = ''; // deprecated pre-trans");
    	  data_buf.append(PTUtility.Line_Separator);
		  data_buf.append("CR_PROCESS_DATA");
	      data_buf.append(".");
	      data_buf.append("CR_PROCESS");
	      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][6] = ''; // deprecate post-trans");
    	  data_buf.append(PTUtility.Line_Separator);
          //Required Fields Begin
          tmp_buf = GetReqAttributeData(start_lifecycle_index, trans_index, 5, 7, tran_node, error);
          // A fatal error fails the transition even when text came back.
          if (tmp_buf == null || error.isFatalError())
          {
            log.info("TRANSITION:REQ_FIELD is Invalid");
            error.setGeneralError("TRANSITION:REQ_FIELD is Invalid");
          	return null;
          }
          else
          {
          	data_buf.append(tmp_buf);
          }


          // Optional Fields Begin
          tmp_buf = GetOptAttributeData(start_lifecycle_index, trans_index, 5, 8, tran_node, error);
          if (tmp_buf == null || error.isFatalError())
          {
            log.info("TRANSITION:OPT_FIELD is Invalid");
            error.setGeneralError("TRANSITION:OPT_FIELD is Invalid");
          	return null;
          }
          else
          {
          	data_buf.append(tmp_buf);
          }


          // Read Only Fields Begin
          tmp_buf = GetROAttributeData(start_lifecycle_index, trans_index, 5, 9, tran_node, error);
          if (tmp_buf == null || error.isFatalError())
          {
            log.info("TRANSITION:RO_FIELD is Invalid");
            error.setGeneralError("TRANSITION:RO_FIELD is Invalid");
          	return null;
          }
          else
          {
            data_buf.append(tmp_buf);
            // This runs after the read-only text so that auto-inserted entries in slot 9 are
            // numbered after the entries already there.
            data_buf.append(forceInTransAttrs(start_lifecycle_index, trans_index, 5, 9, tran_node));
          }

          // Non-Role-based Security Info
	    	tmp_buf=GetRoleSecurityData(start_lifecycle_index, trans_index, 5, 10, tran_node, "TRANSITION", error);
	      if (tmp_buf==null || error.isFatalError())
	      {
	        log.info("TRANSITION:ROLE_SECURITY is Invalid");
	        error.setGeneralError("TRANSITION:ROLE_SECURITY is Invalid");
	        return null;
	      }
	      data_buf.append(tmp_buf);

	    	tmp_buf=GetUserSecurityData(start_lifecycle_index, trans_index, 5, 11, tran_node, "TRANSITION", error);
	      if (tmp_buf==null || error.isFatalError())
	      {
	        log.info("TRANSITION:USER_SECURITY is Invalid");
	        error.setGeneralError("TRANSITION:USER_SECURITY is Invalid");
	        return null;
	      }
	      data_buf.append(tmp_buf);

	      tmp_buf=GetAttrSecurityData(start_lifecycle_index, trans_index, 5, 12, tran_node, "TRANSITION", error);
	      if (tmp_buf==null || error.isFatalError())
	      {
	        log.info("TRANSITION:ATTR_SECURITY is Invalid");
	        error.setGeneralError("TRANSITION:ATTR_SECURITY is Invalid");
	        return null;
	      }
	      data_buf.append(tmp_buf);

	      tmp_buf=GetBranchSecurityData(start_lifecycle_index, trans_index, 5, 13, tran_node, "TRANSITION", error);
	      if (tmp_buf==null || error.isFatalError())
	      {
	        log.info("TRANSITION:BRANCH_SECURITY is Invalid");
	        error.setGeneralError("TRANSITION:BRANCH_SECURITY is Invalid");
	        return null;
	      }
	      data_buf.append(tmp_buf);

	      tmp_node = tran_node.getFirstChild();
	      tmp_node = GetFirstAttributeNodeByName(tmp_node, "COPY_RELATION", "TRANSITION");
 	 	  data_buf.append("CR_PROCESS_DATA");
	      data_buf.append(".");
	      data_buf.append("CR_PROCESS");
	      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][14] = ");
		  // COPY_RELATION is optional. When it is absent, null is passed to valueToJSString
		  // instead of failing.
		  data_buf.append(StringUtils.valueToJSString((tmp_node==null)?null:GetAttributeNodeValue(tmp_node)));
		  data_buf.append("; //COPY_RELATION");
       	  data_buf.append(PTUtility.Line_Separator);

	      Node[] roleNodes;
	      try
	      {
	        // Roles are looked up again for every transition.
	        roleNodes = GetRoles(lifecycle_converm_node, error);
	      }
	      catch (Exception e)
	      {
	        log.info("WEB_ROLES are Invalid: "+e.getMessage());
            // Unreadable roles are logged but not fatal: slot 15 is then left as an empty array.
            roleNodes = new Node[0];
	      }
	      String roleName;
	      int len = roleNodes.length;

          // Role based-Dialogs
 	 	  data_buf.append("CR_PROCESS_DATA");
	      data_buf.append(".");
	      data_buf.append("CR_PROCESS");
	      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][15] = new Array(); //ROLE BASED DIALOGS");
        data_buf.append(PTUtility.Line_Separator);
	      // r is both the position in roleNodes and the index under slot 15. Each role gets
	      // sub-slots 0, 1 and 2 for required, optional and read-only fields.
	      for (int r=0; r<len; r++)
	      {
 	 	  	  data_buf.append("CR_PROCESS_DATA");
		      data_buf.append(".");
		      data_buf.append("CR_PROCESS");
		      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][15]["+r+"] = new Array(); //ROLE DIALOG");
	        data_buf.append(PTUtility.Line_Separator);
            //Role
            roleName = GetRoleName(roleNodes[r]);

            // Required Fields Begin
            tmp_buf = GetReqAttributeData(start_lifecycle_index, trans_index, 5, 0, tran_node, roleName, r,
                                          15, error);
            if (tmp_buf == null || error.isFatalError())
            {
              log.info("TRANSITION:REQ_FIELD is Invalid for Role: " + roleName);
              error.setGeneralError("TRANSITION:REQ_FIELD is Invalid for Role: " + roleName);
              return null;
            }
            else
            {
              data_buf.append(tmp_buf);
            }


            // Optional Fields Begin
            tmp_buf = GetOptAttributeData(start_lifecycle_index, trans_index, 5, 1, tran_node, roleName, r,
                                          15, error);
            if (tmp_buf == null || error.isFatalError())
            {
              log.info("TRANSITION:OPT_FIELD is Invalid for Role: " + roleName);
              error.setGeneralError("TRANSITION:OPT_FIELD is Invalid for Role: " + roleName);
              return null;
            }
            else
            {
            	data_buf.append(tmp_buf);
            }


            // Read Only Fields Begin
            tmp_buf = GetROAttributeData(start_lifecycle_index, trans_index, 5, 2, tran_node, roleName, r,
                                         15, error);
            if (tmp_buf == null || error.isFatalError())
            {
              log.info("TRANSITION:RO_FIELD is Invalid for Role: " + roleName);
              error.setGeneralError("TRANSITION:RO_FIELD is Invalid for Role: " + roleName);
              return null;
            }
            else
            {
            	data_buf.append(tmp_buf);
            }
          }

          tmp_node = tran_node.getFirstChild();
          tmp_node = GetFirstAttributeNodeByName(tmp_node, "VALID_SUBMIT", "TRANSITION");
          // An absent VALID_SUBMIT defaults to true.
          if (tmp_node == null)
          {
  	 	  	  data_buf.append("CR_PROCESS_DATA");
		      data_buf.append(".");
		      data_buf.append("CR_PROCESS");
		      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][16] = true; //"+"VALID_SUBMIT");
	        data_buf.append(PTUtility.Line_Separator);
          }
          else
          {
 	 	  	  data_buf.append("CR_PROCESS_DATA");
		      data_buf.append(".");
		      data_buf.append("CR_PROCESS");
		      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][16] = ");
			  // The value is written unquoted, so it must already be a JavaScript literal such as
			  // true or false. REQUIRE_DIALOG and PRIMARY_TRANSITION below are handled the same
			  // way.
			  data_buf.append(GetAttributeNodeValue(tmp_node));
			  data_buf.append("; //VALID_SUBMIT");
        	  data_buf.append(PTUtility.Line_Separator);
          }

          tmp_node = tran_node.getFirstChild();
          tmp_node = GetFirstAttributeNodeByName(tmp_node, "PRE_TRIGGER", "TRANSITION");
 	  	  // The triggers are optional and, unlike the flags, are written as quoted strings.
 	  	  data_buf.append("CR_PROCESS_DATA");
	      data_buf.append(".");
	      data_buf.append("CR_PROCESS");
	      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][17] = ");
		  data_buf.append(StringUtils.valueToJSString((tmp_node==null)?null:GetAttributeNodeValue(tmp_node)));
		  data_buf.append("; //PRE_TRIGGER");
     	  data_buf.append(PTUtility.Line_Separator);

          tmp_node = tran_node.getFirstChild();
          tmp_node = GetFirstAttributeNodeByName(tmp_node, "POST_TRIGGER", "TRANSITION");
 	 	  data_buf.append("CR_PROCESS_DATA");
	      data_buf.append(".");
	      data_buf.append("CR_PROCESS");
	      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][18] = ");
		  data_buf.append(StringUtils.valueToJSString((tmp_node==null)?null:GetAttributeNodeValue(tmp_node)));
		  data_buf.append("; //POST_TRIGGER");
     	  data_buf.append(PTUtility.Line_Separator);

          tmp_node = tran_node.getFirstChild();
          tmp_node = GetFirstAttributeNodeByName(tmp_node, "REQUIRE_DIALOG", "TRANSITION");
 	 	  data_buf.append("CR_PROCESS_DATA");
	      data_buf.append(".");
	      data_buf.append("CR_PROCESS");
	      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][19] = ");
		  // An absent REQUIRE_DIALOG defaults to true.
		  data_buf.append((tmp_node==null)?"true":GetAttributeNodeValue(tmp_node));
		  data_buf.append("; //REQUIRE_DIALOG");
     	  data_buf.append(PTUtility.Line_Separator);

          tmp_node = tran_node.getFirstChild();
          tmp_node = GetFirstAttributeNodeByName(tmp_node, "PRIMARY_TRANSITION", "TRANSITION");
 	 	  data_buf.append("CR_PROCESS_DATA");
	      data_buf.append(".");
	      data_buf.append("CR_PROCESS");
	      data_buf.append("[3]["+start_lifecycle_index+"][5]["+trans_index+"][20] = ");
		  // An absent PRIMARY_TRANSITION defaults to false.
		  data_buf.append((tmp_node==null)?"false":GetAttributeNodeValue(tmp_node));
		  data_buf.append("; //PRIMARY_TRANSITION");
     	  data_buf.append(PTUtility.Line_Separator);
        }
        else
        {
          log.info("TRANSITION is Invalid");
          error.setGeneralError("TRANSITION is Invalid");
          return null;
        }
        // trans_index advances only after a complete transition, and any failure returns early, so
        // indexes stay dense from 0.
        tran_node = GetNextObjectNodeByName(tran_node, "TRANSITION");
        trans_index++;
      }//while
      return data_buf.toString();

    }
    catch (Exception ex)
    {
      // Any runtime exception, not only a parse error, ends up here, and the exception detail is
      // not kept.
      log.info("XML File cannot be Parsed");
      error.setGeneralError("XML File cannot be Parsed");
      return null;
    }
  }

  // This method will return one of the following values:
  // 0 indicates normal transition in lifecycle.
  // 1 indicates transition out of lifecycle START_HERE
  // 2 indicates transition out of lifecycle COPY
  // -1 indicates a node that is not a transition or has no FROM_STATE
  private int transitionType(Node tranNode) {
    if (tranNode == null || !tranNode.getNodeName().equals("TRANSITION"))
      return -1;
    Element fromS = getElementByTagName(tranNode, "FROM_STATE");
    if (fromS == null) {
      return -1;
    }
    // The comparisons are exact and case-sensitive.
    String state = getElementValue(fromS, true);
    if (state.equals("START_HERE"))
      return 1;
    if (state.equals("COPY"))
      return 2;
    return 0;
  }

  // Appends read-only entries for problem_number and crstatus when the
  // transition dialog does not already contain them.
  private String forceInTransAttrs(int argSect, int argSubId, int argSubSect, int argSubSubSect, Node tranNode) {
    StringBuilder data_buf = new StringBuilder(128);
    String index;
    // Start as "present" so that nothing is inserted unless the transition type asks for it
    boolean hasProblemNumber = true;
    boolean hasCrstatus = true;
    int dialogAttrIndex = 0;
    String _tmp;

    // START_HERE transitions (1) and non-transitions (-1) keep both flags true, so nothing is
    // inserted for them. COPY transitions (2) only check problem_number.
    switch (transitionType(tranNode)) {
      case 0 :
        hasProblemNumber = hasDialogAttr(tranNode, "problem_number",
                  true, true, true);
        hasCrstatus = hasDialogAttr(tranNode, "crstatus",
                  true, true, true);
        break;
      // This is the last case, so no break is needed.
      case 2 :
        hasProblemNumber = hasDialogAttr(tranNode, "problem_number",
                  true, true, true);
    }

    // New entries start at this count so they follow the existing slot-9 entries without
    // overwriting them.
    dialogAttrIndex = dialogAttrCount(tranNode, false, false, true);
    // argSubSect comes before argSubId in the path. Called with (2, 1, 5, 9), this gives
    // CR_PROCESS_DATA.CR_PROCESS[3][2][5][1][9].
    index = "CR_PROCESS_DATA.CR_PROCESS[3]["+argSect+"]["+argSubSect+"]["+argSubId+"]["+argSubSubSect+"]";
    if (!hasProblemNumber) {
      data_buf.append("//Auto-inserted attribute"+PTUtility.Line_Separator);
      // With 3 existing entries, problem_number goes to [3] and crstatus to [4].
      _tmp = index + "["+dialogAttrIndex+"]";
      data_buf.append(_tmp+" = new Array(); //"+"READ_ONLY_FIELD"+PTUtility.Line_Separator);
      // The eleven slots 0 to 10 written here make up one read-only field entry. SORT_ORDER -1 and
      // empty LABEL and DEFAULT_VALUE are fixed for auto-inserted fields.
      data_buf.append(_tmp+"[0] = '"+"problem_number"+"'; //"+"NAME"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[1] = 'CCM_READONLY'; //"+"TYPE"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[2] = ''; //"+"LABEL"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[3] = '0'; //"+"HEIGHT"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[4] = '0'; //"+"LENGTH"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[5] = -1; //"+"SORT_ORDER"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[6] = false; //"+"SPAN_COLUMN"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[7] = false; //"+"INHERIT_VALUE"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[8] = ''; //"+"DEFAULT_VALUE"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[9] = ''; //"+"CUSTOM_CONTEXT_DATA"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[10] = false; //"+"EXPANDED"+PTUtility.Line_Separator);
      // The index is advanced so a following crstatus entry does not overwrite this one.
      dialogAttrIndex++;
    }
    if (!hasCrstatus) {
      data_buf.append("//Auto-inserted attribute"+PTUtility.Line_Separator);
      _tmp = index + "["+dialogAttrIndex+"]";
      data_buf.append(_tmp+" = new Array(); //"+"READ_ONLY_FIELD"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[0] = '"+"crstatus"+"'; //"+"NAME"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[1] = 'CCM_READONLY'; //"+"TYPE"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[2] = ''; //"+"LABEL"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[3] = '0'; //"+"HEIGHT"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[4] = '0'; //"+"LENGTH"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[5] = -1; //"+"SORT_ORDER"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[6] = false; //"+"SPAN_COLUMN"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[7] = false; //"+"INHERIT_VALUE"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[8] = ''; //"+"DEFAULT_VALUE"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[9] = ''; //"+"CUSTOM_CONTEXT_DATA"+PTUtility.Line_Separator);
      data_buf.append(_tmp+"[10] = false; //"+"EXPANDED"+PTUtility.Line_Separator);
    }
    return data_buf.toString();
  }

}
