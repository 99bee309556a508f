<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.torlavex.cs.report.QueryResults, com.torlavex.cs.report.QueryResultsItem, com.torlavex.cs.report.QueryResultsAttribute, com.torlavex.cs.util.StringUtils" %>
<%-- column_ad_hoc_format: a report of a home page (queryResults, from RunJspReport) as a table, one column for each of its attributes (not those every query adds). --%>
<% QueryResults results = (QueryResults) request.getAttribute("queryResults");
   if (results.getHasErrorMessage()) { %>
<div class="reportMessage"><%= StringUtils.encodeString(results.getErrorMessage(), "HTML") %></div>
<% } else { %>
<table class="report" border="1" cellspacing="0" cellpadding="2">
<%   boolean header = true;
     for (QueryResultsItem item : results.getQueryResultItems()) {
       if (header) { header = false; %>
<tr><% for (String name : results.getReportAttributes()) { QueryResultsAttribute attribute = item.getAttribute(name); %><th><%= attribute == null ? "" : StringUtils.encodeString(attribute.getLabel(), "HTML") %></th><% } %></tr>
<%     } %>
<tr><% for (String name : results.getReportAttributes()) { QueryResultsAttribute attribute = item.getAttribute(name); %><td><%= attribute == null ? "" : StringUtils.encodeString(attribute.getValue(), "HTML") %></td><% } %></tr>
<%   } %>
</table>
<% } %>
