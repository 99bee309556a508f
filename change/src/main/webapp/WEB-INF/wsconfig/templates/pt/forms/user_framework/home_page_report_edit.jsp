<%@ page contentType="text/html; charset=UTF-8" import="com.torlavex.cs.config.ReportEntry,com.torlavex.cs.config.SubReportEntry" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
<%-- homePageReportEdit (HomePageReportEditLoad): a home page report's name, query string and, for each of
     its relations, attributes and sort order; posted to updateHomePageReport.do as reportAsJSON. --%>
<%@ include file="../html.jspf" %>
<% ReportEntry entry = (ReportEntry) request.getAttribute("reportEntry"); %>
<html>
<head><title><%= html(entry.getName()) %></title>
<script type="text/javascript">
function save(form) {
	var report = { originalReportName: form.homePageReportName.value, newReportName: form.newReportName.value,
		queryString: form.queryString.value, attributes: [], sortOrder: [] };
	for (var i = 0; form["attributes" + i]; i++) {
		report.attributes.push(form["attributes" + i].value);
		report.sortOrder.push(form["sortOrder" + i].value);
	}
	form.reportAsJSON.value = JSON.stringify(report);
	return true;
}
</script>
</head>
<body>
<form name="editReportForm" method="post" action="${pageContext.request.contextPath}/updateHomePageReport.do" onsubmit="return save(this)">
<input type="hidden" name="token" value="${requestScope.user.token}">
<input type="hidden" name="homePageName" value="<%= html((String) request.getAttribute("homePageName")) %>">
<input type="hidden" name="homePageReportName" value="<%= html((String) request.getAttribute("homePageReportName")) %>">
<input type="hidden" name="isAdminDefined" value="${requestScope.isAdminDefined}">
<input type="hidden" name="asAdmin" value="${requestScope.asAdmin}">
<input type="hidden" name="reportAsJSON" value="">
<input type="hidden" name="adhocRelRptXmlContent" value="">
<input type="text" name="newReportName" value="">
<input type="text" name="queryString" value="<%= html(entry.getQueryEntry().getQueryString()) %>">
<% int i = 0; for (SubReportEntry relation : entry.getSubReports()) { %><input type="text" name="attributes<%= i %>" value="<%= html(relation.getAttributesAsString()) %>">
<input type="text" name="sortOrder<%= i++ %>" value="<%= html(relation.getSortOrderAsString()) %>">
<% } %><input type="submit" value="<cs:resource key="save"/>">
</form>
</body>
</html>
