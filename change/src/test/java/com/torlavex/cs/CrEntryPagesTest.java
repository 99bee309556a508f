/*
 * Checks that the change request entry pages of the app running in Jetty stop a user's token at
 * the licence check, and that the bulk relate work behind that check relates CRs and shows its
 * summary page. startTheApp mounts the BulkRelate servlet in the app's context and activates
 * alice's token, which both tests use. The crid helper submits CRs through ChangeApi with a token
 * from activateDatabaseAdmin rather than over HTTP. The second test calls BulkRelate, which runs
 * BulkRelateAction's private steps by reflection and follows the forward they return.
 */
package com.torlavex.cs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.torlavex.cs.actions.BulkRelateAction;
import com.torlavex.cs.api.User;
import com.torlavex.cs.cmapi.CcmApi;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.config.ModuleConfig;
import org.eclipse.jetty.servlet.ServletHolder;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;

/**
 * The change request pages in the app started in Jetty: PTaction and bulkRelateAction.do with a user's token
 * stop at the licence check; behind it, BulkRelateAction's relate and its forward to the summary JSP.
 */
public class CrEntryPagesTest {
	@ClassRule
	public static RunningApp app = new RunningApp();
	private static String token;

	@BeforeClass
	public static void startTheApp() throws Exception {
		// The servlet is mounted in the app's own context so that its request dispatcher can
		// forward to the app's JSPs.
		app.context.addServlet(new ServletHolder(new BulkRelate()), "/test-bulk-relate");
		// Alice's token in the User role is the one the licence check refuses in the first test.
		token = new CcmApi().activateUser("alice", "/ccmdb/change", null, "User");
	}

	/**
	 * Turning output on and writing the form makes this a POST; the reply's body is read by
	 * RunningApp.body.
	 */
	private static String post(String path, String form) throws Exception {
		final HttpURLConnection con = (HttpURLConnection) new URL(app.base + path).openConnection();
		con.setDoOutput(true);
		try (OutputStream out = con.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return RunningApp.body(con);
	}

	/**
	 * Returns the new CR's id as ccmSubmitProblem gives it, with the CR in state entered.
	 */
	private static String crid(String synopsis) {
		final ChangeApi api = new ChangeApi(new PTError());
		final FormData submit = new FormData();
		submit.addAttribute(new FormAttribute("crstatus", "entered", true));
		submit.addAttribute(new FormAttribute("problem_synopsis", synopsis, true));
		return api.ccmSubmitProblem(new CcmApi().activateDatabaseAdmin("/ccmdb/change"), submit);
	}

	/** The submit form posted to PTaction, and a bulk relate, meet the licence check and change nothing. */
	@Test
	public void entryPointsAnswerTheLicenceRefusal() throws Exception {
		final String refusal = PTUtility.getSystemData().getResourceString("licenseNotFound");
		// The token travels as a form value, so it is URL-encoded.
		final String t = URLEncoder.encode(token, "UTF-8");
		String page = post("/PTaction", "ACTION_FLAG=submit_problem&TEMPLATE_FLAG=BlockStatus&role=User&crstatus=entered"
				+ "&problem_synopsis=Refused&token=" + t);
		assertTrue(page, page.contains(refusal));
		final String target = crid("Not related");
		final String other = crid("Not related either");
		// The bulk relate takes cvids in cvidList, not CR numbers, hence cvid(other).
		page = post("/bulkRelateAction.do", "method=performBulkRelate&relationName=related_cr&relationAction=create"
				+ "&relationObject=" + target + "&cvidList=" + cvid(other) + "&token=" + t);
		assertTrue(page, page.contains(refusal));
		// The lookup must succeed and find no related_cr entry for the other CR, which shows the
		// refused relate made nothing.
		final FormData related = new FormData();
		related.addAttribute(new FormAttribute("problem_number"));
		assertTrue(new RelationApi(new PTError()).lookupProblemToProblemRelationship(token, new CcmApi().GetActiveUserInfo(token),
				related, "related_cr", other, 0));
		assertEquals(0, related.size());
	}

	/**
	 * Reads the CR's cvid attribute with alice's token.
	 */
	private static String cvid(String crid) {
		return new ChangeApi(new PTError()).ccmGetCRAttributeValue(token, crid, "cvid");
	}

	/** Behind the check: the relate BulkRelateAction runs, and the summary page its mapping forwards to. */
	@Test
	public void bulkRelateSummaryPage() throws Exception {
		final String target = crid("Bulk target");
		final String first = crid("Bulk first");
		final String second = crid("Bulk second");
		// Both cvids go in cvidList joined by "|", and the target CR is the relation object.
		final String page = RunningApp.body((HttpURLConnection) new URL(app.base + "/test-bulk-relate?token="
				+ URLEncoder.encode(token, "UTF-8") + "&relationObject=" + target + "&cvidList=" + cvid(first) + "|" + cvid(second))
				.openConnection());
		// The summary page counts the two related items and lists each by its CR number.
		assertTrue(page, page.contains("<p id=\"bulk_related\">2</p>"));
		assertTrue(page, page.contains("<li>" + first + "</li>") && page.contains("<li>" + second + "</li>"));
	}

	/**
	 * What performBulkRelate does once ActionUtils.activateUser has let the user in: the user bean, the relate
	 * in the background, then its completion check, whose forward (of bulkRelateAction.do's mapping) is followed.
	 */
	static class BulkRelate extends HttpServlet {
		@Override
		protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			try {
				// Gives the request the user bean that the action would have once
				// ActionUtils.activateUser let the user in.
				final UserInfo user = new CcmApi().GetActiveUserInfo(req.getParameter("token"));
				req.setAttribute("user", new User(user));
				// Taking the mapping from the Struts module config means the forward is the one
				// bulkRelateAction.do declares.
				final ModuleConfig config = (ModuleConfig) getServletContext().getAttribute(Globals.MODULE_KEY);
				final ActionMapping mapping = (ActionMapping) config.findActionConfig("/bulkRelateAction");
				final BulkRelateAction action = new BulkRelateAction();
				// bulkRelateAsync and the completion check are private, so both are found with
				// getDeclaredMethod and opened with setAccessible.
				final Method relate = BulkRelateAction.class.getDeclaredMethod("bulkRelateAsync", UserInfo.class, String.class,
						String.class, String.class, String.class);
				relate.setAccessible(true);
				// Relates under has_related_cr with action create and returns a request id, which
				// the completion check then takes.
				final String requestId = (String) relate.invoke(action, user, "has_related_cr", "create",
						req.getParameter("relationObject"), req.getParameter("cvidList"));
				final Method check = BulkRelateAction.class.getDeclaredMethod("handleBulkRelateCompletionCheck", String.class,
						ActionMapping.class, HttpServletRequest.class);
				check.setAccessible(true);
				final ActionForward forward = (ActionForward) check.invoke(action, requestId, mapping, req);
				req.getRequestDispatcher(forward.getPath()).forward(req, resp);
			} catch (ServletException | IOException e) {
				throw e;
			} catch (Exception e) {
				throw new ServletException(e);
			}
		}
	}
}
