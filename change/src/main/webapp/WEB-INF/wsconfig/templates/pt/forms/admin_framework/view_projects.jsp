<%@ page contentType="text/html; charset=UTF-8" %>
<%-- viewProjectsAction: the project tree (projectsJson) with the roles, privileges and rule attributes the project page offers. --%>
<html>
<head><title></title>
<script type="text/javascript">
var projects = ${requestScope.projectsJson};
var roleNames = ${requestScope.roleNamesJson};
var privileges = ${requestScope.privsJson};
var attributes = ${requestScope.attributeMapJson};
var selectedGuid = '${requestScope.guid}';
function openProject(guid)
{
  window.location = '${pageContext.request.contextPath}/projectAction.do?token=' + encodeURIComponent('${param.token}') + '&guid=' + encodeURIComponent(guid);
}
</script>
</head>
<body>
<ul id="projects">
<script type="text/javascript">
for (var i = 0; i < projects.items.length; i++)
  document.write('<li><a href="javascript:openProject(\'' + projects.items[i].guid + '\')">' + projects.items[i].name + '</a></li>');
</script>
</ul>
</body>
</html>
