<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
<%-- TDSConnectionCheckAction, ldapConfigure: the first run's LDAP connection, until it works. --%>
<%@ include file="html.jspf" %>
<html>
<head><title><cs:resource key="ldapConfigureTitle"/></title></head>
<body>
<%@ include file="action_messages.jspf" %>
<form id="ldapConfigure" method="post" action="${pageContext.request.contextPath}/tdsConnectionCheck.do">
<input type="hidden" name="method" value="checkLDAPConnection"/>
<table>
<tr><td><cs:resource key="directoryUrl"/></td><td><input type="text" name="url"/></td></tr>
<tr><td><cs:resource key="directoryUser"/></td><td><input type="text" name="user"/></td></tr>
<tr><td><cs:resource key="loginPassword"/></td><td><input type="password" name="password"/></td></tr>
<tr><td><cs:resource key="ldapLoginAttribute"/></td><td><input type="text" name="loginAttribute"/></td></tr>
<tr><td><cs:resource key="ldapSearchBase"/></td><td><input type="text" name="searchBase"/></td></tr>
<tr><td><cs:resource key="ldapFilter"/></td><td><input type="text" name="filterCriteria"/></td></tr>
<tr><td><cs:resource key="ldapSearchSubtree"/></td><td><input type="checkbox" name="searchSubTree"/></td></tr>
</table>
<input type="submit" value="<cs:resource key="loginButton"/>"/>
</form>
</body>
</html>
