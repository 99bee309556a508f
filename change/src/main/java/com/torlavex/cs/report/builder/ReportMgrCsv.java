package com.torlavex.cs.report.builder;

import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.util.PTUtility;

import java.util.Arrays;
import java.util.Comparator;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * The class to manage comma-separated-value reports.
 */
public class ReportMgrCsv implements Comparator, ReportMgrInterface
{
	/**
	 * Selects which attribute compare reads. It is instance state, so it must be set before each
	 * Arrays.sort that uses this object as the comparator.
	 */
	private boolean SortPosition = false;
	/**
	 * All node and attribute lookups go through this manager, which is set only by the
	 * constructor.
	 */
	private ReportMgr csReportMgr = null;
	
	/**
	 * Compares two Nodes based on Position Attribute. This should be in
	 * ascending order. Part of Comparator Interface.
	 * 
	 * @param objOne
	 *            first Attribute Node
	 * @param objTwo
	 *            second Attribute Node
	 * @return int 0 if equal, -1 if objOne is less that objTwo or only its
	 *         position is missing or invalid, and 1 if objOne is greater than
	 *         objTwo or only the position of objTwo is missing or invalid.
	 * @see compare
	 */
	public int compare(Object objOne, Object objTwo)
	{
		// Orders nodes by the numeric value of SORT_POSITION or DISPLAY_POSITION in the ATTRIBUTES
		// element. The values are compared as integers, so "9" comes before "10", whereas string
		// order would put "10" first.
		Node vNodeOne = null;
		Node vNodeTwo = null;
		String vPosOne;
		String vPosTwo;

		vNodeOne = (Node) objOne;
		vNodeTwo = (Node) objTwo;
		
		if(this.SortPosition) {
			vPosOne = csReportMgr.getNodeAttribute(vNodeOne, "SORT_POSITION",
				"ATTRIBUTES");
			vPosTwo = csReportMgr.getNodeAttribute(vNodeTwo, "SORT_POSITION",
				"ATTRIBUTES");
		} else {
			vPosOne = csReportMgr.getNodeAttribute(vNodeOne, "DISPLAY_POSITION",
				"ATTRIBUTES");
			vPosTwo = csReportMgr.getNodeAttribute(vNodeTwo, "DISPLAY_POSITION",
				"ATTRIBUTES");
		}
		// A node with no position, an empty one, or one that Integer.parseInt rejects, such as
		// "3a" or a value beyond the int range, sorts before nodes with a valid position. Two
		// such nodes compare as equal.
		Integer iPosOne = parsePosition(vPosOne);
		Integer iPosTwo = parsePosition(vPosTwo);
		if (iPosOne == null)
			return (iPosTwo == null) ? 0 : -1;
		if (iPosTwo == null)
			return 1;
		return iPosOne.compareTo(iPosTwo);
	}

	private Integer parsePosition(String sPos)
	{
		if ((sPos == null) || (sPos.length() == 0))
			return null;
		try
		{
			return Integer.valueOf(Integer.parseInt(sPos));
		}
		catch (Exception e)
		{
			return null;
		}
	}

	/**
	 * This would not be used in ReportMgr.
	 * 
	 * @param obj
	 *            the object to compare with
	 * @return boolean.
	 * @see equals
	 */
	public boolean equals(Object obj)
	{
		return false;
	}

    public int hashCode()
    {
        return 0;
    }
    
	/**
	 * orm must not be null. Every Create method and compare dereference it on first use.
	 */
	public ReportMgrCsv(ReportMgr orm)
	{
		csReportMgr = orm;
	}
	
