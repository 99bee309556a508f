<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
<%-- ButtonBarPanelActions.subButtonbarAction, formName adminButtonbar: the administrator's pages, shown in main. --%>
<%@ include file="user_query.jspf" %>
<html>
<head><title></title></head>
<body>
<a id="back" href="${pageContext.request.contextPath}/buttonBarPanelActions.do?method=mainButtonbarAction&amp;<%= query %>"><cs:resource key="home"/></a>
<a id="statusSummary" href="${pageContext.request.contextPath}/statusSummary.do?method=initStatusSummary&amp;formName=statusSummary&amp;<%= query %>" target="main"><cs:resource key="statusSummary"/></a>
<a id="adminDebug" href="${pageContext.request.contextPath}/adminDebugUtil.do?formName=adminDebug&amp;<%= query %>" target="main"><cs:resource key="clearDebugLog"/></a>
</body>
</html>
