package com.torlavex.cs.process;

import com.ibm.json.java.JSONArray;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

public class CrProcessMgr extends XmlMgrBase implements Comparator {
	private static final Logger log = Logger.getLogger(CrProcessMgr.class);

	/**
	 * Builds the JavaScript that declares CR_PROCESS_XML and fills CR_PROCESS_DATA
	 * from the given CR process node. Returns null and sets a general error on
	 * invalid input.
	 */
	private String GetTableData(Node crpNode, String processXml, ProcessUpgradeWarnings warnings, PTError e) {
		try {
			StringBuilder sb = new StringBuilder(128);
			sb.append("var ");
			sb.append("CR_PROCESS_XML");
			sb.append(" = ");
			sb.append(StringUtils.valueToJSString(processXml));
			sb.append(";");
			sb.append(PTUtility.Line_Separator);
			sb.append("var ");
			sb.append("CR_PROCESS_DATA");
			sb.append(" = {};");
			sb.append(PTUtility.Line_Separator);
			sb.append("CR_PROCESS_DATA");
			sb.append(".trelationWarnings = ");
			JSONArray warningArray = new JSONArray();
			warningArray.addAll(warnings.getTrelationWarnings());
			sb.append(warningArray.serialize());
			sb.append(";");
			sb.append(PTUtility.Line_Separator);
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append(" = new Array();");
			sb.append(PTUtility.Line_Separator);
			if (!crpNode.hasChildNodes()) {
				log.info("CR_PROCESS is Invalid");
				e.setGeneralError("CR_PROCESS is Invalid");
				return null;
			}

			Node nameNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "NAME", "CR_PROCESS");
			if (nameNode == null) {
				log.info("CR_PROCESS:NAME is Invalid");
				e.setGeneralError("CR_PROCESS:NAME is Invalid");
				return null;
			}
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[0] = ");
			sb.append(StringUtils.valueToJSString(GetAttributeNodeValue(nameNode)));
			sb.append("; //NAME");
			sb.append(PTUtility.Line_Separator);

			Node descNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "DESCRIPTION", "CR_PROCESS");
			if (descNode == null) {
				log.info("CR_PROCESS:DESCRIPTION is Invalid");
				e.setGeneralError("CR_PROCESS:DESCRIPTION is Invalid");
				return null;
			}
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[1] = ");
			sb.append(StringUtils.valueToJSString(GetAttributeNodeValue(descNode)));
			sb.append("; //DESCRIPTION");
			sb.append(PTUtility.Line_Separator);

			String sourceAttrs = GetSourceAttrsData(crpNode, getVersionOfXML(crpNode), e);
			if (sourceAttrs == null || e.isFatalError()) {
				log.info("CR_PROCESS:SOURCE_ATTRIBUTES is Invalid");
				e.setGeneralError("CR_PROCESS:SOURCE_ATTRIBUTES is Invalid");
				return null;
			}
			sb.append(sourceAttrs);

			String lifeCycle = GetLifeCycleData(crpNode, e);
			if (lifeCycle == null || e.isFatalError()) {
				log.info("CR_PROCESS:LIFE_CYCLE is Invalid");
				e.setGeneralError("CR_PROCESS:LIFE_CYCLE is Invalid");
				return null;
			}
			sb.append(lifeCycle);

