package com.torlavex.cs.rest.controller;

import com.torlavex.cm.annotations.Version;
import com.torlavex.cm.jrfc.types.CV;
import com.torlavex.cs.ChangeApi;
import com.torlavex.cs.FormAttribute;
import com.torlavex.cs.FormData;
import com.torlavex.cs.FormItem;
import com.torlavex.cs.ldap.LdapCacheService;
import com.torlavex.cs.report.LastViewed;
import com.torlavex.cs.rest.Page;
import com.torlavex.cs.rest.PageInfo;
import com.torlavex.cs.search.SearchFailedException;
import com.torlavex.cs.search.SearchResults;
import com.torlavex.cs.search.SearchResultsAttribute;
import com.torlavex.cs.search.SearchResultsItem;
import com.torlavex.cs.search.Searcher;
import com.torlavex.cs.user.UserInfo;
import com.torlavex.cs.util.DbUtils;
import com.torlavex.cs.util.Generic;
import com.torlavex.cs.util.PTError;
import com.torlavex.cs.util.PTUtility;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@Version("%full_filespec: QuickSearchAction.java,15:java:W#1 %")
public class QuickSearchAction extends Action
{
    /** Default page size for the search index results. */
    private static final int MAX_SEARCH_RESULTS = 10;

    /** Max number of recently viewed CRs to display. */
    private static final int MAX_RECENT_CRS = 5;

    private static final Logger log = Logger.getLogger(QuickSearchAction.class);

