<%@ page contentType="text/html; charset=UTF-8" %>
<%-- manageFriends.do (ManageFriendsAction): the friend servers; the page's changes go through DWR
     ManageOAuthConsumersAjax and OAuthFriendsUtilsAjax. --%>
<html>
<head><title></title>
<script type="text/javascript" src="${pageContext.request.contextPath}/dwr/interface/ManageOAuthConsumersAjax.js"></script>
<script type="text/javascript" src="${pageContext.request.contextPath}/dwr/interface/OAuthFriendsUtilsAjax.js"></script>
<script type="text/javascript" src="${pageContext.request.contextPath}/dwr/engine.js"></script>
<script type="text/javascript">var friends = ${requestScope.jsonFriends};</script>
</head>
<body>
<table id="friends"></table>
</body>
</html>
