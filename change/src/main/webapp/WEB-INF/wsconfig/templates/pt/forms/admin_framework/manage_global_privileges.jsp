<%@ page contentType="text/html; charset=UTF-8" import="com.torlavex.cs.dynamicroles.Role" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
<%-- manageGlobalPrivileges: each user's and group's global privileges; saved through DWR's ManageGlobalPrivsAjax.saveRoles. --%>
<html>
<head><title></title>
<script type="text/javascript" src="${pageContext.request.contextPath}/dwr/engine.js"></script>
<script type="text/javascript" src="${pageContext.request.contextPath}/dwr/interface/ManageGlobalPrivsAjax.js"></script>
<script type="text/javascript">
var assignments = ${requestScope.userGlobalPrivilegesJson};
</script>
</head>
<body>
<table id="assignments"></table>
<%-- what may be assigned: the roles of the directory and every privilege --%>
<cs:getRolesList var="roles"/>
<select id="roles" multiple>
<% for (Role role : (java.util.List<Role>) pageContext.getAttribute("roles")) { %>
<option value="<%= role.getName() %>"><%= role.getName() %></option>
<% } %>
</select>
<cs:privilegeInfo var="privileges" property="PRIVILEGE_LIST"/>
<select id="privileges" multiple>
<% for (String privilege : (java.util.List<String>) pageContext.getAttribute("privileges")) { %>
<option value="<%= privilege %>"><%= privilege %></option>
<% } %>
</select>
</body>
</html>
