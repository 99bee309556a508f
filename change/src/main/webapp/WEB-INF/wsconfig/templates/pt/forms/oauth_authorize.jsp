<%@ page contentType="text/html; charset=UTF-8" %>
<%-- authorize_token.do (AuthorizeTokenAction): a user allows or denies an OAuth consumer its request token. --%>
<html>
<head><title></title></head>
<body>
<p id="prompt">${requestScope.prompt}</p>
<div id="errorMessage" class="errorMessage">${requestScope.error}</div>
<form method="post" action="${pageContext.request.contextPath}/authorize_token.do">
<input type="hidden" name="oauth_token" value="${requestScope.oauth_token}"/>
<input type="hidden" name="oauth_callback" value="${requestScope.oauth_callback}"/>
<input type="text" name="userName"/>
<input type="password" name="password"/>
<input type="submit" name="allow" value="OK"/>
<input type="submit" name="deny" value="Cancel"/>
</form>
</body>
</html>
