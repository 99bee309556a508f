<%@ page contentType="text/html; charset=UTF-8" %>
<%-- generalFailure: errorMessage says what went wrong. --%>
<html>
<head><title></title></head>
<body>
<div id="errorMessage" class="errorMessage">${requestScope.errorMessage}</div>
</body>
</html>
