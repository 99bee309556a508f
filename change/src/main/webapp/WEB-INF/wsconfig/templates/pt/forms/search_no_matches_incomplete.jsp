<%@ page contentType="text/html; charset=UTF-8" import="com.torlavex.cs.util.PTUtility" %>
<%-- searchNoMatchesIncomplete (PerformSearch): the search failed before the index was ever built. --%>
<html>
<head><title></title></head>
<body>
<div id="searchIndexing"><%= PTUtility.getSystemData().getResourceString("searchCurrentlyIndexing") %></div>
<div id="errorMessage" class="errorMessage">${requestScope.errorMessage}</div>
</body>
</html>
