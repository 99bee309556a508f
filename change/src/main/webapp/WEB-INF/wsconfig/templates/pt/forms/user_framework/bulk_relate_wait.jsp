<%@ page contentType="text/html; charset=UTF-8" %>
<%-- bulkRelateWait (BulkRelateAction): the relate still runs; asks again for its request id. --%>
<html>
<head><title></title></head>
<body onload="setTimeout(function() { document.forms.checkForm.submit(); }, 2000)">
<form name="checkForm" method="post" action="bulkRelateAction.do">
<input type="hidden" name="method" value="performBulkRelateCompletionCheck">
<input type="hidden" name="token" value="${requestScope.user.token}">
<input type="hidden" name="requestId" value="${requestScope.requestId}">
</form>
</body>
</html>
