package com.torlavex.cs.process;
import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import java.util.Comparator;

import org.apache.log4j.Logger;
import org.w3c.dom.Node;

/**
 * Turns CR process XML nodes into JavaScript text that fills the nested arrays of
 * CR_PROCESS_DATA.CR_PROCESS. Each method returns script text, "" when there is nothing to read,
 * or null with the reason recorded on the PTError passed in, so callers must test for null.
 */
public class CrProcessMgr extends XmlMgrBase implements Comparator
{
	private static final Logger log = Logger.getLogger(CrProcessMgr.class);

	/** ==================================================================================================================
	 * 								Methods
	=======================================================================================================================*/	

	/****************************************************************************
	 * 	FUNC:	Process Element Field
	 *  
	 * 	DESC:	Retrieve Attribute values specified by the REQ_FIELD, 
	 * 			OPT_FIELD, and READ_ONLY_FIELD
	 * 
	 * 	RTRN:	String containing script to execute
	 * 
	****************************************************************************/
	private String GetLCFieldAttributeData(int i, int x1, int y1 ,Node crNode, String name, PTError error)
	{		
		// Builds one script array per ATTRIBUTE child of crNode under
		// CR_PROCESS[3][i][22][x1][y1]. The name argument is the parent element name handed to the
		// lookup. Returns "" when crNode has no children. Returns null, with a general error set
		// on error, when an ATTRIBUTE has no children, NAME or TYPE, or when any exception occurs.
		try
		{
			String sAttributeData = null;
			Node attribute = null;
			int count = 0;

			StringBuilder strBuf = new StringBuilder(128);

			// Means that there are no attributes
			if(!crNode.hasChildNodes())
			{
				return strBuf.toString();
			}

			// Get the ATTRIBUTE element
			attribute = GetFirstObjectNodeByName(crNode.getFirstChild(), "ATTRIBUTE", name);
			// Slots are fixed by position: 0 NAME, 1 TYPE, 2 LABEL, 3 HEIGHT, 4 LENGTH, 5
			// SORT_ORDER, 6 SPAN_COLUMN, 7 INHERIT_VALUE, 8 DEFAULT_VALUE, 9 CUSTOM_CONTEXT_DATA,
			// 10 EXPANDED. The slot number is the only link between a value and its meaning, so
			// reordering or renumbering these blocks changes the emitted layout.
			while(null != attribute)
			{
				// Create the array for this ATTRIBUTE
				strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" +
					 Integer.toString(i) + "][22][" + Integer.toString(x1) + "][" + 
					 Integer.toString(y1) + "][" + Integer.toString(count) + "]" + " = new Array(); //" + "ATTRIBUTE");
				strBuf.append(PTUtility.Line_Separator);
				// There has to be a value in the ATTRIBUTE Element
				if(!attribute.hasChildNodes())
				{
					// By this point the new Array() line for this ATTRIBUTE is already in strBuf.
					// Returning null drops all text built so far, including earlier ATTRIBUTEs.
					log.info("ATTRIBUTE is Invalid");
					error.setGeneralError("ATTRIBUTE is Invalid");
					return null;
				}
	
				// get the NAME attribute
				Node nameNode = GetFirstAttributeNodeByName(attribute.getFirstChild(), "NAME", "ATTRIBUTE");
				// NAME and TYPE are the only required children. A missing LABEL, HEIGHT, LENGTH or
				// any later field falls back to a default instead.
				if(null == nameNode)
				{
					log.info("ATTRIBUTE:NAME is Invalid");
					error.setGeneralError("ATTRIBUTE:NAME is Invalid");
					return null;
				}
					
				strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" + 
						Integer.toString(i) + "][22][" + Integer.toString(x1) + "][" + Integer.toString(y1) + 
						"][" + Integer.toString(count) + "][" + Integer.toString(0) + "]" + " = " );
				strBuf.append(StringUtils.valueToJSString(GetAttributeNodeValue(nameNode)));
				strBuf.append("; //NAME");
				strBuf.append(PTUtility.Line_Separator);
				
				// get the TYPE attribute
				Node typeNode = GetFirstAttributeNodeByName(attribute.getFirstChild(), "TYPE", "ATTRIBUTE");
				if(null == typeNode)
				{
					log.info("ATTRIBUTE:TYPE is Invalid");
					error.setGeneralError("ATTRIBUTE:TYPE is Invalid");
					return null;
				}
	
				strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" + 
						Integer.toString(i) + "][22][" + Integer.toString(x1) + "][" + Integer.toString(y1) + 
						"][" + Integer.toString(count) + "][" + Integer.toString(1) + "]" + " = " );
				strBuf.append(StringUtils.valueToJSString(GetAttributeNodeValue(typeNode)));
				strBuf.append("; //TYPE");
				strBuf.append(PTUtility.Line_Separator);
					
