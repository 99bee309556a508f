<%@ page contentType="text/html; charset=UTF-8" import="com.ibm.json.java.JSONArray,com.torlavex.cs.migrate.MigrateProgress" %>
<%-- MigrateAction: the databases to migrate into the central CR database, the e-mail for the finishing mail, and
     the progress of a running migrate; the buttons call MigrateServiceAjax with the token. --%>
<%@ include file="../html.jspf" %>
<html>
<head>
<title>migrate</title>
<script type="text/javascript" src="${pageContext.request.contextPath}/dwr/engine.js"></script>
<script type="text/javascript" src="${pageContext.request.contextPath}/dwr/interface/MigrateServiceAjax.js"></script>
<script type="text/javascript">
var token = "<%= html((String) request.getAttribute("token")) %>";
function database() { return document.getElementById("migrate_database").value; }
function showProgress(p) {
	document.getElementById("progress").innerHTML = p.completedCrs + " / " + p.totalCrs + (p.finished ? "" : " " + p.timeRemaining);
	if (!p.finished)
		MigrateServiceAjax.awaitProgress(token, database(), 10000, showProgress);
}
function startMigrate() { MigrateServiceAjax.migrateFrom(token, database(), document.getElementById("email").value, showProgress); }
function cancelMigrate() { MigrateServiceAjax.cancel(token, database()); }
</script>
</head>
<body>
<select id="migrate_database">
<% JSONArray databases = (JSONArray) request.getAttribute("databases");
   if (databases != null) for (Object db : databases) { %>
<option<%= String.valueOf(db).equals(request.getAttribute("selectedDatabase")) ? " selected" : "" %>><%= html(String.valueOf(db)) %></option>
<% } %>
</select>
<input id="email" type="text" value="<%= html((String) request.getAttribute("email")) %>"/>
<button onclick="startMigrate()">migrate</button> <button onclick="cancelMigrate()">cancel</button>
<% MigrateProgress progress = (MigrateProgress) request.getAttribute("progress"); %>
<div id="progress"><%= progress == null ? "" : progress.getCompletedCrs() + " / " + progress.getTotalCrs() %></div>
</body>
</html>
