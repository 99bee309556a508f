<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.torlavex.cs.bulk.BulkRelateFailure, com.torlavex.cs.bulk.BulkRelateSummary, com.torlavex.cs.util.StringUtils" %>
<%-- bulkRelateSummary (BulkRelateAction): the CRs related or unrelated, and those that failed with why. --%>
<% BulkRelateSummary summary = (BulkRelateSummary) request.getAttribute("bulkSummary"); %>
<html>
<head><title></title></head>
<body>
<p id="bulk_related"><%= summary.getNumberSuccessful() %></p>
<ul id="bulk_related_crs">
<% for (String crid : summary.getSuccessful()) { %><li><%= StringUtils.encodeString(crid, "HTML") %></li>
<% } %></ul>
<ul id="bulk_relate_failures">
<% for (BulkRelateFailure failure : summary.getFailed()) { %><li><%= StringUtils.encodeString(failure.getCrid(), "HTML") %> <%= StringUtils.encodeString(failure.getErrorMessage(), "HTML") %></li>
<% } %></ul>
</body>
</html>
