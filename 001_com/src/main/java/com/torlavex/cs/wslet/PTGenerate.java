package com.torlavex.cs.wslet;

import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.process.CrProcessMgr;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Wslet that generates page text for one control type from the GENTEXT_DATA context: JS variables,
 * HTML comment lines and nested wslet tags. It is also a Comparator that orders ATTRIBUTE nodes by
 * SORT_ORDER.
 */
public class PTGenerate extends Wslet implements Comparator
{
    static final Logger log = Logger.getLogger(PTGenerate.class);

    /**
     * Reloaded from GENTEXT_DATA on every doRun, and null when that is missing or empty.
     */
    private Hashtable ContextData = null;
    private CrProcessMgr crProcess = null;

    public static final String        ATTR_CONTROLS_DIR = "attr_controls/";

    /**
     * These ids start at 10000, clear of the literal control types 141 to 360 matched in doRun.
     */
    public static final int id_GEN_TRANSMODIFY_BYPASS = 10000;
    public static final int id_GEN_TRANSMODIFY_FUNCTION = 10001;
    public static final int id_LIFECYCLE_DRA_DATA = 10002;
    public static final int id_LIFECYCLE_IN_ACTION = 10003;

    private int sectionCount = 0;

    /**
     * Matched in any letter case against the column count params.
     */
    private static final String AUTO = "auto";

    /**
     * Sort function that compares the sort order field of Nodes.
     *   This assumes that both Nodes passed in are of the
     *     type <ATTRIBUTE>.
     *   Sort (ascending) by:  SORT_ORDER (Attribute value of Node).
     */
    public int compare(Object oNode1, Object oNode2)
    {
        int order1 = 0;
        int order2 = 0;

        try
        {
            String strAttribute = crProcess.getNodeAttribute((Node)oNode1, "SORT_ORDER", "ATTRIBUTE");
            order1 = Integer.parseInt(strAttribute);
        }
        catch (Exception e)
        {
            // A missing or non-numeric SORT_ORDER, or any failure reading it, ranks as -1. Such
            // nodes tie with each other and sort before every node with order 0 or more.
            order1 = -1;
        }

        try
        {
            String strAttribute = crProcess.getNodeAttribute((Node)oNode2, "SORT_ORDER", "ATTRIBUTE");
            order2 = Integer.parseInt(strAttribute);
        }
        catch (Exception e)
        {
            order2 = -1;
        }

        if (order1 == order2)
            return 0;
        else if (order1 > order2)
            return 1;
        else if (order1 < order2)
            return -1;

        // Not reached, since two ints are always equal, greater or less.
        return -1;
    }

    /**
     * Always false, so this comparator is never reported equal to another one, itself included.
     */
    public boolean equals(Object e)
    {
        return false;
    }

    /**
     * A constant is consistent with equals, which never reports a match.
     */
    public int hashCode()
    {
        return 0;
    }


    public PTGenerate()
    {
        ContextData = null;
        crProcess = null;
    }

