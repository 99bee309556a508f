<%@ page contentType="text/html; charset=UTF-8" import="com.torlavex.cs.internal.services.ServerSystemInfo" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
<%-- StatusSummaryAction.getServerSystemInfo, formName serverSystemInfo: one server's row again, or why it
     could not be had (errorMessage). --%>
<%@ include file="html.jspf" %>
<% ServerSystemInfo server = (ServerSystemInfo) request.getAttribute("serverSysInfo"); %>
<html>
<head><title></title></head>
<body>
<table id="servers">
<% if (server != null) { %>
<%@ include file="server_system_info.jspf" %>
<% } %>
</table>
<div id="errorMessage" class="errorMessage">${requestScope.errorMessage}</div>
</body>
</html>
