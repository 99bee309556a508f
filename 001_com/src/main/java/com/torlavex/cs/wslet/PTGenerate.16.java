package com.torlavex.cs.wslet;

import com.torlavex.cs.process.CrProcessMgr;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Builds HTML fragments for attribute entry forms from the process data held in ContextData.
 */
public class PTGenerate extends Wslet implements Comparator
{
    static final Logger log = Logger.getLogger( PTGenerate.class);

    private Hashtable ContextData;
	/**
	 * Renders one table row per attribute whose order matches the given order value. A null or
	 * empty order means "1". A non-numeric order makes Float.parseFloat throw
	 * NumberFormatException, before any row is built.
	 */
	private String genOrderedForm(String aLifeName, String aTranName, PTError aError,
				      String order) throws Exception
	{
        String lSort = order;
		// These flags depend only on whether the parameter is present, so any value, even "false",
		// turns them on.
		boolean req_only = (getLocalParam("SHOW_ONLY") == null) ? false : true;
		boolean submit_or_copy = (getLocalParam("SUBMIT_ONLY") == null && getLocalParam("COPY_ONLY") == null) ? false : true;

        String lRoleName = (String) ContextData.get("ROLE_NAME");
        String lPackageTemplate = (String)ContextData.get("PACKAGE_TEMPLATE");

		Node[] Required  = null;
		Node[] Optional  = null;
		Node[] ReadOnly  = null;
		Node[] AllAttibs = null;

		StringBuilder buffer;
		String lSubmitFormName;
		CrProcessMgr crp;
		Document lXML;

        try
        {
			buffer = new StringBuilder("");
			lSubmitFormName = (String)getLocalParam("SUBMIT_FORM");

            crp = (CrProcessMgr)ContextData.get("CRP_XML");

            Node lTransNode = (Node)ContextData.get("NODE");
			
            lXML = (Document)ContextData.get("DOCUMENT");
			Node lLifecycle = (Node)ContextData.get("LIFECYCLE");

            if(lTransNode != null)
            {
                String require_dialog = crp.getNodeAttribute(lTransNode, "REQUIRE_DIALOG", "TRANSITION");
                // Required and optional attributes are fetched only when SHOW_ONLY is set or the
                // transition has REQUIRE_DIALOG "true". Read-only attributes are fetched in every
                // case.
                if (req_only || require_dialog.equals("true"))
                {
                    Required  = crp.GetReqAttributes(lXML, lLifecycle, lTransNode, req_only, lRoleName);
                    Optional  = crp.GetOptAttributes(lXML, lLifecycle, lTransNode, req_only, lRoleName);
                }
                // Null or empty results become empty arrays, so the sort and getListbox always get
                // non-null arrays.
                if ((Required   == null) || (Required.length == 0))
                    Required = new Node[0];
                if ((Optional   == null) || (Optional.length == 0))
                    Optional = new Node[0];
				
                ReadOnly = crp.GetROAttributes(lXML, lLifecycle, lTransNode, req_only, lRoleName);
            }
            else
            {
            Required = GetReqAttributes(crp, lXML, lRoleName);
            Optional = GetOptAttributes(crp, lXML, lRoleName);
            ReadOnly = GetROAttributes(crp, lXML, lRoleName);	
			}

            AllAttibs = SortTheAttributes(crp, Required, Optional, ReadOnly);
			
        }
        catch(Exception e)
        {
            // Logs which lifecycle and transition failed, then rethrows the same exception to the
            // caller.
            log.info("Lifecycle: " + aLifeName + " Transition: " + aTranName);
            log.info("genOrderedForm(): Get Transition Values: " + e.getMessage());
            throw e;
        }

		
		Node currentNode = null;
		String lAttName    = null;
		String lAttType    = null;
		String lAttLabel   = null;
        String lCustomData = null;
        if(lSort == null)
            lSort = "1";
        if(lSort.length() == 0)
            lSort = "1";
        // The order is compared as a float, so "2.5" selects attributes at order 2.5.
        float fn = Float.parseFloat(lSort);

		// Attributes selected for the requested order
		Node[] OrderedAttibs = getNodes(AllAttibs, fn);
		// No matching attributes gives an empty string, because nothing has been appended yet.
		if (OrderedAttibs == null)
			return buffer.toString();

        int rc = OrderedAttibs.length;
		for (int lc = 0; lc < rc; lc++)
		{
			currentNode = OrderedAttibs[lc];

			try
			{
				String aType;
				// If reading a node's attributes fails, only that node is skipped. The rest of the
				// form is still built.
				try
				{
	                lAttName    = crp.getNodeAttribute(currentNode, "NAME", "ATTRIBUTE");
	                aType       = crp.getNodeAttribute(currentNode, "TYPE", "ATTRIBUTE");
	                lAttType    = crp.getBaseWebType(aType);
	                lAttLabel   = GetLabelAttr(lAttName, crp.getNodeAttribute(currentNode, "LABEL", "ATTRIBUTE"));
	                lCustomData = crp.getNodeAttribute(currentNode, "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
				}
				catch(Exception enode){ log.info("SortedOrder: Found null Node: " + enode.getMessage()); continue;}

				//Check to see if it is a pseudo-attribute
				if (PTUtility.isPseudoAttribute(lAttName))
				{
					buffer.append(genPseudoAttributeContent(lAttName, true, 1, currentNode));
					continue;
				}
			

				// Each control type code from PTUtility.getControlType selects one renderer. A
				// code with no case adds an "Unknown Control Type" row instead of failing.
				switch(PTUtility.getControlType(lAttType))
				{
					case 122:
						buffer.append(getDate(
							lAttName,
							crp.getNodeAttribute(currentNode, "LENGTH", "ATTRIBUTE"),
							lSubmitFormName, true, 1, lAttLabel, aType,
							lPackageTemplate, lCustomData));
						break;
						
					case 11:						
						buffer.append(
							getListbox(crp, lXML, lAttName,  lSubmitFormName, Required,
										Optional, ReadOnly, aError,
										true, 1, lAttLabel, aType, lPackageTemplate, lCustomData));
						break;
					case 71:
						buffer.append(getValueListbox(lAttName, lSubmitFormName, true, 1, lAttLabel, aType, lPackageTemplate, lCustomData));
						break;
					case 173:
						buffer.append(getNumber(lAttName,
							crp.getNodeAttribute(currentNode, "LENGTH", "ATTRIBUTE"),
							lSubmitFormName, true, 1, lAttLabel, aType, lPackageTemplate, lCustomData, 
							getDBTypeAttribute(lXML, crp, lAttName)));
							break;
						
					case 6:
						
						buffer.append(getString(lAttName,
							crp.getNodeAttribute(currentNode, "LENGTH", "ATTRIBUTE"),
							lSubmitFormName, true, 1, lAttLabel, aType, lPackageTemplate, lCustomData));
							break;
						
					
					case 7:
						buffer.append(getToggle(lAttName, lSubmitFormName, true, 1,lAttLabel, aType, lPackageTemplate, lCustomData));
						break;
						
					case 172:
						buffer.append(getUser(lAttName, crp.getNodeAttribute(currentNode, "LENGTH", "ATTRIBUTE"),
							lSubmitFormName, true, 1, lAttLabel, aType, lPackageTemplate, lCustomData));
						break;
					case 296:
						buffer.append(getSubscription(lAttName, lSubmitFormName, true, 1, lAttLabel, aType, lPackageTemplate, lCustomData));
						break;
					
					case 285:
						buffer.append(getESignature(lAttName, lSubmitFormName, true, 1, lAttLabel, aType, lPackageTemplate, lCustomData));
						break;
					
					case 157:
						buffer.append(getReadOnly(lAttName, true, 1, lAttLabel, aType, lPackageTemplate, lCustomData));
						break;

					case 12:
					case 336:
						buffer.append(getText(lAttName,
							crp.getNodeAttribute(currentNode, "LENGTH", "ATTRIBUTE"),
							crp.getNodeAttribute(currentNode, "HEIGHT", "ATTRIBUTE"),
							lSubmitFormName, true, true,
							1, lAttLabel, aType, lPackageTemplate, lCustomData));
						break;
				 case 352:
						buffer.append(getExtendedText(lAttName,
							crp.getNodeAttribute(currentNode, "LENGTH", "ATTRIBUTE"),
							crp.getNodeAttribute(currentNode, "HEIGHT", "ATTRIBUTE"),
							lSubmitFormName, true, true,
							1, lAttLabel, aType, lPackageTemplate, lCustomData));
						break;
					case 199:
                        // When SUBMIT_ONLY or COPY_ONLY is set, relation attributes are logged and
                        // left out of the form.
                        if(submit_or_copy)
                        {
                            log.info("Lifecycle: " + aLifeName + " Transition: " + aTranName);
                            log.info("genOrderedForm(): Attribute: " + lAttName + ": is not a valid choice");
                        }
						else
						{
							buffer.append(getRelation(lAttName, lSubmitFormName,
								getAllRelationSubmits(lAttName, crp, lXML),
								isChild(lAttName, crp, lXML),
								true, 1, lAttLabel, aType, lPackageTemplate, lCustomData));
						}
						break;
					case 201:
						buffer.append(getHidden(lAttName, lSubmitFormName, true, 1, lAttLabel, aType, lPackageTemplate, lCustomData));
						break;
					case 355:
					{
						 buffer.append(getPageNavigate(lAttName,
						 crp.getNodeAttribute(AllAttibs[lc], "LENGTH", "ATTRIBUTE"),
						 crp.getNodeAttribute(AllAttibs[lc], "HEIGHT", "ATTRIBUTE"),
									 lSubmitFormName, true, false,
									 1, lAttLabel, aType, lPackageTemplate, lCustomData));
						 // Navigation links are built from all sorted attributes, not only the
						 // ones at this order.
						 buffer.append(genLinks(AllAttibs, crp));
					}
					break;
				 case 356:
						buffer.append(getStartSec(lAttName,
						    crp.getNodeAttribute(AllAttibs[lc], "LENGTH", "ATTRIBUTE"),
							crp.getNodeAttribute(AllAttibs[lc], "HEIGHT", "ATTRIBUTE"),
										lSubmitFormName, true, true,
									 1, lAttLabel, aType, lPackageTemplate, lCustomData));
                        break;
                 case 357:
							buffer.append(getEndSec(lAttName,
								    crp.getNodeAttribute(AllAttibs[lc], "LENGTH", "ATTRIBUTE"),
									crp.getNodeAttribute(AllAttibs[lc], "HEIGHT", "ATTRIBUTE"),
												lSubmitFormName, true, true,
											 1, lAttLabel, aType, lPackageTemplate, lCustomData));
             	        break;
                 case 358:
							buffer.append(getVisualStatus(lAttName,
								    crp.getNodeAttribute(AllAttibs[lc], "LENGTH", "ATTRIBUTE"),
									crp.getNodeAttribute(AllAttibs[lc], "HEIGHT", "ATTRIBUTE"),
												lSubmitFormName, true, true,
											 1, lAttLabel, aType, lPackageTemplate, lCustomData));
                        break;
				 case 359:
							buffer.append(getProgressBar(lAttName,
								    crp.getNodeAttribute(AllAttibs[lc], "LENGTH", "ATTRIBUTE"),
									crp.getNodeAttribute(AllAttibs[lc], "HEIGHT", "ATTRIBUTE"),
												lSubmitFormName, true, true,
											 1, lAttLabel, aType, lPackageTemplate, lCustomData));
                        break;
                case 306:
							buffer.append(getLog(lAttName, true, 1, lAttLabel, aType, lPackageTemplate, lCustomData));
                        break;
				case 361:
					buffer.append(getOSLCLink(lAttName,
							crp.getNodeAttribute(AllAttibs[lc], "LENGTH", "ATTRIBUTE"),
							crp.getNodeAttribute(AllAttibs[lc], "HEIGHT", "ATTRIBUTE"),
							lSubmitFormName, true, true,
							1, lAttLabel, aType, lPackageTemplate, lCustomData));
					break;
				default:
					buffer.append(
						"<TR>" + PTUtility.Line_Separator +
						"  <TD COLSPAN=2>Unknown Control Type</TD>" + PTUtility.Line_Separator +
						"</TR>" + PTUtility.Line_Separator);
					break;
				}		
			}
			catch (Exception e)
			{
				log.info("Lifecycle: " + aLifeName + " Transition: " + aTranName);
				log.info("genOrderedForm(): Attribute: " + lAttName + ": " + e.getMessage());
				throw e;
			}
		}

		return buffer.toString();
	}
	
    /**
     * Builds a hidden form in which every field starts as 'NO_ACTION'. Without a transition node,
     * no read-only attributes are collected.
     */
    private String genSubmitForm()
    {
        boolean req_only = (getLocalParam("SHOW_ONLY") == null) ? false : true;
        // Like SHOW_ONLY, these switch on whenever the parameter is present, whatever its value.
        boolean trans_only = (getLocalParam("TRANSITION_ONLY") == null) ? false : true;
        boolean default_db = (getLocalParam("DEFAULT_DATABASE") == null) ? false : true;

        StringBuilder buffer = new StringBuilder("");
        String submit_form = (String)getLocalParam("GEN_SUBMIT_FORM");

        CrProcessMgr crp = null;

        crp = (CrProcessMgr)ContextData.get("CRP_XML");
        Node lTransNode = (Node)ContextData.get("NODE");
        Document lXML = (Document)ContextData.get("DOCUMENT");
        Node lLifecycle = (Node)ContextData.get("LIFECYCLE");
        String lRole = (String)ContextData.get("ROLE_NAME");
        
        Node[] Required_Array = null;
        Node[] Optional_Array = null;
        Node[] ReadOnlyArray  = null;

        if(lTransNode != null)
        {
            Required_Array = crp.GetReqAttributes(lXML, lLifecycle, lTransNode, req_only, lRole);
            Optional_Array = crp.GetOptAttributes(lXML, lLifecycle, lTransNode, req_only, lRole);
            // Read-only attributes are always fetched with req_only false, unlike the required and
            // optional lists.
            ReadOnlyArray  = crp.GetROAttributes(lXML, lLifecycle, lTransNode, false, lRole);
        }
        else
        {
            Required_Array = GetReqAttributes(crp, lXML, lRole);
            Optional_Array = GetOptAttributes(crp, lXML, lRole);
        }

        List<Node> updatedReadOnly = new ArrayList<Node> ();
        
        if (ReadOnlyArray != null)
        {
	        // modify_time is dropped here because the security block always writes its own
	        // modify_time field. Keeping it would add a second input with the same name.
	        for (Node attrib : ReadOnlyArray)
	        {
	        	String attName = crp.getNodeAttribute(attrib, "NAME", "ATTRIBUTE");
	        	if (!"modify_time".equals (attName))
	        	{
	        		updatedReadOnly.add (attrib);
	        	}
	        }
        }
        
        // Read-only attributes are written out with the optional ones
        if (updatedReadOnly.size() > 0)
        {
        	Node[] newArray = updatedReadOnly.toArray (new Node[updatedReadOnly.size()]);
        	Optional_Array = concat (Optional_Array, newArray);
        }

        int i = 0;
        int rc = 0;
		// These are set to 1 once the attribute lists have produced the matching field. While
		// still 0, the field is added after the lists.
		int crstatusSet = 0;
		int probnumSet = 0;
        
    	buffer.append("<FORM NAME='" + submit_form + "'>" + PTUtility.Line_Separator);

        buffer.append("<INPUT NAME='ACTION_FLAG' TYPE=HIDDEN VALUE='NO_ACTION'>" + PTUtility.Line_Separator);
        buffer.append("<INPUT NAME='TEMPLATE_FLAG' TYPE=HIDDEN VALUE='NO_ACTION'>" + PTUtility.Line_Separator);
        buffer.append("<INPUT NAME='RELATION_NAME' TYPE=HIDDEN VALUE='NO_ACTION'>" + PTUtility.Line_Separator);
        buffer.append("<INPUT NAME='FROM_STATE'    TYPE=HIDDEN VALUE='NO_ACTION'>" + PTUtility.Line_Separator);
        buffer.append("<INPUT NAME='TO_STATE'      TYPE=HIDDEN VALUE='NO_ACTION'>" + PTUtility.Line_Separator);

        if(default_db)
        {
		  buffer.append("<INPUT NAME='database' TYPE=HIDDEN VALUE='NO_ACTION'>" + PTUtility.Line_Separator);
        }
        
        buffer.append("<INPUT NAME='cvid' TYPE=HIDDEN VALUE='NO_ACTION'>" + PTUtility.Line_Separator);
		// CVID_LIST is emitted only when TRANSITION_ONLY or SHOW_ONLY is present.
		if (trans_only || req_only)
            buffer.append("<INPUT NAME='CVID_LIST' TYPE=HIDDEN VALUE='NO_ACTION'>" + PTUtility.Line_Separator);

        buffer.append(PTUtility.Line_Separator + "<!-- PT Security Data -->" + PTUtility.Line_Separator);
        buffer.append("<INPUT NAME='role' TYPE=HIDDEN VALUE='NO_ACTION'>" + PTUtility.Line_Separator);
        buffer.append("<INPUT NAME='token' TYPE=HIDDEN VALUE='NO_ACTION'>" + PTUtility.Line_Separator);
        buffer.append("<INPUT NAME='timestamp' TYPE=HIDDEN VALUE='NO_ACTION'>" + PTUtility.Line_Separator);
        // This is the only modify_time field. Both attribute loops skip that name.
        buffer.append("<INPUT NAME='modify_time' TYPE=HIDDEN VALUE='NO_ACTION'>" + PTUtility.Line_Separator);
        buffer.append("<INPUT NAME='CCM_CALLBACK' TYPE=HIDDEN VALUE='NO_ACTION'>" + PTUtility.Line_Separator);

        buffer.append(PTUtility.Line_Separator + "<!-- PT Required Attribute Data -->" + PTUtility.Line_Separator);

        // Required_Array must be non-null here; both branches above fill it.
        for (i = 0, rc = Required_Array.length; i < rc; i++)
        {
			String attrName = crp.getNodeAttribute(Required_Array[i], "NAME", "ATTRIBUTE");
			String attType = crp.getNodeAttribute(Required_Array[i], "TYPE", "ATTRIBUTE");
			String baseType = crp.getBaseWebType(attType);

			// Check for Pseudo-Attribute
			if (PTUtility.isPseudoAttribute(attrName) == false)
			{
				// Pseudo-attributes and CCM_RELATION attributes get no hidden field.
				if (baseType.equals("CCM_RELATION") == false)
	            {
						// modify_time is skipped so it is not written twice.
						if(!"modify_time".equals (attrName))
						{
					buffer.append("<INPUT NAME='" + attrName + "' TYPE=HIDDEN VALUE='NO_ACTION'>" + PTUtility.Line_Separator);
			                    if(attrName.equals("crstatus"))
			                        crstatusSet = 1;
			                    if(attrName.equals("problem_number"))
			                        probnumSet = 1;
		                	}
					}
				}
		}
   
        buffer.append(PTUtility.Line_Separator + "<!-- PT Optional Attribute Data -->" + PTUtility.Line_Separator);

        for (i = 0, rc = Optional_Array.length; i < rc; i++)
        {
			String attrName = crp.getNodeAttribute(Optional_Array[i], "NAME", "ATTRIBUTE");
			String attType = crp.getNodeAttribute(Optional_Array[i], "TYPE", "ATTRIBUTE");
			String baseType = crp.getBaseWebType(attType);

			// Check for Pseudo-Attribute
			if (PTUtility.isPseudoAttribute(attrName) == false)
	        {
				// Same filtering as for the required list: pseudo-attributes, relations and
				// modify_time are skipped.
				if (baseType.equals("CCM_RELATION") == false)
	            {
						if(!"modify_time".equals (attrName))
						{
					        buffer.append("<INPUT NAME='" + attrName + "' TYPE=HIDDEN VALUE='NO_ACTION'>" + PTUtility.Line_Separator);
			                    if(attrName.equals("crstatus"))
			                        crstatusSet = 1;
			                    if(attrName.equals("problem_number"))
			                        probnumSet = 1;
		                	}
					}
				}
		}
        
		// Write out problem_number and crstatus if the lists above did not hold them.
		if(probnumSet == 0)
		    buffer.append("<INPUT NAME='problem_number' TYPE=HIDDEN VALUE='NO_ACTION'>" + PTUtility.Line_Separator);

        // crstatus is always present in the form: from one of the lists or from here. The same
        // holds for problem_number.
        if(crstatusSet == 0)
            buffer.append(PTUtility.Line_Separator + "<INPUT NAME='" + "crstatus" + "' TYPE=HIDDEN VALUE='NO_ACTION'>" + PTUtility.Line_Separator);
        
        buffer.append("</FORM>" + PTUtility.Line_Separator);
        

        return buffer.toString();
    }
}