				// get the LABEL attribute
				Node labelNode = GetFirstAttributeNodeByName(attribute.getFirstChild(), "LABEL", "ATTRIBUTE");
				strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" + 
						Integer.toString(i) + "][22][" + Integer.toString(x1) + "][" + Integer.toString(y1) + 
						"][" + Integer.toString(count) + "][" + Integer.toString(2) + "]" + " = " );
				// LABEL is read with getElementValue, not GetAttributeNodeValue like the other
				// fields. An absent LABEL, DEFAULT_VALUE or CUSTOM_CONTEXT_DATA passes null to
				// valueToJSString.
				strBuf.append(StringUtils.valueToJSString(labelNode == null ? null : getElementValue(labelNode)));
				strBuf.append("; //LABEL");
				strBuf.append(PTUtility.Line_Separator);
				
				// get the HEIGHT attribute, or use a default of '4' if not specified
				Node heightNode = GetFirstAttributeNodeByName(attribute.getFirstChild(), "HEIGHT", "ATTRIBUTE");
				strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" + 
						Integer.toString(i) + "][22][" + Integer.toString(x1) + "][" + Integer.toString(y1) + 
						"][" + Integer.toString(count) + "][" + Integer.toString(3) + "]" + " = " );
				// The defaults are given as strings, so HEIGHT, and LENGTH below, go through
				// valueToJSString in the same form whether set or defaulted.
				strBuf.append(StringUtils.valueToJSString(heightNode == null ? "4" : GetAttributeNodeValue(heightNode)));
				strBuf.append("; //HEIGHT");
				strBuf.append(PTUtility.Line_Separator);
				
				// get the LENGTH attribute, or use a default of '40' if not specified
				Node lengthNode = GetFirstAttributeNodeByName(attribute.getFirstChild(), "LENGTH", "ATTRIBUTE");
				strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" + 
						Integer.toString(i) + "][22][" + Integer.toString(x1) + "][" + Integer.toString(y1) + 
						"][" + Integer.toString(count) + "][" + Integer.toString(4) + "]" + " = " );
				strBuf.append(StringUtils.valueToJSString(lengthNode == null ? "40" : GetAttributeNodeValue(lengthNode)));
				strBuf.append("; //LENGTH");
				strBuf.append(PTUtility.Line_Separator);

				// get the SORT_ORDER attribute
				Node soNode = GetFirstAttributeNodeByName(attribute.getFirstChild(), "SORT_ORDER", "ATTRIBUTE");
				if(null == soNode)
				{
					strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" + 
							Integer.toString(i) + "][22][" + Integer.toString(x1) + "][" + Integer.toString(y1) + 
							"][" + Integer.toString(count) + "][" + Integer.toString(5) + "]" + " = " );
					strBuf.append("-1");
					strBuf.append("; //SORT_ORDER");
					strBuf.append(PTUtility.Line_Separator);
				}
				else
				{
					strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" + 
						Integer.toString(i) + "][22][" + Integer.toString(x1) + "][" + Integer.toString(y1) + 
						"][" + Integer.toString(count) + "][" + Integer.toString(5) + "]" + " = " );
					try
					{
						// The parse only checks that the value is a whole number, and the raw text
						// is then written unquoted. So "12" becomes the JS number 12, while "abc",
						// an empty value or a number outside the int range is written as -1.
						Integer.parseInt(GetAttributeNodeValue(soNode));
						strBuf.append(GetAttributeNodeValue(soNode));
					}
					catch(Exception e)
					{
						strBuf.append("-1");
					}
					strBuf.append("; //SORT_ORDER");
					strBuf.append(PTUtility.Line_Separator);
				}

				// get the SPAN_COLUMN attribute
				Node scNode = GetFirstAttributeNodeByName(attribute.getFirstChild(), "SPAN_COLUMN", "ATTRIBUTE");
				if(null == scNode)
				{
					strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" + 
							Integer.toString(i) + "][22][" + Integer.toString(x1) + "][" + Integer.toString(y1) + 
							"][" + Integer.toString(count) + "][" + Integer.toString(6) + "]" + " = " );
					strBuf.append("false");
					strBuf.append("; //SPAN_COLUMN");
					strBuf.append(PTUtility.Line_Separator);
				}
				else
				{
					strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" + 
							Integer.toString(i) + "][22][" + Integer.toString(x1) + "][" + Integer.toString(y1) + 
							"][" + Integer.toString(count) + "][" + Integer.toString(6) + "]" + " = " );
					// Only a case-insensitive "true" gives true. Any other text, such as "yes" or
					// "1", is written as false, so this slot always holds a JS boolean.
					if(GetAttributeNodeValue(scNode).compareToIgnoreCase("true") == 0)
						strBuf.append("true");
					else
						strBuf.append("false");
					strBuf.append("; //SPAN_COLUMN");
					strBuf.append(PTUtility.Line_Separator);
				}
					
				// get the INHERIT_VALUE attribute
				Node ivNode = GetFirstAttributeNodeByName(attribute.getFirstChild(), "INHERIT_VALUE", "ATTRIBUTE");
				strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" + 
						Integer.toString(i) + "][22][" + Integer.toString(x1) + "][" + Integer.toString(y1) + 
						"][" + Integer.toString(count) + "][" + Integer.toString(7) + "]" + " = " );
				// The value bypasses valueToJSString and reaches the script as a bare token rather
				// than a quoted string. Only an absent INHERIT_VALUE gets the default false.
				strBuf.append((null == ivNode) ? "false" : GetAttributeNodeValue(ivNode));
				strBuf.append("; //INHERIT_VALUE");
				strBuf.append(PTUtility.Line_Separator);
				
				// get the DEFAULT_VALUE attribute
				Node dvNode = GetFirstAttributeNodeByName(attribute.getFirstChild(), "DEFAULT_VALUE", "ATTRIBUTE");
				strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" + 
						Integer.toString(i) + "][22][" + Integer.toString(x1) + "][" + Integer.toString(y1) + 
						"][" + Integer.toString(count) + "][" + Integer.toString(8) + "]" + " = " );
				strBuf.append(StringUtils.valueToJSString(dvNode == null ? null : GetAttributeNodeValue(dvNode)));
				strBuf.append("; //DEFAULT_VALUE");
				strBuf.append(PTUtility.Line_Separator);
				
				// get the CUSTOM_CONTEXT_DATA attribute
				Node ccdNode = GetFirstAttributeNodeByName(attribute.getFirstChild(), "CUSTOM_CONTEXT_DATA", "ATTRIBUTE");
				strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" + 
						Integer.toString(i) + "][22][" + Integer.toString(x1) + "][" + Integer.toString(y1) + 
						"][" + Integer.toString(count) + "][" + Integer.toString(9) + "]" + " = " );
				strBuf.append(StringUtils.valueToJSString(ccdNode == null ? null : GetAttributeNodeValue(ccdNode)));
				strBuf.append("; //CUSTOM_CONTEXT_DATA");
				strBuf.append(PTUtility.Line_Separator);
				
				// get the EXPANDED attribute
				Node noNode = GetFirstAttributeNodeByName(attribute.getFirstChild(), "EXPANDED", "ATTRIBUTE");
				strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" + 
						Integer.toString(i) + "][22][" + Integer.toString(x1) + "][" + Integer.toString(y1) + 
						"][" + Integer.toString(count) + "][" + Integer.toString(10) + "]" + " = " );
				// As with INHERIT_VALUE, the value is written without quoting, and only an absent
				// EXPANDED becomes false.
				strBuf.append((null == noNode) ? "false" : GetAttributeNodeValue(noNode));
				strBuf.append("; //EXPANDED");
				strBuf.append(PTUtility.Line_Separator);
						
				attribute = GetNextObjectNodeByName(attribute, "ATTRIBUTE");
					
				// count advances once per ATTRIBUTE found, so the arrays are numbered 0, 1, 2 in
				// document order with no gaps.
				count++;
			}
			sAttributeData = strBuf.toString();

			return sAttributeData;
		}
		catch(Exception objExc)
		{
			// Any exception, including one from a helper lookup, ends in the same null result and
			// general error as a missing NAME or TYPE.
			log.info("XML File cannot be Parsed");			
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
		
	}

	/****************************************************************************
	* 	FUNC:	Process Element Field
	 *
	 * 	DESC:	Retrieve Attribute values specified by the REQ_FIELD
	 *
	 * 	RTRN:	String containing script to execute
	 *
	****************************************************************************/
	private String GetReqAttributeData(int i, int x1, int y1, int z1, Node crNode, PTError error)
	{
		// Writes CR_PROCESS[3][i][y1][x1][z1] from the REQ_FIELD child of crNode. Returns "" when
		// crNode has no children or has no REQ_FIELD, and null with a general error on any
		// exception.
		try
		{
			String sAttributeData = null;
			Node attribute = null;
			StringBuilder strBuf = new StringBuilder(128);
			// Means that there are no attributes
			if(!crNode.hasChildNodes())
			{
				return strBuf.toString();
			}
			// Get the REQ_FIELD element
			attribute = GetFirstObjectNodeByName(crNode.getFirstChild(), "REQ_FIELD", "TRANSITION");
			// Unlike the OPT and READ_ONLY versions, no new Array() is emitted here. Nothing at
			// all is written when REQ_FIELD is absent.
			if(null != attribute)
			{
				strBuf.append("//REQ_FIELD");
				strBuf.append(PTUtility.Line_Separator);
				// The index order here is [i][y1][x1][z1], with y1 before x1 even though the
				// parameters are declared x1, y1. GetLCFieldAttributeData writes them the other
				// way, as [22][x1][y1].
				strBuf.append("CR_PROCESS_DATA.CR_PROCESS[3][" + Integer.toString(i) + "][" +
						Integer.toString(y1) + "][" + Integer.toString(x1) + "][" +
						Integer.toString(z1) + "] = ");

				strBuf.append(GetFieldAttributeData(attribute,"REQ_FIELD").serialize());

				strBuf.append(";");
				strBuf.append(PTUtility.Line_Separator);
			}

			sAttributeData = strBuf.toString();

			return sAttributeData;
		}
		catch(Exception objExc)
		{
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/****************************************************************************
	* 	FUNC:	Process Element Field
	 *
	 * 	DESC:	Retrieve Attribute values specified by the REQ_FIELD
	 *
	 * 	RTRN:	String containing script to execute
	 *
	****************************************************************************/
	private String GetReqAttributeData(int i, int x1, int y1, int z1, Node crNode, String parentPrefix, int j,
			int z2, PTError error)
	{
		// Looks up the element named parentPrefix + "_REQ_FIELD", so prefix "P" gives
		// "P_REQ_FIELD". The target is [3][i][y1][x1][z2][j][z1], with z2 and j sitting between x1
		// and z1.
		try
		{
			String sAttributeData = null;
			Node attribute = null;
			StringBuilder strBuf = new StringBuilder(128);
			// The new Array() line is written before the child check, so even a node with no
			// children leaves an initialised, empty slot in the script.
			strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" +
					Integer.toString(i) + "][" + Integer.toString(y1) + "][" + Integer.toString(x1) + "][" +
					Integer.toString(z2) + "][" + Integer.toString(j) + "][" + Integer.toString(z1)
					+ "] = new Array(); //" + parentPrefix + "_" + "REQ_FIELD");
			strBuf.append(PTUtility.Line_Separator);

			// Means that there are no attributes
			if(!crNode.hasChildNodes())
			{
				return strBuf.toString();
			}
			// Get the <prefix>_REQ_FIELD element
			attribute = GetFirstObjectNodeByName(crNode.getFirstChild(), parentPrefix + "_" + "REQ_FIELD", "TRANSITION");
			strBuf.append("// " + parentPrefix + "_" + "REQ_FIELD");
			strBuf.append(PTUtility.Line_Separator);
			strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" +
					Integer.toString(i) + "][" +
					Integer.toString(y1) + "][" + Integer.toString(x1) + "][" +
					Integer.toString(z2) + "][" + Integer.toString(j) + "][" +
					Integer.toString(z1) + "] = ");
			strBuf.append(GetFieldAttributeData(attribute,
					parentPrefix + "_" + "REQ_FIELD").serialize());
			strBuf.append(";");
			strBuf.append(PTUtility.Line_Separator);

			sAttributeData = strBuf.toString();

			return sAttributeData;
		}
		catch(Exception objExc)
		{
			log.error("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}


	/****************************************************************************
	 * 	FUNC:	Process Element Field
	 *  
	 * 	DESC:	Retrieve Attribute values specified by the OPT_FIELD
	 * 
	 * 	RTRN:	String containing script to execute
	 * 
	****************************************************************************/
	private String GetOptAttributeData(int i, int x1, int y1, int z1, Node crNode, PTError error)
	{		
		// Same slot layout as GetReqAttributeData, but the new Array() line is always written
		// first, even when OPT_FIELD is absent.
		try
		{
			String sAttributeData = null;
			Node attribute = null;

			StringBuilder strBuf = new StringBuilder(128);

			// Written before the child check, so the slot exists in the script whether or not
			// crNode has children.
			strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" +
					Integer.toString(i) + "][" + Integer.toString(y1) + "][" + Integer.toString(x1) + "][" +
					Integer.toString(z1) + "] = new Array(); //" + "OPT_FIELD");
			strBuf.append(PTUtility.Line_Separator);
			// Means that there are no attributes
			if(!crNode.hasChildNodes())
			{
				return strBuf.toString();
			}
			// Get the OPT_FIELD element
			attribute = GetFirstObjectNodeByName(crNode.getFirstChild(), "OPT_FIELD", "TRANSITION");
			if(null != attribute)
			{
				strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" +
						Integer.toString(i) + "][" +
						Integer.toString(y1) + "][" + Integer.toString(x1) + "][" +
						Integer.toString(z1) + "] = ");

				strBuf.append(GetFieldAttributeData(attribute,"OPT_FIELD").serialize());

				strBuf.append(";");
				strBuf.append(PTUtility.Line_Separator);
			}

			sAttributeData = strBuf.toString();

			return sAttributeData;
		}
		catch(Exception objExc)
		{
			log.info("XML File cannot be Parsed");			
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/****************************************************************************
	 * 	FUNC:	Process Element Field
	 *
	 * 	DESC:	Retrieve Attribute values specified by the OPT_FIELD
	 *
	 * 	RTRN:	String containing script to execute
	 *
	****************************************************************************/
	private String GetOptAttributeData(int i, int x1, int y1, int z1, Node crNode, String parentPrefix, int j,
			int z2, PTError error)
	{
		// Prefixed form of GetOptAttributeData, using the same seven-index layout as the prefixed
		// REQ_FIELD variant.
		try
		{
			String sAttributeData = null;
			Node attribute = null;
			StringBuilder strBuf = new StringBuilder(128);
			strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" +
					Integer.toString(i) + "][" + Integer.toString(y1) + "][" + Integer.toString(x1) + "][" +
					Integer.toString(z2) + "][" + Integer.toString(j) + "][" + Integer.toString(z1)
					+ "] = new Array(); //" + parentPrefix + "_" + "OPT_FIELD");
			strBuf.append(PTUtility.Line_Separator);
			// Means that there are no attributes
			if(!crNode.hasChildNodes())
			{
				return strBuf.toString();
			}
			// Get the <prefix>_OPT_FIELD element
			attribute = GetFirstObjectNodeByName(crNode.getFirstChild(), parentPrefix + "_" + "OPT_FIELD", "TRANSITION");
			strBuf.append("// " + parentPrefix + "_" + "OPT_FIELD");
			strBuf.append(PTUtility.Line_Separator);
			strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" +
					Integer.toString(i) + "][" +
					Integer.toString(y1) + "][" + Integer.toString(x1) + "][" +
					Integer.toString(z2) + "][" + Integer.toString(j) + "][" +
					Integer.toString(z1) + "] = ");

			strBuf.append(GetFieldAttributeData(attribute,
					parentPrefix + "_" + "OPT_FIELD").serialize());
			strBuf.append(";");
			strBuf.append(PTUtility.Line_Separator);

			sAttributeData = strBuf.toString();

			return sAttributeData;
		}
		catch(Exception objExc)
		{
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/****************************************************************************
	 * 	FUNC:	Process Element Field
	 *
	 * 	DESC:	Retrieve Attribute values specified by the READ_ONLY_FIELD
	 *
	 * 	RTRN:	String containing script to execute
	 *
	****************************************************************************/
	private String GetROAttributeData(int i, int x1, int y1 ,int z1, Node crNode, PTError error)
	{		
		// Same layout as GetOptAttributeData, reading READ_ONLY_FIELD instead. The empty array is
		// written before any lookup.
		try
		{
			String sAttributeData = null;
			Node attribute = null;

			StringBuilder strBuf = new StringBuilder(128);

			// Create the READ_ONLY_FIELD attribute array
			strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" +
					Integer.toString(i) + "][" + Integer.toString(y1) + "][" + Integer.toString(x1) + "][" +
					Integer.toString(z1) + "] = new Array(); //" + "READ_ONLY_FIELD");
			strBuf.append(PTUtility.Line_Separator);
			// Means that there are no attributes
			if(!crNode.hasChildNodes())
			{
				return strBuf.toString();
			}
			// Get the READ_ONLY_FIELD element
			attribute = GetFirstObjectNodeByName(crNode.getFirstChild(), "READ_ONLY_FIELD", "TRANSITION");
			if(null != attribute)
			{
				strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" +
						Integer.toString(i) + "][" +
						Integer.toString(y1) + "][" + Integer.toString(x1) + "][" +
						Integer.toString(z1) + "] = ");

				strBuf.append(GetFieldAttributeData(attribute,"READ_ONLY_FIELD").serialize());

				strBuf.append(";");
				strBuf.append(PTUtility.Line_Separator);
			}

			sAttributeData = strBuf.toString();

			return sAttributeData;
		}
		catch(Exception objExc)
		{
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/****************************************************************************
	 * 	FUNC:	Process Element Field
	 *
	 * 	DESC:	Retrieve Attribute values specified by the READ_ONLY_FIELD
	 *
	 * 	RTRN:	String containing script to execute
	 *
	****************************************************************************/
	private String GetROAttributeData(int i, int x1, int y1, int z1, Node crNode, String parentPrefix, int j,
			int z2, PTError error)
	{
		// Prefixed READ_ONLY_FIELD variant using the [3][i][y1][x1][z2][j][z1] layout.
		try
		{
			String sAttributeData = null;
			Node attribute = null;
			StringBuilder strBuf = new StringBuilder(128);
			// Get the <prefix>_READ_ONLY_FIELD element
			attribute = GetFirstObjectNodeByName(crNode.getFirstChild(), parentPrefix + "_" + "READ_ONLY_FIELD", "TRANSITION");
			// Unlike its siblings, this variant writes no new Array() line and makes no child
			// check. The assignment below needs the arrays down to [j] to exist already in the
			// script, because JavaScript cannot assign through an undefined array.
			strBuf.append("// " + parentPrefix + "_" + "READ_ONLY_FIELD");
			strBuf.append(PTUtility.Line_Separator);
			strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[3][" +
					Integer.toString(i) + "][" +
					Integer.toString(y1) + "][" + Integer.toString(x1) + "][" +
					Integer.toString(z2) + "][" + Integer.toString(j) + "][" +
					Integer.toString(z1) + "] = ");

			strBuf.append(GetFieldAttributeData(attribute,
					parentPrefix + "_" + "READ_ONLY_FIELD").serialize());
			strBuf.append(";");
			strBuf.append(PTUtility.Line_Separator);

			sAttributeData = strBuf.toString();
			return sAttributeData;
		}
		catch(Exception objExc)
		{
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/****************************************************************************
	 * 	FUNC:	CR Process Element Field
	 *
	 * 	DESC:	Retrieve Attribute values specified by the REQ_FIELD
	 *
	 * 	RTRN:	String containing script to execute
	 *
	****************************************************************************/
	private String GetCRPReqAttributeData(Node crNode, PTError error)
	{
		// Fills the top-level CR_PROCESS[14] slot. The 14 passed to GetCRPFieldAttributeData below
		// must name this same slot.
		try
		{
			String sAttributeData = null;
			Node attribute = null;
			StringBuilder strBuf = new StringBuilder(128);
			// Initialize the CR_PROCESS_REQ_FIELD attribute
			strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[14]" + " = " +
					"new Array(); //" + "CR_PROCESS_REQ_FIELD");
			strBuf.append(PTUtility.Line_Separator);
			// Means that there are no attributes
			if(!crNode.hasChildNodes())
			{
				return strBuf.toString();
			}
			// Get the CR_PROCESS_REQ_FIELD element
			attribute = GetFirstObjectNodeByName(crNode.getFirstChild(), "CR_PROCESS_REQ_FIELD", "CR_PROCESS");
			if(null != attribute)
			{
				// get the REQ_FIELD attribute
				String ntvScript = GetCRPFieldAttributeData(14, attribute, "CR_PROCESS_REQ_FIELD", error);
				// A non-null result is still rejected when a fatal error has been recorded. The
				// general message is then set on top of whatever GetCRPFieldAttributeData
				// recorded.
				if(ntvScript == null || error.isFatalError())
				{
					log.info("CR_PROCESS:REQ_FIELD is Invalid");
					error.setGeneralError("CR_PROCESS:REQ_FIELD is Invalid");
					return null;
				}
				strBuf.append(ntvScript);
			}
			sAttributeData = strBuf.toString();

			return sAttributeData;
		}
		catch(Exception objExc)
		{
			log.info("XML File cannot be Parsed");			
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}

	/****************************************************************************
	 * 	FUNC:	CR Process Element Field
	 *
	 * 	DESC:	Retrieve Attribute values specified by the REQ_FIELD
	 *
	 * 	RTRN:	String containing script to execute
	 *
	****************************************************************************/
	private String GetCRPReqAttributeData(Node crNode, String parentPrefix, int z1, PTError error)
	{
		// Fills CR_PROCESS[29][z1][0]. The z1 and 0 passed to GetCRPFieldAttributeData below must
		// match this slot. The element looked up is parentPrefix + "_CR_PROCESS_REQ_FIELD".
		try
		{
			String sAttributeData = null;
			Node attribute = null;
			StringBuilder strBuf = new StringBuilder(128);
			// Initialize the CR_PROCESS_REQ_FIELD attribute
			strBuf.append("CR_PROCESS_DATA").append(".").append("CR_PROCESS").append("[29][" +
					Integer.toString(z1) + "][0] = new Array(); //" + parentPrefix + "_" +
					"CR_PROCESS_REQ_FIELD");
			strBuf.append(PTUtility.Line_Separator);
			// Means that there are no attributes
			if(!crNode.hasChildNodes())
			{
				return strBuf.toString();
			}
			// Get the <prefix>_CR_PROCESS_REQ_FIELD element
			attribute = GetFirstObjectNodeByName(crNode.getFirstChild(), parentPrefix +
					"_" + "CR_PROCESS_REQ_FIELD", "CR_PROCESS");
			if(null != attribute)
			{
				// get the REQ_FIELD attribute
				String ntvScript = GetCRPFieldAttributeData(z1, 0, attribute,
					parentPrefix + "_" + "CR_PROCESS_REQ_FIELD", error);
				// As in the unprefixed form, a fatal error rejects even a non-null result. Here
				// the message also names parentPrefix.
				if(ntvScript == null || error.isFatalError())
				{
					log.info("CR_PROCESS:REQ_FIELD is Invalid for Role: " + parentPrefix);
					error.setGeneralError("CR_PROCESS:REQ_FIELD is Invalid for Role: " + parentPrefix);
					return null;
				}
				strBuf.append(ntvScript);
			}
			sAttributeData = strBuf.toString();

			return sAttributeData;
		}
		catch(Exception objExc)
		{
			log.info("XML File cannot be Parsed");
			error.setGeneralError("XML File cannot be Parsed");
			return null;
		}
	}
}
