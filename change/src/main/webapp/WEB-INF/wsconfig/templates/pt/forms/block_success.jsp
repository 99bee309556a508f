<%@ page contentType="text/html; charset=UTF-8" %>
<%-- blockSuccess: the work is done (message); jspPage, when set, is the page that follows it. --%>
<html>
<head><title></title></head>
<body>
<div id="message">${requestScope.message}</div>
<% String jspPage = (String) request.getAttribute("jspPage");
   if (jspPage != null) { %><jsp:include page="<%= jspPage %>"/><% } %>
</body>
</html>
