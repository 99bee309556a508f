package com.torlavex.cs.wslet;

import com.torlavex.cs.process.CrProcessMgr;
import com.torlavex.cs.process.TransitionObject;
import com.torlavex.cs.util.PTUtility;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class PTGenerate extends Wslet implements Comparator
{
	private Hashtable		ContextData;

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

}
