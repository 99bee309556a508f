package com.torlavex.cs.wslet;
import com.torlavex.cs.process.CrProcessMgr;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import java.util.Comparator;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class PTGenerate extends Wslet implements Comparator {
    final static Logger log = Logger.getLogger(PTGenerate.class);
    /**
     * Holds CRP_XML, NODE, DOCUMENT, LIFECYCLE, ROLE_NAME and PACKAGE_TEMPLATE, read by the
     * generators. NODE and LIFECYCLE may be null, and the others are used without null checks.
     */
    private Hashtable ContextData;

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
                	case 172:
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
						case 6:
							attrLength = CRP_XML.getNodeAttribute(attributes[i], "LENGTH", "ATTRIBUTE");
							form.append(getString(attributeName, attrLength, localParam, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case 7:
							form.append(getToggle(attributeName, localParam, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case 11:
							form.append(getListbox(CRP_XML, doc, attributeName, localParam, reqAttributes, optAttributes, roAttributes, err, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case 12:
							attrLength = CRP_XML.getNodeAttribute(attributes[i], "LENGTH", "ATTRIBUTE");
							attrHeight = CRP_XML.getNodeAttribute(attributes[i], "HEIGHT", "ATTRIBUTE");
							form.append(getText(attributeName,attrLength, attrHeight, localParam, true, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case 71:
							form.append(getValueListbox(attributeName, localParam, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case 122:
							attrLength = CRP_XML.getNodeAttribute(attributes[i], "LENGTH", "ATTRIBUTE");
							form.append(getDate(attributeName, attrLength, localParam, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case 157:
							form.append(getReadOnly(attributeName, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case 172:
							attrLength = CRP_XML.getNodeAttribute(attributes[i], "LENGTH", "ATTRIBUTE");
							form.append(getUser(attributeName, attrLength, localParam, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case 173:
							attrLength = CRP_XML.getNodeAttribute(attributes[i], "LENGTH", "ATTRIBUTE");
							String DBType = getDBTypeAttribute(doc, CRP_XML, attributeName);
							form.append(getNumber(attributeName, attrLength, localParam, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData, DBType));
							break;
							
						case 199:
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
							
						case 201:
							form.append(getHidden(attributeName, localParam, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case 285:
							form.append(getESignature(attributeName, localParam, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case 296:
							form.append(getSubscription(attributeName, localParam, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case 306:
							form.append(getLog(attributeName, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case 336:
							attrLength = CRP_XML.getNodeAttribute(attributes[i], "LENGTH", "ATTRIBUTE");
							attrHeight = CRP_XML.getNodeAttribute(attributes[i], "HEIGHT", "ATTRIBUTE");
							form.append(getAnnotatedText(attributeName, attrLength, attrHeight, localParam, true, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case 352:
							attrLength = CRP_XML.getNodeAttribute(attributes[i], "LENGTH", "ATTRIBUTE");
							attrHeight = CRP_XML.getNodeAttribute(attributes[i], "HEIGHT", "ATTRIBUTE");
							form.append(getExtendedText(attributeName,attrLength, attrHeight, localParam, true, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case 355:
							attrLength = CRP_XML.getNodeAttribute(attributes[i], "LENGTH", "ATTRIBUTE");
							attrHeight = CRP_XML.getNodeAttribute(attributes[i], "HEIGHT", "ATTRIBUTE");
							// This control is always built as narrow, and is followed by links
							// generated from the whole attribute list.
							form.append(getPageNavigate(attributeName, attrLength, attrHeight, localParam, true, false, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							form.append(genLinks(attributes,CRP_XML));
							break;

						case 356:
							attrLength = CRP_XML.getNodeAttribute(attributes[i], "LENGTH", "ATTRIBUTE");
							attrHeight = CRP_XML.getNodeAttribute(attributes[i], "HEIGHT", "ATTRIBUTE");
							form.append(getStartSec(attributeName, attrLength, attrHeight, localParam, true, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;

						case 357:
							attrLength = CRP_XML.getNodeAttribute(attributes[i], "LENGTH", "ATTRIBUTE");
							attrHeight = CRP_XML.getNodeAttribute(attributes[i], "HEIGHT", "ATTRIBUTE");
							form.append(getEndSec(attributeName, attrLength, attrHeight, localParam, true, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case 358:
							attrLength = CRP_XML.getNodeAttribute(attributes[i], "LENGTH", "ATTRIBUTE");
							attrHeight = CRP_XML.getNodeAttribute(attributes[i], "HEIGHT", "ATTRIBUTE");
							form.append(getVisualStatus(attributeName, attrLength, attrHeight, localParam, true, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
						
						case 359:
							attrLength = CRP_XML.getNodeAttribute(attributes[i], "LENGTH", "ATTRIBUTE");
							attrHeight = CRP_XML.getNodeAttribute(attributes[i], "HEIGHT", "ATTRIBUTE");
							form.append(getProgressBar(attributeName, attrLength, attrHeight, localParam, true, isWide, thisWidth, attrLabel, attrType, pkgTemplate, attrCustomContextData));
							break;
							
						case 361:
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
    
}
