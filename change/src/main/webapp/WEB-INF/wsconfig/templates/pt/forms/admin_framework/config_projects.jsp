<%@ page contentType="text/html; charset=UTF-8" %>
<%-- configProjectsAction, modifyProjectsConfigAction: project security on or off, and the CR databases it covers. --%>
<html>
<head><title></title></head>
<body>
<div id="message" class="${requestScope.isError ? 'errorMessage' : 'infoMessage'}">${requestScope.message}</div>
<form name="configProjects" method="post" action="${pageContext.request.contextPath}/modifyProjectsConfigAction.do">
<input type="hidden" name="token" value="${param.token}">
<input type="hidden" name="origStatusValue" value="${requestScope.isProjectSecurityEnabled}">
<select name="currentStatusValue">
<option value="true" ${requestScope.isProjectSecurityEnabled ? 'selected' : ''}>on</option>
<option value="false" ${requestScope.isProjectSecurityEnabled ? '' : 'selected'}>off</option>
</select>
<input type="text" name="crDbList">
<input type="submit">
</form>
</body>
</html>
