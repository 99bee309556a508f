<%@ page contentType="text/html; charset=UTF-8" import="java.util.List" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
<%-- searchAttributes (SearchFormLoader, formName searchAttributes): the CR and task attributes that search
     results show, "|"-separated; posted to saveSearchAttributes.do, which may rebuild the index. --%>
<%@ include file="html.jspf" %>
<%! static String joined(Object attributes) { return html(String.join("|", (List<String>) attributes)); } %>
<html>
<head><title></title></head>
<body>
<form name="searchAttributesForm" method="post" action="${pageContext.request.contextPath}/saveSearchAttributes.do">
<input type="hidden" name="token" value="${requestScope.user.token}">
<input type="text" name="crAttributes" value="<%= joined(request.getAttribute("crSearchDisplayAttribtues")) %>">
<input type="text" name="taskAttributes" value="<%= joined(request.getAttribute("taskSearchDisplayAttribtues")) %>">
<input type="checkbox" name="regenerate" value="true">
<input type="hidden" name="regenerate" value="false">
<input type="submit" value="<cs:resource key="save"/>">
</form>
</body>
</html>
