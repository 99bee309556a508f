<%@ page contentType="text/html; charset=UTF-8" %>
<%-- friend_callback.do (FriendCallbackAction): the friend server's access token is held; the window closes. --%>
<html>
<head><title></title></head>
<body onload="window.close()">
</body>
</html>
