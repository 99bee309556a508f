<%@ page contentType="text/html; charset=UTF-8" import="java.util.List" %>
<%-- CRsSyncAction.configureAttributes (formName ghostCrAttributes): the CR attributes ghost CRs carry. --%>
<%@ include file="../html.jspf" %>
<ul id="ghostCrAttributes">
<% for (Object name : (List<?>) request.getAttribute("ghostCRDisplayAttribtues")) { %>
<li><%= html(String.valueOf(name)) %></li>
<% } %>
</ul>
