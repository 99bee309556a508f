<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- The REST interface's errors for an HTML client (HtmlErrorWriter): errorMessage says what went wrong. --%>
<html>
<head><title></title></head>
<body>
<div id="errorMessage" class="errorMessage"><bean:write name="errorMessage" scope="request" ignore="true"/></div>
</body>
</html>
