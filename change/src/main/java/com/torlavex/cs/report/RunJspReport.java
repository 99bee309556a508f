package com.torlavex.cs.report;

import com.torlavex.cs.api.User;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.io.IOException;
import java.util.Collections;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.directwebremoting.WebContext;

/**
 * Runs a report through a ReportRunner and renders its results with a JSP template. Each
 * constructor serves one path. The servlet constructor feeds runReport, and the WebContext
 * constructor feeds runReportNoKeepAlive. The fields the other path needs stay null.
 */
public class RunJspReport
{
	private static final Logger LOG = Logger
			.getLogger(RunJspReport.class);

	private HttpServletRequest req;
	private HttpServletResponse res;
	private ReportRunner reportRunner;

	// Used for direct web calls
	private WebContext webContext;

	/**
	 * Use this constructor when the report is forwarded to a JSP template.
	 * @param req
	 * @param res
	 * @param reportRunner
	 */
	public RunJspReport(HttpServletRequest req, HttpServletResponse res, ReportRunner reportRunner)
	{
		this.req = req;
		this.res = res;
		this.reportRunner = reportRunner;
		// The content type is set here, at construction, so it is already in place before
		// processReport forwards the request.
		this.res.setContentType(PTUtility.getContentType());
	}

	/**
	 * This constructor leaves req and res null, so runReport cannot be used on an instance built
	 * this way.
	 */
	public RunJspReport(WebContext webContext, ReportRunner reportRunner)
	{
		this.webContext = webContext;
		this.reportRunner = reportRunner;
	}

	/**
	 * backButtonIcon is used only to name the runner thread. The template sees arraySplitChar as
	 * "style".
	 */
	public void runReport(String backButtonIcon, String arraySplitChar, String templateName, UserInfo sess) throws IOException, ServletException
	{
		// Run only the query in a separate thread and wait until it has finished.
		reportRunner.setRunQueryOnly(true);
		Thread runnerThread = new Thread(reportRunner, "Report Runner (" + backButtonIcon + ")");
		runnerThread.start();
		// Waits in 120000 ms (two-minute) slices and keeps waiting until the thread ends, with no
		// overall limit, unless this thread is interrupted, in which case the report is not
		// processed. This makes processReport read the query data only after the query has
		// finished.
		while (runnerThread.isAlive())
		{
			try
			{
				runnerThread.join(120000L);
			}
			catch (InterruptedException e)
			{
				Thread.currentThread().interrupt();
				return;
			}
		}

		// Process the report.
		processReport(sess, arraySplitChar, templateName);
	}

	/**
	 * Runs the report on the calling thread. error is read only after run() returns.
	 */
	public String runReportNoKeepAlive(UserInfo usr, String arraySplitChar, String jspTemplateName, PTError error) throws IOException, ServletException
	{		
		// Run the report, then send the results to the template and parse it out to, return the HTML to the client.
		reportRunner.run();

		QueryResults queryResults;
		if(error.isFatalError())
		{
			// On a fatal error the query data is not read. The template gets empty lists carrying
			// the error message and code.
			queryResults = new QueryResults(error.getMessage(), error.getErrorCode(), Collections.EMPTY_LIST, Collections.EMPTY_LIST, "");
		}
		else 
		{
			queryResults = QueryResultsFactory.getQueryResults(reportRunner.getQueryData());
		}

		HttpServletRequest httpReq = webContext.getHttpServletRequest();
		httpReq.setAttribute("queryResults", queryResults);
		httpReq.setAttribute("user", new User(usr));
		httpReq.setAttribute("style", arraySplitChar);
		httpReq.setAttribute("homePageReport", Boolean.TRUE);
		httpReq.setAttribute("crstatusHyperlink", PTUtility.getSystemData().getCrstatusHyperlinkString());
		httpReq.setAttribute("offlineDatabases", reportRunner.getOfflineDatabases());
		httpReq.setAttribute("colors", PTUtility.parseValuesMultiDelim(PTUtility
				.getSystemData().GetChartColors(), PTUtility.getSystemData()
				.GetDelimiter()));
		
		// Put the HTML resulting from the report template in place and return it
		try
		{
			LOG.debug("Trying to forward request to JSP report: '" + jspTemplateName + "'");
			return webContext.forwardToString(jspTemplateName);
		}
		catch(NullPointerException ex)
		{
			LOG.error("Unable to locate report file.", ex);
			return PTUtility.getSystemData().getResourceString("unknownJspReport", jspTemplateName);
		}
	}

	/**
	 * Needs the servlet constructor, because it uses req and res.
	 */
	private void processReport(UserInfo sess, String arraySplitChar, String templateName) throws ServletException, IOException
	{
		// Process results and send to template parser.
		QueryResults queryResults = QueryResultsFactory.getQueryResults(reportRunner.getQueryData());

		req.setAttribute("queryResults", queryResults);
		req.setAttribute("user", new User(sess));
		req.setAttribute("style", arraySplitChar);

		req.setAttribute("incremental", reportRunner.getIncremental());	
		req.setAttribute("queryString", reportRunner.getOriginalQueryString());

		// Get the valid states for the result set.
		req.setAttribute("validStatesList", QueryResultsFactory.getValidStatesForBulkmodification(queryResults));

		req.setAttribute("colors", PTUtility.parseValuesMultiDelim(PTUtility
				.getSystemData().GetChartColors(), PTUtility.getSystemData()
				.GetDelimiter()));
	
		// The forward must come after every setAttribute call, because the template reads them
		// while it renders. templateName is appended to a relative path exactly as given.
		req.getRequestDispatcher("WEB-INF/wsconfig/templates/pt/reports/" + templateName).forward(req, res);
	}
}
