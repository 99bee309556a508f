package com.torlavex.cs.report.builder;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Contract for writers of report template files. Each Create method builds one template file,
 * named by tmpl_File_Name, either from the report spec Document (main report) or from a single
 * sub-report Node. Failures are reported by throwing Exception rather than by a return value. In
 * ReportMgrCsv these are a missing output directory, a missing template section, an unknown
 * attribute, or a failed write. An implementation may write an empty file for a section its format
 * does not use, as ReportMgrCsv does for headers, images, groups and footers. The file is still
 * created, and the required sections of the spec are still checked. Main-report methods take the
 * whole Document, while sub-report methods take the sub-report Node directly.
 */
public interface ReportMgrInterface
{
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
	public void CreateMainReport(Document doc, String tmpl_File_Name) throws Exception;

	/**
	 * Creates the 'MAIN Report Header Template Definition' File Report Spec
	 * File (the 'Header' template for the Database Schema) 'Main Report Header
	 * Template Definition'.
	 * 
	 * @param doc
	 *            Document
	 * @param tmpl_File_Name
	 *            Template File Name
	 * @throws Exception
	 * @todo - Refactor/Restructure - Make less complex.
	 */
	public void CreateMainReportHdr(Document doc, String tmpl_File_Name) throws Exception;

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
	public void CreateMainReportAttr(Document doc, String tmpl_File_Name) throws Exception;

	/**
	 * Creates the 'MAIN Report Image Template Definition' File Report Spec File
	 * (the 'List Image Columns' template for the Database Schema) 'Main Report
	 * image Template Definition'.
	 * 
	 * @param doc
	 *            Document
	 * @param tmpl_File_Name
	 *            Template File Name
	 * @throws Exception
	 * @todo - Refactor/Restructure - Make less complex.
	 */
	public void CreateMainReportImg(Document doc, String tmpl_File_Name)
			throws Exception;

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
			throws Exception;

	/**
	 * Creates the 'MAIN Report Footer Template Definition' File Report Spec
	 * File (the 'Footer' template for the Database Schema) 'Main Report Footer
	 * Template Definition'.
	 * 
	 * @param doc
	 *            Document
	 * @param tmpl_File_Name
	 *            Template File Name
	 * @throws Exception
	 * @todo - Refactor/Restructure - Make less complex.
	 */
	public void CreateMainReportFtr(Document doc, String tmpl_File_Name)
			throws Exception;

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
			int iHost, boolean bIsHost, int iLen) throws Exception;
	/**
	 * Creates the 'SUB Report List Attributes Template Definition' File Report
	 * Spec File (the 'List Attributes' template for the Database Schema) 'Sub
	 * Report List Attributes Template Definition'.
	 * 
	 * @param vSubNode
	 *            the Sub Report Node
	 * @param tmpl_File_Name
	 *            Template File Name
	 * @throws Exception
	 * @todo - Refactor/Restructure - Make less complex.
	 */
	public void CreateSubReportAttr(Node vSubNode, String tmpl_File_Name) throws Exception;

	/**
	 * Creates the 'SUB Report Image Template Definition' File Report Spec File
	 * (the 'List Images' template for the Database Schema) 'Sub Report Image
	 * Template Definition'.
	 * 
	 * @param vSubNode
	 *            the Sub Report Node
	 * @param tmpl_File_Name
	 *            Template File Name
	 * @throws Exception
	 * @todo - Refactor/Restructure - Make less complex.
	 */
	public void CreateSubReportImg(Node vSubNode, String tmpl_File_Name)
			throws Exception;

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
			int iHost, boolean bIsHost, int iLen) throws Exception;
}
