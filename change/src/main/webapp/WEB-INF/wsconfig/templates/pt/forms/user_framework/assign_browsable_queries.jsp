<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.torlavex.cs.homepage.BrowsableQuery,com.torlavex.cs.homepage.BrowsableQueries,com.torlavex.cs.homepage.BrowsableQueriesAssignment,com.torlavex.cs.homepage.BrowsableQueryAssignments,com.torlavex.cs.util.StringUtils" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
<%-- assignBrowsableQueries (AssignDefaultBrowsableQueries): the admin defined browsable queries and, per
     user and per group, the ones assigned; posted to saveBrowsableQueryAssignments.do as assignmentsAsJSON. --%>
<%@ include file="../html.jspf" %>
<%!
	static String json(List<BrowsableQueriesAssignment> list) {
		StringBuilder s = new StringBuilder("[");
		for (BrowsableQueriesAssignment a : list) {
			s.append(s.length() > 1 ? ", " : "").append("{ name: ").append(StringUtils.valueToJSString(a.getName())).append(", browsableQueries: [");
			for (int i = 0; i < a.getBrowsableQueries().size(); i++)
				s.append(i > 0 ? ", " : "").append(StringUtils.valueToJSString(a.getBrowsableQueries().get(i)));
			s.append("] }");
		}
		return s.append("]").toString();
	}
%>
<% BrowsableQueries queries = (BrowsableQueries) request.getAttribute("browsableQueries");
   BrowsableQueryAssignments assignments = (BrowsableQueryAssignments) request.getAttribute("assignments"); %>
<html>
<head><title><cs:resource key="assignBrowsableQueries"/></title>
<script type="text/javascript">
var assignments = { users: <%= json(assignments.getUserAssignments()) %>, groups: <%= json(assignments.getGroupAssignments()) %> };
function assign(kind, name, queries) {
	var list = assignments[kind];
	for (var i = 0; i < list.length; i++) if (list[i].name == name) list.splice(i--, 1);
	list.push({ name: name, browsableQueries: queries });
}
function save(form) {
	form.assignmentsAsJSON.value = JSON.stringify(assignments);
	return true;
}
</script>
</head>
<body>
<ul id="adminBrowsableQueries">
<% if (queries != null) for (BrowsableQuery query : queries.getBrowsableQueries()) { %><li><%= html(query.getName()) %></li>
<% } %></ul>
<table id="userAssignments">
<% for (BrowsableQueriesAssignment a : assignments.getUserAssignments()) { %><tr><td><%= html(a.getName()) %></td><td><%= html(String.valueOf(a.getBrowsableQueries())) %></td></tr>
<% } %></table>
<table id="groupAssignments">
<% for (BrowsableQueriesAssignment a : assignments.getGroupAssignments()) { %><tr><td><%= html(a.getName()) %></td><td><%= html(String.valueOf(a.getBrowsableQueries())) %></td></tr>
<% } %></table>
<form name="assignmentsForm" method="post" action="${pageContext.request.contextPath}/saveBrowsableQueryAssignments.do" onsubmit="return save(this)">
<input type="hidden" name="token" value="${requestScope.user.token}">
<input type="hidden" name="assignmentsAsJSON" value="">
<select name="kind"><option>users</option><option>groups</option></select>
<input type="text" name="name" value="">
<select name="queries" multiple>
<% if (queries != null) for (BrowsableQuery query : queries.getBrowsableQueries()) { %><option><%= html(query.getName()) %></option>
<% } %></select>
<input type="button" value="<cs:resource key="assignBrowsableQueries"/>" onclick="var f = this.form, chosen = []; for (var i = 0; i < f.queries.options.length; i++) if (f.queries.options[i].selected) chosen.push(f.queries.options[i].text); assign(f.kind.value, f.name.value, chosen)">
<input type="submit" value="<cs:resource key="save"/>">
</form>
</body>
</html>
