<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.torlavex.cs.homepage.HomePage,com.torlavex.cs.homepage.HomePages,com.torlavex.cs.homepage.BrowsableQuery" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
<%-- homePageNav (HomePageNavigation): the user's home pages and browsable queries, for an admin also the
     admin defined ones; each page opens through homePageLoader.do, each query runs through
     BrowseUtilsAjax.runBrowsableQuery. closedPanels names the sections the user closed. --%>
<%@ include file="../html.jspf" %>
<%@ include file="../user_query.jspf" %>
<%!
	static void pages(JspWriter out, String id, HomePages homePages, boolean asAdmin, String query) throws java.io.IOException {
		out.print("<ul id=\"" + id + "\">");
		if (homePages != null)
			for (HomePage page : homePages.getHomePages())
				out.print("<li><a href=\"homePageLoader.do?homePageName=" + html(page.getName()) + "&amp;isAdminDefined=" + page.getAdminDefined()
						+ "&amp;asAdmin=" + asAdmin + "&amp;" + query + "\" target=\"homePage\">" + html(page.getName()) + "</a></li>");
		out.print("</ul>\n");
	}
	static void queries(JspWriter out, String id, List<BrowsableQuery> queries, boolean asAdmin) throws java.io.IOException {
		out.print("<ul id=\"" + id + "\">");
		if (queries != null)
			for (BrowsableQuery q : queries)
				out.print("<li><a href=\"#\" onclick=\"return browse(" + q.getAdminDefined() + ", " + asAdmin + ", this.innerHTML)\">" + html(q.getName()) + "</a></li>");
		out.print("</ul>\n");
	}
%>
<html>
<head><title></title>
<script type="text/javascript" src="${pageContext.request.contextPath}/dwr/engine.js"></script>
<script type="text/javascript" src="${pageContext.request.contextPath}/dwr/interface/BrowseUtilsAjax.js"></script>
<script type="text/javascript">
var token = <cs:javaScriptEscape value="${requestScope.user.token}"/>;
var codeReload = ${requestScope.codeReload};
var closedPanels = <cs:javaScriptEscape value="${requestScope.closedPanels}"/>;
function browse(isAdminQuery, asAdmin, name) {
	BrowseUtilsAjax.getReportRequest(token, name, function(requestId) {
		BrowseUtilsAjax.runBrowsableQuery(token, requestId, isAdminQuery, asAdmin, name, function(items) {
			var list = document.getElementById("browseResults");
			list.innerHTML = "";
			for (var i = 0; i < items.length; i++) {
				var li = document.createElement("li");
				li.appendChild(document.createTextNode(items[i].__title__));
				list.appendChild(li);
			}
		});
	});
	return false;
}
</script>
</head>
<body>
<% pages(out, "homePages", (HomePages) request.getAttribute("homePages"), false, query);
   queries(out, "browsableQueries", (List<BrowsableQuery>) request.getAttribute("browsableQueries"), false);
   if (Boolean.TRUE.equals(request.getAttribute("isAdmin"))) {
	   pages(out, "adminHomePages", (HomePages) request.getAttribute("adminHomePages"), true, query);
	   queries(out, "adminBrowsableQueries", (List<BrowsableQuery>) request.getAttribute("adminBrowsableQueries"), true); %>
<a id="assignHomePages" href="assignDefaultHomePages.do?<%= query %>"><cs:resource key="assignHomePages"/></a>
<a id="assignBrowsableQueries" href="assignDefaultBrowsableQueries.do?<%= query %>"><cs:resource key="assignBrowsableQueries"/></a>
<% } %>
<a id="createHomePage" href="createHomePage.do?actionFlag=pageLayout&amp;asAdmin=false&amp;editMode=false&amp;<%= query %>"><cs:resource key="createHomePage"/></a>
<a id="manageBrowsableQueries" href="manageBrowsableQueries.do?actionFlag=manageQueries&amp;asAdmin=false&amp;<%= query %>"><cs:resource key="manageBrowsableQueries"/></a>
<a id="showHomePages" href="showDefaultHomePages.do?<%= query %>"><cs:resource key="defaultHomePage"/></a>
<ul id="browseResults"></ul>
</body>
</html>
