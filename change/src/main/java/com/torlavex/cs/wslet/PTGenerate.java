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
import java.util.Arrays;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;
import java.util.ArrayList;
import java.util.List;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.process.PackageInstaller;
import java.io.File;
import com.torlavex.cs.util.velocitytools.VelocityTool;
import com.torlavex.cs.util.velocitytools.VelocityUtils;
import org.apache.velocity.VelocityContext;
import com.torlavex.cs.process.TransitionObject;
import java.util.Collections;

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
            case PTUtility.id_GEN_SECURITY_DATA: // GEN_SECURITY_DATA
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

            case PTUtility.id_GEN_ONLOAD_DATA: // GEN_ONLOAD_DATA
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

            case PTUtility.id_GEN_MODIFY_FUNCTION: // GEN_MODIFY_FUNCTION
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

            case PTUtility.id_GEN_TRANSITION_LABEL: // GEN_TRANSITION_LABEL
            case PTUtility.id_GEN_SUBMIT_LABEL: // GEN_SUBMIT_LABEL
            case PTUtility.id_GEN_MODIFY_LABEL: // GEN_MODIFY_LABEL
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

            case PTUtility.id_GEN_FROM_STATE: // GEN_FROM_STATE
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

            case PTUtility.id_GEN_TO_STATE: // GEN_TO_STATE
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

            case PTUtility.id_GEN_HDR_BGCOLOR: // GEN_HDR_BGCOLOR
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
            case PTUtility.id_GEN_HDR_TXTCOLOR: // GEN_HDR_TXTCOLOR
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

            case PTUtility.id_GEN_QUERY_NAME: // GEN_QUERY_NAME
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

            case PTUtility.id_GEN_QUERY_FUNCTION: // GEN_QUERY_FUNCTION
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

            case PTUtility.id_GEN_TRANSITION_FUNCTION: // GEN_TRANSITION_FUNCTION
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

            case PTUtility.id_GEN_SUBMIT_FUNCTION: // GEN_SUBMIT_FUNCTION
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

            case PTUtility.id_GEN_INIT_FUNCTION: // GEN_INIT_FUNCTION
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

            case PTUtility.id_GEN_USER_PREF_INIT_FUNCTION: // GEN_USER_PREF_INIT_FUNCTION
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

            case PTUtility.id_GEN_CCM_USER_PROFILE: // GEN_CCM_USER_PROFILE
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

            case PTUtility.id_GEN_USER_PREF_FUNCTION: // GEN_USER_PREF_FUNCTION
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


            case PTUtility.id_GEN_CCM_USER_UPDATE_FUNCTION: // GEN_USER_UPDATE_FUNCTION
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
            case PTUtility.id_GEN_COPY_RELATION: // GEN_COPY_RELATION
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

            case PTUtility.id_GEN_HELP_URL: // GEN_HELP_URL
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

            case PTUtility.id_GEN_TEMPLATE_NAME: // GEN_TEMPLATE_NAME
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

            case PTUtility.id_GEN_FILE_NAME: // GEN_FILE_NAME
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

            case PTUtility.id_GEN_SUBMIT_FORM: // GEN_SUBMIT_FORM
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

            case PTUtility.id_GEN_ATTACHMENT_SUBMIT_FORM: // GEN_ATTACHMENT_SUBMIT_FORM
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

            case PTUtility.id_GEN_QUERY_FORM: // GEN_QUERY_FORM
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

            case PTUtility.id_GEN_USER_PREF_FORM: // GEN_USER_PREF_FORM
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

            case PTUtility.id_GEN_USER_PROFILE: // GEN_USER_PROFILE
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

            case PTUtility.id_GEN_USER_PREF_UPDATE_FUNCTION: // GEN_USER_PREF_UPDATE_FUNCTION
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

            case PTUtility.id_GEN_MODIFY_CHECK: // GEN_MODIFY_CHECK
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

            case PTUtility.id_GEN_QUERY_ATTRIBUTE_NAME_ARRAY: // GEN_QUERY_ATTRIBUTE_NAME_ARRAY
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
            case PTUtility.id_GEN_AUTO_USER_PROFILE: // GEN_AUTO_USER_PROFILE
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
            case PTUtility.id_GEN_AUTO_INIT_FUNCTION: // GEN_AUTO_INIT_FUNCTION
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


            case PTUtility.id_GEN_VISIBLE_FORM: // GEN_VISIBLE_FORM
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



    /////////////////////////////////////////////////////////////////////
    // Return the Node of the lifecycle that contains the node_name state
    /////////////////////////////////////////////////////////////////////
    private Node getToLifeCycle(CrProcessMgr crp_xml, Document ccm_xml,
        Node nod_crp_lc)
    {
        // Returns the first lifecycle that has a state whose NAME equals this TO_STATE, or null if
        // none does.
        String node_name = XmlMgrBase.getChildElementValue(nod_crp_lc, "TO_STATE");
        Node[] lc_rec = crp_xml.getLifeCycles(ccm_xml);
        for(int i=0; i < lc_rec.length; i++)
        {
            Node[] node_list = crp_xml.getStates(lc_rec[i]);
            for(int j=0; j < node_list.length; j++)
            {
                String state_name = XmlMgrBase.
                    getChildElementValue(node_list[j],"NAME");
                if(state_name.equals(node_name))
                {
                    // We found it, return node
                    return lc_rec[i];
                }
            }
        }
        return null;
    }


    /**
     * The first local param found wins, so the order of these checks decides the result when a
     * page sets several. Returns -1 when none is set.
     */
    private int getControlType()
    {
        /////////////////////////////////////////////////////////
        // Apply transformation rules based on parameter values
        /////////////////////////////////////////////////////////
        if(((String)getLocalParam("GEN_TRANSMODIFY_BYPASS"))!=null)
            return(id_GEN_TRANSMODIFY_BYPASS);
        if(((String)getLocalParam("GEN_TRANSMODIFY_FUNCTION"))!=null)
            return(id_GEN_TRANSMODIFY_FUNCTION);
        if(((String)getLocalParam("GEN_HDR_BGCOLOR"))!=null)
            return(PTUtility.id_GEN_HDR_BGCOLOR);
        if(((String)getLocalParam("GEN_HDR_TXTCOLOR"))!=null)
            return(PTUtility.id_GEN_HDR_TXTCOLOR);
        if(((String)getLocalParam("GEN_QUERY_NAME"))!=null)
            return(PTUtility.id_GEN_QUERY_NAME);
        if(((String)getLocalParam("GEN_TEMPLATE_NAME"))!=null)
            return(PTUtility.id_GEN_TEMPLATE_NAME);
        if(((String)getLocalParam("GEN_FILE_NAME"))!=null)
            return(PTUtility.id_GEN_FILE_NAME);
        if(((String)getLocalParam("GEN_HELP_URL"))!=null)
            return(PTUtility.id_GEN_HELP_URL);
        if(((String)getLocalParam("GEN_USER_PROFILE"))!=null)
            return(PTUtility.id_GEN_USER_PROFILE);
        if (((String)getLocalParam("GEN_AUTO_USER_PROFILE")) != null)
            return(PTUtility.id_GEN_AUTO_USER_PROFILE);
        if(((String)getLocalParam("GEN_TRANSITION_LABEL"))!=null)
            return(PTUtility.id_GEN_TRANSITION_LABEL);
        if(((String)getLocalParam("GEN_SUBMIT_LABEL"))!=null)
            return(PTUtility.id_GEN_SUBMIT_LABEL);
        if(((String)getLocalParam("GEN_MODIFY_LABEL"))!=null)
            return(PTUtility.id_GEN_MODIFY_LABEL);
        if(((String)getLocalParam("GEN_SECURITY_DATA"))!=null)
            return(PTUtility.id_GEN_SECURITY_DATA);
        if(((String)getLocalParam("GEN_ONLOAD_DATA"))!=null)
            return(PTUtility.id_GEN_ONLOAD_DATA);
        if(((String)getLocalParam("GEN_SUBMIT_FUNCTION"))!=null)
            return(PTUtility.id_GEN_SUBMIT_FUNCTION);
        if(((String)getLocalParam("GEN_MODIFY_FUNCTION"))!=null)
            return(PTUtility.id_GEN_MODIFY_FUNCTION);
        if(((String)getLocalParam("GEN_QUERY_FUNCTION"))!=null)
            return(PTUtility.id_GEN_QUERY_FUNCTION);
        // Checked without a String cast, so a non-String value does not throw ClassCastException.
        if(null != getLocalParam("GEN_QUERY_ATTRIBUTE_NAME_ARRAY"))
            return(PTUtility.id_GEN_QUERY_ATTRIBUTE_NAME_ARRAY);
        if(((String)getLocalParam("GEN_QUERY_FORM"))!=null)
            return(PTUtility.id_GEN_QUERY_FORM);
        if(((String)getLocalParam("GEN_USER_PREF_FUNCTION"))!=null)
            return(PTUtility.id_GEN_USER_PREF_FUNCTION);
        if(((String)getLocalParam("GEN_USER_PREF_FORM"))!=null)
            return(PTUtility.id_GEN_USER_PREF_FORM);
        if(((String)getLocalParam("GEN_MODIFY_CHECK"))!=null)
            return(PTUtility.id_GEN_MODIFY_CHECK);
        if(((String)getLocalParam("GEN_TRANSITION_FUNCTION"))!=null)
            return(PTUtility.id_GEN_TRANSITION_FUNCTION);
        if(((String)getLocalParam("GEN_INIT_FUNCTION"))!=null)
            return(PTUtility.id_GEN_INIT_FUNCTION);
        if (((String)getLocalParam("GEN_AUTO_INIT_FUNCTION"))!=null)
            return(PTUtility.id_GEN_AUTO_INIT_FUNCTION);
        if(((String)getLocalParam("GEN_USER_PREF_INIT_FUNCTION"))!=null)
            return(PTUtility.id_GEN_USER_PREF_INIT_FUNCTION);
        if(((String)getLocalParam("GEN_USER_PREF_UPDATE_FUNCTION"))!=null)
            return(PTUtility.id_GEN_USER_PREF_UPDATE_FUNCTION);
        if(((String)getLocalParam("GEN_CCM_USER_PROFILE"))!=null)
            return(PTUtility.id_GEN_CCM_USER_PROFILE);
        if(((String)getLocalParam("GEN_VISIBLE_FORM"))!=null)
            return(PTUtility.id_GEN_VISIBLE_FORM);
        if(((String)getLocalParam("GEN_CCM_USER_UPDATE_FUNCTION"))!=null)
            return(PTUtility.id_GEN_CCM_USER_UPDATE_FUNCTION);
        if(((String)getLocalParam("GEN_SUBMIT_FORM"))!=null)
            return(PTUtility.id_GEN_SUBMIT_FORM);
        if(((String)getLocalParam("GEN_ATTACHMENT_SUBMIT_FORM"))!=null)
            return(PTUtility.id_GEN_ATTACHMENT_SUBMIT_FORM);
        if(((String)getLocalParam("GEN_FROM_STATE"))!=null)
            return(PTUtility.id_GEN_FROM_STATE);
        if(((String)getLocalParam("GEN_COPY_RELATION"))!=null)
            return(PTUtility.id_GEN_COPY_RELATION);
        if(((String)getLocalParam("GEN_TO_STATE"))!=null)
            return(PTUtility.id_GEN_TO_STATE);
        if(((String)getLocalParam("LIFECYCLE_DRA_DATA"))!=null)
            return(id_LIFECYCLE_DRA_DATA);
        if(((String)getLocalParam("LIFECYCLE_IN_ACTION"))!=null)
            return(id_LIFECYCLE_IN_ACTION);
        return(-1);
    }


    /**
     * Label precedence: the attribute's own non-empty LABEL, then a non-empty LABEL from a
     * lifecycle read-only attribute with the same name, then the ALIAS of the first source
     * attribute with that name, and finally attr_name itself.
     */
    private String GetLabel(CrProcessMgr crp_xml, Document ccm_xml, String attr_name,
        Node lc, Node nod_crp_attr)
    {
        String value = crp_xml.getNodeAttribute(nod_crp_attr, "LABEL", "ATTRIBUTE");
        if((value == null) || (value.length() == 0))
        {
            // look at lifecycle readonly attributes
            Node lc_roattr[] = crp_xml.getLifecycleROAttributes(lc);
            for(int i=0; i < lc_roattr.length; i++)
            {
                String rec_name = crp_xml.
                    getNodeAttribute(lc_roattr[i], "NAME", "ATTRIBUTE");
                if(attr_name.equals(rec_name))
                {
                    String rec_value = crp_xml.getNodeAttribute(
                        lc_roattr[i], "LABEL", "ATTRIBUTE");
                    if((rec_value != null) && (rec_value.length() > 0))
                        return(rec_value);
                }
            }
        }
        else
            return(value);
        // look at source attributes
        Node source_attr_list[] = crp_xml.getSourceAttributes(ccm_xml);
        for(int i=0; i < source_attr_list.length; i++)
        {
            String rec_name = crp_xml.getNodeAttribute(
                source_attr_list[i], "NAME", "ATTRIBUTE");
            if(attr_name.equals(rec_name))
            {
                String rec_value = crp_xml.getNodeAttribute(
                    source_attr_list[i], "ALIAS", "ATTRIBUTE");
                // The ALIAS is returned as is, without the empty check used for LABEL, and it ends
                // the search.
                return(rec_value);
            }
        }
        return(attr_name);
    }


    ////////////////////////////////////////////////////////////////////////
    // Generate GEN_SECURITY_DATA
    ////////////////////////////////////////////////////////////////////////
    private String genSecurityData()
    {
        // A fixed PTLoadData block; the only value set here is the literal CCM_VERSION.
        StringBuilder out = new StringBuilder("");
        out.append("<!-- WSLET CODE=PTLoadData -->"+PTUtility.Line_Separator);
        out.append("<!-- PARAM NAME=CCM_SECURITY_DATA -->"+PTUtility.Line_Separator);
        out.append("<!-- PARAM NAME=CCM_TOKEN -->"+PTUtility.Line_Separator);
        out.append("<!-- PARAM NAME=CCM_ROLE -->"+PTUtility.Line_Separator);
        out.append("<!-- PARAM NAME=CCM_TIMESTAMP -->"+PTUtility.Line_Separator);
        out.append("<!-- PARAM NAME=CCM_USER -->"+PTUtility.Line_Separator);
        out.append("<!-- PARAM NAME=CCM_DATABASE -->"+PTUtility.Line_Separator);
        out.append("<!-- PARAM NAME=CCM_VERSION VALUE='5.3.1' -->"+PTUtility.Line_Separator);
        out.append("<!-- PARAM NAME=CCM_LIFECYCLE -->"+PTUtility.Line_Separator);
        out.append("<!-- /WSLET -->"+PTUtility.Line_Separator);
        return(out.toString());
    }


    ////////////////////////////////////////////////////////////////////////
    // Return the required attributes of the CR process, never null
    ////////////////////////////////////////////////////////////////////////
    private Node[] GetReqAttributes(CrProcessMgr crp_xml, Document ccm_xml, String style)
    {
        Node[] nr_list = null;
        try
        {
            nr_list = crp_xml.getCRProcessReqAttributes(ccm_xml,style);
            if((nr_list == null) || (nr_list.length == 0))
                nr_list = new Node[0];
        }
        catch (Exception oEx)
        {
            // The exception is not rethrown; the caller cannot tell an error from an empty result.
            log.info("PTGenerate: GetReqAttributes: "+oEx.getMessage());
            nr_list = new Node[0];
        }
        return(nr_list);
    }

    ////////////////////////////////////////////////////////////////////////
    // Return the readonly attributes of the CR process, never null
    ////////////////////////////////////////////////////////////////////////
    private Node[] GetROAttributes(CrProcessMgr crp_xml, Document ccm_xml, String style)
    {
        Node[] nr_list = null;
        try
        {
            nr_list = crp_xml.getCRProcessROAttributes(ccm_xml,style);
            if((nr_list == null) || (nr_list.length == 0))
                nr_list = new Node[0];
        }
        catch (Exception oEx)
        {
            log.info("PTGenerate: GetROAttributes: "+oEx.getMessage());
            nr_list = new Node[0];
        }
        return(nr_list);
    }

    ////////////////////////////////////////////////////////////////////////
    // Return the optional attributes of the CR process, never null
    ////////////////////////////////////////////////////////////////////////
    private Node[] GetOptAttributes(CrProcessMgr crp_xml, Document ccm_xml, String style)
    {
        Node[] nr_list = null;
        try
        {
            nr_list = crp_xml.getCRProcessOptAttributes(ccm_xml,style);
            if((nr_list == null) || (nr_list.length == 0))
                nr_list = new Node[0];
        }
        catch (Exception oEx)
        {
            log.info("PTGenerate: GetOptAttributes: "+oEx.getMessage());
            nr_list = new Node[0];
        }
        return(nr_list);
    }



    ////////////////////////////////////////////////////////////////////////
    // Generate GEN_ONLOAD_DATA
    ////////////////////////////////////////////////////////////////////////
    private String genOnloadData()
    {
        int show_only=0;
        int transition_only=0;
        int copy_only=0;
        int submit_only=0;
        int email_only=0;

        if(getLocalParam("SHOW_ONLY")!=null)
            show_only = 1;
        if(getLocalParam("TRANSITION_ONLY")!=null)
            transition_only = 1;
        if(getLocalParam("COPY_ONLY")!=null)
            copy_only = 1;
        if(getLocalParam("SUBMIT_ONLY")!=null)
            submit_only = 1;
        if(getLocalParam("EMAIL_ONLY")!=null)
            email_only = 1;
        StringBuilder out = new StringBuilder("");
        // At most one block is emitted, with precedence SHOW > TRANSITION > COPY > SUBMIT > EMAIL.
        // With none of these set, the result is an empty string.
        if(show_only==1)
        {
            out.append("<!-- WSLET CODE=PTLoadData -->"+PTUtility.Line_Separator);
            out.append("<!-- PARAM NAME=CCM_ONLOAD_DATA VALUE='problem_attr_show_form' -->"+PTUtility.Line_Separator);
            out.append("<!-- PARAM NAME='SHOW_SECURITY' -->"+PTUtility.Line_Separator);
            out.append("<!-- PARAM NAME='_IS_MODIFIABLE' -->"+PTUtility.Line_Separator);
            out.append("<!-- /WSLET -->"+PTUtility.Line_Separator);
        }
        else if(transition_only==1)
        {
            out.append("<!-- WSLET CODE=PTLoadData -->"+PTUtility.Line_Separator);
            out.append("<!-- PARAM NAME=CCM_ONLOAD_DATA VALUE='problem_show_form' -->"+PTUtility.Line_Separator);
            out.append("<!-- PARAM NAME='TRANSITION_SECURITY' -->"+PTUtility.Line_Separator);
            out.append("<!-- /WSLET -->"+PTUtility.Line_Separator);
        }
        else if(copy_only==1)
        {
            // COPY_ONLY and SUBMIT_ONLY load the same form and differ only in the security
            // parameter.
            out.append("<!-- WSLET CODE=PTLoadData -->"+PTUtility.Line_Separator);
            out.append("<!-- PARAM NAME=CCM_ONLOAD_DATA VALUE='problem_submit_form' -->"+PTUtility.Line_Separator);
            out.append("<!-- PARAM NAME='COPY_SECURITY' -->"+PTUtility.Line_Separator);
            out.append("<!-- /WSLET -->"+PTUtility.Line_Separator);
        }
        else if(submit_only==1)
        {
            out.append("<!-- WSLET CODE=PTLoadData -->"+PTUtility.Line_Separator);
            out.append("<!-- PARAM NAME=CCM_ONLOAD_DATA VALUE='problem_submit_form' -->"+PTUtility.Line_Separator);
            out.append("<!-- PARAM NAME='SUBMIT_SECURITY' -->"+PTUtility.Line_Separator);
            out.append("<!-- /WSLET -->"+PTUtility.Line_Separator);
        }
        else if(email_only==1)
        {
            out.append("<!-- WSLET CODE=PTLoadData -->"+PTUtility.Line_Separator);
            out.append("<!-- PARAM NAME=CCM_ONLOAD_DATA VALUE='tokenless_submit_problem' -->"+PTUtility.Line_Separator);
            out.append("<!-- PARAM NAME='EMAIL_SECURITY' -->"+PTUtility.Line_Separator);
            out.append("<!-- /WSLET -->"+PTUtility.Line_Separator);
        }
        return(out.toString());
    }

    /////////////////////////////////////////////////////////////////////////
    // Concatenate two Node[] arrays
    /////////////////////////////////////////////////////////////////////////
    private static Node[] concat(Node[] one, Node[] two)
    {
        // When either argument is null, the other array itself is returned, not a copy; when both
        // are null, the result is null.
        if(one==null)
            return(two);
        if(two==null)
            return(one);
        // For example, lengths 2 and 3 give 5 slots, and the second array starts at index 2.
        int total_len = one.length + two.length;
        Node[] both = new Node[total_len];
        System.arraycopy(one,0,both,0,one.length);
        System.arraycopy(two,0,both,one.length,two.length);
        return(both);
    }


    /////////////////////////////////////////////////////////////////////////
    // Sort user preference attributes based on dependencies
    /////////////////////////////////////////////////////////////////////////
    private static Node[] dependencySort(Node[] unsorted_list, Node[] source_attrs,
        CrProcessMgr crp_xml)
    {
        if(unsorted_list==null)
            return(null);

        // Each attribute ends up ahead of every attribute named in its DEPENDENT_ATTRS, unless the
        // dependencies form a cycle. A node is removed from the head of unsorted and its
        // dependents are pushed to the front of sorted before the node itself is, so anything
        // placed later lands in front. For example, with unsorted [B, A] where A lists B: B gives
        // [B], then A gives [A, B].
        LinkedList unsorted = new LinkedList(Arrays.asList(unsorted_list));
        LinkedList sorted = new LinkedList();

        // While the unsorted list is not empty
        while (!unsorted.isEmpty())
        {
            Node n = (Node) unsorted.removeFirst();
            /**
             * Push all of its Children onto the front of the
             * sorted list
             **/
            pushAllChildren(n, sorted, unsorted, source_attrs, crp_xml);
            /*Push this node onto the head of sorted*/
            sorted.addFirst(n);
        }
        // Every node is removed from unsorted exactly once and added to sorted once, so the sizes
        // should match. A mismatch is only logged, and the result is still returned.
        if(sorted.size()!=unsorted_list.length)
        {
            log.info("PTGenerate: dependencySort(): Size of sorted and unsorted lists differ!");
        }
        return((Node[])sorted.toArray(new Node[sorted.size()]));
    }

   /**
    * Recursively moves every dependent of n that is still in unsorted to the front of sorted,
    * deepest dependents first. A child is removed from unsorted before recursing, so a cycle ends
    * instead of recursing forever, and a name that was already placed is skipped.
    */
   private static void pushAllChildren(Node n, LinkedList sorted, LinkedList unsorted,
       Node[] source_attrs, CrProcessMgr crp_xml)
   {
       Vector children = getChildrenAttrs(n, source_attrs, crp_xml);

       for (int i = 0; i < children.size(); i++)
       {
           String cur_name = (String) children.get(i);
           // Will return null if cur_name is not in unsorted list
           Node child = removeNode(cur_name,unsorted,crp_xml);
           if (child != null)
           {
               pushAllChildren(child,sorted,unsorted,source_attrs,crp_xml);
               sorted.addFirst(child);
           }
       }
   }

   /**
    * Removes and returns the first node whose NAME equals name, or returns null if there is none.
    * Only one match is removed per call.
    */
   private static Node removeNode(String name, LinkedList lst, CrProcessMgr crp_xml)
   {
       ListIterator li = lst.listIterator();
       while(li.hasNext())
       {
           Node curr = (Node) li.next();
           if(name.equals(crp_xml.getNodeAttribute(curr,"NAME","ATTRIBUTE")))
           {
               li.remove();
               return curr;
           }
       }
       return null;
   }

   /**
    * Dependents come from the DEPENDENT_ATTRS of the source attribute with the same NAME, split on
    * the system delimiter. An attribute with no matching source attribute gets an empty Vector, so
    * it has no dependents.
    */
   private static Vector getChildrenAttrs(Node n, Node[] src_nr_src_attrs, CrProcessMgr crp_xml)
   {
       Node ca_attr = findAttr(n, src_nr_src_attrs, crp_xml);
       if (ca_attr != null)
       {
           String attr_list = crp_xml.getNodeAttribute(ca_attr,"DEPENDENT_ATTRS","ATTRIBUTE");
           return PTUtility.parseValues(attr_list,PTUtility.getSystemData().GetDelimiter());
       }
       else
       {
           String name = crp_xml.getNodeAttribute(n,"NAME","ATTRIBUTE");
           // This message is written only when debug logging is enabled.
           if(log.isDebugEnabled())
               log.info("PTGenerate: getChildrenAttrs(): No source attribute for " + name);
       }
       return new Vector();
   }

   private static Node findAttr(Node n_attr, Node[] src_nr_attr, CrProcessMgr crp_xml)
   {
       String match = crp_xml.getNodeAttribute(n_attr, "NAME", "ATTRIBUTE");
       return(findAttr(match, src_nr_attr, crp_xml));
   }

   /**
    * Returns the first entry whose NAME equals match, or null if none does.
    */
   private static Node findAttr(String match, Node[] src_nr_attr, CrProcessMgr crp_xml)
   {
        for (int i = 0; i < src_nr_attr.length; i++)
            if(match.equals(crp_xml.getNodeAttribute(src_nr_attr[i], "NAME", "ATTRIBUTE")))
                return src_nr_attr[i];
        return null;
   }

    ////////////////////////////////////////////////////////////////////////
    // Internal Function: Generate Section CCM_USER_PROFILE
    ////////////////////////////////////////////////////////////////////////
    private String genCcmUserProfileSection() throws Exception
    {
        StringBuilder out = new StringBuilder("");
        // ContextData must already hold CRP_XML and DOCUMENT before any gen* section method runs.
        CrProcessMgr crp_xml = (CrProcessMgr)ContextData.get("CRP_XML");
        Document ccm_xml = (Document)ContextData.get("DOCUMENT");
        Node user_pref_list[] = crp_xml.getUserPrefAttributes(ccm_xml);
        out.append("<!-- WSLET CODE=PTLoadData -->"+PTUtility.Line_Separator);
        out.append("<!-- PARAM NAME=CCM_USER_PROFILE -->"+PTUtility.Line_Separator);
        for(int i=0; i < user_pref_list.length; i++)
        {
            String name = null;
            try
            {
                name = crp_xml.
                    getNodeAttribute(user_pref_list[i], "NAME", "ATTRIBUTE");
                // Each entry becomes the parameter user_<name>, matching the user_<name>
                // identifiers that init_form falls back to.
                out.append("<!-- PARAM NAME=user_" +name+" -->"+PTUtility.Line_Separator);
            }
            catch (Exception oEx)
            {
                log.info("genCcmUserProfileSection(): Attribute: "+name+": "+oEx.getMessage());
                // Rethrown so that one bad attribute fails the whole section.
                throw oEx;
            }
        }
        out.append("<!-- /WSLET -->"+PTUtility.Line_Separator);
        return(out.toString());
    }

    ////////////////////////////////////////////////////////////////////////
    // private function: Generate Section updateControlValues
    ////////////////////////////////////////////////////////////////////////
    private String genUpdateControlValues() throws Exception
    {
        StringBuilder out = new StringBuilder("");
        CrProcessMgr crp_xml = (CrProcessMgr)ContextData.get("CRP_XML");
        Document ccm_xml = (Document)ContextData.get("DOCUMENT");
        Node user_pref_list[] = crp_xml.getUserPrefAttributes(ccm_xml);
        Node source_attr[] = crp_xml.getSourceAttributes(ccm_xml);
        // Same dependency order as init_form, so original values are recorded in the same
        // sequence.
        user_pref_list = dependencySort(user_pref_list, source_attr, crp_xml);

        out.append("function updateControlValues()"+PTUtility.Line_Separator);
        out.append("{"+PTUtility.Line_Separator);

        for(int i=0; i < user_pref_list.length; i++)
        {
            String user_pref=null;
            try
            {
                user_pref = crp_xml.
                    getNodeAttribute(user_pref_list[i], "NAME", "ATTRIBUTE");
                String web_type = crp_xml.getNodeAttribute(user_pref_list[i],
                                       "WEB_TYPE", "ATTRIBUTE");
                web_type = crp_xml.getBaseWebType(web_type);
                if(PTUtility.isPseudoAttribute(user_pref))
                    continue;
                int editor_type = PTUtility.getControlType(web_type);
                switch(editor_type)
                {
                    case PTUtility.id_STRING:
                    case PTUtility.id_TOGGLE:
                    case PTUtility.id_LISTBOX:
                    case PTUtility.id_TEXT:
                    case PTUtility.id_VALUELISTBOX:
                    case PTUtility.id_DATE:
                    case PTUtility.id_READONLY:
                    case PTUtility.id_USER:
                    case PTUtility.id_NUMBER:
                    case PTUtility.id_HIDDEN:
                    case PTUtility.id_CCMLOG:
                    case PTUtility.id_ANNOTATED_TEXT:
                    case PTUtility.id_EXTENDED_TEXT:
                        out.append("CtrlUtils.setOrigValue('" + user_pref + "');");
                        out.append(PTUtility.Line_Separator);
                        break;
                    // These types are accepted but produce no line.
                    case PTUtility.id_RELATION:
                    case PTUtility.id_E_SIGNATURE:
                    case PTUtility.id_SUBSCRIPTION:
                    case PTUtility.id_OSLC_LINK:
                        break;
                    // An unlisted type throws, and the catch rethrows, so no partial function is
                    // returned.
                    default:
                        log.info("genUpdateControlValues(): Attribute: "+user_pref+": Unknown DataType");
                        throw new Exception("genUpdateControlValues(): Attribute: "+user_pref+": Unknown DataType");
                }
            }
            catch (Exception oEx)
            {
                log.info("genUserPrefInitFunction(): Attribute: "+user_pref+": "+oEx.getMessage());
                throw oEx;
            }
        }
        out.append("}"+PTUtility.Line_Separator);
        return(out.toString());
    }

    ////////////////////////////////////////////////////////////////////////
    // private function: Generate Section GEN_USER_PREF_INIT_FUNCTION
    ////////////////////////////////////////////////////////////////////////
    private String genUserPrefInitFunction() throws Exception
    {
        StringBuilder out = new StringBuilder("");
        CrProcessMgr crp_xml = (CrProcessMgr)ContextData.get("CRP_XML");
        Document ccm_xml = (Document)ContextData.get("DOCUMENT");
        Node user_pref_list[] = crp_xml.getUserPrefAttributes(ccm_xml);
        Node source_attr[] = crp_xml.getSourceAttributes(ccm_xml);
        // Sorted so that each control is set before the controls listed as depending on it.
        user_pref_list = dependencySort(user_pref_list, source_attr, crp_xml);


        out.append("function init_form()"+PTUtility.Line_Separator);
        out.append("{"+PTUtility.Line_Separator);

        for(int i=0; i < user_pref_list.length; i++)
        {
            String user_pref = null;
            try
            {
                user_pref = crp_xml.
                    getNodeAttribute(user_pref_list[i], "NAME", "ATTRIBUTE");
                String web_type = crp_xml.getNodeAttribute(user_pref_list[i],
                            "WEB_TYPE", "ATTRIBUTE");
                web_type = crp_xml.getBaseWebType(web_type);
                // A local param named after the attribute overrides the default. Its text is
                // inserted unquoted as a JavaScript expression. For example, "severity" with param
                // 3 gives CtrlUtils.setValue('severity',3,false); without the param it gives
                // CtrlUtils.setValue('severity',user_severity,false);.
                String user_pref_num = (String)getLocalParam(user_pref);
                // Pseudo attributes are skipped before the type switch, so they never reach the
                // unknown type exception.
                if(PTUtility.isPseudoAttribute(user_pref))
                    continue;
                int editor_type = PTUtility.getControlType(web_type);
                switch(editor_type)
                {
                    case PTUtility.id_STRING:
                    case PTUtility.id_TOGGLE:
                    case PTUtility.id_LISTBOX:
                    case PTUtility.id_TEXT:
                    case PTUtility.id_VALUELISTBOX:
                    case PTUtility.id_DATE:
                    case PTUtility.id_READONLY:
                    case PTUtility.id_USER:
                    case PTUtility.id_NUMBER:
                    case PTUtility.id_HIDDEN:
                    case PTUtility.id_CCMLOG:
                    case PTUtility.id_ANNOTATED_TEXT:
                    case PTUtility.id_EXTENDED_TEXT:
                        if (user_pref_num == null)
                        {
                            out.append("CtrlUtils.setValue('"+user_pref+"',"+
                                       "user_"+user_pref+",false);"+PTUtility.Line_Separator);
                        }
                        else
                        {
                            out.append("CtrlUtils.setValue('"+user_pref+"',"+
                                       user_pref_num+",false);"+PTUtility.Line_Separator);
                        }
                        break;
                    case PTUtility.id_RELATION:
                    case PTUtility.id_E_SIGNATURE:
                    case PTUtility.id_SUBSCRIPTION:
                    case PTUtility.id_OSLC_LINK:
                        break;
                    // Any type not listed above aborts generation of the whole function, because
                    // the catch below rethrows.
                    default:
                        log.info("genUserPrefInitFunction(): Attribute: "+user_pref+": Unknown DataType");
                        throw new Exception("genUserPrefInitFunction(): Attribute: "+user_pref+": Unknown DataType");
                }
            }
            catch (Exception oEx)
            {
                log.info("genUserPrefInitFunction(): Attribute: "+user_pref+": "+oEx.getMessage());
                throw oEx;
            }
        }
        out.append("}"+PTUtility.Line_Separator);
        return(out.toString());
    }



	/**
	 * Builds the script function init_form(). Each attribute with a matching local parameter gets
	 * one setValue call. Any control type not listed in the switch fails the whole form.
	 */
	private String genSubmitInitFunction() throws Exception
	{
		boolean showonly       = getLocalParam("SHOW_ONLY") == null ? false : true;
		boolean noattachments  = getLocalParam("NO_ATTACHMENTS") == null ? false : true;

		StringBuilder  sb                   = new StringBuilder("");
		CrProcessMgr   crpXml               = (CrProcessMgr)  ContextData.get("CRP_XML");
		Node           isdNode              = (Node)          ContextData.get("NODE");
		Document       docObj               = (Document)      ContextData.get("DOCUMENT");
		Node           lcNode               = (Node)          ContextData.get("LIFECYCLE");
		String         curRole              = (String)        ContextData.get("ROLE_NAME");

		// Get the required and optional attributes for the entire form.
		//
		Node[] reqatt = null;
		Node[] reqroatt = null;
		// With no NODE, only the form-level attributes are used and reqroatt stays null, so no
		// read-only attributes are added.
		if (isdNode != null)
		{
			reqatt = concat(
					crpXml.GetReqAttributes(docObj, lcNode, isdNode, showonly, curRole),
					crpXml.GetOptAttributes(docObj, lcNode, isdNode, showonly, curRole));
			reqroatt = crpXml.GetROAttributes(docObj, lcNode, isdNode, false, curRole);
		}
		else
		{
			reqatt = concat(
					GetReqAttributes(crpXml,docObj,curRole),
					GetOptAttributes(crpXml,docObj,curRole));
		}

		// Add the read-only attributes, except modify_time.
		List list = new ArrayList();
		if(reqroatt != null)
		{
			for(Node n : reqroatt)
			{
				if(!"modify_time".equals(crpXml.getNodeAttribute(n, "NAME", "ATTRIBUTE")))
				{
					list.add(n);
				}
			}
		}
		if(list.size()>0)
		{
			reqatt = concat(reqatt, (Node[])list.toArray(new Node[list.size()]));
		}

		// Sorting runs after the read-only attributes are appended, so they are ordered too. The
		// setValue calls are emitted in this order.
		reqatt = dependencySort(reqatt, crpXml.getSourceAttributes(docObj),crpXml);

		String indent = "";

		sb.append("function init_form()" + PTUtility.Line_Separator);
		sb.append("{" + PTUtility.Line_Separator);
		indent = "  ";


		int l = reqatt.length;
		for(int i = 0; i < l; i++)
		{
			String nodename = null;
			try
			{
				nodename = crpXml.getNodeAttribute(reqatt[i], "NAME", "ATTRIBUTE");
				String controlType = crpXml.getBaseWebType(crpXml.getNodeAttribute(reqatt[i],"TYPE","ATTRIBUTE"));

				String paramName = null;
				// The parameter value is written into the script as an unquoted expression, while
				// the attribute name is written inside quotes.
				paramName = (String)getLocalParam(nodename);

				// Pseudo attributes are skipped before the switch, so they never reach the
				// throwing default.
				if(PTUtility.isPseudoAttribute(nodename)) continue;

				switch(PTUtility.getControlType(controlType))
				{
					// These control types receive a value. A new control type must join this list
					// or the ignored list below, or generation throws.
					case PTUtility.id_STRING:
					case PTUtility.id_TOGGLE:
					case PTUtility.id_LISTBOX:
					case PTUtility.id_TEXT:
					case PTUtility.id_VALUELISTBOX:
					case PTUtility.id_DATE:
					case PTUtility.id_READONLY:
					case PTUtility.id_USER:
					case PTUtility.id_NUMBER:
					case PTUtility.id_HIDDEN:
					case PTUtility.id_CCMLOG:
					case PTUtility.id_ANNOTATED_TEXT:
					case PTUtility.id_EXTENDED_TEXT:
						if(paramName!=null)
						{
							sb.append("CtrlUtils.setValue('")
							 	.append(nodename)
							 	.append("',")
							 	.append(paramName)
							 	.append(",")
							 	.append("true")
							 	.append(");")
							 	.append(PTUtility.Line_Separator);
						}
						break;
					case PTUtility.id_RELATION:
					case PTUtility.id_E_SIGNATURE:
					case PTUtility.id_SUBSCRIPTION:
					case PTUtility.id_PAGE_NAVIGATE:
					case PTUtility.id_START_SEC:
					case PTUtility.id_END_SEC:
					case PTUtility.id_VISUAL_STATUS:
					case PTUtility.id_PROGRESS_BAR:
					case PTUtility.id_OSLC_LINK:
						break;
					default:
						log.info("genSubmitInitFunction(): Attribute: " + nodename + ": Unknown DataType");
						throw new Exception("genSubmitInitFunction(): Attribute: " + nodename + ": Unknown DataType");
				}
			}
			catch(Exception ex)
			{
				log.info("genSubmitInitFunction(): Attribute: " + nodename + ": " + ex.getMessage());
				throw ex;
			}
		}

		if(!noattachments)
		{
			sb.append(indent)
			  .append("init_attachment_form();")
			  .append(PTUtility.Line_Separator);
		}

		sb.append("}")
		  .append(PTUtility.Line_Separator);

		return sb.toString();
	}

	/**
	 * Like genSubmitInitFunction, but a preference attribute with no local parameter falls back to
	 * its "user_" script variable. Outside submit-only mode, a value is set only when the control
	 * has none yet.
	 */
	private String genSubmitAutoInitFunction() throws Exception
	{
		boolean showonly       = getLocalParam("SHOW_ONLY") == null ? false : true;
		boolean transitiononly = getLocalParam("TRANSITION_ONLY") == null ? false : true;
		boolean submitonly     = getLocalParam("SUBMIT_ONLY") == null ? false : true;
		boolean copyonly	   = getLocalParam("COPY_ONLY") == null ? false : true;
		boolean noattachments  = getLocalParam("NO_ATTACHMENTS") == null ? false : true;

		StringBuilder  sb                   = new StringBuilder("");
		CrProcessMgr   crpXml               = (CrProcessMgr)  ContextData.get("CRP_XML");
		Node           isdNode              = (Node)          ContextData.get("NODE");
		Document       docObj               = (Document)      ContextData.get("DOCUMENT");
		Node           lcNode               = (Node)          ContextData.get("LIFECYCLE");
		String         curRole              = (String)        ContextData.get("ROLE_NAME");
		// The target lifecycle drives the preference attributes in copy mode. It also drives the
		// read-only attributes in every mode.
		Node           toLcNode 			= 		  getToLifeCycle(crpXml, docObj, isdNode);
		Node[] 		   autoFieldArray 		= copyonly ? crpXml.getUserPrefAttributes(docObj, toLcNode) : crpXml.getUserPrefAttributes(docObj, lcNode);

		// Get the required and optional attributes for the entire form.
		//
		Node[] reqatt = null;
		Node[] reqroatt = null;
		if (isdNode != null)
		{
			// The first flag set wins. The show, transition and default branches all pass true,
			// while submit and copy pass false.
			if(showonly)
			{
				reqatt =
					concat(
							crpXml.GetReqAttributes(docObj, lcNode, isdNode, true, curRole),
							crpXml.GetOptAttributes(docObj, lcNode, isdNode, true, curRole));
			}
			else if(transitiononly)
			{
				reqatt =
					concat(crpXml.GetReqAttributes(docObj, lcNode, isdNode, true, curRole),
								  crpXml.GetOptAttributes(docObj, lcNode, isdNode, true, curRole));
			}
			else if(submitonly)
			{
				reqatt =
					concat(crpXml.GetReqAttributes(docObj, lcNode, isdNode, false, curRole),
								  crpXml.GetOptAttributes(docObj, lcNode, isdNode, false, curRole));
			}
			else if(copyonly)
			{
				// Copy mode takes required attributes from the target lifecycle but optional ones
				// from the current lifecycle.
				reqatt =
					concat(crpXml.GetReqAttributes(docObj, toLcNode, isdNode, false, curRole),
								  crpXml.GetOptAttributes(docObj, lcNode, isdNode, false, curRole));
			}
			else
			{
				reqatt =
					concat(crpXml.GetReqAttributes(docObj, lcNode, isdNode, true, curRole),
								  crpXml.GetOptAttributes(docObj, lcNode, isdNode, true, curRole));
			}
			reqroatt = crpXml.GetROAttributes(docObj, toLcNode, isdNode, false, curRole);
		}
		else
		{
			reqatt = concat(
					GetReqAttributes(crpXml,docObj,curRole),
					GetOptAttributes(crpXml,docObj,curRole));
		}


		// Add the read-only attributes, except modify_time.
		List list = new ArrayList();
		if(reqroatt != null)
		{
			for(Node n : reqroatt)
			{
				if(!"modify_time".equals(crpXml.getNodeAttribute(n, "NAME", "ATTRIBUTE")))
				{
					list.add(n);
				}
			}
		}
		if(list.size()>0)
		{
			reqatt = concat(reqatt, (Node[])list.toArray(new Node[list.size()]));
		}

		reqatt = dependencySort(reqatt, crpXml.getSourceAttributes(docObj),crpXml);

		String indent = "    ";

		sb.append("function init_form()" + PTUtility.Line_Separator);
		sb.append("{" + PTUtility.Line_Separator);


		// Attributes with user preferences fall back to the matching "user_" script variable.
		Hashtable htMap = new Hashtable();
		// A preference attribute named severity maps to the script variable user_severity.
		for(int i=0;i<autoFieldArray.length;i++)
		{
			String nodename = crpXml.getNodeAttribute(autoFieldArray[i], "NAME", "ATTRIBUTE");
			htMap.put(nodename, "user_"+nodename);
		}

		int l = reqatt.length;
		for(int i = 0; i < l; i++)
		{
			String nodename = null;
			try
			{
				nodename = crpXml.getNodeAttribute(reqatt[i], "NAME", "ATTRIBUTE");
				String controlType = crpXml.getBaseWebType(crpXml.getNodeAttribute(reqatt[i],"TYPE","ATTRIBUTE"));
				String paramName = null;
				paramName = (String)getLocalParam(nodename);
				// An explicit local parameter takes precedence over the user-preference variable.
				if(paramName==null) paramName = (String) htMap.get(nodename);

				if(PTUtility.isPseudoAttribute(nodename)) continue;

				switch(PTUtility.getControlType(controlType))
				{
					case PTUtility.id_STRING:
					case PTUtility.id_LISTBOX:
					case PTUtility.id_TEXT:
					case PTUtility.id_VALUELISTBOX:
					case PTUtility.id_DATE:
					case PTUtility.id_READONLY:
					case PTUtility.id_USER:
					case PTUtility.id_NUMBER:
					case PTUtility.id_HIDDEN:
					case PTUtility.id_CCMLOG:
					case PTUtility.id_ANNOTATED_TEXT:
					case PTUtility.id_EXTENDED_TEXT:
						// The length test skips empty values. In submit-only mode there is no
						// hasValue guard, so an existing value is overwritten.
						if(paramName!=null)
						{
							if(submitonly)
							{
								sb.append(indent)
								  .append("if (")
								  .append(paramName)
								  .append(".length > 0)")
								  .append(PTUtility.Line_Separator);

								sb.append(indent)
								  .append(indent)
								  .append("CtrlUtils.setValue(document.getElementById('")
								  .append(nodename)
								  .append("'),")
								  .append(paramName)
								  .append(",true);")
								  .append(PTUtility.Line_Separator);
							}
							else
							{
								sb.append(indent)
									.append("if (!CtrlUtils.hasValue('")
									.append(nodename)
									.append("'))")
									.append(PTUtility.Line_Separator);
								sb.append(indent)
								  .append("{")
								  .append(PTUtility.Line_Separator);

								sb.append(indent)
								  .append(indent)
								  .append("if (")
								  .append(paramName)
								  .append(".length > 0)")
								  .append(PTUtility.Line_Separator);

								sb.append(indent)
									.append(indent)
									.append(indent)
									.append("CtrlUtils.setValue('")
									.append(nodename)
									.append("',")
									.append(paramName)
									.append(",")
									.append("true")
									.append(");")
									.append(PTUtility.Line_Separator);

								sb.append(indent)
									.append("}")
									.append(PTUtility.Line_Separator);
							}
						}
						break;
					// Type 7 has no length test, so an empty variable still sets the value.
					case PTUtility.id_TOGGLE:
						if(paramName!=null)
						{
							if(submitonly)
							{
								sb.append(indent)
									.append("CtrlUtils.setValue('")
									.append(nodename)
									.append("',")
									.append(paramName)
									.append(",")
									.append("true")
									.append(");")
									.append(PTUtility.Line_Separator);
							}
							else
							{
								sb.append(indent)
									.append("if(!CtrlUtils.hasValue('")
									.append(nodename)
									.append("'))")
									.append(PTUtility.Line_Separator);
								sb.append(indent)
									.append("{")
									.append(indent)
									.append(PTUtility.Line_Separator);

								sb.append(indent)
									.append(indent)
									.append("CtrlUtils.setValue('")
									.append(nodename)
									.append("',")
									.append(paramName)
									.append(",")
									.append("true")
									.append(");")
									.append(PTUtility.Line_Separator);

								sb.append(indent)
									.append("}")
									.append(PTUtility.Line_Separator);
							}
						}
						break;

					case PTUtility.id_RELATION:
					case PTUtility.id_E_SIGNATURE:
					case PTUtility.id_SUBSCRIPTION:
					case PTUtility.id_PAGE_NAVIGATE:
					case PTUtility.id_START_SEC:
					case PTUtility.id_END_SEC:
					case PTUtility.id_VISUAL_STATUS:
					case PTUtility.id_PROGRESS_BAR:
					case PTUtility.id_OSLC_LINK:
						break;

					default:
						log.info("genSubmitAutoInitFunction(): Attribute: " + nodename + ": Unknown DataType");
						throw new Exception("genSubmitAutoInitFunction(): Attribute: " + nodename + ": Unknown DataType");
				}
			}
			catch(Exception ex)
			{
				log.info("genSubmitAutoInitFunction(): Attribute: " + nodename + ": " + ex.getMessage());
				throw ex;
			}
		}

		if(!noattachments)
		{
			  // The indent is written literally here because the local indent is four spaces.
			  sb.append("  init_attachment_form();")
			  .append(PTUtility.Line_Separator);
		}

		sb.append("}")
		  .append(PTUtility.Line_Separator);

		return sb.toString();
	}



  private String genTransitionFunction()
  {
      // Presence alone turns this on; any non-null value, including "false", counts.
      boolean SHOW_ONLY = (getLocalParam("SHOW_ONLY") != null);

      StringBuilder buf = new StringBuilder("");

      String  GEN_TRANSITION_FUNCTION = (String) getLocalParam("GEN_TRANSITION_FUNCTION");
      String  SUBMIT_FORM             = (String) getLocalParam("SUBMIT_FORM");
      String  SUBBUTTONBAR_FRAME      = (String) getLocalParam("SUBBUTTONBAR_FRAME");
      String  WAITBUTTONBAR_TEMPLATE  = (String) getLocalParam("WAITBUTTONBAR_TEMPLATE");
      String  TARGET_FRAME            = (String) getLocalParam("TARGET_FRAME");
      String  TEMPLATE_FLAG           = (String) getLocalParam("TEMPLATE_FLAG");
      String  ACTION_FLAG             = (String) getLocalParam("ACTION_FLAG");
      String  SUBMIT_ACTION           = (String) getLocalParam("CS_SUBMIT_ACTION");
      String  BULK_TEMPLATE_FLAG      = (String) getLocalParam("BULK_TEMPLATE_FLAG");
      String  BULK_TARGET_FRAME       = (String) getLocalParam("BULK_TARGET_FRAME");

      CrProcessMgr mgr = (CrProcessMgr) ContextData.get("CRP_XML");
      Node node      = (Node)           ContextData.get("NODE");
      Document doc   = (Document)       ContextData.get("DOCUMENT");
      Node lifecycle = (Node)           ContextData.get("LIFECYCLE");
      String roleName  = (String)       ContextData.get("ROLE_NAME");

      int crstatusUsed = 0;
      int problemnumUsed = 0;

      Node req[] = null;
      Node opt[];

      if (node != null)
      {
          String require_dialog = mgr.getNodeAttribute(node, "REQUIRE_DIALOG", "TRANSITION");

          // Required attributes are read only in show-only mode or when REQUIRE_DIALOG is exactly
          // "true". Otherwise req ends up as the empty array and no required checks are emitted.
          if (SHOW_ONLY || require_dialog.equals("true"))
              req = mgr.GetReqAttributes(doc, lifecycle, node, SHOW_ONLY, roleName);

          if (req == null || req.length == 0)
              req = new Node[0];

          opt = mgr.GetOptAttributes(doc, lifecycle, node, SHOW_ONLY, roleName);
      }
      else
      {
          // Without a transition node, the attribute lists come from the three-argument lookups.
          // req may still be null on this path, which the check before the loop handles. opt must
          // not be null, because its length is read unguarded.
          req = GetReqAttributes(mgr, doc, roleName);
          opt = GetOptAttributes(mgr, doc, roleName);
      }

      // Controls may set this flag to cancel the submit. The generated function clears it when it
      // honours it, so the next attempt proceeds.
      buf.append("var _abort_operation_ = false;" + PTUtility.Line_Separator + PTUtility.Line_Separator);

      // Every field is set to the 'NO_ACTION' sentinel, and only modified or defaulted fields are
      // overwritten below. An untouched attribute therefore reaches the server as 'NO_ACTION', not
      // as its old value.
      buf.append("function resetForm(form)" + PTUtility.Line_Separator);
      buf.append("{" + PTUtility.Line_Separator);
      buf.append("  // form.reset() doesn't clear hidden elements on Firefox" + PTUtility.Line_Separator);
      buf.append("  for (var i = 0; i < form.elements.length; i++)" + PTUtility.Line_Separator);
      buf.append("  {" + PTUtility.Line_Separator);
      buf.append("    form.elements[i].value = 'NO_ACTION';" + PTUtility.Line_Separator);
      buf.append("  }" + PTUtility.Line_Separator);
      buf.append("}" + PTUtility.Line_Separator + PTUtility.Line_Separator);

      // GEN_TRANSITION_FUNCTION is written right after "function " and followed directly by the
      // body, so the parameter must carry its own parameter list, for example "doTransition()".
      buf.append("function " + GEN_TRANSITION_FUNCTION + PTUtility.Line_Separator);
      buf.append("{" + PTUtility.Line_Separator);
      buf.append("  if (IsFormLoading())" + PTUtility.Line_Separator);
      buf.append("    return;" + PTUtility.Line_Separator + PTUtility.Line_Separator);

      // The reset has to run before any value is copied into the form; run later, it would
      // overwrite those values with 'NO_ACTION'.
      buf.append("  resetForm(window.document." + SUBMIT_FORM + ");" + PTUtility.Line_Separator + PTUtility.Line_Separator);

      buf.append("  // PT Required Attribute Data" + PTUtility.Line_Separator);

      if (req != null)
      {
          int reqsz = req.length;

          for (int i=0; i<reqsz;++i)
          {
              // attr_name is used both inside single-quoted script strings and as a form property
              // name, so it must be a plain identifier without quotes.
              String attr_name = mgr.getNodeAttribute(req[i], "NAME", "ATTRIBUTE");
              String type     = mgr.getBaseWebType(mgr.getNodeAttribute(req[i], "TYPE", "ATTRIBUTE"));

              // Pseudo attributes and relations get no form field written.
              if (PTUtility.isPseudoAttribute(attr_name) || type.equals("CCM_RELATION"))
                  continue;

                // This guard is emitted before the generic required-value check, so with an empty
                // problem_number the signature message appears instead of the generic one.
                if (type.equals("CCM_E_SIGNATURE")) // bulk transition not allow for E-Signature
                {
                    buf.append("    if (CtrlUtils.getValue('problem_number') == '')");
                    buf.append(PTUtility.Line_Separator);
                    buf.append("    {");
                    buf.append(PTUtility.Line_Separator);
                    buf.append("      PTAlert('");
                    buf.append(PTUtility.getSystemData().getResourceString("noRequiredAttrInBulkTransition", PTUtility.createValidHtmlString(GetLabel(mgr, doc, attr_name, lifecycle, req[i]))));
                    buf.append("',1);");
                    buf.append(PTUtility.Line_Separator);
                    buf.append("      return;");
                    buf.append(PTUtility.Line_Separator);
                    buf.append("    }");
                    buf.append(PTUtility.Line_Separator);
                }

              // A missing required value alerts and returns before anything is submitted. A value
              // that is present but unmodified is not copied and stays 'NO_ACTION'.
              buf.append("  if (!CtrlUtils.hasValue('");
              buf.append(attr_name);
              buf.append("'))");
              buf.append(PTUtility.Line_Separator);
              buf.append("  {");
              buf.append(PTUtility.Line_Separator);
              buf.append("   PTAlert('");
              buf.append(PTUtility.getSystemData().getResourceString("java0545", PTUtility.createValidHtmlString(GetLabel(mgr, doc, attr_name, lifecycle, req[i]))));
              buf.append("',2);");
              buf.append(PTUtility.Line_Separator);
              buf.append("    return;");
              buf.append(PTUtility.Line_Separator);
              buf.append("   }");
              buf.append(PTUtility.Line_Separator);
              buf.append("  else");
              buf.append(PTUtility.Line_Separator);
              buf.append("  {");
              buf.append(PTUtility.Line_Separator);

              buf.append("    if (CtrlUtils.isModified('");
              buf.append(attr_name);
              buf.append("'))");
              buf.append(PTUtility.Line_Separator);
              buf.append("    {");
              buf.append(PTUtility.Line_Separator);

              buf.append("      window.document.");
              buf.append(SUBMIT_FORM);
              buf.append(".");
              buf.append(attr_name);
              buf.append(".value = ");
              buf.append("CtrlUtils.getValue('");
              buf.append(attr_name);
              buf.append("');");
              buf.append(PTUtility.Line_Separator);

              buf.append("    }");
              buf.append(PTUtility.Line_Separator);

              buf.append("  }");
              buf.append(PTUtility.Line_Separator);
              buf.append(PTUtility.Line_Separator);

              // These flags stop the defaults at the end from writing crstatus or problem_number
              // when the attribute lists already cover them.
              if (attr_name.equals("crstatus"))
                  crstatusUsed = 1;

              if (attr_name.equals("problem_number"))
                  problemnumUsed = 1;
            }
        }

      buf.append("  // PT Optional Attribute Data" + PTUtility.Line_Separator);

      int optsz = opt.length;

      for (int j=0; j<optsz;++j)
      {
          String attr_name = mgr.getNodeAttribute(opt[j], "NAME", "ATTRIBUTE");
          String type     = mgr.getBaseWebType(mgr.getNodeAttribute(opt[j], "TYPE", "ATTRIBUTE"));

          if (PTUtility.isPseudoAttribute(attr_name) || type.equals("CCM_RELATION"))
              continue;

          buf.append("  if (CtrlUtils.isModified('");
          buf.append(attr_name);
          buf.append("'))");
          buf.append(PTUtility.Line_Separator);
          buf.append("  {");
          buf.append(PTUtility.Line_Separator);
          buf.append("    window.document.");
          buf.append(SUBMIT_FORM);
          buf.append(".");
          buf.append(attr_name);
          buf.append(".value = ");
          buf.append("CtrlUtils.getValue('");
          buf.append(attr_name);
          buf.append("');");
          buf.append(PTUtility.Line_Separator);
          buf.append("  }");
          buf.append(PTUtility.Line_Separator);
          buf.append(PTUtility.Line_Separator);

          if (attr_name.equals("crstatus"))
              crstatusUsed = 1;

         if(attr_name.equals("problem_number"))
             problemnumUsed = 1;
      }

      if (0 == crstatusUsed)
      {
          /****************************************************
           *  The crstatus is not among the required and
           *  optional attributes of the transition form, so
           *  it is filled with the target state passed in.
           *****************************************************/
          buf.append("  window.document." + SUBMIT_FORM + "." + "crstatus" + ".value = Transition_To_State;" + PTUtility.Line_Separator);
      }

      if (0 == problemnumUsed)
      {
          /****************************************************
           *  The problem_number is not among the required and
           *  optional attributes of the transition form, so
           *  it is copied from the current control value.
           *****************************************************/
    	  buf.append("  window.document." + SUBMIT_FORM + "." + "problem_number" + ".value = CtrlUtils.getValue('" + "problem_number" + "');;" + PTUtility.Line_Separator);
      }

      // CVID_LIST_Value must be defined by the page; its result also picks the target frame and
      // template below.
      buf.append("  window.document." + SUBMIT_FORM + "." + "CVID_LIST" + ".value = " + "CVID_LIST" + "_Value();" + PTUtility.Line_Separator + PTUtility.Line_Separator);

      // The DRA check runs after the fields are filled but before method, action or target are
      // set; returning here leaves the form unsubmitted.
      buf.append("  if (!DraUtils.checkIfDraRulesApplied())" + PTUtility.Line_Separator);
      buf.append("  {" + PTUtility.Line_Separator);
      buf.append("    return;" + PTUtility.Line_Separator);
      buf.append("  }" + PTUtility.Line_Separator + PTUtility.Line_Separator);

      buf.append("  // Abort the request if flag was set by a control" + PTUtility.Line_Separator);
      buf.append("  if (_abort_operation_)" + PTUtility.Line_Separator);
      buf.append("  {" + PTUtility.Line_Separator);
      buf.append("    _abort_operation_ = false; // Reset the flag" + PTUtility.Line_Separator);
      buf.append("    return;" + PTUtility.Line_Separator);
      buf.append("  }" + PTUtility.Line_Separator + PTUtility.Line_Separator);

      buf.append("  window.document." + SUBMIT_FORM + ".method              = 'POST';" + PTUtility.Line_Separator);
      buf.append("  window.document." + SUBMIT_FORM + ".action              = " + ((SUBMIT_ACTION == null) ? "'<!-- WSLET CODE=PTAdmin --><!-- PARAM NAME=SERVLET_PATH VALUE=PTACTION_SERVLET --><!-- /WSLET -->';" : ("'" + SUBMIT_ACTION + "';")) + PTUtility.Line_Separator);
      // These parameters are pasted inside single quotes with no escaping; a null parameter yields
      // the literal text 'null' in the script.
      buf.append("  window.document." + SUBMIT_FORM + ".ACTION_FLAG.value   = '" + ACTION_FLAG + "';" + PTUtility.Line_Separator + PTUtility.Line_Separator);

     // CVID_LIST still holding the sentinel means no bulk list was chosen, so the single-item
     // frame and template are used; any other value selects the bulk frame and template.
     buf.append("  if (CVID_LIST_Value() == 'NO_ACTION')" + PTUtility.Line_Separator);
     buf.append("  {" + PTUtility.Line_Separator);
     buf.append("    window.document." + SUBMIT_FORM + ".target              = '" + TARGET_FRAME + "';" + PTUtility.Line_Separator);
     buf.append("    window.document." + SUBMIT_FORM + ".TEMPLATE_FLAG.value = '" + TEMPLATE_FLAG + "';" + PTUtility.Line_Separator);
     buf.append("  }" + PTUtility.Line_Separator);
     buf.append("  else" + PTUtility.Line_Separator);
     buf.append("  {" + PTUtility.Line_Separator);
     buf.append("    window.document." + SUBMIT_FORM + ".target              = '" + BULK_TARGET_FRAME + "';" + PTUtility.Line_Separator);
     buf.append("    window.document." + SUBMIT_FORM + ".TEMPLATE_FLAG.value = '" + BULK_TEMPLATE_FLAG + "';" + PTUtility.Line_Separator);
     buf.append("  }" + PTUtility.Line_Separator + PTUtility.Line_Separator);

      buf.append("  // PT Security Data" + PTUtility.Line_Separator);
      // role, token, timestamp, Transition_From_State and Transition_To_State must exist as
      // globals in the page.
      buf.append("  window.document." + SUBMIT_FORM + ".role.value          = role;" + PTUtility.Line_Separator);
      buf.append("  window.document." + SUBMIT_FORM + ".token.value         = token;" + PTUtility.Line_Separator);
      buf.append("  window.document." + SUBMIT_FORM + ".timestamp.value     = timestamp;" + PTUtility.Line_Separator);
      buf.append("  window.document." + SUBMIT_FORM + ".modify_time.value   = CtrlUtils.getValue('modify_time');" + PTUtility.Line_Separator);
      buf.append("  window.document." + SUBMIT_FORM + ".FROM_STATE.value  = Transition_From_State;" + PTUtility.Line_Separator);
      buf.append("  window.document." + SUBMIT_FORM + ".TO_STATE.value    = Transition_To_State;" + PTUtility.Line_Separator);
      // The button bar frame is switched to the wait template before the form is submitted.
      buf.append("  " + SUBBUTTONBAR_FRAME + ".location=" + "'<!-- WSLET CODE=PTAdmin --><!-- PARAM NAME=SERVLET_PATH VALUE=PTWEB_SERVLET --><!-- /WSLET -->?ACTION_FLAG=tokenless_form&TEMPLATE_FLAG=" + WAITBUTTONBAR_TEMPLATE + "';" + PTUtility.Line_Separator);
      buf.append("  window.document." + SUBMIT_FORM + ".submit();" + PTUtility.Line_Separator);
      buf.append("}" + PTUtility.Line_Separator);

      return (buf.toString());
  }

    // Control types that are left out of the generated query code.
    private static boolean isSkippedQueryType(int type)
    {
        switch(type)
        {
        case 12:
        case 157:
        case 199:
        case 201:
        case 285:
        case 296:
        case 306:
        case 336:
        case 352:
            return true;
        }

        return false;
    }

  private String genQueryAttributeNameArray()
  {
      String array_name = (String) getLocalParam("GEN_QUERY_ATTRIBUTE_NAME_ARRAY");
      StringBuilder buf = new StringBuilder(256);

      CrProcessMgr mgr = (CrProcessMgr) ContextData.get("CRP_XML");

      Node q_nodes[];
      Node lifecycle = (Node) ContextData.get("LIFECYCLE");
      Document doc   = (Document)       ContextData.get("DOCUMENT");

      // The overload is chosen by whether LIFECYCLE is null, whereas genQueryFunction chooses by
      // whether LIFECYCLE_NAME is null.
      q_nodes = (null == lifecycle) ? mgr.getQueryAttributes(doc) :
                                      mgr.getQueryAttributes(doc, lifecycle);

      buf.append("var "+ array_name + " = new Array();" + PTUtility.Line_Separator);

      for (int i = 0; i < q_nodes.length; i++)
      {
          // Query code classifies attributes by WEB_TYPE, whereas the transition code reads TYPE.
          int controlType = PTUtility.getControlType(mgr.getBaseWebType(mgr.getNodeAttribute(q_nodes[i], "WEB_TYPE", "ATTRIBUTE")));

          if (isSkippedQueryType(controlType))
              continue;

          String name       = mgr.getNodeAttribute(q_nodes[i], "NAME", "ATTRIBUTE");

          buf.append(array_name + ".push('" + name + "');" + PTUtility.Line_Separator);
      }

      return (buf.toString());
    }

  /**
   * Without QUERY_ONLY, emits a stub returning an empty string. With it, builds a query string
   * that always starts with the problem-type clause.
   */
  private String genQueryFunction()
  {
      StringBuilder buf = new StringBuilder("");

      boolean QUERY_ONLY = (getLocalParam("QUERY_ONLY") != null);

      String  CCM_LIST                = (String) getLocalParam("CCM_LIST");
      String  CCM_DATALISTBOX         = (String) getLocalParam("CCM_DATALISTBOX");

      String  GEN_QUERY_FUNCTION      = (String) getLocalParam("GEN_QUERY_FUNCTION");

      ConfigFile systemconf = (ConfigFile) ContextData.get("PT_DATASTRUCT");
      String  packageName = (String)      ContextData.get("PACKAGE_NAME");
      String  roleName  = (String)      ContextData.get("ROLE_NAME");

      if (QUERY_ONLY)
      {
          CrProcessMgr mgr = (CrProcessMgr) ContextData.get("CRP_XML");
          Document doc   = (Document)       ContextData.get("DOCUMENT");

          Node q_nodes[];

          Node      lifecycle = (Node)           ContextData.get("LIFECYCLE");
          String    LIFECYCLE_NAME = (String)           ContextData.get("LIFECYCLE_NAME");

          q_nodes = (LIFECYCLE_NAME != null) ?
              mgr.getQueryAttributes(doc, lifecycle) :
              mgr.getQueryAttributes(doc);

          buf.append("function " + GEN_QUERY_FUNCTION + PTUtility.Line_Separator);
          buf.append("{" + PTUtility.Line_Separator);

          buf.append("  var retval = \"(cvtype='problem')\";" + PTUtility.Line_Separator);
          buf.append(PTUtility.Line_Separator);

          for (int i = 0; i < q_nodes.length; i++)
          {
              String name       = mgr.getNodeAttribute(q_nodes[i], "NAME", "ATTRIBUTE");
              int controlType     = PTUtility.getControlType(mgr.getBaseWebType(mgr.getNodeAttribute(q_nodes[i], "WEB_TYPE", "ATTRIBUTE")));

              if (isSkippedQueryType(controlType))
                  continue;

              // A clause is added only when the control was modified and still has a value, so
              // clearing a field drops its condition rather than matching empty.
              buf.append("  if (CtrlUtils.isModified('");
              buf.append(name);
              buf.append("'))");
              buf.append(PTUtility.Line_Separator);
              buf.append("  {");
              buf.append(PTUtility.Line_Separator);
              buf.append("    if (CtrlUtils.hasValue('");
              buf.append(name);
              buf.append("'))");
              buf.append(PTUtility.Line_Separator);
              buf.append("    {");
              buf.append(PTUtility.Line_Separator);

              switch (controlType)
              {
                  // Control type 122 supplies its whole clause through getQueryValue, so only the
                  // "and " joiner is added here.
                  case PTUtility.id_DATE :
                      buf.append("      retval += \"and \" + CtrlUtils.getQueryValue('");
                      buf.append(name);
                      buf.append("');");
                      buf.append(PTUtility.Line_Separator);
                      break;

                  default:
                      // For a modified control "owner" holding "bob", retval grows from
                      // (cvtype='problem') to (cvtype='problem')and(owner='bob'). The value is
                      // inserted as typed.
                      buf.append("      retval += \"and(");
                      buf.append(name);
                      buf.append("='\" + CtrlUtils.getValue('");
                      buf.append(name);
                      buf.append("') + \"')\";");
                      buf.append(PTUtility.Line_Separator);

                      break;
              }

              buf.append("    }" + PTUtility.Line_Separator);
              buf.append("  }" + PTUtility.Line_Separator);
              buf.append(PTUtility.Line_Separator);
          }

          buf.append("  return (retval);" + PTUtility.Line_Separator);
          buf.append("}" + PTUtility.Line_Separator);
          buf.append(PTUtility.Line_Separator);

          //
          // Add the query CCM_LIST to the package
          //

          if (CCM_DATALISTBOX != null && CCM_LIST != null)
          {
              // The list entry is registered only when no role is set and both CCM_LIST and
              // CCM_DATALISTBOX are given. With CCM_LIST "ql" and LIFECYCLE_NAME "dev", the list
              // is named "ql_dev", while the datalistbox entry below names the list as plain
              // CCM_LIST.
              if (roleName == null)
              {
                  StringBuilder buf1 = new StringBuilder("");

                  buf1.append("[CCM_LIST]");
                  buf1.append("[NAME]");

                  if (LIFECYCLE_NAME != null )
                  {
                      buf1.append(CCM_LIST + "_" + LIFECYCLE_NAME);
                  }
                  else
                  {
                      buf1.append(CCM_LIST);
                  }
                  buf1.append("[/NAME]");
                  buf1.append("[SECTION]");
                  buf1.append("CCM_QUERY");
                  buf1.append("[/SECTION]");
                  buf1.append("[VALUES]");
                  buf1.append(packageName);
                  buf1.append("[/VALUES]");
                  buf1.append("[APPEND]");
                  buf1.append("true");
                  buf1.append("[/APPEND]");
                  buf1.append("[/CCM_LIST]");

                  systemconf.AddConfiguration(buf1.toString(), "");

                  StringBuilder buf2 = new StringBuilder("");

                  buf2.append("[CCM_DATALISTBOX]");
                  buf2.append("[NAME]");
                  buf2.append(CCM_DATALISTBOX);
                  buf2.append("[/NAME]");
                  buf2.append("[LIST]");
                  buf2.append(CCM_LIST);
                  buf2.append("[/LIST]");
                  buf2.append("[/CCM_DATALISTBOX]");

                  systemconf.AddConfiguration(buf2.toString(), "");
              }

          }
      }
      else
      {
          buf.append("function " + GEN_QUERY_FUNCTION + PTUtility.Line_Separator);
          buf.append("{" + PTUtility.Line_Separator);
          buf.append("  return ('');" + PTUtility.Line_Separator);
          buf.append("}" + PTUtility.Line_Separator);
          buf.append(PTUtility.Line_Separator);
      }

      return (buf.toString());
  }

  /**
   * Emits an XML fragment builder with one ATTRIBUTE block per modified preference. Each name gets
   * the prefix "user_", and each value goes through xmlEncode, which the page must define. Unlike
   * the query code, no control type is skipped.
   */
  private String genUserPrefFunction()
  {
      StringBuilder buf = new StringBuilder("");

      String  GEN_USER_PREF_FUNCTION   = (String) getLocalParam("GEN_USER_PREF_FUNCTION");

      CrProcessMgr mgr = (CrProcessMgr) ContextData.get("CRP_XML");
      Document doc   = (Document)       ContextData.get("DOCUMENT");

      Node p_nodes[];

      Node      lifecycle = (Node)           ContextData.get("LIFECYCLE");

      String    LIFECYCLE_NAME = (String)           ContextData.get("LIFECYCLE_NAME");

      p_nodes = (LIFECYCLE_NAME != null) ?
                mgr.getUserPrefAttributes(doc, lifecycle) :
                mgr.getUserPrefAttributes(doc);

      buf.append("var crlf = \"");
      // The line ending follows the server JVM's os.name, not the browser. The Java text "\\r\\n"
      // emits the escape sequence \r\n into the script, and the browser turns it into CR LF when
      // it parses the string.
      buf.append(System.getProperty("os.name").indexOf("Windows")>=0 ? "\\r\\n" : "\\n");
      buf.append("\";");
      buf.append(PTUtility.Line_Separator);

      buf.append("function " + GEN_USER_PREF_FUNCTION + PTUtility.Line_Separator);
      buf.append("{" + PTUtility.Line_Separator);
      buf.append("  var retval = \"\";" + PTUtility.Line_Separator);
      buf.append(PTUtility.Line_Separator);

      for (int i = 0; i < p_nodes.length; i++)
      {
          String name = mgr.getNodeAttribute(p_nodes[i], "NAME", "ATTRIBUTE");

          buf.append("    if (CtrlUtils.isModified('");
          buf.append(name);
          buf.append("'))");
          buf.append(PTUtility.Line_Separator);
          buf.append("    {");
          buf.append(PTUtility.Line_Separator);

          // The "\t" inside these Java literals emits real tab characters, both as indentation and
          // inside the generated string values.
          buf.append("\t\tretval += \"<ATTRIBUTE>\" + crlf;");
          buf.append(PTUtility.Line_Separator);
          buf.append("\t\tretval += \"\t<NAME>user_");
          buf.append(name);
          buf.append("</NAME>\" + crlf;");
          buf.append(PTUtility.Line_Separator);
          buf.append("\t\tretval += \"\t<VALUE>\" + xmlEncode(CtrlUtils.getValue('");
          buf.append(name);
          buf.append("'))");
          buf.append(" + \"</VALUE>\" + crlf;");
          buf.append(PTUtility.Line_Separator);
          buf.append("\t\tretval += \"\t<TYPE>name-value</TYPE>\" + crlf;");
          buf.append(PTUtility.Line_Separator);
          buf.append("\t\tretval += \"</ATTRIBUTE>\" + crlf;");
          buf.append(PTUtility.Line_Separator);

          buf.append("\t}");
          buf.append(PTUtility.Line_Separator);

          buf.append(PTUtility.Line_Separator);
      }

      buf.append("  return retval;");
      buf.append(PTUtility.Line_Separator);
      buf.append("}");
      buf.append(PTUtility.Line_Separator);
      buf.append(PTUtility.Line_Separator);

      return (buf.toString());
  }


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
      String webType = crmgr.getNodeAttribute( attr_list[i], "WEB_TYPE", "ATTRIBUTE" );
      String baseType = crmgr.getBaseWebType( webType );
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
          case PTUtility.id_TOGGLE:
            Value.append(getToggle(name,GEN_QUERY_FORM,true,1,value, webType, package_tmpl, custom_context_data));
            break;
          case PTUtility.id_STRING:
            Value.append(getString(name,CONTROL_WIDTH,GEN_QUERY_FORM,true,1,value,webType, package_tmpl, custom_context_data));
            break;
          case PTUtility.id_VALUELISTBOX:
            Value.append(getValueListbox(name,GEN_QUERY_FORM,true,1,value, webType, package_tmpl, custom_context_data));
            break;
          case PTUtility.id_LISTBOX:
            // The listbox receives the whole attribute list, not just the current node.
            Value.append(getListbox(crmgr,doc,name,GEN_QUERY_FORM,attr_list, null, null, err, true,1,value, webType, package_tmpl, custom_context_data));
            break;
          case PTUtility.id_USER:
            Value.append(getUser(name,CONTROL_WIDTH,GEN_QUERY_FORM,true,1,value, webType, package_tmpl, custom_context_data));
            break;
          case PTUtility.id_DATE:
            Value.append(getDate(name,CONTROL_WIDTH,GEN_QUERY_FORM,true,1,value, webType, package_tmpl, custom_context_data));
            break;
          case PTUtility.id_NUMBER:
            //added the type parameter to getNumber method
            Value.append(getNumber(name,CONTROL_WIDTH,GEN_QUERY_FORM,true,1,value, webType, package_tmpl, custom_context_data, crmgr.getNodeAttribute( attr_list[i], "TYPE", "ATTRIBUTE" )));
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
      String webType = crmgr.getNodeAttribute( attr_list[i], "WEB_TYPE", "ATTRIBUTE" );
      String baseType = crmgr.getBaseWebType( webType );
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
          case PTUtility.id_TOGGLE:
            Value.append(getToggle(name,GEN_USER_PREF_FORM,true,1,value, webType, package_tmpl, custom_context_data));
            break;
          case PTUtility.id_READONLY:
            Value.append(getReadOnly(name,true,1,value, webType, package_tmpl, custom_context_data));
            break;
          case PTUtility.id_CCMLOG:
            Value.append(getLog(name,true,1,value, webType, package_tmpl, custom_context_data));
            break;
          case PTUtility.id_STRING:
            Value.append(getString(name,CONTROL_WIDTH,GEN_USER_PREF_FORM,true,1,value, webType, package_tmpl, custom_context_data));
            break;
          case PTUtility.id_VALUELISTBOX:
            Value.append(getValueListbox(name,GEN_USER_PREF_FORM,true,1,value, webType, package_tmpl, custom_context_data));
            break;
          case PTUtility.id_LISTBOX:
            Value.append(getListbox(crmgr,doc,name,GEN_USER_PREF_FORM,attr_list, null, null, err, true,1,value, webType, package_tmpl, custom_context_data));
            break;
          case PTUtility.id_USER:
            Value.append(getUser(name,CONTROL_WIDTH,GEN_USER_PREF_FORM,true,1,value, webType, package_tmpl, custom_context_data));
            break;
          case PTUtility.id_DATE:
            Value.append(getDate(name,CONTROL_WIDTH,GEN_USER_PREF_FORM,true,1,value, webType, package_tmpl, custom_context_data));
            break;
          case PTUtility.id_NUMBER:
            //added the type parameter to getNumber method
            Value.append(getNumber(name,CONTROL_WIDTH,GEN_USER_PREF_FORM,true,1,value, webType, package_tmpl, custom_context_data, crmgr.getNodeAttribute( attr_list[i], "TYPE", "ATTRIBUTE" )));
            break;
          case PTUtility.id_TEXT:
            Value.append(getText(name,CONTROL_WIDTH,"4",GEN_USER_PREF_FORM,true,true,1, value, webType, package_tmpl, custom_context_data));
            break;
          case PTUtility.id_ANNOTATED_TEXT:
            Value.append(getAnnotatedText(name,CONTROL_WIDTH,"4",GEN_USER_PREF_FORM,true,true,1, value, webType, package_tmpl, custom_context_data));
            break;
          case PTUtility.id_EXTENDED_TEXT:
            Value.append(getExtendedText(name,CONTROL_WIDTH,"5",GEN_USER_PREF_FORM,true,true,1, value, webType, package_tmpl, custom_context_data));
            break;
          // These four codes emit nothing and deliberately avoid the unknown-type row.
          case PTUtility.id_RELATION:
          case PTUtility.id_HIDDEN:		
          case PTUtility.id_E_SIGNATURE:		
          case PTUtility.id_SUBSCRIPTION:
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

    String baseType = null;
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
      baseType  = crmgr.getBaseWebType( type );
      if(!PTUtility.isPseudoAttribute( name ))
      {
        if(name.equals("problem_number"))
        {
          problem_number_req = true;
        }
        // CCM_RELATION attributes and pseudo attributes get no script, but problem_number is still
        // noted above even when it is a relation.
        if(!baseType.equals("CCM_RELATION"))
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
      baseType    = crmgr.getBaseWebType( type );
      if(!PTUtility.isPseudoAttribute( name ))
      {
        if(name.equals("problem_number"))
        {
          problem_number_opt = true;
        }
        if(!baseType.equals("CCM_RELATION"))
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



	private String genTransModifyByPass()
	{
		StringBuilder str = new StringBuilder( "" );
		// Debug is on whenever SHOW_ONLY is present, whatever its value.
		boolean debug = getLocalParam( "SHOW_ONLY" ) == null ? false : true;
		CrProcessMgr crpXml = (CrProcessMgr)ContextData.get( "CRP_XML" );
		Document doc = (Document)ContextData.get( "DOCUMENT" );
		Node lc = (Node)ContextData.get( "LIFECYCLE" );
		String transTemplate = (String)getLocalParam( "TRANSITION_TEMPLATE" );
		String funcName = (String)getLocalParam( "GEN_TRANSMODIFY_BYPASS" );

		Node [] transitions;
		int i, cnt;
		String toState;
		String transName;

		String dialogLess = crpXml.getDialoglessTransitionsInfo( doc );
		// This is an exact, case-sensitive match on "false", while the per-transition
		// REQUIRE_DIALOG test below ignores case.
		if (dialogLess.equals( "false" ))
		{
			str.append( "if (hasModifications())" + PTUtility.Line_Separator );
			str.append( "\t{" + PTUtility.Line_Separator );
			str.append( "\t\tif (!confirm('<!-- WSLET CODE=PTString --><!-- PARAM NAME=RESOURCE_STRING VALUE=err00074 --><!-- /WSLET -->'))" + PTUtility.Line_Separator );
			str.append( "\t\t{" + PTUtility.Line_Separator );
			str.append( "\t\t\treturn;" + PTUtility.Line_Separator );
			str.append( "\t\t}" + PTUtility.Line_Separator );
			str.append( "\t}" + PTUtility.Line_Separator );
		}

		str.append( PTUtility.Line_Separator );

		// Without a SHOW_ONLY parameter this returns an empty string, so the confirmation prologue
		// built above reaches the page only when SHOW_ONLY is set.
		if (debug == false)
			return( "" );

		transitions = crpXml.getTransitions( lc );
		cnt = transitions.length;
		for (i = 0; i < cnt; i++)
		{
			transName = crpXml.getNodeAttribute( transitions[ i ], "NAME", "TRANSITION" );
			toState = crpXml.getNodeAttribute( transitions[ i ], "TO_STATE", "TRANSITION" );
			// The dialogLess variable is reused here for each transition's own REQUIRE_DIALOG
			// value.
			dialogLess = crpXml.getNodeAttribute( transitions[ i ], "REQUIRE_DIALOG", "TRANSITION" );

			// Only transitions whose REQUIRE_DIALOG is "false" get a branch. Each branch calls
			// funcName with the target state and returns, so the first transition in document
			// order whose name matches wins.
			if (dialogLess.equalsIgnoreCase( "false" ))
			{
				// Transition names and target states are inserted as they are between single
				// quotes in the generated JavaScript.
				str.append( "  if (" + transTemplate + " == '" + transName + "')" + PTUtility.Line_Separator );
				str.append( "  {" + PTUtility.Line_Separator );
				str.append( "    " + funcName + "('" + toState + "');" + PTUtility.Line_Separator );
				str.append( "    return;" + PTUtility.Line_Separator );
				str.append( "  }" + PTUtility.Line_Separator + PTUtility.Line_Separator );
			}
		}

		return( str.toString() );
	}

	private String genTransModifyFunction()
	{
		CrProcessMgr crpXml = (CrProcessMgr)ContextData.get( "CRP_XML" );
		Document doc = (Document)ContextData.get( "DOCUMENT" );

		String dialogLess = crpXml.getDialoglessTransitionsInfo( doc );
		// When dialogless info is exactly "false", the generated submit function checks no
		// required attributes. Any other value selects the validating variant.
		if (dialogLess.equals( "false" ))
			return( ignoreRequiredAttributes() );
		else
			return( considerRequiredAttributes() );
	}

	private String ignoreRequiredAttributes()
	{
		StringBuilder str = new StringBuilder( "" );

		String funcName = (String)getLocalParam( "GEN_TRANSMODIFY_FUNCTION" );
		String submitForm = (String)getLocalParam( "SUBMIT_FORM" );
		String buttonbar = (String)getLocalParam( "SUBBUTTONBAR_FRAME" );
		String waitTemplate = (String)getLocalParam( "WAITBUTTONBAR_TEMPLATE" );
		String targetFrame = (String)getLocalParam( "TARGET_FRAME" );
		String templateFlag = (String)getLocalParam( "TEMPLATE_FLAG" );
		String actionFlag = (String)getLocalParam( "ACTION_FLAG" );
		String url = (String)getLocalParam( "CS_SUBMIT_ACTION" );

		str.append( "function " + funcName + "(next_state)" + PTUtility.Line_Separator );
		str.append( "{" + PTUtility.Line_Separator );
		// The generated function does nothing while the form is still loading.
		str.append( "  if (IsFormLoading())" + PTUtility.Line_Separator );
		str.append( "    return;" + PTUtility.Line_Separator + PTUtility.Line_Separator );

		str.append( "  window.document." + submitForm + "." + "problem_number" + ".value = CtrlUtils.getValue('" + "problem_number" + "');" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + "." + "crstatus" + ".value = next_state;" + PTUtility.Line_Separator + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".method              = 'POST';" + PTUtility.Line_Separator );
		// A null CS_SUBMIT_ACTION emits a nested PTAdmin WSLET tag in place of a literal action
		// URL.
		str.append( "  window.document." + submitForm + ".action              = " + ((url == null) ? "'<!-- WSLET CODE=PTAdmin --><!-- PARAM NAME=SERVLET_PATH VALUE=PTACTION_SERVLET --><!-- /WSLET -->';" : ("'" + url + "';")) + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".target              = '" + targetFrame + "';" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".ACTION_FLAG.value   = '" + actionFlag + "';" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".TEMPLATE_FLAG.value = '" + templateFlag + "';" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + "." + "CVID_LIST" + ".value = " + "CVID_LIST" + "_Value();" + PTUtility.Line_Separator );
		str.append( "  // PT Security Data" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".role.value          = role;" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".token.value         = token;" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".timestamp.value     = timestamp;" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".modify_time.value   = CtrlUtils.getValue('modify_time');" + PTUtility.Line_Separator );
		// The button bar frame is pointed at the wait template before submit() is called on the
		// form.
		str.append( "  " + buttonbar + ".location='<!-- WSLET CODE=PTAdmin --><!-- PARAM NAME=SERVLET_PATH VALUE=PTWEB_SERVLET --><!-- /WSLET -->?ACTION_FLAG=tokenless_form&TEMPLATE_FLAG=" + waitTemplate + "';" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".submit();" + PTUtility.Line_Separator );
		str.append( "}" + PTUtility.Line_Separator );

		return( str.toString() );
	}

	private String considerRequiredAttributes()
	{
		final boolean debug = getLocalParam( "SHOW_ONLY" ) != null;

		StringBuilder str = new StringBuilder( "" );

		String funcName = (String)getLocalParam( "GEN_TRANSMODIFY_FUNCTION" );
		String submitForm = (String)getLocalParam( "SUBMIT_FORM" );
		String buttonbar = (String)getLocalParam( "SUBBUTTONBAR_FRAME" );
		String waitTemplate = (String)getLocalParam( "WAITBUTTONBAR_TEMPLATE" );
		String targetFrame = (String)getLocalParam( "TARGET_FRAME" );
		String templateFlag = (String)getLocalParam( "TEMPLATE_FLAG" );
		String actionFlag = (String)getLocalParam( "ACTION_FLAG" );
		String url = (String)getLocalParam( "CS_SUBMIT_ACTION" );

		CrProcessMgr crpXml = (CrProcessMgr)ContextData.get( "CRP_XML" );
		final Node Node = (Node)ContextData.get( "NODE" );
		Document doc = (Document)ContextData.get( "DOCUMENT" );
		Node lc = (Node)ContextData.get( "LIFECYCLE" );
		String roleName = (String)ContextData.get( "ROLE_NAME" );
		final Node [] reqAttributes;
		final Node [] optAttributes;

		// With a NODE in the context, the attribute lists come from the process manager, filtered
		// by lifecycle, node and role. Otherwise this class's own lookups are used with only the
		// document and role.
		if (Node != null)
		{
			reqAttributes = crpXml.GetReqAttributes( doc, lc, Node, debug, roleName );
			optAttributes = crpXml.GetOptAttributes( doc, lc, Node, debug, roleName );
		}
		else
		{
			reqAttributes = GetReqAttributes( crpXml, doc, roleName );
			optAttributes = GetOptAttributes( crpXml, doc, roleName );
		}

		str.append( "function " + funcName + "(next_state)" + PTUtility.Line_Separator );
		str.append( "{" + PTUtility.Line_Separator );
		str.append( "  if (IsFormLoading())" + PTUtility.Line_Separator );
		str.append( "    return;" + PTUtility.Line_Separator + PTUtility.Line_Separator );
		str.append( "  // PT Required Attribute Data" + PTUtility.Line_Separator );
		boolean problem_number_found = false;

		int i, cnt = reqAttributes.length;
		for (i = 0; i < cnt; i++)
		{
			String attrName = crpXml.getNodeAttribute( reqAttributes[ i ], "NAME", "ATTRIBUTE" );
			String attrType = crpXml.getNodeAttribute( reqAttributes[ i ], "TYPE", "ATTRIBUTE" );
			String attrBaseType = crpXml.getBaseWebType( attrType );

			// Pseudo attributes are skipped before the problem_number check, so a pseudo attribute
			// never counts as providing problem_number.
			if (PTUtility.isPseudoAttribute( attrName ))
				continue;

			if (attrName.equals( "problem_number" ))
				problem_number_found = true;

			// This test comes after the problem_number check, so a problem_number of relation base
			// type still counts as found and suppresses the unconditional copy below, though no
			// code is emitted for it.
			if (attrBaseType.equals( "CCM_RELATION" ))	//	Do NOT generate code for attributes of defining
				continue;								//	type of a relation or relational template.

			// For a required attribute, an empty control raises PTAlert with the attribute's alias
			// and aborts the submit. A filled control is copied into the form only if modified.
			str.append( "  if (!CtrlUtils.hasValue('" );
			str.append( attrName );
			str.append( "'))" );
			str.append( PTUtility.Line_Separator );
			str.append( "  {" );
			str.append( PTUtility.Line_Separator );
			str.append( "    PTAlert('" );
			// The alias is HTML-escaped before being placed in the resource string that appears
			// inside a single-quoted JavaScript literal.
			str.append( PTUtility.getSystemData().getResourceString( "java0545", PTUtility.createValidHtmlString( GetAlias( crpXml, doc, attrName ) )) );
			str.append( "',2);" );
			str.append( PTUtility.Line_Separator );
			str.append( "    return;" );
			str.append( PTUtility.Line_Separator );
			str.append( "  }" );
			str.append( PTUtility.Line_Separator );
			str.append( "  else" );

			str.append( PTUtility.Line_Separator );
			str.append( PTUtility.Line_Separator );

			str.append( "  {" );
			str.append( PTUtility.Line_Separator );
			str.append( "    if (CtrlUtils.isModified('" );
			str.append( attrName );
			str.append( "')) window.document." );
			str.append( submitForm );
			str.append( "." );
			str.append( attrName );
			str.append( ".value = CtrlUtils.getValue('" );
			str.append( crpXml.getNodeAttribute( reqAttributes[ i ], "NAME", "ATTRIBUTE" ) );
			str.append( "');" );
			str.append( PTUtility.Line_Separator );
			str.append( "  }" );
			str.append( PTUtility.Line_Separator );
			str.append( PTUtility.Line_Separator );
		}

		str.append( "  // PT Optional Attribute Data" + PTUtility.Line_Separator );
		cnt = optAttributes.length;
		for (i = 0; i < cnt; i++)
		{
			String attrName = crpXml.getNodeAttribute( optAttributes[ i ], "NAME", "ATTRIBUTE" );
			String attrType = crpXml.getNodeAttribute( optAttributes[ i ], "TYPE", "ATTRIBUTE" );
			String attrBaseType = crpXml.getBaseWebType( attrType );

			if (PTUtility.isPseudoAttribute( attrName ))
				continue;

			if (attrName.equals( "problem_number" ))
				problem_number_found = true;

			if (attrBaseType.equals( "CCM_RELATION" ))	//	Do NOT generate code for attributes of defining
				continue;								//	type of a relation or relational template.

			str.append( "  if (CtrlUtils.isModified('" );
			str.append( attrName );
			str.append( "'))" );
			str.append( PTUtility.Line_Separator );
			str.append( "    window.document." );
			str.append( submitForm );
			str.append( "." );
			str.append( attrName );
			str.append( ".value = CtrlUtils.getValue('" );
			str.append( crpXml.getNodeAttribute( optAttributes[ i ], "NAME", "ATTRIBUTE" ) );
			str.append( "');" );
			str.append( PTUtility.Line_Separator );
			str.append( PTUtility.Line_Separator );
		}

		// The unconditional copy is emitted only when no listed attribute is named problem_number.
		// When it is listed, the field is copied only if the user modified it.
		if( ! problem_number_found )
			str.append( "  window.document." + submitForm + "." + "problem_number" + ".value = CtrlUtils.getValue('" + "problem_number" + "');" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + "." + "crstatus" + ".value = next_state;" + PTUtility.Line_Separator + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".method              = 'POST';" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".action              = " + ((url == null) ? "'<!-- WSLET CODE=PTAdmin --><!-- PARAM NAME=SERVLET_PATH VALUE=PTACTION_SERVLET --><!-- /WSLET -->';" : ("'" + url + "';")) + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".target              = '" + targetFrame + "';" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".ACTION_FLAG.value   = '" + actionFlag + "';" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".TEMPLATE_FLAG.value = '" + templateFlag + "';" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + "." + "CVID_LIST" + ".value = " + "CVID_LIST" + "_Value();" + PTUtility.Line_Separator );
		str.append( "  // PT Security Data" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".role.value          = role;" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".token.value         = token;" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".timestamp.value     = timestamp;" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".modify_time.value   = CtrlUtils.getValue('modify_time');" + PTUtility.Line_Separator );
		str.append( "  " + buttonbar + ".location='<!-- WSLET CODE=PTAdmin --><!-- PARAM NAME=SERVLET_PATH VALUE=PTWEB_SERVLET --><!-- /WSLET -->?ACTION_FLAG=tokenless_form&TEMPLATE_FLAG=" + waitTemplate + "';" + PTUtility.Line_Separator );
		str.append( "  window.document." + submitForm + ".submit();" + PTUtility.Line_Separator );
		str.append( "}" + PTUtility.Line_Separator );

		return( str.toString() );
	}

	/**
	 * Returns the ALIAS of the first source attribute whose NAME equals the given name. If none
	 * matches, it returns the name unchanged. A null name throws.
	 */
	private String GetAlias( CrProcessMgr crpXml, Document doc, String attribute )
	{
		Node [] attributes = crpXml.getSourceAttributes( doc );
		int i, count = attributes.length;

		for (i = 0; i < count; i++)
			if (attribute.equals( crpXml.getNodeAttribute( attributes[ i ], "NAME", "ATTRIBUTE" ) ))
			{
				return( crpXml.getNodeAttribute( attributes[ i ], "ALIAS", "ATTRIBUTE" ) );
			}

		return( attribute );
	}

	/**
	 * Emits a JavaScript predicate that returns true as soon as any required or optional,
	 * non-pseudo, non-relation attribute is modified by the user. It returns false while the form
	 * is loading or when nothing changed.
	 */
	private String genModifyCheckFunction()
	{
		final boolean debug = getLocalParam( "SHOW_ONLY" ) != null;

		StringBuilder str = new StringBuilder( "" );

		String funcName = (String)getLocalParam( "GEN_MODIFY_CHECK" );

		CrProcessMgr crpXml = (CrProcessMgr)ContextData.get( "CRP_XML" );
		Node Node = (Node)ContextData.get( "NODE" );
		Document doc = (Document)ContextData.get( "DOCUMENT" );
		Node lc = (Node)ContextData.get( "LIFECYCLE" );
		String roleName = (String)ContextData.get( "ROLE_NAME" );
		Node [] reqAttributes;
		Node [] optAttributes;

		if (Node != null)
		{
			reqAttributes = crpXml.GetReqAttributes( doc, lc, Node, debug, roleName );
			optAttributes = crpXml.GetOptAttributes( doc, lc, Node, debug, roleName );
		}
		else
		{
			reqAttributes = GetReqAttributes( crpXml, doc, roleName );
			optAttributes = GetOptAttributes( crpXml, doc, roleName );
		}

		// No parentheses are appended here, so the GEN_MODIFY_CHECK value must include the
		// parameter list itself.
		str.append( "function " + funcName + PTUtility.Line_Separator );
		str.append( "{" + PTUtility.Line_Separator );
		str.append( "  if (IsFormLoading())" + PTUtility.Line_Separator );
		str.append( "    return false;" + PTUtility.Line_Separator + PTUtility.Line_Separator );

		int i, cnt = reqAttributes.length;
		for (i = 0; i < cnt; i++)
		{
			String attrName = crpXml.getNodeAttribute( reqAttributes[ i ], "NAME", "ATTRIBUTE" );
			String attrType = crpXml.getNodeAttribute( reqAttributes[ i ], "TYPE", "ATTRIBUTE" );
			String attrBaseType = crpXml.getBaseWebType( attrType );

			if (PTUtility.isPseudoAttribute( attrName ))
				continue;

			if (attrBaseType.equals( "CCM_RELATION" ))	//	Do NOT generate code for attributes of defining
				continue;								//	type of a relation or relational template.

			// This uses isModifiedByUser, unlike the submit functions, which copy fields on
			// isModified.
			str.append( createIsModifiedByUserJS( attrName ) );
		}

		cnt = optAttributes.length;
		for (i = 0; i < cnt; i++)
		{
			String attrName = crpXml.getNodeAttribute( optAttributes[ i ], "NAME", "ATTRIBUTE" );
			String attrType = crpXml.getNodeAttribute( optAttributes[ i ], "TYPE", "ATTRIBUTE" );
			String attrBaseType = crpXml.getBaseWebType( attrType );

			if (PTUtility.isPseudoAttribute( attrName ))
				continue;

			if (attrBaseType.equals( "CCM_RELATION" ))	//	Do NOT generate code for attributes of defining
				continue;								//	type of a relation or relational template.

			str.append( createIsModifiedByUserJS( attrName ) );
		}

		str.append( PTUtility.Line_Separator );
		str.append( "    return (false);" + PTUtility.Line_Separator );
		str.append( "}" + PTUtility.Line_Separator );

		return( str.toString() );
	}

	/**
	 * Returns two lines of JavaScript that make the enclosing function return true when the named
	 * control was modified by the user.
	 */
	private String createIsModifiedByUserJS( String attrName )
	{
		StringBuilder str = new StringBuilder();
		str.append( "  if (CtrlUtils.isModifiedByUser('" );
		str.append( attrName );
		str.append( "'))" );
		str.append( PTUtility.Line_Separator );
		str.append( "    return true;" );
		str.append( PTUtility.Line_Separator );
		return( str.toString() );
	}


  /**
   * Returns JavaScript text made of a shared _abort_operation_ flag, the entry function, a plain
   * submit function and, unless NO_ATTACHMENTS is set, an attachment submit function. All three
   * functions read the same required and optional field lists.
   */
  private String genSubmitFunction()
  {

    // The following parameters identify behaviors of the function.
    boolean show_only = (getLocalParam("SHOW_ONLY") != null);
    // These flags are on whenever the parameter is present, whatever its value, so a value of
    // "false" still turns them on.
    boolean no_attachments = (getLocalParam("NO_ATTACHMENTS") != null);
    boolean default_database = (getLocalParam("DEFAULT_DATABASE") != null);

    StringBuilder Buffer = new StringBuilder("");

    // This name is emitted after "function " with no parameter list added. The value must carry
    // its own, and crstatus has to be in scope in the body it opens.
    String subfunc           = (String) getLocalParam("GEN_SUBMIT_FUNCTION");
    String subform           = (String) getLocalParam("SUBMIT_FORM");
    String atchform          = (String) getLocalParam("ATTACHMENT_FORM");
    String waitbar           = (String) getLocalParam("SUBBUTTONBAR_FRAME");
    String waittemplate      = (String) getLocalParam("WAITBUTTONBAR_TEMPLATE");
    String subtargetframe    = (String) getLocalParam("TARGET_FRAME");
    String subtemplate       = (String) getLocalParam("TEMPLATE_FLAG");
    String subactionflag     = (String) getLocalParam("SUBMIT_ACTION_FLAG");
    String atchactionflag    = (String) getLocalParam("ATTACHMENT_ACTION_FLAG");
    String cssubaction       = (String) getLocalParam("CS_SUBMIT_ACTION");
    String subfuncname       = (String) getLocalParam("SUBMIT_FUNC_NAME");
    String subatchfuncname   = (String) getLocalParam("SUBMIT_ATTACH_FUNC_NAME");

    CrProcessMgr crp_xml = (CrProcessMgr) ContextData.get("CRP_XML");
    Node         node    = (Node)         ContextData.get("NODE");
    Document     document       = (Document)     ContextData.get("DOCUMENT");
    Node         lifecycle      = (Node)         ContextData.get("LIFECYCLE");
    String       rolename       = (String)       ContextData.get("ROLE_NAME");
    Node[]       required       = null;
    Node[]       optional       = null;
    Node[]       readonly       = null;

    if (node != null)
    {
      // Retrieves the required and optional attributes from the node.
      required          = crp_xml.GetReqAttributes( document, lifecycle, node, show_only, rolename);
      optional          = crp_xml.GetOptAttributes( document, lifecycle, node, show_only, rolename);

      // Add read only attributes to optional attribute
      readonly  = crp_xml.GetROAttributes(document,lifecycle,node,false,rolename);
    }
    else
    {
      // Retrieves the required and optional attributes.
      required          = GetReqAttributes( crp_xml, document, rolename);
      optional          = GetOptAttributes( crp_xml, document, rolename);
    }

    int i;
    int len;

    // Adds read only fields
    List<Node> rolist     = new ArrayList<Node>();
    List<String> roname   = new ArrayList<String>();

    if (readonly != null)
    {
      // Collect the read only attributes except modify_time
      for ( i = 0; i < readonly.length; i++)
      {
        Node tmp = readonly[i];
        String name = crp_xml.getNodeAttribute( tmp, "NAME", "ATTRIBUTE");

        // modify_time is kept out of both lists. It is never appended to the optional fields and
        // never treated as read-only by the roname checks.
        if (!"modify_time".equals(name))
        {
          rolist.add(tmp);
          roname.add(name);
        }
      }
    }

    if (rolist.size() > 0)
    {
      // Read-only fields are appended after the optional ones so both optional loops emit them.
      // roname is the only thing that tells them apart there.
      optional = concat(optional, rolist.toArray(new Node[rolist.size()]));
    }

    boolean found_status = false;

    // Declared once at top level so controls and both submit functions share one flag.
    Buffer.append( "var _abort_operation_ = false;" + PTUtility.Line_Separator + PTUtility.Line_Separator);

    Buffer.append( "function " + subfunc + PTUtility.Line_Separator);
    Buffer.append( "{" + PTUtility.Line_Separator);
    Buffer.append( "  if (IsFormLoading())" + PTUtility.Line_Separator);
    Buffer.append( "    return;" + PTUtility.Line_Separator + PTUtility.Line_Separator);

    if (no_attachments)
    {
      if (subfuncname != null)
        Buffer.append( "  " + subfuncname + "(crstatus);" + PTUtility.Line_Separator);
      else
        Buffer.append( "  submit_form(crstatus);" + PTUtility.Line_Separator );
    }
    else
    {
      Buffer.append("  if (has_attachments())" + PTUtility.Line_Separator);

      if (subatchfuncname != null)
        Buffer.append( "    " + subatchfuncname + "(crstatus);" + PTUtility.Line_Separator);
      else
        Buffer.append( "    submit_form_with_attachment(crstatus);" + PTUtility.Line_Separator);

      Buffer.append( "  else" + PTUtility.Line_Separator);

      if (subfuncname != null)
        Buffer.append( "    " + subfuncname + "(crstatus);" + PTUtility.Line_Separator);
      else
        Buffer.append( "    submit_form(crstatus);" + PTUtility.Line_Separator );
    }

    Buffer.append("}" + PTUtility.Line_Separator);

    if (subfuncname != null)
      Buffer.append( "function " + subfuncname + "(crstatus)" + PTUtility.Line_Separator);
    else
      Buffer.append( "function submit_form(crstatus)" + PTUtility.Line_Separator );

    Buffer.append("{" + PTUtility.Line_Separator);
    Buffer.append("  if (IsFormLoading())" + PTUtility.Line_Separator);
    Buffer.append("    return;" + PTUtility.Line_Separator + PTUtility.Line_Separator);

    Buffer.append("  // PT Required Attribute Data" + PTUtility.Line_Separator);

    // required and optional must be non-null at this point. An empty array emits only the heading
    // comment.
    for ( i = 0, len = required.length; i < len; i++)
    {
      String name = crp_xml.getNodeAttribute( required[i], "NAME", "ATTRIBUTE");
      String type = crp_xml.getNodeAttribute( required[i], "TYPE", "ATTRIBUTE");
      String bwtype = crp_xml.getBaseWebType(type);


      // Skip these predefined attributes.
      if ( PTUtility.isPseudoAttribute(name) ||
           name.equals("problem_number") ||
           bwtype.equals("CCM_RELATION"))
        continue;

      // For each required field, the generated code alerts with the field's label and stops the
      // submit if the field is empty. Otherwise it copies the value into the hidden form.
      Buffer.append("  if (!CtrlUtils.hasValue('");
      Buffer.append(name);
      Buffer.append("'))");
      Buffer.append(PTUtility.Line_Separator);
      Buffer.append("  {");
      Buffer.append(PTUtility.Line_Separator);
      Buffer.append("   PTAlert('");

      Buffer.append( PTUtility.getSystemData().getResourceString(
        "java0545", PTUtility.createValidHtmlString(GetLabel(crp_xml, document, name, lifecycle, required[i]))));


      Buffer.append( "',2);");
      Buffer.append( PTUtility.Line_Separator);
      Buffer.append( "    return;");
      Buffer.append( PTUtility.Line_Separator);
      Buffer.append( "   }");
      Buffer.append( PTUtility.Line_Separator);

      Buffer.append( "  window.document.");
      Buffer.append( subform);
      Buffer.append( ".");
      Buffer.append( name);
      Buffer.append( ".value = CtrlUtils.getValue('");
      Buffer.append( name);
      Buffer.append( "');");
      Buffer.append( PTUtility.Line_Separator);
      Buffer.append( PTUtility.Line_Separator);

      // When crstatus is a posted field, the form value wins, and the crstatus argument is not
      // written further down.
      if ( name.equals("crstatus"))
        found_status = true;
    }

    Buffer.append("  // PT Optional Attribute Data" + PTUtility.Line_Separator);

    for ( i = 0, len = optional.length; i < len; i++)
    {
      String name = crp_xml.getNodeAttribute( optional[i], "NAME", "ATTRIBUTE");
      String type = crp_xml.getNodeAttribute( optional[i], "TYPE", "ATTRIBUTE");
      String bwtype = crp_xml.getBaseWebType(type);
      String inherit = crp_xml.getNodeAttribute( optional[i], "INHERIT_VALUE", "ATTRIBUTE");

      // Skip these predefined attributes.
      if ( PTUtility.isPseudoAttribute(name) ||
           name.equals("problem_number") ||
           bwtype.equals("CCM_RELATION"))
        continue;

      // Non-inheriting, non read only fields are only posted when modified.
      if (!roname.contains(name) && inherit.equals("false"))
      {
        Buffer.append( "  if (CtrlUtils.isModified('");
        Buffer.append( name);
        Buffer.append( "'))");
        Buffer.append( PTUtility.Line_Separator);
        Buffer.append( "  {");
      }

      Buffer.append( PTUtility.Line_Separator);
      Buffer.append( "    window.document.");
      Buffer.append( subform);
      Buffer.append( ".");
      Buffer.append( name);
      Buffer.append( ".value = CtrlUtils.getValue('");
      Buffer.append( name);
      Buffer.append( "');");


      if (!roname.contains(name) && inherit.equals("false"))
      {
        // The closing brace lands on the same line as the assignment, after its ';'.
        Buffer.append( "  }");
      }
      Buffer.append( PTUtility.Line_Separator);
      Buffer.append( PTUtility.Line_Separator);

      if ( name.equals("crstatus"))
        found_status = true;
    }


    // Adds the DRA check
    Buffer.append("  if (!DraUtils.checkIfDraRulesApplied())" + PTUtility.Line_Separator);
    Buffer.append("  {" + PTUtility.Line_Separator);
    Buffer.append("    return;" + PTUtility.Line_Separator);
    Buffer.append("  }" + PTUtility.Line_Separator + PTUtility.Line_Separator);

    // Adds the Abort flag check
    Buffer.append("  // Abort the request if flag was set by a control" + PTUtility.Line_Separator);
    // The flag is tested only after every field has been read. It is cleared before returning so
    // the next submit starts clear.
    Buffer.append("  if (_abort_operation_)" + PTUtility.Line_Separator);
    Buffer.append("  {" + PTUtility.Line_Separator);
    Buffer.append("    _abort_operation_ = false; // Reset the flag" + PTUtility.Line_Separator);
    Buffer.append("    return;" + PTUtility.Line_Separator);
    Buffer.append("  }" + PTUtility.Line_Separator + PTUtility.Line_Separator);

    // Posts the function argument only when no field named crstatus was emitted above.
    if (!found_status)
    {
      Buffer.append( "  window.document.");
      Buffer.append( subform);
      Buffer.append( ".");
      Buffer.append( "crstatus");
      Buffer.append( ".value = crstatus;");
      Buffer.append( PTUtility.Line_Separator);
      Buffer.append( PTUtility.Line_Separator);
    }

    Buffer.append( "  window.document.");
    Buffer.append( subform);
    Buffer.append( ".method              = 'POST';");
    Buffer.append( PTUtility.Line_Separator);

    Buffer.append( "  window.document.");
    Buffer.append( subform);
    Buffer.append( ".action              = ");

    // Without CS_SUBMIT_ACTION, the action is an embedded WSLET tag naming PTACTION_SERVLET rather
    // than a literal path.
    if (cssubaction == null)
      Buffer.append( "'<!-- WSLET CODE=PTAdmin --><!-- PARAM NAME=SERVLET_PATH VALUE=PTACTION_SERVLET -->"+
                    "<!-- /WSLET -->';");
    else
      Buffer.append( "'" + cssubaction + "';");

    Buffer.append( PTUtility.Line_Separator);

    Buffer.append( "  window.document.");
    Buffer.append( subform);
    Buffer.append( ".target              = '");
    Buffer.append( subtargetframe);
    Buffer.append( "';");
    Buffer.append( PTUtility.Line_Separator);

    Buffer.append( "  window.document.");
    Buffer.append( subform);
    Buffer.append( ".ACTION_FLAG.value   = '");
    Buffer.append( subactionflag);
    Buffer.append( "';");
    Buffer.append( PTUtility.Line_Separator);

    Buffer.append( "  window.document.");
    Buffer.append( subform);
    Buffer.append( ".TEMPLATE_FLAG.value = '");
    Buffer.append( subtemplate);
    Buffer.append( "';");
    Buffer.append( PTUtility.Line_Separator);

    // indexOf > 0 needs "_associate" after the first character. A SUBMIT_ACTION_FLAG that starts
    // with "_associate" gets neither this block nor the CCM_CALLBACK below, which tests < 0.
    // SUBMIT_ACTION_FLAG must be non-null.
    if (subactionflag.indexOf("_associate") > 0)
    {
      Buffer.append( "  window.document.");
      Buffer.append( subform);
      Buffer.append( ".");
      Buffer.append( "RELATION_NAME");
      Buffer.append( ".value = Transition_Relation;");
      Buffer.append( PTUtility.Line_Separator);

      Buffer.append( "  window.document.");
      Buffer.append( subform);
      Buffer.append( ".");
      Buffer.append( "problem_number");
      Buffer.append( ".value = CtrlUtils.getValue('");
      Buffer.append( "problem_number");
      Buffer.append( "');");
      Buffer.append( PTUtility.Line_Separator);
    }

    Buffer.append( "  // PT Security Data");
    Buffer.append( PTUtility.Line_Separator);

    Buffer.append( "  window.document.");
    Buffer.append( subform);
    Buffer.append( ".role.value          = role;");
    Buffer.append( PTUtility.Line_Separator);

    Buffer.append( "  window.document.");
    Buffer.append( subform);
    Buffer.append( ".token.value         = token;");
    Buffer.append( PTUtility.Line_Separator);

    Buffer.append( "  window.document.");
    Buffer.append( subform);
    Buffer.append( ".timestamp.value     = timestamp;");
    Buffer.append( PTUtility.Line_Separator);

    Buffer.append( "  window.document.");
    Buffer.append( subform);
    Buffer.append( ".TO_STATE.value      = Transition_To_State;");
    Buffer.append( PTUtility.Line_Separator);

    if (subactionflag.indexOf("_associate") < 0)
    {
      Buffer.append( "  window.document.");
      Buffer.append( subform);
      // No line break follows. The next statement shares the line, and the trailing ';' keeps it
      // valid.
      Buffer.append( ".CCM_CALLBACK.value  = 'if (window.opener && !window.opener.closed)");
      Buffer.append( "if (window.opener.refresh)");
      Buffer.append( "window.opener.refresh();';");
    }

    if (default_database)
    {
      Buffer.append( "  window.document.");
      Buffer.append( subform);
      Buffer.append( ".database.value   \t = default_database;");
      Buffer.append( PTUtility.Line_Separator);
    }

    Buffer.append( "  ");
    // Points the button-bar frame at the wait template before submitting, so the bar changes while
    // the POST is pending.
    Buffer.append( waitbar);
    Buffer.append( ".location='<!-- WSLET CODE=PTAdmin --><!-- PARAM NAME=SERVLET_PATH VALUE=PTWEB_SERVLET -->"+
      "<!-- /WSLET -->?ACTION_FLAG=tokenless_form&TEMPLATE_FLAG=");
    Buffer.append( waittemplate);
    Buffer.append( "';");
    Buffer.append( PTUtility.Line_Separator);

    Buffer.append( "  window.document.");
    Buffer.append( subform);
    Buffer.append( ".submit();");
    Buffer.append( PTUtility.Line_Separator);
    Buffer.append("}" + PTUtility.Line_Separator);



    if (!no_attachments)
    {
      // Now create the Submit form with attachment.

      if (subatchfuncname != null)
        Buffer.append("function " + subatchfuncname + "(crstatus)" + PTUtility.Line_Separator);
      else
        Buffer.append("function submit_form_with_attachment(crstatus)" + PTUtility.Line_Separator);

      Buffer.append("{" + PTUtility.Line_Separator);
      Buffer.append("  if (IsFormLoading())" + PTUtility.Line_Separator);
      Buffer.append("    return;" + PTUtility.Line_Separator + PTUtility.Line_Separator);

      Buffer.append("  // PT Required Attribute Data" + PTUtility.Line_Separator);

      // Same checks as the plain function, but values go to ATTACHMENT_FORM.
      for ( i = 0, len = required.length; i < len; i++)
      {
        String name = crp_xml.getNodeAttribute( required[i], "NAME", "ATTRIBUTE");
        String type = crp_xml.getNodeAttribute( required[i], "TYPE", "ATTRIBUTE");
        String bwtype = crp_xml.getBaseWebType(type);


        // Skip these predefined attributes.
        if ( PTUtility.isPseudoAttribute(name) ||
             name.equals("problem_number") ||
             bwtype.equals("CCM_RELATION"))
          continue;

        Buffer.append("  if (!CtrlUtils.hasValue('");
        Buffer.append(name);
        Buffer.append("'))");

        Buffer.append(PTUtility.Line_Separator);
        Buffer.append("  {");
        Buffer.append(PTUtility.Line_Separator);
        Buffer.append("   PTAlert('");

        Buffer.append( PTUtility.getSystemData().getResourceString(
          "java0545", PTUtility.createValidHtmlString(GetLabel(crp_xml, document, name, lifecycle, required[i]))));

        Buffer.append( "',2);");
        Buffer.append( PTUtility.Line_Separator);
        Buffer.append( "    return;");
        Buffer.append( PTUtility.Line_Separator);
        Buffer.append( "   }");

        Buffer.append( "  window.document.");
        Buffer.append( atchform);
        Buffer.append( ".");
        Buffer.append( name);
        Buffer.append( ".value = CtrlUtils.getValue('");
        Buffer.append( name);
        Buffer.append( "');");

        Buffer.append( PTUtility.Line_Separator);
        Buffer.append( PTUtility.Line_Separator);

        if ( name.equals("crstatus"))
          found_status = true;
      }
      Buffer.append( "  // PT Optional Attribute Data");
      Buffer.append( PTUtility.Line_Separator);

      // Unlike the plain function, INHERIT_VALUE is ignored here. Every non-read-only optional
      // field is posted only when modified.
      for ( i = 0, len = optional.length; i < len; i++)
      {
        String name = crp_xml.getNodeAttribute( optional[i], "NAME", "ATTRIBUTE");
        String type = crp_xml.getNodeAttribute( optional[i], "TYPE", "ATTRIBUTE");
        String bwtype = crp_xml.getBaseWebType(type);

        // Skip these predefined attributes.
        if ( PTUtility.isPseudoAttribute(name) ||
             name.equals("problem_number") ||
             bwtype.equals("CCM_RELATION"))
          continue;

        // Modified fields will have the data posted; read only fields are always posted.
        if (!roname.contains(name))
        {
          Buffer.append( "  if (CtrlUtils.isModified('");
          Buffer.append( name);
          Buffer.append( "'))");

          Buffer.append( PTUtility.Line_Separator);
          Buffer.append( "  {");
        }

        Buffer.append( PTUtility.Line_Separator);
        Buffer.append( "    window.document.");
        Buffer.append( atchform);
        Buffer.append( ".");
        Buffer.append( name);
        Buffer.append( ".value = CtrlUtils.getValue('");
        Buffer.append( name);
        Buffer.append( "');");
        Buffer.append( PTUtility.Line_Separator);

        if (!roname.contains(name))
        {
          Buffer.append( "  }");
        }

        Buffer.append( PTUtility.Line_Separator);
        Buffer.append( PTUtility.Line_Separator);

        if ( name.equals("crstatus"))
          found_status = true;
      }

      // This function has no DRA check, only the abort check.
      Buffer.append("  // Abort the request if flag was set by a control" + PTUtility.Line_Separator);
      Buffer.append("  if (_abort_operation_)" + PTUtility.Line_Separator);
      Buffer.append("  {" + PTUtility.Line_Separator);
      Buffer.append("    _abort_operation_ = false; // Reset the flag" + PTUtility.Line_Separator);
      Buffer.append("    return;" + PTUtility.Line_Separator);
      Buffer.append("  }" + PTUtility.Line_Separator + PTUtility.Line_Separator);

      // found_status carries over from the plain function. Both walk the same lists, so the result
      // matches what it would be if recomputed here.
      if (!found_status)
      {
        Buffer.append( "  window.document.");
        Buffer.append( atchform);
        Buffer.append( ".");
        Buffer.append( "crstatus");
        Buffer.append( ".value = crstatus;");
        Buffer.append( PTUtility.Line_Separator);
        Buffer.append( PTUtility.Line_Separator);
      }

      Buffer.append( "  window.document.");
      Buffer.append( atchform);
      Buffer.append( ".method              = 'POST';");
      Buffer.append( PTUtility.Line_Separator);

      Buffer.append( "  window.document.");
      Buffer.append( atchform);
      Buffer.append( ".action              = ");

      if (cssubaction == null)
        Buffer.append( "'<!-- WSLET CODE=PTAdmin --><!-- PARAM NAME=SERVLET_PATH VALUE=PTACTION_SERVLET -->"+
                      "<!-- /WSLET -->';");
      else
        Buffer.append( "'" + cssubaction + "';");

      Buffer.append( PTUtility.Line_Separator);

      Buffer.append( "  window.document.");
      Buffer.append( atchform);
      Buffer.append( ".target              = '");
      Buffer.append( subtargetframe);
      Buffer.append( "';");
      Buffer.append( PTUtility.Line_Separator);

      Buffer.append( "  window.document.");
      Buffer.append( atchform);
      Buffer.append( ".ACTION_FLAG.value   = '");
      // ATTACHMENT_ACTION_FLAG is used here, while TEMPLATE_FLAG and TARGET_FRAME are shared with
      // the plain function. ATTACHMENT_ACTION_FLAG must be non-null.
      Buffer.append( atchactionflag);
      Buffer.append( "';");
      Buffer.append( PTUtility.Line_Separator);

      Buffer.append( "  window.document.");
      Buffer.append( atchform);
      Buffer.append( ".TEMPLATE_FLAG.value = '");
      Buffer.append( subtemplate);
      Buffer.append( "';");
      Buffer.append( PTUtility.Line_Separator);


      if (atchactionflag.indexOf("_associate") > 0)
      {
        Buffer.append( "  window.document.");
        Buffer.append( atchform);
        Buffer.append( ".");
        Buffer.append( "RELATION_NAME");
        Buffer.append( ".value = Transition_Relation;");
        Buffer.append( PTUtility.Line_Separator);

        Buffer.append( "  window.document.");
        Buffer.append( atchform);
        Buffer.append( ".");
        Buffer.append( "problem_number");
        Buffer.append( ".value = CtrlUtils.getValue('");
        Buffer.append( "problem_number");
        Buffer.append( "');");
        Buffer.append( PTUtility.Line_Separator);
      }

      Buffer.append( "  // PT Security Data");
      Buffer.append( PTUtility.Line_Separator);

      Buffer.append( "  window.document.");
      Buffer.append( atchform);
      Buffer.append( ".role.value          = role;");
      Buffer.append( PTUtility.Line_Separator);

      Buffer.append( "  window.document.");
      Buffer.append( atchform);
      Buffer.append( ".token.value         = token;");
      Buffer.append( PTUtility.Line_Separator);

      Buffer.append( "  window.document.");
      Buffer.append( atchform);
      Buffer.append( ".timestamp.value     = timestamp;");
      Buffer.append( PTUtility.Line_Separator);

      // Always set here, whatever the action flag, unlike the plain function.
      Buffer.append( "  window.document.");
      Buffer.append( atchform);
      Buffer.append( ".CCM_CALLBACK.value  = 'if (window.opener && !window.opener.closed)");
      Buffer.append( "if (window.opener.refresh)");
      Buffer.append( "window.opener.refresh();';");

      if (default_database)
      {
        Buffer.append( "  window.document.");
        Buffer.append( atchform);
        Buffer.append( ".database.value   \t = default_database;");
        Buffer.append( PTUtility.Line_Separator);
      }

      Buffer.append( "  ");
      Buffer.append( waitbar);
      Buffer.append( ".location='<!-- WSLET CODE=PTAdmin --><!-- PARAM NAME=SERVLET_PATH VALUE=PTWEB_SERVLET -->"+
        "<!-- /WSLET -->?ACTION_FLAG=tokenless_form&TEMPLATE_FLAG=");
      Buffer.append( waittemplate);
      Buffer.append( "';");
      Buffer.append( PTUtility.Line_Separator);

      Buffer.append( "  window.document.");
      Buffer.append( atchform);
      Buffer.append( ".submit();");
      Buffer.append( PTUtility.Line_Separator);

      Buffer.append("}" + PTUtility.Line_Separator);
    }

    return (Buffer.toString());
  }


	/**
	 * This method is used to find out whether dependent attributes for a given
	 * attribute appear on the same form or not.
	 *
	 * @param attr_name the attribute for which we are interested in finding its
	 * dependent attributes.
	 * @param dep_attrs delimited list containing all dependent
	 * attributes.
	 * @param common_nodes the attributes which will appear on each and every
	 * page.
	 * @param multi_nodes  the attributes which will appear on only concurrent
	 * or multi form. 
	 * @param trans_nodes  the attributes which will appear on only transition 
	 * form. 
	 * @return true if any of the dependent attributes is there.
	 * @see <code>getListbox</code>.
	 */
	private boolean isDependentAvailable(String attr_name, String dep_attrs,
										 Node[] common_nodes,
										 Node[] multi_nodes,
										 Node[] trans_nodes,
										 CrProcessMgr crpmgr,
										 PTError st)
	{
		try {
		  // A null or empty dependent list means there is nothing to depend on, so the result is
		  // false.
		  if ((dep_attrs != null) && (dep_attrs.length() > 0)) {
			Vector	listingAttr = PTUtility.parseValues(dep_attrs,
														PTUtility.getSystemData()
																 .GetDelimiter());
			int 	numAttributes = listingAttr.size();
			String	na;

			// One flag is kept per listed name, and each starts out false.
			boolean flg[] = new boolean[numAttributes];
			for(int k = 0; k < numAttributes; k++) {
			  flg[k] = false;
			  // common_nodes is scanned for every listed name. multi_nodes and trans_nodes are
			  // scanned for a name only when no match was found before them.
			  for(int i = 0, n = common_nodes.length; i < n; i++) {
			    na = crpmgr.getNodeAttribute(common_nodes[i],
			  						"NAME",
			  						"ATTRIBUTE");

  				// Pseudo attributes and relation-typed attributes are skipped, so they never count
  				// as a present dependent even when their NAME matches.
  				String baWebtype = crpmgr.getBaseWebType(crpmgr.getNodeAttribute(
  						                                   common_nodes[i],
  						                                   "TYPE",
  						                                   "ATTRIBUTE"));

  				// ignore pseudo attribute, ignore relation attribute
  				if (PTUtility.isPseudoAttribute(na) || baWebtype.equals("CCM_RELATION"))
  					continue;

  				// compareTo returning 0 means exact, case-sensitive equality of the two names.
  				if ((na).compareTo((String) listingAttr.elementAt(k)) == 0) {
			      flg[k] = true;
			    }
			  }
			  // multi_nodes and trans_nodes may be null and are then skipped. common_nodes is used
			  // without a null check.
			  if (!flg[k] && (multi_nodes != null)) {
			    for (int i = 0, n = multi_nodes.length; i < n; i++) {
			      na = crpmgr.getNodeAttribute(multi_nodes[i],
			  					"NAME",
			  					"ATTRIBUTE");
  					String baWebtype = crpmgr.getBaseWebType(crpmgr.getNodeAttribute(
  							                                 multi_nodes[i],
  							                                 "TYPE",
  							                                 "ATTRIBUTE"));

  					// ignore pseudo attribute, ignore relation attribute
  					if (PTUtility.isPseudoAttribute(na) || baWebtype.equals("CCM_RELATION"))
  						continue;
  					if ((na).compareTo((String) listingAttr.elementAt(k)) == 0) {

			       	flg[k] = true;
			      }
			    }
			  }
			  if (!flg[k] && (trans_nodes != null)) {
			    for(int i = 0, n = trans_nodes.length; i < n; i++) {
			      na = crpmgr.getNodeAttribute(trans_nodes[i],
			  					"NAME",
			  					"ATTRIBUTE");
  					String baWebtype = crpmgr.getBaseWebType(crpmgr.getNodeAttribute(
  							                                 trans_nodes[i],
  							                                 "TYPE",
  							                                 "ATTRIBUTE"));

  					// ignore pseudo attribute, ignore relation attribute
  					if (PTUtility.isPseudoAttribute(na) || baWebtype.equals("CCM_RELATION"))
  						continue;
  					if ((na).compareTo((String) listingAttr.elementAt(k)) == 0) {

			        flg[k] = true;
			      }
			    }
			  }
			}
			// true as soon as any of the dependent attributes is present
			for (int i = 0; i < numAttributes; i++) {
			  if (flg[i]) {
			    return true;
			  }
			}
			// This is reached when no listed name matched, including when the list parses to no
			// entries.
			return false;
		  }
		} catch (Exception e) {
		  // Any exception during the scan, including one from a null common_nodes or a null NAME,
		  // is recorded in st with the attribute name and reported as no dependent available.
		  st.appendMessage("Define Listbox: " + attr_name);
		}
		return false;
	}

	/**
	 * Builds the PTInclude block for a CCM_LISTBOX attribute. Unlike the other builders, it reads
	 * DEPENDENT_ATTRS from doc and emits SUB_DEP_CHECK.
	 */
	private String getListbox(CrProcessMgr crpmgr,
							  Document doc, String attr_name,
	    					  String act_name, Node[] common_nodes,
	    					  Node[] multi_nodes, Node[] trans_nodes,
							  PTError st, boolean bFormInTable, int totalColumns,
							  String sub_label, String list_name, String process_name,
							  String sublkups_string)
	{
		StringBuilder 	list_content = new StringBuilder("");

		// DEPENDENT_ATTRS holds a delimited list of attribute names. When it is null or empty, the
		// dependency check comes out false.
		String dep_attrs = crpmgr.getCRProcessAttributeValue(doc,
															 attr_name,
                        				                     "DEPENDENT_ATTRS");
        
		// This runs before any output is built. A failed scan only adds a message to st, and the
		// listbox is still generated with SUB_DEP_CHECK set to false.
		boolean flgDependentAvail = isDependentAvailable(attr_name,
														 dep_attrs,
														 common_nodes,
														 multi_nodes,
														 trans_nodes,
														 crpmgr,
														 st);
        
	    // The list name is controlled from the .wsl file.
        String listbox_name = getRelativePathForControl(process_name, attr_name, 
        		list_name, "CCM_LISTBOX");

        // This opening TR and the closing TR after /WSLET depend on the same flag. Keep them
        // paired or the table row is left unbalanced.
        if(bFormInTable) {
			list_content.append("<TR>" + PTUtility.Line_Separator);
		}
        
        // Everything between this marker and the /WSLET line forms one nested PTInclude block, and
        // its PARAM comments configure that block.
        list_content.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        // The name is the control path chosen by getRelativePathForControl, for example
        // attr_controls/base.CCM_LISTBOX.
        list_content.append("<!-- PARAM NAME='" + listbox_name + "' -->" + PTUtility.Line_Separator);
        list_content.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + attr_name + "' -->" + PTUtility.Line_Separator);
        // A null label omits the param, but an empty label is still written.
        if(sub_label != null)
	        list_content.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + sub_label + "' -->" + PTUtility.Line_Separator);
        // The custom context is written only when it is non-null and non-empty.
        if((sublkups_string != null) && (sublkups_string.length() > 0)) {
	        list_content.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + sublkups_string + "' -->" 
	        		+ PTUtility.Line_Separator);
        }
	    list_content.append("<!-- PARAM NAME=SUB_FORM VALUE='" + act_name + "' -->" + PTUtility.Line_Separator);
	    // Only the listbox block carries SUB_DEP_CHECK. The boolean is written unquoted as true or
	    // false.
	    list_content.append("<!-- PARAM NAME=SUB_DEP_CHECK VALUE=" + flgDependentAvail + " -->" + PTUtility.Line_Separator);
		// The column count is written unquoted as an integer.
		list_content.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + totalColumns + " -->" + PTUtility.Line_Separator);
		
		// to support separate transition form
		String form_type = (String)getLocalParam("TRANSITION_ONLY");
		// Each form-type flag is tested on its own, so several SUB_TYPE_OF_FORM lines can be
		// written if several local params are set. Presence alone counts: any non-null value, even
		// an empty one, turns the flag on.
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->" + PTUtility.Line_Separator);

		// to support separate show form
		form_type = (String)getLocalParam("SHOW_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);

		// to support separate submit form
		form_type = (String)getLocalParam("SUBMIT_ONLY");
		// COPY_ONLY is read only when SUBMIT_ONLY is absent. Either one writes the same SUBMIT
		// line, so at most one SUBMIT line is emitted.
		if (form_type == null) form_type = (String)getLocalParam("COPY_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->" + PTUtility.Line_Separator);

		// to support separate query form
		form_type = (String)getLocalParam("QUERY_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->" + PTUtility.Line_Separator);

		// to support preference form
		form_type = (String)getLocalParam("PREF_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);

		list_content.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

		if(bFormInTable) {
			list_content.append("</TR>" + PTUtility.Line_Separator);
		}
		return(list_content.toString());
	}

	/**
	 * Builds the same block as getListbox for a CCM_VALUELISTBOX control, without the dependency
	 * check.
	 */
	private String getValueListbox(String attr_name, String act_name, 
								   boolean bFormInTable, int totalColumns, 
								   String sub_label, String list_name, String process_name,
								   String sublkups_string)
	{
		StringBuilder list_content = new StringBuilder("");

        // The list box name is controlled from the .wsl file.  
        String listbox_name = getRelativePathForControl(process_name, attr_name, list_name, "CCM_VALUELISTBOX");

        if(bFormInTable) {
			list_content.append("<TR>" + PTUtility.Line_Separator);
		}

		list_content.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
	    list_content.append("<!-- PARAM NAME='" + listbox_name + "' -->" + PTUtility.Line_Separator);
	    list_content.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + attr_name + "' -->" + PTUtility.Line_Separator);
        if(sub_label != null)
	        list_content.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + sub_label + "' -->" + PTUtility.Line_Separator);
        if((sublkups_string != null) && (sublkups_string.length() > 0)) {
	        list_content.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + sublkups_string + "' -->" 
	        		+ PTUtility.Line_Separator);
        }
	    list_content.append("<!-- PARAM NAME=SUB_FORM VALUE='" + act_name + "' -->" + PTUtility.Line_Separator);
		list_content.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + totalColumns + " -->" + PTUtility.Line_Separator);

		// to support separate transition form
		String form_type = (String)getLocalParam("TRANSITION_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->" + PTUtility.Line_Separator);

		// to support separate show form
		form_type = (String)getLocalParam("SHOW_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);

		// to support separate submit form
		form_type = (String)getLocalParam("SUBMIT_ONLY");
		if (form_type == null) form_type = (String)getLocalParam("COPY_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->" + PTUtility.Line_Separator);

		// to support separate query form
		form_type = (String)getLocalParam("QUERY_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->" + PTUtility.Line_Separator);

		// to support preference form
		form_type = (String)getLocalParam("PREF_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);

		list_content.append("<!-- /WSLET -->" + PTUtility.Line_Separator);
			
		if(bFormInTable) {
			list_content.append("</TR>" + PTUtility.Line_Separator);
		}
		return(list_content.toString());
	}

	/**
	 * Builds the block for a CCM_RELATION control. In addition to the common params, it names the
	 * relation form and the relation.
	 */
	private String getRelation(String attr_name, String act_name, String formName,
							   boolean bNoAction, boolean bFormInTable, 
							   int totalColumns, String sub_label, String list_name,
							   String process_name, String sublkups_string)
	{
		StringBuilder list_content = new StringBuilder("");

		// The list box name is controlled from the .wsl file.  
        String listbox_name = getRelativePathForControl(process_name, attr_name, list_name, "CCM_RELATION");

		if(bFormInTable) {
			list_content.append("<TR>" + PTUtility.Line_Separator);
		}
        
        list_content.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        list_content.append("<!-- PARAM NAME='" + listbox_name + "' -->" + PTUtility.Line_Separator);
        list_content.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + attr_name + "' -->" + PTUtility.Line_Separator);
        if(sub_label != null)
	        list_content.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + sub_label + "' -->" + PTUtility.Line_Separator);
        if((sublkups_string != null) && (sublkups_string.length() > 0)) {
	        list_content.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + sublkups_string + "' -->" 
	        		+ PTUtility.Line_Separator);
        }
	    list_content.append("<!-- PARAM NAME=SUB_FORM VALUE='" + act_name + "' -->" + PTUtility.Line_Separator);
	    list_content.append("<!-- PARAM NAME=SUB_RELATION_FORM_NAME VALUE='" + formName + "' -->" + PTUtility.Line_Separator);
	    // When bNoAction is set, the relation name is the literal NO_ACTION instead of the
	    // attribute name.
	    list_content.append("<!-- PARAM NAME=SUB_RELATION_NAME VALUE='" + (bNoAction ? "NO_ACTION" : attr_name) + "' -->" 
	    		+ PTUtility.Line_Separator);
		list_content.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + totalColumns + " -->" + PTUtility.Line_Separator);

		// to support separate transition form
		String form_type = (String)getLocalParam("TRANSITION_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->" + PTUtility.Line_Separator);

		// to support separate show form
		form_type = (String)getLocalParam("SHOW_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);

		// to support separate submit form
		form_type = (String)getLocalParam("SUBMIT_ONLY");
		if (form_type == null) form_type = (String)getLocalParam("COPY_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->" + PTUtility.Line_Separator);

		// to support separate query form
		form_type = (String)getLocalParam("QUERY_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->" + PTUtility.Line_Separator);

		// to support preference form
		form_type = (String)getLocalParam("PREF_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);

		list_content.append("<!-- /WSLET -->" + PTUtility.Line_Separator);
			
		if(bFormInTable) {
			list_content.append("</TR>" + PTUtility.Line_Separator);
		}
		return(list_content.toString());
	}

	/**
	 * Builds the block for a CCM_HIDDEN control. It has no size and no dependency check.
	 */
	private String getHidden(String attr_name, String act_name,
							 boolean bFormInTable, int totalColumns,
							 String sub_label, String list_name, 
							 String process_name, String sublkups_string)
	{
		StringBuilder list_content = new StringBuilder("");
		
		// The list box name is controlled from the .wsl file.  
        String listbox_name = getRelativePathForControl(process_name, attr_name, list_name, "CCM_HIDDEN");
        
        if(bFormInTable) {
			list_content.append("<TR>" + PTUtility.Line_Separator);
		}
        
        list_content.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        list_content.append("<!-- PARAM NAME='" + listbox_name + "' -->" + PTUtility.Line_Separator);
        list_content.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + attr_name + "' -->" + PTUtility.Line_Separator);
        if(sub_label != null)
	        list_content.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + sub_label + "' -->" + PTUtility.Line_Separator);
        if((sublkups_string != null) && (sublkups_string.length() > 0)) {
	        list_content.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + sublkups_string + "' -->" 
	        		+ PTUtility.Line_Separator);
        }
	    list_content.append("<!-- PARAM NAME=SUB_FORM VALUE='" + act_name + "' -->" + PTUtility.Line_Separator);
		list_content.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + totalColumns + " -->" + PTUtility.Line_Separator);

		// to support separate transition form
		String form_type = (String)getLocalParam("TRANSITION_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->" + PTUtility.Line_Separator);

		// to support separate show form
		form_type = (String)getLocalParam("SHOW_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);

		// to support separate submit form
		form_type = (String)getLocalParam("SUBMIT_ONLY");
		if (form_type == null) form_type = (String)getLocalParam("COPY_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->" + PTUtility.Line_Separator);

		// to support separate query form
		form_type = (String)getLocalParam("QUERY_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->" + PTUtility.Line_Separator);

		// to support preference form
		form_type = (String)getLocalParam("PREF_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);

		list_content.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

		if(bFormInTable) {
			list_content.append("</TR>" + PTUtility.Line_Separator);
		}
		return(list_content.toString());
	}
	
	/**
	 * Builds the block for a CCM_STRING control. It adds SUB_SIZE, written quoted exactly as
	 * given.
	 */
	private String getString(String attr_name, String size,
	    					 String act_name, boolean bFormInTable, 
	    					 int totalColumns, String sub_label, 
	    					 String list_name, String process_name, String sublkups_string)
	{
		StringBuilder	list_content = new StringBuilder("");

		// The list box name is controlled from the .wsl file.  
        String listbox_name = getRelativePathForControl(process_name, attr_name, list_name, "CCM_STRING");
        
        if(bFormInTable) {
			list_content.append("<TR>" + PTUtility.Line_Separator);
		}
        
        list_content.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        list_content.append("<!-- PARAM NAME='" + listbox_name + "' -->" + PTUtility.Line_Separator);
        list_content.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + attr_name + "' -->" + PTUtility.Line_Separator);
        if(sub_label != null)
	        list_content.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + sub_label + "' -->" + PTUtility.Line_Separator);
        if((sublkups_string != null) && (sublkups_string.length() > 0)) {
	        list_content.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + sublkups_string + "' -->" 
	        		+ PTUtility.Line_Separator);
        }
	    list_content.append("<!-- PARAM NAME=SUB_FORM VALUE='" + act_name + "' -->" + PTUtility.Line_Separator);
	    // The size is passed through as text, and no range or format is checked here.
	    list_content.append("<!-- PARAM NAME=SUB_SIZE VALUE='" + size + "' -->" + PTUtility.Line_Separator);
		list_content.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + totalColumns + " -->" + PTUtility.Line_Separator);

		// to support separate transition form
		String form_type = (String)getLocalParam("TRANSITION_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->" + PTUtility.Line_Separator);

		// to support separate show form
		form_type = (String)getLocalParam("SHOW_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);

		// to support separate submit form
		form_type = (String)getLocalParam("SUBMIT_ONLY");
		if (form_type == null) form_type = (String)getLocalParam("COPY_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->" + PTUtility.Line_Separator);

		// to support separate query form
		form_type = (String)getLocalParam("QUERY_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->" + PTUtility.Line_Separator);

		// to support preference form
		form_type = (String)getLocalParam("PREF_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);

		list_content.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

		if(bFormInTable) {
			list_content.append("</TR>" + PTUtility.Line_Separator);
		}
		return(list_content.toString());
	}

	/**
	 * Builds the same block as getString, but resolves a CCM_USER control.
	 */
	private String getUser(String attr_name, String size,
	    					 String act_name, boolean bFormInTable, 
	    					 int totalColumns, String sub_label, 
	    					 String list_name, String process_name, String sublkups_string)
	{
		StringBuilder	list_content = new StringBuilder("");

		// The list box name is controlled from the .wsl file.  
        String listbox_name = getRelativePathForControl(process_name, attr_name, list_name, "CCM_USER");
        
        if(bFormInTable) {
			list_content.append("<TR>" + PTUtility.Line_Separator);
		}
        
        list_content.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        list_content.append("<!-- PARAM NAME='" + listbox_name + "' -->" + PTUtility.Line_Separator);
        list_content.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + attr_name + "' -->" + PTUtility.Line_Separator);
        if(sub_label != null)
	        list_content.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + sub_label + "' -->" + PTUtility.Line_Separator);
        if((sublkups_string != null) && (sublkups_string.length() > 0)) {
	        list_content.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + sublkups_string + "' -->" 
	        		+ PTUtility.Line_Separator);
        }
	    list_content.append("<!-- PARAM NAME=SUB_FORM VALUE='" + act_name + "' -->" + PTUtility.Line_Separator);
	    list_content.append("<!-- PARAM NAME=SUB_SIZE VALUE='" + size + "' -->" + PTUtility.Line_Separator);
		list_content.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + totalColumns + " -->" + PTUtility.Line_Separator);

		// to support separate transition form
		String form_type = (String)getLocalParam("TRANSITION_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->" + PTUtility.Line_Separator);

		// to support separate show form
		form_type = (String)getLocalParam("SHOW_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);

		// to support separate submit form
		form_type = (String)getLocalParam("SUBMIT_ONLY");
		if (form_type == null) form_type = (String)getLocalParam("COPY_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->" + PTUtility.Line_Separator);

		// to support separate query form
		form_type = (String)getLocalParam("QUERY_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->" + PTUtility.Line_Separator);

		// to support preference form
		form_type = (String)getLocalParam("PREF_ONLY");
		if (form_type != null)
			list_content.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);

		list_content.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

		if(bFormInTable) {
			list_content.append("</TR>" + PTUtility.Line_Separator);
		}
		return(list_content.toString());
	}
	
    /**
     * This function is used to give relative path for custom controls and base 
     * control, depending upon the availability of the controls on the Template
     * directory.
     * @param packageTemplate package template checked for the control.
     * @param controlName name of control (attribute name).
     * @param newListType list type given as MuTag; it may be an override type.
     * @param baseControlName default base control type.
     * 
     */
	private static String getRelativePathForControl(String packageTemplate, String controlName, 
			String newListType, String baseControlName) {
		
		//only if list type is override type we have to use it else we will use default list type
		String controlType = (newListType != null) ? newListType : baseControlName;
		// The control file is the attribute name joined to the control type. For example,
		// attribute "priority" with no override and base type CCM_LISTBOX gives
		// "priority.CCM_LISTBOX". That yields "attr_controls/priority.CCM_LISTBOX" if found, and
		// "attr_controls/base.CCM_LISTBOX" otherwise. The type suffix is kept in both cases, so
		// the fallback always picks the base control of the chosen type. The product directory
		// path is joined to the file name with no separator added, and both locations are checked
		// on every call.
		String controlFile = controlName + "." + controlType;
		
		//this will check if the controlname.controltype is available on the Template 
		boolean existingAttrControl = PackageInstaller.attrControlExistsInPackageTemplate(packageTemplate, controlFile);
		
		//this will check if the controlname.controltype is available on the product dir
		boolean existingProductAttrControl = new File(PTUtility.getAttributeControlsDir() +
				controlFile).exists();
		//if any of the above case is true we can use controlname.controltype for generating the 
		//custom controls
		String listBox = "attr_controls/" + ((existingAttrControl || existingProductAttrControl) ? controlName : 
			"base") + "." + controlType;
		
		// Either location is enough to use the attribute's own control: the package template
		// packageTemplate or the product attribute-controls directory.
		return listBox;
	}


    /**
     * Number control. This is the only method that sends SUB_SIZE together with SUB_DBTYPE.
     */
    private String getNumber(
            String pAttribute,
            String pSize,
            String pForm,
            boolean pInTabularForm,
            int columnCount,
            String label,
            String attrType,
            String packageTemplate,
            String pCustomContext,
            String pDBType)
    {
        StringBuilder htmlCode = new StringBuilder("");
        // The opening TR here and the closing TR at the end both depend on the same flag, so the
        // row is always balanced and the wslet block sits inside it.
        if(pInTabularForm)
        {
            htmlCode.append("<TR>" + PTUtility.Line_Separator);
        }
        // The opening marker must come first and /WSLET last. Every PARAM between them belongs to
        // this one PTInclude call.
        htmlCode.append("<!-- WSLET CODE=PTInclude -->"  + PTUtility.Line_Separator);
        // The control path built for this attribute is written as the parameter name itself, with
        // no VALUE. The last argument picks the control kind, and each method passes its own CCM_
        // constant.
        htmlCode.append("<!-- PARAM NAME='" + this.getRelativePathForControl(packageTemplate, pAttribute, attrType, "CCM_NUMBER") + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + pAttribute + "' -->"  + PTUtility.Line_Separator);
        // A null label leaves out SUB_LABEL, but an empty label is still written as VALUE=''. The
        // custom context below is skipped when empty as well as when null.
        if(label!= null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + label + "' -->"  + PTUtility.Line_Separator);
        }
        if(pCustomContext!= null && pCustomContext.length() > 0)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + pCustomContext  + "' -->"  + PTUtility.Line_Separator);
        }
        // A null form or size is written as the text null, because string concatenation turns null
        // into "null". The same holds for pAttribute and the label.
        htmlCode.append("<!-- PARAM NAME=SUB_FORM VALUE='" + pForm + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_SIZE VALUE='" + pSize + "' -->"  + PTUtility.Line_Separator);
        // The column count is written in decimal without quotes. Zero or negative values pass
        // through unchanged.
        htmlCode.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + columnCount + " -->"  + PTUtility.Line_Separator);
        // The five form-type checks are independent. If several local params are set, several
        // SUB_TYPE_OF_FORM lines are written, in the order TRANSITION, SHOW, SUBMIT, QUERY, PREF,
        // and moving these blocks changes that order. If none is set, no SUB_TYPE_OF_FORM line is
        // written.
        if(getLocalParam("TRANSITION_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("SHOW_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->"  + PTUtility.Line_Separator);
        }
        // SUBMIT_ONLY and COPY_ONLY both map to SUBMIT. With both set, only one SUBMIT line is
        // written.
        if(getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("QUERY_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("PREF_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->"  + PTUtility.Line_Separator);
        }
        // Only number controls send SUB_DBTYPE, and it falls back to TEXT when no type is given.
        // The value is written without quotes, like the column count.
        if(pDBType != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_DBTYPE VALUE=" + pDBType + " -->"  + PTUtility.Line_Separator);
        }
        else
        {
            htmlCode.append("<!-- PARAM NAME=SUB_DBTYPE VALUE=TEXT -->"  + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- /WSLET -->"  + PTUtility.Line_Separator);
        if(pInTabularForm)
        {
            htmlCode.append("</TR>" + PTUtility.Line_Separator);
        }
        return htmlCode.toString();
    }

    /**
     * Date control. Same layout as the number control, but without SUB_DBTYPE.
     */
    private String getDate(
            String pAttribute,
            String pSize,
            String pForm,
            boolean pInTabularForm,
            int columnCount,
            String label,
            String attrType,
            String packageTemplate,
            String pCustomContext)
    {
        StringBuilder htmlCode = new StringBuilder("");
        if(pInTabularForm)
        {
            htmlCode.append("<TR>" + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- WSLET CODE=PTInclude -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME='" + this.getRelativePathForControl(packageTemplate, pAttribute, attrType, "CCM_DATE") + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + pAttribute + "' -->"  + PTUtility.Line_Separator);
        if(label!= null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + label + "' -->"  + PTUtility.Line_Separator);
        }
        if(pCustomContext!= null && pCustomContext.length() > 0)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + pCustomContext  + "' -->"  + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- PARAM NAME=SUB_FORM VALUE='" + pForm + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_SIZE VALUE='" + pSize + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + columnCount + " -->"  + PTUtility.Line_Separator);
        if(getLocalParam("TRANSITION_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("SHOW_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("QUERY_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("PREF_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->"  + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- /WSLET -->"  + PTUtility.Line_Separator);
        if(pInTabularForm)
        {
            htmlCode.append("</TR>" + PTUtility.Line_Separator);
        }

        return htmlCode.toString();
    }

    /**
     * Plain text control. It sends cols and rows exactly as given, plus the editable flag, and
     * sends no size.
     */
    private String getText(
            String pAttribute,
            String pCols,
            String pRows,
            String pForm,
            boolean pEditable,
            boolean pInTabularForm,
            int columnCount,
            String label,
            String attrType,
            String packageTemplate,
            String pCustomContext)
    {
        StringBuilder htmlCode = new StringBuilder("");
        if(pInTabularForm)
        {
            htmlCode.append("<TR>" + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- WSLET CODE=PTInclude -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME='" + this.getRelativePathForControl(packageTemplate, pAttribute, attrType, "CCM_TEXT") + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + pAttribute + "' -->"  + PTUtility.Line_Separator);
        if(label!= null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + label + "' -->"  + PTUtility.Line_Separator);
        }
        if(pCustomContext!= null && pCustomContext.length() > 0)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + pCustomContext  + "' -->"  + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- PARAM NAME=SUB_FORM VALUE='" + pForm + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_COLS VALUE='" + pCols + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_ROWS VALUE='" + pRows + "' -->"  + PTUtility.Line_Separator);
        // The editable flag is written as true or false, without quotes.
        htmlCode.append("<!-- PARAM NAME=SUB_EDITABLE VALUE=" + pEditable + " -->"  + PTUtility.Line_Separator);
        htmlCode.append ("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + Integer.toString(columnCount) + " -->"  + PTUtility.Line_Separator);
        if(getLocalParam("TRANSITION_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("SHOW_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("QUERY_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("PREF_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->"  + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- /WSLET -->"  + PTUtility.Line_Separator);
        if(pInTabularForm)
        {
            htmlCode.append("</TR>" + PTUtility.Line_Separator);
        }
       return htmlCode.toString();
    }


    /**
     * Annotated text control. The output matches the plain text control except for the control
     * kind in the path.
     */
    private String getAnnotatedText(
            String pAttribute,
            String pCols,
            String pRows,
            String pForm,
            boolean pEditable,
            boolean pInTabularForm,
            int columnCount,
            String label,
            String attrType,
            String packageTemplate,
            String pCustomContext)
    {
        StringBuilder htmlCode = new StringBuilder("");
        if(pInTabularForm)
        {
            htmlCode.append("<TR>" + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- WSLET CODE=PTInclude -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME='" + this.getRelativePathForControl(packageTemplate, pAttribute, attrType, "CCM_ANNOTATED_TEXT") + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + pAttribute + "' -->"  + PTUtility.Line_Separator);
        if(label!= null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + label + "' -->"  + PTUtility.Line_Separator);
        }
        if(pCustomContext!= null && pCustomContext.length() > 0)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + pCustomContext  + "' -->"  + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- PARAM NAME=SUB_FORM VALUE='" + pForm + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_COLS VALUE='" + pCols + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_ROWS VALUE='" + pRows + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_EDITABLE VALUE=" + pEditable + " -->"  + PTUtility.Line_Separator);
        htmlCode.append ("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + Integer.toString(columnCount) + " -->"  + PTUtility.Line_Separator);
        if(getLocalParam("TRANSITION_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("SHOW_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("QUERY_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("PREF_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->"  + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- /WSLET -->"  + PTUtility.Line_Separator);
        if(pInTabularForm)
        {
            htmlCode.append("</TR>" + PTUtility.Line_Separator);
        }

        return htmlCode.toString();
    }



    /**
     * Extended text control. It takes the same arguments as the plain text control and writes the
     * same lines, except that the row count is scaled.
     */
    private String getExtendedText(
            String pAttribute,
            String pCols,
            String pRows,
            String pForm,
            boolean pEditable,
            boolean pInTabularForm,
            int columnCount,
            String label,
            String attrType,
            String packageTemplate,
            String pCustomContext)
    {
        StringBuilder htmlCode = new StringBuilder("");
        if(pInTabularForm)
        {
            htmlCode.append("<TR>");
            htmlCode.append(PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- WSLET CODE=PTInclude -->");
        htmlCode.append(PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME='");
        htmlCode.append(this.getRelativePathForControl(packageTemplate, pAttribute, attrType, "CCM_EXTENDED_TEXT"));
        htmlCode.append("' -->");
        htmlCode.append(PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_ATTR VALUE='");
        htmlCode.append(pAttribute);
        htmlCode.append("' -->");
        htmlCode.append(PTUtility.Line_Separator);
        if(label!= null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_LABEL VALUE='");
            htmlCode.append(label);
            htmlCode.append("' -->");
            htmlCode.append(PTUtility.Line_Separator);
        }
        if(pCustomContext!= null && pCustomContext.length() > 0)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='");
            htmlCode.append(pCustomContext);
            htmlCode.append("' -->");
            htmlCode.append(PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- PARAM NAME=SUB_FORM VALUE='");
        // StringBuilder.append writes "null" for a null string, so a null form, cols or attribute
        // gives the same text as the concatenating methods do.
        htmlCode.append(pForm);
        htmlCode.append("' -->");
        htmlCode.append(PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_COLS VALUE='");
        htmlCode.append(pCols);
        htmlCode.append("' -->");
        htmlCode.append(PTUtility.Line_Separator);
        // Unlike the other text controls, which pass pRows through as given, this one writes a
        // number: pRows "5" becomes 95. pRows must parse as an int, so null, empty or "5.0" throws
        // NumberFormatException and no block is returned. A very large row count wraps around,
        // because the product is int arithmetic.
        htmlCode.append("<!-- PARAM NAME=SUB_ROWS VALUE='");
        // row count scaled by 19 per line
        htmlCode.append(Integer.parseInt(pRows)*19);
        htmlCode.append("' -->");
        htmlCode.append(PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_EDITABLE VALUE=");
        htmlCode.append(pEditable);
        htmlCode.append(" -->");
        htmlCode.append(PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=");
        htmlCode.append(Integer.toString(columnCount));
        htmlCode.append(" -->");
        htmlCode.append(PTUtility.Line_Separator);
        if(getLocalParam("TRANSITION_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->");
            htmlCode.append(PTUtility.Line_Separator);
        }
        if(getLocalParam("SHOW_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->");
            htmlCode.append(PTUtility.Line_Separator);
        }
        if(getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->");
            htmlCode.append(PTUtility.Line_Separator);
        }
        if(getLocalParam("QUERY_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->");
            htmlCode.append(PTUtility.Line_Separator);
        }
        if(getLocalParam("PREF_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->");
            htmlCode.append(PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- /WSLET -->");
        htmlCode.append(PTUtility.Line_Separator);
        if(pInTabularForm)
        {
            htmlCode.append("</TR>");
            htmlCode.append(PTUtility.Line_Separator);
        }

        return htmlCode.toString();
    }

    /**
     * Toggle control. It sends no size, cols, rows or editable flag, only the attribute, label,
     * context, form and column count.
     */
    private String getToggle(
            String pAttribute,
            String pForm,
            boolean pInTabularForm,
            int columnCount,
            String label,
            String attrType,
            String packageTemplate,
            String pCustomContext)
    {
        StringBuilder htmlCode = new StringBuilder("");
        if(pInTabularForm)
        {
            htmlCode.append("<TR>" + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- WSLET CODE=PTInclude -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME='" + this.getRelativePathForControl(packageTemplate, pAttribute, attrType, "CCM_TOGGLE") + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + pAttribute + "' -->"  + PTUtility.Line_Separator);
        if(label!= null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + label + "' -->"  + PTUtility.Line_Separator);
        }
        if(pCustomContext!= null && pCustomContext.length() > 0)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + pCustomContext  + "' -->"  + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- PARAM NAME=SUB_FORM VALUE='" + pForm + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + columnCount + " -->"  + PTUtility.Line_Separator);
        if(getLocalParam("TRANSITION_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("SHOW_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("QUERY_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("PREF_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->"  + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- /WSLET -->"  + PTUtility.Line_Separator);
        if(pInTabularForm)
        {
            htmlCode.append("</TR>" + PTUtility.Line_Separator);
        }

        return htmlCode.toString();
    }
    
    /**
     * E-signature control. Same layout as the toggle control, with its own control kind in the
     * path.
     */
    private String getESignature(
            String pAttribute,
            String pForm,
            boolean pInTabularForm,
            int columnCount,
            String label,
            String attrType,
            String packageTemplate,
            String pCustomContext)
    {
        StringBuilder htmlCode = new StringBuilder("");
        if(pInTabularForm)
        {
            htmlCode.append("<TR>" + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- WSLET CODE=PTInclude -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME='" + this.getRelativePathForControl(packageTemplate, pAttribute, attrType, "CCM_E_SIGNATURE") + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + pAttribute + "' -->"  + PTUtility.Line_Separator);
        if(label!= null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + label + "' -->"  + PTUtility.Line_Separator);
        }
        if(pCustomContext!= null && pCustomContext.length() > 0)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + pCustomContext  + "' -->"  + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- PARAM NAME=SUB_FORM VALUE='" + pForm + "' -->"  + PTUtility.Line_Separator);
        htmlCode.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + columnCount + " -->"  + PTUtility.Line_Separator);
        if(getLocalParam("TRANSITION_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("SHOW_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("QUERY_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->"  + PTUtility.Line_Separator);
        }
        if(getLocalParam("PREF_ONLY") != null)
        {
            htmlCode.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->"  + PTUtility.Line_Separator);
        }
        htmlCode.append("<!-- /WSLET -->"  + PTUtility.Line_Separator);
        if(pInTabularForm)
        {
            htmlCode.append("</TR>" + PTUtility.Line_Separator);
        }

        return htmlCode.toString();
    }


    /**
     * Render the XML wslet for Subscription.
     * 
     * @param attribute the attribute name
     * @return wslet xml for subscription checkbox
     */
    private String getSubscription(String attribute,String formName, boolean editable, int columnCount,String label, String attrType, String packageTemplate, String customContext)
    {
        // Row tags are emitted only when editable is true. Otherwise the block must sit inside a
        // row the caller opens.
        StringBuilder sb = new StringBuilder("");
        if (editable) {
        	sb.append("<TR>"+PTUtility.Line_Separator);
        }
        
        sb.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);

        // This PARAM has a name and no value. getRelativePathForControl derives the include path
        // from the base context, attribute, form usage and control key.
        sb.append("<!-- PARAM NAME='"+getRelativePathForControl(packageTemplate, attribute, attrType, "CCM_E_SIGNATURE")+"' -->"
                + PTUtility.Line_Separator);

        sb.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + attribute + "' -->" + PTUtility.Line_Separator);

        // A null label leaves SUB_LABEL out entirely, and an empty custom context is treated the
        // same as null.
        if(label != null)
        {	
            sb.append("<!-- PARAM NAME=SUB_LABEL VALUE='"+ label + "' -->" + PTUtility.Line_Separator);
        }

        if(customContext != null && customContext.length() > 0)
        {
            sb.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='"+ customContext + "' -->" + PTUtility.Line_Separator);
        }

        sb.append("<!-- PARAM NAME=SUB_FORM VALUE='" + formName + "' -->"
                + PTUtility.Line_Separator);

        sb.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + columnCount + " -->"
                + PTUtility.Line_Separator);

        // Each flag is tested on its own. If several are set, the block carries several
        // SUB_TYPE_OF_FORM params in this fixed order: TRANSITION, SHOW, SUBMIT, QUERY, PREF.
        if (getLocalParam("TRANSITION_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->"
                    + PTUtility.Line_Separator);
        }
        if (getLocalParam("SHOW_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);
        }
        // SUBMIT_ONLY and COPY_ONLY both yield SUBMIT, and only one SUBMIT param is written when
        // both are present.
        if (getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->"
                    + PTUtility.Line_Separator);
        }
        if (getLocalParam("QUERY_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->"
                    + PTUtility.Line_Separator);
        }
        if (getLocalParam("PREF_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);

        }

        // Closes the PTInclude block, so every PARAM for this control must be appended before this
        // line.
        sb.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

        if (editable) {
            sb.append("</TR>"+PTUtility.Line_Separator);
        }

        return sb.toString();
    }
	
    /**
     * Passes 0 as numberOfColumns, so a {BEGIN_SECTION} rendered through this overload throws
     * ArithmeticException when SectionBean divides by it.
     */
    private String genPseudoAttributeContent(String attribute, boolean editable, int columnCount,
            Node pseudoAttributeNode)
    {
        return genPseudoAttributeContent(attribute, editable, columnCount, pseudoAttributeNode, 0);
    }

    private String genPseudoAttributeContent(String attribute, boolean editable, int columnCount,
            Node pseudoAttributeNode, int numberOfColumns)
    {
        // Attribute names matching none of the pseudo-attributes fall through every branch and
        // return an empty string.
        StringBuilder result = new StringBuilder();
        if (attribute.equals("{BLANK}"))
        {
            if (editable)
                result.append("<TR>"+PTUtility.Line_Separator);

            // One cell per data column plus one for the label column, e.g. columnCount 2 gives
            // three blank cells.
            for (int i=0; i<columnCount+1; i++)
            {
                result.append("<TD>&nbsp;</TD>"+PTUtility.Line_Separator);
            }

            if (editable)
                result.append("</TR>"+PTUtility.Line_Separator);
        } 
        else if (attribute.equals("{LINE}"))
        {
            if (editable)
                result.append("<TR>"+PTUtility.Line_Separator);

            // Spans the label column as well, so the rule covers the full row width.
            result.append("<TD COLSPAN=" + (columnCount + 1) + ">" + "<HR>"
                    + "</TD>"+PTUtility.Line_Separator);
            
            
            if (editable)
                result.append("</TR>"+PTUtility.Line_Separator);
        } 
        else if (attribute.equals("{BEGIN_SECTION}"))
        {
            // Post-increment: the id uses the current count, then the counter advances for the
            // next section.
            String sectionId = "section-" + sectionCount++ ;
            CrProcessMgr crpXML = (CrProcessMgr) ContextData.get("CRP_XML");	
            String label = crpXML.getNodeAttribute(pseudoAttributeNode, "LABEL", "ATTRIBUTE");
            // Boolean.valueOf yields true only for "true" in any letter case. A missing or
            // different EXPANDED value renders the section collapsed.
            boolean expanded = Boolean.valueOf(crpXML.getNodeAttribute(pseudoAttributeNode, "EXPANDED", "ATTRIBUTE"));

            // Colspan is columnCount + 1 so the header also spans the label column, e.g.
            // columnCount 2 gives colspan 3. numberOfColumns is passed separately and feeds the
            // column width.
            SectionBean bean = new SectionBean(label, sectionId, columnCount+1, expanded, numberOfColumns);
            VelocityContext context = new VelocityContext();
            context.put("bean", bean);
            // Every section gets the same SECTION_ID in the template context. The per-section id
            // travels as bean.id.
            context.put("SECTION_ID", "EXPAND_COLLAPSE_SECTION");
            context.put("tool", new VelocityTool());
            result.append(VelocityUtils.mergeAsString(context, "section_begin.vm"));
            result.append(PTUtility.Line_Separator);
        }
        else if (attribute.equals("{END_SECTION}"))
        {
            // Nothing ties this to a preceding {BEGIN_SECTION}, and sectionCount is left
            // unchanged.
            VelocityContext context = new VelocityContext();
            context.put("tool", new VelocityTool());
            result.append(VelocityUtils.mergeAsString(context, "section_end.vm"));
            result.append(PTUtility.Line_Separator);
        }
        else if (attribute.equals("{HTML_TEXT}"))
        {
            CrProcessMgr crpXML = (CrProcessMgr) ContextData.get("CRP_XML");	
            String label = crpXML.getNodeAttribute(pseudoAttributeNode, "LABEL", "ATTRIBUTE");

            if (editable)
                result.append("<TR>"+PTUtility.Line_Separator);

            result.append("<TD COLSPAN=" + (columnCount + 1) + ">" + PTUtility.Line_Separator);
			// The LABEL is written into the cell as-is, so any markup in it is rendered as HTML.
			result.append(label + PTUtility.Line_Separator);
			result.append("</TD>" + PTUtility.Line_Separator);
            
            if (editable)
                result.append("</TR>"+PTUtility.Line_Separator);
        }
        else if (attribute.equals("{BASELINES}"))
        {
            if (editable)
                result.append("<TR>"+PTUtility.Line_Separator);
   	
        	CrProcessMgr crpXML = (CrProcessMgr) ContextData.get("CRP_XML");	
            String label = crpXML.getNodeAttribute(pseudoAttributeNode, "LABEL", "ATTRIBUTE");

            // Unlike the attribute controls, this include uses a fixed control path and carries no
            // SUB_ATTR, SUB_FORM or form-type params.
            result.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);

            result.append("<!-- PARAM NAME=custom_controls/baselineReport.CUSTOM -->"
                    + PTUtility.Line_Separator);

            result.append("<!-- PARAM NAME=SUB_LABEL VALUE='"+ label + "' -->" + PTUtility.Line_Separator);
            
            result.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + columnCount + " -->"
                    + PTUtility.Line_Separator);

            result.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

            if (editable)
                result.append("</TR>"+PTUtility.Line_Separator);

        }
        
        
        return result.toString();
	}

    /**
     * Values are fixed at construction and read by section_begin.vm through the getters, which
     * Velocity resolves from the property names.
     */
    public class SectionBean
    {
        private final String id;
        private final String label;
        private final int colspan;
        private final boolean expanded;
        private final int numberOfColumns;
        private final int columnWidth;

        /**
         * id and label are passed in reverse order to the field declarations, so callers must give
         * the label first.
         */
        public SectionBean(String label, String id, int colspan, boolean expanded,
                int numberOfColumns)
        {
            this.label = label;
            this.id = id;
            this.expanded = expanded;
            this.colspan = colspan;
            this.numberOfColumns = numberOfColumns;
            // Integer division: 3 columns give 33 each, so the widths total 99, not 100. A
            // numberOfColumns of 0 throws ArithmeticException here.
            this.columnWidth = 100/numberOfColumns;
        }

        public boolean isExpanded()
        {
            return expanded;
        }

        public String getId()
        {
            return id;
        }

        public String getLabel()
        {
            return label;
        }

        public int getColspan()
        {
            return colspan;
        }
        
        public int getNumberOfColumns()
        {
            return numberOfColumns;
        }

        /**
         * @return the columnWidth
         */
        public int getColumnWidth()
        {
            return columnWidth;
        }
    }


    /**
     * Render the read only value for attribute
     * 
     * @param attribute name of the attribute being rendered in this row.
     * @param editable true if the content is to be wrapped in its own table row.
     * @param columnCount the column count to include along with the attribute name.
     * @return String the wslet xml used to display this attribute.
     */
    private String getReadOnly(String attribute, boolean editable, int columnCount,String label, String attrType, String packageTemplate, String customContext)
    {
        StringBuilder sb = new StringBuilder("");
        if (editable) {
        	sb.append("<TR>"+PTUtility.Line_Separator);
        }
        // Same param layout as getSubscription, but with the CCM_READONLY control key and without
        // SUB_FORM.
        sb.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME='"+getRelativePathForControl(packageTemplate, attribute, attrType, "CCM_READONLY")+"' -->"
                + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + attribute + "' -->" + PTUtility.Line_Separator);
        //  add the label value to parameters
        if(label != null)
        {	
        	sb.append("<!-- PARAM NAME=SUB_LABEL VALUE='"+ label + "' -->" + PTUtility.Line_Separator);
        }
        
        //  add the custom context to parameters
        if(customContext != null && customContext.length() > 0)
        {
        	sb.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='"+ customContext + "' -->" + PTUtility.Line_Separator);
        }
        	  
        sb.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + columnCount + " -->"
                + PTUtility.Line_Separator);

        if (getLocalParam("TRANSITION_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->"
                    + PTUtility.Line_Separator);
        }
        if (getLocalParam("SHOW_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);
        }
        if (getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->"
                    + PTUtility.Line_Separator);
        }
        if (getLocalParam("QUERY_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->"
                    + PTUtility.Line_Separator);
        }
        if (getLocalParam("PREF_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);

        }

        sb.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

        if (editable) {
            sb.append("</TR>"+PTUtility.Line_Separator);
        }

        return sb.toString();
    }

    /**
     * Render the log control for attribute
     * 
     * @param attribute name of the attribute being rendered in this row.
     * @param editable true if the content is to be wrapped in its own table row.
     * @param columnCount the column count to include along with the attribute name.
     * @return String the wslet xml used to display this attribute.
     */
    private String getLog(String attribute, boolean editable, int columnCount,String label, String attrType, String packageTemplate, String customContext)
    {
        StringBuilder sb = new StringBuilder("");
        if (editable) {
        	sb.append("<TR>"+PTUtility.Line_Separator);
        }
        // Identical to getReadOnly apart from the CCM_LOG control key.
        sb.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME='"+getRelativePathForControl(packageTemplate, attribute, attrType, "CCM_LOG")+"' -->"
                + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + attribute + "' -->" + PTUtility.Line_Separator);
        //  add the label value to parameters
        if(label != null)
        {	
        	sb.append("<!-- PARAM NAME=SUB_LABEL VALUE='"+ label + "' -->" + PTUtility.Line_Separator);
        }
        
        //  add the custom context to parameters
        if(customContext != null && customContext.length() > 0)
        {
        	sb.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='"+ customContext + "' -->" + PTUtility.Line_Separator);
        }
        	  
        sb.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + columnCount + " -->"
                + PTUtility.Line_Separator);

        if (getLocalParam("TRANSITION_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->"
                    + PTUtility.Line_Separator);
        }
        if (getLocalParam("SHOW_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);
        }
        if (getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->"
                    + PTUtility.Line_Separator);
        }
        if (getLocalParam("QUERY_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->"
                    + PTUtility.Line_Separator);
        }
        if (getLocalParam("PREF_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);

        }

        sb.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

        if (editable) {
            sb.append("</TR>"+PTUtility.Line_Separator);
        }

        return sb.toString();
    }

    /**
     * Generate HTML code for PageNavigate.
     * @param attribute name of the attribute being rendered in this row.
     * @param cols value passed as SUB_COLS
     * @param rows value passed as SUB_ROWS
     * @param formName name of the form with which the attribute is a part of.
     * @param editable true if editing this row is permitted based on field permissions.
     * @param editable2 true if the content is to be wrapped in its own table row.
     * @param columnCount the column count to include along with the attribute name.
     * @return String the wslet xml used to display this attribute.
     */
    private String getPageNavigate(String attribute, String cols, String rows, String formName,
        boolean editable, boolean editable2, int columnCount, String label, String attrType,
        String packageTemplate, String customContext)
    {
        StringBuilder sb = new StringBuilder("");
        
        // editable2 alone decides the row wrapper. editable is only passed on as SUB_EDITABLE.
        if (editable2)
        {
            sb.append("<TR>"+PTUtility.Line_Separator);
        }
        sb.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME='"+getRelativePathForControl(packageTemplate, attribute, attrType, "CCM_PAGE_NAVIGATE")+"' -->"
                + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + attribute + "' -->" + PTUtility.Line_Separator);
        // add the label value to parameters
        if(label != null)
        {	
        	sb.append("<!-- PARAM NAME=SUB_LABEL VALUE='"+ label + "' -->" + PTUtility.Line_Separator);
        }
      
        //  add the custom context to parameters
        if(customContext != null && customContext.length() > 0)
        {
        	sb.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='"+ customContext + "' -->" + PTUtility.Line_Separator);
        }
      
        
        // Unlike the read-only and log controls, this block also passes the form name and the raw
        // cols and rows strings.
        sb.append("<!-- PARAM NAME=SUB_FORM VALUE='" + formName + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_COLS VALUE='" + cols + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_ROWS VALUE='" + rows + "' -->" + PTUtility.Line_Separator);
        
        //  add the editable value to parameters
        sb.append("<!-- PARAM NAME=SUB_EDITABLE VALUE=" + editable + " -->" + PTUtility.Line_Separator);

        // Same text as the plain concatenation used elsewhere: columnCount 3 gives VALUE=3,
        // unquoted.
        sb.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + Integer.toString(columnCount)
                + " -->" + PTUtility.Line_Separator);

        if (getLocalParam("TRANSITION_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->"
                    + PTUtility.Line_Separator);
        }
        if (getLocalParam("SHOW_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);
        }
        if (getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->"
                    + PTUtility.Line_Separator);
        }
        if (getLocalParam("QUERY_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->"
                    + PTUtility.Line_Separator);
        }

        if (getLocalParam("PREF_ONLY") != null
            )
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);
        }
        sb.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

        if (editable2)
        {
            sb.append("</TR>"+PTUtility.Line_Separator);
        }
        return sb.toString();
    }

    /**
     * Generate HTML code for Start section.
     * @param attribute name of the attribute being rendered in this row.
     * @param cols value passed as SUB_COLS
     * @param rows value passed as SUB_ROWS
     * @param formName name of the form with which the attribute is a part of.
     * @param editable true if editing this row is permitted based on field permissions.
     * @param editable2 true if the content is to be wrapped in its own table row.
     * @param columnCount the column count to include along with the attribute name.
     * @return String the wslet xml used to display this attribute.
     */
    private String getStartSec(String attribute, String cols, String rows, String formName, boolean editable, boolean editable2, int columnCount, String label, String attrType, String packageTemplate, String customContext)
    {
        // Identical in layout to getPageNavigate apart from the CCM_START_SEC control key.
        StringBuilder sb = new StringBuilder("");
        
        if (editable2) { 
        	sb.append("<TR>"+PTUtility.Line_Separator);
        }
        sb.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME='"+getRelativePathForControl(packageTemplate, attribute, attrType, "CCM_START_SEC")+"' -->"
                + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + attribute + "' -->" + PTUtility.Line_Separator);
        
        //  add the label value to parameters
        if(label != null)
        {	
            sb.append("<!-- PARAM NAME=SUB_LABEL VALUE='"+ label + "' -->" + PTUtility.Line_Separator);
        }
        
      //  add the custom context to parameters
        if(customContext != null && customContext.length() > 0)
        {
        	sb.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='"+ customContext + "' -->" + PTUtility.Line_Separator);
        }
        
        
        sb.append("<!-- PARAM NAME=SUB_FORM VALUE='" + formName + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_COLS VALUE='" + cols + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_ROWS VALUE='" + rows + "' -->" + PTUtility.Line_Separator);
        
        //  add the editable value to parameters
        sb.append("<!-- PARAM NAME=SUB_EDITABLE VALUE=" + editable + " -->" + PTUtility.Line_Separator);

        sb.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + Integer.toString(columnCount)
                + " -->" + PTUtility.Line_Separator);

        if (getLocalParam("TRANSITION_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->"
                    + PTUtility.Line_Separator);
        }
        if (getLocalParam("SHOW_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);
        }
        if (getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->"
                    + PTUtility.Line_Separator);
        }
        if (getLocalParam("QUERY_ONLY") != null)
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->"
                    + PTUtility.Line_Separator);
        }

        if (getLocalParam("PREF_ONLY") != null
            )
        {
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);
        }
        sb.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

        if (editable2) 
        {
            sb.append("</TR>"+PTUtility.Line_Separator);
        }
        return sb.toString();
    }

    // Builds the PTInclude wslet block for an end-section control
    private String getEndSec(String subAttr, String subCols, String subRows, String subForm, boolean editable, boolean rowFlag, int column_count, String label, String attrType, String packageTemplate, String customContext)
    {
        StringBuilder sb = new StringBuilder("");
        // With rowFlag set, the block is wrapped in a TR opened here and closed after /WSLET.
        // Without it, the block is emitted bare.
        if (rowFlag) sb.append("<TR>" + PTUtility.Line_Separator);

        sb.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        // The first PARAM has no VALUE. The path resolved for the control type "CCM_END_SEC" is
        // itself the param name.
        sb.append("<!-- PARAM NAME='" + getRelativePathForControl(packageTemplate, subAttr, attrType, "CCM_END_SEC" ) + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + subAttr + "' -->" + PTUtility.Line_Separator);

        if (label != null) sb.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + label + "' -->" + PTUtility.Line_Separator);
        // customContext must be non-empty as well as non-null, while label is written even when
        // empty.
        if (customContext != null && customContext.length() > 0) sb.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + customContext + "' -->" + PTUtility.Line_Separator);
        
        // subForm, subCols and subRows have no null check, so a null one is written as the text
        // null inside the quotes. Only label and customContext are dropped when absent.
        sb.append("<!-- PARAM NAME=SUB_FORM VALUE='" + subForm + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_COLS VALUE='" + subCols + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_ROWS VALUE='" + subRows + "' -->" + PTUtility.Line_Separator);
        // editable and column_count go out unquoted, e.g. VALUE=true and VALUE=3, unlike the
        // quoted string params above.
        sb.append("<!-- PARAM NAME=SUB_EDITABLE VALUE=" + editable + " -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + Integer.toString(column_count) + " -->" + PTUtility.Line_Separator);

        // These checks are independent, so setting several *_ONLY params emits several
        // SUB_TYPE_OF_FORM params, in the order TRANSITION, SHOW, SUBMIT, QUERY, PREF. With none
        // set, the param is left out entirely.
        if (getLocalParam("TRANSITION_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->" + PTUtility.Line_Separator);
        if (getLocalParam("SHOW_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);
        // SUBMIT_ONLY and COPY_ONLY both map to the same SUBMIT type. Setting both still emits it
        // only once.
        if (getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->" + PTUtility.Line_Separator);
        if (getLocalParam("QUERY_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->" + PTUtility.Line_Separator);
        if (getLocalParam("PREF_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);

        // The closing marker must come after every PARAM line, so new params belong above it.
        sb.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

        if (rowFlag) sb.append("</TR>" + PTUtility.Line_Separator);

        return sb.toString();
    }

    /**
     * Builds the same block as getEndSec, but the path is resolved for the control type
     * "CCM_VISUAL_STATUS".
     */
    private String getVisualStatus(String subAttr, String subCols, String subRows, String subForm, boolean editable, boolean rowFlag, int column_count, String label, String attrType, String packageTemplate, String customContext)
    {
        StringBuilder sb = new StringBuilder("");
        if (rowFlag) sb.append("<TR>" + PTUtility.Line_Separator);

        sb.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME='" + getRelativePathForControl(packageTemplate, subAttr, attrType, "CCM_VISUAL_STATUS" ) + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + subAttr + "' -->" + PTUtility.Line_Separator);
        if (label != null) sb.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + label + "' -->" + PTUtility.Line_Separator);
        if (customContext != null && customContext.length() > 0) sb.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + customContext + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_FORM VALUE='" + subForm + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_COLS VALUE='" + subCols + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_ROWS VALUE='" + subRows + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_EDITABLE VALUE=" + editable + " -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + Integer.toString(column_count) + " -->" + PTUtility.Line_Separator);

        if (getLocalParam("TRANSITION_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->" + PTUtility.Line_Separator);
        if (getLocalParam("SHOW_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);
        if (getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->" + PTUtility.Line_Separator);
        if (getLocalParam("QUERY_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->" + PTUtility.Line_Separator);
        if (getLocalParam("PREF_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);

        sb.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

        if (rowFlag) sb.append("</TR>" + PTUtility.Line_Separator);

        return sb.toString();
    }

    /**
     * Builds the same block as getEndSec, but the path is resolved for the control type
     * "CCM_PROGRESS_BAR".
     */
    private String getProgressBar(String subAttr, String subCols, String subRows, String subForm, boolean editable, boolean rowFlag, int column_count, String label, String attrType, String packageTemplate, String customContext)
    {
        StringBuilder sb = new StringBuilder("");
        if (rowFlag) sb.append("<TR>" + PTUtility.Line_Separator);

        sb.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME='" + getRelativePathForControl(packageTemplate, subAttr, attrType, "CCM_PROGRESS_BAR" ) + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + subAttr + "' -->" + PTUtility.Line_Separator);
        if (label != null) sb.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + label + "' -->" + PTUtility.Line_Separator);
        if (customContext != null && customContext.length() > 0) sb.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + customContext + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_FORM VALUE='" + subForm + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_COLS VALUE='" + subCols + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_ROWS VALUE='" + subRows + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_EDITABLE VALUE=" + editable + " -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + Integer.toString(column_count) + " -->" + PTUtility.Line_Separator);

        if (getLocalParam("TRANSITION_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->" + PTUtility.Line_Separator);
        if (getLocalParam("SHOW_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);
        if (getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->" + PTUtility.Line_Separator);
        if (getLocalParam("QUERY_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->" + PTUtility.Line_Separator);
        if (getLocalParam("PREF_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);

        sb.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

        if (rowFlag) sb.append("</TR>" + PTUtility.Line_Separator);

        return sb.toString();
    }

    /**
     * Builds the same block as getEndSec, but the path is resolved for the control type
     * "OSLC_LINK".
     */
    private String getOSLCLink(String subAttr, String subCols, String subRows, String subForm, boolean editable, boolean rowFlag, int column_count, String label, String attrType, String packageTemplate, String customContext)
    {
        StringBuilder sb = new StringBuilder("");
        if (rowFlag) sb.append("<TR>" + PTUtility.Line_Separator);

        sb.append("<!-- WSLET CODE=PTInclude -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME='" + getRelativePathForControl(packageTemplate, subAttr, attrType, "OSLC_LINK" ) + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_ATTR VALUE='" + subAttr + "' -->" + PTUtility.Line_Separator);
        if (label != null) sb.append("<!-- PARAM NAME=SUB_LABEL VALUE='" + label + "' -->" + PTUtility.Line_Separator);
        if (customContext != null && customContext.length() > 0) sb.append("<!-- PARAM NAME=SUB_CUSTOM_CONTEXT VALUE='" + customContext + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_FORM VALUE='" + subForm + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_COLS VALUE='" + subCols + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_ROWS VALUE='" + subRows + "' -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_EDITABLE VALUE=" + editable + " -->" + PTUtility.Line_Separator);
        sb.append("<!-- PARAM NAME=SUB_COLUMN_COUNT VALUE=" + Integer.toString(column_count) + " -->" + PTUtility.Line_Separator);

        if (getLocalParam("TRANSITION_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='TRANSITION' -->" + PTUtility.Line_Separator);
        if (getLocalParam("SHOW_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SHOW' -->" + PTUtility.Line_Separator);
        if (getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='SUBMIT' -->" + PTUtility.Line_Separator);
        if (getLocalParam("QUERY_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='QUERY' -->" + PTUtility.Line_Separator);
        if (getLocalParam("PREF_ONLY") != null)
            sb.append("<!-- PARAM NAME=SUB_TYPE_OF_FORM VALUE='PREF' -->" + PTUtility.Line_Separator);
        
        sb.append("<!-- /WSLET -->" + PTUtility.Line_Separator);

        if (rowFlag) sb.append("</TR>" + PTUtility.Line_Separator);

        return sb.toString();
    }


	/*
	 * Picks the share rc of the nodes whose control type belongs to
	 * resultController, skipping the first GetLength(...) matching nodes.
	 */
	private Node[] getNodes(CrProcessMgr cpm, Node[] nodes, int resultController , float rc)
	{
		// Null is returned when resultController is outside 0 to 21, or when the share works out
		// to zero or less. An empty array is returned only when something outside the per-node
		// lookups throws, such as a null nodes array.
		Node[] ctrlNodes = null;
		try
		{
			// Each case keeps the nodes whose PTUtility.getControlType code equals one fixed
			// value: 0→11, 1→71, 2→12, 3→6, 4→122, 5→157, 6→7, 7→173, 8→172, 9→199, 10→201,
			// 11→285, 12→296, 13→306, 14→336, 15→352, 16→355, 17→356, 18→357, 19→358, 20→359,
			// 21→361. Every case repeats the same count-then-collect passes, so a change to one
			// must be made in all of them.
			OUTER: switch (resultController)
			{
			case 0:
				// These locals are declared in case 0 but stay in scope for every later case,
				// because a switch body is one block. Their initializers run only when case 0 is
				// entered, so each later case assigns controlType, num, totalElements,
				// fromElements, elementNum and elementLen again before reading them.
				String controlType = "";
				int num = 0;
				// The first pass counts the nodes of the chosen type. That count sizes the result
				// and also ends the second pass early.
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						// The header of this loop has no update clause, so the index has to
						// advance here as well as at the bottom. Without this increment the same
						// failing node would be retried forever.
						i++;
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_LISTBOX)
					{
						num++;
					}
					i++;
				}
				// Case 0 rounds the share up, while every other case rounds to nearest. With 5
				// matches and rc 0.25 the product is 1.25, giving 2 here and 1 elsewhere. With 3
				// matches and rc 0.1 this case still takes one node where the others take none.
				float tempFloat = num * rc;
				int totalElements = (int) Math.ceil(tempFloat);
				// A non-positive size leaves ctrlNodes null and leaves the switch at once. A size
				// above num, from rc over 1, is allowed, and the slots past the last match stay
				// null.
				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				// GetLength is passed the case number and the rounded size, and its result is the
				// count of matching nodes to pass over before filling. If it exceeds num minus
				// totalElements, the tail of the array stays null. If it reaches num, nothing is
				// stored.
				int fromElements = GetLength(resultController, totalElements);
				int elementNum = 0;
				int elementLen = 0;
				// The second pass stops at whichever comes first: the end of nodes, the point
				// where every match counted in the first pass has been seen, or a full result.
				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					controlType = "";
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						// A node whose lookup fails is skipped here just as in the counting pass.
						// Both passes therefore agree on which nodes match, as long as cpm answers
						// the same way twice.
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_LISTBOX)
					{
						// elementNum counts every match, stored or not, so the skip is measured in
						// matching nodes rather than in positions within nodes. With fromElements
						// 2 and totalElements 2, the third and fourth matches land in slots 0 and
						// 1, and the loop then stops on the full array.
						if (elementNum >= fromElements)
						{
							// Matches are stored in the order they appear in nodes.
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 1:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_VALUELISTBOX)
					{
						num++;
					}
					i++;
				}

				// Math.round on a float rounds halves upward, so 5 matches with rc 0.5 give 2.5
				// and then 3 elements. A NaN or negative rc gives 0 or less, and that ends in a
				// null result.
				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;
				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					controlType = "";
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_VALUELISTBOX)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 2:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}
					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_TEXT)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					controlType = "";
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_TEXT)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 3:
				controlType = "";
				num = 0;
				// Here the index advances in the loop header, so the catch below must not
				// increment it as well. Adding one there would skip the node after each failure.
				for (int i = 0, len = nodes.length; i < len; i++)
				{

					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_STRING)
					{
						num++;
					}
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{

					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_STRING)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 4:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_DATE)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					controlType = "";
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_DATE)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}

				break;
			case 5:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_READONLY)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					controlType = "";
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_READONLY)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 6:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{

					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_TOGGLE)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{

					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_TOGGLE)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 7:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{

					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_NUMBER)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{

					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_NUMBER)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 8:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_USER)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_USER)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}

				break;
			case 9:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_RELATION)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_RELATION)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 10:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len; i++)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_HIDDEN)
					{
						num++;
					}
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_HIDDEN)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 11:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_E_SIGNATURE)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					controlType = "";
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_E_SIGNATURE)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 12:
				log.info("type is ccm_subscription");
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len; i++)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}
					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_SUBSCRIPTION)
					{
						num++;
					}
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len
						&& elementNum != num
						&& elementLen != totalElements; i++)
				{

					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}
					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_SUBSCRIPTION)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 13:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{

					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_CCMLOG)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_CCMLOG)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 14:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_ANNOTATED_TEXT)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_ANNOTATED_TEXT)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 15:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_EXTENDED_TEXT)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_EXTENDED_TEXT)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 16:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_PAGE_NAVIGATE)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{

					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_PAGE_NAVIGATE)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}

				break;
			case 17:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_START_SEC)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{

					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_START_SEC)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 18:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len; i++)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_END_SEC)
					{
						num++;
					}
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len
						&& elementNum != num
						&& elementLen != totalElements; i++)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_END_SEC)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 19:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_VISUAL_STATUS)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_VISUAL_STATUS)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 20:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_PROGRESS_BAR)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_PROGRESS_BAR)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				break;
			case 21:
				controlType = "";
				num = 0;
				for (int i = 0, len = nodes.length; i < len;)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						i++;
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_OSLC_LINK)
					{
						num++;
					}
					i++;
				}

				totalElements = Math.round(num * rc);

				if (totalElements > 0)
				{
					ctrlNodes = new Node[totalElements];
				} else
				{
					break OUTER;
				}
				fromElements = GetLength(resultController, totalElements);
				elementNum = 0;
				elementLen = 0;

				for (int i = 0, len = nodes.length; i < len && elementNum != num
						&& elementLen != totalElements; i++)
				{
					try
					{
						controlType = cpm.getNodeAttribute(nodes[i], "TYPE",
								"ATTRIBUTE");
						controlType = cpm.getBaseWebType(controlType);
					} catch (Exception e1)
					{
						log
								.info("SortedOrder: Found null Node: "
										+ e1.getMessage());
						continue;
					}

					int typeCode = PTUtility.getControlType(controlType);
					if (typeCode == PTUtility.id_OSLC_LINK)
					{
						if (elementNum >= fromElements)
						{
							ctrlNodes[elementLen] = nodes[i];
							elementLen++;
						}
						elementNum++;
					}
				}
				// In the last case this has the same effect as a plain break.
				break OUTER;
			}
		} catch (Exception e)
		{
			// Any exception not caught per node, including a null nodes array or one thrown by
			// GetLength, turns the whole result into an empty array rather than null.
			ctrlNodes = new Node[0];
		}
		return ctrlNodes;
	}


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
			iconPath = (String) getLocalParam("SUBMIT_FORM");			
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
                        case PTUtility.id_STRING:
                             str.append(getString(attrName, cp.getNodeAttribute(sortedOrder, "LENGTH", "ATTRIBUTE"), iconPath, true, 1, attrLabel, attrType, template_name, icon));
                             break;
                        case PTUtility.id_TOGGLE:
                             str.append(getToggle(attrName, iconPath, true, 1, attrLabel, attrType, template_name, icon));
                             break;
                        case PTUtility.id_LISTBOX:
                             // The listbox receives all three attribute lists, not just the
                             // current node.
                             str.append(getListbox(cp, LifecycleDoc, attrName, iconPath, reqAttrNode, optAttrNode, roAttrNode, er, true, 1, attrLabel, attrType, template_name, icon));
                             break;
                        case PTUtility.id_TEXT:
                             str.append(getText(attrName, cp.getNodeAttribute(sortedOrder, "LENGTH", "ATTRIBUTE"), cp.getNodeAttribute(sortedOrder, "HEIGHT", "ATTRIBUTE"), iconPath, true, true, 1, attrLabel, attrType, template_name, icon));
                             break;
                        case PTUtility.id_VALUELISTBOX:
                             str.append(getValueListbox(attrName, iconPath, true, 1, attrLabel, attrType, template_name, icon));
                             break;
                        case PTUtility.id_DATE:
                             str.append(getDate(attrName, cp.getNodeAttribute(sortedOrder, "LENGTH", "ATTRIBUTE"), iconPath, true, 1, attrLabel, attrType, template_name, icon));
                              break;                
                        case PTUtility.id_READONLY:
                             str.append(getReadOnly(attrName, true, 1, attrLabel, attrType, template_name, icon));
                             break;
                        case PTUtility.id_USER:
                             str.append(getUser(attrName, cp.getNodeAttribute(sortedOrder, "LENGTH", "ATTRIBUTE"), iconPath, true, 1, attrLabel, attrType, template_name, icon));
                             break;
                        case PTUtility.id_NUMBER:
                             // Number fields also receive the database type looked up in the
                             // lifecycle document.
                             str.append(getNumber(attrName, cp.getNodeAttribute(sortedOrder, "LENGTH", "ATTRIBUTE"), iconPath, true, 1, attrLabel, attrType, template_name, icon, getDBTypeAttribute(LifecycleDoc, cp, attrName)));
                             break;
                        case PTUtility.id_RELATION:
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
                        case PTUtility.id_HIDDEN:
                             str.append(getHidden(attrName, iconPath, true, 1, attrLabel, attrType, template_name, icon));
                             break;
                        case PTUtility.id_E_SIGNATURE:
                             str.append(getESignature(attrName, iconPath, true, 1, attrLabel, attrType, template_name, icon));
                             break;
                        case PTUtility.id_SUBSCRIPTION:
                             str.append(getSubscription(attrName, iconPath, true, 1, attrLabel, attrType, template_name, icon));
                             break;
                        case PTUtility.id_CCMLOG:
                             str.append(getLog(attrName, true, 1, attrLabel, attrType, template_name, icon));
                             break;
                        case PTUtility.id_ANNOTATED_TEXT:
                             str.append(getAnnotatedText(attrName, cp.getNodeAttribute(sortedOrder, "LENGTH", "ATTRIBUTE"), cp.getNodeAttribute(sortedOrder, "HEIGHT", "ATTRIBUTE"), iconPath, true, true, 1, attrLabel, attrType, template_name, icon));
                             break;
                        case PTUtility.id_EXTENDED_TEXT:
                             str.append(getExtendedText(attrName, cp.getNodeAttribute(sortedOrder, "LENGTH", "ATTRIBUTE"), cp.getNodeAttribute(sortedOrder, "HEIGHT", "ATTRIBUTE"), iconPath, true, true, 1, attrLabel, attrType, template_name, icon));
                             break;
						case PTUtility.id_PAGE_NAVIGATE:
							 str.append(getPageNavigate(attrName, cp.getNodeAttribute(sortedOrder, "LENGTH", "ATTRIBUTE"), cp.getNodeAttribute(sortedOrder, "HEIGHT", "ATTRIBUTE"), iconPath, true, false, 1, attrLabel, attrType, template_name, icon));
							 // After the page navigation control, links built from the whole
							 // sorted list are appended.
							 str.append(genLinks(SortedOrder, cp));
							 break;
						case PTUtility.id_START_SEC:
							 str.append(getStartSec(attrName, cp.getNodeAttribute(sortedOrder, "LENGTH", "ATTRIBUTE"), cp.getNodeAttribute(sortedOrder, "HEIGHT", "ATTRIBUTE"), iconPath, true, true, 1, attrLabel, attrType, template_name, icon));
							 break;
						case PTUtility.id_END_SEC:
							 str.append(getEndSec(attrName, cp.getNodeAttribute(sortedOrder, "LENGTH", "ATTRIBUTE"), cp.getNodeAttribute(sortedOrder, "HEIGHT", "ATTRIBUTE"), iconPath, true, true, 1, attrLabel, attrType, template_name, icon));
							 break;
						case PTUtility.id_VISUAL_STATUS:
							 str.append(getVisualStatus(attrName, cp.getNodeAttribute(sortedOrder, "LENGTH", "ATTRIBUTE"), cp.getNodeAttribute(sortedOrder, "HEIGHT", "ATTRIBUTE"), iconPath, true, true, 1, attrLabel, attrType, template_name, icon));
							 break;
						case PTUtility.id_PROGRESS_BAR:
							 str.append(getProgressBar(attrName, cp.getNodeAttribute(sortedOrder, "LENGTH", "ATTRIBUTE"), cp.getNodeAttribute(sortedOrder, "HEIGHT", "ATTRIBUTE"), iconPath, true, true, 1, attrLabel, attrType, template_name, icon));
							 break;
						case PTUtility.id_OSLC_LINK:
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


    /**
     * Builds a script function named by GEN_CCM_USER_UPDATE_FUNCTION that refreshes the user list
     * of every editable user field. Throws when the parameter is absent or has no parentheses.
     */
    private String genUserUpdateFunction(String lifecycleName, String transitionName) throws Exception {
        // SHOW_ONLY is handed on to the attribute lookups
        boolean ShowOnly = getLocalParam("SHOW_ONLY") != null;

        // If QUERY_ONLY then only show query fields
        int QueryOnly = getLocalParam("QUERY_ONLY") != null ? 1 : 0;
        Node[] reqAttributes = null;
        Node[] optAttributes = null;
        Node[] roAttributes = null;
        Node[] attributes = null;
        String attributeName = null;
		
		String roleName = (String) ContextData.get("ROLE_NAME");

        // Get the parameters to generate function
        String fName = (String) getLocalParam("GEN_CCM_USER_UPDATE_FUNCTION");
        
        // Exit if the GEN_CCM_USER_UPDATE_FUNCTION is null
        if (fName == null) {
            log.info("GEN_CCM_USER_UPDATE_FUNCTION does not have a value.");
            throw new Exception("GEN_CCM_USER_UPDATE_FUNCTION does not have a value.");
        }
        // The variable is the text between the first "(" and the last ")". For example,
        // "upd(form)" gives "form", and fName is still emitted whole as the function header.
        int beginPos = fName.indexOf("(");
        int endPos = fName.lastIndexOf(")");

        // Exit if either left or right paren is missing
        if (beginPos == -1 || endPos == -1) {
            log.info("GEN_CCM_USER_UPDATE_FUNCTION does not have a variable in the function." + fName);
            throw new Exception("GEN_CCM_USER_UPDATE_FUNCTION does not have a variable in the function." + fName);
        }
        // Ok, pull the variable name out
        String functionVariable = fName.substring(beginPos + 1, endPos);

        CrProcessMgr CRP_XML;
        try {
            CRP_XML = (CrProcessMgr) ContextData.get("CRP_XML");

            Node lc = (Node) ContextData.get("NODE");
			Document doc = (Document) ContextData.get("DOCUMENT");
			Node dialogLifecycle = (Node) ContextData.get("LIFECYCLE");

            // With a transition node, the lookups use the lifecycle and transition. Without one,
            // this class's own helpers work from the document alone.
            if (lc != null) { 
				if (QueryOnly != 0) {
					attributes = CRP_XML.getQueryAttributes(doc);
                } else {
					// Get a list of attrs
					reqAttributes = CRP_XML.GetReqAttributes(doc, dialogLifecycle, lc, ShowOnly, roleName);
					optAttributes = CRP_XML.GetOptAttributes(doc, dialogLifecycle, lc, ShowOnly, roleName);
					roAttributes  = CRP_XML.GetROAttributes (doc, dialogLifecycle, lc, ShowOnly, roleName);
				}
            }
			else {
				if (QueryOnly != 0) {
					attributes = CRP_XML.getQueryAttributes(doc);
				} else {
					reqAttributes = GetReqAttributes(CRP_XML, doc, roleName);
					optAttributes = GetOptAttributes(CRP_XML, doc, roleName);
					roAttributes  = GetROAttributes (CRP_XML, doc, roleName);
				}
            }
            
            // Order the attributes
            if (QueryOnly == 0) {
				// In query mode the query attributes keep the order getQueryAttributes returns.
				// Otherwise the three lists are merged in sorted order.
				attributes = SortTheAttributes(CRP_XML, reqAttributes, optAttributes, roAttributes);
            }
        } catch (Exception e) {
            log.info("Lifecycle: " + lifecycleName + " Transition: " + transitionName);
			log.info("genVisibleForm(): Get Transition Values: " + e.getMessage());
			throw e;
        }

        StringBuilder function = new StringBuilder("");

        function.append("function "+fName+ PTUtility.Line_Separator);
        function.append("{"+PTUtility.Line_Separator);
        // Loop through the sorted attribute nodes
        int count = attributes.length;
        String attrType = null;
        String attrWebType = null;
        for (int i = 0; i < count; i++) {
            try {
                try {
                    // A node whose NAME or TYPE lookup throws is logged and skipped instead of
                    // ending generation.
                    attributeName = CRP_XML.getNodeAttribute(attributes[i], "NAME", "ATTRIBUTE");
                    attrType = CRP_XML.getNodeAttribute(attributes[i], "TYPE", "ATTRIBUTE");
					attrWebType = CRP_XML.getBaseWebType(attrType);
					if (QueryOnly != 0) {
						// In query mode the node's WEB_TYPE replaces the web type derived from
						// TYPE.
						attrWebType = CRP_XML.getNodeAttribute(attributes[i], "WEB_TYPE", "ATTRIBUTE");
					}
                } catch (Exception e) {
                    log.info("SortedOrder: Found null Node: " + e.getMessage());
                    continue;
                }
				
                switch(PTUtility.getControlType(attrWebType)) {
                	// user fields get their user list refreshed unless read only
                	case PTUtility.id_USER:
						// In query mode roAttributes stays null, so the read-only check is skipped
						// and every user field gets a refresh call.
						boolean AttributeIsReadOnly = false;
						if (QueryOnly == 0) {
							AttributeIsReadOnly = isReadOnly(CRP_XML, attributeName, roAttributes);
						}
						if (AttributeIsReadOnly == false) {
	                        function.append("    CtrlUtils.setUserList(");
	                        function.append("'"+attributeName+"',");
	                        function.append(functionVariable);
	                        function.append(");");
	                        function.append(PTUtility.Line_Separator);
	                    }
	                    break;
	            }
            } catch (Exception e) {
	            log.info("Lifecycle: " + lifecycleName + " Transition: " + transitionName);
				log.info("genUserUpdateFunction(): Attribute: " + attributeName + ": " + e.getMessage());
				throw e;
            }
        }
        function.append("}"+PTUtility.Line_Separator);
        return(function.toString());
    }
    
    /**
    * Generate the column form
    */
    private String genColumnForm(String lifecycleName, String transitionName, PTError err, int columns, int columnWidth) throws Exception {
		// SHOW_ONLY is handed on to the attribute lookups
		boolean ShowOnly = getLocalParam("SHOW_ONLY") != null;
		
		// SUBMIT_ONLY or COPY_ONLY forms leave out relation fields
		boolean SubmitOnly = getLocalParam("SUBMIT_ONLY") != null || getLocalParam("COPY_ONLY") != null;
		
		String attributeName = null;
		Node[] reqAttributes = null;
		Node[] optAttributes = null;
		Node[] roAttributes;
		Node[] attributes;
		
		String localParam;
		
		String pkgTemplate = (String) ContextData.get("PACKAGE_TEMPLATE");
		String roleName = (String) ContextData.get("ROLE_NAME");

		CrProcessMgr CRP_XML;
		Document doc;
		try {
			// SUBMIT_FORM is handed to every control builder and may be null.
			localParam = (String) getLocalParam("SUBMIT_FORM");
			
			CRP_XML = (CrProcessMgr) ContextData.get("CRP_XML");
			
			Node lc = (Node) ContextData.get("NODE");
			doc = (Document) ContextData.get("DOCUMENT");
			Node dialogLifecycle = (Node) ContextData.get("LIFECYCLE");
			
			// Get a list of attrs
			if (lc != null) {
				String showDialog = CRP_XML.getNodeAttribute(lc, "REQUIRE_DIALOG", "TRANSITION");
				// The required and optional lists are loaded only for SHOW_ONLY or when the
				// transition's REQUIRE_DIALOG is "true". The read-only list is always loaded.
				if (ShowOnly || showDialog.equals("true")) {
					reqAttributes = CRP_XML.GetReqAttributes(doc, dialogLifecycle, lc, ShowOnly, roleName);
					optAttributes = CRP_XML.GetOptAttributes(doc, dialogLifecycle, lc, ShowOnly, roleName);
				}
				
				// Null results become empty arrays, so sorting and the listbox builder always
				// receive arrays.
				if (reqAttributes == null || reqAttributes.length == 0) {
					reqAttributes = new Node[0];
				}
				if (optAttributes == null || optAttributes.length == 0) {
					optAttributes = new Node[0];
				}
				
				roAttributes = CRP_XML.GetROAttributes (doc, dialogLifecycle, lc, ShowOnly, roleName);
				
			} else {
				reqAttributes = GetReqAttributes(CRP_XML, doc, roleName);
				optAttributes = GetOptAttributes(CRP_XML, doc, roleName);
				roAttributes = GetROAttributes(CRP_XML, doc, roleName);
			}
			
			
			// Order the attributes
			attributes = SortTheAttributes(CRP_XML, reqAttributes, optAttributes, roAttributes);
			
			
		} catch (Exception e) {
			log.info("Lifecycle: "+lifecycleName+" Transition: "+transitionName);
			log.info("genColumnForm(): Get Transition Values: "+e.getMessage());
			throw e;
		}
		
		StringBuilder form = new StringBuilder("");
		
		
		
		// Loop through the sorted attribute nodes
		int count = attributes.length;
		String attrType = null;
		String attrWebType = null;
		String attrLength = null;
		String attrHeight = null;
		String attrLabel = null;
		String attrCustomContextData = null;
		
		boolean oldSectionColumnsIsTwo = false;
		int originalColumns = 0;
		
		int thisWidth = 0;
		int currentCols = 0;
		boolean isWide = false;
		int deltaWidthEnds = 0;
		for (int i = 0; i < count; i++) {
			try {
				try {
					attributeName = CRP_XML.getNodeAttribute(attributes[i], "NAME", "ATTRIBUTE");
					attrType = CRP_XML.getNodeAttribute(attributes[i], "TYPE", "ATTRIBUTE");
					attrWebType = CRP_XML.getBaseWebType(attrType);
					attrLabel = CRP_XML.getNodeAttribute(attributes[i], "LABEL", "ATTRIBUTE");
					// SPAN_COLUMN "true" makes the attribute wide, so it occupies a row of its
					// own.
					isWide = CRP_XML.getNodeAttribute(attributes[i], "SPAN_COLUMN", "ATTRIBUTE").equals("true");
					
					attrLabel = GetLabelAttr(attributeName, attrLabel);
					
					attrCustomContextData = CRP_XML.getNodeAttribute(attributes[i], "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
				} catch (Exception e) {
					log.info("SortedOrder: Found null Node: " + e.getMessage());
					// A skipped node leaves the row state untouched, so the next attribute
					// continues the same row.
					continue;
				}
				
				
				
				// handle section code
				if (attributeName.equals("{BEGIN_SECTION}")) {
					int sectionWidth = 0;
					int sectionWidthFull = 0;
					
					// find section end and count the columns
					int end = i + 1;
					
					while (end < attributes.length) {
						boolean subSectionendSectionispresent = false;
						subSectionendSectionispresent = CRP_XML.getNodeAttribute(attributes[end], "NAME", "ATTRIBUTE").equals("{END_SECTION}");
						
						if (subSectionendSectionispresent == true) {
							// a section holding only wide attributes is laid out in two columns
							if (sectionWidth == sectionWidthFull) {
								oldSectionColumnsIsTwo = true;
								originalColumns = columns;
								columns = 2;
							}
							
							break;
						}
						
						// increment the section width counter
						sectionWidth += 1;
						
						// increment the full section width when there is a full wide column
						if (CRP_XML.getNodeAttribute(attributes[end], "SPAN_COLUMN", "ATTRIBUTE").equals("true")) {
							sectionWidthFull += 1;
						}
						
						end++;
					}
				}
				
				// A narrow attribute opens a new row only when none is open.
				if (isWide == false) {
					// narrow attributes take one column
					thisWidth = 1;
					// bump up start of new rows
					if (currentCols == 0) {
						form.append("<TR>" + PTUtility.Line_Separator);
					}
				} else {
					// format wide boxes
					if (attributeName.equals("{END_SECTION}")) {
						deltaWidthEnds = columns - currentCols;
						if (currentCols != 0 && deltaWidthEnds != columns) {
							// fill out any extra columns at the end of the table with nbsp
							// (if the previous column is incomplete)
							for (int n = 0; n < deltaWidthEnds; n++) {
								form.append("<TD>&nbsp;</TD>");
								form.append(PTUtility.Line_Separator);
							}
						}
					}
					
					// A wide attribute always starts on a fresh row, so any open row is closed
					// first.
					if (currentCols > 0) {
						form.append("</TR>" + PTUtility.Line_Separator);
					}
					
					currentCols = 0;
					
					// determine new column width
					if (oldSectionColumnsIsTwo == true) {
						thisWidth = originalColumns - 1;
					} else {
						thisWidth = columns - 1;
					}
				}
				if (PTUtility.isPseudoAttribute(attributeName)) {
					// Handle pseudo attributes
					form.append(genPseudoAttributeContent(attributeName, isWide, thisWidth, attributes[i], columns));
					// Any pseudo attribute ends a two-column override and restores the saved
					// column count.
					if (oldSectionColumnsIsTwo == true) {
						columns = originalColumns;
						oldSectionColumnsIsTwo = false;
					}
				} else {
					// Handle attributes
					switch (PTUtility.getControlType(attrWebType)) {
						case PTUtility.id_STRING:
							attrLength = CRP_XML.getNodeAttribute(attributes[i], "LENGTH", "ATTRIBUTE");
							form.append(getString(attributeName, attrLength, localParam, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case PTUtility.id_TOGGLE:
							form.append(getToggle(attributeName, localParam, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case PTUtility.id_LISTBOX:
							form.append(getListbox(CRP_XML, doc, attributeName, localParam, reqAttributes, optAttributes, roAttributes, err, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case PTUtility.id_TEXT:
							attrLength = CRP_XML.getNodeAttribute(attributes[i], "LENGTH", "ATTRIBUTE");
							attrHeight = CRP_XML.getNodeAttribute(attributes[i], "HEIGHT", "ATTRIBUTE");
							form.append(getText(attributeName,attrLength, attrHeight, localParam, true, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case PTUtility.id_VALUELISTBOX:
							form.append(getValueListbox(attributeName, localParam, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case PTUtility.id_DATE:
							attrLength = CRP_XML.getNodeAttribute(attributes[i], "LENGTH", "ATTRIBUTE");
							form.append(getDate(attributeName, attrLength, localParam, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case PTUtility.id_READONLY:
							form.append(getReadOnly(attributeName, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case PTUtility.id_USER:
							attrLength = CRP_XML.getNodeAttribute(attributes[i], "LENGTH", "ATTRIBUTE");
							form.append(getUser(attributeName, attrLength, localParam, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case PTUtility.id_NUMBER:
							attrLength = CRP_XML.getNodeAttribute(attributes[i], "LENGTH", "ATTRIBUTE");
							String DBType = getDBTypeAttribute(doc, CRP_XML, attributeName);
							form.append(getNumber(attributeName, attrLength, localParam, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData, DBType));
							break;
							
						case PTUtility.id_RELATION:
							// Submit and copy forms leave relation fields out and only log them.
							if (SubmitOnly) {
								log.info("Lifecycle: "+lifecycleName+" Transition: "+transitionName);
								log.info("genColumnForm(): Attribute: "+attributeName+": is not a valid choice");
							} else {
								String allSubs = getAllRelationSubmits(attributeName, CRP_XML, doc);
								boolean isChild = isChild(attributeName, CRP_XML, doc);
								form.append(getRelation(attributeName, localParam, allSubs, isChild, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							}
							break;
							
						case PTUtility.id_HIDDEN:
							form.append(getHidden(attributeName, localParam, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case PTUtility.id_E_SIGNATURE:
							form.append(getESignature(attributeName, localParam, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case PTUtility.id_SUBSCRIPTION:
							form.append(getSubscription(attributeName, localParam, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case PTUtility.id_CCMLOG:
							form.append(getLog(attributeName, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case PTUtility.id_ANNOTATED_TEXT:
							attrLength = CRP_XML.getNodeAttribute(attributes[i], "LENGTH", "ATTRIBUTE");
							attrHeight = CRP_XML.getNodeAttribute(attributes[i], "HEIGHT", "ATTRIBUTE");
							form.append(getAnnotatedText(attributeName, attrLength, attrHeight, localParam, true, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case PTUtility.id_EXTENDED_TEXT:
							attrLength = CRP_XML.getNodeAttribute(attributes[i], "LENGTH", "ATTRIBUTE");
							attrHeight = CRP_XML.getNodeAttribute(attributes[i], "HEIGHT", "ATTRIBUTE");
							form.append(getExtendedText(attributeName,attrLength, attrHeight, localParam, true, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case PTUtility.id_PAGE_NAVIGATE:
							attrLength = CRP_XML.getNodeAttribute(attributes[i], "LENGTH", "ATTRIBUTE");
							attrHeight = CRP_XML.getNodeAttribute(attributes[i], "HEIGHT", "ATTRIBUTE");
							// This control is always built as narrow, and is followed by links
							// generated from the whole attribute list.
							form.append(getPageNavigate(attributeName, attrLength, attrHeight, localParam, true, false, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							form.append(genLinks(attributes,CRP_XML));
							break;

						case PTUtility.id_START_SEC:
							attrLength = CRP_XML.getNodeAttribute(attributes[i], "LENGTH", "ATTRIBUTE");
							attrHeight = CRP_XML.getNodeAttribute(attributes[i], "HEIGHT", "ATTRIBUTE");
							form.append(getStartSec(attributeName, attrLength, attrHeight, localParam, true, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;

						case PTUtility.id_END_SEC:
							attrLength = CRP_XML.getNodeAttribute(attributes[i], "LENGTH", "ATTRIBUTE");
							attrHeight = CRP_XML.getNodeAttribute(attributes[i], "HEIGHT", "ATTRIBUTE");
							form.append(getEndSec(attributeName, attrLength, attrHeight, localParam, true, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case PTUtility.id_VISUAL_STATUS:
							attrLength = CRP_XML.getNodeAttribute(attributes[i], "LENGTH", "ATTRIBUTE");
							attrHeight = CRP_XML.getNodeAttribute(attributes[i], "HEIGHT", "ATTRIBUTE");
							form.append(getVisualStatus(attributeName, attrLength, attrHeight, localParam, true, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
						
						case PTUtility.id_PROGRESS_BAR:
							attrLength = CRP_XML.getNodeAttribute(attributes[i], "LENGTH", "ATTRIBUTE");
							attrHeight = CRP_XML.getNodeAttribute(attributes[i], "HEIGHT", "ATTRIBUTE");
							form.append(getProgressBar(attributeName, attrLength, attrHeight, localParam, true, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case PTUtility.id_OSLC_LINK:
							attrLength = CRP_XML.getNodeAttribute(attributes[i], "LENGTH", "ATTRIBUTE");
							attrHeight = CRP_XML.getNodeAttribute(attributes[i], "HEIGHT", "ATTRIBUTE");
							form.append(getOSLCLink(attributeName, attrLength, attrHeight, localParam, true, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						default:
							// An unrecognised control type still yields a cell, which keeps the
							// row's cell count intact.
							form.append("  <TD>Unknown Control Type</TD>" + PTUtility.Line_Separator);
					}
				}
				
				
				
				// narrow attributes fill the row; close it when full or at the last attribute
				if (isWide == false) {
					// Rows advance by columnWidth, not thisWidth. A row closes when it reaches
					// columns, or at the last attribute if it is still short, which resets
					// currentCols so the second check does not close it again. For example, with
					// columns 4 and columnWidth 2, two narrow attributes fill one row.
					currentCols += columnWidth;
					if (currentCols < columns && i == (count - 1)) {
						currentCols = 0;
						form.append("</TR>" + PTUtility.Line_Separator);
					}
					if (currentCols >= columns) {
						currentCols = 0;
						form.append("</TR>" + PTUtility.Line_Separator);
					}
					
				}
			} catch (Exception e) {
				log.info("Lifecycle: " + lifecycleName + " Transition: " + transitionName);
				log.info("genColumnForm(): Attribute: " + attributeName + ": " + e.getMessage());
				throw e;
			}
		}
		
		return (form.toString());
	}
    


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
                                case PTUtility.id_STRING:
                                    strLength = crpXML.getNodeAttribute(
                                            oAttributeList[attrIndex], "LENGTH",
                                            "ATTRIBUTE");
                                    formHTML.append(getString(strName,
                                            strLength, MODE, true,
                                            1, strLable,
                                            strType, strPackageTemplate, strCustomData));
                                    break;
                                case PTUtility.id_TOGGLE:
                                    formHTML.append(getToggle(strName, MODE,
                                            true, 1,
                                            strLable, strType, strPackageTemplate, strCustomData));
                                    break;
                                // The listbox builder gets all three attribute lists and the error
                                // holder, not just the current attribute.
                                case PTUtility.id_LISTBOX:
                                    formHTML.append(getListbox(crpXML,
                                            inputDoc, strName, MODE,
                                            oReqAttributes, oOptAttributes,
                                            oROAttributes, oErrors, true,
                                            1, strLable,
                                            strType, strPackageTemplate, strCustomData));
                                    break;
                                case PTUtility.id_TEXT:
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
                                case PTUtility.id_VALUELISTBOX:
                                    formHTML.append(getValueListbox(strName, MODE,
                                            true, 1, strLable, strType,
                                            strPackageTemplate, strCustomData));
                                    break;
                                case PTUtility.id_DATE:
                                    strLength = crpXML.getNodeAttribute(
                                            oAttributeList[attrIndex], "LENGTH",
                                            "ATTRIBUTE");
                                    formHTML.append(getDate(strName, strLength,
                                            MODE, true, 1,
                                            strLable, strType, strPackageTemplate, strCustomData));
                                    break;
                                case PTUtility.id_READONLY:
                                    formHTML.append(getReadOnly(strName, true,
                                            1, strLable, strType, strPackageTemplate, strCustomData));
                                    break;
                                case PTUtility.id_USER:
                                    strLength = crpXML.getNodeAttribute(
                                            oAttributeList[attrIndex], "LENGTH",
                                            "ATTRIBUTE");

                                    formHTML.append(getUser(strName, strLength,
                                            MODE, true, 1,
                                            strLable, strType, strPackageTemplate, strCustomData));
                                    break;
                                case PTUtility.id_NUMBER:
                                    strLength = crpXML.getNodeAttribute(
                                            oAttributeList[attrIndex], "LENGTH",
                                            "ATTRIBUTE");
                                    formHTML.append(getNumber(strName,
                                            strLength, MODE, true,
                                            1, strLable,
                                            strType, strPackageTemplate, strCustomData,
                                            getDBTypeAttribute(inputDoc, crpXML, strName)));
                                    break;
                                case PTUtility.id_RELATION:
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
                                case PTUtility.id_HIDDEN:
                                    formHTML.append(getHidden(strName, MODE,
                                            true, 1,
                                            strLable, strType, strPackageTemplate, strCustomData));
                                    break;
                                case PTUtility.id_E_SIGNATURE:
                                    formHTML.append(getESignature(strName, MODE,
                                            true, 1,
                                            strLable, strType, strPackageTemplate, strCustomData));
                                    break;
                                case PTUtility.id_SUBSCRIPTION:
                                    formHTML.append(getSubscription(strName,
                                            MODE, true, 1,
                                            strLable, strType, strPackageTemplate, strCustomData));
                                    break;
                                case PTUtility.id_CCMLOG:
                                    formHTML.append(getLog(strName, true,
                                            1, strLable, strType, strPackageTemplate, strCustomData));
                                    break;
                                case PTUtility.id_ANNOTATED_TEXT:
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
                                case PTUtility.id_EXTENDED_TEXT:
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
                                case PTUtility.id_PAGE_NAVIGATE:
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
                                case PTUtility.id_START_SEC:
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
                                case PTUtility.id_END_SEC:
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
                                case PTUtility.id_VISUAL_STATUS:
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
                                case PTUtility.id_PROGRESS_BAR:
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
                                case PTUtility.id_OSLC_LINK:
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
					case PTUtility.id_DATE:
						buffer.append(getDate(
							lAttName,
							crp.getNodeAttribute(currentNode, "LENGTH", "ATTRIBUTE"),
							lSubmitFormName, true, 1, lAttLabel, aType,
							lPackageTemplate, lCustomData));
						break;
						
					case PTUtility.id_LISTBOX:						
						buffer.append(
							getListbox(crp, lXML, lAttName,  lSubmitFormName, Required,
										Optional, ReadOnly, aError,
										true, 1, lAttLabel, aType, lPackageTemplate, lCustomData));
						break;
					case PTUtility.id_VALUELISTBOX:
						buffer.append(getValueListbox(lAttName, lSubmitFormName, true, 1, lAttLabel, aType, lPackageTemplate, lCustomData));
						break;
					case PTUtility.id_NUMBER:
						buffer.append(getNumber(lAttName,
							crp.getNodeAttribute(currentNode, "LENGTH", "ATTRIBUTE"),
							lSubmitFormName, true, 1, lAttLabel, aType, lPackageTemplate, lCustomData, 
							getDBTypeAttribute(lXML, crp, lAttName)));
							break;
						
					case PTUtility.id_STRING:
						
						buffer.append(getString(lAttName,
							crp.getNodeAttribute(currentNode, "LENGTH", "ATTRIBUTE"),
							lSubmitFormName, true, 1, lAttLabel, aType, lPackageTemplate, lCustomData));
							break;
						
					
					case PTUtility.id_TOGGLE:
						buffer.append(getToggle(lAttName, lSubmitFormName, true, 1,lAttLabel, aType, lPackageTemplate, lCustomData));
						break;
						
					case PTUtility.id_USER:
						buffer.append(getUser(lAttName, crp.getNodeAttribute(currentNode, "LENGTH", "ATTRIBUTE"),
							lSubmitFormName, true, 1, lAttLabel, aType, lPackageTemplate, lCustomData));
						break;
					case PTUtility.id_SUBSCRIPTION:
						buffer.append(getSubscription(lAttName, lSubmitFormName, true, 1, lAttLabel, aType, lPackageTemplate, lCustomData));
						break;
					
					case PTUtility.id_E_SIGNATURE:
						buffer.append(getESignature(lAttName, lSubmitFormName, true, 1, lAttLabel, aType, lPackageTemplate, lCustomData));
						break;
					
					case PTUtility.id_READONLY:
						buffer.append(getReadOnly(lAttName, true, 1, lAttLabel, aType, lPackageTemplate, lCustomData));
						break;

					case PTUtility.id_TEXT:
					case PTUtility.id_ANNOTATED_TEXT:
						buffer.append(getText(lAttName,
							crp.getNodeAttribute(currentNode, "LENGTH", "ATTRIBUTE"),
							crp.getNodeAttribute(currentNode, "HEIGHT", "ATTRIBUTE"),
							lSubmitFormName, true, true,
							1, lAttLabel, aType, lPackageTemplate, lCustomData));
						break;
				 case PTUtility.id_EXTENDED_TEXT:
						buffer.append(getExtendedText(lAttName,
							crp.getNodeAttribute(currentNode, "LENGTH", "ATTRIBUTE"),
							crp.getNodeAttribute(currentNode, "HEIGHT", "ATTRIBUTE"),
							lSubmitFormName, true, true,
							1, lAttLabel, aType, lPackageTemplate, lCustomData));
						break;
					case PTUtility.id_RELATION:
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
					case PTUtility.id_HIDDEN:
						buffer.append(getHidden(lAttName, lSubmitFormName, true, 1, lAttLabel, aType, lPackageTemplate, lCustomData));
						break;
					case PTUtility.id_PAGE_NAVIGATE:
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
				 case PTUtility.id_START_SEC:
						buffer.append(getStartSec(lAttName,
						    crp.getNodeAttribute(AllAttibs[lc], "LENGTH", "ATTRIBUTE"),
							crp.getNodeAttribute(AllAttibs[lc], "HEIGHT", "ATTRIBUTE"),
										lSubmitFormName, true, true,
									 1, lAttLabel, aType, lPackageTemplate, lCustomData));
                        break;
                 case PTUtility.id_END_SEC:
							buffer.append(getEndSec(lAttName,
								    crp.getNodeAttribute(AllAttibs[lc], "LENGTH", "ATTRIBUTE"),
									crp.getNodeAttribute(AllAttibs[lc], "HEIGHT", "ATTRIBUTE"),
												lSubmitFormName, true, true,
											 1, lAttLabel, aType, lPackageTemplate, lCustomData));
             	        break;
                 case PTUtility.id_VISUAL_STATUS:
							buffer.append(getVisualStatus(lAttName,
								    crp.getNodeAttribute(AllAttibs[lc], "LENGTH", "ATTRIBUTE"),
									crp.getNodeAttribute(AllAttibs[lc], "HEIGHT", "ATTRIBUTE"),
												lSubmitFormName, true, true,
											 1, lAttLabel, aType, lPackageTemplate, lCustomData));
                        break;
				 case PTUtility.id_PROGRESS_BAR:
							buffer.append(getProgressBar(lAttName,
								    crp.getNodeAttribute(AllAttibs[lc], "LENGTH", "ATTRIBUTE"),
									crp.getNodeAttribute(AllAttibs[lc], "HEIGHT", "ATTRIBUTE"),
												lSubmitFormName, true, true,
											 1, lAttLabel, aType, lPackageTemplate, lCustomData));
                        break;
                case PTUtility.id_CCMLOG:
							buffer.append(getLog(lAttName, true, 1, lAttLabel, aType, lPackageTemplate, lCustomData));
                        break;
				case PTUtility.id_OSLC_LINK:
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


	/**
	 * Builds the hidden integrity inputs of the attachment submit form.
	 * @return the HTML fragment
	 */
	private String genAttachmentSubmitForm(){
		// The presence of SHOW_ONLY switches to request mode, which passes the flag to the
		// attribute lookups and adds CVID_LIST.
		boolean request = getLocalParam("SHOW_ONLY") != null;
		StringBuilder htmlbuf = new StringBuilder("");		
    	CrProcessMgr mgr = (CrProcessMgr) ContextData.get("CRP_XML");
    	Node node = (Node) ContextData.get("NODE");
    	Document doc = (Document) ContextData.get("DOCUMENT");
    	Node lifecycleNode = (Node) ContextData.get("LIFECYCLE");
    	
    	String roleName = (String) ContextData.get("ROLE_NAME");
		Node[] reqAttrs = null;
		Node[] optAttrs = null;
		Node[] roAttrs = null;
		if(node != null) {
			reqAttrs = mgr.GetReqAttributes(doc, lifecycleNode, node, request, roleName);
			optAttrs = mgr.GetOptAttributes(doc, lifecycleNode, node, request, roleName);
			roAttrs = mgr.GetROAttributes(doc, lifecycleNode, node, false, roleName);    	
		} else {
			reqAttrs = GetReqAttributes(mgr, doc, roleName);
			optAttrs = GetOptAttributes(mgr, doc, roleName);
		}
		//Hide modify_time if it is there.
		List tmpList = new ArrayList();
		// roAttrs is only filled when a node is present. Its entries other than modify_time join
		// the optional list so they also get hidden inputs.
		if(roAttrs != null)
		for(Node attr : roAttrs)
			if (!"modify_time".equals(mgr.getNodeAttribute(attr, "NAME", "ATTRIBUTE")))
				tmpList.add(attr);
		if(tmpList.size() > 0)
			optAttrs = concat(optAttrs, (Node[])tmpList.toArray(new Node[tmpList.size()]));
		
		//Flag for the existence of crstatus/problem_number attribute. 
		//Sometimes both dont exist in the source schema, 
		//But we must have integrity data for these two attributes. So Add it manually.
		boolean crstatus = false;
    	boolean problem_number = false;
    	htmlbuf.append("<INPUT NAME='ACTION_FLAG' TYPE=HIDDEN VALUE='NO_ACTION'>"+PTUtility.Line_Separator);
    	htmlbuf.append("<INPUT NAME='TEMPLATE_FLAG' TYPE=HIDDEN VALUE='NO_ACTION'>"+PTUtility.Line_Separator);
    	htmlbuf.append("<INPUT NAME='RELATION_NAME' TYPE=HIDDEN VALUE='NO_ACTION'>"+PTUtility.Line_Separator);
    	htmlbuf.append("<INPUT NAME='cvid' TYPE=HIDDEN VALUE='NO_ACTION'>"+PTUtility.Line_Separator);
    	if(request)
    		htmlbuf.append("<INPUT NAME='CVID_LIST' TYPE=HIDDEN VALUE='NO_ACTION'>"+PTUtility.Line_Separator);
 
    	//Security Integrity Data Start
		htmlbuf.append(PTUtility.Line_Separator+"<!-- PT Security Data -->"+PTUtility.Line_Separator);
		htmlbuf.append("<INPUT NAME='role' TYPE=HIDDEN VALUE='NO_ACTION'>"+PTUtility.Line_Separator);
    	htmlbuf.append("<INPUT NAME='token' TYPE=HIDDEN VALUE='NO_ACTION'>"+PTUtility.Line_Separator);
    	htmlbuf.append("<INPUT NAME='timestamp' TYPE=HIDDEN VALUE='NO_ACTION'>"+PTUtility.Line_Separator);
    	htmlbuf.append("<INPUT NAME='modify_time' TYPE=HIDDEN VALUE='NO_ACTION'>"+PTUtility.Line_Separator);
    	htmlbuf.append("<INPUT NAME='CCM_CALLBACK' TYPE=HIDDEN VALUE='NO_ACTION'>"+PTUtility.Line_Separator);    	
		//Security Integrity Data End    	
    	
    	//Required Attribute Data Start
		htmlbuf.append(PTUtility.Line_Separator+"<!-- PT Required Attribute Data -->"+PTUtility.Line_Separator);
		// reqAttrs and optAttrs must be non-null here, because their lengths are read without a
		// check; the null-node branch has to return arrays too.
		for( int i =0, length = reqAttrs.length; i<length ;i++ )
		{	
			String attributeName = mgr.getNodeAttribute(reqAttrs[i], "NAME", "ATTRIBUTE");
			String type = mgr.getNodeAttribute(reqAttrs[i], "TYPE", "ATTRIBUTE");
			type = mgr.getBaseWebType(type);
			// modify_time is skipped because the security block already emitted it, and pseudo and
			// CCM_RELATION attributes get no hidden input.
			if(PTUtility.isPseudoAttribute(attributeName) || type.equals("CCM_RELATION") || "modify_time".equals(attributeName)) continue;

			htmlbuf.append("<INPUT NAME='"+attributeName+"' TYPE=HIDDEN VALUE='NO_ACTION'>"+PTUtility.Line_Separator);
			
			if(attributeName.compareTo("crstatus") ==0) crstatus = true;
			if(attributeName.equals("problem_number")) problem_number = true; 
		}
    	//Required Attribute Data End   	

    	//Optional Attribute Data Start
		htmlbuf.append(PTUtility.Line_Separator+"<!-- PT Optional Attribute Data -->"+PTUtility.Line_Separator);
		for( int i =0, length = optAttrs.length; i<length ;i++ )
		{
			String attributeName = mgr.getNodeAttribute(optAttrs[i], "NAME", "ATTRIBUTE");
			String type = mgr.getNodeAttribute(optAttrs[i], "TYPE", "ATTRIBUTE");
			type = mgr.getBaseWebType(type);
			if(PTUtility.isPseudoAttribute(attributeName) || type.equals("CCM_RELATION") || "modify_time".equals(attributeName)) continue;
			
			htmlbuf.append("<INPUT NAME='"+attributeName+"' TYPE=HIDDEN VALUE='NO_ACTION'>"+PTUtility.Line_Separator);
			
			if(attributeName.compareTo("crstatus") ==0) crstatus = true;
			if(attributeName.equals("problem_number")) problem_number = true;						
		}
    	//Optional Attribute Data End
		
		if ( !problem_number )
		{
			htmlbuf.append(   "<INPUT NAME='problem_number' TYPE=HIDDEN VALUE='NO_ACTION'>"+PTUtility.Line_Separator );
		}

		if ( !crstatus )
		{
			htmlbuf.append( PTUtility.Line_Separator 
					      +"<INPUT NAME='"
					      +"crstatus"
					      +"' TYPE=HIDDEN VALUE='NO_ACTION'>"
					      +PTUtility.Line_Separator );
		}
			 
		return  htmlbuf.toString();
	}
		
	/**
	 * Collects the transitions that copy the given relation, as name:label pairs
	 * joined by the system delimiter; the primary transition comes first.
	 * @param attrName relation attribute name
	 * @param mgr process manager
	 * @param doc process document
	 * @return the joined transition list
	 */
	private String getAllRelationSubmits( String attrName,CrProcessMgr mgr,Document doc ){
		//Result buffer
		StringBuilder transBuffer = new StringBuilder("");
		Node[] lcs = mgr.getLifeCycles(doc);	
		Object defaultNode = null;
		List nodeList = new ArrayList();
		TransitionObject def = null;
		for( Node lfNode : lcs ){
			Node[] trNodes = mgr.getTransitions(lfNode);
			for( int j = 0, length = trNodes.length; j<length ;j++){				
				if(mgr.getNodeAttribute(trNodes[j], "COPY_RELATION", "TRANSITION").equals(attrName)){
					//Filter out the relations
					
					String name = mgr.getNodeAttribute(trNodes[j], "NAME", "TRANSITION");
					String label = mgr.getNodeAttribute(trNodes[j], "LABEL", "TRANSITION");
					String isDefault = mgr.getNodeAttribute(trNodes[j], "PRIMARY_TRANSITION", "TRANSITION");
					if(isDefault.equals("true")){
						// If several transitions are primary, the last one found is the one kept.
						def = new TransitionObject(name, "<B>" + label + "</B>", true);
					}else{
						nodeList.add(new TransitionObject(name,label, false));
					}
				}
			}
		}
		// Only non-primary transitions are sorted, by TransitionObject's own ordering. The primary
		// is inserted afterwards, so it stays first whatever the sort does.
		Collections.sort(nodeList);
		if(def != null){
			nodeList.add(0, def); //Move default transition to be first
		}
		for(TransitionObject trNode : (List<TransitionObject>) nodeList)	{
			// The delimiter goes only between entries, and no match gives an empty string. For
			// example, primary p labelled P with x and y gives "p:<B>P</B>", d, "x:X", d, "y:Y".
			if(transBuffer.length() > 0) transBuffer.append(PTUtility.getSystemData().GetDelimiter());
			transBuffer.append(trNode.getTransitionName()+":"+trNode.getTransitionLabel());	
		}
		return transBuffer.toString();
	}
	
	/**
	 * Tells whether a source attribute with the given name has the base web type "child".
	 * @param attrName attribute name
	 * @param mgr process manager
	 * @param doc process document
	 * @return true if such an attribute exists
	 */
	private boolean isChild( String attrName,CrProcessMgr mgr,Document doc){
		boolean result = false;
		Node[] in_svr_attrs = mgr.getSourceAttributes(doc);
		for( int i =0, length = in_svr_attrs.length; i<length ;i++ ){
			String condition_name = mgr.getNodeAttribute(in_svr_attrs[i], "NAME", "ATTRIBUTE");
			String type = mgr.getNodeAttribute(in_svr_attrs[i], "TYPE", "ATTRIBUTE");
			type = mgr.getBaseWebType(type);
			// The name must match and the base web type must be exactly "child"; the first match
			// ends the scan.
			if(condition_name.equals(attrName) && type.equals("child")){
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * Returns "user_" plus each name found in both lists, with empty values used as a set. For
	 * example, required {a,b} and optional {b,c} give {user_b}.
	 */
	private Hashtable getUserPrefSubmitAttrs(
			CrProcessMgr mgr, Node[] reqAttr, Node[] optAttr) {
		Hashtable result = new Hashtable();
		
		Hashtable sourceAttrs = new Hashtable();
		for(int i=0; i<reqAttr.length; i++) {
			String attrName = mgr.getNodeAttribute(reqAttr[i], "NAME", "ATTRIBUTE");
			sourceAttrs.put(attrName, "");
		}
		for(int j=0; j<optAttr.length; j++) {
			String attrName = mgr.getNodeAttribute(optAttr[j], "NAME", "ATTRIBUTE");
			
			if(sourceAttrs.containsKey(attrName))
				result.put("user_" + attrName, "");
		}
		return result;
	}
	
	/**
	 * Generates Navigation Links 
	 * @param linkAttrs attributes to scan for section starts
	 * @param mgr process manager
	 * @return the navigation HTML with its phase - section script
	 */
	private String genLinks(Node[] linkAttrs, CrProcessMgr mgr)
	{	
		int cptr = 0;
		StringBuilder htmlbuf = new StringBuilder("");
		//Javascript fragment that contains phase - section mapping dictionary
		StringBuilder scriptbuf = new StringBuilder("");
		scriptbuf.append("<SCRIPT>" + PTUtility.Line_Separator + "\tvar page_navigate_phaseToChangeSectionMap = {");
		htmlbuf.append("\t<TABLE NAME=\"page_navigate\" id=\"page_navigate\">" + PTUtility.Line_Separator);
		htmlbuf.append("\t\t<TR>" + PTUtility.Line_Separator);
				
		//Link Generation Start
		for(int i =0, length = linkAttrs.length; i<length ;i++)
		{
			String attrName = mgr.getNodeAttribute(linkAttrs[i], "NAME", "ATTRIBUTE");
			String type = mgr.getNodeAttribute(linkAttrs[i], "TYPE", "ATTRIBUTE");
			type = mgr.getBaseWebType(type);
			
			if (type.equals("CCM_START_SEC")) {
				String bgcColor = mgr.getNodeAttribute(linkAttrs[i], "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
				// A blank CUSTOM_CONTEXT_DATA gives a plain cell; otherwise the value is used as
				// the background color.
				if ( "".equals( bgcColor.trim() ) )
				{
					htmlbuf.append("\t\t\t<TD CLASS=\"intNavBar\" WIDTH=\"110\">");
				} else {
					htmlbuf.append("\t\t\t<TD CLASS=\"intNavBar\" STYLE=\"background-color:"+bgcColor+"\"  WIDTH=\"110\">");
				}
				htmlbuf.append(PTUtility.Line_Separator);
				
				// A CCM_START_SEC attribute must not be the last element, since the next one is
				// read to see whether it opens a section.
				String nextName = mgr.getNodeAttribute(linkAttrs[i + 1], "NAME", "ATTRIBUTE");
				StringBuilder onclickattrbuf = new StringBuilder();
				if (nextName.equals("{BEGIN_SECTION}")) {
					// Sections are numbered in order of the starts followed by {BEGIN_SECTION},
					// for example section-0 and section-1. Other starts get a link with a null
					// section and no map entry.
					String sectionName = "section-" + (cptr++);					
					onclickattrbuf.append("onClick=\"javaScript:openAttr('" + attrName + "', '" + sectionName + "');\"");
					scriptbuf.append("\"<!-- WSLET CODE=PTString --><!-- PARAM NAME=CCM_STRING VALUE=" + attrName + " --><!-- /WSLET -->\":\"" + sectionName + "\",");
				} else {
					onclickattrbuf.append("onclick=\"javaScript:openAttr('" + attrName + "' , null);\"");
				}
				
				htmlbuf.append("\t\t\t&nbsp;<A CLASS=\"navigate\" HREF='javascript:void(0);' "+onclickattrbuf+"><!-- WSLET CODE=PTString --><!-- PARAM NAME=CCM_STRING VALUE=" + attrName + " --><!-- /WSLET --></A>&nbsp;");
				htmlbuf.append(PTUtility.Line_Separator);
				htmlbuf.append("\t\t\t</TD>");
				htmlbuf.append(PTUtility.Line_Separator);
			}
		}
		//Generation End
		htmlbuf.append("\t\t</TR>" + PTUtility.Line_Separator);
		htmlbuf.append("\t</TABLE>" + PTUtility.Line_Separator);
		// The closing TD here and the TR below have no matching opening tag in this method.
		htmlbuf.append("</TD>" + PTUtility.Line_Separator);
		
		//Handle phase - section mapping.
		if (scriptbuf.charAt(scriptbuf.length() - 1) == ',') scriptbuf.deleteCharAt(scriptbuf.length() - 1);
		scriptbuf.append("}; " + PTUtility.Line_Separator);
		scriptbuf.append("\tif (typeof phase != \"undefined\")" + PTUtility.Line_Separator + "\t{" + PTUtility.Line_Separator );
		scriptbuf.append("\t\tvar change_section = page_navigate_phaseToChangeSectionMap[phase];" + PTUtility.Line_Separator + PTUtility.Line_Separator );
		scriptbuf.append("\t\tif (typeof change_section != \"undefined\")" + PTUtility.Line_Separator);
		scriptbuf.append("\t\t{" + PTUtility.Line_Separator);
		scriptbuf.append("\t\t\tdojo.addOnLoad(dojo.hitch(null,\"openSection\",change_section));" + PTUtility.Line_Separator);
		scriptbuf.append("\t\t}" + PTUtility.Line_Separator + "\t}" + PTUtility.Line_Separator + "</SCRIPT>" + PTUtility.Line_Separator);
		
		htmlbuf.append(scriptbuf);
		
		htmlbuf.append("</TR>" + PTUtility.Line_Separator);
		return htmlbuf.toString();
	}
	
	private String getDBTypeAttribute(Document doc, CrProcessMgr mgr, String attrName){
		Node attr = mgr.getSourceAttribute(doc, attrName);
		// Returns null when the document has no source attribute of that name.
		if(null == attr) return null;
		return mgr.getNodeAttribute(attr, "TYPE", "ATTRIBUTE");
	}

};
