package com.torlavex.cs.process;

import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Builds JavaScript assignment text for the CR_PROCESS_DATA.CR_PROCESS tree from CR process XML
 * nodes.
 */
public class CrProcessMgr extends XmlMgrBase implements Comparator
{
	private static final Logger log = Logger.getLogger(CrProcessMgr.class);


	/**
	 * Emits JavaScript that fills CR_PROCESS_DATA.CR_PROCESS[3][nLifeCycleIndex][4] with one array
	 * per STATE child of the life cycle. Returns null after setting oError whenever a required
	 * part is missing or a helper fails, so callers must check for null, not for empty text. For
	 * example, life cycle 2, second state: "CR_PROCESS_DATA.CR_PROCESS[3][2][4][1][0] = ...;
	 * //NAME".
	 */
	private String GetStateData(Node oProcessNode, Node oLifeCycleNode, int nLifeCycleIndex, PTError oError)
	{
		try
		{
			int nAttrIndex = 0;
			int nStateIndex = 0;
			int nRolesIndex = 0;
			int nRoleCount = 0;
			boolean bIsCopy = false;
			Node oStateNode = null;
			Node oNameAttrNode = null;
			Node oDescriptionAttrNode = null;
			Node oLabelAttrNode = null;
			Node oDateAttrNode = null;
			Node oUserAttrNode = null;
			Node oCommentAttrNode = null;
			Node oTaskAttrNode = null;
			Node oMetaStateAttrNode = null;
			Node oPredicateAttrNode = null;
			Node oDisassociateTaskAttrNode = null;
			String sData = null;
			String sRoleName = null;
			StringBuilder sbText = new StringBuilder(128);
			Node[] arrRoleNodes = null;
			
			// A life cycle with no child nodes at all is an error, unlike one whose children
			// include no STATE.
			if(!oLifeCycleNode.hasChildNodes())
			{
				log.info("LIFE_CYCLE:STATE is Invalid");
				oError.setGeneralError("LIFE_CYCLE:STATE is Invalid");
				return null;
			}
				
			// Branch 3 of CR_PROCESS is fixed for state data. Every path written here starts with
			// [3].
			nAttrIndex = 3;
			oStateNode = GetFirstObjectNodeByName(oLifeCycleNode.getFirstChild(), "STATE", "LIFE_CYCLE");
			
			sbText.append("CR_PROCESS_DATA");
			sbText.append(".");
			sbText.append("CR_PROCESS");
			// The outer state array has to exist before any per-state line in the script runs, so
			// it is emitted first.
			sbText.append("["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" +" = new Array(); //" + "STATE");
			sbText.append(PTUtility.Line_Separator);
			
			// A life cycle with children but no STATE yields only the empty state array, and no
			// virtual COPY state is added on this path.
			if(oStateNode == null)
				return sbText.toString();
			
			while(oStateNode != null)
			{
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				// The state's array must be created before any [n] slot below is assigned into it.
				// Slot layout: 0 NAME, 1 DESCRIPTION, 2 LABEL, 3-5 date/user/comment, 6-8
				// security, 9 ASSOCIATE_TASK, 10-12 req/opt/read-only fields, 13 META_STATE, 14
				// role dialogs, 15 DISASSOCIATE_TASK, 16 STATE_PREDICATE.
				sbText.append("["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + " = new Array(); //" + "STATE");
				sbText.append(PTUtility.Line_Separator);
				
				// State Data							
				if(!oStateNode.hasChildNodes())
				{
					log.info("STATE is Invalid");
					oError.setGeneralError("STATE is Invalid");
					return null;
				}
					
				// NAME, DESCRIPTION and LABEL are mandatory. Any one missing aborts the whole life
				// cycle, not just this state.
				oNameAttrNode = GetFirstAttributeNodeByName(oStateNode.getFirstChild(), "NAME", "STATE");				
				if(oNameAttrNode == null)
				{
					log.info("STATE:NAME is Invalid");
					oError.setGeneralError("STATE:NAME is Invalid");
					return null;
				}			
					
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+0+"]";
				sbText.append(sData + " = ");
				sbText.append(StringUtils.valueToJSString(GetAttributeNodeValue(oNameAttrNode)));
				sbText.append("; //NAME");
				sbText.append(PTUtility.Line_Separator);
				
				// Any state named COPY suppresses the virtual copy state
				if(GetAttributeNodeValue(oNameAttrNode).equals("COPY"))
					bIsCopy = true;
				
				oDescriptionAttrNode = GetFirstAttributeNodeByName(oStateNode.getFirstChild(), "DESCRIPTION", "STATE");
				if(oDescriptionAttrNode == null)
				{
					log.info("STATE:DESCRIPTION is Invalid");
					oError.setGeneralError("STATE:DESCRIPTION is Invalid");
					return null;
				}
						
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+1+"]";
				sbText.append(sData + " = ");
				sbText.append(StringUtils.valueToJSString(GetAttributeNodeValue(oDescriptionAttrNode)));
				sbText.append("; //DESCRIPTION");					
				sbText.append(PTUtility.Line_Separator);
						
				oLabelAttrNode = GetFirstAttributeNodeByName(oStateNode.getFirstChild(), "LABEL", "STATE");
				if(oLabelAttrNode == null)
				{
					log.info("STATE:LABEL is Invalid");
					oError.setGeneralError("STATE:LABEL is Invalid");
					return null;
				}
						
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+2+"]";
				sbText.append(sData + " = ");
				sbText.append(StringUtils.valueToJSString(GetAttributeNodeValue(oLabelAttrNode)));
				sbText.append("; //LABEL");					
				sbText.append(PTUtility.Line_Separator);							
						
				// Date Attribute	
				oDateAttrNode = GetFirstAttributeNodeByName(oStateNode.getFirstChild(), "PT_DATE_ATTR", "STATE");
						
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+3+"]";
				sbText.append(sData + " = ");
				sbText.append(StringUtils.valueToJSString((oDateAttrNode == null) ? null : GetAttributeNodeValue(oDateAttrNode)));
				sbText.append("; //PT_DATE_ATTR");					
				sbText.append(PTUtility.Line_Separator);
				
				oUserAttrNode = GetFirstAttributeNodeByName(oStateNode.getFirstChild(), "PT_USER_ATTR", "STATE");
						
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+4+"]";
				sbText.append(sData + " = ");
				sbText.append(StringUtils.valueToJSString((oUserAttrNode == null) ? null : GetAttributeNodeValue(oUserAttrNode)));
				sbText.append("; //PT_USER_ATTR");					
				sbText.append(PTUtility.Line_Separator);
				
				oCommentAttrNode = GetFirstAttributeNodeByName(oStateNode.getFirstChild(), "PT_COMMENT_ATTR", "STATE");
						
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+5+"]";
				sbText.append(sData + " = ");
				sbText.append(StringUtils.valueToJSString((oCommentAttrNode == null) ? null : GetAttributeNodeValue(oCommentAttrNode)));
				sbText.append("; //PT_COMMENT_ATTR");					
				sbText.append(PTUtility.Line_Separator);
					
				// Role Security	
				sData = GetRoleSecurityData(nLifeCycleIndex, nStateIndex, 4, 6, oStateNode, "STATE", oError);
				if(sData == null || oError.isFatalError())
				{
					log.info("STATE:ROLE_SECURITY is Invalid");
					oError.setGeneralError("STATE:ROLE_SECURITY is Invalid");
					return null;
				}
						
				sbText.append(sData);
				
				// User Security
				sData = GetUserSecurityData(nLifeCycleIndex, nStateIndex, 4, 7, oStateNode, "STATE", oError);
				if(sData == null || oError.isFatalError())
				{
					log.info("STATE:USER_SECURITY is Invalid");
					oError.setGeneralError("STATE:USER_SECURITY is Invalid");
					return null;
				}
					
				sbText.append(sData);
					
				// Attr Security
				sData = GetAttrSecurityData(nLifeCycleIndex, nStateIndex, 4, 8, oStateNode, "STATE", oError);
				if(sData == null || oError.isFatalError())
				{
					log.info("STATE:ATTR_SECURITY is Invalid");
					oError.setGeneralError("STATE:ATTR_SECURITY is Invalid");
					return null;
				}
						
				sbText.append(sData);
				
				// Associate Task
				oTaskAttrNode = GetFirstAttributeNodeByName(oStateNode.getFirstChild(), "ASSOCIATE_TASK", "STATE");
				if(oTaskAttrNode == null)
				{
					sbText.append("CR_PROCESS_DATA");
					sbText.append(".");
					sbText.append("CR_PROCESS");
					sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+9+"]";
					sbText.append(sData + " = false; //ASSOCIATE_TASK");					
					sbText.append(PTUtility.Line_Separator);
				}	
				else
				{
					sbText.append("CR_PROCESS_DATA");
					sbText.append(".");
					sbText.append("CR_PROCESS");
					sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+9+"]";
					sbText.append(sData + " = ");
					
					// Tasks are not supported by the system
					if(!PTUtility.getSystemData().SupportTasks())
						sbText.append("false");
					else
						sbText.append(GetAttributeNodeValue(oTaskAttrNode));
					
					sbText.append("; //ASSOCIATE_TASK");					
					sbText.append(PTUtility.Line_Separator);
				}
						
				// Req Fields
				sData = GetReqAttributeData(nLifeCycleIndex, nStateIndex, 4, 10, oStateNode, oError);
				if(sData == null || oError.isFatalError())
				{
					log.info("STATE:REQ_FIELD is Invalid");
					oError.setGeneralError("STATE:REQ_FIELD is Invalid");
					return null;
				}
					
				sbText.append(sData);
				
				// Opt Fields
				sData = GetOptAttributeData(nLifeCycleIndex, nStateIndex, 4, 11, oStateNode, oError);
				if(sData == null || oError.isFatalError())
				{
					log.info("STATE:OPT_FIELD is Invalid");
					oError.setGeneralError("STATE:OPT_FIELD is Invalid");
					return null;
				}
					
				sbText.append(sData);
				
				// Read Only Fields
				sData = GetROAttributeData(nLifeCycleIndex, nStateIndex, 4, 12, oStateNode, oError);
				if(sData == null || oError.isFatalError())
				{
					log.info("STATE:RO_FIELD is Invalid");
					oError.setGeneralError("STATE:RO_FIELD is Invalid");
					return null;
				}
					
				sbText.append(sData);	
				
				// Meta State
				oMetaStateAttrNode = GetFirstAttributeNodeByName(oStateNode.getFirstChild(), "META_STATE", "STATE");
				// An absent META_STATE defaults to 'Ignore', the same value the virtual COPY state
				// uses.
				if(oMetaStateAttrNode == null)
				{
					sbText.append("CR_PROCESS_DATA");
					sbText.append(".");
					sbText.append("CR_PROCESS");
					sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+13+"]";
					sbText.append(sData + " = '" + "Ignore" + "'; //META_STATE");					
					sbText.append(PTUtility.Line_Separator);
				}
				else
				{
					sbText.append("CR_PROCESS_DATA");
					sbText.append(".");
					sbText.append("CR_PROCESS");
					sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+13+"]";
					// The META_STATE value is placed between single quotes as it stands, without
					// going through valueToJSString.
					sbText.append(sData + " = '");
					sbText.append(GetAttributeNodeValue(oMetaStateAttrNode));
					sbText.append("'; //META_STATE");					
					sbText.append(PTUtility.Line_Separator);
				}
				
				// State Predicate
				oPredicateAttrNode = GetFirstAttributeNodeByName(oStateNode.getFirstChild(), "STATE_PREDICATE", "STATE");
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+16+"]";
				// An absent predicate becomes an empty quoted string rather than null.
				sbText.append(sData + " = '" + ((oPredicateAttrNode == null) ? "" : GetAttributeNodeValue(oPredicateAttrNode)) + "'; //STATE_PREDICATE");					
				sbText.append(PTUtility.Line_Separator);
						
				// Roles				
				try
				{
					// Roles come from the process node, not the state, so every state gets the
					// same role list in the same order. That keeps [14][n] pointing at the same
					// role across states.
					arrRoleNodes = GetRoles(oProcessNode, oError);
				}
				catch(Exception e)
				{
					log.info("WEB_ROLES are Invalid: " + e.getMessage());
					arrRoleNodes = new Node[0];
				}
						
				nRoleCount = arrRoleNodes.length;
				nRolesIndex = 0;
				
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+14+"]";
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				// [14] must be created before the per-role arrays [14][n] are assigned into it.
				sbText.append(sData + " = new Array(); //ROLE BASED DIALOGS");	
				sbText.append(PTUtility.Line_Separator);
						
				while(nRolesIndex < nRoleCount)
				{
					sbText.append("CR_PROCESS_DATA");
					sbText.append(".");
					sbText.append("CR_PROCESS");
					sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+14+"]" + "["+nRolesIndex+"]";
					sbText.append(sData + " = new Array(); //ROLE DIALOG");	
					sbText.append(PTUtility.Line_Separator);
					
					sRoleName = GetRoleName(arrRoleNodes[nRolesIndex]);
					
					// Req Fields
					sData = GetReqAttributeData(nLifeCycleIndex, nStateIndex, 4, 0, oStateNode, sRoleName, nRolesIndex, 14, oError);
					if(sData == null || oError.isFatalError())
					{
						log.info("STATE:REQ_FIELD is Invalid for Role: " + sRoleName);
						oError.setGeneralError("STATE:REQ_FIELD is Invalid for Role: " + sRoleName);
						return null;
					}
							
					sbText.append(sData);
					
					sData = GetOptAttributeData(nLifeCycleIndex, nStateIndex, 4, 1, oStateNode, sRoleName, nRolesIndex, 14, oError);
					if(sData == null || oError.isFatalError())
					{
						log.info("STATE:OPT_FIELD is Invalid for Role: " + sRoleName);
						oError.setGeneralError("STATE:OPT_FIELD is Invalid for Role: " + sRoleName);
						return null;
					}
							
					sbText.append(sData);
					
					sData = GetROAttributeData(nLifeCycleIndex, nStateIndex, 4, 2, oStateNode, sRoleName, nRolesIndex, 14 ,oError);
					if(sData == null || oError.isFatalError())
					{
						log.info("STATE:RO_FIELD is Invalid for Role: " + sRoleName);
						oError.setGeneralError("STATE:RO_FIELD is Invalid for Role: " + sRoleName);
						return null;
					}
							
					sbText.append(sData);
									
					nRolesIndex++;
				}
						
				// Disassociate Task
				oDisassociateTaskAttrNode = GetFirstAttributeNodeByName(oStateNode.getFirstChild(), "DISASSOCIATE_TASK", "STATE");
				if(oDisassociateTaskAttrNode == null)
				{
					sbText.append("CR_PROCESS_DATA");
					sbText.append(".");
					sbText.append("CR_PROCESS");
					sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+15+"]";
					sbText.append(sData + " = false; //DISASSOCIATE_TASK");					
					sbText.append(PTUtility.Line_Separator);
				}	
				else
				{
					sbText.append("CR_PROCESS_DATA");
					sbText.append(".");
					sbText.append("CR_PROCESS");
					sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+15+"]";
					sbText.append(sData + " = ");
					
					// Tasks are not supported by the system
					if(!PTUtility.getSystemData().SupportTasks())
						sbText.append("false");
					else
						sbText.append(GetAttributeNodeValue(oDisassociateTaskAttrNode));

					sbText.append("; //DISASSOCIATE_TASK");					
					sbText.append(PTUtility.Line_Separator);
				}
						
				// nStateIndex advances only after a state is fully emitted, so state indices run
				// 0, 1, 2, ... with no gaps.
				oStateNode = GetNextObjectNodeByName(oStateNode, "STATE");
				nStateIndex++;				
			}
			
			// Add a virtual COPY state when the life cycle has none
			if(!bIsCopy)
			{
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]";
				sbText.append(sData + " = new Array(); //STATE");
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+0+"]";
				sbText.append(sData + " = " + StringUtils.valueToJSString("COPY") + "; //NAME");
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+1+"]";
				sbText.append(sData + " = " + StringUtils.valueToJSString("Virtual State for CR copy creation") + "; //DESCRIPTION");
				sbText.append(PTUtility.Line_Separator);
			
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+2+"]";
				sbText.append(sData + " = " + StringUtils.valueToJSString("Copy Change Request") + "; //LABEL");
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+3+"]";
				// The virtual state uses empty strings for slots 3 to 5, where real states pass
				// null for an absent attribute.
				sbText.append(sData + " = '" + "'; //PT_DATE_ATTR");
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+4+"]";
				sbText.append(sData + " = '" + "'; //PT_USER_ATTR");
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+5+"]";
				sbText.append(sData + " = '" + "'; //PT_COMMENT_ATTR");
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+6+"]";
				sbText.append(sData + " = new Array(); //ROLE_SECURITY ENTRIES");
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+7+"]";
				sbText.append(sData + " = new Array(); //USER_SECURITY ENTRIES");
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+8+"]";
				sbText.append(sData + " = new Array(); //ATTR_SECURITY ENTRIES");
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+9+"]";
				sbText.append(sData + " = false; //ASSOCIATE_TASK");
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+10+"]";
				sbText.append(sData + " = new Array(); //REQ_FIELD");
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+11+"]";
				sbText.append(sData + " = new Array(); //OPT_FIELD");
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+12+"]";
				sbText.append(sData + " = new Array(); //READ_ONLY_FIELD");
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+13+"]";
				sbText.append(sData + " = '" + "Ignore" + "'; //META_STATE");
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+14+"]";
				sbText.append(sData + " = new Array(); //ROLE BASED DIALOGS");	
				sbText.append(PTUtility.Line_Separator);
				
				sbText.append("CR_PROCESS_DATA");
				sbText.append(".");
				sbText.append("CR_PROCESS");
				sData = "["+(nAttrIndex)+"]" + "["+nLifeCycleIndex+"]" + "[4]" + "["+nStateIndex+"]" + "["+15+"]";
				sbText.append(sData + " = false; //DISASSOCIATE_TASK");
				sbText.append(PTUtility.Line_Separator);
			}
			
			return sbText.toString();
		}
		catch(Exception e)
		{
			log.info("XML File cannot be Parsed");
			oError.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}
}
