package com.torlavex.cs.util;

import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.ChangeRuntimeException;
import com.torlavex.cs.RequestParameters;
import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.integration.CmIntegration;
import com.torlavex.cs.internal.services.types.DatabaseEntry;
import com.torlavex.cs.process.PackageInstaller;
import com.torlavex.cs.process.trigger.Trigger;
import com.torlavex.cs.user.UserInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;

public class PTUtility {
	
	// Logger
	static final Logger log = Logger.getLogger(PTUtility.class);
	
	//Path of license library files
	public static String BIT32_LIBRARY_FILE = "";
	/**
	 * Both paths stay empty until setLicensingLibraryPath fills them in.
	 */
	public static String BIT64_LIBRARY_FILE = "";

	// os.specific line separator
	public static final String Line_Separator = System.getProperty("line.separator");
	public static final String File_Separator = System.getProperty("file.separator");
	private static String ccmRouterPort;
	private static String ccmHome;

	// parseTemplate(): Parse out the substitution markers in the HTML template
	public static String parseTemplate(RequestParameters requestParameters, PTError ptError) {
		
		String rc = null;
		
		// Every missing parameter becomes "NO_ACTION", so each marker is always replaced. The
		// window label checks below compare against this same value.
		String user = requestParameters.getParameter("user")==null?"NO_ACTION":requestParameters.getParameter("user");
		String role = requestParameters.getParameter("role")==null?"NO_ACTION":requestParameters.getParameter("role");
		String formAction = requestParameters.getParameter("CCM_SUBMIT_FORM")==null?"NO_ACTION":requestParameters.getParameter("CCM_SUBMIT_FORM");
		String token = requestParameters.getParameter("token")==null?"NO_ACTION":requestParameters.getParameter("token");
		String problem_number = requestParameters.getParameter("problem_number")==null?"NO_ACTION":requestParameters.getParameter("problem_number");
		String task_number = requestParameters.getParameter("task_number")==null?"NO_ACTION":requestParameters.getParameter("task_number");
		String cvid = requestParameters.getParameter("cvid")==null?"NO_ACTION":requestParameters.getParameter("cvid");
		String status = requestParameters.getParameter("status")==null?"NO_ACTION":requestParameters.getParameter("status");
		String crstatus = requestParameters.getParameter("crstatus")==null?"NO_ACTION":requestParameters.getParameter("crstatus");
		String templateFlag = requestParameters.getParameter("TEMPLATE_FLAG")==null?"NO_ACTION":requestParameters.getParameter("TEMPLATE_FLAG");
		String frameTemplateFlag = requestParameters.getParameter("FRAME_TEMPLATE_FLAG")==null?"NO_ACTION":requestParameters.getParameter("FRAME_TEMPLATE_FLAG");
		String timestamp = requestParameters.getParameter("timestamp")==null?"NO_ACTION":requestParameters.getParameter("timestamp");
		String crprocessxml = requestParameters.getParameter("CR_PROCESS_XML")==null?"NO_ACTION":requestParameters.getParameter("CR_PROCESS_XML");
		String reportxml = requestParameters.getParameter("CS_REPORT_XML")==null?"NO_ACTION":requestParameters.getParameter("CS_REPORT_XML");
		String reportoverwrite = requestParameters.getParameter("CS_REPORT_ALLOWOVERWRITE")==null?"NO_ACTION":requestParameters.getParameter("CS_REPORT_ALLOWOVERWRITE");
		String database = requestParameters.getParameter("database")==null?"NO_ACTION":requestParameters.getParameter("database");
		String lifecycle = requestParameters.getParameter("LIFECYCLE_FLAG")==null?"NO_ACTION":requestParameters.getParameter("LIFECYCLE_FLAG");
		String mergexml1 = requestParameters.getParameter("CR_MERGE_XML1")==null?"NO_ACTION":requestParameters.getParameter("CR_MERGE_XML1");
		String mergexml2 = requestParameters.getParameter("CR_MERGE_XML2")==null?"NO_ACTION":requestParameters.getParameter("CR_MERGE_XML2");
		String searchbase = requestParameters.getParameter("USER_SEARCHBASE")==null?"NO_ACTION":requestParameters.getParameter("USER_SEARCHBASE");
		String searchstring = requestParameters.getParameter("search_string")==null?"NO_ACTION":requestParameters.getParameter("search_string");
		String searchType = requestParameters.getParameter("search_object_type")==null?"NO_ACTION":requestParameters.getParameter("search_object_type");
		String displayMode = requestParameters.getParameter("SUPP_DISPLAY_MODE")==null?"NO_ACTION":requestParameters.getParameter("SUPP_DISPLAY_MODE");
		String isModifiable = requestParameters.getParameter("IS_MODIFIABLE")==null?"NO_ACTION":requestParameters.getParameter("IS_MODIFIABLE");
		String searchDbs = requestParameters.getParameter("search_dbs")==null?"NO_ACTION":requestParameters.getParameter("search_dbs");
		String fromDbPath = requestParameters.getParameter("from_db_path")==null?"NO_ACTION":requestParameters.getParameter("from_db_path");
		String relationName = requestParameters.getParameter("RELATION_NAME")==null?"NO_ACTION":requestParameters.getParameter("RELATION_NAME");
		String externalContextData = requestParameters.getParameter("EXTERNAL_CONTEXT_DATA")==null?"NO_ACTION":requestParameters.getParameter("EXTERNAL_CONTEXT_DATA");
		String cvidList = requestParameters.getParameter("CVID_LIST")==null?"NO_ACTION":requestParameters.getParameter("CVID_LIST");

		try {

			
			// Get the form contents from the template html file
			File template_file = new File(getFormsDir()+getSystemData().getTemplateFile(templateFlag, role));

			if (log.isDebugEnabled())
				log.info("ParseTemplate: "+getFormsDir()+getSystemData().getTemplateFile(templateFlag, role));
			if (!template_file.exists() || !template_file.canRead()) {
				String errorstr = "Missing or unreadable template file: "+template_file.getName();
		   		ptError.setGeneralError(errorstr);
		   		throw new ChangeRuntimeException(errorstr);
			}

			byte buffer[] = new byte[(int) template_file.length()];
			FileInputStream stream = new FileInputStream(template_file);
			stream.read(buffer);
			stream.close();

			//Replace information with tokens cached in the request_parameters
			String strBuf = parseWslets(new String(buffer), requestParameters, ptError);

			// Context data and CVID list markers
			strBuf = parseSection(strBuf, "CCM_EXTERNAL_CONTEXT_DATA", escape16(externalContextData));
			// CCM_CVID_LIST has to be replaced before the CCM_CVID marker below, because
			// "CCM_CVID" is a prefix of "CCM_CVID_LIST". Reversing the order would turn every
			// CCM_CVID_LIST marker into the cvid value followed by "_LIST".
			strBuf = parseSection(strBuf, "CCM_CVID_LIST", escape16(cvidList));

			// Plugin the substitutions for the special markers
			strBuf = parseSection(strBuf, "CCM_SUBMIT_FORM", urlEscape(formAction));
			strBuf = parseSection(strBuf, "CCM_ROLE", urlEscape(role));
			strBuf = parseSection(strBuf, "CCM_TOKEN", htmlEscape(token));
			strBuf = parseSection(strBuf, "CCM_TIMESTAMP", urlEscape(timestamp));
			strBuf = parseSection(strBuf, "CCM_PROBLEM_NUMBER", urlEscape(problem_number));
			strBuf = parseSection(strBuf, "CCM_TASK_NUMBER", urlEscape(task_number));
			strBuf = parseSection(strBuf, "CCM_FRAME_TEMPLATE_FLAG", urlEscape(frameTemplateFlag));
			strBuf = parseSection(strBuf, "CCM_CVID", urlEscape(cvid));
			strBuf = parseSection(strBuf, "CCM_STATUS", urlEscape(status));				
			strBuf = parseSection(strBuf, "CCM_CRSTATUS", urlEscape(crstatus));
			strBuf = parseSection(strBuf, "CCM_CR_PROCESS_XML", urlEscape(crprocessxml));
			strBuf = parseSection(strBuf, "CCM_CR_MERGE_XML1", urlEscape(mergexml1));
			strBuf = parseSection(strBuf, "CCM_CR_MERGE_XML2", urlEscape(mergexml2));
			strBuf = parseSection(strBuf, "CCM_CS_REPORT_XML", urlEscape(reportxml));
			strBuf = parseSection(strBuf, "CCM_CS_REPORT_ALLOWOVERWRITE", urlEscape(reportoverwrite));
			strBuf = parseSection(strBuf, "CCM_DATABASE", urlEscape(database));
			strBuf = parseSection(strBuf, "CCM_RELATION_NAME", urlEscape(relationName));

			// Prefill data
			String prefill = requestParameters.getParameter(RequestParameters.PREFILL);
			prefill = prefill==null?"NO_ACTION":urlEscape(prefill);
			strBuf = parseSection(strBuf, "CCM_PREFILL", prefill);

			// Window label
			if (!role.equals("Admin")) {

				String contextDbLabel = null;
				
				// In central-server mode the context database comes from the active user info
				if(ServiceLocator.getServerTypeService().isCentralServer()){
					// On a central server, the context database of the active session replaces the
					// database request parameter before the label lookup.
					database = new CcmApi().GetActiveUserInfo(token).getContextDatabase();
				}
				
				for(DatabaseEntry dbEntry : ServiceLocator.databaseInfoProvider().getAllDatabases()) {
					if(dbEntry.getName().equals(urlUnescape(database))) {
						contextDbLabel = dbEntry.getLabel();
						break;
					}
				}

				// Get the window label for the current task context, problem, or user and role
				String windowlabel = contextDbLabel+" - "+role+" - "+user;
				// The label source is chosen in priority order: problem number, then task number,
				// then the display name, which is used only when a cvid was given. Otherwise the
				// label stays "database label - role - user".
				if (!problem_number.equals("NO_ACTION"))
					windowlabel = problem_number;
				else if (!task_number.equals("NO_ACTION"))
					windowlabel = task_number;
				else if (!cvid.equals("NO_ACTION")) {
					String displayname = requestParameters.getParameter("displayname");
					if (displayname != null)
						windowlabel = displayname;
				}

				strBuf = parseSection(strBuf, "CCM_WINDOW_LABEL", htmlEscape(windowlabel));

			} else
				strBuf = parseSection(strBuf, "CCM_WINDOW_LABEL", htmlEscape(role+" - "+user));

			// Handle special one-off wslets
			strBuf = parseSection(strBuf, "CCM_LIFECYCLE", urlEscape(lifecycle));
			strBuf = parseSection(strBuf, "CCM_USER_SEARCH_BASE", urlEscape(searchbase));		
			strBuf = parseSection(strBuf, "CCM_SEARCH_STRING", urlEscape(searchstring));
			strBuf = parseSection(strBuf, "CCM_SEARCH_TYPE", urlEscape(searchType));
			strBuf = parseSection(strBuf, "CCM_DISPLAY_MODE", urlEscape(displayMode));
			strBuf = parseSection(strBuf, "CCM_IS_MODIFIABLE", urlEscape(isModifiable));
			strBuf = parseSection(strBuf, "search_dbs", urlEscape(searchDbs));
			strBuf = parseSection(strBuf, "FROM_DB_PATH", urlEscape(fromDbPath));

			log.debug("ParseTemplate: After Parsing");
			log.debug(strBuf);
			rc = strBuf;
			
		} catch(Exception e) {
			// Runtime exceptions, including the missing-template one above, go to the caller. Any
			// other failure is logged, recorded in ptError, and the method returns null.
			if (e instanceof RuntimeException)
				throw (RuntimeException)e;
			log.error("ParseTemplate Exception: ", e);
			ptError.setGeneralError("Parse Template Failure");
	   	}
		return rc;
	}	

