package com.torlavex.cs.wslet;

import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.process.CrProcessMgr;
import com.torlavex.cs.util.PTUtility;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class PTGenerate extends Wslet
       implements Comparator
{
    // The log4j logger singleton for this class
    static final Logger log = Logger.getLogger(PTGenerate.class);
    // Contextual data which may be useful to any function
    private Hashtable ContextData = null;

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
            return(10000);
        if(((String)getLocalParam("GEN_TRANSMODIFY_FUNCTION"))!=null)
            return(10001);
        if(((String)getLocalParam("GEN_HDR_BGCOLOR"))!=null)
            return(264);
        if(((String)getLocalParam("GEN_HDR_TXTCOLOR"))!=null)
            return(265);
        if(((String)getLocalParam("GEN_QUERY_NAME"))!=null)
            return(183);
        if(((String)getLocalParam("GEN_TEMPLATE_NAME"))!=null)
            return(141);
        if(((String)getLocalParam("GEN_FILE_NAME"))!=null)
            return(142);
        if(((String)getLocalParam("GEN_HELP_URL"))!=null)
            return(360);
        if(((String)getLocalParam("GEN_USER_PROFILE"))!=null)
            return(170);
        if (((String)getLocalParam("GEN_AUTO_USER_PROFILE")) != null)
            return(274);
        if(((String)getLocalParam("GEN_TRANSITION_LABEL"))!=null)
            return(158);
        if(((String)getLocalParam("GEN_SUBMIT_LABEL"))!=null)
            return(167);
        if(((String)getLocalParam("GEN_MODIFY_LABEL"))!=null)
            return(168);
        if(((String)getLocalParam("GEN_SECURITY_DATA"))!=null)
            return(143);
        if(((String)getLocalParam("GEN_ONLOAD_DATA"))!=null)
            return(144);
        if(((String)getLocalParam("GEN_SUBMIT_FUNCTION"))!=null)
            return(145);
        if(((String)getLocalParam("GEN_MODIFY_FUNCTION"))!=null)
            return(169);
        if(((String)getLocalParam("GEN_QUERY_FUNCTION"))!=null)
            return(181);
        // Checked without a String cast, so a non-String value does not throw ClassCastException.
        if(null != getLocalParam("GEN_QUERY_ATTRIBUTE_NAME_ARRAY"))
            return(314);
        if(((String)getLocalParam("GEN_QUERY_FORM"))!=null)
            return(182);
        if(((String)getLocalParam("GEN_USER_PREF_FUNCTION"))!=null)
            return(271);
        if(((String)getLocalParam("GEN_USER_PREF_FORM"))!=null)
            return(268);
        if(((String)getLocalParam("GEN_MODIFY_CHECK"))!=null)
            return(179);
        if(((String)getLocalParam("GEN_TRANSITION_FUNCTION"))!=null)
            return(165);
        if(((String)getLocalParam("GEN_INIT_FUNCTION"))!=null)
            return(164);
        if (((String)getLocalParam("GEN_AUTO_INIT_FUNCTION"))!=null)
            return(275);
        if(((String)getLocalParam("GEN_USER_PREF_INIT_FUNCTION"))!=null)
            return(269);
        if(((String)getLocalParam("GEN_USER_PREF_UPDATE_FUNCTION"))!=null)
            return(350);
        if(((String)getLocalParam("GEN_CCM_USER_PROFILE"))!=null)
            return(270);
        if(((String)getLocalParam("GEN_VISIBLE_FORM"))!=null)
            return(146);
        if(((String)getLocalParam("GEN_CCM_USER_UPDATE_FUNCTION"))!=null)
            return(278);
        if(((String)getLocalParam("GEN_SUBMIT_FORM"))!=null)
            return(147);
        if(((String)getLocalParam("GEN_ATTACHMENT_SUBMIT_FORM"))!=null)
            return(166);
        if(((String)getLocalParam("GEN_FROM_STATE"))!=null)
            return(159);
        if(((String)getLocalParam("GEN_COPY_RELATION"))!=null)
            return(200);
        if(((String)getLocalParam("GEN_TO_STATE"))!=null)
            return(160);
        if(((String)getLocalParam("LIFECYCLE_DRA_DATA"))!=null)
            return(10002);
        if(((String)getLocalParam("LIFECYCLE_IN_ACTION"))!=null)
            return(10003);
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
           Vector children = PTUtility.parseValues(attr_list,PTUtility.getSystemData().GetDelimiter());
           return children;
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
                    case 6:
                    case 7:
                    case 11:
                    case 12:
                    case 71:
                    case 122:
                    case 157:
                    case 172:
                    case 173:
                    case 201:
                    case 306:
                    case 336:
                    case 352:
                        out.append("CtrlUtils.setOrigValue('" + user_pref + "');");
                        out.append(PTUtility.Line_Separator);
                        break;
                    // These types are accepted but produce no line.
                    case 199:
                    case 285:
                    case 296:
                    case 361:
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
                    case 6:
                    case 7:
                    case 11:
                    case 12:
                    case 71:
                    case 122:
                    case 157:
                    case 172:
                    case 173:
                    case 201:
                    case 306:
                    case 336:
                    case 352:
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
                    case 199:
                    case 285:
                    case 296:
                    case 361:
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

}
