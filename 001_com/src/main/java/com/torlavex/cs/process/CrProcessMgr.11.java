package com.torlavex.cs.process;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Change Request Process Manager (XML Parser).
 *
 */
public class CrProcessMgr extends XmlMgrBase implements Comparator {

    private static final Logger log = Logger.getLogger(CrProcessMgr.class);

    /**
     * Emits one block of assignments for each ATTRIBUTE element under pNode, addressed as
     * CR_PROCESS_DATA.CR_PROCESS[29][state_num][field_num][n][slot]. For state_num 2 and field_num
     * 5, the first attribute opens with "CR_PROCESS_DATA.CR_PROCESS[29][2][5][0] = new Array();
     * //ATTRIBUTE", and its NAME goes to [29][2][5][0][0]. Returns an empty string when pNode has
     * no children and null on any error; on error, the text built so far is dropped.
     */
    private String GetCRPFieldAttributeData(int state_num,
            int field_num,
            Node pNode,
            String sObjName,
            PTError pError) {
        try {
            String sNodeValue = null;
            String sAttributeName = null;

            StringBuilder buf = new StringBuilder(128);
            // An empty node is not an error. The caller gets "" rather than null, so null stays
            // reserved for failures.
            if (!pNode.hasChildNodes()) {
                return buf.toString();
            }

            Node pAttributeNode = this.GetFirstObjectNodeByName(pNode.getFirstChild(), "ATTRIBUTE", sObjName);
            // iAttributeCount restarts at 0 on every call and rises by one per ATTRIBUTE sibling,
            // giving each attribute its own array slot in document order.
            for (int iAttributeCount = 0; null != pAttributeNode; iAttributeCount++) {
                buf.append("CR_PROCESS_DATA");
                buf.append(".");
                buf.append("CR_PROCESS");
                // The new Array() line has to come before the slot assignments below, since they
                // index into the array it creates.
                buf.append("[" + 29 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "] = new Array(); //");
                buf.append("ATTRIBUTE");
                // Each statement ends with a // comment naming the attribute, and the separator is
                // what ends that comment. Without it, the next assignment would be commented out.
                buf.append(PTUtility.Line_Separator);

                // An ATTRIBUTE with no child nodes aborts the whole field, not just this entry.
                if (!pAttributeNode.hasChildNodes()) {
                    sNodeValue = "ATTRIBUTE" + " is Invalid";
                    log.info(sNodeValue);
                    pError.setGeneralError(sNodeValue);
                    return null;
                } else {
                    // NAME and TYPE are required. Every later slot gets a default when its element
                    // is absent.
                    sAttributeName = "NAME";
                    Node pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    if (null == pInfoNode) {
                        sNodeValue = "ATTRIBUTE" + ":" + sAttributeName + " is Invalid";
                        log.info(sNodeValue);
                        pError.setGeneralError(sNodeValue);
                        return null;
                    }
                    sNodeValue = this.GetAttributeNodeValue(pInfoNode);
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    // Slot numbers are positional and fixed: 0 NAME, 1 TYPE, 2 LABEL, 3 HEIGHT, 4
                    // LENGTH, 5 SORT_ORDER, 6 SPAN_COLUMN, 7 INHERIT_VALUE, 8 DEFAULT_VALUE, 9
                    // CUSTOM_CONTEXT_DATA, 10 EXPANDED. Reordering them changes what each index
                    // holds.
                    buf.append("[" + 29 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][0] = ");
                    buf.append(StringUtils.valueToJSString(sNodeValue));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);

                    sAttributeName = "TYPE";
                    // Each lookup starts again from the attribute's first child rather than from
                    // the previous match.
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    if (null == pInfoNode) {
                        sNodeValue = "ATTRIBUTE" + ":" + sAttributeName + " is Invalid";
                        log.info(sNodeValue);
                        pError.setGeneralError(sNodeValue);
                        return null;
                    }
                    sNodeValue = this.GetAttributeNodeValue(pInfoNode);
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 29 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][1] = ");
                    buf.append(StringUtils.valueToJSString(sNodeValue));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);

                    sAttributeName = "LABEL";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    // LABEL is read with getElementValue, while the other slots use
                    // GetAttributeNodeValue. A missing LABEL passes null to valueToJSString.
                    sNodeValue = (null == pInfoNode) ? null : this.getElementValue(pInfoNode);
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 29 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][2] = ");
                    buf.append(StringUtils.valueToJSString(sNodeValue));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);

                    sAttributeName = "HEIGHT";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    // Defaults are strings, not numbers. A missing HEIGHT writes
                    // valueToJSString("4") and a missing LENGTH writes valueToJSString("40"), the
                    // same path a configured value takes.
                    sNodeValue = (null == pInfoNode) ? "4" : this.GetAttributeNodeValue(pInfoNode);
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 29 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][3] = ");
                    buf.append(StringUtils.valueToJSString(sNodeValue));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);

                    sAttributeName = "LENGTH";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    sNodeValue = (null == pInfoNode) ? "40" : this.GetAttributeNodeValue(pInfoNode);
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 29 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][4] = ");
                    buf.append(StringUtils.valueToJSString(sNodeValue));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);

                    sAttributeName = "SORT_ORDER";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    if (pInfoNode == null) { // ADD default id this attribute was omitted in config file
                        buf.append("CR_PROCESS_DATA");
                        buf.append(".");
                        buf.append("CR_PROCESS");
                        buf.append("[" + 29 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][5] = ");
                        buf.append("-1");
                        buf.append("; //");
                        buf.append(sAttributeName);
                        buf.append(PTUtility.Line_Separator);
                    } else {
                        buf.append("CR_PROCESS_DATA");
                        buf.append(".");
                        buf.append("CR_PROCESS");
                        buf.append("[" + 29 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][5] = ");
                        // SORT_ORDER is written without quoting, so the configured text is emitted
                        // only if Integer.parseInt accepts it. "12" gives 12, while "abc", "", "
                        // 12" or a missing value give -1. The parsed number is discarded and the
                        // original text is written, so "+7" stays "+7".
                        try {
                            Integer.parseInt(this.GetAttributeNodeValue(pInfoNode));
                            buf.append(this.GetAttributeNodeValue(pInfoNode));
                        } catch (Exception ex) {
                            buf.append("-1");
                        }
                        buf.append("; //");
                        buf.append(sAttributeName);
                        buf.append(PTUtility.Line_Separator);
                    }

                    sAttributeName = "SPAN_COLUMN";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    if (pInfoNode == null) { // ADD default id this attribute was omitted in config file
                        buf.append("CR_PROCESS_DATA");
                        buf.append(".");
                        buf.append("CR_PROCESS");
                        buf.append("[" + 29 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][6] = ");
                        buf.append("false");
                        buf.append("; //");
                        buf.append(sAttributeName);
                        buf.append(PTUtility.Line_Separator);
                    } else {
                        buf.append("CR_PROCESS_DATA");
                        buf.append(".");
                        buf.append("CR_PROCESS");
                        buf.append("[" + 29 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][6] = ");
                        // Any value other than "true" in any letter case, such as "yes" or "1",
                        // becomes false. Only the literals true or false reach the output here.
                        if (!this.GetAttributeNodeValue(pInfoNode).equalsIgnoreCase("true")) {
                            buf.append("false");
                        } else {
                            buf.append("true");
                        }
                        buf.append("; //");
                        buf.append(sAttributeName);
                        buf.append(PTUtility.Line_Separator);
                    }

                    sAttributeName = "INHERIT_VALUE";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 29 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][7] = ");
                    // Unlike SPAN_COLUMN, a present INHERIT_VALUE is copied verbatim and unquoted,
                    // so the configured text must already be valid JavaScript such as true or
                    // false. Only the missing case defaults to false.
                    buf.append((pInfoNode == null) ? "false" : this.GetAttributeNodeValue(pInfoNode));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);

                    sAttributeName = "DEFAULT_VALUE";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    // When absent, DEFAULT_VALUE and CUSTOM_CONTEXT_DATA pass null to
                    // valueToJSString instead of a default string.
                    sNodeValue = (null == pInfoNode) ? null : this.GetAttributeNodeValue(pInfoNode);
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 29 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][8] = ");
                    buf.append(StringUtils.valueToJSString(sNodeValue));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);

                    sAttributeName = "CUSTOM_CONTEXT_DATA";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    sNodeValue = (null == pInfoNode) ? null : this.GetAttributeNodeValue(pInfoNode);
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 29 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][9] = ");
                    buf.append(StringUtils.valueToJSString(sNodeValue));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);


                    sAttributeName = "EXPANDED";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 29 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][10] = ");
                    // As with INHERIT_VALUE, a present EXPANDED value is written as given,
                    // unquoted; only a missing one becomes false.
                    buf.append((pInfoNode == null) ? "false" : this.GetAttributeNodeValue(pInfoNode));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);
                }
                // Advances to the next ATTRIBUTE sibling. The loop ends when none remain, so zero
                // attributes yields an empty string.
                pAttributeNode = this.GetNextObjectNodeByName(pAttributeNode, "ATTRIBUTE");
            }

            return buf.toString();
        } catch (Exception ex) {
            log.info("XML File cannot be Parsed");
            pError.setGeneralError("XML File cannot be Parsed");
            return null;
        }
    }

    /**
     * Produces the same layout, defaults and null/empty results as GetCRPFieldAttributeData,
     * except that the first array index is 3 instead of 29. For state_num 0 and field_num 1, the
     * first line is "CR_PROCESS_DATA.CR_PROCESS[3][0][1][0] = new Array(); //ATTRIBUTE". A change
     * to slot order or defaults has to be made in both methods for them to keep producing the same
     * layout.
     */
    private String GetLCFieldAttributeData(int state_num,
            int field_num,
            Node pNode,
            String sObjName,
            PTError pError) {
        try {
            String sNodeValue = null;
            String sAttributeName = null;

            StringBuilder buf = new StringBuilder(128);
            // No children yields "" rather than null, so the caller can tell an empty field from a
            // failure.
            if (!pNode.hasChildNodes()) {
                return buf.toString();
            }

            Node pAttributeNode = this.GetFirstObjectNodeByName(pNode.getFirstChild(), "ATTRIBUTE", sObjName);
            for (int iAttributeCount = 0; null != pAttributeNode; iAttributeCount++) {
                buf.append("CR_PROCESS_DATA");
                buf.append(".");
                buf.append("CR_PROCESS");
                // The array must be created before its slots are assigned below.
                buf.append("[" + 3 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "] = new Array(); //");
                buf.append("ATTRIBUTE");
                // The separator ends the trailing // comment; without it, the following assignment
                // would be commented out.
                buf.append(PTUtility.Line_Separator);

                if (!pAttributeNode.hasChildNodes()) {
                    sNodeValue = "ATTRIBUTE" + " is Invalid";
                    log.info(sNodeValue);
                    pError.setGeneralError(sNodeValue);
                    return null;
                } else {
                    // NAME and TYPE are required; a missing one aborts the field and returns null.
                    sAttributeName = "NAME";
                    Node pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    if (null == pInfoNode) {
                        sNodeValue = "ATTRIBUTE" + ":" + sAttributeName + " is Invalid";
                        log.info(sNodeValue);
                        pError.setGeneralError(sNodeValue);
                        return null;
                    }
                    sNodeValue = this.GetAttributeNodeValue(pInfoNode);
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 3 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][0] = ");
                    buf.append(StringUtils.valueToJSString(sNodeValue));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);

                    sAttributeName = "TYPE";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    if (null == pInfoNode) {
                        sNodeValue = "ATTRIBUTE" + ":" + sAttributeName + " is Invalid";
                        log.info(sNodeValue);
                        pError.setGeneralError(sNodeValue);
                        return null;
                    }
                    sNodeValue = this.GetAttributeNodeValue(pInfoNode);
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 3 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][1] = ");
                    buf.append(StringUtils.valueToJSString(sNodeValue));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);

                    sAttributeName = "LABEL";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    // LABEL uses getElementValue, unlike the attribute-value reads around it.
                    sNodeValue = (null == pInfoNode) ? null : this.getElementValue(pInfoNode);
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 3 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][2] = ");
                    buf.append(StringUtils.valueToJSString(sNodeValue));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);

                    sAttributeName = "HEIGHT";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    // The missing HEIGHT and LENGTH defaults, "4" and "40", go through
                    // valueToJSString just like configured values.
                    sNodeValue = (null == pInfoNode) ? "4" : this.GetAttributeNodeValue(pInfoNode);
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 3 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][3] = ");
                    buf.append(StringUtils.valueToJSString(sNodeValue));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);

                    sAttributeName = "LENGTH";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    sNodeValue = (null == pInfoNode) ? "40" : this.GetAttributeNodeValue(pInfoNode);
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 3 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][4] = ");
                    buf.append(StringUtils.valueToJSString(sNodeValue));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);

                    sAttributeName = "SORT_ORDER";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    if (pInfoNode == null) { // ADD default id this attribute was omitted in config file
                        buf.append("CR_PROCESS_DATA");
                        buf.append(".");
                        buf.append("CR_PROCESS");
                        buf.append("[" + 3 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][5] = ");
                        buf.append("-1");
                        buf.append("; //");
                        buf.append(sAttributeName);
                        buf.append(PTUtility.Line_Separator);
                    } else {
                        buf.append("CR_PROCESS_DATA");
                        buf.append(".");
                        buf.append("CR_PROCESS");
                        buf.append("[" + 3 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][5] = ");
                        // The value is written unquoted only if Integer.parseInt accepts it, so
                        // "12" stays 12, while "abc", "" or a missing value become -1.
                        try {
                            Integer.parseInt(this.GetAttributeNodeValue(pInfoNode));
                            buf.append(this.GetAttributeNodeValue(pInfoNode));
                        } catch (Exception ex) {
                            buf.append("-1");
                        }
                        buf.append("; //");
                        buf.append(sAttributeName);
                        buf.append(PTUtility.Line_Separator);
                    }

                    sAttributeName = "SPAN_COLUMN";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    if (pInfoNode == null) { // ADD default id this attribute was omitted in config file
                        buf.append("CR_PROCESS_DATA");
                        buf.append(".");
                        buf.append("CR_PROCESS");
                        buf.append("[" + 3 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][6] = ");
                        buf.append("false");
                        buf.append("; //");
                        buf.append(sAttributeName);
                        buf.append(PTUtility.Line_Separator);
                    } else {
                        buf.append("CR_PROCESS_DATA");
                        buf.append(".");
                        buf.append("CR_PROCESS");
                        buf.append("[" + 3 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][6] = ");
                        // Only "true" in any letter case yields true; every other value yields
                        // false.
                        if (!this.GetAttributeNodeValue(pInfoNode).equalsIgnoreCase("true")) {
                            buf.append("false");
                        } else {
                            buf.append("true");
                        }
                        buf.append("; //");
                        buf.append(sAttributeName);
                        buf.append(PTUtility.Line_Separator);
                    }

                    sAttributeName = "INHERIT_VALUE";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 3 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][7] = ");
                    // A present INHERIT_VALUE, and likewise EXPANDED below, is written verbatim
                    // and unquoted. It must already be JavaScript text.
                    buf.append((pInfoNode == null) ? "false" : this.GetAttributeNodeValue(pInfoNode));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);

                    sAttributeName = "DEFAULT_VALUE";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    sNodeValue = (null == pInfoNode) ? null : this.GetAttributeNodeValue(pInfoNode);
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 3 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][8] = ");
                    buf.append(StringUtils.valueToJSString(sNodeValue));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);

                    sAttributeName = "CUSTOM_CONTEXT_DATA";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    sNodeValue = (null == pInfoNode) ? null : this.GetAttributeNodeValue(pInfoNode);
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 3 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][9] = ");
                    buf.append(StringUtils.valueToJSString(sNodeValue));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);


                    sAttributeName = "EXPANDED";
                    pInfoNode = this.GetFirstAttributeNodeByName(pAttributeNode.getFirstChild(), sAttributeName, "ATTRIBUTE");
                    buf.append("CR_PROCESS_DATA");
                    buf.append(".");
                    buf.append("CR_PROCESS");
                    buf.append("[" + 3 + "][" + state_num + "][" + field_num + "][" + iAttributeCount + "][10] = ");
                    buf.append((pInfoNode == null) ? "false" : this.GetAttributeNodeValue(pInfoNode));
                    buf.append("; //");
                    buf.append(sAttributeName);
                    buf.append(PTUtility.Line_Separator);
                }
                pAttributeNode = this.GetNextObjectNodeByName(pAttributeNode, "ATTRIBUTE");
            }

            return buf.toString();
        } catch (Exception ex) {
            log.info("XML File cannot be Parsed");
            pError.setGeneralError("XML File cannot be Parsed");
            return null;
        }
    }
}
