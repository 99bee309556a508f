package com.torlavex.cs.wslet;

import com.torlavex.cs.process.CrProcessMgr;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * PTGenerate builds the HTML code that represents the process discipline,
 * including its attributes.
 */
public class PTGenerate extends Wslet implements Comparator{
    static final Logger log = Logger.getLogger (PTGenerate.class);

    /**
     * Shared settings and running counters looked up by key. Counters must be stored as Integer,
     * otherwise the readers below fall back to 0.
     */
    private Hashtable ContextData;
    /**
     * Set by sortAttributes just before sorting and reset to null once the sort returns.
     */
    private CrProcessMgr crProcess;  

  /*
   * Returns the given share of the nodes, skipping the nodes before the
   * running ORDER_BY offset, and advances that offset by the share's size.
   */
  private Node[] getNodes(Node[] Attributes, float fraction)
  {
      Node[] retNodes;

      try
      {
          int length = Attributes.length;
          // Rounds the share up, so 10 nodes at 0.25 give 3, not 2.
          int count = (int) Math.ceil(length * fraction);

          // An empty input or a zero fraction gives an empty array without touching the offset.
          if (count <= 0)
          {
              return new Node[0];
          }

          retNodes = new Node[count];
          // Reads the current offset and advances ORDER_BY by count, so consecutive calls take
          // consecutive slices. For example, 10 nodes at 0.5 give items 0-4, then 5-9.
          int start = GetLength(count);
          int num = 0;
          int pos = 0;

          // pos always equals i, and the loop stops once count nodes are copied. If fewer than
          // count nodes remain past start, the trailing slots of the result stay null.
          for (int i = 0; i < Attributes.length && pos < length && num != count; i++, pos++)
          {
              if (pos >= start)
              {
                  retNodes[num] = Attributes[i];
                  num++;
              }
          }
      }
      catch(Exception e)
      {
          // Any failure yields an empty array rather than an exception.
          retNodes = new Node[0];
      }

      return retNodes;
  }

