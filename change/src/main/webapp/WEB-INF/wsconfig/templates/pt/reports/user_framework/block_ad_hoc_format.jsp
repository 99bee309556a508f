<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.torlavex.cs.report.QueryResults, com.torlavex.cs.report.QueryResultsItem, com.torlavex.cs.report.QueryResultsAttribute, com.torlavex.cs.util.StringUtils" %>
<%-- block_ad_hoc_format: a report of a home page (queryResults, from RunJspReport), each item a block of labels and values. --%>
<% QueryResults results = (QueryResults) request.getAttribute("queryResults");
   if (results.getHasErrorMessage()) { %>
<div class="reportMessage"><%= StringUtils.encodeString(results.getErrorMessage(), "HTML") %></div>
<% } else {
     for (QueryResultsItem item : results.getQueryResultItems()) { %>
<table class="report" border="0" cellspacing="0" cellpadding="2">
<%     for (String name : results.getReportAttributes()) { QueryResultsAttribute attribute = item.getAttribute(name); %>
<tr><th align="right"><%= attribute == null ? "" : StringUtils.encodeString(attribute.getLabel(), "HTML") %></th><td><%= attribute == null ? "" : StringUtils.encodeString(attribute.getValue(), "HTML") %></td></tr>
<%     } %>
</table>
<br>
<%   }
   } %>
