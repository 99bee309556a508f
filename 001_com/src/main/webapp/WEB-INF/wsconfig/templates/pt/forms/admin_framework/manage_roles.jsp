<%@ page contentType="text/html; charset=UTF-8" import="com.torlavex.cs.dynamicroles.Role" %>
<%-- manageRolesAction: the roles and their privileges; saved through DWR's ManageRolesAjax.saveRoles. --%>
<html>
<head><title></title>
<script type="text/javascript" src="${pageContext.request.contextPath}/dwr/engine.js"></script>
<script type="text/javascript" src="${pageContext.request.contextPath}/dwr/interface/ManageRolesAjax.js"></script>
</head>
<body>
<table id="roles">
<% for (Role role : (java.util.List<Role>) request.getAttribute("roles")) { %>
<tr><td><%= role.getName() %></td><td><%= role.getPrivileges() %></td></tr>
<% } %>
</table>
</body>
</html>
