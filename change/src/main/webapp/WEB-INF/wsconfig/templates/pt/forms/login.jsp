<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
<%-- The login page: the user login at "user", the admin login (role=Admin) behind admin.do. The pre-login
     checks the password and offers the user's databases and roles; the login opens the frame set. --%>
<% boolean admin = "Admin".equals(request.getParameter("role")); %>
<html>
<head>
<title><cs:resource key="<%= admin ? \"adminLoginTitle\" : \"loginTitle\" %>"/></title>
<script type="text/javascript" src="${pageContext.request.contextPath}/dwr/engine.js"></script>
<script type="text/javascript" src="${pageContext.request.contextPath}/dwr/interface/LoginUtilsAjax.js"></script>
<script type="text/javascript" src="<cs:url webResource="JS"/>login.js"></script>
<script type="text/javascript">
var loginRole = <%= admin ? "'Admin'" : "null" %>;
var databases = [];

function preLogin() {
	showError('');
	LoginUtilsAjax.preLogin(encode(field('userName').value), encode(field('password').value), function(result) {
		if (!result.authSuccess) {
			showError(result.errorMessage);
			return;
		}
		databases = result.databaseAndRole || [];
		var select = field('database');
		select.options.length = 0;
		for (var i = 0; i < databases.length; i++)
			select.options[i] = new Option(databases[i].databaseAlias, databases[i].databaseName);
		showRoles();
		field('choice').style.display = '';
	});
	return false;
}

function showRoles() {
	var select = field('role'), db = databases[field('database').selectedIndex];
	var roles = loginRole ? [loginRole] : (db ? db.webRolesList : []);
	select.options.length = 0;
	for (var i = 0; i < roles.length; i++)
		select.options[i] = new Option(roles[i], roles[i]);
}

function login() {
	showError('');
	LoginUtilsAjax.login(encode(field('userName').value), encode(field('password').value), field('role').value,
			field('database').value, function(result) {
		if (!result.authSuccess) {
			showError(result.errorMessage);
			return;
		}
		openFrameset('${pageContext.request.contextPath}', result.token);
	});
	return false;
}
</script>
</head>
<body>
<form id="loginForm" onsubmit="return field('choice').style.display == 'none' ? preLogin() : login();">
<table>
<tr><td><cs:resource key="loginUserName"/></td><td><input type="text" id="userName" name="userName"/></td></tr>
<tr><td><cs:resource key="loginPassword"/></td><td><input type="password" id="password" name="password"/></td></tr>
<tbody id="choice" style="display: none">
<tr><td><cs:resource key="loginDatabase"/></td><td><select id="database" onchange="showRoles()"></select></td></tr>
<tr><td><cs:resource key="loginRole"/></td><td><select id="role"></select></td></tr>
</tbody>
</table>
<input type="submit" value="<cs:resource key="loginButton"/>"/>
</form>
<div id="loginError" class="errorMessage"></div>
</body>
</html>
