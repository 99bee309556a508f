<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,org.apache.struts.action.DynaActionForm,com.torlavex.cs.errors.ServerError,com.torlavex.cs.internal.services.ServerSystemInfo" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
<%-- StatusSummaryAction.initStatusSummary, formName statusSummary: each server's load and databases, and the
     errors of the hosts, databases, remote servers and licences. --%>
<%@ include file="html.jspf" %>
<% DynaActionForm form = (DynaActionForm) request.getAttribute("statusSummaryForm"); %>
<html>
<head><title><cs:resource key="statusSummary"/></title></head>
<body>
<table id="servers">
<% for (ServerSystemInfo server : (List<ServerSystemInfo>) form.get("systemLoadList")) { %>
<%@ include file="server_system_info.jspf" %>
<% } %>
</table>
<p id="errorCount"><cs:resource key="statusSummaryErrors"><cs:param value="<%= String.valueOf(form.get(\"errorCount\")) %>"/></cs:resource></p>
<ul id="errors">
<% for (String list : new String[] {"hostErrorList", "databaseErrorList", "remoteServerErrorList", "licenseErrorList"})
	for (ServerError error : (List<ServerError>) form.get(list)) { %>
<li><%= html(error.getName()) %>: <%= html(error.getErrorMessage()) %></li>
<% } %>
</ul>
</body>
</html>
