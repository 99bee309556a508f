<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
<%-- reLogin.do: the token of the request has gone stale; the user logs in again with the same role and
     database (LoginUtilsAjax.reLogin) and gets a new frame set. --%>
<%@ include file="html.jspf" %>
<html>
<head>
<title><cs:resource key="loginTitle"/></title>
<script type="text/javascript" src="${pageContext.request.contextPath}/dwr/engine.js"></script>
<script type="text/javascript" src="${pageContext.request.contextPath}/dwr/interface/LoginUtilsAjax.js"></script>
<script type="text/javascript" src="<cs:url webResource="JS"/>login.js"></script>
<script type="text/javascript">
function reLogin() {
	showError('');
	LoginUtilsAjax.reLogin(encode(field('userName').value), encode(field('password').value), field('role').value,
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
<p><cs:resource key="tokenObsolete"/></p>
<form id="reLoginForm" onsubmit="return reLogin();">
<input type="hidden" id="role" value="<%= html(request.getParameter("role")) %>"/>
<input type="hidden" id="database" value="<%= html(request.getParameter("database")) %>"/>
<table>
<tr><td><cs:resource key="loginUserName"/></td><td><input type="text" id="userName" value="<%= html(request.getParameter("user")) %>"/></td></tr>
<tr><td><cs:resource key="loginPassword"/></td><td><input type="password" id="password"/></td></tr>
</table>
<input type="submit" value="<cs:resource key="loginButton"/>"/>
</form>
<div id="loginError" class="errorMessage"></div>
</body>
</html>