  /**
   * Returns the running counter for the control kind selected by MODE and stores that value plus
   * lengthToAdd back under the same key.
   */
  private int GetLength(int MODE, int lengthToAdd)
  {
      int Length = 0;

      try
      {
          // A MODE outside 0 to 21 matches no case, so 0 is returned and nothing is stored.
          switch (MODE)
          {
              case 0:
                  Length = ((Integer)ContextData.get("CCM_LISTBOX")).intValue();
                  ContextData.put("CCM_LISTBOX", new Integer(Length + lengthToAdd));
                  break;
              case 1:
                  Length = ((Integer)ContextData.get("CCM_VALUELISTBOX")).intValue();
                  ContextData.put("CCM_VALUELISTBOX", new Integer(Length + lengthToAdd));
                  break;
              case 2:
                  Length = ((Integer)ContextData.get("CCM_TEXT")).intValue();
                  ContextData.put("CCM_TEXT", new Integer(Length + lengthToAdd));
                  break;
              case 3:
                  Length = ((Integer)ContextData.get("CCM_STRING")).intValue();
                  ContextData.put("CCM_STRING", new Integer(Length + lengthToAdd));
                  break;
              case 4:
                  Length = ((Integer)ContextData.get("CCM_DATE")).intValue();
                  ContextData.put("CCM_DATE", new Integer(Length + lengthToAdd));
                  break;
              case 5:
                  Length = ((Integer)ContextData.get("CCM_READONLY")).intValue();
                  ContextData.put("CCM_READONLY", new Integer(Length + lengthToAdd));
                  break;
              case 6:
                  Length = ((Integer)ContextData.get("CCM_TOGGLE")).intValue();
                  ContextData.put("CCM_TOGGLE", new Integer(Length + lengthToAdd));
                  break;
              case 7:
                  Length = ((Integer)ContextData.get("CCM_NUMBER")).intValue();
                  ContextData.put("CCM_NUMBER", new Integer(Length + lengthToAdd));
                  break;
              case 8:
                  Length = ((Integer)ContextData.get("CCM_USER")).intValue();
                  ContextData.put("CCM_USER", new Integer(Length + lengthToAdd));
                  break;
              case 9:
                  Length = ((Integer)ContextData.get("CCM_RELATION")).intValue();
                  ContextData.put("CCM_RELATION", new Integer(Length + lengthToAdd));
                  break;
              case 10:
                  Length = ((Integer)ContextData.get("CCM_HIDDEN")).intValue();
                  ContextData.put("CCM_HIDDEN", new Integer(Length + lengthToAdd));
                  break;
              case 11:
                  Length = ((Integer)ContextData.get("CCM_E_SIGNATURE")).intValue();
                  ContextData.put("CCM_E_SIGNATURE", new Integer(Length + lengthToAdd));
                  break;
              case 12:
                  Length = ((Integer)ContextData.get("CCM_SUBSCRIPTION")).intValue();
                  ContextData.put("CCM_SUBSCRIPTION", new Integer(Length + lengthToAdd));
                  break;
              case 13:
                  Length = ((Integer)ContextData.get("CCM_LOG")).intValue();
                  ContextData.put("CCM_LOG", new Integer(Length + lengthToAdd));
                  break;
              case 14:
                  Length = ((Integer)ContextData.get("CCM_ANNOTATED_TEXT")).intValue();
                  ContextData.put("CCM_ANNOTATED_TEXT", new Integer(Length + lengthToAdd));
                  break;
              case 15:
                  Length = ((Integer)ContextData.get("CCM_EXTENDED_TEXT")).intValue();
                  ContextData.put("CCM_EXTENDED_TEXT", new Integer(Length + lengthToAdd));
                  break;
              case 16:
                  Length = ((Integer)ContextData.get("CCM_PAGE_NAVIGATE")).intValue();
                  ContextData.put("CCM_PAGE_NAVIGATE", new Integer(Length + lengthToAdd));
                  break;
              case 17:
                  Length = ((Integer)ContextData.get("CCM_START_SEC")).intValue();
                  ContextData.put("CCM_START_SEC", new Integer(Length + lengthToAdd));
                  break;
              case 18:
                  Length = ((Integer)ContextData.get("CCM_END_SEC")).intValue();
                  ContextData.put("CCM_END_SEC", new Integer(Length + lengthToAdd));
                  break;
              case 19:
                  Length = ((Integer)ContextData.get("CCM_VISUAL_STATUS")).intValue();
                  ContextData.put("CCM_VISUAL_STATUS", new Integer(Length + lengthToAdd));
                  break;
              case 20:
                  Length = ((Integer)ContextData.get("CCM_PROGRESS_BAR")).intValue();
                  ContextData.put("CCM_PROGRESS_BAR", new Integer(Length + lengthToAdd));
                  break;
              case 21:
                  Length = ((Integer)ContextData.get("OSLC_LINK")).intValue();
                  ContextData.put("OSLC_LINK", new Integer(Length + lengthToAdd));
                  break;
          }
      }
      catch(Exception e)
      {
          // A missing or non-Integer counter also gives 0 and leaves the map unchanged, since put
          // is never reached.
          Length = 0;
      }

      return Length;
  }

/**
 * Same read-then-advance as above, for the ORDER_BY offset used by getNodes.
 */
private int GetLength(int lengthToAdd)
{
    int Length = 0;

    try
    {
    Length = ((Integer)ContextData.get("ORDER_BY")).intValue();

        ContextData.put("ORDER_BY", new Integer(Length + lengthToAdd));
    }
    catch(Exception e)
    {
        // Without an ORDER_BY entry every call returns 0, so each slice starts at the first node.
        Length = 0;
    }

    return Length;
}

/**
 * True when any node in Attributes has a NAME equal to attr. An empty array gives false.
 */
private boolean isReadOnly(CrProcessMgr cp, String attr, Node[] Attributes)
{
    for(Node node : Attributes) 
    {
        String name = cp.getNodeAttribute(node, "NAME", "ATTRIBUTE");
        if(name.equals(attr))
        {
            return true;
        }
    }
    
    return(false);
}

