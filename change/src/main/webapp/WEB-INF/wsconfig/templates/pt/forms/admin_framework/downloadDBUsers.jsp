<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="/WEB-INF/change.tld" prefix="cs" %>
<%-- ExportDBUserUtilsAjax.exportDBUsers renders this into the export page: the export's message and, when it
     succeeded, the link that downloads rds_synergy_users.xml (the export page's downloadUsers). --%>
<div id="exportMessage">${requestScope.message}</div>
<% if (Boolean.TRUE.equals(request.getAttribute("usersStatus"))) { %>
<a id="downloadUsers" href="#" onclick="downloadUsers(); return false;"><cs:resource key="downloadUsersFile"/></a>
<% } %>
