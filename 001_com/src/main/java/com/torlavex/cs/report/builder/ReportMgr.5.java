package com.torlavex.cs.report.builder;

import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.AttributeEntry;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.process.PackageInstallerThread;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class ReportMgr extends XmlMgrBase implements Comparator
{
	static final Logger log = Logger.getLogger(ReportMgr.class);
	private boolean SortPosition = false;
	private boolean enableAudit = true;
	
	public boolean UninstallCSReport( String packagename, String userid, PTError cgErr, 
                                      boolean allownoaction )
	{
		String      token = null;
        UserInfo    userInfo = null;
        
		CcmApi        CMAPI;
		try
		{
			CMAPI = new CcmApi();
			userInfo = CMAPI.GetActiveUserInfo( userid );
		}
		catch (CcmApiException cmpapiex)
		{
			cgErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0020"));
			return false; 
		}
		
        if ( userInfo == null )
        {
			cgErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0021"));
            return false; 
        }

		int firstDot = packagename.indexOf(".");
			
		String onlypackagename;
		if (firstDot < 0)
			onlypackagename = packagename;
		else
			onlypackagename = packagename.substring(0, firstDot);

		if (onlypackagename == null || onlypackagename.length() == 0)
		{
			cgErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0022"));
			return false; 
		}
		
		if (PTUtility.getDebug())
		{
				String msgbuf;
				msgbuf = "Uninstalling report package: " + PTUtility.getPackagesDir() + onlypackagename + ".";
				log.info(msgbuf);
		}
		
		File file = new File(PTUtility.getPackagesDir() + onlypackagename);
		if (!file.exists())
		{
			String msgStr = "CRCHG0574E Package " + onlypackagename + " does not exist...";
			log.info(msgStr);
			return true;
		}

				
		try 
		{
			PackageInstaller.setStatusLog("");
			
			Vector pkg_list = new Vector();
			Vector ver_list = new Vector();
			Vector date_list = new Vector();
			
			pkg_list = GetInstalledPackageList(1);
			ver_list = GetInstalledPackageList(2);
			date_list = GetInstalledPackageList(3);
			
			String uninstall_ver = null;
			String uninstall_date = null;
			
			int index, pkgsize = pkg_list.size();
			
			for(index = 0; index < pkgsize; ++index)
			{
				String pkg = (String)pkg_list.elementAt(index);
				if ( pkg.equals(onlypackagename) )
				{
					uninstall_ver = (String)ver_list.elementAt(index);
					uninstall_date = (String)date_list.elementAt(index);
					break;
				}
			}
			
			if (uninstall_ver == null || uninstall_ver.length() == 0)
			{
				cgErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0050"));
				return false;
			}
			
			if (allownoaction)
			{
				PackageInstallerThread installerthread = new PackageInstallerThread(onlypackagename,
                                uninstall_ver,
                                uninstall_date,
                                userInfo.getToken(),
                                true);
				
				installerthread.start();
				installerthread.join(60000);	// Timeout after 1 minute
				
				if (installerthread.isAlive())
				{
					cgErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0051"));
					return false;
				}
			}
			else
			{
				String msgbuf = PackageInstaller.UninstallReportPackage(onlypackagename, uninstall_ver, uninstall_date, userInfo);
				if (msgbuf != null && msgbuf.length() > 0)
				{
					log.info(msgbuf);
				}
			}
				
			try
			{
				File pkgfiles = new File(PTUtility.getPackagesDir() + onlypackagename);
				PTUtility.deleteFiles(pkgfiles);
			} 
			catch (Exception ex1) {
                log.info("Unable to delete package: " + PTUtility.getPackagesDir() + onlypackagename);
                log.error(ex1);
            }
				
		} 
		catch (Exception e) {
            log.error(e);
            cgErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0051"));
			return false;
		} 
		return true;  
	}
	
	// return list of valid relationships from the SOURCE_ATTRIBUTES entry
	private List<String> getValidRelationships()
	{
		List<String> relList = new ArrayList<String>();
		ConfigEntry confEntry = PTUtility.getSystemData().GetValueListBoxEntry("SOURCE_ATTRIBUTES"); 
		for (int i = 0; i < confEntry.SizeValues(); i++) 
		{
			if (!confEntry.GetValuebyIndex(i).equals("NONE"))
			{
				AttributeEntry atr =
					PTUtility.getSystemData().getAttributeEntry(confEntry.GetValuebyIndex(i));
				if ((atr != null) && atr.webTypeEquals("CCM_RELATION"))
				{
					relList.add(atr.getName());
				}
			}
		}
		return relList;
	}
	
//	simple check of all the subreport relationships against the valid relationship list
	public boolean validateRelationships(String sourceFile, PTError errStruct)
	{
		Document doc = LoadXMLDocument(sourceFile, errStruct);

	    List<String> relList = getValidRelationships();

		Node[] subreports = getSubReports(doc);
		if (subreports != null)
		{
			int size = subreports.length;
			for (int i = 0; i < size; i++) 
			{
				if (!relList.contains(getSubReportAttributeValue(subreports[i], "RELATION")))
				{
					errStruct.setReportError(
						PTUtility.getSystemData().getResourceString("invalidRelationship",
																	getSubReportAttributeValue(subreports[i],
                                                                                                "RELATION_ALIAS")));
					return false;
				}
			}
		}
		return true;
	}

	public static boolean isAdhocRelationReport(ConfigEntry configEntry)
	{
        boolean adhocRelReport = false;
        if ((configEntry.getAdhocRelRptXmlContent() != null) && (configEntry.getAdhocRelRptXmlContent().length() > 0))
        {
            adhocRelReport = true;
        }
        return adhocRelReport;
	}

	/**
	 * Set the custom query definition for the main report
	 * (reportNumber = 0) or for a sub-report (reportNumber > 0)
	 * sub-reports are numbered 1..n
	 */
	public String setDefinition(String sourceFile,
								int reportNumber,
								String definition)
	{
		PTError errStruct = new PTError();
		Document doc = LoadXMLDocument(sourceFile, errStruct);
		if (reportNumber == 0)
		{
			setMainReportAttributeValue(doc, "MAIN_RELATION_DEF", definition);
		}
		else
		{
            Node[] subReports = getSubReports(doc);
			setSubReportAttributeValue(subReports[(reportNumber - 1)],
										"RELATION_DEF",
										definition);
		}
		return toString();
	}

	public boolean createCfg(String sourceFile, String name, boolean showCustomQueries, PTError errStruct)
	{
		Document doc = LoadXMLDocument(sourceFile, errStruct);
		StringBuilder cfg = new StringBuilder("");

		boolean columnStyle = getMainReportAttributeValue(doc, "STYLE").equals("Column");
		cfg.append("[CCM_REPORT]");
			cfg.append("[NAME]");
				cfg.append(name);
			cfg.append("[/NAME]");
			cfg.append("[QUERY]");
				cfg.append(PTUtility.getSystemData().getResourceString("allCrs"));
			cfg.append("[/QUERY]");
			cfg.append("[PROBLEM_DEF]");
                String def = "";
                if (showCustomQueries) {
                    def = getMainReportAttributeValue(doc, "MAIN_RELATION_DEF");
                }
                if (def == "") {
                    def = columnStyle ? "mainColumnCR" : "mainBlockCR";
                }
				cfg.append(def);
			cfg.append("[/PROBLEM_DEF]");

            Node[] subReports = getSubReports(doc);
			if (subReports != null)
			{
				int size = subReports.length;
				for (int i = 0; i < size; i++) 
				{					
					String type = getSubReportAttributeValue(subReports[i], "TYPE");
					String rel = getSubReportAttributeValue(subReports[i], "RELATION");
                    if (showCustomQueries) {
                        def = getSubReportAttributeValue(subReports[i], "RELATION_DEF");
                    }
					if ((rel == null) || (rel.length() == 0) ||
						(type == null) || (type.length() == 0))
					{
						errStruct.setGeneralError(PTUtility.getSystemData().getResourceString("java0044"));
						return false;
					}
					boolean recursive = false;
					recursive = Boolean.parseBoolean(getSubReportAttributeValue(subReports[i], "RECURSIVE")); 

					if (recursive)
					{
						rel += "(" + "RECURSIVE" + ")"; 
					}

					if (type.equals("CHANGE_REQUEST"))
					{
						cfg.append("[RELATION]"); 
							cfg.append(rel); 
						cfg.append("[/RELATION]"); 
						cfg.append("[PROBLEM_DEF]"); 
							if (!showCustomQueries || (def == "")) {
                                def = columnStyle ? "column_cr" : "custom_prob";
                            }
							cfg.append(def); 
						cfg.append("[/PROBLEM_DEF]"); 
					}
					else if (type.equals("TASK"))
					{
						cfg.append("[RELATION]"); 
							cfg.append(rel); 
						cfg.append("[/RELATION]"); 
						cfg.append("[TASK_DEF]"); 
							if (!showCustomQueries || (def == "")) {
                                def = columnStyle ? "column_task" : "custom_task";
                            }
							cfg.append(def); 
						cfg.append("[/TASK_DEF]"); 
					}
					else if (type.equals("OBJECT"))
					{
						cfg.append("[RELATION]"); 
							cfg.append(rel); 
						cfg.append("[/RELATION]"); 
						cfg.append("[OBJECT_DEF]"); 
							if (!showCustomQueries || (def == "")) {
                                def = "custom_obj1";
                            }
							cfg.append(def); 
						cfg.append("[/OBJECT_DEF]"); 
					}
				}
			}
			cfg.append("[EXPORT_FORMAT]"); 
				cfg.append("HTML"); 
			cfg.append("[/EXPORT_FORMAT]"); 
			cfg.append("[MAX_QUERY]"); 
				cfg.append(getMainReportAttributeValue(doc, "QUERY_LIMIT")); 
			cfg.append("[/MAX_QUERY]"); 
			cfg.append("[MAX_STRING]"); 
				cfg.append(getMainReportAttributeValue(doc, "STRING_LIMIT")); 
			cfg.append("[/MAX_STRING]"); 
			cfg.append("[INCREMENTAL]"); 
				cfg.append(getMainReportAttributeBool(doc, "PAGE")); 
			cfg.append("[/INCREMENTAL]"); 
			cfg.append("[INCREMENT_SIZE]"); 
				cfg.append(getMainReportAttributeValue(doc, "ITEMS_PER_PAGE")); 
			cfg.append("[/INCREMENT_SIZE]"); 
			cfg.append("[STYLE]"); 
				cfg.append(getMainReportAttributeValue(doc, "STYLE")); 
			cfg.append("[/STYLE]"); 
            cfg.append(ConfigFile.createBeginConfigEntry("CUSTOM_DISPLAY_ORDER"));
            cfg.append("");
            cfg.append(ConfigFile.createEndConfigEntry("CUSTOM_DISPLAY_ORDER"));
            cfg.append(ConfigFile.createBeginConfigEntry("IMAGE_PATH"));
            cfg.append("");
            cfg.append(ConfigFile.createEndConfigEntry("IMAGE_PATH"));
			cfg.append("[DESCRIPTION]"); 
				cfg.append(getMainReportAttributeValue(doc, "DESCRIPTION")); 
			cfg.append("[/DESCRIPTION]"); 
			cfg.append("[ADHOC_REL_REPORT]"); 
				cfg.append(true); 
			cfg.append("[/ADHOC_REL_REPORT]"); 
		cfg.append("[/CCM_REPORT]"); 
		cfg.append(PTUtility.Line_Separator);

		PTUtility.getSystemData().mergeConfigEntry(cfg.toString(), name + ".cfg");
		return true;
	}

	public String getSubReportName(String sourceFile, int subReportIndex)
	{
		PTError errStruct = new PTError();
		Document doc = LoadXMLDocument(sourceFile, errStruct);
		Node[] subReports = getSubReports(doc);
		String ret = getSubReportAttributeValue(subReports[subReportIndex], "NAME");
		return ret;
	}
	
	public String parseReportValue(String sourceFile, String valueKey, int subReportIndex)
	{
		String ret = "NO_ACTION";
		PTError errStruct = new PTError();
		Document doc = LoadXMLDocument(sourceFile, errStruct);
		int subReportCount = getSubReports(doc) == null ? 0 : getSubReports(doc).length;
		if ((subReportIndex <= subReportCount) &&
            (!valueKey.equals("CUSTOM_WSLET_")))
		{
			boolean includecvid = false;
			if (valueKey.equals("ATTRIBUTES_"))
			{
				if (subReportIndex == 0)
				{
					ret = GetMainReportAttrs(doc, includecvid);
				}
				else
				{
                    Node[] subReports = getSubReports(doc);
					ret = GetSubReportAttrs(subReports[(subReportIndex - 1)], includecvid);
				}
			}
			else if (valueKey.equals("SORT_ORDER_"))
			{
				if (subReportIndex == 0)
				{
					ret = GetMainReportSortAttrs(doc);
				}
				else
				{
                    Node[] subReports = getSubReports(doc);
					ret = GetSubReportSortAttrs(subReports[(subReportIndex - 1)]);
				}
			}
			if (ret == "-1")
				ret = "NO_ACTION";
		}

		return ret;
	}
	
	// Write the edits to the file system
	public boolean SaveCSReport(String sourceFile, String finalFile, PTError cgErr)
	{
		 if (PTUtility.getDebug())
		 {
			 log.info(finalFile);
			 log.info(sourceFile);
		 }
			Document doc;
			try
			{
				doc = LoadXMLDocument(sourceFile, cgErr);
			}
			catch (Exception ex1)
			{
                log.info("CS Report File cannot be Created");
				cgErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0052"));
				return false;
			}

		try
			{
				File file = new File(PTUtility.getCSReportsDir() + finalFile);
				if (!isInsideDir(String.valueOf(PTUtility.getCSReportsDir()), file))
				{
					log.info("CS Report File cannot be Saved");
					cgErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0054"));
					return false;
				}
				// need write permission
				if ((file.exists()) && (!file.canWrite()))
				{
					log.info("CS Report File is Read Only; Please use another name");
					cgErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0053"));
					return false;
				}
			}
			catch (Exception ex1)
			{
				log.info("CS Report File cannot be Saved");
				cgErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0054"));
				return false;
			}
			try
			{
				writeDocument(sourceFile, PTUtility.getCSReportsDir() + finalFile);
			}
			catch (FileNotFoundException fe)
			{
                log.info("CS_REPORT:writeDocument: Failed to write file");
				cgErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0055"));
				return false;
			}
			catch (IOException ioe)
			{
                log.info("CS_REPORT:writeDocument: Failed to write file");
				cgErr.setGeneralError(PTUtility.getSystemData().getResourceString("java0055"));
				return false;
			}
			return true;
	}
	
	private static boolean isInsideDir(String baseDir, File file) throws IOException
	{
		File base = new File(baseDir.length() == 0 ? "." : baseDir).getCanonicalFile();
		File parent = file.getCanonicalFile().getParentFile();
		while (parent != null)
		{
			if (parent.equals(base))
				return true;
			parent = parent.getParentFile();
		}
		return false;
	}

	private Vector GetInstalledPackageList( int index )
	{
		//Get the installed package list from the packages.cfg file
		Vector vect = new Vector();
		int i,j,k,s;
		BufferedReader brs;
		String namebuf;
		namebuf = PackageInstaller.getBasePackageDir() + "packages.cfg";
		try
		{
			brs = new BufferedReader(new InputStreamReader(new FileInputStream(namebuf), "UTF-8"));
		}
		catch (FileNotFoundException e)
		{
			//If the file can't be found then package not installed
			return vect;
		}
		catch (SecurityException e1)
		{
			PackageInstaller.PrintError(PTUtility.getSystemData().getResourceString("java0056",namebuf));
			return vect;
		}
		catch (UnsupportedEncodingException ex1)
		{
			PackageInstaller.PrintError("Package file unsupported encoding error: " + namebuf);
			return vect;
		}
		try
		{
			String line;
			line = brs.readLine();
			while (line != null) 
			{
				i = 0;
				s = 0;
				for(j = 0; j<index-1; j++)
				{
					if (s > 0)
						k = line.indexOf(PackageInstaller.Delimiter, s+1);
					else
						k = line.indexOf(PackageInstaller.Delimiter,s);
					s = k;
				}
				i = s;
				if (s > 0)
					i = s+1;
				s = 0;
				for (j=0; j<index; j++)
				{
					if (s > 0)
						k = line.indexOf(PackageInstaller.Delimiter,s+1);
					else
						k = line.indexOf(PackageInstaller.Delimiter,s);
					s = k;
				}
				if (s<0)
					s = line.length();
				vect.addElement(line.substring(i,s));
				line = brs.readLine();
			}
			brs.close();
			return vect;
		}
		catch (Exception e)
		{
			PackageInstaller.PrintError(PTUtility.getSystemData().getResourceString("java0057",namebuf));
			return vect;
		}
	}

	// returns the SUB_REPORT nodes of the report, or null if there are none or the report is invalid
	public Node[] getSubReports(Document doc)
	{
	    Node csReport = GetFirstObjectNodeByName(doc.getFirstChild(), "CS_REPORT", "SKIP");
	    if (csReport == null)
	    {
	    	log.info("CS_REPORT is Invalid");
	    	return null;
	    }
	    Node mainReport = GetFirstObjectNodeByName(csReport.getFirstChild(), "MAIN_REPORT", "CS_REPORT");
	    if (mainReport == null)
	    {
	    	log.info("CS_REPORT is Invalid");
	    	return null;
	    }
	    Node subReports = GetFirstObjectNodeByName(mainReport.getFirstChild(), "SUB_REPORTS", "MAIN_REPORT");
	    if (subReports == null)
	    {
	    	log.info("CS_REPORT is Invalid");
	    	return null;
	    }
		try
		{
			Node next = null;
			int subreportCount = 0;
			if (!subReports.hasChildNodes())	//if no subreport
				return null;
			Node entry = GetFirstObjectNodeByName(subReports.getFirstChild(), "SUB_REPORT", "SUB_REPORTS");	//to confirm that SUB_REPORTS is real
			if (entry == null)
				return null;

			while(entry != null)
			{
			    if (!entry.hasChildNodes())
			    {
			    	log.info("SUB_REPORT is Invalid");
			    	return null;
			    }
			    next = GetNextObjectNodeByName(entry, "SUB_REPORT");
			    subreportCount++;
			    entry = next;
			}
			Node[] subReportsList = new Node[subreportCount];
			
			int i = 0;
			entry = GetFirstObjectNodeByName(subReports.getFirstChild(), "SUB_REPORT", "SUB_REPORTS");
			while(entry != null)
			{
			    subReportsList[i] = entry;
			    next = GetNextObjectNodeByName(entry, "SUB_REPORT");
			    entry = next;
			    i += 1;
			}
			return subReportsList;
		}
		catch (Exception ex1)
		{
			log.info("Subreport List cannot be Parsed");
			return null;
		}
	}

	// gets a list of Main Report Attributes and their display position values
	public String GetMainReportAttrs(Document document, boolean showSysCvid)
	{
		StringBuilder attrList = new StringBuilder("");
		Node[] ref = null;
		boolean cvidfound = false;
		ref = getMainReportAttributes(document);
		
		if (ref == null)
		{
			return attrList.toString(); 
		}
		
		int size = ref.length;
		
        for (int i = 0; i < size; i += 1)
        {
        	if (attrList.length() > 0)
        		attrList.append(PTUtility.getSystemData().GetDelimiter());
            if (getNodeAttribute(ref[i], "NAME", "ATTRIBUTES").equals("cvid"))
            	cvidfound = true;
            attrList.append(getNodeAttribute(ref[i], "NAME", "ATTRIBUTES"));
            attrList.append(":");
            attrList.append(getNodeAttribute(ref[i], "DISPLAY_POSITION", "ATTRIBUTES"));
            attrList.append(":");
            attrList.append(getNodeAttribute(ref[i], "SPAN", "ATTRIBUTES"));
        }
        
		if (!cvidfound && showSysCvid)
		{
			if (attrList.length() > 0)
				attrList.append(PTUtility.getSystemData().GetDelimiter());
			attrList.append("cvid");
			attrList.append(":");
			attrList.append("-1");
			attrList.append(":");
			attrList.append("false");
		}
        
        return attrList.toString();
	}

	//gets a list of Main Report Attributes and their sort order values
	public String GetMainReportSortAttrs(Document document)
	{
		StringBuilder attrList = new StringBuilder("");
		Node[] ref = null;
		ref = getMainReportAttributes(document);
		
		if (ref == null)
		{
			return attrList.toString(); 
		}
		
		SortPosition = true;
		Arrays.sort(ref, this);
		
		int size = ref.length;
		
        for (int i = 0; i < size; i += 1)
        {
        	if(getNodeAttributeNumber(ref[i], "SORT_POSITION", "ATTRIBUTES") < 0)
        		continue;
        	if (attrList.length() > 0) 
        		attrList.append(PTUtility.getSystemData().GetDelimiter());
        	attrList.append(getNodeAttribute(ref[i], "NAME", "ATTRIBUTES"));
        	attrList.append(":");
        	attrList.append(getNodeAttribute(ref[i], "SORT_TYPE", "ATTRIBUTES"));
            attrList.append(":");
            attrList.append(getNodeAttribute(ref[i], "SORT_MODE", "ATTRIBUTES"));
        }
        	return attrList.toString();
	}

	// gets a list of for Sub Report Attributes and their display position values
	public String GetSubReportAttrs(Node subReport, boolean showSysCvid)
	{
		StringBuilder attrList = new StringBuilder("");
		Node[] ref = null;
		boolean cvidfound = false;
		ref = getSubReportAttributes(subReport);
		if (ref == null)
		{
			return attrList.toString(); 
		}
		
		int size = ref.length;
        for (int i = 0; i < size; i += 1)
        {
        	if (attrList.length() > 0)
        		attrList.append(PTUtility.getSystemData().GetDelimiter());
        	if (getNodeAttribute(ref[i], "NAME", "ATTRIBUTES").equals("cvid"))
            	cvidfound = true;
            attrList.append(getNodeAttribute(ref[i], "NAME", "ATTRIBUTES"));
            attrList.append(":");
            attrList.append(getNodeAttribute(ref[i], "DISPLAY_POSITION", "ATTRIBUTES"));
            attrList.append(":");
            attrList.append(getNodeAttribute(ref[i], "SPAN", "ATTRIBUTES"));
        }
        
        if (!cvidfound && showSysCvid)
		{
			if (attrList.length() > 0)
				attrList.append(PTUtility.getSystemData().GetDelimiter());
			attrList.append("cvid");
			attrList.append(":");
			attrList.append("-1");
			attrList.append(":");
			attrList.append("false");
		}
        
        return attrList.toString();
	}

//	gets a list of for Sub Report Attributes and their sort order values
	public String GetSubReportSortAttrs(Node subReport)
	{
		StringBuilder attrList = new StringBuilder("");
		Node[] ref = null;
		ref = getSubReportAttributes(subReport);
		
		if (ref == null)
		{
			return attrList.toString(); 
		}
		
		SortPosition = true;
		Arrays.sort(ref, this);
		
		int size = ref.length;
		
        for (int i = 0; i < size; i += 1)
        {
        	if(getNodeAttributeNumber(ref[i], "SORT_POSITION", "ATTRIBUTES") < 0)
        		continue;
        	if (attrList.length() > 0)
        		attrList.append(PTUtility.getSystemData().GetDelimiter());
        	attrList.append(getNodeAttribute(ref[i], "NAME", "ATTRIBUTES"));
            attrList.append(":");
            attrList.append(getNodeAttribute(ref[i], "SORT_TYPE", "ATTRIBUTES"));
            attrList.append(":");
            attrList.append(getNodeAttribute(ref[i], "SORT_MODE", "ATTRIBUTES"));
        }
        return attrList.toString();
	}
	
	private Node[] getChartOperations(Node subReport,String reportname)
	{
	    try
		{
			Node next = null;
			int chartCount = 0;
			if (!subReport.hasChildNodes())	//if no chart 
				return null;
			Node entry = GetFirstObjectNodeByName(subReport.getFirstChild(), "CHART", reportname);	//to confirm that CHART list is real
			if (entry == null)
				return null;
			while(entry != null)
			{
			    if (!entry.hasChildNodes())
			    {
			    	log.info("CHARTS are Invalid");
			    	return null;
			    }
			    next = GetNextObjectNodeByName(entry, "CHART");
			    chartCount++;
			    entry = next;
			}
			Node[] ChartList = new Node[chartCount];
			
			int i = 0;
			entry = GetFirstObjectNodeByName(subReport.getFirstChild(), "CHART", reportname);
			while(entry != null)
			{
			    ChartList[i] = entry;
			    next = GetNextObjectNodeByName(entry, "CHART");
			    entry = next;
			    i += 1;
			}
			return ChartList;
		}
		catch (Exception ex1)
		{
			log.info("Chart List cannot be Parsed");
			return null;
		}
	}
	
	public void setEnableAudit(boolean enableAudit) {
		this.enableAudit = enableAudit;
	}
}