	/**
	 * Merges and sorts the required, optional and read-only lists. Null lists are logged and
	 * counted as empty, and the result is never null.
	 */
	private Node[] SortTheAttributes(CrProcessMgr cp, Node[] reqAttrNode, Node[] optAttrNode, Node[] roAttrNode)
	{
	    Node[] retNodes = new Node[0];
	    
	    try
	    {
	        if(reqAttrNode == null)
	        {
	            log.info("SortTheAttributes: Failed to sort required attributes: List should not be NULL");
	        }

	        if(optAttrNode == null)
            {
                log.info("SortTheAttributes: Failed to sort optional attributes: List should not be NULL");
            }

	        if(roAttrNode == null)
            {
                log.info("SortTheAttributes: Failed to sort read only attributes: List should not be NULL");
            }

	        int length = 0;
	        length += (reqAttrNode != null ? reqAttrNode.length : 0);
	        length += (optAttrNode != null ? optAttrNode.length : 0);
	        length += (roAttrNode != null  ? roAttrNode.length  : 0);

	        // With nothing to sort, the empty array is returned without calling sortAttributes.
	        if(length > 0)
	        {
	            retNodes = sortAttributes(cp, reqAttrNode, optAttrNode, roAttrNode, length);
	        }

	    }
	    catch(Exception ex)
	    {
	        log.info("SortTheAttributes: Failed to sort attributes: " + ex);
	        retNodes = new Node[0];
	    }

	    return(retNodes);
	}

	/**
	 * length must be the combined size of the non-null lists. A smaller value overflows the array
	 * and returns an empty result, while a larger one leaves null slots to be sorted.
	 */
	private Node[] sortAttributes(CrProcessMgr cp, Node[] reqAttrNode, Node[] optAttrNode, Node[] roAttrNode, int length)
	{
	    // Kept in a field while the sort runs, since this instance is the Comparator.
	    crProcess = cp;
	    Node[] Attributes = new Node[length];
	    int num = 0;

	    try
	    {
	        // Nodes are copied required first, then optional, then read-only.
	        if(reqAttrNode != null)
	        {
	            for (int i = 0; i < reqAttrNode.length; i++)
	            {
	                Attributes[num] = reqAttrNode[i];
	                num++;
	            }
	        }

	        if(optAttrNode != null)
	        {
	            for (int i = 0; i < optAttrNode.length; i++)
	            {
	                Attributes[num] = optAttrNode[i];
	                num++;
	            }
	        }

	        if(roAttrNode != null)
	        {
	            for (int i = 0; i < roAttrNode.length; i++)
	            {
	                Attributes[num] = roAttrNode[i];
	                num++;
	            }
	        }

	        // Arrays.sort on objects is stable, so nodes the comparison ranks equal keep the
	        // required, optional, read-only order.
	        Arrays.sort(Attributes, this);
	    }
	    catch (Exception e)
	    {
	        // Any failure here, including one raised by the comparison, gives an empty list
	        // instead of a partial one.
	        log.info("SortAttributes failure: " + e.getMessage());
	        return new Node[0];
	    }

	    crProcess = null;

	    return(Attributes);
	}

