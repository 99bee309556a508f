<%@ page contentType="text/html; charset=UTF-8" import="org.apache.struts.action.DynaActionForm" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
<%-- TDSConnectionCheckAction, tdsConfigure: the first run's directory (RDS) connection, until it works. --%>
<%@ include file="html.jspf" %>
<% DynaActionForm form = (DynaActionForm) request.getAttribute("tdsConnectionForm"); %>
<html>
<head><title><cs:resource key="tdsConfigureTitle"/></title></head>
<body>
<%@ include file="action_messages.jspf" %>
<form id="tdsConfigure" method="post" action="${pageContext.request.contextPath}/tdsConnectionCheck.do">
<input type="hidden" name="method" value="checkTDSConnection"/>
<table>
<tr><td><cs:resource key="directoryUrl"/></td><td><input type="text" name="url" value="<%= form == null ? "" : html(form.getString("url")) %>"/></td></tr>
<tr><td><cs:resource key="directoryUser"/></td><td><input type="text" name="user" value="<%= form == null ? "" : html(form.getString("user")) %>"/></td></tr>
<tr><td><cs:resource key="loginPassword"/></td><td><input type="password" name="password"/></td></tr>
</table>
<input type="submit" value="<cs:resource key="loginButton"/>"/>
</form>
</body>
</html>
