<%@ page contentType="text/html; charset=UTF-8" %>
<%-- reportCompletionStatus.do: PTaction's progress of a report still running ("data": progress#report info#phases). --%>
<html>
<head><title></title></head>
<body>
<div id="reportProgress">${requestScope.data}</div>
</body>
</html>
