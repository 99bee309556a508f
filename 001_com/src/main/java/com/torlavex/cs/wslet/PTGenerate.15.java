package com.torlavex.cs.wslet;
import com.torlavex.cs.process.CrProcessMgr;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import java.util.Comparator;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Form generator wslet that turns lifecycle and transition attribute definitions into HTML form
 * rows.
 */
public class PTGenerate extends Wslet implements Comparator {

    // Context values for form generation, looked up by key
    private Hashtable ContextData;

    // Logger for this class
    static final Logger log = Logger.getLogger(PTGenerate.class);

    /**
     * Builds the form HTML for one lifecycle transition. Attributes are grouped by rank index 0 to
     * 20, and within each group they keep the order returned by getNodes. The boolean and the 1
     * passed to each builder are the same for every control. Errors are logged with the lifecycle
     * and transition names before being rethrown.
     */
    private String genTypeForm(String lifecycleName, String transitionName,
            PTError oErrors, String rank0, String rank1, String rank2,
            String rank14, String rank15, String rank3, String rank4,
            String rank5, String rank10, String rank6, String rank9,
            String rank7, String rank8, String rank11, String rank12,
            String rank16, String rank17, String rank18, String rank19,
            String rank20, String rank21, String rank13) throws Exception {
        // Presence of SHOW_ONLY alone turns show-only mode on, whatever its value.
        boolean isShowOnlyMode = getLocalParam("SHOW_ONLY") != null;
        // newMode is 1 when SUBMIT_ONLY or COPY_ONLY is present, otherwise 0. Only presence
        // matters; the parameter value is never read.
        int newMode = getLocalParam("SUBMIT_ONLY") == null ? (getLocalParam("COPY_ONLY") == null ? 0 : 1) : 1;

        Node[] oReqAttributes = null;
        Node[] oROAttributes = null;
        Node[] oOptAttributes = null;
        Node[] oSortedOrder = null;
        Node oLifecycleNode = null;
        Node oTransitionNode = null;

        String strLable = null;
        String strName = null;
        String strType = null;
        String strLength = null;
        // ContextData must be populated before this runs. Role name and package template are read
        // once and shared by every control.
        String strRoleName = (String) ContextData.get("ROLE_NAME");
        String strWebType = null;
        String strPackageTemplate = (String) ContextData.get("PACKAGE_TEMPLATE");
        String strHeight = "";
        String strCustomData = null;
        String rankValue = null;

        StringBuilder formHTML;
        String MODE;
        CrProcessMgr crpXML;
        Document inputDoc;

        try {
            formHTML = new StringBuilder("");
            // MODE may be null when SUBMIT_FORM is absent. It is passed unchanged to every control
            // builder.
            MODE = (String) getLocalParam("SUBMIT_FORM");

            // CRP_XML, NODE, DOCUMENT and LIFECYCLE are read from ContextData. A null NODE selects
            // the document-wide branch below.
            crpXML = (CrProcessMgr) ContextData.get("CRP_XML");
            oTransitionNode = (Node) ContextData.get("NODE");
            inputDoc = (Document) ContextData.get("DOCUMENT");
            oLifecycleNode = (Node) ContextData.get("LIFECYCLE");
            if (oTransitionNode != null) {
                String strRequireDialog = crpXML.getNodeAttribute(oTransitionNode,
                        "REQUIRE_DIALOG", "TRANSITION");

                // Required and optional attributes are fetched only when the transition requires a
                // dialog or show-only mode is on. Otherwise both lists stay empty, while read-only
                // attributes are always fetched on this branch.
                if (isShowOnlyMode || strRequireDialog.equals("true")) {
                    oReqAttributes = crpXML.GetReqAttributes(inputDoc,
                            oLifecycleNode, oTransitionNode, isShowOnlyMode,
                            strRoleName);
                    oOptAttributes = crpXML.GetOptAttributes(inputDoc,
                            oLifecycleNode, oTransitionNode, isShowOnlyMode,
                            strRoleName);
                }
                // Null or empty results are replaced with empty arrays, so the required and
                // optional lists passed on from this branch are never null.
                if (oReqAttributes == null || oReqAttributes.length == 0) {
                    oReqAttributes = new Node[] {};
                }
                if (oOptAttributes == null || oOptAttributes.length == 0) {
                    oOptAttributes = new Node[] {};
                }
                oROAttributes = crpXML.GetROAttributes(inputDoc, oLifecycleNode,
                        oTransitionNode, isShowOnlyMode, strRoleName);
            } else {
                oReqAttributes = GetReqAttributes(crpXML, inputDoc, strRoleName);
                oOptAttributes = GetOptAttributes(crpXML, inputDoc, strRoleName);
                oROAttributes = GetROAttributes(crpXML, inputDoc, strRoleName);
            }

            // Sorting runs inside the try, so a failure here is logged with the lifecycle and
            // transition before it propagates.
            oSortedOrder = SortTheAttributes(crpXML, oReqAttributes,
                    oOptAttributes, oROAttributes);
        } catch (Exception exp) {
            log.info("Lifecycle: " + lifecycleName + " Transition: "
                    + transitionName);
            log.info("genTypeForm(): Get Transition Values: " + exp.getMessage());
            throw exp;
        }

        // Index runs 0 through 20, and each index reads the rank argument with the same number.
        // The parameter list is not in numeric order (rank14 and rank15 come before rank3), so the
        // switch maps by name, not by position.
        for (int nIndex = 0; nIndex < 21; nIndex++) {
            switch (nIndex) {
            case 0:
                rankValue = rank0;
                break;
            case 1:
                rankValue = rank1;
                break;
            case 2:
                rankValue = rank2;
                break;
            case 3:
                rankValue = rank3;
                break;
            case 4:
                rankValue = rank4;
                break;
            case 5:
                rankValue = rank5;
                break;
            case 6:
                rankValue = rank6;
                break;
            case 7:
                rankValue = rank7;
                break;
            case 8:
                rankValue = rank8;
                break;
            case 9:
                rankValue = rank9;
                break;
            case 10:
                rankValue = rank10;
                break;
            case 11:
                rankValue = rank11;
                break;
            case 12:
                rankValue = rank12;
                break;
            case 13:
                rankValue = rank13;
                break;
            case 14:
                rankValue = rank14;
                break;
            case 15:
                rankValue = rank15;
                break;
            case 16:
                rankValue = rank16;
                break;
            case 17:
                rankValue = rank17;
                break;
            case 18:
                rankValue = rank18;
                break;
            case 19:
                rankValue = rank19;
                break;
            case 20:
                rankValue = rank20;
                break;
            case 21:
                rankValue = rank21;
                break;
            }
            // A null rank skips that index entirely. An empty rank counts as rank 1. For example,
            // "" becomes "1" and then 1.0f, while "2.5" becomes 2.5f.
            if (rankValue != null) {
                if (rankValue.length() == 0)
                    rankValue = "1";

                // Float.parseFloat throws NumberFormatException on a non-numeric rank. That
                // exception is outside the per-attribute try, so nothing logs it here, and it ends
                // the whole method with no form returned.
                Node[] oAttributeList = getNodes(crpXML, oSortedOrder,
                        nIndex, Float.parseFloat(rankValue));
                if (oAttributeList != null) {
                    int attrCount = oAttributeList.length;
                    for (int attrIndex = 0; attrIndex < attrCount; attrIndex++) {
                        try {
                            try {
                                strName = crpXML.getNodeAttribute(
                                        oAttributeList[attrIndex], "NAME",
                                        "ATTRIBUTE");
                                strType = crpXML.getNodeAttribute(
                                        oAttributeList[attrIndex], "TYPE",
                                        "ATTRIBUTE");
                                // The control switch below keys on the base web type derived from
                                // TYPE, not on TYPE itself.
                                strWebType = crpXML.getBaseWebType(strType);
                                strLable = crpXML.getNodeAttribute(
                                        oAttributeList[attrIndex], "LABEL",
                                        "ATTRIBUTE");
                                strLable = GetLabelAttr(strName, strLable);
                                strCustomData = crpXML.getNodeAttribute(
                                        oAttributeList[attrIndex],
                                        "CUSTOM_CONTEXT_DATA",
                                        "ATTRIBUTE");
                            } catch (Exception e) {
                                // Skip nodes whose attributes cannot be read
                                log.info("SortedOrder: Found null Node: "
                                        + e.getMessage());
                                continue;
                            }

                            if (PTUtility.isPseudoAttribute(strName)) {
                                // Section begin and end markers produce no output here. Every
                                // other pseudo-attribute renders through
                                // genPseudoAttributeContent.
                                if ((!strName.equals("{BEGIN_SECTION}")) && (!strName.equals("{END_SECTION}"))) {
                                    formHTML.append(genPseudoAttributeContent(strName,
                                            true, 1, oAttributeList[attrIndex]));
                                }
                            } else {
                                // Control type codes as returned by PTUtility.getControlType
                                switch (PTUtility.getControlType(strWebType)) {
                                // Each control reads only the extra node attributes (LENGTH,
                                // HEIGHT) it passes on. Controls with no size are built from name,
                                // label and type alone.
                                case 6:
                                    strLength = crpXML.getNodeAttribute(
                                            oAttributeList[attrIndex], "LENGTH",
                                            "ATTRIBUTE");
                                    formHTML.append(getString(strName,
                                            strLength, MODE, true,
                                            1, strLable,
                                            strType, strPackageTemplate, strCustomData));
                                    break;
                                case 7:
                                    formHTML.append(getToggle(strName, MODE,
                                            true, 1,
                                            strLable, strType, strPackageTemplate, strCustomData));
                                    break;
                                // The listbox builder gets all three attribute lists and the error
                                // holder, not just the current attribute.
                                case 11:
                                    formHTML.append(getListbox(crpXML,
                                            inputDoc, strName, MODE,
                                            oReqAttributes, oOptAttributes,
                                            oROAttributes, oErrors, true,
                                            1, strLable,
                                            strType, strPackageTemplate, strCustomData));
                                    break;
                                case 12:
                                    strLength = crpXML.getNodeAttribute(
                                            oAttributeList[attrIndex], "LENGTH",
                                            "ATTRIBUTE");
                                    strHeight = crpXML.getNodeAttribute(
                                            oAttributeList[attrIndex], "HEIGHT",
                                            "ATTRIBUTE");
                                    formHTML.append(getText(strName, strLength,
                                            strHeight, MODE, true, true, 1, strLable,
                                            strType, strPackageTemplate, strCustomData));
                                    break;
                                case 71:
                                    formHTML.append(getValueListbox(strName, MODE,
                                            true, 1, strLable, strType,
                                            strPackageTemplate, strCustomData));
                                    break;
                                case 122:
                                    strLength = crpXML.getNodeAttribute(
                                            oAttributeList[attrIndex], "LENGTH",
                                            "ATTRIBUTE");
                                    formHTML.append(getDate(strName, strLength,
                                            MODE, true, 1,
                                            strLable, strType, strPackageTemplate, strCustomData));
                                    break;
                                case 157:
                                    formHTML.append(getReadOnly(strName, true,
                                            1, strLable, strType, strPackageTemplate, strCustomData));
                                    break;
                                case 172:
                                    strLength = crpXML.getNodeAttribute(
                                            oAttributeList[attrIndex], "LENGTH",
                                            "ATTRIBUTE");

                                    formHTML.append(getUser(strName, strLength,
                                            MODE, true, 1,
                                            strLable, strType, strPackageTemplate, strCustomData));
                                    break;
                                case 173:
                                    strLength = crpXML.getNodeAttribute(
                                            oAttributeList[attrIndex], "LENGTH",
                                            "ATTRIBUTE");
                                    formHTML.append(getNumber(strName,
                                            strLength, MODE, true,
                                            1, strLable,
                                            strType, strPackageTemplate, strCustomData,
                                            getDBTypeAttribute(inputDoc, crpXML, strName)));
                                    break;
                                case 199:
                                    // Relations cannot be set in submit or copy mode
                                    if (newMode != 0) {
                                        log.info("Lifecycle: " + lifecycleName
                                                + " Transition: "
                                                + transitionName);
                                        log.info("genTypeForm(): Attribute: "
                                                + strName + ": " + "is not a valid choice");
                                        break;
                                    }
                                    formHTML
                                            .append(getRelation(
                                                    strName,
                                                    MODE,
                                                    getAllRelationSubmits(
                                                            strName, crpXML, inputDoc),
                                                    isChild(strName, crpXML, inputDoc),
                                                    true,
                                                    1,
                                                    strLable, strType, strPackageTemplate, strCustomData));
                                    break;
                                case 201:
                                    formHTML.append(getHidden(strName, MODE,
                                            true, 1,
                                            strLable, strType, strPackageTemplate, strCustomData));
                                    break;
                                case 285:
                                    formHTML.append(getESignature(strName, MODE,
                                            true, 1,
                                            strLable, strType, strPackageTemplate, strCustomData));
                                    break;
                                case 296:
                                    formHTML.append(getSubscription(strName,
                                            MODE, true, 1,
                                            strLable, strType, strPackageTemplate, strCustomData));
                                    break;
                                case 306:
                                    formHTML.append(getLog(strName, true,
                                            1, strLable, strType, strPackageTemplate, strCustomData));
                                    break;
                                case 336:
                                    strLength = crpXML.getNodeAttribute(
                                            oAttributeList[attrIndex], "LENGTH",
                                            "ATTRIBUTE");
                                    strHeight = crpXML.getNodeAttribute(
                                            oAttributeList[attrIndex], "HEIGHT",
                                            "ATTRIBUTE");
                                    formHTML.append(getText(strName, strLength,
                                            strHeight, MODE, true, true, 1,
                                            strLable, strType, strPackageTemplate, strCustomData));
                                    break;
                                case 352:
                                    strLength = crpXML.getNodeAttribute(
                                            oAttributeList[attrIndex], "LENGTH",
                                            "ATTRIBUTE");
                                    strHeight = crpXML.getNodeAttribute(
                                            oAttributeList[attrIndex], "HEIGHT",
                                            "ATTRIBUTE");
                                    formHTML.append(getExtendedText(strName,
                                            strLength, strHeight, MODE, true,
                                            true, 1,
                                            strLable, strType, strPackageTemplate, strCustomData));
                                    break;
                                case 355:
                                    strLength = crpXML.getNodeAttribute(
                                            oSortedOrder[attrIndex], "LENGTH",
                                            "ATTRIBUTE");
                                    strHeight = crpXML.getNodeAttribute(
                                            oSortedOrder[attrIndex], "HEIGHT",
                                            "ATTRIBUTE");
                                    formHTML.append(getPageNavigate(strName,
                                            strLength, strHeight, MODE,
                                            true, false,
                                            1, strLable, strType,
                                            strPackageTemplate, strCustomData));
                                    // After the page navigation control, links generated from the
                                    // whole sorted attribute list are appended.
                                    formHTML.append(genLinks(oSortedOrder,
                                            crpXML));
                                    break;
                                case 356:
                                    strLength = crpXML.getNodeAttribute(
                                            oSortedOrder[attrIndex], "LENGTH",
                                            "ATTRIBUTE");
                                    strHeight = crpXML.getNodeAttribute(
                                            oSortedOrder[attrIndex], "HEIGHT",
                                            "ATTRIBUTE");
                                    formHTML.append(getStartSec(strName,
                                            strLength, strHeight, MODE, true,
                                            true, 1,
                                            strLable, strType, strPackageTemplate, strCustomData));
                                    break;
                                case 357:
                                    strLength = crpXML.getNodeAttribute(
                                            oSortedOrder[attrIndex], "LENGTH",
                                            "ATTRIBUTE");
                                    strHeight = crpXML.getNodeAttribute(
                                            oSortedOrder[attrIndex], "HEIGHT",
                                            "ATTRIBUTE");
                                    formHTML.append(getEndSec(strName,
                                            strLength, strHeight, MODE, true,
                                            true, 1,
                                            strLable, strType, strPackageTemplate, strCustomData));
                                    break;
                                case 358:
                                    strLength = crpXML.getNodeAttribute(
                                            oSortedOrder[attrIndex], "LENGTH",
                                            "ATTRIBUTE");
                                    strHeight = crpXML.getNodeAttribute(
                                            oSortedOrder[attrIndex], "HEIGHT",
                                            "ATTRIBUTE");
                                    formHTML.append(getVisualStatus(strName,
                                            strLength, strHeight, MODE, true,
                                            true, 1,
                                            strLable, strType, strPackageTemplate, strCustomData));
                                    break;
                                case 359:
                                    strLength = crpXML.getNodeAttribute(
                                            oSortedOrder[attrIndex], "LENGTH",
                                            "ATTRIBUTE");
                                    strHeight = crpXML.getNodeAttribute(
                                            oSortedOrder[attrIndex], "HEIGHT",
                                            "ATTRIBUTE");
                                    formHTML.append(getProgressBar(strName,
                                            strLength, strHeight, MODE, true,
                                            true, 1,
                                            strLable, strType, strPackageTemplate, strCustomData));
                                    break;
                                case 361:
                                    strLength = crpXML.getNodeAttribute(
                                            oSortedOrder[attrIndex], "LENGTH",
                                            "ATTRIBUTE");
                                    strHeight = crpXML.getNodeAttribute(
                                            oSortedOrder[attrIndex], "HEIGHT",
                                            "ATTRIBUTE");
                                    formHTML.append(getOSLCLink(strName,
                                            strLength, strHeight, MODE,
                                            true, true,
                                            1, strLable, strType,
                                            strPackageTemplate, strCustomData));
                                    break;
                                // An unrecognised control type still emits a full two-column row,
                                // so the table structure stays intact.
                                default:
                                    formHTML.append("<TR>"
                                            + PTUtility.Line_Separator);
                                    formHTML.append("  <TD COLSPAN=2>"
                                            + "Unknown Control Type"
                                            + "</TD>" + PTUtility.Line_Separator);
                                    formHTML.append("</TR>"
                                            + PTUtility.Line_Separator);
                                    break;
                                }
                            }
                        } catch (Exception exp) {
                            log.info("Lifecycle: " + lifecycleName + " Transition: "
                                    + transitionName);
                            log.info("genTypeForm(): Attribute: " + strName + ": "
                                    + exp.getMessage());
                            throw exp;
                        }
                    }
                }
            }
        }

        // Returns an empty string when no rank is set or no attributes match.
        return formHTML.toString();
    }
}
