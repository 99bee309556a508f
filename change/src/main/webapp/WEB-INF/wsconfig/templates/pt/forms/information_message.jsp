<%@ page contentType="text/html; charset=UTF-8" %>
<%-- informationMessage: ActionUtils.setInformationMessage's text. --%>
<html>
<head><title></title></head>
<body>
<div id="informationMessage" class="infoMessage">${requestScope.informationMessage}</div>
</body>
</html>
