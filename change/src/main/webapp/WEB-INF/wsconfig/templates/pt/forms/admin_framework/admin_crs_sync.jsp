<%@ page contentType="text/html; charset=UTF-8" import="java.util.List,com.torlavex.cs.sync.CRsSyncBean" %>
<%-- CRsSyncAction.loadStatus (formName crsSyncStatus): per remote database, the ghost CR updates still to come and
     when it was last up to date. --%>
<%@ include file="../html.jspf" %>
<table id="crsSync">
<% for (CRsSyncBean bean : (List<CRsSyncBean>) request.getAttribute("crSyncBeans")) { %>
<tr class="<%= bean.getSyncStatus() %>"><td><%= html(bean.getDatabaseName()) %></td><td><%= bean.getRemainingUpdates() %></td><td><%= html(bean.getUpToDateTime()) %></td></tr>
<% } %>
</table>
