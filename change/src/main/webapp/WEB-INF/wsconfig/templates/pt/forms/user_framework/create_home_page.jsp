<%@ page contentType="text/html; charset=UTF-8" import="com.torlavex.cs.homepage.HomePage" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
<%-- createHomePage (CreateHomePage, actionFlag pageLayout): the new page's title, layout and column widths
     (in edit mode those of editHomePage); next is actionFlag addReports. --%>
<%@ include file="../html.jspf" %>
<% HomePage homePage = (HomePage) request.getAttribute("editHomePage"); %>
<html>
<head><title><cs:resource key="createHomePage"/></title></head>
<body>
<form name="pageLayoutForm" method="post" action="${pageContext.request.contextPath}/createHomePage.do">
<input type="hidden" name="token" value="${requestScope.user.token}">
<input type="hidden" name="actionFlag" value="addReports">
<input type="hidden" name="asAdmin" value="${requestScope.asAdmin}">
<input type="hidden" name="editMode" value="${requestScope.editMode}">
<input type="hidden" name="originalName" value="<%= homePage == null ? "" : html(homePage.getName()) %>">
<input type="text" name="homePageTitle" value="<%= homePage == null ? "" : html(homePage.getName()) %>">
<% for (String layout : new String[] { "1", "2", "3", "4" }) { %><input type="radio" name="pageLayout" value="<%= layout %>"<%= layout.equals(homePage == null ? "1" : homePage.getPageLayout()) ? " checked" : "" %>>
<% } %><input type="checkbox" name="specifyColumnWidths" value="true"<%= homePage != null && homePage.getSpecifiedColumnWidths() ? " checked" : "" %>>
<input type="text" name="firstColWidth" value="<%= homePage != null && homePage.getSpecifiedColumnWidths() ? homePage.getFirstColumnWidth() : 50 %>">
<input type="text" name="secondColWidth" value="<%= homePage != null && homePage.getSpecifiedColumnWidths() ? homePage.getSecondColumnWidth() : 50 %>">
<input type="submit" value="<cs:resource key="createHomePage"/>">
</form>
</body>
</html>
