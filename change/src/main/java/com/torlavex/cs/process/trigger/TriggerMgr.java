/*
 * Builds two kinds of output from trigger script files on disk. The first path lists the scripts
 * in the triggers directory and in each template package's wsconfig/triggers folder, then emits
 * JavaScript that fills arrays of {name, path} objects keyed by a resource label or a package
 * name. The second path reads one script and cuts out the <trigger> XML block held in its
 * comments. It strips the comment markers, parses the block into a DOM, writes an HTML help page
 * under the system temp directory and loads that page back as a string. Failures in either path
 * are logged, and the caller gets a partial or null result, with a PTError set for help pages.
 */
package com.torlavex.cs.process.trigger;

import com.torlavex.cs.XmlMgrBase;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Vector;

import org.apache.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class TriggerMgr extends XmlMgrBase
{
   /**
    * Define the debug logger
    */
   static final Logger log = Logger.getLogger(TriggerMgr.class);

   //tag names used in the trigger XML
   public static final String TAG_TRIGGER       = "trigger";
   public static final String TAG_DESCRIPTION   = "description";
   public static final String TAG_USAGE         = "usage";
   public static final String TAG_VERSION       = "version";
   public static final String TAG_ARGUMENT      = "argument";
   public static final String TAG_NAME          = "name";
   public static final String TAG_REQUIRED      = "required";
   public static final String TAG_TYPE          = "type";
   public static final String TAG_OPEN          = "<";
   public static final String TAG_OPEN_SLASH    = "</";
   public static final String TAG_CLOSE         = ">";
		
  /**
    * Create the array of triggers as a JavaScript string
    * 
    * @return String representing JavaScript array of triggers
    */
	public String generateTriggerJavaScript(String trigger)
	{
		StringBuilder retval = new StringBuilder();
		try {
			// read the trigger scripts and any template supplied scripts
			ArrayList pkgsWithTriggers = GetTemplatePackages();
			// Holds the plain file names from the triggers directory, minus subdirectories and the
			// one excluded script.
			ArrayList triggerList = getInstalledTriggers();
			
			// The sort ignores case, so index i in the standard array follows alphabetical order;
			// the same sorted list is later merged into each package list.
			Collections.sort(triggerList, String.CASE_INSENSITIVE_ORDER);
			
			// Declares the object under the caller's variable name; every later line indexes into
			// it, so it must be emitted first. For example, trigger "trg" gives "var trg = new
			// Object();".
			retval.append("var " + trigger + " = new Object();" + PTUtility.Line_Separator);
			// The standard list is keyed by the text of resource string lbl00683, quoted through
			// valueToJSString, rather than by a fixed literal.
			retval.append(trigger + "[" + StringUtils.valueToJSString(PTUtility.getSystemData().getResourceString("lbl00683")) + "] = new Array();" + PTUtility.Line_Separator);
			
			// Initialize array with each package name
			for (int i=0; i<pkgsWithTriggers.size(); i++) {
				// Every package array is created before any entries are written, because
				// getPackageTriggerJavaScript assigns into these arrays by index.
				retval.append(trigger + "['" + (String) pkgsWithTriggers.get(i) + "'] = new Array();" + PTUtility.Line_Separator);
			}
				
			// Entry paths are formed by plain concatenation of this directory and the file name,
			// with no separator added here.
			String sTriggerPath = PTUtility.getTriggersDir();
			
			// Add every installed trigger to the standard array
	    	
			for (int i=0; i<triggerList.size(); i++) {
				String name = (String) triggerList.get(i);
	    		
				// Add trigger to the standard list
				retval.append(trigger + "[" + StringUtils.valueToJSString(PTUtility.getSystemData().getResourceString("lbl00683")) + "][" + i + "] = ");
				
				// Backslashes are doubled before quotes are escaped; in the other order the
				// backslash added for a quote would itself be doubled. Example: a\b'c becomes
				// a\\b\'c inside the single-quoted literal.
				retval.append("{name: '" + name.replace("\\", "\\\\").replace("'", "\\'") + "', ");
				// The path is encoded with escape16 and wrapped in a JavaScript unescape() call,
				// which decodes it when the script runs.
				retval.append("path: unescape('" + PTUtility.escape16(sTriggerPath + name) + "')};");
				retval.append(PTUtility.Line_Separator);
			}
			
			// Check for package triggers						
			for (int pkg=0; pkg<pkgsWithTriggers.size(); pkg++) {
				// Package entries are appended after all standard entries, each package reusing
				// the sorted installed list.
				retval.append(getPackageTriggerJavaScript((String)(pkgsWithTriggers.get(pkg)), triggerList, trigger));
			}
		}
		catch (Exception e) {
     	// The exception ends generation early, and whatever was appended so far is still returned,
     	// so a caller can receive a truncated script.
     	log.error("TriggerMgr: Failed to retreive triggers", e);
		}
	    
		return retval.toString();
	}
	
  /**
    * Create the array of triggers belonging to a specific package as a JavaScript string.
    * Parameters include: 
    * @param packageName = name of the package, ex. "Default"
    * @param installedTriggers = a list of trigger names as ArrayList
    * @param triggerArrayName (Javascript only) = name of the main array to which to add elements
    * @return String representing JavaScript array of triggers
    */
	private String getPackageTriggerJavaScript(String packageName, ArrayList installedTriggers, String triggerArrayName)
	{
		// Relative folder inside a package, later prefixed by the base template directory; package
		// Default gives Default/wsconfig/triggers with the platform separator.
		String packagePath = packageName + PTUtility.File_Separator + "wsconfig" + PTUtility.File_Separator + "triggers";
		String fullPath = PackageInstaller.getBaseTemplateDir() + packagePath;
		// listFiles returns null when the folder is missing or is not a directory; the null check
		// then leaves just the installed triggers in the list.
		File[] fileList = new File(fullPath).listFiles();
		StringBuilder retval = new StringBuilder();
		ArrayList packageTriggers = new ArrayList();
		ArrayList packageTriggerDefs = new ArrayList();
		int i=0;
		
		// Starts from the installed triggers, so each package list holds every standard trigger
		// plus the package's own scripts.
		packageTriggers.addAll(installedTriggers);
		
		if (fileList != null) {
			for (i=0; i<fileList.length; i++) {
				// only files, directories are skipped
				if (fileList[i].isDirectory() == false) {
					// Trigger name may already be in the list
					if (! packageTriggers.contains(fileList[i].getName())) {
						packageTriggers.add(fileList[i].getName());
					}
					// Records every package file name, including ones that match an installed
					// trigger, so a package file of the same name takes over that entry's path
					// below.
					packageTriggerDefs.add(fileList[i].getName());
				}
			}
		}
		
		// Re-sorted because package-only names were appended at the end; contains() compares
		// exactly, so names differing only in case stay as separate entries.
		Collections.sort(packageTriggers, String.CASE_INSENSITIVE_ORDER);		
		
		// Build JavaScript with package triggers
		for (i=0; i<packageTriggers.size(); i++) {
			String name = (String) packageTriggers.get(i);
			// Add trigger to the package list
			retval.append(triggerArrayName + "['" + packageName + "'][" + i + "] = ");
			retval.append("{name: '" + name.replace("\\", "\\\\").replace("'", "\\'") + "', ");
			// A name found in the package folder points into the package; otherwise the entry
			// falls back to the standard triggers directory.
			if (packageTriggerDefs.contains(name)) {
				retval.append("path: unescape('" + PTUtility.escape16(PackageInstaller.getBaseTemplateDir() + packagePath + PTUtility.File_Separator + name) + "')};");
			} else {
				retval.append("path: unescape('" + PTUtility.escape16(PTUtility.getTriggersDir() + name) + "')};");			
			}
			retval.append(PTUtility.Line_Separator);
		}
		
		return retval.toString();
	}

  /**
    * Get the list of trigger scripts included in the default installation
    * @return ArrayList of triggers
    */
	private ArrayList getInstalledTriggers() 
	{		
   	//read the trigger scripts
   	ArrayList retval = new ArrayList();
	  String sTriggerPath = PTUtility.getTriggersDir();
   	// A missing or unreadable directory makes listFiles return null, and the method then returns
   	// an empty list.
   	File[] fileList = new File(sTriggerPath).listFiles();
   	
   	if (fileList != null) {
			for (int i=0; i<fileList.length; i++) {
				
				File currentFile = fileList[i];
	  		// Skips subdirectories and keeps warn_about_missing_trelation.js out of the standard
	  		// list.
	  		if ((! currentFile.isDirectory()) && (! "warn_about_missing_trelation.js".equals(currentFile.getName()))) {
            retval.add(currentFile.getName());
	  		}   		
   		}
		}
	  
	  return retval;
	}


  /**
    * Get the list of packages installed.
    * @return ArrayList of package names
    */
	private ArrayList GetTemplatePackages()
	{				
		String strFilePath;
	    
		int i = 0;
		int nCount = 0;
		String[] strFileNames;
	    
		ArrayList retval = new ArrayList();

		try
		{			
			// File.list() returns null rather than throwing when the directory is missing; the
			// loop below then fails on its first access, and the outer catch returns the empty
			// list.
			strFileNames = new File(PackageInstaller.getBaseTemplateDir()).list();
		}
		catch (Exception exception)
		{
			PackageInstaller.PrintError("Template directory not found: " + PackageInstaller.getBaseTemplateDir());
			return retval;
		}

		try
		{
			// The loop ends when i runs past the array: the ArrayIndexOutOfBoundsException is
			// caught by the outer handler, which leaves retval holding the directories collected
			// so far.
			while (strFileNames[i] != null)
			{
				try
				{
					strFilePath = PackageInstaller.getBaseTemplateDir() + strFileNames[i];

					// Only subdirectories of the base template directory count as packages; plain
					// files there are ignored.
					if ((new File(strFilePath)).isDirectory() == true)
					{						
						retval.add(strFileNames[i]);
						nCount++;
					}

					i++;
				}
				catch (Exception exception)
				{
					PackageInstaller.PrintError("Template directory error: " + exception.getMessage());
					PackageInstaller.PrintError("Template directory read error: " + PackageInstaller.getBaseTemplateDir());
				}
			}   
		}   
		catch (Exception exception)
		{
			//do nothing, we reached the end of the file listing
		}
	    
		return retval;
	}

  //Load the trigger scripts up and use a parser to pull the XML data out 
	//of the trigger scripts.  Once loaded use the XML info to generate a simple
	//help page for the trigger scripts.
	public String getTriggerHelpPage(String name, String path, PTError error)
	{
	  File file = new File(path);
	  // The help file name comes from the caller's name plus .html; for example, name notify.js
	  // gives <systemDir>/temp/notify.js.html.
	  File helpfile = new File(PTUtility.getSystemDir() + PTUtility.File_Separator + "temp" + PTUtility.File_Separator + name + ".html");
	  String content = null;
	  
	  try {
	      // After canonicalization, path must lie under the triggers directory or under the base
	      // template directory; canonical paths resolve .. segments, so a relative escape such as
	      // ../../x is rejected.
	      if (!isInsideDir(new File(PTUtility.getTriggersDir()), file)
	              && !isInsideDir(new File(PackageInstaller.getBaseTemplateDir()), file)) {
	          throw new Exception(path + " is not a trigger script.");
	      }
	      // name becomes part of the output path, so the same containment test keeps the generated
	      // page inside temp; a name such as ../x resolves outside it and is refused.
	      if (!isInsideDir(new File(PTUtility.getSystemDir() + PTUtility.File_Separator + "temp"), helpfile)) {
	          throw new Exception(name + " is not a valid trigger name.");
	      }
	      if (file.exists()) {
	          // Makes sure temp exists before the help page is written into it.
	          checkForTriggerHelpDirectory();
	          generateTriggerHelpFile(file, helpfile, error);
	          // The page is written to disk first and then read back as UTF-8 to produce the
	          // returned content.
	          content = PTUtility.loadFile(helpfile, "UTF-8");
	      }
	      else {
	          throw new Exception(path + " does not exist.");
	      }
	  	
	      // An empty page counts as a failure, just like a missing one.
	      if ((content == null) || (content.length() == 0)) {
	          throw new Exception("Help page is null or length is 0.");
	      }	      
	  }
	  catch(Exception ex) {
	      log.info("Failed to load trigger help page: " + ex.getMessage());
	      log.error(ex);
	      error.setGeneralError();
	      error.appendMessage("Failed to load trigger help page: " + ex.getMessage());

	      // null, together with the general error set on error, is how callers detect failure.
	      content = null;
	  }
	  
	  return content;
	}
	
	//Called from the getTriggerHelpPage() 
	private void generateTriggerHelpFile(File file, File helpfile, PTError error) throws Exception
	{
	  String fileName = file.getName();
		String content = null;
		String textData = null;
		
		content = PackageInstaller.ReadFile(file.getAbsolutePath(), false);
		
		// types: 1 = PERL, 2 = Javascript, 3 = rem
		if (fileName.toLowerCase().endsWith(".pl") || fileName.toLowerCase().endsWith(".sh") || fileName.toLowerCase().endsWith(".py"))
			textData = parseXMLContent(content, 1); // begin end tags #
	  else if (fileName.toLowerCase().endsWith(".js") || fileName.toLowerCase().endsWith(".java"))
	  	textData = parseXMLContent(content, 2); // begin end tags //
    else if (fileName.toLowerCase().endsWith(".bat")) 
    	textData = parseXMLContent(content, 3); // begin end tags rem

	  // A script without a <trigger> block, or with an unmatched extension, falls back to a blank
	  // template, so the page shows "Not available" for description, usage and version and an
	  // empty arguments table.
	  if (textData == null)
	  	textData = getEmptyXMLContent();
	  	
	  createHelpHtmlPage(fileName, helpfile, textData, error);
	}
	
	//Called from generateTriggerHelpFile()
	private void createHelpHtmlPage(String fileName, File helpfile, String content, PTError error) throws Exception
	{
		Document document = null;
		StringBuilder htmlData = new StringBuilder("");
				
		// If parsing fails, LoadXMLData has already set the error and returns null; the getters
		// below then dereference it, and the exception reaches getTriggerHelpPage's catch.
		document = LoadXMLData(content, error);
	
    htmlData.append("<HTML>" + PTUtility.Line_Separator);
    htmlData.append("  <HEAD>" + PTUtility.Line_Separator);
    htmlData.append(PTUtility.getMetaDataContentType() + PTUtility.Line_Separator);
    htmlData.append("    <STYLE type=\"text/css\">" + PTUtility.Line_Separator);
    htmlData.append("        <!--" + PTUtility.Line_Separator);
    // The stylesheet is read from the include directory and inlined, so the page needs no external
    // CSS reference.
    htmlData.append(PackageInstaller.ReadFile(PTUtility.getIncludeDir() + "styles/admin_lifecycle.css", false) + PTUtility.Line_Separator);
    htmlData.append("        -->" + PTUtility.Line_Separator);
    htmlData.append("    </style>" + PTUtility.Line_Separator);
    htmlData.append("  <SCRIPT LANGUAGE=\"JavaScript1.1\">" + PTUtility.Line_Separator);
    htmlData.append("    function get_script_usage()" + PTUtility.Line_Separator);
    htmlData.append("    {" + PTUtility.Line_Separator);
    // Usage is fetched without HTML escaping and escape16-encoded for the get_script_usage
    // function, while the copy in the body below is HTML-escaped instead.
    htmlData.append("       return unescape(\"" + PTUtility.escape16(getMainUsage(document, false)) + "\");" + PTUtility.Line_Separator);
    htmlData.append("    }" + PTUtility.Line_Separator);
    htmlData.append("  </SCRIPT>" + PTUtility.Line_Separator);
    htmlData.append("  </HEAD>" + PTUtility.Line_Separator);
    htmlData.append("  <BODY>" + PTUtility.Line_Separator);
    htmlData.append("     <TABLE WIDTH=\"100%\" CELLSPACING=0 CELLPADDING=5 BORDER=0>" + PTUtility.Line_Separator);
    htmlData.append("        <TR>" + PTUtility.Line_Separator);
    htmlData.append("           <TD>" + PTUtility.Line_Separator);
    htmlData.append("              <H2>" + fileName + "</H2>" + PTUtility.Line_Separator);
    htmlData.append("              <BLOCKQUOTE>" + PTUtility.Line_Separator);
    htmlData.append(getMainDescription(document, true) + PTUtility.Line_Separator);
    htmlData.append("              </BLOCKQUOTE>" + PTUtility.Line_Separator);
    htmlData.append("              <H3>Usage</H3>" + PTUtility.Line_Separator);
    htmlData.append("              <BLOCKQUOTE>" + PTUtility.Line_Separator);
    htmlData.append(getMainUsage(document, true) + PTUtility.Line_Separator);
    htmlData.append("              </BLOCKQUOTE>" + PTUtility.Line_Separator);
    htmlData.append("              <H3>Version</H3>" + PTUtility.Line_Separator);
    htmlData.append("              <BLOCKQUOTE>" + PTUtility.Line_Separator);
    htmlData.append(getMainVersion(document, true) + PTUtility.Line_Separator);
    htmlData.append("              </BLOCKQUOTE>" + PTUtility.Line_Separator);
    htmlData.append("              <H3>Arguments</H3>");
    htmlData.append("              <TABLE WIDTH=\"100%\" CELLSPACING=0 CELLPADDING=5 BORDER=1>" + PTUtility.Line_Separator);
    htmlData.append("                <TR>" + PTUtility.Line_Separator);
    htmlData.append("                  <TD WIDTH=\"20%\" BGCOLOR=lightgrey>Name</TD>" + PTUtility.Line_Separator);
    htmlData.append("                  <TD WIDTH=\"15%\" BGCOLOR=lightgrey>Required</TD>" + PTUtility.Line_Separator);
    htmlData.append("                  <TD WIDTH=\"15%\" BGCOLOR=lightgrey>Type</TD>" + PTUtility.Line_Separator);
    htmlData.append("                  <TD WIDTH=\"50%\" BGCOLOR=lightgrey>Description</TD>" + PTUtility.Line_Separator);
    htmlData.append("                </TR>" + PTUtility.Line_Separator);

    // Arguments are read from elements named argument1, argument2 and so on in order; the first
    // one with a missing or empty name ends the table, so argument1 followed by argument3 shows
    // only argument1.
    int count = 1;
    String name = null;
    String required = null;
    String type = null;
    String description = null;

    while(true) {
        // getAttrName gives "" when the argumentN element is absent and null when its name is
        // empty, and both stop the loop.
        name = getAttrName(document, true, "argument" + count);
        
        if ((name == null) || (name.length() == 0)) {
            break;
        }
        
        type = getAttrType(document, true, "argument" + count);
        required = getAttrRequired(document, true, "argument" + count);
        description = getAttrDescription(document, true, "argument" + count);
        
        htmlData.append("                <TR>" + PTUtility.Line_Separator);
        htmlData.append("                  <TD>" + name + "</TD>" + PTUtility.Line_Separator);
        htmlData.append("                  <TD>" + required + "</TD>" + PTUtility.Line_Separator);
        htmlData.append("                  <TD>" + type + "</TD>" + PTUtility.Line_Separator);
        htmlData.append("                  <TD>" + description + "</TD>" + PTUtility.Line_Separator);
        htmlData.append("                </TR>" + PTUtility.Line_Separator);
        count++;
    }
    
    htmlData.append("              </TABLE>" + PTUtility.Line_Separator);
    
    htmlData.append("           </TD>" + PTUtility.Line_Separator);
    htmlData.append("        </TR>" + PTUtility.Line_Separator);
    htmlData.append("     </TABLE>" + PTUtility.Line_Separator);
    htmlData.append("  </BODY>" + PTUtility.Line_Separator);
    htmlData.append("</HTML>" + PTUtility.Line_Separator);
    	 
    // Writes the finished page to the help file path that getTriggerHelpPage reads back right
    // after.
    PackageInstaller.WriteFile(helpfile.getAbsolutePath(), htmlData.toString());
	}
	
	//Called from generateTriggerHelpFile() to cut the <trigger> XML block out
	//of a trigger script and strip the comment markers from its lines, so
	//it needs the type param to know which comment marker begins the line
	private String parseXMLContent(String sString, int type)
	{
		String sTagBegin = "<trigger>";
  	String sTagEnd = "</trigger>";
  		  	
  	int nBegin = -1;
  	int nEnd = -1;
  	
  	// Only the first occurrence of each tag is used; if </trigger> comes before <trigger>, the
  	// substring call throws and the failure reaches getTriggerHelpPage's catch.
  	nBegin = sString.indexOf(sTagBegin);
    nEnd = sString.indexOf(sTagEnd);
    
    if ((nBegin == -1) || (nEnd == -1))
    {  	
    	if (PTUtility.getDebug())
    		log.info("Invalid XML Content: failed to find trigger begin and end tags");   		
    		
    	return null;
    }
    
    // Keeps the text from the begin tag through the last character of the end tag; for example, "#
    // <trigger>x</trigger> end" keeps "<trigger>x</trigger>".
    String sTrigger = sString.substring(nBegin, nEnd + sTagEnd.length());
  	
  	// types: 1 = PERL, 2 = Javascript, 3 = rem
		if (type == 1) {
			// The pieces returned by parseValues for the marker are joined with no separator to
			// rebuild the block.
			Vector values = PTUtility.parseValues(sTrigger, "#");
			sTrigger = "";
			for (int i=0; i<values.size(); i++)
		  	sTrigger += values.get(i);
	  }
    else if (type == 2) {
  	 	Vector values = PTUtility.parseValues(sTrigger, "//");
  	 	sTrigger = "";
    	for (int i=0; i<values.size(); i++)
    		sTrigger += values.get(i);
    }
    else if (type == 3) {
    	// Batch scripts get two passes, first with REM and then with rem, the second running on
    	// the joined output of the first.
    	Vector values = PTUtility.parseValues(sTrigger, "REM");
      String sTemp = "";
    	for (int i=0; i<values.size(); i++)
    		sTemp += values.get(i);
    		
  	 	values = PTUtility.parseValues(sTemp, "rem");
  	 	sTrigger = "";
    	for (int i=0; i<values.size(); i++)
    		sTrigger += values.get(i); 
    }
  	
    // For a type other than 1 to 3, the cut block is returned with its markers intact.
    return sTrigger;
  }

  //Called from getTriggerHelpPage() to check that a file lies below a directory
  private static boolean isInsideDir(File baseDir, File file) throws IOException
  {
      // The separator is appended so the prefix test stops at a path component: base /t accepts
      // /t/a.js but not /t2/a.js, and the base directory itself fails the test.
      String basePath = baseDir.getCanonicalPath();
      if (!basePath.endsWith(File.separator)) {
          basePath += File.separator;
      }
      return file.getCanonicalPath().startsWith(basePath);
  }

  //Called from getTriggerHelpPage()
 	private void checkForTriggerHelpDirectory() 
 	{
		File tempDir = new File(PTUtility.getSystemDir() + PTUtility.File_Separator + "temp");

		if (! tempDir.exists()) {
			// mkdirs also creates any missing parent directories of temp.
			tempDir.mkdirs();
		}
  }
 	
  //Generate an XML Document from the XML data that was parsed out of the trigger scripts	
  public Document LoadXMLData(String sData, PTError error)
  {
  	try {
  		if (PTUtility.getDebug())
      	log.info(sData);
  		
  		//prepend the XML version header for the parser
	    sData = GetXMLVersion() + sData;    
	    
	    // A non-null result is the parsed document; a null result falls through to the "XML
	    // Document is Invalid" error below.
	    Document errorDoc = LoadXMLDocument(sData, error);
	
	    if (errorDoc != null) {
	        return errorDoc;
	    }
		} 
  	catch (Exception e) {
    	if (PTUtility.getDebug())
    		log.info("XML Data cannot be parsed");
    		
    		// Any exception while parsing becomes a general error on the caller's PTError, with
    		// null returned.
    		error.setGeneralError("XML Data cannot be parsed");
    		return null;
    	}
			
    if (PTUtility.getDebug())
    	log.info("XML Document is Invalid");
    
    error.setGeneralError("XML Document is Invalid");
    
    return null;
  }
  
  //Called from generateTriggerHelpFile()
  private String getEmptyXMLContent()
  {
  	StringBuilder sRetVal = new StringBuilder("");
  	  	
  	// Blank block whose single argument1 has an empty name, so the argument loop in
  	// createHelpHtmlPage stops at once.
  	sRetVal.append("<trigger>" + PTUtility.Line_Separator);
  	sRetVal.append("\t<usage></usage>" + PTUtility.Line_Separator);
  	sRetVal.append("\t<version></version>" + PTUtility.Line_Separator);
  	sRetVal.append("\t<description></description>" + PTUtility.Line_Separator);
  	sRetVal.append("\t<argument1>" + PTUtility.Line_Separator);
  	sRetVal.append("\t\t<name></name>" + PTUtility.Line_Separator);
  	sRetVal.append("\t\t<required></required>" + PTUtility.Line_Separator);
  	sRetVal.append("\t\t<type></type>" + PTUtility.Line_Separator);
  	sRetVal.append("\t\t<description></description>" + PTUtility.Line_Separator);
  	sRetVal.append("\t</argument1>" + PTUtility.Line_Separator);
  	sRetVal.append("</trigger>" + PTUtility.Line_Separator);
	
  	return sRetVal.toString();
	}
  
  //Called from createHelpHtmlPage()
  private String getMainDescription(Document document, boolean bForHtmlPage)
  {
    String description = null;

  	Node firstObjectNode = null;
    // Finds the trigger element starting from the document's first child; if it is absent the
    // method returns "" and not the placeholder.
    firstObjectNode = GetFirstObjectNodeByName(document.getFirstChild(), "trigger", "SKIP");
 
    if (firstObjectNode == null) {
    	if (PTUtility.getDebug())
      	log.info("Trigger XML is Invalid");

       return "";
    }

    // getTriggerNodeAttribute turns both a missing and an empty description into null, which
    // selects the placeholder below.
    description = getTriggerNodeAttribute(firstObjectNode, "description", "trigger");

    if (description == null) {
        //use a placeholder when getTriggerNodeAttribute returned nothing
        description = "Not available";
    }
    
    if (bForHtmlPage) {
        // HTML escaping is applied only for the page body; the raw form is returned otherwise.
        return PTUtility.createValidHtmlString(description);
    }
    
    return description;
  }
  
	//Called from createHelpHtmlPage()
  private String getMainUsage(Document document, boolean bForHtmlPage)
  {
    String usage = null;

		Node firstObjectNode = null;
    firstObjectNode = GetFirstObjectNodeByName(document.getFirstChild(), "trigger", "SKIP");
           
    if (firstObjectNode == null) {
    	if (PTUtility.getDebug())
      	log.info("Trigger XML is Invalid");

       return "";
    }
    
    // Same lookup as the description, but for the usage element; createHelpHtmlPage asks for both
    // the raw and the escaped form.
    usage = getTriggerNodeAttribute(firstObjectNode, "usage", "trigger");

    if (usage == null) {
        //use a placeholder when getTriggerNodeAttribute returned nothing
        usage = "Not available";
    }
    
    if (bForHtmlPage) {
        return PTUtility.createValidHtmlString(usage);
    }
    
    return usage;    
  }
  
  //Called from createHelpHtmlPage()
  private String getMainVersion(Document document, boolean bForHtmlPage)
  {
    String version = null;

		Node firstObjectNode = null;
    firstObjectNode = GetFirstObjectNodeByName(document.getFirstChild(), "trigger", "SKIP");
           
    if (firstObjectNode == null) {
    	if (PTUtility.getDebug())
      	log.info("Trigger XML is Invalid");

       return "";
    }
    
    // A missing or empty version is shown as "Not available".
    version = getTriggerNodeAttribute(firstObjectNode, "version", "trigger");

    if (version == null) {
        version = "Not available";
    }
    
    if (bForHtmlPage) {
        return PTUtility.createValidHtmlString(version);
    }
    
    return version;
  }

  //Called from createHelpHtmlPage()
  private String getAttrDescription(Document document, boolean bForHtmlPage, String nameArg)
  {
    String description = null;

	  Node firstObjectNode = null;
    // nameArg names the argument element, such as argument2, and the description is looked up
    // inside it.
    firstObjectNode = GetFirstObjectNodeByName(document.getFirstChild(), nameArg, "SKIP");
           
    if (firstObjectNode == null) {
    	if (PTUtility.getDebug())
      	log.info("Trigger XML is Invalid");

       return "";
    }
    
    description = getTriggerNodeAttribute(firstObjectNode, "description", nameArg);

    // The placeholder is returned without escaping; only real values pass through
    // createValidHtmlString.
    if ((description == null)) {
        description = "Not available";
    }
    else {
        if (bForHtmlPage) {
            return PTUtility.createValidHtmlString(description);
        }
    }
    
    return description;
  }
  
  //Called from createHelpHtmlPage()
	private String getAttrName(Document document, boolean bForHtmlPage, String nameArg)
  {
    String name = null;

	  Node firstObjectNode = null;
    firstObjectNode = GetFirstObjectNodeByName(document.getFirstChild(), nameArg, "SKIP");
           
    // An absent argumentN element returns "", which createHelpHtmlPage reads as the end of the
    // argument list.
    if (firstObjectNode == null) {
    	if (PTUtility.getDebug())
      	log.info("Trigger XML is Invalid");

       return "";
    }
    
    name = getTriggerNodeAttribute(firstObjectNode, "name", nameArg);

    // Unlike the other getters, an empty or missing name yields null rather than a placeholder,
    // which ends the argument loop.
    if ((name == null)) {
        return name;               
    }
    
    if (bForHtmlPage) {
        return PTUtility.createValidHtmlString(name);
    }
    
    return name;
  }

  //Called from createHelpHtmlPage()
  private String getAttrType(Document document, boolean bForHtmlPage, String nameArg)
  {
    String type = null;

		Node firstObjectNode = null;
    firstObjectNode = GetFirstObjectNodeByName(document.getFirstChild(), nameArg, "SKIP");
           
    if (firstObjectNode == null) {
    	if (PTUtility.getDebug())
      	log.info("Trigger XML is Invalid");

       return "";
    }
    
    // A missing or empty type shows as "Not available" in the argument row.
    type = getTriggerNodeAttribute(firstObjectNode, "type", nameArg);

    if ((type == null)) {
        type = "Not available";
    }
    else {
        if (bForHtmlPage) {
            return PTUtility.createValidHtmlString(type);
        }
    }
    
    return type;
  }
  
  //Called from createHelpHtmlPage()
  private String getAttrRequired(Document document, boolean bForHtmlPage, String nameArg)
  {
    String required = null;

		Node firstObjectNode = null;
    firstObjectNode = GetFirstObjectNodeByName(document.getFirstChild(), nameArg, "SKIP");
           
    if (firstObjectNode == null) {
    	if (PTUtility.getDebug())
      	log.info("Trigger XML is Invalid");

       return "";
    }
    
    // A missing or empty required value shows as "Not available" in the argument row.
    required = getTriggerNodeAttribute(firstObjectNode, "required", nameArg);

    if ((required == null)) {
        required = "Not available";
    }
    else {
        if (bForHtmlPage) {
            return PTUtility.createValidHtmlString(required);
        }
    }
    
    return required;
  }

  //Called from the other derivative methods; empty values are returned as null
  public String getTriggerNodeAttribute(Node objectNode, String nodeName, String objectName)
  {
      String result = null;
		    	  
      // Empty strings are folded into null, so callers need only one null test to choose their
      // placeholder.
      if((result = getNodeAttribute(objectNode, nodeName, objectName)) != null) {
          if (result.length() != 0) {
              return result;
          }
      }
      
      return null;
  }

}
