<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.torlavex.cs.remote.RemoteServer,com.torlavex.cs.internal.services.types.DatabaseEntry" %>
<%-- CentralServerAction.executeCentralServerAction (formName adminAddRemoteServers), and ServerRegistrarAjax after a
     registration: the remote servers in remoteServerList, each with its URL and databases. --%>
<%@ include file="../html.jspf" %>
<table id="remoteServers">
<% List<RemoteServer> servers = (List<RemoteServer>) request.getAttribute("remoteServerList");
   if (servers != null) for (RemoteServer server : servers) { %>
<tr class="remoteServer"><td><%= html(server.getName()) %></td><td><%= html(server.getUrl()) %></td><td>
<% for (DatabaseEntry db : (List<DatabaseEntry>) server.getDatabases()) { %><span class="database"><%= html(db.getLabel()) %></span> <% } %>
</td></tr>
<% } %>
</table>
