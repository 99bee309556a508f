<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.torlavex.cs.homepage.HomePage,com.torlavex.cs.homepage.HomePages,com.torlavex.cs.homepage.HomePageAssignment,com.torlavex.cs.homepage.HomePageAssignments,com.torlavex.cs.util.StringUtils" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
<%-- assignHomePages (AssignDefaultHomePages): the admin defined home pages and, per user and per group, the
     pages assigned and the default one; posted to saveHomePageAssignments.do as assignmentsAsJSON. --%>
<%@ include file="../html.jspf" %>
<%!
	static String json(List<HomePageAssignment> list) {
		StringBuilder s = new StringBuilder("[");
		for (HomePageAssignment a : list) {
			s.append(s.length() > 1 ? ", " : "").append("{ name: ").append(StringUtils.valueToJSString(a.getName()))
					.append(", defaultHomePage: ").append(StringUtils.valueToJSString(a.getDefaultHomePage())).append(", homePages: [");
			for (int i = 0; i < a.getHomePages().size(); i++)
				s.append(i > 0 ? ", " : "").append(StringUtils.valueToJSString(a.getHomePages().get(i)));
			s.append("] }");
		}
		return s.append("]").toString();
	}
%>
<% HomePages homePages = (HomePages) request.getAttribute("homePages");
   HomePageAssignments assignments = (HomePageAssignments) request.getAttribute("assignments"); %>
<html>
<head><title><cs:resource key="assignHomePages"/></title>
<script type="text/javascript">
var assignments = { users: <%= json(assignments.getUserAssignments()) %>, groups: <%= json(assignments.getGroupAssignments()) %> };
function assign(kind, name, defaultHomePage, pages) {
	var list = assignments[kind];
	for (var i = 0; i < list.length; i++) if (list[i].name == name) list.splice(i--, 1);
	list.push({ name: name, defaultHomePage: defaultHomePage, homePages: pages });
}
function save(form) {
	form.assignmentsAsJSON.value = JSON.stringify(assignments);
	return true;
}
</script>
</head>
<body>
<ul id="adminHomePages">
<% if (homePages != null) for (HomePage homePage : homePages.getHomePages()) { %><li><%= html(homePage.getName()) %></li>
<% } %></ul>
<table id="userAssignments">
<% for (HomePageAssignment a : assignments.getUserAssignments()) { %><tr><td><%= html(a.getName()) %></td><td><%= html(a.getDefaultHomePage()) %></td><td><%= html(String.valueOf(a.getHomePages())) %></td></tr>
<% } %></table>
<table id="groupAssignments">
<% for (HomePageAssignment a : assignments.getGroupAssignments()) { %><tr><td><%= html(a.getName()) %></td><td><%= html(a.getDefaultHomePage()) %></td><td><%= html(String.valueOf(a.getHomePages())) %></td></tr>
<% } %></table>
<form name="assignmentsForm" method="post" action="${pageContext.request.contextPath}/saveHomePageAssignments.do" onsubmit="return save(this)">
<input type="hidden" name="token" value="${requestScope.user.token}">
<input type="hidden" name="assignmentsAsJSON" value="">
<select name="kind"><option>users</option><option>groups</option></select>
<input type="text" name="name" value="">
<select name="homePages" multiple>
<% if (homePages != null) for (HomePage homePage : homePages.getHomePages()) { %><option><%= html(homePage.getName()) %></option>
<% } %></select>
<input type="text" name="defaultHomePage" value="">
<input type="button" value="<cs:resource key="assignHomePages"/>" onclick="var f = this.form, pages = []; for (var i = 0; i < f.homePages.options.length; i++) if (f.homePages.options[i].selected) pages.push(f.homePages.options[i].text); assign(f.kind.value, f.name.value, f.defaultHomePage.value, pages)">
<input type="submit" value="<cs:resource key="save"/>">
</form>
</body>
</html>
