<%@ page contentType="text/html; charset=UTF-8" import="com.torlavex.cs.homepage.HomePage,com.torlavex.cs.homepage.HomePageReport,com.torlavex.cs.util.StringUtils" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
<%-- loadHomePage (HomePageLoaderAction): the home page's layout and its reports, each in its drop area;
     the page's script fills each report's place through HomePageUtilsAjax.runHomePageReport, removes a
     report (removeHomePageReport) and saves the reports' places and expand states (updateSortOrder,
     updateExpandStatus). --%>
<% HomePage homePage = (HomePage) request.getAttribute("homePage"); %>
<html>
<head><title><%= StringUtils.encodeString(homePage.getName(), "HTML") %></title>
<script type="text/javascript" src="${pageContext.request.contextPath}/dwr/engine.js"></script>
<script type="text/javascript" src="${pageContext.request.contextPath}/dwr/interface/HomePageUtilsAjax.js"></script>
<script type="text/javascript">
var token = <cs:javaScriptEscape value="${requestScope.user.token}"/>;
var homePageName = <cs:javaScriptEscape value="<%= homePage.getName() %>"/>;
var adminDefined = ${requestScope.isAdminDefined}, asAdmin = ${requestScope.asAdmin};
function reports() {
	return document.getElementById("homePage").getElementsByTagName("div");
}
function answered(message) {
	if (message) alert(message); else location.reload();
}
function run(div) {
	var name = div.getAttribute("data-name");
	HomePageUtilsAjax.getReportRequest(token, name, function(requestId) {
		HomePageUtilsAjax.runHomePageReport(token, requestId, adminDefined, asAdmin, homePageName, name, function(html) { div.innerHTML = html; });
	});
}
function removeReport(name) {
	HomePageUtilsAjax.removeHomePageReport(token, adminDefined, asAdmin, homePageName, name, answered);
}
function beans() {
	var list = [], divs = reports();
	for (var i = 0; i < divs.length; i++)
		list.push({ name: divs[i].getAttribute("data-name"), dropArea: divs[i].getAttribute("data-drop-area"),
			sortPosition: Number(divs[i].getAttribute("data-sort-position")), expanded: divs[i].getAttribute("data-expanded") == "true" });
	return list;
}
function saveOrder() {
	HomePageUtilsAjax.updateSortOrder(token, adminDefined, asAdmin, homePageName, beans(), answered);
}
function toggle(div) {
	div.setAttribute("data-expanded", div.getAttribute("data-expanded") != "true");
	HomePageUtilsAjax.updateExpandStatus(token, homePageName, beans(), function(message) { if (message) alert(message); });
}
window.onload = function() {
	var divs = reports();
	for (var i = 0; i < divs.length; i++) run(divs[i]);
};
</script>
</head>
<body>
<div id="homePage" data-layout="<%= homePage.getPageLayout() %>" data-admin-defined="${requestScope.isAdminDefined}">
<% for (HomePageReport report : homePage.getHomePageReports()) { %><div class="homePageReport" data-drop-area="<%= report.getDropArea() %>" data-config-type="<%= report.getConfigType() %>" data-name="<%= StringUtils.encodeString(report.getName(), "HTML") %>" data-sort-position="<%= report.getSortPosition() %>" data-expanded="<%= report.isExpanded() %>"><%= StringUtils.encodeString(report.getName(), "HTML") %></div>
<% } %></div>
</body>
</html>