    /**
     * Returns the generated text for getControlType(). Returns null when PT_ERROR is missing or
     * fatal, when GENTEXT_DATA is missing or empty, or when generation fails.
     */
    protected String doRun()
    {
        StringBuilder doRunResult = new StringBuilder("");

        // With no PT_ERROR object there is nowhere to record failures, so nothing is generated. An
        // error already marked fatal also stops generation.
        PTError err = (PTError)getGlobalParam("PT_ERROR");
        if (err == null) {
            return null;
        }

        if (err.isFatalError()) {
            return null;
        }

        // An empty GENTEXT_DATA is treated the same as a missing one.
        ContextData = (Hashtable)getGlobalParam("GENTEXT_DATA");
        if (ContextData == null || ContextData.size() == 0)
            ContextData = null;

        if (ContextData == null)
            return null;

        // Each case catches its own failure, records it in err under the control's name, and sets
        // a general error. It then returns null rather than partial text.
        switch (getControlType())
        {
            case 143: // GEN_SECURITY_DATA
                try
                {
                    doRunResult.append(genSecurityData());
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_SECURITY_DATA: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;

            case 144: // GEN_ONLOAD_DATA
                try
                {
                    doRunResult.append(genOnloadData());
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_ONLOAD_DATA: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;

            case 169: // GEN_MODIFY_FUNCTION
                try
                {
                    doRunResult.append(genModifyFunction());
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_MODIFY_FUNCTION: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;

            case 158: // GEN_TRANSITION_LABEL
            case 167: // GEN_SUBMIT_LABEL
            case 168: // GEN_MODIFY_LABEL
                try
                {
                    CrProcessMgr crp = (CrProcessMgr)ContextData.get("CRP_XML");
                    Node transition  = (Node)ContextData.get("NODE");

                    // No transition node means the default CR show page, labelled from the
                    // "defaultCrShow" resource.
                    String label = (transition != null) ?
                        crp.getNodeAttribute(transition, "LABEL", "TRANSITION") :
                        PTUtility.getSystemData().getResourceString("defaultCrShow");

                    // With SET_MODIFY_DATA the label goes out as a JS assignment. Without it the
                    // label goes out as bare text with no escaping.
                    if (getLocalParam("SET_MODIFY_DATA") != null)
                    {
                        // The label is written inside a single-quoted JS string, so quotes get a
                        // backslash. The source text "\\\\'" is the regex replacement for a
                        // literal backslash plus quote, e.g. O'Brien becomes O\'Brien.
                        if (label.contains("'"))    // escape single-quotes with a '\'
                            label = label.replaceAll("'", "\\\\'");

                        if (label.contains("\""))    // escape double-quotes with a '\'
                            label = label.replaceAll("\"", "\\\\\"");

                        doRunResult.append("var Transition_Label = '" + label + "';" +
                                           PTUtility.Line_Separator);
                    }
                    else
                    {
                         doRunResult.append(label);
                    }

                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_TRANSITION/SUBMIT/MODIFY_LABEL: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;

            case 159: // GEN_FROM_STATE
                try
                {
                    CrProcessMgr crp = (CrProcessMgr)ContextData.get("CRP_XML");
                    Node transition  = (Node)ContextData.get("NODE");
                    Node lifecycle = (Node)ContextData.get("LIFECYCLE");


                    // Generate code resets the javascript global variables
                    //   that hold what From State and From Lifecycle we are in.
                    if (transition != null) {
                        doRunResult.append("var Transition_From_State     = '" +
                                           crp.getNodeAttribute(transition, "FROM_STATE", "TRANSITION") + "';" +
                                           PTUtility.Line_Separator);
                        if (lifecycle != null) {
                            doRunResult.append("var Transition_From_Lifecycle = '" +
                                               crp.getNodeAttribute(lifecycle, "NAME", "LIFE_CYCLE") + "';" +
                                               PTUtility.Line_Separator);
                        } else {
                            doRunResult.append("var Transition_From_Lifecycle = '" + "" + "';" +
                                               PTUtility.Line_Separator);
                        }
                    } else {
                        // Without a transition, the state is the literal 'DefaultCRShow' and the
                        // lifecycle is empty. A transition without a lifecycle also gets an empty
                        // lifecycle name.
                        doRunResult.append("var Transition_From_State     = 'DefaultCRShow';" +
                                           PTUtility.Line_Separator);
                        doRunResult.append("var Transition_From_Lifecycle = '" + "" + "';" +
                                           PTUtility.Line_Separator);
                    }
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_FROM_STATE: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;

            case 160: // GEN_TO_STATE
                try
                {
                    CrProcessMgr crp = (CrProcessMgr)ContextData.get("CRP_XML");
                    Node transition  = (Node)ContextData.get("NODE");
                    Node lifecycle = (Node)ContextData.get("LIFECYCLE");


                    // Generate code resets the javascript global variables
                    //   that hold what To State and To Lifecycle we are in.
                    if (transition != null) {
                        doRunResult.append("var Transition_To_State     = '" +
                                           crp.getNodeAttribute(transition, "TO_STATE", "TRANSITION") + "';" +
                                           PTUtility.Line_Separator);
                        if (lifecycle != null) {
                            doRunResult.append("var Transition_To_Lifecycle = '" +
                                               crp.getNodeAttribute(lifecycle, "NAME", "LIFE_CYCLE") + "';" +
                                               PTUtility.Line_Separator);
                        } else {
                            doRunResult.append("var Transition_To_Lifecycle = '" + "" + "';" +
                                               PTUtility.Line_Separator);
                        }
                    } else {
                        // Same defaults as for the from-state: 'DefaultCRShow' and an empty
                        // lifecycle.
                        doRunResult.append("var Transition_To_State     = 'DefaultCRShow';" +
                                           PTUtility.Line_Separator);
                        doRunResult.append("var Transition_To_Lifecycle = '" + "" + "';" +
                                           PTUtility.Line_Separator);
                    }
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_TO_STATE: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;

            case 264: // GEN_HDR_BGCOLOR
                try
                {
                    CrProcessMgr crp      = (CrProcessMgr)ContextData.get("CRP_XML");
                    Document process      = (Document)ContextData.get("DOCUMENT");
                    Node lifecycle        = (Node)ContextData.get("LIFECYCLE");
                    // CR_PROCESS is searched for from the document's first child. When it is not
                    // found, the process colours are empty.
                    Node cr_process       = XmlMgrBase.GetFirstObjectNodeByName(process.getFirstChild(), "CR_PROCESS", "SKIP");

                    String strBGColor = lifecycle != null ?
                        crp.getNodeAttribute(lifecycle, "HDR_BGCOLOR", "LIFE_CYCLE") : "";
                    String strCrBGColor = cr_process != null ?
                        crp.getNodeAttribute(cr_process, "HDR_BGCOLOR", "CR_PROCESS") :
                            "";

                    Node transition = (Node)ContextData.get("NODE");
                    if (transition != null) {
                        String frstate = crp.getNodeAttribute (transition, "FROM_STATE", "TRANSITION");
                        // A COPY transition lands in another lifecycle, so its colour comes from
                        // the lifecycle that holds TO_STATE rather than the current one. The first
                        // lifecycle in getLifeCycles order that has that state wins. If none has
                        // it, the colour is empty and the CR_PROCESS colour is used.
                        if (frstate.equals("COPY")) {
                            String tostate = crp.getNodeAttribute (transition, "TO_STATE", "TRANSITION");

                            // Use the lifecycle that holds the target state
                            Node [] lcArray = crp.getLifeCycles(process);
                            Node lifecycleTo = null;
                            for (Node lc : lcArray) {
                                Node st = crp.getState(process, tostate, crp.getNodeAttribute (lc, "NAME", "LIFE_CYCLE"));
                                if (st != null) {
                                    lifecycleTo = lc;
                                    break;
                                }
                            }
                            strBGColor = lifecycleTo != null ?
                                crp.getNodeAttribute(lifecycleTo, "HDR_BGCOLOR", "LIFE_CYCLE") : "";
                        }
                    }

                    if (getLocalParam("SET_MODIFY_DATA") != null) {
                        // An empty lifecycle colour falls back to the CR_PROCESS colour. That
                        // colour is itself empty when no CR_PROCESS node is found.
                        if (strBGColor.equals("")) {
                            doRunResult.append("var HdrBGColor = '" + strCrBGColor +  "';" + PTUtility.Line_Separator);
                        } else {
                            doRunResult.append("var HdrBGColor = '" + strBGColor +  "';" + PTUtility.Line_Separator);
                        }
                    } else {
                        if (strBGColor.equals("")) {
                            doRunResult.append(strCrBGColor);
                        } else {
                            doRunResult.append(strBGColor);
                        }
                    }

                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_HDR_BGCOLOR: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;
            case 265: // GEN_HDR_TXTCOLOR
                try
                {
                    CrProcessMgr crp      = (CrProcessMgr)ContextData.get("CRP_XML");
                    Document process      = (Document)ContextData.get("DOCUMENT");
                    Node cr_process       = XmlMgrBase.GetFirstObjectNodeByName(process.getFirstChild(), "CR_PROCESS", "SKIP");
                    String strCrTxtColor =
                        cr_process != null ?
                            crp.getNodeAttribute(cr_process, "HDR_TXTCOLOR", "CR_PROCESS") : "";

                    Node lifecycle        = (Node)ContextData.get("LIFECYCLE");
                    String strTxtColor    =
                        lifecycle != null ?
                            crp.getNodeAttribute(lifecycle, "HDR_TXTCOLOR", "LIFE_CYCLE") : "";

                    if (getLocalParam("SET_MODIFY_DATA") != null) {
                        // The lifecycle text colour wins, and an empty one falls back to the
                        // CR_PROCESS colour. Unlike the background colour, COPY transitions get no
                        // target-lifecycle lookup here.
                        if (strTxtColor.equals("")) {
                            doRunResult.append("var HdrTxtColor = '" + strCrTxtColor +  "';" + PTUtility.Line_Separator);
                        } else {
                            doRunResult.append("var HdrTxtColor = '" + strTxtColor +  "';" + PTUtility.Line_Separator);
                        }
                    } else {
                        if (strTxtColor.equals("")) {
                            doRunResult.append(strCrTxtColor);
                        } else {
                            doRunResult.append(strTxtColor);
                        }
                    }

                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_HDR_TXTCOLOR: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;

            case 183: // GEN_QUERY_NAME
                try
                {
                    // A missing PACKAGE_NAME appends the text "null".
                    doRunResult.append((String)ContextData.get("PACKAGE_NAME"));
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_QUERY_NAME: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;

            case 181: // GEN_QUERY_FUNCTION
                try
                {
                    doRunResult.append(genQueryFunction());
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_QUERY_FUNCTION: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;

            case 165: // GEN_TRANSITION_FUNCTION
                try
                {
                    doRunResult.append(genTransitionFunction());
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_TRANSITION_FUNCTION: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;

            case 145: // GEN_SUBMIT_FUNCTION
                try
                {
                    doRunResult.append(genSubmitFunction());
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_SUBMIT_FUNCTION: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;

            case 164: // GEN_INIT_FUNCTION
                try
                {
                    doRunResult.append(genSubmitInitFunction());
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_INIT_FUNCTION: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;

            case 269: // GEN_USER_PREF_INIT_FUNCTION
                try
                {
                    doRunResult.append(genUserPrefInitFunction());
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_USER_PREF_INIT_FUNCTION: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;

            case 270: // GEN_CCM_USER_PROFILE
                try
                {
                    doRunResult.append(genCcmUserProfileSection());
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_CCM_USER_PROFILE: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;

            case 271: // GEN_USER_PREF_FUNCTION
                try
                {
                    doRunResult.append(genUserPrefFunction());
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_USER_PREF_FUNCTION: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;


            case 278: // GEN_USER_UPDATE_FUNCTION
                try
                {
                    CrProcessMgr crp = (CrProcessMgr)ContextData.get("CRP_XML");
                    Node transition  = (Node)ContextData.get("NODE");

                    // As in the other cases, a missing transition is named "DefaultCRShow".
                    doRunResult.append(genUserUpdateFunction(
                        crp.getNodeAttribute((Node)ContextData.get("LIFECYCLE"), "NAME", "LIFE_CYCLE"),
                        (transition != null ?
                            crp.getNodeAttribute(transition, "NAME", "TRANSITION") :
                                "DefaultCRShow")));
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_VISIBLE_FORM: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;
            case 200: // GEN_COPY_RELATION
                try
                {
                    CrProcessMgr crp      = (CrProcessMgr)ContextData.get("CRP_XML");
                    Node transition  = (Node)ContextData.get("NODE");

                    // Generate code sets the javascript global variable
                    //   that holds the relation used when copying.
                    if (transition != null) {
                        doRunResult.append("var Transition_Relation = '" +
                            crp.getNodeAttribute(transition, "COPY_RELATION", "TRANSITION") + "';" +
                            PTUtility.Line_Separator);
                    } else {
                        // Without a transition, the copy relation defaults to 'sub_problem'.
                        doRunResult.append("var Transition_Relation = '" +
                            "sub_problem" + "';" +
                            PTUtility.Line_Separator);
                    }
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_COPY_RELATION: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;

            case id_GEN_TRANSMODIFY_FUNCTION:
                try
                {
                    doRunResult.append(genTransModifyFunction());
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_TRANSMODIFY_FUNCTION: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;

            case id_GEN_TRANSMODIFY_BYPASS:
                try
                {
                    doRunResult.append(genTransModifyByPass());
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_TRANSMODIFY_BYPASS: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;

            // This case has no try block, so an exception here leaves doRun instead of being
            // recorded in PT_ERROR.
            case id_LIFECYCLE_DRA_DATA:
            {
                // Output is the JS variable LIFECYCLE_IN_ACTION, then a PTLoadData wslet block
                // asking for DRA_DATA for the same lifecycle name.
                StringBuffer buffer = new StringBuffer();

                CrProcessMgr crp        = (CrProcessMgr)ContextData.get("CRP_XML");
                Node lifecycle          = (Node)ContextData.get("LIFECYCLE");
                String lifecycleName    = crp.getNodeAttribute(lifecycle, "NAME", "LIFE_CYCLE");

                buffer.append("var LIFECYCLE_IN_ACTION = '");
                buffer.append(lifecycleName);
                buffer.append("';");
                buffer.append(PTUtility.Line_Separator);
                buffer.append(PTUtility.Line_Separator);

                buffer.append("<!-- WSLET CODE=PTLoadData -->");
                buffer.append(PTUtility.Line_Separator);
                buffer.append("<!-- PARAM NAME=DRA_DATA -->");
                buffer.append(PTUtility.Line_Separator);
                buffer.append("<!-- PARAM NAME=FOR_LIFECYCLE VALUE='" + lifecycleName + "' -->");
                buffer.append(PTUtility.Line_Separator);
                buffer.append("<!-- /WSLET -->");
                buffer.append(PTUtility.Line_Separator);

                doRunResult.append(buffer.toString());
                break;
            }

            case id_LIFECYCLE_IN_ACTION:
            {
                StringBuffer lifecycleBuffer = new StringBuffer();

                doRunResult.append(lifecycleBuffer.toString());
                break;
            }

            case 360: // GEN_HELP_URL
                try {
                    CrProcessMgr crp      = (CrProcessMgr)ContextData.get("CRP_XML");
                    Node node  = (Node)ContextData.get("NODE");

                    if (node != null) {
                        // The PTAdmin wslet stands for the TRAPEZE_PATH servlet path, which forms
                        // the base of the help link.
                        doRunResult.append("<!-- WSLET CODE=PTAdmin --><!-- PARAM NAME=SERVLET_PATH VALUE=TRAPEZE_PATH --><!-- /WSLET -->");
                        doRunResult.append("help/processHelp.html");

                        // Only state and transition nodes, matched in any letter case, get a view
                        // and target query. Any other node gets the bare help page plus a warning.
                        // A null node yields nothing.
                        String nodeName = node.getNodeName();
                        String nodeNameValue = crp.getNodeAttribute (node, "NAME", "TRANSITION");
                        if (nodeName.equalsIgnoreCase("state")) {
                            doRunResult.append("?view=state&target="+nodeNameValue);
                        } else if (nodeName.equalsIgnoreCase("transition")) {
                            doRunResult.append("?view=transition&target="+nodeNameValue);
                        } else {
                            log.warn("Trying to get help URL to unexpected part of the CR process: " + nodeName);
                        }
                    }
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_HELP_URL: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;

            case 141: // GEN_TEMPLATE_NAME
                try
                {
                    CrProcessMgr crp      = (CrProcessMgr)ContextData.get("CRP_XML");
                    Node node  = (Node)ContextData.get("NODE");
                    Node lifeCycle  = (Node)ContextData.get("LIFECYCLE");
                    String pkgName  = (String)ContextData.get("PACKAGE_NAME");
                    String pkgDesc  = (String)ContextData.get("PACKAGE_DESC");
                    String procImg  = (String)ContextData.get("PROCESS_IMAGE");

                    // Lifecycle and transition lines appear only for a transition page. Package
                    // lines always appear, and a missing value shows as "null" because
                    // StringBuilder writes a null String that way.
                    if (node != null) {
                          doRunResult.append("<!-- Lifecycle of Transition: " + crp.getNodeAttribute(lifeCycle, "NAME", "LIFE_CYCLE") + " -->" + PTUtility.Line_Separator);
                        doRunResult.append("<!-- Transition Template    : " + crp.getNodeAttribute(node, "NAME", "TRANSITION") + " -->" + PTUtility.Line_Separator);
                        doRunResult.append("<!-- Transition Description : " + crp.getNodeAttribute(node, "DESCRIPTION", "TRANSITION") + " -->" + PTUtility.Line_Separator);
                        doRunResult.append("<!-- Transition Label       : " + crp.getNodeAttribute(node, "LABEL", "TRANSITION") + " -->" + PTUtility.Line_Separator);
                    }
                    doRunResult.append("<!-- Package Name           : " + pkgName + " -->" + PTUtility.Line_Separator);
                    doRunResult.append("<!-- Package Description    : " + pkgDesc + " -->" + PTUtility.Line_Separator);
                    doRunResult.append("<!-- Process Image          : " + procImg + " -->" + PTUtility.Line_Separator);
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_TEMPLATE_NAME: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;

            case 142: // GEN_FILE_NAME
                try
                {
                    CrProcessMgr crp      = (CrProcessMgr)ContextData.get("CRP_XML");
                    Node node  = (Node)ContextData.get("NODE");
                    String fileName  = (String)ContextData.get("FILE_NAME");

                    // A transition's page name is its NAME plus ".html", passed through
                    // DbUtils.FileNameFilter. Without a node, FILE_NAME is used as given. With
                    // neither, nothing is appended.
                    if (node != null) {
                        doRunResult.append(DbUtils.FileNameFilter(crp.getNodeAttribute(node, "NAME", "TRANSITION") + ".html"));
                    } else if (fileName != null) {
                        doRunResult.append(fileName);
                    }
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_FILE_NAME: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;

            case 147: // GEN_SUBMIT_FORM
                try
                {
                    doRunResult.append(genSubmitForm());
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_SUBMIT_FORM: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;

            case 166: // GEN_ATTACHMENT_SUBMIT_FORM
                try
                {
                    doRunResult.append(genAttachmentSubmitForm());
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_ATTACHMENT_SUBMIT_FORM: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;

            case 182: // GEN_QUERY_FORM
                try
                {
                    doRunResult.append(genQueryForm(err));
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_QUERY_FORM: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;

            case 268: // GEN_USER_PREF_FORM
                try
                {
                    doRunResult.append(genUserPrefForm(err));
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_USER_PREF_FORM: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;

            case 170: // GEN_USER_PROFILE
                try
                {
                    Enumeration enls = this.enumLocalParams();
                    String param;

                     StringBuffer data = new StringBuffer();

                    // A block is emitted only when there is at least one local param. If the only
                    // one is GEN_USER_PROFILE, the block has its header and footer but no PARAM
                    // lines.
                    if (enls.hasMoreElements())
                    {
                        data.append("<!-- WSLET CODE=PTLoadData -->"+PTUtility.Line_Separator);
                        data.append("<!-- PARAM NAME=CCM_USER_PROFILE -->"+PTUtility.Line_Separator);

                        while (enls.hasMoreElements())
                        {
                            param = (String)enls.nextElement();
                            // The control's own name is a local param too, but it is not a profile
                            // field.
                            if (param.compareTo("GEN_USER_PROFILE") == 0)
                                continue;
                            data.append("<!-- PARAM NAME="+param+" -->"+PTUtility.Line_Separator);
                        }

                        data.append("<!-- /WSLET -->"+PTUtility.Line_Separator);
                    }
                    doRunResult.append(data.toString());
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_USER_PROFILE: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;

            case 350: // GEN_USER_PREF_UPDATE_FUNCTION
                try
                {
                    doRunResult.append(genUpdateControlValues());
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_USER_PREF_UPDATE_FUNCTION: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;

            case 179: // GEN_MODIFY_CHECK
                try
                {
                    doRunResult.append(genModifyCheckFunction());
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_MODIFY_CHECK: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;

            case 314: // GEN_QUERY_ATTRIBUTE_NAME_ARRAY
                try
                {
                    doRunResult.append(genQueryAttributeNameArray());
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: id_GEN_QUERY_ATTRIBUTE_NAME_ARRAY: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;
            case 274: // GEN_AUTO_USER_PROFILE
                try
                {
                    boolean showOnly = getLocalParam("SHOW_ONLY") != null;

                    CrProcessMgr crp      = (CrProcessMgr)ContextData.get("CRP_XML");
                    Node node = (Node) ContextData.get("NODE");
                    Document xmlDoc = (Document)ContextData.get("DOCUMENT");
                    Node lifeCycle = (Node) ContextData.get("LIFECYCLE");
                    String userRole = (String) ContextData.get("ROLE_NAME");

                    String copyRelation = XmlMgrBase.getChildElementValue(node, "COPY_RELATION");

                    // A non-empty COPY_RELATION marks a copy transition. Its attributes come from
                    // the lifecycle it leads to rather than the current one.
                    Node curLifecycle = (!copyRelation.equals("") ?
                                         getToLifeCycle(crp, xmlDoc, node) : lifeCycle);


                    Node[] lifecycleAttributeNodes , filteredLifeCycleAttributes;
                    lifecycleAttributeNodes = crp.getUserPrefAttributes(xmlDoc, curLifecycle);
                    // With a transition node, required and optional attributes are filtered by
                    // transition, SHOW_ONLY and role. Without one, this class's own lookups by
                    // role are used.
                    if (node != null)
                    {
                        filteredLifeCycleAttributes =
                            concat(crp.GetReqAttributes(xmlDoc, curLifecycle, node, showOnly, userRole), crp.GetOptAttributes(xmlDoc, curLifecycle, node, showOnly, userRole));
                    }
                    else
                    {
                        filteredLifeCycleAttributes =
                            concat(GetReqAttributes(crp, xmlDoc, userRole), GetOptAttributes(crp, xmlDoc, userRole));
                    }

                    // Find out what attributes and clobs to look for in data hash
                    Hashtable dataAttributes = getUserPrefSubmitAttrs(crp,
                        lifecycleAttributeNodes, filteredLifeCycleAttributes);

                    // Get the rest of the values that are needed not being based on lifecycle
                    Enumeration enls = this.enumLocalParams();
                    String param;
                    Object data = null;
                    while (enls.hasMoreElements())
                    {
                        param = (String)enls.nextElement();
                        if (param.compareTo("GEN_AUTO_USER_PROFILE") == 0)
                            continue;
                        // Every local param except this control's own name is added with an empty
                        // value, next to the attributes found for the lifecycle.
                        dataAttributes.put(param, "");
                    }

                    // Build and transfer data in hash to PTEngine
                    //   AS <PARAM> TAGS.
                    Enumeration ht_enum = dataAttributes.keys();
                    StringBuilder newTagData = new StringBuilder("");
                    // Hashtable keys come out in no fixed order, so the PARAM tags may appear in
                    // any order. Keys are unique, so a name found both as an attribute and as a
                    // local param is listed once. An empty table emits nothing at all.
                    if (ht_enum.hasMoreElements())
                    {
                        doRunResult.append("<!-- WSLET CODE=PTLoadData -->"+PTUtility.Line_Separator);
                        doRunResult.append("<!-- PARAM NAME=CCM_USER_PROFILE -->"+PTUtility.Line_Separator);

                        while (ht_enum.hasMoreElements())
                        {
                            param = (String)ht_enum.nextElement();
                            newTagData.append("<!-- PARAM NAME="+param+" -->"+PTUtility.Line_Separator);
                        }

                        newTagData.append("<!-- /WSLET -->"+PTUtility.Line_Separator);
                        doRunResult.append(newTagData.toString());
                    }
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_AUTO_USER_PROFILE: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;
            case 275: // GEN_AUTO_INIT_FUNCTION
                try
                {
                    doRunResult.append(genSubmitAutoInitFunction());
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_AUTO_INIT_FUNCTION: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;


            case 146: // GEN_VISIBLE_FORM
                try
                {
                    CrProcessMgr crp = (CrProcessMgr)ContextData.get("CRP_XML");
                    Node transition  = (Node)ContextData.get("NODE");

                    String colCount = (String)getLocalParam("COLUMN_COUNT");
                    String colCntPerCntrl = (String)getLocalParam("COLUMN_COUNT_PER_CONTROL");

                    // Columns per control defaults to 2 when the param is missing, empty or "auto"
                    // in any letter case. From here on it is never null or empty.
                    if (colCntPerCntrl == null || colCntPerCntrl.equalsIgnoreCase(AUTO) ||
                        colCntPerCntrl.length() == 0)
                    {
                        colCntPerCntrl = String.valueOf(2);
                    }

                    // "auto" derives the total column count as ATTRIBUTES_PER_ROW times the
                    // columns per control, e.g. "3" and 2 give 6. With no ATTRIBUTES_PER_ROW it
                    // assumes two controls per row, e.g. 2 gives 4. A non-numeric value throws
                    // NumberFormatException, which is reported as a GEN_VISIBLE_FORM failure.
                    if (colCount != null && colCount.equalsIgnoreCase(AUTO))
                    {
                        String attrPerRow = (String)ContextData.get("ATTRIBUTES_PER_ROW");
                        if (attrPerRow != null && attrPerRow.length() > 0)
                            colCount = String.valueOf(Integer.parseInt(attrPerRow) *
                                Integer.parseInt(colCntPerCntrl));
                        else
                            colCount = String.valueOf(Integer.parseInt(colCntPerCntrl) * 2);
                    }

                    String listBoxTypes  = (String)getLocalParam("CCM_LISTBOX");
                    String valueListBoxTypes  = (String)getLocalParam("CCM_VALUELISTBOX");
                    String textTypes     = (String)getLocalParam("CCM_TEXT");
                    String annTextTypes  = (String)getLocalParam("CCM_ANNOTATED_TEXT");
                    String extdTextTypes = (String)getLocalParam("CCM_EXTENDED_TEXT");
                    String stringTypes   = (String)getLocalParam("CCM_STRING");
                    String buttonTypes   = (String)getLocalParam("CCM_BUTTON");
                    String dateTypes     = (String)getLocalParam("CCM_DATE");
                    String readOnlyTypes = (String)getLocalParam("CCM_READONLY");
                    String hiddenTypes   = (String)getLocalParam("CCM_HIDDEN");
                    String toggleTypes   = (String)getLocalParam("CCM_TOGGLE");
                    String relationTypes = (String)getLocalParam("CCM_RELATION");
                    String numberTypes   = (String)getLocalParam("CCM_NUMBER");
                    String userTypes     = (String)getLocalParam("CCM_USER");
                    String esignTypes    = (String)getLocalParam("CCM_E_SIGNATURE");
                    String subscrTypes    = (String)getLocalParam("CCM_SUBSCRIPTION");
                    String logTypes      = (String)getLocalParam("CCM_LOG");

                    String pageNavigate  = (String)getLocalParam("CCM_PAGE_NAVIGATE");
                    String startSection  = (String)getLocalParam("CCM_START_SEC");
                    String endSection  = (String)getLocalParam("CCM_END_SEC");

                    String statusTypes = (String)getLocalParam("CCM_VISUAL_STATUS");
                    String progressBarTypes = (String)getLocalParam("CCM_PROGRESS_BAR");
                    String oslcTypes    = (String)getLocalParam("OSLC_LINK");

                    String orderBy = (String)getLocalParam("ORDER_BY");

                    // Because colCntPerCntrl was defaulted above, this test holds exactly when
                    // COLUMN_COUNT is absent or empty. A given column count always goes to
                    // genColumnForm in the else branch.
                    if ((colCount == null || colCount.length() == 0) ||
                        (colCntPerCntrl == null || colCntPerCntrl.length() == 0))
                    {
                        // Without a column count, the form style depends on which local params are
                        // present. ORDER_BY selects genOrderedForm, any other type list selects
                        // genTypeForm, and with none at all genVisibleForm is used.
                        if (listBoxTypes  != null ||
                            valueListBoxTypes  != null ||
                            textTypes     != null ||
                            annTextTypes  != null ||
                            extdTextTypes != null || stringTypes   != null ||
                            buttonTypes   != null || dateTypes     != null ||
                            readOnlyTypes != null || hiddenTypes   != null ||
                            toggleTypes   != null || relationTypes != null ||
                            numberTypes   != null ||
                            userTypes     != null ||
                            esignTypes    != null ||
                            subscrTypes   != null ||
                            logTypes      != null ||
                            pageNavigate  != null ||
                            startSection != null || endSection != null ||
                            statusTypes != null || progressBarTypes != null ||
                            oslcTypes != null || orderBy != null)
                        {
                            if (colCount != null && colCount.length() != 0)
                                doRunResult.append(genColumnForm(crp.getNodeAttribute((Node)ContextData.get("LIFECYCLE"), "NAME", "LIFE_CYCLE"),
                                    (transition != null ?
                                     crp.getNodeAttribute(transition, "NAME", "TRANSITION") : "DefaultCRShow"),
                                          err,
                                          Integer.parseInt(colCount),
                                          Integer.parseInt(colCntPerCntrl)));
                            else if ((String)getLocalParam("ORDER_BY")  != null)
                                doRunResult.append(genOrderedForm(crp.getNodeAttribute((Node)ContextData.get("LIFECYCLE"), "NAME", "LIFE_CYCLE"),
                                    (transition != null ?
                                     crp.getNodeAttribute(transition, "NAME", "TRANSITION") : "DefaultCRShow"),
                                         err,
                                         orderBy));
                            else
                                doRunResult.append(genTypeForm(crp.getNodeAttribute((Node)ContextData.get("LIFECYCLE"), "NAME", "LIFE_CYCLE"),
                                    (transition != null ?
                                     crp.getNodeAttribute(transition, "NAME", "TRANSITION") : "DefaultCRShow"),
                                         err,
                                         listBoxTypes,
                                         valueListBoxTypes,
                                         textTypes,
                                         annTextTypes,
                                         extdTextTypes,
                                         stringTypes,
                                         dateTypes,
                                         readOnlyTypes,
                                         hiddenTypes,
                                         toggleTypes,
                                         relationTypes,
                                         numberTypes,
                                         userTypes,
                                         esignTypes,
                                         subscrTypes,
                                         pageNavigate,
                                         startSection,
                                         endSection,
                                         statusTypes,
                                         progressBarTypes,
                                         oslcTypes,
                                         logTypes));
                        }
                        else
                        {
                            doRunResult.append(genVisibleForm(crp.getNodeAttribute((Node)ContextData.get("LIFECYCLE"), "NAME", "LIFE_CYCLE"),
                                (transition != null ?
                                 crp.getNodeAttribute(transition, "NAME", "TRANSITION") : "DefaultCRShow"),
                                      err));
                        }
                    }
                    else
                    {
                        doRunResult.append(genColumnForm(crp.getNodeAttribute((Node)ContextData.get("LIFECYCLE"), "NAME", "LIFE_CYCLE"),
                            (transition != null ?
                                crp.getNodeAttribute(transition, "NAME", "TRANSITION") : "DefaultCRShow"),
                                  err,
                                  Integer.parseInt(colCount),
                                  Integer.parseInt(colCntPerCntrl)));
                    }
                }
                catch (Exception e)
                {
                    err.appendMessage("PTGenerate Wslet Failure: GEN_VISIBLE_FORM: "+e.getMessage());
                    err.setGeneralError();
                    return null;
                }
                break;

            // An unknown control type is only logged. Unless err is fatal, it yields an empty
            // string rather than null.
            default:
                log.info("PTGenerate: Invalid Action");
                break;
        }

        // A generator handed err can flag a fatal error without throwing, so the flag is checked
        // again here. The partial output is then dropped and null returned.
        if (err.isFatalError())
        {
            err.appendMessage("PTGenerate Wslet Failure");
            err.setGeneralError();
            return null;
        }

        return doRunResult.toString();
    }

};