			Node imageFileNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "IMAGE_FILE", "CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[4] = ");
			sb.append(StringUtils.valueToJSString(imageFileNode == null ? null : GetAttributeNodeValue(imageFileNode)));
			sb.append("; //IMAGE_FILE");
			sb.append(PTUtility.Line_Separator);

			Node adminRoleNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "ADMIN_ROLE", "CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[5] = ");
			sb.append(StringUtils.valueToJSString(adminRoleNode == null ? null : GetAttributeNodeValue(adminRoleNode)));
			sb.append("; //ADMIN_ROLE");
			sb.append(PTUtility.Line_Separator);

			Node crprocIdNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "CRPROC_ID", "CR_PROCESS");
			if (crprocIdNode == null) {
				log.info("CR_PROCESS:CRPROC_ID is Invalid");
				e.setGeneralError("CR_PROCESS:CRPROC_ID is Invalid");
				return null;
			}
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[6] = ");
			sb.append(StringUtils.valueToJSString(GetAttributeNodeValue(crprocIdNode)));
			sb.append("; //CRPROC_ID");
			sb.append(PTUtility.Line_Separator);

			sb.append(GetBaseTemplateData(10, crpNode, "BASE_SHOW", false, 0));
			sb.append(GetBaseTemplateData(11, crpNode, "BASE_SUBMIT", false, 0));
			sb.append(GetBaseTemplateData(12, crpNode, "BASE_TRANSITION", false, 0));
			sb.append(GetBaseTemplateData(13, crpNode, "BASE_QUERY", false, 0));

			String reqAttrs = GetCRPReqAttributeData(crpNode, e);
			if (reqAttrs == null || e.isFatalError()) {
				log.info("CR_PROCESS:REQ_FIELD is Invalid");
				e.setGeneralError("CR_PROCESS:REQ_FIELD is Invalid");
				return null;
			}
			sb.append(reqAttrs);

			String optAttrs = GetCRPOptAttributeData(crpNode, e);
			if (optAttrs == null || e.isFatalError()) {
				log.info("CR_PROCESS:OPT_FIELD is Invalid");
				e.setGeneralError("CR_PROCESS:OPT_FIELD is Invalid");
				return null;
			}
			sb.append(optAttrs);

			String roAttrs = GetCRPROAttributeData(crpNode, e);
			if (roAttrs == null || e.isFatalError()) {
				log.info("CR_PROCESS:RO_FIELD is Invalid");
				e.setGeneralError("CR_PROCESS:RO_FIELD is Invalid");
				return null;
			}
			sb.append(roAttrs);

			Node completeReportNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "COMPLETE_REPORT",
					"CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[17] = ");
			sb.append(StringUtils.valueToJSString(completeReportNode == null ? null
					: GetAttributeNodeValue(completeReportNode)));
			sb.append("; //COMPLETE_REPORT");
			sb.append(PTUtility.Line_Separator);

			Node completeReportNameNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "COMPLETE_REPORT_NAME",
					"CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[18] = ");
			sb.append(StringUtils.valueToJSString(completeReportNameNode == null ? null
					: GetAttributeNodeValue(completeReportNameNode)));
			sb.append("; //COMPLETE_REPORT_NAME");
			sb.append(PTUtility.Line_Separator);

			Node completeReportQueryNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(),
					"COMPLETE_REPORT_QUERY", "CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[19] = ");
			sb.append(StringUtils.valueToJSString(completeReportQueryNode == null ? null
					: GetAttributeNodeValue(completeReportQueryNode)));
			sb.append("; //COMPLETE_REPORT_QUERY");
			sb.append(PTUtility.Line_Separator);

			Node completeReportFormatNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(),
					"COMPLETE_REPORT_FORMAT", "CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[20] = ");
			sb.append(StringUtils.valueToJSString(completeReportFormatNode == null ? "HTML"
					: GetAttributeNodeValue(completeReportFormatNode)));
			sb.append("; //COMPLETE_REPORT_FORMAT");
			sb.append(PTUtility.Line_Separator);

			Node completeReportDescNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "COMPLETE_REPORT_DESC",
					"CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[21] = ");
			sb.append(StringUtils.valueToJSString(completeReportDescNode == null ? null
					: GetAttributeNodeValue(completeReportDescNode)));
			sb.append("; //COMPLETE_REPORT_DESC");
			sb.append(PTUtility.Line_Separator);

			Node completeReportAttrsNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(),
					"COMPLETE_REPORT_ATTRS", "CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[22] = ");
			sb.append(StringUtils.valueToJSString(completeReportAttrsNode == null ? null
					: GetAttributeNodeValue(completeReportAttrsNode)));
			sb.append("; //COMPLETE_REPORT_ATTRS");
			sb.append(PTUtility.Line_Separator);

			Node completeReportSortNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(),
					"COMPLETE_REPORT_SORT_ORDER", "CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[23] = ");
			sb.append(StringUtils.valueToJSString(completeReportSortNode == null ? null
					: GetAttributeNodeValue(completeReportSortNode)));
			sb.append("; //COMPLETE_REPORT_SORT_ORDER");
			sb.append(PTUtility.Line_Separator);

			Node ccmRolesNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "CCM_ROLES", "CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[24] = ");
			sb.append(StringUtils.valueToJSString(ccmRolesNode == null ? null : GetAttributeNodeValue(ccmRolesNode)));
			sb.append("; //CCM_ROLES");
			sb.append(PTUtility.Line_Separator);

			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[25] = ''; // Empty place holder value");
			sb.append(PTUtility.Line_Separator);

			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[26] = ");
			sb.append(StringUtils.valueToJSString(getVersionOfXML(crpNode)));
			sb.append("; //VERSION");
			sb.append(PTUtility.Line_Separator);

			sb.append(GetBaseTemplateData(27, crpNode, "BASE_COPY", false, 0));

			String roleData = GetRoleData(crpNode, e);
			if (roleData == null || e.isFatalError()) {
				log.info("CR_PROCESS:WEB_ROLES is Invalid");
				e.setGeneralError("CR_PROCESS:WEB_ROLES is Invalid");
				return null;
			}
			sb.append(roleData);

			Node[] webRoles;
			try {
				webRoles = GetRoles(crpNode, e);
			} catch (Exception ex) {
				log.info("WEB_ROLES are Invalid: " + ex.getMessage());
				webRoles = new Node[0];
			}

			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[29] = new Array(); //ROLE BASED DIALOGS");
			sb.append(PTUtility.Line_Separator);
			for (int roleIndex = 0; roleIndex < webRoles.length; roleIndex++) {
				sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				sb.append("[29][" + roleIndex + "] = new Array(); //ROLE DIALOG");
				sb.append(PTUtility.Line_Separator);

				String roleName = GetRoleName(webRoles[roleIndex]);

				String roleReqAttrs = GetCRPReqAttributeData(crpNode, roleName, roleIndex, e);
				if (roleReqAttrs == null || e.isFatalError()) {
					log.info("CR_PROCESS:REQ_FIELD is Invalid for Role: " + roleName);
					e.setGeneralError("CR_PROCESS:REQ_FIELD is Invalid for Role: " + roleName);
					return null;
				}
				sb.append(roleReqAttrs);

				String roleOptAttrs = GetCRPOptAttributeData(crpNode, roleName, roleIndex, e);
				if (roleOptAttrs == null || e.isFatalError()) {
					log.info("CR_PROCESS:OPT_FIELD is Invalid for Role: " + roleName);
					e.setGeneralError("CR_PROCESS:OPT_FIELD is Invalid for Role: " + roleName);
					return null;
				}
				sb.append(roleOptAttrs);

				String roleRoAttrs = GetCRPROAttributeData(crpNode, roleName, roleIndex, e);
				if (roleRoAttrs == null || e.isFatalError()) {
					log.info("CR_PROCESS:RO_FIELD is Invalid for Role: " + roleName);
					e.setGeneralError("CR_PROCESS:RO_FIELD is Invalid for Role: " + roleName);
					return null;
				}
				sb.append(roleRoAttrs);
			}

			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[30] = new Array(); //CUSTOM WEB TYPES");
			sb.append(PTUtility.Line_Separator);

			Node webTypeNode = GetFirstObjectNodeByName(crpNode.getFirstChild(), "CUSTOM_WEB_TYPES", "CR_PROCESS");
			if (webTypeNode != null) {
				webTypeNode = GetFirstObjectNodeByName(webTypeNode.getFirstChild(), "CUSTOM_WEB_TYPE",
						"CUSTOM_WEB_TYPES");
			}
			int webTypeIndex = 0;
			while (webTypeNode != null) {
				sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				sb.append("[30][" + webTypeIndex + "] = new Array(); //CUSTOM WEB TYPE");
				sb.append(PTUtility.Line_Separator);

				Node typeNameNode = GetFirstAttributeNodeByName(webTypeNode.getFirstChild(), "NAME", "CUSTOM_WEB_TYPE");
				if (typeNameNode == null) {
					log.info("CR_PROCESS:CUSTOM_WEB_TYPE is Invalid");
					e.setGeneralError("CR_PROCESS:CUSTOM_WEB_TYPE is Invalid");
					return null;
				}
				sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				sb.append("[30][" + webTypeIndex + "][0] = ");
				sb.append(StringUtils.valueToJSString(GetAttributeNodeValue(typeNameNode)));
				sb.append("; //NAME");
				sb.append(PTUtility.Line_Separator);

				Node baseWebTypeNode = GetFirstAttributeNodeByName(webTypeNode.getFirstChild(), "BASE_WEB_TYPE",
						"CUSTOM_WEB_TYPE");
				if (baseWebTypeNode == null) {
					log.info("CR_PROCESS:CUSTOM_WEB_TYPE is Invalid");
					e.setGeneralError("CR_PROCESS:CUSTOM_WEB_TYPE is Invalid");
					return null;
				}
				sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				sb.append("[30][" + webTypeIndex + "][1] = ");
				sb.append(StringUtils.valueToJSString(GetAttributeNodeValue(baseWebTypeNode)));
				sb.append("; //BASE_WEB_TYPE");
				sb.append(PTUtility.Line_Separator);

				webTypeNode = GetNextObjectNodeByName(webTypeNode, "CUSTOM_WEB_TYPE");
				webTypeIndex++;
			}

			Node hdrBgColorNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "HDR_BGCOLOR", "CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[31] = ");
			sb.append(StringUtils.valueToJSString(hdrBgColorNode == null ? "White"
					: GetAttributeNodeValue(hdrBgColorNode)));
			sb.append("; //HDR_BGCOLOR");
			sb.append(PTUtility.Line_Separator);

			Node hdrTxtColorNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "HDR_TXTCOLOR", "CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[32] = ");
			sb.append(StringUtils.valueToJSString(hdrTxtColorNode == null ? "Black"
					: GetAttributeNodeValue(hdrTxtColorNode)));
			sb.append("; //HDR_TXTCOLOR");
			sb.append(PTUtility.Line_Separator);

			Node mergeLogNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "MERGE_LOG", "CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[33] = ");
			sb.append(StringUtils.valueToJSString(mergeLogNode == null ? null : GetAttributeNodeValue(mergeLogNode)));
			sb.append("; //MERGE_LOG");
			sb.append(PTUtility.Line_Separator);

			// boolean values are written as JS literals, not strings
			Node mergeLogViewNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "MERGE_LOG_VIEW",
					"CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[34] = ");
			sb.append(mergeLogViewNode == null ? "false" : GetAttributeNodeValue(mergeLogViewNode));
			sb.append("; //MERGE_LOG_VIEW");
			sb.append(PTUtility.Line_Separator);

			Node readSecurityNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "READ_SECURITY_ATTRIBUTE",
					"CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[35] = ");
			sb.append(StringUtils.valueToJSString(readSecurityNode == null ? null
					: GetAttributeNodeValue(readSecurityNode)));
			sb.append("; //READ_SECURITY_ATTRIBUTE");
			sb.append(PTUtility.Line_Separator);

			Node relSecModeNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "REL_SEC_MODE", "CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[36] = ");
			sb.append(StringUtils.valueToJSString(relSecModeNode == null ? "NONE"
					: GetAttributeNodeValue(relSecModeNode)));
			sb.append("; //REL_SEC_MODE");
			sb.append(PTUtility.Line_Separator);

			Node packageTemplateNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "PACKAGE_TEMPLATE",
					"CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[37] = ");
			sb.append(StringUtils.valueToJSString(packageTemplateNode == null ? "None"
					: GetAttributeNodeValue(packageTemplateNode)));
			sb.append("; //PACKAGE_TEMPLATE");
			sb.append(PTUtility.Line_Separator);

			Node postGeneralTriggerNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "POST_GENERAL_TRIGGER",
					"CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[38] = ");
			sb.append(StringUtils.valueToJSString(postGeneralTriggerNode == null ? null
					: GetAttributeNodeValue(postGeneralTriggerNode)));
			sb.append("; //POST_GENERAL_TRIGGER");
			sb.append(PTUtility.Line_Separator);

			Node postModifyOnlyNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(),
					"POST_MODIFY_ONLY_GENERAL_TRIGGER", "CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[39] = ");
			sb.append(postModifyOnlyNode == null ? "true" : GetAttributeNodeValue(postModifyOnlyNode));
			sb.append("; //POST_MODIFY_ONLY_GENERAL_TRIGGER");
			sb.append(PTUtility.Line_Separator);

			Node integrationActiveNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "INTEGRATION_ACTIVE",
					"CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[40] = ");
			sb.append(integrationActiveNode == null ? "true" : GetAttributeNodeValue(integrationActiveNode));
			sb.append("; //INTEGRATION_ACTIVE");
			sb.append(PTUtility.Line_Separator);

			Node integrationRoleNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "INTEGRATION_ROLE",
					"CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[41] = ");
			sb.append(StringUtils.valueToJSString(integrationRoleNode == null ? "User"
					: GetAttributeNodeValue(integrationRoleNode)));
			sb.append("; //INTEGRATION_ROLE");
			sb.append(PTUtility.Line_Separator);

			String assignedQuery = getAssignedQuery(crpNode);
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[42] = ");
			sb.append(StringUtils.valueToJSString(assignedQuery));
			sb.append("; //ASSIGNED_QUERY");
			sb.append(PTUtility.Line_Separator);

			Node crTypeAttrNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "CR_TYPE_ATTRIBUTE",
					"CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[43] = ");
			sb.append(StringUtils.valueToJSString(crTypeAttrNode == null ? null : GetAttributeNodeValue(crTypeAttrNode)));
			sb.append("; //CR_TYPE_ATTRIBUTE");
			sb.append(PTUtility.Line_Separator);

			Node dialoglessNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(),
					"DIALOGLESS_TRANSITIONS_USE_SHOW_DIALOG", "CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[44] = ");
			sb.append(StringUtils.valueToJSString(dialoglessNode == null ? null : GetAttributeNodeValue(dialoglessNode)));
			sb.append("; //CR_TYPE_ATTRIBUTE");
			sb.append(PTUtility.Line_Separator);

			Node statePredicatesNode = GetFirstAttributeNodeByName(crpNode.getFirstChild(), "STATE_PREDICATES",
					"CR_PROCESS");
			sb.append("CR_PROCESS_DATA");
			sb.append(".");
			sb.append("CR_PROCESS");
			sb.append("[45] = ");
			sb.append(StringUtils.valueToJSString(statePredicatesNode == null ? ""
					: GetAttributeNodeValue(statePredicatesNode)));
			sb.append("; //STATE_PREDICATES");
			sb.append(PTUtility.Line_Separator);

			return sb.toString();
		} catch (Exception ex) {
			log.error("CR process file could not be parsed", ex);
			e.setGeneralError("CR process file could not be parsed");
			return null;
		}
	}
}
