<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.torlavex.cs.rest.UiPreview" %>
<%-- ui_preview.do (UiPreviewAction): the hover preview of a CR, as the UI preview template lays it out. --%>
<% UiPreview preview = (UiPreview) request.getAttribute("preview"); %>
<html>
<head><title>${requestScope.preview.crid}</title></head>
<body>
<div class="uiPreview">
<div id="crid">${requestScope.preview.crid}</div>
<div id="topRight">
<% for (UiPreview.Attribute a : preview.getTopRight()) { %><div><%= a.getLabel() %><%= a.getValue() %></div><% } %>
</div>
<div id="synopsis">${requestScope.preview.synopsis.label}${requestScope.preview.synopsis.value}</div>
<table id="customAttributes">
<% for (List<UiPreview.Attribute> row : preview.getCustomAttributes()) { %><tr>
<% for (UiPreview.Attribute a : row) { %><td><%= a.getLabel() %><%= a.getValue() %></td><% } %>
</tr><% } %>
</table>
<div id="description">${requestScope.preview.description.label}${requestScope.preview.description.value}</div>
</div>
</body>
</html>
