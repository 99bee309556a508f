package com.torlavex.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.store.FSDirectory;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.action.DynaActionFormClass;
import org.apache.struts.config.ModuleConfig;
import org.directwebremoting.WebContext;
import org.directwebremoting.impl.DefaultContainer;
import org.directwebremoting.impl.DefaultWebContext;
import org.eclipse.jetty.servlet.ServletHolder;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.mozilla.javascript.Context;

import com.ibm.json.java.JSONObject;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.actions.ActionUtils;
import com.torlavex.cs.actions.CreateHomePage;
import com.torlavex.cs.actions.ManageBrowsableQueries;
import com.torlavex.cs.actions.SaveBrowsableQueryAssignments;
import com.torlavex.cs.actions.SaveHomePageAssignments;
import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.ConfigEntry;
import com.torlavex.cs.config.ConfigFile;
import com.torlavex.cs.config.ReportEntry;
import com.torlavex.cs.homepage.BrowsableQueries;
import com.torlavex.cs.homepage.BrowseUtilsAjax;
import com.torlavex.cs.homepage.HomePage;
import com.torlavex.cs.homepage.HomePageFactory;
import com.torlavex.cs.homepage.HomePages;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.lifecycle.AttributeDefinition;
import com.torlavex.cs.report.FolderMgr;
import com.torlavex.cs.report.QueryData;
import com.torlavex.cs.process.CrProcessSecurity;
import com.torlavex.cs.report.InstallPredefinedReports;
import com.torlavex.cs.report.PromptingQueryExpander;
import com.torlavex.cs.report.ResultsMetadata;
import com.torlavex.cs.report.ResultsMetadataAccessor;
import com.torlavex.cs.search.SearchIndex;
import com.torlavex.cs.search.SearchIndexerThread;
import com.torlavex.cs.search.SearchResults;
import com.torlavex.cs.search.Searcher;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.user.UserPreferenceMgr;
import com.torlavex.cs.report.ReportCleanUpThread;
import com.torlavex.cs.report.ReportRunner;
import com.torlavex.cs.report.builder.ReportMgr;
import com.torlavex.cs.report.RunJspReport;
import com.torlavex.cs.request.LongRequest;
import com.torlavex.cs.request.LongRequestTrackerFactory;
import com.torlavex.cs.request.RequestTracker;
import com.torlavex.cs.servlet.PTAdminAction;
import com.torlavex.cs.servlet.PTAdminActions;
import com.torlavex.cs.servlet.PTaction;
import com.torlavex.cs.servlet.PTactionBase;
import com.torlavex.cs.servlet.PTweb;
import com.torlavex.cs.trends.AdminTrendsConstants;
import com.torlavex.cs.trends.CachedAdminTrendData;
import com.torlavex.cs.trends.Datapoint;
import com.torlavex.cs.trends.TrendsConstants;
import com.torlavex.cs.trends.util.TrendDataLoader;
import com.torlavex.cs.trends.util.TrendUtility;
import com.torlavex.cs.util.ChartDataset;
import com.torlavex.cs.util.ChartProvider;
import com.torlavex.cs.util.TrendsCache;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;
import com.torlavex.cs.util.date.CsDateFormat;
import com.torlavex.cs.wslet.PTDataListBox;

/**
 * Queries, reports, report definitions, folders, search, charts and home pages, behind the licence
 * check: the web app started in Jetty on a free port, a token from CcmApi.activateUser, three change
 * requests made in the engine stand-in, then the code each entry point runs next.
 */
public class ReportJobsTest {
	@ClassRule
	public static RunningApp app = new RunningApp();
	private static String token;
	private static String[] crs = new String[3];

	@BeforeClass
	public static void startTheApp() throws Exception {
		token = new CcmApi().activateUser("alice", "/ccmdb/change", null, "User");
		String[][] values = { { "Printer jams on duplex", "Major" }, { "Login page slow", "Minor" },
				{ "Printer driver missing", "Major" } };
		ChangeApi api = new ChangeApi(new PTError());
		for (int i = 0; i < 3; i++) {
			FormData submit = new FormData();
			submit.addAttribute(new FormAttribute("crstatus", "entered", true));
			submit.addAttribute(new FormAttribute("problem_synopsis", values[i][0], true));
			submit.addAttribute(new FormAttribute("severity", values[i][1], true));
			crs[i] = api.ccmSubmitProblem(token, submit);
		}
		// bob's task, which the engine stand-in gives no status, and a system task of the same synopsis
		FormData task = new FormData();
		task.addAttribute(new FormAttribute("task_synopsis", "Calibrate scanner optics", true));
		assertNotNull(api.ccmSubmitTask(new CcmApi().activateUser("bob", "/ccmdb/change", null, "User"), task));
		task.addAttribute(new FormAttribute("status", "task_automatic", true));
		assertNotNull(api.ccmSubmitTask(token, task));
	}

	private static String csr(String name, String format, String query) {
		return csr(name, format, query, "");
	}

	private static String csr(String name, String format, String query, String more) {
		return "<CS_REPORT><MAIN_REPORT><NAME>" + name + "</NAME><DESCRIPTION>" + name + "</DESCRIPTION>"
				+ "<TYPE>CHANGE_REQUEST</TYPE><FORMAT>" + format + "</FORMAT><STYLE>Column</STYLE><PAGE>false</PAGE><ITEMS_PER_PAGE>25</ITEMS_PER_PAGE>"
				+ "<USE_HEADER>true</USE_HEADER><USE_ATTR>true</USE_ATTR><USE_FOOTER>false</USE_FOOTER><HEADER_TEMPLATE><USE_TITLE>true</USE_TITLE><USE_COUNT>true</USE_COUNT></HEADER_TEMPLATE>"
				+ "<ATTR_TEMPLATE><USE_BORDER>true</USE_BORDER><USE_BULK_OP>false</USE_BULK_OP></ATTR_TEMPLATE>"
				+ "<QUERY_STRING>" + query + "</QUERY_STRING>" + more
				+ "<MAIN_ATTRIBUTES>"
				+ "<ATTRIBUTES><NAME>problem_number</NAME><DISPLAY_POSITION>1</DISPLAY_POSITION><SORT_POSITION>1</SORT_POSITION><SORT_TYPE>int</SORT_TYPE><SORT_MODE>A</SORT_MODE></ATTRIBUTES>"
				+ "<ATTRIBUTES><NAME>problem_synopsis</NAME><DISPLAY_POSITION>2</DISPLAY_POSITION></ATTRIBUTES>"
				+ "<ATTRIBUTES><NAME>severity</NAME><DISPLAY_POSITION>3</DISPLAY_POSITION></ATTRIBUTES>"
				+ "</MAIN_ATTRIBUTES></MAIN_REPORT></CS_REPORT>";
	}

	/** PTAdminAction save_cs_report with CS_REPORT_INSTALL: ReportMgr.SaveCSReport, then InstallCSReport. */
	private static void saveAndInstall(String file, String xml) throws Exception {
		String admin = new CcmApi().activateDatabaseAdmin("/ccmdb/change");
		RequestParameters p = new RequestParameters();
		p.addParameter("XML_CONTENT", xml);
		p.addParameter("CS_REPORT_XML", file);
		p.addParameter("CS_REPORT_INSTALL", "true");
		p.addParameter("role", "Admin");
		p.addParameter("token", admin);
		Method save = PTAdminActions.class.getDeclaredMethod("SaveCSReport", RequestParameters.class, PTError.class);
		save.setAccessible(true);
		PTError error = new PTError();
		String page = (String) save.invoke(new PTAdminActions(), p, error);
		assertTrue(error.getMessage() + page, !error.isFatalError() && page.contains(PTUtility.getSystemData().getResourceString("java0506")));
	}

	/** A request of alice's session (unless a token is given) with these names and values. */
	private static RequestParameters params(String... nameValues) {
		RequestParameters p = new RequestParameters();
		p.addParameter("token", token);
		p.addParameter("role", "User");
		p.addParameter("user", "alice");
		p.addParameter("database", "/ccmdb/change");
		for (int i = 0; i < nameValues.length; i += 2)
			p.addParameter(nameValues[i], nameValues[i + 1]);
		return p;
	}

