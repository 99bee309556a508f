<%@ page contentType="text/html; charset=UTF-8" %>
<%-- customize_ui_preview.do (CustomizeUiPreviewAction): which attributes the UI preview shows; the form posts back
     to the action, moreAttributes as a JSON array of rows. --%>
<html>
<head><title></title></head>
<body>
<form method="post" action="${pageContext.request.contextPath}/customize_ui_preview.do">
<input type="text" name="topRightOne" value="${requestScope.preview.topRight[0]}"/>
<input type="text" name="topRightTwo" value="${requestScope.preview.topRight[1]}"/>
<input type="text" name="synopsis" value="${requestScope.preview.synopsis}"/>
<input type="hidden" name="moreAttributes" value="[]"/>
<input type="text" name="description" value="${requestScope.preview.description}"/>
<input type="submit" value="OK"/>
</form>
</body>
</html>
