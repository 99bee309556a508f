<%@ page contentType="text/html; charset=UTF-8" import="com.torlavex.cs.dynamicroles.Role,java.util.Map,java.util.Set" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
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
<%-- the privileges a role may hold, each with the lifecycles (or special groups) that name it --%>
<cs:privilegeInfo var="privileges" property="LIFECYCLE_AND_SPECIAL_PRIVILEGES"/>
<table id="privileges">
<% for (Map.Entry<String, Set<String>> privilege : ((Map<String, Set<String>>) pageContext.getAttribute("privileges")).entrySet()) { %>
<tr><td><%= privilege.getKey() %></td><td><%= privilege.getValue() %></td></tr>
<% } %>
</table>
</body>
</html>