	/** PTaction query/report (38/39): a ReportRunner into the user's wsfiles, run as the report thread runs it. */
	private static String runReport(String report, String type, String... params) throws Exception {
		RequestParameters p = params(params);
		p.addParameter("CHOSEN_REPORT", report);
		LongRequest request = LongRequestTrackerFactory.getRequestTracker(false).beginRequest(new CcmApi().GetActiveUserInfo(token), report);
		String file = "alice_" + report + "." + type;
		ReportRunner runner = new ReportRunner(file, report, type, p, request);
		runner.run();
		return new String(Files.readAllBytes(new File(PTUtility.getWsfilesDir("alice") + file).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * A report definition saved and installed through PTAdminAction (save_cs_report) in each of the
	 * five formats, then run as PTaction's query flag runs it: the two printer CRs of the three, with
	 * their values, in the format's own form.
	 */
	@Test
	public void reportDefinitionsInEachFormatFindTheRightCrs() throws Exception {
		String[] formats = { "HTML", "RTF", "XLS", "CSV", "XML" };
		for (String format : formats) {
			String name = "printers" + format.toLowerCase();
			saveAndInstall(name + ".csr", csr(name, format, "problem_synopsis match '*Printer*'"));
			String out = runReport(name, format);
			for (String value : new String[] { "Printer jams on duplex", "Printer driver missing", "Major", crs[0], crs[2] })
				assertTrue(format + ": " + out, out.contains(value));
			assertTrue(format + ": " + out, !out.contains("Login page slow"));
		}
		// a query that finds none says so in the report's place
		String none = runReport("printershtml", "HTML", "QUERY_STRING", "problem_synopsis='No such CR'");
		assertTrue(none, none.contains("<div id=\"reportStatus\">" + PTUtility.getSystemData().getResourceString("java0339") + "</div>"));
	}

	/**
	 * A report definition of a type other than CHANGE_REQUEST, TASK or OBJECT: InstallCSReport
	 * refuses it and leaves no package behind, so a second try gets the same answer, not "already
	 * installed".
	 */
	@Test
	public void reportOfAnUnknownTypeLeavesNoPackage() throws Exception {
		File csr = new File(PTUtility.getCSReportsDir() + "oddtype.csr");
		Files.write(csr.toPath(), csr("oddtype", "HTML", "crstatus='entered'").replace("<TYPE>CHANGE_REQUEST</TYPE>", "<TYPE>FOLDER</TYPE>").getBytes(StandardCharsets.UTF_8));
		String admin = new CcmApi().activateDatabaseAdmin("/ccmdb/change");
		String refused = PTUtility.getSystemData().getResourceString("java0043", "FOLDER");
		for (int i = 0; i < 2; i++) {
			PTError error = new PTError();
			assertTrue(!new ReportMgr().InstallCSReport("oddtype.csr", admin, error, false));
			assertTrue(error.getMessage(), error.getMessage().contains(refused) && !new File(PTUtility.getPackagesDir(), "oddtype").exists());
		}
	}

	/**
	 * A folder made (FolderUtilsAjax.createFolder's work), a query saved into it (PTaction
	 * add_user_query), listed there (getFolderMembers) and run from there under a report.
	 */
	@Test
	public void queryInAFolderIsListedAndRun() throws Exception {
		saveAndInstall("minor.csr", csr("minor", "CSV", "crstatus='entered'"));
		FolderMgr folders = FolderMgr.getInstance(new CcmApi().GetActiveUserInfo(token));
		assertTrue(folders.createFolder(1, "CRQuery", "Mine"));
		RequestParameters p = new RequestParameters();
		p.addParameter("token", token);
		p.addParameter("CCM_DATALISTBOX", "CRQuery");
		p.addParameter("CCM_QUERY", "Minor ones");
		p.addParameter("QUERY_STRING", "severity='Minor' and problem_synopsis match 'Login*'");
		p.addParameter("CHOSEN_QUERY", "minor");
		p.addParameter("DESCRIPTION", "The minor CRs");
		p.addParameter("QUERY_CONFIG_TYPE", "0");
		p.addParameter("FOLDER", "Mine");
		Method add = PTaction.class.getDeclaredMethod("addUserQuery", RequestParameters.class, PTError.class);
		add.setAccessible(true);
		add.invoke(null, p, new PTError());
		assertEquals(Arrays.asList("Minor ones"), folders.getFolderMembers(1, "CRQuery", "Mine"));
		String csv = runReport("minor", "CSV", "CHOSEN_QUERY", "Minor ones", "QUERY_CONFIG_TYPE", "1");
		assertEquals("\"" + crs[1] + "\",\"Login page slow\",\"Minor\"", csv.trim());
	}

	/** Quick search (PerformSearch's work after ActionUtils.activateUser) finds a CR, a task and both by a word of their synopses once the indexer has run. */
	@Test
	public void quickSearchFindsACrAfterTheIndexer() throws Exception {
		awaitTheIndexer();
		UserInfo user = new CcmApi().GetActiveUserInfo(token);
		Searcher searcher = new Searcher(user);
		searcher.doSearch("duplex", "problem", "/ccmdb/change");
		SearchResults results = searcher.sortAndCreateSearchResults("problem_number", false, "task_number", false);
		assertEquals(1, results.getTotalCrsFound());
		assertEquals("Printer jams on duplex", results.getCrSearchResultItems().get(0).getAttribute("problem_synopsis").getValue());
		// a task by a word of its synopsis, the system task left out; CRs and tasks together; no fatal error in the task pass
		searcher.doSearch("optics", "task", "/ccmdb/change");
		results = searcher.sortAndCreateSearchResults("problem_number", false, "task_number", false);
		assertEquals(1, results.getTotalTasksFound());
		assertEquals("Calibrate scanner optics", results.getTaskSearchResultItems().get(0).getAttribute("task_synopsis").getValue());
		searcher.doSearch("optics duplex", "both", "/ccmdb/change");
		results = searcher.sortAndCreateSearchResults("problem_number", false, "task_number", false);
		assertEquals(1, results.getTotalCrsFound());
		assertEquals(1, results.getTotalTasksFound());
		String log = new String(Files.readAllBytes(new File(PTUtility.getLogDir(), "search.log").toPath()), StandardCharsets.UTF_8);
		assertTrue(log, log.contains("Finished task index block.") && !log.contains("Fatal error"));
	}

	private static void awaitTheIndexer() throws InterruptedException {
		SearchIndexerThread indexer = PTUtility.getSessionTable().getSearchMgr();
		for (int i = 0; i < 600 && indexer.getSearchIndexInformation().getLastIndexCompleteTime() == 0; i++)
			Thread.sleep(100);
	}

	/**
	 * performSearch.do behind the check: PerformSearch's search after ActionUtils.activateUser, its
	 * results put on the request, then the searchResults forward of the mapping followed: the page
	 * lists the one CR found.
	 */
	@Test
	public void searchResultsPageListsTheCrFound() throws Exception {
		awaitTheIndexer();
		String page = behindTheCheck("/performSearch", token, (request, user) -> {
			Searcher searcher = new Searcher(user);
			searcher.doSearch("driver", "problem", user.getDatabase());
			request.setAttribute("searchResults", searcher.sortAndCreateSearchResults("problem_number", false, "task_number", false));
			request.setAttribute("taskIndexingDisabled", Boolean.toString(!SearchIndex.isTaskIndexingEnabled()));
			return "searchResults";
		});
		assertTrue(page, page.contains("<div id=\"totalHits\">1</div>"));
		assertTrue(page, page.contains("<td>Printer driver missing</td>"));
		assertTrue(page, !page.contains("duplex"));
	}

	/**
	 * searchFormLoader.do behind the check: SearchFormLoader's work (the CR and task search display
	 * attributes on the request), then the form that formName names: the search form posts the user's
	 * database to performSearch.do, sorted by one of those attributes; the attributes form holds them for
	 * saveSearchAttributes.do.
	 */
	@Test
	public void searchFormLoaderLoadsTheSearchAndAttributesForms() throws Exception {
		String[] pages = new String[2];
		for (int i = 0; i < 2; i++) {
			final String formName = new String[] { "search", "searchAttributes" }[i];
			pages[i] = behindTheCheck("/searchFormLoader", token, (request, user) -> {
				assertTrue(PTUtility.getCRProcessSecurity().isCRProcessLoaded());
				request.setAttribute("crSearchDisplayAttribtues", PTUtility.getSystemData().getCrSearchDisplayAttributes());
				request.setAttribute("taskSearchDisplayAttribtues", PTUtility.getSystemData().getTaskSearchDisplayAttributes());
				return formName;
			});
		}
		assertTrue(pages[0], pages[0].contains("action=\"/change/performSearch.do\"") && pages[0].contains("<input type=\"hidden\" name=\"databases\" value=\"/ccmdb/change\">"));
		assertTrue(pages[0], pages[0].contains("<select name=\"crSortOrder\"><option>problem_number</option><option>problem_synopsis</option>"));
		assertTrue(pages[1], pages[1].contains("action=\"/change/saveSearchAttributes.do\"")
				&& pages[1].contains("<input type=\"text\" name=\"crAttributes\" value=\"problem_number|problem_synopsis|cvtype|crstatus\">"));
	}

	/** The search, home page and browsable query actions, PTweb's query page and the home page and prompting Ajax, with the user's token, stop at the licence check. */
	@Test
	public void searchAndHomePageActionsAnswerTheLicenceRefusal() throws Exception {
		String refusal = PTUtility.getSystemData().getResourceString("licenseNotFound");
		for (String action : new String[] { "performSearch.do?searchString=Printer&objectType=problem&databases=%2Fccmdb%2Fchange&",
				"homePageLoader.do?homePageName=Columns&", "createHomePage.do?actionFlag=save&", "manageBrowsableQueries.do?",
				"homePageNavigation.do?", "homePageReportEditLoad.do?", "showDefaultHomePages.do?", "updateHomePageReport.do?", "saveDefaultHomePage.do?",
				"saveHomePageAssignments.do?", "assignDefaultHomePages.do?", "browsableQueryLoader.do?", "assignDefaultBrowsableQueries.do?",
				"saveBrowsableQueryAssignments.do?", "searchFormLoader.do?formName=search&",
				"PTweb?ACTION_FLAG=query_form&TEMPLATE_FLAG=DialogQueriesLite&role=User&" }) {
			String page = RunningApp.body((HttpURLConnection) new URL(app.base + "/" + action + "token=" + URLEncoder.encode(token, "UTF-8")).openConnection());
			assertTrue(action + page, page.contains(refusal) && !page.contains("Printer"));
		}
		String removed = dwr("HomePageUtilsAjax", "removeHomePage", "string:" + token, "boolean:false", "string:Columns");
		assertTrue(removed, removed.contains(refusal) && !removed.contains("successRemovingHomePage"));
		String browsed = dwr("BrowseUtilsAjax", "runBrowsableQuery", "string:" + token, "string:1", "boolean:false", "boolean:false", "string:Majors");
		assertTrue(browsed, browsed.contains(refusal) && !browsed.contains("Printer"));
		String highlighted = dwr("PromptingUtilsAjax", "highlightPlaceholders", "string:" + token, "string:severity='%251'");
		assertTrue(highlighted, highlighted.contains(refusal) && !highlighted.contains("placeholder"));
	}

	/** Follows the forward of an action's mapping, as the Struts servlet does with what the action returns. */
	private static void follow(HttpServlet servlet, String action, String forward, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		ActionMapping mapping = (ActionMapping) ((ModuleConfig) servlet.getServletContext().getAttribute(Globals.MODULE_KEY)).findActionConfig(action);
		request.getRequestDispatcher(ActionUtils.validateFoward(forward, mapping, request).getPath()).forward(request, response);
	}

	/** A DWR 2 plain call in the text batch format the pages' engine.js sends; each parameter is type:value. */
	private static String dwr(String script, String method, String... params) throws Exception {
		StringBuilder batch = new StringBuilder("callCount=1\npage=/change/\nhttpSessionId=\nscriptSessionId=0\nc0-scriptName=" + script
				+ "\nc0-methodName=" + method + "\nc0-id=0\n");
		for (int i = 0; i < params.length; i++)
			batch.append("c0-param").append(i).append('=').append(params[i]).append('\n');
		HttpURLConnection con = (HttpURLConnection) new URL(app.base + "/dwr/call/plaincall/" + script + "." + method + ".dwr").openConnection();
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "text/plain");
		try (OutputStream out = con.getOutputStream()) {
			out.write(batch.append("batchId=0\n").toString().getBytes(StandardCharsets.UTF_8));
		}
		return RunningApp.body(con);
	}

	/**
	 * homePageLoader.do behind the check: HomePageLoaderAction's work after ActionUtils.activateUser
	 * (the user's home pages from the directory, the page asked for on the request), then its
	 * loadHomePage forward: the page names its report in its drop area, and its script the page that
	 * HomePageUtilsAjax runs and edits the reports of.
	 */
	@Test
	public void homePageLoaderShowsThePageWithItsReport() throws Exception {
		saveTheColumnsHomePage();
		String page = behindTheCheck("/homePageLoader", token, (request, user) -> {
			request.setAttribute("isAdminDefined", false);
			request.setAttribute("asAdmin", false);
			request.setAttribute("homePage", LdapCacheService.getHomePages(user, false, true).getHomePage("Columns"));
			return "loadHomePage";
		});
		assertTrue(page, page.contains("<title>Columns</title>"));
		assertTrue(page, page.contains("<div class=\"homePageReport\" data-drop-area=\"drop1\" data-config-type=\"4\" data-name=\"Major ones\" data-sort-position=\"0\""));
		assertTrue(page, page.contains("var homePageName = \"Columns\";") && page.contains("var adminDefined = false, asAdmin = false;"));
	}

	/** An action's work once ActionUtils.activateUser has passed: it fills the request and names its forward. */
	private interface Work {
		String run(HttpServletRequest request, UserInfo user) throws Exception;
	}

	private static int behind;

	/**
	 * A page of the running app behind the check: the work of the action mapped at path, for the user of
	 * userToken put on the request as the action puts it, then the forward the work names.
	 */
	private static String behindTheCheck(final String path, final String userToken, final Work work) throws Exception {
		String url = "/behindTheCheck" + ++behind;
		app.context.getServletHandler().addServletWithMapping(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
				try {
					UserInfo user = new CcmApi().GetActiveUserInfo(userToken);
					request.setAttribute("user", new User(user));
					follow(this, path, work.run(request, user), request, response);
				} catch (ServletException | IOException e) {
					throw e;
				} catch (Exception e) {
					throw new ServletException(e);
				}
			}
		}), url);
		return RunningApp.body((HttpURLConnection) new URL(app.base + url).openConnection());
	}

	/** An action's form bean as Struts fills it from the request parameters: property, value pairs. */
	private static DynaActionForm form(String name, Object... properties) throws Exception {
		ModuleConfig config = (ModuleConfig) app.context.getServletContext().getAttribute(Globals.MODULE_KEY);
		DynaActionForm form = (DynaActionForm) DynaActionFormClass.createDynaActionFormClass(config.findFormBeanConfig(name)).newInstance();
		for (int i = 0; i < properties.length; i += 2)
			form.set((String) properties[i], properties[i + 1]);
		return form;
	}

	/** A private handler of an action, which its execute runs once the check has passed; it names the forward. */
	private static String handler(Class<?> action, String name, Object... arguments) throws Exception {
		for (Method method : action.getDeclaredMethods())
			if (method.getName().equals(name)) {
				method.setAccessible(true);
				return (String) method.invoke(action.newInstance(), arguments);
			}
		throw new NoSuchMethodException(name);
	}

	/** CreateHomePage's work for an actionFlag: the flags and user on the request, then the flag's handler. */
	private static String createHomePage(String flag, boolean asAdmin, boolean editMode, String adminToken, final Object... form) throws Exception {
		return behindTheCheck("/createHomePage", adminToken, (request, user) -> {
			DynaActionForm dynaForm = form("createHomePageForm", form);
			request.setAttribute("createHomePageForm", dynaForm);
			request.setAttribute("asAdmin", asAdmin);
			request.setAttribute("editMode", editMode);
			return flag.equals("saveHomePage") ? handler(CreateHomePage.class, flag, user, request, dynaForm, asAdmin, editMode)
					: handler(CreateHomePage.class, flag, user, editMode, asAdmin, request, dynaForm);
		});
	}

	/** A ready message (blockSuccess) that reloads the home page navigation. */
	private static void assertSuccessReloadingTheNavigation(String page, String key, String... arguments) {
		assertTrue(page, page.contains("<div id=\"message\">" + PTUtility.getSystemData().getResourceString(key, arguments) + "</div>"));
		assertTrue(page, page.contains("window.parent.homePageNav.location.reload()"));
	}

	/**
	 * A home page's jobs behind the check, each action's work then its forward's page: alice lays out a
	 * page, is offered her reports and saves it with one (CreateHomePage pageLayout, addReports,
	 * saveHomePage), opens the report for editing (HomePageReportEditLoad) and renames it
	 * (UpdateHomePageReport), makes the page her default (SaveDefaultHomePage, ShowDefaultHomePages); the
	 * process admin saves an admin page and assigns it to her (AssignDefaultHomePages,
	 * SaveHomePageAssignments); her navigation (HomePageNavigation) then lists her pages and the assigned one.
	 */
	@Test
	public void homePageIsCreatedEditedAssignedAndReadBack() throws Exception {
		saveTheColumnsHomePage();
		PTError error = new PTError();
		ConfigFile mine = PTUtility.getSystemData().GetCfg(token, "/ccmdb/change", error, true, true);
		assertTrue(error.getMessage(), PTUtility.getSystemData().SetCfg(token, error, new ConfigFile(1, mine.CfgData2DelimitedString("[CONTINUUS_CFG_DELIMITER]")
				+ "[CCM_PROBLEM][NAME]Printer format[/NAME][MAIN_TEMPLATE]user_framework/column_rpt.html[/MAIN_TEMPLATE]"
				+ "[AUTO_ATTR_TEMPLATE]user_framework/column_auto_attr.html[/AUTO_ATTR_TEMPLATE][ATTRS]problem_number:1:|problem_synopsis:2:[/ATTRS][/CCM_PROBLEM]"
				+ "[CONTINUUS_CFG_DELIMITER][CCM_REPORT][NAME]Printer list[/NAME][QUERY]Major CRs[/QUERY][PROBLEM_DEF]Printer format[/PROBLEM_DEF][EXPORT_FORMAT]HTML[/EXPORT_FORMAT][INCREMENT_SIZE]25[/INCREMENT_SIZE][/CCM_REPORT]"
				+ "[CONTINUUS_CFG_DELIMITER][CCM_LIST][NAME]My reports[/NAME][SECTION]CCM_REPORT[/SECTION][VALUES]Printer list[/VALUES][/CCM_LIST]"
				+ "[CONTINUUS_CFG_DELIMITER][CCM_DATALISTBOX][NAME]CRREPORTUSERDEFINED[/NAME][LIST]My reports[/LIST][/CCM_DATALISTBOX]")));

		String page = createHomePage("pageLayout", false, false, token);
		assertTrue(page, page.contains("<input type=\"hidden\" name=\"actionFlag\" value=\"addReports\">"));
		page = createHomePage("addReports", false, false, token, "homePageTitle", "Printers", "pageLayout", "1");
		assertTrue(page, page.contains("\"name\":\"Printer list\"") && page.contains("<input type=\"hidden\" name=\"actionFlag\" value=\"saveHomePage\">"));
		page = createHomePage("saveHomePage", false, false, token, "homePageAsJSON", "{\"name\":\"Printers\",\"pageLayout\":\"1\",\"specifyColumnWidths\":\"false\","
				+ "\"databaseName\":\"false\",\"adminDefined\":\"false\",\"drop1\":[{\"name\":\"Printer list\",\"configType\":\"1\"}]}");
		assertSuccessReloadingTheNavigation(page, "successSavingHomePage");
		page = createHomePage("saveHomePage", false, true, token, "originalName", "Printers", "homePageAsJSON", "{\"name\":\"Columns\",\"pageLayout\":\"1\","
				+ "\"specifyColumnWidths\":\"false\",\"databaseName\":\"false\",\"adminDefined\":\"false\",\"drop1\":[]}");
		assertTrue(page, page.contains(PTUtility.getSystemData().getResourceString("homePageNameXInUse", "Columns")));

		page = editHomePageReport("Printer list");
		assertTrue(page, page.contains("<title>Printer list</title>"));
		assertTrue(page, page.contains("name=\"queryString\" value=\"severity=&#39;Major&#39;\""));
		assertTrue(page, page.contains("name=\"attributes0\" value=\"problem_number:1:false|problem_synopsis:2:false\""));

		page = behindTheCheck("/updateHomePageReport", token, (request, user) -> {
			HomePages pages = LdapCacheService.getHomePages(user, false, false);
			assertTrue(pages.getHomePage("Printers").updateReport("{\"originalReportName\":\"Printer list\",\"newReportName\":\"Printer CRs\","
					+ "\"queryString\":\"\",\"attributes\":[\"problem_number:1:|severity:2:\"],\"sortOrder\":[\"problem_number:int:A\"]}", ""));
			return saved(request, LdapCacheService.setHomePages(user, pages, false, true), "successUpdatingHomePageReport");
		});
		assertSuccessReloadingTheNavigation(page, "successUpdatingHomePageReport");
		page = editHomePageReport("Printer CRs");
		assertTrue(page, page.contains("name=\"attributes0\" value=\"problem_number:1:false|severity:2:false\""));

		page = behindTheCheck("/saveDefaultHomePage", token, (request, user) -> {
			HomePages pages = LdapCacheService.getHomePages(user, false, false);
			pages.getHomePage("Printers");
			pages.setDefaultHomePage("Printers");
			return saved(request, LdapCacheService.setHomePages(user, pages, false, true), "successSavingDefaultHomePage", "Printers");
		});
		assertSuccessReloadingTheNavigation(page, "successSavingDefaultHomePage", "Printers");
		page = behindTheCheck("/showDefaultHomePages", token, (request, user) -> {
			request.setAttribute("homePages", LdapCacheService.getDBSpecificHomePages(user, false, true));
			return "showHomePages";
		});
		assertTrue(page, page.contains("<option value=\"Printers\" selected>Printers</option>") && page.contains("<option value=\"Columns\">Columns</option>"));

		String admin = new CcmApi().activateDatabaseAdmin("/ccmdb/change");
		page = createHomePage("saveHomePage", true, false, admin, "homePageAsJSON", "{\"name\":\"Team\",\"pageLayout\":\"1\",\"specifyColumnWidths\":\"false\","
				+ "\"databaseName\":\"true\",\"adminDefined\":\"true\",\"drop1\":[]}");
		assertSuccessReloadingTheNavigation(page, "successSavingHomePage");
		page = behindTheCheck("/assignDefaultHomePages", admin, (request, user) -> {
			assertTrue(LdapCacheService.isHomePageAdmin(user));
			request.setAttribute("homePages", LdapCacheService.getDBSpecificHomePages(user, true, true));
			request.setAttribute("assignments", LdapCacheService.getHomePageAssignments(true, true));
			return "assignHomePages";
		});
		assertTrue(page, page.contains("<ul id=\"adminHomePages\">\n<li>Team</li>"));
		page = behindTheCheck("/saveHomePageAssignments", admin, (request, user) -> handler(SaveHomePageAssignments.class, "processAssignments", request,
				"{\"users\":[{\"name\":\"alice\",\"defaultHomePage\":\"Team\",\"homePages\":[\"Team\"]}],\"groups\":[]}"));
		assertSuccessReloadingTheNavigation(page, "successSavingHomePageAssignments");

		page = behindTheCheck("/homePageNavigation", token, (request, user) -> {
			request.setAttribute("codeReload", "false");
			request.setAttribute("homePages", LdapCacheService.getDBSpecificHomePages(user, false, true));
			BrowsableQueries queries = LdapCacheService.getBrowsableQueries(user, false, true, true);
			request.setAttribute("browsableQueries", queries == null ? null : queries.getBrowsableQueries());
			request.setAttribute("isAdmin", LdapCacheService.isHomePageAdmin(user));
			Hashtable<String, String> closed = new Hashtable<String, String>(Collections.singletonMap("user_closed_home_page_sections", ""));
			if (UserPreferenceMgr.getUserLdapInfoCached(user.getUser(), user.getToken(), closed))
				request.setAttribute("closedPanels", closed.get("user_closed_home_page_sections"));
			return "homePageNav";
		});
		for (String name : new String[] { "Columns", "Printers", "Team" })
			assertTrue(page, page.contains(">" + name + "</a></li>"));
		assertTrue(page, page.contains("homePageLoader.do?homePageName=Team&amp;isAdminDefined=true&amp;asAdmin=false&amp;token="));
		assertTrue(page, !page.contains("id=\"adminHomePages\""));
	}

	/**
	 * HomePageUtilsAjax's work behind the check (after AjaxUtils.activateUser) on a page of alice's:
	 * removeHomePageReport takes the report and its configuration entries off the page, then
	 * removeHomePage, in DWR's context of a request of the running app, removes the page and answers with
	 * the success page that reloads the navigation.
	 */
	@Test
	public void homePageAjaxRemovesAReportThenThePage() throws Exception {
		saveTheColumnsHomePage();
		UserInfo alice = new CcmApi().GetActiveUserInfo(token);
		HomePages pages = LdapCacheService.getHomePages(alice, false, false);
		List<HomePage> list = pages.getHomePages();
		list.add(HomePageFactory.convertToHomePage(alice, JSONObject.parse("{\"name\":\"Scratch\",\"pageLayout\":\"1\",\"specifyColumnWidths\":\"false\","
				+ "\"databaseName\":\"false\",\"adminDefined\":\"false\",\"drop1\":[{\"name\":\"Major ones\",\"configType\":\"1\"}]}"), ""));
		pages.setHomePages(list);
		assertTrue(LdapCacheService.setHomePages(alice, pages, false, true));

		pages = LdapCacheService.getHomePages(alice, false, false);
		assertTrue(pages.getHomePage("Scratch").removeReport("Major ones"));
		assertTrue(LdapCacheService.setHomePages(alice, pages, false, true));
		HomePage scratch = LdapCacheService.getHomePages(alice, false, true).getHomePage("Scratch");
		assertTrue(scratch.getHomePageReports().isEmpty() && scratch.getConfigFile().GetRelReportEntry("Major ones") == null);

		app.context.getServletHandler().addServletWithMapping(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
				try {
					HomePages homePages = LdapCacheService.getHomePages(alice, false, false);
					assertTrue(homePages.removeHomePage("Scratch") && LdapCacheService.setHomePages(alice, homePages, false, true));
					request.setAttribute("user", new User(alice));
					request.setAttribute("message", PTUtility.getSystemData().getResourceString("successRemovingHomePage", "Scratch"));
					request.setAttribute("jspPage", "/WEB-INF/wsconfig/templates/pt/forms/user_framework/home_page_nav_reload.jsp");
					WebContext context = new DefaultWebContext(request, response, getServletConfig(), getServletContext(), new DefaultContainer());
					response.getWriter().write(context.forwardToString("/WEB-INF/wsconfig/templates/pt/forms/block_success.jsp"));
				} catch (Exception e) {
					throw new ServletException(e);
				}
			}
		}), "/removeHomePage");
		String page = RunningApp.body((HttpURLConnection) new URL(app.base + "/removeHomePage").openConnection());
		assertSuccessReloadingTheNavigation(page, "successRemovingHomePage", "Scratch");
	}

	/** HomePageReportEditLoad's work for a report of alice's page Printers, then its homePageReportEdit page. */
	private static String editHomePageReport(final String report) throws Exception {
		return behindTheCheck("/homePageReportEditLoad", token, (request, user) -> {
			HomePage home = LdapCacheService.getHomePages(user, false, true).getHomePage("Printers");
			ConfigEntry entry = home.getConfigFile().GetRelReportEntry(report);
			request.setAttribute("homePageName", "Printers");
			request.setAttribute("homePageReportName", report);
			request.setAttribute("isAdminDefined", false);
			request.setAttribute("asAdmin", false);
			request.setAttribute("reports", home.getHomePageReports());
			request.setAttribute("reportEntry", new ReportEntry(entry, home.getConfigFile()));
			request.setAttribute("isAdhocRelRpt", ReportMgr.isAdhocRelationReport(entry));
			return "homePageReportEdit";
		});
	}

	/** The end of a save that reloads the home page navigation: blockSuccess with the message of key, as the actions end it. */
	private static String saved(HttpServletRequest request, boolean stored, String key, String... arguments) {
		assertTrue(stored);
		request.setAttribute("message", PTUtility.getSystemData().getResourceString(key, arguments));
		request.setAttribute("jspPage", "/WEB-INF/wsconfig/templates/pt/forms/user_framework/home_page_nav_reload.jsp");
		return "blockSuccess";
	}

	/**
	 * The browsable query jobs behind the check: alice is offered the queries she can browse
	 * (ManageBrowsableQueries manageQueries), chooses the system one (saveBrowsableQueries) and opens it
	 * (BrowsableQueryLoaderAction); BrowseUtilsAjax.runBrowsableQuery's work lists its entered CRs; the
	 * process admin chooses it for all (as admin) and assigns it to bob (AssignDefaultBrowsableQueries,
	 * SaveBrowsableQueryAssignments), which the directory then holds.
	 */
	@Test
	public void browsableQueryIsChosenOpenedRunAndAssigned() throws Exception {
		String page = behindTheCheck("/manageBrowsableQueries", token, (request, user) -> {
			request.setAttribute("asAdmin", false);
			return handler(ManageBrowsableQueries.class, "loadQueries", user, false, request);
		});
		assertTrue(page, page.contains("<ul id=\"systemCrQueries\"><li><input type=\"checkbox\" name=\"query\" value=\"3:Entered CRs\">Entered CRs</li></ul>"));
		final String entered = "[{\"name\":\"Entered CRs\",\"configType\":\"3\"}]";
		page = behindTheCheck("/manageBrowsableQueries", token, (request, user) -> handler(ManageBrowsableQueries.class, "saveBrowsableQueries", user, request,
				form("browsableQueryForm", "browseQueriesAsJSON", entered), false));
		assertSuccessReloadingTheNavigation(page, "successSavingBrowsableQueries");

		page = behindTheCheck("/browsableQueryLoader", token, (request, user) -> {
			request.setAttribute("browsableQueryForm", form("browsableQueryForm", "browsableQueryName", "Entered CRs", "isAdminDefined", false, "asAdmin", false));
			request.setAttribute("browsableQuery", LdapCacheService.getBrowsableQueries(user, false, true, true).getBrowsableQuery("Entered CRs"));
			List<AttributeDefinition> relations = new ArrayList<AttributeDefinition>();
			for (AttributeDefinition definition : ServiceLocator.processService().getProcess().getAttributeDefs())
				if (definition.getWebType().equals("CCM_RELATION") && !definition.getName().equals("NONE") && !definition.getName().equalsIgnoreCase("dynamic_attrs_orig"))
					relations.add(definition);
			request.setAttribute("relationFilters", PTUtility.getSystemData().getBrowseRelationFilters());
			request.setAttribute("relationAttributes", relations);
			return "loadBrowsableQuery";
		});
		assertTrue(page, page.contains("<title>Entered CRs</title>") && page.contains("var queryName = \"Entered CRs\";") && page.contains("var asAdmin = false;"));

		UserInfo user = new CcmApi().GetActiveUserInfo(token);
		RequestParameters p = new RequestParameters();
		p.addParameter("REPORT_CONFIG_TYPE", "3");
		p.addParameter("QUERY_CONFIG_TYPE", "6");
		p.addParameter("CHOSEN_QUERY", LdapCacheService.getBrowsableQueries(user, false, false, true).getBrowsableQuery("Entered CRs").getName());
		p.addParameter("database", user.getDatabase());
		p.addParameter("token", token);
		p.addParameter("ATTRIBUTES_0", "problem_number|problem_synopsis|cvid|cvtype|instance|name|version|type");
		PTError error = new PTError();
		ConfigEntry report = PTUtility.getSystemData().GetRelReportItem("Data_Report_CR", token, 3, error);
		ReportRunner runner = new ReportRunner("Data_Report_CR", report.GetExportForm(), p, error, RequestTracker.instance().beginRequest(user, "Entered CRs"));
		runner.run();
		Method process = BrowseUtilsAjax.class.getDeclaredMethod("processQueryData", QueryData.class, boolean.class);
		process.setAccessible(true);
		List<String> titles = new ArrayList<String>();
		for (Map<String, String> item : (List<Map<String, String>>) process.invoke(null, runner.getQueryData(), true))
			titles.add(item.get("__title__"));
		assertTrue(error.getMessage() + titles, titles.containsAll(Arrays.asList(crs[0] + " Printer jams on duplex", crs[1] + " Login page slow", crs[2] + " Printer driver missing")));

		String admin = new CcmApi().activateDatabaseAdmin("/ccmdb/change");
		page = behindTheCheck("/manageBrowsableQueries", admin, (request, adminUser) -> handler(ManageBrowsableQueries.class, "saveBrowsableQueries", adminUser, request,
				form("browsableQueryForm", "browseQueriesAsJSON", entered), true));
		assertSuccessReloadingTheNavigation(page, "successSavingBrowsableQueries");
		page = behindTheCheck("/assignDefaultBrowsableQueries", admin, (request, adminUser) -> {
			assertTrue(LdapCacheService.isHomePageAdmin(adminUser));
			request.setAttribute("browsableQueries", LdapCacheService.getBrowsableQueries(adminUser, true, false, true));
			request.setAttribute("assignments", LdapCacheService.getBrowsableQueryAssignments(true, true));
			return "assignBrowsableQueries";
		});
		assertTrue(page, page.contains("<ul id=\"adminBrowsableQueries\">\n<li>Entered CRs</li>"));
		page = behindTheCheck("/saveBrowsableQueryAssignments", admin, (request, adminUser) -> handler(SaveBrowsableQueryAssignments.class, "processAssignments",
				request, "{\"users\":[{\"name\":\"bob\",\"browsableQueries\":[\"Entered CRs\"]}],\"groups\":[]}"));
		assertSuccessReloadingTheNavigation(page, "successSavingBrowsableQueryAssignments");
		assertEquals("[Entered CRs]", LdapCacheService.getBrowsableQueryAssignments(false, false).getUserAssignments().get(0).getBrowsableQueries().toString());
	}

	/**
	 * BrowseUtilsAjax.lookupRelationInformation's work behind the check for a CR of the browse view: for
	 * each relation its data report (Data_Report_CR, _Task, _Object) finds what the CR relates to, each
	 * with its title: the related CR, the associated task and the attached file; and from an object
	 * whose name holds a quote, its task.
	 */
	@Test
	public void browseViewExpandsACrsRelations() throws Exception {
		UserInfo user = new CcmApi().GetActiveUserInfo(token);
		PTError error = new PTError();
		assertNotNull(error.getMessage(), new RelationApi(error).ccmCreateProblemProblemRelation(token, "related_cr", crs[0], crs[2], false, false));
		FormData task = new FormData();
		task.addAttribute(new FormAttribute("task_synopsis", "Replace the roller", true));
		String taskId = ServiceLocator.taskService().newTask(user, task).taskId();
		ServiceLocator.taskService().addTask(user, crs[0], taskId);
		File upload = new File(PTUtility.getTempDir(), "roller.txt");
		Files.write(upload.toPath(), "worn\n".getBytes(StandardCharsets.UTF_8));
		ServiceLocator.attachmentService().attachFile(user, upload, "roller.txt", crs[0], "the roller");

		String crAttributes = "problem_number|problem_synopsis|cvid|cvtype|instance|name|version|type";
		Map<String, String> cr = expand(user, "problem_number='" + crs[0] + "'", "Data_Report_CR", crAttributes, "problem_number").get(0);
		Method query = BrowseUtilsAjax.class.getDeclaredMethod("createQueryString", String.class, Map.class);
		query.setAccessible(true);
		String[][] relations = { { "related_cr", "Data_Report_CR", crAttributes, crs[2] + " Printer driver missing" },
				{ "associated_task", "Data_Report_Task", "task_number|task_synopsis|cvid|cvtype|instance|name|version|type|from_db_path", taskId + " Replace the roller" },
				{ "attachment", "Data_Report_Object", "attachment_name|displayname|cvid|cvtype|instance|name|version|type|from_db_path", "roller.txt" } };
		for (String[] relation : relations) {
			String queryString = (String) query.invoke(null, relation[0], cr);
			List<Map<String, String>> items = expand(user, queryString, relation[1], relation[2], relation[2].substring(0, relation[2].indexOf('|')));
			assertEquals(queryString, relation[3], items.size() == 1 ? items.get(0).get("__title__") : items);
		}
		// an object whose name holds a quote leads back to the task it is associated with
		String cvid = new ChangeApi(error).ccmObjectCreate(token, "probtrac", "ascii", "roller's notes", "1", "working").toString();
		assertNotNull(error.getMessage(), new RelationApi(error).ccmCreateTaskObjectRelation(token, "associated_cv", taskId, cvid, false));
		Map<String, String> object = expand(user, "cvid='" + cvid + "'", "Data_Report_Object", relations[2][2], "displayname").get(0);
		String queryString = (String) query.invoke(null, "has_associated_cv", object);
		List<Map<String, String>> items = expand(user, queryString, "Data_Report_Task", relations[1][2], "task_number");
		assertEquals(queryString, taskId + " Replace the roller", items.size() == 1 ? items.get(0).get("__title__") : items);
	}

	/** A browse view data report run as lookupRelationInformation runs it, on a query string: the items found, each with its title. */
	private static List<Map<String, String>> expand(UserInfo user, String queryString, String report, String attributes, String sortOrder) {
		RequestParameters p = new RequestParameters();
		p.addParameter("database", user.getDatabase());
		p.addParameter("token", user.getToken());
		p.addParameter("QUERY_STRING", queryString);
		p.addParameter("QUERY_DBS", "");
		p.addParameter("ATTRIBUTES_0", attributes);
		p.addParameter("SORT_ORDER_0", sortOrder);
		PTError error = new PTError();
		List<Map<String, String>> items = BrowseUtilsAjax.performRelationQuery(user, report, p, error);
		assertNotNull(error.getMessage(), items);
		return items;
	}

	/** The base ad hoc column report of pt.cfg, run as PTaction's report flag runs it: labels, then a row of values a CR. */
	@Test
	public void baseColumnReportListsTheEnteredCrs() throws Exception {
		String html = runReport("Column", "HTML");
		assertTrue(html, html.contains("<tr><th>CR</th><th>Synopsis</th><th>Severity</th>"));
		assertTrue(html, html.contains("<tr><td>" + crs[0] + "</td><td>Printer jams on duplex</td><td>Major</td>"));
		assertTrue(html, html.contains("<tr><td>" + crs[1] + "</td><td>Login page slow</td><td>Minor</td>"));
	}

	/** A PTweb form's page, by its private handler (what PerformAction runs for the flag once the check has passed). */
	private static String ptweb(String handler, String... params) throws Exception {
		RequestParameters p = new RequestParameters();
		for (int i = 0; i < params.length; i += 2)
			p.addParameter(params[i], params[i + 1]);
		p.addParameter("token", token);
		p.addParameter("role", "User");
		p.addParameter("database", "/ccmdb/change");
		Method form = PTweb.class.getDeclaredMethod(handler, RequestParameters.class, PTError.class);
		form.setAccessible(true);
		PTError error = new PTError();
		String page = (String) form.invoke(new PTweb(), p, error);
		assertTrue(error.getMessage(), !error.isFatalError() && page != null);
		return page;
	}

	/**
	 * PTweb's query_form, report_form and prompting_query_form pages, and the BuildingReport page a
	 * report link opens: the system queries and reports to choose from, the prompting query's
	 * controls, and the linked report's name, type and flag handed on to PTaction.
	 */
	@Test
	public void queryAndReportPagesOfferWhatCanBeRun() throws Exception {
		String queries = ptweb("QueryForm", "TEMPLATE_FLAG", "DialogQueriesLite");
		assertTrue(queries, queries.contains(">Entered CRs</OPTION>") && queries.contains(">Entered CRs report</OPTION>"));
		assertTrue(queries, queries.contains("var token = ") && queries.contains("function withSession(f)"));
		String reports = ptweb("ReportForm", "TEMPLATE_FLAG", "DialogReportsLite");
		assertTrue(reports, reports.contains(">Entered CRs report</OPTION>") && !reports.contains(">Entered CRs</OPTION>"));
		String prompting = ptweb("handlePromptingQueryForm", "TEMPLATE_FLAG", "PromptingQuery", "XML_CONTENT",
				"<query><placeholder><placeholder-name>p1</placeholder-name><attribute>severity</attribute><label>How bad</label></placeholder></query>");
		assertTrue(prompting, prompting.contains("How bad"));
		String building = ptweb("AdminForm", "TEMPLATE_FLAG", "BuildingReport", "SUPP_ACTION_FLAG", "report", "SUPP_CHOSEN_REPORT", "Column",
				"SUPP_REPORT_CONFIG_TYPE", "3");
		assertTrue(building, building.contains("var SUPP_ACTION_FLAG = \"report\";") && building.contains("var SUPP_CHOSEN_REPORT = \"Column\";")
				&& building.contains("var SUPP_REPORT_CONFIG_TYPE = \"3\";") && building.contains("var SUPP_REPORT_TITLE = \"\";"));
	}

	/** PTDataListBox run as a page runs it for alice, with these local parameters. */
	private static String dataListBox(String... params) throws Exception {
		PTDataListBox wslet = new PTDataListBox();
		PTError error = new PTError();
		for (String[] nv : new String[][] { { "token", token }, { "role", "User" }, { "user", "alice" }, { "database", "/ccmdb/change" } })
			wslet.addGlobalParam(nv[0], nv[1]);
		wslet.addGlobalParam("PT_ERROR", error);
		for (int i = 0; i < params.length; i += 2)
			wslet.addLocalParam(params[i], params[i + 1]);
		String data = wslet.doRun();
		assertTrue(error.getMessage(), !error.isFatalError());
		return data;
	}

	/**
	 * PTDataListBox's data for a report page: a report's elements after its sub-reports (CCM_REPORT), also for a
	 * report without any; and the list box of all privileges (ALL_POSSIBLE_PRIVILEGES) over ROLES, which leaves
	 * the configured ROLES list box as it was.
	 */
	@Test
	public void dataListBoxGivesReportsAndPrivilegesAndKeepsTheConfiguration() throws Exception {
		ConfigFile system = PTUtility.getSystemData().GetPTDataStruct();
		assertTrue(dataListBox("CCM_REPORT", "Column").contains("Column[12] ="));
		system.ParseConfiguration("[CCM_REPORT][NAME]NoSubReports[/NAME][QUERY]Entered CRs[/QUERY][/CCM_REPORT]");
		try {
			String report = dataListBox("CCM_REPORT", "NoSubReports");
			assertTrue(report, report.contains("NoSubReports[8] = \"false\"; //INCREMENTAL") && report.contains("NoSubReports[12] ="));
		} finally {
			system.deleteRelReportEntry("NoSubReports", false);
		}
		List<String> roles = new ArrayList<String>(system.GetListBoxEntry("ROLES").GetValues());
		String privileges = dataListBox("CCM_LISTBOX", "ROLES", "ALL_POSSIBLE_PRIVILEGES", "");
		assertTrue(privileges, privileges.contains("unescape(\"Admin\")") && privileges.contains("unescape(\"User\")"));
		assertEquals(roles, system.GetListBoxEntry("ROLES").GetValues());
	}

	/** The page script run as the page runs it, then the JSON of the variable it sets. */
	private static String pageVariable(String script, String name) {
		Context cx = Context.enter();
		try {
			return (String) Context.jsToJava(cx.evaluateString(cx.initStandardObjects(), script + "\nJSON.stringify(" + name + ")", name, 1, null), String.class);
		} finally {
			Context.exit();
		}
	}

	/**
	 * PTDataListBox's onload data (CCM_ONLOAD_DATA) for a list of section 15 in both forms, object based
	 * (OBJECT_BASED) and not, keeps each of its values; and the object-based list of value listboxes gives
	 * the user's submit forms of START_HERE in that value listbox's own elements.
	 */
	@Test
	public void dataListBoxOnloadDataKeepsEachValueOfAList() throws Exception {
		ConfigFile system = PTUtility.getSystemData().GetPTDataStruct();
		system.ParseConfiguration("[CCM_LIST][NAME]Colours[/NAME][SECTION]CCM_LIST[/SECTION][VALUES]red|green[/VALUES][/CCM_LIST]");
		system.ParseConfiguration("[CCM_DATALISTBOX][NAME]COLOURS[/NAME][LIST]Colours[/LIST][/CCM_DATALISTBOX]");
		system.ParseConfiguration("[CCM_LIST][NAME]Starts[/NAME][SECTION]CCM_VALUELISTBOX[/SECTION][VALUES]START_HERE[/VALUES][/CCM_LIST]");
		system.ParseConfiguration("[CCM_DATALISTBOX][NAME]STARTS[/NAME][LIST]Starts[/LIST][/CCM_DATALISTBOX]");
		try {
			assertEquals("{\"name\":\"Colours\",\"elements\":[{\"name\":\"Colours\",\"value\":\"red\"},{\"name\":\"Colours\",\"value\":\"green\"}]}",
					pageVariable(dataListBox("CCM_ONLOAD_DATA", "COLOURS", "OBJECT_BASED", ""), "COLOURS"));
			assertEquals("{\"Colours\":[\"red\",\"green\"]}", pageVariable(dataListBox("CCM_ONLOAD_DATA", "COLOURS"), "COLOURS"));
			assertEquals("{\"name\":\"Starts\",\"elements\":[{\"name\":\"START_HERE\",\"elements\":[[\"START_HERE2entered\",\"Submit\"]]}]}",
					pageVariable(dataListBox("CCM_ONLOAD_DATA", "STARTS", "OBJECT_BASED", ""), "STARTS"));
		} finally {
			system.DeleteDataListBoxEntry("COLOURS");
			system.DeleteListEntry("Colours");
			system.DeleteDataListBoxEntry("STARTS");
			system.DeleteListEntry("Starts");
		}
	}

	/**
	 * A CR's transition log in reports of each log format (PTReport REPORT_LOG through
	 * DbUtils.formatLog): CSV (beside a value whose quotes the CSV encoding doubles), XML in its
	 * encoding, HTML and XLS through the static HTML builder with the font of each kind of entry.
	 */
	@Test
	public void transitionLogIsFormattedForEachReportFormat() throws Exception {
		ChangeApi api = new ChangeApi(new PTError());
		FormData submit = new FormData();
		submit.addAttribute(new FormAttribute("crstatus", "entered", true));
		submit.addAttribute(new FormAttribute("problem_synopsis", "Log \"carrier\"", true));
		String cr = api.ccmSubmitProblem(token, submit);
		FormData log = new FormData();
		log.addAttribute(new FormAttribute("problem_number", cr, true));
		log.addAttribute(new FormAttribute("transition_log", "\u001cAssigned by alice\nTaken on, \"soon\".\n\u001dNote by bob\nA <b> note\n", true));
		api.ccmModifyProblem(new CcmApi().activateDatabaseAdmin("/ccmdb/change"), log);
		String[][] expected = { { "CSV", "\"Log \"\"carrier\"\"\",\"Assigned by alice" }, { "XML", "A &lt;b&gt; note" },
				{ "HTML", "<FONT COLOR=purple>Assigned by alice</FONT>" }, { "XLS", "<FONT COLOR=blue>Note by bob</FONT>" } };
		for (String[] format : expected) {
			String name = "log" + format[0].toLowerCase();
			saveAndInstall(name + ".csr", csr(name, format[0], "problem_number='" + cr + "'").replace("<NAME>severity</NAME>", "<NAME>transition_log</NAME>"));
			String out = runReport(name, format[0]);
			assertTrue(format[0] + ": " + out, out.contains(format[1]) && out.contains("Assigned by alice") && out.contains("Note by bob"));
		}
	}

	/** What a test's servlet does in a request of the running app (the work an entry point runs once the check has passed). */
	private interface ServletWork {
		void serve(HttpServletRequest request, HttpServletResponse response) throws Exception;
	}

	/** The page that work answers, as a servlet of the running app at a path of its own. */
	private static String serve(String path, String query, final ServletWork work) throws Exception {
		app.context.getServletHandler().addServletWithMapping(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException {
				try {
					work.serve(request, response);
				} catch (Exception e) {
					throw new ServletException(e);
				}
			}
		}), path);
		return RunningApp.body((HttpURLConnection) new URL(app.base + path + query).openConnection());
	}

	/**
	 * PTaction's report flag for a report whose main template is a JSP: its ReportRunner run by
	 * RunJspReport in the request and forwarded to the *_ad_hoc_format.jsp page: the CRs each in a
	 * block, the seeded task in the task column and block pages; an ad hoc relationship report in block style.
	 */
	@Test
	public void adHocJspReportsRenderTheirItems() throws Exception {
		final UserInfo user = new CcmApi().GetActiveUserInfo(token);
		ServletWork report = new ServletWork() {
			@Override
			public void serve(HttpServletRequest request, HttpServletResponse response) throws Exception {
				String name = request.getParameter("report");
				PTError error = new PTError();
				ConfigEntry entry = PTUtility.getSystemData().GetRelReportItem(name, token, 0, error);
				Method first = PTaction.class.getDeclaredMethod("getFirstReportLevel", String.class, ConfigEntry.class, int.class, PTError.class);
				first.setAccessible(true);
				String template = ((ConfigEntry) first.invoke(null, token, entry, 0, error)).GetMainTemplate();
				ReportRunner runner = new ReportRunner("alice_" + name + ".HTML", name, "HTML", params("CHOSEN_REPORT", name),
						RequestTracker.instance().beginRequest(user, name));
				new RunJspReport(request, response, runner).runReport(name, entry.getStyle(), template, user);
			}
		};
		String block = serve("/adHocReport", "?report=Block", report);
		assertTrue(block, block.contains("<th align=\"right\">Synopsis</th><td>Printer jams on duplex</td>") && !block.contains("<td>Sample task</td>"));
		String columns = RunningApp.body((HttpURLConnection) new URL(app.base + "/adHocReport?report=Task+columns").openConnection());
		assertTrue(columns, columns.contains("<td>Sample task</td></tr>") && !columns.contains("Printer"));
		String blocks = RunningApp.body((HttpURLConnection) new URL(app.base + "/adHocReport?report=Task+blocks").openConnection());
		assertTrue(blocks, blocks.contains("</th><td>Sample task</td></tr>") && !blocks.contains("Printer"));
		// an ad hoc relationship report in block style (createCfg's mainBlockCR): every CR in a block
		assertTrue(new ReportMgr().createCfg(csr("Related blocks", "HTML", "").replace("Column", "Block"), "Related blocks", false, new PTError()));
		String related = RunningApp.body((HttpURLConnection) new URL(app.base + "/adHocReport?report=Related+blocks").openConnection());
		assertTrue(related, related.contains("<th align=\"right\">Synopsis</th><td>Login page slow</td>"));
	}

	/** A PTaction or PTAdminActions handler, by reflection, with alice's request of these names and values. */
	private static String handler(Object servlet, String name, String... nameValues) throws Exception {
		Method method = servlet.getClass().getDeclaredMethod(name, RequestParameters.class, PTError.class);
		method.setAccessible(true);
		PTError error = new PTError();
		String page = (String) method.invoke(servlet, params(nameValues), error);
		assertTrue(name + ": " + error.getMessage(), !error.isFatalError());
		return page;
	}

	/**
	 * FolderUtilsAjax's work after AjaxUtils.activateUser (FolderMgr, the database administrator's) on each folder type: user and
	 * shared folders made, renamed and listed, a query saved in one (add_user_query), moved to the
	 * other and deleted; a system query moved into a system folder and out again, kept by the
	 * clean-up. The Ajax itself answers the licence refusal.
	 */
	@Test
	public void foldersOfEachTypeHoldWhatIsMovedIntoThem() throws Exception {
		String admin = new CcmApi().activateDatabaseAdmin("/ccmdb/change");
		FolderMgr folders = FolderMgr.getInstance(new CcmApi().GetActiveUserInfo(admin));
		for (String[] kind : new String[][] { { "1", "CRQueryOwn", "false" }, { "2", "CRQUERYSHARED", "true" } }) {
			int type = Integer.parseInt(kind[0]);
			String query = "Saved " + type;
			assertTrue(folders.createFolder(type, kind[1], "Old") && folders.createFolder(type, kind[1], "Kept"));
			folders.renameFolder(type, kind[1], "Old", "New");
			assertEquals(Arrays.asList("Kept", "New"), folders.getWritableFolderList(type, kind[1]));
			handler(new PTaction(), "addUserQuery", "token", admin, "CCM_DATALISTBOX", kind[1], "CCM_QUERY", query, "QUERY_STRING", "severity='Major'",
					"CHOSEN_QUERY", "Entered CRs", "DESCRIPTION", query, "QUERY_CONFIG_TYPE", "0", "SHARED", kind[2], "FOLDER", "New");
			folders.moveFolderMembers(type, kind[1], "Kept", Arrays.asList(query));
			assertEquals(Arrays.asList(query), folders.getFolderMembers(type, kind[1], "Kept"));
			assertEquals(Collections.emptyList(), folders.getFolderMembers(type, kind[1], "New"));
			folders.deleteFolderMembers(type, kind[1], Arrays.asList(query));
			assertEquals(Collections.emptyList(), folders.getFolderMembers(type, kind[1], "Kept"));
		}
		folders.deleteFolder(1, "CRQueryOwn", "New");
		assertEquals(Arrays.asList("Kept"), folders.getWritableFolderList(1, "CRQueryOwn"));
		assertTrue(folders.createFolder(3, "CRQUERYPREDEFINED", "System"));
		folders.moveFolderMembers(3, "CRQUERYPREDEFINED", "System", Arrays.asList("Entered CRs"));
		assertEquals(Arrays.asList("Entered CRs"), folders.getFolderMembers(3, "CRQUERYPREDEFINED", "System"));
		assertEquals(Collections.emptyList(), folders.cleanSystemFolder("CRQUERYPREDEFINED"));
		folders.moveFolderMembers(3, "CRQUERYPREDEFINED", null, Arrays.asList("Entered CRs"));
		assertEquals(Arrays.asList("Entered CRs"), folders.getFolderMembers(3, "CRQUERYPREDEFINED", null));
		String refused = dwr("FolderUtilsAjax", "getFolderList", "string:" + token, "number:1", "string:CRQueryOwn");
		assertTrue(refused, refused.contains(PTUtility.getSystemData().getResourceString("licenseNotFound")) && !refused.contains("Kept"));
	}

	/**
	 * manageFolderSecurity.do (which checks the token and the folder root manager's rights): the
	 * administrator's dialog lists a shared folder made under the root, his saved rule is what the
	 * folder security then holds, and alice, no root manager, is refused the dialog.
	 */
	@Test
	public void folderSecurityIsEditedByTheRootManager() throws Exception {
		String admin = new CcmApi().activateDatabaseAdmin("/ccmdb/change");
		assertTrue(FolderMgr.getInstance(new CcmApi().GetActiveUserInfo(admin)).createFolder(2, "CRREPORTSHARED", "Team"));
		String dialog = RunningApp.body((HttpURLConnection) new URL(app.base + "/manageFolderSecurity.do?method=loadEditDialog&datalistbox=CRREPORTSHARED&token="
				+ URLEncoder.encode(admin, "UTF-8")).openConnection());
		assertTrue(dialog, dialog.contains("<tr data-folder=\"Team\"><td>Team</td>") && dialog.contains("name=\"defaultIsGranting\" checked>"));
		String json = "{\"defaultIsGranting\":false,\"allFolderRule\":{\"readSecurityMembers\":\"\",\"readWriteSecurityMembers\":\"\"},"
				+ "\"folderRules\":[{\"folderName\":\"Team\",\"readSecurityMembers\":\"alice\",\"readWriteSecurityMembers\":\"\"}]}";
		String saved = RunningApp.body((HttpURLConnection) new URL(app.base + "/manageFolderSecurity.do?method=saveChanges&datalistbox=CRREPORTSHARED"
				+ "&datalistboxUserFriendlyName=Shared&folderSecurityJson=" + URLEncoder.encode(json, "UTF-8") + "&token=" + URLEncoder.encode(admin, "UTF-8")).openConnection());
		assertTrue(saved, saved.contains(PTUtility.getSystemData().getResourceString("successfullySavedFolderSecurity", "Shared")));
		assertEquals(Arrays.asList("alice"), ServiceLocator.folderSecurityMgr().getFolderSecurityForId("CRREPORTSHARED").getSecurityForFolder("Team").getReadSecurityMembers());
		String refused = RunningApp.body((HttpURLConnection) new URL(app.base + "/manageFolderSecurity.do?method=loadEditDialog&datalistbox=CRREPORTSHARED&token="
				+ URLEncoder.encode(token, "UTF-8")).openConnection());
		assertTrue(refused, refused.contains(PTUtility.getSystemData().getResourceString("notFolderRootManager")) && !refused.contains("Team"));
	}

	/** Deletes a user report or query as PTaction's delete_user_report / delete_user_query do. */
	private static void deleteUserItem(boolean report, String listBox, String name) throws Exception {
		Method delete = PTaction.class.getDeclaredMethod("deleteQueryOrReport", RequestParameters.class, boolean.class, PTError.class);
		delete.setAccessible(true);
		delete.invoke(null, params("CCM_DATALISTBOX", listBox, report ? "CHOSEN_REPORT" : "CHOSEN_QUERY", name), report, new PTError());
	}

	/**
	 * PTaction's saved reports and queries: a report saved from the base column report on a query of
	 * its own (add_user_report) and run, updated to another query (update_user_report) and run again,
	 * then deleted (delete_user_report); a query updated (update_user_query) and deleted
	 * (delete_user_query).
	 */
	@Test
	public void savedReportsAndQueriesAreUpdatedAndDeleted() throws Exception {
		String added = handler(new PTaction(), "addUserReport", "CCM_DATALISTBOX", "CRReportOwn", "CCM_REPORT", "My printers", "QUERY_STRING",
				"problem_synopsis match '*Printer*'", "CHOSEN_REPORT", "Column", "CHOSEN_QUERY", "Entered CRs", "DESCRIPTION", "Printers",
				"REPORT_CONFIG_TYPE", "0", "QUERY_CONFIG_TYPE", "0");
		assertTrue(added, added.contains(PTUtility.getSystemData().getResourceString("java0454")));
		FolderMgr folders = FolderMgr.getInstance(new CcmApi().GetActiveUserInfo(token));
		assertEquals(Arrays.asList("My printers"), folders.getFolderMembers(1, "CRReportOwn", null));
		String printers = runReport("My printers", "HTML", "REPORT_CONFIG_TYPE", "1");
		assertTrue(printers, printers.contains("<td>Printer driver missing</td>") && !printers.contains("Login page slow"));
		handler(new PTAdminActions(), "UpdUserReport", "CHOSEN_REPORT", "My printers", "QUERY_STRING", "severity='Minor'", "DESCRIPTION", "Minor");
		String minor = runReport("My printers", "HTML", "REPORT_CONFIG_TYPE", "1");
		assertTrue(minor, minor.contains("<td>Login page slow</td>") && !minor.contains("Printer"));
		deleteUserItem(true, "CRReportOwn", "My printers");
		assertEquals(Collections.emptyList(), folders.getFolderMembers(1, "CRReportOwn", null));
		handler(new PTaction(), "addUserQuery", "CCM_DATALISTBOX", "CRQueryMine", "CCM_QUERY", "Mine", "QUERY_STRING", "severity='Minor'",
				"CHOSEN_QUERY", "Entered CRs", "DESCRIPTION", "Mine", "QUERY_CONFIG_TYPE", "0");
		handler(new PTAdminActions(), "UpdUserQuery", "CHOSEN_QUERY", "Mine", "QUERY_STRING", "severity='Major'", "DESCRIPTION", "Majors");
		PTError error = new PTError();
		assertEquals("severity='Major'", PTUtility.getSystemData().GetCfg(token, "/ccmdb/change", error, true, true).GetQueryEntry("Mine").GetQryString());
		deleteUserItem(false, "CRQueryMine", "Mine");
		assertEquals(Collections.emptyList(), folders.getFolderMembers(1, "CRQueryMine", null));
	}

	/**
	 * PTaction's user list boxes, added (add_user_listbox), given other values (update_user_listbox)
	 * and deleted (delete_user_listbox); and a report's result kept under a name
	 * (save_user_saved_report), then deleted with its file (delete_user_saved_report).
	 */
	@Test
	public void listBoxesAndSavedResultsAreKeptAndDeleted() throws Exception {
		PTAdminActions actions = new PTAdminActions();
		handler(actions, "AddUserListbox", "CCM_LISTBOX", "Colours", "CCM_DATALISTBOX", "COLOURS", "VALUES", "red|green");
		handler(actions, "UpdUserListbox", "CCM_LISTBOX", "Colours", "CCM_DATALISTBOX", "COLOURS", "VALUES", "blue");
		ConfigFile mine = PTUtility.getSystemData().GetCfg(token, "/ccmdb/change", new PTError(), true, true);
		assertTrue(mine.GetListBoxEntry("Colours").GetValuesAsXML(), mine.GetListBoxEntry("Colours").GetValuesAsXML().contains("blue")
				&& !mine.GetListBoxEntry("Colours").GetValuesAsXML().contains("red"));
		handler(actions, "DelUserListbox", "CCM_LISTBOX", "Colours", "CCM_DATALISTBOX", "COLOURS");
		assertEquals(null, PTUtility.getSystemData().GetCfg(token, "/ccmdb/change", new PTError(), true, true).GetListBoxEntry("Colours"));
		String file = "alice_kept.HTML";
		new ReportRunner(file, "Column", "HTML", params("CHOSEN_REPORT", "Column"), RequestTracker.instance().beginRequest(new CcmApi().GetActiveUserInfo(token), "Column")).run();
		String saved = handler(actions, "SaveUserSavedReport", "XML_CONTENT", "<results><result><displayname>Kept</displayname><resultfilename>" + file
				+ "</resultfilename></result></results>");
		assertTrue(saved, saved.contains(PTUtility.getSystemData().getResourceString("java0408")));
		boolean listed = false;
		for (Object kept : ResultsMetadataAccessor.forUser("alice").readAllMetadata(token, new PTError()))
			listed |= "Kept".equals(((ResultsMetadata) kept).getDisplayname()) && file.equals(((ResultsMetadata) kept).getResultFileName());
		assertTrue(listed);
		handler(actions, "DeleteUserSavedReport", "XML_CONTENT", file);
		assertTrue(!new File(PTUtility.getWsfilesDir("alice"), file).exists());
	}

	/** A page of an incremental report, as PTaction's handleIncrementalSubreport writes it: the report file's text. */
	private static String reportPage(RequestParameters p, CV[] list, LongRequest tracked) throws Exception {
		Class<?> values = Class.forName(PTaction.class.getName() + "$MultiReturnValuesHack");
		Constructor<?> make = values.getDeclaredConstructor();
		make.setAccessible(true);
		Object returned = make.newInstance();
		Method page = PTaction.class.getDeclaredMethod("handleIncrementalSubreport", HttpServletRequest.class, HttpServletResponse.class, String.class,
				LongRequest.class, String.class, String.class, CV[].class, RequestParameters.class, values, PTError.class, boolean.class);
		page.setAccessible(true);
		PTError error = new PTError();
		page.invoke(new PTaction(), null, null, token, tracked, "alice", "/ccmdb/change", list, p, returned, error, false);
		assertTrue(error.getMessage(), !error.isFatalError());
		Field file = values.getDeclaredField("responsePage");
		file.setAccessible(true);
		return new String(Files.readAllBytes(new File(PTUtility.getWsfilesDir("alice") + file.get(returned)).toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * PTaction's incremental_query / incremental_report: the query run for its CR list only, then
	 * its second page of one is the report; increment_sub_cv_report pages the CVID_LIST the page
	 * sends back.
	 */
	@Test
	public void incrementalReportIsRunPageByPage() throws Exception {
		LongRequest tracked = RequestTracker.instance().beginRequest(new CcmApi().GetActiveUserInfo(token), "Column");
		RequestParameters p = params("CHOSEN_REPORT", "Column", "QUERY_STRING", "problem_synopsis match '*Printer*'", "INCREMENT_SIZE", "1",
				"INCREMENT_PAGE_NUMBER", "2");
		ReportRunner runner = new ReportRunner("alice_paged.HTML", "Column", "HTML", p, true, tracked);
		runner.run();
		CV[] list = runner.getCVIDList();
		assertEquals(2, list.length);
		String second = reportPage(p, list, tracked);
		assertTrue(second, second.contains("<td>Printer driver missing</td>") && !second.contains("duplex"));
		String first = reportPage(params("CHOSEN_REPORT", "Column", "INCREMENT_SIZE", "1", "CVID_LIST", RequestParameters.transformCVIDList(list)), null, tracked);
		assertTrue(first, first.contains("<td>Printer jams on duplex</td>") && !first.contains("driver"));
	}

	/**
	 * PTaction's problemreport and taskreport look the object up first (DoesObjectExist) and refuse
	 * an unknown one; pt_cancel cancels the tracked request (doCancel) and says so.
	 */
	@Test
	public void objectReportsLookTheObjectUpAndReportsAreCancelled() throws Exception {
		Method exists = PTactionBase.class.getDeclaredMethod("DoesObjectExist", String.class, int.class, String.class, PTError.class);
		exists.setAccessible(true);
		PTaction action = new PTaction();
		assertTrue((Boolean) exists.invoke(action, token, 72, crs[1], new PTError()) && !(Boolean) exists.invoke(action, token, 72, "9999", new PTError()));
		assertTrue((Boolean) exists.invoke(action, token, 41, "1", new PTError()) && !(Boolean) exists.invoke(action, token, 41, "9999", new PTError()));
		LongRequest running = LongRequestTrackerFactory.getRequestTracker(true).beginRequest(new CcmApi().GetActiveUserInfo(token), "slow");
		Method cancel = PTaction.class.getDeclaredMethod("doCancel", String.class, PTError.class, boolean.class);
		cancel.setAccessible(true);
		String page = (String) cancel.invoke(action, running.getId(), new PTError(), true);
		assertTrue(page, page.contains(PTUtility.getSystemData().getResourceString("java0132")) && running.isCanceled());
	}

	/**
	 * An ad hoc relationship report as PTaction's report flag runs it (ADHOC_REL_REPORT): its
	 * definition checked (validateRelationships, which refuses an unknown relation) and made into a
	 * report on all CRs (createCfg), then run; kept as alice's report with its definition
	 * (add_user_report), RelReportDataStructureAjax gives the designer that definition.
	 */
	@Test
	public void adHocRelationshipReportIsMadeAndRun() throws Exception {
		String xml = csr("Related", "HTML", "");
		ReportMgr reports = new ReportMgr();
		PTError error = new PTError();
		assertTrue(error.getMessage(), reports.validateRelationships(xml, error) && reports.createCfg(xml, "Related", false, error));
		String html = runReport("Related", "HTML", "QUERY_STRING", "problem_synopsis match '*duplex*'");
		assertTrue(html, html.contains("<td>Printer jams on duplex</td>") && !html.contains("driver"));
		String unknown = xml.replace("</MAIN_REPORT>", "<SUB_REPORTS><SUB_REPORT><TYPE>TASK</TYPE><RELATION>no_such_relation</RELATION>"
				+ "<RELATION_ALIAS>Nothing</RELATION_ALIAS></SUB_REPORT></SUB_REPORTS></MAIN_REPORT>");
		assertTrue(!reports.validateRelationships(unknown, error) && error.getMessage().contains("Nothing"));
		handler(new PTaction(), "addUserReport", "CCM_DATALISTBOX", "CRReportRelated", "CCM_REPORT", "Related kept", "QUERY_STRING", "cvtype='problem'",
				"CHOSEN_REPORT", "Related", "CHOSEN_QUERY", "All crs", "DESCRIPTION", "Related", "REPORT_CONFIG_TYPE", "0", "QUERY_CONFIG_TYPE", "0",
				"XML_CONTENT", xml);
		String data = dwr("RelReportDataStructureAjax", "relReportDS", "string:" + token, "string:Related kept", "string:{}", "string:user");
		assertTrue(data, data.contains("problem_synopsis"));
	}

	/**
	 * The search optimizer thread's work once the indexer has run (SearchIndex.doOptimize, every
	 * SEARCH_OPTIMIZE_TIMER_MINS): the index is left in one segment and still finds the CR.
	 */
	@Test
	public void searchIndexIsOptimized() throws Exception {
		awaitTheIndexer();
		assertEquals(24L * 60 * 60 * 1000, PTUtility.getSystemData().getSearchOptimizeTimerMs());
		SearchIndex.doOptimize();
		IndexReader index = IndexReader.open(FSDirectory.open(new File(SearchIndex.getIndexPath())), true);
		try {
			assertTrue(index.isOptimized());
		} finally {
			index.close();
		}
		Searcher searcher = new Searcher(new CcmApi().GetActiveUserInfo(token));
		searcher.doSearch("jams", "problem", "/ccmdb/change");
		assertEquals(1, searcher.sortAndCreateSearchResults("problem_number", false, "task_number", false).getTotalCrsFound());
	}

	/** The report clean-up thread's hourly work (cleanWsfilesDir): a user's report file older than REPORT_SAVE_LIMIT goes, a new one stays. */
	@Test
	public void reportCleanUpDeletesOldReportFiles() throws Exception {
		File old = new File(PTUtility.getWsfilesDir("alice"), "alice_old.HTML");
		File recent = new File(PTUtility.getWsfilesDir("alice"), "alice_recent.HTML");
		Files.write(old.toPath(), "old".getBytes(StandardCharsets.UTF_8));
		Files.write(recent.toPath(), "recent".getBytes(StandardCharsets.UTF_8));
		assertTrue(old.setLastModified(System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000));
		Method clean = ReportCleanUpThread.class.getDeclaredMethod("cleanWsfilesDir");
		clean.setAccessible(true);
		clean.invoke(new ReportCleanUpThread());
		assertTrue(!old.exists() && recent.exists());
	}

	/**
	 * A report whose query finds more than its QUERY_LIMIT, run as PTaction's problemreport flag runs
	 * it with max_query_template: the too-many-results page stands in its place with the limit's message.
	 */
	@Test
	public void reportOverItsLimitShowsTheTooManyResultsPage() throws Exception {
		saveAndInstall("capped.csr", csr("capped", "HTML", "problem_synopsis match '*Printer*'", "<QUERY_LIMIT>1</QUERY_LIMIT>"));
		ReportRunner runner = new ReportRunner("alice_capped.HTML", "capped", "HTML", params("CHOSEN_REPORT", "capped"),
				RequestTracker.instance().beginRequest(new CcmApi().GetActiveUserInfo(token), "capped"));
		runner.setMaxQueryTemplate("ReportTooManyResults");
		runner.run();
		String page = new String(Files.readAllBytes(new File(PTUtility.getWsfilesDir("alice"), "alice_capped.HTML").toPath()), StandardCharsets.UTF_8);
		assertTrue(page, page.contains("<div id=\"reportStatus\">" + PTUtility.getSystemData().getResourceString("maxQueryResultsXY", "2", "1")) && !page.contains("<td>"));
	}

	/**
	 * PTaction's objectreport and immediate_report once the check has passed: the object looked up
	 * (DoesObjectExist on its cvid), then the report run as the flag runs it, into the user's wsfiles:
	 * the misc object made in the engine is listed; the immediate report lists the printer CRs.
	 */
	@Test
	public void objectAndImmediateReportsListWhatTheyAreAskedFor() throws Exception {
		String cvid = new RelationApi(new PTError()).ccmCreateMiscObject(token, "spare tray").replaceAll("\\D", "");
		Method exists = PTactionBase.class.getDeclaredMethod("DoesObjectExist", String.class, int.class, String.class, PTError.class);
		exists.setAccessible(true);
		assertTrue((Boolean) exists.invoke(new PTaction(), token, 42, cvid, new PTError()));
		String objects = runReport("Objects", "HTML", "ACTION_FLAG", "objectreport", "cvid", cvid, "QUERY_STRING", "cvid='" + cvid + "'");
		assertTrue(objects, objects.contains("<tr><td>" + cvid + "</td><td>misc_object" + cvid + "</td>"));
		String immediate = runReport("Column", "HTML", "ACTION_FLAG", "immediate_report", "QUERY_STRING", "problem_synopsis match '*Printer*'");
		assertTrue(immediate, immediate.contains("<td>Printer jams on duplex</td>") && immediate.contains("<td>Printer driver missing</td>") && !immediate.contains("Login"));
	}

	/**
	 * Last viewed: a CR shown (LdapCacheService.addLastViewedCRCvid, as PTLoadData adds it) is what a
	 * report on the %lastViewedCRs query then lists.
	 */
	@Test
	public void lastViewedCrIsWhatItsQueryFinds() throws Exception {
		LongRequest tracked = RequestTracker.instance().beginRequest(new CcmApi().GetActiveUserInfo(token), "Column");
		ReportRunner runner = new ReportRunner("alice_viewed.HTML", "Column", "HTML", params("CHOSEN_REPORT", "Column", "QUERY_STRING",
				"problem_number='" + crs[1] + "'"), true, tracked);
		runner.run();
		LdapCacheService.addLastViewedCRCvid(token, runner.getCVIDList()[0].getCvid());
		String html = runReport("Column", "HTML", "QUERY_STRING", "%lastViewedCRs");
		assertTrue(html, html.contains("<td>Login page slow</td>") && !html.contains("Printer"));
	}

	/** PTaction's report, saved-item and cancel flags themselves, with alice's token, stop at the licence check, which refuses. */
	@Test
	public void reportFlagsAnswerTheLicenceRefusal() throws Exception {
		for (String flag : new String[] { "problemreport&problem_number=" + crs[0], "taskreport&task_number=1", "immediate_report", "incremental_report",
				"increment_sub_cv_report", "pt_cancel", "add_user_report", "delete_user_query", "update_user_listbox", "save_user_saved_report" }) {
			HttpURLConnection con = (HttpURLConnection) new URL(app.base + "/PTaction").openConnection();
			con.setDoOutput(true);
			try (OutputStream out = con.getOutputStream()) {
				out.write(("ACTION_FLAG=" + flag + "&CHOSEN_REPORT=Column&role=User&user=alice&database=%2Fccmdb%2Fchange&token=" + token).getBytes(StandardCharsets.UTF_8));
			}
			String page = RunningApp.body(con);
			assertTrue(flag + page, page.contains("confirm('" + PTUtility.getSystemData().getResourceString("licenseNotFound") + "')") && !page.contains("Printer"));
		}
	}

	/**
	 * A prompting query: PromptingUtilsAjax.expandQuery's work after the check (its placeholders
	 * replaced by the values given), then the query run under the column report; an unfilled
	 * placeholder is refused.
	 */
	@Test
	public void promptingQueryIsExpandedAndRun() throws Exception {
		Map<String, String> values = new HashMap<String, String>();
		values.put("%1", "Major");
		values.put("%2", "driver");
		String query = new PromptingQueryExpander("severity='%1' and problem_synopsis match '*%2*'").expand(values);
		assertEquals("severity='Major' and problem_synopsis match '*driver*'", query);
		String html = runReport("Column", "HTML", "QUERY_STRING", query);
		assertTrue(html, html.contains("<td>Printer driver missing</td>") && !html.contains("duplex"));
		try {
			new PromptingQueryExpander("severity='%1'").expand(Collections.<String, String> emptyMap());
			fail();
		} catch (IllegalArgumentException e) {
			assertEquals("no value for %1", e.getMessage());
		}
	}

	/**
	 * The administrator's trend chart: ChartGeneratorAjax.generateChart's work after the check (the
	 * hour's data brought up to now, the active users' series drawn as a time series) writes the
	 * image its page shows, 600 by 250; generateChart itself answers the licence refusal.
	 */
	@Test
	public void trendChartImageIsWritten() throws Exception {
		String admin = new CcmApi().activateDatabaseAdmin("/ccmdb/change");
		AdminTrendsConstants.TrendChartKey hour = AdminTrendsConstants.TrendChartKey.HOUR;
		AdminTrendsConstants.ChartCategoryKey users = AdminTrendsConstants.ChartCategoryKey.ACTIVE_USER_PROCESSOR;
		TrendUtility.syncTrendsData(hour);
		CachedAdminTrendData data = TrendsCache.getInstance().getChartDataset(hour);
		String name = hour.getChartFileName(users);
		new ChartProvider(new CcmApi().GetActiveUserInfo(admin), "Active users", 250, 600, TrendsConstants.getChartImageDir(), name)
				.createTimeSeriesChart(data.getTimeSeriesDataset(users), hour.isLegendOn(users), AdminTrendsConstants.getDisplayDateFormat(hour));
		BufferedImage image = ImageIO.read(new File(TrendsConstants.getChartImageDir(), name));
		assertEquals(600, image.getWidth());
		assertEquals(250, image.getHeight());
		String refused = dwr("ChartGeneratorAjax", "generateChart", "string:" + admin, "string:trendsChartTitle", "string:HOUR", "string:ACTIVE_USER_PROCESSOR");
		assertTrue(refused, refused.contains(PTUtility.getSystemData().getResourceString("licenseNotFound")));
	}

	/** A report with a bar chart of severity (PTReport REPORT_VBAR_CHART through ChartProvider): the page links the image, which is written at the chart's size. */
	@Test
	public void reportChartImageIsWritten() throws Exception {
		saveAndInstall("chart.csr", csr("chart", "HTML", "problem_synopsis match '*'", "<USE_IMAGE>true</USE_IMAGE><IMAGE_TEMPLATE><CHARTS><CHART>"
				+ "<TITLE>By severity</TITLE><ATTRIBUTE>severity</ATTRIBUTE><TYPE>REPORT_VBAR_CHART</TYPE><WIDTH>400</WIDTH><HEIGHT>300</HEIGHT>"
				+ "</CHART></CHARTS></IMAGE_TEMPLATE>"));
		String html = runReport("chart", "HTML");
		Matcher img = Pattern.compile("<img src=\"" + Pattern.quote(PTUtility.getWsFiles()) + "alice/([^\"]+\\.png)\">").matcher(html);
		assertTrue(html, img.find());
		BufferedImage png = ImageIO.read(new File(PTUtility.getWsfilesDir("alice"), img.group(1)));
		assertEquals(400, png.getWidth());
		assertEquals(300, png.getHeight());
	}

	/**
	 * The Chart tag in a page, with the user and the dataset on the request: a vertical bar, a
	 * horizontal bar, a pie and a line chart, each an image the page links to, served at its size.
	 */
	@Test
	public void chartTagDrawsEachKindOfChart() throws Exception {
		Files.write(new File(app.webapp, "chartTag.jsp").toPath(), ("<%@ taglib uri=\"/WEB-INF/change.tld\" prefix=\"cs\" %>"
				+ "<cs:chart type=\"VBarChart\" width=\"300\" height=\"200\" title=\"By severity\"/><cs:chart type=\"HBarChart\" width=\"300\" height=\"200\"/>"
				+ "<cs:chart type=\"PieChart\" width=\"300\" height=\"200\"/><cs:chart type=\"LineChart\" width=\"300\" height=\"200\"/>").getBytes(StandardCharsets.UTF_8));
		final ChartDataset<String, Number> dataset = new ChartDataset<String, Number>();
		dataset.setCategory(Arrays.asList("Major", "Minor"));
		dataset.addValue("CRs", Arrays.<Number> asList(2, 1));
		app.context.getServletHandler().addServletWithMapping(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
				try {
					request.setAttribute("user", new User(new CcmApi().GetActiveUserInfo(token)));
				} catch (Exception e) {
					throw new ServletException(e);
				}
				request.setAttribute("dataset", dataset);
				request.getRequestDispatcher("/chartTag.jsp").forward(request, response);
			}
		}), "/chartTagPage");
		String page = RunningApp.body((HttpURLConnection) new URL(app.base + "/chartTagPage").openConnection());
		Matcher img = Pattern.compile("<img src=\"(" + Pattern.quote(PTUtility.getWsFiles()) + "alice/[^\"]+\\.png)\">").matcher(page);
		for (int i = 0; i < 4; i++) {
			assertTrue(page, img.find());
			BufferedImage png = ImageIO.read(new URL(img.group(1)));
			assertEquals(300, png.getWidth());
			assertEquals(200, png.getHeight());
		}
	}

	/**
	 * Subscriptions, once the process has a subscription attribute: bob subscribes to a CR (PTaction's
	 * modify_problem with the attribute, behind the check), the CR's page lists him (PTSubscription), and
	 * alice's change of the CR reaches him as the subscription mail (scripts/subscriptionTrigger.pl) over SMTP.
	 */
	@Test
	public void subscriberIsMailedTheChangeOfACr() throws Exception {
		// the process given a subscription attribute, read again as the start reads it
		Path process = new File(PTUtility.getSystemDir(), "cr_process.xml").toPath();
		Files.write(process, new String(Files.readAllBytes(process), StandardCharsets.UTF_8).replace(" </SOURCE_ATTRIBUTES>",
				"  <ATTRIBUTE><NAME>subscribers</NAME><TYPE>text</TYPE><WEB_TYPE>CCM_SUBSCRIPTION</WEB_TYPE><ALIAS>Subscribers</ALIAS>"
				+ "<DESCRIPTION/><DEPENDENT_ATTRS/><POST_TRIGGER/><POST_MODIFY_ONLY_TRIGGER/><POST_RELATION_TRIGGER_TYPE/><QUERY_ATTRIBUTE>false</QUERY_ATTRIBUTE>"
				+ "<REPORT_ATTRIBUTE>true</REPORT_ATTRIBUTE></ATTRIBUTE>\n </SOURCE_ATTRIBUTES>").getBytes(StandardCharsets.UTF_8));
		ServiceLocator.processService().loadProcess();
		PTUtility.setCRProcessSecurity(new CrProcessSecurity());
		PTUtility.getSystemData().loadSecurityData();
		FormData submit = new FormData();
		submit.addAttribute(new FormAttribute("crstatus", "entered", true));
		submit.addAttribute(new FormAttribute("problem_synopsis", "Subscribed change", true));
		submit.addAttribute(new FormAttribute("severity", "Low", true));
		String cr = new ChangeApi(new PTError()).ccmSubmitProblem(token, submit);
		ptaction(PTactionBase.class, "ModifyAction", new CcmApi().activateUser("bob", "/ccmdb/change", null, "User"), "bob",
				"ACTION_FLAG", "modify_problem", "problem_number", cr, "subscribers",
				"<subscription><subscriber><username>bob</username><email>bob@localhost</email></subscriber></subscription>");
		String page = ptweb("ProblemShowForm", "ACTION_FLAG", "problem_show_form", "TEMPLATE_FLAG", "DefaultCRShow", "problem_number", cr);
		assertTrue(page, page.contains("subscribers.subscribers[0] = {username: \"bob\", email: \"bob@localhost\", readonly: false};")
				&& page.contains("subscribers.subscribed = false;"));
		try (ServerSocket smtp = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			smtp.setSoTimeout(30000);
			PTUtility.getSystemData().setSMTPServer("127.0.0.1:" + smtp.getLocalPort());
			PTUtility.getSystemData().setFromEmailAddr("change@localhost");
			ptaction(PTactionBase.class, "ModifyAction", token, "alice", "ACTION_FLAG", "modify_problem", "problem_number", cr, "severity", "High");
			String mail = receiveMail(smtp);
			assertTrue(mail, mail.contains("RCPT TO:<bob@localhost>") && mail.contains("Subject: Change: CR " + cr + " was changed")
					&& mail.contains("severity: High"));
			// and of a relation made (the relation's subscription trigger, scripts/subscriptionRelationTrigger.pl)
			ptaction(PTaction.class, "CreateRelationAction", token, "alice", "ACTION_FLAG", "problem_problem", "RELATION_NAME", "related_cr",
					"FROM_OBJECT", cr, "TO_OBJECT", crs[1]);
			mail = receiveMail(smtp);
			assertTrue(mail, mail.contains("RCPT TO:<bob@localhost>") && mail.contains("alice related CR " + cr + " and " + crs[1] + " (related_cr)."));
		}
	}

	/** Takes one mail over SMTP on the socket: what the client sent. */
	private static String receiveMail(ServerSocket smtp) throws IOException {
		StringBuilder mail = new StringBuilder();
		try (Socket s = smtp.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8))) {
			OutputStream out = s.getOutputStream();
			out.write("220 here\r\n".getBytes(StandardCharsets.UTF_8));
			boolean data = false;
			for (String line; (line = in.readLine()) != null && !line.startsWith("QUIT");) {
				mail.append(line).append('\n');
				String reply = data ? (line.equals(".") ? "250 sent" : null) : line.startsWith("DATA") ? "354 go on" : "250 fine";
				data = reply == null || reply.startsWith("354");
				if (reply != null)
					out.write((reply + "\r\n").getBytes(StandardCharsets.UTF_8));
			}
		}
		return mail.toString();
	}

	/** A PTaction flag's handler as the user of the token (what the servlet runs for the flag once the check has passed). */
	private static void ptaction(Class<?> declaring, String handler, String as, String user, String... params) throws Exception {
		RequestParameters p = new RequestParameters();
		for (String[] nv : new String[][] { { "TEMPLATE_FLAG", "BlockStatus" }, { "token", as }, { "role", "User" }, { "user", user },
				{ "database", "/ccmdb/change" }, { "timestamp", PTUtility.getSystemData().GetConfigurationDataLoadTime() } })
			p.addParameter(nv[0], nv[1]);
		for (int i = 0; i < params.length; i += 2)
			p.addParameter(params[i], params[i + 1]);
		Method method = declaring.getDeclaredMethod(handler, RequestParameters.class, PTError.class);
		method.setAccessible(true);
		PTError error = new PTError();
		method.invoke(new PTaction(), p, error);
		assertTrue(error.getMessage(), !error.isFatalError());
	}

	/**
	 * PTAdminAction's installDefaultHomePages behind the check (InstallPredefinedReports, asked for by the
	 * directory's version entry): the predefined reports join the shared reports in the folder Dev, one of
	 * them runs from there, and the upgrade is not asked for again.
	 */
	@Test
	public void predefinedReportsAreInstalledAndRun() throws Exception {
		String admin = new CcmApi().activateDatabaseAdmin("/ccmdb/change");
		Method install = PTAdminAction.class.getDeclaredMethod("installDefaultHomePages", String.class, String.class, String.class, String.class, PTError.class);
		install.setAccessible(true);
		PTError error = new PTError();
		String page = (String) install.invoke(new PTAdminAction(), "BlockStatus", "Admin", admin, "/ccmdb/change", error);
		assertTrue(error.getMessage() + page, page.contains(PTUtility.getSystemData().getResourceString("successfullyInstalledHomePages")));
		String open = "\"Open\" CRs by Severity for Release 1.0";
		assertTrue(FolderMgr.getInstance(new CcmApi().GetActiveUserInfo(token)).getFolderMembers(2, "CRREPORTSHARED", "Dev")
				.containsAll(Arrays.asList("Assigned to me", "Resolver/Release matrix", open)));
		String html = runReport(open, "HTML", "REPORT_CONFIG_TYPE", "2", "QUERY_CONFIG_TYPE", "2");
		assertTrue(html, html.contains("<td>Printer jams on duplex</td>") && html.contains("<td>Login page slow</td>"));
		assertTrue(!new InstallPredefinedReports().needsUpgrade());
	}

	/**
	 * The trend chart report of pt.cfg (CSChartDispatcher in its template) with each trend wslet: the entered
	 * CRs counted by day of creation (by severity for the single-date trend, the format's own wslet), as
	 * open against closed, drawn as the image the report links to at the size its XML gives.
	 */
	@Test
	public void trendChartReportsDrawTheCrsByDate() throws Exception {
		CsDateFormat format = new CsDateFormat(PTUtility.getSystemData().GetQueryDateFormat());
		long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
		String scope = "<BEGIN_DATE>" + format.format(new Date(now - 2 * day)) + "</BEGIN_DATE><END_DATE>" + format.format(new Date(now + day))
				+ "</END_DATE><INTERVAL>days</INTERVAL>";
		String size = "<HEIGHT>240</HEIGHT><WIDTH>320</WIDTH>";
		String trendFormat = "<CHART_FORMAT><TYPE>line</TYPE><TITLE>CRs</TITLE>" + size + "</CHART_FORMAT><SCOPE>" + scope + "</SCOPE>";
		String[][] charts = { { "NO_ACTION", "<CHART>" + size + scope + "<CHART_TYPE>vertical_bar</CHART_TYPE><DATE_ATTRIBUTE>create_time</DATE_ATTRIBUTE>"
				+ "<ATTRIBUTE><NAME>severity</NAME><TYPE>string</TYPE><COUNT_OTHER>false</COUNT_OTHER><VALUES><VALUE>Major</VALUE><VALUE>Minor</VALUE></VALUES></ATTRIBUTE></CHART>" },
				{ "CSChartMultipleDateTrend", "<CHART>" + trendFormat + "<DATE_ATTRIBUTE><NAME>create_time</NAME><LABEL>Created</LABEL></DATE_ATTRIBUTE></CHART>" },
				{ "CSChartOpenVsClosedTrend", "<CHART>" + trendFormat + "</CHART>" } };
		for (String[] chart : charts) {
			String html = runReport("Trend chart", "HTML", "CUSTOM_WSLET_0", chart[0], "XML_CONTENT_0", chart[1]);
			Matcher img = Pattern.compile("<img src=\"" + Pattern.quote(PTUtility.getWsFiles()) + "alice/([^\"]+\\.png)\">").matcher(html);
			assertTrue(chart[0] + html, img.find());
			BufferedImage png = ImageIO.read(new File(PTUtility.getWsfilesDir("alice"), img.group(1)));
			assertEquals(320, png.getWidth());
			assertEquals(240, png.getHeight());
		}
	}

	/**
	 * The single-date trend chart of a period that begins after the CRs were entered: the chart starts at
	 * the first CR's day and is drawn, not refused.
	 */
	@Test
	public void singleDateTrendOfALaterPeriodStartsAtTheFirstCr() throws Exception {
		CsDateFormat format = new CsDateFormat(PTUtility.getSystemData().GetQueryDateFormat());
		long day = 24 * 3600 * 1000L, now = System.currentTimeMillis();
		String xml = "<CHART><HEIGHT>240</HEIGHT><WIDTH>320</WIDTH><BEGIN_DATE>" + format.format(new Date(now + day)) + "</BEGIN_DATE><END_DATE>"
				+ format.format(new Date(now + 2 * day)) + "</END_DATE><INTERVAL>days</INTERVAL><CHART_TYPE>vertical_bar</CHART_TYPE><DATE_ATTRIBUTE>create_time</DATE_ATTRIBUTE></CHART>";
		String html = runReport("Trend chart", "HTML", "CUSTOM_WSLET_0", "NO_ACTION", "XML_CONTENT_0", xml);
		assertTrue(html, html.contains("<img src=\"" + PTUtility.getWsFiles() + "alice/"));
	}

	/**
	 * A restart's trend data (TrendDataLoader.loadSerializedInformation, as Bootstrap's start runs it):
	 * the day chart saved by the last run is read back, its last value carried up to the logged
	 * shutdown and left blank from there to now; the active users' chart series holds both.
	 */
	@Test
	public void trendDataOfTheLastRunIsLoadedAtTheStart() throws Exception {
		AdminTrendsConstants.TrendChartKey day = AdminTrendsConstants.TrendChartKey.DAY;
		long now = System.currentTimeMillis(), bucket = day.getBucketInterval();
		CachedAdminTrendData saved = new CachedAdminTrendData(day);
		Datapoint last = new Datapoint();
		last.setCreated(new Date(now - 7 * bucket - bucket / 2));
		last.setActiveUserCount(5);
		last.setDatabaseMap(new HashMap<String, Integer>(Collections.singletonMap("change", 2)));
		saved.addDatapoint(last);
		ConcurrentHashMap<AdminTrendsConstants.TrendChartKey, CachedAdminTrendData> map = new ConcurrentHashMap<AdminTrendsConstants.TrendChartKey, CachedAdminTrendData>();
		map.put(day, saved);
		// the session table's snapshots, which save the trends, wait meanwhile
		synchronized (PTUtility.getSessionTable()) {
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(PTUtility.getSystemDir() + "trendsDatafile"))) {
				out.writeObject(map);
			}
			Files.write(new File(PTUtility.getSystemDir() + "upTime.log").toPath(), ("SERVER_SHUTDOWN|" + (now - 4 * bucket) + "|x\nSERVER_STARTUP|"
					+ now + "|x\n").getBytes(StandardCharsets.UTF_8), java.nio.file.StandardOpenOption.APPEND);
			Field instance = TrendsCache.class.getDeclaredField("trendsCache");
			instance.setAccessible(true);
			instance.set(null, null);
			TrendDataLoader.loadSerializedInformation();
		}
		ChartDataset<Date, Number> users = TrendsCache.getInstance().getChartDataset(day).getTimeSeriesDataset(AdminTrendsConstants.ChartCategoryKey.ACTIVE_USER_PROCESSOR);
		assertEquals(Arrays.<Number> asList(5, 5, 5, null, null, null, null), users.getValues().values().iterator().next());
	}

	/**
	 * The administrator's sessions chart (ChartGeneratorAjax's dataset for CM_SESSION_PROCESSOR): a database
	 * with sessions at the later of two datapoints only has its count at that datapoint's date, none at the first.
	 */
	@Test
	public void sessionChartKeepsEachCountAtItsDate() throws Exception {
		AdminTrendsConstants.TrendChartKey hour = AdminTrendsConstants.TrendChartKey.HOUR;
		String db = ServiceLocator.databaseInfoProvider().getAllDatabases().get(0).getLabel();
		CachedAdminTrendData data = new CachedAdminTrendData(hour);
		for (int i = 0; i < 2; i++) {
			Datapoint point = new Datapoint();
			point.setCreated(new Date(System.currentTimeMillis() - (2 - i) * hour.getBucketInterval()));
			point.setSessionCount(i);
			point.setDatabaseMap(new HashMap<String, Integer>());
			if (i == 1)
				point.getDatabaseMap().put(db, 1);
			data.addDatapoint(point);
		}
		ChartDataset<Date, Number> sessions = data.getTimeSeriesDataset(AdminTrendsConstants.ChartCategoryKey.CM_SESSION_PROCESSOR);
		assertEquals(Arrays.<Number> asList(null, 1), sessions.getValues().get(db));
	}

	/** PTaction's query flag itself, with the user's token, stops at the licence check, which refuses. */
	@Test
	public void queryEntryPointAnswersTheLicenceRefusal() throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(app.base + "/PTaction").openConnection();
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(("ACTION_FLAG=query&CHOSEN_REPORT=printershtml&role=User&user=alice&database=%2Fccmdb%2Fchange&token=" + token)
					.getBytes(StandardCharsets.UTF_8));
		}
		String page = RunningApp.body(con);
		assertTrue(page, page.contains("confirm('" + PTUtility.getSystemData().getResourceString("licenseNotFound") + "')"));
		assertTrue(page, !page.contains("Printer"));
	}

	private static boolean columnsPageSaved;

	/** alice's "Major ones" column report, and her home page "Columns" holding it, saved as CreateHomePage saves it (once). */
	private static synchronized void saveTheColumnsHomePage() throws Exception {
		if (columnsPageSaved)
			return;
		final String delimiter = "[CONTINUUS_CFG_DELIMITER]";
		PTError error = new PTError();
		ConfigFile mine = PTUtility.getSystemData().GetCfg(token, "/ccmdb/change", error, true, true);
		assertTrue(error.getMessage(), PTUtility.getSystemData().SetCfg(token, error, new ConfigFile(1, mine.CfgData2DelimitedString(delimiter)
				+ "[CCM_QUERY][NAME]Major CRs[/NAME][QRY_STRING]severity='Major'[/QRY_STRING][/CCM_QUERY]" + delimiter
				+ "[CCM_PROBLEM][NAME]Majors[/NAME][ATTRS]problem_number:1:|problem_synopsis:2:[/ATTRS][SORT_ORDER]problem_number:int:A[/SORT_ORDER]"
				+ "[MAIN_TEMPLATE]user_framework/column_rpt.html[/MAIN_TEMPLATE][/CCM_PROBLEM]" + delimiter
				+ "[CCM_REPORT][NAME]Major ones[/NAME][QUERY]Major CRs[/QUERY][PROBLEM_DEF]Majors[/PROBLEM_DEF][EXPORT_FORMAT]HTML[/EXPORT_FORMAT][/CCM_REPORT]")));
		UserInfo user = new CcmApi().GetActiveUserInfo(token);
		HomePages pages = new HomePages();
		pages.setHomePages(new ArrayList<HomePage>(Arrays.asList(HomePageFactory.convertToHomePage(user, JSONObject.parse(
				"{\"name\":\"Columns\",\"pageLayout\":\"1\",\"specifyColumnWidths\":\"false\",\"databaseName\":\"false\","
				+ "\"adminDefined\":\"false\",\"drop1\":[{\"name\":\"Major ones\",\"configType\":\"1\"}]}"), ""))));
		assertTrue(LdapCacheService.setHomePages(user, pages, false, true));
		columnsPageSaved = true;
	}

	/**
	 * A home page with a user's column report renders: the page saved as CreateHomePage saves it,
	 * then, in a request of the running app, HomePageUtilsAjax.runHomePageReport's work after
	 * AjaxUtils.activateUser: the report run from the page's configuration through RunJspReport in
	 * DWR's context of the request, into user_framework/column_ad_hoc_format.jsp.
	 */
	@Test
	public void homePageWithAColumnReportRenders() throws Exception {
		saveTheColumnsHomePage();
		final UserInfo user = new CcmApi().GetActiveUserInfo(token);
		// a report without INCREMENT_SIZE is copied onto the page with an increment size of 0
		assertEquals("0", LdapCacheService.getHomePages(user, false, true).getHomePage("Columns").getConfigFile().GetRelReportEntry("Major ones").getIncrementSize());
		app.context.getServletHandler().addServletWithMapping(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
				try {
					ConfigFile page = LdapCacheService.getHomePages(user, false, true).getHomePage("Columns").getConfigFile();
					ConfigEntry report = page.GetRelReportEntry("Major ones");
					RequestParameters p = new RequestParameters();
					p.addParameter("REPORT_CONFIG_TYPE", "4");
					p.addParameter("QUERY_CONFIG_TYPE", "4");
					p.addParameter("CHOSEN_REPORT", report.GetName());
					p.addParameter("CHOSEN_QUERY", report.GetQuery());
					p.addParameter("database", user.getDatabase());
					p.addParameter("token", token);
					ReportRunner runner = new ReportRunner(token, "Major ones", "Columns", RequestTracker.instance().beginRequest(user, "Major ones"), p);
					WebContext context = new DefaultWebContext(request, response, getServletConfig(), getServletContext(), new DefaultContainer());
					response.getWriter().write(new RunJspReport(context, runner).runReportNoKeepAlive(user, report.getStyle(),
							"/WEB-INF/wsconfig/templates/pt/reports/" + page.GetProblemEntry(report.GetRelationDef(0)).GetMainTemplate(), new PTError()));
				} catch (Exception e) {
					throw new ServletException(e);
				}
			}
		}), "/homePageReport");
		String html = RunningApp.body((HttpURLConnection) new URL(app.base + "/homePageReport").openConnection());
		assertTrue(html, html.contains("<tr><th>CR</th><th>Synopsis</th></tr>"));
		assertTrue(html, html.contains("<tr><td>" + crs[0] + "</td><td>Printer jams on duplex</td></tr>"));
		assertTrue(html, html.contains("<tr><td>" + crs[2] + "</td><td>Printer driver missing</td></tr>"));
		assertTrue(html, !html.contains("Login page slow"));
	}

	/**
	 * A report that outlasts PTaction's wait answers the ReportCompletionCheck page
	 * (LoadReportCompletionCheck), which posts report_completion_check back with the report's file,
	 * name and type.
	 */
	@Test
	public void unfinishedReportAnswersTheCompletionCheck() throws Exception {
		final UserInfo user = new CcmApi().GetActiveUserInfo(token);
		app.context.getServletHandler().addServletWithMapping(new ServletHolder(new HttpServlet() {
			@Override
			protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
				new PTaction().LoadReportCompletionCheck(response, user, "alice.slow.7", null, "alice_slow.HTML", "slow", "HTML", new PTError());
			}
		}), "/completionCheck");
		String page = RunningApp.body((HttpURLConnection) new URL(app.base + "/completionCheck").openConnection());
		assertTrue(page, page.contains("<input type=\"hidden\" name=\"ACTION_FLAG\" value=\"report_completion_check\">"));
		assertTrue(page, page.contains("var strMessage = unescape(\""
				+ PTUtility.escape16("alice_slow.HTML|slow|HTML|" + PTUtility.getTrapezeWsfilesDir("alice")) + "\");"));
		assertTrue(page, page.contains("var long_request_id = 'alice.slow.7';") || page.contains("var long_request_id = \"alice.slow.7\";"));
		assertTrue(page, page.contains("var token = \"" + token + "\";"));
	}
}
