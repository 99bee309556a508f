package com.torlavex.cs.process;

import com.ibm.json.java.JSONArray;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

// Builds the life cycle, source attribute and web role sections of the
// process data script.
public class CrProcessMgr extends XmlMgrBase implements Comparator
{
    //=================================================================
    private static final Logger log = Logger.getLogger( CrProcessMgr.class);

    //=================================================================
    //Public Functions
    public static String getAssignedQuery(Node node) {
        Element childElement = XmlMgrBase.getChildElementByTagName(node, "ASSIGNED_QUERY");
        // With no ASSIGNED_QUERY element, the built-in query for CRs assigned to the current user
        // is used. With an element present but no value, the result is an empty string, not the
        // default.
        if (null == childElement)
            return "crstatus='assigned' and resolver='%user'";
        String value = XmlMgrBase.getElementValue(childElement, true);
        return (null == value) ? "" : value;
    }


    //=================================================================
    private String GetLifeCycleData(Node elem, PTError outerr)
    {
		// Emits one JavaScript block per LIFE_CYCLE element as
		// CR_PROCESS_DATA.CR_PROCESS[3][i][slot]. Slots must stay at fixed positions because the
		// script is read by index. Any failure returns null, and the partial text is dropped, so
		// one bad life cycle discards the whole section.
		try{
	        Node tempChild = null;
	        String tempStr = null;
	        StringBuilder sb = new StringBuilder(128);
            int i = 0;
	        
	    	// A CR_PROCESS with no children is an error here. Having no LIFE_CYCLE at all is not
	    	// an error.
	    	if (!elem.hasChildNodes()) {
	             log.info("CR_PROCESS:LIFE_CYCLE is Invalid");
	             outerr.setGeneralError("CR_PROCESS:LIFE_CYCLE is Invalid");
	             return null;
			}

	        Node lfcElem = GetFirstObjectNodeByName(elem.getFirstChild(), "LIFE_CYCLE", "CR_PROCESS");
                    
	        sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
	           append("[3] = new Array(); //").append("LIFE_CYCLE");
	        sb.append(PTUtility.Line_Separator);
	        // With no life cycles the script still declares [3] as an empty array, so readers of
	        // [3] never see undefined.
	        if (lfcElem == null) {
                return sb.toString();
	        }
            
            while (lfcElem != null) {
        	    sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
        	      append("[3][" + i + "] = new Array(); //").append("LIFE_CYCLE");
        	    sb.append(PTUtility.Line_Separator);
        	    
        	    // Taken before the hasChildNodes check. It is only used after that check passes.
        	    tempChild = lfcElem.getFirstChild();
        	    
        	    if (!lfcElem.hasChildNodes()) {
                     log.info("LIFE_CYCLE is Invalid");
                     outerr.setGeneralError("LIFE_CYCLE is Invalid");
                     return null;
        		}
        	    //Name
        	    Node uproc = GetFirstAttributeNodeByName(tempChild, "NAME", 
													"LIFE_CYCLE");
    			// NAME and DESCRIPTION are required and abort the whole section. ADMIN_ROLE,
    			// IMAGE_FILE and the header colours below are optional and are written from null
    			// when absent.
    			if (uproc == null) {
					log.info("LIFE_CYCLE:NAME is Invalid");
					outerr.setGeneralError("LIFE_CYCLE:NAME is Invalid");
					return null;
				}
        		tempStr = GetAttributeNodeValue(uproc);
        		// Kept for the script comment written before slot 25, since tempStr is reused.
        		String lfcName = tempStr;
                sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                   append("[3][" + i + "][0] = ").
                   append(StringUtils.valueToJSString(tempStr)).append("; //")
                   .append("NAME");
                sb.append(PTUtility.Line_Separator);
                
        	    //Description
        	    uproc = GetFirstAttributeNodeByName(tempChild, "DESCRIPTION", 
													"LIFE_CYCLE");
    			if (uproc == null) {
					log.info("LIFE_CYCLE:DESCRIPTION is Invalid");
					outerr.setGeneralError("LIFE_CYCLE:DESCRIPTION is Invalid");
					return null;
				}
        		tempStr = GetAttributeNodeValue(uproc);
        		sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                   append("[3][" + i + "][1] = ").
                   append(StringUtils.valueToJSString(tempStr)).append("; //")
                   .append("DESCRIPTION");
        		sb.append(PTUtility.Line_Separator);
                    			
                //Admin role 
        	    uproc = GetFirstAttributeNodeByName(tempChild, "ADMIN_ROLE", 
													"LIFE_CYCLE");
        		tempStr = uproc == null ? null : GetAttributeNodeValue(uproc);
        		sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                   append("[3][" + i + "][2] = ").
                   append(StringUtils.valueToJSString(tempStr)).
				   append("; //").append("ADMIN_ROLE");
                sb.append(PTUtility.Line_Separator);
                    			
                //Icon file name 
        	    uproc = GetFirstAttributeNodeByName(tempChild, "IMAGE_FILE", 
													"LIFE_CYCLE");
        		tempStr = uproc == null ? null : GetAttributeNodeValue(uproc);
                sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                   append("[3][" + i + "][3] = ").
                   append(StringUtils.valueToJSString(tempStr)).
				   append("; //").append("IMAGE_FILE");
        		sb.append(PTUtility.Line_Separator);
                    			
                //State data
                tempStr = GetStateData(elem, lfcElem, i, outerr);
        		// The state and transition checks are nested, so a bad state stops processing
        		// before any transition is read. Each check tests both the null result and a fatal
        		// error, because a helper may record an error and still return text.
        		if (tempStr != null && !outerr.isFatalError()) {
        			sb.append(tempStr);
                
                    //Transition data
                    tempStr = GetTransitionData(elem, lfcElem, i, outerr);
        			if (tempStr != null && !outerr.isFatalError()) {
        				sb.append(tempStr);
                    
                        // Base template slots are fixed at 6 through 9 for show, submit,
                        // transition and query. The helper's result is appended without a null
                        // check.
                        String tmp = GetBaseTemplateData(i, lfcElem, 
												"BASE_SHOW", true, 
												6);
            			sb.append(tmp);
                
                        tmp = GetBaseTemplateData(i, lfcElem, "BASE_SUBMIT", 
														true, 
														7);
            			sb.append(tmp);
                    
                        tmp = GetBaseTemplateData(i, lfcElem, 
											"BASE_TRANSITION", true, 
											8); 
            			sb.append(tmp);
            
                        tmp = GetBaseTemplateData(i, lfcElem, "BASE_QUERY", 
														true, 
														9); 
            			sb.append(tmp);
             
                        // The unfiltered required, optional and read-only field lists come before
                        // the per-role variants in slot 22.
                        tmp = GetLCReqAttributeData(i, lfcElem, outerr);
            			if (tmp != null && !outerr.isFatalError())
                            sb.append(tmp);
            			else {
                            log.info("LIFE_CYCLE:REQ_FIELD is Invalid");
                            outerr.setGeneralError("LIFE_CYCLE:REQ_FIELD is Invalid");
                    		return  null;
            			}
             
                        tmp = GetLCOptAttributeData(i, lfcElem, outerr);
            			if (tmp != null && !outerr.isFatalError())
                            sb.append(tmp);
            			else  {
                            log.info("LIFE_CYCLE:OPT_FIELD is Invalid");
                            outerr.setGeneralError("LIFE_CYCLE:OPT_FIELD is Invalid");
							return null;
            			}
             
                        tmp = GetLCROAttributeData(i, lfcElem, outerr);
            			if (tmp != null && !outerr.isFatalError())
                            sb.append(tmp);
            			else  {
                            log.info("LIFE_CYCLE:RO_FIELD is Invalid");
                            outerr.setGeneralError("LIFE_CYCLE:RO_FIELD is Invalid");
							return null;
            			}

                        //Complete report info is left empty
                        sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                           append("[3][" + i + "][13" +
                                  "] = ''; //").append("COMPLETE_REPORT_LFC");
            			sb.append(PTUtility.Line_Separator);
                        sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                           append("[3][" + i + "][14"
                                  + "] = ''; //").append("COMPLETE_REPORT_NAME_LFC");
            			sb.append(PTUtility.Line_Separator);
                        sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                           append("[3][" + i + "][15"
                                  + "] = ''; //").append("COMPLETE_REPORT_QUERY_LFC");
            			sb.append(PTUtility.Line_Separator);

                        sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                           append("[3][" + i + "][16"
                                  +
                                  "] = ''; //").
                           append("COMPLETE_REPORT_FORMAT_LFC");
            			sb.append(PTUtility.Line_Separator);

                        sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                           append("[3][" + i + "][17"
                                  +
                                  "] = ''; //").
                           append("COMPLETE_REPORT_DESC_LFC");
            			sb.append(PTUtility.Line_Separator);

                        sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                           append("[3][" + i + "][18"
                                  +
                                  "] = ''; //").
                           append("COMPLETE_REPORT_ATTRS_LFC");
            			sb.append(PTUtility.Line_Separator);

                        sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                           append("[3][" +
                                  i + "][19" +
                                  "] = ''; //").
                           append("COMPLETE_REPORT_SORT_ORDER_LFC");
            			sb.append(PTUtility.Line_Separator);
                    
                    
                        /* leave an empty slot */
                        sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                           append("[3][" + i + "][20" +
                                  "] = ''; //Empty place holder");
            			sb.append(PTUtility.Line_Separator);
                    
            			// BASE_COPY goes to slot 21, after the empty slots 13 through 20.
            			String tmpStr = GetBaseTemplateData(i, lfcElem, 
														"BASE_COPY", true, 
														21);
                        sb.append(tmpStr);
        
                        Node[] roleList;
                        // A failure while reading roles is logged but not reported through outerr.
                        // The life cycle is then written with an empty role-dialog list instead of
                        // failing.
                        try {
                                roleList = GetRoles(elem, outerr);
                        }catch(Exception e) {
                                log.info("WEB_ROLES are Invalid: " + e.getMessage());
                                roleList = new Node[0];
                        }
            			int numOfRole = roleList.length;
                        int j = 0;
                        // Slot 22 is declared even when there are no roles, so it is always an
                        // array.
                        sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                           append("[3][" + i + "][22" +
                                  "] = new Array(); //ROLE BASED DIALOGS");
                        sb.append(PTUtility.Line_Separator);
                    
                        // Role dialog j follows the order of the list returned by GetRoles. It
                        // reuses the same lfcElem, filtered by roleName.
                        while ( j < numOfRole ) {
                            sb.append("CR_PROCESS_DATA").append(".").
                               append("CR_PROCESS").
                               append("[3][" + i +"][22" +
                                      "][" + j + "] = new Array(); //ROLE DIALOG");
                            sb.append(PTUtility.Line_Separator);
            
            				String roleName = GetRoleName(roleList[j]);
            
                            tmp = GetLCReqAttributeData(i, lfcElem, roleName, j, outerr);
            				if (tmp != null && !outerr.isFatalError())
            					sb.append(tmp);
            				else {
                    			log.info("LIFE_CYCLE:REQ_FIELD" + 
									 " is Invalid for Role: " + roleName);
                            	outerr.setGeneralError("LIFE_CYCLE:" + 
							 "REQ_FIELD" + " is Invalid for Role: " + roleName);
                            	return null;
            				}
             
                            tmp = GetLCOptAttributeData(i, lfcElem, roleName, j, outerr);
            				if (tmp != null && !outerr.isFatalError())
            					sb.append(tmp);
            				else {
                    			log.info("LIFE_CYCLE:" +
                                         "OPT_FIELD" +
									 " is Invalid for Role: " + roleName);
                            	outerr.setGeneralError("LIFE_CYCLE:" + 
							 "OPT_FIELD" + " is Invalid for Role: " + roleName);
                            	return null;
            				}
              
                            tmp = GetLCROAttributeData(i, lfcElem, roleName, j, outerr);
            				if (tmp != null && !outerr.isFatalError())
                                sb.append(tmp);
            				else {
                    			log.info("LIFE_CYCLE:RO_FIELD" + 
									 " is Invalid for Role: " + roleName);
                            	outerr.setGeneralError("LIFE_CYCLE:" + 
							 "RO_FIELD" + " is Invalid for Role: " + roleName);
                            	return null;
            				}
            
                            j++;
                        } /* Done with role-based display/dialogs */
                
                        //Header Color
       		    uproc = GetFirstAttributeNodeByName(tempChild, "HDR_BGCOLOR", 
												"LIFE_CYCLE");
        		tempStr = uproc == null ? null : GetAttributeNodeValue(uproc);
        		sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                       append("[3][" + i + "][23] = ").
                       append(StringUtils.valueToJSString(tempStr)).
					   append("; //").append("HDR_BGCOLOR");
                    			sb.append(PTUtility.Line_Separator);

                    			//Header Text Color
        	    uproc = GetFirstAttributeNodeByName(tempChild, "HDR_TXTCOLOR", 
												"LIFE_CYCLE");
        		tempStr = uproc == null ? null : GetAttributeNodeValue(uproc);
        		sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                       append("[3][" + i + "][24] = ").
                       append(StringUtils.valueToJSString(tempStr)).
					   append("; //").append("HDR_TXTCOLOR");
                   
                        sb.append(PTUtility.Line_Separator);
						// Writes a script comment line naming the life cycle, just before its
						// source attribute list.
						sb.append("// Attributes for lifecycle ");
						sb.append(lfcName);
						sb.append(PTUtility.Line_Separator);
						sb.append("CR_PROCESS_DATA").append(".")
							.append("CR_PROCESS")
                       		.append("[3][" + i + "][25] = ");
						// Slot 25 is written as serialized JSON rather than as per-index
						// assignments. With no source attributes this is an empty array.
						JSONArray lcSourceAttrs = GetLFCSourceAttributeData(lfcElem);
						sb.append(lcSourceAttrs.serialize());
						sb.append(";");
                        sb.append(PTUtility.Line_Separator);						
					}
                	else {
                        log.info("LIFE_CYCLE:TRANSITION is Invalid");
                        outerr.setGeneralError("LIFE_CYCLE:TRANSITION is Invalid");
                		return  null;
        			}
        		}
        		else {
                    log.info("LIFE_CYCLE:STATE is Invalid");
                    outerr.setGeneralError("LIFE_CYCLE:STATE is Invalid");
            		return  null;
				}
        		
        		// i advances only after a life cycle has been written completely. Any failure has
        		// already returned, so the indices stay dense from 0.
        		lfcElem = GetNextObjectNodeByName(lfcElem, "LIFE_CYCLE");
                i++;
    		}	                                
			return sb.toString();

    	} catch (Exception e) {
                // Any unexpected exception in the walk is reported as a parse failure, and the
                // section is dropped.
                log.info("XML File cannot be Parsed");
                outerr.setGeneralError("XML File cannot be Parsed");
                return null;
    	}
    }
    