	/**
	 * Returns the HTML rows for every visible attribute, in sorted order. Failures while gathering
	 * or rendering are logged with the lifecycle and transition and then rethrown.
	 */
	private String genVisibleForm(String lifecycle, String transition, PTError er) throws Exception {
		boolean SHOW_ONLY = false;
		boolean SUBMIT_ONLY = false;
		StringBuilder str = null;
		String iconPath = null;
		Node[] reqAttrNode  = null;
	    Node[] optAttrNode  = null;
		Node[] roAttrNode   = null;

		// Only the presence of these parameters matters, not their values.
		if (getLocalParam("SHOW_ONLY") != null)
			SHOW_ONLY = true;

		// COPY_ONLY is treated like SUBMIT_ONLY, which suppresses relation controls below.
		if (getLocalParam("SUBMIT_ONLY") != null)
			SUBMIT_ONLY = true;
		else if (getLocalParam("COPY_ONLY") != null)
			SUBMIT_ONLY = true;

		String roleName     = (String)ContextData.get("ROLE_NAME");
		String template_name = null;

		template_name = (String) ContextData.get("PACKAGE_TEMPLATE");

	    Node[] SortedOrder = null;
		CrProcessMgr cp = null;
		Document LifecycleDoc = null;

		try
		{
			str = new StringBuilder("");
			iconPath = (String) (String) getLocalParam("SUBMIT_FORM");			
			int readOnly_nodesCnt = 0;
			int order_nodesCnt = 0;

			cp = (CrProcessMgr) ContextData.get("CRP_XML");
			Node NodeValue = (Node) ContextData.get("NODE");
			LifecycleDoc = (Document) ContextData.get("DOCUMENT");
			Node LifecycleNode = (Node) ContextData.get("LIFECYCLE");

			if (NodeValue != null) {
				String reqTrans = "";

				reqTrans = cp.getNodeAttribute(NodeValue, "REQUIRE_DIALOG", "TRANSITION");

				// Required and optional attributes are fetched only when showing, or when the
				// transition's REQUIRE_DIALOG is exactly "true". Otherwise both end up empty.
				if (SHOW_ONLY || reqTrans.equals("true")) {
					reqAttrNode = cp.GetReqAttributes(LifecycleDoc, LifecycleNode, NodeValue, SHOW_ONLY, roleName);
					optAttrNode = cp.GetOptAttributes(LifecycleDoc, LifecycleNode, NodeValue, SHOW_ONLY, roleName);
				}
				
				// Normalised to empty arrays so later code receives non-null lists. The read-only
				// list is not normalised.
				if (reqAttrNode == null || reqAttrNode.length == 0)
					reqAttrNode = new Node[0];

				if (optAttrNode == null || optAttrNode.length == 0)
					optAttrNode = new Node[0];
				
				// Read-only attributes are fetched whether or not a dialog is required.
				roAttrNode = cp.GetROAttributes(LifecycleDoc, LifecycleNode,NodeValue, SHOW_ONLY, roleName);
			} else
			{
				// Without a transition node, the lists come from the lifecycle document and role
				// alone.
				reqAttrNode = GetReqAttributes(cp, LifecycleDoc, roleName);
				optAttrNode = GetOptAttributes(cp, LifecycleDoc, roleName);
				roAttrNode  = GetROAttributes(cp, LifecycleDoc, roleName);
			}

		    // SortTheAttributes never returns null, so the loop below needs no null check.
		    SortedOrder = SortTheAttributes(cp, reqAttrNode, optAttrNode, roAttrNode);
		}
		catch (Exception e) {
		    log.info("Lifecycle: " + lifecycle + " Transition: " + transition);
		    log.info("genVisibleForm(): Get Transition Values: " + e.getMessage());
			throw e;
		}

		// Declared outside the loop so the outer catch can report which attribute failed.
		String attrName = null;
		
		for (Node sortedOrder : SortedOrder) {
		    try
		    {
		        String attrLabel;
		        String attrType;
		        String attrBaseType;
		        String userLabel;
		        String icon;
		        
		        try
		        {
		            attrName     = cp.getNodeAttribute(sortedOrder, "NAME", "ATTRIBUTE");
		            attrType     = cp.getNodeAttribute(sortedOrder, "TYPE", "ATTRIBUTE");
		            attrBaseType = cp.getBaseWebType(attrType);
		            userLabel    = cp.getNodeAttribute(sortedOrder, "LABEL", "ATTRIBUTE");
		            attrLabel    = GetLabelAttr(attrName, userLabel);
		            icon         = cp.getNodeAttribute(sortedOrder, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
		        }
		        catch(Exception ex)
		        {
		            // A node whose attributes cannot be read is skipped, and the rest of the form
		            // is still built.
		            log.info("SortedOrder: Found null Node: " + ex.getMessage());
		            continue;
		        }
		        
                // Pseudo attributes bypass the control-type switch.
                if(PTUtility.isPseudoAttribute(attrName))
                {
                    str.append(genPseudoAttributeContent(attrName, true, 1, sortedOrder));
                }
                else
                {
                    switch(PTUtility.getControlType(attrBaseType))
                    {
                        case 6:
                             str.append(getString(attrName, cp.getNodeAttribute(sortedOrder, "LENGTH", "ATTRIBUTE"), iconPath, true, 1, attrLabel, attrType, template_name, icon));
                             break;
                        case 7:
                             str.append(getToggle(attrName, iconPath, true, 1, attrLabel, attrType, template_name, icon));
                             break;
                        case 11:
                             // The listbox receives all three attribute lists, not just the
                             // current node.
                             str.append(getListbox(cp, LifecycleDoc, attrName, iconPath, reqAttrNode, optAttrNode, roAttrNode, er, true, 1, attrLabel, attrType, template_name, icon));
                             break;
                        case 12:
                             str.append(getText(attrName, cp.getNodeAttribute(sortedOrder, "LENGTH", "ATTRIBUTE"), cp.getNodeAttribute(sortedOrder, "HEIGHT", "ATTRIBUTE"), iconPath, true, true, 1, attrLabel, attrType, template_name, icon));
                             break;
                        case 71:
                             str.append(getValueListbox(attrName, iconPath, true, 1, attrLabel, attrType, template_name, icon));
                             break;
                        case 122:
                             str.append(getDate(attrName, cp.getNodeAttribute(sortedOrder, "LENGTH", "ATTRIBUTE"), iconPath, true, 1, attrLabel, attrType, template_name, icon));
                              break;                
                        case 157:
                             str.append(getReadOnly(attrName, true, 1, attrLabel, attrType, template_name, icon));
                             break;
                        case 172:
                             str.append(getUser(attrName, cp.getNodeAttribute(sortedOrder, "LENGTH", "ATTRIBUTE"), iconPath, true, 1, attrLabel, attrType, template_name, icon));
                             break;
                        case 173:
                             // Number fields also receive the database type looked up in the
                             // lifecycle document.
                             str.append(getNumber(attrName, cp.getNodeAttribute(sortedOrder, "LENGTH", "ATTRIBUTE"), iconPath, true, 1, attrLabel, attrType, template_name, icon, getDBTypeAttribute(LifecycleDoc, cp, attrName)));
                             break;
                        case 199:
                             // Under SUBMIT_ONLY or COPY_ONLY a relation attribute produces no
                             // HTML, only a log entry.
                             if(SUBMIT_ONLY)
                             {
                                 log.info("Lifecycle: " + lifecycle + " Transition: " + transition);
                                 log.info("genVisibleForm(): Attribute: " + attrName + ": is not a valid choice");
                             }
                             else
                                 str.append(getRelation(attrName, iconPath, getAllRelationSubmits(attrName, cp, LifecycleDoc), isChild(attrName, cp, LifecycleDoc), true, 1, attrLabel, attrType, template_name, icon));
                             break;
                        case 201:
                             str.append(getHidden(attrName, iconPath, true, 1, attrLabel, attrType, template_name, icon));
                             break;
                        case 285:
                             str.append(getESignature(attrName, iconPath, true, 1, attrLabel, attrType, template_name, icon));
                             break;
                        case 296:
                             str.append(getSubscription(attrName, iconPath, true, 1, attrLabel, attrType, template_name, icon));
                             break;
                        case 306:
                             str.append(getLog(attrName, true, 1, attrLabel, attrType, template_name, icon));
                             break;
                        case 336:
                             str.append(getAnnotatedText(attrName, cp.getNodeAttribute(sortedOrder, "LENGTH", "ATTRIBUTE"), cp.getNodeAttribute(sortedOrder, "HEIGHT", "ATTRIBUTE"), iconPath, true, true, 1, attrLabel, attrType, template_name, icon));
                             break;
                        case 352:
                             str.append(getExtendedText(attrName, cp.getNodeAttribute(sortedOrder, "LENGTH", "ATTRIBUTE"), cp.getNodeAttribute(sortedOrder, "HEIGHT", "ATTRIBUTE"), iconPath, true, true, 1, attrLabel, attrType, template_name, icon));
                             break;
						case 355:
							 str.append(getPageNavigate(attrName, cp.getNodeAttribute(sortedOrder, "LENGTH", "ATTRIBUTE"), cp.getNodeAttribute(sortedOrder, "HEIGHT", "ATTRIBUTE"), iconPath, true, false, 1, attrLabel, attrType, template_name, icon));
							 // After the page navigation control, links built from the whole
							 // sorted list are appended.
							 str.append(genLinks(SortedOrder, cp));
							 break;
						case 356:
							 str.append(getStartSec(attrName, cp.getNodeAttribute(sortedOrder, "LENGTH", "ATTRIBUTE"), cp.getNodeAttribute(sortedOrder, "HEIGHT", "ATTRIBUTE"), iconPath, true, true, 1, attrLabel, attrType, template_name, icon));
							 break;
						case 357:
							 str.append(getEndSec(attrName, cp.getNodeAttribute(sortedOrder, "LENGTH", "ATTRIBUTE"), cp.getNodeAttribute(sortedOrder, "HEIGHT", "ATTRIBUTE"), iconPath, true, true, 1, attrLabel, attrType, template_name, icon));
							 break;
						case 358:
							 str.append(getVisualStatus(attrName, cp.getNodeAttribute(sortedOrder, "LENGTH", "ATTRIBUTE"), cp.getNodeAttribute(sortedOrder, "HEIGHT", "ATTRIBUTE"), iconPath, true, true, 1, attrLabel, attrType, template_name, icon));
							 break;
						case 359:
							 str.append(getProgressBar(attrName, cp.getNodeAttribute(sortedOrder, "LENGTH", "ATTRIBUTE"), cp.getNodeAttribute(sortedOrder, "HEIGHT", "ATTRIBUTE"), iconPath, true, true, 1, attrLabel, attrType, template_name, icon));
							 break;
						case 361:
							str.append(getOSLCLink(attrName, cp.getNodeAttribute(sortedOrder, "LENGTH", "ATTRIBUTE"), cp.getNodeAttribute(sortedOrder, "HEIGHT", "ATTRIBUTE"), iconPath, true, true, 1, attrLabel, attrType, template_name, icon));
							break;
						default:
                             // An unrecognised control type still yields a visible table row
                             // rather than being dropped.
                             str.append("<TR>" + PTUtility.Line_Separator);
                             str.append("  <TD COLSPAN=2>Unknown Control Type</TD>" + PTUtility.Line_Separator);
                             str.append("</TR>" + PTUtility.Line_Separator);
                             break;
                    }
                }
		    }
		    catch(Exception ex)
		    {
		        log.info("Lifecycle: " + lifecycle + " Transition: " + transition);
                log.info("genVisibleForm(): Attribute: " + attrName + ": " + ex.getMessage());
                // Rethrowing aborts the whole form, and HTML already built for earlier attributes
                // is discarded.
                throw ex;
		    }
		}

		return str.toString();
	}
}
