<%@ page contentType="text/html; charset=UTF-8" %>
<%-- generalSuccess and success: message says what was done. --%>
<html>
<head><title></title></head>
<body>
<div id="message">${requestScope.message}</div>
</body>
</html>
