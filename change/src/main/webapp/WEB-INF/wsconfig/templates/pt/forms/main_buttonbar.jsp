<%@ page contentType="text/html; charset=UTF-8" import="com.torlavex.cs.util.StringUtils" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
<%-- ButtonBarPanelActions.mainButtonbarAction: the user, Home (PTweb's frame set in main), for an Admin the
     administration bar, and Exit (PTweb's exit_form, which logs the token out). --%>
<%@ include file="user_query.jspf" %>
<html>
<head><title></title></head>
<body>
<span id="user"><%= StringUtils.encodeString(user.getUserName() + " - " + user.getRole(), "HTML") %></span>
<a id="home" href="<cs:url webResource="PTWEB"/>?ACTION_FLAG=frameset_form&amp;TEMPLATE_FLAG=Frameset&amp;<%= query %>" target="main"><cs:resource key="home"/></a>
<% if ("Admin".equals(user.getRole())) { %>
<a id="admin" href="${pageContext.request.contextPath}/buttonBarPanelActions.do?method=subButtonbarAction&amp;formName=adminButtonbar&amp;<%= query %>" target="panel"><cs:resource key="administration"/></a>
<% } %>
<a id="exit" href="<cs:url webResource="PTWEB"/>?ACTION_FLAG=exit_form&amp;TEMPLATE_FLAG=Exit&amp;<%= query %>" target="_top"><cs:resource key="logout"/></a>
</body>
</html>
