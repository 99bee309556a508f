<%@ page contentType="text/html; charset=UTF-8" import="com.torlavex.cs.homepage.HomePage,com.torlavex.cs.homepage.HomePageReport,org.apache.struts.action.DynaActionForm" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
<%-- addHomePageReports (CreateHomePage, actionFlag addReports): the CR (and task) ad hoc report trees as
     JSON; the reports placed in the drop areas are posted as homePageAsJSON with actionFlag saveHomePage.
     In edit mode editHomePage's reports start in their drop areas. --%>
<%@ include file="../html.jspf" %>
<% DynaActionForm form = (DynaActionForm) request.getAttribute("createHomePageForm");
   HomePage homePage = (HomePage) request.getAttribute("editHomePage"); %>
<html>
<head><title><cs:resource key="createHomePage"/></title>
<script type="text/javascript">
var crReports = ${requestScope.crAdHocReports};
var taskReports = ${empty requestScope.taskAdHocReports ? 'null' : requestScope.taskAdHocReports};
var page = { name: <cs:javaScriptEscape value="<%= form.getString(\"homePageTitle\") %>"/>, pageLayout: <cs:javaScriptEscape value="<%= form.getString(\"pageLayout\") %>"/>,
	specifyColumnWidths: "<%= Boolean.TRUE.equals(form.get("specifyColumnWidths")) %>", firstColWidth: "<%= form.get("firstColWidth") %>",
	secondColWidth: "<%= form.get("secondColWidth") %>", databaseName: "false", adminDefined: "${requestScope.asAdmin}" };
var reports = [];
<% if (homePage != null) for (HomePageReport report : homePage.getHomePageReports()) { %>reports.push({ drop: "<%= report.getDropArea() %>", name: <cs:javaScriptEscape value="<%= report.getName() %>"/>, configType: "<%= report.getConfigType() %>" });
<% } %>
function addReport(drop, name, configType) {
	reports.push({ drop: drop, name: name, configType: String(configType) });
}
function tree(list, nodes) {
	for (var i = 0; nodes && i < nodes.length; i++) {
		var li = document.createElement("li"), node = nodes[i];
		li.appendChild(document.createTextNode(node.name));
		if (node.type == "treeNode")
			li.onclick = (function(n) { return function() { addReport(document.forms.saveHomePageForm.dropArea.value, n.name, n.configType); }; })(node);
		var children = document.createElement("ul");
		tree(children, node.children);
		li.appendChild(children);
		list.appendChild(li);
	}
}
function save(form) {
	for (var i = 1; i <= 4; i++) page["drop" + i] = [];
	for (var r = 0; r < reports.length; r++) page[reports[r].drop].push({ name: reports[r].name, configType: reports[r].configType });
	form.homePageAsJSON.value = JSON.stringify(page);
	return true;
}
</script>
</head>
<body onload="tree(document.getElementById('crReports'), crReports.items); if (taskReports) tree(document.getElementById('taskReports'), taskReports.items)">
<form name="saveHomePageForm" method="post" action="${pageContext.request.contextPath}/createHomePage.do" onsubmit="return save(this)">
<input type="hidden" name="token" value="${requestScope.user.token}">
<input type="hidden" name="actionFlag" value="saveHomePage">
<input type="hidden" name="asAdmin" value="${requestScope.asAdmin}">
<input type="hidden" name="editMode" value="${requestScope.editMode}">
<input type="hidden" name="originalName" value="<%= html(form.getString("originalName")) %>">
<input type="hidden" name="homePageAsJSON" value="">
<select name="dropArea"><option>drop1</option><option>drop2</option><option>drop3</option><option>drop4</option></select>
<ul id="crReports"></ul>
<ul id="taskReports"></ul>
<input type="submit" value="<cs:resource key="createHomePage"/>">
</form>
</body>
</html>
