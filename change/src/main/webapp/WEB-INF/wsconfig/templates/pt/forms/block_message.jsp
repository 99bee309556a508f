<%@ page contentType="text/html; charset=UTF-8" %>
<%-- blockMessage: an error (errorMessage) or a note (message) in place of the page asked for. --%>
<html>
<head><title></title></head>
<body>
<div id="errorMessage" class="${requestScope.infoIcon == 'true' ? 'infoMessage' : 'errorMessage'}">${requestScope.errorMessage}</div>
<div id="message">${requestScope.message}</div>
</body>
</html>
