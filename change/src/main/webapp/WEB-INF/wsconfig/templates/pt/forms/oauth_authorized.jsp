<%@ page contentType="text/html; charset=UTF-8" %>
<%-- authorize_token.do without a callback: whether the consumer was allowed or denied. --%>
<html>
<head><title>${requestScope.accessHeading}</title></head>
<body>
<h2 id="accessHeading">${requestScope.accessHeading}</h2>
<p id="accessText">${requestScope.accessText}</p>
</body>
</html>
