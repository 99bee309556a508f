package com.torlavex.cs.actions;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.torlavex.cs.ChangeSecurityException;
import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApiException;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.MissingConfigEntryException;
import com.torlavex.cs.homepage.HomePage;
import com.torlavex.cs.homepage.HomePageFactory;
import com.torlavex.cs.homepage.HomePages;
import com.torlavex.cs.homepage.UnknownHomePageException;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.report.AdHocReportBean;
import com.torlavex.cs.report.FolderMgr;
import com.torlavex.cs.report.FolderOperationException;
import com.torlavex.cs.report.builder.ReportMgr;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.LicensingException;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;

/**
 * This class creates and edits custom home pages.
 */
public class CreateHomePage extends Action {

	/**
	 * Struts keeps one instance of this Action, so fields here are shared by every request that
	 * reaches it.
	 */
	private Logger log = Logger.getLogger(CreateHomePage.class);
	/**
	 * Counter for the node ids in the report trees. addReports resets it to 0, and the CR and task
	 * trees both draw from it, so ids stay distinct across both trees in one response.
	 */
	private int reportUniqueId;

	
	/**
	 * The actions that can be requested through the actionFlag parameter.
	 */
	enum Actions {
		pageLayout,
		addReports,
		saveHomePage;
	}
	
	
	

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
	{
		DynaActionForm dynaForm = (DynaActionForm)form;
		UserInfo udo;
		
		// Attempt to log the user in
		try {
			udo = ActionUtils.activateUser(dynaForm.getString("token"));
		}
		catch (CcmApiException e) {
			return ActionUtils.invalidToken(mapping, request);
		}
		catch (LicensingException e) {
			return ActionUtils.getSystemFailureForward(mapping, request, e.getMessage());
		}

		// Validate input
		String actionFlag = dynaForm.getString("actionFlag");
		// These are null when the form has no value, and null counts as a missing parameter.
		Boolean asAdmin = (Boolean)dynaForm.get("asAdmin");
		Boolean editMode = (Boolean)dynaForm.get("editMode");
		boolean reject = false;
		// The else-if chain reports only the first problem found. The admin check comes last
		// because unboxing a null asAdmin would throw.
		if (ActionUtils.isMissing(actionFlag)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "actionFlag");
			reject = true;
		}
		else if (asAdmin == null) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "asAdmin");
			reject = true;
		}
		else if (editMode == null) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "editMode");
			reject = true;
		}
		else if (asAdmin && !LdapCacheService.isHomePageAdmin(udo)) {
			// User is attempting to manage home pages for all users but he
			// is not a home page administrator so reject the request.
			log.debug("User '" + udo.getUser() + "' is not a CR process admin " +
	    			"and does not have the home page admin role. User cannot " +
	    			"create or edit admin home pages.");
			ActionUtils.setErrorMessage(request, "java0599");
			reject = true;
		}
		// Every rejection returns here, before any request attributes are set.
		if (reject) {
			return mapping.findForward("blockMessage");
		}
		
		
		// Place the user and the asAdmin and editMode flags in request attributes so
		// that they can be used by all jsps involved in homepage administration.
		request.setAttribute("asAdmin", asAdmin);
		request.setAttribute("editMode", editMode);
		request.setAttribute("user", new User(udo));
    	
    	
		// Determine and execute the action
    	Actions action;
    	try {
    		// The match is case-sensitive against the enum constant names. actionFlag is known to
    		// be non-empty at this point.
    		action = Actions.valueOf(actionFlag);
        }
    	catch (IllegalArgumentException e) {
    		ActionUtils.setErrorMessage(request, "unknownAction", actionFlag);
    	    return mapping.findForward("blockMessage");
    	}
    	String forward = "";
    	switch (action) {
    	case pageLayout:
    		forward = pageLayout(udo, editMode, asAdmin, request, dynaForm);
        	break;
    	case addReports:
    		forward = addReports(udo, editMode, asAdmin, request, dynaForm);
        	break;
    	case saveHomePage:
    		// This call takes its arguments in a different order from the other two handlers.
    		forward = saveHomePage(udo, request, dynaForm, asAdmin, editMode);
        	break;
    	}
    	return ActionUtils.validateFoward(forward, mapping, request);
	}





	/**
	 * Returns true if any of the four lists has an entry. Unlike addReports, the task lists are
	 * queried even when tasks are not supported. All four lookups share one PTError.
	 */
	private boolean adhocReportsExist(UserInfo udo)
	{
		PTError err = new PTError();
		List userCrReports = getUserCrAdHocReports(udo, err);
		List sharedCrReports = getSharedCrAdHocReports(udo, err);
		List userTaskReports = getUserTaskAdHocReports(udo, err);
		List sharedTaskReports = getSharedTaskAdHocReports(udo, err);
		
		boolean reportsExist = true;
		if (userCrReports.size()==0 && sharedCrReports.size()==0 && userTaskReports.size()==0 && sharedTaskReports.size()==0) {
			reportsExist = false;
		}
		return reportsExist;
	}
	
	
	
	
	/**
	 * Checks run in this order: reports available, then create mode, then title. A title is
	 * required only when editing.
	 */
	private String pageLayout(UserInfo udo, boolean editMode, boolean asAdmin,
			HttpServletRequest request, DynaActionForm dynaForm)
	{
		String forward = "createHomePage";

		
		String homePageTitle = dynaForm.getString("homePageTitle");
		
		
		// Check if there are any adhoc reports available.
		if (!adhocReportsExist(udo)) {
			ActionUtils.setInformationMessage(request, "noAdhocReportsAvailable");
			forward = "informationMessage";
		}
		
		else if (!editMode) {
			// Creating a new page. Remove any references to an existing
			// page from the request's page scope.
			request.setAttribute("editHomePage", null);
		}

		else if (ActionUtils.isMissing(homePageTitle)) {
			// Missing the name of the page we are trying to edit.
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "homePageTitle");
			forward = "blockMessage";
		}
		
		else {
			// Editing existing page. Add the page to the request's page
			// scope so that the jsp can determine which page is being displayed.
			HomePages homePages = LdapCacheService.getHomePages(udo, asAdmin, true);
			try {
				HomePage homePage = homePages.getHomePage(homePageTitle);
				request.setAttribute("editHomePage", homePage);
				
			} catch (UnknownHomePageException e) {
				// The exception text is HTML-encoded because the jsp renders it.
				request.setAttribute("errorMessage", StringUtils.encodeString(e.getMessage(), "HTML"));
				forward = "blockMessage";
			}
			
			
		}
		return forward;
	}
	
	
	/**
	 * Validates the title, layout and optional column widths, then puts the CR report tree (and
	 * the task tree when tasks are supported) into the request as JSON strings. In edit mode it
	 * also adds the page being edited.
	 */
	private synchronized String addReports(UserInfo udo, boolean editMode, boolean asAdmin,
			HttpServletRequest request, DynaActionForm form)
	{
		String forward = "addHomePageReports";
		
		
		// Check that we have all the required params that will be the same regardless
		// of whether or not we are creating a new page or editing an existing one.
		String homePageTitle = form.getString("homePageTitle");
		if (ActionUtils.isMissing(homePageTitle)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "homePageTitle");
			return "blockMessage";
		}
		
		
		String pageLayout = form.getString("pageLayout");
		if (ActionUtils.isMissing(pageLayout)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "pageLayout");
			return "blockMessage";
		}
		
		
		// If column widths are specified, then check for an invalid width in column 1 or 2.
		Boolean widthsSpecified = (Boolean)form.get("specifyColumnWidths");
		Integer firstColWidth = null;
		Integer secondColWidth = null;
		// A null specifyColumnWidths is treated as false, and both widths stay null.
		if (widthsSpecified != null && widthsSpecified == true) {
			
			firstColWidth = (Integer)form.get("firstColWidth");
			if (firstColWidth == null) {
				ActionUtils.setErrorMessage(request, "missingRequiredParamX", "firstColWidth");
				return "blockMessage";
			}
			
			secondColWidth = (Integer)form.get("secondColWidth");
			if (secondColWidth == null) {
				ActionUtils.setErrorMessage(request, "missingRequiredParamX", "secondColWidth");
				return "blockMessage";
			}
			
			// Each width must be between 1 and 99 percent.
			if (secondColWidth<1 || secondColWidth>99 || firstColWidth<1 || firstColWidth>99) {
				ActionUtils.setErrorMessage(request, "invalidColumnWidth");
				return "blockMessage";
			}
			
			// Column widths are percentages and must add up to 100%
			if (firstColWidth+secondColWidth != 100) {
				ActionUtils.setErrorMessage(request, "invalidMaxColumnWidth");
				return "blockMessage";
			}
		}
		
		
		PTError err = new PTError();
		JSONObject crReportsAsJSON;
		JSONObject taskReportsAsJSON;
		// The CR tree takes ids from 0 and the task tree continues from where it stops, so both
		// trees can be shown together without id clashes.
		reportUniqueId = 0;
		
		// Get CR adhoc and related reports, convert them into a JSON composite, and save the JSON structure in the request
		List userCrReports = getUserCrAdHocReports(udo, err);
		List sharedCrReports = getSharedCrAdHocReports(udo, err);
		crReportsAsJSON = getCrReportsAsJson(userCrReports, sharedCrReports);
		request.setAttribute("crAdHocReports", crReportsAsJSON.toString());
		
		// Get Task adhoc and related reports, convert them into a JSON composite, and save the JSON structure in the request
		if (PTUtility.getSystemData().SupportTasks()) {
			List userTaskReports = getUserTaskAdHocReports(udo, err);
			List sharedTaskReports = getSharedTaskAdHocReports(udo, err);
			taskReportsAsJSON = getTaskReportsAsJson(userTaskReports, sharedTaskReports);
			request.setAttribute("taskAdHocReports", taskReportsAsJSON.toString());
		}
		
		// The report trees are already in the request, so even the blockMessage forward below
		// still carries them.
		if (editMode) {
			// Editing existing page. Add the found page to the request's
			// page scope so that the jsp can display existing settings.
			
			String originalName = form.getString("originalName");
			if (ActionUtils.isMissing(originalName)) {
				ActionUtils.setErrorMessage(request, "missingRequiredParamX", "originalName");
				forward = "blockMessage";
			}
			else {
				HomePages homePages = LdapCacheService.getHomePages(udo, asAdmin, true);
				HomePage originalHomePage;
				try {
					originalHomePage = homePages.getHomePage(originalName);
				} catch (UnknownHomePageException e) {
					request.setAttribute("errorMessage", StringUtils.encodeString(e.getMessage(), "HTML"));
					return "blockMessage";
				}
				request.setAttribute("editHomePage", originalHomePage);
			}
		}
		
		return forward;
	}
	
	
	/**
	 * Builds the tree structure the client tree widget reads: "label" and "identifier" name the
	 * node fields, and "items" holds two root folders, user reports and shared reports. For
	 * example, a user report A with no folder and a report B in folder F give ids: user root 0, A
	 * 1, F 2, B 3, shared root 4.
	 */
	private JSONObject getCrReportsAsJson(List<AdHocReportBean> crUserReports, List<AdHocReportBean> crSharedReports)
	{
		JSONArray itemArray = new JSONArray();
		// -----------------------------------------------------------------
		// Create the user reports root folder.
		JSONObject userRoot = new JSONObject();
		
		userRoot.put("id", reportUniqueId++);
		userRoot.put("name", PTUtility.getSystemData().getResourceString("lbl01148"));
		userRoot.put("type", "folder");
		userRoot.put("configType", "");
		itemArray.add(userRoot);
		
		// Add the child nodes.
		JSONArray userChildren = new JSONArray();			
		userRoot.put("children", userChildren);
		createReportsAsJson(userChildren, crUserReports);
		
		
		// -----------------------------------------------------------------
		// Create the shared reports root folder.
		JSONObject sharedRoot = new JSONObject();

		sharedRoot.put("id", reportUniqueId++);
		sharedRoot.put("name", PTUtility.getSystemData().getResourceString("lbl00079"));
		sharedRoot.put("type", "folder");
		sharedRoot.put("configType", "");
		itemArray.add(sharedRoot);
		
		// Add the child nodes.
		JSONArray sharedChildren = new JSONArray();			
		sharedRoot.put("children", sharedChildren);
		createReportsAsJson(sharedChildren, crSharedReports);
		
		
		// -----------------------------------------------------------------
		// Now create the root of the tree and attach the report nodes.
		JSONObject treeRoot = new JSONObject();
		treeRoot.put("label", "name");
		treeRoot.put("identifier", "id");
		treeRoot.put("items", itemArray);
		
		return treeRoot;
	}
	
	
	/**
	 * Same shape as the CR tree. The ids continue after the CR tree's last id, because
	 * reportUniqueId is not reset between the two.
	 */
	private JSONObject getTaskReportsAsJson(List<AdHocReportBean> taskUserReports, List<AdHocReportBean> taskSharedReports)
	{
		JSONArray itemArray = new JSONArray();
		// -----------------------------------------------------------------
		// Create the user reports root folder.
		JSONObject userRoot = new JSONObject();
		
		userRoot.put("id", reportUniqueId++);
		userRoot.put("name", PTUtility.getSystemData().getResourceString("lbl01148"));
		userRoot.put("type", "folder");
		userRoot.put("configType", "");
		itemArray.add(userRoot);
		
		// Add the child nodes.
		JSONArray userChildren = new JSONArray();			
		userRoot.put("children", userChildren);
		createReportsAsJson(userChildren, taskUserReports);
		
		
		// -----------------------------------------------------------------
		// Create the shared reports root folder.
		JSONObject sharedRoot = new JSONObject();

		sharedRoot.put("id", reportUniqueId++);
		sharedRoot.put("name", PTUtility.getSystemData().getResourceString("lbl00079"));
		sharedRoot.put("type", "folder");
		sharedRoot.put("configType", "");
		itemArray.add(sharedRoot);
		
		// Add the child nodes.
		JSONArray sharedChildren = new JSONArray();			
		sharedRoot.put("children", sharedChildren);
		createReportsAsJson(sharedChildren, taskSharedReports);		
		
		
		// -----------------------------------------------------------------
		// Now create the root of the tree and attach the report nodes.
		JSONObject treeRoot = new JSONObject();
		treeRoot.put("label", "name");
		treeRoot.put("identifier", "id");
		treeRoot.put("items", itemArray);
		
		return treeRoot;
	}


	/**
	 * This method creates the actual report nodes that we will send to
	 * the javascript tree. Reports inside a folder are grouped under
	 * a folder node.
	 * 
	 * @param accumulator - JSONArray that receives the folder and report nodes
	 * @param reportList - list of reports to convert into nodes
	 */
	private void createReportsAsJson(JSONArray accumulator, List<AdHocReportBean> reportList)
	{
		for (AdHocReportBean bean : reportList) {
			if (bean.getFolder() == null) {
				JSONObject reportNode = new JSONObject();
				reportNode.put("id", reportUniqueId++);
				reportNode.put("name", bean.getName());
				reportNode.put("type", "treeNode");
				reportNode.put("configType", bean.getConfigType());
				accumulator.add(reportNode);
			}
			
			else {
				String folderName = bean.getFolder();
				
				// Check if we've already created the folder.
				JSONObject folderNode = null;
				Iterator itr = accumulator.iterator();
				while (itr.hasNext()) {
					JSONObject node = (JSONObject)itr.next();
					// Only folder nodes are compared, so a report whose name equals a folder name
					// is never taken as that folder.
					if ("folder".equals(node.get("type")) && folderName.equals(node.get("name"))) {
						folderNode = node;
						break;
					}
				}
				
				// If not, create the folder and add it to the accumulator.
				if (folderNode == null) {
					folderNode = new JSONObject();
					folderNode.put("id", reportUniqueId++);
					folderNode.put("name", folderName);
					folderNode.put("type", "folder");
					folderNode.put("configType", "");
					folderNode.put("children", new JSONArray());
					accumulator.add(folderNode);
				}
				
				// Add the report to the folder.
				JSONObject reportNode = new JSONObject();
				reportNode.put("id", reportUniqueId++);
				reportNode.put("name", bean.getName());
				reportNode.put("type", "treeNode");
				reportNode.put("configType", bean.getConfigType());
				JSONArray folderNodeChildren = (JSONArray)folderNode.get("children");
				folderNodeChildren.add(reportNode);
			}
		}
	}


	
	
	/**
	 * This returns a list of 'simple' adhoc CR reports from the user's
	 * configuration file. The method does not return reports with
	 * prompt for input enabled.
	 * 
	 * @param udo
	 * @param err
	 * @return An List of AdHocReportBeans.
	 */
	private List<AdHocReportBean> getUserCrAdHocReports(UserInfo udo, PTError err)
	{
		ConfigFile cfg = PTUtility.getSystemData().GetUserCfg(udo.getUser(), udo.getToken(), err, false);		
		List<AdHocReportBean> myReports = new ArrayList<AdHocReportBean>();

		
		ConfigEntry ldbe = cfg.GetDataListBoxEntry("CRREPORTUSERDEFINED");
		if (ldbe != null) {
			// Which list is used depends on the user's role.
			ConfigEntry e = cfg.GetListEntry(ldbe.GetLists(udo.getRole()));
			if (e != null) {
				myReports = adHocReportFinder(udo, cfg, e, "CRREPORTUSERDEFINED", 1);
			}
			else {
				log.error("Cannot find the CCM_LIST entry for " + ldbe.GetName());
			}
		}
		return myReports;
	}
	
	
	/**
	 * This returns a list of 'simple' adhoc task reports from the user's
	 * configuration file. The method does not return reports with
	 * prompt for input enabled.
	 * 
	 * @param udo
	 * @param err
	 * @return An List of AdHocReportBeans.
	 */
	private List<AdHocReportBean> getUserTaskAdHocReports(UserInfo udo, PTError err)
	{
		ConfigFile cfg = PTUtility.getSystemData().GetUserCfg(udo.getUser(), udo.getToken(), err, false);		
		List<AdHocReportBean> myReports = new ArrayList<AdHocReportBean>();

		
		ConfigEntry ldbe = cfg.GetDataListBoxEntry("TASKREPORTUSERDEFINED");
		if (ldbe != null) {
			ConfigEntry e = cfg.GetListEntry(ldbe.GetLists(udo.getRole()));
			if (e != null) {
				myReports = adHocReportFinder(udo, cfg, e, "TASKREPORTUSERDEFINED", 1);
			}
			else {
				log.error("Cannot find the CCM_LIST entry for " + ldbe.GetName());
			}
		}
		return myReports;
	}
	
	
	/**
	 * This returns a list of 'simple' adhoc CR reports from the shared
	 * configuration file. The method does not return reports with
	 * prompt for input enabled.
	 * 
	 * @param udo
	 * @param err
	 * @return An List of AdHocReportBeans.
	 */
	private List<AdHocReportBean> getSharedCrAdHocReports(UserInfo udo, PTError err)
	{
		ConfigFile cfg = PTUtility.getSystemData().getSharedCfgForRead(udo.getDatabase(), err, false);
		List<AdHocReportBean> sharedReports = new ArrayList<AdHocReportBean>();

    	    
		ConfigEntry ldbe = cfg.GetDataListBoxEntry("CRREPORTSHARED");
		if (ldbe != null) {
			ConfigEntry e = cfg.GetListEntry(ldbe.GetLists(udo.getRole()));
			if (e != null) {
				sharedReports = adHocReportFinder(udo, cfg, e, "CRREPORTSHARED", 2);
			}
			else {
				log.error("Cannot find the CCM_LIST entry for " + ldbe.GetName());
			}
		}
		
		return sharedReports;
	}
	
	
	/**
	 * This returns a list of 'simple' adhoc task reports from the shared
	 * configuration file. The method does not return reports with
	 * prompt for input enabled.
	 * 
	 * @param udo
	 * @param err
	 * @return An List of AdHocReportBeans.
	 */
	private List<AdHocReportBean> getSharedTaskAdHocReports(UserInfo udo, PTError err)
	{
		ConfigFile cfg = PTUtility.getSystemData().getSharedCfgForRead(udo.getDatabase(), err, false);
		List<AdHocReportBean> sharedReports = new ArrayList<AdHocReportBean>();

    	    
		ConfigEntry ldbe = cfg.GetDataListBoxEntry("TASKREPORTSHARED");
		if (ldbe != null) {
			ConfigEntry e = cfg.GetListEntry(ldbe.GetLists(udo.getRole()));
			if (e != null) {
				sharedReports = adHocReportFinder(udo, cfg, e, "TASKREPORTSHARED", 2);
			}
			else {
				log.error("Cannot find the CCM_LIST entry for " + ldbe.GetName());
			}
		}
		
		return sharedReports;
	}
	
	
	/**
	 * This method iterates through a list of reports and selects only those
	 * reports that should be returned by the user and shared report lookups.
	 * The method checks the following:
	 * - Checks that the report object type is either a PROBLEM, TASK, or OBJECT type.
	 * - Checks that the problem, task, or object definition exists in the cfg.
	 * - Non ADHOC styles need an auto-attr template on the object definition
	 *      and must not use the XLS or RTF export forms.
	 * - Rejects 'prompt for input' report definitions.
	 * - Checks if user has read security on the report's parent folder.
	 * 
	 * @param udo
	 * @param cfg
	 * @param reports - the list entry holding the report names
	 * @param configName
	 * @param reportOwnership
	 * @return A sorted list of AdHocReportBeans.
	 */
	private List<AdHocReportBean> adHocReportFinder(UserInfo udo, ConfigFile cfg, ConfigEntry reports, String configName, int reportOwnership)
	{
		FolderMgr fMgr = FolderMgr.getInstance(udo);
		List<AdHocReportBean> list = new ArrayList<AdHocReportBean>();
		
		reports.sortValuesCaseInsensitive();
		int reportCount = reports.SizeValues();
		for (int idx=0; idx<reportCount; idx++) {
			ConfigEntry rdb = cfg.GetRelReportEntry(reports.GetValuebyIndex(idx));
			if (rdb == null) {
				continue;
			}
			

			// Report must run against one of the following object types.
			ConfigEntry objectEntry = null;
			// Any relation type other than the three below is skipped without a log message.
			switch (rdb.GetRelationType(0)) {
			case PTUtility.id_PROBLEM:	// problem
				objectEntry = cfg.GetProblemEntry(rdb.GetRelationDef(0));
				break;
			case PTUtility.id_TASK:	// task
				objectEntry = cfg.GetTaskEntry(rdb.GetRelationDef(0));
				break;
			case PTUtility.id_OBJECT:	// object
				objectEntry = cfg.GetObjectEntry(rdb.GetRelationDef(0));
				break;
			default:
				continue;	// Reject the report
			}
			
			
			// Check that the report object type (problem, task, or object)
			// has a corresponding definition.
			if (objectEntry == null) {
				log.error("Report entry '" + rdb.GetName() + "' is malformed. " +
						  "The problem, task or object definition does not " +
						  "exist in the users configuration file.");
				continue;		// Reject the report
			}
			// The ADHOC style is always allowed.
			else if (!ReportMgr.isAdhocRelationReport(rdb)) {
				// Other styles are only allowed when the related object definition
				// uses an auto attribute template and the export form is not XLS or RTF.
				if (objectEntry.GetAutoAttrTemplate()==null || objectEntry.GetAutoAttrTemplate().length()==0) {
					continue;		// Reject the report
				}
				String exportForm = rdb.GetExportForm();
				// The export form comparison ignores case.
				if (exportForm.equalsIgnoreCase("XLS") || exportForm.equalsIgnoreCase("RTF")) {
					continue;		// Reject the report
				}
			}
			
			
			// Filter out reports which specify prompt on input
			String promptXml = cfg.GetQueryEntry(rdb.GetQuery()).GetPromptingQueryXml();
			// Any non-empty prompting query XML excludes the report.
			if (promptXml!=null && promptXml.length()>0) {
				continue;
			}
			
			
			// The report is an ok candidate to show up as one of
			// this user's custom adhoc reports.
			String folderName = null;
			String reportName = rdb.GetName();
			try {
				// The folder name becomes the bean's folder, which groups the report under a
				// folder node in the JSON tree.
				folderName = fMgr.getParentFolderWithReadSecurity(reportOwnership, configName, reportName);
			} catch (FolderOperationException e1) {
				// The report does not exist inside of a folder.
				// Set the folder to null so that the report is added
				// to the list even though it is NOT in a folder.
				folderName = null;
			} catch (ChangeSecurityException e1) {
				// The user does not have read security on
				// the parent folder, so reject the report.
				continue;
			}
			
			AdHocReportBean bean = new AdHocReportBean(reportName, folderName, reportOwnership);
			list.add(bean);
		}
		
		// The final order comes from AdHocReportBean's natural ordering, not from the
		// case-insensitive order of the list values.
		Collections.sort(list);
		return list;
	}
	
	
	/**
	 * Parses the posted JSON into a HomePage, adds it or replaces the original, and writes the
	 * whole set back. Every failure path ends in blockMessage.
	 */
	private String saveHomePage(UserInfo udo, HttpServletRequest request, DynaActionForm form, boolean asAdmin, boolean editMode)
	{
		
		String homePageAsJSON = form.getString("homePageAsJSON");
		if (ActionUtils.isMissing(homePageAsJSON)) {
			ActionUtils.setErrorMessage(request, "missingRequiredParamX", "homePageAsJSON");
			return "blockMessage";
		}
		
		// In create mode the factory receives an empty original name.
		String originalName = "";
		if (editMode) {
			originalName = form.getString("originalName");
			if (ActionUtils.isMissing(originalName)) {
				ActionUtils.setErrorMessage(request, "missingRequiredParamX", "originalName");
				return "blockMessage";
			}
		}
		
		
		try {
			JSONObject json = JSONObject.parse(homePageAsJSON);
			HomePage page = HomePageFactory.convertToHomePage(udo, json, originalName);
		
			// A null result means no pages are stored yet, so the save starts from an empty set.
			HomePages homePages = LdapCacheService.getHomePages(udo, asAdmin, false);
			if (homePages == null) {
				homePages = new HomePages();
			}

			List<HomePage> listPages;
			int i;
			
			
			if (!editMode) {
				// Creating new page. Does the name already exist?
				listPages = homePages.getHomePages();
				// Names are compared without regard to case.
				for (i=0; i<listPages.size(); i++) {
					HomePage page2 = listPages.get(i);
					if (page.getName().equalsIgnoreCase(page2.getName())) {
						ActionUtils.setErrorMessage(request, "homePageNameXInUse", page.getName());
						return "blockMessage";
					}
				}
				listPages.add(page);
			}
			else {
				// Editing a page. Is this page currently the default page?
				String defaultPage = homePages.getDefaultHomePage();
				
				// The new name must not belong to any other page.
				listPages = homePages.getHomePages();
				for (i=0; i<listPages.size(); i++) {
					HomePage page2 = listPages.get(i);
					if (!originalName.equalsIgnoreCase(page2.getName()) && page.getName().equalsIgnoreCase(page2.getName())) {
						ActionUtils.setErrorMessage(request, "homePageNameXInUse", page.getName());
						return "blockMessage";
					}
				}
				
				// Edit is being done by removing the original and adding the new page.
				homePages.removeHomePage(originalName);
				if (defaultPage.equalsIgnoreCase(originalName)) {
					// Yes, we just edited the default page.
					// Assign the edited page as the default.
					homePages.setDefaultHomePage(page.getName());
				}
				listPages = homePages.getHomePages();
				listPages.add(page);
			}
			
			// The list is written back explicitly, whether or not getHomePages returned the object
			// the set holds internally.
			homePages.setHomePages(listPages);
			
			// On success, the reload jsp refreshes the home page navigation. On failure, control
			// falls through to blockMessage with errorMessage set.
			if (LdapCacheService.setHomePages(udo, homePages, asAdmin, true)) {
				// Successfully updated the home pages.
				// Set the message to display to the user.
				request.setAttribute("message", PTUtility.getSystemData().getResourceString("successSavingHomePage"));
				request.setAttribute("jspPage", "/WEB-INF/wsconfig/templates/pt/forms/user_framework/home_page_nav_reload.jsp");
				return "blockSuccess";
			}
			else {
				request.setAttribute("errorMessage", PTUtility.getSystemData().getResourceString("failureSavingHomePage"));				
			}
			
		} catch (MissingConfigEntryException e) {
			ActionUtils.setErrorMessage(request, "failedToSaveHomePageX", e.getMessage());
		} catch (UnknownHomePageException e) {
			log.error("Unable to find original home page.", e);
			ActionUtils.setErrorMessage(request, e.getMessage());
		} catch (Exception e) {
			log.error(e);
			ActionUtils.setErrorMessage(request, "failedToSaveHomePageX", e.getMessage());
		}
		
		return "blockMessage";
	}
}
