<%@ page contentType="text/html; charset=UTF-8" import="java.util.Collection,com.torlavex.cs.rest.controller.QuickSearchAction.CrInfo" %>
<%-- quick_search.do (QuickSearchAction): the CRs found, with the pager; recent CRs when the query is empty. --%>
<% Collection<CrInfo> found = (Collection<CrInfo>) request.getAttribute("foundCrs");
   Collection<CrInfo> recent = (Collection<CrInfo>) request.getAttribute("recentCrs"); %>
<ul id="foundCrs">
<% for (CrInfo cr : found) { %><li id="cr<%= cr.getCrid() %>"><%= cr.getLabel() %></li><% } %>
</ul>
<% if (recent != null) { %><ul id="recentCrs">
<% for (CrInfo cr : recent) { %><li id="recent<%= cr.getCrid() %>"><%= cr.getLabel() %></li><% } %>
</ul><% } %>
<div id="pager" data-previous="${requestScope.previous}" data-next="${requestScope.next}">${requestScope.pageMessage}</div>
