<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
<%-- ResetPasswordAction, GOTO_USER/GOTO_ADMIN: the forgotten-password mail's link. A live link asks for the new
     password (ForgotPasswordUtilsAjax.resetUserPassword); an expired one offers a new request. --%>
<html>
<head>
<title><cs:resource key="resetPasswordTitle"/></title>
<script type="text/javascript" src="${pageContext.request.contextPath}/dwr/engine.js"></script>
<script type="text/javascript" src="${pageContext.request.contextPath}/dwr/interface/ForgotPasswordUtilsAjax.js"></script>
<script type="text/javascript" src="<cs:url webResource="JS"/>login.js"></script>
<script type="text/javascript">
var passwordPolicy = ${requestScope.passwordPolicy == null ? 'null' : requestScope.passwordPolicy};
function resetPassword() {
	showError('');
	if (field('newPassword').value != field('confirmPassword').value) {
		showError('<cs:resource key="passwordsDoNotMatch"/>');
		return false;
	}
	ForgotPasswordUtilsAjax.resetUserPassword('${requestScope.userName}', encode(field('newPassword').value),
			'${requestScope.uniqueID}', function(error) {
		error = eval(error);
		showError(error ? error : '<cs:resource key="passwordChanged"/>');
		if (!error)
			field('resetPasswordForm').style.display = 'none';
	});
	return false;
}
</script>
</head>
<body>
<div id="error" class="errorMessage"></div>
<% if ("true".equals(request.getAttribute("showChangePasswordDialog"))) { %>
<form id="resetPasswordForm" onsubmit="return resetPassword();">
<p>${requestScope.userName}</p>
<table>
<tr><td><cs:resource key="newPassword"/></td><td><input type="password" id="newPassword"/></td></tr>
<tr><td><cs:resource key="confirmPassword"/></td><td><input type="password" id="confirmPassword"/></td></tr>
</table>
<input type="submit" value="<cs:resource key="resetPasswordTitle"/>"/>
</form>
<% } else if ("true".equals(request.getAttribute("showLinkExpiredDialog"))) { %>
<p id="linkExpired"><cs:resource key="resetPasswordLinkExpired"/></p>
<p><a href="${pageContext.request.contextPath}/forgotPassword.do"><cs:resource key="forgotPasswordTitle"/></a></p>
<% } else if ("true".equals(request.getAttribute("showFeatureDisabledDialog"))) { %>
<p id="featureDisabled"><cs:resource key="forgotPasswordDisabled"/></p>
<% } %>
</body>
</html>
