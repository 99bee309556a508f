<%@ page contentType="text/html; charset=UTF-8" import="com.torlavex.cs.util.PTUtility,com.torlavex.cs.search.SearchResults,com.torlavex.cs.search.SearchResultsItem,com.torlavex.cs.util.StringUtils" %>
<%-- searchResults (PerformSearch): the CRs and tasks found, one row each, in the display attributes' columns. --%>
<% SearchResults results = (SearchResults) request.getAttribute("searchResults"); %>
<html>
<head><title></title></head>
<body>
<div id="totalHits"><%= results.getTotalHitsFound() %></div>
<table id="crResults">
<tr><% for (String name : results.getCrDisplayAttributes()) { %><th><%= name %></th><% } %></tr>
<% for (SearchResultsItem item : results.getCrSearchResultItems()) { %><tr id="cr<%= item.getCvid() %>"><% for (String name : results.getCrDisplayAttributes()) { %><td><%= item.getAttribute(name) == null ? "" : StringUtils.encodeString(item.getAttribute(name).getValue(), "HTML") %></td><% } %></tr>
<% } %></table>
<table id="taskResults">
<tr><% for (String name : results.getTaskDisplayAttributes()) { %><th><%= name %></th><% } %></tr>
<% for (SearchResultsItem item : results.getTaskSearchResultItems()) { %><tr id="task<%= item.getCvid() %>"><% for (String name : results.getTaskDisplayAttributes()) { %><td><%= item.getAttribute(name) == null ? "" : StringUtils.encodeString(item.getAttribute(name).getValue(), "HTML") %></td><% } %></tr>
<% } %></table>
<% if ("true".equals(request.getAttribute("taskIndexingDisabled"))) { %><div id="taskIndexingDisabled"><%= PTUtility.getSystemData().getResourceString("incompleteTaskSearchResults") %></div><% } %>
</body>
</html>
