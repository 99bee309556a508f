<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.torlavex.cs.homepage.BrowseQueryBean,com.torlavex.cs.homepage.BrowsableQuery" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
<%-- manageBrowsableQueries (ManageBrowsableQueries, actionFlag manageQueries): the personal, shared and
     system CR queries that can be browsed, the current ones checked; the checked ones are posted back with
     actionFlag saveBrowsableQueries as browseQueriesAsJSON, an array of name and configType. --%>
<%@ include file="../html.jspf" %>
<%!
	static void queries(JspWriter out, String id, List<BrowseQueryBean> queries, List<String> current) throws java.io.IOException {
		out.print("<ul id=\"" + id + "\">");
		for (BrowseQueryBean q : queries)
			out.print("<li><input type=\"checkbox\" name=\"query\" value=\"" + q.getConfigType() + ":" + html(q.getName()) + "\""
					+ (current.contains(q.getName()) ? " checked" : "") + ">" + (q.getFolder() == null ? "" : html(q.getFolder()) + "/")
					+ html(q.getName()) + "</li>");
		out.print("</ul>\n");
	}
%>
<% List<String> current = new java.util.ArrayList<String>();
   for (Object q : (List<?>) request.getAttribute("currentBrowsableQueries"))
	   current.add(((BrowsableQuery) q).getName()); %>
<html>
<head><title><cs:resource key="manageBrowsableQueries"/></title>
<script type="text/javascript">
function save(form) {
	var queries = [];
	for (var i = 0; i < form.elements.length; i++) {
		var e = form.elements[i];
		if (e.name == "query" && e.checked) {
			var colon = e.value.indexOf(":");
			queries.push({ name: e.value.substring(colon + 1), configType: e.value.substring(0, colon) });
		}
	}
	form.browseQueriesAsJSON.value = JSON.stringify(queries);
	return true;
}
</script>
</head>
<body>
<form name="browsableQueriesForm" method="post" action="${pageContext.request.contextPath}/manageBrowsableQueries.do" onsubmit="return save(this)">
<input type="hidden" name="token" value="${requestScope.user.token}">
<input type="hidden" name="actionFlag" value="saveBrowsableQueries">
<input type="hidden" name="asAdmin" value="${requestScope.asAdmin}">
<input type="hidden" name="browseQueriesAsJSON" value="">
<% queries(out, "personalCrQueries", (List<BrowseQueryBean>) request.getAttribute("personalCrQueries"), current);
   queries(out, "sharedCrQueries", (List<BrowseQueryBean>) request.getAttribute("sharedCrQueries"), current);
   queries(out, "systemCrQueries", (List<BrowseQueryBean>) request.getAttribute("systemCrQueries"), current); %>
<input type="submit" value="<cs:resource key="save"/>">
</form>
</body>
</html>
