<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
<%-- ExportUsersAction, export: the databases whose CM users go to rds_synergy_users.xml for the directory, with
     the default password and e-mail (%username stands for the user); ExportDBUserUtilsAjax.exportDBUsers writes
     the file and answers downloadDBUsers.jsp. --%>
<html>
<head>
<title><cs:resource key="exportUsersTitle"/></title>
<script type="text/javascript" src="${pageContext.request.contextPath}/dwr/engine.js"></script>
<script type="text/javascript" src="${pageContext.request.contextPath}/dwr/interface/ExportDBUserUtilsAjax.js"></script>
<script type="text/javascript">
function exportUsers() {
	var form = document.getElementById('exportUsersForm'), databases = [];
	for (var i = 0; i < form.database.length; i++)
		if (form.database[i].checked)
			databases.push(form.database[i].value);
	ExportDBUserUtilsAjax.exportDBUsers({ token: '${requestScope.user.token}', user: '${requestScope.user.userName}', dbList: databases,
			defaultPassword: form.defaultPassword.value, defaultEmail: form.defaultEmail.value }, function(page) {
		document.getElementById('exportResult').innerHTML = page;
	});
	return false;
}
function downloadUsers() {
	window.location = '${pageContext.request.contextPath}/PTAdminAction?ACTION_FLAG=viewUserXMLFile&role=Admin&token=${requestScope.user.token}';
}
</script>
</head>
<body>
<div class="errorMessage">${requestScope.exceptionMessage}</div>
<form id="exportUsersForm" onsubmit="return exportUsers();">
<% for (com.torlavex.cs.internal.services.types.DatabaseEntry db : (java.util.List<com.torlavex.cs.internal.services.types.DatabaseEntry>)
		((org.apache.struts.action.DynaActionForm) request.getAttribute("exportUsersForm")).get("databaseList")) { %>
<input type="checkbox" name="database" value="<%= db.getName() %>" checked="checked"/><%= db.getLabel() %><br/>
<% } %>
<cs:resource key="exportUsersDefaultPassword"/> <input type="text" name="defaultPassword" value="%username"/><br/>
<cs:resource key="exportUsersDefaultEmail"/> <input type="text" name="defaultEmail" value="%username@localhost"/><br/>
<input type="submit" value="<cs:resource key="exportUsersTitle"/>"/>
</form>
<div id="exportResult"></div>
</body>
</html>