	/**
	 * Returns one single-element array per named ATTRIBUTE, for example [["status"],["owner"]]. A
	 * missing or empty LIFE_CYCLE_SOURCE_ATTRS gives an empty array, never null.
	 */
	private JSONArray GetLFCSourceAttributeData(Node lfcElem){
		JSONArray attributes = new JSONArray();
		int j=0;
		String value = null;

		Node patts = GetFirstObjectNodeByName(lfcElem.getFirstChild(), "LIFE_CYCLE_SOURCE_ATTRS", "LIFE_CYCLE");
		if (patts==null){
			return attributes;
		}
		if (!patts.hasChildNodes()) {
		    return attributes;
		}
		
		Node attrNode = GetFirstObjectNodeByName(patts.getFirstChild(), "ATTRIBUTE", "LIFE_CYCLE_SOURCE_ATTRS");
		while (attrNode != null){
			// Unlike the life cycle fields, a bad source attribute is only logged and skipped. It
			// never fails the life cycle.
			if (!attrNode.hasChildNodes()) {
				log.warn("Lifecycle source attribute is invalid");
			} else {
				/* Attribute Name */
				Node uproc = GetFirstAttributeNodeByName(attrNode.getFirstChild(), "NAME", "ATTRIBUTE");
				if (uproc == null) {
					log.info("Lifecycle source ATTRIBUTE/NAME is Invalid");
				} else{
					JSONArray attribute = new JSONArray();
					value = GetAttributeNodeValue(uproc); 
					attribute.add(value);
					attributes.add(attribute);
				}
			}
			attrNode = GetNextObjectNodeByName(attrNode, "ATTRIBUTE");
			j++;
		}
		return attributes;
	}
	//=================================================================
    private String GetSourceAttrsData(Node elem, String impexp, PTError outerr)
    {
		// Writes slot [2] as the serialized attribute definitions, preceded by script comments
		// describing the column order.
		try{
	        Node tempChild = null;
	        StringBuilder sb = new StringBuilder(128);
            
        
	    	if (!elem.hasChildNodes()) {
	             log.info("CR_PROCESS:SOURCE_ATTRIBUTES is Invalid");
	             outerr.setGeneralError("CR_PROCESS:SOURCE_ATTRIBUTES is Invalid");
	             return null;
			}
        
        // May be null when there is no SOURCE_ATTRIBUTES element. It is passed on to
        // getAttributeDefinitions as is.
        tempChild = GetFirstObjectNodeByName(elem.getFirstChild(), 
											 "SOURCE_ATTRIBUTES", "CR_PROCESS");
        
        sb.append("// Attribute Definitions").append(PTUtility.Line_Separator);
        // This line is copied into the generated script. Keep it in step with the column order
        // that getAttributeDefinitions produces.
        sb.append("// Format is [name, type, web_type, alias, query_attribute, dependent_attrs, report_attribute, listbox_values, listbox_lablels, post_trigger, post_modify_only_trigger, user_pref_attribute, description, trigger_attribute, post_relation_trigger_type, icon_name, show_in_browse_queries]").append(PTUtility.Line_Separator);
        sb.append("CR_PROCESS_DATA").append(".").
           append("CR_PROCESS").append("[2] = " + 
				  getAttributeDefinitions(tempChild, impexp, outerr).
				  serialize() + ";");
        sb.append(PTUtility.Line_Separator);

        return sb.toString();
    	} catch (Exception e) {
                log.info("XML File cannot be Parsed");
                outerr.setGeneralError("XML File cannot be Parsed");
                return null;
    	}
    }

