/*
 * Turns a change-request process XML file into an installable package. createLifeCycleHTML loads
 * the process and collects roles, attributes, listboxes, queries, reports and template entries
 * into one ConfigFile. It renders each HTML form through a TemplateParser and passes everything to
 * CreatePackage, which writes the package tree through PackageInstaller. Rendered forms collect in
 * a Templates table keyed by output file name, and report XML collects in a Reports table; neither
 * is written until CreatePackage runs. Every render fills, evaluates and then clears the same two
 * tables, Data and gtDataHash. Problems go to the caller's PTError, and a fatal error after a
 * render stops the run.
 */
package com.torlavex.cs.process;

import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.IoUtils;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;
import com.torlavex.cs.wslet.TemplateParser;
import com.torlavex.cs.wslet.WsletException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Holds no instance fields, only the static logger. All state for one package build lives in
 * locals of createLifeCycleHTML and in the arguments it passes to the private helpers.
 */
public class CrProcessTemplates
{

//Data Members
private static final Logger log = Logger.getLogger(CrProcessTemplates.class);


//Create Packages
private void CreatePackage(	String XMLname, 
								String Package, 
								String Merge, 
								String Username, 
								Hashtable Templates, 
								ConfigFile DataStruct, 
								String README, 
								String VERSION, 
								String ProcessImage,
								Hashtable Reports,
								StringBuilder PostAdmin,
								PTError Error, 
								Hashtable WebTypes)
{
	// The steps run in a fixed order: readme, version, image, web types, process XML, config file,
	// templates, reports, then merge. The first failure sets a general error and returns, so files
	// written by earlier steps stay in place.
	try
		{	//Setup Paths
			// The installer's current package, package name, user and install date are set first.
			// Every BuildCreatePath and WriteFile call below therefore runs after the installer
			// has been told which package it is building.
			PackageInstaller.setCurrentPackage(Package);
			PackageInstaller.setCurrentPackageName(Package);
			PackageInstaller.setCurrentUsername(Username);
			PackageInstaller.setInstallDate((new Date()).toString());
			
			//Write Configuration and Readme files
			String Path = PackageInstaller.BuildCreatePath(PackageInstaller.ID_PACKAGES_DIR, true);
			// With true, BuildCreatePath returns null when the directory cannot be made. The error
			// message then calls it again with false only to get the path text to report.
			if(Path == null)
				{
				Error.setGeneralError("Failed to Create Package Directory: " + PackageInstaller.BuildCreatePath(PackageInstaller.ID_PACKAGES_DIR, false));
				return;
				}
			
			// create the readme.txt file
			if(!PackageInstaller.WriteFile((Path + "README.txt"), README))
				{
				// Each WriteFile result is checked. A false return names the file in the error and
				// stops before any later file is written.
				Error.setGeneralError("Failed to Create Template Configuration File: " + Path + "README.txt");
				return;
				}
			
			// create the VERSION.txt file
			if(!PackageInstaller.WriteFile((Path + "VERSION.txt"), VERSION))
				{
				Error.setGeneralError("Failed to Create Template Configuration File: " + Path + "VERSION.txt");
				return;
				}
			
			// create the image file
			if (ProcessImage != null && ProcessImage.length() > 0 )
				{
					
				// The images directory is built and the image file written only when the process
				// names an image. Path is replaced here and rebuilt for each later section, so
				// reusing the variable is harmless.
				Path = PackageInstaller.BuildCreatePath(PackageInstaller.ID_PTIMAGES_PACKAGES_DIR, true);
				if(Path == null)
						{
						Error.setGeneralError("Failed to Create Package Directory: " + PackageInstaller.BuildCreatePath(PackageInstaller.ID_PTIMAGES_PACKAGES_DIR, false));
						return;
						}
				if(!PackageInstaller.WriteFile((Path + ProcessImage), null))
					{
					Error.setGeneralError("Failed to Create ChangeRequest Image File: " + Path + ProcessImage);
					return;
					}
				}
			
			// Transfer validation web-type to packages directory
			if(!WebTypes.isEmpty())
				{
				// WebTypes maps each web type name used by the process to the type it is based on.
				// Every key ends up as a base.<key> control file in the package attribute controls
				// directory.
				String pkg_webtypes = PackageInstaller.BuildCreatePath(PackageInstaller.ID_ATTR_CONTROLS_PACKAGES_DIR, true);
				String tmpl_webtypes = PTUtility.getAttributeControlsDir();
				Enumeration e = WebTypes.keys();
				while(e.hasMoreElements())
					{
					String webtype = (String) e.nextElement();
					String target = (String) WebTypes.get(webtype);
					// A base.<key> file already present in the shared attribute controls directory
					// is a custom control and is copied as it is. Otherwise the file of the mapped
					// type is copied under the key's name, so key myPriority with value listbox
					// copies base.listbox to base.myPriority.
					File f = new File(tmpl_webtypes + "base." + webtype);
					if(!f.exists())
						{
						if(!PackageInstaller.copy(tmpl_webtypes + "base." + target, pkg_webtypes + "base." + webtype))
							{
							Error.setGeneralError("Failed to copy base WebType file: " + tmpl_webtypes + "base." + target);
							return;
							}
						}
					else
						{
						log.debug("Custom WebType already exists; Copying existing file");
						if(!PackageInstaller.copy(tmpl_webtypes + "base." + webtype, pkg_webtypes + "base." + webtype))
							{
							Error.setGeneralError("Failed to copy custom WebType file: " + tmpl_webtypes + "base." + webtype);
							return;
							}
						}
					}
				}
			
			// copy the XML file to the package
			Path = PackageInstaller.BuildCreatePath(PackageInstaller.ID_CRPROCESS_PACKAGES_DIR, true);
			if(Path == null)
				{
				Error.setGeneralError("Failed to Create Package Directory: " + PackageInstaller.BuildCreatePath(PackageInstaller.ID_CRPROCESS_PACKAGES_DIR, false));
				return;
				}
			// The source XML is copied from the CR process directory under its own file name. The
			// package therefore carries the exact definition it was generated from.
			if(!PackageInstaller.copy((PTUtility.getCRProcessDir() + XMLname), Path + XMLname))
				{
				Error.setGeneralError("Failed to Copy XML File: " + Path + XMLname);
				return;
				}
			
			// create and write to the config file
			Path = PackageInstaller.BuildCreatePath(PackageInstaller.ID_WSCONFIG_PACKAGES_DIR, true);
			if(Path == null)
				{
				Error.setGeneralError("Failed to Create Package Directory: " + PackageInstaller.BuildCreatePath(PackageInstaller.ID_WSCONFIG_PACKAGES_DIR, false));
				return;
				}
			// The configuration gathered in DataStruct during createLifeCycleHTML is serialised
			// into one string, one entry per line, with all fourteen options switched on.
			String dataString = DataStruct.CfgData2DelimitedString(PTUtility.Line_Separator,
																					 true, 
																					 true, 
																					 true, 
																					 true, 
																					 true, 
																					 true, 
																					 true, 
																					 true, 
																					 true, 
																					 true,
																					 true, 
																					 true, 
																					 true, 
																					 true);
			
			// prepend the role configuration to the config
			if(!(PostAdmin.length() <= 0))
				dataString = PostAdmin.toString() + dataString;
			// write the processimage file to the config as a CCM_ATTRIBUTE
			if(ProcessImage != null && ProcessImage.length() > 0)
				{
				// The image attribute is prepended after the role lines were prepended. The
				// written file therefore starts with this ChangeRequestProcessImage attribute,
				// then the role configuration, then the serialised data.
				StringBuilder newAttribute = new StringBuilder("");
				newAttribute.append("[CCM_ATTRIBUTE]");
				newAttribute.append("[NAME]");
				newAttribute.append("ChangeRequestProcessImage");
				newAttribute.append("[/NAME]");
				// write that aliastag
				newAttribute.append("[ALIAS]");
				// write the processimage
				newAttribute.append(ProcessImage);
				newAttribute.append("[/ALIAS]");
				newAttribute.append("[TYPE]");
				newAttribute.append("CCM_STRING");
				newAttribute.append("[/TYPE]");
				newAttribute.append("[/CCM_ATTRIBUTE]");
				newAttribute.append(PTUtility.Line_Separator);
				newAttribute.append(dataString);
				dataString = newAttribute.toString();
				}
			// The config file is named after the package, so package Triage writes Triage.cfg into
			// the package config directory. MergePackages reads a base package's file from the
			// same place under the same naming.
			if(!PackageInstaller.WriteFile((Path + Package + ".cfg"), dataString))
				{
				Error.setGeneralError("Failed to Create Template Configuration File: " + Path + Package + ".cfg");
				return;
				}
			
			//Write Templates
			Path = PackageInstaller.BuildCreatePath(PackageInstaller.ID_FORMS_PACKAGES_SUB_DIR, true);
			if(Path == null)
				{
				Error.setGeneralError("Failed to Create Package Directory: " + PackageInstaller.BuildCreatePath(PackageInstaller.ID_FORMS_PACKAGES_SUB_DIR, false));
				return;
				}
			// Templates keys are already output file names, such as preferences.html or
			// role-prefixed form names, so each value is written straight under the forms
			// directory. Hashtable enumeration order is not defined, so the write order is not
			// fixed either.
			Enumeration keys = Templates.keys();
			String Control= null;
			while(keys.hasMoreElements())
				{
				Control = (String) keys.nextElement();	
				if(!PackageInstaller.WriteFile((Path + Control), (String) Templates.get(Control)))
					{	
					Error.setGeneralError("Failed to Create Template File: " + Control);
					return;
					}
				}
			
			// write reports to the reports dir
			if (Reports.size() > 0)
				{
				// Report values are StringBuilder objects stored by createLifeCycleHTML from
				// CreateReport, hence the toString before writing. The reports directory is only
				// created when at least one report exists.
				keys = Reports.keys();
				Path = PackageInstaller.BuildCreatePath(PackageInstaller.ID_CSREPORTS_PACKAGES_DIR, true);
				if(Path == null)
						{
						Error.setGeneralError("Failed to Create Package Directory: " + PackageInstaller.BuildCreatePath(PackageInstaller.ID_CSREPORTS_PACKAGES_DIR, false));
						return;
						}
				while(keys.hasMoreElements())
					{
					Control = (String) keys.nextElement();	
					if(!PackageInstaller.WriteFile((Path + Control), (Reports.get(Control)).toString()))
						{	
						Error.setGeneralError("Failed to Create Report File: " + Control);
						return;
						}
					}
				}
			
			
			//Copy HTML Files
			if(Merge != null)
				{
					try
						{
						// Merging runs last, after every generated file is written. It copies the
						// base package's files into the new tree, and any exception from it
						// becomes a merge error naming the base package.
						MergePackages(Merge, Package);
						}
					catch(Exception Exc)
						{
						Error.setGeneralError("Failed to Merge with Package: " + Merge);
						return;
						}
				}
		}
	catch(Exception E)
		{
		// Unexpected exceptions are turned into a general error with their message instead of
		// propagating. createLifeCycleHTML checks Error right after this call.
		Error.setGeneralError("Failed to Create Transition Package: " + E.getMessage());
		return;
		}
		
}

/**
 * Copies a base template package into the new package. Every subdirectory is recreated first, then
 * every file is copied except the base package's .cfg file, whose lines createLifeCycleHTML has
 * already parsed into the new configuration.
 */
private void MergePackages(String BasePackage, String NewPackage) throws Exception 
{
	//Setup Paths
	String BasePath = PackageInstaller.getBaseTemplateDir() + BasePackage;
	
	//Create New Direcotry Structure
	Vector Dirs = GetRMergeDirs(BasePath);
	// Directories must exist before files are copied into them, so the mkdir pass comes first and
	// covers every depth returned by GetRMergeDirs.
	int Loop = 0, Total = Dirs.size();
	for(Loop = 0; Loop < Total; Loop++)
		{
			PackageInstaller.MkDir(GetMergeDirName(BasePackage, NewPackage,(String) Dirs.elementAt(Loop)));
		}
	
	// The base root is added only after the mkdir loop. Its top-level files are then collected
	// too, while only its subdirectories were created under the new name.
	Dirs.add(BasePath);
	
	//Write New Files
	Vector Files = GetRMergeFiles(Dirs);
	Total =  Files.size();
	String Target;
	for(Loop = 0; Loop < Total; Loop++)
		{	
			Target = (String) Files.elementAt(Loop);
			// The exclusion is a substring test on the full path. For base package std, any file
			// whose path contains std.cfg is skipped, in whatever subdirectory it sits.
			if(Target.indexOf(BasePackage + ".cfg") < 0) //Exclude Config
				{
					Target = GetMergeDirName(BasePackage, NewPackage, Target);
					PackageInstaller.copy(((String) Files.elementAt(Loop)), Target);
				}
		}	
}

/**
 * Re-roots a path from the base template tree into the new package. The prefix made of the base
 * template dir plus BasePackage is cut off by length, and the rest is appended to the packages dir
 * plus NewPackage. With template dir /t/, BasePackage std and /t/std/forms/a.html, the remainder
 * /forms/a.html gives the packages dir, then newPkg, then /forms/a.html. Because the cut is by
 * length only, BaseName must start with that prefix.
 */
private String GetMergeDirName(String BasePackage, String NewPackage, String BaseName)
{
	String NewName = PackageInstaller.getBasePackageDir();
	
	String Target = BaseName.substring(PackageInstaller.getBaseTemplateDir().length() + BasePackage.length());
	
	NewName = NewName + NewPackage + Target;
	
	return(NewName);
}

/**
 * Returns every directory below Root. Total is fixed before the loop, so only Root's immediate
 * children are recursed into; the descendants each recursion appends are not visited again, which
 * lists each directory once. For Root holding a and b, with c inside a, the result is a, b, c.
 */
private Vector GetRMergeDirs(String Root)
{
	Vector Dirs = GetMergeDirs(Root);
	
	if(Dirs.size() > 0)
		{
			int Loop = 0, Total = Dirs.size();
			for(Loop = 0; Loop < Total; Loop++)
				{
					Dirs = MergeVectors(Dirs, GetRMergeDirs((String) Dirs.elementAt(Loop)));
				}
		}
	
	return(Dirs);
}

/**
 * Collects the plain files directly inside each listed directory. No recursion is needed because
 * Dirs already holds every subdirectory plus the root.
 */
private Vector GetRMergeFiles(Vector Dirs)
{
	 Vector Files = new Vector();

	 int Loop = 0, Total = Dirs.size();
	 for(Loop = 0; Loop < Total; Loop++)
		 {
		 	Files = MergeVectors(Files, GetMergeFiles((String) Dirs.elementAt(Loop)));
		 }
	 
	 return(Files);
}

/**
 * Appends Add onto Base in place and returns Base itself, so callers that reassign the result keep
 * the same vector.
 */
private Vector MergeVectors(Vector Base, Vector Add)
{
	int Loop = 0, Total = Add.size();
	
	for(Loop = 0; Loop < Total; Loop++)
		{
		 	Base.add(Add.elementAt(Loop));
		}
	
	return(Base);
}

/**
 * Lists the regular files directly inside Directory as full paths joined with the platform file
 * separator, leaving subdirectories out. An exception while listing is logged at info level and
 * gives an empty vector; an exception on one entry is logged and that entry skipped.
 */
private Vector GetMergeFiles(String Directory)
{
	Vector Results = new Vector();
	
	String[] FileList;
	
	try
		{
			FileList = (new File(Directory)).list();	
		}
	catch(Exception E)
		{
			log.info(("Merge directory not found: " + Directory));
			return(Results);
		}
	
	int Loop = 0;
	String Name;
	for(Loop = 0; Loop < FileList.length; Loop++)
		{
		try
			{
				Name = Directory + PTUtility.File_Separator + FileList[Loop];
				if((new File(Name)).isFile())
					Results.addElement(Name);
			}
		catch(Exception E)
			{
				log.info(("Merge directory read error: " + Directory));
			}
		}
	
	return(Results);
}

/**
 * Same listing as GetMergeFiles, but it keeps only directories, which GetRMergeDirs recurses into.
 */
private Vector GetMergeDirs(String Directory)
{
	Vector Results = new Vector();
	
	String[] FileList;
	
	try
		{
			FileList = (new File(Directory)).list();	
		}
	catch(Exception E)
		{
			log.info(("Merge directory not found: " + Directory));
			return(Results);
		}
	
	int Loop = 0;
	String Name;
	for(Loop = 0; Loop < FileList.length; Loop++)
		{
		try
			{
				Name = Directory + PTUtility.File_Separator + FileList[Loop];
				if((new File(Name)).isDirectory())
					Results.addElement(Name);
			}
		catch(Exception E)
			{
				log.info(("Merge directory read error: " + Directory));
			}
		}
	
	return(Results);
}


//Determines the base template and attributes per row for a transition form
private String[] GetTransitionFormTemplate(CrProcessMgr Mgr, Document XMLData, Node LifeCycle, Node State)
{
	//Determine Form Type and Set Field Structure
	String Stage = Mgr.getNodeAttribute(State, "FROM_STATE", "TRANSITION");
	// The transition's FROM_STATE picks the base form type: START_HERE uses BASE_SUBMIT, COPY uses
	// BASE_COPY and every other state uses BASE_TRANSITION. Each type is looked up on the
	// lifecycle first and then on the process defaults.
	if(Stage.compareTo("START_HERE") == 0) //Start Here
		return(getBaseTemplateByType("BASE_SUBMIT", LifeCycle, XMLData));
	else if(Stage.compareTo("COPY") == 0) //Copy Previous
		return(getBaseTemplateByType("BASE_COPY", LifeCycle, XMLData));
	else //All other states
		return(getBaseTemplateByType("BASE_TRANSITION", LifeCycle, XMLData));
}

/**
 * Returns the template path and the attributes per row. An empty path means the lifecycle has no
 * usable entry, so the CR_PROCESS node is searched for the same type. A lifecycle entry with no
 * NAME counts as missing too, and its ATTRIBUTES_PER_ROW is then replaced by the process value.
 */
private String[] getBaseTemplateByType(String Type, Node Core, Document XMLData)
{
	String[] Results = getBaseTemplateData(Type, Core, null);
	if(Results[0].length() > 0) //Result Found
		return(Results);
	
	//Retrieve Process Defaults
	return(getBaseTemplateData(Type, XmlMgrBase.GetFirstObjectNodeByName(XMLData.getFirstChild(), "CR_PROCESS", "SKIP"), null));
}

/**
 * Lifecycle-level show form for state dialogs, falling back to the process default.
 */
private String[] GetModifyFormTemplate(Document XMLData, Node LifeCycle)
{
		return(getBaseTemplateByType("BASE_SHOW", LifeCycle, XMLData));
}

/**
 * Process-level show form only. It serves the DefaultCRShow form, which is built before any
 * lifecycle is handled.
 */
private String[] GetModifyFormTemplate(Document XMLData)
{
		//Retrieve Process Defaults
		return(getBaseTemplateData("BASE_SHOW", XmlMgrBase.GetFirstObjectNodeByName(XMLData.getFirstChild(), "CR_PROCESS", "SKIP"), null));
}

/**
 * Looks up the Type element under Core and returns two entries. Index 0 is the base templates dir
 * plus the NAME value, or empty with no NAME; index 1 is ATTRIBUTES_PER_ROW. A non-null
 * ReportQueryAttrPerRow fills index 1 without reading that element, but only when the Type element
 * exists. With no Type element both entries are empty strings, so callers can test the length of
 * index 0 without a null check.
 */
private String[] getBaseTemplateData(String Type, Node Core, String ReportQueryAttrPerRow)
{	//Determine Template to Use
	Node BaseTemplateXML = XmlMgrBase.GetFirstObjectNodeByName(Core, Type, "CR_PROCESS");
	
	if(BaseTemplateXML == null)
		{
		String[] Results = {"", ""};
		return(Results);
		}
	else
		{
		String[] Results = {"", (ReportQueryAttrPerRow != null ? ReportQueryAttrPerRow : "")};
		
		Node TemplateName = XmlMgrBase.GetFirstAttributeNodeByName(BaseTemplateXML.getFirstChild(), "NAME", "CR_PROCESS");
		if(TemplateName != null)
			Results[0] = PTUtility.getBaseTemplatesDir() + XmlMgrBase.GetAttributeNodeValue(TemplateName);
		
		if(ReportQueryAttrPerRow == null)
			{
				Node AttributesPerRow = XmlMgrBase.GetFirstObjectNodeByName(BaseTemplateXML.getFirstChild(), "ATTRIBUTES_PER_ROW", "CR_PROCESS");
				if(AttributesPerRow != null)
					Results[1] = XmlMgrBase.GetAttributeNodeValue(AttributesPerRow);
			}
		
		return(Results);
		}
}

//Retrieves the Web Forms Type
private String GetTransitionFormType(CrProcessMgr Mgr, Node State) throws Exception
{
	try
		{
		// Same FROM_STATE test as GetTransitionFormTemplate. START_HERE and COPY both give
		// problem_submit_form, which createLifeCycleHTML treats as a submit form; anything else
		// gives problem_attr_show_form.
		String Stage = Mgr.getNodeAttribute(State, "FROM_STATE", "TRANSITION");
		if(Stage.compareTo("START_HERE") == 0) //Start Here
			return("problem_submit_form");
		else if(Stage.compareTo("COPY") == 0) //Copy Previous
			return("problem_submit_form");
		else //All other states
			return("problem_attr_show_form");
		}
	catch(Exception E)
		{throw E;}
}

// Process Required, Read/Only, and Optional Attributes
private String getAttrs(CrProcessMgr Mgr, Document XMLData, Node LifeCycle, Node State, boolean Define, boolean NeedCrStatus, String Role)
{
	// Builds the delimited attribute list for one state or transition and one role. Any exception
	// is logged and yields an empty string, which callers treat as no role-specific form.
	try
	{		
	Node[] ReqAttrs, OptAttrs, ROAttrs;
	// For a state, the three attribute sets fall back as a whole. Lifecycle sets are used only
	// when the state defines none of the three kinds, and process sets only when the lifecycle
	// also defines none. A state with only optional attributes therefore never inherits required
	// ones from its lifecycle.
	if(Define) //State Definition
		{
			ReqAttrs = Mgr.getStateReqAttributes(State, Role);
			OptAttrs = Mgr.getStateOptAttributes(State, Role);
			ROAttrs = Mgr.getStateROAttributes(State, Role);
			if(((ReqAttrs == null || ReqAttrs.length == 0) && (OptAttrs == null || OptAttrs.length == 0) && (ROAttrs == null || ROAttrs.length == 0)))
				{//State does not have attributes defined check the lifecycle
					ReqAttrs = Mgr.getLifecycleReqAttributes(LifeCycle, Role);
					OptAttrs = Mgr.getLifecycleOptAttributes(LifeCycle, Role);
					ROAttrs = Mgr.getLifecycleROAttributes(LifeCycle, Role);
				}
			if(((ReqAttrs == null || ReqAttrs.length == 0) && (OptAttrs == null || OptAttrs.length == 0) && (ROAttrs == null || ROAttrs.length == 0)))
				{//LifeCycle does not have attributes defined check the CRProcess
					ReqAttrs = Mgr.getCRProcessReqAttributes(XMLData, Role);
					OptAttrs = Mgr.getCRProcessOptAttributes(XMLData, Role);
					ROAttrs = Mgr.getCRProcessROAttributes(XMLData, Role);
				}
		}
	else //Transition Definition
		{
			// Transitions have no fallback; a transition that defines nothing for this role gives
			// an empty list.
			ReqAttrs = Mgr.getTransitionReqAttributes(State, Role);
			OptAttrs = Mgr.getTransitionOptAttributes(State, Role);
			ROAttrs = Mgr.getTransitionROAttributes(State, Role);
		}
	
	// Null or empty arrays become zero-length arrays so the three loops below need no null checks.
	if(ReqAttrs == null || ReqAttrs.length == 0)
		ReqAttrs = new Node[0];
	
	if(OptAttrs == null || OptAttrs.length == 0)
		OptAttrs = new Node[0];
	
	if(ROAttrs == null || ROAttrs.length == 0)
		ROAttrs = new Node[0];
	
	StringBuilder Attributes = new StringBuilder();
	int Loop, Total;
	// Order is required, then read-only, then optional, and the delimiter goes before every entry
	// but the first. With required owner, read-only severity and optional notes, the result is
	// owner, severity and notes joined by the system delimiter.
	for(Loop = 0, Total = ReqAttrs.length; Loop < Total; Loop++)
		{
			if(Attributes.length() > 0)
				Attributes.append(PTUtility.getSystemData().GetDelimiter());
			Attributes.append(Mgr.getNodeAttribute(ReqAttrs[Loop], "NAME", "ATTRIBUTE"));
		}
	
	for(Loop = 0, Total = ROAttrs.length; Loop < Total; Loop++)
		{
			if(Attributes.length() > 0)
				Attributes.append(PTUtility.getSystemData().GetDelimiter());
			Attributes.append(Mgr.getNodeAttribute(ROAttrs[Loop], "NAME", "ATTRIBUTE"));
		}
	
	for(Loop = 0, Total = OptAttrs.length; Loop < Total; Loop++)
		{
			if(Attributes.length() > 0)
				Attributes.append(PTUtility.getSystemData().GetDelimiter());
			Attributes.append(Mgr.getNodeAttribute(OptAttrs[Loop], "NAME", "ATTRIBUTE"));
		}
	
	//See if crstatus needs to be added in and the add is allowed
	if(NeedCrStatus && ((PTUtility.getSystemData().GetDelimiter() + Attributes.toString() + PTUtility.getSystemData().GetDelimiter())
							.indexOf(PTUtility.getSystemData().GetDelimiter() + "crstatus" + PTUtility.getSystemData().GetDelimiter()) < 0))
		{//Add to the end
			// crstatus is added at the end only when NeedCrStatus is set and it was not found as
			// a whole entry in the list.
			if(Attributes.length() > 0)
				Attributes.append(PTUtility.getSystemData().GetDelimiter());
			// With a comma as delimiter, owner,crstatus2 is wrapped to ,owner,crstatus2, and has
			// no ,crstatus, inside, so the result becomes owner,crstatus2,crstatus. An empty list
			// becomes just crstatus.
			Attributes.append("crstatus");
		}
	
	return(Attributes.toString());
	}
	catch(Exception E)
	{
		log.info("CrProcessTemplates: getAttrs(): " + E.getMessage());
		return("");
	}
}

/**
 * Process-level variant with no state or lifecycle lookup. It keeps the same required, read-only,
 * optional order but never adds crstatus. It is called once with the all-roles marker string for
 * the default show form and once per role for that role's copy.
 */
private String getAttrs(CrProcessMgr Mgr, Document XMLData, String Role)
{//Uses only the top level (Package Level) attributes
	
	try{
		//Assign All Attributes
		Node[] ReqAttrs, OptAttrs, ROAttrs;
		
		ReqAttrs = Mgr.getCRProcessReqAttributes(XMLData, Role);
		OptAttrs = Mgr.getCRProcessOptAttributes(XMLData, Role);
		ROAttrs = Mgr.getCRProcessROAttributes(XMLData, Role);
		
		if(ReqAttrs == null || ReqAttrs.length == 0)
			ReqAttrs = new Node[0];
		
		if(OptAttrs == null || OptAttrs.length == 0)
			OptAttrs = new Node[0];
		
		if(ROAttrs == null || ROAttrs.length == 0)
			ROAttrs = new Node[0];
		
		StringBuilder Attributes = new StringBuilder();
		int Loop, Total;
		for(Loop = 0, Total = ReqAttrs.length; Loop < Total; Loop++)
			{
				if(Attributes.length() > 0)
					Attributes.append(PTUtility.getSystemData().GetDelimiter());
				Attributes.append(Mgr.getNodeAttribute(ReqAttrs[Loop], "NAME", "ATTRIBUTE"));
			}
		
		for(Loop = 0, Total = ROAttrs.length; Loop < Total; Loop++)
			{
				if(Attributes.length() > 0)
					Attributes.append(PTUtility.getSystemData().GetDelimiter());
				Attributes.append(Mgr.getNodeAttribute(ROAttrs[Loop], "NAME", "ATTRIBUTE"));
			}
		
		for(Loop = 0, Total = OptAttrs.length; Loop < Total; Loop++)
			{
				if(Attributes.length() > 0)
					Attributes.append(PTUtility.getSystemData().GetDelimiter());
				Attributes.append(Mgr.getNodeAttribute(OptAttrs[Loop], "NAME", "ATTRIBUTE"));
			}
		
		return(Attributes.toString());
	}
	catch(Exception E)
		{
			log.info("CrProcessTemplates: getAttrs(): " + E.getMessage());
			return("");
		}
}

/**
 * Normalises a pipe-separated list of NAME:POSITION:FLAG entries so CreateReport can read exactly
 * three colon fields from each. A POSITION that is not an integer becomes -1, and a FLAG other
 * than true or false, ignoring case, becomes false. Severity:abc:yes|Owner:2:TRUE becomes
 * Severity:-1:false|Owner:2:TRUE, and a bare Name becomes Name:-1:false.
 */
private String sortAndVerify( String SortString)
{
	//parse the string into pipe deliminated values
	int count =0, pipeIndex=0;
	// The first tokenizer pass only counts entries so the array can be sized. StringTokenizer
	// skips empty tokens, so a||b counts as two entries.
	StringTokenizer toker2 = new StringTokenizer(SortString,"|");
	while(toker2.hasMoreTokens())
		{
		count++;
		toker2.nextToken();
		}
	String[] Strings = new String[count];
	StringTokenizer toker = new StringTokenizer(SortString, "|");
	while(toker.hasMoreTokens())
	{
		Strings[pipeIndex] = toker.nextToken();
		pipeIndex++;
	}
	
	
	
	//now each of the strings in the array has the format NAME:POSITION:FLAG.
	//verify that the position is a number and the flag is true or false
	
	String Results = "";
	int Loop = 0;
	while(Loop < Strings.length)
		{
		int index=0; 
		int length=3;
		int searchStart=0;
		String[] token = new String[length];
		// Each of the three fields ends at the next colon or at the end of the string. Once the
		// end is reached, searchStart stays there, so later fields become empty instead of
		// failing. Anything after a third colon is dropped, so a:1:true:x keeps a:1:true.
		for(index=0; index<length; index++)
			{
				int colonIndex = Strings[Loop].indexOf(":",searchStart);
				if(colonIndex == -1) colonIndex = Strings[Loop].length();
				token[index] = Strings[Loop].substring(searchStart,colonIndex);
				if(colonIndex >= Strings[Loop].length())
					searchStart=colonIndex;
				else
					searchStart=colonIndex+1;
			}// at the end of these nested loops the string is parsed into its
		
			//name, position, and type
			boolean positionValid = true;
			try{
				// Only whether parsing succeeds matters here. A negative number such as -3 passes
				// unchanged, while a value beyond int range, such as 99999999999, fails and
				// becomes -1.
				int num =Integer.parseInt(token[1]);
			}
			catch(Exception ex)
			{
				positionValid = false;
			}
			if(!positionValid)
			token[1] = "-1";//Default to the bottom of the list
			// The flag test ignores case but keeps the original text, so TRUE stays TRUE and only
			// unrecognised values are rewritten.
			if(token[2].toLowerCase().compareTo("true")!=0 &&
			   token[2].toLowerCase().compareTo("false")!=0)
			token[2] = "false";
			Strings[Loop] ="";
			for(index =0; index<token.length; index++)
			{
				Strings[Loop] = Strings[Loop] + token[index];
				if(index != token.length-1)
				{
					Strings[Loop] = Strings[Loop] + ":";
				}
			}
			
			// Entries are rejoined with pipes and no trailing pipe; an input with no entries
			// returns an empty string.
			Results = Results + Strings[Loop];
			if(Loop != Strings.length-1)
			{
				Results = Results + "|";
			}
			
		Loop++;
		}	
	return(Results);
}

/**
 * Builds one report definition as XML text and returns it in a one-entry table keyed by its file
 * name, or null if building fails. The key is the given file name up to its first dot, plus
 * queryNum, plus .auto_xml, so complete.xml with queryNum 0 gives complete0.auto_xml. A name with
 * no dot, or one starting with a dot, keeps the whole name before the number.
 */
private Hashtable CreateReport( String XMLReportfileName, 
									String  reportJavaName,
									String  ReportDesc,
									String  ReportAttrNamesPipeDel,
									String  ReportAttrSortOrder,
									int queryNum,
									String LifeCycleName)
{
	try{
		Hashtable htReportResults = new Hashtable();
		String reportXMLName = null;
		int extIndex = XMLReportfileName.indexOf(".");
		if(extIndex>0)
		{
		String firstPart = XMLReportfileName.substring(0,extIndex);
		reportXMLName = firstPart+Integer.toString(queryNum)+".auto_xml";
		}
		else
		reportXMLName = XMLReportfileName+Integer.toString(queryNum)+".auto_xml";
		
		String attributeNames = ReportAttrNamesPipeDel;
		StringTokenizer toker = new StringTokenizer(attributeNames, "|");
		boolean sortingDesc = false;
		String sortlist=ReportAttrSortOrder;
		// Any non-empty sort list turns on matching. With no sort list, every attribute gets the
		// same unsorted SORTING block with position -1.
		if (sortlist != null && sortlist.length()>0 ) sortingDesc = true;
		StringBuilder pReport = new StringBuilder("");
		//make the xml data
		pReport.append(XmlMgrBase.GetXMLVersion() + PTUtility.Line_Separator);
		pReport.append("<CS_REPORT>" + PTUtility.Line_Separator);
		pReport.append(" <MAIN_REPORT>" + PTUtility.Line_Separator);
		// Name and description are inserted as given, without XML escaping, so they must already
		// be valid element text.
		pReport.append("  <NAME>" + reportJavaName + "</NAME>" + PTUtility.Line_Separator);
		pReport.append("  <DESCRIPTION>" + ReportDesc + "</DESCRIPTION>" + PTUtility.Line_Separator);
		pReport.append("  <TYPE>CHANGE_REQUEST</TYPE>" + PTUtility.Line_Separator);
		// The LIFECYCLE element is written only for a lifecycle-specific report; the complete
		// report passes null and leaves it out.
		if(LifeCycleName != null)
		pReport.append("  <LIFECYCLE>" + LifeCycleName+ "</LIFECYCLE>" + PTUtility.Line_Separator);
		pReport.append("  <ITEMS_PER_PAGE>25</ITEMS_PER_PAGE>" + PTUtility.Line_Separator);
		pReport.append("  <PAGE>false</PAGE>" + PTUtility.Line_Separator);
		pReport.append("  <RELOAD>true</RELOAD>" + PTUtility.Line_Separator); 
		pReport.append("  <QUERY_LIMIT>100</QUERY_LIMIT>" + PTUtility.Line_Separator);
		pReport.append("  <STRING_LIMIT>3000</STRING_LIMIT>" + PTUtility.Line_Separator);
		pReport.append("  <QUERY_STRING>cvtype='problem'</QUERY_STRING>" + PTUtility.Line_Separator);
		pReport.append("  <MAIN_ATTRIBUTES>" + PTUtility.Line_Separator);
			
			while(toker.hasMoreTokens())
				{
					// Each entry is split into its three fields in order: name, display position,
					// span. An entry with fewer fields throws, and the outer catch turns that into
					// a null result. sortAndVerify output always has three fields.
					StringTokenizer toker2 = new StringTokenizer(toker.nextToken(), ":");
					String attr = toker2.nextToken();
					String position = toker2.nextToken();
					String span = toker2.nextToken();
					pReport.append("   <ATTRIBUTES>" + PTUtility.Line_Separator);
					pReport.append("    <NAME>" + attr + "</NAME>" + PTUtility.Line_Separator);
					pReport.append("    <SPAN>" + span + "</SPAN>" + PTUtility.Line_Separator);
					pReport.append("    <DISPLAY_POSITION>" + position + "</DISPLAY_POSITION>" + PTUtility.Line_Separator);
					if (sortingDesc)
					{
							int sortLoop = 0;
							boolean attrInSortList = false;
							StringTokenizer toker3 = new StringTokenizer(sortlist, "|");
							// SORT_POSITION is the 1-based place of the attribute's entry in the
							// sort list, found by a scan that stops at the first match. With
							// Owner:STRING:asc|Severity:NUMBER:desc, Severity gets position 2,
							// type NUMBER and mode desc.
							while(toker3.hasMoreTokens() && !attrInSortList)
								{
								sortLoop ++;
								StringTokenizer toker4 = new StringTokenizer(toker3.nextToken(), ":");
								String sortAttrName =  toker4.nextToken() ;
								String sortType = toker4.nextToken();
								String sortDir = toker4.nextToken();
								if(sortAttrName.equals(attr))
								{
									attrInSortList = true;
									pReport.append("    <SORTING>" + PTUtility.Line_Separator);
									pReport.append("     <SORT_POSITION>" + Integer.toString(sortLoop)+ "</SORT_POSITION>" + PTUtility.Line_Separator);
									pReport.append("     <SORT_TYPE>" + sortType+ "</SORT_TYPE>" + PTUtility.Line_Separator);
									pReport.append("     <SORT_MODE>" + sortDir + "</SORT_MODE>" + PTUtility.Line_Separator);
									pReport.append("    </SORTING>" + PTUtility.Line_Separator);
								}
							}
							// Attributes missing from a non-empty sort list get the same unsorted
							// block as when no sorting is requested.
							if (!attrInSortList)
								{
									pReport.append("    <SORTING>" + PTUtility.Line_Separator);
									pReport.append("     <SORT_POSITION>-1</SORT_POSITION>" + PTUtility.Line_Separator);
									pReport.append("     <SORT_TYPE></SORT_TYPE>" + PTUtility.Line_Separator);
									pReport.append("     <SORT_MODE></SORT_MODE>" + PTUtility.Line_Separator);
									pReport.append("    </SORTING>" + PTUtility.Line_Separator);
								}
					}
					else
					{
						pReport.append("    <SORTING>" + PTUtility.Line_Separator);
						pReport.append("     <SORT_POSITION>-1</SORT_POSITION>" + PTUtility.Line_Separator);
						pReport.append("     <SORT_TYPE></SORT_TYPE>" + PTUtility.Line_Separator);
						pReport.append("     <SORT_MODE></SORT_MODE>" + PTUtility.Line_Separator);
						pReport.append("    </SORTING>" + PTUtility.Line_Separator);
					}
					pReport.append("   </ATTRIBUTES>" + PTUtility.Line_Separator);
				}
			pReport.append("  </MAIN_ATTRIBUTES>" + PTUtility.Line_Separator);
			pReport.append("  <USE_HEADER>true</USE_HEADER>" + PTUtility.Line_Separator);
			pReport.append("  <HEADER_TEMPLATE>" + PTUtility.Line_Separator);
			pReport.append("   <USE_TITLE>false</USE_TITLE>" + PTUtility.Line_Separator);
			pReport.append("   <USE_COUNT>false</USE_COUNT>" + PTUtility.Line_Separator);
			pReport.append("   <USE_DATE>false</USE_DATE>" + PTUtility.Line_Separator);
			pReport.append("   <USE_REPORT_NAME>false</USE_REPORT_NAME>" + PTUtility.Line_Separator);
			pReport.append("   <USE_QUERY_NAME>false</USE_QUERY_NAME>" + PTUtility.Line_Separator);
			pReport.append("   <USE_QUERY_STRING>false</USE_QUERY_STRING>" + PTUtility.Line_Separator);
			pReport.append("   <METRIC_OPERATIONS>" + PTUtility.Line_Separator);
			pReport.append("   </METRIC_OPERATIONS>" + PTUtility.Line_Separator);
			pReport.append("  </HEADER_TEMPLATE>" + PTUtility.Line_Separator);
			pReport.append("  <USE_ATTR>true</USE_ATTR>" + PTUtility.Line_Separator);
			pReport.append("  <ATTR_TEMPLATE>" + PTUtility.Line_Separator);
			pReport.append("   <COLUMN_COUNT>2</COLUMN_COUNT>" + PTUtility.Line_Separator);
			pReport.append("   <ADDITIONAL_SUB_REPORTS>" + PTUtility.Line_Separator);
			pReport.append("   </ADDITIONAL_SUB_REPORTS>" + PTUtility.Line_Separator);
			pReport.append("   <USE_BORDER>true</USE_BORDER>" + PTUtility.Line_Separator);
			pReport.append("   <USE_BULK_OP>false</USE_BULK_OP>" + PTUtility.Line_Separator);
			pReport.append("   <METRIC_OPERATIONS>" + PTUtility.Line_Separator);
			pReport.append("   </METRIC_OPERATIONS>" + PTUtility.Line_Separator);
			pReport.append("  </ATTR_TEMPLATE>" + PTUtility.Line_Separator);
			pReport.append("  <USE_FOOTER>true</USE_FOOTER>" + PTUtility.Line_Separator);
			pReport.append("  <FOOTER_TEMPLATE>" + PTUtility.Line_Separator);
			pReport.append("   <USE_TITLE>false</USE_TITLE>" + PTUtility.Line_Separator);
			pReport.append("   <USE_COUNT>false</USE_COUNT>" + PTUtility.Line_Separator);
			pReport.append("   <USE_DATE>false</USE_DATE>" + PTUtility.Line_Separator);
			pReport.append("   <USE_REPORT_NAME>false</USE_REPORT_NAME>" + PTUtility.Line_Separator);
			pReport.append("   <USE_QUERY_NAME>false</USE_QUERY_NAME>" + PTUtility.Line_Separator);
			pReport.append("   <USE_QUERY_STRING>false</USE_QUERY_STRING>" + PTUtility.Line_Separator);
			pReport.append("   <METRIC_OPERATIONS>" + PTUtility.Line_Separator);
			pReport.append("   </METRIC_OPERATIONS>" + PTUtility.Line_Separator);
			pReport.append("  </FOOTER_TEMPLATE>" + PTUtility.Line_Separator);
			pReport.append("  <USE_IMAGE>false</USE_IMAGE>" + PTUtility.Line_Separator);
			pReport.append("  <IMAGE_TEMPLATE>" + PTUtility.Line_Separator);
			pReport.append("  </IMAGE_TEMPLATE>" + PTUtility.Line_Separator);
			pReport.append("  <GROUPING_ATTRIBUTE></GROUPING_ATTRIBUTE>" + PTUtility.Line_Separator);
			pReport.append("  <GROUPING_TEMPLATE>" + PTUtility.Line_Separator);
			pReport.append("   <USE_COUNT>false</USE_COUNT>" + PTUtility.Line_Separator);
			pReport.append("   <USE_VALUE>false</USE_VALUE>" + PTUtility.Line_Separator);
			pReport.append("   <CHARTS>" + PTUtility.Line_Separator);
			pReport.append("   </CHARTS>" + PTUtility.Line_Separator);
			pReport.append("   <METRIC_OPERATIONS>" + PTUtility.Line_Separator);
			pReport.append("   </METRIC_OPERATIONS>" + PTUtility.Line_Separator);
			pReport.append("  </GROUPING_TEMPLATE>" + PTUtility.Line_Separator);
			pReport.append("  <SUB_REPORTS>" + PTUtility.Line_Separator);
			pReport.append("  </SUB_REPORTS>" + PTUtility.Line_Separator);
			pReport.append(" </MAIN_REPORT>" + PTUtility.Line_Separator);
			pReport.append("</CS_REPORT>" + PTUtility.Line_Separator);
			
			// The StringBuilder itself is stored, not its text; CreatePackage calls toString when
			// it writes the report.
			htReportResults.put(reportXMLName, pReport);
			
	return htReportResults;
	}
	catch(Exception E)
	{
		log.info("CreateReport: Failed to Build Report Entry: " + E.getMessage());
		return(null);
	}
}

//Compares the attribute with the dependency list and establishes if they are consistent
private boolean hasSameDependencies(ConfigFile DataStruct, String Name, String Dependency)
{
	// Tells whether the listbox entry already in DataStruct, for example one parsed from a merged
	// package config, has the dependencies listed in Dependency. A missing listbox gives false,
	// and an empty Dependency matches only an entry with no dependencies. Otherwise the counts
	// must be equal and each listed name must be found in the entry.
	try{
		ConfigEntry Entry = DataStruct.GetListBoxEntry(Name);
		if(Entry == null) //Listbox not defined
			return(false);
		
		if(Dependency == null || Dependency.length() == 0) //Define no dependencies
			{
				if(Entry.SizeDepAttr() <= 0) //By default it has no dependencies
					return(true);
				else
					return(false);
			}
		
		Vector Dependencies = PTUtility.parseValues(Dependency, PTUtility.getSystemData().GetDelimiter());
		
		// Comparing counts first avoids the name lookups when the lists clearly differ; a parse
		// failure is logged and also gives false.
		if(Entry.SizeDepAttr() != Dependencies.size()) //Quick compare
			return(false);
		
		//Long compare
		int Loop, Total = Dependencies.size();
		for(Loop = 0; Loop < Total; Loop++)
			{
				if(Entry.GetDepAttrbyString((String) Dependencies.elementAt(Loop)) == -1) //Not found by default
					{
						return(false);
					}
			}
		
		return(true);
	}
	catch(Exception E)
	{
		log.info("hasSameDependencies: Failed to Validate Attribute Entry: " + E.getMessage());
		return(false);
	}
}

//Replaces the attributes dependencies with the new supplied list (used as a reset option)
private boolean CreateNewDependencies(ConfigFile DataStruct, String Name, String Dependency)
{
	// Resets the listbox entry's dependent attributes to the parsed Dependency list, or just
	// clears them when Dependency is empty. It returns false without changes when the listbox is
	// not defined, and createLifeCycleHTML then appends a warning.
	try{
		ConfigEntry Entry = DataStruct.GetListBoxEntry(Name);
		if(Entry == null) //Listbox not defined unable to add
			return(false);
		
		if(Dependency == null || Dependency.length() == 0) //No dependencies
			Entry.ClearDepAttr();
		else
			{
				Vector Dependencies = PTUtility.parseValues(Dependency, PTUtility.getSystemData().GetDelimiter());
				Entry.ClearDepAttr();
				Entry.SetDepAttr(Dependencies);
			}
		
		return(true);
	}
	catch(Exception E)
	{
		log.error("CreateNewDependencies: Failed to Validate Attribute Dependency Entries: " + E.getMessage());
		return(false);
	}
}

// Adds the custom queries for a life cycle
private void addLFCCustomQueries(	ConfigFile Config,
														String List,	
														String DefaultLifeCycle,
														String DataListBox,
														String ListBoxName)
{//This should always be called from within the lifecycle loop
	
	// Adds two configuration entries. The first is a CCM_LIST in section CCM_QUERY whose name
	// carries the lifecycle suffix, such as CRQueryPreDefined_Defect, with List as its values and
	// APPEND set to true. The second is a CCM_DATALISTBOX named DataListBox that points at the
	// plain ListBoxName. A null lifecycle puts the list under the plain name.
	if(DataListBox == null || ListBoxName == null) //Nothing defined can't do anything.
		return;

   // create the entry for the list of values
   StringBuilder newList = new StringBuilder("");
   newList.append("[CCM_LIST]");
   newList.append("[NAME]");
	if(DefaultLifeCycle != null)
		{//Life Cycle Specific values
   		newList.append(ListBoxName + "_" + DefaultLifeCycle);
		}
	else
	   {//General Value
	   newList.append(ListBoxName);
		}
   newList.append("[/NAME]");
   newList.append("[SECTION]");
   newList.append("CCM_QUERY");
   newList.append("[/SECTION]");
   newList.append("[VALUES]");
   // write the data
   newList.append(List);
	newList.append("[/VALUES]");
	newList.append("[APPEND]");
	newList.append("true");
	newList.append("[/APPEND]");
   newList.append("[/CCM_LIST]");
   // add the entry to the config
   Config.AddConfiguration(newList.toString(), "");
    
    // create the new datalistbox
    StringBuilder newDataListBox = new StringBuilder("");
    newDataListBox.append("[CCM_DATALISTBOX]");
    newDataListBox.append("[NAME]");
	newDataListBox.append(DataListBox);
    newDataListBox.append("[/NAME]");
    newDataListBox.append("[LIST]");
    // write the name of the list it points at
    newDataListBox.append(ListBoxName);
    newDataListBox.append("[/LIST]");
    newDataListBox.append("[/CCM_DATALISTBOX]");
    // Each call adds the data listbox entry again, so calling this once per lifecycle hands the
    // same entry to AddConfiguration repeatedly.
    Config.AddConfiguration(newDataListBox.toString(), "");
}

// Adds the custom report formats for a life cycle
private void addLFCCustomReportFormats(	ConfigFile Config,
														String List,	
														String DefaultLifeCycle,
														String DataListBox,
														String ListBoxName)
{
	// Same two entries as addLFCCustomQueries except the list goes into section CCM_REPORT. The
	// lifecycle loop calls this once per report format, so several lists with the same suffixed
	// name are added, each with APPEND true.
	if(DataListBox == null || ListBoxName == null) //Nothing defined can't do anything.
		return;

   // create the entry for the list of values
   StringBuilder newList = new StringBuilder("");
   newList.append("[CCM_LIST]");
   newList.append("[NAME]");
	if(DefaultLifeCycle != null)
		{
   		newList.append(ListBoxName + "_" + DefaultLifeCycle);
		}
	else
	   {
	   newList.append(ListBoxName);
		}
   newList.append("[/NAME]");
   newList.append("[SECTION]");
   newList.append("CCM_REPORT");
   newList.append("[/SECTION]");
   newList.append("[VALUES]");
   // write the data
   newList.append(List);
	newList.append("[/VALUES]");
	newList.append("[APPEND]");
	newList.append("true");
	newList.append("[/APPEND]");
   newList.append("[/CCM_LIST]");
   // add the entry to the config
   Config.AddConfiguration(newList.toString(), "");
   // create the new datalistbox
   StringBuilder newDataListBox = new StringBuilder("");
   newDataListBox.append("[CCM_DATALISTBOX]");
   newDataListBox.append("[NAME]");
	newDataListBox.append(DataListBox);
   newDataListBox.append("[/NAME]");
   newDataListBox.append("[LIST]");
   // write the name of the list it points at
   newDataListBox.append(ListBoxName);
   newDataListBox.append("[/LIST]");
   newDataListBox.append("[/CCM_DATALISTBOX]");
   Config.AddConfiguration(newDataListBox.toString(), "");
}

/**
 * Generates the process package from a ChangeRequest process XML file.
 * 
 * @param XMLname XML process file. 
 * @param Package Package Name
 * @param Merge Optional package template values will be merged with. 
 * @param Username Creation username
 * @param UserName Role of the creating user
 * @param Token Session token
 * @param DatabaseName Database name
 * @param Timestamp Timestamp
 * @param Error Error structure to report problems. 
 */
public void createLifeCycleHTML(String XMLname, String Package, String Merge, String Username, String UserName, String Token, String DatabaseName, String Timestamp, PTError Error) 
{
	// Runs in stages: load and check the process, roles, merged config, source attributes,
	// preferences form, process query forms, complete report, and default show form. Then, per
	// lifecycle, come its query form, transitions and states, and finally CreatePackage writes the
	// files. Any failing stage sets Error and returns before CreatePackage is reached.
	try{
		//Setup Parser/Parser Structure
		TemplateParser Parser = new TemplateParser(true);
		// Data holds the top-level values each template sees, with the per-form values nested
		// under GENTEXT_DATA in gtDataHash. Both are cleared after each render, so one form's NODE
		// or ROLE_NAME cannot leak into the next.
		Hashtable Data = new Hashtable();
		
		//Process Required Files
		CrProcessMgr Manager = new CrProcessMgr();
		
		Document XMLData = null;
		
		// LoadCRProcessFile is given Error too; a null document adds the general load error and
		// stops the run.
		if((XMLData = Manager.LoadCRProcessFile(XMLname, Error)) == null)
			{
				Error.setGeneralError("Failed to Load ChangeRequest Process");
				return;
			}
		
		// check if that package exists
		String packageName = Package;
		// An existing directory of that name under the packages dir stops the run before anything
		// is generated, so an installed package is not overwritten from here.
		if(new File(PackageInstaller.getPackagesDir() + packageName).exists())
			{//Notify User
			Error.setGeneralError("Package: " + packageName + " already exists");
			return;
			}
		
		//Retrieve Package Information
		String PackageDesc = Manager.getPackageDesc(XMLData);
		if(PackageDesc == null)
			PackageDesc = "";
		String ProcessImage = Manager.getProcessImage(XMLData);
		if(ProcessImage == null)
			ProcessImage = "";
				
		//Get Lifecycles
		Node[] LifeCycles = Manager.getLifeCycles(XMLData);
		
		
		// At least one lifecycle is required, since the preferences, process query and default
		// show forms all use LifeCycles[0] as their lifecycle context.
		if(LifeCycles.length == 0)
			{//Notify user
			 Error.setGeneralError("Package: " + packageName + " contains no Lifecycles");
			 return;
			}
		
		//Setup Data Values
		Hashtable Templates = new Hashtable();
		String WebControlText = "";
		ConfigFile DataStruct = new ConfigFile();
		Hashtable gtDataHash = new Hashtable();
		Hashtable Reports = new Hashtable();
		
		//Process Roles
		Node[] Roles = Manager.getSourceRoles(XMLData);
		
		//Process Special Attributes
		Node[] Attributes = Manager.getSourceAttributes(XMLData);
		
		String QueryAttributes = "";
		String UserPrefAttributes = "";
		
		//Determine the Required Roles
		StringBuilder RoleConfig = new StringBuilder("");
		try{
			// CMGHash maps each CM role name referenced by any process role to a StringBuilder.
			// The first pass creates every builder so the second pass can append without checking
			// for absent keys.
			Hashtable CMGHash = new Hashtable();
			
			for(Node curRole : Roles)
				{
					Node[] CMRoles = Manager.getCMRoles(curRole);
					for(Node curCRole : CMRoles)
						{
							CMGHash.put(Manager.getNodeAttribute(curCRole, "NAME", "CMROLE"), new StringBuilder(""));
						}
				}
			
			String CurrentRoleString, CurrentCmRoleString;
			int Loop2, Total2;	
			for(Loop2 = 0, Total2 = Roles.length; Loop2 < Total2; Loop2++)
				{
					CurrentRoleString = Manager.getNodeAttribute(Roles[Loop2], "NAME", "ROLE");
					Node[] CMRoles = Manager.getCMRoles(Roles[Loop2]);
					for(int CCounter = 0; CCounter < CMRoles.length; CCounter++)
					{
						Node CurrentCMRole = CMRoles[CCounter];
						CurrentCmRoleString = Manager.getNodeAttribute(CurrentCMRole, "NAME", "CMROLE");
						// The delimiter goes before each role name except the first. A CM role
						// shared by process roles dev and lead ends up holding dev and lead joined
						// by the delimiter.
						if(((StringBuilder) CMGHash.get(CurrentCmRoleString)).length() > 0)
							((StringBuilder) CMGHash.get(CurrentCmRoleString)).append(PTUtility.getSystemData().GetDelimiter());
						((StringBuilder) CMGHash.get(CurrentCmRoleString)).append(CurrentRoleString);
					}
				}
			
			//Determine New CCM Roles to Create
			Vector SourceRoles = PTUtility.getSystemData().GetRoles();
			// RHash acts as a set: the system's existing roles and the process roles go in as keys
			// with empty values, so a role in both lists appears once in the ROLES listbox.
			Hashtable RHash = new Hashtable();
			String CurrentRole;
			
			for(Loop2 = 0, Total2 = SourceRoles.size(); Loop2 < Total2; Loop2++)
				RHash.put((String) SourceRoles.elementAt(Loop2), "");
			
			String RoleDesc;
			for(Loop2 = 0, Total2 = Roles.length; Loop2 < Total2; Loop2++)
				{
					CurrentRole = Manager.getNodeAttribute(Roles[Loop2], "NAME", "ROLE");
					RoleDesc = Manager.getNodeAttribute(Roles[Loop2], "DESCRIPTION", "ROLE");
					HashMap Conditions = new HashMap(1);
					Conditions.put("CRLF", " ");
					// The description is encoded with a CRLF condition mapped to a space before it
					// is placed inside a single-line ROLE entry.
					String EncodedRoleDesc = StringUtils.encodeString(RoleDesc, Conditions);
					RHash.put(CurrentRole, "");
					// The Admin role line alone is prefixed with #; every other role produces the
					// same line without it.
					if(CurrentRole.equals("Admin"))
						RoleConfig.append("#[CCM_SYSTEM][ROLE][NAME]Admin[/NAME][DESCRIPTION]" + EncodedRoleDesc + "[/DESCRIPTION][/ROLE][/CCM_SYSTEM]" + PTUtility.Line_Separator);
					else	
						RoleConfig.append("[CCM_SYSTEM][ROLE][NAME]" + CurrentRole + "[/NAME][DESCRIPTION]" + EncodedRoleDesc + "[/DESCRIPTION][/ROLE][/CCM_SYSTEM]" + PTUtility.Line_Separator);
				}
			
			//Process Roles
			Enumeration Keys = RHash.keys();
			String RoleKey;
			Vector Roles2 = new Vector();
			while(Keys.hasMoreElements())
				{
					RoleKey = (String) Keys.nextElement();
					Roles2.addElement(RoleKey);
				}
			
			//Process CMGroups
			Keys = CMGHash.keys();
			while(Keys.hasMoreElements())
				{
					RoleKey = (String) Keys.nextElement();
					// One line per CM role lists the process roles mapped to it. RoleConfig is
					// later handed to CreatePackage, which prepends it to the package config file.
					RoleConfig.append("[CCM_SYSTEM][CCM_ROLE]" + RoleKey + "[/CCM_ROLE][WEB_ROLES]" + ((StringBuilder) CMGHash.get(RoleKey)).toString() + "[/WEB_ROLES][/CCM_SYSTEM]" + PTUtility.Line_Separator);
				}
			
			
			//Setup Role Data
			DataStruct.NewListBox("ROLES", "", "", "", PTUtility.getEtcDir(), "", "", "", "SYSTEM");
			// ROLES receives the merged role set, while CCM_ROLES is seeded from the process's
			// CCM_ROLES attribute.
			DataStruct.GetListBoxEntry("ROLES").SetValues(Roles2);
			DataStruct.NewListBox("CCM_ROLES", Manager.getCRProcessAttribute(XMLData, "CCM_ROLES"), "", "", PTUtility.getEtcDir(), "", "", "", "SYSTEM");
			
			//Merge with Any Existing Roles
				if(Merge != null && RoleConfig.length() > 0)
					{
						Vector CfgData;
						
						// With a merge package, the role lines are also parsed into DataStruct
						// now, one non-blank line at a time, besides being prepended to the
						// written file later.
						CfgData = PTUtility.parseValues(RoleConfig.toString(), PTUtility.Line_Separator);
						for(Loop2 = 0, Total2 = CfgData.size(); Loop2 < Total2; Loop2++)
							{
							String CfgLine = (String) CfgData.elementAt(Loop2);
							if(CfgLine.length() > 0)
								DataStruct.ParseConfiguration(CfgLine);
							}
					}
		}
		catch(Exception E)
			{
				// A failure anywhere in role handling is fatal for the whole run.
				log.error("CrProcessTemplates: createLifeCycleHTML: Failed to Parse Role Data: " + E.getMessage());
				Error.setGeneralError("Failed to Parse Role Data");
				return;
			}
		
		// read the config file from the package directory if required
		String CfgData;
		ConfigEntry Dep_Holder;
		int Loop2, Total2; 
		// The merge package's config is read as UTF-8 from its wsconfig directory, named after the
		// merge package with .cfg. Each non-empty line is parsed, so its listboxes exist before
		// the source attributes are compared with them below.
		if(Merge != null)
			{
			try{
				String CfgPath = PackageInstaller.getBaseTemplateDir() + Merge + PTUtility.File_Separator + "wsconfig" + PTUtility.File_Separator + Merge + ".cfg";
				DataStruct.setPackageTemplate(Merge);
				BufferedReader CfgReader = new BufferedReader (new InputStreamReader( new FileInputStream(CfgPath), "UTF-8"));
				try {
					while((CfgData = CfgReader.readLine ()) != null)
						{
							if(CfgData.length() > 0)
								DataStruct.ParseConfiguration(CfgData);
						}
				} catch(Exception e) {
					// A read failure part-way keeps the lines already parsed and is logged only in
					// debug mode. A missing file is caught by the outer handler, and the run
					// continues without merged settings.
					if(PTUtility.getDebug())
						log.error("Merge Directory does not have a Listbox configuration file");
				} finally {
					IoUtils.closeQuietly(CfgReader);
				}
				}
			catch(Exception E) 
				{
				}
			}
		
		//Setup Src Attributes
		try{
			String Name;
			String Type;
			String DepAttr;
			String ListBoxVal, ValItems, LabelItems;
			boolean QueryAttr, UsrPrefAttr;
			int Control;
			String DefType = null;
			
			// START_HERE and COPY are registered as value listbox attributes with a shared alias.
			// Their values are filled with the collected submit and copy transitions after all
			// lifecycles are done.
			DefType = "CCM_VALUELISTBOX";
			String DefAlias = PTUtility.getSystemData().getResourceString("java0592");
			
			DataStruct.NewAttribute("START_HERE", DefType, DefAlias, new Hashtable());
			DataStruct.NewAttribute("COPY", DefType, DefAlias, new Hashtable());
			// Check records, per attribute index after sorting, whether its listbox already
			// matched. The dependency pass below reads the same index, so Attributes must not be
			// re-sorted between the two loops.
			boolean Check[] = new boolean[Attributes.length];
			boolean SyntaxError = false; 
			int index =0; 
			// The sort uses Manager as the comparator in its current compare mode; the state loop
			// later switches that mode and then restores ATTR_COMPARE.
			Arrays.sort(Attributes,  Manager);
			
			for(index = 0, Total2 = Attributes.length; index < Total2; index++)
				{
					Name = Manager.getNodeAttribute(Attributes[index], "NAME", "ATTRIBUTE");
					String Desc = Manager.getNodeAttribute(Attributes[index], "DESCRIPTION", "ATTRIBUTE");
					Type = Manager.getNodeAttribute(Attributes[index], "WEB_TYPE", "ATTRIBUTE");
					String Alias = Manager.getNodeAttribute(Attributes[index], "ALIAS", "ATTRIBUTE");
					DepAttr = Manager.getNodeAttribute(Attributes[index], "DEPENDENT_ATTRS", "ATTRIBUTE");
					Check[index] = false;
					if(Desc == null)
						Desc = "";
					 try{
						// Only the exact string true turns the flag on. Any other value, or an
						// exception while reading it, leaves it false.
						if(Manager.getNodeAttribute(Attributes[index], "QUERY_ATTRIBUTE", "ATTRIBUTE").compareTo("true") == 0)
							QueryAttr = true;
						else
							QueryAttr = false;
					}
					catch(Exception e) //Does not specify, set default to false
						{
							QueryAttr = false;
						}
					 
					
					try{
						if(Manager.getNodeAttribute(Attributes[index], "USER_PREF_ATTRIBUTE", "ATTRIBUTE").compareTo("true") == 0)
							UsrPrefAttr = true;
						else
							UsrPrefAttr = false;
					}
					catch(Exception e) //Does not specify, set default to false
						{
							UsrPrefAttr = false;
						}
					
					//Manage User Preferences and Queries
					if(QueryAttr)
						{
							// QueryAttributes and UserPrefAttributes are names joined by the
							// delimiter in sorted attribute order. They become the attribute lists
							// of the query templates and of the preferences template.
							if(QueryAttributes.length() > 0)
								QueryAttributes = QueryAttributes + PTUtility.getSystemData().GetDelimiter();
							QueryAttributes = QueryAttributes + Name;
						}
					
					if(UsrPrefAttr)
						{
							if(UserPrefAttributes.length() > 0)
								UserPrefAttributes = UserPrefAttributes + PTUtility.getSystemData().GetDelimiter();
							// Each user preference attribute is also registered as a user profile
							// named user_ plus the attribute name.
							UserPrefAttributes = UserPrefAttributes + Name;
							
							//Register with Configuration
							DataStruct.NewUserProfile("user_" + Name, Type, true, Name);
						}
					
					
					//Register Attribute
					DataStruct.NewAttribute(Name, Type, Alias, new Hashtable());
					
					// The control kind comes from the base web type behind the attribute's
					// WEB_TYPE. Only the listbox and value listbox kinds get extra configuration
					// here; others are only registered as attributes.
					Control = PTUtility.getControlType(Manager.getBaseWebType(Type));
					switch(Control)
						{
							case PTUtility.id_LISTBOX: //Listbox
								// A listbox whose dependencies already match, such as one taken
								// unchanged from the merged config, is kept as it is.
								Check[index] = hasSameDependencies(DataStruct, Name, DepAttr);
								
								if(!Check[index]) //NOT Correct
									{
										// A listbox not yet defined is created from
										// LISTBOX_VALUES, or the system default values when that
										// is empty, together with its declared dependencies.
										if(DataStruct.GetListBoxEntry(Name) == null) //New attribute
											{
												ListBoxVal = Manager.getNodeAttribute(Attributes[index], "LISTBOX_VALUES", "ATTRIBUTE");
												if(ListBoxVal == null || ListBoxVal.length() == 0)
													ListBoxVal = PTUtility.getSystemData().GetListboxDefault();
												
												DataStruct.NewListBox(Name, ListBoxVal, "", "", PTUtility.getEtcDir(), "", DepAttr, "", "ATTRIBUTE");
											}
										else //Existing Different Listbox
											{
												// A listbox from the merged config with different
												// dependencies keeps its entry, but its dependencies
												// are replaced and a warning is appended. Check
												// stays false, so its sub listboxes are rebuilt in
												// the next loop.
												SyntaxError = true;
												Error.appendMessage("Attribute dependencies did not match the " + Merge + ".cfg" + " file setting: " + Name);
												if(!CreateNewDependencies(DataStruct, Name, DepAttr))
													Error.appendMessage("New attribute dependency settings could not be created correctly: " + Name);
											}
									}	
								break;
							case PTUtility.id_VALUELISTBOX: //Value Listbox
								// A value listbox is only created when absent, so one from the
								// merged config keeps its values and labels. Missing values and
								// missing labels each fall back to the system default on their
								// own.
								if(DataStruct.GetValueListBoxEntry(Name) == null) //New attribute
									{
										ValItems = Manager.getNodeAttribute(Attributes[index], "LISTBOX_VALUES", "ATTRIBUTE");
										LabelItems = Manager.getNodeAttribute(Attributes[index], "LISTBOX_LABELS", "ATTRIBUTE");
										if(ValItems == null || ValItems.length() == 0)
											ValItems = PTUtility.getSystemData().GetListboxDefault();
										if(LabelItems == null || LabelItems.length() == 0)
											LabelItems = PTUtility.getSystemData().GetListboxDefault();
										
										DataStruct.NewValueListBox(Name, ValItems, LabelItems);
									}
								break;
						}
				}
			// Any dependency mismatch adds one closing hint after the per-attribute messages; none
			// of them stops the run.
			if(SyntaxError)
				{
				Error.appendMessage("Use the Listbox Manager to verify values");
				}
			//Create Listbox dependencies
			Name = null;
			DepAttr = null;
			// Second pass: builds sub listboxes for each listbox attribute whose dependencies did
			// not already match. It runs after the first loop so every parent and dependent
			// listbox already exists.
			for(Loop2 = 0, Total2 = Attributes.length; Loop2 < Total2; Loop2++)
				{
					DepAttr = Manager.getNodeAttribute(Attributes[Loop2], "DEPENDENT_ATTRS", "ATTRIBUTE");
					if(DepAttr != null && DepAttr.length() > 0)
						{//Dependency
							Name = Manager.getNodeAttribute(Attributes[Loop2], "NAME", "ATTRIBUTE");
							Type = Manager.getNodeAttribute(Attributes[Loop2], "WEB_TYPE", "ATTRIBUTE");
							ConfigEntry Attribute = DataStruct.GetListBoxEntry(Name);
							
							Control = PTUtility.getControlType(Manager.getBaseWebType(Type));
							switch(Control)
								{
								case PTUtility.id_LISTBOX: //Listbox
									//Retrieve Listbox Entry
									try{
									Vector DependNames;
									String DepName;
									int Loop3, Total3, Loop4, Total4;
									// For parent values win and linux and dependent attribute os,
									// sub listboxes OS_WIN and OS_LINUX are created with default
									// values if absent. The os listbox's dependent values are then
									// reset to those two names joined by the delimiter.
									if(!Check[Loop2]) //Listbox entry not properly defined recreate the dependencies
										{
											DependNames = PTUtility.parseValues(DepAttr, PTUtility.getSystemData().GetDelimiter());
											for(Loop3 = 0, Total3 = DependNames.size(); Loop3 < Total3; Loop3++)
												{
													String DependName = (String) DependNames.elementAt(Loop3);
													DepName = "";
													for(Loop4 = 0, Total4 = Attribute.SizeValues(); Loop4 < Total4; Loop4++)
														{
															if(DepName.length() > 0)
																DepName = DepName + PTUtility.getSystemData().GetDelimiter();
															Name = DependName.toUpperCase() + "_" + Attribute.GetValuebyIndex(Loop4).toUpperCase();
															DepName = DepName + Name;
															if(DataStruct.GetListBoxEntry(Name) == null)
																DataStruct.NewListBox(Name, PTUtility.getSystemData().GetListboxDefault(), "", "", PTUtility.getEtcDir(), "", "", "", "SUBLISTBOX");
														}
													// If DependName has no listbox entry, the resulting
													// exception is logged and the rest of this
													// attribute's dependencies are skipped, while the
													// run goes on.
													Dep_Holder = DataStruct.GetListBoxEntry(DependName);
													Dep_Holder.ClearDepValues();
													Dep_Holder.SetDepValues(PTUtility.parseValues(DepName, PTUtility.getSystemData().GetDelimiter()));
												}
										}
									}
									catch(Exception E)
									{
										log.error("CrProcessTemplates: createLifeCycleHTML: Failed to set Source Attribute Dependent Listboxes: " + E.getMessage());
									}
								}
						}
				}
			
		}
		catch(Exception E)
		{
			// A failure in attribute handling is fatal and is reported with a localised message.
			log.error("CrProcessTemplates: createLifeCycleHTML: Failed to Parse Source Attributes: " + E.getMessage());
			Error.setGeneralError(PTUtility.getSystemData().getResourceString("crProcessCreationFailedMsg"));
			return;
		}
		
		// write preferences form
		String PrefTemplate = "base_user_preferences.html";
		String Cust = ".html";
		String FormType = "";
		String Pr_Template = "";
		if(PrefTemplate.length() > 0)
			{	
			gtDataHash.put("CRP_XML", Manager);
			if(Merge != null)
				gtDataHash.put("PACKAGE_TEMPLATE", Merge);
			gtDataHash.put("DOCUMENT", XMLData);
			gtDataHash.put("LIFECYCLE", LifeCycles[0]);
			gtDataHash.put("PACKAGE_NAME", packageName + " User Preferences");
			gtDataHash.put("PACKAGE_DESC", PackageDesc);
			gtDataHash.put("PROCESS_IMAGE", ProcessImage);
			gtDataHash.put("PT_DATASTRUCT", DataStruct);
			gtDataHash.put("FILE_NAME", "preferences" + Cust);
			
			Data.put("PT_ERROR", Error);
			Data.put("GENTEXT_DATA", gtDataHash);
			Data.put("role", UserName);
			Data.put("token", Token);
			Data.put("timestamp", Timestamp);
			Data.put("user", Username);
			Data.put("database", DatabaseName);
			
			//Parse Template
			FormType = "admin_form";
			Pr_Template = PTUtility.getBaseTemplatesDir() + PrefTemplate;
			// Error sits in Data under PT_ERROR for the render and is checked right after it for a
			// fatal state.
			WebControlText = Parser.evaluate(Data, new File(Pr_Template));
			
			if(Error.isFatalError())
				{
					Error.appendMessage("Failed to Parse the User Preferences Template");
					return;
				}
			
			// clear the data structure and hashtable
			Data.clear();
			gtDataHash.clear();
			
			String PreFileName = "preferences"+Cust;
			// Templates maps each output file name to rendered HTML. FileHash maps [FILE], and for
			// role forms [rolename], to package-relative paths, and is registered with the
			// template entry.
			Templates.put(PreFileName, WebControlText);
			Hashtable FileHash = new Hashtable();
			FileHash.put("[FILE]", packageName + "/" + PreFileName);
			
			//Register the preferences template
			DataStruct.NewTemplate("user_preferences", FileHash, FormType, UserPrefAttributes);
			
			// Sort the user preference attributes
			Node[] PreAttrs = Manager.getUserPrefAttributes(XMLData, LifeCycles[0]);
			Arrays.sort(PreAttrs, Manager);
		
			
		}
	
		String QueryTemplate = "";
		// The process-level BASE_QUERY template, when named, gives one shared query form plus one
		// per role, titled with the package name taken from the XML.
		String[] QueryInfo = getBaseTemplateData("BASE_QUERY", XmlMgrBase.GetFirstObjectNodeByName(XMLData.getFirstChild(), "CR_PROCESS", "SKIP"), null);
		QueryTemplate = QueryInfo[0];
		String CCMRole = null;
		if(QueryTemplate.length() > 0)
			{	
				
				// write the simple query htmls
				
				String QPkgName = Manager.getPackageName(XMLData);
				
				//Set System Data
				gtDataHash.put("CRP_XML", Manager);
				if(Merge != null)
					gtDataHash.put("PACKAGE_TEMPLATE", Merge);
				gtDataHash.put("DOCUMENT", XMLData);
				gtDataHash.put("LIFECYCLE", LifeCycles[0]);
				gtDataHash.put("PACKAGE_NAME", PTUtility.getSystemData().getResourceString("simpleQuery", QPkgName));
				gtDataHash.put("PACKAGE_DESC", PackageDesc);
				gtDataHash.put("PROCESS_IMAGE", ProcessImage);
				gtDataHash.put("PT_DATASTRUCT", DataStruct);
				// The same filtered file name is used for FILE_NAME and, below, for the Templates
				// key, so the template and the written file agree.
				gtDataHash.put("FILE_NAME", DbUtils.FileNameFilter(QPkgName + "_cq" + Cust));
				gtDataHash.put("ATTRIBUTES_PER_ROW", QueryInfo[1]);
				
				Data.put("PT_ERROR", Error);
				Data.put("GENTEXT_DATA", gtDataHash);
				Data.put("role", UserName);
				Data.put("token", Token);
				Data.put("timestamp", Timestamp);
				Data.put("user", Username);
				Data.put("database", DatabaseName);
					
				//Parse Template
				FormType = "query_form";
				Pr_Template = QueryTemplate;
				WebControlText = Parser.evaluate(Data, new File(Pr_Template));
					
				if(Error.isFatalError())
					{
						Error.appendMessage("Failed to Parse the Query Template");
						return;
					}
				
				// clear the data structure and hashtable
				Data.clear();
				gtDataHash.clear();
				
				String QueryFileName = DbUtils.FileNameFilter(QPkgName + "_cq" + Cust);
				Templates.put(QueryFileName, WebControlText);
				Hashtable FileHash = new Hashtable();
				FileHash.put("[FILE]", packageName + "/" + QueryFileName);
				
				// Role query forms are made for every role with no attribute check, unlike the
				// show, transition and state forms below.
				for(Node CurRole : Roles)
					{
						CCMRole = Manager.getNodeAttribute(CurRole, "NAME", "ROLE");
					
						//Set System Data
						gtDataHash.put("CRP_XML", Manager);
						if(Merge != null)
							gtDataHash.put("PACKAGE_TEMPLATE", Merge);
						gtDataHash.put("DOCUMENT", XMLData);
						gtDataHash.put("LIFECYCLE", LifeCycles[0]);
						gtDataHash.put("PACKAGE_NAME", PTUtility.getSystemData().getResourceString("simpleQuery", QPkgName));
						gtDataHash.put("PACKAGE_DESC", PackageDesc);
						gtDataHash.put("PROCESS_IMAGE", ProcessImage);
						gtDataHash.put("ROLE_NAME", CCMRole);
						gtDataHash.put("PT_DATASTRUCT", DataStruct);
						gtDataHash.put("FILE_NAME", DbUtils.FileNameFilter(CCMRole + "_" + QPkgName + "_cq" + Cust));
						gtDataHash.put("ATTRIBUTES_PER_ROW", QueryInfo[1]);
						
						Data.put("PT_ERROR", Error);
						Data.put("GENTEXT_DATA", gtDataHash);
						Data.put("role", UserName);
						Data.put("token", Token);
						Data.put("timestamp", Timestamp);
						Data.put("user", Username);
						Data.put("database", DatabaseName);
					
						//Parse Template
						WebControlText = Parser.evaluate(Data, new File(Pr_Template));
					
						if(Error.isFatalError())
							{
								Error.appendMessage("Failed to Parse the Query Template");
								return;
							}
					
						// clear the data structure and hashtable
						Data.clear();
						gtDataHash.clear();
							
						String RoleName = DbUtils.FileNameFilter(CCMRole + "_" + QPkgName + "_cq" + Cust);
						Templates.put(RoleName, WebControlText);
						FileHash.put("[" + CCMRole + "]", packageName + "/" + RoleName);
					}//End Role Loop
	
				// Both the template and the query are registered under the localised simple query
				// name built from the package name.
				DataStruct.NewTemplate(PTUtility.getSystemData().getResourceString("simpleQuery", QPkgName), FileHash, FormType, QueryAttributes);
				
				//Define Query
				DataStruct.NewQuery(PTUtility.getSystemData().getResourceString("simpleQuery", QPkgName), "", PTUtility.getSystemData().getResourceString("simpleQuery", QPkgName), PTUtility.getSystemData().getResourceString("simpleQuery", QPkgName));
				
			}//End Query Defined
		// The complete report is built only when the process names COMPLETE_REPORT and lists its
		// attributes. Its entries are normalised by sortAndVerify, and queryNum is the current
		// report count, 0 here.
		String CompRep = Manager.getCRProcessAttribute(XMLData, "COMPLETE_REPORT");
		String CompRepSortOrder = null;
		if (CompRep.length()>0)
		{
			String CompRepName = Manager.getCRProcessAttribute(XMLData, "COMPLETE_REPORT_NAME");
			String CompRepDesc = Manager.getCRProcessAttribute(XMLData, "COMPLETE_REPORT_DESC");
			String CompRepAttrs = Manager.getCRProcessAttribute(XMLData, "COMPLETE_REPORT_ATTRS");
			CompRepSortOrder = Manager.getCRProcessAttribute(XMLData, "COMPLETE_REPORT_SORT_ORDER");
			if(CompRepAttrs.length()>0 )
				{
					Hashtable reportHash = CreateReport(CompRep,
														CompRepName, 
														CompRepDesc,
														sortAndVerify(CompRepAttrs),
														CompRepSortOrder,
		 												Reports.size(),
														null);
					// A null result means building the report failed and was already logged; the
					// run continues without it.
					if (reportHash != null)
						{
							Enumeration reportKeys = reportHash.keys();
							while (reportKeys.hasMoreElements())
								{
									String reportKey = (String)reportKeys.nextElement();
									Reports.put(reportKey,
													(StringBuilder)reportHash.get(reportKey) );
								}
						}
				}
		}
		
		// write package files
		String README = "Process Package Name: " + packageName + PTUtility.Line_Separator + "Description:" + PTUtility.Line_Separator + PackageDesc;
		// VERSION holds three lines: a release string, a product name and the package kind
		// CRPROCESS.
		String VERSION = "5.3.1" + PTUtility.Line_Separator + "IBM Rational Change" + PTUtility.Line_Separator + "CRPROCESS";
		
		// Both transition lists start with a NO_ACTION value whose label comes from a resource
		// string. Each transition appended later is preceded by the delimiter.
		String START_HERE_TRANSITIONS ="NO_ACTION";
		String START_HERE_LABELS = PTUtility.getSystemData().getResourceString("java0113");
		String COPY_TRANSITIONS = "NO_ACTION";
		String COPY_LABELS = PTUtility.getSystemData().getResourceString("java0113");
		
		String[] SubmitInfo = null;
		String SubmitTemplate = "";
	
		//Need to establish if their are attributes for the default
		String Attrs = getAttrs(Manager, XMLData, "_$___CONSIDER_ALL_ROLES___$_");
		String RoleAttrs = "";
				
		if(Attrs != null && Attrs.length() > 0)
			{
				try{			
					//Set System Data
					gtDataHash.put("CRP_XML", Manager);
					if(Merge != null)
						gtDataHash.put("PACKAGE_TEMPLATE", Merge);
					gtDataHash.put("DOCUMENT", XMLData);
					gtDataHash.put("LIFECYCLE", LifeCycles[0]);
					gtDataHash.put("PACKAGE_NAME", packageName);
					gtDataHash.put("PACKAGE_DESC", PackageDesc);						
					gtDataHash.put("PROCESS_IMAGE", ProcessImage);	
					gtDataHash.put("PT_DATASTRUCT", DataStruct);						
					// These zero entries are set again before every render, because gtDataHash is
					// cleared after each form.
					gtDataHash.put("CCM_LISTBOX", 0);
					gtDataHash.put("CCM_VALUELISTBOX", 0);
					gtDataHash.put("CCM_TEXT", 0);
					gtDataHash.put("CCM_ANNOTATED_TEXT", 0);
					gtDataHash.put("CCM_STRING", 0);
					gtDataHash.put("CCM_DATE", 0);
					gtDataHash.put("CCM_READONLY", 0);
					gtDataHash.put("CCM_HIDDEN", 0);
					gtDataHash.put("CCM_TOGGLE", 0);
					gtDataHash.put("CCM_E_SIGNATURE", 0);
					gtDataHash.put("CCM_RELATION", 0);
					gtDataHash.put("CCM_NUMBER", 0);
					gtDataHash.put("CCM_USER", 0);
					gtDataHash.put("ORDER_BY", 0);
					gtDataHash.put("CCM_SUBSCRIPTION", 0);
					gtDataHash.put("CCM_LOG", 0);
					gtDataHash.put("CCM_EXTENDED_TEXT", 0);
					gtDataHash.put("CCM_PAGE_NAVIGATE", 0);
					gtDataHash.put("CCM_START_SEC", 0);
					gtDataHash.put("CCM_END_SEC", 0);
					gtDataHash.put("CCM_VISUAL_STATUS", 0);
					gtDataHash.put("CCM_PROGRESS_BAR", 0);
					gtDataHash.put("OSLC_LINK", 0);
					
					//Retrieve Template
					SubmitInfo = GetModifyFormTemplate(XMLData);
					// getBaseTemplateData always returns two entries. When the process has no
					// BASE_SHOW name, SubmitTemplate stays empty.
					if(SubmitInfo != null && SubmitInfo.length == 2)
						{
							SubmitTemplate = SubmitInfo[0];
							gtDataHash.put("ATTRIBUTES_PER_ROW", SubmitInfo[1]);
						}
					
					Data.put("PT_ERROR", Error);
					Data.put("GENTEXT_DATA", gtDataHash);
					Data.put("role", UserName);
					Data.put("database", DatabaseName);
					Data.put("token", Token);
					Data.put("timestamp", Timestamp);
					Data.put("user", Username);
							
					//Parse Template
					FormType = "problem_show_form";
					WebControlText = Parser.evaluate(Data, new File(SubmitTemplate));
							
					if(Error.isFatalError())
						{
							Error.appendMessage("Failed to Parse the Template");
							return;
						}
					
					// clear the data structure and hashtable
					Data.clear();
					gtDataHash.clear();
					
					String Name = "DefaultCRShow" + Cust;
					Templates.put(Name, WebControlText);
					 Hashtable FileHash = new Hashtable();
					FileHash.put("[FILE]", packageName + "/" + Name);
					
					for(Node CurRole : Roles)
						{
							CCMRole = Manager.getNodeAttribute(CurRole, "NAME", "ROLE");
							RoleAttrs = getAttrs(Manager, XMLData, CCMRole);
							// A role gets its own show form only when the process-level getAttrs
							// returns attributes for it; otherwise no [rolename] key is added to
							// FileHash.
							if(RoleAttrs != null && RoleAttrs.length() > 0)
								{
									//Set System Data
									gtDataHash.put("CRP_XML", Manager);
									if(Merge != null)
										gtDataHash.put("PACKAGE_TEMPLATE", Merge);
									gtDataHash.put("DOCUMENT", XMLData);
									gtDataHash.put("LIFECYCLE", LifeCycles[0]);
									gtDataHash.put("PACKAGE_NAME", packageName);
									gtDataHash.put("PACKAGE_DESC", PackageDesc);
									gtDataHash.put("PROCESS_IMAGE", ProcessImage);	
									gtDataHash.put("ROLE_NAME", CCMRole);
									gtDataHash.put("PT_DATASTRUCT", DataStruct);						
									gtDataHash.put("CCM_LISTBOX", 0);
									gtDataHash.put("CCM_VALUELISTBOX", 0);
									gtDataHash.put("CCM_TEXT", 0);
									gtDataHash.put("CCM_ANNOTATED_TEXT", 0);
									gtDataHash.put("CCM_STRING", 0);
									gtDataHash.put("CCM_DATE", 0);
									gtDataHash.put("CCM_READONLY", 0);
									gtDataHash.put("CCM_HIDDEN", 0);
									gtDataHash.put("CCM_TOGGLE", 0);
									gtDataHash.put("CCM_E_SIGNATURE", 0);
									gtDataHash.put("CCM_RELATION", 0);
									gtDataHash.put("CCM_NUMBER", 0);
									gtDataHash.put("CCM_USER", 0);
									gtDataHash.put("ORDER_BY", 0);
									gtDataHash.put("CCM_SUBSCRIPTION", 0);
									gtDataHash.put("CCM_LOG", 0);
									gtDataHash.put("CCM_EXTENDED_TEXT", 0);
									gtDataHash.put("ATTRIBUTES_PER_ROW", SubmitInfo[1]);
									gtDataHash.put("CCM_PAGE_NAVIGATE", 0);
									gtDataHash.put("CCM_START_SEC", 0);
									gtDataHash.put("CCM_END_SEC", 0);
									gtDataHash.put("CCM_VISUAL_STATUS", 0);
									gtDataHash.put("CCM_PROGRESS_BAR", 0);
									gtDataHash.put("OSLC_LINK", 0);
									Data.put("PT_ERROR", Error);
									Data.put("GENTEXT_DATA", gtDataHash);
									Data.put("role", UserName);
									Data.put("database", DatabaseName);
									Data.put("token", Token);
									Data.put("timestamp", Timestamp);
									Data.put("user", Username);
									
									//Parse Template
									WebControlText = Parser.evaluate(Data, new File(SubmitTemplate));
																			
									if(Error.isFatalError())
										{
											Error.appendMessage("Failed to Parse the Template");
											return;
										}
															
									// clear the data structure and hashtable
									Data.clear();
									gtDataHash.clear();
																
									String RoleName = DbUtils.FileNameFilter(CCMRole + "_" + "DefaultCRShow" + Cust);
									Templates.put(RoleName, WebControlText);
									FileHash.put("[" + CCMRole + "]", packageName + "/" + RoleName);
						
								}
						}//End Role Loop
					// The default show form is registered with the all-roles attribute list
					// computed before the first render.
					DataStruct.NewTemplate("DefaultCRShow", FileHash, FormType, Attrs);
				}
				catch(WsletException e)
				{
					log.info("LoadTemplate WsletException: " + e.getMessage());
					Error.setGeneralError("Failed to Load the Template");
					return;
				}
				catch(Exception e2)
				{
					log.info("LoadTemplate Exception: " + e2.getMessage());
					Error.setGeneralError("Failed to Load the Template");
					return;
				}
			}
		else
			{
			// Without default attributes no default show form exists, and the package is not
			// created.
			log.info("A default CRProcess show dialog must be defined");
			Error.setGeneralError("A default CRProcess show dialog must be defined");
			return;
			}
		
		int LoopValue = 0, Total;
		int LfcLoop, LifeTotal;
		Node[] Transitions, States;
		for(LfcLoop = 0, LifeTotal = LifeCycles.length; LfcLoop < LifeTotal; LfcLoop++)
			{
			
			// Each lifecycle's query template is first looked up on the lifecycle itself; the
			// process fallback follows below.
			QueryInfo = getBaseTemplateData("BASE_QUERY", LifeCycles[LfcLoop], null);
			QueryTemplate = QueryInfo[0];
		// The lifecycle name suffixes the query and report list names added next, such as
		// CRQueryPreDefined_Defect, and names the lifecycle query files.
		String LifeCycleName = Manager.getNodeAttribute(LifeCycles[LfcLoop], "NAME", "LIFE_CYCLE");
		
		// add the predefined query to the config file
		addLFCCustomQueries(DataStruct, PTUtility.getSystemData().getResourceString("allCrs"), LifeCycleName, "CRQUERYPREDEFINED", "CRQueryPreDefined");
		
		// add the custom query to the config file
		addLFCCustomQueries(DataStruct, PTUtility.getSystemData().getResourceString("byCrID"), LifeCycleName, "CRQUERYCUSTOM", "CRQueryCustom");
		
		// add the user queries 
		// column
		addLFCCustomReportFormats(DataStruct, PTUtility.getSystemData().getResourceString("column"), LifeCycleName, "CRQUERYREPORTCUSTOM", "CRQueryReportCustom");
		// block
		addLFCCustomReportFormats(DataStruct, PTUtility.getSystemData().getResourceString("block"), LifeCycleName, "CRQUERYREPORTCUSTOM", "CRQueryReportCustom");
		
		// add the predefined reports
		// trend analysis
		addLFCCustomReportFormats(DataStruct, PTUtility.getSystemData().getResourceString("trendAnalysis"), LifeCycleName, "CRREPORTPREDEFINED", "CRReportPreDefined");
		// trend analysis with value breakdown
		addLFCCustomReportFormats(DataStruct, PTUtility.getSystemData().getResourceString("trendAnalysisWithValueBreakdown"), LifeCycleName, "CRREPORTPREDEFINED", "CRReportPreDefined");
		// open vs closed trend analysis
		addLFCCustomReportFormats(DataStruct, PTUtility.getSystemData().getResourceString("OpenVsClosedTrendAnalysis"), LifeCycleName, "CRREPORTPREDEFINED", "CRReportPreDefined");
		
		//If task based add Block with Associated Tasks report format to the config file
		if(PTUtility.getSystemData().SupportTasks()) {
			// The two block formats with associated tasks are added only when the system reports
			// task support.
			addLFCCustomReportFormats(DataStruct,
																PTUtility.getSystemData().getResourceString("blockWithassociatedtasks"),
																LifeCycleName,
																"CRQUERYREPORTCUSTOM",
																"CRQueryReportCustom");		
			addLFCCustomReportFormats(DataStruct,																
																PTUtility.getSystemData().getResourceString("blockWithassociatedtasksAndObjects"),
																LifeCycleName,
																"CRQUERYREPORTCUSTOM",
																"CRQueryReportCustom");
		}
		
			
			if(QueryTemplate.length() == 0)
				{
				// A non-empty lifecycle QueryInfo[1] is passed through as the override. An empty
				// one lets the process-level ATTRIBUTES_PER_ROW be read.
				QueryInfo = getBaseTemplateData("BASE_QUERY", XmlMgrBase.GetFirstObjectNodeByName(XMLData.getFirstChild(), "CR_PROCESS", "SKIP"), (QueryInfo[1].length() > 0 ? QueryInfo[1] : null));
				QueryTemplate = QueryInfo[0];
				}
			if(QueryTemplate.length() > 0)
				{	
					
					// write the simple query html
					
					//Set System Data
					gtDataHash.put("CRP_XML", Manager);
					if(Merge != null)
						gtDataHash.put("PACKAGE_TEMPLATE", Merge);
					gtDataHash.put("DOCUMENT", XMLData);
					gtDataHash.put("LIFECYCLE", LifeCycles[LfcLoop]);
					gtDataHash.put("PACKAGE_NAME", PTUtility.getSystemData().getResourceString("simpleQuery", LifeCycleName));
					gtDataHash.put("PACKAGE_DESC", PackageDesc);
					gtDataHash.put("PROCESS_IMAGE", ProcessImage);
					gtDataHash.put("PT_DATASTRUCT", DataStruct);
					gtDataHash.put("LIFECYCLE_NAME", LifeCycleName);
					gtDataHash.put("ATTRIBUTES_PER_ROW", QueryInfo[1]);
					
					Data.put("PT_ERROR", Error);
					Data.put("GENTEXT_DATA", gtDataHash);
					Data.put("role", UserName);
					Data.put("database", DatabaseName);
					Data.put("token", Token);
					Data.put("timestamp", Timestamp);
					Data.put("user", Username);
					
					//Parse Template
					FormType = "query_form";
					Pr_Template = QueryTemplate;
					WebControlText = Parser.evaluate(Data, new File(Pr_Template));
						
					if(Error.isFatalError())
						{
							Error.appendMessage("Failed to Parse the Query Template");
							return;
						}
					
					// clear the data structure and hashtable
					Data.clear();
					gtDataHash.clear();
					
					// Lifecycle query files are named from the lifecycle, so lifecycle Defect
					// gives Defect_cq.html and role dev gives dev_Defect_cq.html, both after
					// filtering.
					String QueryFileName = DbUtils.FileNameFilter(LifeCycleName + "_cq" + Cust);
					Templates.put(QueryFileName, WebControlText);
					Hashtable FileHash = new Hashtable();
					FileHash.put("[FILE]", packageName + "/" + QueryFileName);
					
					for(Node CurRole : Roles)
						{
							CCMRole = Manager.getNodeAttribute(CurRole, "NAME", "ROLE");
							
							//Set System Data
							gtDataHash.put("CRP_XML", Manager);
							if(Merge != null)
								gtDataHash.put("PACKAGE_TEMPLATE", Merge);
							gtDataHash.put("DOCUMENT", XMLData);
							gtDataHash.put("LIFECYCLE", LifeCycles[LfcLoop]);
							gtDataHash.put("PACKAGE_NAME", PTUtility.getSystemData().getResourceString("simpleQuery", LifeCycleName));
							gtDataHash.put("PACKAGE_DESC", PackageDesc);
							gtDataHash.put("PROCESS_IMAGE", ProcessImage);
							gtDataHash.put("PT_DATASTRUCT", DataStruct);
							gtDataHash.put("ROLE_NAME", CCMRole);
							gtDataHash.put("LIFECYCLE_NAME", LifeCycleName);
							gtDataHash.put("ATTRIBUTES_PER_ROW", QueryInfo[1]);
							
							Data.put("PT_ERROR", Error);
							Data.put("GENTEXT_DATA", gtDataHash);
							Data.put("role", UserName);
							Data.put("database", DatabaseName);
							Data.put("token", Token);
							Data.put("timestamp", Timestamp);
							Data.put("user", Username);
							
							//Parse Template
							WebControlText = Parser.evaluate(Data, new File(Pr_Template));
						
							if(Error.isFatalError())
								{
									Error.appendMessage("Failed to Parse the Query Template");
									return;
								}
						
							// clear the data structure and hashtable
							Data.clear();
							gtDataHash.clear();
							
							String RoleName = DbUtils.FileNameFilter(CCMRole + "_" + LifeCycleName + "_cq" + Cust);
							Templates.put(RoleName, WebControlText);
							FileHash.put("[" + CCMRole + "]", packageName + "/" + RoleName);
						}//End Role Loop
	
					// The template and query names use the lifecycle name, so each lifecycle with
					// a query template gets its own entries.
					DataStruct.NewTemplate(PTUtility.getSystemData().getResourceString("simpleQuery", LifeCycleName), FileHash, FormType, QueryAttributes);
					
					//Define Query
					DataStruct.NewQuery(PTUtility.getSystemData().getResourceString("simpleQuery", LifeCycleName), "", PTUtility.getSystemData().getResourceString("simpleQuery", LifeCycleName), PTUtility.getSystemData().getResourceString("simpleQuery", LifeCycleName));
					
				}//End Query Defined
			//Process Transitions------------------------------------------------------------------------------------------------		
				Transitions = Manager.getTransitions(LifeCycles[LfcLoop]);
				String StateNm = "null";
				for(LoopValue = 0, Total = Transitions.length; LoopValue < Total; LoopValue++)
					{
						try{
								//Establish if Optional Form
								StateNm = null;
								String Tname = Manager.getNodeAttribute(Transitions[LoopValue], "NAME", "TRANSITION");
								StateNm = Manager.getNodeAttribute(Transitions[LoopValue], "FROM_STATE", "TRANSITION");
		
		// VALID_SUBMIT must be exactly true. It decides whether a START_HERE transition joins the
		// submitter list and whether a non-submit transition is registered under a HIDDEN_ name.
		boolean validSubmit = Manager.getNodeAttribute(Transitions[LoopValue], "VALID_SUBMIT", "TRANSITION").equals("true");
	
								//Set System Data
								gtDataHash.put("CRP_XML", Manager);
								if(Merge != null)
									gtDataHash.put("PACKAGE_TEMPLATE", Merge);
								gtDataHash.put("NODE", Transitions[LoopValue]);
								gtDataHash.put("DOCUMENT", XMLData);
								gtDataHash.put("LIFECYCLE", LifeCycles[LfcLoop]);
								gtDataHash.put("PACKAGE_NAME", packageName);
								gtDataHash.put("PACKAGE_DESC", PackageDesc);
								gtDataHash.put("PROCESS_IMAGE", ProcessImage);
								gtDataHash.put("PT_DATASTRUCT", DataStruct);						
								gtDataHash.put("CCM_LISTBOX", 0);
								gtDataHash.put("CCM_VALUELISTBOX", 0);
								gtDataHash.put("CCM_TEXT", 0);
								gtDataHash.put("CCM_ANNOTATED_TEXT", 0);
								gtDataHash.put("CCM_STRING", 0);
								gtDataHash.put("CCM_DATE", 0);
								gtDataHash.put("CCM_READONLY", 0);
								gtDataHash.put("CCM_HIDDEN", 0);
								gtDataHash.put("CCM_TOGGLE", 0);
								gtDataHash.put("CCM_E_SIGNATURE", 0);
								gtDataHash.put("CCM_RELATION", 0);
								gtDataHash.put("CCM_NUMBER", 0);
								gtDataHash.put("CCM_USER", 0);
								gtDataHash.put("ORDER_BY", 0);
								gtDataHash.put("CCM_SUBSCRIPTION", 0);
								gtDataHash.put("CCM_LOG", 0);
								gtDataHash.put("CCM_EXTENDED_TEXT", 0);
								gtDataHash.put("CCM_PAGE_NAVIGATE", 0);
								gtDataHash.put("CCM_START_SEC", 0);
								gtDataHash.put("CCM_END_SEC", 0);
								gtDataHash.put("CCM_VISUAL_STATUS", 0);
								gtDataHash.put("CCM_PROGRESS_BAR", 0);
								gtDataHash.put("OSLC_LINK", 0);
								
								
								//Retrieve Template
								SubmitTemplate = "";
								// The base template depends on the transition's FROM_STATE, looked
								// up on the lifecycle and then on the process.
								SubmitInfo = GetTransitionFormTemplate(Manager, XMLData, LifeCycles[LfcLoop], Transitions[LoopValue]);
								if(SubmitInfo != null && SubmitInfo.length == 2)
									{
										SubmitTemplate = SubmitInfo[0];
										gtDataHash.put("ATTRIBUTES_PER_ROW", SubmitInfo[1]);
									}
								Data.put("PT_ERROR", Error);
								Data.put("GENTEXT_DATA", gtDataHash);
								Data.put("role", UserName);
								Data.put("database", DatabaseName);
								Data.put("token", Token);
								Data.put("timestamp", Timestamp);
								Data.put("user", Username);
								
								//Parse Template
								FormType = GetTransitionFormType(Manager, Transitions[LoopValue]);
								WebControlText = Parser.evaluate(Data, new File(SubmitTemplate));
								
								if(Error.isFatalError())
									{
										Error.appendMessage("Failed to Parse the Template");
										return;
									}
							
								//Determine if Start Here
								boolean SubmitForm = false;
								// Only transitions out of START_HERE or COPY produce
								// problem_submit_form, so SubmitForm is true just for those.
								if(FormType.compareTo("problem_submit_form") == 0)
									SubmitForm = true;
											
								//Register Transitions
								if(SubmitForm)
									{
										// Transitions out of START_HERE join the submitter list
										// only when VALID_SUBMIT is true, while every transition
										// out of COPY joins the copy list. One valid START_HERE
										// transition named Submit makes that list NO_ACTION then
										// Submit, with its labels joined the same way.
										if(StateNm.compareTo("START_HERE") == 0 )
											{
												if (validSubmit)	
													{
														if(START_HERE_TRANSITIONS.length() > 0)
															START_HERE_TRANSITIONS = START_HERE_TRANSITIONS + PTUtility.getSystemData().GetDelimiter();
														START_HERE_TRANSITIONS = START_HERE_TRANSITIONS + Tname;
														if(START_HERE_LABELS.length() > 0)
															START_HERE_LABELS = START_HERE_LABELS + PTUtility.getSystemData().GetDelimiter();
														START_HERE_LABELS = START_HERE_LABELS + Manager.getNodeAttribute(Transitions[LoopValue], "LABEL", "TRANSITION");						
													}
											}
										else 
											{										
											if(COPY_TRANSITIONS.length() > 0)
												COPY_TRANSITIONS = COPY_TRANSITIONS + PTUtility.getSystemData().GetDelimiter();
											COPY_TRANSITIONS = COPY_TRANSITIONS + Tname;
											if(COPY_LABELS.length() > 0)
												COPY_LABELS = COPY_LABELS + PTUtility.getSystemData().GetDelimiter();
											COPY_LABELS = COPY_LABELS + Manager.getNodeAttribute(Transitions[LoopValue], "LABEL", "TRANSITION");
											}
									}					
								
								// clear the data structure and hashtable
								Data.clear();
								gtDataHash.clear();
		
							String Name = DbUtils.FileNameFilter(Tname + Cust);
								Templates.put(Name, WebControlText);
								// After the role loop the transition is registered with the
								// all-roles attribute list. A submit form goes under its own name
								// with crstatus added if missing; otherwise a VALID_SUBMIT form
								// goes under HIDDEN_ plus the name, and any other form under its
								// own name.
								Hashtable FileHash = new Hashtable();
								FileHash.put("[FILE]", packageName + "/" + Name);
								
								for(Node CurRole : Roles)
									{
										CCMRole = Manager.getNodeAttribute(CurRole, "NAME", "ROLE");
								
										// Role forms for a transition use that transition's own
										// lists without crstatus; a role with none gets no
										// separate form.
										String transactAttr = getAttrs(Manager, XMLData, LifeCycles[LfcLoop], Transitions[LoopValue], false, false, CCMRole);
										if(transactAttr != null && transactAttr.length() > 0)
											{
												//Set System Data
												gtDataHash.put("CRP_XML", Manager);
												if(Merge != null)
													gtDataHash.put("PACKAGE_TEMPLATE", Merge);
												gtDataHash.put("NODE", Transitions[LoopValue]);
												gtDataHash.put("DOCUMENT", XMLData);
												gtDataHash.put("LIFECYCLE", LifeCycles[LfcLoop]);
												gtDataHash.put("PACKAGE_NAME", packageName);
												gtDataHash.put("PACKAGE_DESC", PackageDesc);
												gtDataHash.put("PROCESS_IMAGE", ProcessImage);
												gtDataHash.put("ROLE_NAME", CCMRole);
												gtDataHash.put("PT_DATASTRUCT", DataStruct);
												gtDataHash.put("CCM_LISTBOX", 0);
												gtDataHash.put("CCM_VALUELISTBOX", 0);
												gtDataHash.put("CCM_TEXT", 0);
												gtDataHash.put("CCM_ANNOTATED_TEXT", 0);
												gtDataHash.put("CCM_STRING", 0);
												gtDataHash.put("CCM_DATE", 0);
												gtDataHash.put("CCM_READONLY", 0);
												gtDataHash.put("CCM_HIDDEN", 0);
												gtDataHash.put("CCM_TOGGLE", 0);
												gtDataHash.put("CCM_E_SIGNATURE", 0);
												gtDataHash.put("CCM_RELATION", 0);
												gtDataHash.put("CCM_NUMBER", 0);
												gtDataHash.put("CCM_USER", 0);
												gtDataHash.put("ORDER_BY", 0);
												gtDataHash.put("CCM_SUBSCRIPTION", 0);
												gtDataHash.put("CCM_LOG", 0);
												gtDataHash.put("CCM_EXTENDED_TEXT", 0);
												gtDataHash.put("ATTRIBUTES_PER_ROW", SubmitInfo[1]);
												gtDataHash.put("CCM_PAGE_NAVIGATE", 0);
												gtDataHash.put("CCM_START_SEC", 0);
												gtDataHash.put("CCM_END_SEC", 0);
												gtDataHash.put("CCM_VISUAL_STATUS", 0);
												gtDataHash.put("CCM_PROGRESS_BAR", 0);
												gtDataHash.put("OSLC_LINK", 0);
												Data.put("PT_ERROR", Error);
												Data.put("GENTEXT_DATA", gtDataHash);
												Data.put("role", UserName);
												Data.put("database", DatabaseName);
												Data.put("token", Token);
												Data.put("timestamp", Timestamp);
												Data.put("user", Username);
												
												//Parse Template
												WebControlText = Parser.evaluate(Data, new File(SubmitTemplate));
																	
												if(Error.isFatalError())
													{
														Error.appendMessage("Failed to Parse the Template");
														return;
													}
										
												// clear the data structure and hashtable
												Data.clear();
												gtDataHash.clear();
															
												String RoleName = DbUtils.FileNameFilter(CCMRole + "_" + Tname  + Cust);
												Templates.put(RoleName, WebControlText);
												FileHash.put("[" + CCMRole + "]", packageName + "/" + RoleName);
											}
									}//End Role Loop
						
								// Register the template
							if (SubmitForm == true)
								DataStruct.NewTemplate(Tname, FileHash, FormType, getAttrs(Manager, XMLData, LifeCycles[LfcLoop], Transitions[LoopValue], false, SubmitForm, "_$___CONSIDER_ALL_ROLES___$_"));
							else
								if (validSubmit)
									DataStruct.NewTemplate("HIDDEN_"+Tname, FileHash, FormType, getAttrs(Manager, XMLData, LifeCycles[LfcLoop], Transitions[LoopValue], false, SubmitForm, "_$___CONSIDER_ALL_ROLES___$_"));	
								else
									DataStruct.NewTemplate(Tname, FileHash, FormType, getAttrs(Manager, XMLData, LifeCycles[LfcLoop], Transitions[LoopValue], false, SubmitForm, "_$___CONSIDER_ALL_ROLES___$_"));						
								
							}// End Try
						  catch(WsletException e)
							{
								// A failure in one transition stops the whole run instead of
								// skipping that transition.
								log.info("LoadTemplate WsletException: " + e.getMessage());
								Error.setGeneralError("Failed to Load the Template");
								return;
							}
						  catch(Exception e2)
							{
								log.info("LoadTemplate Exception: " + e2.getMessage());
								Error.setGeneralError("Failed to Load the Template");
								return;
							}										
					}				
					
				//Process States	------------------------------------------------------------------------------------------										
				States = Manager.getStates(LifeCycles[LfcLoop]);
				//Sort For Consistent Drop Box
				Manager.CompareType = CrProcessMgr.STATE_COMPARE;
				// Sorting in STATE_COMPARE mode gives the states a stable order. The mode is set
				// back to ATTR_COMPARE right after, because the same Manager serves as the
				// comparator for attribute sorting.
				Arrays.sort(States, Manager);
				Manager.CompareType = CrProcessMgr.ATTR_COMPARE;
				for(LoopValue = 0, Total = States.length; LoopValue < Total; LoopValue++)
					{
						try{
								//Get State Name
								String Tname = Manager.getNodeAttribute(States[LoopValue], "NAME", "STATE");
								
								// START_HERE and COPY get no state dialog; they are handled by the
								// START_HERE and COPY value listboxes instead.
								if((Tname.equals("START_HERE") || Tname.equals("COPY")))
									continue; //Skip	
									
								//Set System Data
								gtDataHash.put("CRP_XML", Manager);
								if(Merge != null)
									gtDataHash.put("PACKAGE_TEMPLATE", Merge);
								gtDataHash.put("NODE", States[LoopValue]);
								gtDataHash.put("DOCUMENT", XMLData);
								gtDataHash.put("LIFECYCLE", LifeCycles[LfcLoop]);
								gtDataHash.put("PACKAGE_NAME", packageName);
								gtDataHash.put("PACKAGE_DESC", PackageDesc);
								gtDataHash.put("PROCESS_IMAGE", ProcessImage);	
								gtDataHash.put("PT_DATASTRUCT", DataStruct);						
								gtDataHash.put("CCM_LISTBOX", 0);
								gtDataHash.put("CCM_VALUELISTBOX", 0);
								gtDataHash.put("CCM_TEXT", 0);
								gtDataHash.put("CCM_ANNOTATED_TEXT", 0);
								gtDataHash.put("CCM_STRING", 0);
								gtDataHash.put("CCM_DATE", 0);
								gtDataHash.put("CCM_READONLY", 0);
								gtDataHash.put("CCM_HIDDEN", 0);
								gtDataHash.put("CCM_TOGGLE", 0);
								gtDataHash.put("CCM_E_SIGNATURE", 0);
								gtDataHash.put("CCM_RELATION", 0);
								gtDataHash.put("CCM_NUMBER", 0);
								gtDataHash.put("CCM_USER", 0);
								gtDataHash.put("ORDER_BY", 0);
								gtDataHash.put("CCM_SUBSCRIPTION", 0);
								gtDataHash.put("CCM_LOG", 0);
								gtDataHash.put("CCM_EXTENDED_TEXT", 0);
								gtDataHash.put("CCM_PAGE_NAVIGATE", 0);
								gtDataHash.put("CCM_START_SEC", 0);
								gtDataHash.put("CCM_END_SEC", 0);
								gtDataHash.put("CCM_VISUAL_STATUS", 0);
								gtDataHash.put("CCM_PROGRESS_BAR", 0);
								gtDataHash.put("OSLC_LINK", 0);
								
								
								//Retrieve Template
								SubmitTemplate = "";
								// State dialogs use the BASE_SHOW template from the lifecycle,
								// falling back to the process default.
								SubmitInfo = GetModifyFormTemplate(XMLData, LifeCycles[LfcLoop]);
								if(SubmitInfo != null && SubmitInfo.length == 2)
									{
										SubmitTemplate = SubmitInfo[0];
										gtDataHash.put("ATTRIBUTES_PER_ROW", SubmitInfo[1]);
									}
								Data.put("PT_ERROR", Error);
								Data.put("GENTEXT_DATA", gtDataHash);
								Data.put("role", UserName);
								Data.put("database", DatabaseName);
								Data.put("token", Token);
								Data.put("timestamp", Timestamp);
								Data.put("user", Username);
								
								//Parse Template
								FormType = "problem_attr_show_form";
								WebControlText = Parser.evaluate(Data, new File(SubmitTemplate));
								
								if(Error.isFatalError())
									{
										Error.appendMessage("Failed to Parse the Template");
										return;
									}
								
								// clear the data structure and hashtable
								Data.clear();
								gtDataHash.clear();
									
								//Determine if Start Here
								boolean SubmitForm = false;
												
								String Name = DbUtils.FileNameFilter(Tname + Cust);
								Templates.put(Name, WebControlText);
								// After the role loop the dialog is registered under the state
								// name with form type problem_attr_show_form. SubmitForm is always
								// false here, so crstatus is not added to its attribute list.
								Hashtable FileHash = new Hashtable();
								FileHash.put("[FILE]", packageName + "/" + Name);
								
								for(Node CurRole : Roles)
									{
										CCMRole = Manager.getNodeAttribute(CurRole, "NAME", "ROLE");
										
										// Role dialogs use the state's attributes with the
										// lifecycle and process fallback; a role with none gets no
										// separate dialog.
										String SAttrs = getAttrs(Manager, XMLData, LifeCycles[LfcLoop], States[LoopValue], true, false, CCMRole);
										if(SAttrs != null && SAttrs.length() > 0)
											{
												//Set System Data
												gtDataHash.put("CRP_XML", Manager);
												if(Merge != null)
													gtDataHash.put("PACKAGE_TEMPLATE", Merge);
												gtDataHash.put("NODE", States[LoopValue]);
												gtDataHash.put("DOCUMENT", XMLData);
												gtDataHash.put("LIFECYCLE", LifeCycles[LfcLoop]);
												gtDataHash.put("PACKAGE_NAME", packageName);
												gtDataHash.put("PACKAGE_DESC", PackageDesc);
												gtDataHash.put("PROCESS_IMAGE", ProcessImage);
												gtDataHash.put("ROLE_NAME", CCMRole);
												gtDataHash.put("PT_DATASTRUCT", DataStruct);						
												gtDataHash.put("CCM_LISTBOX", 0);
												gtDataHash.put("CCM_VALUELISTBOX", 0);
												gtDataHash.put("CCM_TEXT", 0);
												gtDataHash.put("CCM_ANNOTATED_TEXT", 0);
												gtDataHash.put("CCM_STRING", 0);
												gtDataHash.put("CCM_DATE", 0);
												gtDataHash.put("CCM_READONLY", 0);
												gtDataHash.put("CCM_HIDDEN", 0);
												gtDataHash.put("CCM_TOGGLE", 0);
												gtDataHash.put("CCM_E_SIGNATURE", 0);
												gtDataHash.put("CCM_RELATION", 0);
												gtDataHash.put("CCM_NUMBER", 0);
												gtDataHash.put("CCM_USER", 0);
												gtDataHash.put("ORDER_BY", 0);
												gtDataHash.put("CCM_SUBSCRIPTION", 0);
												gtDataHash.put("CCM_LOG", 0);
												gtDataHash.put("CCM_EXTENDED_TEXT", 0);
												gtDataHash.put("ATTRIBUTES_PER_ROW", SubmitInfo[1]);
												gtDataHash.put("CCM_PAGE_NAVIGATE", 0);
												gtDataHash.put("CCM_START_SEC", 0);
												gtDataHash.put("CCM_END_SEC", 0);
												gtDataHash.put("CCM_VISUAL_STATUS", 0);
												gtDataHash.put("CCM_PROGRESS_BAR", 0);
												gtDataHash.put("OSLC_LINK", 0);
												Data.put("PT_ERROR", Error);
												Data.put("GENTEXT_DATA", gtDataHash);
												Data.put("role", UserName);
												Data.put("database", DatabaseName);
												Data.put("token", Token);
												Data.put("timestamp", Timestamp);
												Data.put("user", Username);
												
												//Parse Template
												WebControlText = Parser.evaluate(Data, new File(SubmitTemplate));
																	
												if(Error.isFatalError())
													{
														Error.appendMessage("Failed to Parse the Template");
														return;
													}
										
												// clear the data structure and hashtable
												Data.clear();
												gtDataHash.clear();
															
												String RoleName = DbUtils.FileNameFilter(CCMRole + "_" + Tname  + Cust);
												Templates.put(RoleName, WebControlText);
												FileHash.put("[" + CCMRole + "]", packageName + "/" + RoleName);
											}
									}//End Role Loop
						
								//Create State Dialog	
								DataStruct.NewTemplate(Tname, FileHash, FormType, getAttrs(Manager, XMLData, LifeCycles[LfcLoop], States[LoopValue], true, SubmitForm, "_$___CONSIDER_ALL_ROLES___$_"));

								
							}// End Try
						  catch(WsletException e)
							{
								log.info("LoadTemplate WsletException: " + e.getMessage());
								Error.setGeneralError("Failed to Load the Template");
								return;
							}
						  catch(Exception e2)
							{
								log.info("LoadTemplate Exception: " + e2.getMessage());
								Error.setGeneralError("Failed to Load the Template");
								return;
							}							
						}//End Process States-----------------------------------------------------------------------------------									
				}
	
		//Write Submitter and Transition Values
		DataStruct.NewValueListBox("START_HERE", START_HERE_TRANSITIONS, START_HERE_LABELS);
		// The value listboxes are filled only now, after every lifecycle's transitions are
		// collected, so both lists span all lifecycles.
		DataStruct.NewValueListBox("COPY", COPY_TRANSITIONS, COPY_LABELS);
			
		// RoleConfig is passed as the text to prepend to the config file. The base web type table
		// tells CreatePackage which control files to copy into the package.
		CreatePackage(XMLname, packageName, Merge, Username, Templates, DataStruct, README, VERSION, ProcessImage, Reports, RoleConfig, Error, Manager.getBaseWebTypeTable());
		Manager.clearBaseWebType();//Clears TemplateParser Hash to ensure data is correct
		if(Error.isFatalError())
			{
				Error.appendMessage("Failed to Create the Transition Package");
				return;
			}
	
	}
	catch(Exception E)
		{
			log.info("CrProcessTemplates: Failed in createLifeCycleHTML()");
			// Unexpected exceptions are logged through PTUtility.logError and reported as a load
			// failure.
			PTUtility.logError(E);
			Error.setGeneralError("Failed to Load ChangeRequest Process");
			return;
		}
}
}
