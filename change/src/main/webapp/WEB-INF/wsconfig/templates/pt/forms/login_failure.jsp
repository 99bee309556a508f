<%@ page contentType="text/html; charset=UTF-8" import="org.apache.struts.Globals,org.apache.struts.action.ActionMapping,org.apache.struts.action.DynaActionForm" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
<%-- loginFailure: the login cannot go on; the action's form holds why in errorMsg. --%>
<%
	ActionMapping mapping = (ActionMapping) request.getAttribute(Globals.MAPPING_KEY);
	Object form = mapping == null ? null : request.getAttribute(mapping.getAttribute());
	if (form == null && mapping != null) form = session.getAttribute(mapping.getAttribute());
	pageContext.setAttribute("errorMsg", form instanceof DynaActionForm ? ((DynaActionForm) form).get("errorMsg") : null);
%>
<html>
<head><title></title></head>
<body>
<div id="errorMsg" class="errorMessage">${errorMsg}</div>
<p><a href="${pageContext.request.contextPath}/user" target="_top"><cs:resource key="loginAgain"/></a></p>
</body>
</html>
