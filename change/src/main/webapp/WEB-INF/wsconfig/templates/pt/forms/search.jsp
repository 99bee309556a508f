<%@ page contentType="text/html; charset=UTF-8" import="java.util.List" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
<%-- search (SearchFormLoader, formName search): the quick search of the user's database, its CRs or tasks,
     sorted by one of the search display attributes (the user's last choice first); posted to performSearch.do.
     The index's state is shown beside it. --%>
<%@ include file="html.jspf" %>
<%!
	static void sortOrder(JspWriter out, String name, List<?> attributes, String selected) throws java.io.IOException {
		out.print("<select name=\"" + name + "\">");
		for (Object attribute : attributes)
			out.print("<option" + (attribute.equals(selected) ? " selected" : "") + ">" + html((String) attribute) + "</option>");
		out.print("</select>\n");
	}
%>
<html>
<head><title></title></head>
<body>
<div id="searchStatus"><cs:searchInfo value="STATUS"/></div>
<form name="searchForm" method="post" action="${pageContext.request.contextPath}/performSearch.do">
<input type="hidden" name="token" value="${requestScope.user.token}">
<input type="hidden" name="databases" value="${requestScope.user.database}">
<input type="text" name="searchString" value="">
<select name="objectType"><option value="problem">problem</option><option value="task">task</option></select>
<cs:userPreference value="user_search_cr_attr" var="crAttr"/><cs:userPreference value="user_search_cr_direction" var="crDirection"/>
<cs:userPreference value="user_search_task_attr" var="taskAttr"/><cs:userPreference value="user_search_task_direction" var="taskDirection"/>
<% sortOrder(out, "crSortOrder", (List<?>) request.getAttribute("crSearchDisplayAttribtues"), (String) pageContext.getAttribute("crAttr"));
   sortOrder(out, "taskSortOrder", (List<?>) request.getAttribute("taskSearchDisplayAttribtues"), (String) pageContext.getAttribute("taskAttr")); %>
<select name="crDirection"><option value="ascending">ascending</option><option value="descending"${crDirection == 'descending' ? ' selected' : ''}>descending</option></select>
<select name="taskDirection"><option value="ascending">ascending</option><option value="descending"${taskDirection == 'descending' ? ' selected' : ''}>descending</option></select>
<input type="submit" value="<cs:resource key="search"/>">
</form>
</body>
</html>
