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
import org.w3c.dom.NodeList;

/**
 * Reads CR process XML and turns dialog and field attribute definitions into JSON arrays or into
 * JavaScript assignment lines on CR_PROCESS_DATA.CR_PROCESS.
 */
public class CrProcessMgr extends XmlMgrBase implements Comparator {
	private static final Logger log = Logger.getLogger(CrProcessMgr.class);
	
	/**
	 * Looks in REQ_FIELD, OPT_FIELD and READ_ONLY_FIELD, in that order, but only in the sections
	 * whose flag is set, and returns on the first match. With all flags false the result is false.
	 * A missing section counts as no match.
	 */
	private boolean hasDialogAttr(Node dialogTag,String attName,boolean required,boolean optional,boolean readOnly) {
		Element e;
		NodeList nl;
		if(required){
			e=getElementByTagName(dialogTag, "REQ_FIELD");
			if(e!=null){
				nl=getChildElementsByTagName(e, "ATTRIBUTE");
				if(attrInList(nl,attName)) return true;
			}
		}
		
		if(optional){
			e=getElementByTagName(dialogTag, "OPT_FIELD");
			if(e!=null){
				nl=getChildElementsByTagName(e, "ATTRIBUTE");
				if(attrInList(nl,attName)) return true;
			}
		}
		
		if(readOnly){
			e=getElementByTagName(dialogTag, "READ_ONLY_FIELD");
			if(e!=null){
				nl=getChildElementsByTagName(e, "ATTRIBUTE");
				if(attrInList(nl,attName)) return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Sums the ATTRIBUTE children of the selected sections. A missing section adds 0, and a name
	 * listed in two sections is counted twice.
	 */
	private int dialogAttrCount(Node dialogTag,boolean required,boolean optional,boolean readOnly) {
		Element e;
		NodeList nl;
		int count=0;
		if(required){
			e=getElementByTagName(dialogTag, "REQ_FIELD");
			if(e!=null){
				nl=getChildElementsByTagName(e, "ATTRIBUTE");
				count+=nl.getLength();
			}
		}
		
		if(optional){
			e=getElementByTagName(dialogTag, "OPT_FIELD");
			if(e!=null){
				nl=getChildElementsByTagName(e, "ATTRIBUTE");
				count+=nl.getLength();
			}
		}
		
		if(readOnly){
			e=getElementByTagName(dialogTag, "READ_ONLY_FIELD");
			if(e!=null){
				nl=getChildElementsByTagName(e, "ATTRIBUTE");
				count+=nl.getLength();
			}
		}
		
		return count;
	}
	/**
	 * A null list or null name gives false. ATTRIBUTE entries without a NAME child are skipped.
	 * Matching is exact and case-sensitive.
	 */
	private boolean attrInList(NodeList nl,String attName) {
		if(nl==null||attName==null) return false;
		
		Element e;
		String tmpVal;
		for(int i=0;i<nl.getLength();i++){
			e=getElementByTagName(nl.item(i), "NAME");
			if(e==null) continue;
			
			tmpVal=getElementValue(e, true);
			if(tmpVal!=null&&tmpVal.equals(attName)) return true;
		}
		
		return false;
	}

	/**
	 * Builds one 11-slot array per ATTRIBUTE in this order: name, type, label, height, length,
	 * sort order, span, inherit, default value, custom context, expanded. The slots match indexes
	 * 0 to 10 written by GetCRPFieldAttributeData. A null or childless tag gives an empty array.
	 */
	private JSONArray GetFieldAttributeData(Node fAttrTag, String rootTag){

		JSONArray tmp=new JSONArray();
		if(fAttrTag==null||(!fAttrTag.hasChildNodes())) return tmp;

		Node nameNode;
		Node typeNode;
		Node labelNode;
		Node heightNode;
		Node lengthNode;
		Node sortNode;
		Node spanNode;
		Node inheritNode;
		Node optionNode;
		int attIndex=0;
		
		Node fldNode=GetFirstObjectNodeByName(fAttrTag.getFirstChild(), "ATTRIBUTE", rootTag);
		while(fldNode!=null){
			
			JSONArray fldArr=null;

			JSONArray attrArr=new JSONArray();
			// Unlike GetCRPFieldAttributeData, a bad entry here is only logged and skipped, not
			// treated as an error. Later entries therefore move down one position in the result.
			if(!fldNode.hasChildNodes()){
				log.warn("A process ATTRIBUTE is malformed");
			}
			else{
				nameNode=GetFirstAttributeNodeByName(fldNode.getFirstChild(), "NAME", "ATTRIBUTE");
				if(nameNode==null){
					log.warn("A process ATTRIBUTE/NAME is missing");
				}
				else{
					attrArr.add(GetAttributeNodeValue(nameNode));
					typeNode=GetFirstAttributeNodeByName(fldNode.getFirstChild(), "TYPE", "ATTRIBUTE");
					if(typeNode==null){
						log.warn("ATTRIBUTE:TYPE is Invalid");
					}else{
						attrArr.add(GetAttributeNodeValue(typeNode));
						
						
						labelNode=GetFirstAttributeNodeByName(fldNode.getFirstChild(), "LABEL", "ATTRIBUTE");
						attrArr.add(labelNode==null?"":getElementValue(labelNode));
						
						heightNode=GetFirstAttributeNodeByName(fldNode.getFirstChild(), "HEIGHT", "ATTRIBUTE");
						// Missing HEIGHT and LENGTH default to the strings "4" and "40", the same
						// defaults the script output uses.
						attrArr.add(heightNode==null?"4":GetAttributeNodeValue(heightNode));
						
						lengthNode=GetFirstAttributeNodeByName(fldNode.getFirstChild(), "LENGTH","ATTRIBUTE");
						attrArr.add(lengthNode==null?"40":GetAttributeNodeValue(lengthNode));
						
						sortNode=GetFirstAttributeNodeByName(fldNode.getFirstChild(), "SORT_ORDER","ATTRIBUTE");
						// A missing or non-integer SORT_ORDER becomes -1. For example, "abc" gives
						// -1 and "3" gives 3.
						if(sortNode==null){
							attrArr.add(Integer.valueOf(-1));
						}
						else{
							try{
								int ss=Integer.parseInt(GetAttributeNodeValue(sortNode));
								attrArr.add(Integer.valueOf(ss));
							}catch(Exception e){
								attrArr.add(Integer.valueOf(-1));
							}
								
						}

						spanNode=GetFirstAttributeNodeByName(fldNode.getFirstChild(), "SPAN_COLUMN","ATTRIBUTE");
						if(spanNode==null){
							attrArr.add(Boolean.valueOf(false));
						}
						else{
							// SPAN_COLUMN is true only for "true" in any letter case. Any other
							// text is false.
							if(GetAttributeNodeValue(spanNode).compareToIgnoreCase("true")==0){
								attrArr.add(Boolean.valueOf(true));
							}
							else{
								attrArr.add(Boolean.valueOf(false));
							}
						}
						
						inheritNode=GetFirstAttributeNodeByName(fldNode.getFirstChild(), "INHERIT_VALUE","ATTRIBUTE");
						attrArr.add(Boolean.valueOf(inheritNode==null?false:Boolean.parseBoolean(GetAttributeNodeValue(inheritNode))));
						
						optionNode=GetFirstAttributeNodeByName(fldNode.getFirstChild(), "DEFAULT_VALUE","ATTRIBUTE");
						attrArr.add(optionNode==null?"":GetAttributeNodeValue(optionNode));
						
						optionNode=GetFirstAttributeNodeByName(fldNode.getFirstChild(), "CUSTOM_CONTEXT_DATA","ATTRIBUTE");
						attrArr.add(optionNode==null?"":GetAttributeNodeValue(optionNode));
						
						optionNode=GetFirstAttributeNodeByName(fldNode.getFirstChild(), "EXPANDED","ATTRIBUTE");
						attrArr.add(Boolean.valueOf(optionNode==null?false:Boolean.parseBoolean(GetAttributeNodeValue(optionNode))));

						
						tmp.add(attrArr);
						
					}
				}
			}
			fldNode=GetNextObjectNodeByName(fldNode,"ATTRIBUTE");
			attIndex++;
		}
			
		return tmp;

	}
	
	/**
	 * Writes two script lines for a base template: the template file at [0] and attributes per row
	 * at [1]. For example, processID 5 and index 2 in multi mode give
	 * "CR_PROCESS_DATA.CR_PROCESS[3][5][2][0] = ...". In single mode they give
	 * "CR_PROCESS_DATA.CR_PROCESS[5][0] = ...".
	 */
	private String GetBaseTemplateData(int processID, Node CRPTag, String tagName, boolean isMulti, int index) {
		
		StringBuilder sb = new StringBuilder(128);
		sb.append("CR_PROCESS_DATA");
		sb.append(".");
		sb.append("CR_PROCESS");
		sb.append(isMulti ? "[3][" + processID + "][" + index + "] = new Array(); // BASE_TEMPLATE" : "[" + processID
		        + "] = new Array(); // BASE_TEMPLATE");
		sb.append(PTUtility.Line_Separator);

		Node node = GetFirstObjectNodeByName(CRPTag.getFirstChild(), tagName, "CR_PROCESS");
		
		// Default of 2 attributes per row. It drops to 1 when a row template is swapped for its
		// column layout.
		String atsPerRow= String.valueOf(2);		
		String node_value = null;
		
		if (node != null){
			
			node_value = getElementValue(node);	
			
			if (node_value== null){
				// With no text value, the template name is read from a NAME child instead. Only
				// single mode then falls back to a default by tag type. In multi mode the value
				// can stay null.
				node_value= GetAttributeNodeValue(GetFirstAttributeNodeByName(node.getFirstChild(), "NAME", "CR_PROCESS"));
				
				if(isMulti== false && node_value== null){
					
					node_value= getDefaultBaseTemplateByTemplateType(tagName);					
				}
			}
			// row-based templates are replaced by their column layouts with one attribute per row
			else if(node_value.equals("base_show.html")){
				
				node_value= "base_show_by_column.html";
				atsPerRow= "1";
			}
			else if(node_value.equals("base_submit.html")){
				
				node_value= "base_submit_by_column.html";
				atsPerRow= "1";
			}
			else if(node_value.equals("base_transition.html")){
				
				node_value= "base_transition_by_column.html";
				atsPerRow= "1";
			}
			else if(node_value.equals("base_copy.html")){
				
				node_value= "base_copy_by_column.html";
				atsPerRow= "1";
			}
			
		}

		sb.append("CR_PROCESS_DATA");
		sb.append(".");
		sb.append("CR_PROCESS");
		sb.append(isMulti ? "[3][" + processID + "][" + index + "][0] = " : "[" + processID + "][0] = ");
		sb.append(StringUtils.valueToJSString(node_value == null ? null : node_value));
		sb.append("; //" + tagName);
		sb.append(PTUtility.Line_Separator);

		sb.append("CR_PROCESS_DATA");
		sb.append(".");
		sb.append("CR_PROCESS");
		sb.append(isMulti ? "[3][" + processID + "][" + index + "][1] = " : "[" + processID + "][1] = ");
		node = GetFirstObjectNodeByName(node.getFirstChild(), "ATTRIBUTES_PER_ROW", "CR_PROCESS");
		
		// BASE_QUERY always defaults to one attribute per row. An explicit ATTRIBUTES_PER_ROW
		// child still overrides this default.
		if(tagName.equals("BASE_QUERY")){
			atsPerRow= "1";
		}		
			
		sb.append(StringUtils.valueToJSString(node == null ? atsPerRow : GetAttributeNodeValue(node)));
		sb.append("; //ATTRIBUTES_PER_ROW");
		sb.append(PTUtility.Line_Separator);

		return sb.toString();
	}

	/**
	 * Maps a template tag to its default file. Any tag not listed throws IllegalArgumentException,
	 * so callers in single mode must pass one of these five tags.
	 */
	private static String getDefaultBaseTemplateByTemplateType(String tagName) {
		
		if (tagName.equals("BASE_SHOW")){
			
			return "base_show_by_column.html";
		}
		else if(tagName.equals("BASE_SUBMIT")){
			
			return "base_submit_by_column.html";
		}
		else if(tagName.equals("BASE_COPY")){
			
			return "base_copy_by_column.html";
		}
		else if(tagName.equals("BASE_TRANSITION")){
			
			return "base_transition_by_column.html";
		}
		else if(tagName.equals("BASE_QUERY")){
			
			return "base_query.html";
		} else{
			throw new IllegalArgumentException("Invalid template tag: " + tagName);
		}
	}
	
	/**
	 * Emits script lines for every ATTRIBUTE, using a zero-based attIndex in document order. The
	 * first entry without children, NAME or TYPE sets the error and returns null. Any lines
	 * already built are then discarded.
	 */
	private String GetCRPFieldAttributeData(int processID, Node fAttrTag, String rootTag, PTError error) {
		try {
			Node nameNode, typeNode, labelNode, heightNode, lengthNode, sortNode, spanNode, inheritNode, contextNode, expandedNode, optionNode;

			StringBuilder sb = new StringBuilder(128);
			if (!fAttrTag.hasChildNodes())
				return sb.toString();

			Node fldNode = GetFirstObjectNodeByName(fAttrTag.getFirstChild(), "ATTRIBUTE", rootTag);
			int attIndex = 0;
			while (fldNode != null) {
				sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				// The new Array() line is written before validation. On failure it is thrown away
				// together with the rest of the buffer.
				sb.append("[" + processID + "][" + attIndex + "] = new Array(); //" + "ATTRIBUTE");
				sb.append(PTUtility.Line_Separator);

				if (!fldNode.hasChildNodes()) {
					log.info("ATTRIBUTE is Invalid");
					error.setGeneralError("ATTRIBUTE is Invalid");
					return null;
				}

				nameNode = GetFirstAttributeNodeByName(fldNode.getFirstChild(), "NAME", "ATTRIBUTE");
				if (nameNode == null) {
					log.info("ATTRIBUTE:NAME is Invalid");
					error.setGeneralError("ATTRIBUTE:NAME is Invalid");
					return null;
				}

				sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				sb.append("[" + processID + "][" + attIndex + "][0] = ");
				sb.append(StringUtils.valueToJSString(GetAttributeNodeValue(nameNode)));
				sb.append("; //NAME");
				sb.append(PTUtility.Line_Separator);

				typeNode = GetFirstAttributeNodeByName(fldNode.getFirstChild(), "TYPE", "ATTRIBUTE");
				if (typeNode == null) {
					log.info("ATTRIBUTE:TYPE is Invalid");
					error.setGeneralError("ATTRIBUTE:TYPE is Invalid");
					return null;
				}

				sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				sb.append("[" + processID + "][" + attIndex + "][1] = ");
				sb.append(StringUtils.valueToJSString(GetAttributeNodeValue(typeNode)));
				sb.append("; //TYPE");
				sb.append(PTUtility.Line_Separator);

				labelNode = GetFirstAttributeNodeByName(fldNode.getFirstChild(), "LABEL", "ATTRIBUTE");
				sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				sb.append("[" + processID + "][" + attIndex + "][2] = ");
				sb.append(StringUtils.valueToJSString(labelNode == null ? null : getElementValue(labelNode)));
				sb.append("; //LABEL");
				sb.append(PTUtility.Line_Separator);

				heightNode = GetFirstAttributeNodeByName(fldNode.getFirstChild(), "HEIGHT", "ATTRIBUTE");
				sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				sb.append("[" + processID + "][" + attIndex + "][3] = ");
				sb.append(StringUtils.valueToJSString(heightNode == null ? "4"
				        : GetAttributeNodeValue(heightNode)));
				sb.append("; //HEIGHT");
				sb.append(PTUtility.Line_Separator);

				lengthNode = GetFirstAttributeNodeByName(fldNode.getFirstChild(), "LENGTH", "ATTRIBUTE");
				sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				sb.append("[" + processID + "][" + attIndex + "][4] = ");
				sb.append(StringUtils.valueToJSString(lengthNode == null ? "40"
				        : GetAttributeNodeValue(lengthNode)));
				sb.append("; //LENGTH");
				sb.append(PTUtility.Line_Separator);

				sortNode = GetFirstAttributeNodeByName(fldNode.getFirstChild(), "SORT_ORDER", "ATTRIBUTE");
				if (sortNode == null) {
					sb.append("CR_PROCESS_DATA");
					sb.append(".");
					sb.append("CR_PROCESS");
					sb.append("[" + processID + "][" + attIndex + "][5] = ");
					sb.append("-1");
					sb.append("; //SORT_ORDER");
					sb.append(PTUtility.Line_Separator);
				} else {
					sb.append("CR_PROCESS_DATA");
					sb.append(".");
					sb.append("CR_PROCESS");
					sb.append("[" + processID + "][" + attIndex + "][5] = ");
					// The value is emitted unquoted, so it must first parse as an int. If it does
					// not, -1 is written instead. This keeps the script slot numeric.
					try {
						Integer.parseInt(GetAttributeNodeValue(sortNode));
						sb.append(GetAttributeNodeValue(sortNode));
					} catch (Exception e) {
						sb.append("-1");
					}
					sb.append("; //SORT_ORDER");
					sb.append(PTUtility.Line_Separator);
				}

				spanNode = GetFirstAttributeNodeByName(fldNode.getFirstChild(), "SPAN_COLUMN", "ATTRIBUTE");
				if (spanNode == null) {
					sb.append("CR_PROCESS_DATA");
					sb.append(".");
					sb.append("CR_PROCESS");
					sb.append("[" + processID + "][" + attIndex + "][6] = ");
					sb.append("false");
					sb.append("; //SPAN_COLUMN");
					sb.append(PTUtility.Line_Separator);
				} else {
					sb.append("CR_PROCESS_DATA");
					sb.append(".");
					sb.append("CR_PROCESS");
					sb.append("[" + processID + "][" + attIndex + "][6] = ");
					// Any value other than a case-insensitive "true" is written as false.
					if (GetAttributeNodeValue(spanNode).compareToIgnoreCase("true") != 0) {
						sb.append("false");
					} else {
						sb.append("true");
					}
					sb.append("; //SPAN_COLUMN");
					sb.append(PTUtility.Line_Separator);
				}

				inheritNode = GetFirstAttributeNodeByName(fldNode.getFirstChild(), "INHERIT_VALUE",
				        "ATTRIBUTE");
				sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				sb.append("[" + processID + "][" + attIndex + "][7] = ");
				// INHERIT_VALUE and EXPANDED are appended as raw text without JS quoting. A
				// missing node writes the literal false.
				sb.append(inheritNode == null ? "false" : GetAttributeNodeValue(inheritNode));
				sb.append("; //INHERIT_VALUE");
				sb.append(PTUtility.Line_Separator);

				optionNode = GetFirstAttributeNodeByName(fldNode.getFirstChild(), "DEFAULT_VALUE",
				        "ATTRIBUTE");
				sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				sb.append("[" + processID + "][" + attIndex + "][8] = ");
				sb.append(StringUtils.valueToJSString(optionNode == null ? null : GetAttributeNodeValue(optionNode)));
				sb.append("; //DEFAULT_VALUE");
				sb.append(PTUtility.Line_Separator);

				contextNode = GetFirstAttributeNodeByName(fldNode.getFirstChild(), "CUSTOM_CONTEXT_DATA",
				        "ATTRIBUTE");
				sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				sb.append("[" + processID + "][" + attIndex + "][9] = ");
				sb.append(StringUtils.valueToJSString(contextNode == null ? null : GetAttributeNodeValue(contextNode)));
				sb.append("; //CUSTOM_CONTEXT_DATA");
				sb.append(PTUtility.Line_Separator);

				expandedNode = GetFirstAttributeNodeByName(fldNode.getFirstChild(), "EXPANDED", "ATTRIBUTE");
				sb.append("CR_PROCESS_DATA");
				sb.append(".");
				sb.append("CR_PROCESS");
				sb.append("[" + processID + "][" + attIndex + "][10] = ");
				sb.append(expandedNode == null ? "false" : GetAttributeNodeValue(expandedNode));
				sb.append("; //EXPANDED");
				sb.append(PTUtility.Line_Separator);

				fldNode = GetNextObjectNodeByName(fldNode, "ATTRIBUTE");
				attIndex++;
			}

			return sb.toString();
		} catch (Exception e) {
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}
	
}