	/**
	 * Creates the 'MAIN Report Template Definition' File Report Spec File (the
	 * 'root' template for the Database Schema) 'Main Report Template
	 * Definition'.
	 * 
	 * @param doc
	 *            Document
	 * @param tmpl_File_Name
	 *            Template File Name
	 * @throws Exception
	 * @todo - Refactor/Restructure - Make less complex.
	 */
	public void CreateMainReport(Document doc, String tmpl_File_Name)
			throws Exception
	{
		String sPathName = null;
		Node vMainNode;
		Node vAttrNode;
		
		/*
		 * Make sure we have a file/directory to process
		 */
		sPathName = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);
		// Every Create method resolves the output directory the same way. It throws before looking
		// at the document if the directory is null.
		if (sPathName == null)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0040",
			 	PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
		/*
		 * Find the Main Report Node in the Document
		 */
		vMainNode = csReportMgr.getMainReportNode(doc);
		/*
		 * Now process the Main Report Request - choose a type of report to
		 * build
		 */
		vAttrNode = csReportMgr.getNodeObjectWithin(vMainNode, 
			"ATTR_TEMPLATE", "MAIN_REPORT");
		// The ATTR_TEMPLATE section must exist even though it is not read further here. Without
		// it, no file is written.
		if (vAttrNode == null)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0075"));
		StringBuilder sbRpt = new StringBuilder("");
		// The PTReport block is written only when USE_ATTR is set. It is three lines, each ending
		// in PTUtility.Line_Separator. Otherwise the main template file is written empty.
		if (csReportMgr.getMainReportAttributeBool(doc,"USE_ATTR"))
		{
			sbRpt.append("<!-- WSLET CODE=PTReport -->"+PTUtility.Line_Separator);
			sbRpt.append("<!-- PARAM NAME=REPORT_ATTRS -->"+PTUtility.Line_Separator);
			sbRpt.append("<!-- /WSLET -->"+PTUtility.Line_Separator);
		}
		// The file name is appended to sPathName with no separator added. A false result from
		// WriteFile becomes an exception naming the full path.
		boolean bReturn = PackageInstaller.WriteFile(sPathName + tmpl_File_Name,sbRpt.toString());
		if (!bReturn)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0076", sPathName + tmpl_File_Name));
	}

	/**
	 * Creates the 'MAIN Report Header Template Definition' File Report Spec
	 * File (the 'Header' template for the Database Schema) 'Main Report Header
	 * Template Definition'. Not used with CSV reports.
	 * 
	 * @param doc
	 *            Document
	 * @param tmpl_File_Name
	 *            Template File Name
	 * @throws Exception
	 * @todo - Refactor/Restructure - Make less complex.
	 */
	public void CreateMainReportHdr(Document doc, String tmpl_File_Name)
			throws Exception
	{
		String sPathName = null;
		Node vMainNode;
		Node vHdrNode;
		Node vAttrNode;

		/*
		 * Make sure we have a file/directory to process
		 */
		sPathName = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);
		if (sPathName == null)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0040",
			    	PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
				
		/*
		 * Find the Main Report Node in the Document
		 */
		vMainNode = csReportMgr.getMainReportNode(doc);
		/*
		 * Now process the Main Report Request - choose a type of report to
		 * build
		 */
		vHdrNode = csReportMgr.getNodeObjectWithin(vMainNode, 
			"HEADER_TEMPLATE", "MAIN_REPORT");
		if (vHdrNode == null)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0077"));
		vAttrNode = csReportMgr.getNodeObjectWithin(vMainNode, 
			"ATTR_TEMPLATE", "MAIN_REPORT");
		if (vAttrNode == null)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0075"));
				
		// For CSV this file is always written empty. The two section checks above still make a
		// missing HEADER_TEMPLATE or ATTR_TEMPLATE an error.
		StringBuilder sbRpt = new StringBuilder("");
		boolean bReturn = PackageInstaller.WriteFile(sPathName + tmpl_File_Name,sbRpt.toString());
		if (!bReturn)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0076", sPathName + tmpl_File_Name));
	}

	/**
	 * Creates the 'MAIN Report Attribute Template Definition' File Report Spec
	 * File (the 'List Attributes' template for the Database Schema) 'Main
	 * Report Attribute Template Definition'.
	 * 
	 * @param doc
	 *            Document
	 * @param tmpl_File_Name
	 *            Template File Name
	 * @throws Exception
	 * @todo - Refactor/Restructure - Make less complex.
	 */
	public void CreateMainReportAttr(Document doc, String tmpl_File_Name)
			throws Exception
	{
		String sPathName = null;
		Node vMainNode;
		Node vAttrNode;
		String vAttr;

		/*
		 * Make sure we have a file/directory to process
		 */
		sPathName = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);
		if (sPathName == null)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0040",
			 	PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
		/*
		 * Find the Main Report Node in the Document
		 */
		vMainNode = csReportMgr.getMainReportNode(doc);
		/*
		 * Now process the Attributes Template - choose a type of report to
		 * build
		 */
		vAttrNode = csReportMgr.getNodeObjectWithin(vMainNode, 
			"ATTR_TEMPLATE", "MAIN_REPORT");
		if (vAttrNode == null)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0075"));

		// A null attribute list is not an error. It produces an empty attribute template.
		Node vAttrList[] = csReportMgr.getMainReportAttributes(doc);
		StringBuilder sbRpt = new StringBuilder("");
		if (vAttrList == null) {

			boolean bReturn = PackageInstaller.WriteFile(sPathName + tmpl_File_Name,sbRpt.toString());
			if (!bReturn)
				throw new Exception(PTUtility.getSystemData()
						.getResourceString("java0076",
								sPathName + tmpl_File_Name));
			return;			
		}
		
		// sort to display order
		this.SortPosition = false;
		Arrays.sort(vAttrList, this);
		
		int iAttr = vAttrList.length;

		// Builds one CSV line with one quoted cell per attribute, in display order. For attributes
		// a and b the line is "<block for a>","<block for b>" followed by the line separator. An
		// empty array yields only the line separator.
		for (int iCnt = 0; iCnt < iAttr; iCnt++)
		{
			vAttr = csReportMgr.getNodeAttribute(vAttrList[iCnt], "NAME", "ATTRIBUTES");
			
			if (iCnt != 0)
				sbRpt.append(",");
			sbRpt.append("\"");
			sbRpt.append(getAttributeData(vAttr));
			sbRpt.append("\"");
		}
		sbRpt.append(PTUtility.Line_Separator);

		boolean bReturn = PackageInstaller.WriteFile(sPathName + tmpl_File_Name,sbRpt.toString());
		if (!bReturn)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0076", sPathName + tmpl_File_Name));
	}

	/**
	 * Creates the 'MAIN Report Image Template Definition' File Report Spec File
	 * (the 'List Image Columns' template for the Database Schema) 'Main Report
	 * image Template Definition'. Not used in CSV reports.
	 * 
	 * @param doc
	 *            Document
	 * @param tmpl_File_Name
	 *            Template File Name
	 * @throws Exception
	 * @todo - Refactor/Restructure - Make less complex.
	 */
	public void CreateMainReportImg(Document doc, String tmpl_File_Name)
			throws Exception
	{
		String sPathName = null;
		Node vMainNode;
		Node vAttrNode;
		
		/*
		 * Make sure we have a file/directory to process
		 */
		sPathName = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);
		if (sPathName == null)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0040",
			    	PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
				
		/*
		 * Find the Main Report Node in the Document
		 */
		vMainNode = csReportMgr.getMainReportNode(doc);
		/*
		 * Now process the Image Template - choose a type of report to
		 * build
		 */
		vAttrNode = csReportMgr.getNodeObjectWithin(vMainNode, 
			"IMAGE_TEMPLATE", "MAIN_REPORT");
		if (vAttrNode == null)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0078"));
		// The image template for CSV is always empty, but IMAGE_TEMPLATE must still be present.
		StringBuilder sbRpt = new StringBuilder("");
		boolean bReturn = PackageInstaller.WriteFile(sPathName + tmpl_File_Name,sbRpt.toString());
		if (!bReturn)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0076", sPathName + tmpl_File_Name));
	}

	/**
	 * Creates the 'MAIN Report Group Template Definition' File Report Spec File
	 * (the 'Group' template for the Database Schema) 'Main Report Group
	 * Template Definition'.
	 * 
	 * @param doc
	 *            Document
	 * @param tmpl_File_Name
	 *            Template File Name
	 * @throws Exception
	 * @todo - Refactor/Restructure - Make less complex.
	 */
	public void CreateMainReportGrp(Document doc, String tmpl_File_Name)
			throws Exception
	{
		String sPathName = null;
		Node vMainNode;
		Node vGrpNode;
		Node vAttrNode;

		// Nothing is appended to sbRpt, so the group template is written empty once both sections
		// are found.
		StringBuilder sbRpt = new StringBuilder("");
		/*
		 * Make sure we have a file/directory to process
		 */
		sPathName = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);
		if (sPathName == null)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0040",
			    	PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
				
		/*
		 * Find the Main Report Node in the Document
		 */
		vMainNode = csReportMgr.getMainReportNode(doc);
		/*
		 * Now process the Main Report Request - choose a type of report to
		 * build
		 */
		vGrpNode = csReportMgr.getNodeObjectWithin(vMainNode, 
			"GROUPING_TEMPLATE", "MAIN_REPORT");
		if (vGrpNode == null)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0081"));
		vAttrNode = csReportMgr.getNodeObjectWithin(vMainNode, 
			"ATTR_TEMPLATE", "MAIN_REPORT");
		if (vAttrNode == null)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0075"));
		boolean bReturn = PackageInstaller.WriteFile(sPathName + tmpl_File_Name,sbRpt.toString());
		if (!bReturn)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0076", sPathName + tmpl_File_Name));
	}

	/**
	 * Creates the 'MAIN Report Footer Template Definition' File Report Spec
	 * File (the 'Footer' template for the Database Schema) 'Main Report Footer
	 * Template Definition'. Not used with CSV reports.
	 * 
	 * @param doc
	 *            Document
	 * @param tmpl_File_Name
	 *            Template File Name
	 * @throws Exception
	 * @todo - Refactor/Restructure - Make less complex.
	 */
	public void CreateMainReportFtr(Document doc, String tmpl_File_Name)
			throws Exception
	{
		String sPathName = null;
		Node vMainNode;
		Node vFtrNode;
		Node vAttrNode;

		// The footer template is written empty once FOOTER_TEMPLATE and ATTR_TEMPLATE are both
		// found.
		StringBuilder sbRpt = new StringBuilder("");
		/*
		 * Make sure we have a file/directory to process
		 */
		sPathName = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);
		if (sPathName == null)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0040", PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
				
		/*
		 * Find the Main Report Node in the Document
		 */
		vMainNode = csReportMgr.getMainReportNode(doc);
		/*
		 * Now process the Main Report Request - choose a type of report to
		 * build
		 */
		vFtrNode = csReportMgr.getNodeObjectWithin(vMainNode, 
			"FOOTER_TEMPLATE", "MAIN_REPORT");
		if (vFtrNode == null)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0082"));
		vAttrNode = csReportMgr.getNodeObjectWithin(vMainNode, 
			"ATTR_TEMPLATE", "MAIN_REPORT");
		if (vAttrNode == null)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0075"));
		boolean bReturn = PackageInstaller.WriteFile(sPathName + tmpl_File_Name,sbRpt.toString());
		if (!bReturn)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0076", sPathName + tmpl_File_Name));
	}

	/**
	 * Creates the 'SUB Report Header Template Definition' File Report Spec File
	 * (the 'Header' template for the Database Schema) 'Sub Report Header
	 * Template Definition'.
	 * 
	 * @param vSubNode
	 *            the Sub Report Node
	 * @param tmpl_File_Name
	 *            Template File Name
	 * @throws Exception
	 * @todo - Refactor/Restructure - Make less complex.
	 */
	public void CreateSubReportHdr(Node vSubNode, String tmpl_File_Name,
			int iHost, boolean bIsHost, int iLen) throws Exception
	{
		String sPathName = null;
		Node vCmsNode;

		StringBuilder sbRpt = new StringBuilder("");
		/*
		 * Make sure we have a file/directory to process
		 */
		sPathName = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);
		if (sPathName == null)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0040",
			    	PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
				
		/*
		 * Find the Header Template Node in the Sub Report Node
		 */
		vCmsNode = csReportMgr.getNodeObjectWithin(vSubNode, 
			"HEADER_TEMPLATE", "SUB_REPORT");
		if (vCmsNode == null)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0077"));
		/*
		 * Find the Attributes Template Node in the Sub Report Node
		 */
		vCmsNode = csReportMgr.getNodeObjectWithin(vSubNode, 
			"ATTR_TEMPLATE", "SUB_REPORT");
		if (vCmsNode == null)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0075"));
		boolean bReturn = PackageInstaller.WriteFile(sPathName + tmpl_File_Name,sbRpt.toString());
		if (!bReturn)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0076", sPathName + tmpl_File_Name));
	}
	/**
	 * Creates the 'SUB Report List Attributes Template Definition' File Report Spec File
	 * (the 'List Attributes' template for the Database Schema) 'Sub Report List
	 * Attributes Template Definition'.
	 * 
	 * @param vSubNode
	 *            the Sub Report Node
	 * @param tmpl_File_Name
	 *            Template File Name
	 * @throws Exception
	 * @todo - Refactor/Restructure - Make less complex.
	 */
	public void CreateSubReportAttr(Node vSubNode, String tmpl_File_Name) throws Exception
	{
		String sPathName = null;
		Node vCmsNode;
		StringBuilder sbRpt = new StringBuilder("");

		/*
		 * Make sure we have a file/directory to process
		 */
		sPathName = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);
		if (sPathName == null)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0040",
			    	PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
				
		/*
		 * Find the List Attributes Template Node in the Sub Report Node
		 */
		vCmsNode = csReportMgr.getNodeObjectWithin(vSubNode, 
			"ATTR_TEMPLATE", "SUB_REPORT");
		if (vCmsNode == null)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0075"));
		// The sub-report attribute template for CSV is always written empty.
		boolean bReturn = PackageInstaller.WriteFile(sPathName + tmpl_File_Name,sbRpt.toString());
		if (!bReturn)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0076", sPathName + tmpl_File_Name));
	}
	
	/**
	 * Creates the 'SUB Report Image Template Definition' File Report Spec File
	 * (the 'List Images' template for the Database Schema) 'Sub Report Image
	 * Template Definition'. Not used with CSV files.
	 * 
	 * @param vSubNode
	 *            the Sub Report Node
	 * @param tmpl_File_Name
	 *            Template File Name
	 * @throws Exception
	 * @todo - Refactor/Restructure - Make less complex.
	 */
	public void CreateSubReportImg(Node vSubNode, String tmpl_File_Name)
			throws Exception
	{
		String sPathName = null;
		Node vCmsNode;
		StringBuilder sbRpt = new StringBuilder("");

		/*
		 * Make sure we have a file/directory to process
		 */
		sPathName = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);
		if (sPathName == null)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0040",
			    	PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));
				
		/*
		 * Find the List Images Template Node in the Sub Report Node
		 */
		vCmsNode = csReportMgr.getNodeObjectWithin(vSubNode, 
			"IMAGE_TEMPLATE", "SUB_REPORT");
		if (vCmsNode == null)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0078"));
		boolean bReturn = PackageInstaller.WriteFile(sPathName + tmpl_File_Name,sbRpt.toString());
		if (!bReturn)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0076", sPathName + tmpl_File_Name));
	}
	/**
	 * Creates the 'SUB Report Footer Template Definition' File Report Spec File
	 * (the 'Footer' template for the Database Schema) 'Sub Report Footer
	 * Template Definition'.
	 * 
	 * @param vSubNode
	 *            the Sub Report Node
	 * @param tmpl_File_Name
	 *            Template File Name
	 * @throws Exception
	 * @todo - Refactor/Restructure - Make less complex.
	 */
	public void CreateSubReportFtr(Node vSubNode, String tmpl_File_Name,
			int iHost, boolean bIsHost, int iLen) throws Exception
	{
		String sPathName = null;
		Node vCmsNode;
		StringBuilder sbRpt = new StringBuilder("");

		/*
		 * Make sure we have a file/directory to process
		 */
		sPathName = PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false);
		if (sPathName == null)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0040",
					PackageInstaller.BuildCreatePath(PackageInstaller.ID_REPORTS_PACKAGES_SUB_DIR, false)));

		/*
		 * Find the Footer Template Node in the Sub Report Node
		 */
		vCmsNode = csReportMgr.getNodeObjectWithin(vSubNode, 
			"FOOTER_TEMPLATE", "SUB_REPORT");
		if (vCmsNode == null)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0082"));
		/*
		 * Find the Attributes Template Node in the Sub Report Node
		 */
		vCmsNode = csReportMgr.getNodeObjectWithin(vSubNode, 
			"ATTR_TEMPLATE", "SUB_REPORT");
		if (vCmsNode == null)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0075"));
		boolean bReturn = PackageInstaller.WriteFile(sPathName + tmpl_File_Name,sbRpt.toString());
		if (!bReturn)
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0076", sPathName + tmpl_File_Name));
	}

	/**
	 * Here, we build the WSLET Code that displays the Attribute String
	 * 
	 * @param Str
	 *            String
	 * @return String
	 * @throws Exception
	 */
	private String getAttributeData(String Str) throws Exception
	{
		// Returns the PTReport block for one attribute name, which is placed inside a quoted CSV
		// cell.
		StringBuilder sbBuilder = new StringBuilder("");
		int iSubType = -1;
		// Any exception from the attribute lookup is replaced by the java0083 message naming the
		// attribute. The original exception is not kept.
		try
		{
			iSubType = PTUtility.getSystemData().getAttributeEntry(Str).getWebTypeId();
		}
		catch (Exception e)
		{
			throw new Exception(PTUtility.getSystemData().getResourceString(
					"java0083", Str));
		}
		// transition_log gets a log block with transition comments, modify events and notes. Every
		// other attribute gets a REPORT_DETAILS block for that name.
		if (Str.equals("transition_log"))
		{
			sbBuilder.append("<!-- WSLET CODE=PTReport -->");
			sbBuilder.append("<!-- PARAM NAME=REPORT_LOG VALUE=transition_log -->");
			sbBuilder.append("<!-- PARAM NAME=SHOW_TRANSITION_COMMENTS VALUE=true -->");
			sbBuilder.append("<!-- PARAM NAME=SHOW_MODIFY_EVENTS VALUE=true -->");
			sbBuilder.append("<!-- PARAM NAME=SHOW_NOTES VALUE=true -->");
			sbBuilder.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=CSV -->");
			sbBuilder.append("<!-- /WSLET -->");
		}
		else
		{
			sbBuilder.append("<!-- WSLET CODE=PTReport -->");
			sbBuilder.append("<!-- PARAM NAME=REPORT_DETAILS VALUE=" + Str + " -->");
			sbBuilder.append("<!-- PARAM NAME=REPORT_NULL_VALUE VALUE='' -->");
			sbBuilder.append("<!-- PARAM NAME=REPORT_ENCODING VALUE=CSV -->");

			// Add support for e-signatures
			if (iSubType == 285)
				sbBuilder.append("<!-- PARAM NAME=REPORT_E_SIGNATURE_CSV -->" + PTUtility.Line_Separator);

			// Add support for subscriptions
			if (iSubType == 296)
				sbBuilder.append("<!-- PARAM NAME=REPORT_SUBSCRIPTION_CSV -->" + PTUtility.Line_Separator);

			// Add support for OSLC link logs and OSLC urls
			if (iSubType == 361)
				sbBuilder.append("        <!-- PARAM NAME=REPORT_OSLC_LINK_CSV -->" + PTUtility.Line_Separator);

			sbBuilder.append("<!-- /WSLET -->");
		}
		return sbBuilder.toString();
	}
}