	// Encodes the HTML special characters of plain text
	private static String htmlEscape(String text) {
		// Null in gives null out. Each character is escaped once in a single pass, so an "&" added
		// here is never escaped again; for example, a<b becomes a&lt;b.
		if (text == null)
			return null;
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '&': sb.append("&amp;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&#39;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// Replaces every occurrence of section with the replacement text, without using a regex
	private static String parseSection(String inStrBuf, String section, String replacementText) {

		// A marker only matches in the text as it stood before this pass, so replacement text is
		// never rescanned in the same pass. Each later call scans the previous output, though, so
		// a substituted value that contains a later marker gets replaced again.
		int index = 0, lastIndex = 0;
		StringBuilder strBuf = new StringBuilder();
		int endIndex = inStrBuf.length();

		// Parse out the section substituting the replacement text as needed
		while (endIndex > 0 && index >= 0) {

			// With no further match, index becomes -1, which ends the loop. If the input is empty,
			// the loop never runs and the result is an empty string.
			index = inStrBuf.indexOf(section, lastIndex);

			if (index >= 0) {
				strBuf.append(inStrBuf.substring(lastIndex, index));
				strBuf.append(replacementText);
				lastIndex = index+section.length();
			}
		}

		//Append remaining string
		strBuf.append(inStrBuf.substring(lastIndex,endIndex));

		return strBuf.toString(); 
	}
	
	
	
	public static String loadFile(String filePath, String encoding) throws IOException {
		return loadFile(new File(filePath), encoding);
	}
	
	public static String loadFile(File file, String encoding) throws IOException {
		BufferedInputStream inStream = null;
		try {
            int len = (int) file.length();
            byte[] bytes = new byte[len];
            // A buffer size of 0 is rejected by BufferedInputStream, so an empty file uses 1 and
            // reads back as an empty string.
            inStream = new BufferedInputStream(new FileInputStream(file), Math.max(len, 1));
            int read = inStream.read(bytes, 0, len);
            if (read != len)
                throw new IOException("Number of bytes read (" + read + ") differs from file length (" + len + ")");
            return new String(bytes, encoding);
        } finally {
            if (inStream != null)
            	inStream.close();
        }
    }
	
	public static void writeFileToStream(File file, OutputStream out) throws IOException {
	    
		FileInputStream in = null;
	    
		try {
		    in = new FileInputStream(file);
	        byte[] buf = new byte[1024];
	        int len = 0;
	        // Copies in 1 KB chunks until end of file. Only the input is closed; the caller owns
	        // the output stream.
	        while ((len = in.read(buf)) != -1){
	            out.write(buf, 0, len);
	        }
	    	}  finally {
	    	if (in != null)
		    	in.close();
		    }
	    }
	
	// getSortInt(String dataType) -- Sort attributes in order
	public static Integer getSortInt(String dataType) {

		// Unknown types sort as -1. "seconds" gets 7 because the date branch is tested first. A
		// null dataType throws.
		Integer sort_int = new Integer(-1);

		if (dataType.equals("string"))
			sort_int = new Integer(0);
		else if (dataType.equals("listbox"))
			sort_int = new Integer(1);
		else if (dataType.equals("intb"))
			sort_int = new Integer(2);
		else if (dataType.equals("intbm"))
			sort_int = new Integer(3);
		else if (dataType.equals("intf"))
			sort_int = new Integer(4);
		else if (dataType.equals("intfm"))
			sort_int = new Integer(5);
		else if (dataType.equals("int"))
			sort_int = new Integer(6);
		else if (dataType.equals("date") || dataType.equals("seconds"))
			sort_int = new Integer(7);
		else if (dataType.equals("float"))
			sort_int = new Integer(8);
		else if (dataType.equals("years") || dataType.equals("quarters") || dataType.equals("months") ||
				dataType.equals("weeks") || dataType.equals("days") || dataType.equals("hours") ||
				dataType.equals("seconds"))
			sort_int = new Integer(9);

		return sort_int;
	}

	public static void executeSystemInitScript() {
		
		boolean executeOnce=false;
		
		File file = new File(getScriptsDir()+ "systemInit.pl");
		
		if (!file.exists()) {
			log.info("No system initialization trigger to execute");
			return;
		}
		
		String content;
		try {
			content = PTUtility.loadFile(file, "UTF-8");
		} catch ( IOException e ) {
			log.info("Error while loading System Init trigger file");
			return;
		}
		
		// Look to see if we need to execute the trigger again or not
		if ((content.indexOf("EXECUTE=ONCE") != -1)) {
			// With EXECUTE=ONCE, the trigger runs only until the file also contains EXECUTED=TRUE.
			// Without the marker it runs on every call.
			executeOnce=true;
			if (content.indexOf("EXECUTED=TRUE") != -1)
				return;
		}

		// The trigger runs with the first local database whose admin activation returns a session.
		String session = null;
		for(String dbName : ServiceLocator.databaseInfoProvider().getAllLocalDatabaseNames())
		{
			session = new CcmApi().activateDatabaseAdmin(dbName);
			if (session!=null)
				break;
		}

		if (session!=null) {
			Trigger trigger = new Trigger();
			try {
				 trigger.SystemInitTrigger(session);
				
				// The file is marked as executed only after the trigger returns without an
				// exception. After a failure the marker is unchanged, so the trigger runs again on
				// the next call.
				if (executeOnce) {

					String newContent;
					
					// Update the file content to indicate that systemInit trigger has been executed
					if (content.indexOf("EXECUTED=FALSE") != -1)
						newContent = PTUtility.substitute(content, "EXECUTED=FALSE", "EXECUTED=TRUE");
					else
						newContent = PTUtility.substitute(content, "EXECUTE=ONCE", "EXECUTE=ONCE EXECUTED=TRUE");

					//Write out the update to file
					PackageInstaller.WriteFile(file.getAbsolutePath(), newContent);
					
				}

				
			} catch (CcmApiException e) {
				log.info(e.getMessage());
			}
			catch (Exception e) {
				log.info("Failed to execute System Init Trigger");
			}
		}  else {
			log.info("Failed to execute System Init Trigger: No active databases found");
		}
	}

	// This is used to hide the passwords when they are being printed to log
	public static String restrictPrintedXMLData(String strBuff) {

		if (strBuff == null)
			return null;
		
		Map<String, String> changeableData = new HashMap<String, String >();
		// ".+" is greedy and does not cross line breaks. With two such elements on one line,
		// everything from the first opening tag to the last closing tag is replaced.
		changeableData.put("<csapi_app_id>.+</csapi_app_id>", "<csapi_app_id>removed from log</csapi_app_id>");
		changeableData.put("<csapi_password>.+</csapi_password>", "<csapi_password>removed from log</csapi_password>");
		
		for (Map.Entry<String, String> changeableEntry : changeableData.entrySet()) {
			strBuff = strBuff.replaceAll(changeableEntry.getKey(), changeableEntry.getValue());
		}

		return strBuff;
	}
	
	public static String getContentType(){
		return getSystemData().GetContentType() + " " + "charset=" + "UTF-8";
	}
	
	public static String getMetaDataContentType(){
		return "<META HTTP-EQUIV=Content-Type content=\"" + getSystemData().GetContentType() + "charset=" + "UTF-8" + "\">";
	}

	public static void printMemoryUsage(String component){
		if (log.isDebugEnabled()) {
			log.info(component+": Memory Usage: Total: ["+Runtime.getRuntime().totalMemory() + 
			"] Free: [" + Runtime.getRuntime().freeMemory() + 
			"] Used: [" + (Runtime.getRuntime().totalMemory()-Runtime.getRuntime().freeMemory()) + "]");
		}
	}
	
	public static String byteStringToUnicodeString(String resTemp){

		String strTemp = null; 
		char[] cArr = resTemp.toCharArray();
		int length = cArr.length;
		byte[] b = new byte[length];
		for(int j=0; j<length; j++){
			// Each char is cut to its low 8 bits, so this only works for strings that hold one raw
			// byte per char. For example, the chars 0xC3 0xA9 decode to "é".
			b[j] =  (byte)cArr[j];
		}
		try{
			strTemp = new String(b, "UTF-8");
		}catch(UnsupportedEncodingException uee){
			//unlikely to get this error as UTF-8 is always supported. Really no need to do anything here.
			strTemp = new String(b);
		}
		return strTemp;
	}

	/**
	 * Used to determine if an attribute a pseudo attribute, which does not need processed like a normal attribute in the system.
	 * @param attrName - The attribute name.
	 * @return Boolean indication if this attribute is pseudo or not.
	 */
	public static boolean isPseudoAttribute(String attrName) {
		
		// A null name throws instead of returning false.
		return ( attrName.equals("{BLANK}")
				|| attrName.equals("{LINE}")
				|| attrName.equals("{BEGIN_SECTION}")
				|| attrName.equals("{END_SECTION}")
				|| attrName.equals("{HTML_TEXT}")
				|| attrName.equals("{BASELINES}")
				|| attrName.equals("from_db")
				|| attrName.equals("from_db_path"));
		
	}
	
	public static List enumToSortedList(Enumeration e) {
		
		List list = new ArrayList();
		
		while (e.hasMoreElements())
			list.add(e.nextElement());
		
		// The elements must be mutually comparable, otherwise the sort throws ClassCastException.
		Collections.sort(list);
		
		return list;
	}
	
	public static boolean mergeConfig(String name, String value, String killer) {
		
		boolean ok = false;
		BufferedReader reader = null;

		// Local Files
		String cfgfile = getWsconfigDir() + "pt.cfg";

		try {
			
			// used to rebuild the configuration file
			StringBuilder configStrBuf = new StringBuilder("");
			
			// Open and Read all lines
			reader = new BufferedReader(new InputStreamReader(new FileInputStream(cfgfile),"UTF-8"));
			
			boolean match_found = false;
			String line=null;
			
			// Read through the configuration file and search for matching attribute entry, if any
			while ((line=reader.readLine())!= null){
				
				// Empty lines are kept. Every line is rewritten with the platform line separator.
				if (line.length()<=0) {
					configStrBuf.append(Line_Separator);
					continue;
				}
				
				// Found a match
				if (line.indexOf(name)>0 && line.charAt(0)!='#') {
					
					// A name found at column 0 does not match, since indexOf must be above 0.
					// Every matching line that does not start with '#' is rewritten, not just the
					// first.
					match_found=true;
					
					// The line keeps everything up to the end of the name, then the new value,
					// then everything from the first killer onwards. For example, name "A=", value
					// "2" and killer ";" turn "[CCM_SYSTEM]A=1;[/CCM_SYSTEM]" into
					// "[CCM_SYSTEM]A=2;[/CCM_SYSTEM]".
					int index = line.indexOf(name);
					// If the killer is not on the line, substring(-1) throws. The catch below then
					// logs the failure, the method returns false and the file is not written.
					int end = line.indexOf(killer);
					
					//KEEP THE BEGINNING INFO FROM NAME, PLUS THE NAME
					configStrBuf.append(line.substring(0,(index + (name.length()))));
					
					//APPEND NEW VALUE
					configStrBuf.append(value);
					
					// add the killer to the end
					configStrBuf.append(line.substring(end));

					//APPEND NEW LINE
					configStrBuf.append(Line_Separator);
				}
				else
					configStrBuf.append(line).append(Line_Separator);
			}
			
			// Close the reader
			reader.close();reader=null;
			
			// Match was not found, need to add a new entry
			if (!match_found) {
				
				// When no entry exists, a new one is put at the top of the file, wrapped in the
				// same CCM_SYSTEM tags.
				String entryStr = "[CCM_SYSTEM]"+name+value+killer+"[/CCM_SYSTEM]"+Line_Separator;
				
				//WRITE OUT ENTRY FILE UPDATES TO DISK
				if (PackageInstaller.WriteFile(cfgfile,entryStr+configStrBuf.toString())) {
					ok=true;
				}
				
			} else {
				
				//WRITE OUT ENTRY FILE UPDATES TO DISK
				if (PackageInstaller.WriteFile(cfgfile,configStrBuf.toString())) {
					ok=true;
				}
				
			}
			
		} catch (Exception e) {
			log.info("Failed to Add Entry: "+cfgfile + " --> " + name+value+killer);
		}
		return ok;
    }

	public static boolean canDisplayApplet(UserInfo attributes) {
  		// All three conditions must hold. The user's attributes are checked only when integration
  		// and the applet setting are both enabled.
  		if (CmIntegration.instance().status().isEnabled() &&
  				getSystemData().getCSJavaAppletEnabled() &&
  				attributes.getCanAccessApplet())
  			return (true);
  		return (false);
  	}

	public static boolean canDisplayApplet(User attributes) {
  		if (CmIntegration.instance().status().isEnabled() &&
  				getSystemData().getCSJavaAppletEnabled() &&
  				attributes.getCanAccessApplet())
  			return (true);
  		return (false);
  	}

	public static boolean isNullOrEmpty(String value) {
		// A string made only of whitespace counts as empty.
		return (value==null || value.trim().length()==0);
	}

	public static void setLicensingLibraryPath(String rootDir) {

		populateLibraryPath(rootDir, true);
		populateLibraryPath(rootDir, false);
	}

	public static String getLicenseLibraryName() {
		return (System.getProperty("os.name").indexOf("Windows") != -1?"rcl_torlavex.dll":"librcl_torlavex.so");
	}
	
	public static void populateLibraryPath(String rootDir, boolean is32bit) {
		
		String fileSeparator = System.getProperty("file.separator");

		// For example, rootDir "/app" on a non-Windows system with is32bit false gives
		// "/app/WEB-INF/lib/64bit/librcl_torlavex.so".
		StringBuilder libPath = new StringBuilder(rootDir);
		libPath.append(fileSeparator); 
		libPath.append("WEB-INF"); 
		libPath.append(fileSeparator); 
		libPath.append("lib");
		libPath.append(fileSeparator);
		if(is32bit) {
			libPath.append("32bit");
			libPath.append(fileSeparator);
		} else {
			libPath.append("64bit");
			libPath.append(fileSeparator);
		}
		
		libPath.append(getLicenseLibraryName());
		if(is32bit) {
			BIT32_LIBRARY_FILE = libPath.toString();
		} else {
			BIT64_LIBRARY_FILE = libPath.toString();
		}
	}
	
	public static String get32BITLicensingLibraryPath() {
		return BIT32_LIBRARY_FILE;
	}
	
	public static String get64BITLicensingLibraryPath() {
		return BIT64_LIBRARY_FILE;
	}

	public static void setCcmRouterPort() {
		String routerStr = null;
		String[] routerPort = null;
		try {
			String ccmAdrFile = null;
			if(System.getProperty("os.name").indexOf("Windows") != -1){
				ccmAdrFile = "_router.adr";
			}else {
				ccmAdrFile = ".router.adr";
			}
			BufferedReader localReader = new BufferedReader(new InputStreamReader(new FileInputStream(new File(ccmHome)+ File_Separator + "etc" + File_Separator + ccmAdrFile),"UTF-8"));
			while((routerStr = localReader.readLine())!= null){
				routerPort = routerStr.split(":");		
			}
			// Only the last line of the router file counts, and the port is the text after its
			// first colon, so "host:1234" gives "1234". An empty file leaves routerPort null here,
			// and the resulting exception is logged while the stored port keeps its old value.
			ccmRouterPort = routerPort[1];
		}
		catch (Exception e){
			log.error(e);
		}
	}

	public static String getCcmRouterPort(){
		return ccmRouterPort;
	}


	/**
	 * Convert Array of CV to List of String
	 * @param ids array of CV objects
	 * @return List of String objects
	 */
	public static List<String> convertCVArrayToStringList(CV[] ids) {
		List<String> result = new ArrayList<String>(ids.length);
		for ( CV cv : ids ) {
			result.add(String.valueOf(cv.getCvid()));
		}
		return result;
	}
	
	
	public static boolean isSslEnabled() {
		return "https".equalsIgnoreCase(getServerProtocol());	
	}
}