    //=================================================================
    
    private String GetRoleData(Node elem, PTError outerr)
    {
		// Writes slot [28] with one entry per named ROLE: [name, description, position, [CM role
		// names]].
		try{
	        Node tempChild = null;
	        Node tempRole = null;
	        Node tempCMRole  = null;
	        String tempStr = null;
	        StringBuilder sb = new StringBuilder(128);
            int j = 0;
            int k = 0;
            
	    	if (!elem.hasChildNodes()) {
	             log.info("CR_PROCESS:WEB_ROLES is Invalid");
	             outerr.setGeneralError("CR_PROCESS:WEB_ROLES is Invalid");
	             return null;
			}
	        
	        tempChild = GetFirstObjectNodeByName(elem.getFirstChild(), 
												 "WEB_ROLES", "CR_PROCESS");
        
            // Declared before the WEB_ROLES lookup, so slot 28 is an empty array when the element
            // is missing.
            sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
               append("[28" + 
				      "] = new Array(); //WEB_ROLES");
                    sb.append(PTUtility.Line_Separator);
            if (tempChild == null) {
                return sb.toString();
            }
        
        
            tempRole = GetFirstObjectNodeByName(tempChild.getFirstChild(), "ROLE", 
												"WEB_ROLES");
	                    
            tempChild  = null;
        
            while (tempRole != null) {
                tempChild = GetFirstAttributeNodeByName(tempRole.
													    getFirstChild(), 
														"NAME", "ROLE");
    			// A ROLE without NAME is skipped, and j is not advanced. For example, with roles
    			// A, an unnamed role, and C, role C gets index 1 and position 1.
    			if (tempChild == null) {
					log.info("ROLE:NAME is Invalid");
					tempRole = GetNextObjectNodeByName(tempRole, "ROLE");
					continue;
				}

                sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                   append("[28][" +
							  j + "] = new Array(); //").append("ROLE");
                sb.append(PTUtility.Line_Separator);
                                            
                //Name
        		tempStr = GetAttributeNodeValue(tempChild);
        		sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                   append("[28][" + j + "][0] = ").
                   append(StringUtils.valueToJSString(tempStr)).append("; //")
                   .append("NAME");

                sb.append(PTUtility.Line_Separator);

                tempChild  = null;
                tempChild = GetFirstAttributeNodeByName(tempRole.
														getFirstChild(), 
                                                        "DESCRIPTION", "ROLE");

                // DESCRIPTION is optional and is written from null when absent.
                tempStr = tempChild == null ? null : GetAttributeNodeValue(tempChild);  
		 
                sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                   append("[28][" + j + "][1] = ").
                   append(StringUtils.valueToJSString(tempStr)).append("; //")
                   .append("DESCRIPTION");
                sb.append(PTUtility.Line_Separator);
        
                // POSITION repeats the array index j, which counts named roles only.
                sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                   append("[28][" + j + "][2] = " + j + "; //POSITION");
                sb.append(PTUtility.Line_Separator);
        
                sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                   append("[28][" + j +"][3] = new Array(); //CM ROLES");
                sb.append(PTUtility.Line_Separator);

                tempChild  = null;

                tempCMRole = GetFirstObjectNodeByName(tempRole.
													  getFirstChild(), 
                            "CMROLE", "ROLE");

                // CM role indices restart at 0 for each role.
                k = 0;
                while (tempCMRole != null) {
                    tempChild = GetFirstAttributeNodeByName(tempCMRole.
                                             getFirstChild(), "NAME", "CMROLE");
        
        			// A CMROLE without NAME aborts the whole roles section, whereas a ROLE without
        			// NAME is only skipped.
        			if (tempChild == null) {
						log.info("CMROLE:NAME is Invalid");
						outerr.setGeneralError("CMROLE:NAME is Invalid");
                		return  null;
        			}
             
        			tempStr = GetAttributeNodeValue(tempChild);
                    sb.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").
                       append("[28][" + j + "][3][" + k + "] = ").
                       append(StringUtils.valueToJSString(tempStr)).
					   append("; //").append("NAME");

                    sb.append(PTUtility.Line_Separator);

            		tempCMRole = GetNextObjectNodeByName(tempCMRole, "CMROLE");
                    k++;
        		}
		        tempRole = GetNextObjectNodeByName(tempRole, "ROLE");
                j++;
            }
            return sb.toString();
    	} catch (Exception e) {
                log.info("XML File cannot be Parsed");
                outerr.setGeneralError("XML File cannot be Parsed");
                return null;
    	}
    }
}
