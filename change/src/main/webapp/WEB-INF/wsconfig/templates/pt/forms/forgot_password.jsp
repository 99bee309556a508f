<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
<%-- forgotPassword.do: the e-mail address whose accounts get their reset links (ForgotPasswordUtilsAjax). --%>
<html>
<head>
<title><cs:resource key="forgotPasswordTitle"/></title>
<script type="text/javascript" src="${pageContext.request.contextPath}/dwr/engine.js"></script>
<script type="text/javascript" src="${pageContext.request.contextPath}/dwr/interface/ForgotPasswordUtilsAjax.js"></script>
<script type="text/javascript" src="<cs:url webResource="JS"/>login.js"></script>
<script type="text/javascript">
function forgotPassword() {
	ForgotPasswordUtilsAjax.forgotPasswordRequest(field('email').value, false, function(sent) {
		showError(sent ? '<cs:resource key="forgotPasswordMailSent"/>' : '<cs:resource key="unableToProcessForgotPasswordRequest"/>');
	});
	return false;
}
</script>
</head>
<body>
<div id="error" class="errorMessage"></div>
<form id="forgotPasswordForm" onsubmit="return forgotPassword();">
<cs:resource key="forgotPasswordEmail"/> <input type="text" id="email"/>
<input type="submit" value="<cs:resource key="forgotPasswordTitle"/>"/>
</form>
</body>
</html>
