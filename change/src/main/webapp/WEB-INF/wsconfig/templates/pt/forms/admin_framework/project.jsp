<%@ page contentType="text/html; charset=UTF-8" import="com.torlavex.cs.dynamicroles.*" %>
<%-- projectAction: one project (or a new one) with its admins, editors, rules and roles; saved through saveProjectAction.do. --%>
<% Project project = (Project) request.getAttribute("project"); %>
<html>
<head><title></title>
<script type="text/javascript">
var members = ${requestScope.userWithDisplayName};
var editors = ${requestScope.editorsWithDisplayName};
var admins = ${requestScope.adminsWithDisplayName};
</script>
</head>
<body>
<h1 id="projectName">${requestScope.project.name}</h1>
<table id="roles">
<% for (ProjectRole role : project.getRoles()) { %>
<tr><td><%= role.getRoleName() %></td><td><%= role.getMembers() %></td></tr>
<% } %>
</table>
<table id="rules">
<% for (ProjectOrRule rule : project.getRules()) { for (RuleAttribute attribute : rule.getRuleAttributes()) { %>
<tr><td><%= attribute.getName() %></td><td><%= attribute.getValue() %></td></tr>
<% } } %>
</table>
<form name="saveProject" method="post" action="${pageContext.request.contextPath}/saveProjectAction.do">
<input type="hidden" name="token" value="${param.token}">
<input type="hidden" name="project">
<input type="hidden" name="parentGuid" value="${requestScope.parentProject.guid}">
</form>
</body>
</html>
