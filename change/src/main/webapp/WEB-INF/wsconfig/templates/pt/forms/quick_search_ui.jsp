<%@ page contentType="text/html; charset=UTF-8" %>
<%-- quick_search_ui.do (QuickSearchUiAction): the OSLC selection dialog; its search asks quick_search.do. --%>
<html>
<head><title>${requestScope.title}</title></head>
<body>
<form id="quickSearch" method="get" action="${pageContext.request.contextPath}/quick_search.do">
<input type="hidden" name="token" value="${requestScope.token}"/>
<input type="text" name="q"/>
<input type="submit" value="${requestScope.title}"/>
</form>
</body>
</html>
