<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
<%-- ChangePasswordAction, changePassword: the user's (or the local admin's) new password, with the directory's
     policy; LoginUtilsAjax.authenticateAndChangeUserPassword checks the old one and sets the new one. --%>
<html>
<head>
<title><cs:resource key="changePasswordTitle"/></title>
<script type="text/javascript" src="${pageContext.request.contextPath}/dwr/engine.js"></script>
<script type="text/javascript" src="${pageContext.request.contextPath}/dwr/interface/LoginUtilsAjax.js"></script>
<script type="text/javascript" src="<cs:url webResource="JS"/>login.js"></script>
<script type="text/javascript">
function changePassword() {
	showError('');
	if (field('newPassword').value != field('confirmPassword').value) {
		showError('<cs:resource key="passwordsDoNotMatch"/>');
		return false;
	}
	LoginUtilsAjax.authenticateAndChangeUserPassword('${requestScope.user.token}', encode(field('newPassword').value),
			encode(field('oldPassword').value), function(result) {
		showError(result.message ? result.message : '<cs:resource key="passwordChanged"/>');
	});
	return false;
}
</script>
</head>
<body>
<div id="error" class="errorMessage">${requestScope.TDSDown}</div>
<% if (Boolean.TRUE.equals(request.getAttribute("canChangePassword"))) { %>
<% com.torlavex.cs.ldap.PasswordPolicyParameters policy = (com.torlavex.cs.ldap.PasswordPolicyParameters) request.getAttribute("passwordPolicy");
   if (policy != null && policy.isCheckPasswordSyntax()) { %>
<ul id="passwordPolicy">
<li><cs:resource key="passwordPolicyMinLength"/> <%= policy.getMinLength() %></li>
<li><cs:resource key="passwordPolicyMinUniqueChars"/> <%= policy.getMinUniqueChars() %></li>
<li><cs:resource key="passwordPolicyMinNumericChars"/> <%= policy.getMinNumericChars() %></li>
<li><cs:resource key="passwordPolicyMinSymbolicChars"/> <%= policy.getMinSymbolicChars() %></li>
<li><cs:resource key="passwordPolicyMaxCharRepetition"/> <%= policy.getMaxCharRepetition() %></li>
</ul>
<% } %>
<form id="changePasswordForm" onsubmit="return changePassword();">
<table>
<tr><td><cs:resource key="oldPassword"/></td><td><input type="password" id="oldPassword"/></td></tr>
<tr><td><cs:resource key="newPassword"/></td><td><input type="password" id="newPassword"/></td></tr>
<tr><td><cs:resource key="confirmPassword"/></td><td><input type="password" id="confirmPassword"/></td></tr>
</table>
<input type="submit" value="<cs:resource key="changePasswordTitle"/>"/>
</form>
<% } else { %>
<p><cs:resource key="noPermissionToChangePassword"/></p>
<% } %>
</body>
</html>
