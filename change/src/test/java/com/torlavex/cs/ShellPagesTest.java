package com.torlavex.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNull;

import com.torlavex.cs.actions.StatusSummaryAction;
import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.config.ServerTypeService;
import com.torlavex.cs.errors.ErrorConstants;
import com.torlavex.cs.errors.Errors;
import com.torlavex.cs.internal.services.ServerSystemInfo;
import com.torlavex.cs.servlet.PTweb;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.CookieMgr;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;
import com.torlavex.cs.util.ServiceLocator;

import java.io.IOException;
import java.lang.reflect.Method;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionMessage;
import org.apache.struts.action.ActionMessages;
import org.apache.struts.action.DynaActionForm;
import org.apache.struts.action.DynaActionFormClass;
import org.apache.struts.config.ModuleConfig;
import org.eclipse.jetty.servlet.ServletHolder;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The HTML client's shell in the app started in Jetty on a free port: the login pages, the Struts actions of
 * the frame set and the first-run set-up with their JSPs (the project's tags), and PTweb's templates. A user's
 * page is tried as far as the licence check, which refuses; behind it, PTweb's handlers are run with a token's
 * session, and the JSP an action forwards to is rendered with what the action puts in the request.
 */
public class ShellPagesTest {
	@ClassRule
	public static RunningApp app = new RunningApp();
	/** The request attributes (a form bean by its name) that {@link Forward} gives the JSP it renders. */
	static final Map<String, Object> attributes = new HashMap<String, Object>();

	@BeforeClass
	public static void startTheApp() throws Exception {
		app.context.addServlet(new ServletHolder(new Forward()), "/test-forward");
	}

	/** A stale token sends FormLoader to the systemFailure JSP, which says so and links to the login. */
	@Test
	public void staleTokenRendersTheSystemFailurePage() throws Exception {
		final HttpURLConnection con = get("/formLoader.do?token=stale&formName=statusLineMessage");
		final String page = RunningApp.body(con);
		assertEquals(page, 200, con.getResponseCode());
		assertTrue(page, page.contains("<div id=\"confirmMessage\" class=\"errorMessage\">"
				+ string("tokenObsolete") + "</div>"));
		assertTrue(page, page.contains("<a href=\"/change/user\" target=\"_top\">" + string("loginAgain") + "</a>"));
	}

	/** PTweb's errors go through the BlockStatus template: the message and a failed action status. */
	@Test
	public void ptwebErrorsGoThroughTheBlockStatusTemplate() throws Exception {
		final String page = ptweb("loadWorkspaceErrorTemplate", params(userToken()), "No such form", "User", new PTError());
		assertTrue(page, page.contains("var action_status = false;"));
		assertTrue(page, page.contains("<div id=\"statusMessage\">No such form</div>"));
	}

	/** The user login at "user" and the admin login behind admin.do: the form, and the DWR and login scripts they call. */
	@Test
	public void loginPages() throws Exception {
		String page = RunningApp.body(get("/user"));
		assertTrue(page, page.contains("<title>" + string("loginTitle") + "</title>") && page.contains("var loginRole = null;"));
		assertTrue(page, page.contains("src=\"/change/dwr/interface/LoginUtilsAjax.js\"") && page.contains("src=\"/change/trapeze/js531/login.js\""));
		assertTrue(page, page.contains("LoginUtilsAjax.preLogin(") && page.contains("LoginUtilsAjax.login("));
		page = RunningApp.body(get("/admin.do"));
		assertTrue(page, page.contains("<title>" + string("adminLoginTitle") + "</title>") && page.contains("var loginRole = 'Admin';"));
		assertTrue(RunningApp.body(get("/dwr/interface/LoginUtilsAjax.js")).contains("LoginUtilsAjax.preLogin = function("));
		assertTrue(RunningApp.body(get("/trapeze/js531/login.js")).contains("framesetLoader.do?method=createLoginCookie&frameName=panelAndDialog&token="));
		// admin.do's refusal (loginFailure) shows the errorMsg that AdminLoginAction put in its form
		attributes.put("adminLoginForm", Collections.singletonMap("errorMsg", string("licenseLibraryNotLoaded")));
		page = render("login_failure.jsp", userToken(), "&action=/admin");
		attributes.clear();
		assertTrue(page, page.contains("<div id=\"errorMsg\" class=\"errorMessage\">" + string("licenseLibraryNotLoaded") + "</div>"));
	}

	/** PTweb asked with a stale token and a database forwards to reLogin.do, the page that logs in again in that role and database. */
	@Test
	public void staleTokenWithDatabaseAsksToLogInAgain() throws Exception {
		final String page = RunningApp.body(get("/PTweb?ACTION_FLAG=workspace_form&TEMPLATE_FLAG=Workspace&token=stale&role=User"
				+ "&user=alice&database=" + URLEncoder.encode("/ccmdb/change", "UTF-8")));
		assertTrue(page, page.contains("LoginUtilsAjax.reLogin(") && page.contains("id=\"role\" value=\"User\"")
				&& page.contains("id=\"database\" value=\"/ccmdb/change\"") && page.contains("id=\"userName\" value=\"alice\""));
	}

	/**
	 * framesetLoader.do with a user's token meets the licence check and answers its refusal; behind it the
	 * panelAndDialog JSP opens the main button bar and PTweb's frame set for the token's session.
	 */
	@Test
	public void framesetLoader() throws Exception {
		final String token = userToken();
		String page = RunningApp.body(get("/framesetLoader.do?frameName=panelAndDialog&token=" + URLEncoder.encode(token, "UTF-8")));
		assertTrue(page, page.contains("<div id=\"confirmMessage\" class=\"errorMessage\">" + string("licenseNotFound") + "</div>"));
		page = render("panel_and_dialog.jsp", token);
		final String query = "token=" + URLEncoder.encode(token, "UTF-8") + "&amp;role=User&amp;database=%2Fccmdb%2Fchange&amp;user=alice";
		assertTrue(page, page.contains("<frame name=\"panel\" src=\"/change/buttonBarPanelActions.do?method=mainButtonbarAction&amp;" + query + "\""));
		assertTrue(page, page.contains("PTweb?ACTION_FLAG=frameset_form&amp;TEMPLATE_FLAG=Frameset&amp;" + query + "\">"));
	}

	/**
	 * The login page's way into the frame set (framesetLoader.do's createLoginCookie) keeps the login's user name,
	 * database with its label, role and window in the login cookie, and then meets the licence check.
	 */
	@Test
	public void theLoginCookie() throws Exception {
		final HttpURLConnection con = get("/framesetLoader.do?method=createLoginCookie&frameName=panelAndDialog&token="
				+ URLEncoder.encode(userToken(), "UTF-8") + "&userName=alice&database=%2Fccmdb%2Fchange&role=User&isLaunchInCurrentWindowSet=true");
		final String page = RunningApp.body(con);
		assertTrue(page, page.contains("<div id=\"confirmMessage\" class=\"errorMessage\">" + string("licenseNotFound") + "</div>"));
		final String label = ServiceLocator.databaseInfoProvider().getDatabase("/ccmdb/change").getLabel();
		final HttpCookie cookie = HttpCookie.parse(con.getHeaderField("Set-Cookie")).get(0);
		assertEquals(PTUtility.escape16(CookieMgr.LOGIN_COOKIE_NAME), cookie.getName());
		assertEquals("alice|/ccmdb/change|" + label + "|User|true", PTUtility.unescape16(cookie.getValue()));
	}

	/**
	 * PTweb's frame set of a token's user and its frames, from their templates: the main button bar, the
	 * button bar, the workspace with the links to the change request pages, and the status line.
	 */
	@Test
	public void ptwebFrameSet() throws Exception {
		final String token = userToken();
		final String session = "&amp;token=" + token + "&amp;role=User&amp;database=%2Fccmdb%2Fchange";
		String page = ptweb("FramesetForm", params(token, "ACTION_FLAG", "frameset_form", "TEMPLATE_FLAG", "Frameset"), new PTError());
		assertTrue(page, page.contains("<title>change - User - alice</title>"));
		for (String frame : new String[] {"main_buttonbar\" src=\"PTweb?ACTION_FLAG=main_buttonbar_form&amp;TEMPLATE_FLAG=MainButtonBar",
				"buttonbar\" src=\"PTweb?ACTION_FLAG=buttonbar_form&amp;TEMPLATE_FLAG=ButtonBar", "workspace\" src=\"PTweb?ACTION_FLAG=workspace_form&amp;TEMPLATE_FLAG=Workspace",
				"status\" src=\"PTweb?ACTION_FLAG=status_form&amp;TEMPLATE_FLAG=Status"})
			assertTrue(page, page.contains("<frame name=\"" + frame + session + "\""));
		page = ptweb("Main_ButtonBarForm", params(token, "TEMPLATE_FLAG", "MainButtonBar"), new PTError());
		assertTrue(page, page.contains("var token = \"" + token + "\";") && page.contains("var role = \"User\";")
				&& page.contains("var database = \"/ccmdb/change\";") && page.contains("src=\"trapeze/js531/frames.js\""));
		assertTrue(page, page.contains("show('buttonbar', 'buttonbar_form', 'ButtonBar')") && page.contains("ptweb('exit_form', 'Exit')"));
		page = ptweb("WorkSpaceForm", params(token, "TEMPLATE_FLAG", "Workspace"), new PTError());
		assertTrue(page, page.contains("ptweb('query_form', 'DialogQueriesLite')") && page.contains("ptweb('workspace_form', 'HomePages')"));
		page = ptweb("WorkSpaceForm", params(token, "TEMPLATE_FLAG", "HomePages"), new PTError());
		assertTrue(page, page.contains("var token = \"" + token + "\";") && page.contains("<iframe name=\"homePageNav\"")
				&& page.contains("'homePageNavigation.do?token=' + encodeURIComponent(token)"));
		page = ptweb("StatusForm", params(token, "TEMPLATE_FLAG", "Status"), new PTError());
		assertTrue(page, page.contains("var user = \"alice\";") && page.contains("user + ' - ' + role + ' - ' + database"));
		assertTrue(RunningApp.body(get("/trapeze/js531/frames.js")).contains("'PTweb?ACTION_FLAG=' + action + '&TEMPLATE_FLAG=' + template"));
	}

	/**
	 * Behind the check, carol's Submit links of the button bar and the workspace (frames.js adds her session)
	 * open the submit dialog's frame set, whose frame opens the process's submit form with her session.
	 */
	@Test
	public void submitLinksOpenTheSubmitForm() throws Exception {
		final String token = new CcmApi().activateUser("carol", "/ccmdb/change", null, "User");
		final String session = "&token=" + token + "&role=User&database=%2Fccmdb%2Fchange";
		final String bar = link("show\\('workspace', '(\\w+)', '([^']+)'\\)", ptweb("ButtonBarForm", params(token, "TEMPLATE_FLAG", "ButtonBar"), new PTError()));
		assertEquals(bar, link("ptweb\\('(\\w+)', '([^']+)'\\)", ptweb("WorkSpaceForm", params(token, "TEMPLATE_FLAG", "Workspace"), new PTError())));
		assertTrue(bar, bar.startsWith("PTweb?ACTION_FLAG=frameset_form&"));
		String page = ptweb("FramesetForm", follow(bar + session), new PTError());
		final Matcher frame = Pattern.compile("<frame name=\"workspace\" src=\"([^\"]+)\">").matcher(page);
		assertTrue(page, frame.find());
		final String url = frame.group(1).replace("&amp;", "&");
		assertTrue(url, url.startsWith("PTweb?ACTION_FLAG=problem_submit_form&TEMPLATE_FLAG=START_HERE2entered&") && url.endsWith(session));
		page = ptweb("ProblemSubmitForm", follow(url), new PTError());
		assertTrue(page, page.contains("name=\"problem_synopsis\""));
	}

	/** exit_form renders the Exit template, then logs the token out: it is no longer an active user's. */
	@Test
	public void exitLogsTheTokenOut() throws Exception {
		final String token = userToken();
		final String page = ptweb("ExitForm", params(token, "TEMPLATE_FLAG", "Exit"), new PTError());
		assertTrue(page, page.contains("<a id=\"login\" href=\"user\">"));
		assertNull(PTUtility.getSessionTable().getUserTable().getActiveUserInfo(token));
	}

	/**
	 * ButtonBarPanelActions with a user's token answers the licence refusal; behind it the main button bar
	 * links home and to the logout, and for an Admin to the administration bar with its pages.
	 */
	@Test
	public void buttonBarPanel() throws Exception {
		final String token = userToken();
		String page = RunningApp.body(get("/buttonBarPanelActions.do?method=mainButtonbarAction&role=User&token=" + token));
		assertTrue(page, page.contains(string("licenseNotFound")));
		page = render("main_buttonbar.jsp", token);
		assertTrue(page, page.contains("ACTION_FLAG=exit_form&amp;TEMPLATE_FLAG=Exit&amp;token=" + token + "&amp;role=User") && !page.contains("id=\"admin\""));
		final String admin = new CcmApi().activateDatabaseAdmin("/ccmdb/change");
		page = render("main_buttonbar.jsp", admin);
		assertTrue(page, page.contains("buttonBarPanelActions.do?method=subButtonbarAction&amp;formName=adminButtonbar&amp;token=" + admin));
		page = render("admin_buttonbar.jsp", admin);
		assertTrue(page, page.contains("/change/statusSummary.do?method=initStatusSummary&amp;formName=statusSummary&amp;token=" + admin)
				&& page.contains("/change/adminDebugUtil.do?formName=adminDebug&amp;token=" + admin));
	}

	/** FormLoader and FormLoaderRestrictions meet the licence check; behind it the statusLineMessage form shows its message. */
	@Test
	public void formLoaders() throws Exception {
		final String token = userToken();
		assertTrue(RunningApp.body(get("/formLoader.do?formName=statusLineMessage&isErrorMessage=true&token=" + token)).contains(string("licenseNotFound")));
		assertTrue(RunningApp.body(get("/formLoaderRestrictions.do?formName=statusLineMessage&token=" + token)).contains(string("licenseNotFound")));
		final String page = render("status_line_message.jsp", token, "&isErrorMessage=true&message=" + URLEncoder.encode("<Saved>", "UTF-8"));
		assertTrue(page, page.contains("<span id=\"statusMessage\" class=\"errorMessage\">&lt;Saved&gt;</span>"));
	}

	/**
	 * The first run's directory set-up (TDSConnectionCheckAction): with the shipped directory configured, the
	 * set-up goes on to the admin login; an LDAP server that does not answer is named on the ldapConfigure page;
	 * the tdsConfigure page shows why the last connection failed.
	 */
	@Test
	public void directorySetUp() throws Exception {
		HttpURLConnection con = get("/tdsConnectionCheck.do?method=populateConnectionParameters");
		con.setInstanceFollowRedirects(false);
		assertEquals(302, con.getResponseCode());
		assertTrue(con.getHeaderField("Location"), con.getHeaderField("Location").startsWith(app.base + "/admin.do"));
		String page = RunningApp.body(get("/tdsConnectionCheck.do?method=checkLDAPConnection&url=" + URLEncoder.encode("ldap://127.0.0.1:1", "UTF-8")
				+ "&user=cn%3Dnobody&password=x&loginAttribute=uid&searchBase=o%3Dnone&filterCriteria="));
		assertTrue(page, page.contains("<form id=\"ldapConfigure\"") && page.contains("ldap://127.0.0.1:1"));
		final ActionMessages messages = new ActionMessages();
		messages.add("exception", new ActionMessage("No such host", false));
		attributes.put(Globals.MESSAGE_KEY, messages);
		page = render("tds_configure.jsp", userToken());
		attributes.clear();
		assertTrue(page, page.contains("No such host<br/>") && page.contains("name=\"method\" value=\"checkTDSConnection\""));
	}

	/** StatusSummaryAction meets the licence check; behind it the summary shows this server's load and its errors. */
	@Test
	public void statusSummary() throws Exception {
		final String admin = new CcmApi().activateDatabaseAdmin("/ccmdb/change");
		assertTrue(RunningApp.body(get("/statusSummary.do?method=initStatusSummary&formName=statusSummary&token=" + admin)).contains(string("licenseNotFound")));
		final Method servers = StatusSummaryAction.class.getDeclaredMethod("populateServerSystemInfo");
		servers.setAccessible(true);
		final Map<String, Object> form = new HashMap<String, Object>();
		final List<?> systemLoad = (List<?>) servers.invoke(new StatusSummaryAction());
		form.put("systemLoadList", systemLoad);
		form.put("hostErrorList", Errors.getInstance().getErrors(ErrorConstants.ErrorComponent.HOST));
		form.put("databaseErrorList", Errors.getInstance().getErrors(ErrorConstants.ErrorComponent.DATABASE));
		form.put("remoteServerErrorList", Errors.getInstance().getErrors(ErrorConstants.ErrorComponent.REMOTE_SERVER));
		form.put("licenseErrorList", Errors.getInstance().getErrors(ErrorConstants.ErrorComponent.LICENSE));
		form.put("errorCount", Errors.getInstance().getErrorCount());
		attributes.put("statusSummaryForm", form);
		final String page = render("status_summary.jsp", admin);
		attributes.clear();
		assertTrue(page, page.contains("<tr class=\"server\"><td>" + ((ServerSystemInfo) systemLoad.get(0)).getServerName() + "</td>"));
		assertTrue(page, page.contains(PTUtility.getSystemData().getResourceString("statusSummaryErrors", String.valueOf(Errors.getInstance().getErrorCount()))));
		// a stand-alone server's row ("STAND_ALONE") is no server the action fetches again by name: no link
		assertFalse(page, page.contains("method=getServerSystemInfo"));
		// a central server's own row is, by the central server's name (here without cluster info: "")
		final ServerTypeService type = ServiceLocator.getServerTypeService();
		ServiceLocator.setServerTypeService(new ServerTypeService(true, true));
		try {
			form.put("systemLoadList", servers.invoke(new StatusSummaryAction()));
			form.put("token", admin);
			attributes.put("statusSummaryForm", form);
			final String central = render("status_summary.jsp", admin);
			attributes.clear();
			assertTrue(central, central.contains("<tr class=\"server\"><td></td>") && central.contains("<a href=\"/change/statusSummary.do?method=getServerSystemInfo"
					+ "&amp;formName=serverSystemInfo&amp;serverName=&amp;token=" + URLEncoder.encode(admin, "UTF-8") + "\">" + string("refreshServerStatus") + "</a>"));
		} finally {
			ServiceLocator.setServerTypeService(type);
		}
	}

	/** AdminDebugUtilAction meets the licence check. */
	@Test
	public void adminDebugUtil() throws Exception {
		final String admin = new CcmApi().activateDatabaseAdmin("/ccmdb/change");
		final String page = RunningApp.body(get("/adminDebugUtil.do?formName=adminDebug&token=" + admin));
		assertTrue(page, page.contains(string("licenseNotFound")));
	}

	/** HeaderPatternFilter's header on every answer; IEEmulateFilter's X-UA-Compatible for IE 11. */
	@Test
	public void responseHeaders() throws Exception {
		final HttpURLConnection con = get("/user");
		con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Trident/7.0; rv:11.0) like Gecko");
		assertEquals(200, con.getResponseCode());
		assertEquals("SAMEORIGIN", con.getHeaderField("X-Frame-Options"));
		assertEquals("IE=10", con.getHeaderField("X-UA-Compatible"));
		assertNull(get("/user").getHeaderField("X-UA-Compatible"));
	}

	private static String string(String key) {
		return PTUtility.getSystemData().getResourceString(key);
	}

	/** A token of alice's, taken as far as the licence check (CcmApi.activateUser, which login calls before it). */
	private static String userToken() throws Exception {
		return new CcmApi().activateUser("alice", "/ccmdb/change", null, "User");
	}

	/** What PTweb holds once the token is checked: the token's user, role and database, and the flags. */
	private static RequestParameters params(String token, String... flags) throws Exception {
		final UserInfo user = new CcmApi().GetActiveUserInfo(token);
		final RequestParameters parms = new RequestParameters();
		parms.addParameter("token", token);
		parms.addParameter("user", user.getUser());
		parms.addParameter("role", user.getRole());
		parms.addParameter("database", user.getDatabase());
		for (int i = 0; i < flags.length; i += 2)
			parms.addParameter(flags[i], flags[i + 1]);
		return parms;
	}

	/** Runs PTweb's handler for a flag, as PerformAction does after RequestParameters has checked the token. */
	private static String ptweb(String handler, Object... args) throws Exception {
		for (Method m : PTweb.class.getDeclaredMethods())
			if (m.getName().equals(handler) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				return (String) m.invoke(new PTweb(), args);
			}
		throw new NoSuchMethodException(handler);
	}

	/** The PTweb query that a page's Submit link asks for, as frames.js's ptweb(action, template) builds it (without the session). */
	private static String link(String call, String page) {
		final Matcher m = Pattern.compile("id=\"submit\" href=\"#\" onclick=\"[^\"]*" + call).matcher(page);
		assertTrue(page, m.find());
		return "PTweb?ACTION_FLAG=" + m.group(1) + "&TEMPLATE_FLAG=" + m.group(2);
	}

	/** What PTweb holds for a URL once its token is checked: its parameters and the token's user. */
	private static RequestParameters follow(String url) throws Exception {
		final RequestParameters parms = new RequestParameters();
		for (String pair : url.substring(url.indexOf('?') + 1).split("&"))
			parms.addParameter(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		parms.addParameter("user", new CcmApi().GetActiveUserInfo(parms.getParameter("token")).getUser());
		return parms;
	}

	/** The JSP of the shell's forms as the action forwards to it, with the token's user and {@link #attributes}. */
	private static String render(String jsp, String token, String... query) throws Exception {
		return RunningApp.body(get("/test-forward?jsp=" + jsp + "&token=" + URLEncoder.encode(token, "UTF-8") + String.join("", query)));
	}

	private static HttpURLConnection get(String path) throws Exception {
		return (HttpURLConnection) new URL(app.base + path).openConnection();
	}

	/**
	 * Sets what an action of the shell sets before it forwards (the token's user as "user", the mapping of the
	 * action named by the parameter action, and {@link #attributes}; a Map value becomes the DynaActionForm of
	 * struts-config's form bean of its name) and forwards to the JSP.
	 */
	static class Forward extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			try {
				req.setAttribute("user", new User(new CcmApi().GetActiveUserInfo(req.getParameter("token"))));
				final ModuleConfig config = (ModuleConfig) getServletContext().getAttribute(Globals.MODULE_KEY);
				if (req.getParameter("action") != null)
					req.setAttribute(Globals.MAPPING_KEY, config.findActionConfig(req.getParameter("action")));
				for (Map.Entry<String, Object> e : attributes.entrySet()) {
					Object value = e.getValue();
					if (value instanceof Map) {
						final DynaActionForm form = (DynaActionForm) DynaActionFormClass
								.createDynaActionFormClass(config.findFormBeanConfig(e.getKey())).newInstance();
						for (Map.Entry<?, ?> p : ((Map<?, ?>) value).entrySet())
							form.set((String) p.getKey(), p.getValue());
						value = form;
					}
					req.setAttribute(e.getKey(), value);
				}
			} catch (Exception e) {
				throw new ServletException(e);
			}
			req.getRequestDispatcher("/WEB-INF/wsconfig/templates/pt/forms/" + req.getParameter("jsp")).forward(req, resp);
		}
	}
}
