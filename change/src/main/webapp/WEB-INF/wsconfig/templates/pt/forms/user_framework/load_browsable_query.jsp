<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,java.util.Map,com.torlavex.cs.homepage.BrowsableQuery,com.torlavex.cs.lifecycle.AttributeDefinition" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
<%-- loadBrowsableQuery (BrowsableQueryLoaderAction): a browsable query's view (asAdmin from the form); its CRs come from
     BrowseUtilsAjax.runBrowsableQuery, and a CR's related items, for the relations chosen (the relation
     attributes of the process, with the configured relation filters), from lookupRelationInformation. --%>
<%@ include file="../html.jspf" %>
<% BrowsableQuery query = (BrowsableQuery) request.getAttribute("browsableQuery"); %>
<html>
<head><title><%= html(query.getName()) %></title>
<script type="text/javascript" src="${pageContext.request.contextPath}/dwr/engine.js"></script>
<script type="text/javascript" src="${pageContext.request.contextPath}/dwr/interface/BrowseUtilsAjax.js"></script>
<script type="text/javascript">
var token = <cs:javaScriptEscape value="${requestScope.user.token}"/>;
var queryName = <cs:javaScriptEscape value="<%= query.getName() %>"/>;
var isAdminQuery = <%= query.getAdminDefined() %>;
var asAdmin = ${requestScope.browsableQueryForm.map.asAdmin == true};
function show(list, items) {
	for (var i = 0; i < items.length; i++) {
		var li = document.createElement("li");
		li.appendChild(document.createTextNode(items[i].__title__));
		li.item = items[i];
		li.onclick = function() { expand(this); };
		list.appendChild(li);
	}
}
function relations() {
	var chosen = [], boxes = document.getElementsByName("relation");
	for (var i = 0; i < boxes.length; i++) if (boxes[i].checked) chosen.push(boxes[i].value);
	return chosen;
}
function expand(li) {
	BrowseUtilsAjax.lookupRelationInformation(token, li.item, relations(), function(byRelation) {
		var list = document.createElement("ul");
		for (var relation in byRelation) show(list, byRelation[relation]);
		li.appendChild(list);
	});
}
function run() {
	BrowseUtilsAjax.getReportRequest(token, queryName, function(requestId) {
		BrowseUtilsAjax.runBrowsableQuery(token, requestId, isAdminQuery, asAdmin, queryName, function(items) {
			show(document.getElementById("items"), items);
		});
	});
}
</script>
</head>
<body onload="run()">
<ul id="relations">
<% Map<String, String> filters = (Map<String, String>) request.getAttribute("relationFilters");
   for (AttributeDefinition relation : (List<AttributeDefinition>) request.getAttribute("relationAttributes")) { %><li><input type="checkbox" name="relation" value="<%= html(relation.getName()) %>"<%= filters.containsKey(relation.getName()) ? " checked" : "" %>><%= html(relation.getAlias()) %></li>
<% } %></ul>
<ul id="items"></ul>
</body>
</html>
