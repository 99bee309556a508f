<%@ page contentType="text/html; charset=UTF-8" import="com.torlavex.cs.homepage.HomePage,com.torlavex.cs.homepage.HomePages" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
<%-- showHomePages (ShowDefaultHomePages): the user's home pages of this database; the one chosen (none
     clears it) is saved as the default through saveDefaultHomePage.do. --%>
<%@ include file="../html.jspf" %>
<% HomePages homePages = (HomePages) request.getAttribute("homePages"); %>
<html>
<head><title><cs:resource key="defaultHomePage"/></title></head>
<body>
<form name="defaultHomePageForm" method="post" action="${pageContext.request.contextPath}/saveDefaultHomePage.do">
<input type="hidden" name="token" value="${requestScope.user.token}">
<select name="homePageName">
<option value=""></option>
<% if (homePages != null) for (HomePage homePage : homePages.getHomePages()) { %><option value="<%= html(homePage.getName()) %>"<%= homePage.getName().equals(homePages.getDefaultHomePage()) ? " selected" : "" %>><%= html(homePage.getName()) %></option>
<% } %></select>
<input type="submit" value="<cs:resource key="defaultHomePage"/>">
</form>
</body>
</html>
