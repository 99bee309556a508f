<%@ page contentType="text/html; charset=UTF-8" %>
<%@ page import="com.torlavex.cs.acl.FolderSecurity, com.torlavex.cs.acl.FolderRule, com.torlavex.cs.util.StringUtils" %>
<%-- editFolderSecurity: who may read, and read and write, the folders under a root (folderSecurity);
     the form posts them back to manageFolderSecurity.do's saveChanges as folderSecurityJson. --%>
<% FolderSecurity security = (FolderSecurity) request.getAttribute("folderSecurity");
   String root = StringUtils.encodeString(request.getParameter("datalistbox"), "HTML"); %>
<html>
<head><title><%= root %></title></head>
<body>
<form method="post" action="manageFolderSecurity.do" onsubmit="return toJson(this)">
<input type="hidden" name="method" value="saveChanges">
<input type="hidden" name="token" value="<%= StringUtils.encodeString(request.getParameter("token"), "HTML") %>">
<input type="hidden" name="datalistbox" value="<%= root %>">
<input type="hidden" name="datalistboxUserFriendlyName" value="<%= root %>">
<input type="hidden" name="folderSecurityJson" value="">
<label><input type="checkbox" name="defaultIsGranting"<%= security.getIsDefaultGranting() ? " checked" : "" %>>Granting by default</label>
<table id="folderRules">
<tr><th>Folder</th><th>Read</th><th>Read and write</th></tr>
<tr data-folder=""><td>All folders</td><td><input name="read" value="<%= StringUtils.encodeString(security.getSecurityForAllFolder().getReadSecurityMembersAsString(), "HTML") %>"></td><td><input name="readWrite" value="<%= StringUtils.encodeString(security.getSecurityForAllFolder().getReadWriteSecurityMembersAsString(), "HTML") %>"></td></tr>
<% for (FolderRule rule : security.getSecurityForFolders()) { String name = StringUtils.encodeString(rule.getFolderName(), "HTML"); %>
<tr data-folder="<%= name %>"><td><%= name %></td><td><input name="read" value="<%= StringUtils.encodeString(rule.getReadSecurityMembersAsString(), "HTML") %>"></td><td><input name="readWrite" value="<%= StringUtils.encodeString(rule.getReadWriteSecurityMembersAsString(), "HTML") %>"></td></tr>
<% } %>
</table>
<input type="submit" value="OK">
</form>
<script type="text/javascript">
function toJson(form) {
	var rows = document.getElementById("folderRules").rows, rules = [], all = null;
	for (var i = 1; i < rows.length; i++) {
		var inputs = rows[i].getElementsByTagName("input");
		var rule = { folderName: rows[i].getAttribute("data-folder"), readSecurityMembers: inputs[0].value, readWriteSecurityMembers: inputs[1].value };
		if (i == 1) all = rule; else rules.push(rule);
	}
	form.folderSecurityJson.value = JSON.stringify({ defaultIsGranting: form.defaultIsGranting.checked, allFolderRule: all, folderRules: rules });
	return true;
}
</script>
</body>
</html>
