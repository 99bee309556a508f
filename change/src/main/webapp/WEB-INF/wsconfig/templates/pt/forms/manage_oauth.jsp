<%@ page contentType="text/html; charset=UTF-8" import="com.torlavex.cs.oauth.OAuthConsumerWrapper" %>
<%-- manageoAuth.do (ManageoAuthAction): the OAuth consumers, approved and provisional, and the root services URLs
     a consumer is given; the page's changes go through DWR ManageOAuthConsumersAjax. --%>
<html>
<head><title></title>
<script type="text/javascript" src="${pageContext.request.contextPath}/dwr/interface/ManageOAuthConsumersAjax.js"></script>
<script type="text/javascript" src="${pageContext.request.contextPath}/dwr/engine.js"></script>
</head>
<body>
<div id="rootServicesUrl">${requestScope.rootServicesUrl}</div>
<div id="flatRootServicesUrl">${requestScope.flatRootServicesUrl}</div>
<table id="consumers">
<% for (Object o : (Iterable<?>) request.getAttribute("consumers")) { OAuthConsumerWrapper c = (OAuthConsumerWrapper) o; %>
<tr><td><%= c.getDisplayName() %></td><td><%= c.getConsumerKey() %></td></tr><% } %>
</table>
<table id="provisionalConsumers">
<% for (Object o : (Iterable<?>) request.getAttribute("provisionalConsumers")) { OAuthConsumerWrapper c = (OAuthConsumerWrapper) o; %>
<tr><td><%= c.getDisplayName() %></td><td><%= c.getConsumerKey() %></td></tr><% } %>
</table>
</body>
</html>
