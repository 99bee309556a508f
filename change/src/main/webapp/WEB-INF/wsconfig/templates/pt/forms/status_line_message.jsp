<%@ page contentType="text/html; charset=UTF-8" %>
<%-- FormLoader, formName statusLineMessage: a message (parameter message) for the status line, an error when
     isErrorMessage is true. --%>
<%@ include file="html.jspf" %>
<html>
<head><title></title></head>
<body>
<span id="statusMessage" class="<%= "true".equalsIgnoreCase(request.getParameter("isErrorMessage")) ? "errorMessage" : "infoMessage" %>"><%= html(request.getParameter("message")) %></span>
</body>
</html>
