<%@ page contentType="text/html; charset=UTF-8" import="com.torlavex.cs.homepage.HomePage,com.torlavex.cs.homepage.HomePageReport,com.torlavex.cs.util.StringUtils" %>
<%-- loadHomePage (HomePageLoaderAction): the home page's layout and its reports, each in its drop area;
     the page's script fills each report's place through HomePageUtilsAjax.runHomePageReport. --%>
<% HomePage homePage = (HomePage) request.getAttribute("homePage"); %>
<html>
<head><title><%= StringUtils.encodeString(homePage.getName(), "HTML") %></title></head>
<body>
<div id="homePage" data-layout="<%= homePage.getPageLayout() %>" data-admin-defined="${requestScope.isAdminDefined}">
<% for (HomePageReport report : homePage.getHomePageReports()) { %><div class="homePageReport" data-drop-area="<%= report.getDropArea() %>" data-config-type="<%= report.getConfigType() %>"><%= StringUtils.encodeString(report.getName(), "HTML") %></div>
<% } %></div>
</body>
</html>
