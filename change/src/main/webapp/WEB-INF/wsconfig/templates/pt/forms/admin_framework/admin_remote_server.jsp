<%@ page contentType="text/html; charset=UTF-8" %>
<%-- CentralServerAction.executeRemoteServerAction (formName adminRemoteServer): this remote server, its central
     server and whether it is registered. --%>
<%@ include file="../html.jspf" %>
<table id="remoteServer">
<tr><td>remoteServerName</td><td><%= html((String) request.getAttribute("remoteServerName")) %></td></tr>
<tr><td>centralServerName</td><td><%= html((String) request.getAttribute("centralServerName")) %></td></tr>
<tr><td>centralServerUrl</td><td><%= html((String) request.getAttribute("centralServerUrl")) %></td></tr>
<tr><td>isRegistered</td><td><%= request.getAttribute("isRegistered") %></td></tr>
</table>
