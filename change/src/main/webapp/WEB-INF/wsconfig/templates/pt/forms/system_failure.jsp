<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
<%-- systemFailure: the request could not go on (a stale token, a refused licence); confirmMessage says why. --%>
<html>
<head><title></title></head>
<body>
<div id="confirmMessage" class="errorMessage">${requestScope.confirmMessage}</div>
<p><a href="${pageContext.request.contextPath}/user" target="_top"><cs:resource key="loginAgain"/></a></p>
</body>
</html>
