<%@ page contentType="text/html; charset=UTF-8" %>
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
</body>
</html>