    public static String QUERY_PARAM = "q";

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
        try
        {
            final String token = request.getParameter("token");
            final String query = request.getParameter(QUERY_PARAM);

            // If the token does not resolve, the exception is caught below and reported to the
            // client as a plain message.
            UserInfo userInfo = new ChangeApi(new PTError()).getActiveUserInfo(token);

            // Clients may reuse a result for ten seconds.
            response.addHeader("Cache-Control", "max-age=10");
            response.setContentType(PTUtility.getContentType());

            // On the first page the search results are preceded by the CRs
            // whose numbers appear in the query itself.
            final String pageNumParam = request.getParameter("pageNumber");
            // pageNumber is zero-based. A non-numeric pageNumber or pageSize throws
            // NumberFormatException, which the catch below turns into a message response.
            final int pageNum = pageNumParam == null ? 0 : Integer.parseInt(pageNumParam);
            final String pageSizeParam = request.getParameter("pageSize");
            final int pageSize = pageSizeParam == null ? MAX_SEARCH_RESULTS : Integer.parseInt(pageSizeParam);
            // Results discovered before the search index is consulted.
            final LinkedHashMap<String, CrInfo> initialResults;
            // Only the first page lists CRs named in the query, so they are not repeated on later
            // pages.
            if (pageNum == 0)
            {
                final List<String> initialCrNums = extractCrNumbers(query, DbUtils.dcmStat(userInfo));
                initialResults = loadLabelsSlow(userInfo, initialCrNums);
            }
            else
            {
                initialResults = Generic.linkedHashMap();
            }

            PageInfo pageInfo = new PageInfo(pageSize, pageNum);
            final Page<CrInfo> page = searchIndex(userInfo, query, pageInfo);
            // Eliminate CRs that the index found but we've already found
            // outside of the index.
            for (CrInfo crInfo : page.results())
            {
                // The first insertion wins: a CR already found by number keeps its position and
                // label, and the index copy is dropped. Insertion order puts numbered CRs first.
                if (!initialResults.containsKey(crInfo.crid))
                {
                    initialResults.put(crInfo.crid, crInfo);
                }
            }

            // set the pager values back to the jsp
            if (page.next() != null)
            {
                request.setAttribute("next", page.next().pageNumber());
            }
            if (page.previous() != null)
            {
                request.setAttribute("previous", page.previous().pageNumber());
            }
            if (null != page.previous() || null != page.next())
            {
                // Float division rounds partial pages up, e.g. 23 results at 10 per page give 3
                // pages; pageNum + 1 gives the one-based page shown.
                int totalPages = (int) Math.ceil((float) page.totalCount() / pageInfo.pageSize());
                request.setAttribute(
                        "pageMessage",
                        PTUtility.getSystemData().getResourceString("pageXOfX", pageNum + 1,
                                totalPages));
            }

            request.setAttribute("token", userInfo.getToken());
            request.setAttribute("foundCrs", initialResults.values());

            // Recently viewed CRs are offered only when the query is empty.
            if (PTUtility.isNullOrEmpty(query))
            {
                request.setAttribute("recentCrs", getRecentCrs(userInfo, MAX_RECENT_CRS));
            }

            return mapping.findForward("success");
        }
        catch (Exception ex)
        {
            // Returning null forwards nowhere, so the XML-encoded message written here is the
            // whole response.
            log.warn(ex.getMessage(), ex);
            response.getWriter().write(PTUtility.xmlEncode(ex.getMessage(), false));
            return null;
        }
    }

    /**
     * Gets the most recently viewed CRs for quick search, for a specified
     * database.
     * 
     * @param userInfo The session info.
     * @param maxCount The maximum number of CRs to return.
     * @return A (potentially empty) list of CrInfos.
     */
    private List<CrInfo> getRecentCrs(UserInfo userInfo, int maxCount)
    {
        List<LastViewed> lastViewedList;
        try
        {
            // A lookup failure leaves out the recent CRs instead of failing the whole search.
            lastViewedList = LdapCacheService.getLastViewedList(userInfo, true);
        }
        catch (Exception e)
        {
            log.warn("Failed to get recently viewed CRs for quick search: " + e.getMessage());
            return Collections.emptyList();
        }
        if (lastViewedList == null)
        {
            return Collections.emptyList();
        }
        // Attempt to find the CRs viewed in this database.
        List<CV> recentCvids = null;
        for (LastViewed lv : lastViewedList)
        {
            // Only the first entry for the active database is used.
            if (lv.getDatabasePath().equals(userInfo.getDatabase()))
            {
                recentCvids = Arrays.asList(lv.getCrCvids());
                break;
            }
        }
        if (recentCvids == null)
        {
            return Collections.emptyList();
        }
        // Limit the number of CRs we'll display per maxCount.
        recentCvids = recentCvids.subList(0, Math.min(maxCount, recentCvids.size()));

        // Retrieve values we need from each CR.
        FormData cvidFormData = new FormData();
        // COMPVER_ARR carries the pipe-separated cvid list; the other attributes name the values
        // to fetch for each CR.
        cvidFormData.addAttribute(new FormAttribute("COMPVER_ARR", constructLegacyCvidList(recentCvids), false));
        cvidFormData.addAttribute(new FormAttribute("cvid"));
        cvidFormData.addAttribute(new FormAttribute("problem_number"));
        cvidFormData.addAttribute(new FormAttribute("problem_synopsis"));
        PTError ptError = new PTError();
        ChangeApi capi = new ChangeApi(ptError);
        // One bulk call fetches all CRs; any failure gives an empty list rather than a partial
        // one.
        boolean rc = capi.ccmObjectShowBulk(userInfo.getToken(), cvidFormData);
        if (!rc || ptError.isFatalError())
        {
            return Collections.emptyList();
        }
        // Collect the CRs that were returned.
        List<CrInfo> recentCrs = Generic.arrayList(recentCvids.size());

        for (CV cv : recentCvids)
        {
            // Items are keyed by the cvid as a string; cvids that the bulk call did not return are
            // skipped.
            FormItem cvitem = cvidFormData.getItem(String.valueOf(cv.getCvid()));
            if (cvitem == null)
            {
                continue;
            }
            final String crid = cvitem.getAttribute("problem_number").getValue();
            final String label = formatLabel(cvitem);
            final String synopsis = synopsis(cvitem);
            recentCrs.add(new CrInfo(crid, synopsis, label));
        }

        return recentCrs;
    }

    /**
     * Formats a helpful label that helps users differentiate the different
     * results in the quick search dialog box. This method is public for unit
     * testing purposes.
     * 
     * @param crid The CR ID, never null.
     * @param synopsis The synopsis, may be null.
     * @return The formatted label.
     */
    public static String formatLabel(String crid, String synopsis)
    {
        // A null or empty synopsis falls back to the bare CR ID.
        if (synopsis != null && !PTUtility.isNullOrEmpty(synopsis))
        {
            return PTUtility.getSystemData().getResourceString("crXSynopsisXLabel", crid, synopsis);
        }
        return crid;
    }

    private static String formatLabel(FormItem cvItem)
    {
        return formatLabel(cvItem.getAttribute("problem_number").getValue(), cvItem.getAttribute("problem_synopsis")
                .getValue());
    }

    private static String formatLabel(FormData cv)
    {
        return formatLabel(cv.getAttribute("problem_number").getValue(), cv.getAttribute("problem_synopsis").getValue());
    }

    /**
     * Encapsulates result info. This is an immutable type.
     */
    public static class CrInfo
    {
        private final String crid;
        private final String synopsis;
        private final String label;

        public CrInfo(String crid, String synopsis, String label)
        {
            this.crid = crid;
            this.synopsis = synopsis;
            this.label = label;
        }

        public String getCrid()
        {
            return crid;
        }

        public String getSynopsis()
        {
            return synopsis;
        }

        public String getLabel()
        {
            return label;
        }
    }

    /**
     * Searches the search index only.
     * 
     * @param userInfo The user info.
     * @param query The query.
     * @param pageInfo The page to return.
     * @return The search results.
     */
    private Page<CrInfo> searchIndex(UserInfo userInfo, String query, PageInfo pageInfo)
    {
        // An empty query returns an empty page without touching the index.
        if (PTUtility.isNullOrEmpty(query))
        {
            return Page.emptyPage();
        }
        // The query is passed to the searcher with a trailing space.
        query = query + " ";
        // Collect results.
        try
        {
            final Searcher searcher = new Searcher(userInfo);
            // Searches only problems in the active database.
            searcher.doSearch(query, "problem", userInfo.getDatabase());
            final SearchResults searchResults = searcher.sortAndCreateSearchResults(null, false, null, false);

            // Paging is applied after the full result set has been sorted.
            final Page<SearchResultsItem> page = Page.getPage(searchResults.getCrSearchResultItems(), pageInfo);

            final List<CrInfo> crInfos = Generic.arrayList(searchResults.getTotalCrsFound());
            for (SearchResultsItem item : page.results())
            {
                final String crid = item.getAttribute("problem_number").getValue();
                final SearchResultsAttribute synopsisAttribute = item.getAttribute("problem_synopsis");
                // A missing synopsis becomes the empty string, so the label falls back to the CR
                // ID.
                final String synopsis = synopsisAttribute == null ? "" : synopsisAttribute.getValue();

                crInfos.add(new CrInfo(crid, synopsis, formatLabel(crid, synopsis)));
            }

            // Keeps the index page's paging and replaces its items with the CrInfos.
            return page.swapResults(crInfos);
        }
        catch (SearchFailedException e)
        {
            // A failed search yields an empty page without logging.
        }
        catch (Exception ex)
        {
            log.warn("Quick search failed in search index.", ex);
        }
        // Reached only when the search threw.
        return Page.emptyPage();
    }

    /**
     * Gets the synopsis from the given form data. Never returns null.
     * 
     * @param cv The form data
     * @return The synopsis or the empty string.
     */
    private static String synopsis(FormData cv)
    {
        return cv.hasAttribute("problem_synopsis") ? cv.getAttribute("problem_synopsis").getValue() : "";
    }

    /**
     * Returns the synopsis of the specified form item (or the empty string).
     */
    private static String synopsis(FormItem item)
    {
        return item.hasAttribute("problem_synopsis") ? item.getAttribute("problem_synopsis").getValue() : "";
    }

    /**
     * Loads labels the expensive way (through {@link ChangeApi#ccmProblemShow}
     * .
     */
    // Looks up the CRs whose numbers were parsed out of the query string, so
    // they can be listed ahead of the search index results.
    private LinkedHashMap<String, CrInfo> loadLabelsSlow(UserInfo userInfo, List<String> initialCrNums)
    {
        // Iteration order follows the order in which the numbers appear in the query.
        final LinkedHashMap<String, CrInfo> initialCrInfos = Generic.linkedHashMap(initialCrNums.size());
        for (String crNum : initialCrNums)
        {
            final FormData cr = new FormData();
            cr.addAttribute(new FormAttribute("problem_number", crNum, false));
            cr.addAttribute(new FormAttribute("problem_synopsis"));
            final PTError error = new PTError();
            // Each number costs a separate server call.
            boolean rc = new ChangeApi(error).ccmProblemShow(userInfo.getToken(), cr, false);
            // A number that does not resolve to a CR is dropped without notice.
            if (!rc || error.isFatalError())
            {
                // Just forget about it.
                continue;
            }
            String synopsis = synopsis(cr);
            // Keyed by the number the server reports, so a number repeated in the query collapses
            // to one entry.
            String key = cr.getAttribute("problem_number").getValue();
            initialCrInfos.put(key, new CrInfo(key, synopsis, formatLabel(cr)));
        }

        return initialCrInfos;
    }

    /**
     * Extracts CR numbers from the given query string.
     * 
     * @param query The query string.
     * @param stat The DCM status of the database.
     * @return a list of CR numbers, never null. Duplicates are <em>not</em>
     *         removed.
     */
    static List<String> extractCrNumbers(final String query, final DbUtils.DcmStat stat)
    {
        if (PTUtility.isNullOrEmpty(query))
        {
            return Collections.emptyList();
        }

        Pattern crPattern;
        // Without DCM, any standalone run of digits counts, so "fix 42 and 7" yields "42" and "7".
        if (!stat.isEnabled())
        {
            crPattern = Pattern.compile("\\b\\p{Digit}+\\b");
        }
        else
        {
            // With DCM, an optional word followed by the database delimiter may precede the
            // digits. The delimiter is quoted so it matches literally, and COMMENTS mode ignores
            // the spaces in the pattern.
            crPattern = Pattern.compile("\\b" + " ( [\\p{Alnum}_-]+ " + Pattern.quote(stat.delimter()) + ")?" + "( \\p{Digit}+ ) "
                    + "\\b", Pattern.COMMENTS);
        }

        Matcher crMatcher = crPattern.matcher(query);
        List<String> crNumbers = Generic.arrayList();
        // Collect every CR number found in the query.
        while (crMatcher.find())
        {
            // group() is the whole match, so the prefix and delimiter stay part of the CR number.
            crNumbers.add(crMatcher.group());
        }
        return crNumbers;
    }

    private String constructLegacyCvidList(List<CV> cvidArray)
    {
        // Six characters per cvid is only an initial capacity.
        StringBuilder cvidList = new StringBuilder(cvidArray.size() * 6);

        for (CV cv : cvidArray)
        {
            // Entries are pipe-separated, e.g. cvids 12, 34 and 56 give "12|34|56".
            if (cvidList.length() > 0)
            {
                cvidList.append("|");
            }
            cvidList.append(cv.getCvid());
        }
        return cvidList.toString();
    }
}
